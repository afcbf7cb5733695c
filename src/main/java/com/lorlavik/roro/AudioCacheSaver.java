package com.lorlavik.roro;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache that AudioCacheService holds under a file name to that file in the app's
 * files folder, then replies SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification that a cache file service shows while it runs in the foreground.
     */
    static Notification foregroundNotification(Context context) {
        return new NotificationCompat.Builder(context, AudioCacheService.NOTIFICATION_CHANNEL_ID)
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        this.startForeground(NOTIFICATION_ID, foregroundNotification(this));
        final String filename = intent.getStringExtra("com.lorlavik.roro.extra.FILENAME");
        final AudioCacheMap cache = AudioCacheService.getCache(filename);
        String reply = "ERROR";
        if (cache != null) {
            try (OutputStream out = this.openFileOutput(filename, MODE_PRIVATE)) {
                cache.write(out);
                reply = "SAVED";
            } catch (IOException ignore) {
            }
        }
        final Intent replyIntent = new Intent("com.lorlavik.roro.AudioCacheSaver.broadcast." + reply);
        replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        replyIntent.putExtra("com.lorlavik.roro.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(replyIntent);
        this.stopForeground(true);
    }
}
