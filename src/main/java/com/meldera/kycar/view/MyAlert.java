/*
 * Shows a modal alert built from the view_myalert layout and keeps the one on screen in a static
 * field, so any later alert call or dismiss() closes it. Each alert call first closes the previous
 * alert, then builds and shows a new Dialog. The left button closes it through dismiss(), and the
 * right one gets the caller's listener unchanged.
 */
package com.meldera.kycar.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.meldera.kycar.R;

/**
 * The app's alert: a message with two buttons. The left one only closes the alert; the right one
 * runs the caller's listener, which closes the alert itself through dismiss(). One alert is shown at
 * a time.
 */
public class MyAlert {
	/**
	 * Null when no alert is open; alert sets it and only dismiss() clears it.
	 */
	private static Dialog dialog;

	/** Buttons "取消" and "确定". */
	public static void alert(Context context, String msg, View.OnClickListener listener) {
		alert(context, msg, "取消", "确定", listener);
	}

	/** Buttons "取消" and okText. */
	public static void alert(Context context, String msg, String okText, View.OnClickListener listener) {
		alert(context, msg, "取消", okText, listener);
	}

	/** Buttons cancelText (closes) and okText (runs listener). */
	public static void alert(Context context, String msg, String cancelText, String okText, View.OnClickListener listener) {
		dismiss();
		dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.view_myalert);
		TextView msgTxt = (TextView) dialog.findViewById(R.id.alertMsgTxt);
		TextView leftBtn = (TextView) dialog.findViewById(R.id.alertLeftBtn);
		TextView rightBtn = (TextView) dialog.findViewById(R.id.alertRightBtn);
		msgTxt.setText(msg);
		leftBtn.setText(cancelText);
		rightBtn.setText(okText);
		leftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		rightBtn.setOnClickListener(listener);
		dialog.show();
	}

	public static void dismiss() {
		if (dialog != null) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			// Cleared even when the dialog was already hidden, so a second dismiss() does nothing.
			dialog = null;
		}
	}
}
