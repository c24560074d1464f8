/*
 * Drives the track context menu's ringtone, notification and alarm items on Audio615825 and checks
 * what the app does on each grant, refusal and failure. Each test sets the WRITE_SETTINGS app-op
 * and the storage permission before or between menu picks. It answers any dialog with answer, and
 * when the activity asks for a permission or opens the settings screen for a result, the test
 * feeds the outcome back by hand. Results are read from the replies collected by host.record, from
 * the default sound RingtoneManager reports, from toasts and from the MediaStore.
 */
package com.torvalin.lagubetrandpeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.Menu;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.List;

/**
 * Setting a track as ringtone, notification sound or alarm sound from the context menu.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Prefix of the reply actions; the tests append RINGTONE_SET for success and ERROR for
     * failure.
     */
    private static final String SET = "com.torvalin.lagubetrandpeto.SetRingtoneService.";

    private final AppHost host = new AppHost();

    /**
     * JUnit builds a new instance for each test, so every test starts with external storage
     * mounted, even after liveStreamsNoTelephonyAndNoStorageAreRefused unmounts it.
     */
    public RingtoneTest() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * Settings.System.canWrite asks the app-ops mode of WRITE_SETTINGS.
     */
    private void canWriteSettings(boolean allowed) {
        // Allowed maps to MODE_ALLOWED and refused to MODE_ERRORED, set for this app's own uid and
        // package.
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * The size of the sound set as the default of the type, or -1 if there is none.
     */
    private long soundSize(int type) throws Exception {
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
        // A type with no default yields a null URI here, which the tests read as -1.
        if (sound == null) {
            return -1;
        }
        try (InputStream in = host.app.getContentResolver().openInputStream(sound)) {
            long size = 0;
            // Counts one byte per read until read returns -1 at end of stream, so the result is
            // the stored sound's length in bytes.
            while (in.read() != -1) {
                size++;
            }
            return size;
        }
    }

    /**
     * Clicks a button of the newest dialog, which must be a support AlertDialog or the cast fails.
     * It then idles the main looper so that work posted by the click has run before the test goes
     * on.
     */
    private static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aRingtoneIsSetThroughTheWriteSettingsAndStoragePermissions() throws Exception {
        // The returned list is read as the replies with either action; the test waits on it and
        // checks its first entry.
        List<Intent> replies = host.record(SET + "RINGTONE_SET", SET + "ERROR");
        // Both grants start refused, so the ringtone pick has to ask for write settings first and
        // storage second.
        canWriteSettings(false);
        shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio615825 screen = host.open().get();
        // With a rationale due for storage, the app shows a second dialog before its request,
        // which the second answer below confirms.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);

        // Item 1 on row 0 is the ringtone item.
        AppHost.contextItem(screen, 1, 0);
        answer(DialogInterface.BUTTON_POSITIVE);
        // The positive answer must have started the system screen for managing write settings, for
        // a result.
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The app-op is allowed before the result comes back, as it would be after the user
        // toggled it.
        canWriteSettings(true);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);

        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        // The request code matches the menu item: 1 for ringtone here, 3 for alarm in the next
        // test.
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        // Granted in the shadow before the callback runs, because Android has already granted it
        // by the time the callback arrives.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // The reply arrives later, so the test waits until the list is no longer empty.
        host.until(() -> !replies.isEmpty());

        assertEquals(SET + "RINGTONE_SET", replies.get(0).getAction());
        // Reading the default back shows that the sound was stored and set, not only announced.
        assertEquals(8044, soundSize(RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void notificationAndAlarmSoundsAreSetOnceAllowedAndNotWhenRefused() throws Exception {
        List<Intent> replies = host.record(SET + "RINGTONE_SET", SET + "ERROR");
        // With both grants in place, the notification pick runs straight through with no dialog or
        // request.
        canWriteSettings(true);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio615825 screen = host.open().get();
        // Item 2 on row 1 sets the notification sound.
        AppHost.contextItem(screen, 2, 1);
        host.until(() -> replies.size() == 1);
        assertEquals(16044, soundSize(RingtoneManager.TYPE_NOTIFICATION));

        // Storage is now refused, so the alarm pick on row 0 requests it with code 3 instead of
        // setting anything.
        shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppHost.contextItem(screen, 3, 0);
        assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
        // Drains any activity the pick started, so that the later null check sees only what the
        // refused dialog starts.
        shadowOf(screen).getNextStartedActivityForResult();
        screen.onRequestPermissionsResult(3, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});

        // With write settings also refused, the pick shows a dialog again, and answering negative
        // must start no settings screen.
        canWriteSettings(false);
        AppHost.contextItem(screen, 3, 0);
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
        // After settling, the reply count is still the single one from the notification, and no
        // alarm default exists.
        host.settle();
        assertEquals(1, replies.size());
        assertEquals(-1, soundSize(RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void aFailedCopyLeavesNoSoundBehind() throws Exception {
        List<Intent> replies = host.record(SET + "RINGTONE_SET", SET + "ERROR");
        canWriteSettings(true);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The server closes when the try ends, after the reply has come, so it stays up for the
        // whole failed download.
        try (TestServer server = new TestServer()) {
            // Only /song.wav is served, so /gone.wav answers 404.
            String gone = server.put("/song.wav", "audio/wav", new byte[0]).replace("song", "gone");
            // A one-track playlist whose only track points at the missing path.
            host.savePlaylist(new String[]{gone}, new String[]{"Gone"}, new String[]{""}, new String[0]);
            AppHost.contextItem(host.open().get(), 3, 0);
            host.until(() -> !replies.isEmpty());
        }
        // The failed download must end with an ERROR reply and with no row in the external audio
        // table, so nothing half-copied is left registered.
        assertEquals(SET + "ERROR", replies.get(0).getAction());
        try (Cursor sounds = host.app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertEquals(0, sounds.getCount());
        }
    }

    @Test
    public void liveStreamsNoTelephonyAndNoStorageAreRefused() {
        // Both grants are given, so each refusal below comes from the track, the phone or the
        // storage alone.
        canWriteSettings(true);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio615825 screen = host.open().get();
        // Row 2 of the default playlist is refused as a live stream, and the toast names the alarm
        // sound.
        AppHost.contextItem(screen, 3, 2);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());

        // A phone type of none makes the menu leave out group 1, the ringtone items.
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        Menu menu = new ContextMenuBuilder(screen);
        screen.onCreateTrackContextMenu((ContextMenuBuilder) menu, 0);
        for (int i = 0; i < menu.size(); i++) {
            assertFalse("no ringtone item", menu.getItem(i).getGroupId() == 1);
        }
        // Picking the ringtone item directly is still refused, with the wifi toast.
        AppHost.contextItem(screen, 1, 0);
        assertEquals(screen.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());

        // Unmounted storage refuses the notification pick before any copy starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        AppHost.contextItem(screen, 2, 0);
        assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        // None of the refused picks in this test started a service.
        assertNull(shadowOf(host.app).peekNextStartedService());
    }
}
