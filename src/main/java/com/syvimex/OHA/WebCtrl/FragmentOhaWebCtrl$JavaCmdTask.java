package com.syvimex.OHA.WebCtrl;

class FragmentOhaWebCtrl$JavaCmdTask extends FragmentOhaWebCtrl.ArrayCommandTask {

    final FragmentOhaWebCtrl outer;

    FragmentOhaWebCtrl$JavaCmdTask(FragmentOhaWebCtrl outer, String cmd, String[] arg) {
        outer.super(cmd, arg);
        this.outer = outer;
    }

    @Override
    public void run() {
        try {
               if(outer.bgWebViewCtrl!=null)
                   outer.bgWebViewCtrl.runJavaCmd(cmd,arg);
                // Runs even when bgWebViewCtrl is null; an interrupted sleep skips the plug-in
                // step below.
                Thread.sleep(2*1000);

                // A plug-in failure is caught here on its own.
                try{
                    outer.subDevPlugIn(deviceName, subDevSoftUrl, null);

                }catch (Exception ex){
                    ex.printStackTrace();
                }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
