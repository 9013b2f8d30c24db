/*
 * Handles each request on the IntentService worker thread. It reads the item, the asset folder and
 * the sound type from the extras, then validates the item. It streams the item's bytes into a new
 * public audio file, registers that file with MediaStore, and makes it the default sound for the
 * type. On Android Q and later the MediaStore entry is created first and written through its
 * content URI. Earlier versions write a file by path and insert the entry after copying. Every
 * outcome ends in finish, which posts a toast and sends the result action.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the default ringtone, notification or alarm sound: copies it (an asset under
 * the playlist's folder, or a remote file) into the public Ringtones, Notifications or Alarms
 * folder as a MediaStore entry, makes it the default, and replies with a RINGTONE_SET or
 * ERROR broadcast. The user is told by a toast.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Extras read by onHandleIntent: the parcelable AudioItem, the asset folder that prefixes an
     * asset uri, and a RingtoneManager TYPE_* value.
     */
    public static final String EXTRA_AUDIO_ITEM = "com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_TYPE";
    /**
     * Actions of the local result broadcasts; each one carries CATEGORY_DEFAULT and no extras.
     */
    public static final String BROADCAST_RINGTONE_SET = "com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.RINGTONE_SET";
    public static final String BROADCAST_ERROR = "com.dalvitix.dev36.nigerianmusicandartistes.SetRingtoneService.ERROR";

    /**
     * Bound to the main looper so that finish can show toasts from the worker thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type defaults to TYPE_RINGTONE; any value other than notification or alarm
        // also takes the ringtone branch below.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        String typeName;
        String directory;
        // The type name is chosen before validation so that the error messages can name the sound
        // type.
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            typeName = getString(R.string.notification_sound);
            directory = Environment.DIRECTORY_NOTIFICATIONS;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            typeName = getString(R.string.alarm_sound);
            directory = Environment.DIRECTORY_ALARMS;
        } else {
            typeName = getString(R.string.ringtone);
            directory = Environment.DIRECTORY_RINGTONES;
        }

        if (item == null || TextUtils.isEmpty(item.uri)) {
            finish(BROADCAST_ERROR, getString(R.string.error_invalid_parameters));
            return;
        }
        // Live streams are refused before any stream is opened.
        if (item.type.isLiveStream()) {
            finish(BROADCAST_ERROR, getString(R.string.unable_to_set_live_stream, typeName));
            return;
        }
        // The file name is the uri's last path segment, so "songs/track.mp3" gives "track.mp3". It
        // names the target file and supplies the extension used for the MIME type.
        String name = Uri.parse(item.uri).getLastPathSegment();
        if (TextUtils.isEmpty(name)) {
            finish(BROADCAST_ERROR, getString(R.string.unable_to_determine_filename));
            return;
        }

        try {
            // Assets are opened relative to the folder when one is given: folder "music" and uri
            // "a.mp3" open "music/a.mp3". Other items are fetched by URL.
            InputStream in = item.isAsset()
                    ? getAssets().open(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri)
                    : new URL(item.uri).openStream();
            String title = TextUtils.isEmpty(item.title) ? name : item.title;
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, title);
            // The MIME type is guessed from the file name's extension; MimeTypeMap returns null
            // for an extension it does not know.
            values.put(MediaStore.MediaColumns.MIME_TYPE,
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
            // Only the flag of the requested type is set true, and IS_MUSIC is always false.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

            ContentResolver resolver = getContentResolver();
            Uri uri = null;
            OutputStream out;
            // The input stream is already open here, so a failure while creating the output closes
            // it before rethrowing; the try-with-resources below has not been reached yet.
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Scoped storage: the media store makes the file in the public folder.
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                    // RELATIVE_PATH puts the entry in the public folder, for example "Ringtones/".
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
                    uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                    if (uri == null) {
                        throw new IOException("MediaStore insert failed: " + name);
                    }
                    out = resolver.openOutputStream(uri);
                } else {
                    File dir = Environment.getExternalStoragePublicDirectory(directory);
                    // The result of mkdirs is ignored; if the folder cannot be made,
                    // FileOutputStream fails with an IOException, which is reported as an error.
                    dir.mkdirs();
                    File file = new File(dir, name);
                    // DATA records the absolute path, so the insert after the copy points at the
                    // written file.
                    values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                    out = new FileOutputStream(file);
                }
            } catch (IOException | RuntimeException e) {
                in.close();
                throw e;
            }
            // Copies in 8 KB chunks until read returns -1; both streams are closed even when the
            // copy fails.
            try (InputStream from = in; OutputStream to = out) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = from.read(buffer)) != -1) {
                    to.write(buffer, 0, n);
                }
            }
            // uri is still null only on the pre-Q path, where the entry is inserted after the file
            // is fully written.
            if (uri == null) {
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    throw new IOException("MediaStore insert failed: " + name);
                }
            }
            // Uses the same type value from the intent, so the new entry becomes the default
            // ringtone, notification or alarm sound.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            finish(BROADCAST_RINGTONE_SET, getString(R.string.sound_set, title, typeName));
        } catch (IOException e) {
            e.printStackTrace();
            finish(BROADCAST_ERROR, getString(R.string.unable_to_set_sound, typeName));
        }
    }

    /**
     * The toast is posted to the main thread because this runs on the worker thread; the broadcast
     * is sent directly from the calling thread.
     */
    private void finish(String action, final String message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
