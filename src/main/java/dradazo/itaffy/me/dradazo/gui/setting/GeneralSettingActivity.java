/*
 * Edits the host's phone number and password, which DeviceUtils keeps in its own preferences and
 * CommandSender reads as the destination of every command. resetData shows them as label and edit
 * pairs. onNextPageEvent stores both, also puts the password into the settings map, tells the
 * manage page to refresh and returns to MainActivity.
 */
package dradazo.itaffy.me.dradazo.gui.setting;

import android.content.Intent;
import android.text.InputType;

import com.dinsafe.magictrlair.matigard.R;
import com.google.common.collect.Lists;

import java.util.Map;

import de.greenrobot.event.EventBus;
import dradazo.itaffy.me.dradazo.event.BusEvent;
import dradazo.itaffy.me.dradazo.gui.BaseListActivity;
import dradazo.itaffy.me.dradazo.gui.MainActivity;
import dradazo.itaffy.me.dradazo.util.AppStorage;
import dradazo.itaffy.me.dradazo.util.DataStore;
import dradazo.itaffy.me.dradazo.util.DeviceUtils;
import dradazo.itaffy.me.dradazo.util.LocaleStrings;

/**
 * The alarm host's phone number and password (6 characters for the administrator, 4 for a user).
 */
public class GeneralSettingActivity extends BaseListActivity {
    /**
     * Each edit row sits after its label: 0 phone label, 1 phone, 2 password label, 3 password.
     * Both constants must follow the add order in resetData.
     */
    private static final int PHONE_ROW = 1;
    private static final int PASSWORD_ROW = 3;

    @Override
    public void resetUI() {
        showSaveBar(LocaleStrings.translate("General Setting"));
    }

    @Override
    public void resetData() {
        datas = Lists.newArrayList();
        datas.add(row(R.layout.textview_cell, LocaleStrings.translate("Alarm Host Phone")));
        datas.add(row(R.layout.edit_cell, DeviceUtils.getUserPhone(this)));
        datas.get(PHONE_ROW).put("input_type", InputType.TYPE_CLASS_PHONE);
        datas.add(row(R.layout.textview_cell, LocaleStrings.translate("Password")));
        datas.add(row(R.layout.edit_cell, DeviceUtils.getUserPwd(this)));
        datas.get(PASSWORD_ROW).put("input_type", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        resetListViewLayout();
    }

    @Override
    public void onNextPageEvent() {
        String pwd = getEditText(PASSWORD_ROW);
        DeviceUtils.saveUser(this, getEditText(PHONE_ROW), pwd);
        AppStorage storage = new AppStorage(this);
        Map<String, Object> settingMap = DataStore.load(storage);
        settingMap.put("", pwd);
        DataStore.save(storage, settingMap);
        EventBus.getDefault().post(new BusEvent("EVENT_REFRESH_MANAGE_FRAGMENT", null));
        // FLAG_ACTIVITY_CLEAR_TOP closes the screens above a MainActivity already on the back
        // stack, and finish then removes this screen as well.
        startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
    }
}
