/*
 * Drives the activity's long-press context menu on playlist rows to set a track as the ringtone,
 * notification sound or alarm sound, and checks sharing. Robolectric shadows control mounted
 * storage, the write-settings app op, the storage permission and the phone type, so that each
 * permission step and refusal can be reached. MediaStoreStub is registered under the MediaStore
 * authority and records every inserted row. assertSet can then follow a Settings.System value, a
 * content URI ending in a row id, back to the stored values and to the copied file. Each test
 * starts from the activity launched in start with at least four rows shown.
 */
package com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/** Set as ringtone / notification / alarm sound, with its permission steps; share. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    private final AppHost host = new AppHost();
    private MediaStoreStub media;
    private Audio476969 activity;
    private RecyclerView list;

    /** The device's media provider, as far as the service uses it. */
    public static class MediaStoreStub extends ContentProvider {
        /**
         * The row id in each returned URI is its index in this list, which assertSet relies on.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The first insert returns id 0, the second id 1, and so on.
            return ContentUris.withAppendedId(uri, rows.size() - 1);
        }

        @Override public boolean onCreate() { return true; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        /**
         * Returns no cursor; only insert is needed here.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void start() {
        // The host: mounted storage, a media provider, write-settings and storage granted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // From here on, MediaStore inserts reach this stub instead of a real provider.
        media = Robolectric.setupContentProvider(MediaStoreStub.class, MediaStore.AUTHORITY);
        shadowOf(host.app).grantPermissions(STORAGE);
        allowWriteSettings(true);
        activity = host.launch();
        list = activity.findViewById(R.id.recycler);
        // Rows 0 to 3 are used by the tests, so the setup waits until at least four are laid out.
        host.await(() -> (list.getAdapter() != null) && (list.getChildCount() >= 4), 20000);
        host.idleFor(100);
    }

    private void allowWriteSettings(boolean allowed) {
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Long-presses a row: its context menu's entries. */
    private ListView menu(int row) {
        assertTrue(list.getChildAt(row).performLongClick());
        // The context menu shows as a platform AlertDialog, whose list view holds the menu
        // entries.
        return ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    private void pick(ListView menu, int label) {
        // Entries are matched by their label text, so a label that is not offered fails the test
        // instead of clicking something else.
        for (int i = 0; i < menu.getCount(); i++) {
            if (menu.getItemAtPosition(i).toString().equals(activity.getString(label))) {
                shadowOf(menu).performItemClick(i);
                host.pump();
                return;
            }
        }
        fail(activity.getString(label) + " not offered");
    }

    private void pick(int row, int label) {
        pick(menu(row), label);
    }

    private String setting(String name) {
        return Settings.System.getString(activity.getContentResolver(), name);
    }

    /** The setting names the MediaStore row of the copied file, flagged for its type. */
    private void assertSet(String name, String folder, String file, String flag, long length) {
        // The service runs on its own, so the test waits for the setting to appear before reading
        // it.
        host.await(() -> setting(name) != null, 20000);
        // The setting holds the URI the stub returned, whose id indexes media.rows.
        ContentValues row = media.rows.get((int) ContentUris.parseId(Uri.parse(setting(name))));
        File copy = new File(Environment.getExternalStoragePublicDirectory(folder), file);
        assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(row.getAsBoolean(flag));
        assertEquals("audio/x-wav", row.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        // A length below zero skips the exact comparison, which is used for a downloaded file
        // whose size is not known ahead.
        assertTrue(copy.length() > 1000 && (length < 0 || copy.length() == length));
    }

    private long assetLength(String name) throws Exception {
        long length = 0;
        // Counts the asset's bytes one at a time, giving the size the copy must have.
        try (InputStream in = activity.getAssets().open("Audio476969/playlist_907201_408968_476969/" + name)) {
            while (in.read() != -1) {
                length++;
            }
        }
        return length;
    }

    @Test
    public void eachMenuItemSetsTheBundledTrackAsDefault() throws Exception {
        long length = assetLength("tone_a.wav");
        // Row 0 is the bundled tone_a.wav, and each of the three types adds its own row to the
        // stub.
        pick(0, R.string.audio_context_menu_ringtone);
        assertSet(Settings.System.RINGTONE, Environment.DIRECTORY_RINGTONES, "tone_a.wav",
                MediaStore.Audio.Media.IS_RINGTONE, length);
        awaitToast("The ringtone is set");
        pick(0, R.string.audio_context_menu_notification_sound);
        assertSet(Settings.System.NOTIFICATION_SOUND, Environment.DIRECTORY_NOTIFICATIONS, "tone_a.wav",
                MediaStore.Audio.Media.IS_NOTIFICATION, length);
        awaitToast("The notification sound is set");
        pick(0, R.string.audio_context_menu_alarm_sound);
        assertSet(Settings.System.ALARM_ALERT, Environment.DIRECTORY_ALARMS, "tone_a.wav",
                MediaStore.Audio.Media.IS_ALARM, length);
        awaitToast("The alarm sound is set");
        assertEquals(3, media.rows.size());
        // A remote track is downloaded first.
        StubServer.start();
        // Row 2 is remote, so it is downloaded from the server before its copy is registered as a
        // fourth row.
        pick(2, R.string.audio_context_menu_notification_sound);
        host.await(() -> media.rows.size() == 4, 20000);
        assertSet(Settings.System.NOTIFICATION_SOUND, Environment.DIRECTORY_NOTIFICATIONS,
                "remote_tone.wav", MediaStore.Audio.Media.IS_NOTIFICATION, -1);
    }

    private void awaitToast(String text) {
        host.await(() -> text.equals(ShadowToast.getTextOfLatestToast()), 10000);
    }

    @Test
    public void writeSettingsScreenThenStoragePermissionThenService() throws Exception {
        // With both denied, the write-settings step must come first, and the storage request only
        // after it.
        allowWriteSettings(false);
        shadowOf(host.app).denyPermissions(STORAGE);
        ShadowActivity shadow = shadowOf(activity);
        pick(1, R.string.audio_context_menu_alarm_sound);
        confirm(R.string.write_settings_permission_request);
        ShadowActivity.IntentForResult screen = shadow.getNextStartedActivityForResult();
        // The screen is opened for a result, with the app's package as the data URI.
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, screen.intent.getAction());
        assertEquals("package:" + activity.getPackageName(), screen.intent.getDataString());
        // The user allows it there and comes back; the storage permission is asked next.
        allowWriteSettings(true);
        shadow.receiveResult(screen.intent, Activity.RESULT_OK, null);
        host.pump();
        // On this path the storage permission is requested with code 3.
        assertEquals(3, shadow.getLastRequestedPermission().requestCode);
        shadowOf(host.app).grantPermissions(STORAGE);
        // Granting the permission and delivering the result starts the service for tone_b.wav, the
        // track on row 1.
        activity.onRequestPermissionsResult(3, new String[]{STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        host.pump();
        assertSet(Settings.System.ALARM_ALERT, Environment.DIRECTORY_ALARMS, "tone_b.wav",
                MediaStore.Audio.Media.IS_ALARM, assetLength("tone_b.wav"));
    }

    private void confirm(int message) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Only confirms after checking that the dialog shows the expected message.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.pump();
    }

    @Test
    public void refusedStepsSetNothing() {
        ShadowActivity shadow = shadowOf(activity);
        // Write settings: declined in the dialog, then not granted on the screen.
        allowWriteSettings(false);
        pick(0, R.string.audio_context_menu_ringtone);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Declining the dialog opens no settings screen.
        assertNull(shadow.getNextStartedActivityForResult());
        pick(0, R.string.audio_context_menu_ringtone);
        confirm(R.string.write_settings_permission_request);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        host.pump();
        // A cancelled settings screen ends the flow before any storage request.
        assertNull(shadow.getLastRequestedPermission());
        // Storage: the explanation first, then the request, then a refusal.
        allowWriteSettings(true);
        shadowOf(host.app).denyPermissions(STORAGE);
        // With a rationale due, the explanation dialog comes before the request, and this path
        // uses request code 1.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        pick(0, R.string.audio_context_menu_ringtone);
        confirm(R.string.file_save_permission_request);
        assertEquals(1, shadow.getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(1, new String[]{STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        host.pump();
        assertNull(setting(Settings.System.RINGTONE));
        // After a refusal no SetRingtoneService is started.
        assertFalse(host.services.containsKey(SetRingtoneService.class.getName()));
    }

    @Test
    public void refusalsEndInToasts() {
        pick(3, R.string.audio_context_menu_notification_sound);
        // Row 3 is a live stream, which is refused with a toast before any permission step.
        assertEquals("A live stream cannot be set as notification sound", ShadowToast.getTextOfLatestToast());
        // Without telephony there is no ringtone entry; a menu opened before still refuses.
        ListView menu = menu(0);
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        pick(menu, R.string.audio_context_menu_ringtone);
        // The phone type is checked again when the entry is picked, so a stale menu still refuses.
        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        // A menu opened now leaves the ringtone entry out.
        ListView noPhone = menu(0);
        for (int i = 0; i < noPhone.getCount(); i++) {
            assertFalse(noPhone.getItemAtPosition(i).toString().equals(activity.getString(R.string.audio_context_menu_ringtone)));
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        pick(noPhone, R.string.audio_context_menu_alarm_sound);
        // Removed storage is refused with a toast before the service starts.
        assertEquals("No external storage to save the alarm sound", ShadowToast.getTextOfLatestToast());
        assertFalse(host.services.containsKey(SetRingtoneService.class.getName()));
    }

    @Test
    public void serviceReportsAMissingTrackAndTheScreenShowsIt() {
        List<Intent> errors = new ArrayList<>();
        // Records the service's error broadcasts into errors.
        host.record(errors, SetRingtoneService.ACTION_ERROR, "");
        host.app.startService(new Intent(host.app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, new AudioItem("gone.wav", "Gone", "", AudioItem.Type.FILE))
                .putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "Audio476969")
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, 2));
        host.await(() -> !errors.isEmpty(), 10000);
        String error = errors.get(0).getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE);
        // The error message names the missing file.
        assertTrue(error, error.contains("gone.wav"));
        assertNull(setting(Settings.System.NOTIFICATION_SOUND));
        // The activity shows the same message in a toast, prefixed with the sound type.
        awaitToast("Unable to set the notification sound: " + error);
    }

    @Test
    public void shareSendsTheTrackText() {
        pick(2, R.string.audio_context_menu_share);
        // A remote track's share text ends with its URL, while a bundled track's has only its
        // title.
        assertShared("Listening to Remote Tone http://127.0.0.1:18000/files/remote_tone.wav");
        pick(0, R.string.audio_context_menu_share);
        assertShared("Listening to Bundled Tone A");
        // The toolbar share action shares the same text as the menu entry on row 0.
        shadowOf(activity).clickMenuItem(R.id.share);
        assertShared("Listening to Bundled Tone A");
    }

    private void assertShared(String text) {
        // Takes the next started activity, so each call checks one share in order.
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(text, send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
