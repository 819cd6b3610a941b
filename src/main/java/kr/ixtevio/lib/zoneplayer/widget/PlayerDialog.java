/*
 * Builds the player's question and notice dialogs from a numeric dialog id and reports the pressed
 * button to one listener. getInstance stores the id, request code, optional message and listener,
 * and makes the dialog non-cancelable. onCreateDialog then picks the message and buttons by id.
 * setButton wires each button to a callback that sends the id, the request code and that button's
 * own index. Ids without their own case become a notice with a single confirm button, whose text
 * comes from getNoticeMessage.
 */
package kr.ixtevio.lib.zoneplayer.widget;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.interfaces.BaseDialogListener;

/**
 * The player's questions and notices. The answer goes to the listener as
 * onDialog(dialogId, requestCode, button): 1 yes/continue/confirm, 0 next, -1 from the start/replay,
 * 2 no/close.
 * <p>
 * 1 network warning, 2 finish, 3 end reached (requestCode 1: a next content exists), 4 error
 * (requestCode: message resource, or the given message), 5 continue from the saved time (message),
 * 7 network changed, 8 update required, 9 media error, 12 external display, 21 DRM error (message),
 * 26 capture app, 42 overlay permission.
 */
public class PlayerDialog extends DialogFragment {

    /**
     * Set only through getInstance and read by onCreateDialog and every button callback.
     */
    private int mDialogId;
    private int mRequestCode;
    private String mMessage;
    private BaseDialogListener mListener;

    public static PlayerDialog getInstance(int dialogId, BaseDialogListener listener) {
        return getInstance(dialogId, 0, null, listener);
    }

    public static PlayerDialog getInstance(int dialogId, int requestCode, BaseDialogListener listener) {
        return getInstance(dialogId, requestCode, null, listener);
    }

    public static PlayerDialog getInstance(int dialogId, int requestCode, String message, BaseDialogListener listener) {
        PlayerDialog dialog = new PlayerDialog();
        dialog.mDialogId = dialogId;
        dialog.mRequestCode = requestCode;
        dialog.mMessage = message;
        dialog.mListener = listener;
        // Back and touches outside cannot dismiss it, so it closes only through a button and the
        // listener hears every outcome.
        dialog.setCancelable(false);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        // Each case sets its buttons' indices itself, and the listener gets the index, not the
        // Android button slot; e.g. close sits on the negative slot but is reported as 2.
        switch (mDialogId) {
            case 1:
                builder.setMessage(R.string.dialog_message_network_warning);
                setButton(builder, DialogInterface.BUTTON_POSITIVE, R.string.play, 1);
                setButton(builder, DialogInterface.BUTTON_NEGATIVE, R.string.close, 2);
                break;
            case 2:
                builder.setMessage(R.string.dialog_message_finish);
                setButton(builder, DialogInterface.BUTTON_POSITIVE, R.string.confirm, 1);
                setButton(builder, DialogInterface.BUTTON_NEGATIVE, R.string.cancel, 2);
                break;
            case 3:
                builder.setMessage(R.string.dialog_message_end_reached);
                // requestCode 1 means a next content exists: positive then reports 0 (next) and
                // neutral -1 (replay); otherwise positive itself reports -1.
                if (mRequestCode == 1) {
                    setButton(builder, DialogInterface.BUTTON_POSITIVE, R.string.next, 0);
                    setButton(builder, DialogInterface.BUTTON_NEUTRAL, R.string.replay_first, -1);
                } else {
                    setButton(builder, DialogInterface.BUTTON_POSITIVE, R.string.replay_first, -1);
                }
                setButton(builder, DialogInterface.BUTTON_NEGATIVE, R.string.close, 2);
                break;
            case 5:
                builder.setMessage(mMessage);
                setButton(builder, DialogInterface.BUTTON_POSITIVE, R.string.play_continue, 1);
                setButton(builder, DialogInterface.BUTTON_NEUTRAL, R.string.play_first, -1);
                setButton(builder, DialogInterface.BUTTON_NEGATIVE, R.string.close, 2);
                break;
            case 7:
                builder.setMessage(R.string.dialog_message_network_change);
                setButton(builder, DialogInterface.BUTTON_POSITIVE, R.string.play, 1);
                setButton(builder, DialogInterface.BUTTON_NEGATIVE, R.string.close, 2);
                break;
            case 8:
                builder.setMessage(R.string.dialog_message_update);
                setButton(builder, DialogInterface.BUTTON_POSITIVE, R.string.update, 1);
                setButton(builder, DialogInterface.BUTTON_NEGATIVE, R.string.close, 2);
                break;
            case 42:
                builder.setMessage(R.string.dialog_message_overlay_permission);
                setButton(builder, DialogInterface.BUTTON_POSITIVE, R.string.settings, 1);
                setButton(builder, DialogInterface.BUTTON_NEGATIVE, R.string.cancel, 2);
                break;
            // Covers 4, 9, 12, 21, 26 and any unknown id alike: one confirm button reporting 1.
            default:
                builder.setMessage(getNoticeMessage());
                setButton(builder, DialogInterface.BUTTON_POSITIVE, R.string.confirm, 1);
                break;
        }
        return builder.create();
    }

    /**
     * A caller's message always wins; otherwise the text follows the id, and unknown ids fall back
     * to the generic error text.
     */
    private String getNoticeMessage() {
        if (mMessage != null) {
            return mMessage;
        }
        switch (mDialogId) {
            case 4:
                // For id 4 the request code is itself a string resource id, so a resource passed
                // as requestCode is shown, while 0 selects the generic error text.
                return mRequestCode != 0 ? getString(mRequestCode) : getString(R.string.dialog_message_error_finish);
            case 9:
                return getString(R.string.dialog_message_media_error);
            case 12:
                return getString(R.string.dialog_message_miracast_detect);
            case 21:
                return getString(R.string.dialog_message_drm_error);
            case 26:
                return getString(R.string.dialog_message_detect_capture);
            default:
                return getString(R.string.dialog_message_error_finish);
        }
    }

    /**
     * which picks the slot: BUTTON_POSITIVE and BUTTON_NEGATIVE map directly, and any other value
     * becomes the neutral button. buttonIndex is captured per button, so each callback reports its
     * own index.
     */
    private void setButton(AlertDialog.Builder builder, int which, int textResId, final int buttonIndex) {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // With a null listener a click only dismisses the dialog.
                if (mListener != null) {
                    mListener.onDialog(mDialogId, mRequestCode, buttonIndex);
                }
            }
        };
        if (which == DialogInterface.BUTTON_POSITIVE) {
            builder.setPositiveButton(textResId, listener);
        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
            builder.setNegativeButton(textResId, listener);
        } else {
            builder.setNeutralButton(textResId, listener);
        }
    }
}
