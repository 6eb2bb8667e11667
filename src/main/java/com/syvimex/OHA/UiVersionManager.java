/*
 * Keeps several stored versions of a UI as directories under one base directory: a current one
 * (OhaOptions.curDir), a new one (OhaOptions.newDir) and prev ones named OhaOptions.prevDir plus
 * "_" and a key that is a 12-digit minute stamp, "old" or "default". Each directory is described
 * by a JSON file _dateInfo with the Version, Date, Lock and Url keys. Every public call resolves
 * its base directory through getBaseDir from the ConnectionConfig. createUiJson writes a fresh
 * descriptor and then trims the prev set using the ordered list from getUiInfoList. setUiVersion2
 * swaps a prev directory into the current slot and reports its Url through the OhaValueStore
 * callback.
 */
package com.syvimex.OHA;

import android.content.Context;

import app.bratalia.core.ConnectionConfig;
import app.util.AppLog;
import com.syvimex.oha_api.API.OhaOptions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

//=== A class to manage "Prev" versions of UI ===
public class UiVersionManager {
    /**
     * Keys of _dateInfo: readers copy Version into OhaState.status, Date into version, Lock into
     * enabled and, in readUiInfo2 only, Url into lastError.
     */
    private final String versionKey = "Version";
    private final String dateKey    = "Date";
    private final String lockKey    = "Lock";
    private final String urlKey     = "Url";
    /**
     * Used only for getFilesDir, which is the parent of every base directory.
     */
    private Context context = null;
    /**
     * createUiJson keeps the first maxUiCount entries of getUiInfoList and passes the Date of
     * every later entry to removeUi.
     */
    private int maxUiCount = 3;
    /**
     * Until setCallback replaces it, this store returns null and ignores writes, so a failed
     * getUiInfo gets a null status and setUiVersion2's report goes nowhere.
     */
    private OhaValueStore callback = new OhaValueStore() {
        @Override
        public String getValue(int _pageId) {
            return null;
        }

        @Override
        public void setValue(int _pageId, String _url) {
        }
    };

    public UiVersionManager(Context _context) {
        context = _context;
    }

    /**
     * matches() needs the whole key to match, so only "old", "default" or exactly 12 digits pass;
     * "Prev_old" or an 11-digit key throws, and separators never reach the directory name built in
     * getUiDir.
     */
    private void validateUiKey( String _uiKey ) throws Exception {
        Pattern p = Pattern.compile("(?:old|default)$|(?:[0-9]{12})$");
        Matcher m = p.matcher(_uiKey);
        if( !m.matches() ) {
            throw new Exception("Error!! _uiKey(" + _uiKey + ") has wrong format");
        }
    }

    /**
     * Builds the yyyyMMddHHmm key from the local clock; every field is zero-padded, so text order
     * equals time order, which getUiInfoList relies on when sorting.
     */
    private String getTimestamp() {
        Calendar cal = Calendar.getInstance();
        int _year = cal.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so January gives 0 and is written as 01.
        int _month = (cal.get(Calendar.MONTH))+1;
        int _date = cal.get(Calendar.DAY_OF_MONTH);
        int _hour = cal.get(Calendar.HOUR_OF_DAY);
        int _minute = cal.get(Calendar.MINUTE);

        return String.format("%04d%02d%02d%02d%02d",_year,_month,_date,_hour,_minute);
    }

    /**
     * Shared base for a null config or a group name starting with "&".
     */
    private File getRootDir() {
        String cacheDir = OhaOptions.cacheDir;
        File dir = new File(context.getFilesDir(), cacheDir);
        return dir;
    }

    /**
     * Per-page base, e.g. page 7 resolves to files/OhaPage_7.
     */
    private File getPageDir(int _pageId) {
        String targeDirName = "OhaPage_" + _pageId;
        File dir = new File(context.getFilesDir(), targeDirName);
        return dir;
    }

    /**
     * The key is checked before it is joined into the path, so a rejected key throws before any
     * File is used.
     */
    private File getUiDir(ConnectionConfig _config, String _uiKey) throws Exception {
        File baseDir = getBaseDir(_config);

        validateUiKey( _uiKey );
        File dir = new File( baseDir, OhaOptions.prevDir + "_" + _uiKey);
        return dir;
    }


    /**
     * Returns false when _dateInfo is missing, can't be opened or has no Lock key; unparsable JSON
     * in readJson still throws to the caller.
     */
    private boolean isLocked(File _Ui_file) throws Exception {
        if( !_Ui_file.isDirectory() )
            throw new Exception("Error! " + _Ui_file.getAbsolutePath() + " is not a directory");
        File jsonFile = new File( _Ui_file, "_dateInfo");
        if( !jsonFile.exists() )
            return false;

        JSONObject json = readJson(jsonFile);
        if( json == null )
            return false;

        try {
            return( json.getBoolean(lockKey) );
        }
        catch( JSONException e ) {
            e.printStackTrace();
            return false;
        }
    }


    /**
     * Returns null only when the file can't be opened; an empty or malformed file throws
     * JSONException. A 2500-byte file is read as 1024, 1024, then 452 bytes, and only the first
     * 452 bytes of the last buffer are appended.
     */
    private JSONObject readJson( File _jsonFile ) throws IOException, JSONException {
        FileInputStream fis;
        byte[] buf = new byte[1024];
        int len=0;
        String jsonStr = "";

        try {
            fis = new FileInputStream(_jsonFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
        try {
            while( (len = fis.read(buf)) == 1024 ) {
                jsonStr += new String(buf);
            }
            // read() returns -1 when the file size is a multiple of the buffer size
            if( len > 0 )
                jsonStr += (new String(buf)).substring(0, len);

            JSONObject json = new JSONObject(jsonStr);
            return json;
        } finally {
            fis.close();
        }
    }

    /**
     * Fails unless the path is an existing directory; missing keys leave the matching OhaState
     * fields as the constructor set them.
     */
    private OhaState readUiInfo2(File _file) throws Exception{

        AppLog.logInfo("readUiInfo(" + _file.getPath() + ") start");
        if( !_file.exists() )
            throw new Exception("Error!!" + _file.getPath() + " does not exist");
        if( _file.isFile() )
            throw new Exception("Error!!" + _file.getPath() + " must be a directory");

        OhaState uiInfo = new OhaState();
        JSONObject json = null;
        File dateFile = new File(_file,"_dateInfo");

        json = readJson( dateFile );
        // A directory with no _dateInfo yields a OhaState with none of its fields set here.
        if( json == null )
            return uiInfo;

        if( json.has(versionKey) ) {
            uiInfo.status = json.getString(versionKey);
            AppLog.logInfo("OhaVersionManager.readUiInfo, read version=" + uiInfo.status);
        }
        if( json.has(dateKey) ) {
            uiInfo.version = json.getString(dateKey);
            AppLog.logInfo("OhaVersionManager.readUiInfo, read updateTime=" + uiInfo.version);
        }
        if( json.has(lockKey) ) {
            uiInfo.enabled = json.getBoolean(lockKey);
            AppLog.logInfo("OhaVersionManager.readUiInfo, read isLock=" + uiInfo.enabled);
        }
        if( json.has(urlKey) ) {
            uiInfo.lastError = json.getString(urlKey);
            AppLog.logInfo("OhaVersionManager.readUiInfo, read URL=" + uiInfo.lastError);
        }

        return uiInfo;
    }

    /**
     * Deletes children depth-first so the directory is empty before its own delete; only the
     * top-level delete decides the result, and a missing path gives false.
     */
    private boolean deleteRecursive( File _file ) {
        if( !_file.exists() )
            return false;
        if( _file.isDirectory() ) {
            for( File child : _file.listFiles() ) {
                deleteRecursive(child);
            }
        }
        return _file.delete();
    }

    /**
     * Read-modify-write, so Version, Date and Url survive; without a _dateInfo a new file holding
     * only Lock is written.
     */
    private void writeLock( File _UiFile, boolean _newLock ) throws Exception {
        if( !_UiFile.isDirectory() )
            throw new Exception("Error! " + _UiFile.getAbsolutePath() + " is not a directory");
        File jsonFile = new File( _UiFile, "_dateInfo");

        JSONObject json = readJson(jsonFile);
        if( json == null )
            json = new JSONObject();
        json.put(this.lockKey, _newLock);
        this.writeJson(jsonFile, json);
    }


    /**
     * Overwrites the whole file with the JSON indented by 2 spaces, encoded in the platform
     * default charset.
     */
    private void writeJson( File _jsonFile, JSONObject _json ) throws IOException, JSONException {

        String jsonStr = _json.toString(2);
        AppLog.logInfo("OhaCtrl.createUiJson, _jsonStr=" + jsonStr);

        FileOutputStream fos = new FileOutputStream(_jsonFile);
        try {
            fos.write(jsonStr.getBytes());
        } finally {
            fos.close();
        }
    }

//=== A public interface to create a new UI ===
    public void createUi( ConnectionConfig _config ) throws IOException, JSONException {
        // Treats the UI as a new stamped version, so the descriptor goes under newDir and the prev
        // clean-up runs.
        createUiJson(_config, false);
    }

    //=== A public interface to create a new UI ===
    public void createUiJson(ConnectionConfig _config, Boolean _isNewPage ) throws IOException, JSONException {
        // A new page writes its descriptor straight into curDir with Date "default" and skips
        // every clean-up step; otherwise the descriptor goes under newDir with the current minute
        // stamp.
        AppLog.logInfo("OhaVersionManager.createUiJson start, _isNewPage=" + _isNewPage);
        String targetDir = OhaOptions.newDir;
        if( _isNewPage )
            targetDir = OhaOptions.curDir;

        int pageId = _config.status;
        boolean isLocalUi = _config.groupName.startsWith("&") ? true : false;
        AppLog.logInfo("OhaVersionManager.createUiJson start, Version = " + _config.title);
        // The descriptor path is built from the target name, so its parent is created below before
        // writing.
        File jsonFile = new File(getBaseDir(_config), targetDir + File.separator + "_dateInfo");
        AppLog.logInfo("createUiJson start, file=" + jsonFile.getAbsolutePath());

        JSONObject json = new JSONObject();
        json.put(versionKey, _config.title);
        if( _isNewPage )
            json.put(dateKey, "default");
        else
            json.put(dateKey, getTimestamp());

        json.put(lockKey, false);
        json.put(urlKey, _config.imagePath);
        // mkdirs also creates the base directory when this is the first UI for the page.
        if (!jsonFile.getParentFile().exists())
            jsonFile.getParentFile().mkdirs();
        writeJson(jsonFile, json);

        // === if _isNewPage == true, we should not remove any older UI files
        if( !_isNewPage ) {
// === 1st, move the plain Prev directory to Prev_old, or delete it if Prev_old already exists

            try {
                //=== oldest Prev check ===
                File _oldPrevF = new File(getBaseDir(_config), OhaOptions.prevDir);
                // Only one "old" slot exists: a plain prev directory is renamed into it once and
                // deleted on later calls.
                File _prevOldF = new File(getBaseDir(_config), OhaOptions.prevDir + "_" + "old");

                AppLog.logInfo("OhaVersionManager.createUiJson cp0a, _oldPrevF=" + _oldPrevF.getAbsolutePath());
                AppLog.logInfo("OhaVersionManager.createUiJson cp0b, _prevOldF=" + _prevOldF.getAbsolutePath());
                if (_oldPrevF.exists()) {
                    AppLog.logInfo("OhaVersionManager.createUiJson cp0c, _oldPrevF exists");
                    boolean _isOK = false;
                    if (_prevOldF.exists()) {
                        AppLog.logInfo("OhaVersionManager.createUiJson cp1a");
                        _isOK = deleteRecursive(_oldPrevF);
                        AppLog.logInfo("OhaVersionManager.createUiJson cp1b _isOK=" + _isOK);
                    } else {
                        AppLog.logInfo("OhaVersionManager.createUiJson cp1c");
                        _isOK = _oldPrevF.renameTo(_prevOldF);
                        AppLog.logInfo("OhaVersionManager.createUiJson cp1d _isOK=" + _isOK);
                        // The same JSON object is reused, so Prev_old also gets Lock false and
                        // this UI's Url, with Version "unknown" and Date "old".
                        json.put(versionKey, "unknown");
                        json.put(dateKey, "old");
                        jsonFile = new File(_prevOldF, "_dateInfo");
                        // If the rename failed, writing into the missing directory throws and the
                        // catch below logs it.
                        writeJson(jsonFile, json);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                AppLog.logError("Error, prev file process error!!");
            }

// === 2nd, keep at most maxUiCount Prev directories
            try {
                ArrayList<OhaState> _list;
                _list = getUiInfoList(_config);
                AppLog.logError("Keep MaxUiNo UI _list.size()!!" + _list.size());

                // With keys t3 > t2 > t1 plus "old" and "default" the list is [t3, t2, t1, old,
                // default], so indexes 3 and 4 are removed and the three newest stamps remain;
                // locked ones stay because removeUi returns false for them.
                if (_list.size() > maxUiCount) {
                    for (int i = maxUiCount; i < _list.size(); i++) {
                        this.removeUi(_config, _list.get(i).version);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                AppLog.logError("Keep MaxUiNo UI error!!");
            }
        }
    }

// === Returns a UiInfo of the current active UI ===
    public OhaState getCurrentUiInfo() {
        // A null config resolves to the shared root base directory.
        return getUiInfo(null);
    }

    /**
     * Reads the current directory's descriptor; if reading fails, the untouched fresh OhaState
     * gets version "unKnown" and a status of "unknown" or the callback value for the page id.
     */
    public OhaState getUiInfo(ConnectionConfig _config) {
        File baseDir = getBaseDir(_config);

        OhaState _ret = new OhaState();
        File _targetDirF = new File( baseDir, OhaOptions.curDir );

        try {
            _ret = readUiInfo2( _targetDirF );
        } catch (Exception e) {
            e.printStackTrace();
            _ret.version = "unKnown";
            if( _config == null )
                _ret.status = "unknown";
            else
                _ret.status = callback.getValue(_config.status);
        }

        return _ret;
    }

    /**
     * The "&" prefix on groupName selects the shared root, as does a null config; otherwise the
     * page directory is chosen by config.status.
     */
    public File getBaseDir( ConnectionConfig _config ) {
        if( _config == null ) {
            return getRootDir();
        }
        if( _config.groupName.startsWith("&") ) {
            return getRootDir();
        }
        return getPageDir(_config.status);
    }

    /**
     * Unlike the key-based methods, the date isn't validated here; any failure returns null
     * instead of a partial OhaState.
     */
    public OhaState getUiInfoByDate(ConnectionConfig _config, String _date ){
        OhaState _ret = new OhaState();
        File _targetDirF = new File( getBaseDir(_config), OhaOptions.prevDir + "_" + _date);
        try {
            _ret = readUiInfo2( _targetDirF );
        } catch (Exception e) {
            e.printStackTrace();
            _ret = null;
        }
        return _ret;
    }

// === Returns a list of the UiInfo of all Prev_* directories ===
    public ArrayList getUiInfoList(ConnectionConfig _config) {
        // Scans the base directory and orders the entries newest stamp first, then "old", then
        // "default"; a missing base directory gives an empty list.
        File baseDir = getBaseDir(_config);
        File[] _dirs = baseDir.listFiles();
        if( _dirs == null )
            _dirs = new File[0];
        ArrayList<OhaState> _ret = new ArrayList();
        OhaState _info;
        // The suffix after "Prev_" is captured as group 1 and must equal the Date in _dateInfo; a
        // bare "Prev" has no suffix and is skipped.
        Pattern _p = Pattern.compile("Prev(?:_(.*))$");
        Matcher _m;

        for( File _f : _dirs ) {
            _m = _p.matcher( _f.getName());
            if( _m.matches() ) {
                try {

                    _info = new OhaState();
                    JSONObject json = null;
                    File dateFile = new File(_f, "_dateInfo");

                    json = readJson(dateFile);
                    if (json != null) {
                        if (json.has(versionKey)) {
                            _info.status = json.getString(versionKey);
                        }
                        if (json.has(dateKey)) {
                            _info.version = json.getString(dateKey);
                        }
                        if (json.has(lockKey)) {
                            _info.enabled = json.getBoolean(lockKey);
                        }
                    }


                    // "default" always goes to the end as it is found.
                    if( _info.version.compareTo("default") == 0 ) {
                        _ret.add(_info);
                    }
                    else if( _info.version.compareTo("old") == 0 ) {
                        // "old" is placed just before a trailing "default" so it sits between the
                        // stamps and "default".
                        if( _ret.size()>  0 ) {
                            if( _ret.get(_ret.size()-1).version.compareTo("default") == 0 ) {
                                _ret.add(_ret.size()-1, _info);
                            }
                            else {
                                _ret.add(_info);
                            }
                        }
                        else
                            _ret.add(_info);
                    }
                    else {
                        String group1 = _m.group(1);

                        // find the first entry that is older, or is "old"/"default"
                        Boolean _isNotInsert = true;
                        int i = 0;
                        // Skips entries whose stamp is newer than or equal to this one; it stops
                        // at the first older stamp or at "old"/"default". With [t1, old] and a
                        // newer t2, the check at index 0 fails, so t2 is inserted at the front.
                        while (_isNotInsert && i < _ret.size()) {
                            String _sDate = _ret.get(i).version;
                            if (_sDate.compareTo(group1) >= 0 && _sDate.compareTo("old") != 0 && _sDate.compareTo("default") != 0) {
                                i++;
                            }
                            else {
                                _isNotInsert = false;
                            }
                        }

                        if( _info.version.compareTo("old") == 0 )
                            _ret.add(_info);
                        else if( _info.version.compareTo(group1) == 0 )
                            _ret.add(i, _info);
                        else {
                            // The mismatched entry is logged and left out of the list.
                            AppLog.logWarn("OhaCtrl.getUiInfoList Warning, " + " Date name(" + group1 + ") and Json value(" + _info.version + ") mismatch");
                        }
                    }

                }
                catch( Exception e ) {
                    // A directory whose descriptor can't be read or parsed is skipped, and the
                    // scan goes on.
                    e.printStackTrace();
                }
            }

        }

        for( int i=0; i < _ret.size(); i++ ) {
            AppLog.logInfo( "VerList(" + i + "), updateTime=" + _ret.get(i).version + ", version=" + _ret.get(i).status + ", lock=" + _ret.get(i).enabled);
        }
        return _ret;
    }

// === Returns all UiInfo as "date:version:Y|N" entries joined by commas ===
    public String getUiListString(ConnectionConfig _config) {
        // Entries keep the order of getUiInfoList and are joined with commas, with no trailing
        // comma.
        AppLog.logInfo("OhaVersionManager.getUiList start");
        ArrayList _list = getUiInfoList(_config);
        String _ret="";

        for(int i=0; i<_list.size(); i++ ) {
            String _uiInfo="";
            if( i!= 0 )
                _ret += ",";
            OhaState _info = (OhaState)_list.get(i);
            // enabled holds the Lock key, so an unlocked "old" entry with Version "unknown" gives
            // "old:unknown:N".
            _uiInfo = _info.version + ":" + _info.status + ":" + (_info.enabled?"Y":"N");
            _ret += _uiInfo;
            AppLog.logInfo( "OhaVersionManager.getUiList cp, i=" + i + ", _uiInfo=" + _uiInfo);
        }

        AppLog.logInfo( "OhaVersionManager.getUiList end, _ret=" + _ret);
        return _ret;
    }


// === return if the current version is locked ===
    public boolean isCurrentLocked(ConnectionConfig _config) throws Exception {
        // Throws if the current directory is missing or is not a directory.
        File baseDir = getBaseDir(_config);
        return isLocked( new File(baseDir,OhaOptions.curDir) );
    }

// === return if prev version "_date" is locked ===
    public boolean isUiLocked( ConnectionConfig _config, String _uiKey) throws Exception {
        // The key goes through validateUiKey in getUiDir, so a bad key throws before any file is
        // read.
        return isLocked( getUiDir(_config, _uiKey) );
    }

// === remove specific version prev/version_xxx(timestamp)
    public boolean removeUi( ConnectionConfig _config, String _uiKey) throws Exception {

        // A missing or non-directory target throws, a locked one returns false untouched, and
        // otherwise the result is that of deleteRecursive.
        AppLog.logInfo("removeUi cp0 (" + _config.status + ", " + _uiKey + ")start");
        validateUiKey(_uiKey);
        boolean debugMode = OhaOptions.debugLog;

        File _dirFile = getUiDir( _config, _uiKey );
        if( !_dirFile.exists() ) {
            throw new Exception("Error!!No such version with the _date(" + _uiKey + ") !!_dirFile=" + _dirFile.getPath());
        }
        if( ! _dirFile.isDirectory() ) {
            throw new Exception("Error!!UI file(" + _dirFile.getPath() + ") is not a directory!!");
        }
        if( isLocked( _dirFile) )
            return false;

        boolean _isOK = deleteRecursive(_dirFile);
        return _isOK;
    }

// === to change the locking of the current version
    public void setCurrentLock( ConnectionConfig _config, boolean _newLock ) throws Exception {
        // Locks the directory in the current slot; after setUiVersion2 that is the former prev UI.
        File baseDir = getBaseDir(_config);
        File currentUiDir = new File(baseDir, OhaOptions.curDir);
        writeLock( currentUiDir, _newLock );
    }


    /**
     * Replaces the default store that does nothing.
     */
    public void setCallback( OhaValueStore _callback ) {
        callback = _callback;
    }
// === Chage the locking of the version with the updateTime = _date ===
    public void setUiLock( ConnectionConfig _config, String _uiKey, boolean _newLock ) throws Exception {
        // The key is validated in getUiDir; the directory must exist or writeLock throws.
        File _UiFile = getUiDir( _config, _uiKey );
        writeLock(_UiFile, _newLock);
    }

//=== set the version with _date prev_date as current ===
    public void setUiVersion2(ConnectionConfig _config, String _uiKey) throws Exception {
        // Runs in order: read the current Date, move the current directory to prev_<that Date>,
        // then move the chosen prev into the current name.
        AppLog.logInfo("setUiVersion(" + _config.status + ", " + _uiKey + ")");
        File _prevF = getUiDir( _config, _uiKey );
        File baseDir = getBaseDir(_config);
        File _currentF = new File(baseDir, OhaOptions.curDir);
        OhaState _currentInfo = readUiInfo2(_currentF);
        // The Date of the current UI becomes its prev key, e.g. "default" yields prev_default,
        // which validateUiKey accepts later.
        File _newPrevF = new File(baseDir, OhaOptions.prevDir + "_" + _currentInfo.version);

        AppLog.logInfo("setUiVersion cp0: _newPrev=" + _newPrevF.getAbsolutePath() + ", _prev=" + _prevF.getAbsolutePath());

        if( !_prevF.exists() )
            throw new Exception( "Error!!The UI with updateTime=" + _uiKey + " does not exist(" + _prevF.getAbsolutePath() + ")");
        // The current directory must be moved aside first so its name is free for the prev
        // directory.
        _currentF.renameTo(_newPrevF);

        _prevF.renameTo(_currentF);

        // The URL passed to the callback is the one recorded in the _dateInfo of the UI now current.
        String configUrl = readUiInfo2(_currentF).lastError;
        if( configUrl == null )
            throw new Exception( "Error!!configUrl is null");
        // The page id from config.status selects where the store records the Url.
        callback.setValue(_config.status, configUrl);
        AppLog.logInfo( "OhaCtrl.setUiVersion end");
    }
}
