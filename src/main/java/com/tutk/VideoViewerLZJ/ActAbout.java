/*
 * Shows an about screen that fills two text views, each with a label from string resources
 * followed by a value read from the device's build information.
 */
package com.tutk.VideoViewerLZJ;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.widget.TextView;

/**
 * <h4>功能：关于</h4>
 */
public class ActAbout extends Activity {

    protected TextView txtView04;
    protected TextView txtView05;
    protected TextView txtView06;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.about);

        txtView05 = (TextView) findViewById(R.id.TextView05);
        txtView06 = (TextView) findViewById(R.id.TextView06);

        // The label is copied and the release string appended with no separator, so a label of
        // "Firmware: " and a release of "4.4" yield "Firmware: 4.4"; any spacing has to come from
        // the resource itself.
        StringBuffer sb1 = new StringBuffer(this.getText(R.string.info_firmware));
        sb1.append(Build.VERSION.RELEASE);
        txtView05.setText(sb1.toString());

        StringBuffer sb2 = new StringBuffer(this.getText(R.string.info_mobilever));
        sb2.append(Build.DISPLAY);
        txtView06.setText(sb2.toString());

    }

}
