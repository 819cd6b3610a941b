/*
 * A DialogFragment that holds only an indeterminate ProgressBar and no buttons. getInstance makes
 * it not cancelable, so back presses and outside touches leave it up until the code that showed it
 * dismisses it.
 */
package com.galrolia.zoonplayer.widget;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * A wait dialog shown while the box works in the background.
 */
public class ZoonPlayerProgressingDialog extends DialogFragment {

    public static ZoonPlayerProgressingDialog getInstance(int what) {
        ZoonPlayerProgressingDialog dialog = new ZoonPlayerProgressingDialog();
        dialog.setCancelable(false);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setView(new ProgressBar(requireContext()))
                .create();
    }
}
