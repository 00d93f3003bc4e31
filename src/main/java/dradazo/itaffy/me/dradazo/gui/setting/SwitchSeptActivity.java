/*
 * Lists the follow options for a switch accessory and either sends a cancel command at once or
 * opens SwitchSendActivity for the chosen option. resetData loads the stored security accessories
 * and groups them by a two-character type code taken from their DIN ID, merging a few codes into
 * others. It then builds fixed option rows followed by one titled section per group. Every
 * selectable row carries a followkey. onItemClick sends the ",1" command in place and passes every
 * other option to SwitchSendActivity as extras, together with dinID, switchname, the title and any
 * sensor ID and name.
 */
package dradazo.itaffy.me.dradazo.gui.setting;

import dradazo.itaffy.me.dradazo.gui.BaseListActivity;
import dradazo.itaffy.me.dradazo.util.AppStorage;
import dradazo.itaffy.me.dradazo.util.CommandSender;
import dradazo.itaffy.me.dradazo.util.DataStore;
import dradazo.itaffy.me.dradazo.util.LocaleStrings;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.dinsafe.magictrlair.matigard.R;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public class SwitchSeptActivity extends BaseListActivity {

	/**
	 * Row-map key and extra name for the follow key; SwitchSendActivity reads the same "followkey"
	 * extra.
	 */
	public static final String FOLLOWKEY = "followkey";

	/**
	 * Accessory maps grouped by their normalized type code.
	 */
	private HashMap<String, ArrayList> sensorMap;
	private Bundle bundle;
	private ArrayList<Map<String, Object>> accessorySecurityList;
	private String switchname;
	private String dinID;
	private String id;

	@Override
	public void resetData() {
		bundle = getIntent().getExtras();
		// dinID here is the switch's own DIN ID, later sliced into the command and passed on.
		id = bundle.getString("accessory_id");
		dinID = bundle.getString("accessory_din_id");
		switchname = bundle.getString("switchname");
		
		AppStorage store = new AppStorage(this);
		HashMap<String, Object> settings = DataStore.load(store);
		// The list stored under "security_accessory"; when it is null or empty, sensorMap stays
		// empty and only the fixed rows appear.
		accessorySecurityList = (ArrayList<Map<String, Object>>) settings.get("security_accessory");
		sensorMap = new HashMap<String, ArrayList>();
		if (accessorySecurityList != null && accessorySecurityList.size() > 0) {
			int allSize = accessorySecurityList.size();
			Log.i("123", "accessorySecurityList.size = " + allSize);
			for (int q = 0; q < allSize; q++) {
				Map<String, Object> accessory = accessorySecurityList.get(q);
				String dinID = (String) accessory.get("accessory_din_id");
				Log.i("123", "dinID = " + dinID);
				// Characters 1 and 2 of the DIN ID form the type code. The branches below fold
				// several codes together, e.g. "50" and "19" both become "0B", so those
				// accessories share one section and the ",4,8" key.
				String sType = dinID.substring(1, 3);
				Log.i("123", "sType = " + sType);
				if (sType.equals("50")) {
					sType = "0B";
				} else if (sType.equals("19")) {
					sType = "0B";
				} else if (sType.equals("5C")) {
					sType = "09";
				} else if (sType.equals("CC")) {
					sType = "06";
				} else if (sType.equals("5F")) {
					sType = "0E";
				}
				// Appends to an existing group, or starts a new list for the first accessory of
				// that type.
				if (sensorMap.get(sType) != null) {
					sensorMap.get(sType).add(accessory);
				} else {
					ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
					list.add(accessory);
					sensorMap.put(sType, list);
				}
			}
		}

		// Rows are built only once; later calls only refresh the layout.
		if (datas == null) {
			datas = Lists.newArrayList();
			Map<String, Object> under_line = Maps.newHashMap();
			under_line.put("view", R.layout.under_line);

			Map<String, Object> under_line_16 = Maps.newHashMap();
			under_line_16.put("view", R.layout.left_margin_under_line);

			Map<String, Object> txv = Maps.newHashMap();
			txv.put("view", R.layout.textview3_cell);

			txv.put("text", LocaleStrings.translate("Follow Schema Desscription1"));
			datas.add(txv);
			datas.add(under_line);

			Map<String, Object> cancelFollow = Maps.newHashMap();
			cancelFollow.put("text", LocaleStrings.translate("Cancel Follow"));
			cancelFollow.put("view", R.layout.arrow_cell);
			cancelFollow.put("action", "onItemClick");
			// ",1" is handled directly in onItemClick without opening another screen.
			cancelFollow.put(FOLLOWKEY, ",1");
			cancelFollow.put("KEY_FOLLOW_TITLE", LocaleStrings.translate("Follow Schema Desscription : Cancel Follow"));
			datas.add(cancelFollow);
			datas.add(under_line_16);

			Map<String, Object> alarmData = Maps.newHashMap();
			alarmData.put("text", LocaleStrings.translate("Follow Alarm"));
			alarmData.put("view", R.layout.arrow_cell);
			alarmData.put("action", "onItemClick");
			alarmData.put(FOLLOWKEY, ",2");
			alarmData.put("KEY_FOLLOW_TITLE", LocaleStrings.translate("Follow Schema Desscription : Follow Alarm"));
			datas.add(alarmData);
			datas.add(under_line_16);

			Map<String, Object> losePowerMap = Maps.newHashMap();
			losePowerMap.put("text", LocaleStrings.translate("Lose Power"));
			losePowerMap.put("view", R.layout.arrow_cell);
			losePowerMap.put("action", "onItemClick");
			// Keys ",4,1" to ",4,5" end in digits below 6, so SwitchSendActivity sends them
			// without a sensor ID.
			losePowerMap.put(FOLLOWKEY, ",4,1");
			losePowerMap.put("KEY_FOLLOW_TITLE", LocaleStrings.translate("Follow Schema Desscription : Lose Power"));
			datas.add(losePowerMap);
			datas.add(under_line_16);

			Map<String, Object> powerRecovery = Maps.newHashMap();
			powerRecovery.put("text", LocaleStrings.translate("Power Recovery"));
			powerRecovery.put("view", R.layout.arrow_cell);
			powerRecovery.put("action", "onItemClick");
			powerRecovery.put(FOLLOWKEY, ",4,2");
			powerRecovery.put("KEY_FOLLOW_TITLE", LocaleStrings.translate("Follow Schema Desscription : Power Recovery"));

			datas.add(powerRecovery);
			datas.add(under_line_16);

			Map<String, Object> lowTemp = Maps.newHashMap();
			lowTemp.put("text", LocaleStrings.translate("Low Temperature"));
			lowTemp.put("view", R.layout.arrow_cell);
			lowTemp.put("action", "onItemClick");
			lowTemp.put(FOLLOWKEY, ",4,3");
			lowTemp.put("KEY_FOLLOW_TITLE", LocaleStrings.translate("Follow Schema Desscription : Low Temperature"));
			datas.add(lowTemp);
			datas.add(under_line_16);

			Map<String, Object> highTemp = Maps.newHashMap();
			highTemp.put("text", LocaleStrings.translate("High Temperature"));
			highTemp.put("view", R.layout.arrow_cell);
			highTemp.put("action", "onItemClick");
			highTemp.put(FOLLOWKEY, ",4,4");
			highTemp.put("KEY_FOLLOW_TITLE", LocaleStrings.translate("Follow Schema Desscription : High Temperature"));
			datas.add(highTemp);
			datas.add(under_line_16);

			Map<String, Object> tempRecovery = Maps.newHashMap();
			tempRecovery.put("text", LocaleStrings.translate("Temperature Recovery"));
			tempRecovery.put("view", R.layout.arrow_cell);
			tempRecovery.put("action", "onItemClick");
			tempRecovery.put(FOLLOWKEY, ",4,5");
			tempRecovery.put("KEY_FOLLOW_TITLE", LocaleStrings.translate("Follow Schema Desscription : Temperature Recovery"));
			datas.add(tempRecovery);
			// The last fixed option ends with a full-width divider before the sensor sections.
			datas.add(under_line);

			// Sections follow HashMap iteration order, which is not the order in which the
			// accessories were found.
			Iterator<Entry<String, ArrayList>> iterator = sensorMap.entrySet().iterator();
			while (iterator.hasNext()) {
				Entry<String, ArrayList> next = iterator.next();
				String sType = next.getKey();
				ArrayList<Map<String, Object>> entry = next.getValue();

				Map<String, Object> typeTitle = Maps.newHashMap();
				typeTitle.put("view", R.layout.textview_cell);
				typeTitle.put("text", DataStore.getTypeName(sType));

				datas.add(typeTitle);
				datas.add(under_line);
				for (int i = 0; i < entry.size(); i++) {
					Map<String, Object> map = entry.get(i);

					Map<String, Object> sensorData = Maps.newHashMap();

					sensorData.put("text", map.get("accessory_name"));
					sensorData.put("view", R.layout.arrow_cell);
					sensorData.put("action", "onItemClick");
					sensorData.put("accessory_din_id", map.get("accessory_din_id"));
					// Position within the row's own group, not within datas.
					sensorData.put("index", i);
					String followTile = getFollowTitleBySType(sType);
					sensorData.put("KEY_FOLLOW_TITLE", followTile);

					// Type "0E" gets the water-level key ",4,6", "0B" gets the door key ",4,8",
					// and all other types get ",4,10"; SwitchSendActivity adds state rows only for
					// the first two.
					if (sType.equals("0E")) {
						sensorData.put(FOLLOWKEY, ",4,6");
					} else if (sType.equals("0B")) {
						sensorData.put(FOLLOWKEY, ",4,8");
					} else {
						sensorData.put(FOLLOWKEY, ",4,10");
					}

					datas.add(sensorData);
					// Inner rows get the indented divider; the last row of each group gets a
					// full-width one.
					if (i == entry.size() - 1) {
						datas.add(under_line);
					} else {
						datas.add(under_line_16);
					}
				}

			}
		}

		resetListViewLayout();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		super.onItemClick(parent, view, position, id);

		Bundle bundle = new Bundle();
		Map<String, Object> selectValue = datas.get(position);
		// Title, divider and description rows have no followkey, so tapping them does nothing.
		String key = (String) selectValue.get("followkey");
		if (key != null) {
			if (",1".equals(key)) {
				String controlCode = ",1,0,2";
				String modeCode = ",0000";
				String sendKey = ",1";
				// With controlCode ",1,0,2", mode ",0000" and key ",1", the command is "AISW="
				// plus dinID characters 1 to 10 followed by ",1,0,2,0000,1".
				String cmd = "AISW=" + dinID.substring(1, 11) + controlCode + modeCode + sendKey;
				Log.i("123", "cmd = " + cmd);
				if (cmd != null) {
					CommandSender sender = new CommandSender().setContext(SwitchSeptActivity.this).setCommand(cmd)
							.setTitle(LocaleStrings.translate("CMD Set SMS Forward")).setConfirm(true);
					sender.send();
				}
				// Leaves this screen right after sending the cancel command.
				onPrePageEvent();
			} else {
				bundle.putString(FOLLOWKEY, key);
				// Only sensor rows carry accessory_din_id. SwitchSendActivity uses it for the
				// sensor title and, for keys ending in 6 to 9, appends it to the command.
				if (selectValue.get("accessory_din_id") != null) {
					bundle.putString("sensorDinID", (String) selectValue.get("accessory_din_id"));
					bundle.putString("sensorName", (String) selectValue.get("text"));
				}
				bundle.putString("dinID", dinID);
				if (switchname != null) {
					bundle.putString("switchname", switchname);
				}
				bundle.putString("KEY_FOLLOW_TITLE", (String) selectValue.get("KEY_FOLLOW_TITLE"));
				// The extra names match the ones SwitchSendActivity reads in its resetData.
				pushViewController(SwitchSendActivity.class, bundle, true);
			}
		}
	}

	public String getFollowTitleBySType(String sType) {
		// The map is rebuilt on every call; it returns the stored value for a listed code and null
		// for any code not listed.
		HashMap<String, String> followMap = new HashMap<String, String>();
		followMap.put("13", "");
		followMap.put("14", "");
		followMap.put("15", "");
		followMap.put("17", "");
		followMap.put("19", "");
		followMap.put("1B", "");
		followMap.put("1F", "");
		followMap.put("0B", "");
		followMap.put("09", "");
		followMap.put("0A", "");
		followMap.put("05", "");
		followMap.put("02", "");
		followMap.put("08", "");
		followMap.put("01", "");
		followMap.put("04", "");
		followMap.put("07", "");
		followMap.put("30", "");
		followMap.put("0D", "");
		followMap.put("0E", "");
		followMap.put("5F", "");
		followMap.put("50", "");
		followMap.put("5C", "");
		followMap.put("06", "");
		followMap.put("CC", "");
		followMap.put("31", "");
		followMap.put("32", "");
		followMap.put("33", "");

		return followMap.get(sType);
	}

}
