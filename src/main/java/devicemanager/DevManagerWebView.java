package devicemanager;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.config.AppPrefs;
import app.devicecheck.OnlineChecker;
import app.icon.BitmapCallback;
import app.util.ArrayDataChecker;
import app.util.AppLog;
import app.util.AssetFileUtil;

import com.syvimex.OHA.OhaBaseTask;
import com.syvimex.OHA.WebCtrl.CommandHandler;
import com.syvimex.OHA.WebCtrl.FragmentOhaWebCtrl;
import com.syvimex.OHA.WebCtrl.LoadCallback;
import com.syvimex.OHA.WebCtrl.OhaWebViewCtrl;
import com.syvimex.home.AppConfig;
import com.syvimex.home.DataMainList;
import com.syvimex.home.Home;
import com.syvimex.home.HomeManager;
import com.syvimex.home.OhaSettings;
import com.syvimex.oha_api.API.OhaOptions;
import com.syvimex.webctrl.BrowserPanel;

import java.io.File;
import java.net.URLDecoder;

public class DevManagerWebView {
   private ViewGroup container;
   Context context = null;
   public boolean attached = false;
   WebView webView = null;
   private TextView titleView = null;
   private TextView subTitleView = null;
   OhaWebViewCtrl webViewCtrl = null;
   ProgressBar progressBar = null;
   int progress = 0;
   public boolean webViewInitDone = false;
   public int lastPageIndex = 9999;
   public int pageIndex = 9999;
   boolean waitedOnce = false;
   boolean resumed = false;
   boolean useDelayedLoad = true;
   boolean loadStarted = false;
   Runnable loadPageRunnable = new Runnable() {
      @Override
      public void run() {
         Home home = (Home)DevManagerWebView.this.context;
         HomeManager homeManager = home.homeManager;
         boolean isHaveDevConnect = homeManager.checkBusy(false);
         if (AppConfig.logEnabled) {
            Log.i("DevManagerWebView", "DevManagerWebView :_LoadWebPage cp1");
         }

         boolean isDisplay = home.getCurDisplayMainListPage() != null && DevManagerWebView.this.resumed;
         if (AppConfig.logEnabled) {
            if (home.getCurDisplayMainListPage() == null) {
               Log.i("DevManagerWebView", "DevManagerWebView _LoadWebPage:GetCurDisplayMainListPage =null");
            }

            if (AppConfig.logEnabled) {
               Log.i("DevManagerWebView", "DevManagerWebView _LoadWebPage:mbOnResume =" + DevManagerWebView.this.resumed);
            }
         }

         if (AppConfig.logEnabled) {
            Log.i("DevManagerWebView", "DevManagerWebView _LoadWebPage: cp2.0 mControlWevViewProgress=" + DevManagerWebView.this.controlProgress + ";bIsHaveDevConnect=" + isHaveDevConnect + ";bIsDisplay=" + isDisplay);
         }

         if (!DevManagerWebView.this.loadStarted) {
            int currentProgress = DevManagerWebView.this.controlProgress;
            // wait one time longer while a device is still loading or the page is not shown
            if ((currentProgress != 100 && isHaveDevConnect || !isDisplay) && !DevManagerWebView.this.waitedOnce) {
               DevManagerWebView.this.waitedOnce = true;
               if (AppConfig.logEnabled) {
                  Log.i("DevManagerWebView", "DevManagerWebView _LoadWebPage: cp2.1 mbIsWaitOnce=" + DevManagerWebView.this.waitedOnce);
               }

               DevManagerWebView.this.mainHandler.postDelayed(DevManagerWebView.this.loadPageRunnable, 1500L);
               if (AppConfig.logEnabled) {
                  Log.i("DevManagerWebView", "DevManagerWebView _LoadWebPage: cp4 mControlWevViewProgress=" + DevManagerWebView.this.controlProgress);
               }

               return;
            }

            if (currentProgress == 100 && isHaveDevConnect || !isHaveDevConnect || isDisplay) {
               if (AppConfig.logEnabled) {
                  Log.i("DevManagerWebView", "DevManagerWebView _LoadWebPage: cp2 mControlWevViewProgress=" + DevManagerWebView.this.controlProgress + ";bIsHaveDevConnect=" + isHaveDevConnect + ";bIsDisplay=" + isDisplay);
               }

               (new Thread(new Runnable() {
                  public void run() {
                     try {
                        if (AppConfig.logEnabled) {
                           Log.i("DevManagerWebView", "DevManagerWebView _LoadWebPage: cp2.1 mControlWevViewProgress=" + DevManagerWebView.this.controlProgress);
                        }

                        DevManagerWebView.this.webViewCtrl.runUrlLoadLocal("file:///android_asset/html/DeviceManager/index.html");
                        DevManagerWebView.this.loadStarted = true;
                     } catch (Exception e) {
                        e.printStackTrace();
                        DevManagerWebView.this.loadStarted = false;
                        DevManagerWebView.this.mainHandler.postDelayed(DevManagerWebView.this.loadPageRunnable, 1000L);
                     }

                  }
               })).start();
               if (AppConfig.logEnabled) {
                  Log.i("DevManagerWebView", "DevManagerWebView _LoadWebPage: cp3");
               }
            } else {
               DevManagerWebView.this.mainHandler.postDelayed(DevManagerWebView.this.loadPageRunnable, 1000L);
               if (AppConfig.logEnabled) {
                  Log.i("DevManagerWebView", "DevManagerWebView _LoadWebPage: cp4 mControlWevViewProgress=" + DevManagerWebView.this.controlProgress);
               }
            }
         }
      }
   };
   boolean progressFinished = false;
   int controlProgress = 0;
   String mapData = "";
   boolean pollingEnabled = true;
   public boolean flagB = false;
   boolean otgEnabled = true;
   boolean otgConnected = false;
   boolean bleConnected = false;
   RelativeLayout overlayLayout = null;
   RelativeLayout popupLayout = null;
   BrowserPanel helperCtrl = null;
   private DevManagerWebView.WebViewCallback callback;
   DataMainList homeModel;
   Handler mainHandler;
   private LayoutInflater inflater;
   private View rootView;
   private LoadCallback pollingController = new LoadCallback() {
      public void onResult(boolean enabled, int index) {
      }
   };
   private CommandHandler swiftHandler = new CommandHandler() {
      public String runCommand(String command) {
         return null;
      }

      public void onSwift() {
      }

      public void writeData(int index, byte[] data) {
      }

      public String readData(int index, byte code, byte subCode, int value) {
         return null;
      }

      public void onTest(String text) {
      }

      public void onStopPolling() {
      }
   };
   PageActions pageActions;
   OnlineChecker usageChecker;

   public DevManagerWebView(Context context, DataMainList homeModel) {
      this.context = context;
      this.inflater = (LayoutInflater)this.context.getSystemService("layout_inflater");
      this.rootView = this.inflater.inflate(2131296283, (ViewGroup)null);
      this.mainHandler = new Handler(Looper.getMainLooper());
      this.homeModel = homeModel;
      if (this.context == null) {
         Log.e("_context null", "DevManagerWebView:context null");
      } else if (AppConfig.logEnabled) {
         Log.i("_context null", "DevManagerWebView:context null = false");
      }

      if (this.context == null) {
         Log.e("_context null", "DevManagerWebView:onCreateView _context null");
         OhaSettings.setInitUiFail(true);
      } else if (AppConfig.logEnabled) {
         Log.i("_context null", "DevManagerWebView:onCreateView _context null=false");
      }

      this.popupLayout = (RelativeLayout)this.rootView.findViewById(2131165526);
      this.popupLayout.setVisibility(View.INVISIBLE);
      if (AppConfig.showOverlay) {
         this.overlayLayout = (RelativeLayout)this.rootView.findViewById(2131165567);
         this.overlayLayout.setVisibility(View.VISIBLE);
      }

   }

   public void onDetach() {
   }

   public void runJavaCmd(String cmd, String[] args) throws Exception {
      boolean isMainThread = Looper.myLooper() == Looper.getMainLooper();
      AppLog.logInfo("DevManagerWebView runJavaCmd _cmd=" + cmd + ";bIsMainThread=" + isMainThread);
      if (this.webView == null || this.webView.getVisibility() != View.INVISIBLE) {
         if (isMainThread) {
            // waiting for the page must not block the main thread
            (new Thread(new JavaCmdRunner(this, cmd, args))).start();
         } else {
            int count = 0;
            AppLog.logInfo("DevManagerWebView runJavaCmd _cmd=" + cmd + ";nCount=0;isfinish=" + (this.webViewCtrl != null && this.webViewCtrl.isPageFinished()) + ";mbIsWebViewInitDone=" + this.webViewInitDone + ";mProgress" + this.progress);

            // wait up to 1000 * 100 ms until the page is loaded and initialised
            while((this.webViewCtrl == null || !this.webViewCtrl.isPageFinished() || !this.webViewInitDone || this.progress != 100) && count < 1000) {
               if (cmd.equals("addPage")) {
                  AppLog.logError("DevManagerWebView runJavaCmd break _cmd=" + cmd);
                  return;
               }

               try {
                  Thread.sleep(100L);
               } catch (Exception e) {
                  e.printStackTrace();
               }

               ++count;
            }

            if (AppConfig.logEnabled) {
               if (count >= 100) {
                  AppLog.logError("DevManagerWebView runJavaCmd _cmd=" + cmd + ";nCount=" + count + ";isfinish=" + (this.webViewCtrl != null && this.webViewCtrl.isPageFinished()) + ";mbIsWebViewInitDone=" + this.webViewInitDone + ";mProgress" + this.progress);
               } else {
                  AppLog.logInfo("DevManagerWebView runJavaCmd _cmd=" + cmd + ";nCount=" + count + ";isfinish=" + this.webViewCtrl.isPageFinished() + ";mbIsWebViewInitDone=" + this.webViewInitDone + ";mProgress" + this.progress);
               }
            }

            if (count > 0) {
               try {
                  Thread.sleep(50L);
               } catch (Exception e) {
                  e.printStackTrace();
               }
            }

            if (this.webViewCtrl != null) {
               synchronized (this) {
                  this.webViewCtrl.runJavaCmd(cmd, args);
               }
            }
         }

      } else {
         if (AppConfig.logEnabled) {
            Log.i(OhaOptions.logTag, "FragmentOhaWebCtrl.runJavaCmd  return View.INVISIBLE:");
         }

      }
   }

   public void setBleConnected(final boolean connected) {
      this.bleConnected = connected;
      if (connected) {
         this.updateBle("OK");
      } else {
         this.updateBle("NC");
      }

   }

   public void setPageActions(PageActions actions) {
      this.pageActions = actions;
   }

   public void setOtgEnabled(boolean enabled) {
      this.otgEnabled = enabled;
      (new Thread(new Runnable() {
         public void run() {
            if (DevManagerWebView.this.otgEnabled) {
               if (DevManagerWebView.this.otgConnected) {
                  DevManagerWebView.this.updateOtg("OK");
               } else if (AppPrefs.usbOtgStatus != 1 && AppPrefs.usbOtgStatus != 0) {
                  DevManagerWebView.this.updateOtg("NA");
               } else {
                  DevManagerWebView.this.updateOtg("NC");
               }
            } else {
               DevManagerWebView.this.updateOtg("NA");
            }

         }
      })).start();
   }

   public void setOtgConnected(boolean connected) {
      this.otgConnected = connected;
      if (connected) {
         this.updateOtg("OK");
      } else if (this.otgEnabled) {
         this.updateOtg("NC");
      } else {
         this.updateOtg("NA");
      }

   }

   public void setCallback(DevManagerWebView.WebViewCallback callback) {
      this.callback = callback;
   }

   public void dismissHome() {
      Home home = (Home)this.context;
      home.showActionBar(false);
   }

   public void updateBle(String status) {
      AppLog.logInfo("DevManagerWebView updateBLE start:  _status=" + status);

      try {
         String[] args = new String[]{"S" + status};
         this.runJavaCmd("updateBLE", args);
      } catch (Exception e) {
         e.printStackTrace();
      }

      AppLog.logInfo("DevManagerWebView updateBLE end ");
   }

   public void updateOtg(String status) {
      AppLog.logInfo("DevManagerWebView updateOTG start:  _status=" + status);

      try {
         String[] args = new String[]{"S" + status};
         this.runJavaCmd("updateOTG", args);
      } catch (Exception e) {
         e.printStackTrace();
      }

      AppLog.logInfo("DevManagerWebView updateOTG end ");
   }

   public boolean addPage(String modelName, String softwareUrl, String title, String subtitle, String pageVersion, String snapshot, String createdTime) {
      AppLog.logInfo("DevManagerWebView AddPage start: is web finish=" + (this.webViewCtrl != null && this.webViewCtrl.isPageFinished()));
      if (!this.webViewInitDone) {
         return false;
      } else {
         String firstLabel;
         String secondLabel;
         if (AppConfig.swapLabels) {
            firstLabel = subtitle;
            secondLabel = title;
         } else {
            firstLabel = title;
            secondLabel = subtitle;
         }

         try {
            String[] args = new String[]{"S" + modelName, "S" + softwareUrl, "S" + firstLabel, "S" + secondLabel, "S" + pageVersion, "S" + snapshot, "S" + createdTime};
            this.runJavaCmd("addPage", args);
         } catch (Exception e) {
            e.printStackTrace();
         }

         AppLog.logInfo("DevManagerWebView AddPage ");
         return true;
      }
   }

   void checkDevUsage(boolean manual) {
      this.usageChecker.checkOnline(manual);
   }

   public void onWebProgressChanged(int webIndex, int newProgress) {
      this.controlProgress = newProgress;
      if (newProgress == 100) {
         if (AppConfig.logEnabled) {
            Log.i("user manaul", "HomePageWebView.initHomeWebUrl CtrlWebViewProgressChanged cp1");
         }

         this.progressFinished = true;
      }

   }

   public void plugOut() {
      try {
         this.runJavaCmd("plugOut", new String[0]);
      } catch (Exception e) {
         e.printStackTrace();
      }

      AppLog.logInfo("DevManagerWebView DevPlugOut ");
   }

   public void plugIn(int index, String serialId) {
      AppLog.logInfo("DevManagerWebView DevPlugin _nPageIndex=" + index + ";_strSerialId=" + serialId);

      try {
         String[] args = new String[]{"D" + index, "S" + serialId};
         this.runJavaCmd("plugIn", args);
      } catch (Exception e) {
         e.printStackTrace();
      }

      AppLog.logInfo("DevManagerWebView DevPlugin _nPageIndex=" + index + ";_strSerialId=" + serialId);
   }

   public String getMapData() {
      int size = this.homeModel.deviceInfoList.size();
      if (AppConfig.logEnabled) {
         Log.i(this.getLogTag(), "DevManagerWebView ohadm://getMapdata start ");
      }

      String result = OhaSettings.devManagerMapData;
      if (AppConfig.logEnabled) {
         Log.i(this.getLogTag(), "DevManagerWebView ohadm://getMapdata org strMapdata =" + result);
      }

      if (AppConfig.ignoreStoredMap) {
         result = "";
      }

      String[] entries = result.split(":");
      if (entries.length > 0 && ArrayDataChecker.hasDuplicateElements(this.context, entries)) {
         result = this.resetMapData(false);
      }

      if (result.length() == 0 || entries.length != size) {
         if (AppConfig.logEnabled) {
            Log.e(this.getLogTag(), "DevManagerWebView ohadm://getMapdata reset pArray.length =" + entries.length + ";Page Size=" + size);
         }

         result = this.resetMapData(false);
      }

      if (AppConfig.logEnabled) {
         Log.i(this.getLogTag(), "DevManagerWebView ohadm://getMapdata return =" + result);
      }

      return result;
   }

   String getPageSnapshotPath(int pageId) {
      String path = "OhaPage_" + pageId + File.separator + "snap";
      return AssetFileUtil.getFirstFilePath(this.context, path);
   }

   public void refreshList() {
      AppLog.logInfo("DevManagerWebView RefreshList");
      if (this.webViewInitDone && this.webView != null && this.mainHandler != null) {
         this.webViewInitDone = false;
         AppLog.logInfo("DevManagerWebView RefreshList start post mbIsWebViewInitDone=" + this.webViewInitDone);
         this.mainHandler.post(new Runnable() {
            public void run() {
               try {
                  DevManagerWebView.this.webViewInitDone = false;
                  AppLog.logInfo("DevManagerWebView RefreshList post done mbIsWebViewInitDone=" + DevManagerWebView.this.webViewInitDone);
                  DevManagerWebView.this.homeModel = ((Home)DevManagerWebView.this.context).homeManager;
                  DevManagerWebView.this.webViewCtrl.ResetPageFinished();
                  AppLog.logInfo("DevManagerWebView RefreshList reload start mbIsWebViewInitDone=" + DevManagerWebView.this.webViewInitDone);
                  DevManagerWebView.this.webView.reload();
                  AppLog.logInfo("DevManagerWebView RefreshList  reload done mbIsWebViewInitDone=" + DevManagerWebView.this.webViewInitDone);
                  DevManagerWebView.this.setOtgConnected(DevManagerWebView.this.otgConnected);
                  DevManagerWebView.this.setBleConnected(DevManagerWebView.this.bleConnected);
               } catch (Exception e) {
                  e.printStackTrace();
               }

            }
         });
      }
   }

   public String resetMapData(boolean addNew) {
      Home home = (Home)this.context;
      this.homeModel = home.homeManager;
      int size = this.homeModel.deviceInfoList.size();
      if (AppConfig.logEnabled) {
         Log.i(this.getLogTag(), "DevManagerWebView : ResetMapData size=" + size + ";bIsAddNew=" + addNew);
      }

      String result;
      if (addNew && size > 0) {
         // the newest page goes first, followed by the existing ones in order
         int lastIndex = size - 1;
         result = lastIndex + ":";

         for(int i = 0; i < lastIndex; ++i) {
            result = result + i;
            if (i + 1 < lastIndex) {
               result = result + ":";
            }
         }
      } else {
         result = "";

         for(int i = 0; i < size; ++i) {
            result = result + i;
            if (i + 1 < size) {
               result = result + ":";
            }
         }
      }

      if (AppConfig.logEnabled) {
         Log.i(this.getLogTag(), "DevManagerWebView : ResetMapData=" + result);
      }

      OhaSettings.setDevManagerMapData(result);
      this.pageActions.updateMap(result);
      return result;
   }

   public void setPollingEnabled(boolean enabled) {
      if (this.pollingEnabled) {
         if (AppConfig.logEnabled) {
            if (enabled) {
               Log.d("", "polling switch : SetPollingEnable = on ");
            } else {
               Log.d("", "polling switch : SetPollingEnable = off");
            }
         }

         this.pollingController.onResult(enabled, this.pageIndex);
      }
   }

   public void setPollingEnable(boolean enabled) {
      if (AppConfig.logEnabled) {
         if (enabled) {
            Log.d("", "polling switch : SetPollingEnable = on ");
         } else {
            Log.d("", "polling switch : SetPollingEnable = off");
         }
      }

      this.pollingEnabled = enabled;
      this.pollingController.onResult(enabled, this.pageIndex);
   }

   public void setUsageStatus(int availableCount, int usageCount) {
      AppLog.logInfo("DevManagerWebView SetUseageStatus _availdevCount=" + availableCount + ";_devUsageCount=" + usageCount);

      try {
         String[] args = new String[]{"S" + Build.MODEL, "D" + availableCount, "D" + usageCount};
         this.runJavaCmd("phoneInfo", args);
      } catch (Exception e) {
         e.printStackTrace();
      }

      AppLog.logInfo("DevManagerWebView SetUseageStatus ");
   }

   void shareText(String text) {
      Intent intent = new Intent("android.intent.action.SEND");
      intent.setType("text/plain");
      intent.putExtra("android.intent.extra.SUBJECT", this.context.getString(2131558446) + this.context.getString(2131558502));
      intent.putExtra("android.intent.extra.TEXT", text);
      this.context.startActivity(Intent.createChooser(intent, this.context.getString(2131558504)));
   }

   void showGuestbook(final String content) {
      this.mainHandler.post(new OhaBaseTask(content) {
         @Override
         public void run() {
            if (DevManagerWebView.this.helperCtrl == null) {
               DevManagerWebView.this.initHelperWebView();
            }

            String text = this.key;
            DevManagerWebView.this.popupLayout.removeAllViews();
            DevManagerWebView.this.popupLayout.setVisibility(View.VISIBLE);
            DevManagerWebView.this.popupLayout.bringToFront();
            DevManagerWebView.this.helperCtrl.open(DevManagerWebView.this.popupLayout, text, "");
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)DevManagerWebView.this.popupLayout.getLayoutParams();
            int verticalPadding = DevManagerWebView.this.webView.getHeight() / 10;
            int horizontalPadding = DevManagerWebView.this.webView.getWidth() / 10;
            DevManagerWebView.this.popupLayout.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
         }
      });
   }

   public void attachTo(ViewGroup parent) {
      this.container = parent;
      this.attached = true;
      parent.addView(this.rootView);
      this.initView();
   }

   public void updatePage(int index, String modelName, String softwareUrl, String title, String subtitle, String pageVersion, String defaultSnapshot, String createdTime, int ohaPageId) {
      String snapshot = this.getPageSnapshotPath(ohaPageId);
      if (snapshot == null) {
         snapshot = defaultSnapshot;
      }

      String firstLabel = title;
      String secondLabel = subtitle;
      AppLog.logInfo("DevManagerWebView UpdatePage _nPageIndex=" + index + ";" + title + ";" + subtitle);
      if (AppConfig.swapLabels) {
         firstLabel = subtitle;
         secondLabel = title;
      }

      try {
         String[] args = new String[]{"D" + index, "S" + modelName, "S" + softwareUrl, "S" + firstLabel, "S" + secondLabel, "S" + pageVersion, "S" + snapshot, "S" + createdTime};
         this.runJavaCmd("updatePage", args);
      } catch (Exception e) {
         e.printStackTrace();
      }

      AppLog.logInfo("DevManagerWebView UpdatePage _nPageIndex=" + index);
   }

   public String onWebClick(boolean background, int index, String param1, String param2, String command) {
      if (AppConfig.logEnabled) {
         if (background) {
            Log.i(OhaOptions.logTag, index + "DevManagerWebView.onWebClick bg:" + command);
         } else {
            Log.i(OhaOptions.logTag, index + "DevManagerWebView.onWebClick normal:" + command);
         }
      }

      if (command.startsWith("oha://qrcode")) {
         Home home = (Home)this.context;
         home.showTipDialog(-2);
      } else {
         if (command.startsWith("oha://showToast_")) {
            String[] parts = command.split("_");
            if (parts.length >= 2) {
               try {
                  String message = URLDecoder.decode(parts[1], "utf-8");
                  this.mainHandler.post(new OhaBaseTask(message) {
                     @Override
                     public void run() {
                        Toast.makeText(DevManagerWebView.this.context, this.key, Toast.LENGTH_SHORT).show();
                     }
                  });
               } catch (Exception e) {
                  e.printStackTrace();
               }
            }
         } else if (command.startsWith("oha://orientation_")) {
            // passed on to the callback below
            ;
         } else if (command.indexOf("oha://cookie") == 0) {
            String[] parts = command.replace("_", "_@").split("_");

            for(int i = 0; i < parts.length; ++i) {
               String part = parts[i];
               parts[i] = part.substring(1, part.length());
               if (AppConfig.logEnabled) {
                  Log.i(this.getLogTag(), "oha_cookie :cookie sub string " + i + ":" + parts[i]);
               }
            }

            if (AppConfig.logEnabled) {
               Log.i(this.getLogTag(), command + " : begin");
            }

            if (parts.length == 4) {
               if (parts[1].indexOf("write") == 0) {
                  if (OhaSettings.addSubDevCookie(background, this.pageIndex, parts[2], parts[3], null, null)) {
                     if (AppConfig.logEnabled) {
                        Log.i(this.getLogTag(), "oha_cookie :(" + this.pageIndex + ")" + command + " : ok");
                     }
                  } else if (AppConfig.logEnabled) {
                     Log.i(this.getLogTag(), "oha_cookie :(" + this.pageIndex + ")" + command + " : fail");
                  }
               } else if (parts[1].indexOf("read") == 0) {
                  String value = OhaSettings.getSubDevCookie(background, this.pageIndex, parts[2], null, null);
                  if (AppConfig.logEnabled) {
                     Log.i(this.getLogTag(), "oha_cookie :(" + this.pageIndex + ")" + command + " : " + value);
                  }

                  if (value.indexOf("null") >= 0) {
                     if (AppConfig.logEnabled) {
                        Log.i(this.getLogTag(), "oha_cookie :null(" + this.pageIndex + ")" + command + " : " + value);
                     }

                     return parts[3];
                  }

                  return value;
               }
            }

            if (parts.length == 3 && parts[1].indexOf("remove") == 0) {
               OhaSettings.removeCookie(background, this.pageIndex, parts[2]);
            }

            if (parts.length == 2 && parts[1].indexOf("removeAll") == 0) {
               OhaSettings.clearCookieKeys(background, this.pageIndex);
               return null;
            }

            return null;
         }

         if (command.indexOf("oha://ohaUI") != 0 || !background) {
            if (command.indexOf("oha://polling_") == 0) {
               if (AppConfig.logEnabled) {
                  Log.i("", "polling switch : " + command);
               }

               String[] parts = command.split("_");
               if (parts.length != 2) {
                  return null;
               }

               if (parts[1].compareToIgnoreCase("on") == 0) {
                  if (AppConfig.logEnabled) {
                     Log.i("", "polling switch : on");
                  }

                  this.setPollingEnable(true);
               } else {
                  this.setPollingEnable(false);
                  if (AppConfig.logEnabled) {
                     Log.i("", "polling switch : off");
                  }
               }
            } else if (command.indexOf("oha://alpha_") == 0 && !background) {
               if (AppConfig.logEnabled) {
                  Log.i(this.getLogTag(), "DevManageWebView oha://alpha_" + command);
               }

               return null;
            }

            if (command.indexOf("ohadm://getPagedata") == 0) {
               int size = this.homeModel.deviceInfoList.size();
               if (AppConfig.logEnabled) {
                  Log.i(this.getLogTag(), "DevManagerWebView ohadm://getPagedata start ");
               }

               String pageData = "";

               // fields are separated by '\r', pages by '\u0003'
               for(int i = 0; i < size; ++i) {
                  this.homeModel.deviceInfoList.get(i).isSelected = true;
                  String snapshot = this.homeModel.deviceInfoList.get(i).updatedTime;
                  String snapshotPath = this.getPageSnapshotPath(this.homeModel.deviceInfoList.get(i).ohaPageId);
                  if (snapshotPath != null) {
                     snapshot = snapshotPath;
                  }

                  String entry = this.homeModel.deviceInfoList.get(i).modelName + String.valueOf('\r') + this.homeModel.deviceInfoList.get(i).softwareUrl + String.valueOf('\r') + this.homeModel.deviceInfoList.get(i).title + String.valueOf('\r') + this.homeModel.deviceInfoList.get(i).subtitle + String.valueOf('\r') + this.homeModel.deviceInfoList.get(i).pageVersion + String.valueOf('\r') + snapshot + String.valueOf('\r') + this.homeModel.deviceInfoList.get(i).createdTime;
                  pageData = pageData + entry;
                  if (i + 1 < size) {
                     pageData = pageData + String.valueOf('\u0003');
                  }
               }

               if (AppConfig.logEnabled) {
                  Log.i(this.getLogTag(), "DevManagerWebView ohadm://getPagedata return =" + pageData);
               }

               return pageData;
            }

            if (command.indexOf("ohadm://getMapdata") == 0) {
               String result = this.getMapData();
               this.webViewInitDone = true;
               AppLog.logInfo("DevManagerWebView mbIsWebViewInitDone=" + this.webViewInitDone);
               return result;
            }

            if (command.indexOf("ohadm://updateMap") == 0) {
               if (AppConfig.ignoreStoredMap) {
                  return null;
               }

               if (!this.webViewCtrl.isPageFinished()) {
                  if (AppConfig.logEnabled) {
                     Log.e(this.getLogTag(), "DevManagerWebView.RefreshList ohadm://updateMap _WebViewController.isPageFinished() = false " + command);
                  }

                  this.refreshList();
                  return null;
               }

               if (AppConfig.logEnabled) {
                  Log.i(this.getLogTag(), "DevManagerWebView ohadm://updateMap start " + command + ";is finish =" + this.webViewCtrl.isPageFinished());
               }

               String[] parts = command.split("_");
               if (parts.length < 1) {
                  if (AppConfig.logEnabled) {
                     Log.e(this.getLogTag(), "DevManagerWebView ohadm://updateMap return length= " + parts.length);
                  }

                  return null;
               }

               String newMap = "";
               if (parts.length != 1) {
                  newMap = parts[1];
               }

               int size = this.homeModel.deviceInfoList.size();
               int length = newMap.split(":").length;
               if (size != length && size != 0) {
                  if (AppConfig.logEnabled) {
                     Log.e(this.getLogTag(), "DevManagerWebView.RefreshList ohadm://updateMap _WebViewController data length fail Page Size = " + size + ";UpdateMapDataSize = " + length);
                  }

                  this.refreshList();
                  return null;
               }

               if (!OhaSettings.devManagerMapData.equals(newMap) && AppConfig.logEnabled) {
                  Log.e(this.getLogTag(), "DevManagerWebView ohadm://updateMap is same =" + newMap);
               }

               OhaSettings.setDevManagerMapData(newMap);
               this.pageActions.updateMap(newMap);
               if (AppConfig.logEnabled) {
                  Log.i(this.getLogTag(), "DevManagerWebView ohadm://updateMap return =" + newMap);
               }

               return newMap;
            }

            if (command.indexOf("ohadm://delete") == 0) {
               if (AppConfig.logEnabled) {
                  Log.i(this.getLogTag(), "DevManagerWebView : " + command);
               }

               String[] parts = command.split("_");
               if (parts.length != 2) {
                  return null;
               }

               int targetIndex = Integer.parseInt(parts[1].replaceAll("[\\D]", ""));
               this.pageActions.deletePage(targetIndex);
               return "OK";
            }

            if (command.indexOf("ohadm://jumpTo_") == 0) {
               if (AppConfig.logEnabled) {
                  Log.i(this.getLogTag(), "DevManagerWebView : " + command);
               }

               String[] parts = command.split("_");
               if (parts.length != 2) {
                  return null;
               }

               int targetIndex = Integer.parseInt(parts[1].replaceAll("[\\D]", ""));
               if (targetIndex < 0) {
                  return null;
               }

               this.pageActions.jumpToPage(targetIndex);
               return "OK";
            }

            if (command.indexOf("ohadm://updateTitle_") == 0) {
               if (AppConfig.logEnabled) {
                  Log.i(this.getLogTag(), "DevManagerWebView : " + command);
               }

               String[] parts = command.split("_");
               if (parts.length != 2) {
                  return null;
               }

               String[] fields = parts[1].split(String.valueOf('\u0003'), -1);
               int targetIndex = Integer.parseInt(fields[0].replaceAll("[\\D]", ""));
               if (AppConfig.logEnabled) {
                  Log.i(this.getLogTag(), "DevManagerWebView.onModifyTitle nIndex= " + targetIndex);
               }

               this.pageActions.updateTitle(targetIndex, fields[1], fields[2]);
               return "OK";
            }

            if (command.indexOf("ohadm://homePage") == 0) {
               if (AppConfig.logEnabled) {
                  Log.i(this.getLogTag(), "DevManagerWebView : " + command);
               }

               this.pageActions.jumpToPage(-1);
               return "OK";
            }

            if (command.indexOf("ohadm://curPage") == 0) {
               if (AppConfig.logEnabled) {
                  Log.i(this.getLogTag(), "DevManagerWebView : " + command);
               }

               this.pageActions.jumpToPage(-2);
               return "OK";
            }

            if (command.indexOf("ohadm://updateUrl") == 0) {
               if (AppConfig.logEnabled) {
                  Log.i(this.getLogTag(), "DevManagerWebView : " + command);
               }

               String[] parts = command.split("_");
               if (parts.length != 2) {
                  return null;
               }

               int targetIndex = Integer.parseInt(parts[1]);
               this.pageActions.updateUrl(targetIndex);
               return "OK";
            }

            if (command.indexOf("ohadm://prevVer_") == 0 || command.indexOf("ohadm://nextVer_") == 0) {
               int targetIndex = Integer.parseInt(command.substring(command.indexOf("_") + 1));
               if (command.indexOf("ohadm://prevVer_") == 0) {
                  this.pageActions.prevVersion(targetIndex);
               } else {
                  this.pageActions.nextVersion(targetIndex);
               }

               return "OK";
            }

            if (command.indexOf("ohadm://checkHW") == 0) {
               if (AppConfig.logEnabled) {
                  Log.i(this.getLogTag(), "DevManagerWebView : " + command);
               }

               AppLog.logInfo("DevManagerWebView.CheckDevUsageStatus before cp1");
               this.checkDevUsage(true);
               return "OK";
            }

            if (command.indexOf("ohadm://infoOTG") == 0) {
               if (AppConfig.logEnabled) {
                  Log.i(this.getLogTag(), "DevManagerWebView : " + command);
               }

               this.pageActions.infoOtg();
               return "OK";
            }

            if (command.indexOf("ohadm://infoBLE") == 0) {
               if (AppConfig.logEnabled) {
                  Log.i(this.getLogTag(), "DevManagerWebView : " + command);
               }

               this.pageActions.infoBle();
               return "OK";
            }

            if (command.indexOf("ohadm://guestbook_") == 0) {
               if (AppConfig.logEnabled) {
                  Log.i(this.getLogTag(), "DevManagerWebView : " + command);
               }

               String[] parts = command.split("_");
               if (parts.length != 2) {
                  return null;
               }

               String text = parts[1];

               try {
                  text = URLDecoder.decode(text, "utf-8");
                  if (AppConfig.logEnabled) {
                     Log.i(this.getLogTag(), "DevManagerWebView : decode" + text);
                  }
               } catch (Exception e) {
                  e.printStackTrace();
               }

               this.showGuestbook(text);
               return "OK";
            }

            if (command.indexOf("ohadm://share_") == 0) {
               if (AppConfig.logEnabled) {
                  Log.i(this.getLogTag(), "DevManagerWebView : " + command);
               }

               String[] parts = command.split("_");
               if (parts.length != 2) {
                  return null;
               }

               String text = parts[1];

               try {
                  text = URLDecoder.decode(text, "utf-8");
                  if (AppConfig.logEnabled) {
                     Log.i(this.getLogTag(), "DevManagerWebView : decode" + text);
                  }
               } catch (Exception e) {
                  e.printStackTrace();
               }

               this.shareText(text);
               return "OK";
            }
         }
      }

      return this.callback.onPageCommand(index, this.pageIndex, command);
   }

   String getLogTag() {
      return "DevManagerWebView";
   }

   void initWebView() {
      this.webView = (WebView)this.rootView.findViewById(2131165332);
      this.webView.setBackgroundColor(-1);
      this.webView.bringToFront();
      this.progressBar = (ProgressBar)this.rootView.findViewById(2131165524);
      this.webViewCtrl = new OhaWebViewCtrl(this.context, this.webView, this.rootView, this.pageIndex);
      if (AppConfig.logEnabled) {
         Log.i(AppConfig.logTag, "DevManagerWebView.OhaWebViewCtrl()conductor DONE");
      }

      this.webViewCtrl.setJsInterface(new CommandHandler() {
         public String runCommand(String command) {
            return null;
         }

         public void onSwift() {
            if (AppConfig.logEnabled) {
               Log.i(AppConfig.logTag, "DevManagerWebView.onSwift()");
            }

            DevManagerWebView.this.swiftHandler.onSwift();
         }

         public void writeData(int index, byte[] data) {
            DevManagerWebView.this.callback.onBinaryData(index, data);
         }

         public String readData(int index, byte code, byte subCode, int value) {
            return DevManagerWebView.this.callback.onWebQuery(index, code, subCode, value);
         }

         public void onTest(String text) {
         }

         public void onStopPolling() {
            DevManagerWebView.this.setPollingEnabled(false);
         }
      });
      if (AppConfig.logEnabled) {
         Log.i(AppConfig.logTag, "DevManagerWebView.setJsInterface() DONE");
      }

      this.webViewCtrl.setonWebCtrl(new OhaWebViewCtrl.WebControlListener() {
         @Override
         public void onPageStarted2(String url) {
            if (AppConfig.logEnabled) {
               Log.d("webview", "DevManagerWebView web onWebStart.ApiWebView:" + url);
            }
            callback.onWebStart(url);
         }

         @Override
         public void onCanceled() {
            callback.onSwift();
         }

         @Override
         public void onError() {
            if (AppConfig.logEnabled) {
               Log.e(AppConfig.logTag, "ragmentOhaWebCtrl._DevManagerWebView. onWebDownloadError");
            }
         }

         @Override
         public void onEvent(String category, final String action, boolean internal) {
            ((Home)context).logEvent("A_EX", action, internal);
         }

         @Override
         public void onMailTo(String url) {
            if (url.indexOf("http://") == 0 || url.indexOf("https://") == 0) {
               Uri webpage = Uri.parse(url);
               Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
               context.startActivity(intent);
            } else if (url.indexOf("mailto:") == 0) {
               Uri uri = Uri.parse(url);
               Intent mailIntent = new Intent(Intent.ACTION_SENDTO, uri);
               context.startActivity(mailIntent);
            }
         }

         @Override
         public String onJsCall(int pageIndex, String param1, String param2, String command) {
            return onWebClick(false, pageIndex, param1, param2, command);
         }

         @Override
         @JavascriptInterface
         public void onWebFinish(String url) {
            if (OhaOptions.debugLog) {
               Log.i("TENS", "DevManagerWebView.OnWebFinish.ApiWebView(" + url + ")");
            }

            callback.onWebFinish(url);
            AppLog.logInfo("DevManagerWebView.CheckDevUsageStatus before cp0");
            checkDevUsage(false);
         }
      });

      if (AppConfig.logEnabled) {
         Log.i(AppConfig.logTag, "DevManagerWebView.setonWebCtrl() DONE");
      }

      this.webViewCtrl.setonWebUrlLoading(new OhaWebViewCtrl.UrlLoadingListener() {
         public void onUrlLoadError(WebView view, int errorCode, String description, String failingUrl) {
            if (AppConfig.logEnabled) {
               Log.e(AppConfig.logTag, "DevManagerWebView. onReceivedError:errorCode(" + errorCode + ")(description(" + description + ")failingUrl(" + failingUrl + ")");
            }

            Home home = (Home)DevManagerWebView.this.context;
            home.logEvent("A_EX", "LoadPage onReceivedError :url =" + failingUrl + ";errorCode=" + errorCode, true);
         }
      });
      WebSettings settings = this.webView.getSettings();
      settings.setSavePassword(false);
      settings.setJavaScriptEnabled(true);
      settings.setJavaScriptCanOpenWindowsAutomatically(true);
      settings.setAllowFileAccess(true);
      settings.setPluginState(WebSettings.PluginState.ON);
      settings.setSupportZoom(false);
      settings.setDisplayZoomControls(false);
      settings.setBuiltInZoomControls(false);
      settings.setLoadWithOverviewMode(true);
      settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
      settings.setEnableSmoothTransition(true);
      settings.setDatabaseEnabled(true);
      settings.setDomStorageEnabled(true);
      String databasePath = this.context.getDir("databases", 0).getPath();
      settings.setDatabasePath(databasePath);
      settings.setSaveFormData(true);
      settings.setCacheMode(2);
      this.webView.setWebChromeClient(new WebChromeClient() {
         public void onProgressChanged(WebView view, int newProgress) {
            if (newProgress > 0 && DevManagerWebView.this.progressBar.getVisibility() != View.VISIBLE) {
               DevManagerWebView.this.progressBar.setVisibility(View.VISIBLE);
            }

            DevManagerWebView.this.progressBar.setProgress(newProgress);
            DevManagerWebView.this.progressBar.postInvalidate();
            if (newProgress == 100) {
               DevManagerWebView.this.progressBar.setVisibility(View.GONE);
            }

            DevManagerWebView.this.progress = newProgress;
            if (AppConfig.logEnabled) {
               Log.d("webview", "DevManagerWebView onProgressChanged:" + newProgress);
            }

            Home home = (Home)DevManagerWebView.this.context;
            home.onDefaultPageChange(-1, newProgress);
         }

         public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
         }
      });
      this.webView.requestFocus();
      this.webView.requestFocusFromTouch();
      if (this.useDelayedLoad) {
         this.mainHandler.postDelayed(this.loadPageRunnable, 600L);
      } else {
         (new Thread(new Runnable() {
            public void run() {
               try {
                  DevManagerWebView.this.webViewCtrl.runUrlLoadLocal("file:///android_asset/html/DeviceManager/index.html");
               } catch (Exception e) {
                  e.printStackTrace();
               }

            }
         })).start();
      }
   }

   void initHelperWebView() {
      this.helperCtrl = new BrowserPanel(this.context);
      this.helperCtrl.setWebCtrlListener(new FragmentOhaWebCtrl.WebCallback() {
         public String computeCode(int index, byte code, byte subCode, int value) {
            return null;
         }

         public String queryValue(int index, int page, String command) {
            Home home = (Home)DevManagerWebView.this.context;
            home.homeManager.runBrataliaUrlCmd(index, page, command);
            return null;
         }

         public void onCapture(int index, Bitmap bitmap) {
         }

         public void onProgress(int value) {
         }

         public void onMessage(int index, String message) {
         }

         public void onNavigate(String url, String data, boolean flag) {
         }

         public void onSizeChanged(int width, int height) {
         }

         public void onUrlChanged(String url) {
         }

         public void onEvent(int deltaData, String category, String data) {
         }

         public void onBinaryOut(int index, byte[] data) {
         }

         public void onWebFinish(String url) {
         }

         public void onPageReady() {
         }
      });
      this.helperCtrl.setIconListener(new BitmapCallback() {
         public void onBitmapReady(String name, String path, Bitmap bitmap) {
         }
      });
      this.helperCtrl.setJsBridgeListener(new CommandHandler() {
         public String runCommand(String command) {
            return null;
         }

         public void onSwift() {
            DevManagerWebView.this.swiftHandler.onSwift();
         }

         public void writeData(int index, byte[] data) {
         }

         public String readData(int index, byte code, byte subCode, int value) {
            return null;
         }

         public void onTest(String text) {
         }

         public void onStopPolling() {
         }
      });
      this.helperCtrl.setCloseListener(new BrowserPanel.CloseListener() {
         @Override
         public void close() {
            DevManagerWebView.this.popupLayout.setVisibility(View.INVISIBLE);
         }
      });
   }

   protected void initView() {
      this.initWebView();
      this.usageChecker = new OnlineChecker(this.context);
      this.usageChecker.setCallback(new OnlineChecker.UsageCallback() {
         @Override
         public void onResult(int devices, int online) {
            if (AppConfig.logEnabled) {
               Log.i(AppConfig.logTag, "DevManagerWebView.setonCheckOnLineData()=(" + devices + "," + online + ")");
            }

            if (devices != -1 && online != -1) {
               DevManagerWebView.this.setUsageStatus(devices, online);
            }

         }
      });
   }

   public boolean goBack() {
      // its guestbook first: that panel's history, then the panel closes
      if (this.helperCtrl != null && this.helperCtrl.isActive) {
         this.helperCtrl.handleBack();
         return true;
      }
      if (this.webView != null && this.webView.canGoBack()) {
         this.webView.goBack();
         return true;
      } else {
         return false;
      }
   }

   public void onPause() {
      if (AppConfig.logEnabled) {
         Log.i(this.getLogTag(), "DevManagerListView.onPause ");
      }

      this.resumed = false;
   }

   public void onResume() {
      if (this.context == null) {
         if (AppConfig.logEnabled) {
            Log.e("_context null", "_context null (fraDevManager)onResume");
         }

      } else {
         this.resumed = true;
         if (AppConfig.logEnabled) {
            Log.i(this.getLogTag(), "fraDevManager.onResume ");
         }

         if (this.webView == null) {
            if (AppConfig.logEnabled) {
               Log.i(this.getLogTag(), "fraDevManager.onResume: initview ");
            }

            this.initView();
         }

         this.mainHandler.post(new Runnable() {
            public void run() {
               Home home = (Home)DevManagerWebView.this.context;
               int currentOrientation = home.getRequestedOrientation();
               int requestedOrientation = home.requestedOrientation;
               if (currentOrientation != requestedOrientation) {
                  ((Home)DevManagerWebView.this.context).setRequestedOrientation(requestedOrientation);
                  if (home.fragmentAdapter2 != null) {
                     AppLog.logInfo("fraDevManager.notifyDataSetChanged()");
                     ((Home)DevManagerWebView.this.context).logEvent("A_EVEN", "fraDevManager.notifyDataSetChanged()", true);
                     home.fragmentAdapter2.notifyDataSetChanged();
                  }
               }

            }
         });
      }
   }

   public interface PageActions {
      void jumpToPage(int index);

      void updateTitle(int index, String title, String subtitle);

      void infoOtg();

      void infoBle();

      void deletePage(int index);

      void updateUrl(int index);

      void updateMap(String mapData);

      void prevVersion(int index);

      void nextVersion(int index);
   }

   public interface WebViewCallback {
      void onWebStart(String url);

      void onSwift();

      void onBinaryData(int index, byte[] data);

      String onWebQuery(int index, byte code, byte subCode, int value);

      String onPageCommand(int index, int pageIndex, String command);

      void onWebFinish(String url);
   }

   abstract class JavaCmdTask implements Runnable {
      protected String cmd;
      protected String[] args;

      public JavaCmdTask(String command, String[] args) {
         this.cmd = command;
         this.args = args;
      }
   }
}
