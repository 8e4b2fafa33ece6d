/*
 * Static helpers that show a message to the user: a titled alert whose one button only closes it,
 * or a short toast.
 */
package com.tutk.Util;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.Toast;

public class ActivtyUtil {
	/** 弹出只有一个按钮的提示框 */
	public static void showAlert(Context context, CharSequence title, CharSequence message, CharSequence btnText) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton(btnText, null).show();
	}

	/** 弹出Toast */
	public static void openToast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}
}
