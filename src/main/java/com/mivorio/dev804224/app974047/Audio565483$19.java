package com.mivorio.dev804224.app974047;

import android.widget.Toast;

final class Audio565483$19 implements Runnable {
    final Audio565483 this$0;
    Audio565483$19(Audio565483 activity) {
        this.this$0 = activity;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // The literal 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
