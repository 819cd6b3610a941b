/*
 * Shows an alert with a numeric text field and, when confirm is pressed, sends the typed text with
 * the request code given to getInstance to the listener; cancel just closes it.
 */
package kr.ixtevio.lib.zoneplayer.widget;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.interfaces.EditTextDialogListener;

/**
 * A number typed in: request 2 the skip time in seconds.
 */
public class EditTextDialog extends DialogFragment {

    private int mRequestCode;
    private EditTextDialogListener mListener;

    /**
     * The request code and listener are kept in plain fields, not in arguments, so they are set
     * only through this factory before the dialog is shown.
     */
    public static EditTextDialog getInstance(int requestCode, EditTextDialogListener listener) {
        EditTextDialog dialog = new EditTextDialog();
        dialog.mRequestCode = requestCode;
        dialog.mListener = listener;
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final EditText editText = new EditText(requireActivity());
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        return new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.skip_setting)
                .setView(editText)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The text goes out as typed and unparsed, so an empty field yields an
                        // empty string and the listener does any number conversion.
                        mListener.onDialog(mRequestCode, editText.getText().toString());
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
