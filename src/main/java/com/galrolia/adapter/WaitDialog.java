package com.galrolia.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.galrolia.R;

/**
 * Dialog styled with wait_dialog whose only content is a progress bar.
 */
public class WaitDialog extends Dialog {

	/**
	 * Creates and displays a not-cancelable {@link WaitDialog} showing a
	 * progress bar. The message is not displayed.
	 * 
	 * @param context
	 *            the context.
	 * @param title
	 *            the title.
	 * @param message
	 *            the message.
	 * @return The created and shown {@link WaitDialog}.
	 */
	public static WaitDialog show(Context context, CharSequence title,
			CharSequence message) {
		return show(context, title, message, false);
	}

	/**
	 * Creates and displays a not-cancelable {@link WaitDialog}. The message
	 * and indeterminate flag are not used.
	 * 
	 * @param context
	 *            the context.
	 * @param title
	 *            the title.
	 * @param message
	 *            the message.
	 * @param indeterminate
	 *            the indeterminate.
	 * @return The created and shown {@link WaitDialog}.
	 */
	public static WaitDialog show(Context context, CharSequence title,
			CharSequence message, boolean indeterminate) {
		return show(context, title, message, indeterminate, false, null);
	}

	/**
	 * Creates and displays a {@link WaitDialog}.
	 * 
	 * @param context
	 *            the context.
	 * @param title
	 *            the title.
	 * @param message
	 *            the message.
	 * @param indeterminate
	 *            the indeterminate.
	 * @param cancelable
	 *            the cancelable.
	 * @return The created and shown {@link WaitDialog}.
	 */
	public static WaitDialog show(Context context, CharSequence title,
			CharSequence message, boolean indeterminate, boolean cancelable) {
		return show(context, title, message, indeterminate, cancelable, null);
	}

	/**
	 * Creates and displays a {@link WaitDialog}.
	 * 
	 * @param context
	 *            the context.
	 * @param title
	 *            the title.
	 * @param message
	 *            the message.
	 * @param indeterminate
	 *            the indeterminate.
	 * @param cancelable
	 *            the cancelable.
	 * @param cancelListener
	 *            The listener called if the dialog is canceled.
	 * @return The created and shown {@link WaitDialog}.
	 */
	public static WaitDialog show(Context context, CharSequence title,
			CharSequence message, boolean indeterminate, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		// message and indeterminate are accepted but never used here.
		WaitDialog dlg = new WaitDialog(context);
		dlg.setTitle(title);
		dlg.setCancelable(cancelable);
		// A null listener is accepted and passed straight through.
		dlg.setOnCancelListener(cancelListener);
		dlg.addContentView(new ProgressBar(context), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// The dialog is already showing when it is returned, so the caller must dismiss it.
		dlg.show();
		return dlg;
	}

	public WaitDialog(Context context) {
		super(context, R.style.wait_dialog);
	}

}
