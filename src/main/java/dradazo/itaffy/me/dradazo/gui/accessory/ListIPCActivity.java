/*
 * Shows the stored IP cameras as a list and routes taps on it. resetData reads the
 * "camera_accessory" list from DataStore and turns it into row maps in the inherited datas list.
 * resetListViewLayout then inflates one view per row through getView and wires that row's
 * handlers. Each camera row keeps an "index" key pointing back into the stored list;
 * modifyAccessory, deleteAccessory and watchVedio reload the store and act on that entry, and they
 * ignore spacer and separator rows, which lack the key.
 */
package dradazo.itaffy.me.dradazo.gui.accessory;

import de.greenrobot.event.EventBus;

import dradazo.itaffy.me.dradazo.event.BusEvent;
import dradazo.itaffy.me.dradazo.util.AppConstants;
import dradazo.itaffy.me.dradazo.util.AppStorage;
import dradazo.itaffy.me.dradazo.util.CommandSender;
import dradazo.itaffy.me.dradazo.util.DataStore;
import dradazo.itaffy.me.dradazo.util.DeviceUtils;
import dradazo.itaffy.me.dradazo.util.LocaleStrings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import app.lang.LanguageLoader;

import com.codec.QrPayloadDecoder;
import com.dinsafe.magictrlair.matigard.R;
import com.google.common.collect.Maps;
import com.google.gson.Gson;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import matisight_hsl.gui.IPCMainActivity;

public class ListIPCActivity extends ListAccessoryActivity {

    /**
     * Supplier of the camera last opened by watchVedio, or "tst" when the stored entry has none.
     */
    String ipcSupplier;

    /**
     * Appends rows built from storage, then redraws them. With cameras the rows are a spacer, a
     * full-width line, then each camera cell followed by an indented line (a full-width line after
     * the last), then a closing spacer. Two cameras give seven rows: spacer, line, camera 0,
     * indented line, camera 1, line, spacer. An absent or empty list gives a single centred "No
     * Data" row.
     */
    @Override
    public void resetData() {
        super.resetData();
        dbf.singleBut.setText(LocaleStrings.translate( "IP Camera"));
        AppStorage appStorage = new AppStorage(this);
        Map<String, Object> dataStore = DataStore.load(appStorage);
        // Null when no camera list has been saved, which the next check treats the same as an
        // empty list.
        ArrayList accessories = (ArrayList) dataStore.get("camera_accessory");
        if(accessories != null && accessories.size()>0) {
            // These maps carry only a layout id and are only read later, so the same instance is
            // appended several times.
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
                // Image path and last-open text are wrapped separately, so a failure in one still
                // leaves the name and layout in the cell.
                try{
                    cellValues.put(AppConstants.IMAGE_PATH,  accessoryMap.get(AppConstants.ACCESSORY_IMAGE_PATH_KEY)  ); //图片的路径
                }catch (Exception e){
                    e.printStackTrace();
                }
                try{
                    if( accessoryMap.get(AppConstants.ACCESSORY_LAST_OPEN_KEY) == null  ){ //最近打开时间
                        cellValues.put(AppConstants.LAST_OPEN_TEXT, LocaleStrings.translate("LastOpen")  );
                    }else{
                        cellValues.put(AppConstants.LAST_OPEN_TEXT, LocaleStrings.translate("LastOpen") + ":" + accessoryMap.get(AppConstants.ACCESSORY_LAST_OPEN_KEY)  );

                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
                cellValues.put("view", R.layout.ipc_cell );
                // This is the position in the stored camera list, not in datas; the handlers use
                // it to find the stored entry for a tapped row.
                cellValues.put("index", i );

                datas.add(cellValues);
                if( i == size - 1){
                    datas.add(under_line);
                }else{
                    datas.add(left_margin_under_line);
                }
            }
            datas.add(textview_cell);
        }else {
            Map<String, Object> noDataCell = Maps.newHashMap();
            noDataCell.put("text", LocaleStrings.translate("No Data")  );
            noDataCell.put("view", R.layout.textview_center_cell );
            datas.add(noDataCell);
        }

        this.resetListViewLayout();
    }

    /**
     * Replaces every child of contentView with freshly inflated rows, each bound to its row
     * position. A tap goes to onItemClick and a long press to onItemLongClick. Rows whose layout
     * has the ipc_detail button open showAlert for that row. Errors while wiring the button are
     * swallowed, so the row is still added.
     */
    @Override
    public void resetListViewLayout(){

        contentView.removeAllViews();
        int count = getCount();
        for( int i=0; i<count; i++ ){
            final View view = getView(i);
            // Copied into a final local so each listener keeps its own row position.
            final int idx = i;
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClick(null, v, idx, idx);
                }
            });
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    onItemLongClick(idx);
                    // Returning true consumes the long press, so the plain click does not also
                    // fire.
                    return true;
                }
            });

            try{
                ImageButton detailButton = (ImageButton) view.findViewById(R.id.ipc_detail);
                if( detailButton!=null ){
                    final int pos = i;
                    detailButton.setOnClickListener(new android.view.View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            showAlert(pos);

                        }
                    });
                }
            }catch (Exception e){ }

            contentView.addView(view);
        }
    }

    /**
     * Inflates the layout id stored under "view" for the row, then fills whichever of the name,
     * picture and last-open views that layout contains. Returns null when datas is null. Any
     * exception is swallowed, leaving the result null or partly filled.
     */
    @Override
    public View getView(int index) {

        if( datas == null)return null;
        Map values = (Map) this.getItem(index);
        LayoutInflater inflater = LayoutInflater.from(this);
        View resultView = null;
        try {
            resultView = inflater.inflate(((Integer) values.get("view") ).intValue(), null);
            TextView cellTextView = (TextView) resultView.findViewById(R.id.cellText);
            if (cellTextView != null) {
                String tmp = (String) values.get("text");
                if( tmp != null ){
                    cellTextView.setText(tmp);
                }else{
                    ((ViewGroup) resultView).setMinimumHeight(DeviceUtils.dpToPx(this,10.0F));
                }
            }
            ImageView cellImageView=(ImageView)resultView.findViewById(R.id.ipcImage);
            if (cellImageView!=null){
                // When no bitmap can be decoded from the stored path, the default camera drawable
                // is shown instead.
                Bitmap bm= BitmapFactory.decodeFile((String) values.get(AppConstants.IMAGE_PATH));
                if (bm!=null){
                    cellImageView.setImageBitmap(bm);
                }else{
                    cellImageView.setImageDrawable(getResources().getDrawable(R.drawable.ipc_default));
                }
            }
            TextView cellContextView = (TextView) resultView.findViewById(R.id.cellContext);
            if( cellContextView != null ){
                String tmp = (String) values.get(AppConstants.LAST_OPEN_TEXT);
                if( tmp != null ){
                    cellContextView.setText(tmp);
                }else{
                    cellContextView.setText(LocaleStrings.translate("Last Opened:Never"));
                }
            }
        }catch (Exception e){

        }

        return resultView;

    }

    /**
     * The position is the row index in datas; watchVedio ignores rows that are not cameras.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            watchVedio(position);
    }

    /**
     * Opens EditAccessoryActivity with every stored field of the tapped camera copied into the
     * bundle, plus "new_accessory" false and the stored index. Values are sorted by runtime class.
     * Strings, booleans and integers go in unchanged. Doubles go in as doubles, except
     * "accessory_wifi": it is rounded to a whole number and becomes true only when that number is
     * 1, so 1.0 formats as "1" and gives true, and 0.0 gives false. Values of any other class are
     * not copied.
     */
    @Override
    public void modifyAccessory(int position) {

        if( datas == null)return;
        Map values = datas.get(position);
        if( values.get("index") != null ){
            int index = (int) values.get("index");
            Map accessory = null;

            // The store is reloaded because a row map holds only display text and the index.
            AppStorage appStorage = new AppStorage(this);
            Map<String,Object> dataStore = DataStore.load(appStorage);
            ArrayList accessories = (ArrayList) dataStore.get("camera_accessory");

            accessory = (Map) accessories.get(index);

            Bundle bundle = new Bundle();
            bundle.putBoolean("new_accessory", false);
            bundle.putInt("index", index );
            for (Object key: accessory.keySet()) {

                //获取到的map里面的key类型都是String,获取到的map里面的value里面的类型不确定
                switch ( accessory.get(key).getClass().toString() ){
                    case "class java.lang.String":
                        bundle.putString( (String) key, (String) accessory.get(key) );
                        break;
                    case "class java.lang.Boolean":
                        bundle.putBoolean( (String) key, (boolean) accessory.get(key) );
                        break;
                    case "class java.lang.Integer":
                        bundle.putInt( (String) key, (int) accessory.get(key) );
                        break;
                    case "class java.lang.Double":
                        if("accessory_wifi".equals(key)){
                            if(Integer.parseInt(new DecimalFormat("0").format(accessory.get("accessory_wifi")))==1) {
                                bundle.putBoolean("accessory_wifi", true);
                            }else{
                                bundle.putBoolean("accessory_wifi", false);
                            }
                            break;
                        }
                        bundle.putDouble( (String) key, (double) accessory.get(key) );
                        break;
                }
            }
            this.pushViewController( EditAccessoryActivity.class, bundle, true );
        }
    }

    /**
     * Removes the tapped camera from storage. When the user password is not four characters long,
     * a Yes/No dialog asks first, and a confirmed delete also sends a silent delete command. With
     * a four-character password the entry is removed at once and no command is sent. Both paths
     * save the shortened list, rebuild this list on the UI thread and post
     * EVENT_REFRESH_MANAGE_FRAGMENT.
     */
    @Override
    public void deleteAccessory(final int position) {

        if( datas == null)return;
        Map values = datas.get(position);
        if( values.get("index") != null ){

            final int idx = (int) values.get("index");

            if(DeviceUtils.getUserPwd(this).length()!=4){
                final AlertDialog dialog = new AlertDialog.Builder(ListIPCActivity.this)
                        .setMessage(LocaleStrings.translate("Send commands"))
                        .setNegativeButton(LocaleStrings.translate("No"), null)
                        .setPositiveButton(LocaleStrings.translate("Yes"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Reloaded on confirmation, so the removal uses the list as stored
                                // at that moment and the index captured when the dialog opened.
                                AppStorage appStorage = new AppStorage(ListIPCActivity.this);
                                Map<String, Object> dataStore = DataStore.load(appStorage);
                                ArrayList accessories = (ArrayList) dataStore.get("camera_accessory");
                                String serialNo = (String) ((Map) accessories.get(idx)).get("accessory_din_id");
                                // Takes characters 1 through 10 of the stored id, so the id needs
                                // at least 11 characters or substring throws; "X0123456789Y" gives
                                // "0123456789".
                                serialNo = serialNo.substring(1, 11);

                                accessories.remove(idx);
                                dataStore.put("camera_accessory", accessories);
                                DataStore.save(appStorage, dataStore);

                                //send the command
                                String cmd = "AINFO=2,2," + serialNo;
                                // The command is the fixed "AINFO=2,2," prefix followed by the
                                // ten-character serial, sent silently with a translated title.
                                CommandSender commandSender = new CommandSender();
                                commandSender.setContext(ListIPCActivity.this).setCommand(cmd).setSilent(true).setTitle(LocaleStrings.translate("CMD Delete IPC")).send();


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

                // The message view exists only once the dialog is shown, so centring has to come
                // after show().
                TextView messageText = (TextView) dialog.findViewById(android.R.id.message);
                messageText.setGravity(Gravity.CENTER);
            }else{
                // Same removal and refresh as the confirmed path, but with no dialog and no
                // command.
                AppStorage appStorage = new AppStorage(ListIPCActivity.this);
                Map<String, Object> dataStore = DataStore.load(appStorage);
                ArrayList accessories = (ArrayList) dataStore.get("camera_accessory");
                String serialNo = (String) ((Map) accessories.get(idx)).get("accessory_din_id");
                serialNo = serialNo.substring(1, 11);

                accessories.remove(idx);
                dataStore.put( "camera_accessory", accessories );
                DataStore.save(appStorage, dataStore);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        resetData();
                    }
                });

                EventBus.getDefault().post(new BusEvent("EVENT_REFRESH_MANAGE_FRAGMENT", null));
            }

        }
    }

    /**
     * Opens IPCMainActivity for the tapped camera. The stored "accessory_key" is decoded and split
     * on ":", so "CAM1:9876" gives devID "CAM1" and pwd "9876", and "CAM1" alone gives an empty
     * pwd. A null decode returns without navigating. The bundle also carries the name, wifi flag,
     * capability values, a summary map, the language tables as JSON, and the user's password and
     * phone. Any exception inside is printed, and nothing is opened.
     */
    public void watchVedio(int position) {

        if( datas == null)return;
        Map values = datas.get(position);
        if( values.get("index") != null ){
            int index = (int) values.get("index");
            Map accessory = null;

            AppStorage appStorage = new AppStorage(this);
            Map<String,Object> dataStore = DataStore.load(appStorage);
            ArrayList accessories = (ArrayList) dataStore.get("camera_accessory");
            accessory = (Map) accessories.get(index);

            ipcSupplier=null;
            ipcSupplier=(String)accessory.get("accessory_ipc_supplier");
            // The "tst" fallback applies only to this field; the "ipc" entry in mDataMap still
            // reads the raw stored value.
            if(ipcSupplier==null)ipcSupplier="tst";
            String key = (String) accessory.get("accessory_key");
            String decodedKey = QrPayloadDecoder.decode(key);
            if(decodedKey ==null )return;

            try {
                Map<String, Object> mDataMap = new HashMap<String, Object>();
                String[] SplitArray = decodedKey.split(":");
                Log.i("123","devID = "+SplitArray[0]);
                Bundle bundle = new Bundle();
                bundle.putString("devID", SplitArray[0]); //devID
                if (SplitArray.length > 1)
                    bundle.putString("pwd", SplitArray[1]); //Verify
                else
                    bundle.putString("pwd", "");//Verify
                bundle.putString("name", (String) accessory.get("accessory_name")); //name

                try{
                    // A stored Boolean is used directly. Any other type fails the cast and lands
                    // in the catch, where a number rounding to 1 means true and anything else
                    // means false.
                    bundle.putBoolean("wifi", (boolean) accessory.get("accessory_wifi"));
                }catch (Exception e){
                    if(Integer.parseInt(new DecimalFormat("0").format(accessory.get("accessory_wifi")))==1) {
                        bundle.putBoolean("wifi", true);
                    }else{
                        bundle.putBoolean("wifi", false);
                    }
                }
                // mDataMap mirrors the bundle in compact form: wifi as 1 or 0 and each capability
                // as an int.
                mDataMap.put("key", key);
                mDataMap.put("id", accessory.get("accessory_id"));
                if((boolean)bundle.get("wifi")){
                    mDataMap.put("wifi", 1);                                                                    //wifi
                }else{
                    mDataMap.put("wifi", 0);                                                                    //wifi
                }
                mDataMap.put("ipc", accessory.get("accessory_ipc_supplier"));                               //ipc
                try{
                    // Each capability is the stored number rounded to an int, so 2.0 becomes 2.
                    // When the value is missing or not a number, the format call throws and the
                    // default applies: 1 for move, monitor and talk, 0 for wave.
                    int moveValue = Integer.parseInt(new DecimalFormat("0").format(accessory.get("accessory_ipc_move")));
                    bundle.putInt("accessory_ipc_move", moveValue);
                    mDataMap.put("move", moveValue);
                }catch (Exception e){
                    bundle.putInt("accessory_ipc_move", 1);
                    mDataMap.put("move", 1);
                }
                try{
                    int monitorValue = Integer.parseInt(new DecimalFormat("0").format(accessory.get("accessory_ipc_monitor")));
                    bundle.putInt("accessory_ipc_monitor", monitorValue);
                    mDataMap.put("monitor", monitorValue);
                }catch (Exception e) {
                    bundle.putInt("accessory_ipc_monitor", 1);
                    mDataMap.put("monitor", 1);
                }
                try{
                    int talkValue = Integer.parseInt(new DecimalFormat("0").format(accessory.get("accessory_ipc_talk")));
                    bundle.putInt("accessory_ipc_talk", talkValue);
                    mDataMap.put("talk", talkValue);
                }catch (Exception e) {
                    bundle.putInt("accessory_ipc_talk", 1);
                    mDataMap.put("talk", 1);
                }
                try{
                    int waveValue = Integer.parseInt(new DecimalFormat("0").format(accessory.get("accessory_ipc_wave")));
                    bundle.putInt("accessory_ipc_wave", waveValue);
                    mDataMap.put("wave", waveValue);
                }catch (Exception e) {
                    bundle.putInt("accessory_ipc_wave", 0);
                    mDataMap.put("wave", 0);
                }
                // HashMap implements Serializable, so the cast succeeds and the map travels in the
                // bundle.
                bundle.putSerializable("mDataMap", (Serializable) mDataMap);

                Gson gson = new Gson();
                //传递国际化字符串过去
                bundle.putString("langStr", gson.toJson(LanguageLoader.selectedStrings) );
                bundle.putString("defaultLangStr", gson.toJson(LanguageLoader.defaultStrings) );
                //传递userPwd&userPhone过去
                bundle.putString("userPwd",DeviceUtils.getUserPwd(ListIPCActivity.this));
                bundle.putString("userPhone",DeviceUtils.getUserPhone(ListIPCActivity.this));
                this.pushViewController(IPCMainActivity.class, bundle, true);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The base class handles the event first; the list is rebuilt only for EVENT_REFRESH_IPC_LIST.
     */
    @Override
    public void onEvent(BusEvent event) {

        super.onEvent(event);
        if( event.name.equals( AppConstants.EVENT_REFRESH_IPC_LIST) ){
            resetData();
        }
    }

    /**
     * Rebuilds on every resume, so edits or deletions saved while another screen was in front show
     * up on return.
     */
    @Override
    protected void onResume() {

        super.onResume();
        resetData();
    }

}
