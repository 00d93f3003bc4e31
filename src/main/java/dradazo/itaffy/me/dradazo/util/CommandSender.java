/*
 * Sends one command to the alarm host by SMS. A caller chains the setters and then calls send.
 * send fills in the destination phone from DeviceUtils and a fresh six-digit code, then hands this
 * object to MainApplication's queue. With confirm set, the object listens on the EventBus until a
 * receipt that matches its code arrives, then shows a success toast and stops listening.
 */
package dradazo.itaffy.me.dradazo.util;

import android.content.Context;
import android.widget.Toast;

import java.util.Random;

import de.greenrobot.event.EventBus;
import dradazo.itaffy.me.dradazo.MainApplication;
import dradazo.itaffy.me.dradazo.event.BusEvent;

/**
 * One command for the alarm host. send() puts it in MainApplication's SMS queue, to the host's
 * phone; with confirm it waits for the host's receipt and then tells the user.
 */
public class CommandSender {
    public static final int statusOk = 1;
    public static final int statusError = 2;
    private static final Random random = new Random();

    public String phone;
    public String command;
    public String description;
    public String smsCode;
    public int status;
    private Context context;
    private String title;
    private boolean silent;
    private boolean confirm;

    public CommandSender setContext(Context context) {
        this.context = context;
        return this;
    }

    public CommandSender setCommand(String command) {
        this.command = command;
        return this;
    }

    public CommandSender setTitle(String title) {
        this.title = title;
        return this;
    }

    public CommandSender setSilent(boolean silent) {
        this.silent = silent;
        return this;
    }

    public CommandSender setConfirm(boolean confirm) {
        this.confirm = confirm;
        return this;
    }

    public void send() {
        phone = DeviceUtils.getUserPhone(context);
        description = title;
        // nextInt(900000) gives 0 to 899999, so the code always has six digits, from 100000 to
        // 999999.
        smsCode = String.valueOf(100000 + random.nextInt(900000));
        if (!silent) {
            Toast.makeText(context, title, Toast.LENGTH_SHORT).show();
        }
        if (confirm) {
            // The object registers before it is queued, so no receipt can arrive before it
            // listens.
            EventBus.getDefault().register(this);
        }
        MainApplication.share().addSMSByQueue(this);
    }

    /** The host's receipt is "8" and the code without its first digit. */
    public void onEvent(BusEvent event) {
        // For example, code 472913 matches the data "872913". Any other event or data is ignored,
        // and the object stays registered.
        if (event.name.equals("EVENT_SMS_REVICE_CODE") && ("8" + smsCode.substring(1)).equals(event.data)) {
            EventBus.getDefault().unregister(this);
            Toast.makeText(context, title + " " + LocaleStrings.translate("Success"), Toast.LENGTH_SHORT).show();
        }
    }
}
