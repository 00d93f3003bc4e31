/*
 * Lists the stored security accessories and lets the user edit or delete one. resetData builds the
 * rows from the "security_accessory" entry of DataStore. Each accessory row keeps its position in
 * that stored list under "index", and deleteAccessory and modifyAccessory read that index back
 * from the tapped row after reloading storage. A confirmed delete clears camera links to the
 * accessory, saves, sends a host command with the short id, then rebuilds this list and posts a
 * refresh event.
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
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

import com.dinsafe.magictrlair.matigard.R;
import com.google.common.collect.Maps;

import de.greenrobot.event.EventBus;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Map;

public class ListSecurityActivity
  extends ListAccessoryActivity
{
  @Override
  public void deleteAccessory(int position)
  {
    if (this.datas == null) {
      return;
    }
    // Only accessory rows carry "index"; spacer and separator rows return here, so tapping them
    // does nothing.
    Map<String, Object> item = this.datas.get(position);
    if (item.get("index") == null) {
      return;
    }
    // This is the position in the stored accessory list, not the row position, and it is final so
    // the dialog callback can use it.
    final int index = ((Integer)item.get("index")).intValue();
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(LocaleStrings.translate("Send commands"));
    builder.setNegativeButton(LocaleStrings.translate("No"), null);
    builder.setPositiveButton(LocaleStrings.translate("Yes"), new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        AppStorage storage = new AppStorage(ListSecurityActivity.this);
        // Storage is loaded again when the user confirms, so the index must still match the stored
        // list at that moment.
        Map<String, Object> data = DataStore.load(storage);
        ArrayList accessoryList = (ArrayList)data.get("security_accessory");
        String dinId = (String)((Map)accessoryList.get(index)).get("accessory_din_id");
        // Characters 1 to 10 of the id, ten in all, form the short id for the host command, so an
        // 11-character id keeps everything but its first character; an id shorter than 11
        // characters makes substring throw.
        String shortId = dinId.substring(1, 11);
        try
        {
          // Unlink cameras that point at the removed accessory
          ArrayList cameraList = (ArrayList)data.get("camera_accessory");
          // A missing camera list throws here and lands in the catch, so the delete still goes
          // ahead without camera changes.
          for (int i = 0; i < cameraList.size(); i++)
          {
            Map camera = (Map)cameraList.get(i);
            if (dinId.equals(camera.get("accessory_link_din_id")))
            {
              camera.put("accessory_link_din_id", "");
              cameraList.set(i, camera);
            }
          }
          data.put("camera_accessory", cameraList);
        }
        catch (Exception e)
        {
          Log.i("123", "ipcAccessoryList is null.");
        }
        // The entry is removed only after its id has been read, and the camera edits are saved by
        // the same save call below.
        accessoryList.remove(index);
        data.put("security_accessory", accessoryList);
        DataStore.save(storage, data);
        String command = "AINFO=2,0," + shortId;
        new CommandSender().setContext(ListSecurityActivity.this).setCommand(command).setSilent(true).setTitle(LocaleStrings.translate("CMD Delete Security Accessory")).send();
        // resetData reloads from storage, so it must run after the save for the deleted accessory
        // to disappear.
        ListSecurityActivity.this.runOnUiThread(new Runnable()
        {
          @Override
          public void run()
          {
            ListSecurityActivity.this.resetData();
          }
        });
        // Posts the refresh event on the default bus so its subscribers reload after the stored
        // list has changed.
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
    if (item.get("index") != null)
    {
      int index = ((Integer)item.get("index")).intValue();
      // The accessory is looked up by its stored-list index in freshly loaded data.
      Map accessory = (Map)((ArrayList)DataStore.load(new AppStorage(this)).get("security_accessory")).get(index);
      String dinId = (String)accessory.get("accessory_din_id");
      // Characters 1 and 2 of the DIN id go through DataStore.getTypeName and are passed on as
      // "accessory_s_type".
      String sType = DataStore.getTypeName(dinId.substring(1, 3));
      Bundle bundle = new Bundle();
      bundle.putBoolean("new_accessory", false);
      bundle.putString("accessory_id", (String)accessory.get("accessory_id"));
      bundle.putString("accessory_din_id", dinId);
      bundle.putString("accessory_name", (String)accessory.get("accessory_name"));
      bundle.putInt("accessory_type", AppConstants.AccessoryType.SECURITY.ordinal());
      try
      {
        // A non-string stored value makes this cast throw; the fallback formats it with no
        // decimals, so a stored 3.0 becomes "3".
        bundle.putString("accessory_mode_index", (String)accessory.get("accessory_mode_index"));
      }
      catch (Exception e)
      {
        // The mode index may be stored as a number instead of a string
        bundle.putString("accessory_mode_index", "" + Integer.parseInt(new DecimalFormat("0").format(accessory.get("accessory_mode_index"))));
      }
      // The delay flag is optional and passed only when stored, while the reminder flag below must
      // be present as a Boolean or unboxing fails.
      if (accessory.containsKey("accessory_delay")) {
        bundle.putBoolean("accessory_delay", ((Boolean)accessory.get("accessory_delay")).booleanValue());
      }
      // The stored "accessory_remind" flag is handed over under the key "accessory_on".
      bundle.putBoolean("accessory_on", ((Boolean)accessory.get("accessory_remind")).booleanValue());
      bundle.putInt("index", index);
      bundle.putString("accessory_s_type", sType);
      pushViewController(EditAccessoryActivity.class, bundle, true);
    }
  }
  
  @Override
  public void resetData()
  {
    super.resetData();
    int i = 0;
    this.dbf.singleBut.setText(LocaleStrings.translate("Accessory Security"));
    ArrayList accessoryList = (ArrayList)DataStore.load(new AppStorage(this)).get("security_accessory");
    // A null or empty list shows one centred "No Data" row instead.
    if ((accessoryList != null) && (accessoryList.size() > 0))
    {
      // These separator and spacer maps hold only a layout id, so the same instances are added
      // several times.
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
        // The last accessory gets a full-width underline and the others an indented one; with two
        // accessories the rows are spacer, underline, cell 0, indented line, cell 1, underline,
        // spacer, so rows 2 and 4 hold indices 0 and 1.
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
    // Called after every row is added so the list layout matches the new row count.
    resetListViewLayout();
  }
}
