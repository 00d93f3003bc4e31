/*
 * Sends a text message and turns the result into a bus event. The constructor registers one
 * receiver on the application for the sent action, and each send hands SmsManager a PendingIntent
 * for that action. Either the receiver or a thrown exception then leads to one KEY_SMS_SENDED
 * post.
 */
package dradazo.itaffy.me.dradazo.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.telephony.SmsManager;

import de.greenrobot.event.EventBus;
import dradazo.itaffy.me.dradazo.MainApplication;
import dradazo.itaffy.me.dradazo.event.BusEvent;

/**
 * Sends one SMS through SmsManager. The radio's answer comes back on the bus as KEY_SMS_SENDED,
 * with error set when the message did not go out.
 */
public class SmsSender {
    private static final String ACTION_SENT = "dradazo.itaffy.me.dradazo.SMS_SENT";
    private final MainApplication app;

    public SmsSender(MainApplication app) {
        this.app = app;
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent(getResultCode() == Activity.RESULT_OK ? null : "result " + getResultCode());
            }
        };
        IntentFilter filter = new IntentFilter(ACTION_SENT);
        // From API 33 on, the receiver is registered as not exported, so broadcasts from other
        // apps do not reach it.
        if (Build.VERSION.SDK_INT >= 33) {
            app.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            app.registerReceiver(receiver, filter);
        }
    }

    public void send(Context context, String phone, String text) {
        Intent intent = new Intent(ACTION_SENT).setPackage(app.getPackageName());
        // The request code is 0 and the intent is the same every time, so every send refers to the
        // same PendingIntent.
        PendingIntent sentIntent = PendingIntent.getBroadcast(app, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        try {
            SmsManager.getDefault().sendTextMessage(phone, null, text, sentIntent, null);
        } catch (RuntimeException e) {
            // A failure at call time is reported the same way as a radio error, with the
            // exception's text as the error.
            sent(e.toString());
        }
    }

    private void sent(Object error) {
        BusEvent event = new BusEvent("KEY_SMS_SENDED", null);
        event.error = error;
        EventBus.getDefault().post(event);
    }
}
