/*
 * Shows a dialog anchored to the bottom of the screen whose message is the media text and the
 * player text on two lines, with a single close button that only dismisses it.
 */
package kr.ixtevio.lib.zoneplayer.widget;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.interfaces.BottomSheetListener;

/**
 * A sheet at the bottom of the screen with the media and player information.
 */
public class MoreBottomSheet extends DialogFragment {

    private String mMediaInfo;
    private String mPlayerInfo;

    public static MoreBottomSheet getInstance(String mediaInfo, String playerInfo, BottomSheetListener listener) {
        MoreBottomSheet sheet = new MoreBottomSheet();
        sheet.mMediaInfo = mediaInfo;
        sheet.mPlayerInfo = playerInfo;
        return sheet;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Plain string concatenation, so a null text appears as the word null.
        AlertDialog dialog = new AlertDialog.Builder(requireActivity())
                .setMessage(mMediaInfo + "\n" + mPlayerInfo)
                .setPositiveButton(R.string.close, null)
                .create();
        // Gravity is set before the dialog is returned so it opens at the bottom, and only when a
        // window exists.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setGravity(Gravity.BOTTOM);
        }
        return dialog;
    }
}
