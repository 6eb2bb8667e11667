package com.syvimex.OHA.WebCtrl;

class FragmentOhaWebCtrl$CmdTask2 extends FragmentOhaWebCtrl.ArrayCommandTask {

    final FragmentOhaWebCtrl outer;

    FragmentOhaWebCtrl$CmdTask2(FragmentOhaWebCtrl outer, String cmd, String[] arg) {
        outer.super(cmd, arg);
        this.outer = outer;
    }

    @Override
    public void run() {
        try {
            // Exceptions are printed and swallowed, so a failing command never escapes run().
            this.outer.runCommand(this.cmd, this.arg);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
