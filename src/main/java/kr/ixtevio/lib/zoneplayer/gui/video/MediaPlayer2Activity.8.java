package kr.ixtevio.lib.zoneplayer.gui.video;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import java.util.ArrayList;
import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.data.BaseInterface;
import kr.ixtevio.lib.zoneplayer.data.IntentDataDefine;
import kr.ixtevio.lib.zoneplayer.data.IntentDataParserListener;
import kr.ixtevio.lib.zoneplayer.data.SubtitlesData;
import kr.ixtevio.lib.zoneplayer.data.ZonePlayerData;
import kr.ixtevio.lib.zoneplayer.interfaces.BaseDialogListener;
import kr.ixtevio.lib.zoneplayer.network.AuthorizationListener;
import kr.ixtevio.lib.zoneplayer.subtitles.MediaTimeProvider;
import kr.ixtevio.lib.zoneplayer.subtitles.MultiSmiTrack;
import kr.ixtevio.lib.zoneplayer.subtitles.SmiData;
import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;
import kr.ixtevio.lib.zoneplayer.util.Lib;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;
import kr.ixtevio.lib.zoneplayer.util.WeakHandler;
import kr.ixtevio.lib.zoneplayer.widget.MediaButtonIntentReceiver;
import kr.ixtevio.lib.zoneplayer.widget.RangeSeekBar;
import kr.ixtevio.lib.zoneplayer.widget.StrokeTextView;
import kr.ixtevio.lib.zoneplayer.widget.SubtitlesLangAdapter;

public class MediaPlayer2Activity extends AppCompatActivity implements
		BaseDialogListener,
		AuthorizationListener,
		IntentDataParserListener,
		BaseInterface,
		IntentDataDefine,
		MediaButtonIntentReceiver.HeadsetEventListener
{
	private final Handler mMediaPlayerHandler;

	private RangeSeekBar<Integer> mSeekBar;

	/**
	 * Static, so it outlives one activity instance and is read by the static handler.
	 */
	private static ZonePlayerData data;

	private boolean mBuffering;

	private MediaPlayer player;

	private String mCurrentSourceURL;
	private float mCurrentPlayRate;
	private float mCurrentRateMax;
	private long mPlaySeekPosition;

	boolean isViewDialog;
	private boolean isViewMiracastAlert;
	private boolean mPaused;
	private boolean mPlaying;
	private boolean mExistSubtitles;

			private boolean mReturnToPopup;

	private MultiSmiTrack mSmiTrack;
	private boolean mRepeatMode;

	private TextView mRate;
	private StrokeTextView mSubtitlesView;

	private Handler mAsyncTaskHandler;
	private SubtitlesLangAdapter mSubtitlesAdapter;

	protected Dialog mVolumeDialog;
	protected ImageView mDialogVolumeImageView;
	protected ProgressBar mDialogVolumeProgressBar;
	protected TextView mDialogVolumeTextView;

	protected Dialog mProgressDialog;
	protected ImageView mDialogIcon;
	protected TextView mDialogCurrentTime;
	protected TextView mDialogSeekTime;

	protected Dialog mBrightnessDialog;
	protected ImageView mDialogBrightnessImageView;
	protected ProgressBar mDialogBrightnessProgressBar;
	protected TextView mDialogBrightnessTextView;

	/**
	 * 밝기 다이얼로그 노출
	 * @param percent
	 * @param delayMillis
	 */
	private void showBrightnessDialog(int percent, int delayMillis) {
		if (mBrightnessDialog == null) {
			View localView = LayoutInflater.from(this).inflate(R.layout.dialog_brightness, null);
			mDialogBrightnessImageView = (ImageView) localView.findViewById(R.id.brightness_image_tip);
			mDialogBrightnessTextView = (TextView) localView.findViewById(R.id.tv_brightness);
			mDialogBrightnessProgressBar = (ProgressBar) localView.findViewById(R.id.brightness_progressbar);
			mBrightnessDialog = createDialogWithView(localView);
		}
		if (!mBrightnessDialog.isShowing()) {
			mBrightnessDialog.show();
		}

		// Clamped before the icon is chosen, so out-of-range input shows the end icons.
		if (percent > 100) {
			percent = 100;
		} else if (percent < 0) {
			percent = 0;
		}

		// Buckets are 0, 1–20, 21–40, 41–60, 61–80 and 81–100. For example, 35 shows brightness2.
		if (percent <= 0) {
			mDialogBrightnessImageView.setImageResource(R.drawable.ic_player_brightness0);
		} else if (percent >= 1 && percent <= 20) {
			mDialogBrightnessImageView.setImageResource(R.drawable.ic_player_brightness1);
		} else if (percent >= 21 && percent <= 40) {
			mDialogBrightnessImageView.setImageResource(R.drawable.ic_player_brightness2);
		} else if (percent >= 41 && percent <= 60) {
			mDialogBrightnessImageView.setImageResource(R.drawable.ic_player_brightness3);
		} else if (percent >= 61 && percent <= 80) {
			mDialogBrightnessImageView.setImageResource(R.drawable.ic_player_brightness4);
		} else {
			mDialogBrightnessImageView.setImageResource(R.drawable.ic_player_brightness5);
		}

		mDialogBrightnessTextView.setText(percent + "%");
		mDialogBrightnessProgressBar.setProgress(percent);

		// Message 4 is shared by the brightness, volume and progress dialogs. Removing it first
		// restarts the fade timer, so only the delay of the latest call counts.
		mMediaPlayerHandler.removeMessages(4);
		mMediaPlayerHandler.sendEmptyMessageDelayed(4, delayMillis);
	}

	/**
	 * 밝기 다이얼로그 닫기
	 */
	private void dismissBrightnessDialog() {
		if (mBrightnessDialog != null) {
			mBrightnessDialog.dismiss();
		}
	}

	/**
	 * 음량 다이얼로그 노출
	 * @param percent
	 * @param delayMillis
	 */
	private void showVolumeDialog(int percent, int delayMillis) {
		if (mVolumeDialog == null) {
			View localView = LayoutInflater.from(this).inflate(R.layout.dialog_volume, null);
			mDialogVolumeImageView = (ImageView) localView.findViewById(R.id.volume_image_tip);
			mDialogVolumeTextView = (TextView) localView.findViewById(R.id.tv_volume);
			mDialogVolumeProgressBar = (ProgressBar) localView.findViewById(R.id.volume_progressbar);
			mVolumeDialog = createDialogWithView(localView);
		}
		if (!mVolumeDialog.isShowing()) {
			mVolumeDialog.show();
		}

		// The icon is picked before clamping. Negative input still shows the off icon and input
		// above 100 the up icon, the same as after clamping.
		if (percent <= 0) {
			mDialogVolumeImageView.setImageResource(R.drawable.ic_player_volume_off);
		} else {
			mDialogVolumeImageView.setImageResource(R.drawable.ic_player_volume_up);
		}

		if (percent > 100) {
			percent = 100;
		} else if (percent < 0) {
			percent = 0;
		}
		mDialogVolumeTextView.setText(percent + "%");
		mDialogVolumeProgressBar.setProgress(percent);

		mMediaPlayerHandler.removeMessages(4);
		mMediaPlayerHandler.sendEmptyMessageDelayed(4, delayMillis);
	}

	private void dismissVolumeDialog() {
		if (mVolumeDialog != null) {
			mVolumeDialog.dismiss();
		}
	}

	/**
	 * 재생위치 변경 다이얼로그 노출
	 * @param deltaX
	 * @param seekTime
	 * @param totalTime
	 * @param delayMillis
	 */
	private void showProgressDialog(float deltaX, String seekTime, String totalTime, int delayMillis) {
		if (mProgressDialog == null) {
			View localView = LayoutInflater.from(this).inflate(R.layout.dialog_progress, null);
			mDialogCurrentTime = (TextView) localView.findViewById(R.id.tv_current);
			mDialogSeekTime = (TextView) localView.findViewById(R.id.tv_seek);
			mDialogIcon = (ImageView) localView.findViewById(R.id.duration_image_tip);
			mProgressDialog = createDialogWithView(localView);
		}
		if (!mProgressDialog.isShowing()) {
			mProgressDialog.show();
		}

		mDialogSeekTime.setText(totalTime);
		mDialogCurrentTime.setText(seekTime);
		if (deltaX > 0) {
			mDialogIcon.setImageResource(R.drawable.ic_fast_forward);
		} else {
			mDialogIcon.setImageResource(R.drawable.ic_fast_rewind);
		}
		// Remove and add
		mMediaPlayerHandler.removeMessages(4);
		mMediaPlayerHandler.sendEmptyMessageDelayed(4, delayMillis);
	}

	private void dismissProgressDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
	}

	/**
	 * The window is not focusable or touchable, so keys and touches keep going to the activity
	 * while the dialog shows. -2 is WRAP_CONTENT.
	 */
	public Dialog createDialogWithView(View paramView) {
		Dialog localDialog = new Dialog(this, R.style.dialog_control);
		localDialog.setContentView(paramView);
		Window localWindow = localDialog.getWindow();
		localWindow.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		localWindow.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		localWindow.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
		localWindow.setLayout(-2, -2);
		WindowManager.LayoutParams localLayoutParams = localWindow.getAttributes();
		localLayoutParams.gravity = Gravity.CENTER;
		localWindow.setAttributes(localLayoutParams);
		return localDialog;
	}

	public void onRateUp(View v) {
		setRateDelta(true);
		showOverlay();
	}

	public void onRateDown(View v) {
		setRateDelta(false);
		showOverlay();
	}

	public void onRotate(View v) {
		int toAngle = ConfigurationManager.getRotation(getApplicationContext());
		toAngle++;
		// The rotation cycles 0, 1, 2, then back to 0. It is stored before it is applied, so the
		// choice persists.
		if(toAngle > 2)
			toAngle = 0;
		ConfigurationManager.setRotation(getApplicationContext(), toAngle);
		setRotation(toAngle);
	}

	private void setPlaybackParams(float rate) {
		// On API 24+, rates above 1.00 are nudged slightly below the requested value
		rate = Build.VERSION.SDK_INT >= 24 && rate > 1.0F ? rate - 0.0000001F : rate;
		// Any exception from reading or setting the params, including a null player, is only
		// logged, so a failed change leaves the previous speed in effect.
		try {
			PlaybackParams mPlaybackParams = player.getPlaybackParams();
			mPlaybackParams.setSpeed(rate);
			player.setPlaybackParams(mPlaybackParams);
		} catch (Exception localException) {
			localException.printStackTrace();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return true;
	}

	private class PlayerMediaTimeProvider implements MediaTimeProvider
	{
		@Override
		public void scheduleUpdate(OnMediaTimeListener onMediaTimeListener, String subtitlesTitle, String mrl, String url) {
			if(StringUtil.isNotBlank(mrl)) {
				onMediaTimeListener.initialize(subtitlesTitle, mrl, url);
			} else {
				onMediaTimeListener.initialize(subtitlesTitle, url);
			}
		}

		@Override
		public void cancelNotifications(OnMediaTimeListener onMediaTimeListener) {
		}

		@Override
		public void scheduleUpdate(OnMediaTimeListener onMediaTimeListener, ArrayList<SubtitlesData> parsedData) {
			if (onMediaTimeListener != null) {
				onMediaTimeListener.initialize(parsedData);
			}
		}

		@Override
		public void onPrepared(int subtitlesIndex, final ArrayList<SubtitlesData> parsedData) {
			// Only the first subtitles index marks subtitles as present and fills the language
			// list. The list update runs on mAsyncTaskHandler.
			if (subtitlesIndex == 0) {
				mExistSubtitles = true;

				mAsyncTaskHandler.post(new Runnable() {
					@Override
					public void run() {
						ArrayList<String> subList = new ArrayList<>();
						for (int loop = 0 ; loop < parsedData.size() ; loop++) {
							SubtitlesData data = parsedData.get(loop);
							subList.add(data.subtitlesTitle);
						}
						mSubtitlesAdapter.setSubtitlesList(subList);
						// Outside the loop, data is the activity's static ZonePlayerData, not the
						// loop variable, so the track refresh uses the stored subtitles index.
						// Index 0 needs no refresh.
						if (data.subtitlesIndex > 0) {
							mSmiTrack.refreshSubtitles(data.subtitlesIndex);
						}
					}
				});

				// Subtitles timer
				scheduleSubtitleListener();
			}
		}

		@Override
		public void onPrepared(int subtitlesIndex) {
			if (subtitlesIndex == 0) {
				mExistSubtitles = true;
			}
		}

		@Override
		public long getCurrentTimeUs(boolean looping, boolean extrapolate) throws IllegalStateException {
			return 0;
		}

		@Override
		public void notifyAt(long timeUs, OnMediaTimeListener onMediaTimeListener) {
		}

		/**
		 * 자막들 refresh
		 */
		@Override
		public void onData(SmiData smiData) {
			mSubtitlesView.setText(Html.fromHtml(smiData.getText()));
		}
	}

	private static class MediaPlayerHandler extends WeakHandler<MediaPlayer2Activity>
	{
		MediaPlayerHandler(MediaPlayer2Activity owner) {
			super(owner);
		}

		@Override
		public void handleMessage(Message msg) {
			MediaPlayer2Activity activity = getOwner();
			// The handler holds the activity weakly. Messages that arrive after the activity is
			// gone are dropped.
			if (activity == null) return;

			switch (msg.what) {
				case 1: // fade out
				{
					activity.hideOverlay();
					break;
				}
				case 2: // show progress
				{
					int miliSeconds = activity.setOverlayProgress();
					if (activity.canShowProgress()) {
						Message message = obtainMessage(2);
						// The next tick is aligned to a whole second of the value returned by
						// setOverlayProgress: for 12345 ms the delay is 1000 - 345 = 655 ms, so
						// the tick lands at 13000. The chain stops once canShowProgress is false.
						sendMessageDelayed(message, 1000 - (miliSeconds % 1000));
					}
					break;
				}
				case 4: // info fade out
					activity.fadeOutInfo();
					break;
				case 3: // surface size
					activity.changeSurfaceSize();
					break;
				case 10: // repeat end
					// The check reschedules itself every 1000 ms only while mRepeatMode is set.
					// Clearing the mode ends the chain at the next tick.
					if(activity.mRepeatMode) {
						activity.monitorRepeatEnd();
						msg = obtainMessage(10);
						sendMessageDelayed(msg, 1000);
					}
					break;
				case 5: // on resume
				{
					// While the Miracast alert is showing, the whole resume sequence is skipped.
					if (activity.isViewMiracastAlert) {
						return;
					}
					if (!activity.mPaused) {
						activity.startSkipNextViewTimer();
					}
					activity.changeAudioFocus(true);
					activity.startPlayBack();
					activity.stopLoadingAnimation();
					activity.showOverlay(8000);
					MediaButtonIntentReceiver.setHeadsetEventListener(activity);

					if (data != null) {
						if (activity.player != null) {
							int duration = (int) activity.player.getDuration();
							activity.mSeekBar.setRangeValues(0, duration);
						}

						if (data.arrayListBookmark != null) {
							activity.mMediaPlayerHandler.sendMessageDelayed(activity.mMediaPlayerHandler.obtainMessage(11), 1000);
						}

						activity.startStudyTimer();
						activity.startRateTimer();
					}

					// Subtitles timer
					activity.scheduleSubtitleListener();
					activity.startDetectCaptureTimer();

					if (data != null) {
						// A blank lmsTime or "0" starts no LMS sending. Unparsable text starts it
						// with 0.
						if (StringUtil.isNotBlank(data.lmsTime) && !StringUtil.equals(data.lmsTime, "0")) {
							int time = 0;
							try {
								time = Integer.parseInt(data.lmsTime.trim());
							} catch (NumberFormatException e) {
								// 0이 저장된다.
							}
							activity.startLMSSend(time, time);
						}
						// Unlike lmsTime, a drmTime of "0" still starts DRM sending.
						if (StringUtil.isNotBlank(data.drmTime)) {
							int time = 0;
							try {
								time = Integer.parseInt(data.drmTime.trim());
							} catch (NumberFormatException e) {
								// 0이 저장된다.
							}
							activity.startDRMSend(time, time);
						}
					}

					activity.mRate.setText("X " + Lib.formatRateString(activity.mCurrentPlayRate));

					try {
						activity.setPlaybackParams(activity.mCurrentPlayRate);
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				}
				case 6: // on resume tap
				{
					// The paused state is read before playback restarts, so the pausePlay call at
					// the end restores the state the user left, after the seek and the rate have
					// been applied.
					boolean pause = activity.mPaused;
					if (activity.isViewMiracastAlert) {
						return;
					}

					if (!activity.mPaused) {
						activity.startSkipNextViewTimer();
					}

					activity.changeAudioFocus(true);
					activity.startPlayBack();
					if (Build.VERSION.SDK_INT >= 23) {
						try {
							if (activity.player != null) {
								if (activity.mPaused) {
									activity.setPlaybackParams(activity.mCurrentPlayRate);
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					activity.stopLoadingAnimation();
					activity.showOverlay(8000);
					MediaButtonIntentReceiver.setHeadsetEventListener(activity);

					if (data != null) {
						if (activity.player != null) {
							int duration = (int) activity.player.getDuration();
							activity.mSeekBar.setRangeValues(0, duration);
						}

						// Here message 11 is sent even when there is no bookmark list.
						activity.mMediaPlayerHandler.sendMessageDelayed(activity.mMediaPlayerHandler.obtainMessage(11), 1000);

						activity.startStudyTimer();
						activity.startRateTimer();
					}
					// Subtitles timer
					activity.scheduleSubtitleListener();
					activity.startDetectCaptureTimer();
					if (data != null) {
						if (StringUtil.isNotBlank(data.lmsTime) && !StringUtil.equals(data.lmsTime, "0")) {
							int time = 0;
							try {
								time = Integer.parseInt(data.lmsTime.trim());
							} catch (NumberFormatException e) {
								// 0이 저장된다.
							}
							activity.startLMSSend(time, time);
						}
					}
					if (data != null) {
						if (StringUtil.isNotBlank(data.drmTime)) {
							int time = 0;
							try {
								time = Integer.parseInt(data.drmTime.trim());
							} catch (NumberFormatException e) {
								// 0이 저장된다.
							}
							activity.startDRMSend(time, time);
						}
					}
					if (activity.player != null) {
						// Playback restarts from the saved position, after startPlayBack.
						activity.player.seekTo((int) activity.mPlaySeekPosition);
					}
					activity.mRate.setText("X " + Lib.formatRateString(activity.mCurrentPlayRate));

					try {
						activity.setPlaybackParams(activity.mCurrentPlayRate);
					} catch (Exception e) {
						e.printStackTrace();
					}
					if(pause) {
						activity.pausePlay();
					}
					break;
				}
				case 12: // on exit
				{
					activity.changeAudioFocus(false);
					activity.mPlaying = false;
					activity.dialogEndReached();
					break;
				}
				case 8: // buffering start
				{
					activity.startLoadingAnimation();
					break;
				}
				case 9: // buffering end
				{
					activity.mBuffering = false;
					activity.stopLoadingAnimation();
					break;
				}
				case 7: // player timeout
				{
					// The timeout acts only if playback never started. A paused player is
					// released; otherwise the source URL is reported as error 100.
					if (!activity.mPlaying) {
						if (activity.mPaused) {
							if (activity.player != null) {
								activity.player.release();
								activity.player = null;
							}
						}
						else {
							activity.dialogError(100, "콘텐츠 URL 오류 " + activity.mCurrentSourceURL);
						}
					}
					break;
				}
				case 13: // display subtitles
					if (activity.player != null) {
						// Subtitles are polled every 500 ms. The chain keeps running even while
						// there is no player.
						activity.mSmiTrack.onTimedEvent(data.subtitlesIndex, activity.player.getCurrentPosition());
					}
					activity.mMediaPlayerHandler.sendEmptyMessageDelayed(13, 500L);
					break;
			}
		}
	}

	/**
	 * Async task for contents preparation
	 */
	private class InitializeAsyncTask extends AsyncTask<String, String, String>
	{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// While a dialog is visible, the task is forced onto the fresh-load path in
			// doInBackground.
			if(isViewDialog) {
				mPaused = false;
			}

			if (mPaused) {
				startLoadingAnimation();
			}

			if (ConfigurationManager.getPlayRateUse(getApplicationContext())) {
				// The stored rate is capped at mCurrentRateMax and then passed through
				// formatRateString, so the applied rate matches the shown text.
				mCurrentPlayRate = ConfigurationManager.getPlayRate(getApplicationContext()) > mCurrentRateMax ? mCurrentRateMax : ConfigurationManager.getPlayRate(getApplicationContext());
				String sRate = Lib.formatRateString(mCurrentPlayRate);
				mCurrentPlayRate = Float.parseFloat(sRate);
			} else {
				mCurrentPlayRate = 1.0f;
			}

			// The URL is cleared before loading, so a timeout error never reports a stale source.
			mCurrentSourceURL = null;
		}

		@Override
		protected String doInBackground(String... params) {
			// For ACTION_VIEW, data is parsed anew unless paused. When paused, the same data is
			// prepared from the saved pause progress. A return from the popup reuses the existing
			// data.
			if (getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_VIEW)) {
				if (!mPaused) { // 백그라운드 상태가 아니면
					data = initData();
					if(data != null) {
						broadcastLatestPlay();
						setZonePlayerData(true);
					}
				} else if(data != null) { // 백그라운드 상태이면
					mCurrentSourceURL = data.mrl;
					preparePlayBack(mCurrentSourceURL, Long.toString(ConfigurationManager.getPauseProgress(getApplicationContext())));
				}
			} else if(getIntent().getAction() != null && getIntent().getAction().equals("action_return_from_popup") && data != null) {
				mReturnToPopup = true;
				setZonePlayerData(false);
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// When no data was loaded, the receivers and the capture flag are skipped.
			if(data == null)
				return;

			startHDMIReceiver();
			startMediaRouterCallback();

			// Screen capture is blocked unless either the setting or the content allows it.
			if (!ConfigurationManager.getAllowCapture(getApplicationContext()) && !data.captureOn) {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
			}
		}
	}
}
