/*
 * Runs a service that takes play-data strings from other components through a Messenger and
 * rebroadcasts each one as an Intent with action ACTION_RECEIVE_PLAY_DATA. Both starting and
 * binding post a runnable to the main Handler. That runnable builds an ongoing notification,
 * creates the notification channel on API 26 and up, and moves the service to the foreground. Only
 * messages whose what is MSG_PLAY_DATA and whose bundle holds a non-null DATA_LATEST_PLAY string
 * are forwarded. In debug configuration the string is also shown as a toast and logged, and other
 * message codes go to the base Handler.
 */
package kr.ixtevio.lib.zoneplayer.gui.video;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

import androidx.core.app.NotificationCompat;

import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;
import kr.ixtevio.lib.zoneplayer.util.Lib;

public class PlayDataSendService extends Service {
    /**
     * Clients put this code in Message.what; any other code is handed to the base Handler.
     */
    public static final int MSG_PLAY_DATA = 1;
    /**
     * Bundle key read from the incoming message and reused as the extra key on the outgoing
     * broadcast.
     */
    public static final String DATA_LATEST_PLAY = "data_latest_play";
    public static final String ACTION_RECEIVE_PLAY_DATA = "action_receive_play_data";

    /**
     * Built with the service, so it runs posted work on the service's main thread.
     */
    Handler handler = new Handler();

    /**
     * onBind returns this Messenger's binder; messages sent through it are handled by
     * IncomingHandler, which is also built with the service and so runs on the main thread.
     */
    final Messenger messenger = new Messenger(new IncomingHandler());

    class IncomingHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_PLAY_DATA:
                    // A missing bundle or a missing string drops the message with no broadcast and
                    // no error.
                    if (msg.getData() == null || msg.getData().getString(DATA_LATEST_PLAY) == null) break;

                    if (ConfigurationManager.getDebug(getApplicationContext())) {
                        Lib.toaster(getApplicationContext(), msg.getData().getString(DATA_LATEST_PLAY));
                        Lib.log(msg.getData().getString(DATA_LATEST_PLAY));
                    }

                    // The broadcast names only an action and no target package, so every receiver
                    // registered for ACTION_RECEIVE_PLAY_DATA gets the string under the same key.
                    Intent iPlayData = new Intent(ACTION_RECEIVE_PLAY_DATA);
                    iPlayData.putExtra(DATA_LATEST_PLAY, msg.getData().getString(DATA_LATEST_PLAY));
                    sendBroadcast(iPlayData);
                    break;

                default:super.handleMessage(msg);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The notification and the startForeground call run on a later turn of the main looper,
        // after onStartCommand has already returned.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Notification notification = null;

                // API 26 and up need a channel before the notification; API 24-25 build the same
                // notification without one; older versions use a different icon and set no
                // priority or category.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    createNotificationChannel();

                    notification = new NotificationCompat.Builder(getApplicationContext(), getString(R.string.service_channel_id))
                            .setOngoing(true)
                            .setSmallIcon(R.drawable.ic_mode_edit)
                            .setContentTitle(getString(R.string.notification_popup_title))
                            .setPriority(NotificationCompat.PRIORITY_HIGH)
                            .setCategory(Notification.CATEGORY_SERVICE)
                            .build();

                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                    notification = new NotificationCompat.Builder(getApplicationContext(), getString(R.string.service_channel_id))
                            .setOngoing(true)
                            .setSmallIcon(R.drawable.ic_mode_edit)
                            .setContentTitle(getString(R.string.notification_popup_title))
                            .setPriority(NotificationCompat.PRIORITY_HIGH)
                            .setCategory(Notification.CATEGORY_SERVICE)
                            .build();
                } else {

                    notification = new NotificationCompat.Builder(getApplicationContext(), getString(R.string.service_channel_id))
                            .setOngoing(true)
                            .setSmallIcon(R.drawable.baseline_mode_edit)
                            .setContentTitle(getString(R.string.notification_popup_title))
                            .build();
                }

                // API 29 and up also declare the data-sync foreground type; the notification id is
                // startId, so each start request uses a new id.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    startForeground(startId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
                } else {
                    startForeground(startId, notification);
                }
            }
        });

        // Asks the system to recreate the service after it is killed, without promising that
        // onStartCommand will be called again.
        return START_STICKY_COMPATIBILITY;

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding alone also moves the service to the foreground, with the same notification
        // choices as onStartCommand.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Notification notification = null;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    createNotificationChannel();

                    notification = new NotificationCompat.Builder(getApplicationContext(), getString(R.string.service_channel_id))
                            .setOngoing(true)
                            .setSmallIcon(R.drawable.ic_mode_edit)
                            .setContentTitle(getString(R.string.notification_popup_title))
                            .setPriority(NotificationCompat.PRIORITY_HIGH)
                            .setCategory(Notification.CATEGORY_SERVICE)
                            .build();

                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                    notification = new NotificationCompat.Builder(getApplicationContext(), getString(R.string.service_channel_id))
                            .setOngoing(true)
                            .setSmallIcon(R.drawable.ic_mode_edit)
                            .setContentTitle(getString(R.string.notification_popup_title))
                            .setPriority(NotificationCompat.PRIORITY_HIGH)
                            .setCategory(Notification.CATEGORY_SERVICE)
                            .build();
                } else {

                    notification = new NotificationCompat.Builder(getApplicationContext(), getString(R.string.service_channel_id))
                            .setOngoing(true)
                            .setSmallIcon(R.drawable.baseline_mode_edit)
                            .setContentTitle(getString(R.string.notification_popup_title))
                            .build();
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // A fixed id of 20000 is used here, so repeated binds reuse one notification
                    // id, unlike the per-start ids in onStartCommand.
                    startForeground(20000, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
                } else {
                    startForeground(20000, notification);
                }
            }
        });

        // The binder is returned at once, before the posted foreground work has run.
        return messenger.getBinder();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    private void createNotificationChannel() {
        // Only called on API 26+, where NotificationChannel exists
        CharSequence name = getString(R.string.app_name);
        // IMPORTANCE_NONE keeps this channel's notifications out of the shade; creating a channel
        // whose id already exists adds no second channel, so repeated starts and binds do not pile
        // up channels.
        int importance = NotificationManager.IMPORTANCE_NONE;
        NotificationChannel channel = new NotificationChannel(getString(R.string.service_channel_id), name, importance);
        channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(channel);
        }
    }
}
