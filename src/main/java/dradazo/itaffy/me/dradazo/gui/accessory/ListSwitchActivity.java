/*
 * Lists the stored smart switches, each row with its own on and off buttons, and lets the user
 * edit or delete one. resetData builds rows from the "switch_accessory" entry of DataStore,
 * keeping each switch's list position under "index". getView inflates each row, puts its buttons
 * behind a confirmation dialog and records them in btnMap by row position. A confirmed press sends
 * a switch command built from the short id and updates that row's button pair through btnMap.
 * Deletion depends on the password length from DeviceUtils.
 */
package dradazo.itaffy.me.dradazo.gui.accessory;

import dradazo.itaffy.me.dradazo.event.BusEvent;
import dradazo.itaffy.me.dradazo.util.AppConstants;
import dradazo.itaffy.me.dradazo.util.AppStorage;
import dradazo.itaffy.me.dradazo.util.CommandSender;
import dradazo.itaffy.me.dradazo.util.DataStore;
import dradazo.itaffy.me.dradazo.util.DeviceUtils;
import dradazo.itaffy.me.dradazo.util.LocaleStrings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dinsafe.magictrlair.matigard.R;
import com.google.common.collect.Maps;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ListSwitchActivity
  extends ListAccessoryActivity
{
  /**
   * Buttons keyed by row position plus "on" or "off", so row 2 gives "2on" and "2off". getView
   * fills it and the click handlers read the partner button from it, and each new getView call for
   * a position overwrites that position's entries.
   */
  private final HashMap<String, Button> btnMap = new HashMap();
  
  /**
   * Sends the off command for the switch behind the row at position, then highlights this button
   * and resets the row's on button; it is reached only through the confirmation dialog set up in
   * getView.
   */
  public void buttonOffOnClick(View view, int position)
  {
    Button button = (Button)view;
    Map<String, Object> item = this.datas.get(position);
    if (item.get("index") != null)
    {
      int index = ((Integer)item.get("index")).intValue();
      // Storage is reloaded to find the switch by its stored index, and characters 1 to 10 of its
      // id, ten in all, become the short id, so the id needs at least 11 characters.
      String shortId = ((String)((Map)((ArrayList)DataStore.load(new AppStorage(this)).get("switch_accessory")).get(index)).get("accessory_din_id")).substring(1, 11);
      String title = LocaleStrings.translate("CMD Set Switch OFF");
      // Differs from the command in buttonOnOnClick only in its last field.
      String command = "AISW=" + shortId + ",0,*10";
      new CommandSender().setContext(this).setCommand(command).setSilent(true).setTitle(title).send();
      // The pressed button takes the highlighted icon and the blue text colour (73, 140, 217) to
      // mark the state just sent.
      button.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.but_cell_switch_off_hl), null, null, null);
      button.setTextColor(Color.rgb(73, 140, 217));
      try
      {
        // A missing partner gives null, and the caught exception leaves only the pressed button
        // updated.
        Button onButton = this.btnMap.get(position + "on");
        onButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.but_cell_switch_on), null, null, null);
        onButton.setTextColor(Color.BLACK);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
  }
  
  /**
   * Mirrors buttonOffOnClick: sends the on command, highlights this button and resets the row's
   * off button.
   */
  public void buttonOnOnClick(View view, int position)
  {
    Button button = (Button)view;
    Map<String, Object> item = this.datas.get(position);
    if (item.get("index") != null)
    {
      int index = ((Integer)item.get("index")).intValue();
      String shortId = ((String)((Map)((ArrayList)DataStore.load(new AppStorage(this)).get("switch_accessory")).get(index)).get("accessory_din_id")).substring(1, 11);
      String title = LocaleStrings.translate("CMD Set Switch ON");
      String command = "AISW=" + shortId + ",0,*11";
      new CommandSender().setContext(this).setCommand(command).setSilent(true).setTitle(title).send();
      button.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.but_cell_switch_on_hl), null, null, null);
      button.setTextColor(Color.rgb(73, 140, 217));
      try
      {
        Button offButton = this.btnMap.get(position + "off");
        offButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.but_cell_switch_off), null, null, null);
        offButton.setTextColor(Color.BLACK);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
  }
  
  @Override
  public void deleteAccessory(int position)
  {
    if (this.datas == null) {
      return;
    }
    Map<String, Object> item = this.datas.get(position);
    // Only switch rows carry an index; separators and spacers return here.
    if (item.get("index") == null) {
      return;
    }
    final int index = ((Integer)item.get("index")).intValue();
    // Any host password whose length is not 4 gets the confirmation dialog and the delete command.
    if (DeviceUtils.getUserPwd(this).length() != 4)
    {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setMessage(LocaleStrings.translate("Send commands"));
      builder.setNegativeButton(LocaleStrings.translate("No"), null);
      builder.setPositiveButton(LocaleStrings.translate("Yes"), new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          AppStorage storage = new AppStorage(ListSwitchActivity.this);
          Map<String, Object> data = DataStore.load(storage);
          ArrayList accessoryList = (ArrayList)data.get("switch_accessory");
          // The short id is read before removal because the command is built after the entry is
          // gone.
          String shortId = ((String)((Map)accessoryList.get(index)).get("accessory_din_id")).substring(1, 11);
          accessoryList.remove(index);
          data.put("switch_accessory", accessoryList);
          DataStore.save(storage, data);
          String command = "AINFO=2,3," + shortId;
          new CommandSender().setContext(ListSwitchActivity.this).setCommand(command).setSilent(true).setTitle(LocaleStrings.translate("CMD Delete Switch")).send();
          // resetData reloads from storage, so it runs after the save.
          ListSwitchActivity.this.runOnUiThread(new Runnable()
          {
            @Override
            public void run()
            {
              ListSwitchActivity.this.resetData();
            }
          });
          // Both branches post this same refresh event once storage has changed.
          EventBus.getDefault().post(new BusEvent("EVENT_REFRESH_MANAGE_FRAGMENT", null));
        }
      });
      AlertDialog alert = builder.show();
      ((TextView)alert.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
    }
    else
    {
      // Four-character (user) password: remove locally without confirmation or command
      AppStorage storage = new AppStorage(this);
      Map<String, Object> data = DataStore.load(storage);
      ArrayList accessoryList = (ArrayList)data.get("switch_accessory");
      ((String)((Map)accessoryList.get(index)).get("accessory_din_id")).substring(1, 11);
      accessoryList.remove(index);
      data.put("switch_accessory", accessoryList);
      DataStore.save(storage, data);
      runOnUiThread(new Runnable()
      {
        @Override
        public void run()
        {
          ListSwitchActivity.this.resetData();
        }
      });
      EventBus.getDefault().post(new BusEvent("EVENT_REFRESH_MANAGE_FRAGMENT", null));
    }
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
      // Storage is reloaded so the edit screen gets the current stored values for this index.
      Map accessory = (Map)((ArrayList)DataStore.load(new AppStorage(this)).get("switch_accessory")).get(index);
      Bundle bundle = new Bundle();
      bundle.putBoolean("new_accessory", false);
      bundle.putString("accessory_id", (String)accessory.get("accessory_id"));
      bundle.putString("accessory_din_id", (String)accessory.get("accessory_din_id"));
      bundle.putString("accessory_name", (String)accessory.get("accessory_name"));
      bundle.putInt("accessory_type", AppConstants.AccessoryType.SWITCH.ordinal());
      // The stored "accessory_on" flag must be present as a Boolean or unboxing throws.
      bundle.putBoolean("accessory_on", ((Boolean)accessory.get("accessory_on")).booleanValue());
      bundle.putInt("index", index);
      pushViewController(EditAccessoryActivity.class, bundle, true);
    }
  }
  
  /**
   * Builds one row from its map: "view" gives the layout, and the optional "icon", "text", "hint"
   * and "input_type" keys fill the matching child views when the layout has them. Each part sits
   * in its own try block, so a failure in one leaves the others applied.
   */
  @Override
  public View getView(int position)
  {
    View view = null;
    if (this.datas == null) {
      return null;
    }
    Map item = (Map)getItem(position);
    LayoutInflater inflater = LayoutInflater.from(this);
    try
    {
      // A missing or non-integer layout id ends here and returns null.
      view = inflater.inflate(((Integer)item.get("view")).intValue(), null);
    }
    catch (Exception e)
    {
      return view;
    }
    try
    {
      ImageView icon = (ImageView)view.findViewById(R.id.cellIcon);
      if (icon != null)
      {
        // Rows without an icon hide the icon view instead of showing an empty one.
        if (item.get("icon") != null)
        {
          int iconId = ((Integer)item.get("icon")).intValue();
          icon.setImageDrawable(getResources().getDrawable(iconId));
        }
        else
        {
          view.findViewById(R.id.cellIcon).setVisibility(View.GONE);
        }
      }
    }
    catch (Exception e) {}
    try
    {
      TextView textView = (TextView)view.findViewById(R.id.cellText);
      if (textView != null)
      {
        String text = (String)item.get("text");
        // A row whose layout has a text view but whose map has no text gets a minimum height of 10
        // dp instead.
        if (text != null) {
          textView.setText(text);
        } else {
          ((ViewGroup)view).setMinimumHeight(DeviceUtils.dpToPx(this, 10.0F));
        }
      }
    }
    catch (Exception e) {}
    try
    {
      EditText editText = (EditText)view.findViewById(R.id.cellEditText);
      if (editText != null)
      {
        String hint = (String)item.get("hint");
        if (hint != null) {
          editText.setHint(hint);
        }
        String text = (String)item.get("text");
        if (text != null) {
          editText.setText(text);
        }
      }
      if (item.get("input_type") != null) {
        editText.setInputType(((Integer)item.get("input_type")).intValue());
      }
    }
    catch (Exception e) {}
    try
    {
      // Layouts without these buttons give null; the nulls are still stored in btnMap, then the
      // first setText throws into the catch, so rows that are not switches stop here.
      Button onButton = (Button)view.findViewById(R.id.cellBtnOn);
      Button offButton = (Button)view.findViewById(R.id.cellBtnOff);
      this.btnMap.put(position + "on", onButton);
      this.btnMap.put(position + "off", offButton);
      onButton.setText(LocaleStrings.translate("ON"));
      onButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.but_cell_switch_on), null, null, null);
      // The tag keeps the row position so the dialog callback can pass it on to buttonOnOnClick.
      onButton.setTag(Integer.valueOf(position));
      onButton.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(final View clicked)
        {
          // Each press asks for confirmation first, and nothing is sent unless the user picks Yes.
          AlertDialog.Builder builder = new AlertDialog.Builder(ListSwitchActivity.this);
          builder.setMessage(LocaleStrings.translate("Send commands"));
          builder.setNegativeButton(LocaleStrings.translate("No"), null);
          builder.setPositiveButton(LocaleStrings.translate("Yes"), new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
              // The position comes back from the button's tag, so tag 2 refers to row 2 and its
              // partner "2off" in btnMap.
              int tagPosition = Integer.parseInt(clicked.getTag().toString());
              ListSwitchActivity.this.buttonOnOnClick(clicked, tagPosition);
            }
          });
          AlertDialog alert = builder.show();
          ((TextView)alert.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
        }
      });
      offButton.setText(LocaleStrings.translate("OFF"));
      offButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.but_cell_switch_off), null, null, null);
      offButton.setTag(Integer.valueOf(position));
      // Same flow as the on button, ending in buttonOffOnClick.
      offButton.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(final View clicked)
        {
          AlertDialog.Builder builder = new AlertDialog.Builder(ListSwitchActivity.this);
          builder.setMessage(LocaleStrings.translate("Send commands"));
          builder.setNegativeButton(LocaleStrings.translate("No"), null);
          builder.setPositiveButton(LocaleStrings.translate("Yes"), new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
              int tagPosition = Integer.parseInt(clicked.getTag().toString());
              ListSwitchActivity.this.buttonOffOnClick(clicked, tagPosition);
            }
          });
          AlertDialog alert = builder.show();
          ((TextView)alert.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
        }
      });
    }
    catch (Exception e) {}
    return view;
  }
  
  @Override
  public void resetData()
  {
    super.resetData();
    int i = 0;
    this.dbf.singleBut.setText(LocaleStrings.translate("Smart Switch"));
    ArrayList accessoryList = (ArrayList)DataStore.load(new AppStorage(this)).get("switch_accessory");
    Log.i("123", "accessoryList = " + accessoryList);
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
        // Switch rows use the layout holding the on and off buttons that getView wires up.
        cell.put("view", Integer.valueOf(R.layout.switch_btn_sell));
        cell.put("index", Integer.valueOf(i));
        this.datas.add(cell);
        // The last switch is closed by a full-width underline and the others by an indented one;
        // with one switch the rows are spacer, underline, switch, underline, spacer, so the switch
        // sits at row 2 and its buttons are stored as "2on" and "2off".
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
