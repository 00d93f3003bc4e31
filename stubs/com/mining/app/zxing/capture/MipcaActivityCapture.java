// Stand-in for the camera QR scanner (a device): what the camera would read is handed to
// handleDecode(text), which tells the bus as the scanner does.
package com.mining.app.zxing.capture;

import android.app.Activity;

import de.greenrobot.event.EventBus;
import dradazo.itaffy.me.dradazo.event.BusEvent;

public class MipcaActivityCapture extends Activity {
    public String resultText;
    /** True while scanning. */
    public boolean scanEnabled = true;

    /** Pausing ends the scan and closes the scanner. */
    public void setPaused(boolean paused) {
        scanEnabled = !paused;
        if (paused) {
            finish();
        }
    }

    /** The camera read text. */
    public void handleDecode(String text) {
        resultText = text;
        EventBus.getDefault().post(new BusEvent("EVENT_SCAN_SUCCESS", this));
    }
}
