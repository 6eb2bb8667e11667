/*
 * Background job started by OhaBurnDialog.updateDevice. It writes a model string and a URL to the
 * device through the dialog's deviceAccess, waits 200 ms after each write, reads the value back
 * and compares it with the request. A mismatch, a null read-back or any exception counts as one
 * failed attempt, and the whole write is repeated. The pass that starts after three failures
 * reports failure to the listener and shows the fail dialog, while a fully matching pass reports
 * success and posts the success toast. The worker works through the dialog's shared fields and
 * releases its doneSignal once the loop ends.
 */
package com.syvimex.OHA;

import android.util.Log;

import com.syvimex.home.AppConfig;
import com.syvimex.home.Home;

class BurnWorker extends OhaBurnDialog.BurnTask {
    final OhaBurnDialog owner;

    BurnWorker(OhaBurnDialog ohaBurnDialog, String _burnUrl, String _burnModel) {
        // BurnTask is an inner class of OhaBurnDialog, so its constructor needs the enclosing
        // instance supplied this way.
        ohaBurnDialog.super(_burnUrl, _burnModel);
        owner = ohaBurnDialog;
    }

    @Override
    public void run() {
        int iFailTs = 0;

        if (burnModel != null && burnModel.length() > 0) {

        }
        boolean bIsBurnOk = false;
        String _readModel = null;
        String _readUrl = null;

        while (!bIsBurnOk) {
            try {
                // Checked before each attempt: three failed attempts (iFailTs 0→1→2→3) lead here
                // on the fourth pass, so at most three writes are tried.
                if (iFailTs == 3) {
                    owner.listener.onBurnResult(false, owner.burnDoneUrl, burnUrl, _readModel, burnModel);
                    owner.showWriteFailDialog();
                    break;
                }

                // write model and url
                boolean bIsZeroErr = true;

                // bIsZeroErr stays true only if every value read back matched; a null or empty
                // model skips the model write entirely.
                if (burnModel != null && burnModel.length() > 0) {

                    owner.deviceAccess.writeModel(burnModel);

                    // The value is read back 200 ms after writing. A null model read-back first
                    // wakes any thread waiting on owner.lock, then throws so that the catch block
                    // counts the attempt.
                    Thread.sleep(200);
                    // read back model
                    _readModel = owner.deviceAccess.readModel();

                    if (_readModel == null) {
                        synchronized (owner.lock) {
                            owner.lock.notify();

                        }
                        throw new Exception(owner.context.getString(R.string.msg_error_burn) + "(Model)");

                    } else {
                        // A differing model does not throw; it only marks this pass as failed.
                        if (_readModel.compareTo(burnModel) != 0) {
                            bIsZeroErr = false;
                        }
                    }

                }

                if (burnUrl != null) {

                    if (AppConfig.logEnabled)
                        Log.i("TENS", "updateDevice : begin to write url start ");
                    owner.deviceAccess.writeUrl(burnUrl);

                    if (AppConfig.logEnabled)
                        Log.i("TENS", "updateDevice : begin to write url end ");
                    Thread.sleep(200);

                    if (AppConfig.logEnabled)
                        Log.i("TENS", "updateDevice : begin to readUrl  start ");
                    // read back url
                    _readUrl = owner.deviceAccess.readUrl();

                    if (AppConfig.logEnabled)
                        Log.i("TENS", "updateDevice : begin to readUrl  end ");

                    if (_readUrl == null) {
                        throw new Exception(owner.context.getString(R.string.msg_error_burn) + "(URL)");
                    } else {
                        if (_readUrl.compareTo(burnUrl) == 0) {
                            // burnDoneUrl is only updated on an exact URL match, so after a failed
                            // burn it keeps its previous value.
                            owner.burnDoneUrl = _readUrl;
                        } else {
                            bIsZeroErr = false;
                        }
                    }

                } else {
                    // without a url there is nothing to verify
                    bIsZeroErr = false;
                }

                if (!bIsZeroErr) {
                    iFailTs++;
                    if (AppConfig.logEnabled)
                        Log.i("TENS", "updateDevice : burn nok :" + _readUrl);
                    continue;
                } else {
                    // set first so that a failure while reporting does not retry the burn
                    bIsBurnOk = true;
                    // listener must have been set through setBurnTarget before the burn, because
                    // it is called here without a null check.
                    owner.listener.onBurnResult(true, owner.burnDoneUrl, burnUrl, _readModel, burnModel);
                    owner.mainHandler.post(new BurnToastRunnable(this));
                    if (AppConfig.logEnabled)
                        Log.i("TENS", "updateDevice : burn ok :" + owner.burnDoneUrl);
                }
            } catch (Exception e) {
                // Any exception, including the thrown read-back errors, costs one attempt, and the
                // next pass retries the full model-and-URL write. owner.context must be a Home for
                // the event log call.
                iFailTs++;
                e.printStackTrace();

                ((Home) owner.context).homeManager.logEvent("A_EX", "OhaBurnDialog.updateDevice Exception:" + e.toString(), true);
                // the fail dialog itself failed: stop retrying
                if (iFailTs > 3) {
                    break;
                }
            }
        }
        if (AppConfig.logEnabled)
            Log.i("TENS", "updateDevice : end" + owner.burnDoneUrl);
        // Released after success or after either break, giving one permit to a thread blocked on
        // doneSignal.
        owner.doneSignal.release();
    }

}
