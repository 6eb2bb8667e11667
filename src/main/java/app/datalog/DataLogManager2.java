/*
 * Collects two streams of log data and passes them to one of two writer classes for local storage
 * or upload. Device-info lines from recordDevInfo build up in logLines. Once a header built from
 * the ParamStore, the location and build fields has been written, a DevInfoTask thread appends the
 * batch under uploadLock and may close the file through sendLockedDevInfo. Settings parsed by
 * handleWebScript become records in recordBrataliaBehavior, are queued in pendingBehaviors and are
 * flushed by uploadBehaviors on a UserBehaviorTask thread. AppConstants.isRecording picks
 * CloudFileWriter over ohaAliyunOssCtrl in every write path.
 */
package app.datalog;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import app.config.AppPrefs;
import app.bratalia.core.AppConstants;
import app.bratalia.core.ParamStore;
import com.syvimex.oha_api.osc.othe.CloudFileWriter;
import com.syvimex.oha_api.osc.othe.ohaAliyunOssCtrl;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class DataLogManager2
{
    Context context;

    /**
     * Shared by every formatDate caller; SimpleDateFormat keeps mutable state, so formatDate locks
     * on it. It yields a 14-digit stamp from year to seconds.
     */
    final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
      
    /**
     * Defaults written into behavior records until handleWebScript overwrites them.
     */
    String pattern = "2";
    int strength = 1;
    int frequency = 1;
    int width = 1; 
    /**
     * Set by //start and cleared by pause or stop; while true, each setting change is recorded at
     * once, and location-only records carry the real values.
     */
    public boolean started = false;
    /**
     * When false, the non-location records write zeros in place of the settings.
     */
    public boolean active = true;
    /**
     * True writes frequency in the first field; false writes 0 there and appends the pattern.
     */
    boolean opMode = true;
      
    /**
     * Touched by the recording thread and the upload path, so every access locks on the list
     * itself.
     */
    ArrayList pendingBehaviors = new ArrayList(); 

    /**
     * Seeded from AppPrefs coordinates and replaced by the locateCity result; a coordinate of "0"
     * counts as unknown.
     */
    IpLocator.LocationInfo location;

    /**
     * Device-info lines waiting to be written; recordDevInfo hands a copy to DevInfoTask and then
     * clears it.
     */
    ArrayList logLines = new ArrayList();
    ArrayList tempList = new ArrayList();
       
    /**
     * Set by pauseRecording and cleared by uploadDeviceInfo; while set, sendLockedDevInfo skips
     * the closing append.
     */
    boolean locked;

    /**
     * A zero-length array used only as a monitor, so DevInfoTask runs never overlap.
     */
    byte[] uploadLock = new byte[0];
    SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyyMMddHHmmss.SSS");

    /**
     * Snapshots the given list with clone, so the caller can clear its own list right after
     * building the task. If the clone fails, entries stays null. The two-argument constructor
     * leaves subDir null and unlockAfter false.
     */
    public abstract class ListTask implements Runnable {
        ArrayList entries = null;
        protected boolean forced;
        protected boolean unlockAfter;

        String subDir;
        public ListTask(boolean forced, boolean unlockAfter, ArrayList lines, String subDir) {
            this.subDir = subDir;
            this.forced = forced;
            this.unlockAfter = unlockAfter;
            
            try {
                entries = (ArrayList) lines.clone();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        public ListTask(boolean forced, ArrayList lines) {
            this.forced = forced;

            try {
                entries = (ArrayList) lines.clone();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    boolean forceSend = false;
    
    /**
     * Joins the snapshot into one string and appends it to the current fileName. fileName and
     * dated are read from the outer object when run starts, not when the task is built.
     */
    class DevInfoTask extends ListTask
    {
        DevInfoTask(boolean forced, boolean unlockAfter, ArrayList lines, String subDir) {
            super(forced, unlockAfter, lines, subDir);
        }
        
        @Override
        public void run() {
            String temp;
            int i = 0;

            if(AppConstants.isDebugLogging)
                Log.d(AppConstants.tensCommand, "RecordDevInfo lock begin");

            // Covers a failed clone in the ListTask constructor.
            if(entries == null) 
                 return;
                 
            // Serializes appends, so two batches can't interleave in the same file.
            synchronized(uploadLock) {
                if(AppConstants.isDebugLogging)
                    Log.d(AppConstants.tensCommand, "RecordDevInfo lock end 1: "+fileName);
                
                temp = "";
                int count = entries.size();
                if(count != 0) {
                    for(i = 0; i < count; i++) 
                        temp += entries.get(i);

                    if(AppConstants.isDebugLogging)
                        Log.d(AppConstants.tensCommand, "RecordDevInfo lock end 2: "+temp);
                    
                    if(AppConstants.isRecording) {
                        // The subDir is the yyyyMMdd day that recordDevInfo passes in; it is empty
                        // unless that call also wrote the header.
                        if(dated) 
                            CloudFileWriter.appendTextFileCatchAll(context, "device_info/"+subDir, fileName, temp, false);
                        else {
                            CloudFileWriter.appendTextFileCatchAll(context, "device_info", fileName, temp, false);
                        }
                    } else {
                        if(dated)
                            ohaAliyunOssCtrl.appendTextFileAndUpload(context, "device_info/"+subDir, fileName, temp, false);
                        else {
                            ohaAliyunOssCtrl.appendTextFileAndUpload(context, "device_info", fileName, temp, false);
                        }
                    }
                    
                    entries.clear();
                    // unlockAfter carries recordDevInfo's uploadNow flag; sendLockedDevInfo then
                    // does the closing append and resets fileName for the next file.
                    if(unlockAfter) {
                        if(dated)
                            sendLockedDevInfo("device_info/"+subDir);
                        else {
                            sendLockedDevInfo("device_info");
                        }
                    }
                } else{
                    if(AppConstants.isDebugLogging)
                        Log.d(AppConstants.tensCommand, "RecordDevInfo lock end 2: size = 0 ");
                }
            }
        }
    }

    /**
     * Writes the queued behavior records into one file named android_<serial>_<stamp>, with
     * FF_NA_NA.txt when forced and 00_NA_NA.txt otherwise. A non-forced empty batch writes
     * nothing; a forced one still writes a file with empty text.
     */
    class UserBehaviorTask extends ListTask
    {
        UserBehaviorTask(boolean forced, ArrayList lines) {
            super(forced, lines);
        }

        @Override
        public void run() {
            String temp = "";
            int i;
            // Captured before the sleep below, so the file name carries the time the task started.
            Calendar cal = Calendar.getInstance();
            int count = entries.size();
            String serial;
            
            if(!forced && count == 0) {
                entries.clear();
                return;
            }
            
            // entries can't be null here only if the clone succeeded; the caller's list is an
            // ArrayList, so clone is expected to work.
            for(i = 0; i < count; i++) {
                temp += entries.get(i);
            }

            entries.clear();
            serial = AppUtils.getSerial(context);
            
            try {
                Thread.sleep(10000);
            } catch(Exception e) {
                e.printStackTrace();
            }
            
            if(AppConstants.isRecording) {
                // Forced batches are written whole and uploaded; the others are appended to a
                // cached file with the trailing true flag.
                if(forced)
                    CloudFileWriter.writeTextFileAndUpload(context, "UserBehavior", 
                        "android_" + serial + "_" + formatDate(cal.getTime())+
                             "_FF_NA_NA.txt", temp);
                else {
                    CloudFileWriter.appendTextFile(context, "UserBehavior",
                        "android_" + serial + "_"+formatDate(cal.getTime())+
                                 "_00_NA_NA.txt", temp, true);
                }
            } else {
                if(forced) {
                    ohaAliyunOssCtrl.uploadIniFile(context, "UserBehavior",
                    "android_" + serial+"_"+formatDate(cal.getTime())+
                            "_FF_NA_NA.txt", temp);
                } else {
                    ohaAliyunOssCtrl.appendCacheFileAndUpload(context, "UserBehavior",
                    "android_" + serial+"_"+formatDate(cal.getTime())+
                            "_00_NA_NA.txt", temp, true);
                }
            }
        }
    }
    
    /**
     * Seeds the location from stored preferences first, so records can be built before any lookup
     * answers.
     */
    public DataLogManager2(Context ctx) {
        context = ctx;
        location = new IpLocator.LocationInfo();
        if(AppConstants.isDebugLogging) {
            Log.i("DataLogManager", "DataLogManager init " + AppPrefs.longitude + ";" + AppPrefs.latitude);
            Log.i("DataLogManager", "DataLogManager init " + location.longitude + ";" + location.latitude);
        }

        location.longitude = AppPrefs.longitude;
        location.latitude = AppPrefs.latitude;
        
        // Same gate as recordBrataliaBehavior: the lookup runs only when reading is off or already
        // finished.
        if(!AppConstants.isReadEnabled || AppConstants.isFinished)
            locateCity();
    }

    /**
     * Acts only on a ParamStore whose name starts with brataLia or &brataLia. It tests
     * urlClickInfo against the commands in order, and the first match wins. It returns null only
     * for a null paramStore and "OK" otherwise; parse errors are logged and swallowed.
     */
    public String handleWebScript(ParamStore paramStore, int deviceType, String urlClickInfo) {
        if(paramStore==null) return null;
        try {
            try {
                // indexOf equal to 0 is a prefix test, so the name must begin with brataLia or
                // &brataLia.
                if(paramStore.name.indexOf("brataLia")==0||paramStore.name.indexOf("&brataLia")==0) {
                    // //start also clears opMode, so later records carry the pattern field.
                    if(urlClickInfo.contains("//start")){
                        opMode = false;
                        active = true;
                        started = true;
                    }else if(urlClickInfo.contains("//pause_")||urlClickInfo.contains("//stop")) {
                        // Records before clearing active, so the stop record still carries the
                        // current values.
                        recordBrataliaBehavior(false);
                        active=false;
                        started=false;
                    }else if(urlClickInfo.contains("//pattern_")) {
                        // For "//pattern_3", split("_") gives ["//pattern", "3"], so pattern
                        // becomes "3".
                        String[] splits = urlClickInfo.split("_");
                        if(splits.length>=2) {
                            pattern=splits[1];
                            if(started)     recordBrataliaBehavior(false);
                        }
                    }else if(urlClickInfo.contains("//str_")) {
                        String[] splits=urlClickInfo.split("_");
                        if(splits.length>=2) {
                            // A non-numeric value throws NumberFormatException here, which the
                            // catch below logs; the setting is left unchanged.
                            strength=Integer.parseInt(splits[1]);
                            if(started)     recordBrataliaBehavior(false);
                        }
                    }else if(urlClickInfo.contains("//freq_")) {
                        String[] splits=urlClickInfo.split("_");
                        if(splits.length>=2) {
                            frequency=Integer.parseInt(splits[1]);
                            if(started)     recordBrataliaBehavior(false);
                        }
                    }else if(urlClickInfo.contains("//width_")) {
                        String[] splits=urlClickInfo.split("_");
                        if(splits.length>=2) {
                            width=Integer.parseInt(splits[1]);
                            if(started)     recordBrataliaBehavior(false);
                        }
                    } else if(urlClickInfo.contains("//opmode_1")) {
                        opMode=false;
                    }else if(urlClickInfo.contains("//opmode_0")) {
                        opMode=true;
                    }else if(urlClickInfo.contains("//opmode_2")) {
                        opMode=true;
                    }else if(urlClickInfo.contains("//opmode_3")) {
                        opMode=false;
                    }else if(urlClickInfo.contains("//param_")) {
                        // For "//param_5_10.5_200", strength is 5, frequency is (int)10.5 = 10 and
                        // width is 200; fewer than four parts changes nothing.
                        String[] splits=urlClickInfo.split("_");
                        if(splits.length>=4) {
                            strength=Integer.parseInt(splits[1]);
                            frequency=(int)Float.parseFloat(splits[2]);
                            width=Integer.parseInt(splits[3]);
                            if(started) recordBrataliaBehavior(false);
                        }
                    }else if(urlClickInfo.contains("oha://lock")) {
                        // nothing to do
                    }else if(urlClickInfo.contains("oha://unlock")) {
                        // nothing to do
                    }
                }
            
            } catch(Exception e) {
                e.printStackTrace();
                Logger.error("RecordWebScriptData Exception:"+ e.toString()+ ";UrlClickInfo="+urlClickInfo);
            }
        } catch(Throwable t) {
            // any remaining error is ignored
        }
        
        return "OK";
    }
    
    /**
     * Builds a new formatter on each call, so it needs no lock; it adds milliseconds after a dot.
     */
    public String formatTimestamp(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss.SSS");
        return sdf.format(date);
    }

    private String formatDate(Date date) {
        synchronized(dateFormat) {
            return dateFormat.format(date);
        }
    }

    /**
     * Clears locked, then starts a background send of every file in device_info, unless the
     * previous send thread is still alive.
     */
    public void uploadDeviceInfo() {
        locked = false;
        if(uploadThread != null && uploadThread.isAlive())
            return;
        uploadThread = null;

        uploadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                if(AppConstants.isDebugLogging)
                    Log.i("DataLogManager", "onPause :SentFolderFiles cp1");

                if(AppConstants.isRecording) 
                    CloudFileWriter.sendFolderFiles(context, "device_info");
                else {
                    ohaAliyunOssCtrl.sendFolderFiles(context, "device_info");
                }
                if(AppConstants.isDebugLogging)
                    Log.i("DataLogManager", "onPause :SentFolderFiles cp2");
            }
        });

        if(!uploadThread.isAlive())
            uploadThread.start();
    }

    public String devInfoText = "";

    
    /**
     * Set when a header is written and cleared by sendLockedDevInfo; empty means no file is open,
     * and sendLockedDevInfo then does nothing.
     */
    String fileName = "";
    
    /**
     * When true, device-info files go into a per-day subfolder under device_info.
     */
    boolean dated = false;

    float deviceVersion=0.0f;
    
    String spareText = "";

    String mstr_imei = "";
    /**
     * Each call queues one "imei=cmdinfo" line, with a Time= line before it when withTime is set.
     * The header is written once per file: when devInfoText is empty and either fullInfo comes
     * with known coordinates or uploadNow is set. Queued lines go out only on an uploadNow call
     * once a header exists.
     */
    public void recordDevInfo(ParamStore paramStore, String imei, String cmdinfo, 
        boolean withTime, boolean fullInfo,  boolean uploadNow) 
    {
        String strtemp="";
        String today = "";
        this.forceSend = uploadNow;
        Calendar cal = Calendar.getInstance();  
        if(withTime) { 
            try {
                // With imei "A" and cmdinfo "B", this gives "Time=<stamp>\nA=B\n".
                strtemp = String.format("Time=%s\n%s=%s\n", 
                    formatTimestamp(cal.getTime()), imei,  cmdinfo);
           } catch (Exception e) {
                e.printStackTrace();
                strtemp = String.format("%s=%s\n", imei,  cmdinfo);
           }
        }else {
            strtemp = String.format("%s=%s\n", imei,  cmdinfo);
        }
        // Queued before the null checks, so the line is kept even when paramStore or location is
        // missing and is sent by a later call.
        logLines.add(strtemp);

        if(paramStore == null){
            return;
        }
        if(location == null) {
            return;
        }

        // && binds tighter than ||, so this reads as (empty and fullInfo and both coordinates
        // known) or (empty and uploadNow).
        if(devInfoText.length() == 0 && fullInfo && !location.longitude.equals("0") && !location.latitude.equals("0")
            || devInfoText.length() == 0 && uploadNow ) {
            String deviceName = "";
            String hardwareVer = "";
            String uniqueId = "";
            String connectType = "";

            // A Bluetooth device (connType 1) puts BT in the file name. Any other value gives OTG.
            connectType = paramStore.connType==1? "BT": "OTG" ;
            
            // The prefix is split by position: a 16-character "ABCDEFGHIJKLMNOP" gives "AB",
            // "CDEF" and "GHIJKLMNOP". A shorter or null prefix leaves all three empty.
            if(paramStore.prefix != null && paramStore.prefix.length()>=16) {
                deviceName = paramStore.prefix.substring(0, 2);
                hardwareVer =  paramStore.prefix.substring(2, 6);
                uniqueId = paramStore.prefix.substring(6, 16);
            }

            devInfoText = String.format("LON=%s\nLAT=%s\nMN=%s\nURL=%s\nFV=%s\nUCI=0x%s\n"+
                "UD=%s\nUS=%s\nSId=%s\nPM=%s\nPPM=%s\nPO=%s\nPV=%s\nAV=%s(LAT=%s)\n", 
                location.longitude, location.latitude, paramStore.name,  paramStore.domain, paramStore.separator, deviceName,
                hardwareVer, uniqueId, paramStore.suffix, Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE, 
                deviceVersion, AppPrefs.appVersion, AppPrefs.appVersionCode);

            fileName = "android_" + AppUtils.getSerial(context) + "_"+ connectType
                +"_"+formatDate(cal.getTime())+".txt"; 

            if(AppConstants.isDebugLogging) {
                Log.d(AppConstants.tensCommand, "RecordDevInfo mStrDevInfo = "+devInfoText);
                Log.d(AppConstants.tensCommand, "RecordDevInfo mStrDevInfo mIpInfo.mstr_lon= "+ location.longitude);
            }

            SimpleDateFormat todayFormat = new SimpleDateFormat("yyyyMMdd");
            today =  todayFormat.format(cal.getTime());
            if(AppConstants.isRecording) {
                if(dated) {
                    // The header is written only when the file doesn't yet exist under the parent
                    // of the app's files directory.
                    if(false == CloudFileWriter.fileExists(context.getFilesDir().getParent()+"/device_info/"+today+"/"+fileName))
                        CloudFileWriter.appendTextFileCatchAll(context, "device_info/"+today , fileName, devInfoText, false);
                }else {
                    if(false == CloudFileWriter.fileExists(context.getFilesDir().getParent()+"/device_info/"+fileName)) 
                        CloudFileWriter.appendTextFileCatchAll(context, "device_info" , fileName, devInfoText, false);
                }
            } else {
                if(dated) {
                    if(false == ohaAliyunOssCtrl.fileExists(context.getFilesDir().getParent()+"/device_info/"+today+"/"+fileName))
                        ohaAliyunOssCtrl.appendTextFileAndUpload(context, "device_info/"+today , fileName, devInfoText, false);
                } else {
                    if(false == ohaAliyunOssCtrl.fileExists(context.getFilesDir().getParent()+"/device_info/"+fileName))
                        ohaAliyunOssCtrl.appendTextFileAndUpload(context, "device_info" , fileName, devInfoText, false);
                }
            }
        } 
        
        // Without uploadNow, the lines stay in logLines for a later call.
        if(!uploadNow || devInfoText.length() == 0) {
            return;
        }
   
        try {
            Thread thread =  new Thread(new DevInfoTask(true, forceSend, logLines, today));
            thread.start();
        } catch(Exception e) {
            e.printStackTrace();
        }
        // Safe to clear now, since the task already holds its own copy.
        logLines.clear();
    }

    /**
     * Resets logLines and devInfoText, so the next recordDevInfo starts a new header and file
     * name. Unless locked, it first appends empty text with the true flag to close the file; in
     * both cases fileName ends up empty.
     */
    public void sendLockedDevInfo(String subDir) {
        if(location != null) {
            if(fileName.equals(""))
                return;
                
            logLines.clear();
            devInfoText="";

            if(AppConstants.isDebugLogging)
                Log.d(AppConstants.tensCommand, "RecordDevInfo lock sent: "+fileName+" : ");
            if(!locked) {
                if(AppConstants.isRecording) {
                    CloudFileWriter.appendTextFileCatchAll(context, subDir, fileName, "", true);
                    
                } else {
                    ohaAliyunOssCtrl.appendTextFileAndUpload(context, subDir, fileName, "", true);
                }
            }else {
                fileName = "";
                if(AppConstants.isDebugLogging)
                    Log.d(AppConstants.tensCommand, "RecordDevInfo lock sent return;: "+fileName+" : ");
                return;
            }
            fileName = "";
        }
    }

    /**
     * Returns false while reading is enabled and not finished, when location is null, or when
     * either coordinate is "0". Otherwise it queues the 14-digit stamp, four two-digit fields and
     * the coordinates. With frequency 10, strength 5 and width 20, the fields read "10052002".
     */
    public boolean recordBrataliaBehavior(boolean setLocOnly) {
        if(AppConstants.isReadEnabled && !AppConstants.isFinished || location == null)
            return false;

        Calendar cal = Calendar.getInstance();  
        String strinfo=formatDate(cal.getTime());
        if(location.longitude.equals("0") || location.latitude.equals("0")) {
            if(AppConstants.isDebugLogging)
                Log.d("debug", "sentBrataliaBehavior error : lon and lat are null");
            return false;
        }
        // Location-only records use started rather than active and never add the pattern.
        if(setLocOnly) {
            if(started)
                strinfo+=String.format("%02d%02d%02d%02dLON%sLAT%s\n", 
                  frequency, strength, width, 2, location.longitude, location.latitude);
              else
                strinfo+=String.format("%02d%02d%02d%02dLON%sLAT%s\n", 
                  0, 0, 0, 2, location.longitude, location.latitude);
        }else {
            if(opMode) {
              if(active)
                  strinfo+=String.format("%02d%02d%02d%02dLON%sLAT%s\n", 
                      frequency, strength, width, 2, location.longitude, location.latitude);
                  else
                      strinfo+=String.format("%02d%02d%02d%02dLON%sLAT%s\n", 
                      0, 0, 0, 2, location.longitude, location.latitude);
              }else {
                  if(active)
                      strinfo+=String.format("%02d%02d%02d%02dLON%sLAT%sPattern%s\n",
                      0, strength, width, 2, location.longitude, location.latitude, pattern);
                  else
                      strinfo+=String.format("%02d%02d%02d%02dLON%sLAT%sPattern%s\n", 
                      0, 0, 0, 2, location.longitude, location.latitude, pattern);
            }
        }

        // The stamp is 14 characters and the four fields are 8 more, so LON sits at index 22. A
        // value above 99, such as strength 150 printed as "150", pushes it to 23 and drops the
        // record.
        if(strinfo.indexOf("LON") > 22) 
        {
            if(AppConstants.isDebugLogging)
                Log.d(AppConstants.tensCommand, "strinfo: return "+strinfo);
            return false;
        }

        synchronized(pendingBehaviors) {
            pendingBehaviors.add(strinfo);
        }

        return true;
    }

    /**
     * Starts an IP-based lookup; when it reports, the result replaces location. A new thread then
     * queues a location-only record, waits one second and forces an upload.
     */
    void locateCity() {
        IpLocator ipLocator = new IpLocator();
        
        ipLocator.locateByGeoPlugin();
        ipLocator.setListener(new IpLocator.LocationListener() {
            @Override
            public void onLocated(IpLocator.LocationInfo loc) {
                if (AppConstants.isDebugLogging) {
                    Log.d(AppConstants.tensCommand, "onStart:locateCityName_2 end :contry:" + (loc).country);
                }
                location = loc;
                if(AppConstants.isDebugLogging) {
                    Log.i("DataLogManager", "DataLogManager onGetCityFinish " + AppPrefs.longitude + ";" + AppPrefs.latitude);
                    Log.i("DataLogManager", "DataLogManager onGetCityFinish " + (loc).longitude + ";" + (loc).latitude);
                }
                new Thread(new Runnable() { 
                    @Override
                    public void run() { 
                        recordBrataliaBehavior(true);
                        try {
                            Thread.sleep(1000);
                            uploadBehaviors(true);

                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();

            }
        });
    }

    /**
     * Snapshots and clears under the lock, so records added afterwards go into the next batch.
     */
    public void uploadBehaviors(boolean uploadNow) {
        Thread thread;
        synchronized(pendingBehaviors) {
            thread = new Thread(new UserBehaviorTask(uploadNow, pendingBehaviors));
            pendingBehaviors.clear();
        }
        thread.start();
    }

    Thread uploadThread = null;
    /**
     * Interrupts only the device_info folder send started by uploadDeviceInfo; running behavior
     * and device-info tasks go on.
     */
    public void stopUpload() {
        if(uploadThread != null && uploadThread.isAlive()) {
            uploadThread.interrupt();
        }
    }
    
    /**
     * Sets locked so a pending sendLockedDevInfo skips its closing append. The sleep-mode check
     * then runs only while AppPrefs.isSleepModeChecked is false and marks itself done at once.
     */
    public void pauseRecording() {
        locked = true;
        
        if(!AppPrefs.isSleepModeChecked)
        {
            AppPrefs.setChkDoneSleepMode(true);

            String devMan = Build.MANUFACTURER;
            String devModel = Build.MODEL;
            // Blocks sleep mode when both the manufacturer and the model appear in blockedModels,
            // or when the manufacturer contains either of the two names tested in upper or lower
            // case.
            boolean isBlockedSleepModel = blockedModels.contains(devMan) && blockedModels.contains(devModel) 
                               ||devMan.contains("ASUS") || devMan.contains("asus") 
                               ||devMan.contains("OPPO") || devMan.contains("oppo");
               
            if(isBlockedSleepModel) 
                AppPrefs.setSleepMode(false);
        }
    }

    /**
     * Searched with plain substring contains, in maker:model; form.
     */
    String blockedModels = "asus:ASUS_T00N;\n"+
                "asus:ASUS_T00P;";

    /**
     * Starts an asynchronous device-info send on whichever writer isRecording selects.
     */
    public void cleanOldFiles() {
        if(AppConstants.isRecording)
            CloudFileWriter.sendDeviceInfoAsync(context);
        else {
            ohaAliyunOssCtrl.sendDeviceInfoAsync(context);
        }
    }
}
