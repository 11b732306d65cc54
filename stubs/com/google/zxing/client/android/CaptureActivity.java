// Stand-in for the camera scanner activity (not served; it stands for a device camera). It shows a plain
// screen; the host returns the scan result, a "result" extra, to the page that opened it.
package com.google.zxing.client.android;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class CaptureActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView view = new TextView(this);
        view.setText("Scanner");
        setContentView(view);
    }
}
