/*
 * Keeps three static counters for USB plug-in, plug-out and certificate-ok events. While enabled
 * is true, each count method increments its counter, posts a Runnable on handler to show the value
 * in its TextView, and commits the count to preferences under its own key. When enabled is false
 * the calls do nothing.
 */
package app.datalog;

import android.content.SharedPreferences;
import android.os.Handler;
import android.widget.TextView;

//计数器 用于记忆曾经发生过的次数
public abstract class UsbCounter {
    private static boolean enabled;
    private static Handler handler;
    private static SharedPreferences.Editor editor;
    private static int plugInCount;//连接计数
    private static int plugOutCount;//断开计数
    private static int certOkCount;//认证通过计数
    private static TextView plugInView,certOkView,plugOutView;

    public static void countPlugIn() {
        if (enabled) {
            plugInCount++;
            // The Runnable reads the field when it runs, so two quick increments can both show the
            // later total.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    plugInView.setText(plugInCount+"");
                }
            });
            editor.putInt("UsbPlugIn", plugInCount);
            editor.commit();
        }
    }

    public static void countCertOk() {
        if (enabled) {
            certOkCount++;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    certOkView.setText(certOkCount+"");
                }
            });
            editor.putInt("UsbCertOk", certOkCount);
            editor.commit();
        }
    }

    public static void countPlugOut() {
        if (enabled) {
            plugOutCount++;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    plugOutView.setText(plugOutCount+"");
                }
            });
            editor.putInt("UsbPlugOut", plugOutCount);
            editor.commit();
        }
    }
}
