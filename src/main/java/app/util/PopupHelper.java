/*
 * Static helpers for an Activity's overlay UI: a full-screen progress popup, several terms and
 * privacy dialogs, a terms popup, view animations and screen brightness, plus URL and asset
 * helpers. All state lives in static fields, so one progress popup and one terms popup are
 * tracked, and later calls reuse or replace them. showProgressWithText records rootView, which
 * dismissProgress needs in order to reach the UI thread from other threads. Many paths cast the
 * Context to Activity or Home, so callers must pass that activity. Several key listeners and exit
 * buttons end the process with System.exit.
 */
package app.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import app.config.AppPrefs;
import com.syvimex.home.DebugConfig;
import com.syvimex.home.Home;
import com.syvimex.home.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

public abstract class PopupHelper {

    /**
     * Built by showTermsView on its first call and then reused. It is reset to null only when
     * showing it throws, so the next call rebuilds it.
     */
    public static PopupWindow termsPopup;
    /**
     * Cached policy dialog, created the first time showPolicyDialog runs with show true. It is
     * replaced only when show() throws.
     */
    static AlertDialog privacyDialog;
    /**
     * Also cleared when building the dialog throws, so one failure does not block every later
     * call.
     */
    static boolean termsShowing;
    /**
     * Replaced by a new instance each time showProgressWithText finds no popup showing.
     */
    private static PopupWindow progressPopup = null;
    /**
     * Created on the thread that calls showTermsView, so that thread needs a Looper, and the
     * posted show runs there.
     */
    private static Handler handler;
    /**
     * Content view of the Activity last passed to showProgressWithText. dismissProgress posts
     * through it when called off the main thread.
     */
    private static View rootView;
    /**
     * Set by each create method to the last inner animation it built. For the set-based animations
     * this is the scale or slide part, not the set.
     */
    private static Animation currentAnimation;
    private static AnimationType animationType;
    /**
     * Label inside the current progress popup. It is updated in place when new text arrives while
     * that popup is already showing.
     */
    private static TextView progressText;
    /**
     * Expandable policy text in the terms popup. An empty text is treated as collapsed by the
     * link's click handler.
     */
    static TextView termsText;

    /**
     * Covers only the popup from showTermsView. Dialogs from showTermsDialog are tracked by
     * termsShowing instead.
     */
    public static boolean isTermsShowing() {
        if (termsPopup != null && termsPopup.isShowing()) {
            if (DebugConfig.debugLog) Log.i("showTermsView", "showTermsView  showing");
            return true;
        }
        return false;
    }

    /**
     * Changes brightness only for this Activity's window, so the context must be an Activity.
     * Other values are read on a 0 to 255 scale: 128 becomes 128/255 ≈ 0.50. Values above 255 are
     * not clamped.
     */
    public static void setScreenBrightness(Context c, int brightness) {
        Activity a = (Activity) c;
        Window window = a.getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // -1 is the platform's "no override" value, so the system brightness setting applies
        // again.
        if (brightness == -1) {
            layoutParams.screenBrightness = -1;
        } else {
            // Zero and negatives other than -1 become 1, about 0.004, so the window is never given
            // a brightness of exactly zero.
            if (brightness <= 0) {
                brightness = 1;
            }
            layoutParams.screenBrightness = (float) brightness / 255f;
        }
        window.setAttributes(layoutParams);
    }

    public static boolean isProgressShowing() {
        // False when no popup has ever been built.
        if (progressPopup != null) {
            return progressPopup.isShowing();
        } else return false;
    }

    /**
     * Dismissal must happen on the UI thread. On the main looper it dismisses directly; elsewhere
     * it posts to rootView. Off the main thread with rootView still null, nothing happens.
     * Exceptions are logged, not thrown.
     */
    public static void dismissProgress() {
        try {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                if (progressPopup != null && progressPopup.isShowing()) {
                    progressPopup.dismiss();
                }
            } else {
                if (rootView != null)
                    rootView.post(new Runnable() {
                        @Override
                        public void run() {
                            // Checked again inside the post, because the popup may have been
                            // dismissed or replaced before this runs.
                            if (progressPopup != null && progressPopup.isShowing()) {
                                progressPopup.dismiss();
                            }
                        }
                    });
            }

        } catch (Exception e) {
            Log.e("dismissProgressing", "dismissProgressing", e);
        }
    }

    /**
     * Dispatches on the type. The four Translate values map to SlideDirection values, and Rotate
     * runs the combined rotate-and-shrink set. The type is also stored in the static
     * animationType.
     */
    public static void playAnimation(final View view, AnimationType animationType) {
        PopupHelper.animationType = animationType;
        switch (PopupHelper.animationType) {
            case Scale:
                startScaleAnimation(view);
                break;
            case Alpha:
                playAlpha(view);
                break;
            case TranslateTB:
                startSlideAnimation(view, SlideDirection.TopToButtom);
                break;
            case TranslateBT:
                startSlideAnimation(view, SlideDirection.ButtomToTop);
                break;
            case TranslateLR:
                startSlideAnimation(view, SlideDirection.LeftToRight);
                break;
            case TranslateRL:
                startSlideAnimation(view, SlideDirection.RightToLeft);
                break;
            case Rotate:
                startRotateAnimation(view);
                break;
        }

    }

    public static void playAlpha(final View view) {

    }


    /**
     * Spins the view backwards through one full turn (360° to 0°) while shrinking it from full
     * size to zero. Both parts pivot on the view's centre and last 500 ms. Passing true makes the
     * two parts share one interpolator, and fill-after is requested on each.
     */
    private static Animation createRotateScaleAnimation() {
        AnimationSet animationSet = new AnimationSet(true);
        Animation animation1 = new RotateAnimation(360, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation1.setDuration(500);

        animation1.setFillAfter(true);

        Animation animation2 = new ScaleAnimation(1, 0, 1, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation2.setDuration(500);
        animation2.setFillAfter(true);
        currentAnimation = animation2;
        animationSet.addAnimation(animation1);
        animationSet.addAnimation(animation2);
        return animationSet;
    }

    /**
     * Same shrink as the rotate set, without the rotation: full size to zero around the centre in
     * 500 ms.
     */
    private static AnimationSet createScaleAnimation() {
        AnimationSet animationSet = new AnimationSet(true);
        Animation animation2 = new ScaleAnimation(1, 0, 1, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation2.setDuration(500);
        animation2.setFillAfter(true);
        currentAnimation = animation2;

        animationSet.addAnimation(animation2);
        return animationSet;
    }

    /**
     * Builds a 500 ms translation whose offsets are fractions of the view's own size
     * (RELATIVE_TO_SELF). Each named direction starts at the view's current position. For example,
     * LeftToRight ends at toX -1.0, one full view width to the left, and ButtomToTop ends at toY
     * 1.0, one view height downward.
     */
    private static TranslateAnimation createSlideAnimation(SlideDirection slideDirection) {
        float fromXValue = 0.0f;
        float toXValue = 0.0f;
        float fromYValue = 0.0f;
        float toYValue = 0.0f;
        switch (slideDirection) {
            case LeftToRight: {
                fromXValue = 0.0f;
                toXValue = -1.0f;
                fromYValue = 0.0f;
                toYValue = 0.0f;
                break;
            }
            case RightToLeft: {
                fromXValue = 0.0f;
                toXValue = 1.0f;
                fromYValue = 0.0f;
                toYValue = 0.0f;
                break;
            }
            case TopToButtom: {
                fromXValue = 0.0f;
                toXValue = 0.0f;
                fromYValue = 0.0f;
                toYValue = -1.0f;
                break;
            }
            case ButtomToTop: {
                fromXValue = 0.0f;
                toXValue = 0.0f;
                fromYValue = 0.0f;
                toYValue = 1.0f;
                break;
            }
            // None of the four current SlideDirection values reaches this branch. It would slide
            // the view in from one width to the left.
            default: {
                fromXValue = -1.0f;
                toXValue = 0.0f;
                fromYValue = 0.0f;
                toYValue = 0.0f;
                break;
            }
        }
        TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, fromXValue, Animation.RELATIVE_TO_SELF, toXValue, Animation.RELATIVE_TO_SELF, fromYValue, Animation.RELATIVE_TO_SELF, toYValue);

        translateAnimation.setDuration(500);

        // Records the translation itself, not the AnimationSet that
        // startSlideAnimationWithListener wraps around it.
        currentAnimation = translateAnimation;
        return translateAnimation;
    }

    public static String getUrlFolder(String url) {
        if (url == null || url.length() == 0) {
            return url;
        }
        if (!url.startsWith("http")) {
            return url;
        }
        try {
            URL durl = new URL(url);
            String filePath = durl.getPath();
            // A dot anywhere in the path triggers the cut, so "/v1.2/dir" becomes "/v1.2/". A
            // dot-free path such as "/a/b" is kept whole.
            if (filePath.contains(".")) {
                filePath = filePath.substring(0, filePath.lastIndexOf("/") + 1);
            }
            // Rebuilding from parts drops the query and fragment, even when the path was kept
            // whole. getPort() is -1 when no port is given, and the URL is then written without
            // one.
            URL newurl = new URL(durl.getProtocol(), durl.getHost(), durl.getPort(), filePath);
            return newurl.toString();
        } catch (MalformedURLException e) {
            e.printStackTrace();
            AppLog.logError("getUrlFolder conductor Exception, message=" + e.getMessage());
        }
        return url;
    }

    /**
     * check file exists or not
     *
     * @param filename is file name like abc/xyz.js
     */
    public static boolean assetExists(final Context context, final String filename) {
        final AssetManager am = context.getResources().getAssets();

        String name = filename.replace("file:///android_asset/", "");
        InputStream is = null;
        try {
            is = am.open(name);
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            // Returning from finally makes a successful open yield true after the stream is
            // closed. When open threw, the exception is printed, is stays null and the method
            // returns false.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return true;
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    public static void startRotateAnimation(final View view) {
        startRotateAnimation(view, null);
    }

    /**
     * A non-null listener is attached to the whole set, so its callbacks follow the set rather
     * than either inner part.
     */
    public static void startRotateAnimation(final View view, Animation.AnimationListener listener) {
        Animation animation = createRotateScaleAnimation();
        if (listener != null) {
            animation.setAnimationListener(listener);
        }
        view.startAnimation(animation);
    }

    public static void startScaleAnimation(final View view) {
        startScaleAnimation(view, null);
    }

    /**
     * As with the rotate variant, the listener goes on the returned set.
     */
    public static void startScaleAnimation(final View view, Animation.AnimationListener listener) {
        Animation animation = createScaleAnimation();
        if (listener != null) {
            animation.setAnimationListener(listener);
        }
        view.startAnimation(animation);
    }

    /**
     * Shows a cancelable dialog holding only a flag image, or the default flag when
     * isUseDefaultFlag is true. Any locale whose language is Chinese gets flag_hk, Japanese gets
     * flag_jp and every other locale gets flag_us. The Exit button's handler is empty, so the
     * button only closes the dialog. The key listener returns false, so keys keep their default
     * handling.
     */
    public static void showFlagDialog(final Context context, String title, float textScale, boolean isUseDefaultFlag) {

        AlertDialog ad = null;
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.layout_choose_flag, null);
        Configuration cfg = context.getResources().getConfiguration();
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        ImageView flagIV = (ImageView) v.findViewById(R.id.flagIV);
        if (isUseDefaultFlag) {
            flagIV.setImageResource(R.drawable.flag_logo);
        } else {

            String currentCountry = context.getResources().getConfiguration().locale.getCountry();
            String currentLanguage = context.getResources().getConfiguration().locale.getLanguage();
            if (currentLanguage.equals(Locale.CHINA.getLanguage()) || cfg.locale.equals(Locale.CHINA)) {
                if (currentCountry.equals(Locale.CHINA.getCountry()))
                    flagIV.setImageResource(R.drawable.flag_hk);
                else
                    flagIV.setImageResource(R.drawable.flag_hk);

            } else if (currentLanguage.equals(Locale.TAIWAN.getLanguage()) || cfg.locale.equals(Locale.TRADITIONAL_CHINESE)) {
                flagIV.setImageResource(R.drawable.flag_hk);
            } else if (currentLanguage.equals(Locale.JAPAN.getLanguage()) || cfg.locale.equals(Locale.JAPAN)) {
                flagIV.setImageResource(R.drawable.flag_jp);
            } else
                flagIV.setImageResource(R.drawable.flag_us);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setCancelable(true)
                .setView(v)
                .setPositiveButton(context.getString(R.string.exit), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        return false;
                    }
                });

        ad = builder.create();
        ad.show();
    }

    /**
     * Shows the progress popup without text. Exceptions, including a ClassCastException from a
     * non-Activity context, are logged instead of thrown.
     */
    public static void showProgress(Context context) {
        try {
            showProgressWithText(context, null);
        } catch (Exception e) {
            Log.e("showProgressing", "showProgressing", e);
        }
    }

    /**
     * If a progress popup is already up, only its label changes: shown with the new text, or
     * hidden for null. No second popup is created. Otherwise a new popup is inflated and sized to
     * the full display, in pixels. Its background is set to alpha 64 of 255, about 25% opaque, and
     * it is made focusable so it takes input while shown. The context must be an Activity; for
     * calls off the main thread it must be a Home.
     */
    public static void showProgressWithText(Context context, String text) {
        // Stored so the Runnable posted below can cast it to Home and check whether that activity
        // is finishing.
        DialogHelper.context = context;

        if (progressPopup != null && progressPopup.isShowing()) {
            if (text != null) {
                progressText.setVisibility(View.VISIBLE);
                progressText.setText(text);
            } else {
                if (progressText != null) {
                    progressText.setVisibility(View.GONE);
                }
            }
            return;
        } else {

            WindowManager windowManager = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE));

            Activity a = (Activity) context;
            rootView = a.getWindow().getDecorView().findViewById(android.R.id.content);
            Point point = new Point();
            windowManager.getDefaultDisplay().getSize(point);
            int width = point.x;
            int height = point.y;
            LayoutInflater layoutInflater = LayoutInflater.from(context);

            View convertView = layoutInflater.inflate(R.layout.progress_popup, null);
            progressText = (TextView) convertView.findViewById(R.id.text1);
            if (text != null) {
                progressText.setVisibility(View.VISIBLE);
                progressText.setText(text);
            } else {
                progressText.setText("");
                progressText.setVisibility(View.GONE);
            }
            // A fresh popup for each new show, so progressText always points at the label of the
            // popup currently in use.
            progressPopup = new PopupWindow(context);
            progressPopup.setContentView(convertView);
            progressPopup.setWidth(width);
            progressPopup.setHeight(height);
            progressPopup.getBackground().setAlpha(64);
            progressPopup.setFocusable(true);
            progressPopup.setOutsideTouchable(true);

            // With no content view there is nothing to anchor to, so the popup is built but not
            // shown, and isProgressShowing stays false.
            if (rootView == null) {
                return;
            }
            // PopupWindow must be shown from the UI thread, so other threads post the show to
            // rootView.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                try {
                    progressPopup.showAtLocation(rootView, Gravity.CENTER, 0, 0);
                } catch (Exception e) {
                    Log.e("showProgressing", "showAtLocation", e);
                }
            } else {
                rootView.post(new Runnable() {
                    @Override
                    public void run() {
                        // rootView is static and may be replaced before this runs. The show is
                        // skipped when the Home activity is already finishing.
                        if (rootView != null) {
                            Home a = (Home) DialogHelper.context;
                            if (!a.isFinishing()) {
                                progressPopup.showAtLocation(rootView, Gravity.CENTER, 0, 0);
                            }
                        } else {
                            Log.d("tag", "rootView==null");
                        }
                    }
                });
            }
        }
    }

    /**
     * Loads PrivacyPolicy/<code>.html from assets, with the code taken from LanguageSwitcher. It
     * renders the file with Html.fromHtml in a cancelable dialog whose text size is 15 sp ×
     * textScale. readLine drops line breaks, so lines are joined with no separator. If that asset
     * cannot be read, PrivacyPolicy/US.html is used instead. If that also fails, the message keeps
     * whatever the layout defines.
     */
    public static void showPrivacyPolicyDialog(Context context, String title, float textScale) {

        AlertDialog ad;
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.policy, null);
        final TextView msgTV = (TextView) v.findViewById(R.id.textMessage);
        msgTV.setTextSize(15 * textScale);
        String countryCode = LanguageSwitcher.getCountryCode(context);
        InputStream is;
        BufferedReader in;
        try {

            is = context.getAssets().open("PrivacyPolicy/" + countryCode + ".html");
            StringBuilder buf = new StringBuilder();
            in = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            String str;

            while ((str = in.readLine()) != null) {
                buf.append(str);
            }

            in.close();
            msgTV.setText(Html.fromHtml(buf.toString()));
        } catch (IOException e) {
            e.printStackTrace();
            try {
                is = context.getAssets().open("PrivacyPolicy/US.html");
                StringBuilder buf = new StringBuilder();
                in = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                String str;

                while ((str = in.readLine()) != null) {
                    buf.append(str);
                }

                in.close();

                msgTV.setText(Html.fromHtml(buf.toString()));
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setCancelable(true)
                .setView(v)
                .setPositiveButton(context.getString(R.string.continueString), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // Any key event, Back included, ends the whole process, so the return
                        // below is never reached.
                        System.exit(0);
                        return false;
                    }
                });

        ad = builder.create();

        ad.show();

    }

    /**
     * Returns null while an earlier terms dialog is still marked as open, so callers must check
     * for null. termsShowing is cleared in the button, key and cancel handlers below. The returned
     * checkbox lets the caller read the agreement state.
     */
    public static CheckBox showTermsDialog(Context context, String title, float textScale, boolean show, boolean isUseDefaultFlag) {
        if (termsShowing) {
            return null;
        }
        termsShowing = true;
        AlertDialog ad;
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.layout_policy_with_check_agree_menu, null);
        ScrollView tSV = (ScrollView) v.findViewById(R.id.scrollView1);
        final ImageView flagIV = (ImageView) v.findViewById(R.id.agreeFlagIV);
        Configuration cfg = context.getResources().getConfiguration();
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Flag choice: mainland China (zh with country CN) gets cn, other Chinese-language locales
        // get hk, Japanese gets jp and everything else gets us.
        if (isUseDefaultFlag) {
            flagIV.setImageResource(R.drawable.logo);
        } else {
            String currentCountry = context.getResources().getConfiguration().locale.getCountry();
            String currentLanguage = context.getResources().getConfiguration().locale.getLanguage();
            if (currentLanguage.equals(Locale.CHINA.getLanguage()) || cfg.locale.equals(Locale.CHINA)) {
                if (currentCountry.equals(Locale.CHINA.getCountry()))
                    flagIV.setImageResource(R.drawable.cn);
                else
                    flagIV.setImageResource(R.drawable.hk);

            } else if (currentLanguage.equals(Locale.TAIWAN.getLanguage()) || cfg.locale.equals(Locale.TRADITIONAL_CHINESE)) {
                flagIV.setImageResource(R.drawable.hk);
            } else if (currentLanguage.equals(Locale.JAPAN.getLanguage()) || cfg.locale.equals(Locale.JAPAN)) {
                flagIV.setImageResource(R.drawable.jp);
            } else
                flagIV.setImageResource(R.drawable.us);
        }

        CheckBox agreeCB = (CheckBox) v.findViewById(R.id.checkBox1);
        // 12 sp scaled by textScale; for example, 1.5 gives 18 sp.
        agreeCB.setTextSize(12 * textScale);

        try {
            // With show true, the dialog's OK button also hides the keyboard through Home. With
            // show false, an Exit button is added and any key event ends the process after
            // clearing the guard.
            if (show) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context)
                        .setCancelable(true)
                        .setView(v)
                        .setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                PopupHelper.termsShowing = false;
                                // The OK path requires the context to be a Home activity.
                                Home a = (Home) context;
                                a.hideKeyboard();
                            }
                        })
                        .setOnKeyListener(new DialogInterface.OnKeyListener() {
                            @Override
                            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                PopupHelper.termsShowing = false;
                                return false;
                            }
                        });
                ad = builder.create();
                ad.show();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(context)
                        .setCancelable(true)
                        .setView(v)
                        .setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                PopupHelper.termsShowing = false;
                            }
                        })
                        .setNegativeButton(context.getString(R.string.exit), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                PopupHelper.termsShowing = false;
                                System.exit(0);
                            }
                        })
                        .setOnKeyListener(new DialogInterface.OnKeyListener() {
                            @Override
                            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                PopupHelper.termsShowing = false;
                                System.exit(0);
                                return false;
                            }
                        });

                ad = builder.create();
                ad.show();
            }
            // Attached after show(), so a cancellation also clears the guard.
            ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    PopupHelper.termsShowing = false;
                }
            });

        } catch (Exception e) {
            // A failure while building or showing still returns the checkbox, but the dialog may
            // not be on screen.
            e.printStackTrace();
            termsShowing = false;
        }

        return agreeCB;
    }


    /**
     * Keeps one cached policy dialog, built with the context and view of the first call that
     * passes show true. Later calls only show it again if it is hidden, so their freshly inflated
     * view and context are used only when a rebuild happens. If show() throws, the dialog is
     * rebuilt once with the current context and shown again, and a second failure is only printed.
     * show false displays nothing.
     */
    public static void showPolicyDialog(Context context, String title, float textScale, boolean show) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.policy, null);
        TextView msgTV = (TextView) v.findViewById(R.id.textMessage);
        ScrollView tSV = (ScrollView) v.findViewById(R.id.scrollView1);
        msgTV.setTextSize(15 * textScale);

        if (show) {
            if (privacyDialog == null) {
                privacyDialog = new AlertDialog.Builder(context)
                        .setCancelable(true)
                        .setView(v)
                        .setPositiveButton(context.getString(R.string.continueString), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .setOnKeyListener(new DialogInterface.OnKeyListener() {
                            @Override
                            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                // As in the privacy dialog, any key event ends the process.
                                System.exit(0);
                                return false;
                            }
                        })
                        .create();
            }
            if (!privacyDialog.isShowing()) {
                try {
                    privacyDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                    // Drops the failed dialog so that the rebuilt one, tied to the current
                    // context, becomes the cached instance.
                    privacyDialog = null;
                    privacyDialog = new AlertDialog.Builder(context)
                            .setCancelable(true)
                            .setView(v)
                            .setPositiveButton(context.getString(R.string.continueString), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .setOnKeyListener(new DialogInterface.OnKeyListener() {
                                @Override
                                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                    System.exit(0);
                                    return false;
                                }
                            })
                            .create();
                    try {
                        privacyDialog.show();
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Shows a full-screen terms popup over the anchor's parent, or does nothing if it is already
     * showing. The popup and its handlers are built only on the first call. Later calls just show
     * it again, so the handlers keep the context, cast to Home, from that first call. The show is
     * posted to a Handler on the calling thread. If showAtLocation throws, termsPopup is reset so
     * the next call rebuilds it.
     */
    public static void showTermsView(View view, Context context, String title, float textScale, boolean isTcPc) {
        if (DebugConfig.debugLog) Log.i("showTermsView", "showTermsView  cp1");
        final View anchor = view;

        if (termsPopup != null && termsPopup.isShowing()) {
            if (DebugConfig.debugLog) Log.i("showTermsView", "showTermsView  cp2");
            return;
        }
        if (DebugConfig.debugLog) Log.i("showTermsView", "showTermsView  cp3");
        if (termsPopup == null) {

            LayoutInflater inflater = LayoutInflater.from(context);
            View v = inflater.inflate(R.layout.dialog_show_privacy_policy, null);
            TextView msgTV = (TextView) v.findViewById(R.id.textMessage);
            ScrollView tSV = (ScrollView) v.findViewById(R.id.scrollView1);
            Button agreeBtn = (Button) v.findViewById(R.id.button1);
            Button exitBtn = (Button) v.findViewById(R.id.button2);
            TextView termsBtn = (TextView) v.findViewById(R.id.textLink);
            termsText = (TextView) v.findViewById(R.id.textLink2);

            // One size for the message, the link and the expandable text: 15 sp × textScale.
            float size = 15 * textScale;
            msgTV.setTextSize(size);
            termsBtn.setTextSize(size);
            termsText.setTextSize(size);

            // The size is overwritten below with the display's pixel width and height. Because the
            // popup is not focusable, key input stays with the activity window.
            termsPopup = new PopupWindow(v, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            termsPopup.setWidth(((Home) context).getWindowManager().getDefaultDisplay().getWidth());
            termsPopup.setHeight(((Home) context).getWindowManager().getDefaultDisplay().getHeight());
            termsPopup.setOutsideTouchable(true);
            termsPopup.setFocusable(false);
            handler = new Handler();

            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Attaches to the anchor's parent. Any exception is printed and clears
                        // termsPopup so the popup is rebuilt next time.
                        termsPopup.showAtLocation((View) anchor.getParent(), Gravity.CENTER, 0, 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                        termsPopup = null;
                    }
                }
            });

            agreeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Records agreement and closes the popup, then calls Home's
                    // checkUsbHostAndDevice(true, true) and updateFloatIcon().
                    AppPrefs.setInitialTermsAgreed(true);
                    termsPopup.dismiss();
                    Home a = (Home) context;
                    a.checkUsbHostAndDevice(true, true);
                    a.updateFloatIcon();
                }
            });

            exitBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Declining stores false before the process ends.
                    AppPrefs.setInitialTermsAgreed(false);
                    termsPopup.dismiss();
                    System.exit(0);
                }
            });


            termsBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // Toggle: existing text means the policy is expanded, so it is cleared.
                    // Otherwise the country's policy HTML, or US.html as a fallback, is loaded and
                    // shown.
                    if (termsText.getText().toString().length() > 0) {
                        termsText.setText("");
                    } else {

                        String countryCode = LanguageSwitcher.getCountryCode(context);
                        InputStream is;
                        BufferedReader in;
                        try {

                            is = context.getAssets().open("PrivacyPolicy/" + countryCode + ".html");
                            StringBuilder buf = new StringBuilder();
                            in = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                            String str;

                            while ((str = in.readLine()) != null) {
                                buf.append(str);
                            }

                            in.close();
                            Spanned sp = Html.fromHtml(buf.toString());

                            termsText.setText(sp);
                            termsText.setVisibility(View.VISIBLE);
                        } catch (IOException e) {
                            e.printStackTrace();
                            try {
                                is = context.getAssets().open("PrivacyPolicy/US.html");
                                StringBuilder buf = new StringBuilder();
                                in = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                                String str;

                                while ((str = in.readLine()) != null) {
                                    buf.append(str);
                                }

                                in.close();

                                Spanned sp = Html.fromHtml(buf.toString());

                                termsText.setText(sp);
                                termsText.setVisibility(View.VISIBLE);
                            } catch (IOException ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                }
            });
        } else {
            // Reuses the existing popup and its original handlers; only the anchor comes from this
            // call.
            if (DebugConfig.debugLog) Log.i("showTermsView", "showTermsView  cp4");
            handler = new Handler();

            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        termsPopup.showAtLocation((View) anchor.getParent(), Gravity.CENTER, 0, 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                        termsPopup = null;
                    }
                }
            });
        }
    }


    public static void startSlideAnimation(final View view, SlideDirection slideDirection) {
        startSlideAnimationWithListener(view, slideDirection, null);
    }

    /**
     * Wraps one slide in an AnimationSet so the listener sits on the set. Fill-after is set on the
     * slide itself.
     */
    public static void startSlideAnimationWithListener(final View view, SlideDirection slideDirection, Animation.AnimationListener listener) {
        AnimationSet animationSet = new AnimationSet(true);
        Animation animation1 = createSlideAnimation(slideDirection);
        if (listener != null) {
            animationSet.setAnimationListener(listener);
        }
        animation1.setFillAfter(true);
        animationSet.addAnimation(animation1);
        view.startAnimation(animationSet);
    }

    /**
     * Each value selects one branch of playAnimation. TranslateLR, RL, TB and BT map to the
     * SlideDirection with the same initials.
     */
    public enum AnimationType {
        Scale, Alpha, TranslateLR, TranslateRL, TranslateTB, TranslateBT, Rotate

    }

    /**
     * Turned into target offsets, measured in view sizes, by createSlideAnimation.
     */
    public enum SlideDirection {LeftToRight, RightToLeft, TopToButtom, ButtomToTop}

}
