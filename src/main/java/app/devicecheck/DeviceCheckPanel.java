/*
 * Shows a four-page swipeable panel that checks the current device's manufacturer and model
 * against a remote device list, and lets the user search the web, confirm, or email support. The
 * constructor inflates the panel and calls setupPager, which builds the page views, wires their
 * listeners and attaches the adapter, so all view fields are set before show runs. show attaches
 * the panel to a container and starts checkDevice, which fetches on a background thread and posts
 * its results back to the UI thread through the progress bar. currentPage and resultPage are
 * shared by the pager callback, the back and close handlers and the check result.
 */
package app.devicecheck;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.config.AppPrefs;
import com.syvimex.home.AppConfig;
import com.syvimex.home.Home;
import com.syvimex.home.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

/**
 * The Context given to the constructor must be a Home activity, because views, text and colours
 * are reached through casts to Home.
 */
public class DeviceCheckPanel {

    private View rootView;
    /**
     * True between show and hide; it stops rootView from being added twice and lets handleBack
     * ignore a panel that is not shown.
     */
    public boolean shown = false;
    String title = "";
    TextView titleView;
    TextView emailView;
    TextView versionToggle;
    ImageView backButton, closeButton;
    private ViewPager pager;
    private LayoutInflater inflater;
    private ViewGroup dotContainer;
    private ImageView[] dots;
    private ImageView dotView;
    private ArrayList<View> pageViews;
    LayoutInflater pageInflater;
    ProgressBar progressBar;
    Button checkButton, searchButton, confirmButton;
    TextView statusText, actionText, infoText;

    private ViewGroup container;

    /**
     * Pager index that a tap on actionText jumps to. The check result sets it to 2 (the confirm
     * page) only when the server returns a nonzero count; otherwise it is 1 (the info and search
     * page).
     */
    byte resultPage = 1;
    /**
     * Stays within 0 to 3 because there are four pages; both back paths step it down by one.
     */
    byte currentPage = 0;

    /* class specific variables */
    ScrollView detailsScroll;
    /**
     * Set once in the constructor and read only by the search button to choose which search URL to
     * open.
     */
    boolean useBaidu = false;
    RelativeLayout layout = null;
    String manufacturer;
    String model;
    String brand;
    String bootloader;
    String deviceInfo;

    Context context;
    /**
     * Written by the check thread: firstLine holds the count text, lastLine is the read cursor,
     * and fullResult joins every line with no separators.
     */
    String lastLine = null, firstLine = null, fullResult = null;

    /* CALLBACKS */

    // Callback interface back to activity
    public interface Listener {
        void onClose();

        void onConfirm();
    }

    /**
     * Null until setListener runs; confirm, close and back-on-first-page call it without a null
     * check, so it must be set before those taps.
     */
    Listener listener;

    public DeviceCheckPanel(Context _context) {
        context = _context;

        /* load layout resources to create rootView */
        inflater = (LayoutInflater) _context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so it gets no layout params here; show adds it to the caller's
        // container.
        rootView = inflater.inflate(R.layout.devicecheck_panel, null);
        // Must run before anything reads the view fields; deviceInfo below is built afterwards but
        // is read only in show.
        setupPager();
        manufacturer = Build.MANUFACTURER;
        model = Build.MODEL;
        brand = Build.BRAND;
        bootloader = Build.BOOTLOADER;
        // Text placed on page two by show, e.g. the info string, a blank line, then "Manufacturer:
        // …", "Product Model: …" and "Ver: …" on separate lines.
        deviceInfo = _context.getString(R.string.info) + "\n\n"
                + "Manufacturer: " + manufacturer + "\n" + "Product Model: "
                + model + "\n" + "Ver: " + Build.VERSION.RELEASE;

        Locale cL = context.getResources().getConfiguration().locale;

        // Locale.equals needs both language and country to match zh_CN, so for example a zh_TW
        // locale switches to the China search only if AppPrefs.inChina is set.
        if (cL.equals(Locale.CHINA) || AppPrefs.inChina) {
            useBaidu = true;
        }
    }

    private void bindListeners() {
        // A manual recheck shows the spinner and wait colour, then starts a new check thread; the
        // button stays disabled until a posted result re-enables it.
        checkButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                progressBar.setVisibility(View.VISIBLE);
                statusText.setText("...");
                actionText.setVisibility(View.INVISIBLE);
                statusText.setTextColor(((Home) context).getResources()
                        .getColor(R.color.checkWait));
                try {
                    checkDevice();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Disabling after starting the thread still works, because the thread's posted
                // update cannot run on the UI thread until this click handler returns.
                checkButton.setEnabled(false);
            }
        });

        // Sends the user to whichever page the last check result chose.
        actionText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                pager.setCurrentItem(resultPage);
            }
        });

        searchButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Search terms are manufacturer, model and "OTG"; for manufacturer Acme and model
                // X1 the query text reads " Acme X1 OTG".
                Uri uri = Uri.parse(useBaidu ? String.format(
                        "http://www.baidu.com/s?wd= %s %s %s", manufacturer,
                        model, "OTG") : String.format(
                        "https://www.google.com/search?oe=UTF-8&ie=UTF-8&q= %s %s %s",
                        manufacturer, model, "OTG"));
                Intent result = new Intent("android.intent.action.VIEW", uri);
                context.startActivity(result);

            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only notifies the listener; the panel does not hide itself here.
                listener.onConfirm();
            }
        });

        // These return the same views that initViews already stored, because pageViews holds one
        // inflated copy of each page.
        emailView = (TextView) pageViews.get(3).findViewById(R.id.send_email);
        versionToggle = (TextView) pageViews.get(3).findViewById(
                R.id.versionToggle);
        detailsScroll = (ScrollView) pageViews.get(3).findViewById(
                R.id.details_scroll);

        emailView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String versionName;
                try {
                    PackageInfo pInfo = context.getPackageManager()
                            .getPackageInfo(context.getPackageName(), 0);
                    versionName = pInfo.versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    // Fallback used in the email body when the package manager cannot find this
                    // app's own package.
                    versionName = "ver..";
                }
                Home homeContext = (Home) context;

                String sysInfo = "Manufacturer: " + Build.MANUFACTURER + "\n"
                        + "Product Model: " + Build.MODEL + "\n" + "SDK: "
                        + Build.VERSION.SDK + "\n" + "Ver: "
                        + Build.VERSION.RELEASE;

                Uri uri = Uri.parse("mailto:" + AppConfig.supportEmail);
                // ACTION_SENDTO with a mailto URI targets mail apps; the body carries device
                // details and the app version for support.
                Intent result = new Intent(Intent.ACTION_SENDTO, uri);
                result.putExtra(
                        Intent.EXTRA_TEXT,
                        "System: Android\n" + sysInfo + "\n"
                                + homeContext.getString(R.string.app_version)
                                + versionName + "\n");
                result.putExtra(Intent.EXTRA_SUBJECT,
                        context.getString(R.string.app_prefix) + " "
                                + context.getString(R.string.fix));
                // With no mail app installed, the exception is only logged and the user sees
                // nothing.
                try {
                    context.startActivity(result);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });

        versionToggle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // toggle display of device details drop down
                if (detailsScroll.getVisibility() == View.VISIBLE)
                    detailsScroll.setVisibility(View.INVISIBLE);
                else
                    detailsScroll.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Fills every view field from rootView and from four inflated page layouts; list indexes 0 to
     * 3 give the page order in the pager and the dot order.
     */
    private void initViews() {

        titleView = (TextView) rootView.findViewById(R.id.title);
        backButton = (ImageView) rootView.findViewById(R.id.back_button);
        closeButton = (ImageView) rootView.findViewById(R.id.close_button);
        pager = (ViewPager) rootView.findViewById(R.id.viewpager);
        dotContainer = (ViewGroup) rootView.findViewById(R.id.dotContainer);

        pageViews = new ArrayList<View>();
        // The page layouts use Home's inflater with no parent; the adapter adds them to the pager
        // when needed.
        pageInflater = ((Home) context).getLayoutInflater();
        pageViews
                .add(pageInflater.inflate(R.layout.devicecheck_page1, null));
        pageViews
                .add(pageInflater.inflate(R.layout.devicecheck_page2, null));
        pageViews
                .add(pageInflater.inflate(R.layout.devicecheck_page3, null));
        pageViews
                .add(pageInflater.inflate(R.layout.devicecheck_page4, null));
        //  devicecheck_page1.xml
        progressBar = (ProgressBar) pageViews.get(0).findViewById(
                R.id.progressBar);
        statusText = (TextView) pageViews.get(0).findViewById(R.id.status_text);
        actionText = (TextView) pageViews.get(0).findViewById(
                R.id.action_indicator);
        checkButton = (Button) pageViews.get(0).findViewById(R.id.check_button);
        //  devicecheck_page2.xml
        infoText = (TextView) pageViews.get(1).findViewById(R.id.info_text);
        searchButton = (Button) pageViews.get(1).findViewById(R.id.search_button);
        //  devicecheck_page3.xml
        confirmButton = (Button) pageViews.get(2).findViewById(R.id.ok3_button);
        //  devicecheck_page4.xml
        emailView = (TextView) pageViews.get(3).findViewById(R.id.send_email);
        if (AppConfig.hideEmailView) {
            // INVISIBLE rather than GONE keeps the rest of page four in the same place.
            emailView.setVisibility(View.INVISIBLE);
        }
        versionToggle = (TextView) pageViews.get(3).findViewById(R.id.versionToggle);
        detailsScroll = (ScrollView) pageViews.get(3).findViewById(R.id.details_scroll);

        // Initial page-one state: the action link stays hidden until a check result shows it.
        actionText.setVisibility(View.INVISIBLE);
        statusText.setTextColor(((Home) context).getResources().getColor(
                R.color.checkWait));

        // Set up panel page indicator dots:
        dots = new ImageView[pageViews.size()];

        for (int i = 0; i < dots.length; i++) {

            dotView = new ImageView(context);
            // Each dot is 30 by 30 pixels with 20 pixels of horizontal padding; the margins of 20
            // left and 30 right are carried into RelativeLayout params.
            dotView.setLayoutParams(new ViewGroup.LayoutParams(30, 30));
            dotView.setPadding(20, 0, 20, 0);
            ViewGroup.MarginLayoutParams mp2 = new ViewGroup.MarginLayoutParams(
                    dotView.getLayoutParams());
            mp2.setMargins(20, 0, 30, 0);
            RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(mp2);
            dotView.setLayoutParams(lp2);
            // The first dot starts active to match the pager's first page.
            if (i == 0)
                dotView.setBackgroundResource(R.drawable.slidedot);
            else
                dotView.setBackgroundResource(R.drawable.slidedot_2);

            dots[i] = dotView;
            dotContainer.addView(dots[i]);
        }
    }

    /**
     * Returns false only when it stepped back a page; returns true when it hid the panel or the
     * panel was not shown. Unlike the back button, hiding here does not call listener.onClose.
     */
    public boolean handleBack() {
        if (shown) {
            // currentPage is kept in step by the pager callback onPageSelected. Stepping it down here and
            // calling setCurrentItem keeps both in agreement.
            if (currentPage != 0) {
                // For example, on page 2 this moves to page 1 and returns false.
                currentPage--;
                pager.setCurrentItem(currentPage);
                return false;
            } else {
                hide();
            }
        }
        return true;
    }

    /**
     * Each call starts a new thread; results reach the UI only through posts to progressBar, and
     * every outcome re-enables checkButton.
     */
    public void checkDevice() {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                BufferedReader br = null;
                InputStreamReader isr = null;
                try {
                    lastLine = null;
                    // Manufacturer and model are URL-encoded as UTF-8, so a space in either
                    // becomes "+".
                    String strChkURL = "http://" + AppConfig.deviceListHost + "/ip/brataLia/AndroidDeviceOKList.php?Manufacturer="
                            + URLEncoder.encode(manufacturer, "UTF-8")
                            + "&ModelName="
                            + URLEncoder.encode(model, "UTF-8") + "&GetCount=1";
                    if (AppConfig.logEnabled)
                        Log.d("encodedURL", "strChkURL" + strChkURL);

                    URL url = new URL(strChkURL);
                    URLConnection connection = url.openConnection();

                    // Ten seconds each for connect and read; a timeout throws and ends in the
                    // catch below, which shows not_found1.
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    connection.connect();
                    isr = new InputStreamReader(connection.getInputStream(), "UTF-8");
                    br = new BufferedReader(isr);
                    //  Get the count
                    firstLine = br.readLine();
                    fullResult = firstLine;
                    lastLine = br.readLine();
                    if (AppConfig.logEnabled)
                        Log.d("encodedURL", "strChkURL result:_FirstLine"
                                + firstLine + ";_line" + lastLine);
                    int rcvCount;
                    // Counts the lines after the first: a reply of "3" gives 0, while "3" followed
                    // by one more line gives 1.
                    for (rcvCount = 0; lastLine != null; rcvCount++) {
                        fullResult += lastLine;
                        lastLine = br.readLine();
                    }
                    // Only a single-line reply is parsed as a count; any extra line leads to the
                    // failure branch below.
                    if (rcvCount == 0) {
                        // A one-second pause on the worker thread before the result is shown.
                        Thread.sleep(1000);
                        if (progressBar != null) {
                            progressBar.post(new Runnable() {
                                @Override
                                public void run() {
                                    progressBar.setVisibility(View.INVISIBLE);
                                    statusText.setTextColor(((Home) context)
                                            .getResources().getColor(
                                                    R.color.checkNeutral));
                                    statusText.setText(((Home) context).getText(R.string.not_found));
                                    // Provisional: resultPage 2 and the try_to_find text remain
                                    // only when the count is nonzero. For a reply of "3", status
                                    // reads " 3" in the neutral colour, and tapping the action
                                    // text opens page index 2.
                                    resultPage = 2;
                                    actionText.setVisibility(View.VISIBLE);
                                    actionText.setText(((Home) context)
                                            .getText(R.string.try_to_find));
                                    int count;
                                    try {
                                        // An empty reply leaves firstLine null, and both null and
                                        // text such as "abc" make parseInt throw; the catch then
                                        // sets count to 0 and shows the failure text.
                                        count = Integer.parseInt(firstLine);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        statusText.setTextColor(((Home) context)
                                                .getResources().getColor(
                                                        R.color.checkFail));
                                        statusText.setText(((Home) context)
                                                .getText(R.string.not_found3));
                                        resultPage = 1;
                                        actionText.setVisibility(View.VISIBLE);
                                        actionText
                                                .setText(((Home) context)
                                                        .getText(R.string.reason_string));
                                        checkButton.setEnabled(true);
                                        count = 0;
                                    }
                                    // A reply of "0" gives the failure colour, not_found3, the
                                    // reason text and resultPage 1.
                                    if (count == 0) {
                                        statusText.setTextColor(((Home) context)
                                                .getResources().getColor(
                                                        R.color.checkFail));
                                        statusText.setText(((Home) context)
                                                .getText(R.string.not_found3));
                                        resultPage = 1;
                                        actionText.setVisibility(View.VISIBLE);
                                        actionText
                                                .setText(((Home) context)
                                                        .getText(R.string.reason_string));
                                    } else
                                        statusText.setText(String.format(" %d",
                                                count));
                                    checkButton.setEnabled(true);
                                }
                            });
                        }
                    } else {
                        // Multi-line reply: shows the failure state without parsing firstLine and
                        // sends the action link to page 1.
                        if (progressBar != null) {
                            progressBar.post(new Runnable() {
                                @Override
                                public void run() {
                                    progressBar.setVisibility(View.INVISIBLE);
                                    statusText.setTextColor(((Home) context)
                                            .getResources().getColor(
                                                    R.color.checkFail));
                                    statusText.setText(((Home) context)
                                            .getText(R.string.not_found3));
                                    actionText.setVisibility(View.VISIBLE);
                                    actionText.setText(((Home) context)
                                            .getText(R.string.reason_string));
                                    checkButton.setEnabled(true);
                                    resultPage = 1;
                                }
                            });
                        }
                    }

                    isr.close();
                    br.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    if (progressBar != null) {
                        progressBar.post(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.INVISIBLE);
                                statusText.setTextColor(((Home) context)
                                        .getResources().getColor(
                                                R.color.checkFail));
                                statusText.setText(((Home) context).getText(R.string.not_found1));
                                checkButton.setEnabled(true);
                                resultPage = 1;
                            }
                        });
                    }
                } finally {
                    // Closes the reader chain when an exception skipped the closes above; closing
                    // the BufferedReader also closes the InputStreamReader under it.
                    try {
                        if (br != null)
                            br.close();
                        else if (isr != null)
                            isr.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        t.start();
    }

    public void show(ViewGroup parentView, String title) {
        // The container is replaced before the shown check, so hide removes rootView from the
        // container passed most recently.
        container = parentView;

        if (shown)
            return;
        container.setVisibility(View.VISIBLE);
        shown = true;

        container.addView(rootView);
        this.title = title;
        // Sets the title and rebinds the back and close handlers on every show.
        bindNavButtons();
        // Blocks a second check while this automatic one runs; the posted result re-enables the
        // button.
        checkButton.setEnabled(false);
        try {
            checkDevice();
        } catch (Exception e) {
            e.printStackTrace();
        }
        infoText.setText(deviceInfo);
        // Raises the panel and its container above sibling views so they are drawn on top.
        rootView.bringToFront();
        container.bringToFront();
    }

    public void hide() {
        // Does nothing if not shown; it neither notifies the listener nor resets the page.
        if (shown) {
            container.removeView(rootView);
            shown = false;
        }
    }

    private void setupPager() {
        // initViews must run before bindListeners, which reads the view fields, and both before
        // the adapter, which serves pageViews.
        initViews();
        bindListeners();

        pager.setAdapter(new PageAdapter());

        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            // onPageSelected marks the dot at position as active and records the page for back navigation.
            @Override
            public void onPageSelected(int position) {
                // Marks only the dot at position as active and all the others inactive.
                for (int i = 0; i < dots.length; i++) {
                    if (i == position)
                        dots[i].setBackgroundResource(R.drawable.slidedot);
                    else
                        dots[i].setBackgroundResource(R.drawable.slidedot_2);
                }
                pageViews.get(position).bringToFront();
                // The cast to byte is safe because positions run from 0 to 3.
                currentPage = (byte) position;
            }
        });
    }

    public void setListener(Listener _listener) {
        listener = _listener;
    }

    /**
     * Serves the fixed pageViews list to the pager; it keeps no state of its own.
     */
    class PageAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return pageViews.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // The default returns POSITION_UNCHANGED, so the pager keeps its current pages if data
            // changes are reported.
            return super.getItemPosition(object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * The adapter hands out the same four prebuilt views every time. That is why
         * isViewFromObject compares by identity and destroyItem removes the same list entry.
         */
        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(pageViews.get(position));
            return pageViews.get(position);
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
            // No-op
        }

        @Override
        public void finishUpdate(View container) {
            // No-op

        }

        @Override
        public Parcelable saveState() {
            // No-op
            return null;
        }

        @Override
        public void startUpdate(View container) {
            // No-op

        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView(pageViews.get(position));

        }
    }

    private void bindNavButtons() {
        titleView.setText(title);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // On a later page it steps back one page; on the first page it hides the panel and
                // tells the listener.
                if (currentPage != 0) {
                    currentPage--;
                    pager.setCurrentItem(currentPage);
                } else {
                    hide();
                    listener.onClose();
                }
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Returns to the first page before hiding so the next show opens on page one; the
                // pager callback then updates the dots if the page changed.
                currentPage = 0;
                pager.setCurrentItem(currentPage);
                hide();
                listener.onClose();
            }
        });

    }

}
