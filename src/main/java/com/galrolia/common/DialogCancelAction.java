/*
 * Button listener that only cancels the dialog it belongs to.
 */
package com.galrolia.common;

import android.content.DialogInterface;

public class DialogCancelAction implements DialogInterface.OnClickListener {

	@Override
	public void onClick(DialogInterface dialog, int id) {
		dialog.cancel();
	}


}
