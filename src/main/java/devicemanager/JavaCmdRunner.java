/*
 * Runs one web-page command on a worker thread. It polls the owner's state every 100 ms until the
 * controller exists, the page has finished, the map data has been requested (which sets
 * webViewInitDone) and progress is 100. It then forwards the command to the controller.
 */
package devicemanager;

import app.util.AppLog;

import com.syvimex.home.AppConfig;

class JavaCmdRunner extends DevManagerWebView.JavaCmdTask {
   final DevManagerWebView owner;

   JavaCmdRunner(DevManagerWebView owner, String cmd, String[] args) {
      // JavaCmdTask is a non-static inner class, so its constructor needs the enclosing
      // DevManagerWebView instance given here.
      owner.super(cmd, args);
      this.owner = owner;
   }

   public void run() {
      int count = 0;
      AppLog.logInfo("DevManagerWebView runJavaCmd _cmd=" + this.cmd + ";nCount=0;isfinish=" + (this.owner.webViewCtrl != null && this.owner.webViewCtrl.isPageFinished()) + ";mbIsWebViewInitDone=" + this.owner.webViewInitDone + ";mProgress" + this.owner.progress);

      // wait up to 1000 * 100 ms until the page is loaded and initialised
      while((this.owner.webViewCtrl == null || !this.owner.webViewCtrl.isPageFinished() || !this.owner.webViewInitDone || this.owner.progress != 100) && count < 1000) {
         // An addPage command is dropped, not delayed, whenever the page is not ready on the first
         // check.
         if (this.cmd.equals("addPage")) {
            AppLog.logError("DevManagerWebView runJavaCmd break _cmd=" + this.cmd);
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
         // count is 1000 after a full timeout, and any wait of 10 s or more is logged as an error.
         if (count >= 100) {
            AppLog.logError("DevManagerWebView runJavaCmd _cmd=" + this.cmd + ";nCount=" + count + ";isfinish=" + (this.owner.webViewCtrl != null && this.owner.webViewCtrl.isPageFinished()) + ";mbIsWebViewInitDone=" + this.owner.webViewInitDone + ";mProgress" + this.owner.progress);
         } else {
            AppLog.logInfo("DevManagerWebView runJavaCmd _cmd=" + this.cmd + ";nCount=" + count + ";isfinish=" + this.owner.webViewCtrl.isPageFinished() + ";mbIsWebViewInitDone=" + this.owner.webViewInitDone + ";mProgress" + this.owner.progress);
         }
      }

      if (count > 0) {
         try {
            Thread.sleep(50L);
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      try {
         // The command is sent even when the wait timed out; exceptions are printed, not rethrown.
         this.owner.webViewCtrl.runJavaCmd(this.cmd, this.args);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }
}
