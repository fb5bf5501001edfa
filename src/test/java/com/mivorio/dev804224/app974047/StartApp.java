/*
 * Walks every activity that the package manager resolves for a launcher intent of this app's own
 * package. Each one is built under Robolectric to the resumed state and reported on standard
 * output: its action bar title, every playlist row, the state of the playback controls, and the
 * path of a PNG of its decor view. One AppDriver supplies the application context for all screens.
 * Each screen is torn down before the next one is built, so only one is alive at a time.
 */
package com.mivorio.dev804224.app974047;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The start, not a test: launches every launcher screen of the manifest under Robolectric, runs
 * it to resumed, prints what it shows and writes a screenshot to target/screenshots.
 * Run with: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        AppDriver driver = new AppDriver();
        // setPackage limits resolution to this app, so launcher activities of other installed
        // packages are never listed.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(driver.app.getPackageName());
        List<ResolveInfo> screens = driver.app.getPackageManager().queryIntentActivities(launcher, 0);
        File dir = new File("target/screenshots");
        dir.mkdirs();
        for (ResolveInfo screen : screens) {
            Intent intent = new Intent(launcher).setClassName(driver.app, screen.activityInfo.name);
            // asSubclass throws ClassCastException for a launcher activity that is not an
            // AppCompatActivity, which ends the run at that screen.
            Class<? extends AppCompatActivity> type = Class.forName(screen.activityInfo.name).asSubclass(AppCompatActivity.class);
            ActivityController<? extends AppCompatActivity> controller = Robolectric.buildActivity(type, intent).setup();
            driver.runServices();
            AppCompatActivity activity = controller.get();
            View root = activity.getWindow().getDecorView();
            // Measures and lays out the decor view at its own current size with EXACTLY specs, so
            // the drawing below reflects a finished layout pass. A zero width or height would make
            // createBitmap throw.
            root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
            root.layout(0, 0, root.getWidth(), root.getHeight());
            System.out.println("== " + activity.getSupportActionBar().getTitle() + " (" + type.getSimpleName() + ")");
            // Assumes every launcher screen has a recycler backed by a PlaylistAdapter and an
            // action bar. Rows are printed numbered from 1.
            RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
            for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
                AudioItem item = (AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(i);
                System.out.println("  " + (i + 1) + ". " + item.title + " [" + item.trackType + "] " + item.description);
            }
            printControls(activity);
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File(dir, type.getSimpleName() + ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("  screenshot: " + png.getAbsolutePath());
            // Walks the lifecycle back down so each screen is destroyed before the next one is
            // built.
            controller.pause().stop().destroy();
            driver.runServices();
        }
    }

    /**
     * Prints one line for the screen. Each control found gets its resource entry name and a state:
     * hidden when not VISIBLE, disabled when visible but not enabled, shown otherwise. Controls
     * absent from the layout are left out. The track title and current/total times follow, which
     * assumes both time views exist whenever track_title does.
     */
    private static void printControls(AppCompatActivity activity) {
        int[] ids = {R.id.prev, R.id.play, R.id.pause, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat, R.id.seekbar};
        StringBuilder line = new StringBuilder("  controls:");
        for (int id : ids) {
            View view = activity.findViewById(id);
            if (view != null) {
                line.append(' ').append(activity.getResources().getResourceEntryName(id))
                        .append(view.getVisibility() == View.VISIBLE ? (view.isEnabled() ? "(shown)" : "(disabled)") : "(hidden)");
            }
        }
        TextView title = (TextView) activity.findViewById(R.id.track_title);
        TextView current = (TextView) activity.findViewById(R.id.time_current);
        TextView total = (TextView) activity.findViewById(R.id.time_total);
        if (title != null) {
            line.append(" | ").append(title.getText()).append(' ').append(current.getText()).append('/').append(total.getText());
        } else {
            line.append(" none (list and track info only)");
        }
        System.out.println(line);
    }
}
