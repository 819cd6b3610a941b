package kr.ixtevio.lib.zoneplayer.gui.video;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.TimerTask;
import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.data.BaseInterface;
import kr.ixtevio.lib.zoneplayer.data.IntentDataDefine;
import kr.ixtevio.lib.zoneplayer.data.IntentDataParser;
import kr.ixtevio.lib.zoneplayer.data.IntentDataParserListener;
import kr.ixtevio.lib.zoneplayer.data.ZonePlayerData;
import kr.ixtevio.lib.zoneplayer.interfaces.BaseDialogListener;
import kr.ixtevio.lib.zoneplayer.network.AuthorizationListener;
import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;
import kr.ixtevio.lib.zoneplayer.util.HttpUtil;
import kr.ixtevio.lib.zoneplayer.util.Lib;
import kr.ixtevio.lib.zoneplayer.util.SimpleHttpResponse;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;
import kr.ixtevio.lib.zoneplayer.widget.MediaButtonIntentReceiver;
import kr.ixtevio.lib.zoneplayer.widget.RangeSeekBar;
import org.json.JSONException;
import org.json.JSONObject;

public class MediaPlayer2Activity extends AppCompatActivity implements BaseDialogListener, AuthorizationListener,
		IntentDataParserListener, BaseInterface, IntentDataDefine, MediaButtonIntentReceiver.HeadsetEventListener {

	private static ZonePlayerData data;

	private MediaPlayer player;
	private RangeSeekBar<Integer> mSeekBar;

	private float mCurrentPlayRate;

	private long mMaxTime = 0l;

	private Handler mAsyncTaskHandler;

	private int drm_status;
	private boolean mPlaying;
	private boolean mPaused;
	private boolean mPlayCompleteDialog;
	private boolean mFinished;
	private boolean mNetworkChangeAlert;
	private boolean isViewCaptureAlert;

	private boolean mUseMaxTime;
	private boolean mPrepared;
	private boolean mLocalPlay;
	/**
	 * 총 학습시간.
	 */
	private long mStudyTime;

	private class RequestContentsAsyncTask extends AsyncTask<Void, Void, Void> {

		private boolean isRequestNext;
		private String responseCode;

		RequestContentsAsyncTask(boolean isRequestNext) {
			this.isRequestNext = isRequestNext;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			initVariables();
			startLoadingAnimation();
			// Stopping and then resetting returns the player to the idle state, so new content can
			// be set on it.
			if (player != null) {
				player.stop();
				player.reset();
			}

			if (mSeekBar != null) mSeekBar.resetSelectedValues();
		}

		@Override
		protected Void doInBackground(Void... voids) {

			// The direction flag picks the next or previous URL. The current cookie is carried
			// over to the new content.
			SimpleHttpResponse response = HttpUtil.with().get(isRequestNext ? data.requestNextURL : data.requestPrevURL, null, null, data.cookie);
			if (response != null && response.getHttpResponseBody() != null) {
				String httpRV = new String(response.getHttpResponseBody());
				try {
					responseCode = new JSONObject(httpRV).getString("code");
				} catch (JSONException e) {
					e.printStackTrace();
					responseCode = null;
				}

				IntentDataParser parser = new IntentDataParser(getApplicationContext(), httpRV, MediaPlayer2Activity.this);
				// The parsed result replaces the shared static data. If the parse leaves it null,
				// onPostExecute shows the no-response error.
				data = parser.parseStringData(data.cookie);
			}
			if (data != null) {
				broadcastLatestPlay();
				mLocalPlay = isLocalData(data.mrl);

				if (StringUtil.isNotBlank(data.reqVersion) && Lib.isLowerReqVersion(getApplicationContext(), data.reqVersion)) {
					dialogUpdateAlert();
				} else {
					setZonePlayerData(true);
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);

			// A "0" code skips the error dialog even when data ended up null.
			if (StringUtil.equals(responseCode, "0")) return;
			if (data == null) {
				dialogError(-1, getString(R.string.dialog_no_response));
			}
		}
	}

	private class NetworkStateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null) return;
			// Connectivity changes are ignored until playback has been prepared.
			if (!mPrepared) return;
			String action = intent.getAction();
			if (action != null && action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
				NetworkInfo activeNetInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
				if (activeNetInfo == null) return;
				// Only a switch to a non-WIFI network pauses playback. mNetworkChangeAlert keeps
				// the alert from being raised again.
				if (activeNetInfo.getTypeName() != null && !activeNetInfo.getTypeName().equals("WIFI") && !mNetworkChangeAlert) {
					pausePlay();
					startLoadingAnimation();
					dialogNetworkChangeAlert();
				}
			}
		}
	}

	private class HeadsetStateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null) return;
			String action = intent.getAction();
			// A "state" of 0 means unplugged. Only plugging a headset in resumes playback, while
			// the noisy-audio broadcast pauses it.
			int headsetPlugged = intent.getIntExtra("state", 0);
			if (action != null) {
				if (action.equalsIgnoreCase("android.media.AUDIO_BECOMING_NOISY")) {
					MediaPlayer2Activity.this.pausePlay();
				} else if (action.equalsIgnoreCase("android.intent.action.HEADSET_PLUG")) {
					if (headsetPlugged != 0) MediaPlayer2Activity.this.resumePlay();
				}
			}
		}
	}

	private class HDMIPluggedReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null) return;
			String action = intent.getAction();
			// The broadcast must carry a true "state" extra, so unplug events are ignored.
			if ((StringUtil.equals(action, "android.intent.action.HDMI_PLUGGED") || StringUtil.equals(action, "com.sonyericsson.intent.action.HDMI_EVENT"))
					&& intent.getBooleanExtra("state", false)) {
				if (MediaPlayer2Activity.this.player != null && MediaPlayer2Activity.this.player.isPlaying())
					pausePlay();
				dialogMiracastDetect();
			}
		}
	}

	private class DetectCaptureTask extends TimerTask {

		private final String[] detectProcess = new String[]{
				"com.rsupport",
				"com.ahranta.android.scrd.m",
				"com.samsung.smartviewad",
				"com.samsung.smartview"
		};

		@Override
		public void run() {
			// Once the capture alert has been shown, the task cancels its own timer.
			if (isViewCaptureAlert) {
				stopDetectCaptureTimer();
				return;
			}
			// There is no break, so every matching package posts its own pause and dialog in the
			// same run. The UI work is posted to the handler rather than run on the timer thread.
			for (String pkg : detectProcess) {
				if (Lib.isRunningProcess(getApplicationContext(), pkg)) {
					mAsyncTaskHandler.post(new Runnable() {
						@Override
						public void run() {
							pausePlay();
							dialogCaptureDetect();
						}
					});
				}
			}

		}
	}

	private class TimesTimerTask extends TimerTask {
		@Override
		public void run() {
			// mStudyTime counts ticks, not milliseconds. mMaxTime keeps the furthest position
			// reached, in milliseconds.
			if (mPlaying && !mFinished && !mPaused) {
				mStudyTime++;
			}
			if (mUseMaxTime && !mFinished && !mPaused) {
				final long ctime = player.getCurrentPosition();
				if (ctime > mMaxTime) mMaxTime = ctime;
			}

		}
	}

	class LMSTimerTask2 extends TimerTask {
		@Override
		public void run() {
			if (player == null || mPaused || mFinished) return;

			final long duration = player.getDuration();
			final long currentPosition = player.getCurrentPosition();

			if (data != null && !mPlayCompleteDialog) {
				final HashMap<String, String> params = new HashMap<String, String>();
				params.put("site-id", data.siteID);
				params.put("user-id", data.userID);
				try {
					if (StringUtil.isNotBlank(data.extInfo))params.put("ext-info", URLEncoder.encode(data.extInfo, "EUC-KR"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				// Positions are in milliseconds and are truncated to whole seconds. For example,
				// 125900 ms is sent as "125".
				params.put("duration-time", String.valueOf(duration / 1000));
				params.put("play-cur-time", String.valueOf(currentPosition / 1000));
				params.put("progress-time", String.valueOf(mMaxTime / 1000));
				params.put("normal-time", String.valueOf(getNormalTime()));
				params.put("rate-time", String.valueOf(getRateTime()));
				params.put("device-info", Lib.getDeviceUUID(getApplicationContext()));
				params.put("mode", "play");
				params.put("lms-key", String.valueOf(System.currentTimeMillis() / 1000));

				if (ConfigurationManager.getDebug(getApplicationContext())) {
					mAsyncTaskHandler.post(new Runnable() {
						@Override
						public void run() {
							Lib.toaster(getApplicationContext(), params.toString(), Toast.LENGTH_LONG);
						}
					});
					Lib.log("LMS: " + params.toString());
				}
				int count = 0;
				// lmsTime must parse as an integer, or this throws NumberFormatException. Above
				// 30, up to five requests are made, one second apart. Otherwise a single request
				// is sent and its response is ignored.
				if (Integer.parseInt(data.lmsTime) > 30) {
					// up to 5 attempts until the server answers with "1"
					while (count < 5) {
						SimpleHttpResponse response = HttpUtil.with().get(data.lmsURL, null, params, data.cookie);
						if (response != null && response.getHttpResponseBody() != null) {
							// Any body containing the character "1" anywhere counts as accepted
							// and ends the retries.
							if (StringUtil.contains(new String(response.getHttpResponseBody()), "1")) {
								break;
							}
						}
						count++;
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				} else {
					HttpUtil.with().get(data.lmsURL, null, params, data.cookie);
				}
			}
			if (data != null) {
				// Both counters are cleared after every run with data present, even when no report
				// was sent. Each report therefore carries only the time gathered since the
				// previous run.
				data.mNormalTime = 0f;
				data.mRateTime = 0f;
			}
		}
	}

	private class DRMTimerTask extends TimerTask {
		@Override
		public void run() {
			if (data == null || mPlayCompleteDialog || mFinished) return;
			final HashMap<String, String> params = new HashMap<String, String>();
			params.put("site-id", data.siteID);
			params.put("user-id", data.userID);
			try {
				if (StringUtil.isNotBlank(data.extInfo)) params.put("ext-info", URLEncoder.encode(data.extInfo, "EUC-KR"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			params.put("device-info", Lib.getDeviceUUID(getApplicationContext()));
			// Post-increment, so the first request sends status 0, then 1, 2 and so on.
			params.put("status", String.valueOf(drm_status++));
			params.put("mode", mLocalPlay ? "DRM" : "STREAMING");
			SimpleHttpResponse response = HttpUtil.with().get(data.drmURL, null, params, data.cookie);

			if (ConfigurationManager.getDebug(getApplicationContext())) {
				mAsyncTaskHandler.post(new Runnable() {
					@Override
					public void run() {
						Lib.toaster(getApplicationContext(), params.toString());
					}
				});
				Lib.log("DRMTimerTask: " + params.toString());
			}
			if (response != null && response.getHttpResponseBody() != null) {
				String body = new String(response.getHttpResponseBody());
				if (StringUtil.isNotBlank(body)) {
					JSONObject jsonObject;
					try {
						jsonObject = new JSONObject(body);
					} catch (JSONException e) {
						e.printStackTrace();
						// A body that is not JSON ends the run silently. A blank body raises the
						// DRM error dialog, and a null response does nothing.
						return;
					}
					parseDRMResponse(jsonObject);
				} else {
					dialogDRMError(null);
				}
			}
		}
	}

	private class RateTimerTask extends TimerTask {
		@Override
		public void run() {
			if (mPlaying && !mFinished) {
				if (!mPaused && data != null) {
					// Each tick adds a fixed 0.4 to normal time and 0.4 scaled by the play rate to
					// rate time. At rate 1.5, ten ticks give 4.0 normal and 6.0 rate time.
					data.mNormalTime += 0.4f;
					data.mRateTime += mCurrentPlayRate * 0.4f;
				}
			}
		}
	}
}
