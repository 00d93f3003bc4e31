/*
 * Application-wide singleton that sets up storage, the saved log and the event bus at start, then
 * sends SMS commands strictly one at a time. addSMSByQueue queues CommandSender items, sendBuilder
 * sends the head of the queue after a spacing delay, and the KEY_SMS_SENDED event removes that
 * item, logs the outcome, posts progress and schedules the next send. sendStatus is the gate
 * shared by these steps: 0 means idle and 1 means a send is in flight. The same onEvent handler
 * also shows an alarm dialog that leads to the IPC list, and runs a version check once language
 * loading finishes. openIPC starts a separate camera app with decoded credentials, or offers to
 * install it if it is missing.
 */
package dradazo.itaffy.me.dradazo;

import de.greenrobot.event.EventBus;

import dradazo.itaffy.me.dradazo.event.BusEvent;
import dradazo.itaffy.me.dradazo.gui.accessory.ListIPCActivity;
import dradazo.itaffy.me.dradazo.util.AppInitializer;
import dradazo.itaffy.me.dradazo.util.AppStorage;
import dradazo.itaffy.me.dradazo.util.AppConstants;
import dradazo.itaffy.me.dradazo.util.CommandSender;
import dradazo.itaffy.me.dradazo.util.DeviceUtils;
import dradazo.itaffy.me.dradazo.util.LocaleStrings;
import dradazo.itaffy.me.dradazo.util.SmsSender;

import app.config.AppConfig;
import app.lang.LanguageLoader;
import com.codec.QrPayloadDecoder;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.CharEncoding;
import org.apache.http.Header;

public class MainApplication extends Application implements Html.ImageGetter {
    public static String dpi;

    /**
     * Set in onCreate, so share() returns null until the application has been created.
     */
    private static MainApplication instance;
    public static MainApplication share(){
        return instance;
    }

    public ArrayList<Object> smsQueue;
    public ArrayList<CommandSender> builders;
    /**
     * Queue length when the last item was added; it is the denominator of the progress fraction,
     * and both queue methods overwrite it.
     */
    public int totalSmsQueueSize;
    public SmsSender smsObject;
    public Context currentContext;
    public CommandSender currentBuilder;
    public ArrayList<Map<String,Object>> logs;
    /**
     * Time in milliseconds of the last real SMS send; it is static and starts at 0, so the first
     * send is never delayed.
     */
    public static long timecamp;

    /**
     * http网络访问实例
     */
    public static AsyncHttpClient httpClient = new AsyncHttpClient();


    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("MainApplication","app was inited.");
        // AppInitializer runs before instance is assigned, so anything it does through share()
        // would still see null.
        AppInitializer.getInstance().init(this);
        instance = this;
        smsQueue = Lists.newArrayList();
        smsObject = new SmsSender(this);
        sendStatus = 0;
        // AppStorage is constructed here before the static AppStorage.get below reads the saved
        // log.
        new AppStorage(this);
        if(logs==null){
            String logStr = AppStorage.get("KEY_LOGS");
            // Gson parses into a raw ArrayList, so restored entries come back as maps with numeric
            // values as Double; a missing stored string gives null, which falls through to an
            // empty list.
            logs = new Gson().fromJson(logStr, ArrayList.class);
            if(logs==null){
                logs = Lists.newArrayList();
            }
        }
        // Registration comes after builders' siblings and logs are ready, because onEvent reads
        // them as soon as events arrive.
        EventBus.getDefault().register(this);
        // The native library is loaded by absolute path from the app's private directory through
        // loadLib.
        loadLib("libvoiceRecog.so");
    }
    @Override
    public void onTerminate(){
        super.onTerminate();
    }

    /**
     * Direct send path that bypasses the builders queue and its spacing delay.
     */
    public void sendSMSByQueue(String phone,String command){
        if(smsQueue==null){
            smsQueue = Lists.newArrayList();
        }
        Map<String,Object> sms = Maps.newHashMap();
        sms.put("KEY_PHONE",phone);
        sms.put("KEY_CMD",command);
        sms.put("KEY_SMSSTATUS","KEY_SMSSTATUS_READY");
        smsQueue.add(sms);
        totalSmsQueueSize = smsQueue.size();
        // Sends only while idle; it neither sets sendStatus nor removes the entry from smsQueue.
        if(sendStatus == 0){
            smsObject.send(MainApplication.this,phone,command);
        }
    }
    public void addSMSByQueue(CommandSender builder){
        if(builders==null){
            builders = Lists.newArrayList();
        }
        builders.add(builder);
        // Progress is measured against this size, so adding during a run resets the total to the
        // current queue length.
        totalSmsQueueSize = builders.size();
        // If a send is already in flight, sendBuilder returns at once and the item waits for the
        // next KEY_SMS_SENDED cycle.
        sendBuilder();
    }
    /**
     * Takes the head of builders without removing it; removal happens only in onEvent when the
     * send result arrives, which keeps currentBuilder valid for logging.
     */
    private void sendBuilder(){
        if(sendStatus != 0){
            return;
        }
        // An empty queue reports full progress (1f) so listeners can close their progress display.
        if(builders.size()<=0){
            sendStatus = 0;
            BusEvent event = new BusEvent("KEY_SMSSTATUS_PROGRESS",1f);
            EventBus.getDefault().post(event);
            return;
        }
        this.currentBuilder = builders.get(0);
        final String phone = this.currentBuilder.phone;
        final String command = this.currentBuilder.command;
        final String code = this.currentBuilder.smsCode;
        if(sendStatus == 0){
            // Marks a send as in flight before any delay, so further calls return early until
            // onEvent resets the flag.
            sendStatus = 1;
            BusEvent event = new BusEvent("KEY_SMSSTATUS_SENDING",this.currentBuilder);
            EventBus.getDefault().post(event);
            final MainApplication app = this;
            // Keeps real sends at least 12 seconds apart; for example, if the last send was 5000
            // ms ago the wait is 12000-5000 = 7000 ms, and after 15000 ms it would be -3000,
            // clamped to 0.
            long interval = (System.currentTimeMillis() - timecamp);
            interval = 12000L-interval;
            if(interval<0){interval=0;}
            // For any other number the real SMS goes out after the spacing wait and timecamp is
            // refreshed at that moment.
            if(!phone.equals("88888888")){
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        timecamp = System.currentTimeMillis();
                        smsObject.send(app,phone,command);
                    }
                }, interval);
            }
            else{
                // For this fixed number nothing is sent; a success event fires after 1 second so
                // the normal completion path in onEvent runs.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        //执行发送成功事件调用
                        BusEvent event = new BusEvent("KEY_SMS_SENDED","");
                        EventBus.getDefault().post(event);
                    }
                }, 1000);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        //模拟收到回执码
                        String smsCode = code.substring(1);
                        BusEvent event = new BusEvent("EVENT_SMS_REVICE_CODE","8"+smsCode);
                        EventBus.getDefault().post(event);
                    }
                }, 4000);
            }

        }
    }
    //短信发送成功事件消息
    public void onEvent(BusEvent event){
        // Completion of the send started by sendBuilder; the result is recorded and the next item
        // is scheduled.
        if(event.name.equals("KEY_SMS_SENDED")){
            // Removes the item just sent; the size check avoids an exception when the event
            // arrives with an empty queue.
            if(builders.size()>0){
                builders.remove(0);
            }
            String eventType = "KEY_SMSSTATUS_SENDED";
            // A non-null error on the event marks the item as failed; otherwise it counts as
            // successful.
            if(event.error!=null){
                currentBuilder.status = CommandSender.statusError;
                eventType = "KEY_SMSSTATUS_SENDEDERROR";
            }
            else{
                currentBuilder.status = CommandSender.statusOk;
            }
            //记录到日志
            if(logs==null){
                logs = Lists.newArrayList();
            }
            Map<String,Object> log = Maps.newHashMap();
            log.put("LOGS_STATUS",currentBuilder.status);
            log.put("LOGS_DESCRIPTION",currentBuilder.description);
            log.put("LOGS_TIME",System.currentTimeMillis());
            logs.add(log);
            // The whole log list is written back on every completion, so it grows with each send.
            AppStorage.put("KEY_LOGS",logs);
            BusEvent eventResult = new BusEvent(eventType,currentBuilder);
            EventBus.getDefault().post(eventResult);
            // Fraction of the run that is done; for example, with a total of 4 and 3 items left it
            // is (4-3)/4 = 0.25. When the queue is empty it is forced to 1.
            float progressValue = (float)(totalSmsQueueSize - builders.size())/totalSmsQueueSize;
            // The idle flag is cleared before the delayed sendBuilder call, otherwise that call
            // would return without sending.
            sendStatus = 0;
            if(builders.size()<=0){
                progressValue = 1f;
            }
            BusEvent eventProgress = new BusEvent("KEY_SMSSTATUS_PROGRESS",progressValue);
            EventBus.getDefault().post(eventProgress);
            // The next item waits AppConstants.smsDelay here, on top of the 12-second spacing
            // applied inside sendBuilder.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendBuilder();
                }
            }, AppConstants.smsDelay);
        }
        else if(event.name.equals("EVENT_SMS_REVICEIPC")){
            //前台接收到IPC推送
            AlertDialog.Builder builder = new AlertDialog.Builder(this.getApplicationContext(),AlertDialog.THEME_HOLO_LIGHT);
            // Built on the application context, so the window type is set below before show;
            // without it the dialog has no activity window to attach to.
            builder.setMessage(LocaleStrings.translate("Receive Alarm Message,Open IPC?"));
            builder.setPositiveButton(LocaleStrings.translate("Yes"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //点YES
                    String v = (String)event.data;
                    // The IPC list opens only when the pushed text contains "a=openipc"; other
                    // payloads just close the dialog.
                    if(v.contains("a=openipc")){
                        openIPCList();
                    }
                }
            });
            builder.setNegativeButton(LocaleStrings.translate("No"), null);
            AlertDialog dialog = builder.create();
            // API 26 and later require TYPE_APPLICATION_OVERLAY for app overlay windows; older
            // versions use TYPE_PHONE.
            if(Build.VERSION.SDK_INT>=26){
                dialog.getWindow().setType( WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
            }
            else{
                dialog.getWindow().setType( WindowManager.LayoutParams.TYPE_PHONE);
            }
            dialog.show();
            TextView messageView = (TextView)dialog.findViewById(android.R.id.message);
            messageView.setGravity(Gravity.CENTER);
        }else if (event.name.equals(LanguageLoader.eventFinished) && AppConfig.trackingEnabled)
        {
             // Runs only after the language strings have loaded and only when tracking is enabled,
             // so the dialog texts can be translated.
             new Thread(new Runnable() {
                @Override
                public void run() {
                    String url = "https://m.alarmvendor.example/" + AppConfig.versionKey;
                    MainApplication.httpClient.get(url, new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                            try {
                                String response = new String(binaryData, CharEncoding.UTF_8);
                                Gson gson = new Gson();
                                //解析
                                versionMap = gson.fromJson(response, Map.class);
                                // Gson stores JSON numbers as Double, hence the cast; a Status of
                                // -1 (-1.0) kills the process and exits.
                                if((int)((Double)versionMap.get("Status")).doubleValue()== -1){
                                    android.os.Process.killProcess(android.os.Process.myPid());
                                    System.exit( 0);
                                }
                                // Waits 3 seconds before comparing versions; an interrupted sleep
                                // is ignored.
                                try {
                                    TimeUnit.SECONDS.sleep(3);
                                }
                                catch (Exception e)
                                {

                                }

                                // The comparison is lexicographic: for example "1.0.3" against
                                // "1.0.5" is negative, so the update prompt is requested.
                                String local = DeviceUtils.getVersionName(getApplicationContext());
                                if(versionMap.containsKey("Data")){
                                    if(local!=null && local.compareTo((String)versionMap.get("Data"))<0){
                                        // Hands off to updateAlertHandler, which shows the dialog
                                        // on the thread that created it.
                                        updateAlertHandler.sendEmptyMessage(0);
                                    }
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                          }
                    });
                }
            }).start();
        }
    }
    /**
     * NEW_TASK is needed because the activity is started from the application context rather than
     * from an activity.
     */
    private void openIPCList(){
        Intent intent = new Intent(this, ListIPCActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);

    }
    private String ipcSupplier;
    /**
     * Starts the camera app chosen by the accessory's supplier, passing its decoded device ID and
     * password, flags and language strings in a Bundle.
     */
    public void openIPC(final Map<String,Object> mDataMap){
        this.ipcSupplier = null;
        // A missing supplier defaults to "tst"; any supplier other than "tst" or "hsl" returns
        // without action.
        this.ipcSupplier = (String)mDataMap.get("accessory_ipc_supplier");
        if(this.ipcSupplier==null){
            this.ipcSupplier="tst";
        }
        String entryActivity = null;
        if(this.ipcSupplier.equals("tst")){
            entryActivity = AppConfig.testPluginMain;
        }
        else if(this.ipcSupplier.equals("hsl")){
            entryActivity = AppConfig.hslPluginMain;
        }
        else{
            return;
        }
        // When the supplier's app is found, it is launched; otherwise the install dialog below is
        // shown.
        if(DeviceUtils.findIpcApp(this,this.ipcSupplier)!=null){
            String deviceKey = (String)mDataMap.get("accessory_key");
            // Returns without launching if the key cannot be decoded.
            String decryKey = QrPayloadDecoder.decode(deviceKey);
            if(decryKey==null){
                return;
            }
            if(entryActivity==null){
                return;
            }
            try{
                HashMap<String,Object> paraMap = new HashMap<String,Object>();
                // The decoded key is split on ':' into device ID and password; for example
                // "abc:123" gives devID "abc" and pwd "123", and "abc" gives an empty pwd.
                String[] para = decryKey.split(":");
                Intent intent = new Intent();
                Bundle bd = new Bundle();
                bd.putString("devID", para[0]);
                if(para.length>1){
                    bd.putString("pwd", para[1]);
                }
                else{
                    bd.putString("pwd", "");
                }
                bd.putString("name", (String)mDataMap.get("accessory_name"));
                // Unboxing casts: a missing accessory_wifi value throws and is caught by the outer
                // handler, which cancels the launch.
                bd.putBoolean("wifi", (boolean)mDataMap.get("accessory_wifi"));
                paraMap.put("key",deviceKey);
                paraMap.put("id",mDataMap.get("accessory_id"));
                if((boolean)mDataMap.get("accessory_wifi")){
                    paraMap.put("wifi",1);
                }
                else{
                    paraMap.put("wifi",0);
                }
                paraMap.put("ipc",mDataMap.get("accessory_ipc_supplier"));
                // Pattern "0" turns a number such as 2.0 into "2" for parseInt; a missing or
                // non-numeric value throws, and the capability falls back to 1.
                DecimalFormat df = new DecimalFormat("0");
                try{
                    int move = Integer.parseInt(df.format(mDataMap.get("accessory_ipc_move")));
                    bd.putInt("accessory_ipc_move",move);
                    paraMap.put("move",move);
                }
                catch (Exception e){
                    bd.putInt("accessory_ipc_move",1);
                    paraMap.put("move",1);
                }
                try{
                    int monitor = Integer.parseInt(df.format(mDataMap.get("accessory_ipc_monitor")));
                    bd.putInt("accessory_ipc_monitor",monitor);
                    paraMap.put("monitor",monitor);
                }
                catch (Exception e){
                    bd.putInt("accessory_ipc_monitor",1);
                    paraMap.put("monitor",1);
                }
                try{
                    int talk = Integer.parseInt(df.format(mDataMap.get("accessory_ipc_talk")));
                    bd.putInt("accessory_ipc_talk",talk);
                    paraMap.put("talk",talk);
                }
                catch (Exception e){
                    bd.putInt("accessory_ipc_talk",1);
                    paraMap.put("talk",1);
                }

                // The same values are also passed as one serializable map with short keys (key,
                // id, wifi, ipc, move, monitor, talk).
                bd.putSerializable("mDataMap", paraMap);
                Gson gson = new Gson();
                // Both the selected and the default language tables are sent as JSON so the other
                // app can display matching text.
                String langStr = gson.toJson(app.lang.LanguageLoader.selectedStrings);
                bd.putString("langStr", langStr);
                String defaultLangStr = gson.toJson(app.lang.LanguageLoader.defaultStrings);
                bd.putString("defaultLangStr", defaultLangStr);
                //注册的手机号与密码
                String userPwd = DeviceUtils.getUserPwd(this);
                String userPhone = DeviceUtils.getUserPhone(this);
                bd.putString("userPwd", userPwd);//密码
                bd.putString("userPhone", userPhone);//手机号
                intent.putExtras(bd);
                intent.setAction(entryActivity);
                // The explicit package makes the entry action resolve only within the supplier's
                // app found above.
                intent.setPackage(DeviceUtils.findIpcApp(this,this.ipcSupplier).activityInfo.packageName);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
        else{
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(LocaleStrings.translate("Install IPC App?"));
            builder.setPositiveButton(LocaleStrings.translate("Yes"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //点YES
                    Uri uri = null;
                    // Reads the supplier field when the button is tapped; a later openIPC call
                    // before the tap would change which install link opens.
                    if(ipcSupplier.equals("tst")){
                        uri = Uri.parse(AppConfig.testUrl);
                    }
                    else if(ipcSupplier.equals("hsl")){
                        uri = Uri.parse(AppConfig.hslUrl);
                    }
                    if(uri!=null){
                        Intent intent = new Intent(Intent.ACTION_VIEW,uri);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }

                }
            });
            builder.setNegativeButton(LocaleStrings.translate("No"), null);
            AlertDialog dialog = builder.create();
            if(Build.VERSION.SDK_INT>=26){
                dialog.getWindow().setType( WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
            }
            else{
                dialog.getWindow().setType( WindowManager.LayoutParams.TYPE_PHONE);
            }
            dialog.show();
            TextView messageView = (TextView)dialog.findViewById(android.R.id.message);
            messageView.setGravity(Gravity.CENTER);
        }

    }
    /**
     * 0 = idle, 1 = a queued send is in flight; set in sendBuilder and cleared in onEvent.
     */
    public int sendStatus;

    /**
     * Resolves the library to a file in the app's private "jniLibs" directory, lets
     * DeviceUtils.prepareLib handle that path, then loads it by absolute path.
     */
    public void loadLib(String lib){
        File tmpDir = getDir("jniLibs",0);
        File so = new File(tmpDir.getAbsolutePath()+ File.separator + lib);
        String sopath = so.getAbsolutePath();
        DeviceUtils.prepareLib(this,lib,sopath);
        System.load(sopath);
    }

    private final int RESULT_OK = -1;
    private Map<String,Object> versionMap;
    /**
     * Activities registered through addActivity; entries are never removed, so finished activities
     * stay in the list.
     */
    private List<Activity> activityList = new ArrayList<Activity>();
    public void addActivity(Activity activity) {
        activityList.add(activity);
    }
    /**
     * Finishes every registered activity while keeping the process alive.
     */
    public void exitIPCActivitys(){
        for (Activity activity : activityList) {
            activity.finish();
        }
    }
    /**
     * Finishes every registered activity and then ends the process.
     */
    public void exitApp(){
        for (Activity activity : activityList) {
            activity.finish();
        }
        System.exit(0);
    }
    /**
     * Returning null supplies no drawable for any image source in HTML text that uses this getter.
     */
    @Override
    public Drawable getDrawable(String html){
        return null;
    }
    /**
     * Created while the Application is constructed on the main thread, so messages sent from the
     * network callback are handled on the main thread.
     */
    private Handler updateAlertHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            AlertDialog.Builder builder = new AlertDialog.Builder(MainApplication.this.getApplicationContext(), AlertDialog.THEME_HOLO_LIGHT);
            builder.setTitle(LocaleStrings.translate("Warning"));
            builder.setMessage(LocaleStrings.translate("Found a new version,update?"));
            builder.setPositiveButton(LocaleStrings.translate("Yes"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //点YES

                    if(versionMap!=null && versionMap.containsKey("Url")){
                        // The download link comes from the same version response that triggered
                        // the prompt; with no "Url" key the Yes button does nothing.
                        String updateUrl = (String)versionMap.get("Url");
                        Uri uri = Uri.parse(updateUrl);
                        final Intent intent =  new Intent(Intent.ACTION_VIEW, uri);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        MainApplication.this.startActivity(intent);
                    }
                }
            });
            builder.setNegativeButton(LocaleStrings.translate("No"), null);
            AlertDialog dialog = builder.create();
            // Below API 26 this dialog uses TYPE_SYSTEM_ALERT, whereas the other dialogs use
            // TYPE_PHONE.
            if(Build.VERSION.SDK_INT>=26){
                dialog.getWindow().setType( WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
            }
            else{
                dialog.getWindow().setType( WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            }
            dialog.show();
            TextView messageView = (TextView)dialog.findViewById(android.R.id.message);
            messageView.setGravity(Gravity.CENTER);
        }
    };
}
