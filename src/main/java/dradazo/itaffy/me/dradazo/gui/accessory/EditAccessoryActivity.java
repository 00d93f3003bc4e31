package dradazo.itaffy.me.dradazo.gui.accessory;

import dradazo.itaffy.me.dradazo.gui.BaseListActivity;

public class EditAccessoryActivity extends BaseListActivity {
}
