/*
 * Builds the accessory and system-setting list for this page and turns a scanned or album-picked
 * QR code into a request to add a new accessory. resetData fills in missing default settings, then
 * rebuilds `datas`, a list of maps whose "view" picks a row layout. In those maps, "action" and
 * "switch_action" hold strings that match method names of this class. getView wires each toggle
 * row to switchOnClick, which asks for confirmation and then calls the method named by
 * "switch_action" through reflection. QR text comes from the camera scanner through the
 * EVENT_SCAN_SUCCESS bus event, or from an album image decoded on a worker thread and posted to
 * mHandler. Both paths check the decoded id and then open EditAccessoryActivity with a Bundle.
 */
package dradazo.itaffy.me.dradazo.fragment;

import dradazo.itaffy.me.dradazo.event.BusEvent;
import dradazo.itaffy.me.dradazo.gui.TipsAlert;
import dradazo.itaffy.me.dradazo.gui.accessory.EditAccessoryActivity;
import dradazo.itaffy.me.dradazo.gui.accessory.ListIPCActivity;
import dradazo.itaffy.me.dradazo.gui.accessory.ListRemoteActivity;
import dradazo.itaffy.me.dradazo.gui.accessory.ListSecurityActivity;
import dradazo.itaffy.me.dradazo.gui.accessory.ListSirenActivity;
import dradazo.itaffy.me.dradazo.gui.accessory.ListSwitchActivity;
import dradazo.itaffy.me.dradazo.gui.setting.AlarmClockActivity;
import dradazo.itaffy.me.dradazo.gui.setting.GeneralSettingActivity;
import dradazo.itaffy.me.dradazo.gui.setting.SetContactActivity;
import dradazo.itaffy.me.dradazo.gui.setting.TemperatureActivity;
import dradazo.itaffy.me.dradazo.util.AppConstants;
import dradazo.itaffy.me.dradazo.util.AppStorage;
import dradazo.itaffy.me.dradazo.util.CommandSender;
import dradazo.itaffy.me.dradazo.util.DataStore;
import dradazo.itaffy.me.dradazo.util.DeviceUtils;
import dradazo.itaffy.me.dradazo.util.ImageUploader;
import dradazo.itaffy.me.dradazo.util.LocaleStrings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import app.config.AppConfig;
import com.codec.QrPayloadDecoder;
import com.qrimage.ImageQrScanner;
import com.qrimage.UriPathResolver;
import com.dinsafe.magictrlair.matigard.R;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.zxing.Result;
import com.mining.app.zxing.capture.MipcaActivityCapture;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Map;

public class ManageFragment extends MainBaseFragment {
    /**
     * Path of the picked album image. onActivityResult sets it before starting the worker thread
     * that reads it.
     */
    private String photo_path;
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the fragment.
     * Messages posted by the album-scan worker thread are therefore handled on that thread, where
     * dialogs can be shown.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The decoded text is placed in a throwaway MipcaActivityCapture only so it can be
            // passed through resultText into readQRcodeResultControl.
            if (msg.what == AppConstants.MSG_SCAN_RESULT) {
                String saoma_json = (String) msg.obj;
                MipcaActivityCapture temp_scan = new MipcaActivityCapture();
                temp_scan.resultText = saoma_json;
                readQRcodeResultControl(temp_scan);

            } else if (msg.what == AppConstants.MSG_ILLEGAL_QR) {
                AlertDialog alertDialog = new AlertDialog.Builder(mainActivity)
                        .setMessage(LocaleStrings.translate("Illegal QRCode"))
                        .setNegativeButton(LocaleStrings.translate("Yes"), null)
                        .show();
                // findViewById on a dialog only finds the message view after show() has built the
                // layout, so the centering must come after show().
                TextView messageView = (TextView) alertDialog.findViewById(android.R.id.message);
                messageView.setGravity(Gravity.CENTER);
            }
        }
    };

    /**
     * Arguments are an empty Bundle; the fragment reads no creation arguments.
     */
    public static ManageFragment newInstance() {
        ManageFragment fragment = new ManageFragment();
        Bundle args = new Bundle();

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void resetUI() {
        // The list page needs no control panel. The next button becomes an icon-only add-device
        // button, and tapping it reaches onNextPageEvent.
        controlView.setVisibility(View.GONE);

        dbf.preBut.setVisibility(View.GONE);
        dbf.nextBut.setText("");
        dbf.nextBut.setCompoundDrawablesWithIntrinsicBounds(null, null,getResources().getDrawable(R.drawable.but_nav_adddevice_nor),null);
        // 10 dp is converted to pixels for the current screen density. The result is used as right
        // padding, so the icon does not touch the edge.
        int padding = DeviceUtils.dpToPx(getActivity(),10);
        dbf.nextBut.setPadding(0, 0, padding, 0);

    }

    @Override
    public void resetData() {
        dbf.singleBut.setText(LocaleStrings.translate("Device Setting"));
        AppStorage storage = new AppStorage(getActivity());
        // The same map is changed in place for defaults and later read for the row counts, so the
        // counts below reflect the saved values.
        Map<String, Object> settingMap = DataStore.load(storage);
        boolean needToSave = false;
        if (settingMap.get("emergency_contacts") == null) {
            needToSave = true;
            ArrayList<Map<String, Object>> contacts = Lists.newArrayList();
            // Exactly six contact entries are created, each with three SMS flags off. setContact
            // later reads indexes 0 to 5 from this list, so the two counts must agree.
            for (int i = 0; i < 6; i++) {
                Map<String, Object> contactMap = Maps.newHashMap();
                contactMap.put("emergency_contacts_sms", false);
                contactMap.put("emergency_contacts_arm_sms", false);
                contactMap.put("emergency_contacts_remote_sms", false);
                contacts.add(contactMap);
            }
            settingMap.put("emergency_contacts", contacts);
        }
        if (settingMap.get("alarm_clock_setting") == null) {
            needToSave = true;
            ArrayList<Map<String, Object>> alarms = Lists.newArrayList();
            // Four alarm slots are created, each off, at "00:00", mode "1". setAlarm offers four
            // items and passes their index 0 to 3 to AlarmClockActivity.
            for (int i = 0; i < 4; i++) {
                Map<String, Object> alarmMap = Maps.newHashMap();
                alarmMap.put("alarm_clock_on", false);
                alarmMap.put("alarm_clock_time", "00:00");
                alarmMap.put("alarm_clock_mode", "1");
                alarms.add(alarmMap);
            }
            settingMap.put("alarm_clock_setting", alarms);
        }
        // Both switch defaults are written only when knock_over_sos is absent. If check_door_arm
        // alone is missing, it stays missing, and its toggle then shows as unchecked in getView.
        if (settingMap.get("knock_over_sos") == null) {
            needToSave = true;
            settingMap.put("knock_over_sos", false);
            settingMap.put("check_door_arm", false);
        }
        if (needToSave == true) {
            DataStore.save(storage, settingMap);
        }
        // The existing list object is cleared rather than replaced, so anything holding a
        // reference to `datas` sees the new rows.
        if (datas == null) {
            datas = Lists.newArrayList();
        } else {
            datas.clear();
        }

        // spaceMap and lineMap are single instances added many times as separator rows. Changing
        // one of them would change every place it appears.
        Map<String, Object> spaceMap = Maps.newHashMap();
        spaceMap.put("view", R.layout.under_line);
        Map<String, Object> lineMap = Maps.newHashMap();
        lineMap.put("view", R.layout.left_margin_under_line);
        Map<String, Object> nameMap = Maps.newHashMap();
        nameMap.put("text", LocaleStrings.translate("Plugin Manager"));
        nameMap.put("view", R.layout.textview_cell);
        // Rows are built top to bottom in display order. The position of each map in `datas` is
        // the row position later used by getView and switchOnClick.
        datas.add(nameMap);
        datas.add(spaceMap);
        // 安防传感器单元
        Map<String, Object> secAccessoryUnitMap = Maps.newHashMap();
        // The stored value is cast unchecked to a list. A missing key counts as zero, so the label
        // reads for example "Accessory Security (0)", or "(3)" when three accessories are stored.
        ArrayList<Map<String, String>> securityAccessoryes = (ArrayList<Map<String, String>>) settingMap.get("security_accessory");
        int name1Num = securityAccessoryes != null ? securityAccessoryes.size() : 0;
        secAccessoryUnitMap.put("text", LocaleStrings.translate("Accessory Security") + " (" + String.valueOf(name1Num) + ")");
        secAccessoryUnitMap.put("icon", R.drawable.icon_cell_security);
        secAccessoryUnitMap.put("view", R.layout.arrow_cell);
        secAccessoryUnitMap.put("action", "listSecurityAccessory");
        datas.add(secAccessoryUnitMap);
        datas.add(lineMap);
        // 遥控器单元
        Map<String, Object> remoteUnitMap = Maps.newHashMap();
        ArrayList<Map<String, String>> remoteAccessoryes = (ArrayList<Map<String, String>>) settingMap.get("remote_accessory");
        int name6Num = remoteAccessoryes != null ? remoteAccessoryes.size() : 0;
        remoteUnitMap.put("text", LocaleStrings.translate("RC/Keypad") + " (" + String.valueOf(name6Num) + ")");
        remoteUnitMap.put("icon", R.drawable.icon_cell_remote);
        remoteUnitMap.put("view", R.layout.arrow_cell);
        remoteUnitMap.put("action", "listRemote");
        datas.add(remoteUnitMap);
        datas.add(lineMap);
        // 摄像头单元
        Map<String, Object> intelligentUnitMap = Maps.newHashMap();
        ArrayList<Map<String, String>> intelligentAccessoryes = (ArrayList<Map<String, String>>) settingMap.get("camera_accessory");
        int name2Num = intelligentAccessoryes != null ? intelligentAccessoryes.size() : 0;
        intelligentUnitMap.put("text", LocaleStrings.translate("IP Camera") + " (" + String.valueOf(name2Num) + ")");
        intelligentUnitMap.put("icon", R.drawable.icon_cell_camera);
        intelligentUnitMap.put("view", R.layout.arrow_cell);
        intelligentUnitMap.put("action", "");
        datas.add(intelligentUnitMap);
        datas.add(lineMap);
        // 智能插座单元
        Map<String, Object> smartUnitMap = Maps.newHashMap();
        ArrayList<Map<String, String>> SWAccessoryes = (ArrayList<Map<String, String>>) settingMap.get("switch_accessory");
        int name3Num = SWAccessoryes != null ? SWAccessoryes.size() : 0;
        smartUnitMap.put("text", LocaleStrings.translate("Smart Switch") + " (" + String.valueOf(name3Num) + ")");
        smartUnitMap.put("icon", R.drawable.icon_cell_power);
        smartUnitMap.put("view", R.layout.arrow_cell);
        smartUnitMap.put("action", "listSwitch");
        datas.add(smartUnitMap);
        datas.add(lineMap);
        // 警笛单元
        Map<String, Object> alarmUnitMap = Maps.newHashMap();
        ArrayList<Map<String, String>> alarmAccessoryes = (ArrayList<Map<String, String>>) settingMap.get("siren_accessory");
        int name4Num = alarmAccessoryes != null ? alarmAccessoryes.size() : 0;
        alarmUnitMap.put("text", LocaleStrings.translate("Siren") + " (" + String.valueOf(name4Num) + ")");
        alarmUnitMap.put("icon", R.drawable.icon_cell_siren);
        alarmUnitMap.put("view", R.layout.arrow_cell);
        alarmUnitMap.put("action", "listSiren");
        datas.add(alarmUnitMap);
        datas.add(spaceMap);

        // The System Setting section is added only when this stored value is a String of exactly
        // six characters. pageViewDS makes the same six-character test on the user password to
        // decide its page count.
        if (((String) settingMap.get("")).length() == 6) {
            // 系统设置
            nameMap = Maps.newHashMap();
            nameMap.put("text", LocaleStrings.translate("System Setting"));
            nameMap.put("view", R.layout.textview_cell);
            datas.add(nameMap);
            datas.add(spaceMap);
            // 紧急联系人单元
            Map<String, Object> contactsUnitMap = Maps.newHashMap();
            contactsUnitMap.put("text", LocaleStrings.translate("Emergency Contacts"));
            contactsUnitMap.put("icon", R.drawable.icon_cell_contacts);
            contactsUnitMap.put("view", R.layout.arrow_cell);
            contactsUnitMap.put("action", "setContact");
            datas.add(contactsUnitMap);
            datas.add(lineMap);
            // 闹钟设置单元
            Map<String, Object> clockUnitMap = Maps.newHashMap();
            clockUnitMap.put("text", LocaleStrings.translate("Alarm Clock Setting"));
            clockUnitMap.put("icon", R.drawable.icon_cell_clock);
            clockUnitMap.put("view", R.layout.arrow_cell);
            clockUnitMap.put("action", "setAlarm");
            datas.add(clockUnitMap);
            datas.add(lineMap);
            // 温度设置单元
            Map<String, Object> temperatureUnitMap = Maps.newHashMap();
            temperatureUnitMap.put("text", LocaleStrings.translate("Temperature Setting"));
            temperatureUnitMap.put("icon", R.drawable.icon_cell_temperature);
            temperatureUnitMap.put("view", R.layout.arrow_cell);
            temperatureUnitMap.put("action", "setTemperature");
            datas.add(temperatureUnitMap);
            datas.add(lineMap);
            // 常规设置
            Map<String, Object> generalUnitMap = Maps.newHashMap();
            generalUnitMap.put("text", LocaleStrings.translate("General Setting"));
            generalUnitMap.put("icon", R.drawable.icon_cell_generalsetting);
            generalUnitMap.put("view", R.layout.arrow_cell);
            generalUnitMap.put("action", "setGeneral");
            datas.add(generalUnitMap);
            datas.add(lineMap);
            // 倾倒触发SOS
            Map<String, Object> knockOverUnitMap = Maps.newHashMap();
            knockOverUnitMap.put("text", LocaleStrings.translate("Knock over to SOS"));
            knockOverUnitMap.put("icon", R.drawable.icon_cell_knocksos);
            // Switch rows use switch_cell and carry "switch_action" instead of "action". The named
            // method must take a single boolean, because switchOnClick looks it up with that
            // signature.
            knockOverUnitMap.put("view", R.layout.switch_cell);
            knockOverUnitMap.put("switch_action", "setKnockSOS");
            // The stored flag is copied in so the toggle starts in its saved state. getView treats
            // anything other than Boolean.TRUE as unchecked.
            knockOverUnitMap.put("switch_on", settingMap.get("knock_over_sos"));
            datas.add(knockOverUnitMap);
            // The check-door row and the separator before it appear only when
            // AppConfig.updatesEnabled is set.
            if(AppConfig.updatesEnabled) {
                datas.add(lineMap);
                Map<String, Object> checkDoorUnitMap = Maps.newHashMap();
                checkDoorUnitMap.put("text", LocaleStrings.translate("Check door before ARM"));
                checkDoorUnitMap.put("icon", R.drawable.icon_cell_checkdoor);
                checkDoorUnitMap.put("view", R.layout.switch_cell);
                checkDoorUnitMap.put("switch_action", "setCheckDoor");
                try {
                    checkDoorUnitMap.put("switch_on", settingMap.get("check_door_arm"));
                } catch (Exception e) {
                    checkDoorUnitMap.put("switch_on", false);
                }
                datas.add(checkDoorUnitMap);
            }
            datas.add(spaceMap);

        }
        // A final text cell with no text closes the list after the last section.
        nameMap = Maps.newHashMap();
        nameMap.put("view", R.layout.textview_cell);
        datas.add(nameMap);
        // The base class is asked to lay the list out again now that `datas` holds the new rows.
        resetListViewLayout();
    }

    /**
     * This method and the ones below match the "action" strings in resetData. Each opens its
     * screen with no arguments.
     */
    public void listSecurityAccessory() {

        mainActivity.pushViewController(ListSecurityActivity.class, null, true);
    }

    public void listRemote() {

        mainActivity.pushViewController(ListRemoteActivity.class, null, true);
    }

    public void listIPC() {

        mainActivity.pushViewController(ListIPCActivity.class, null, true);
    }

    public void listSwitch() {

        mainActivity.pushViewController(ListSwitchActivity.class, null, true);
    }

    public void listSiren() {

        mainActivity.pushViewController(ListSirenActivity.class, null, true);
    }

    /**
     * Each of the six items starts as a numbered "Edit Phone" label and is replaced by the stored
     * phone number when one exists. The tapped position, 0 to 5, is passed to SetContactActivity
     * as "index".
     */
    public void setContact() {

        String[] items = new String[]{LocaleStrings.translate("Edit Phone") + "(1)", LocaleStrings.translate("Edit Phone") + "(2)", LocaleStrings.translate("Edit Phone") + "(3)", LocaleStrings.translate("Edit Phone") + "(4)", LocaleStrings.translate("Edit Phone") + "(5)", LocaleStrings.translate("Edit Phone") + "(6)"};
        int alarmNum = items.length;
        AppStorage storage = new AppStorage(getActivity());
        Map<String, Object> settingMap = DataStore.load(storage);
        // Relies on resetData having stored at least six contact entries. phoneList.get(i) is
        // called for i from 0 to 5.
        ArrayList<Map<String, String>> phoneList = (ArrayList<Map<String, String>>) settingMap.get("emergency_contacts");
        // Example: if only the second contact has "emergency_contacts_phone" stored, item 1 shows
        // that number and the other five keep their "Edit Phone(n)" labels.
        for (int i = 0; i < alarmNum; i++) {
            Map<String, String> phoneMap = phoneList.get(i);
            if (phoneMap.get("emergency_contacts_phone") != null) {
                items[i] = phoneMap.get("emergency_contacts_phone");
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
        builder.setTitle(LocaleStrings.translate("Edit Phone"));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int index) {
                Bundle bundle = new Bundle();
                bundle.putInt("index", index);
                mainActivity.pushViewController(SetContactActivity.class, bundle, true);
            }
        });
        builder.setNegativeButton(LocaleStrings.translate("Cancel"), null);

        AlertDialog dialog = builder.show();
        // getButton returns the negative button only after show(), so the 22 dip text size is
        // applied afterwards.
        Button negativeBtn = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        negativeBtn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
    }

    /**
     * Four fixed items map to the four alarm slots created in resetData. The tapped position, 0 to
     * 3, goes to AlarmClockActivity as "index".
     */
    public void setAlarm() {

        String[] items = new String[]{LocaleStrings.translate("Edit Alarm") + "(1)", LocaleStrings.translate("Edit Alarm") + "(2)", LocaleStrings.translate("Edit Alarm") + "(3)", LocaleStrings.translate("Edit Alarm") + "(4)"};

        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
        builder.setTitle(LocaleStrings.translate("Edit Alarm"));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int index) {
                Bundle bundle = new Bundle();
                bundle.putInt("index", index);
                mainActivity.pushViewController(AlarmClockActivity.class, bundle, true);
            }
        });
        builder.setNegativeButton(LocaleStrings.translate("Cancel"), null);

        AlertDialog dialog = builder.show();
        Button negativeBtn = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        negativeBtn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
    }

    public void setTemperature() {
        mainActivity.pushViewController(TemperatureActivity.class, null, true);
    }

    public void setGeneral() {
        mainActivity.pushViewController(GeneralSettingActivity.class, null, true);
    }

    /**
     * Invoked by reflection from switchOnClick with the toggle's new state. It sends the command
     * titled for that state, then saves knock_over_sos locally right after send() returns, so a
     * rebuilt list shows the new state.
     */
    public void setKnockSOS(boolean on) {
        String cmd;
        String action_text;
        if (on) {
            cmd = "";
            action_text = LocaleStrings.translate("CMD Knock Off To Alarm ON");
        } else {
            cmd = "";
            action_text = LocaleStrings.translate("CMD Knock Off To Alarm OFF");
        }
        new CommandSender().setContext(mainActivity).setCommand(cmd).setTitle(action_text).send();
        AppStorage storage = new AppStorage(getActivity());
        Map<String, Object> settingMap = DataStore.load(storage);
        settingMap.put("knock_over_sos", on);
        DataStore.save(storage, settingMap);
    }

    /**
     * Same flow as setKnockSOS for the check-door-before-arm switch: it sends the titled command,
     * then saves check_door_arm.
     */
    public void setCheckDoor(boolean on) {
        String cmd;
        String action_text;
        if (on) {
            cmd = "";
            action_text = LocaleStrings.translate("CMD Check Door Before ARM ON");
        } else {
            cmd = "";
            action_text = LocaleStrings.translate("CMD Check Door Before ARM OFF");
        }
        new CommandSender().setContext(mainActivity).setCommand(cmd).setTitle(action_text).send();
        AppStorage storage = new AppStorage(getActivity());
        Map<String, Object> settingMap = DataStore.load(storage);
        settingMap.put("check_door_arm", on);
        DataStore.save(storage, settingMap);
    }

    /**
     * A ToggleButton has already flipped its checked state when its click listener runs. "Yes"
     * applies that new state through the row's switch_action method, while the negative button or
     * Back flips the toggle back.
     */
    public void switchOnClick(View view, final int position) {
        final ToggleButton tg = (ToggleButton) view;

        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
        builder.setMessage(LocaleStrings.translate("Send commands"));
        builder.setPositiveButton(LocaleStrings.translate("Yes"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The row is looked up by position when the user confirms, not when the toggle was
                // tapped. Rows without a switch_action do nothing.
                final String switch_action = (String) datas.get(position).get("switch_action");
                if (switch_action != null) {

                    try {
                        // getDeclaredMethod searches only the runtime class itself, for a method
                        // taking a primitive boolean. Renaming setKnockSOS or setCheckDoor without
                        // changing resetData's strings leaves the switch inert, with only a log
                        // entry.
                        Method method = ManageFragment.this.getClass().getDeclaredMethod(switch_action, boolean.class);
                        try {
                            method.invoke(ManageFragment.this, tg.isChecked());
                        } catch (Exception e) {
                            Log.d("", e.toString());
                        }
                    } catch (NoSuchMethodException e) {
                        Log.d("", "NoSuchMethodException");
                    }
                }
            }
        });

        // Declining restores the toggle to its state before the tap, because nothing was sent or
        // saved.
        builder.setNegativeButton(LocaleStrings.translate(""), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                tg.setChecked(!tg.isChecked());
            }
        });
        AlertDialog dialog = builder.show();
        // Back dismisses the dialog and reverts the toggle like the negative button. Returning
        // true consumes every key, so the dialog's own key handling does not run.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {//监听返回键
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    //按back键相当于点击了取消按钮
                    dialog.dismiss();
                    tg.setChecked(!tg.isChecked());
                }
                return true;

            }
        });
        // Touching outside cannot dismiss the dialog. The only ways out are the two buttons and
        // Back, and each one settles the toggle's state.
        dialog.setCanceledOnTouchOutside(false);

        TextView messageView = (TextView) dialog.findViewById(android.R.id.message);
        messageView.setGravity(Gravity.CENTER);
    }

    @Override
    public View pageViewDS(int position) {
        View pageIconView = LayoutInflater.from(getActivity()).inflate(R.layout.icon_step_pagecontrol, null);
        LinearLayout layout = (LinearLayout) pageIconView.findViewById(R.id.step_pagecontrol_content);
        int padding = DeviceUtils.dpToPx(getActivity(),10);

        // Every icon except the first gets 10 dp of left padding to space the icons apart.
        // Positions not listed in a switch get no background.
        if (DeviceUtils.getUserPwd(mainActivity).length() == 6) {
            switch (position) {
                case 0:
                    layout.setBackgroundDrawable(getResources().getDrawable(R.drawable.but_nav_info_nor));
                    break;
                case 1:
                    pageIconView.setPadding(padding, 0, 0, 0);
                    layout.setBackgroundDrawable(getResources().getDrawable(R.drawable.but_nav_home_nor));
                    break;
                case 2:
                    pageIconView.setPadding(padding, 0, 0, 0);
                    layout.setBackgroundDrawable(getResources().getDrawable(R.drawable.but_nav_setting_sel));
                    break;
            }
        } else {
            switch (position) {
                case 0:
                    layout.setBackgroundDrawable(getResources().getDrawable(R.drawable.but_nav_home_nor));
                    break;
                case 1:
                    pageIconView.setPadding(padding, 0, 0, 0);
                    layout.setBackgroundDrawable(getResources().getDrawable(R.drawable.but_nav_setting_sel));
                    break;
            }
        }

        return pageIconView;
    }

    @Override
    public void onNextPageEvent() {
        AlertDialog.Builder builder=new AlertDialog.Builder(mainActivity);
        builder.setItems(new String[]{LocaleStrings.translate("Scan QR Code or Bar Code"),LocaleStrings.translate("Select QRCode from album")}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(which==0){
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("KEY_PRESENT_FROM_FRAGMENT", true);
                    mainActivity.presentViewController(MipcaActivityCapture.class, bundle, true);

                }else if(which==1){
                    Intent intent = new Intent();
                    // Below API 19 the generic content picker is used; from API 19 the Storage
                    // Access Framework document picker is used.
                    if (Build.VERSION.SDK_INT < 19) {
                        /* 调用系统图库 */
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                    } else {
                        /* 启动 SAF */
                        intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
                    }

                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("image/*");
                    // The request is started from the host activity, so its result reaches this
                    // fragment's onActivityResult only if the activity forwards it.
                    getActivity().startActivityForResult(intent, AppConstants.REQUEST_PICK_IMAGE);
                }
            }
        }).setNegativeButton(LocaleStrings.translate("Cancel"),null).show();
    }

    /**
     * Handles QR text from an album image. The text is first tried as JSON. If it parses, a string
     * field inside replaces the raw text as the payload, and extra fields fill the Bundle. If it
     * does not parse, the raw text is decoded directly and only the basic keys are sent.
     */
    public void readQRcodeResultControl(MipcaActivityCapture temp_scan) {
        String saoma_json = temp_scan.resultText;
        Log.i("123", "scanResult received");
        Map<String, Object> readLocalQRcodeMap = null;
        boolean hasModelInfo = false;
        try {
            Gson gson = new Gson();
            // Gson turns JSON numbers in an untyped Map into Double values. That is why the
            // numeric fields below are read with a Double cast.
            readLocalQRcodeMap = (Map<String, Object>) gson.fromJson(saoma_json, Map.class);
            hasModelInfo = true;

        } catch (JsonSyntaxException e) {
            hasModelInfo = false;
        }

        if (hasModelInfo == true) {
            saoma_json = (String) readLocalQRcodeMap.get("");
            if (readLocalQRcodeMap.containsKey("")) {
                String bitsHex = (String) readLocalQRcodeMap.get("");
                // The hex field is turned into a binary string, and each character position i sets
                // AppConstants.BIT_KEYS[i] to 1.0 or 0.0. Example: "1A" is 26, which is "11010",
                // so keys 0, 1 and 3 get 1.0 and keys 2 and 4 get 0.0. BIT_KEYS needs an entry for
                // every binary digit.
                int bits = Integer.valueOf(bitsHex, 16);
                String bitString = Integer.toBinaryString(bits);
                int bitCount = bitString.length();

                if (bitCount < 5) {
                    for (int i = 0; i < 5 - bitCount; i++) {
                        bitString = "" + bitString;
                    }
                }

                int paddedCount = bitString.length();
                for (int i = 0; i < paddedCount; i++) {
                    String x = "" + bitString.charAt(i);
                    if ("1".equals(x)) {

                        // 1.0 and 0.0 are stored as Double so these entries can be read like the
                        // numbers Gson parsed itself.
                        readLocalQRcodeMap.put(AppConstants.BIT_KEYS[i], 1.0);
                    } else {

                        readLocalQRcodeMap.put(AppConstants.BIT_KEYS[i], 0.0);
                    }
                }
            }
        }

        // The first character of the decoded id is the accessory type and the next two are the
        // sub-type code. For an id beginning "312", the type is "3" and the code is "12". The id
        // must have at least three characters for these substrings.
        String deviceid1 = QrPayloadDecoder.decode(saoma_json);
        String accType1 = deviceid1.substring(0, 1);
        // An accessory type that checkDType rejects ends the flow with showAlert, and nothing is
        // opened.
        if (checkDType(accType1) == false) {
            showAlert();
            return;
        }
        // A user with a four-character password may add only accessories of type "2" or "3". Any
        // other type gets a short Toast and the flow stops.
        if (DeviceUtils.getUserPwd(mainActivity).length() == 4) {
            if (!accType1.equals("2") && !accType1.equals("3")) {
                Toast.makeText(mainActivity, LocaleStrings.translate("You do not have permission to add this accessory"), Toast.LENGTH_SHORT).show();
                return;
            }
        }
        String s_device_type1 = deviceid1.substring(1, 3);
        // A null name means the two-character code is not a known sub-type, and the scan is
        // treated like an invalid code.
        String type1 = DataStore.getTypeName(s_device_type1);
        if (type1 == null) {
            showAlert();
            return;
        }
        final AppStorage storage1 = new AppStorage(mainActivity);
        // The id is checked against stored accessories. If it already exists, its existing name is
        // shown and no edit screen opens, so the same device is not added twice.
        String existingName1 = DataStore.findExistingAccessoryName(storage1, deviceid1);
        if (existingName1 != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
            builder.setMessage(LocaleStrings.translate("This accessory of") + type1 + LocaleStrings.translate("already exists and was named as") + existingName1 + LocaleStrings.translate("Please visit or modify it from the Accessory menu"));

            builder.setNegativeButton(LocaleStrings.translate(""), null);
            AlertDialog dialog = builder.show();
            TextView messageView = (TextView) dialog.findViewById(android.R.id.message);
            messageView.setGravity(Gravity.CENTER);
            return;
        }
        //sens qr data for add accessory.
        final Bundle bundle = new Bundle();
        bundle.putBoolean("new_accessory", true);
        bundle.putString("accessory_id", saoma_json);
        bundle.putString("accessory_din_id", deviceid1);
        // The single type character is parsed as an int for the edit screen. It has already passed
        // checkDType.
        bundle.putInt("accessory_type", Integer.valueOf(accType1));
        bundle.putString("accessory_s_type", type1);
        bundle.putBoolean("accessory_on", false);
        // These keys are added only when the code was JSON. Missing fields default to: wifi false,
        // move, monitor and talk 1, wave 0.
        if (hasModelInfo) {
            bundle.putString("accessory_key", (String) readLocalQRcodeMap.get("key"));
            if (readLocalQRcodeMap.get("") == null) {
                bundle.putString("accessory_id_8", "none");
            } else {
                bundle.putString("accessory_id_8", (String) readLocalQRcodeMap.get(""));
            }
            if (readLocalQRcodeMap.get("") == null) {
                bundle.putString("accessory_ipc_supplier", "");
            } else {
                bundle.putString("accessory_ipc_supplier", (String) readLocalQRcodeMap.get(""));
            }
            if (readLocalQRcodeMap.get("wifi") == null) {
                bundle.putBoolean("accessory_wifi", false);
            } else {
                // Wi-Fi counts as present only when the number truncates to 1. For example, 1.0
                // gives true, and 0.0 or 2.0 give false.
                bundle.putBoolean("accessory_wifi", (int) ((double) (Double) readLocalQRcodeMap.get("wifi")) == 1);
            }
            if (readLocalQRcodeMap.get("move") == null) {
                bundle.putInt("accessory_ipc_move", 1);
            } else {
                bundle.putInt("accessory_ipc_move", (int) ((double) (Double) readLocalQRcodeMap.get("move")));
            }
            if (readLocalQRcodeMap.get("monitor") == null) {
                bundle.putInt("accessory_ipc_monitor", 1);
            } else {
                bundle.putInt("accessory_ipc_monitor", (int) ((double) (Double) readLocalQRcodeMap.get("monitor")));
            }
            if (readLocalQRcodeMap.get("talk") == null) {
                bundle.putInt("accessory_ipc_talk", 1);
            } else {
                bundle.putInt("accessory_ipc_talk", (int) ((double) (Double) readLocalQRcodeMap.get("talk")));
            }
            if (readLocalQRcodeMap.containsKey("wave")) {
                bundle.putInt("accessory_ipc_wave", (int) ((double) (Double) readLocalQRcodeMap.get("wave")));
            } else {
                bundle.putInt("accessory_ipc_wave", 0);
            }
        }

        // The screen push is posted to the UI thread.
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mainActivity.pushViewController(EditAccessoryActivity.class, bundle, true);
            }
        });

    }

    @Override
    public View getView(int position) {

        View view = super.getView(position);

        try {
            ToggleButton toggleBtn = (ToggleButton) view.findViewById(R.id.cellSwitch);
            if (toggleBtn != null) {
                toggleBtn.setTag(position);
                toggleBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = Integer.parseInt(v.getTag().toString());
                        switchOnClick(v, position);
                    }
                });
                // Boolean.TRUE.equals treats a missing or non-Boolean "switch_on" as unchecked.
                toggleBtn.setChecked(Boolean.TRUE.equals(datas.get(position).get("switch_on")));
            }
        } catch (Exception e) {

        }

        return view;
    }

    @Override
    public void onEvent(BusEvent event) {
        super.onEvent(event);
        if (event.name.equals("EVENT_SCAN_SUCCESS")) {
            // Scans are ignored while the pager shows page 0, and also when the scanner has
            // scanning switched off.
            if (mainActivity.viewPager.getCurrentItem() == 0) return;
            // The scanner instance is kept in scanActivity so the UI-thread runnable below can
            // pause it and then clear the reference.
            scanActivity = (MipcaActivityCapture) event.data;
            if (scanActivity.scanEnabled == false) return;
            String saoma_json = scanActivity.resultText;
            Map<String, Object> readLocalQRcodeMap = null;
            boolean hasModelInfo = false;
            try {
                Gson gson = new Gson();
                readLocalQRcodeMap = (Map<String, Object>) gson.fromJson(saoma_json, Map.class);
                hasModelInfo = true;

            } catch (JsonSyntaxException e) {
                hasModelInfo = false;
            }

            // The scanner is paused on the UI thread so it stops producing results while this one
            // is processed.
            getActivity().runOnUiThread(new java.lang.Runnable() {
                @Override
                public void run() {
                    scanActivity.setPaused(true);
                    scanActivity = null;
                }
            });

            // Same JSON and bit-field handling as in readQRcodeResultControl. Changes to how the
            // payload is read must be made in both places.
            if (hasModelInfo == true) {
                saoma_json = (String) readLocalQRcodeMap.get("");
                if (readLocalQRcodeMap.containsKey("")) {
                    String bitsHex = (String) readLocalQRcodeMap.get("");
                    int bits = Integer.valueOf(bitsHex, 16);
                    String bitString = Integer.toBinaryString(bits);
                    int bitCount = bitString.length();

                    if (bitCount < 5) {
                        for (int i = 0; i < 5 - bitCount; i++) {
                            bitString = "" + bitString;
                        }
                    }

                    int paddedCount = bitString.length();
                    for (int i = 0; i < paddedCount; i++) {
                        String x = "" + bitString.charAt(i);
                        if ("1".equals(x)) {

                            readLocalQRcodeMap.put(AppConstants.BIT_KEYS[i], 1.0);
                        } else {

                            readLocalQRcodeMap.put(AppConstants.BIT_KEYS[i], 0.0);
                        }
                    }
                }
            }

            String deviceid1 = QrPayloadDecoder.decode(saoma_json);
            String accType1 = deviceid1.substring(0, 1);
            if (checkDType(accType1) == false) {
                showAlert();
                return;
            }

            // Here the permission failure shows a centered dialog instead of the Toast used in
            // readQRcodeResultControl.
            if (DeviceUtils.getUserPwd(getActivity()).length() == 4) {
                if (!accType1.equals("2") && !accType1.equals("3")) {
                    AlertDialog alertDialog = new AlertDialog.Builder(mainActivity)
                            .setMessage(LocaleStrings.translate("You do not have permission to add this accessory"))
                            .setNegativeButton(LocaleStrings.translate("Yes"), null)
                            .show();
                    TextView messageView = (TextView) alertDialog.findViewById(android.R.id.message);
                    messageView.setGravity(Gravity.CENTER);
                    return;
                }
            }
            String s_device_type1 = deviceid1.substring(1, 3);
            String type1 = DataStore.getTypeName(s_device_type1);

            if (type1 == null) {
                showAlert();
                return;
            }
            final AppStorage storage1 = new AppStorage(getActivity());
            String existingName1 = DataStore.findExistingAccessoryName(storage1, deviceid1);
            if (existingName1 != null) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(LocaleStrings.translate("This accessory of") + type1 + LocaleStrings.translate("already exists and was named as") + existingName1 + LocaleStrings.translate("Please visit or modify it from the Accessory menu"));

                builder.setNegativeButton(LocaleStrings.translate(""), null);
                AlertDialog dialog = builder.show();
                TextView messageView = (TextView) dialog.findViewById(android.R.id.message);
                messageView.setGravity(Gravity.CENTER);
                return;

            }
            //sens qr data for add accessory.
            final Bundle bundle = new Bundle();
            bundle.putBoolean("new_accessory", true);
            bundle.putString("accessory_id", saoma_json);
            bundle.putString("accessory_din_id", deviceid1);
            bundle.putInt("accessory_type", Integer.valueOf(accType1));
            bundle.putString("accessory_s_type", type1);
            bundle.putBoolean("accessory_on", false);
            // The same defaults apply as for album scans: wifi false, move, monitor and talk 1,
            // wave 0.
            if (hasModelInfo) {
                bundle.putString("accessory_key", (String) readLocalQRcodeMap.get("key"));
                if (readLocalQRcodeMap.get("") == null) {
                    bundle.putString("accessory_id_8", "none");
                } else {
                    bundle.putString("accessory_id_8", (String) readLocalQRcodeMap.get(""));
                }
                if (readLocalQRcodeMap.get("") == null) {
                    bundle.putString("accessory_ipc_supplier", "");
                } else {
                    bundle.putString("accessory_ipc_supplier", (String) readLocalQRcodeMap.get(""));
                }
                if (readLocalQRcodeMap.get("wifi") == null) {
                    bundle.putBoolean("accessory_wifi", false);
                } else {
                    bundle.putBoolean("accessory_wifi", (int) ((double) (Double) readLocalQRcodeMap.get("wifi")) == 1);
                }
                if (readLocalQRcodeMap.get("move") == null) {
                    bundle.putInt("accessory_ipc_move", 1);
                } else {
                    bundle.putInt("accessory_ipc_move", (int) ((double) (Double) readLocalQRcodeMap.get("move")));
                }
                if (readLocalQRcodeMap.get("monitor") == null) {
                    bundle.putInt("accessory_ipc_monitor", 1);
                } else {
                    bundle.putInt("accessory_ipc_monitor", (int) ((double) (Double) readLocalQRcodeMap.get("monitor")));
                }
                if (readLocalQRcodeMap.get("talk") == null) {
                    bundle.putInt("accessory_ipc_talk", 1);
                } else {
                    bundle.putInt("accessory_ipc_talk", (int) ((double) (Double) readLocalQRcodeMap.get("talk")));
                }
                Log.i("123", "" + readLocalQRcodeMap.get("move") + " | ipc_monitor = " + readLocalQRcodeMap.get("monitor") + "" + readLocalQRcodeMap.get("talk"));
                if (readLocalQRcodeMap.containsKey("wave")) {
                    bundle.putInt("accessory_ipc_wave", (int) ((double) (Double) readLocalQRcodeMap.get("wave")));
                } else {
                    bundle.putInt("accessory_ipc_wave", 0);
                }
            }
            Log.i("123", "scan.bundle = " + bundle.keySet());

            // The edit screen is opened on the UI thread with the collected Bundle.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mainActivity.pushViewController(EditAccessoryActivity.class, bundle, true);
                }
            });
        } else if (event.name.equals("EVENT_REFRESH_MANAGE_FRAGMENT")) {

            // resetData rebuilds the list views, so the rebuild is posted to the UI thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    resetData();
                }
            });
        } else if (event.name.equals("EVENT_ON_PAGE_SELECTED")) {
            int position = mainActivity.viewPager.getCurrentItem();
            // Assumes the fragment manager's list is in the same order as the pager positions. The
            // tutorial shows only after the first-page tutorial has been seen and the
            // add-accessory one has not.
            if (getActivity().getSupportFragmentManager().getFragments().get(position) instanceof ManageFragment
                    && AppStorage.getFlag(AppConstants.FLAG_FIRST_PAGE_TUTORIAL) == true
                    && AppStorage.getFlag(AppConstants.FLAG_ADD_ACCESSORY_TUTORIAL) == false) {
                int[] location = new int[2];

                dbf.nextBut.getLocationInWindow(location);
                int offset = 0;
                // The tip's vertical position is the next button's y position in the window, plus
                // an offset. Example at density 2 with the button at y 300: single mode gives 300
                // - 180 = 120, otherwise 300 + 60 = 360.
                if (isSingle) {
                    offset -= DeviceUtils.dpToPx(getActivity(), 90);
                } else {
                    offset += DeviceUtils.dpToPx(getActivity(), 30);
                }

                new TipsAlert(getActivity()).showTips(location[1] + offset, LocaleStrings.translate("Tutorial:add accessory"));
                // The flag is set right after showing, so the tutorial appears at most once.
                AppStorage.setFlag(AppConstants.FLAG_ADD_ACCESSORY_TUTORIAL, true);

            }
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        // Request 1002 decodes the chosen image into a bitmap and re-encodes it as PNG (lossless,
        // so the 100 quality setting has no effect). The bytes are uploaded with the bitmap's
        // width and height. An image that fails to decode, or an IOException, ends the handling
        // quietly.
        if (requestCode == 1002) {
            try {
                Uri uri = intent.getData();
                InputStream in = mainActivity.getContentResolver().openInputStream(uri);
                Bitmap bm = BitmapFactory.decodeStream(in);
                in.close();
                if (bm == null) {
                    return;
                }
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
                byte[] pngData = baos.toByteArray();
                ImageUploader imageUploader = new ImageUploader();
                imageUploader.upload(pngData, bm.getWidth(), bm.getHeight());
            } catch (IOException e) {
                return;
            }
        } else if (requestCode == AppConstants.REQUEST_PICK_IMAGE) {
            // The album QR path first resolves the picked URI to a file path. A modal progress
            // dialog then stays up while a worker thread decodes the image.
            if (intent == null) {
                return;
            }

            Uri uri = intent.getData();

            photo_path = UriPathResolver.resolve(mainActivity, uri);
            final ProgressDialog mProgress = new ProgressDialog(mainActivity);

            mProgress.setMessage(LocaleStrings.translate("Processing……"));
            // The progress dialog cannot be cancelled, so the user cannot act before the worker
            // posts its result.
            mProgress.setCancelable(false);// 设置是否可以通过点击Back键取消
            mProgress.show();

            // Decoding runs off the UI thread. The outcome is posted to mHandler as either
            // MSG_SCAN_RESULT with the decoded text or MSG_ILLEGAL_QR, so dialogs and screen
            // changes happen on the handler's thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ImageQrScanner imageScanner = new ImageQrScanner(mainActivity);
                    Result result = imageScanner.scan(photo_path);

                    if (result != null) {
                        // 数据返回
                        Message m = mHandler.obtainMessage();

                        m.what = AppConstants.MSG_SCAN_RESULT;
                        m.obj = result.getText();
                        mHandler.sendMessage(m);
                        mProgress.dismiss();
                    } else {
                        Message m = mHandler.obtainMessage();


                        m.what = AppConstants.MSG_ILLEGAL_QR;

                        mHandler.sendMessage(m);
                        mProgress.dismiss();
                    }

                }
            }).start();
        }
    }


}
