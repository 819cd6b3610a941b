/*
 * Watches system UI visibility for the player activity: when the bars turn visible while the
 * overlay is hidden and the activity is still running, it shows the overlay for 8000 ms, and it
 * records each new visibility value.
 */
package kr.ixtevio.lib.zoneplayer.gui.video;

import android.view.View;

class SystemUiVisibilityListener implements View.OnSystemUiVisibilityChangeListener {
    final MediaPlayer2Activity activity;
    SystemUiVisibilityListener(MediaPlayer2Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        if (visibility == activity.mUiVisibility)
            return;
        if (visibility == View.SYSTEM_UI_FLAG_VISIBLE && !activity.mShowing && !activity.isFinishing())
            activity.showOverlay(8000);
        activity.mUiVisibility = visibility;
    }
}
