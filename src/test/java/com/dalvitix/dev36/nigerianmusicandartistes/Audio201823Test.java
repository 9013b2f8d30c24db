package com.dalvitix.dev36.nigerianmusicandartistes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Process;
import android.provider.Settings;
import java.io.InputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Audio201823 alone offers a track as ringtone, notification and alarm sound from a row's context menu. */
@RunWith(RobolectricTestRunner.class)
public class Audio201823Test {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void setsTracksAsRingtoneNotificationAndAlarmSound() throws Exception {
        // The storage permission is asked first, through the system prompt (the host allows it).
        Host host = Host.launch();
        host.tap("Music 201823");

        host.longPressRow(0);
        host.contextMenu("Set as ringtone");
        assertTrue(shows(host, "toast: Placeholder Track One is now the ringtone"));
        assertSound(RingtoneManager.TYPE_RINGTONE, "track1.wav");

        host.longPressRow(1);
        host.contextMenu("Set as notification sound");
        assertTrue(shows(host, "toast: Placeholder Track Two is now the notification sound"));
        assertSound(RingtoneManager.TYPE_NOTIFICATION, "track2.wav");

        // Without leave to change system settings the section asks for it first, through the settings app.
        ComponentName settings = new ComponentName("com.android.settings", "com.android.settings.WriteSettings");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(settings);
        IntentFilter manage = new IntentFilter(Settings.ACTION_MANAGE_WRITE_SETTINGS);
        manage.addCategory(Intent.CATEGORY_DEFAULT);
        manage.addDataScheme("package");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(settings, manage);
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);

        host.longPressRow(2);
        host.contextMenu("Set as alarm sound");
        assertTrue(host.screen(), host.screen().contains("Permission to change system settings is needed to set the sound."));
        host.tap("OK");
        Intent asked = host.externalIntents().get(host.externalIntents().size() - 1);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, asked.getAction());
        assertEquals("package:" + app.getPackageName(), asked.getDataString());

        // the user allows it and comes back
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(host.activity()).receiveResult(asked, Activity.RESULT_CANCELED, null);
        assertTrue(shows(host, "toast: Placeholder Track Three is now the alarm sound"));
        assertSound(RingtoneManager.TYPE_ALARM, "track3.wav");
    }

    /** Waits until a screen shows this text; each toast is printed on one screen only, so all are kept. */
    private static boolean shows(Host host, String text) {
        StringBuilder seen = new StringBuilder();
        return host.await(() -> seen.append(host.screen()).indexOf(text) >= 0, 10000);
    }

    /** The default sound of this type holds the section's asset track. */
    private void assertSound(int type, String track) throws Exception {
        try (InputStream asset = app.getAssets().open("Audio201823/" + track);
             InputStream sound = app.getContentResolver().openInputStream(RingtoneManager.getActualDefaultRingtoneUri(app, type))) {
            assertArrayEquals(asset.readAllBytes(), sound.readAllBytes());
        }
    }
}
