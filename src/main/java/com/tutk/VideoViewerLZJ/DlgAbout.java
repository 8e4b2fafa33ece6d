/*
 * Shows an About dialog built from R.layout.about. It fills in the application version, then the
 * platform release and build display string, each after a resource label. Its single OK button has
 * an empty handler, so a click only closes the dialog.
 */
package com.tutk.VideoViewerLZJ;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public class DlgAbout extends AlertDialog implements DialogInterface.OnClickListener {
	public DlgAbout(Context context, String title) {
		super(context);

		LayoutInflater factory = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = factory.inflate(R.layout.about, null);
		setView(view);

		TextView txtView02 = (TextView) view.findViewById(R.id.TextView02);
		txtView02.setText(IPCamMobile.THIS_APP_VER);

		TextView txtView05 = (TextView) view.findViewById(R.id.TextView05);
		StringBuffer sb = new StringBuffer(view.getContext().getText(R.string.info_firmware));
		sb.append(Build.VERSION.RELEASE);
		txtView05.setText(sb.toString());
		
		TextView txtView06 = (TextView) view.findViewById(R.id.TextView06);
		sb = new StringBuffer(view.getContext().getText(R.string.info_mobilever));
		sb.append(Build.DISPLAY);
		txtView06.setText(sb.toString());

		setTitle(title);
		setButton(context.getText(R.string.btn_ok), this);
	}

	/**
	 * Empty; AlertDialog dismisses itself after a button click.
	 */
	public void onClick(DialogInterface dialog, int which) {
	}
}
