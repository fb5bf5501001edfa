/*
 * Robolectric tests set a playlist row as ringtone, notification or alarm sound by calling
 * onContextItemSelected with a RoboMenuItem whose group is the sound type and whose id is the row
 * index. Asset rows must become the default sound of that type, stored as a media row whose file
 * sits in the matching public folder and holds the asset's bytes. A live stream row is refused
 * with a toast. When the write-settings app op or the storage permission is missing, the screen
 * asks for it and finishes the request only after the grants come back. setUp mounts external
 * storage and places the public folders inside it before each test.
 */
package com.mivorio.dev804224.app974047;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

/** Setting a row as ringtone, notification or alarm sound from a screen's context menu. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {
    /**
     * Each group picks one sound type; select() passes the row index as the item id.
     */
    private static final int RINGTONE = 1, NOTIFICATION = 2, ALARM = 3; // context menu groups

    private AppDriver driver;

    @Before
    public void setUp() {
        driver = new AppDriver();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // As on a device, the public folders are inside the external storage directory.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
    }

    @Test
    public void ringtoneAndAlarmOnAssetRowsBecomeTheDefaultSounds() throws Exception {
        grantStorage();
        Audio564883 screen = start(Audio564883.class);

        // Row 0 holds the asset tone_a.wav, which must become the ringtone.
        select(screen, RINGTONE, 0);
        driver.runServices();
        assertSoundIs(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, "tone_a.wav");

        select(screen, ALARM, 1);
        driver.runServices();
        assertSoundIs(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "tone_b.wav");
        // Setting the alarm leaves the ringtone untouched, and the notification sound stays unset,
        // so only the chosen type changes.
        assertSoundIs(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, "tone_a.wav");
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(driver.app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void liveStreamRowShowsTheUnableToSetToastAndStartsNothing() {
        grantStorage();
        Audio564883 screen = start(Audio564883.class);
        assertEquals(AudioItem.TrackType.LIVE_STREAM, AppDriver.item(screen, 3).trackType);

        select(screen, RINGTONE, 3);
        // The toast names the sound type by formatting the ringtone string into the message.
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.ringtone)),
                ShadowToast.getTextOfLatestToast());
        assertNoSetRingtoneStarted();
    }

    @Test
    public void withoutWriteSettingsTheDialogOpensAndCancelDropsTheRequest() {
        grantStorage();
        // The app op is denied before the screen starts, so the request goes to the dialog.
        setCanWrite(false);
        Audio564883 screen = start(Audio564883.class);

        select(screen, RINGTONE, 0);
        click(DialogInterface.BUTTON_NEGATIVE, screen.getString(R.string.write_settings_permission_request));

        // Granted later, a settings result finds no pending request to finish.
        setCanWrite(true);
        // A settings result arriving after Cancel must still start no SetRingtoneService and set
        // no sound.
        screen.onActivityResult(50, Activity.RESULT_OK, null);
        assertNoSetRingtoneStarted();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(driver.app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void grantedSettingsAndStorageResultsCompleteThePendingRequest() throws Exception {
        // Storage is not granted here, so after the settings grant the screen must also ask for
        // it.
        setCanWrite(false);
        Audio564883 screen = start(Audio564883.class);
        ShadowActivity shadow = shadowOf(screen);

        select(screen, NOTIFICATION, 1);
        click(DialogInterface.BUTTON_POSITIVE, screen.getString(R.string.write_settings_permission_request));
        // peek leaves the intent in place, so receiveResult below can still match it.
        Intent settings = shadow.peekNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:" + driver.app.getPackageName(), settings.getDataString());

        setCanWrite(true);
        shadow.receiveResult(settings, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        // Nothing starts while the storage request is pending.
        assertNoSetRingtoneStarted();

        // Granting storage completes the remembered request: notification sound from row 1,
        // tone_b.wav.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        driver.runServices();
        assertSoundIs(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "tone_b.wav");
    }

    @Test
    public void audio564944SetsTheRingtoneThroughItsOwnSaveAction() throws Exception {
        grantStorage();
        Audio564944 screen = start(Audio564944.class);

        select(screen, RINGTONE, 2);
        driver.runServices();
        assertSoundIs(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, "tone_c.wav");
    }

    private <T extends Activity> T start(Class<T> type) {
        T screen = driver.start(type);
        // The asset check on row 0 confirms the rows loaded before any selection.
        assertEquals(AudioItem.TrackType.ASSET, AppDriver.item(screen, 0).trackType);
        return screen;
    }

    private static void select(Activity screen, int group, int index) {
        // The id is the row index and the group is the sound type, as a real context-menu pick
        // would supply them.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
    }

    private void grantStorage() {
        shadowOf(driver.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Settings.System.canWrite follows the WRITE_SETTINGS app op. */
    private void setCanWrite(boolean canWrite) {
        AppOpsManager appOps = (AppOpsManager) driver.app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), driver.app.getPackageName(),
                canWrite ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
        // This confirms that the app-op change really reached Settings.System.canWrite.
        assertEquals(canWrite, Settings.System.canWrite(driver.app));
    }

    /** Clicks a button of the showing dialog, which must show the message. */
    private static void click(int button, String message) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(button).performClick();
        AppDriver.idle(); // the dialog delivers the click through the main looper
    }

    private void assertNoSetRingtoneStarted() {
        // getNextStartedService consumes one intent per call, so the loop checks every started
        // service until it returns null.
        for (Intent intent; (intent = shadowOf(driver.app).getNextStartedService()) != null; ) {
            assertNotEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
        }
    }

    /** The default sound of the type is a media row whose file, in the public folder, holds the asset. */
    private void assertSoundIs(int type, String folder, String asset) throws Exception {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(driver.app, type);
        assertNotNull("no default sound of type " + type, uri);
        File file;
        try (Cursor cursor = driver.app.getContentResolver().query(uri,
                new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            file = new File(cursor.getString(0));
        }
        // The file's folder must be the public folder for the sound type, such as ringtones for
        // TYPE_RINGTONE.
        assertEquals(Environment.getExternalStoragePublicDirectory(folder), file.getParentFile());
        try (InputStream in = driver.app.getAssets().open(asset)) {
            assertArrayEquals(in.readAllBytes(), Files.readAllBytes(file.toPath()));
        }
    }
}
