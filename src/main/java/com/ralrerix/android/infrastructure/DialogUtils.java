/*
 * Shows alert dialogs titled with the product name and one OK button, and maps a status code to a
 * localized message. showAlert and showPrefixedAlert both go through showAlertWithDismiss, which
 * shows nothing when the context is null.
 */
package com.ralrerix.android.infrastructure;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.ralrerix.android.R;

public class DialogUtils {
	public static String getErrorMessage(int status, Context context) {

		// Only this one status code is recognized; every other status returns null, so callers
		// need their own fallback text.
		switch (status) {
			case 0x8004140b:
				return context.getResources().getString(R.string.internetConnectionNotEstablished);//R.string.internetConnectionNotEstablished
			default:
				break;
		}
		return null;
	}

	public static void showAlert(Context context, String message, DialogInterface.OnClickListener listener) {
		showAlertWithDismiss(context, message, listener, null);
	}

	public static void showAlertWithDismiss(Context context, String message, DialogInterface.OnClickListener listener, DialogInterface.OnDismissListener dismissListener) {
		if (context == null) {
			return;
		}
		AlertDialog.Builder dlgErrorFilterView = new AlertDialog.Builder(context);
		dlgErrorFilterView.setMessage(message);
		dlgErrorFilterView.setTitle(context.getResources().getString(R.string.dlgmessageproductname));//R.string.dlgmessageproductname
		dlgErrorFilterView.setPositiveButton(R.string.ok, listener);
		dlgErrorFilterView.setOnDismissListener(dismissListener);
		dlgErrorFilterView.show();
	}

	// common for R.string.error: Error: ....
	public static void showPrefixedAlert(Context context, String msg, DialogInterface.OnClickListener listener) {
		// The error string, a colon with no space, then msg; a null context drops the prefix, and
		// no dialog is shown.
		String message = (context != null ? context.getResources().getString(R.string.error) + ":" : "") + msg;
		showAlertWithDismiss(context, message, listener, null);
	}
}
