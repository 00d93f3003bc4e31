/*
 * Lists the stored sirens and lets the user edit or delete one. resetData builds the rows from the
 * "siren_accessory" entry of DataStore, and each siren row stores its position in that list under
 * "index". deleteAccessory and modifyAccessory read that index back after reloading storage. A
 * confirmed delete removes the entry, saves, sends a host command with the short id, then rebuilds
 * the list and posts a refresh event.
 */
package dradazo.itaffy.me.dradazo.gui.accessory;

import dradazo.itaffy.me.dradazo.event.BusEvent;
import dradazo.itaffy.me.dradazo.util.AppConstants;
import dradazo.itaffy.me.dradazo.util.AppStorage;
import dradazo.itaffy.me.dradazo.util.CommandSender;
import dradazo.itaffy.me.dradazo.util.DataStore;
import dradazo.itaffy.me.dradazo.util.LocaleStrings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import com.dinsafe.magictrlair.matigard.R;
import com.google.common.collect.Maps;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Map;

public class ListSirenActivity
  extends ListAccessoryActivity
{
  @Override
  public void deleteAccessory(int position)
  {
    if (this.datas == null) {
      return;
    }
    Map<String, Object> item = this.datas.get(position);
    // Spacer and separator rows carry no index, so taps on them are ignored.
    if (item.get("index") == null) {
      return;
    }
    final int index = ((Integer)item.get("index")).intValue();
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(LocaleStrings.translate("Send commands"));
    builder.setNegativeButton(LocaleStrings.translate("No"), null);
    builder.setPositiveButton(LocaleStrings.translate("Yes"), new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        AppStorage storage = new AppStorage(ListSirenActivity.this);
        Map<String, Object> data = DataStore.load(storage);
        ArrayList accessoryList = (ArrayList)data.get("siren_accessory");
        // Characters 1 to 10 of the stored id form the short id, read before the entry is removed;
        // an id shorter than 11 characters makes substring throw.
        String shortId = ((String)((Map)accessoryList.get(index)).get("accessory_din_id")).substring(1, 11);
        accessoryList.remove(index);
        data.put("siren_accessory", accessoryList);
        // Unlike the security list, no camera links are touched before saving.
        DataStore.save(storage, data);
        String command = "AINFO=2,4," + shortId;
        new CommandSender().setContext(ListSirenActivity.this).setCommand(command).setSilent(true).setTitle(LocaleStrings.translate("CMD Delete Siren")).send();
        // Must follow the save, since resetData reloads the list from storage.
        ListSirenActivity.this.runOnUiThread(new Runnable()
        {
          @Override
          public void run()
          {
            ListSirenActivity.this.resetData();
          }
        });
        // Lets subscribers to this event name refresh once the stored sirens have changed.
        EventBus.getDefault().post(new BusEvent("EVENT_REFRESH_MANAGE_FRAGMENT", null));
      }
    });
    AlertDialog alert = builder.show();
    ((TextView)alert.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
  }
  
  @Override
  public void modifyAccessory(int position)
  {
    if (this.datas == null) {
      return;
    }
    Map<String, Object> item = this.datas.get(position);
    if (item.get("index") == null) {
      return;
    }
    int index = ((Integer)item.get("index")).intValue();
    // The index points into freshly loaded storage, so it is only right while the stored list has
    // not changed since resetData built the rows.
    Map accessory = (Map)((ArrayList)DataStore.load(new AppStorage(this)).get("siren_accessory")).get(index);
    Bundle bundle = new Bundle();
    bundle.putBoolean("new_accessory", false);
    bundle.putString("accessory_id", (String)accessory.get("accessory_id"));
    bundle.putString("accessory_din_id", (String)accessory.get("accessory_din_id"));
    bundle.putString("accessory_name", (String)accessory.get("accessory_name"));
    // Only id, name, type and index are passed; no mode, delay or on flag is sent for a siren.
    bundle.putInt("accessory_type", AppConstants.AccessoryType.SIREN.ordinal());
    bundle.putInt("index", index);
    pushViewController(EditAccessoryActivity.class, bundle, true);
  }
  
  @Override
  public void resetData()
  {
    super.resetData();
    int i = 0;
    this.dbf.singleBut.setText(LocaleStrings.translate("Siren"));
    ArrayList accessoryList = (ArrayList)DataStore.load(new AppStorage(this)).get("siren_accessory");
    // A null or empty list yields one centred "No Data" row.
    if ((accessoryList != null) && (accessoryList.size() > 0))
    {
      Map<String, Object> underLine = Maps.newHashMap();
      underLine.put("view", Integer.valueOf(R.layout.under_line));
      Map<String, Object> marginUnderLine = Maps.newHashMap();
      marginUnderLine.put("view", Integer.valueOf(R.layout.left_margin_under_line));
      Map<String, Object> spacer = Maps.newHashMap();
      spacer.put("view", Integer.valueOf(R.layout.textview_cell));
      this.datas.add(spacer);
      this.datas.add(underLine);
      int size = accessoryList.size();
      while (i < size)
      {
        Map accessory = (Map)accessoryList.get(i);
        Map<String, Object> cell = Maps.newHashMap();
        cell.put("text", accessory.get("accessory_name"));
        cell.put("view", Integer.valueOf(R.layout.arrow_cell));
        cell.put("index", Integer.valueOf(i));
        this.datas.add(cell);
        // The last siren is closed by a full-width underline and the others by an indented one;
        // three sirens give spacer, underline, then cell and line three times, then spacer, nine
        // rows in all.
        if (i == size - 1) {
          this.datas.add(underLine);
        } else {
          this.datas.add(marginUnderLine);
        }
        i += 1;
      }
      this.datas.add(spacer);
    }
    else
    {
      Map<String, Object> empty = Maps.newHashMap();
      empty.put("text", LocaleStrings.translate("No Data"));
      empty.put("view", Integer.valueOf(R.layout.textview_center_cell));
      this.datas.add(empty);
    }
    // Applied after all rows are added so the layout matches the new row count.
    resetListViewLayout();
  }
}
