/*
 * Turns server replies into user-facing alerts while the service runs. One receiver waits for the
 * RestInteractionService "activereply" broadcast and, on OK, starts ReplyFetchingService. A second
 * receiver takes that service's REPLYNOTIFICATION result and hands the first reply of a
 * successful, non-empty list to notifyUser. notifyUser may vibrate and play the default
 * notification sound, depending on the Tardis notification scheme; it stores the reply as unread
 * when the app is not in the foreground, appends it to a reply history and posts a status-bar
 * notification that opens ShoutActivity. Both receivers stay registered from onCreate to
 * onDestroy.
 */
package com.mironia.ss.app.service;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.mironia.ss.app.R;
import com.mironia.ss.app.ShoutActivity;
import com.mironia.ss.app.domain.SpaceReply;
import com.mironia.ss.app.utils.Tardis;

import java.io.IOException;
import java.util.Date;
import java.util.List;

public class NotificationService extends Service {

    /**
     * Receives ReplyFetchingService results and passes on at most one reply per broadcast.
     */
    private BroadcastReceiver replyMessageReceiver;
    /**
     * Receives the activereply signal that starts a fetch.
     */
    private BroadcastReceiver replyReceiver;
    /**
     * Shared by the unread and history serializations in notifyUser, so settings made on it in one
     * call stay for later ones.
     */
    private ObjectMapper objectMapper = new ObjectMapper();

    public NotificationService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.replyMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle resultData = intent.getExtras();
                if(resultData != null) {
                    // A missing key reads as 0, which never equals OK (200), so such broadcasts
                    // are ignored.
                    int resultCode = resultData.getInt(ReplyFetchingService.RESULT);
                    if(resultCode == ReplyFetchingService.OK) {
                        Object items = resultData.get(ReplyFetchingService.ITEMS);
                        // ReplyFetchingService sends an ArrayList on OK and null on FAIL; this
                        // cast is unchecked.
                        List<SpaceReply> spaceReplyList = (List<SpaceReply>) items;
                        // отказ от обновления данных по репликам кроме первой
                        if(spaceReplyList != null && !spaceReplyList.isEmpty()) {
                            SpaceReply spaceReply = spaceReplyList.get(0);
                            notifyUser(spaceReply);
                        }

                    }
                }
            }
        };
        this.replyReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle resultData = intent.getExtras();
                if(resultData != null) {
                    // A missing key reads as 0, and a fetch starts only when the code equals
                    // RestInteractionService.OK.
                    int resultCode = resultData.getInt("com.mironia.ss.app.service.RestInteractionService.result");
                    if(resultCode == RestInteractionService.OK) {
                        // The fetch result comes back to replyMessageReceiver, which links the
                        // signal to the notification.
                        Intent replyFetchingService = new Intent(getBaseContext(),ReplyFetchingService.class);
                        getBaseContext().startService(replyFetchingService);
                    }
                }
            }
        };
        registerReceiver(replyMessageReceiver, new IntentFilter(ReplyFetchingService.REPLYNOTIFICATION));
        registerReceiver(replyReceiver, new IntentFilter("com.mironia.ss.app.service.RestInteractionService.activereply"));
    }

    private void notifyUser(SpaceReply spaceReply) {
        Uri defaultRingtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // notification alert
        if(Tardis.getNotificationScheme() != null && Tardis.getNotificationScheme().isOnResponces()) {
            if (Tardis.getNotificationScheme().isVibration()) {
                Intent vibrate = new Intent(getApplicationContext(), VibrationService.class);
                vibrate.putExtra("VIBRATE_LENGTH", 1000);
                getApplicationContext().startService(vibrate);
            }
            // Each reply gets its own player, which the completion listener releases after
            // playback, or a failing setup at once. Because it plays on the music stream, media
            // volume controls it.
            MediaPlayer alert = new MediaPlayer();
            try {
                alert.setDataSource(getBaseContext(), defaultRingtoneUri);
                alert.setAudioStreamType(AudioManager.STREAM_MUSIC);
                // prepare is synchronous and blocks while the sound loads; onReceive of these
                // registered receivers runs on the main thread.
                alert.prepare();
                alert.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        mediaPlayer.release();
                    }
                });
                alert.start();
            } catch (IllegalArgumentException e) {
                Log.d(this.getClass().getName(), e.getMessage(), e);
                alert.release();
            } catch (SecurityException e) {
                Log.d(this.getClass().getName(), e.getMessage(), e);
                alert.release();
            } catch (IllegalStateException e) {
                Log.d(this.getClass().getName(), e.getMessage(), e);
                alert.release();
            } catch (IOException e) {
                Log.d(this.getClass().getName(), e.getMessage(), e);
                alert.release();
            } catch (Exception e) {
                Log.d(this.getClass().getName(), e.getMessage(), e);
                alert.release();
            }
        }

        // keep the reply as unread while the app is not in the foreground
        if(!isForeground(ShoutActivity.class.getPackage().getName())) {
            // Only one unread reply is kept, because each new one overwrites
            // "unread.notification".
            SharedPreferences sharedPref = getBaseContext().getSharedPreferences(
                    getString(R.string.prefs_key), Context.MODE_PRIVATE);
            SharedPreferences.Editor unreadEditor = sharedPref.edit();
            try {
                // Set on every call; this setting affects only null entries inside Map-valued
                // properties.
                objectMapper.configure(SerializationFeature.WRITE_NULL_MAP_VALUES, false);
                unreadEditor.putString("unread.notification", objectMapper.writeValueAsString(spaceReply));
            } catch (JsonProcessingException e) {
                Log.d(this.getClass().getName(), e.getMessage(), e);
            }
            unreadEditor.commit();

        }

        // Tapping the notification starts ShoutActivity with the same action and category a
        // launcher uses.
        Intent mainActivity = new Intent(this, ShoutActivity.class);
        mainActivity.setAction(Intent.ACTION_MAIN);
        mainActivity.addCategory(Intent.CATEGORY_LAUNCHER);
        PendingIntent pendingIntent = PendingIntent.getActivity(getBaseContext(), 0, mainActivity,
                Intent.FILL_IN_CATEGORIES);
        String str = null;
        try {
            // Serialized again, whether or not the unread branch ran; if this fails, neither the
            // history entry nor the notification is made.
            str = objectMapper.writeValueAsString(spaceReply);
        } catch (JsonProcessingException e) {
            Log.d(this.getClass().getName(), e.getMessage(), e);
        }

        if(str != null) {

            SharedPreferences sharedPref = getBaseContext().getSharedPreferences(
                "reply.history.preferences.full", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            // History entries are keyed by the current time in milliseconds, so two replies stored
            // in the same millisecond overwrite one another.
            editor.putString(String.valueOf(new Date().getTime()), str);
            editor.commit();

            NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(getBaseContext());
            NotificationManager mNotificationManager =
                    (NotificationManager) getBaseContext().getSystemService(Context.NOTIFICATION_SERVICE);
            builder.setSmallIcon(R.drawable.shout_notification)
                    .setTicker(getString(R.string.universeReplies))
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(true)
                    .setContentTitle(getString(R.string.universeReplies))
                    .setContentText(spaceReply.getReplyText())
                    .setContentIntent(pendingIntent);
            Notification notification = builder.build();
            // The id is a fixed constant, so each new reply replaces the previous notification
            // instead of adding another.
            mNotificationManager.notify(R.string.app_name, notification);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receivers registered in onCreate are removed here, so no reply handling happens
        // after the service is destroyed.
        unregisterReceiver(replyMessageReceiver);
        unregisterReceiver(replyReceiver);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Looks only at the most recent task. It returns true when that task's top activity belongs to
     * myPackage and this process is in the foreground. Since Android 5 the list holds only this
     * app's own tasks, even in the background, and none once its task is gone.
     */
    public boolean isForeground(String myPackage) {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List< ActivityManager.RunningTaskInfo > runningTaskInfo = manager.getRunningTasks(1);
        // With no visible task the app counts as background.
        if (runningTaskInfo.isEmpty()) {
            return false;
        }
        ComponentName componentInfo = runningTaskInfo.get(0).topActivity;
        // The top-activity package alone does not decide; the loop finds this process by pid and
        // also requires foreground importance, and returns false if the pid is not listed.
        for (ActivityManager.RunningAppProcessInfo process : manager.getRunningAppProcesses()) {
            if (process.pid == android.os.Process.myPid()) {
                return componentInfo.getPackageName().equals(myPackage)
                        && process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }
}
