/*
 * Lets the user choose how a switch follows an event and then sends the matching AISW command.
 * resetData reads the extras set by the calling list screen, fills modeMap and builds the rows.
 * For keys ",4,6" and ",4,8" it also adds two checkable sensor-state rows. getView wires each
 * toggle to switchOnClick, which sets modecode from the first two characters of key, and records
 * the marker images that onItemClick uses to move the selection and replace key. The Save button
 * opens a dialog whose Yes branch joins dinID, controlCode, modecode and key into one command and
 * then leaves the screen.
 */
package dradazo.itaffy.me.dradazo.gui.setting;

import dradazo.itaffy.me.dradazo.gui.BaseListActivity;
import dradazo.itaffy.me.dradazo.util.CommandSender;
import dradazo.itaffy.me.dradazo.util.DataStore;
import dradazo.itaffy.me.dradazo.util.DeviceUtils;
import dradazo.itaffy.me.dradazo.util.LocaleStrings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dinsafe.magictrlair.matigard.R;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.Map;

public class SwitchSendActivity extends BaseListActivity {
	private Bundle bundle;
	private String key;
	private String sensorDinID;
	private String sensorName;
	private String followTitle;
	/**
	 * Row-map key holding the follow key that a checkable row assigns to key when it is selected.
	 */
	private static final String CHECKKEY = "checkkey";
	private String switchname;
	private String modecode;
	/**
	 * Fixed segment placed right after the ten dinID characters in every command built here.
	 */
	private String controlCode = ",1,0,2";
	private String dinID;
	/**
	 * Maps the first two characters of key to the mode segment; the "no" entry is the mode used
	 * while the toggle is off.
	 */
	private HashMap<String, String> modeMap = new HashMap<String, String>();

	/**
	 * Position of the row whose marker image is shown; -1 means no row has been chosen yet.
	 */
	private int tag = -1;
	/**
	 * Marker images by row position as a string, filled by getView and read by onItemClick.
	 */
	private HashMap<String, ImageView> imageViewMap = new HashMap<String, ImageView>();

	@Override
	public void resetData() {
		super.resetData();

		modeMap.put("no", ",0000");
		modeMap.put(",1", ",0000");
		modeMap.put(",2", ",0001");
		modeMap.put(",4", ",1000");

		bundle = getIntent().getExtras();
		if (bundle != null) {
			key = bundle.getString("followkey");
			Log.i("123", "key = " + key);
			dinID = bundle.getString("dinID");
			Log.i("123", "dinID = " + dinID);
			sensorDinID = bundle.getString("sensorDinID");
			Log.i("123", "sensorDinID = " + sensorDinID);
			switchname = bundle.getString("switchname");
			// Only overwrites sensorName when the extra is present.
			if (bundle.getString("sensorName") != null) {
				sensorName = bundle.getString("sensorName");
			}
			followTitle = bundle.getString("KEY_FOLLOW_TITLE");

		}

		// Starts as ",0000", so saving without touching the toggle sends the off mode.
		modecode = modeMap.get("no");

		// Rows are built only once; later calls keep the existing list and only refresh the
		// layout.
		if (datas == null) {
			datas = Lists.newArrayList();
			// One separator map is shared by every divider row.
			Map<String, Object> under_line = Maps.newHashMap();
			under_line.put("view", R.layout.under_line);

			Map<String, Object> typeTitle = Maps.newHashMap();
			typeTitle.put("view", R.layout.textview_cell);
			typeTitle.put("text", followTitle);
			datas.add(typeTitle);
			datas.add(under_line);

			Map<String, Object> switchData1 = Maps.newHashMap();
			switchData1.put("text", switchname);
			switchData1.put("view", R.layout.switch_cell);
			datas.add(switchData1);
			datas.add(under_line);

			// Keys ",4,6" and ",4,8" come from sensor rows on the previous screen. Each adds a
			// title built from the sensor type (characters 1 and 2 of its DIN ID) and the sensor
			// name, then two selectable states whose CHECKKEY values replace key when tapped.
			if (key.equals(",4,6")) {
				Map<String, Object> typeTitle2 = Maps.newHashMap();
				typeTitle2.put("view", R.layout.textview_cell);
				String typeName = DataStore.getTypeName(sensorDinID.substring(1, 3));
				String title = typeName + " : " + sensorName;
				typeTitle2.put("text", title);
				datas.add(typeTitle2);
				datas.add(under_line);

				Map<String, Object> switchData2 = Maps.newHashMap();
				switchData2.put("text", LocaleStrings.translate("Low Water Level"));
				switchData2.put("view", R.layout.switch_chk_cell);
				switchData2.put(CHECKKEY, ",4,6");
				datas.add(switchData2);
				datas.add(under_line);

				Map<String, Object> switchData3 = Maps.newHashMap();
				switchData3.put("text", LocaleStrings.translate("Normal Water Level"));
				switchData3.put("view", R.layout.switch_chk_cell);
				switchData3.put(CHECKKEY, ",4,7");
				datas.add(switchData3);
				datas.add(under_line);
			} else if (key.equals(",4,8")) {
				Map<String, Object> typeTitle3 = Maps.newHashMap();
				typeTitle3.put("view", R.layout.textview_cell);
				String typeName = DataStore.getTypeName(sensorDinID.substring(1, 3));
				String title = typeName + " : " + sensorName;
				typeTitle3.put("text", title);
				datas.add(typeTitle3);
				datas.add(under_line);

				Map<String, Object> switchData4 = Maps.newHashMap();
				switchData4.put("text", LocaleStrings.translate("Door Open"));
				switchData4.put("view", R.layout.switch_chk_cell);
				switchData4.put(CHECKKEY, ",4,8");
				datas.add(switchData4);
				datas.add(under_line);

				Map<String, Object> switchData5 = Maps.newHashMap();
				switchData5.put("text", LocaleStrings.translate("Door Close"));
				switchData5.put("view", R.layout.switch_chk_cell);
				switchData5.put(CHECKKEY, ",4,9");
				datas.add(switchData5);
				datas.add(under_line);
			}

		}

		resetListViewLayout();

	}

	@Override
	public void resetUI() {
		int w = 0;
		dbf.nextBut.setVisibility(View.VISIBLE);

		dbf.nextBut.setText(LocaleStrings.translate("Save"));
		w = DeviceUtils.dpToPx(SwitchSendActivity.this, 10.0F);
		dbf.nextBut.setPadding(0, 0, w, 0);

	}

	@Override
	public void onNextPageEvent() {
		Log.i("123", "onNextPageEvent");

		AlertDialog.Builder builder = new AlertDialog.Builder(SwitchSendActivity.this);
		builder.setMessage(LocaleStrings.translate("Send commands"));
		builder.setPositiveButton(LocaleStrings.translate("Yes"), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				String cmd = null;
				// Only the last character of key is parsed. ",2" gives 2, so no sensor ID is sent,
				// while ",4,6" gives 6, so sensorDinID without its first character is appended.
				String s = key.substring(key.length() - 1);
				int keySize = Integer.valueOf(s);
				if (keySize < 6) {
					// Example: with the toggle on and key ",2", the command is "AISW=" plus dinID
					// characters 1 to 10, then ",1,0,2,0001,2".
					cmd = "AISW=" + dinID.substring(1, 11) + controlCode + modecode + key;
					Log.i("123", "cmd = " + cmd);
				} else {
					cmd = "AISW=" + dinID.substring(1, 11) + controlCode + modecode + key + "," + sensorDinID.substring(1);
					Log.i("123", "cmd = " + cmd);
				}

				if (cmd != null) {
					CommandSender sender = new CommandSender().setContext(SwitchSendActivity.this).setCommand(cmd)
							.setTitle(LocaleStrings.translate("CMD Set SMS Forward")).setConfirm(true);
					sender.send();
					// Runs after send, so the screen closes once the command has been handed to
					// CommandSender.
					onPrePageEvent();
				}
			}
		});
		builder.setNegativeButton(LocaleStrings.translate("No"), null);
		AlertDialog dlg = builder.show();
		TextView messageText = (TextView) dlg.findViewById(android.R.id.message);
		messageText.setGravity(Gravity.CENTER);
	}

	@Override
	public View getView(int position) {
		View v = super.getView(position);
		try {
			ToggleButton mBtn = (ToggleButton) v.findViewById(R.id.cellSwitch);
			if (mBtn != null) {
				// The position is stored on the button so the listener can tell which row was
				// toggled.
				mBtn.setTag(position);
				mBtn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						int tagPosition = Integer.parseInt(v.getTag().toString());
						switchOnClick(v, tagPosition);
					}
				});
				// Any value other than Boolean.TRUE under "switch_on", including a missing one,
				// shows the button unchecked.
				mBtn.setChecked(Boolean.TRUE.equals(datas.get(position).get("switch_on")));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// Only rows whose layout has cellImage reach the map, because a missing view throws before
		// put. The first such row rendered shows the marker and becomes the selection; a later
		// rendering shows it on the selected row.
		try {
			ImageView iv = (ImageView) v.findViewById(R.id.cellImage);
			if (tag == -1 || tag == position) {
				iv.setVisibility(View.VISIBLE);
				tag = position;
			} else {
				iv.setVisibility(View.GONE);
			}
			imageViewMap.put(String.valueOf(position), iv);

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return v;
	}

	@Override
	public void switchOnClick(View v, int position) {
		super.switchOnClick(v, position);
		if (((ToggleButton) v).isChecked()) {
			// Example: key ",4,8" gives prefix ",4" and mode ",1000"; ",2" gives ",0001"; ",1"
			// gives ",0000".
			String keyPrefix = key.substring(0, 2);
			modecode = modeMap.get(keyPrefix);
			Log.i("123", "isChecked position = " + position + "modecode = " + modecode);

		} else {
			modecode = modeMap.get("no");
			Log.i("123", "noChecked position = " + position + "modecode = " + modecode);
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		super.onItemClick(parent, view, position, id);
		Log.i("123", "onItemClick position = " + position);

		ImageView imageView = imageViewMap.get(String.valueOf(position));
		// Taps on rows with no recorded marker change nothing.
		if (imageViewMap.size() != 0 & imageView != null) {

			// Hides the marker of the previous selection before showing the tapped one, so only
			// one stays visible.
			if (tag != -1) {
				ImageView zoneImage = imageViewMap.get(String.valueOf(tag));
				zoneImage.setVisibility(View.GONE);
			}
			tag = position;
			imageView.setVisibility(View.VISIBLE);
			// The tapped row's CHECKKEY replaces key and changes the command suffix; modecode is
			// recomputed only by switchOnClick.
			key = (String) datas.get(position).get(CHECKKEY);
			Log.i("123", "onclick key = " + key);
		}
	}

}
