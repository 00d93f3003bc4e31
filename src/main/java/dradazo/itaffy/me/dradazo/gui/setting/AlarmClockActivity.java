package dradazo.itaffy.me.dradazo.gui.setting;

import dradazo.itaffy.me.dradazo.gui.BaseListActivity;

public class AlarmClockActivity extends BaseListActivity {
}
