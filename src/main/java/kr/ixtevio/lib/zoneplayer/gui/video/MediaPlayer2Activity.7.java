package kr.ixtevio.lib.zoneplayer.gui.video;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import kr.ixtevio.lib.zoneplayer.IMGApplication;
import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.data.BaseInterface;
import kr.ixtevio.lib.zoneplayer.data.IntentDataDefine;
import kr.ixtevio.lib.zoneplayer.data.IntentDataParserListener;
import kr.ixtevio.lib.zoneplayer.data.SubtitlesData;
import kr.ixtevio.lib.zoneplayer.data.ZonePlayerData;
import kr.ixtevio.lib.zoneplayer.gui.download.ContentsDatabase2;
import kr.ixtevio.lib.zoneplayer.interfaces.BaseDialogListener;
import kr.ixtevio.lib.zoneplayer.interfaces.EditTextDialogListener;
import kr.ixtevio.lib.zoneplayer.interfaces.SingleChoiceDialogListener;
import kr.ixtevio.lib.zoneplayer.interfaces.ZoneDownloadData;
import kr.ixtevio.lib.zoneplayer.network.AuthorizationListener;
import kr.ixtevio.lib.zoneplayer.subtitles.MultiSmiTrack;
import kr.ixtevio.lib.zoneplayer.subtitles.SubtitlesFileManager;
import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;
import kr.ixtevio.lib.zoneplayer.util.Lib;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;
import kr.ixtevio.lib.zoneplayer.widget.EditTextDialog;
import kr.ixtevio.lib.zoneplayer.widget.MediaButtonIntentReceiver;
import kr.ixtevio.lib.zoneplayer.widget.PlayerDialog;
import kr.ixtevio.lib.zoneplayer.widget.SingleChoiceDialog;
import kr.ixtevio.lib.zoneplayer.widget.StrokeTextView;
import org.json.JSONException;
import org.json.JSONObject;

public class MediaPlayer2Activity extends AppCompatActivity implements BaseDialogListener, AuthorizationListener, IntentDataParserListener, BaseInterface, IntentDataDefine, MediaButtonIntentReceiver.HeadsetEventListener {

    private static ZonePlayerData data;
    private ContentsDatabase2 cb;
    private boolean mPaused;
    private boolean mPlaying;

    private PlayerDialog dialog;
    private boolean isViewMiracastAlert;
    private boolean isViewCaptureAlert;
    private Timer mTimerRateTime;


    /**
     * Runs every 400 ms and adds 0.4 s per tick only while playing, not paused and not finished.
     * mRateTime is weighted by the play rate, so 10 ticks at rate 1.5 add 4.0 to mNormalTime and
     * 6.0 to mRateTime.
     */
    private class RateTimerTask extends TimerTask {

        @Override
        public void run() {

            if (mPlaying && !mFinished && !mPaused) {
                if (data != null) {
                    data.mNormalTime += 0.4f;
                    data.mRateTime += (mCurrentPlayRate * 0.4f);
                }
            }
        }
    }

    private void dialogFinishDialog() {
        // Dialogs open only when not paused and not finishing. A DialogFragment shown after the
        // state is saved throws IllegalStateException.
        if (!mPaused && !isFinishing()) {
            dialog = PlayerDialog.getInstance(2, this);
            dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
        }
    }

    boolean isViewDialog;

    private void dialogPlayContinue(String time) {
        if (!mPaused && !isFinishing()) {
            // Set only when the continue prompt is actually shown.
            isViewDialog = true;
            dialog = PlayerDialog.getInstance(5, 0, String.format(getResources().getString(R.string.dialog_message_continue_yes_no), time), this);
            dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
        }
    }

    private void dialogError(int resId) {
        if (!mPaused && !isFinishing()) {
            dialog = PlayerDialog.getInstance(4, resId, this);
            dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
        }
    }

    private void dialogError(int resId, String message) {
        if (!mPaused && !isFinishing()) {
            dialog = PlayerDialog.getInstance(4, resId, message, this);
            dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
        }
    }

    private void dialogNetworkWarning() {
        if (!mPaused && !isFinishing()) {
            dialog = PlayerDialog.getInstance(1, this);
            dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
        }
    }

    private boolean mNetworkChangeAlert;

    private void dialogNetworkChangeAlert() {
        if (!mPaused && !isFinishing()) {
            // Shown only once, even if the network changes again.
            if (!mNetworkChangeAlert) {
                dialog = PlayerDialog.getInstance(7, this);
                dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
                mNetworkChangeAlert = true;
            }
        }
    }

    private void dialogMediaError() {
        if (!mPaused && !isFinishing()) {
            dialog = PlayerDialog.getInstance(9, this);
            dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
        }
    }

    private void dialogMiracastDetect() {

        // Shown at most once per activity instance. Playback is paused before the alert appears.
        if (isViewMiracastAlert)
            return;

        if (!mPaused && !isFinishing()) {
            pausePlay();
            dialog = PlayerDialog.getInstance(12, this);
            dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
            isViewMiracastAlert = true;
        }
    }

    private void dialogCaptureDetect() {

        // Same one-time rule as the Miracast alert.
        if (isViewCaptureAlert)
            return;

        if (!mPaused && !isFinishing()) {
            pausePlay();
            dialog = PlayerDialog.getInstance(26, this);
            dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
            isViewCaptureAlert = true;
        }
    }

    private void dialogDRMError(String errorMsg) {
        if (!mPaused && !isFinishing()) {
            pausePlay();
            // A blank message falls back to a built-in network error text. DRM sending stops after
            // the dialog is shown.
            if (StringUtil.isNotBlank(errorMsg)) {
                dialog = PlayerDialog.getInstance(21, 0, errorMsg, this);
            } else {
                dialog = PlayerDialog.getInstance(21, 0, "네트워크 연결이 원활하지 않습니다. 잠시후 다시 시도해주세요.", this);
            }
            dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
            stopDRMSend();
        }
    }

    private boolean mPlayCompleteDialog;
    private boolean mLastLMSSend;

    private void dialogEndReached() {
        // Timers stop and mLastLMSSend is reset even when the dialog is skipped. Argument 1 offers
        // a next item when requestNextURL is set. The completion dialog opens at most once.
        mLastLMSSend = false;
        stopAllTimerScheduler("end");
        if (!mPaused && !isFinishing()) {
            if (!mPlayCompleteDialog) {
                if (StringUtil.isNotBlank(data.requestNextURL)) {
                    dialog = PlayerDialog.getInstance(3, 1, this);
                } else {
                    dialog = PlayerDialog.getInstance(3, 0, this);
                }
                dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
                mPlayCompleteDialog = true;
            }
        }
    }

    private void dialogUpdateAlert() {
        if (!mPaused && !isFinishing()) {
            dialog = PlayerDialog.getInstance(8, this);
            dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
        }
    }

    private void dialogOverlayPermission() {
        if (!mPaused && !isFinishing()) {
            dialog = PlayerDialog.getInstance(42, this);
            dialog.show(getSupportFragmentManager(), "ZONEPLAYER_DIALOG");
        }
    }

    private void dialogDecoderSetting() {
        if (!mPaused && !isFinishing()) {
            SingleChoiceDialog dlgSetting = SingleChoiceDialog.getInstance(0, ConfigurationManager.getDecoderMode(getApplicationContext()), mDecoderSettingListener);
            dlgSetting.show(getSupportFragmentManager(), "SINGLE_CHOICE_DIALOG");
        }
    }

    private void dialogSkipSetting() {
        if (!mPaused && !isFinishing()) {
            EditTextDialog dlgSetting = EditTextDialog.getInstance(2, mSkipSettingListener);
            dlgSetting.show(getSupportFragmentManager(), "EDIT_TEXT_DIALOG");
        }
    }

    private final SingleChoiceDialogListener mDecoderSettingListener;

    private void dialogRotationSetting() {
        if (!mPaused && !isFinishing()) {
            SingleChoiceDialog dlgSetting = SingleChoiceDialog.getInstance(2, ConfigurationManager.getRotation(getApplicationContext()), mRotationSettingListener);
            dlgSetting.show(getSupportFragmentManager(), "SINGLE_CHOICE_DIALOG");
        }
    }

    private final SingleChoiceDialogListener mRotationSettingListener;

    private final EditTextDialogListener mSkipSettingListener;

    private void setRotation(int rotationMode) {
        // 0 follows the sensor, 1 keeps landscape, 2 keeps portrait. Any other value leaves the
        // orientation unchanged.
        switch (rotationMode) {
            case 0:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                break;
            case 1:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                break;
            case 2:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                break;
        }
    }

    private ImageView ivMode;

    private PopupWindow mPwMoreMenu;
    private View mMore;

    private void toggleShowMoreMenu() {
        // Does nothing until the popup exists.
        if (mPwMoreMenu != null) {
            if (mPwMoreMenu.isShowing()) {
                mPwMoreMenu.dismiss();
            } else {
                mPwMoreMenu.showAsDropDown(mMore);
            }
        }
    }

    private View mSkipNext;
    private View mSkipPerv;
    private ImageView mPlayPause;

    private void resumePlay() {
        if (player != null) {
            // Acts only on a real state change, so the play/pause morph animation does not replay.
            // UI work is posted to mAsyncTaskHandler.
            if (!player.isPlaying()) {
                mPlaying = true;
                player.start();
                mAsyncTaskHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        stopLoadingAnimation();
                        mPlayPause.setImageResource(R.drawable.avd_morph_play_pause);
                        final Drawable avd = mPlayPause.getDrawable();
                        if (avd instanceof Animatable) {
                            ((Animatable) avd).start();
                        }
                    }
                });
            }
        }
    }

    private void pausePlay() {
        if (player != null) {
            // Mirrors resumePlay: only an actual pause changes mPlaying and starts the reverse
            // animation.
            if (player.isPlaying()) {
                mPlaying = false;
                player.pause();
                mAsyncTaskHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mPlayPause.setImageResource(R.drawable.avd_morph_pause_play);
                        final Drawable avd = mPlayPause.getDrawable();
                        if (avd instanceof Animatable) {
                            ((Animatable) avd).start();
                        }
                    }
                });
            }
        }
    }

    private long mStudyTime;
    private int mSkipTime;

    private void fastRewind() {

        // Works in ms. It clamps at 0, so at 3000 ms with a 10 s skip the target is 0, not -7000.
        long rewindCurrentTime = (player.getCurrentPosition() - (mSkipTime * 1000));

        if (rewindCurrentTime < 0) {
            rewindCurrentTime = 0;
        }

        seekTo(rewindCurrentTime);
        setOverlayProgress();
        mTime.setText(Lib.millisToString(rewindCurrentTime));
    }

    private void fastForward() {

        long forwardCurrentTime = (player.getCurrentPosition() + (mSkipTime * 1000));

        // With a limit set, a skip past mMaxTime lands exactly on mMaxTime and shows a toast
        // instead of seeking further.
        if (mUseMaxTime) {
            if (forwardCurrentTime > mMaxTime) {
                seekTo((int) mMaxTime);
                toast(getResources().getString(R.string.toast_cannot_over_max_time));
            } else {
                seekTo(forwardCurrentTime);
                setOverlayProgress();
                mTime.setText(Lib.millisToString(forwardCurrentTime));
            }
        } else {
            seekTo(forwardCurrentTime);
            setOverlayProgress();
            mTime.setText(Lib.millisToString(forwardCurrentTime));
        }
    }

    private void updateStore() {
        // The activity finishes before the store page opens, so the player is not left behind it.
        finishActivity();

        Uri uri = Uri.parse(getResources().getString(R.string.url_play_store) + getPackageName());
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }


    private float mCurrentPlayRate;

    private boolean mUseMaxTime;
    private long mMaxTime;

    private void setMaxTime(String progressTime) {
        mUseMaxTime = true;
        try {
            // The value is in seconds and is stored in ms, so "90" gives 90000. A value that does
            // not parse still leaves the limit on, with a cap of 0 ms.
            mMaxTime = Long.parseLong(progressTime) * 1000L;
        } catch (NumberFormatException e) {
            mMaxTime = 0;
        }
    }

    private void notUseMaxTime() {
        mUseMaxTime = false;
    }

    private Toast mToast;

    private void toast(String message) {
        // Cancels the previous toast, so quick repeated actions do not queue several messages.
        if (mToast != null) {
            mToast.cancel();
            mToast = null;
        }
        mToast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
        mToast.show();
    }

    private MediaPlayer player;
    private Handler mAsyncTaskHandler;

    private void setPlayReady(String uri) {

        if (player == null) {
            return;
        }

        Uri mUri = Uri.parse(uri);
        HashMap<String, String> options = new HashMap<String, String>();
        options.put("player", "zoneplayer");

        try {
            // MediaPlayer accepts setDataSource only in the Idle state, so reset comes first.
            // Preparation then finishes asynchronously. An IOException is only printed, and
            // playback does not start.
            player.reset();
            player.setDataSource(getApplicationContext(), mUri, options);
            player.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    public String parseEncodedURL(String inputURL) {

        // Characters in the allow list stay as they are. '%' keeps existing escapes from being
        // encoded twice, and ':' '/' '?' '&' '=' keep the URL structure. Other characters, such as
        // spaces, become %XX.
        return Uri.encode(inputURL, "@#&=*+-_.,:!?()/~'%");
    }

    private String mCurrentSourceURL;
    private boolean mLocalPlay;

    private StrokeTextView mTitle;

    private StrokeTextView mTime;

    private int getNormalTime() {
        // Truncates toward zero, so 12.8 s gives 12.
        return (int) data.mNormalTime;
    }

    private int getRateTime() {
        return (int) data.mRateTime;
    }

    public void showOverlayPermissionWindow() {
        // Request code 9999 marks this result in onActivityResult.
        startActivityForResult(new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION",
                Uri.parse("package:" + getPackageName())), 9999);
    }

    private void broadcastLatestPlay() {
        if (data != null) {
            // Sent only when both course and lecture IDs are set. The JSON goes both as msg.obj
            // with what = 1 and as "data_latest_play" in the bundle. Any failure to send,
            // including when no messenger is set, is printed and dropped.
            if (StringUtil.isNotBlank(data.courseID) && StringUtil.isNotBlank(data.lectureID)) {
                JSONObject obj = new JSONObject();
                try {
                    obj.put("course-id", data.courseID);
                    obj.put("lecture-id", data.lectureID);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Bundle mBroadCastData = new Bundle();
                mBroadCastData.putString("data_latest_play", obj.toString());
                Message msg = Message.obtain(null, 1, obj);
                msg.setData(mBroadCastData);
                try {
                    playDataSendService.send(msg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    Messenger playDataSendService;

    private void startRateTimer() {

        // Cancels any running timer first, so only one RateTimerTask ever adds time. The 400 ms
        // period must match the 0.4f step in RateTimerTask.
        stopRateTimer();

        if (mTimerRateTime == null) {
            mTimerRateTime = new Timer();
            mTimerRateTime.schedule(new RateTimerTask(), 0, 400);
        }
    }

    private void stopRateTimer() {

        if (mTimerRateTime != null) {
            mTimerRateTime.cancel();
            mTimerRateTime = null;
        }
    }

    private PlayerMediaTimeProvider mMediaTimeProvider;
    private MultiSmiTrack mSmiTrack;
    private boolean mExistSubtitles;
    private SubtitlesFileManager mSubtitlesFileMgr;

    public void setSubtitlesBundles() {

        // Kept entries are renumbered from 0 with no gaps. Remote subtitles are fetched into cache
        // files, and only those with response code 0 are kept. Entries without a path or URL are
        // dropped.
        ArrayList<SubtitlesData> sbtList = new ArrayList<SubtitlesData>();
        int index = 0;

        if (mLocalPlay) {

            for (SubtitlesData subData : data.arrayListSubtitles) {
                if (StringUtil.isNotBlank(subData.subtitlesPath)) {
                    subData.subtitlesID = index;
                    sbtList.add(subData);
                    index++;
                }
            }

        } else {

            for (SubtitlesData subData : data.arrayListSubtitles) {

                if (StringUtil.isNotBlank(subData.subtitlesURL)) {

                    File targetFile = mSubtitlesFileMgr.createCacheFile(getApplicationContext(), subData.subtitlesURL);
                    int responseCode = mSubtitlesFileMgr.getSubtitlesFile(subData.subtitlesURL, targetFile);

                    if (responseCode == 0) {
                        subData.subtitlesID = index;
                        subData.subtitlesPath = targetFile.getAbsolutePath();
                        sbtList.add(subData);
                        index++;
                    }
                }
            }
        }

        // The list is rebuilt in place, so other holders of data.arrayListSubtitles see only the
        // kept entries.
        data.arrayListSubtitles.clear();
        data.arrayListSubtitles.addAll(sbtList);

        if (data.arrayListSubtitles != null && data.arrayListSubtitles.size() > 0) {
            mSmiTrack.setTimeProvider(mMediaTimeProvider, data.arrayListSubtitles);
        } else {
            mExistSubtitles = false;
        }
    }

    private String getMediaInfo() {
        StringBuilder info = new StringBuilder();
        // Produces text such as "1280 x 720".
        info.append(player.getVideoWidth());
        info.append(" x ");
        info.append(player.getVideoHeight());
        return info.toString();
    }

    private String getPlayerInfo() {
        return Lib.getAppName(getApplicationContext()) + " " + Lib.getAppVersionName(getApplicationContext()) + " ";
    }

    private void setZonePlayerData(boolean playCurrentTime) {

        // When a higher app version is required, only the update dialog is shown. No state is set
        // up and no playback is prepared.
        if (StringUtil.isNotBlank(data.reqVersion)) {
            if (Lib.isLowerReqVersion(getApplicationContext(), data.reqVersion)) {
                dialogUpdateAlert();
                return;
            }
        }

        if (data != null) {
            if (!data.offRatePlay) {
                mCurrentPlayRate = 1.0f;
            }
        }

        // Must run before isLocalData and parseEncodedURL, because it may replace data.mrl with a
        // local URL.
        ZoneDownloadData zoneDownloadData = getDownloadData(data);
        if (zoneDownloadData != null) {
            applyZoneDownloadData(zoneDownloadData);
        }

        mLocalPlay = isLocalData(data.mrl);

        if (StringUtil.isNotBlank(data.requestPrevURL)) {
            mAsyncTaskHandler.post(new Runnable() {
                @Override
                public void run() {
                    mSkipPerv.setVisibility(View.VISIBLE);
                }
            });
        } else {
            mAsyncTaskHandler.post(new Runnable() {
                @Override
                public void run() {
                    mSkipPerv.setVisibility(View.INVISIBLE);
                }
            });
        }

        if (StringUtil.isNotBlank(data.requestNextURL)) {
            mAsyncTaskHandler.post(new Runnable() {
                @Override
                public void run() {

                    if (mPaused) {
                        mSkipNext.setVisibility(View.VISIBLE);
                    } else {
                        // While playing, a positive nextVisibleTime keeps the next button hidden.
                        // While paused it is always shown.
                        if (data.nextVisibleTime > 0) {
                            mSkipNext.setVisibility(View.INVISIBLE);
                        } else {
                            mSkipNext.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
        } else {
            mAsyncTaskHandler.post(new Runnable() {
                @Override
                public void run() {
                    mSkipNext.setVisibility(View.INVISIBLE);
                }
            });
        }

        if (StringUtil.isNotBlank(data.playTitle)) {
            mAsyncTaskHandler.post(new Runnable() {
                @Override
                public void run() {
                    mTitle.setText(data.playTitle);
                    ivMode.setImageResource(mLocalPlay ? R.drawable.ic_insert_drive_file : R.drawable.ic_cell_wifi);
                }
            });
        }

        mCurrentSourceURL = parseEncodedURL(data.mrl);

        if (StringUtil.isNotBlank(data.studyTime)) {
            try {
                mStudyTime = Long.parseLong(data.studyTime);
            } catch (NumberFormatException e) {
                mStudyTime = 0;
            }
        } else {
            mStudyTime = 0;
        }

        if (StringUtil.isNotBlank(data.progressTime)) {
            setMaxTime(data.progressTime);
        } else {
            notUseMaxTime();
        }

        // Blank or "0" starts from the beginning with no prompt. Otherwise, when playCurrentTime
        // is true, the user is asked to continue at the saved time, given in seconds (e.g. "125"
        // shows 2:05 style text from 125000 ms). A value that does not parse is shown as 0.
        if (StringUtil.isNotBlank(data.playCurTime) && !StringUtil.equals(data.playCurTime, "0")) {
            if (playCurrentTime) {
                long currentPosition = 0;
                try {
                    currentPosition = Long.parseLong(data.playCurTime);
                } catch (NumberFormatException e) {

                }
                dialogPlayContinue(Lib.millisToString(currentPosition * 1000L));
            } else {
                preparePlayBack(mCurrentSourceURL, data.playCurTime);
            }
        } else {
            preparePlayBack(mCurrentSourceURL, data.playCurTime);
        }

        // Runs whether or not the continue dialog was shown.
        setSubtitlesBundles();
    }

    ZoneDownloadData getDownloadData(ZonePlayerData data) {

        if (data == null) {
            return null;
        }

        // A URL that already points at the local HTTP server or a file is already local, so no
        // download record is looked up and the URL is not rewritten twice.
        if (StringUtil.isNotBlank(data.mrl)) {
            if (StringUtil.startsWith(data.mrl, "http://localhost") || StringUtil.startsWith(data.mrl, "file://")) {
                return null;
            }
        }

        // All three IDs are needed to find a downloaded file. Otherwise it streams from data.mrl.
        if (StringUtil.isNotBlank(data.siteID) && StringUtil.isNotBlank(data.courseID) && StringUtil.isNotBlank(data.lectureID)) {
            return cb.getFileInfoDetail(data.siteID, data.courseID, data.lectureID);
        }

        return null;
    }

    void applyZoneDownloadData(ZoneDownloadData zoneDownloadData) {
        String mrl;
        // Files with isCert > 0 are served through the local HTTP port; others are opened as plain
        // files. filePath is appended as is, so it must begin with "/".
        if (zoneDownloadData.isCert > 0) {
            mrl = "http://localhost:" + IMGApplication.mZoneHttpDPort + zoneDownloadData.filePath;
        } else {
            mrl = "file://" + zoneDownloadData.filePath;
        }
        data.mrl = mrl;
        data.fileID = String.valueOf(zoneDownloadData.fileID);
    }



}
