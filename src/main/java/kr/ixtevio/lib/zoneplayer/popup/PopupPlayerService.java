/*
 * Runs the popup video player as a started foreground service. A caller uses startService to put
 * the ZonePlayerData and its three time strings into static fields and then start the service.
 * onStartCommand posts work to the service's handler; that work writes the times back into the
 * data, shows the popup and promotes the service to the foreground with an ongoing notification.
 * ConfigurationManager.getWindowPlayer decides whether a full-window view or a floating view is
 * built. onDestroy tears down whichever view exists, along with the screen receiver.
 */
package kr.ixtevio.lib.zoneplayer.popup;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.data.ZonePlayerData;
import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;

public class PopupPlayerService extends Service  {
	Handler handler = new Handler();

    PopupExoPlayerView popupExoPlayerView;
	WindowExoPlayerView windowExoPlayerView;
	ScreenStatusReceiver screenStatusReceiver;
	/**
	 * Static so that startService, which can run on any PopupPlayerService object, hands the data
	 * to the instance Android creates; onStartCommand dereferences it, so it is set before the
	 * start request is sent.
	 */
	static ZonePlayerData data;
    /**
     * Time strings captured in startService; onStartCommand writes them back onto data before the
     * view is built, so the popup starts from the values given at start even if data's fields were
     * changed since.
     */
    static String mContinueTime;
    static String mStudyTime;
    static String mMaxTime;


	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public PopupPlayerService() {
		super();
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// The handler belongs to the thread that built the service, so view creation and
		// startForeground run there after onStartCommand has returned.
		handler.post(new Runnable() {
			@Override
			public void run() {
                data.playCurTime=mContinueTime;
                data.studyTime=mStudyTime;
                data.progressTime=mMaxTime;
				showPopupPlay();
				Notification notification;
				// From O the channel must exist before the notification is posted; the N branch
				// builds the same notification without a channel, and older versions drop priority
				// and category and use another icon.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					createNotificationChannel();

					notification = new NotificationCompat.Builder(getApplicationContext(), getString(R.string.service_channel_id))
							.setOngoing(true)
							.setSmallIcon(R.drawable.ic_notification_play)
							.setContentTitle(getString(R.string.notification_popup_text))
							.setPriority(NotificationCompat.PRIORITY_HIGH)
							.setCategory(Notification.CATEGORY_SERVICE)
							.build();
				} else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					notification = new NotificationCompat.Builder(getApplicationContext(), getString(R.string.service_channel_id))
							.setOngoing(true)
							.setSmallIcon(R.drawable.ic_notification_play)
							.setContentTitle(getString(R.string.notification_popup_text))
							.setPriority(NotificationCompat.PRIORITY_HIGH)
							.setCategory(Notification.CATEGORY_SERVICE)
							.build();
				} else {
					notification = new NotificationCompat.Builder(getApplicationContext(), getString(R.string.service_channel_id))
							.setOngoing(true)
							.setSmallIcon(R.drawable.baseline_notification_play)
							.setContentTitle(getString(R.string.notification_popup_text))
							.build();
				}

				// From Q startForeground takes a service type, here media playback; startId
				// doubles as the notification id.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					startForeground(startId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
				} else {
					startForeground(startId, notification);
				}
			}
		});

		// START_STICKY_COMPATIBILITY asks the system to recreate the service after its process is
		// killed, without a guarantee that onStartCommand runs again.
		return START_STICKY_COMPATIBILITY;
	}

	private void createNotificationChannel() {
		CharSequence name = getString(R.string.app_name);

		// Creating a channel whose id already exists only updates its name, so repeating this on
		// every start is allowed.
		NotificationChannel channel = new NotificationChannel(getString(R.string.service_channel_id), name, NotificationManager.IMPORTANCE_NONE);
		channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

		NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		if(notificationManager != null) {
			notificationManager.createNotificationChannel(channel);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removes the overlay view and the receiver however the service is stopped.
		hidePopupPlay();
	}

	/**
	 * The static fields are set before context.startService so that onStartCommand, running later
	 * on the system's instance, sees them.
	 */
	public void startService(Context context, ZonePlayerData data) {
		Intent intent = new Intent(context, PopupPlayerService.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PopupPlayerService.data = data;
        mContinueTime = data.playCurTime;
        mStudyTime = PopupPlayerService.data.studyTime;
        mMaxTime=PopupPlayerService.data.progressTime;
		context.startService(intent);
	}

	public void stopService(Context context) {
		Intent intent = new Intent(context, PopupPlayerService.class);
		context.stopService(intent);
	}

	/**
	 * Registered in showPopupPlay and unregistered in hidePopupPlay; it switches on
	 * action.hashCode() and confirms each case with equals, since different strings can share a
	 * hash.
	 */
	class ScreenStatusReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(StringUtil.isNotBlank(action)) {
				switch(action.hashCode()) {
					case -2128145023:
						if(action.equals(Intent.ACTION_SCREEN_OFF)) {
						}
						break;
					case -1454123155:
						if(action.equals(Intent.ACTION_SCREEN_ON)) {
						}
						break;
					case -403228793:
						if(action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
						}
						break;
					default:
						break;
				}
			}
		}
	}

	private void showPopupPlay() {
		// A popup started again replaces the one that is showing.
		hidePopupPlay();
		// Only one of the two view fields is set per show, and hidePopupPlay handles either.
		if(ConfigurationManager.getWindowPlayer(getApplicationContext())) {
			windowExoPlayerView = new WindowExoPlayerView(this, data);
			windowExoPlayerView.startPopup();
		} else {
			popupExoPlayerView = new PopupExoPlayerView(this, data);
			popupExoPlayerView.startPopup();
		}
		registerScreenStatusReceiver();
	}

	private void hidePopupPlay() {
		if (windowExoPlayerView != null) {
			windowExoPlayerView.stopPopup();
			windowExoPlayerView = null;
		}
		if (popupExoPlayerView != null) {
			popupExoPlayerView.stopPopup();
			popupExoPlayerView = null;
		}
		unregisterScreenStatusReceiver();
	}

	private void registerScreenStatusReceiver() {
		this.screenStatusReceiver = new ScreenStatusReceiver();
		IntentFilter iFilter = new IntentFilter();
		iFilter.addAction(Intent.ACTION_SCREEN_OFF);
		iFilter.addAction(Intent.ACTION_SCREEN_ON);
		iFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// The registerReceiver overload with flags exists from O; older versions use the
			// two-argument form.
			registerReceiver(this.screenStatusReceiver, iFilter, RECEIVER_EXPORTED);
		} else {
			registerReceiver(this.screenStatusReceiver, iFilter);
		}
	}

	private void unregisterScreenStatusReceiver() {
		// unregisterReceiver throws IllegalArgumentException for a receiver that isn't registered;
		// screenStatusReceiver stays set after unregistering, so a second hide reaches that case
		// and the catch only logs it.
		try {
			if (this.screenStatusReceiver != null){
				unregisterReceiver(this.screenStatusReceiver);
			}
		} catch (IllegalArgumentException e){
			e.printStackTrace();
		}
	}

}
