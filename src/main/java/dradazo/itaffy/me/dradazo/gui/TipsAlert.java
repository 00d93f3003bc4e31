/*
 * Shows a short text as a small untitled dialog near the top of the screen, y pixels down from the
 * top. Tapping the text or anywhere outside closes it.
 */
package dradazo.itaffy.me.dradazo.gui;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import dradazo.itaffy.me.dradazo.util.DeviceUtils;

/**
 * A tip: its text in a small window at a given height, closed by a tap.
 */
public class TipsAlert {
    private final Activity activity;

    public TipsAlert(Activity activity) {
        this.activity = activity;
    }

    public void showTips(int y, String text) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        TextView tipView = new TextView(activity);
        // 10 dp is converted to pixels for the current screen density before being used as
        // padding.
        int padding = DeviceUtils.dpToPx(activity, 10);
        tipView.setPadding(padding, padding, padding, padding);
        tipView.setBackgroundColor(Color.rgb(255, 248, 196));
        tipView.setTextColor(Color.BLACK);
        tipView.setText(text);
        tipView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setContentView(tipView);
        Window window = dialog.getWindow();
        // With top gravity, params.y is an offset from the top edge, so y = 200 places the tip 200
        // px below the top.
        window.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        WindowManager.LayoutParams params = window.getAttributes();
        params.y = y;
        window.setAttributes(params);
        // The tip can also be closed by tapping outside it, besides the click listener on the
        // text.
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }
}
