/*
 * Runs the main control screen: a countdown or count-up timer, two 16-step level controls
 * (frequency and strength), each with a draggable knob, a bar stack and up/down buttons, a
 * pulse-width seek bar, start, reset and stop buttons, and a settings dialog. User changes go to
 * the host activity's homeManager, and the activity reports back through public methods such as
 * startRun, stopRun, tick, setStrength, setFrequency and onStopped. Positions are worked out on a
 * 640 by 724 design grid. layoutViews measures the screen, scales every view and stores the
 * results in the "SETTING" preferences, then marks OhaSettings initialized. After that,
 * restoreLayout can reapply the stored values without measuring again. The required order is
 * create (which sets the context), then onCreateView, then onActivityCreated, which calls
 * initView2. pulseWidth and runState are static, so every instance of this fragment shares them.
 */
package com.syvimex.home;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.MotionEventCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.syvimex.OHA.OhaBaseTask;

import app.util.AppLog;
import app.config.AppPrefs;
import pulse.PulseTable;

/**
 * Implements View.OnTouchListener, but its own onTouch consumes nothing. Knob dragging is handled
 * by the separate touchListener field, which the layout methods attach to both knobs.
 */
public class fraHome_Pro extends Fragment implements View.OnTouchListener {

    /**
     * The public no-argument constructor is what the Fragment framework calls when it recreates
     * the fragment. It leaves context null, so nearly every method returns early until attach has
     * run; create does both steps.
     */
    public fraHome_Pro() {
        if (AppConfig.logEnabled) {
            Log.d("TENS", "fraHome_Pro:");
        }
    }

    /**
     * Shows bars 0 through nValue and hides the rest. With nValue 3, indices 0 to 3 (four bars)
     * become visible and 4 to 15 invisible; nValue -1 hides all sixteen, and any value of 15 or
     * more shows all. nImages needs at least 16 entries, and the fragment's view must exist. The
     * barView field serves only as a scratch variable here.
     */
    private void updateBarStates(int nValue, int[] nImages) {
        for (int idx = 0; idx < 16; ++idx) {
            barView = (ImageView) getView().findViewById(nImages[idx]);
            if (idx <= nValue) {
                barView.setVisibility(View.VISIBLE);
                continue;
            }
            barView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Sizes one bar to 142 by 31 design units, scaling width and height separately. For example,
     * xRatio 1.5 and yRatio 2 give 213 by 62 pixels. restoreLayout uses this for every bar in all
     * four stacks.
     */
    private void resizeBar(ImageView bar) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) bar.getLayoutParams();
        params.width = (int) (xRatio * 142.0F);
        params.height = (int) (yRatio * 31.0F);
        bar.setLayoutParams(params);
    }

    /**
     * Gives the bar the same 142 by 31 scaled size as resizeBar; layoutViews calls this form when
     * it resizes the four stacks.
     */
    private void resizeBarWithFlag(ImageView bar, boolean sentPortrait) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) bar.getLayoutParams();
        params.width = (int) (xRatio * 142.0F);
        params.height = (int) (yRatio * 31.0F);
        bar.setLayoutParams(params);
    }

    /**
     * Moves a knob vertically by setting only its top margin, so its horizontal place comes from
     * the XML layout. It does nothing while the fragment has no context.
     */
    private void setKnobPosition(int level, ImageView object) {
        if (context == null) {
            return;
        }
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) object.getLayoutParams();
        params.topMargin = marginForLevel(level);
        object.setLayoutParams(params);
    }

    /**
     * Turns a raw screen Y into a level by counting 31-unit steps upward from a baseline 576 units
     * below begin_y. With yRatio 1, begin_y 80 and y 500: (576 + 80 - 500) / 31 = 5.03, which
     * gives level 5. The int cast truncates toward zero, so a point up to one step below the
     * baseline still yields 0 (y 660 gives -0.13, then 0). Further down it goes negative, and
     * above the top it exceeds 15; the touch handler ignores both.
     */
    private int levelFromY(int y) {
        float ratio = yRatio;
        return (int) ((576.0F * ratio + begin_y - y) / (ratio * 31.0F));
    }

    /**
     * Each level raises the knob 31 design units, the same step that levelFromY uses. The integer
     * part is computed before scaling: level 0 gives 521 times yRatio, level 15 gives 56 times
     * yRatio, and level 16 (which setFrequency and setStrength accept) gives 25 times yRatio.
     */
    private int marginForLevel(int level) {
        return (int) ((552 - (level + 1) * 31) * yRatio);
    }

    /**
     * Looks up the fixed views by id, so it must run after onCreateView has returned the inflated
     * view. initView2 calls it before reading any default text sizes.
     */
    private void bindViews() {
        mainButton = (ToggleButton) getView().findViewById(2131165513);
        resetPtn = (ToggleButton) getView().findViewById(2131165515);
        startImage = (ImageView) getView().findViewById(2131165360);
        longTimeBlock = (TextView) getView().findViewById(2131165634);
        shortTimeBlock = (TextView) getView().findViewById(2131165440);
        minTimeBlock = (TextView) getView().findViewById(2131165637);
        minTimeUnit = (TextView) getView().findViewById(2131165441);
        secTimeBlock = (TextView) getView().findViewById(2131165635);
        secTimeUnit = (TextView) getView().findViewById(2131165636);
        modeButton = (ImageView) getView().findViewById(2131165422);
        // In the compact layout the minutes/seconds display and its unit start hidden. startRun
        // makes them visible, and layoutViews shows or hides them again according to runState.
        if (AppConfig.compactLayout) {
            shortTimeBlock.setVisibility(View.INVISIBLE);
            minTimeUnit.setVisibility(View.INVISIBLE);
        }

        dialImage = (RelativeLayout) getView().findViewById(2131165514);
        fillerLayout = getView().findViewById(2131165651);
        relativeLayout01 = (LinearLayout) getView().findViewById(2131165504);
        relativeLayout02 = (LinearLayout) getView().findViewById(2131165505);
        stopButton = (ImageView) getView().findViewById(2131165532);
        strengthKnob = (ImageView) getView().findViewById(2131165643);
        freqKnob = (ImageView) getView().findViewById(2131165356);
        settingsButton = (ImageView) getView().findViewById(2131165663);
        // These two time views are removed from the layout (GONE), not just made invisible. Other
        // code still sets longTimeBlock's text, but that text takes no space.
        longTimeBlock.setVisibility(View.GONE);
        minTimeBlock.setVisibility(View.GONE);

        pulseContainer = (RelativeLayout) getView().findViewById(2131165749);
        statusImage = (ImageView) getView().findViewById(2131165512);
    }

    /**
     * Factory that builds the fragment and stores the context right away. Fragments built this way
     * inflate the full layout in onCreateView and pass the context checks in later methods.
     */
    public static fraHome_Pro create(Context parent) {
        fraHome_Pro fragment = new fraHome_Pro();
        fragment.attach(parent);
        return fragment;
    }

    // Measures the screen area, computes all view positions and stores them in the preferences.
    private void layoutViews() {
        // Measures the filler layout's hit rectangle and uses its right and bottom edges as the
        // usable width and height. Both the fields and the locals get the measured values, even
        // when the method then returns early.
        Rect rect = new Rect();
        ((LinearLayout) getView().findViewById(2131165651)).getHitRect(rect);
        int nWidth = viewWidth = rect.right;
        int nHeight = viewHeight = rect.bottom;
        // A zero size means the view has not been laid out yet. Returning here stores nothing and
        // leaves OhaSettings uninitialized, so the delayed initView2 runnable records initDone as
        // false and a later onResume tries again.
        if (nWidth == 0) {
            return;
        }
        if (nHeight == 0) {
            return;
        }
        if (AppConfig.logEnabled) {
            Log.d("tens", "fraHome_Pro width=" + viewWidth + ";height=" + viewHeight);
        }
        // These keys, and every other key written below, must match the names restoreLayout reads.
        // Nothing reaches storage until the commit at the end of this method.
        prefsEditor.putInt("tensWidth", viewWidth);
        prefsEditor.putInt("tenHeight", viewHeight);
        updateBarStates(OhaSettings.intensity, strengthBarIdY);
        updateBarStates(OhaSettings.frequency, freqBarIdY);
        if (AppConfig.compactLayout) {
            if (minute != 0) {
                mainButton.setBackgroundResource(2131099749);
            }
        }

        // The baseline is the action bar height plus 25 dp, and the second assignment replaces the
        // first. With an action bar of 112 px and density 2, begin_y is 112 + 50 = 162. levelFromY
        // adds this offset because touch events report raw screen coordinates.
        int iY = ((Home) getActivity()).getActionBarHeight();
        begin_y = iY;
        begin_y = iY + (int) (displayMetrics.density * 25.0F);
        prefsEditor.putInt("tensbeginy", begin_y);
        // A wider-than-tall area counts as landscape; equal sides count as portrait. Many sizes
        // below scale by xRatio in portrait and by yRatio in landscape.
        if (viewWidth > viewHeight) {
            portrait = false;
        } else {
            portrait = true;
        }

        // Pixels per design unit on each axis, from a 640 by 724 grid. A 1080 by 1448 area gives
        // xRatio 1.6875 and yRatio 2.0.
        xRatio = (float) nWidth / 640;
        yRatio = nHeight / 724.0F;
        prefsEditor.putFloat("x_ratio", xRatio);
        prefsEditor.putFloat("y_ratio", yRatio);
        int middleY;
        int nPowerWidth;
        int nPowerHeight;
        // The compact power block is 360 by 298 design units, and middleY centres a 152-unit strip
        // in the full height. In portrait with yRatio 2 and xRatio 1.5, middleY is (1448 - 228) /
        // 2 = 610. The full layout uses a 358 by 574 block anchored at the top.
        if (AppConfig.compactLayout) {
            float fullHeight;
            float ratio;
            if (portrait) {
                fullHeight = 724.0F * yRatio;
                ratio = xRatio;
            } else {
                ratio = yRatio;
                fullHeight = 724.0F * ratio;
            }
            middleY = (int) ((fullHeight - ratio * 152.0F) / 2.0F);
            nPowerWidth = 360;
            nPowerHeight = 298;
        } else {
            nPowerWidth = 358;
            nPowerHeight = 574;
            middleY = 0;
        }
        int nPowerStartX;
        // Portrait puts the block 136 units from the left. Landscape centres it on x 318: with
        // xRatio 2, yRatio 1 and the compact width 360, the start is 636 - 180 = 456.
        if (portrait) {
            nPowerStartX = (int) (xRatio * 136.0F);
        } else {
            nPowerStartX = (int) (xRatio * 318.0F) - (int) (nPowerWidth * yRatio) / 2;
        }

        if (AppConfig.logEnabled) {
            Log.d("tens", "fraHome_Pro pwrstartx=" + nPowerStartX + ";x_ratio=" + xRatio);
        }
        int nPowerStartY;
        if (AppConfig.compactLayout) {
            // The compact block is lifted above middleY by 100 units in portrait (x scale) or 50
            // units in landscape (y scale). Continuing the portrait example, 610 - 150 = 460.
            nPowerStartY = (int) (portrait ? middleY - xRatio * 100.0F : middleY - yRatio * 50.0F);
            if (AppConfig.logEnabled) {
                Log.d("tens", "fraHome_Pro middle_y=" + middleY + ";y_ratio=" + yRatio + ";x_ratio=" + xRatio
                        + ";pwrstarty=" + nPowerStartY);
            }
        } else {
            nPowerStartY = (int) (yRatio * 0.0F);
        }

        prefsEditor.putInt("pwrstartx", nPowerStartX);
        prefsEditor.putInt("pwrstarty", nPowerStartY);
        // Both block dimensions use a single ratio so the block keeps its proportions. Compact
        // portrait with xRatio 1.5 gives 540 by 447 pixels.
        float sizeRatio;
        if (portrait) {
            sizeRatio = xRatio;
        } else {
            sizeRatio = yRatio;
        }
        int nPowerDimX = (int) (nPowerWidth * sizeRatio);
        int nPowerDimY = (int) (nPowerHeight * sizeRatio);
        prefsEditor.putInt("pwrdimx", nPowerDimX);
        prefsEditor.putInt("pwrdimy", nPowerDimY);
        // The digital font is loaded from the app's assets on every layout pass and applied to all
        // six time views.
        digitalTypeface = Typeface.createFromAsset(context.getAssets(), "DS_DIGITAL2.otf");
        longTimeBlock.setTypeface(digitalTypeface);
        shortTimeBlock.setTypeface(digitalTypeface);
        minTimeBlock.setTypeface(digitalTypeface);
        minTimeUnit.setTypeface(digitalTypeface);
        secTimeBlock.setTypeface(digitalTypeface);
        secTimeUnit.setTypeface(digitalTypeface);

        float fScale;
        float density;
        if (portrait) {
            fScale = xRatio * 2.0F;
            density = displayMetrics.density;
        } else {
            fScale = yRatio * 2.0F;
            density = displayMetrics.density;
        }
        // getTextSize returned these base sizes in pixels, while the one-argument setTextSize
        // reads its value as scaled pixels, which Android multiplies by the display's scaling.
        // Dividing by density squared offsets that conversion. For example, ratio 1.5 and density
        // 2 give fFactor 3 / 4 = 0.75. The factor is stored so restoreLayout can apply the same
        // sizes.
        float fFactor = fScale / (density * density);
        prefsEditor.putFloat("dm_factor", fFactor);
        longTimeBlock.setTextSize(timerTextSize * fFactor);
        if (portrait) {
            // Unit 0 is TypedValue.COMPLEX_UNIT_PX, so the minutes/seconds text is exactly 60
            // design units high in screen pixels.
            shortTimeBlock.setTextSize(0, xRatio * 60.0F);
        } else {
            shortTimeBlock.setTextSize(0, yRatio * 60.0F);
        }
        minTimeBlock.setTextSize(tertiaryTextSize * fFactor);
        minTimeUnit.setTextSize(secondaryTextSize * fFactor);
        // In the compact layout the digits appear only while a run is active. This matches
        // startRun, which shows them when a run begins.
        boolean compactLayout = AppConfig.compactLayout;
        if (compactLayout) {
            if (!runState.isActive) {
                if (compactLayout) {
                    shortTimeBlock.setVisibility(View.INVISIBLE);
                    minTimeUnit.setVisibility(View.INVISIBLE);
                }
            } else if (compactLayout) {
                shortTimeBlock.setVisibility(View.VISIBLE);
                minTimeUnit.setVisibility(View.VISIBLE);
            }
        }

        // The start image is drawn half transparent as a 200-unit square at (80, 160), scaled by
        // the orientation's ratio.
        startImage.setAlpha(0.5F);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) startImage.getLayoutParams();
        if (portrait) {
            params.leftMargin = (int) (80.0F * xRatio);
            params.topMargin = (int) (160.0F * xRatio);
            params.width = (int) (xRatio * 200.0F);
            params.height = (int) (xRatio * 200.0F);
        } else {
            params.leftMargin = (int) (80.0F * yRatio);
            params.topMargin = (int) (160.0F * yRatio);
            params.width = (int) (yRatio * 200.0F);
            params.height = (int) (yRatio * 200.0F);
        }

        startImage.setLayoutParams(params);
        // The main and stop buttons both take the power block's size, while dialImage carries its
        // position.
        params = (ViewGroup.MarginLayoutParams) mainButton.getLayoutParams();
        params.width = nPowerDimX;
        params.height = nPowerDimY;
        mainButton.setLayoutParams(params);
        params = (ViewGroup.MarginLayoutParams) dialImage.getLayoutParams();
        params.leftMargin = nPowerStartX;
        params.topMargin = nPowerStartY;
        params.width = nPowerDimX;
        dialImage.setLayoutParams(params);
        params = (ViewGroup.MarginLayoutParams) relativeLayout01.getLayoutParams();
        if (AppConfig.compactLayout) {
            // A device whose Build.DEVICE starts with "HM20" gets a 90-unit top margin scaled by
            // xRatio in either orientation. Other compact devices get 110 units scaled by the
            // orientation's ratio.
            if (Build.DEVICE.startsWith("HM20")) {
                if (AppConfig.logEnabled) {
                    Log.i("TENS", "x, y=(" + viewWidth + "," + viewHeight + ")");
                }
                params.topMargin = (int) (xRatio * 90.0F);
            } else {
                if (portrait) {
                    params.topMargin = (int) (xRatio * 110.0F);
                } else {
                    params.topMargin = (int) (yRatio * 110.0F);
                }

                if (AppConfig.logEnabled) {
                    Log.i("TENS",
                            "fraHome_Pro paramsccc:topMargin" + params.topMargin + "paramsccc:leftMargin" + params.leftMargin);
                }
                if (AppConfig.logEnabled) {
                    Log.i("TENS",
                            "fraHome_Pro paramsccc:rightMargin" + params.rightMargin + "paramsccc:bottomMargin" + params.bottomMargin);
                }
            }
        } else {
            params.topMargin = (int) (xRatio * 310.0F);
        }

        // The same params object is set on both layouts, so they share the top margin and every
        // other margin the first layout already had.
        relativeLayout01.setLayoutParams(params);
        relativeLayout02.setLayoutParams(params);
        params = (ViewGroup.MarginLayoutParams) resetPtn.getLayoutParams();
        if (portrait) {
            if (AppConfig.compactLayout) {
                params.leftMargin = (int) (xRatio * 87.0F);
                params.topMargin = (int) (xRatio * 60.0F);
            } else {
                params.leftMargin = (int) (110.0F * xRatio);
                params.topMargin = (int) (xRatio * 270.0F);
            }
            params.width = (int) (xRatio * 140.0F);
            params.height = (int) (xRatio * 140.0F);
        } else {
            if (AppConfig.compactLayout) {
                params.leftMargin = (int) (yRatio * 87.0F);
                params.topMargin = (int) (yRatio * 60.0F);
            } else {
                params.leftMargin = (int) (110.0F * yRatio);
                params.topMargin = (int) (yRatio * 270.0F);
            }
            params.width = (int) (yRatio * 140.0F);
            params.height = (int) (yRatio * 140.0F);
        }

        resetPtn.setLayoutParams(params);
        // Both toggles are cleared first and then restored from the shared run state. A run
        // started from the start button shows the pressed look. Otherwise the stop button appears
        // and a short message is shown.
        mainButton.setChecked(false);
        resetPtn.setChecked(false);
        if (runState.isActive) {
            if (runningFromStart) {
                mainButton.setBackgroundResource(2131099748);
                resetPtn.setChecked(true);
                mainButton.setChecked(true);
                stopButton.setVisibility(View.INVISIBLE);
            } else {
                stopButton.setVisibility(View.VISIBLE);
                resetPtn.setChecked(false);
                mainButton.setChecked(false);
                Toast.makeText(context, getString(2131558508), Toast.LENGTH_SHORT)
                        .show();
            }
        }

        // In landscape with the full layout, the 250-unit left margin is replaced by 150 units
        // scaled by xRatio.
        ViewGroup.MarginLayoutParams settingsParams = (ViewGroup.MarginLayoutParams) settingsButton.getLayoutParams();
        if (portrait) {
            settingsParams.leftMargin = (int) (250.0F * xRatio);
            if (AppConfig.compactLayout) {
                settingsParams.topMargin = (int) (215.0F * xRatio);
            } else {
                settingsParams.topMargin = (int) (420.0F * xRatio);
            }
            settingsParams.width = (int) (xRatio * 60.0F);
            settingsParams.height = (int) (xRatio * 60.0F);
        } else {
            settingsParams.leftMargin = (int) (250.0F * yRatio);
            if (AppConfig.compactLayout) {
                settingsParams.topMargin = (int) (215.0F * yRatio);
            } else {
                settingsParams.leftMargin = (int) (xRatio * 150.0F);
                settingsParams.topMargin = (int) (420.0F * yRatio);
            }
            settingsParams.width = (int) (yRatio * 60.0F);
            settingsParams.height = (int) (yRatio * 60.0F);
        }

        settingsButton.setLayoutParams(settingsParams);
        // The mode button shares the settings button's top margin, so it sits on the same row. Its
        // left margin is set here and then set again per orientation.
        params = (ViewGroup.MarginLayoutParams) modeButton.getLayoutParams();
        params.leftMargin = (int) (xRatio * 50.0F);
        params.topMargin = settingsParams.topMargin;
        if (portrait) {
            params.leftMargin = (int) (xRatio * 50.0F);
            params.width = (int) (xRatio * 50.0F);
            params.height = (int) (xRatio * 50.0F);
        } else {
            params.leftMargin = (int) (yRatio * 50.0F);
            params.width = (int) (yRatio * 50.0F);
            params.height = (int) (yRatio * 50.0F);
        }

        modeButton.setLayoutParams(params);
        params = (ViewGroup.MarginLayoutParams) stopButton.getLayoutParams();
        params.width = nPowerDimX;
        params.height = nPowerDimY;
        stopButton.setLayoutParams(params);
        // The frequency knob is placed at the stored OhaSettings level. showFrequency needs
        // freqText, which setupSeekBar creates, so setupSeekBar must run before this method.
        freqLevel = OhaSettings.frequency;
        params = (ViewGroup.MarginLayoutParams) freqKnob.getLayoutParams();
        params.width = (int) (xRatio * 143.0F);
        params.height = (int) (yRatio * 90.0F);
        params.topMargin = marginForLevel(freqLevel);
        showFrequency(freqLevel);
        freqKnob.setLayoutParams(params);
        // Knob dragging works only once a layout pass has attached this listener; bindViews alone
        // does not.
        freqKnob.setOnTouchListener(this.touchListener);
        strengthLevel = OhaSettings.intensity;
        params = (ViewGroup.MarginLayoutParams) strengthKnob.getLayoutParams();
        params.width = (int) (xRatio * 143.0F);
        params.height = (int) (yRatio * 90.0F);
        params.topMargin = marginForLevel(strengthLevel);
        showStrength(strengthLevel);
        strengthKnob.setLayoutParams(params);
        strengthKnob.setOnTouchListener(this.touchListener);
        params = (ViewGroup.MarginLayoutParams) statusImage.getLayoutParams();
        if (portrait) {
            params.width = (int) (358.0F * xRatio);
            params.height = (int) (xRatio * 152.0F);
        } else {
            params.width = (int) (358.0F * yRatio);
            params.height = (int) (yRatio * 152.0F);
        }

        statusImage.setLayoutParams(params);
        // The up buttons sit at the top of each column, 76 units high. The down buttons sit at 573
        // units, 56 units high.
        freqUpBtn = (ImageView) getView().findViewById(2131165358);
        params = (ViewGroup.MarginLayoutParams) freqUpBtn.getLayoutParams();
        params.width = (int) (xRatio * 142.0F);
        params.height = (int) (yRatio * 76.0F);
        params.topMargin = 0;
        freqUpBtn.setLayoutParams(params);
        freqDownBtn = (ImageView) getView().findViewById(2131165357);
        params = (ViewGroup.MarginLayoutParams) freqDownBtn.getLayoutParams();
        params.width = (int) (xRatio * 142.0F);
        params.height = (int) (56.0F * yRatio);
        params.topMargin = (int) (yRatio * 573.0F);
        freqDownBtn.setLayoutParams(params);
        strengthUpBtn = (ImageView) getView().findViewById(2131165645);
        params = (ViewGroup.MarginLayoutParams) strengthUpBtn.getLayoutParams();
        params.width = (int) (xRatio * 142.0F);
        params.height = (int) (yRatio * 76.0F);
        params.topMargin = 0;
        strengthUpBtn.setLayoutParams(params);
        strengthDownBtn = (ImageView) getView().findViewById(2131165644);
        params = (ViewGroup.MarginLayoutParams) strengthDownBtn.getLayoutParams();
        params.width = (int) (xRatio * 142.0F);
        params.height = (int) (56.0F * yRatio);
        params.topMargin = (int) (yRatio * 573.0F);
        strengthDownBtn.setLayoutParams(params);
        // Resizes sixteen bars in each of the four id tables.
        int i = 0;

        while (i < 16) {
            resizeBarWithFlag((ImageView) getView().findViewById(pulseBarIdA[i]), portrait);
            resizeBarWithFlag((ImageView) getView().findViewById(pulseBarIdsB[i]), portrait);
            ++i;
        }

        i = 0;

        while (i < 16) {
            resizeBarWithFlag((ImageView) getView().findViewById(freqBarIdY[i]), portrait);
            resizeBarWithFlag((ImageView) getView().findViewById(strengthBarIdY[i]), portrait);
            ++i;
        }

        // The integer product is taken before dividing. A 1080-pixel-wide screen gives 1080 * 356
        // / 640 = 600 (600.75 truncated).
        ViewGroup.LayoutParams pulseParams = pulseContainer.getLayoutParams();
        pulseParams.width = displayMetrics.widthPixels * 356 / 640;
        pulseContainer.setLayoutParams(pulseParams);
        if (AppConfig.logEnabled) {
            Log.i("TENS", "fraHome_Pro pwrstarty=" + nPowerStartY + ";pulseParam.height=" + pulseParams.height);
        }
        // Set by initView2 when the fragment was rebuilt within a second of an active onDestroy.
        // The run is marked inactive here, and homeManager is told so.
        if (recentlyStopped) {
            runState.isActive = false;
            ((Home) getActivity()).homeManager.setState(false);
        }
        // commit writes synchronously, so restoreLayout can read every value stored above. Setting
        // OhaSettings initialized then sends later initView2 and onResume calls down the restore
        // path instead of measuring again.
        prefsEditor.commit();
        OhaSettings.setInitialized(true);
    }

    // Applies the view positions stored in the preferences by layoutViews().
    private void restoreLayout() {
        // A stored value of -1 marks a missing key. It is only logged, and the value is still
        // used.
        viewWidth = prefs.getInt("tensWidth", -1);
        viewHeight = prefs.getInt("tenHeight", -1);
        if (AppConfig.errorLogEnabled && (viewWidth < 0 || viewHeight < 0)) {
            Log.e("TENS", "Initial error(tensWidth)");
            Log.e("TENS", "Initial error(tensHeight)");
        }

        ViewGroup.MarginLayoutParams params;
        int i;

        updateBarStates(OhaSettings.intensity, this.strengthBarIdY);
        updateBarStates(OhaSettings.frequency, this.freqBarIdY);
        // In the compact layout a set minute count selects one button background. If a run key is
        // held while no run is active, a second background replaces it.
        if (AppConfig.compactLayout) {
            if (minute != 0) {
                mainButton.setBackgroundResource(2131099749);
            }
            if (!this.runDataKey.equals("") && !runState.isActive) {
                mainButton.setBackgroundResource(2131099931);
            }
        }

        i = prefs.getInt("tensbeginy", -1);
        this.begin_y = i;
        if (AppConfig.errorLogEnabled && i < 0) {
            Log.e("TENS", "Initial error, tensbeginy");
        }

        // The current field values serve as defaults, so a missing key leaves the ratios as they
        // are on this instance.
        this.xRatio = prefs.getFloat("x_ratio", this.xRatio);
        this.yRatio = prefs.getFloat("y_ratio", this.yRatio);
        if (AppConfig.errorLogEnabled) {
            if (this.xRatio < 0.0F) {
                Log.e("TENS", "Initial error(x_ratio)");
            }
            if (this.yRatio < 0.0F) {
                Log.e("TENS", "Initial error(y_ratio)");
            }
        }
        int nPowerX = prefs.getInt("pwrstartx", -1);
        int nPowerY = prefs.getInt("pwrstarty", -1);
        if (AppConfig.errorLogEnabled) {
            if (nPowerX < 0) {
                Log.e("TENS", "Initial error(pwrstartx)");
            }
            if (nPowerY < 0) {
                Log.e("TENS", "Initial error(pwrstarty)");
            }
        }
        int nPowerDimX = prefs.getInt("pwrdimx", -1);
        int nPowerDimY = prefs.getInt("pwrdimy", -1);
        if (AppConfig.errorLogEnabled) {
            if (nPowerDimX < 0) {
                Log.e("TENS", "Initial error(pwrdimx)");
            }
            if (nPowerDimY < 0) {
                Log.e("TENS", "Initial error(pwrdimy)");
            }
        }
        this.digitalTypeface = Typeface.createFromAsset(this.context.getAssets(), "DS_DIGITAL2.otf");
        this.longTimeBlock.setTypeface(this.digitalTypeface);
        this.shortTimeBlock.setTypeface(this.digitalTypeface);
        this.minTimeBlock.setTypeface(this.digitalTypeface);
        this.minTimeUnit.setTypeface(this.digitalTypeface);
        this.secTimeBlock.setTypeface(this.digitalTypeface);
        this.secTimeUnit.setTypeface(this.digitalTypeface);
        // The stored text factor applies the same sizes layoutViews chose; -1 marks a missing key.
        float fFactor = prefs.getFloat("dm_factor", -1.0F);
        if (AppConfig.errorLogEnabled && fFactor == -1.0F) {
            Log.e("TENS", "Initial error(dm_factor)");
        }

        this.longTimeBlock.setTextSize(this.timerTextSize * fFactor);
        // portrait is not stored in the preferences. This reads the instance field, which starts
        // true and is changed only by layoutViews.
        if (this.portrait) {
            this.shortTimeBlock.setTextSize(0, this.xRatio * 60.0F);
        } else {
            this.shortTimeBlock.setTextSize(0, this.yRatio * 60.0F);
        }

        this.minTimeBlock.setTextSize(this.tertiaryTextSize * fFactor);
        this.minTimeUnit.setTextSize(this.secondaryTextSize * fFactor);
        // Unlike layoutViews, this shows the minutes/seconds display and its unit whatever the run
        // state.
        this.shortTimeBlock.setVisibility(View.VISIBLE);
        this.minTimeUnit.setVisibility(View.VISIBLE);

        this.startImage.setAlpha(0.5F);
        params = (ViewGroup.MarginLayoutParams) this.startImage.getLayoutParams();
        if (this.portrait) {
            params.leftMargin = (int) (80.0F * this.xRatio);
            params.topMargin = (int) (160.0F * this.xRatio);
            params.width = (int) (this.xRatio * 200.0F);
            params.height = (int) (this.xRatio * 200.0F);
        } else {
            params.leftMargin = (int) (80.0F * this.yRatio);
            params.topMargin = (int) (160.0F * this.yRatio);
            params.width = (int) (this.yRatio * 200.0F);
            params.height = (int) (this.yRatio * 200.0F);
        }

        this.startImage.setLayoutParams(params);
        params = (ViewGroup.MarginLayoutParams) this.mainButton.getLayoutParams();
        params.width = nPowerDimX;
        params.height = nPowerDimY;
        this.mainButton.setLayoutParams(params);
        params = (ViewGroup.MarginLayoutParams) this.dialImage.getLayoutParams();
        params.leftMargin = nPowerX;
        params.topMargin = nPowerY;
        this.dialImage.setLayoutParams(params);
        params = (ViewGroup.MarginLayoutParams) this.relativeLayout01.getLayoutParams();
        if (AppConfig.compactLayout) {
            if (Build.DEVICE.startsWith("HM20")) {
                if (AppConfig.logEnabled) {
                    Log.i("TENS", "x, y=(" + viewWidth + "," + viewHeight + ")");
                }
                params.topMargin = (int) (this.xRatio * 90.0F);
            } else {
                // This value is replaced at once by the orientation branch below.
                params.topMargin = (int) (this.xRatio * 110.0F);
                if (this.portrait) {
                    params.topMargin = (int) (this.xRatio * 110.0F);
                } else {
                    params.topMargin = (int) (this.yRatio * 110.0F);
                }

                if (AppConfig.logEnabled) {
                    Log.i("TENS", "fraHome_Pro paramsccc:topMargin" + params.topMargin + "paramsccc:leftMargin" + params.leftMargin);
                }

                if (AppConfig.logEnabled) {
                    Log.i("TENS", "fraHome_Pro paramsccc:rightMargin" + params.rightMargin + "paramsccc:bottomMargin" + params.bottomMargin);
                }
            }

        } else {
            params.topMargin = (int) (this.xRatio * 310.0F);
        }
        // As in layoutViews, both layouts receive one shared params object.
        this.relativeLayout01.setLayoutParams(params);
        this.relativeLayout02.setLayoutParams(params);
        params = (ViewGroup.MarginLayoutParams) this.resetPtn.getLayoutParams();
        if (this.portrait) {
            if (AppConfig.compactLayout) {
                params.leftMargin = (int) (87.0F * this.xRatio);
                params.topMargin = (int) (this.xRatio * 60.0F);
            } else {
                params.leftMargin = (int) (110.0F * this.xRatio);
                params.topMargin = (int) (this.xRatio * 270.0F);
            }
            params.width = (int) (this.xRatio * 140.0F);
            params.height = (int) (this.xRatio * 140.0F);
        } else {
            if (AppConfig.compactLayout) {
                params.leftMargin = (int) (87.0F * this.yRatio);
                params.topMargin = (int) (this.yRatio * 60.0F);
            } else {
                params.leftMargin = (int) (110.0F * this.yRatio);
                params.topMargin = (int) (this.yRatio * 270.0F);
            }

            params.width = (int) (this.yRatio * 140.0F);
            params.height = (int) (this.yRatio * 140.0F);
        }

        this.resetPtn.setLayoutParams(params);
        this.mainButton.setChecked(false);
        this.resetPtn.setChecked(false);
        // Restores the button states from the shared run state, in the same way as layoutViews.
        if (runState.isActive) {
            if (this.runningFromStart) {
                this.mainButton.setBackgroundResource(2131099748);
                this.resetPtn.setChecked(true);
                this.mainButton.setChecked(true);
                this.stopButton.setVisibility(View.INVISIBLE);
            } else {
                this.stopButton.setVisibility(View.VISIBLE);
                this.resetPtn.setChecked(false);
                this.mainButton.setChecked(false);
                Toast.makeText(this.context, getString(2131558508), Toast.LENGTH_SHORT)
                        .show();
            }
        }

        ViewGroup.MarginLayoutParams settingsParams = (ViewGroup.MarginLayoutParams) this.settingsButton.getLayoutParams();
        if (this.portrait) {
            settingsParams.leftMargin = (int) (250.0F * this.xRatio);
            if (AppConfig.compactLayout) {
                settingsParams.topMargin = (int) (215.0F * this.xRatio);
            } else {
                settingsParams.topMargin = (int) (420.0F * this.xRatio);
            }
            settingsParams.width = (int) (this.xRatio * 60.0F);
            settingsParams.height = (int) (this.xRatio * 60.0F);
        } else {
            settingsParams.leftMargin = (int) (250.0F * this.yRatio);
            if (AppConfig.compactLayout) {
                settingsParams.topMargin = (int) (215.0F * this.yRatio);
            } else {
                settingsParams.leftMargin = (int) (this.xRatio * 150.0F);
                settingsParams.topMargin = (int) (420.0F * this.yRatio);
            }

            settingsParams.width = (int) (this.yRatio * 60.0F);
            settingsParams.height = (int) (this.yRatio * 60.0F);
        }

        this.settingsButton.setLayoutParams(settingsParams);
        params = (ViewGroup.MarginLayoutParams) this.modeButton.getLayoutParams();
        params.leftMargin = (int) (this.xRatio * 50.0F);
        params.topMargin = settingsParams.topMargin;
        if (this.portrait) {
            params.leftMargin = (int) (this.xRatio * 50.0F);
            params.width = (int) (this.xRatio * 50.0F);
            params.height = (int) (this.xRatio * 50.0F);
        } else {
            params.leftMargin = (int) (this.yRatio * 50.0F);
            params.width = (int) (this.yRatio * 50.0F);
            params.height = (int) (this.yRatio * 50.0F);
        }

        this.modeButton.setLayoutParams(params);
        params = (ViewGroup.MarginLayoutParams) this.stopButton.getLayoutParams();
        params.width = nPowerDimX;
        params.height = nPowerDimY;
        this.stopButton.setLayoutParams(params);
        this.freqLevel = OhaSettings.frequency;
        params = (ViewGroup.MarginLayoutParams) this.freqKnob.getLayoutParams();
        params.width = (int) (this.xRatio * 143.0F);
        params.height = (int) (this.yRatio * 90.0F);
        params.topMargin = marginForLevel(this.freqLevel);
        showFrequency(this.freqLevel);
        this.freqKnob.setLayoutParams(params);
        this.freqKnob.setOnTouchListener(this.touchListener);
        this.strengthLevel = OhaSettings.intensity;
        params = (ViewGroup.MarginLayoutParams) this.strengthKnob.getLayoutParams();
        params.width = (int) (this.xRatio * 143.0F);
        params.height = (int) (this.yRatio * 90.0F);
        params.topMargin = marginForLevel(this.strengthLevel);
        showStrength(this.strengthLevel);
        this.strengthKnob.setLayoutParams(params);
        this.strengthKnob.setOnTouchListener(this.touchListener);
        // Looks up statusImage again before sizing it to 358 by 152 units.
        this.statusImage = (ImageView) getView().findViewById(2131165512);
        params = (ViewGroup.MarginLayoutParams) this.statusImage.getLayoutParams();
        if (this.portrait) {
            params.width = (int) (358.0F * this.xRatio);
            params.height = (int) (this.xRatio * 152.0F);
        } else {
            params.width = (int) (358.0F * this.yRatio);
            params.height = (int) (this.yRatio * 152.0F);
        }

        this.statusImage.setLayoutParams(params);
        this.freqUpBtn = (ImageView) getView().findViewById(2131165358);
        params = (ViewGroup.MarginLayoutParams) this.freqUpBtn.getLayoutParams();
        params.width = (int) (this.xRatio * 142.0F);
        params.height = (int) (this.yRatio * 76.0F);
        params.topMargin = 0;
        this.freqUpBtn.setLayoutParams(params);
        this.freqDownBtn = (ImageView) getView().findViewById(2131165357);
        params = (ViewGroup.MarginLayoutParams) this.freqDownBtn.getLayoutParams();
        params.width = (int) (this.xRatio * 142.0F);
        params.height = (int) (56.0F * this.yRatio);
        params.topMargin = (int) (this.yRatio * 573.0F);
        this.freqDownBtn.setLayoutParams(params);
        this.strengthUpBtn = (ImageView) getView().findViewById(2131165645);
        params = (ViewGroup.MarginLayoutParams) this.strengthUpBtn.getLayoutParams();
        params.width = (int) (this.xRatio * 142.0F);
        params.height = (int) (this.yRatio * 76.0F);
        params.topMargin = 0;
        this.strengthUpBtn.setLayoutParams(params);
        this.strengthDownBtn = (ImageView) getView().findViewById(2131165644);
        params = (ViewGroup.MarginLayoutParams) this.strengthDownBtn.getLayoutParams();
        params.width = (int) (this.xRatio * 142.0F);
        params.height = (int) (56.0F * this.yRatio);
        params.topMargin = (int) (this.yRatio * 573.0F);
        this.strengthDownBtn.setLayoutParams(params);
        // Sixteen bars in each of the four stacks are resized, as in layoutViews.
        int i2 = 0;

        while (i2 < 16) {
            resizeBar((ImageView) getView().findViewById(this.pulseBarIdA[i2]));
            resizeBar((ImageView) getView().findViewById(this.pulseBarIdsB[i2]));
            ++i2;
        }

        i2 = 0;
        while (i2 < 16) {
            resizeBar((ImageView) getView().findViewById(this.freqBarIdY[i2]));
            resizeBar((ImageView) getView().findViewById(this.strengthBarIdY[i2]));
            ++i2;
        }

        // Uses the same 356/640 screen-width share as layoutViews.
        ViewGroup.LayoutParams pulseParams = this.pulseContainer.getLayoutParams();
        pulseParams.width = this.displayMetrics.widthPixels * 356 / 640;
        this.pulseContainer.setLayoutParams(pulseParams);
        // Handles a quick rebuild the same way as layoutViews. Nothing is written to the
        // preferences here, so no commit is needed.
        if (this.recentlyStopped) {
            runState.isActive = false;
            ((Home) getActivity()).homeManager.setState(false);
        }
    }

    /**
     * The displayed frequency comes from the activity's getDimension for the level and is shown
     * with the suffix "Hz". freqText exists only after setupSeekBar has run.
     */
    private void showFrequency(int nValue) {
        if (context == null) {
            return;
        }
        float self_frequency = ((Home) getActivity()).getDimension(nValue);
        this.freqText.setText(self_frequency + "Hz");
    }

    /**
     * Strength is shown as a percentage: level times 5 plus 25. Level 0 shows 25%, level 15 shows
     * 100%, and level 16 would show 105%.
     */
    private void showStrength(int nValue) {
        if (context == null) {
            return;
        }
        this.strengthText.setText(nValue * 5 + 25 + "%");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (AppConfig.logEnabled) {
            Log.d("TENS", "fraHome_Pro:onActivityCreated");
        }
        if (context == null) {
            Log.e("TENS", "fraHome_Pro:onActivityCreated context null");
        } else if (AppConfig.logEnabled) {
            Log.i("TENS", "fraHome_Pro:onActivityCreated context null = false");
        }

        if (AppConfig.logEnabled) {
            Log.i("TENS", "fraHome_Pro:onActivityCreated initview start");
        }
        initView2();
        if (AppConfig.logEnabled) {
            Log.i("TENS", "fraHome_Pro:onActivityCreated initview end");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        if (context == null) {
            Log.e("TENS", "fraHome_Pro:onCreateView context null");
            OhaSettings.setInitUiFail(true);
        } else if (AppConfig.logEnabled) {
            Log.i("TENS", "fraHome_Pro:onCreateView context null = false");
        }

        initDone = false;
        OhaSettings.setInitialized(false);
        if (context == null) {
            return inflater.inflate(2131296305, container, false);
        }
        return inflater.inflate(2131296357, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (context == null) {
            if (AppConfig.logEnabled) {
                Log.v("_context null", "_context null (fraHome_Pro)onStopLoading");
            }
            return;
        }
        if (runState.isActive) {
            OhaSettings.setDestroyTime(System.currentTimeMillis());
            OhaSettings.setPrevMinCntr(this.minuteCounter);
            OhaSettings.setPrevSecCntr(this.secondCounter);
        } else {
            OhaSettings.setDestroyTime(-1L);
        }

        OhaSettings.setIntensity(this.strengthLevel);
        OhaSettings.setFrequency(this.freqLevel);
        OhaSettings.setPulseWidth(pulseWidth);
        OhaSettings.setHour(this.hour);
        OhaSettings.setMinute(this.minute);
        OhaSettings.setSecond(this.second);
        System.gc();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Stores the context that nearly every method checks first. Later code casts it to Home, so it
     * must be that activity.
     */
    public void attach(Context parent) {
        this.context = parent;
        if (parent == null) {
            Log.e("TENS", "fraHome_Pro:context null");
        } else if (AppConfig.logEnabled) {
            Log.i("TENS", "fraHome_Pro:context null = false");
        }

        if (AppConfig.logEnabled) {
            Log.d("TENS", "fraHome_Pro:context");
        }
    }

    /**
     * Puts the controls into their stopped look and then calls resetUi. From a thread other than
     * the main thread, the same steps are posted to the main-looper handler, because views may be
     * changed only on the main thread. It does nothing before the views are bound.
     */
    public void onDeviceDisabled(boolean bExternalDevice) {
        AppLog.logInfo("HomeManager.DeviceDisable cp1");
        if (this.context == null) {
            return;
        }

        if (this.mainButton == null) {
            return;
        }

        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    mainButton.setBackgroundResource(2131099748);
                    mainButton.setChecked(false);
                    resetPtn.setChecked(false);
                    stopButton.setVisibility(View.VISIBLE);
                    stopButton.setFocusable(true);
                    resetUi();
                }
            });
        } else {
            this.mainButton.setBackgroundResource(2131099748);
            this.mainButton.setChecked(false);
            this.resetPtn.setChecked(false);
            this.stopButton.setVisibility(View.VISIBLE);
            this.stopButton.setFocusable(true);
            resetUi();
        }
    }

    /**
     * Replaces everything in the pulse container with a freshly inflated panel and rebinds
     * freqText and strengthText from it. That is why the layout methods run this first. All text
     * in the panel is 12.5 times fontSizeFactor.
     */
    public void setupSeekBar() {
        this.pulseContainer.removeAllViews();
        View j = this.inflater.inflate(2131296340, this.pulseContainer);
        this.seekBar = (SeekBar) j.findViewById(2131165612);
        ((TextView) j.findViewById(2131165196)).setTextSize(this.fontSizeFactor * 12.5F);
        ((TextView) j.findViewById(2131165212)).setTextSize(this.fontSizeFactor * 12.5F);
        this.freqText = (TextView) j.findViewById(2131165195);
        this.freqText.setTextSize(this.fontSizeFactor * 12.5F);
        this.strengthText = (TextView) j.findViewById(2131165211);
        this.strengthText.setTextSize(this.fontSizeFactor * 12.5F);
        this.seekBar.setProgressDrawable(this.context.getResources().getDrawable(2131099940));
        this.seekBar.setBackgroundResource(2131099675);
        this.pulseUnitText = (TextView) j.findViewById(2131165523);
        this.pulseUnitText.setTextSize(this.fontSizeFactor * 12.5F);
        this.pulseValueText = (TextView) j.findViewById(2131165522);
        this.pulseValueText.setTextSize(this.fontSizeFactor * 12.5F);
        // Progress runs from 0 to length - 2 and maps to width indices 1 to length - 1.
        this.seekBar.setMax(PulseTable.widths.length - 2);
        String url = AppConfig.defaultUrl;

        // The low byte of pulseWidth holds the width index, shown in steps of 50 us. pulseWidth
        // 0x0305 gives progress 4 and the label "250us". A low byte of 0 would ask for progress
        // -1, which the seek bar clamps to 0.
        this.seekBar.setProgress((pulseWidth & 0xff) - 1);
        this.pulseValueText.setText(((pulseWidth & 0xff) * 50) + "us");
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // While the thumb is dragged, only the label follows it; nothing is sent until the
                // touch ends.
                pulseValueText.setText((progress + 1) * 50 + "us");
                String url = AppConfig.defaultUrl;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // When locked, a message is shown and nothing is sent, but the thumb stays where
                // it was released.
                if (locked) {
                    Toast.makeText(context, context.getString(2131558572), Toast.LENGTH_SHORT)
                            .show();
                    return;
                }
                int newWidth = seekBar.getProgress() + 1;
                // This label update runs only when logging is off; onProgressChanged has already
                // shown the same text.
                if (!AppConfig.logEnabled) {
                    pulseValueText.setText((newWidth * 50) + "us");
                }
                // Keeps the high byte and replaces the low byte. 0x0305 with new index 7 becomes
                // 0x0307, which then goes to homeManager. Bits above the second byte are dropped.
                pulseWidth = (pulseWidth & 0xff00) + newWidth;
                ((Home) getActivity()).homeManager.setPulseWidth(pulseWidth);
                if (AppConfig.logEnabled) {
                    Log.d("TENS", String.format("setwidth:%d  onStopTrackingTouch", Integer.valueOf(pulseWidth)));
                }
            }
        });
        j.invalidate();
    }

    /**
     * Writes the shared static value only. The seek bar shows it the next time setupSeekBar runs.
     */
    public void setPulseWidth(int width) {
        pulseWidth = width;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (AppConfig.logEnabled) {
            Log.v("TENS", "fraHome_Pro onPause ");
        }
        if (this.context == null) {
            Log.e("fraHome_Pro", "_context null (fraHome_Pro)onPause");
            return;
        }
        if (AppConfig.logEnabled) {
            Log.i("fraHome_Pro", "fraHome_Pro onPause");
        }

        this.resumed = false;
    }

    /**
     * Reapplies the configured hours and minutes through setCounters, which also zeroes the
     * elapsed counters.
     */
    public void refreshState() {
        if (this.context == null) {
            return;
        }
        setCounters(this.hour, this.minute);
    }

    /**
     * Prepares the screen after the view exists. It binds views, reads the default text sizes,
     * restores the timer and installs the reset handler. It then either restores stored positions
     * at once or measures them 800 ms later. The listener must already be set, because both paths
     * call it.
     */
    void initView2() {
        if (AppConfig.logEnabled) {
            Log.i("TENS", "fraHome_Pro: initview start");
        }
        if (this.context == null) {
            return;
        }

        if (AppConfig.logEnabled) {
            Log.i("TENS", "fraHome_Pro: initview  2");
        }
        this.displayMetrics = new DisplayMetrics();
        DisplayMetrics dm = this.context.getApplicationContext().getResources().getDisplayMetrics();
        this.displayMetrics = dm;
        // Text scale relative to a 480 dp wide screen. A width of 1080 px at density 2.625 gives
        // 1080 / 1260 = 0.857.
        this.fontSizeFactor = dm.widthPixels / (dm.density * 480.0F);
        if (AppConfig.logEnabled) {
            Log.i("TENS",
                    "fraHome_Pro: dm.widthPixels" + this.displayMetrics.widthPixels + ",fontSizeFactor=" + this.fontSizeFactor);
        }

        this.bindViews();
        // Captures the views' current text sizes in pixels; layoutViews and restoreLayout scale
        // from these.
        this.timerTextSize = this.longTimeBlock.getTextSize();
        this.unitTextSize = this.shortTimeBlock.getTextSize();
        this.tertiaryTextSize = this.minTimeBlock.getTextSize();
        this.secondaryTextSize = this.minTimeUnit.getTextSize();
        if (AppConfig.logEnabled) {
            Log.i("TENS", "fraHome_Pro: initview  3");
        }
        // Mode 0 is Context.MODE_PRIVATE. The same editor collects every layoutViews write until
        // its commit.
        prefs = this.context.getSharedPreferences("SETTING", 0);
        this.prefsEditor = prefs.edit();
        this.hour = OhaSettings.hour;
        this.minute = OhaSettings.minute;
        this.second = OhaSettings.second;
        long destroyTime = OhaSettings.destroyTime;
        this.startTime = destroyTime;
        // A destroy time within the last 1000 ms counts as a quick rebuild during a run. The
        // elapsed counters then come back from OhaSettings so the timer keeps its place.
        if (destroyTime != -1L) {
            this.elapsedTime = System.currentTimeMillis() - destroyTime;
            if (this.elapsedTime < 1000L) {
                this.recentlyStopped = true;
                this.minuteCounter = OhaSettings.prevMinCntr;
                this.secondCounter = OhaSettings.prevSecCntr;
            }
        }

        if (AppConfig.logEnabled) {
            Log.i("TENS", "fraHome_Pro: initview  4");
        }
        this.savedHour = this.hour;
        this.savedMinute = this.minute;
        this.savedSecond = this.second;
        // Without a recovered run, the configured hour and minutes are shown with 00 seconds.
        // After a countdown rebuild, the remaining time is worked out with a borrow: minute 10,
        // second 0, minuteCounter 3 and secondCounter 20 give borrow 1, 40 seconds and 10 - 3 - 1
        // = 6 minutes, shown as "06=40 ". With no minutes set, the elapsed counters are shown
        // instead.
        if (!this.recentlyStopped) {
            this.longTimeBlock.setText(String.format("%1d=", Integer.valueOf(OhaSettings.hour)));
            this.shortTimeBlock.setText(String.format("%02d=%02d ", Integer.valueOf(OhaSettings.minute), Integer.valueOf(0)));
        } else if (this.minute > 0) {
            int iSecBorrow = this.second < this.secondCounter ? 1 : 0;
            this.remainingSecond = 60 * iSecBorrow + (this.second - this.secondCounter);
            this.remainingMinute = this.minute - this.minuteCounter - iSecBorrow;
            this.shortTimeBlock.setText(String.format("%02d=%02d ", Integer.valueOf(this.remainingMinute), Integer.valueOf(this.remainingSecond)));
        } else {
            this.shortTimeBlock.setText(String.format("%02d=%02d ", Integer.valueOf(this.minuteCounter), Integer.valueOf(this.secondCounter)));
        }

        if (AppConfig.logEnabled) {
            Log.i("TENS", "fraHome_Pro: initview  5");
        }
        // A long press on the reset toggle stops the run through homeManager and clears the run
        // key and all elapsed counters. The button background is set twice; the second setting is
        // the one that stays.
        resetPtn.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                mainButton.setBackgroundResource(2131099748);
                ((Home) getActivity()).homeManager.stopRun();
                runDataKey = "";
                secondCounter = 0;
                minuteCounter = 0;
                hourCounter = 0;
                mainButton.setBackgroundResource(2131099749);
                return true;
            }
        });
        if (AppConfig.logEnabled) {
            Log.i("TENS", "fraHome_Pro: initview  6");
        }
        if (AppConfig.logEnabled) {
            Log.i("TENS", "fraHome_Pro: initview  7");
        }

        View v = (View) this.fillerLayout.getParent();
        // initDone keeps the screen from being set up twice. When OhaSettings is already
        // initialized, stored positions are applied at once.
        if (!initDone) {
            if (AppConfig.logEnabled) {
                Log.v("TENS", "fraHome_Pro initView() _mbIsInitDone = false");
            }
            if (OhaSettings.initialized) {
                if (AppConfig.logEnabled) {
                    Log.v("TENS", "fraHome_Pro initView() Initialized = true");
                }

                if (AppConfig.logEnabled) {
                    Log.v("TENS", "fraHome_Pro initView() mbIsInitDone = true Read_Position()");
                }

                initDone = true;
                setupSeekBar();
                restoreLayout();
                bindButtons();
                listener.onPositionReady(false);
            } else {
                if (AppConfig.logEnabled) {
                    Log.v("TENS", "fraHome_Pro initView() Initialized = false");
                }
                // When nothing is stored yet, measurement waits 800 ms so the filler layout has a
                // size. initDone is set before posting, so repeated calls queue no second
                // runnable.
                long delay = 800L;
                LinearLayout linearLayout = (LinearLayout) this.getView().findViewById(2131165651);
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        if (AppConfig.logEnabled) {
                            Log.v("TENS", "fraHome_Pro initView() mbIsInitDone = true Init_Position()");
                        }

                        // The delayed path bases the text scale on the shorter screen side, so in
                        // landscape it uses the height.
                        int minValue = displayMetrics.widthPixels > displayMetrics.heightPixels ? displayMetrics.heightPixels : displayMetrics.widthPixels;
                        fontSizeFactor = minValue / (displayMetrics.density * 480.0F);
                        if (AppConfig.logEnabled) {
                            Log.i("TENS", "fraHome_Pro: dm.widthPixels" + displayMetrics.widthPixels + ",fontSizeFactor=" + fontSizeFactor);
                        }
                        setupSeekBar();
                        layoutViews();
                        // If layoutViews returned early on a zero size, this leaves initDone
                        // false, and the next onResume measures again.
                        initDone = OhaSettings.initialized;
                        if (AppConfig.logEnabled) {
                            Log.v("TENS", "Init_Position");
                        }
                        listener.onPositionReady(false);
                        bindButtons();
                    }
                };
                initDone = true;
                linearLayout.postDelayed(runnable, delay);
            }
        }
    }

    /**
     * Clears both flags so the next set-up measures again. With false, the work waits until
     * onResume sees initDone false.
     */
    public void resetView(boolean doInitView2) {
        initDone = false;
        OhaSettings.setInitialized(false);
        if (AppConfig.logEnabled) {
            Log.d("tens", "fraHome_Pro ResetView");
        }
        if (doInitView2) {
            initView2();
        }
    }

    /**
     * Does not move the knob itself. It lowers freqLevel and asks homeManager to apply the new
     * level. Level 0 is the floor, and a locked screen only shows a message.
     */
    public void decreaseFreq() {
        if (locked) {
            Toast.makeText(this.context, this.context.getString(2131558572),
                    Toast.LENGTH_SHORT).show();
        } else if (this.freqLevel != 0) {
            this.freqLevel--;
            ((Home) getActivity()).homeManager.applyFrequencyLevel(this.freqLevel, true);
        }
    }

    /**
     * Does nothing until the time views and main button are bound. It stores the new duration here
     * and in OhaSettings, shows it with 00 seconds and zeroes the elapsed counters. It also makes
     * the new duration the countdown target and clears the run key. With 0 hours and 0 minutes,
     * zeroRemaining becomes true and the timer counts up.
     */
    public void setCounters(int newHours, int newMinutes) {
        if (this.context == null) {
            return;
        }

        int nVal;
        if (!(this.longTimeBlock == null || this.shortTimeBlock == null
                || this.mainButton == null)) {
            this.hour = newHours;
            this.minute = newMinutes;
            this.remainingHour = newHours;
            this.remainingMinute = newMinutes;
            OhaSettings.setHour(newHours);
            OhaSettings.setMinute(this.minute);
            this.longTimeBlock.setText(String.format("%1d=", Integer.valueOf(this.remainingHour)));
            this.shortTimeBlock.setText(String.format("%02d=%02d ", Integer.valueOf(this.remainingMinute), Integer.valueOf(0)));
            if (this.remainingHour != 0 || this.remainingMinute != 0) {
                this.zeroRemaining = false;
                if (AppConfig.compactLayout) {
                    mainButton.setBackgroundResource(2131099749);
                }
            } else {
                this.zeroRemaining = true;
                if (AppConfig.compactLayout) {
                    mainButton.setBackgroundResource(2131099748);
                }
            }
            this.secondCounter = 0;
            this.minuteCounter = 0;
            this.hourCounter = 0;
            nVal = this.remainingHour;
            this.savedHour = nVal;
            int nMinute = this.remainingMinute;
            this.savedMinute = nMinute;
            this.savedSecond = 0;
            this.runDataKey = "";
            this.zeroRemaining = nVal == 0 && nMinute == 0;
        }
    }

    /**
     * Raises freqLevel by one, up to 15, and asks homeManager to apply it. A locked screen only
     * shows a message.
     */
    public void increaseFreq() {
        if (locked) {
            Toast.makeText(this.context, getString(2131558572),
                    Toast.LENGTH_SHORT).show();
        } else if (this.freqLevel < 15) {
            this.freqLevel++;
            ((Home) getActivity()).homeManager.applyFrequencyLevel(this.freqLevel, true);
        }
    }

    /**
     * Wires the click handlers. The set-up paths in initView2 call this after the views are bound;
     * the onResume path does not.
     */
    public void bindButtons() {
        this.mainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((Home) getActivity()).homeManager.onStartClicked();
            }
        });
        this.modeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((Home) context).setDisplayFlags(true, true);
            }
        });
        this.settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openSettingsDialog();
            }
        });
        this.strengthUpBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                increaseStrength();
            }
        });
        this.strengthDownBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                decreaseStrength();
            }
        });
        this.freqDownBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                decreaseFreq();
            }
        });
        this.freqUpBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                increaseFreq();
            }
        });
    }

    /**
     * Same rule as decreaseFreq, applied to the strength level.
     */
    public void decreaseStrength() {
        if (locked) {
            Toast.makeText(this.context, getString(2131558572),
                    Toast.LENGTH_SHORT).show();
        } else if (this.strengthLevel != 0) {
            this.strengthLevel--;
            ((Home) getActivity()).homeManager.applyStrengthLevel(this.strengthLevel, true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.context == null) {
            if (AppConfig.logEnabled) {
                Log.e("_context null", "_context null (fraHome_Pro)onResume");
            }
            return;
        }
        if (AppConfig.logEnabled) {
            Log.i("_context null", "_context null=false (fraHome_Pro)onResume");
        }
        if (AppConfig.logEnabled) {
            Log.v("TENS", "fraHome_Pro onResume ");
        }
        this.resumed = true;
        View v = (View) this.fillerLayout.getParent();
        if (!runState.isActive) {
            if (AppConfig.logEnabled) {
                Log.v("TENS", "fraHome_Pro onResume _af._isRunning = false");
            }
            if (!this.initDone) {
                if (AppConfig.logEnabled) {
                    Log.v("TENS", "fraHome_Pro onResume _mbIsInitDone = false Home.AddNewWebPage");
                }
                if (OhaSettings.initialized) {
                    if (AppConfig.logEnabled) {
                        Log.v("TENS", "fraHome_Pro onResume Initialized = true");
                    }

                    if (AppConfig.logEnabled) {
                        Log.v("TENS", "fraHome_Pro onResume mbIsInitDone = true Read_Position() Home.AddNewWebPage");
                    }

                    this.initDone = true;
                    setupSeekBar();
                    restoreLayout();
                    listener.onPositionReady(false);
                } else {
                    if (AppConfig.logEnabled) {
                        Log.v("TENS", "fraHome_Pro onResume Initialized = false Home.AddNewWebPage");
                    }
                    long delay = 800L;
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            if (AppConfig.logEnabled) {
                                Log.v("TENS", "fraHome_Pro onResume mbIsInitDone = true Init_Position() Home.AddNewWebPage");
                            }
                            setupSeekBar();
                            layoutViews();
                            if (AppConfig.logEnabled) {
                                Log.v("TENS", "Init_Position");
                            }

                            listener.onPositionReady(false);
                        }
                    };
                    v.postDelayed(runnable, delay);
                }
            }
        } else {
            this.startImage.setVisibility(View.INVISIBLE);
            if (AppConfig.logEnabled) {
                Log.v("TENS", "fraHome_Pro onResume _af._isRunning = true");
            }
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                Home activity = (Home) fraHome_Pro.this.context;
                if (fraHome_Pro.this.getActivity().getRequestedOrientation() != activity.requestedOrientation) {
                    fraHome_Pro.this.getActivity().setRequestedOrientation(activity.requestedOrientation);
                    if (activity.fragmentAdapter2 != null) {
                        AppLog.logInfo("fraHome_Pro.notifyDataSetChanged()");
                        ((Home) context).logEvent("A_EVEN", "fraHome_Pro.notifyDataSetChanged()", true);
                        activity.fragmentAdapter2.notifyDataSetChanged();
                    }
                }
            }
        });
    }

    /**
     * Acts only before set-up finishes (initDone false). It first records the code. Codes 8 and 51
     * leave the current image visible, 255 shows a specific image, and any other code hides the
     * status image.
     */
    public void setStatus(int nCode) {
        if (context == null) {
            return;
        }

        if (this.statusImage == null) {
            return;
        }

        if (initDone) {
            return;
        }

        this.statusImage.setVisibility(View.VISIBLE);
        this.statusCode = nCode;
        if (nCode != 8) {
            if (nCode != 51) {
                if (nCode != 255) {
                    this.statusImage.setVisibility(View.INVISIBLE);
                } else {
                    this.statusImage.setImageResource(2131099926);
                }
            }
        }
    }

    public void increaseStrength() {
        if (locked) {
            Toast.makeText(this.context, getString(2131558572),
                    Toast.LENGTH_SHORT).show();
        } else if (this.strengthLevel < 15) {
            this.strengthLevel++;
            ((Home) getActivity()).homeManager.applyStrengthLevel(this.strengthLevel, true);
        }
    }

    /**
     * Posts its UI work to the main thread. When the task's enabled flag is false, the elapsed
     * counters are cleared and the display shows the configured minutes and seconds, or 00=00 when
     * counting up. In every case the stop button is hidden and the start image is brought to the
     * front.
     */
    public void showReady(boolean keepCounters) {
        if (this.context != null && this.shortTimeBlock != null) {
            handler.post(new OhaBaseTask(keepCounters) {
                @Override
                public void run() {
                    ImageView view = fraHome_Pro.this.statusImage;
                    Integer zero = 0;
                    if (view != null) {
                        fraHome_Pro.this.statusImage.setVisibility(View.VISIBLE);
                    }
                    if (!enabled) {
                        fraHome_Pro.this.minuteCounter = 0;
                        fraHome_Pro.this.secondCounter = 0;
                        if (!fraHome_Pro.this.zeroRemaining) {
                            fraHome_Pro.this.shortTimeBlock.setText(String.format("%02d=%02d ",
                                    Integer.valueOf(fraHome_Pro.this.minute), Integer.valueOf(fraHome_Pro.this.second)));
                        } else {
                            fraHome_Pro.this.shortTimeBlock.setText(String.format("%02d=%02d ", zero, zero));
                        }
                    }
                    fraHome_Pro.this.stopButton.setVisibility(View.INVISIBLE);
                    fraHome_Pro.this.startImage.setVisibility(View.VISIBLE);
                    fraHome_Pro.this.startImage.bringToFront();
                    fraHome_Pro.this.startImage.getParent().requestLayout();
                }
            });
        }
    }

    /**
     * Not available during a run. The hour text is hidden but still parsed when OK is pressed, so
     * the dialog changes only the minutes. The four minute buttons edit dialogStrengthText through
     * MinuteTouchListener.
     */
    public void openSettingsDialog() {
        if (runState.isActive) {
            return;
        }

        final Dialog dialog = new Dialog(context, 2131623949);
        dialog.setContentView(2131296345);
        this.dialogPulseText = (TextView) dialog.findViewById(2131165362);
        this.dialogStrengthText = (TextView) dialog.findViewById(2131165485);
        this.dialogPulseText.setText(String.format("%1d", Integer.valueOf(OhaSettings.hour)));
        this.dialogStrengthText.setText(String.format("%02d", Integer.valueOf(OhaSettings.minute)));
        this.dialogPulseText.setVisibility(View.GONE);
        ImageView PulseUpButton = (ImageView) dialog.findViewById(2131165624);
        ImageView PulseDownButton = (ImageView) dialog.findViewById(2131165623);
        ImageView StrengthUpButton = (ImageView) dialog.findViewById(2131165631);
        ImageView StrengthDownButton = (ImageView) dialog.findViewById(2131165629);
        ImageView StrengthUpFastButton = (ImageView) dialog.findViewById(2131165632);
        ImageView StrengthDownFastButton = (ImageView) dialog.findViewById(2131165630);
        ImageView vibrateIcon = (ImageView) dialog.findViewById(2131165618);
        ImageView beepIcon = (ImageView) dialog.findViewById(2131165616);
        ImageView toastIcon = (ImageView) dialog.findViewById(2131165617);
        this.dialogOkButton = (Button) dialog.findViewById(2131165295);
        refreshDialogIcons(dialog);
        PulseUpButton.setVisibility(View.GONE);
        PulseDownButton.setVisibility(View.GONE);
        StrengthUpButton.setOnTouchListener(new MinuteTouchListener(true, false, this.dialogStrengthText));
        StrengthDownButton.setOnTouchListener(new MinuteTouchListener(false, false, this.dialogStrengthText));
        StrengthUpFastButton.setOnTouchListener(new MinuteTouchListener(true, true, this.dialogStrengthText));
        StrengthDownFastButton.setOnTouchListener(new MinuteTouchListener(false, true, this.dialogStrengthText));

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
        dialog.show();
        dialogOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Integer.valueOf throws NumberFormatException if either text is not a whole
                // number. Values such as "05" parse to 5.
                setCounters(Integer.valueOf(dialogPulseText.getText().toString()), Integer.valueOf(dialogStrengthText.getText().toString()));
                dialog.dismiss();
                // A new time starts a new record: HomeManager clears the run's key (urlSuffix).
                ((Home) getActivity()).homeManager.setDeviceRange(hour, minute);
            }
        });

        // Each icon flips its AppPrefs flag, redraws all three icons and shows a message for the
        // new state.
        vibrateIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppPrefs.setEndVibrateEnabled(!AppPrefs.endVibrateEnabled);
                refreshDialogIcons(dialog);
                if (AppPrefs.endVibrateEnabled) {
                    Toast.makeText(context, context.getString(2131558515), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, context.getString(2131558514), Toast.LENGTH_SHORT).show();
                }
            }
        });

        beepIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppPrefs.setEndSoundEnabled(!AppPrefs.endSoundEnabled);
                refreshDialogIcons(dialog);
                if (AppPrefs.endSoundEnabled) {
                    Toast.makeText(context, context.getString(2131558513), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, context.getString(2131558512), Toast.LENGTH_SHORT).show();
                }
            }
        });

        toastIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppPrefs.setShowEndMessage(!AppPrefs.showEndMessage);
                refreshDialogIcons(dialog);
                if (AppPrefs.showEndMessage) {
                    Toast.makeText(context, context.getString(2131558510),
                            Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, context.getString(2131558509),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        if (this.context == null) {
            if (AppConfig.logEnabled) {
                Log.e("_context null", "_context null (fraHome_Pro)onStart");
            }
            return;
        }
        if (AppConfig.logEnabled) {
            Log.i("_context null", "_context null=false (fraHome_Pro)onStart");
        }
    }

    /**
     * Puts the controls into their stopped look, shows the stop button and clears the run key.
     * Nothing happens before the start image is bound.
     */
    public void resetUi() {
        if (this.context == null) {
            return;
        }
        if (this.startImage == null) {
            return;
        }

        if (runState.isActive) {
            this.mainButton.setChecked(false);
            this.resetPtn.setChecked(false);
        }

        this.startImage.setVisibility(View.INVISIBLE);
        this.statusImage.setImageResource(2131099927);
        this.statusImage.setVisibility(View.INVISIBLE);
        this.minTimeBlock.setFocusable(true);
        this.runDataKey = "";
        this.stopButton.setVisibility(View.VISIBLE);
        this.stopButton.setFocusable(true);
        this.mainButton.setBackgroundResource(2131099748);
        this.mainButton.setChecked(false);
        this.resetPtn.setChecked(false);
    }

    /**
     * Stops the display side of a run. isFinished selects a different final background, which
     * replaces the one set first. It marks the run inactive, shows the start image and has the
     * activity terminate.
     */
    public void stopRun(boolean isFinished) {
        if (this.context == null) {
            return;
        }
        this.mainButton.setBackgroundResource(2131099748);
        this.mainButton.setChecked(false);
        this.resetPtn.setChecked(false);
        if (isFinished) {
            this.mainButton.setBackgroundResource(2131099931);
        }

        runState.isActive = false;
        this.startImage.setVisibility(View.VISIBLE);
        this.startImage.bringToFront();
        this.startImage.getParent().requestLayout();
        ((Home) getActivity()).terminate();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (this.context == null) {
            Log.e("fraHome_Pro", "_context null (fraHome_Pro)onStop");
            return;
        }
        if (AppConfig.logEnabled) {
            Log.i("fraHome_Pro", "fraHome_Pro onStop");
        }

        this.initDone = false;
    }

    /**
     * When hour, minute and second are all zero, zeroRemaining makes tickRunnable count up instead
     * of down. A start from the start button shows the pressed look. Otherwise the stop button is
     * shown and a message appears.
     */
    public void startRun(boolean isFromStart) {
        if (this.context == null) {
            return;
        }

        if (hour != 0 || minute != 0 || second != 0) {
            this.zeroRemaining = false;
        } else {
            this.zeroRemaining = true;
        }

        if (AppConfig.logEnabled) {
            Log.v("TENS", "fraHome_Pro StartRun _af._isRunning = true");
        }
        runState.isActive = true;
        this.runningFromStart = isFromStart;
        this.shortTimeBlock.setVisibility(View.VISIBLE);
        this.minTimeUnit.setVisibility(View.VISIBLE);
        this.minTimeUnit.bringToFront();
        this.minTimeUnit.getParent().requestLayout();
        this.startImage.setVisibility(View.INVISIBLE);
        this.stopButton.setVisibility(View.INVISIBLE);
        if (isFromStart) {
            this.mainButton.setBackgroundResource(2131099748);
            this.resetPtn.setChecked(true);
            this.mainButton.setChecked(true);
            this.stopButton.setVisibility(View.INVISIBLE);
        } else {
            this.stopButton.setVisibility(View.VISIBLE);
            this.resetPtn.setChecked(false);
            this.mainButton.setChecked(false);
            Toast.makeText(this.context, getString(2131558508), Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * Accepts 0 through 16; anything outside is only logged. Unlike the drag path, this updates
     * the knob, bars and label without sending anything to homeManager.
     */
    public void setFrequency(int nValue) {
        if (locked) {
            Toast.makeText(this.context, this.context.getString(2131558572),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        if (this.context == null) {
            return;
        }

        if (nValue <= 16) {
            if (nValue >= 0) {
                this.freqLevel = nValue;
                setKnobPosition(nValue, this.freqKnob);
                updateBarStates(this.freqLevel, this.freqBarIdY);
                showFrequency(this.freqLevel);
                return;
            }
        }

        Log.i("TENS", String.format("set Freq over value = %d", Integer.valueOf(nValue)));
    }

    /**
     * Clears the run state and toggles. When the data was not saved, the stop button gets a
     * distinct background and is shown.
     */
    public void onStopped(boolean dataWasSaved) {
        if (this.context == null) {
            return;
        }
        runState.isActive = false;
        this.mainButton.setChecked(false);
        this.resetPtn.setChecked(false);
        if (!dataWasSaved) {
            this.stopButton.setBackgroundResource(2131099951);
            this.stopButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Does nothing before set-up has finished. It zeroes the counters and shows the configured
     * time, directly on the main thread or through a posted task from any other thread.
     */
    public void clearCounters() {
        if (this.context == null) {
            return;
        }

        if (!this.initDone) {
            return;
        }

        if (Looper.myLooper() == Looper.getMainLooper()) {
            this.secondCounter = 0;
            this.minuteCounter = 0;
            this.hourCounter = 0;
            runState.isActive = false;
            if (this.mainButton != null) {
                this.mainButton.setChecked(false);
            }

            if (this.resetPtn != null) {
                this.resetPtn.setChecked(false);
            }

            if (this.longTimeBlock != null) {
                this.longTimeBlock.setText(String.format("%1d=", Integer.valueOf(hour)));
            }

            if (this.shortTimeBlock != null) {
                this.shortTimeBlock.setText(String.format("%02d=%02d ", Integer.valueOf(minute), Integer.valueOf(0)));
            }

        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    secondCounter = 0;
                    minuteCounter = 0;
                    hourCounter = 0;
                    runState.isActive = false;
                    if (mainButton != null) {
                        mainButton.setChecked(false);
                    }

                    if (resetPtn != null) {
                        resetPtn.setChecked(false);
                    }

                    if (longTimeBlock != null) {
                        longTimeBlock.setText(String.format("%1d=", Integer.valueOf(hour)));
                    }

                    if (shortTimeBlock != null) {
                        shortTimeBlock.setText(String.format("%02d=%02d ", Integer.valueOf(minute), Integer.valueOf(0)));
                    }
                }
            });
        }
    }

    /**
     * Must be called before initView2 runs, because both set-up paths call
     * listener.onPositionReady.
     */
    public void setListener(PositionListener listener) {
        this.listener = listener;
    }

    // Advances the elapsed time by one second and recomputes the remaining time.
    public void tick() {
        // Remaining time is the saved target minus the elapsed counters, using the counters before
        // the carry below. With a target of 0:05:00 and no time elapsed, secondCounter becomes 1.
        // Borrows are 1 for seconds and 0 for minutes, giving 59 seconds, 5 - 0 - 1 = 4 minutes
        // and 0 hours.
        int iSecBorrow;
        int iMinBorrow;
        this.secondCounter++;
        int nSecond = this.secondCounter;
        if (this.savedSecond < nSecond) {
            iSecBorrow = 1;
        } else {
            iSecBorrow = 0;
        }

        if (this.savedMinute - iSecBorrow < this.minuteCounter) {
            iMinBorrow = 1;
        } else {
            iMinBorrow = 0;
        }

        this.remainingSecond = iSecBorrow * 60 + (this.savedSecond - nSecond);
        this.remainingMinute = iMinBorrow * 60 + (this.savedMinute - this.minuteCounter - iSecBorrow);
        this.remainingHour = this.savedHour - this.hourCounter - iMinBorrow;
        // The carry comes after the remaining time is computed. At 60 seconds the remaining
        // seconds come out as 0, and then the counters roll over to the next minute.
        if (nSecond == 60) {
            this.minuteCounter++;
            this.secondCounter = 0;
        }

        if (this.minuteCounter == 60) {
            this.hourCounter++;
            this.minuteCounter = 0;
        }

        // The elapsed hour counter wraps at 24.
        if (this.hourCounter == 24) {
            this.hourCounter = 0;
        }

        // The counters advance even without a context; only the screen update is skipped.
        if (this.context == null) {
            return;
        }

        handler.post(this.tickRunnable);
    }

    /**
     * Same rules as setFrequency, applied to the strength knob, bars and label.
     */
    public void setStrength(int nValue) {
        if (locked) {
            Toast.makeText(this.context, this.context.getString(2131558572),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        if (this.context == null) {
            return;
        }

        if (nValue <= 16) {
            if (nValue >= 0) {
                this.strengthLevel = nValue;
                setKnobPosition(nValue, this.strengthKnob);
                updateBarStates(this.strengthLevel, this.strengthBarIdY);
                showStrength(this.strengthLevel);
                return;
            }
        }

        Log.i("TENS", String.format("setStrength over value = %d", Integer.valueOf(nValue)));
    }

    /**
     * Shows each of the three icons in its on or off image, following the current AppPrefs flags.
     */
    public void refreshDialogIcons(Dialog dialog) {
        ImageView vibrateIcon = (ImageView) dialog.findViewById(2131165618);
        ImageView beepIcon = (ImageView) dialog.findViewById(2131165616);
        ImageView toastIcon = (ImageView) dialog.findViewById(2131165617);
        if (AppPrefs.endVibrateEnabled) {
            vibrateIcon.setImageDrawable(this.context.getResources().getDrawable(2131099865));
        } else {
            vibrateIcon.setImageDrawable(this.context.getResources().getDrawable(2131099864));
        }

        if (AppPrefs.showEndMessage) {
            toastIcon.setImageDrawable(this.context.getResources().getDrawable(2131099863));
        } else {
            toastIcon.setImageDrawable(this.context.getResources().getDrawable(2131099862));
        }

        if (AppPrefs.endSoundEnabled) {
            beepIcon.setImageDrawable(this.context.getResources().getDrawable(2131099861));
        } else {
            beepIcon.setImageDrawable(this.context.getResources().getDrawable(2131099860));
        }
    }

    /**
     * Consumes nothing. The knobs use touchListener instead.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }

    /**
     * Called once positions have been measured or restored. Every call in this class passes false.
     */
    public interface PositionListener {
        void onPositionReady(boolean z);
    }

    /**
     * The low byte is the pulse-width index, and the higher byte is kept unchanged when the width
     * changes. Being static, it is shared by every instance.
     */
    public static int pulseWidth;
    /**
     * Static run state that every instance reads and writes.
     */
    public static RunState runState = new RunState();

    /**
     * Each table holds sixteen view ids, and the index equals the level, so entry 0 is the lowest
     * bar.
     */
    private static final int[] freqBarIdY;
    private static final int[] strengthBarIdY;
    private static final int[] pulseBarIdA;
    private static final int[] pulseBarIdsB;

    private LinearLayout relativeLayout01;
    private LinearLayout relativeLayout02;
    PositionListener listener;

    private TextView minTimeBlock;
    private TextView minTimeUnit;
    private TextView secTimeBlock;
    private TextView secTimeUnit;
    private Typeface digitalTypeface;

    private ImageView strengthKnob;
    private ImageView freqKnob;
    private ImageView freqUpBtn;
    private ImageView freqDownBtn;
    private ImageView strengthUpBtn;
    private ImageView strengthDownBtn;
    private ImageView barView;
    private ImageView settingsButton;

    /**
     * Current levels. The controls keep them within 0 to 15, while setStrength and setFrequency
     * accept 16.
     */
    private int strengthLevel;
    private int freqLevel;

    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;

    private int viewWidth;
    private int viewHeight;
    /**
     * Pixels per design unit on the 640-wide and 724-high grid. restoreLayout reads them back from
     * the preferences.
     */
    private float xRatio;
    private float yRatio;
    Context context;
    public float fontSizeFactor;
    /**
     * Screen Y offset that levelFromY adds to turn raw touch coordinates into knob levels.
     */
    private int begin_y;
    private long startTime;
    private long elapsedTime;
    private ImageView stopButton;

    private int touchedId;
    private int freqTouchStartY;
    private int strengthTouchStartY;

    /**
     * The countdown target that tick subtracts the elapsed counters from.
     */
    public int savedSecond;
    public int savedMinute;
    public int savedHour;

    /**
     * Remaining time as computed by tick and shown by tickRunnable.
     */
    public int remainingHour;
    public int remainingMinute;
    public int remainingSecond;

    private float timerTextSize;
    private float unitTextSize;
    private float tertiaryTextSize;
    private float secondaryTextSize;

    protected DisplayMetrics displayMetrics;

    Button dialogOkButton;
    private TextView dialogPulseText;
    private TextView dialogStrengthText;

    private TextView freqText;
    private TextView strengthText;
    private RelativeLayout pulseContainer;
    private ImageView startImage;
    ImageView modeButton;
    private RelativeLayout dialImage;
    SeekBar seekBar;

    /**
     * While true, every level or pulse change only shows a message.
     */
    public boolean locked = false;
    boolean resumed = false;
    private LayoutInflater inflater = null;
    private int statusCode = -1;
    private boolean recentlyStopped = false;

    /**
     * Elapsed time of the current run, advanced by tick.
     */
    public int secondCounter = 0;
    public int minuteCounter = 0;
    public int hourCounter = 0;

    /**
     * Configured run duration, set through setCounters or restored from OhaSettings.
     */
    public int second = 0;
    public int minute = 0;
    public int hour = 0;

    private ToggleButton mainButton = null;
    private ToggleButton resetPtn = null;
    private View fillerLayout = null;
    private TextView longTimeBlock = null;
    private TextView shortTimeBlock = null;
    private ImageView statusImage = null;
    /**
     * Bound to the main looper so that work from other threads can update views.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * True when the configured duration is zero, in which case the display counts elapsed time up
     * instead of down.
     */
    private boolean zeroRemaining = false;
    private boolean freqTouching = false;
    private boolean strengthTouching = false;
    private String runDataKey = "";
    /**
     * Prevents setting up the screen twice. onStop and resetView clear it so the next resume sets
     * it up again.
     */
    boolean initDone = false;

    // Refreshes the timer display on the main thread after each tick.
    Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            // In a countdown, every tick saves a record with false, and reaching 0:00:00 finishes
            // the run. The order is: notify the activity, save with true, clear the counters,
            // terminate and mark the run inactive. The display then shows the configured minutes
            // and seconds again.
            if (!zeroRemaining) {
                longTimeBlock.setText(String.format("%1d=", Integer.valueOf(remainingHour)));
                shortTimeBlock.setText(String.format("%02d=%02d ", Integer.valueOf(remainingMinute),
                        Integer.valueOf(remainingSecond)));
                ((Home) getActivity()).homeManager.saveRecord(false);
                if (remainingHour == 0 && remainingMinute == 0 && remainingSecond == 0) {
                    ((Home) getActivity()).onCountdownFinished();
                    ((Home) getActivity()).homeManager.saveRecord(true);
                    secondCounter = 0;
                    minuteCounter = 0;
                    hourCounter = 0;
                    ((Home) getActivity()).terminate();
                    runState.isActive = false;
                    shortTimeBlock.setText(String.format("%02d=%02d ", Integer.valueOf(minute),
                            Integer.valueOf(second)));
                    runDataKey = "";
                    Log.d("TENS", "SetRunDataToDb = 2 ");
                } else if (!runState.isActive) {
                    mainButton.setChecked(false);
                    resetPtn.setChecked(false);
                }
                return;
            }
            // Count-up mode shows the elapsed counters. With autoSaveRunData on, the run ends once
            // a full hour has passed: the record is saved, the counters reset to the configured
            // target and the activity terminates.
            longTimeBlock.setText(String.format("%1d=", Integer.valueOf(hourCounter)));
            shortTimeBlock.setText(String.format("%02d=%02d ", Integer.valueOf(minuteCounter),
                    Integer.valueOf(secondCounter)));
            if (AppConfig.autoSaveRunData) {
                if (hourCounter > 0) {
                    Log.d("TENS", "SetRunDataToDb = 1 ");
                    ((Home) getActivity()).homeManager.saveRecord(true);
                    runDataKey = "";
                    hourCounter = 0;
                    minuteCounter = 0;
                    secondCounter = 0;
                    savedHour = hour;
                    savedMinute = minute;
                    savedSecond = second;
                    ((Home) getActivity()).terminate();
                    runState.isActive = false;
                } else {
                    ((Home) getActivity()).homeManager.saveRecord(false);
                }
            } else {
                ((Home) getActivity()).homeManager.saveRecord(false);
            }
        }
    };

    private TextView pulseValueText = null;
    private TextView pulseUnitText = null;
    boolean portrait = true;
    boolean runningFromStart = false;

    // Drags the frequency and strength knobs and sends the chosen level when released.
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int i;
            int nY;
            if (AppConfig.logEnabled) {
                Log.v("TENS", "onTouch()");
            }

            // Masked actions 0, 1 and 2 are ACTION_DOWN, ACTION_UP and ACTION_MOVE. Any view whose
            // id does not match the frequency knob is treated as the strength knob.
            int nAction = MotionEventCompat.getActionMasked(event);
            touchedId = v.getId();
            switch (nAction) {
                case 0:
                    if (touchedId == 2131165356) {
                        freqTouching = true;
                        freqTouchStartY = (int) event.getRawY();
                    } else {
                        strengthTouching = true;
                        strengthTouchStartY = (int) event.getRawY();
                    }
                    break;
                // On release the level is stored in OhaSettings even when locked, and it is sent
                // to homeManager only when not locked. A cancelled gesture falls to the default
                // case and sends nothing.
                case 1:
                    if (touchedId == 2131165356) {
                        freqTouching = false;
                        if (AppConfig.logEnabled) {
                            Log.v("TENS", "Freq was UP @" + freqTouchStartY);
                        }

                        OhaSettings.setFrequency(freqLevel);
                        if (locked) {
                            Toast.makeText(context, context.getString(2131558572),
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            ((Home) getActivity()).homeManager.setFrequency(freqLevel);
                        }
                    } else {
                        strengthTouching = false;
                        if (AppConfig.logEnabled) {
                            Log.v("TENS", "Strength was UP @" + strengthTouchStartY);
                        }

                        OhaSettings.setIntensity(strengthLevel);
                        if (locked) {
                            Toast.makeText(context, context.getString(2131558572),
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            ((Home) getActivity()).homeManager.setStrengthLevel(strengthLevel);
                        }
                    }
                    break;
                // While dragging, the level comes from the raw Y position. Positions outside 0 to
                // 15 are ignored, so the knob stops at the ends. Only the local knob, bars and
                // label change until release.
                case 2:
                    if (touchedId == 2131165356) {
                        nY = (int) event.getRawY();
                        if (AppConfig.logEnabled) {
                            Log.v("TENS", "Freq was MOVE to Y:" + nY);
                        }

                        if (AppConfig.logEnabled) {
                            Log.v("TENS", "Freq was MOVE to Level" + levelFromY(nY));
                        }

                        i = levelFromY(nY);
                        if (i > 15 || i < 0) {
                            break;
                        }

                        freqLevel = i;
                        setKnobPosition(freqLevel, freqKnob);
                        updateBarStates(freqLevel, freqBarIdY);
                        showFrequency(freqLevel);
                    } else {
                        nY = (int) event.getRawY();
                        if (AppConfig.logEnabled) {
                            Log.v("TENS", "Freq was MOVE to Y:" + nY);
                        }

                        if (AppConfig.logEnabled) {
                            Log.v("TENS", "Freq was MOVE to Level" + levelFromY(nY));
                        }

                        i = levelFromY(nY);
                        if (i > 15 || i < 0) {
                            break;
                        }

                        strengthLevel = i;
                        setKnobPosition(strengthLevel, strengthKnob);
                        updateBarStates(strengthLevel, strengthBarIdY);
                        showStrength(strengthLevel);
                    }
                    break;
                default:
                    break;
            }

            // Returning true claims the gesture, so the view keeps receiving the MOVE and UP
            // events that follow.
            return true;
        }
    };

    static {
        // Sixteen ids per table, in level order from the lowest bar to the highest.
        freqBarIdY = new int[]{2131165445, 2131165446, 2131165447, 2131165448, 2131165449, 2131165450, 2131165451,
                2131165452, 2131165453, 2131165454, 2131165455, 2131165456, 2131165457, 2131165458, 2131165459, 2131165460};
        strengthBarIdY = new int[]{2131165538, 2131165539, 2131165540, 2131165541, 2131165542, 2131165543, 2131165544,
                2131165545, 2131165546, 2131165547, 2131165548, 2131165549, 2131165550, 2131165551, 2131165552, 2131165553};
        pulseBarIdA = new int[]{2131165241, 2131165242, 2131165243, 2131165244, 2131165245, 2131165246, 2131165247,
                2131165248, 2131165249, 2131165250, 2131165251, 2131165252, 2131165253, 2131165254, 2131165255, 2131165256};
        pulseBarIdsB = new int[]{2131165259, 2131165260, 2131165261, 2131165262, 2131165263, 2131165264, 2131165265,
                2131165266, 2131165267, 2131165268, 2131165269, 2131165270, 2131165271, 2131165272, 2131165273, 2131165274};
    }
}
