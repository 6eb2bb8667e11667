/*
 * Runs countdown timers for web commands, each as an AppTimerTask on its own thread, and reports
 * their progress through a CommandSender. The three handle methods parse command strings and call
 * setTimerAndStart, startTimer, addCommand, cancelTimer, modifyTimer and outputTimerCmd, which
 * find tasks by id in the shared timers list. A task may first wait for startTimer. It then sends
 * a start packet through sendSyncData, a tick with the remaining seconds about every six seconds,
 * and a stop packet when stopped. When a countdown ends uncancelled, its queued commands are
 * posted to the main looper for sendCommand. setSender must come before any timer runs, and
 * onDestroy cancels everything and drops both lists.
 */
package com.syvimex.OHA.WebCtrl;

import android.os.Handler;
import android.os.Looper;

import app.bratalia.core.AppConstants;
import app.util.AppLog;
import com.syvimex.home.AppConfig;

import java.util.ArrayList;

public class AppTimerManager {
    /**
     * Used without a null check by sendSyncData and outputCmd, so setSender must be called before
     * any timer starts or stops.
     */
    private CommandSender sender;
    /**
     * Upper bound for a task's start wait, counted in 100 ms polls, so 50 allows about 5 seconds.
     */
    int maxWaitCount = 50;
    /**
     * Every thread started by setTimerAndStart, kept only so onDestroy can interrupt them.
     */
    private ArrayList threads = new ArrayList();
    /**
     * AppTimerTask entries looked up by timerId; onDestroy sets this to null, and the lookup
     * methods then return their not-found codes.
     */
    private ArrayList timers = new ArrayList();
    /**
     * While set, the countdown end skips outputCmd, a zero-count bratalia command does nothing,
     * and sendSyncData drops packets whose period is under 20.
     */
    boolean isSyncBusy = false;
    /**
     * Shortens every requested period by 30 in setTimerAndStart and forces command output in
     * outputCmd when logging is on.
     */
    boolean isTestApp = false;

    /**
     * Packet types for sendSyncData; TYPE_START (0) is also used as the timer id by the bratalia
     * and oha handlers.
     */
    final int TYPE_START;
    final int TYPE_TICK;
    final int TYPE_STOP;
    /**
     * Cleared by outputCmd, then polled for up to 3 seconds; a setUiWorking(true) within that time
     * keeps the queued commands from being sent.
     */
    boolean isUiWorking;

    public AppTimerManager() {
        isUiWorking = true;
        TYPE_START = 0;
        TYPE_TICK = 1;
        TYPE_STOP = 2;
    }

    /**
     * Queues a command on the first task whose id matches. -1 matches whatever task comes first,
     * so handleStopCmd relies on the list holding only its own task. Returns "NOK" for a null or
     * empty list or when nothing matches.
     */
    public String addCommand(int timerId, String command) {
        AppLog.logInfo("runnableAppTimer AddSyncTimeOutCmd _nTimerID=" + timerId + ";strCmd" + command);
        if (timers == null) {
            AppLog.logError("runnableAppTimer AddSyncTimeOutCmd =null");
            return "NOK";
        }
        int n = timers.size();
        if (n <= 0) {
            return "NOK";
        }

        for (int i = 0; i < n; i++) {
            AppTimerTask appTimerTask = (AppTimerTask) timers.get(i);
            AppLog.logInfo("runnableAppTimer AddSyncTimeOutCmd.mnTimerID=" + appTimerTask.timerId + ";_nTimerID=" + timerId + ";_runnableAppTimer.misWaitCmd=" + appTimerTask.isWaitingCmd);
            if (appTimerTask.timerId == timerId || timerId == -1) {
                appTimerTask.addCommand(command);
                return "OK";
            }
        }
        return "NOK";
    }

    /**
     * Cancels every task with this id; -1 here matches only tasks created with id -1, unlike
     * addCommand. Returns "OK" if any matched, else "-1".
     */
    public String cancelTimer(int _nTimerID) {
        AppLog.logInfo("runnableAppTimer.CancelTimer :_nTimerID=" + _nTimerID);
        boolean t_bIsString = false;
        Thread matchedThread = null;
        if (timers == null) {
            return "-1";
        }
        int n = timers.size();
        int i = 0;
        while (true) {
            if (i >= n) {
                break;
            }
            AppTimerTask appTimerTask = (AppTimerTask) timers.get(i);
            if (appTimerTask.timerId == _nTimerID) {
                appTimerTask.cancel();
                t_bIsString = true;
                // When several tasks share the id, only the thread of the last one is kept and
                // interrupted below.
                matchedThread = appTimerTask.thread;
            }
            i++;
        }
        if (t_bIsString) {
            Thread t = matchedThread;
            if (t != null) {
                // An interrupt wakes the task from Thread.sleep, so it leaves its countdown at
                // once. Because cancel set isCancelled, it then skips outputCmd.
                t.interrupt();
            }
        } else {
            return "-1";
        }
        return "OK";
    }

    /**
     * Changes the period of the first task with this id. Returns "-2" if it has already stopped,
     * "1" if no task matches and "-1" when the list is gone.
     */
    public String modifyTimer(int _nTimerID, int _period) {
        AppLog.logInfo("runnableAppTimer.ModifyTimer :_nTimerID=" + _nTimerID + ";_period=" + _period);
        if (timers == null) {
            return "-1";
        }
        int n = timers.size();
        for (int i = 0; i < n; i++) {
            AppTimerTask appTimerTask = (AppTimerTask) timers.get(i);
            if (appTimerTask.timerId == _nTimerID) {
                if (!appTimerTask.isRunning) {
                    return "-2";
                }
                appTimerTask.modifyPeriod(_period);
                return "OK";
            }
        }
        return "1";
    }

    /**
     * Ends a running timer early and flushes its commands on the caller's thread, which can block
     * for up to 3 seconds in outputCmd. isCancelled is set first so the task's own thread does not
     * output them a second time.
     */
    public String outputTimerCmd(int _nTimerID) {
        if (timers == null) {
            timers = new ArrayList();
        }
        int n = timers.size();

        for (int i = 0; i < n; i++) {
            AppTimerTask appTimerTask = (AppTimerTask) timers.get(i);
            AppLog.logInfo("runnableAppTimer.OutPutTimerCmd :_nTimerID=" + _nTimerID + ";misRunning=" + appTimerTask.isRunning);
            if (appTimerTask.timerId == _nTimerID && appTimerTask.isRunning) {
                appTimerTask.isCancelled = true;
                appTimerTask.stop();
                appTimerTask.outputCmd();
                return "OK";
            }
        }
        return "-1";
    }

    /*
     * Sends sync/timing data through the sender
     */
    void sendSyncData(int type, int period) {
        AppLog.logInfo("AppTimer :SentSyncData=" + type + ";mnPeriod=" + period);
        // A global wait flag suppresses every packet, including stop packets.
        if (AppConstants.isWaiting) {
            AppLog.logInfo("AppTimer :SentSyncData return");
            return;
        }
        // Ticks pass the remaining seconds as period, so while busy the last ticks of a countdown
        // are dropped.
        if (isSyncBusy && period < 20) return;
        // The period is packed as a little-endian 16-bit value: 300 gives low 44 and high 1. Bits
        // above 16 are lost.
        byte cmdPeriodHigh = (byte) (period >> 8);
        byte cmdPeriodLow = (byte) (period & 255);
        // Eight bytes: two fixed leading bytes, the type, the period low then high, and three zero
        // bytes.
        byte[] param = {(byte) 25, (byte) 16, (byte) type, cmdPeriodLow, cmdPeriodHigh, (byte) 0, (byte) 0, (byte) 0};
        sender.sendBytes(param);
    }

    /**
     * Lets the UI report that it is working, which ends outputCmd's 3 second wait and keeps the
     * commands from being sent.
     */
    public void setUiWorking(boolean b) {
        isUiWorking = b;
    }

    /**
     * @param _nTimerID
     * @param _period
     * @return true if a timer with this id already existed
     */
    public boolean setTimer(int _nTimerID, int _period) {
        return setTimerAndStart(_nTimerID, _period, true);
    }

    /**
     * Creates a task or updates the period of an existing one with the same id, and starts a
     * thread for it unless one is still counting. Returns true when the id already existed.
     * bIsStart false keeps an existing task's queued commands and state untouched.
     */
    public boolean setTimerAndStart(int _nTimerID, int _period, boolean bIsStart) {
        AppLog.logInfo("runnableAppTimer.SetTimer :_nTimerID=" + _nTimerID + ";_period=" + _period);
        if (isTestApp) {
            // In test mode a request of 60 becomes a 30 second countdown.
            _period = _period - 30;
            AppLog.logInfo("runnableAppTimer.SetTimer bIsTestApp = true ;:_nTimerID=" + _nTimerID + ";_period=" + _period);
        }
        boolean t_bIsString = false;
        if (timers == null) {
            timers = new ArrayList();
        }
        if (threads == null) {
            threads = new ArrayList();
        }

        int n = timers.size();
        AppTimerTask appTimerTask = null;
        for (int i = 0; i < n; i++) {
            appTimerTask = (AppTimerTask) timers.get(i);
            if (appTimerTask.timerId == _nTimerID) {
                // re-set old one
                appTimerTask.modifyPeriod(_period);
                t_bIsString = true;
            }
        }
        if (t_bIsString) {
            // reset2 sends a stop packet, clears queued commands and restarts the clock. That is
            // why callers add commands only after this call.
            if (bIsStart) appTimerTask.reset2();
        } else {
            appTimerTask = new AppTimerTask(_nTimerID, _period);
            timers.add(appTimerTask);
        }
        // A new thread is started unless the task is still counting down on its own thread. Each
        // one is kept so onDestroy can interrupt it.
        if (!appTimerTask.isCounting) {
            Thread t = new Thread(appTimerTask);
            appTimerTask.thread = t;
            appTimerTask.isCounting = true;
            t.start();
            threads.add(t);
        }
        return t_bIsString;
    }

    /**
     * Starts the countdown clock of the first task with this id. With the wait option on, this
     * works only while the task is still in its wait window, otherwise "-2". Returns "-1" when no
     * task matches.
     */
    public String startTimer(int _nTimerID) {
        if (timers == null) {
            return "-1";
        }

        int n = timers.size();
        for (int i = 0; i < n; i++) {
            AppTimerTask appTimerTask = (AppTimerTask) timers.get(i);
            if (appTimerTask.timerId == _nTimerID) {
                if (!AppConfig.waitCmdEnabled) {
                    appTimerTask.start();
                } else if (appTimerTask.isWaiting()) {
                    appTimerTask.start();
                } else {
                    return "-2";
                }
                return "OK";
            }
        }
        return "-1";
    }

    public String handleBrataliaCmd(String cmd) {
        String[] subcmd = cmd.split("_");
        int num = 1;

        try {
            // Cuts the count at "?", so "30?a=b&c=d" parses as 30; without "?" the whole part must
            // be numeric.
            if (subcmd[1].indexOf("?") > 0) {
                num = Integer.parseInt(subcmd[1].substring(0, subcmd[1].indexOf("?")));
            } else {
                num = Integer.parseInt(subcmd[1]);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "-1";
        }
        if (num > 0) {
            try {
                if (timers != null) {
                    int nSize = timers.size();
                    if (nSize > 0) {
                        AppLog.logInfo("runnableAppTimer TimerSyncWebCmdJudge_brataLia start nSize=" + nSize);
                        cancelTimer(-1);
                        AppLog.logInfo("runnableAppTimer TimerSyncWebCmdJudge_brataLia down");
                    }
                }
                // Without "?" this is the whole command, but the next line then yields no
                // sub-commands.
                String strCmdText = cmd.substring(cmd.indexOf("?") + 1);
                AppLog.logInfo("runnableAppTimer AddSyncTimeOutCmd strCmdText=" + strCmdText);
                String[] pCmdSubArray = cmd.indexOf("?") >= 0 ? strCmdText.split("&") : new String[0];
                int nCmdSize = pCmdSubArray.length;

                boolean nRet;
                if (nCmdSize > 0) {
                    AppLog.logInfo("runnableAppTimer AddSyncTimeOutCmd nCmdSize=" + nCmdSize + "_pCmdSubArray[0]=" + pCmdSubArray[0]);
                    // With sub-commands the existing timer is reset so they replace its old queue.
                    // Without any, its queue and clock are left as they were.
                    nRet = setTimerAndStart(TYPE_START, num, true);
                } else {
                    nRet = setTimerAndStart(TYPE_START, num, false);
                }

                // A new task is started here; an existing one was restarted by reset2 instead.
                if (!nRet) startTimer(TYPE_START);
                for (int i = 0; i < nCmdSize; i++) {
                    addCommand(TYPE_START, pCmdSubArray[i].replace("=", "://"));
                }
            } catch (Exception e) {
                e.printStackTrace();
                return "-1";
            }
        } else if (num == 0) {
            try {
                if (isSyncBusy) return "OK";
                // Sends timer 0's queued commands now, then cancels it and returns cancelTimer's
                // code.
                outputTimerCmd(TYPE_START);
                return cancelTimer(TYPE_START);
            } catch (Exception e) {
                e.printStackTrace();
                return "-1";
            }
        } else if (num < 0) {
            try {
                AppLog.logInfo("runnableAppTimer CancelTimer START ");
                return cancelTimer(TYPE_START);
            } catch (Exception e) {
                e.printStackTrace();
                return "-1";
            }
        }
        return "OK";
    }

    public String handleStopCmd(String cmd) {
        String[] subcmd;
        String t_strTimer;
        int num;

        // Nothing here removes entries from timers. Once any timer is set, this returns "-1" for
        // anything but a stop command until onDestroy clears the list.
        if (cmd.indexOf("stop") < 0 && timers != null && timers.size() > 0) {
            AppLog.logInfo("runnableAppTimer TimerSyncWebCmdJudge_brataLia return ,that is had countdown now.");
            return "-1";
        }

        if (cmd.indexOf("stop") >= 0) {
            try {
                return cancelTimer(-1);
            } catch (Exception e) {
                e.printStackTrace();
                return "-1";
            }
        } else if (cmd.indexOf("bratalia://start_direct_1") == 0) {
            return "NOK";
        } else {
            subcmd = cmd.split("_");
            if (subcmd.length >= 3) {
                try {
                    t_strTimer = subcmd[2];
                    // Cuts the count at "//?", so a third part of "45//?x" gives 45.
                    if (t_strTimer.indexOf("//?") > 0) {
                        t_strTimer = t_strTimer.substring(0, t_strTimer.indexOf("//?"));
                    }
                    try {
                        num = Integer.parseInt(t_strTimer);
                    } catch (Exception e) {
                        e.printStackTrace();
                        return "-1";
                    }
                    AppLog.logInfo("runnableAppTimer TimerSyncWebCmdJudge_brataLia cp0");
                    if (!setTimer(-1, num)) AppLog.logInfo("runnableAppTimer TimerSyncWebCmdJudge_brataLia cp1");
                    // The guard above ensures the list held no tasks before setTimer, so the -1
                    // wildcard of addCommand reaches the task just created.
                    addCommand(-1, "bratalia://stop");
                    startTimer(-1);
                } catch (Exception e) {
                    e.printStackTrace();
                    return "-1";
                }
            }
        }
        return "OK";
    }

    public String handleAppTimerUrl(String cmd) {
        String[] subcmd = cmd.split("_");
        int num = 0;
        try {
            num = Integer.parseInt(subcmd[1]);
        } catch (Exception e) {
            e.printStackTrace();
            return "-1";
        }

        // Any positive count sets and starts timer 0 whatever the prefix, but a change, which
        // modifies the period below. The other prefix checks only see num 0 or less.
        if (num > 0 && !subcmd[0].equals("oha://appTimerChange")) {
            try {
                setTimer(TYPE_START, num);
                return startTimer(TYPE_START);
            } catch (Exception e) {
                e.printStackTrace();
                return "-1";
            }
        }

        if (subcmd[0].equals("oha://appTimerSet")) {
            try {
                // With a count of 0 or less this still creates or resets timer 0 and starts its
                // thread, but does not call startTimer.
                setTimer(TYPE_START, num);
            } catch (Exception e) {
                e.printStackTrace();
                return "-1";
            }
        } else if (subcmd[0].equals("oha://appTimerSetEnd")) {
            try {
                return startTimer(TYPE_START);
            } catch (Exception e) {
                e.printStackTrace();
                return "-1";
            }
        } else if (subcmd[0].equals("oha://appTimerChange")) {
            try {
                // modifyTimer's return code is ignored, so this branch answers "OK" even when no
                // timer 0 exists.
                modifyTimer(TYPE_START, num);
            } catch (Exception e) {
                e.printStackTrace();
                return "-3";
            }
        } else if (subcmd[0].equals("oha://appTimerCancel")) {
            try {
                return cancelTimer(TYPE_START);
            } catch (Exception e) {
                e.printStackTrace();
                return "-2";
            }
        }
        return "OK";
    }

    /**
     * Cancels each task, which sends a stop packet per task, and interrupts every thread ever
     * started. The lists are then dropped, so a later setTimerAndStart starts from empty ones.
     */
    public void onDestroy() {
        AppLog.logInfo("AppTimer.onDestroy");
        if (timers != null) {
            for (int i = 0, size = timers.size(); i < size; ++i) {
                ((AppTimerTask) timers.get(i)).cancel();
            }
        }
        if (threads != null) {
            for (int i = 0, size = threads.size(); i < size; ++i) {
                try {
                    ((Thread) threads.get(i)).interrupt();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        timers = null;
        threads = null;
    }

    public void setSender(CommandSender sender) {
        this.sender = sender;
    }

    /**
     * Link to the device or UI side. sendBytes gets the 8 byte sync packets, and sendCommand gets
     * queued commands on the main thread.
     */
    public interface CommandSender {
        /**
         * Called by outputCmd before its wait; the result is not used.
         */
        boolean isReady();

        void sendBytes(byte[] bytes);

        void sendCommand(String cmd);
    }

    /**
     * One countdown. Its thread may wait for start, then counts period seconds from startTime, and
     * finally outputs pendingCmds unless cancelled. The control methods run on other threads and
     * steer it through the flags below.
     */
    private class AppTimerTask implements Runnable {
        private int timerId = -1;
        private int period = -1;
        /**
         * Stays -1 until start or reset2 sets it; run measures elapsed seconds from it.
         */
        private long startTime = -1;
        /**
         * While true and the wait budget remains, run's wait loop keeps polling; start clears it.
         */
        boolean isWaitingCmd = true;
        /**
         * The countdown loop runs only while this is true; stop, cancel and an expired wait clear
         * it.
         */
        boolean isRunning = true;
        /**
         * Set by cancel and outputTimerCmd; it stops run from outputting the commands when the
         * countdown ends.
         */
        boolean isCancelled = false;
        private ArrayList pendingCmds = new ArrayList();
        /**
         * Number of 100 ms polls spent waiting for start, compared against maxWaitCount.
         */
        int waitCount = 0;
        private Handler handler = null;
        Thread thread = null;
        /**
         * Set before the thread starts and cleared when run leaves its countdown, so
         * setTimerAndStart starts no second thread meanwhile.
         */
        boolean isCounting = false;

        public AppTimerTask(int _timerId, int _period) {
            AppLog.logInfo("runnableAppTimer :runnableAppTimer _nTimerID=" + _timerId + ";_period=" + _period);
            this.timerId = _timerId;
            this.period = _period;
        }

        public void addCommand(String cmd) {
            AppLog.logInfo("runnableAppTimer :AddCommand:" + cmd);
            pendingCmds.add(cmd);
        }

        public void cancel() {
            AppLog.logInfo("runnableAppTimer :CancelTimer:start");
            this.isCancelled = true;
            stop();
            this.isWaitingCmd = false;
            AppLog.logInfo("runnableAppTimer :CancelTimer end:;misWaitCmd=" + isWaitingCmd);
        }

        boolean isWaiting() {
            boolean t_bIsString = isWaitingCmd;
            AppLog.logInfo("runnableAppTimer :IsWaittingCmd:");
            // Used by startTimer: with maxWaitCount 50, a task that has polled 50 times can no
            // longer be started.
            return t_bIsString && waitCount < maxWaitCount;
        }

        public void modifyPeriod(int _period) {
            AppLog.logInfo("runnableAppTimer :ModiyfTimer:" + _period);
            this.period = _period;
        }

        /**
         * Waits up to 3 seconds, in 30 steps of 100 ms, for setUiWorking(true). If the UI never
         * reports it, each queued command is passed to sendCommand on the main thread.
         */
        public void outputCmd() {
            try {
                sender.isReady();
                isUiWorking = false;
                // wait up to 3 seconds for the UI to report that it is working
                int n = 0;
                while (n < 30 && !isUiWorking) {
                    n++;
                    Thread.sleep(100L);
                    AppLog.logInfo("unnableAppTimer OutPutCmd wait  n = " + n);
                }
                AppLog.logInfo("unnableAppTimer OutPutCmd mbIsUiWorking = " + isUiWorking);
                if (isTestApp && AppConfig.logEnabled) {
                    isUiWorking = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                // An interrupt during the wait restores the thread's flag and returns without
                // sending anything.
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
            if (!isUiWorking) {
                handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The list is read when the main thread runs this, not when it was posted.
                        int n = pendingCmds.size();
                        AppLog.logInfo("runnableAppTimer mlsCmd.size = " + n);
                        for (int i = 0; i < n; i++) {
                            AppLog.logInfo("runnableAppTimer onCmd = " + (String) pendingCmds.get(i));
                            sender.sendCommand((String) pendingCmds.get(i));
                        }
                    }
                });
            }
        }

        public void reset2() {
            AppLog.logInfo("runnableAppTimer :reset()start;misWaitCmd=" + isWaitingCmd);
            sendSyncData(TYPE_STOP, this.period);
            // Clearing here means commands must be added after a reset, as handleBrataliaCmd does.
            this.pendingCmds.clear();
            this.isWaitingCmd = true;
            this.isRunning = true;
            this.isCancelled = false;
            // A thread that is already counting keeps looping and now measures the period from
            // this moment.
            startTime = System.currentTimeMillis();
            AppLog.logInfo("runnableAppTimer :reset()end;misWaitCmd=" + isWaitingCmd);
        }

        public void start() {
            // Ends run's wait loop within one 100 ms poll, and the clock below makes the countdown
            // begin now.
            this.isWaitingCmd = false;
            startTime = System.currentTimeMillis();
            AppLog.logInfo("runnableAppTimer :start=" + startTime + ";misWaitCmd=" + isWaitingCmd);
        }

        public void stop() {
            // The countdown loop sees this at its next check, after at most one second of sleep
            // unless interrupted.
            this.isRunning = false;
            sendSyncData(TYPE_STOP, this.period);
        }

        @Override
        public void run() {
            long offset = 0;

            waitCount = 0;

            // Without the wait option the countdown starts at once.
            if (AppConfig.waitCmdEnabled) {
                try {
                    AppLog.logInfo("runnableAppTimer :run cp0 misWaitCmd:" + isWaitingCmd);
                    while (this.isWaitingCmd && this.waitCount < maxWaitCount) {
                        Thread.sleep(100L);
                        this.waitCount++;
                        AppLog.logInfo("runnableAppTimer :run nCount=" + this.waitCount);
                    }
                    this.isWaitingCmd = false;
                    AppLog.logInfo("runnableAppTimer :run nCount=" + this.waitCount + ";misWaitCmd=" + this.isWaitingCmd);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // An expired wait skips the countdown, but the start packet is still sent and,
                // unless cancelled, outputCmd still runs.
                if (this.waitCount >= maxWaitCount) {
                    AppLog.logError("runnableAppTimer :run nCount=" + this.waitCount + ";mWaitCmdMaxTimer=" + maxWaitCount);
                    this.isRunning = false;
                }
            }

            try {
                AppLog.logInfo("runnableAppTimer :misRunning=" + this.isRunning + ";mnPeriod=" + this.period);
                sendSyncData(TYPE_START, this.period);

                // reports the remaining time periodically until the period has elapsed
                for (int n = 0; this.isRunning && offset <= this.period; ) {
                    // The loop runs while running and at most period seconds have passed, so
                    // period 30 ends once 31 seconds have passed since startTime.
                    Thread.sleep(1000);
                    long now = System.currentTimeMillis();
                    offset = (now - this.startTime) / 1000;
                    AppLog.logInfo("runnableAppTimer:" + this.timerId + ";" + this.period + ";" + this.startTime + ";" + now + ";" + offset);
                    // n reaches 5 on every sixth pass, so a tick goes out about every six seconds.
                    // With period 30 the ticks carry 24, 18, 12, 6 and 0.
                    if (n * 1000 >= 5000) {
                        if (!isSyncBusy || n >= 2) sendSyncData(TYPE_TICK, this.period - (int) offset);
                        n = 0;
                        continue;
                    }
                    n++;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Cleared before output so a later setTimerAndStart can start a fresh thread while
            // outputCmd waits on this one.
            this.isCounting = false;
            AppLog.logInfo("runnableAppTimer : timeout misCancel=" + isCancelled + ";misRunning=" + this.isRunning + ";mnPeriod=" + this.period);
            // Runs on this worker thread, so the 3 second UI wait does not block the caller.
            if (!isCancelled && !isSyncBusy) {
                outputCmd();
            }
            // Marks the task as finished, so modifyTimer returns "-2" and outputTimerCmd no longer
            // matches it.
            this.isRunning = false;
        }
    }
}
