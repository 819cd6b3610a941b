/*
 * Builds a two-button alert whose message depends on the request code and returns the answer
 * through BaseDialogListener.onDialog. getInstance puts the request, the target and the listener
 * into fields of the instance it creates, not into fragment arguments. A null listener means the
 * answer is dropped.
 */
package com.galrolia.zoonplayer.widget;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.galrolia.R;

import kr.ixtevio.lib.zoneplayer.interfaces.BaseDialogListener;

/**
 * Asks to confirm an action on a box item. The answer goes to the listener as value 1 (OK) or
 * 0 (cancel), with the request (what) and the item (targetValue).
 */
public class ZoonPlayerDownloadDialog extends DialogFragment {

    /**
     * Request codes; the one passed to getInstance comes back as the first argument of onDialog.
     */
    public static final int DIALOG_DELETE_COURSE = 16;
    public static final int DIALOG_DELETE_LECTURE = 17;

    private int mWhat;
    /**
     * Passed back unchanged, so the listener knows which item the answer is for.
     */
    private int mTargetValue;
    private BaseDialogListener mListener;

    public static ZoonPlayerDownloadDialog getInstance(int what, int targetValue, BaseDialogListener listener) {
        ZoonPlayerDownloadDialog dialog = new ZoonPlayerDownloadDialog();
        dialog.mWhat = what;
        dialog.mTargetValue = targetValue;
        dialog.mListener = listener;
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // what = 17 picks the lecture message; 16 or any other value picks the course message.
        int message = mWhat == DIALOG_DELETE_LECTURE ? R.string.dialog_delete_lecture : R.string.dialog_delete_course;
        return new AlertDialog.Builder(requireContext())
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mListener != null)
                            mListener.onDialog(mWhat, mTargetValue, 1);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mListener != null)
                            mListener.onDialog(mWhat, mTargetValue, 0);
                    }
                })
                .create();
    }
}
