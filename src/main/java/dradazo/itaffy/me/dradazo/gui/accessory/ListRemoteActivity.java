/*
 * Lists the stored remote controls and keypads and handles editing and deleting them. resetData
 * builds rows from the "remote_accessory" list in DataStore, and each remote row carries an
 * "index" into that list. The edit and delete handlers map a tapped row back to its stored entry
 * through that key and ignore rows without it.
 */
package dradazo.itaffy.me.dradazo.gui.accessory;

import de.greenrobot.event.EventBus;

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

import java.util.ArrayList;
import java.util.Map;

public class ListRemoteActivity extends ListAccessoryActivity {


    /**
     * Same row pattern as the camera list: a spacer, a full-width line, then each remote as an
     * arrow cell followed by an indented line (a full-width line after the last), then a closing
     * spacer. One remote gives five rows. An absent or empty list gives a single "No Data" row.
     */
    @Override
    public void resetData() {
        super.resetData();
        dbf.singleBut.setText(LocaleStrings.translate( "RC/Keypad"));
        AppStorage appStorage = new AppStorage(this);
        Map<String, Object> dataStore = DataStore.load(appStorage);
        ArrayList accessories = (ArrayList) dataStore.get("remote_accessory");
        if(accessories != null && accessories.size()>0){
            Map<String, Object> under_line = Maps.newHashMap();
            under_line.put("view", R.layout.under_line );
            Map<String, Object> left_margin_under_line = Maps.newHashMap();
            left_margin_under_line.put("view", R.layout.left_margin_under_line );
            Map<String, Object> textview_cell = Maps.newHashMap();
            textview_cell.put("view", R.layout.textview_cell );
            datas.add(textview_cell);
            datas.add(under_line);
            final int size = accessories.size();
            for(int i = 0 ; i < size; i++ ){
                Map accessoryMap = (Map) accessories.get(i);
                Map<String, Object> cellValues = Maps.newHashMap();
                cellValues.put("text", accessoryMap.get("accessory_name")  );
                cellValues.put("view", R.layout.arrow_cell );
                cellValues.put("index", i );

                datas.add(cellValues);
                if( i == size - 1){
                    datas.add(under_line);
                }else{
                    datas.add(left_margin_under_line);
                }
            }
            datas.add(textview_cell);
        }else{
            Map<String, Object> noDataCell = Maps.newHashMap();
            noDataCell.put("text", LocaleStrings.translate("No Data")  );
            noDataCell.put("view", R.layout.textview_center_cell );
            datas.add(noDataCell);
        }

        this.resetListViewLayout();
    }



    /**
     * Opens EditAccessoryActivity with only the id, DIN id, name, REMOTE type ordinal, stored
     * index and "new_accessory" false, unlike the camera list, which copies every stored field.
     */
    @Override
    public void modifyAccessory(int index) {

        if( datas == null)return;
        Map values = datas.get(index);
        if( values.get("index") != null ){
            int idx = (int) values.get("index");
            Map accessory = null;


            // Reloaded from storage because a row map holds only display text and the index.
            AppStorage appStorage = new AppStorage(this);
            Map<String,Object> dataStore = DataStore.load(appStorage);
            ArrayList accessories = (ArrayList) dataStore.get("remote_accessory");

            accessory = (Map) accessories.get(idx);

            Bundle bundle = new Bundle();
            bundle.putBoolean("new_accessory", false);
            bundle.putString("accessory_id", (String) accessory.get("accessory_id") );
            bundle.putString("accessory_din_id", (String) accessory.get("accessory_din_id") );
            bundle.putString("accessory_name", (String) accessory.get("accessory_name") );
            bundle.putInt("accessory_type", AppConstants.AccessoryType.REMOTE.ordinal() );

            bundle.putInt("index", idx );

            this.pushViewController( EditAccessoryActivity.class, bundle, true );
        }
    }

    /**
     * Always asks for confirmation first; choosing No changes nothing. On Yes it reloads the store
     * and removes the entry at the captured index. It then saves, sends a silent "AINFO=2,1,"
     * command with the ten-character serial, rebuilds the list on the UI thread and posts
     * EVENT_REFRESH_MANAGE_FRAGMENT.
     */
    @Override
    public void deleteAccessory(int index) {

        if( datas == null)return;
        Map values = datas.get(index);
        if( values.get("index") != null ){

            final int idx = (int) values.get("index");

            final AlertDialog dialog = new AlertDialog.Builder(ListRemoteActivity.this)
                    .setMessage(LocaleStrings.translate("Send commands"))
                    .setNegativeButton(LocaleStrings.translate("No"), null)
                    .setPositiveButton(LocaleStrings.translate("Yes"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            AppStorage appStorage = new AppStorage(ListRemoteActivity.this);
                            Map<String, Object> dataStore = DataStore.load(appStorage);
                            ArrayList accessories = (ArrayList) dataStore.get("remote_accessory");
                            String serialNo = (String) ((Map) accessories.get(idx)).get("accessory_din_id");
                            // Characters 1 through 10 of the stored id; an id shorter than 11
                            // characters makes substring throw before anything is removed.
                            serialNo = serialNo.substring(1, 11);

                            // The shortened list is saved to storage before the command is sent.
                            accessories.remove(idx);
                            dataStore.put("remote_accessory", accessories);
                            DataStore.save(appStorage, dataStore);

                            //send the command
                            String cmd = "AINFO=2,1," + serialNo;
                            CommandSender commandSender =  new CommandSender();
                            commandSender.setContext(ListRemoteActivity.this).setCommand(cmd).setSilent(true).setTitle(LocaleStrings.translate("CMD Delete Remote Control")).send();


                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    resetData();
                                }
                            });

                            EventBus.getDefault().post(new BusEvent("EVENT_REFRESH_MANAGE_FRAGMENT", null)); //刷新设备列表
                        }
                    })
                    .show();

            // Centred after show(), since the message view exists only once the dialog is
            // displayed.
            TextView messageText = (TextView) dialog.findViewById(android.R.id.message);
            messageText.setGravity(Gravity.CENTER);



        }
    }


}
