/*
 * Forwards every received broadcast that has an action to one listener held in a static field. It
 * passes the key event's repeat count, key code and key action, or zeros when the intent carries
 * no key event.
 */
package kr.ixtevio.lib.zoneplayer.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

/**
 * Hands headset media keys and the headphones-unplugged notice to the playing player.
 */
public class MediaButtonIntentReceiver extends BroadcastReceiver {

    public interface HeadsetEventListener {
        /** event: the key's repeat count; keyCode and keyAction from the key event (0 without one) */
        void onMediaButtonTapped(String action, int event, int keyCode, int keyAction);
    }

    /**
     * Static, so one listener serves every receiver instance; setting another replaces it, and
     * null turns forwarding off.
     */
    private static HeadsetEventListener mHeadsetEventListener;

    public static void setHeadsetEventListener(HeadsetEventListener listener) {
        mHeadsetEventListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (mHeadsetEventListener == null || intent.getAction() == null) {
            return;
        }
        KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        if (keyEvent != null) {
            mHeadsetEventListener.onMediaButtonTapped(intent.getAction(), keyEvent.getRepeatCount(), keyEvent.getKeyCode(), keyEvent.getAction());
        } else {
            // Zero also equals KeyEvent.ACTION_DOWN and KEYCODE_UNKNOWN, so the listener tells
            // these calls apart by the action string.
            mHeadsetEventListener.onMediaButtonTapped(intent.getAction(), 0, 0, 0);
        }
    }
}
