/*
 * Shows a single-choice list with the item at the checked index preselected: decoder modes for
 * request 0, rotation options for any other request. Tapping an item sends the request and the
 * tapped index to the listener and closes the dialog at once.
 */
package kr.ixtevio.lib.zoneplayer.widget;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import kr.ixtevio.lib.zoneplayer.IMGApplication;
import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.interfaces.SingleChoiceDialogListener;

/**
 * One choice from a list: request 0 the decoder mode, 2 the rotation.
 */
public class SingleChoiceDialog extends DialogFragment {

    private int mRequest;
    /**
     * Index into the shown items; -1 preselects nothing, as AlertDialog treats it.
     */
    private int mChecked;
    private SingleChoiceDialogListener mListener;

    public static SingleChoiceDialog getInstance(int request, int checked, SingleChoiceDialogListener listener) {
        SingleChoiceDialog dialog = new SingleChoiceDialog();
        dialog.mRequest = request;
        dialog.mChecked = checked;
        dialog.mListener = listener;
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        CharSequence[] items;
        if (mRequest == 0) {
            builder.setTitle(R.string.decoder_setting);
            items = IMGApplication.decoderModeName;
        } else {
            builder.setTitle(R.string.rotation_setting);
            items = getResources().getTextArray(R.array.rotation_option);
        }
        builder.setSingleChoiceItems(items, mChecked, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // There is no confirm step: the tap itself is the answer, and cancel closes
                // without calling the listener.
                mListener.onDialog(mRequest, which);
                dismiss();
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        return builder.create();
    }
}
