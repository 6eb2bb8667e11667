/*
 * Builds and drives the device list screen for the Home activity. The constructor inflates the
 * layout, showView attaches it to a container, and initViews wires the toolbar icons, buttons,
 * list and a UserManualView panel. onResume installs a DeviceListAdapter once the data source has
 * entries, and refreshList re-reads the data source from Home.homeManager on the main thread. Each
 * row shows stored or default titles, highlights the current page and routes taps, long presses
 * and icon clicks to a DevManagerListener, which must be set before the user can interact. While
 * the manual panel is open, back closes it, onResume brings it forward and refreshList leaves the
 * list behind it.
 */
package devicemanager;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.config.AppPrefs;
import app.util.AppLog;
import app.util.EditDialog;
import app.util.PopupHelper;

import com.syvimex.home.AppConfig;
import com.syvimex.home.DataMainList;
import com.syvimex.home.Home;
import com.syvimex.home.OhaSettings;
import com.syvimex.home.R;
import com.syvimex.usermanual.UserManualView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

// DevManagerListView controller which manages a list of added devices
public class DevManagerListView {

    /**
     * Inflated once in the constructor; showView adds it to the container and every findViewById
     * lookup in this class searches it.
     */
    private View rootView; //  view to inflate
    private ViewGroup container;

    /**
     * Cast to Home in many places, so it must be the Home activity.
     */
    Context context = null;
    private LayoutInflater inflater = null;

    /**
     * Set by showView; showList checks it so the root view is added to a container only once,
     * because adding a view that already has a parent throws IllegalStateException.
     */
    public boolean shown  = false;

    DeviceListAdapter adapter = null;

    /**
     * Holds the device list read by the adapter and the click handlers; refreshList replaces it
     * with Home.homeManager.
     */
    DataMainList dataSource;

    /**
     * Null until initViews runs and again after detachListView; while it is null, refreshList does
     * nothing and onResume rebuilds the views.
     */
    ListView listView = null;
    RelativeLayout toolbarLayout,manualContainer;
    ImageView iconView, versionButton;
    Button refreshButton,webButton;

    /**
     * Created by initViews when a context exists; it shares the root layout with the list, and
     * back handling, resume, refresh and showActionBar all check its isShown flag.
     */
    UserManualView manualPanel = null;

    /**
     * Cleared by onPause, onResume, refreshList and the adapter's notifyDataSetChanged.
     */
    public List visibleItems = new ArrayList();

    /**
     * Set true when onResume creates the adapter; onResume builds a new adapter only while this is
     * false.
     */
    public boolean adapterReady = false;
    /**
     * Read by setIconEnabled and setEditMode to choose between the normal and the disabled bar
     * icon.
     */
    boolean iconEnabled = true;
    /**
     * When true, the main icon shows the done icon and a long press on it is passed to
     * onSettingsLongClick.
     */
    boolean editMode = false;
    /**
     * Cleared by stopLoading.
     */
    boolean webLoading = false;

    /**
     * Bound to the main looper, so the runnables posted by refreshList, onResume and setEditMode
     * run on the UI thread, whichever thread posts them.
     */
    Handler handler;
    DevManagerListener listener;

    ImageView mainIcon = null;
    ImageView toggleIcon = null;
    ImageView addIcon = null;

    /**
     * The item menu dialog last shown by showItemMenu, kept so its item and cancel handlers can
     * dismiss it.
     */
    private AlertDialog dialog;

    /**
     * Starts from AppConfig.forceWebMode and is overwritten by every openWebView call.
     */
    private boolean forceWeb =  AppConfig.forceWebMode;

    /**
     * Inflates the device list layout without a parent and creates a main-looper handler; nothing
     * is attached until showView, and views are looked up only in initViews.
     */
    public DevManagerListView(Context context, DataMainList dataSource) {
        AppLog.logInfo("DevManagerListView DevManagerListView");
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.fragment_main_devicelist, null);

        rootView = view;

        this.handler = new Handler(Looper.getMainLooper());

        this.dataSource = dataSource;

        if(context == null){
            Log.e("_context null", "DevManagerListView:context null");
        }
        else{
            if(AppConfig.logEnabled)
                Log.i("_context null", "DevManagerListView:context null = false");
        }


        // A null context also flags UI initialisation as failed through OhaSettings.setInitUiFail.
        if(context == null) {
            Log.e("_context null", "DevManagerListView:onCreateView _context null");
            OhaSettings.setInitUiFail(true);
        }
        else {
            if(AppConfig.logEnabled)
                Log.i("_context null", "DevManagerListView:onCreateView _context null=false");
        }

    }

    /**
     * Shows the long-press menu for a row. The chosen index is taken from the order of the
     * menu_itemoption string array, so that array must keep the order the switch below expects.
     */
    private void showItemMenu(final int position) {
        // get menu string
        final String[] menu = context.getResources().getStringArray(com.syvimex.home.R.array.menu_itemoption);

        // alert dialog
        AlertDialog.Builder d = new AlertDialog.Builder(context);
        d.setTitle(context.getString(com.syvimex.home.R.string.dialog_menu));
        // set items
        d.setItems(menu, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                // depends on selected item
                switch (which) {
                    case 0: // edit title
                        editItem(position);
                        break;

                    case 1: // delete
                        confirmDelete(position);
                        break;

                    case 2: // copy
                        listener.onItemCopy(position);
                        break;

                    case 3: // move
                        listener.onItemMove(position);
                        break;

                    case 4: // hidden
                        listener.onItemHide(position);
                        break;

                }
                DevManagerListView.this.dialog.dismiss();
            }
        });

        // cancel button
        d.setNegativeButton(context.getString(com.syvimex.home.R.string.button_cancel), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                DevManagerListView.this.dialog.dismiss();
            }
        });
        // show
        dialog = d.create();
        dialog.show();
    }

    // confirm delete
// item <position> of DeviceList
    void confirmDelete(final int position) {

        // item title
        String title = "";
        // The title only decorates the prompt. For an out-of-range position it stays empty, and
        // the message then ends in a newline followed by '?'.
        if (position  < dataSource.deviceInfoList.size()) {
            title = dataSource.deviceInfoList.get(position).title;
        }

        // build
        AlertDialog.Builder b = new AlertDialog.Builder(context);

        // title
        b.setTitle(context.getText(com.syvimex.home.R.string.dialog_menu));

        // msg
        b.setMessage(context.getText(com.syvimex.home.R.string.msg_delete_device) + "\n" + title + "?");

        // listener
        android.content.DialogInterface.OnClickListener l = new android.content.DialogInterface.OnClickListener() {

            // One listener serves both buttons and tells them apart by which; only BUTTON_POSITIVE
            // reaches onDeleteItem, so cancelling leaves the list unchanged.
            public void onClick(DialogInterface dialog, int which) {

                if (AppConfig.logEnabled)
                    Log.d("test", "ItemDel_Click" + String.format("%d:%d", position, which));

                // depends
                switch (which) {

                    // ok
                    case DialogInterface.BUTTON_POSITIVE:
                        if (AppConfig.logEnabled)
                            Log.d("test", "ItemDel_Click" + String.format("%d:%d pos", position, which));
                        listener.onDeleteItem(position);
                        break;

                    // cancel
                    case DialogInterface.BUTTON_NEGATIVE:
                        if (AppConfig.logEnabled)
                            Log.d("test", "ItemDel_Click" + String.format("%d:%d BUTTON_NEGATIVE", position, which));
                        break;
                }

            }
        };

        // buttons
        b.setPositiveButton(context.getText(com.syvimex.home.R.string.button_ok), l);
        b.setNegativeButton(context.getText(com.syvimex.home.R.string.button_cancel), l);

        // show
        b.show();
    }

    // edit item
// position of DeviceList
    void editItem(final int position) {
        String softWareName = "";
        String softversion = "";

        if (position  < dataSource.deviceInfoList.size()) {

            // indexOf returns 0 only for a leading '&': '&x' passes, while 'x&' gives 1 and a name
            // with no '&' gives -1, and both of those show the not-supported toast.
            if(dataSource.deviceInfoList.get(position).modelName.indexOf("&" ) != 0){ // only model names starting with '&' can be edited
                Toast.makeText(context, context.getString(R.string.msg_notsupported),Toast.LENGTH_SHORT).show();
                return;
            }

            // The dialog is prefilled with the row's current title and subtitle.
            softWareName = dataSource.deviceInfoList.get(position).title;
            softversion = dataSource.deviceInfoList.get(position).subtitle;
        }

        // edit dialog
        EditDialog dialog = new EditDialog(context, softWareName, softversion);
        dialog.setResultListener(new EditDialog.EditResultListener() {

            @Override
            public void onResult(boolean ok, String title, String ver) {
                if (ok) {
                    // The stored-page index is recomputed from the model name, software URL and
                    // config URL instead of being taken from the row, then passed to onItemUpdated
                    // together with the edited title and version.
                    String softwareUrl = dataSource.deviceInfoList.get(position).softwareUrl;
                    String modelName = dataSource.deviceInfoList.get(position).modelName;
                    int ohaIndex = ((Home)context).getUsbDeviceId(modelName, softwareUrl, dataSource.deviceInfoList.get(position).configUrl);

                    listener.onItemUpdated(ohaIndex, title, ver);

                    // Redraws the rows; getView looks the titles up again on every bind.
                    adapter.notifyDataSetChanged();
                }
            }

        });

    }

    /**
     * Does nothing until initViews has set listView. The work is posted to the main looper, so
     * this may be called from any thread, and it runs after the current UI event has finished.
     */
    public void refreshList(){
        AppLog.logInfo("DevManagerListView RefreshList");
        if(listView != null  && handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    try {

                        visibleItems.clear();
                        if ( adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        View emptyView = rootView.findViewById(R.id.empty);

                        Home homeManager = (Home) context;
                        // The data source is re-read on every refresh, and the adapter reads this
                        // outer field, so later binds use that object's deviceInfoList.
                        dataSource = homeManager.homeManager;
                        List<DataMainList.PageInfo> properties = dataSource.deviceInfoList;

                        // With no devices the empty view is raised. Otherwise the list is raised
                        // only when the manual panel is absent or hidden, so a refresh never
                        // covers an open manual.
                        if(properties.size()< 1){
                            emptyView.bringToFront();
                        }
                        else{
                            if(manualPanel == null || !manualPanel.isShown) {
                                if(listView != null){
                                    listView.bringToFront();
                                }
                            }
                        }
                        homeManager.hideKeyboard();

                    } catch (Exception e) {
                        e.printStackTrace();

                    }
                }
            });
        }
    }

    /**
     * Attaches the root view to the container and wires all the views. A second call would add the
     * same view again, which Android rejects, so showList guards it with the shown flag.
     */
    public void showView(ViewGroup container) {
        AppLog.logInfo("DevManagerListView ShowView");
        this.container = container;
        this.shown =  true;

        container.addView(rootView);

        initViews();

    }

    /** Home's info view: the list in the given panel (attached there the first time), refreshed. */
    public void showList(ViewGroup container) {
        if (!shown) {
            showView(container);
        }
        onResume();
    }

    /**
     * Only clears visibleItems through onPause; the view stays attached.
     */
    public void hideList() {
        onPause();
    }

    /**
     * Dismisses the shared progress popup and clears webLoading; any exception is logged and not
     * passed to the caller.
     */
    public void stopLoading(){

        try {

            AppLog.logInfo("DevManagerListView StopLoadUrl");

            PopupHelper.dismissProgress();
            webLoading = false;


        } catch (Exception e) {
            Log.e("StopLoadUrl", "StopLoadUrl" + e.toString());
        }
    }

    String getLogTag(){
        return "DevManagerListView";
    }

    /**
     * Looks up every view in rootView and attaches click handlers that forward to the listener. It
     * runs from showView and again from onResume after detachListView, creating a new
     * UserManualView each time.
     */
    protected void initViews() {

        AppLog.logInfo("DevManagerListView initView");

        this.toggleIcon = (ImageView) rootView.findViewById(R.id.home_icon);
        this.mainIcon = (ImageView) rootView.findViewById(R.id.device_icon);
        this.addIcon = (ImageView) rootView.findViewById(R.id.add_icon);
        this.versionButton = (ImageView) rootView.findViewById(R.id.version_button);

        // Runs before the handlers are attached so the main icon starts with the icon for the
        // current mode; setEditMode posts the change, so it takes effect after initViews returns.
        setEditMode(this.editMode);

        this.mainIcon.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                listener.onSettingsClick();
            }
        });

        // The long press is consumed only in edit mode, where the listener's result is returned;
        // otherwise false leaves the press unhandled.
        this.mainIcon.setOnLongClickListener(new View.OnLongClickListener() {

            public boolean onLongClick(View v) {
                if (editMode) {
                    return listener.onSettingsLongClick();
                } else {
                    return false;
                }
            }


        });


        this.toggleIcon.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                listener.onHomeClick();
            }
        });

        // add icon
        this.addIcon.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                listener.onAddClick();
            }
        });

        // With showVersionButton off, the button is hidden and gets no handler.
        if (!AppConfig.showVersionButton) {
            this.versionButton.setVisibility(View.GONE);
        } else {
            this.versionButton.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {

                    String packInfo = "Version : ";
                    // If the package lookup fails, the dialog still opens and shows only 'Version
                    // : '.
                    try {
                        PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                        packInfo += pi.versionName;
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }

                    AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                    dialog.setTitle(context.getText(R.string.app_name));
                    dialog.setMessage(packInfo);
                    // The positive button starts Home.checkUpdate; the dialog has no other button.
                    dialog.setPositiveButton(context.getString(R.string.btnManualCheck), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ((Home) context).checkUpdate();
                        }
                    });
                    dialog.show();
                }
            });
        }

        // setup list
        this.listView = (ListView) rootView.findViewById(R.id.list);
        this.listView.setLongClickable(true);

// empty view
        View emptyView = rootView.findViewById(R.id.empty);
        // The list shows this view while its adapter is null or empty, which covers the time
        // before onResume sets an adapter.
        this.listView.setEmptyView(emptyView);


        this.toolbarLayout = (RelativeLayout) rootView.findViewById(R.id.layoutToolbar);
        this.manualContainer = (RelativeLayout) rootView.findViewById(R.id.layoutContainer);

        // image
        iconView = (ImageView) rootView.findViewById(R.id.ibIcon);

        // button
        refreshButton = (Button) rootView.findViewById(R.id.btn_refresh);
        webButton = (Button) rootView.findViewById(R.id.btn_webbrowser);


        refreshButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                listener.onRefresh();
            }
        });

        webButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                // An empty URL is passed; UserManualView decides what it loads for it.
                showWebView("");
            }
        });


        if (context != null) {
            // Closing the panel restores the action bar.
            manualPanel = new UserManualView(context);
            manualPanel.setCloseListener(new UserManualView.CloseListener() {
                @Override
                public void onClose() {
                    showActionBar();

                }
            });
        }

        // The bottom layout is shown only when AppPrefs.isForGmp is set.
        if (!AppPrefs.isForGmp) {
            RelativeLayout layout_bottom = (RelativeLayout) rootView.findViewById(R.id.layout_bottom);
            layout_bottom.setVisibility(View.GONE);
        }

    }


    /**
     * Returns true when it closed an open manual panel and restored the action bar, so the caller
     * should consume the back press; false means nothing here handled it.
     */
    public boolean handleBack() {

        if (this.manualPanel != null && this.manualPanel.isShown) {

            this.manualPanel.close();

            showActionBar();
            return true;
        }
        return false;

    }

    /**
     * Only clears visibleItems; the views and the adapter are kept for the next onResume.
     */
    public void onPause() {

        if (AppConfig.logEnabled)
            Log.i(getLogTag(), "DevManagerListView.onPause ");

        visibleItems.clear();
    }


    /**
     * Brings the screen up to date on each resume: an open manual panel keeps the front and ends
     * the call, a detached list is rebuilt through initViews, and the adapter is created the first
     * time data is present.
     */
    public void onResume() {
        AppLog.logInfo("DevManagerListView onResume");

        if(context == null){
            if(AppConfig.logEnabled)
                Log.e("_context null", "_context null (DevManagerListView)onResume");
            return;
        }

        // Returning here leaves visibleItems, the adapter and the orientation untouched while the
        // manual is shown.
        if (this.manualPanel != null && this.manualPanel.isShown) {

            this.manualContainer.bringToFront();
            return;
        }
        visibleItems.clear();
        if (AppConfig.logEnabled)
            Log.i(getLogTag(), "DevManagerListView.onResume ");

        if (listView == null) {
            if (AppConfig.logEnabled)
                Log.i(getLogTag(), "DevManagerListView.onResume: initview ");

            initViews();
        }

        // With an empty device list no adapter is set yet and the empty view stays visible; for
        // example, a resume with 0 devices sets nothing, and a later resume with 2 devices creates
        // the adapter.
        if (!this.adapterReady) {

            if (this.dataSource.deviceInfoList.size() > 0) {
                this.adapter = new DeviceListAdapter(this.context);
                this.listView.setAdapter(adapter);
                this.adapterReady = true;

                View emptyView = rootView.findViewById(R.id.empty);
                this.listView.setEmptyView(emptyView);
                this.listView.bringToFront();
            }

        }

        // Posted so it runs on the main thread after this call. When the activity's current
        // orientation differs from Home.requestedOrientation, the requested one is reapplied and
        // fragmentAdapter2, if present, is notified; if they match, both steps are skipped.
        this.handler.post(new Runnable() {
            public void run() {

                Home mainActivity = ((Home) context);

                if (mainActivity.getRequestedOrientation() != mainActivity.requestedOrientation) {
                    mainActivity.setRequestedOrientation(mainActivity.requestedOrientation);
                    if (mainActivity.fragmentAdapter2 != null) {
                        AppLog.logInfo("DevManagerListView.notifyDataSetChanged()");

                        ((Home) context).logEvent("A_EVEN", "DevManagerListView.notifyDataSetChanged()", true);

                        mainActivity.fragmentAdapter2.notifyDataSetChanged();

                    }
                }

            }
        });

    }

    /**
     * The next onResume then runs initViews again, and refreshList does nothing until that
     * happens.
     */
    public void detachListView() {
        listView = null;
    }

    /**
     * Requires initViews to have run, because toggleIcon is set there.
     */
    public void setToggleState(boolean custom) {

        if (custom) {
            toggleIcon.setImageResource(R.drawable.chromecast_normal);
        } else {
            toggleIcon.setImageResource(R.drawable.chromecast_disabled);
        }
    }

    public void setListener(DevManagerListener listener) {
        this.listener = listener;
    }

    /**
     * Stores the flag and, if the main icon exists, repaints it on the UI thread through
     * View.post.
     */
    public void setIconEnabled(boolean enabled) {

        this.iconEnabled = enabled;

        if (this.mainIcon != null) {

            this.mainIcon.post(new Runnable() {

                public void run() {

                    if (iconEnabled) {
                        if (editMode) {
                            mainIcon.setImageResource(R.drawable.done_bar_icon);
                        } else {

                            // A usbOtgStatus of 0 or 1 keeps the normal icon; any other value,
                            // such as 2 or -1, shows the disabled icon.
                            int otgStatus = AppPrefs.usbOtgStatus;
                            if (otgStatus != 1 && otgStatus != 0) {
                                mainIcon.setImageResource(R.drawable.normal_bar_disabled_icon);
                            } else {
                                mainIcon.setImageResource(R.drawable.normal_bar_icon);
                            }

                        }
                    } else {
                        mainIcon.setImageResource(R.drawable.normal_bar_disabled_icon);
                    }
                }
            });

        }
    }


    /**
     * Stores the mode and posts the matching icon to the main thread. When leaving edit mode, the
     * icon is chosen by iconEnabled alone, without the usbOtgStatus check that setIconEnabled
     * applies.
     */
    public void setEditMode(boolean editMode) {
        this.editMode = editMode;


        if (editMode) {

            // done icon
            if (this.mainIcon != null) {
                this.handler.post(new Runnable() {

                    public void run() {
                        mainIcon.setImageResource(R.drawable.done_bar_icon);
                    }
                });
            }
        }
        else {
            this.handler.post(new Runnable() {

                public void run() {

                    if (iconEnabled) {
                        if (mainIcon != null) mainIcon.setImageResource(R.drawable.normal_bar_icon);
                    }
                    else {
                        if (mainIcon != null)mainIcon.setImageResource(R.drawable.normal_bar_disabled_icon);
                    }


                }
            });

        }

    }

    /**
     * With the manual panel open it calls the panel's show4; otherwise Home shows its own action
     * bar.
     */
    public void showActionBar() {

        AppLog.logInfo("DevManagerListView showActionBar cp0");

        // show main action bar
        if (this.manualPanel != null && this.manualPanel.isShown) {
            this.manualPanel.show4();
        } else {

            ((Home) context).showActionBar(false);
        }
    }

    /**
     * Opens the manual panel without forcing web mode.
     */
    public void showWebView(String url) {
        AppLog.logInfo("DevManagerListView showWebView");

        openWebView(url, false);

    }
    
    /**
     * Requires initViews to have created manualPanel and manualContainer. forceWeb becomes true
     * whenever AppConfig.forceWebMode is set, and otherwise copies force.
     */
    public void openWebView(String url, boolean force){

        if (AppConfig.forceWebMode) {
            this.forceWeb = true;
        }else{
            this.forceWeb = force;
        }

        String manualTitle = context.getString(R.string.manual_title);
        String manualTitle2 = context.getString(R.string.manual_title_china);

        // The China title is used when the configuration locale is Locale.CHINA, when the default
        // locale equals it, or when AppPrefs.inChina is set.
        if (context.getResources().getConfiguration().locale == Locale.CHINA || Locale.getDefault().equals(Locale.CHINA) || AppPrefs.inChina) {
            manualTitle = manualTitle2;
        }

        // isBusy is set before openIn, and afterwards the container is made visible and raised
        // above the list.
        this.manualPanel.isBusy = true;
        this.manualPanel.openIn(this.manualContainer, url, manualTitle, force);
        this.manualContainer.setVisibility(View.VISIBLE);
        this.manualContainer.bringToFront();
    }

    /**
     * Receives every user action from the list. Positions are row indexes into
     * dataSource.deviceInfoList, while onItemUpdated takes the stored-page index from
     * Home.getUsbDeviceId.
     */
    public interface DevManagerListener {

        public void onItemSelected(int idx);
        public void onItemUpdated(int ohaIndex, String title, String ver);
        public void onRefresh();
        public void onSettingsClick();
        public void onHomeClick();
        public void onDeleteItem(int position);
        public void onUpdateItem(int position);
        public void onItemHide(int position);
        /**
         * In edit mode its return value becomes the result of the main icon's long click.
         */
        public boolean onSettingsLongClick();
        public void onItemIconClick(int position);
        public void onItemMove(int position);
        public void onItemCopy(int position);
        public void onItemFavorite(int position);
        public void onAddClick();
    }


    /**
     * Binds dataSource.deviceInfoList to rows. It reads the outer dataSource on each call, so
     * after refreshList replaces that field, the next notify shows the new list.
     */
    class DeviceListAdapter extends BaseAdapter {


        private LayoutInflater inflater = null;
        HashMap cache = new HashMap();

        public DeviceListAdapter(Context context) {
            // Reuses the outer class's inflater.
            this.inflater = DevManagerListView.this.inflater;
        }

        public int getCount() {

            return dataSource.deviceInfoList.size();
        }

        /**
         * Returns null past the end instead of throwing; getView then returns the row without
         * binding it.
         */
        public Object getItem(int position) {

            if (position < dataSource.deviceInfoList.size()) {
                return dataSource.deviceInfoList.get(position);
            } else {
                return null;
            }

        }

        /**
         * The row position doubles as its id.
         */
        public long getItemId(int position) {
            return position;
        }

        /**
         * Holds a row's child views in its tag, so recycled rows skip the findViewById lookups.
         */
        class ItemViewHolder {
            TextView titleView;
            TextView subtitleView;
            TextView valueView;
            ImageView thumbView;
            ImageView favoriteView;
            ImageView statusView;
            TextView badgeView;
            ImageView infoView;

            RelativeLayout rowLayout = null;

        }

        /**
         * Each bind sets the texts, icons and visibilities and installs new click listeners that
         * carry pos, because a recycled row may earlier have shown another position.
         */
        @Override
        public synchronized View getView(int pos, View cV, ViewGroup parent) {

            try{
                Log.i("MainList", "MainList getView start");

                ItemViewHolder v;
                DataMainList.PageInfo item = (DataMainList.PageInfo)getItem(pos);

                // A row is inflated, without a parent, only when no recycled view is offered.
                if(cV == null) {
                    v =	new ItemViewHolder();
                    cV = inflater.inflate(R.layout.list_row, null);
                    v.rowLayout         =    (RelativeLayout)    cV.findViewById(R.id.rowLayout);
                    v.titleView			=	(TextView)	cV.findViewById(R.id.lbTitle);
                    v.subtitleView      =   (TextView)   cV.findViewById(R.id.lbSubtitle);
                    v.valueView         =   (TextView)  cV.findViewById(R.id.lbValue);
                    v.thumbView			=	(ImageView)	cV.findViewById(R.id.ibThumb);
                    v.favoriteView		=	(ImageView)	cV.findViewById(R.id.ibFavorite);
                    v.statusView 		= 	(ImageView)	cV.findViewById(R.id.ibStatus);
                    v.badgeView         =   (TextView)     cV.findViewById(R.id.tvBadge);
                    v.infoView          =   (ImageView)     cV.findViewById(R.id.ivInfo);

                    cV.setTag(v);
                }
                else {
                    v = (ItemViewHolder) cV.getTag();
                }

                if(item == null){
                    return cV;
                }

                String softwareUrl		    = item.softwareUrl;
                String modelName			= item.modelName;
                String configUrl			= item.configUrl;

                // The subtitle field stays hidden; the subtitle text goes into valueView.
                v.subtitleView.setVisibility(View.GONE);

                if(context != null) {

                    int ohaIndex = -1;

                    // With useStoredIndex the row's own ohaPageId is used; otherwise the index is
                    // looked up from the model name, software URL and config URL.
                    if (AppConfig.useStoredIndex) {
                        ohaIndex = item.ohaPageId;
                    } else {
                        ohaIndex = ((Home) context).getUsbDeviceId(modelName, softwareUrl, configUrl);
                    }

                    String ohaTitle = AppPrefs.getPageTitle(modelName, ohaIndex);
                    String ohaSubTitle = AppPrefs.getPageSubtitle(modelName, ohaIndex);

                    if (AppConfig.logEnabled)
                        Log.i(getLogTag(), "DevManagerListView.strTitle  :(" + ohaIndex + ")(" + pos + ")" + ohaTitle + "," + item.title);
                    if (AppConfig.logEnabled)
                        Log.i(getLogTag(), "DevManagerListView.strSubTitle :(" + ohaIndex + ")(" + pos + ")" + ohaSubTitle + "," + item.subtitle);

                    // Stored text wins unless the index is -1 or AppPrefs returned the literal
                    // string 'null': for index 3 with a stored title 'Pump A' that title is shown,
                    // while with 'null' the row falls back to item.title. The title and the
                    // subtitle fall back independently.
                    if (ohaIndex == -1 || ohaTitle.equals("null")) {
                        ohaTitle = item.title;
                    }

                    if (ohaIndex == -1 || ohaSubTitle.equals("null")) {
                        ohaSubTitle = item.subtitle;
                    }

                    v.titleView.setText(ohaTitle);
                    v.valueView.setText(ohaSubTitle);

                    if (AppConfig.logEnabled)
                        Log.i(getLogTag(), "DevManagerListView.getview 1 :(" + pos + ")" + softwareUrl + "," + configUrl + "," + modelName);
                    if (AppConfig.logEnabled)
                        Log.i(getLogTag(), "DevManagerListView.getview 2 :(" + pos + ")" + ((Home) context).homeManager.lastConfig + "," + configUrl + "," + modelName);

                    // With stored indexes, a row is highlighted only when currentOhaId is 0 or
                    // more and equals its index, so a currentOhaId of -1 leaves every row plain.
                    if (AppConfig.useStoredIndex) {

                        int curOhaIndex = ((Home) context).homeManager.currentOhaId;

                        if (curOhaIndex >= 0) {
                            if (curOhaIndex == ohaIndex) {
                                cV.setBackgroundResource(R.drawable.current_drawable);
                            } else {
                                cV.setBackgroundResource(R.drawable.list_drawable);
                            }
                        } else {
                            cV.setBackgroundResource(R.drawable.list_drawable);
                        }
                    }
                    else {

                        // Otherwise DataMainList.matchesPageOrFallback compares the row with
                        // homeManager's last config, last name and URL prefix.
                        if (DataMainList.matchesPageOrFallback(softwareUrl, configUrl, modelName, ((Home) context).homeManager.lastConfig, ((Home) context).homeManager.lastName, ((Home) context).homeManager.urlPrefix)) {
                            cV.setBackgroundResource(R.drawable.current_drawable);
                        } else {
                            cV.setBackgroundResource(R.drawable.list_drawable);
                        }
                    }

                }
                else {

                    // Without a context, the row's own title and subtitle are shown and no
                    // background is set.
                    v.titleView.setText(item.title);
                    v.valueView.setText(item.subtitle);
                }




                v.thumbView.setImageDrawable(item.icon);

                // An active row on the same URL gets favorite_select, an active row on another URL
                // gets favorite2, and an inactive row hides the icon.
                if (item.isActive) {
                    if (item.isSameUrl) {
                        v.favoriteView.setImageResource(R.drawable.favorite_select);
                    } else {
                        v.favoriteView.setImageResource(R.drawable.favorite2);
                    }
                } else {

                    v.favoriteView.setVisibility(View.INVISIBLE);
                }

                // A tabIndex of 0 or more shows the run icon, and a negative one shows it
                // disabled; RunClickListener ignores taps on rows with a negative tabIndex.
                if (item.tabIndex >= 0) {
                    v.statusView.setImageResource(R.drawable.listbutton_run_normal);
                } else {
                    v.statusView.setImageResource(R.drawable.listbutton_run_disable);
                }

                // update badge
                if (AppConfig.showUpdateBadge && item.needsUpdate) {
                    v.badgeView.setVisibility(View.VISIBLE);
                } else {
                    v.badgeView.setVisibility(View.INVISIBLE);
                }

                // Reset to visible first, because a recycled row may still carry an earlier hidden
                // state.
                v.infoView.setVisibility(View.VISIBLE);
                // hide info icon
                if (AppConfig.hideInfoButton) {
                    v.infoView.setVisibility(View.INVISIBLE);
                }

                // Row 0 keeps the info icon whatever its state. Other rows need state 2: row 3
                // with state 1 hides it, while row 3 with state 2 keeps it unless hideInfoButton
                // is set.
                if(item.state.byteValue() != 2 && pos > 0) {
                    v.infoView.setVisibility(View.INVISIBLE);
                }


                // New listeners are created on every bind so they carry this row's position.
                if (v.rowLayout != null) v.rowLayout.setOnClickListener(new RunClickListener(pos));

                if (v.statusView != null) {
                    v.statusView.setOnClickListener(new IconClickListener(pos));
                }

                if (v.favoriteView != null) v.favoriteView.setOnClickListener(new FavoriteClickListener(pos));

                if (v.badgeView != null) v.badgeView.setOnClickListener(new UpdateClickListener(pos));


                v.favoriteView.setVisibility(View.INVISIBLE);



                v.infoView.setOnClickListener(new InfoClickListener(pos));

                // A long press on the row opens the item menu for this position.
                v.rowLayout.setOnLongClickListener(new ItemLongClickListener(pos));

            }catch(Exception e){
                // A failure while binding is logged and the partly bound row is still returned, so
                // one bad item does not stop the list from drawing.
                e.printStackTrace();
                Log.e("MainList", "MainList" + " Exception:" + e.toString());
            }

            return cV;
        }


        /**
         * Clears visibleItems after every data change notification, including those from
         * refreshList and editItem.
         */
        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            visibleItems.clear();
        }
    }

    /**
     * Shows the page version of the clicked row in a dialog with a single OK button.
     */
    class InfoClickListener implements View.OnClickListener {

        private int position;

        InfoClickListener(int i) {

            position = i;
        }

        public void onClick(View v) {

            if(AppConfig.logEnabled) Log.d("test", "ItemInfo_Click" + String.format("%d", position));

            String version = context.getResources().getString(R.string.label_version) + "=";

            version = version + dataSource.deviceInfoList.get(position).pageVersion;


            AlertDialog.Builder  d = new AlertDialog.Builder (context);
            // title
            d.setTitle(context.getText(R.string.dialog_menu));

            // msg
            d.setMessage(version);


            // The OK listener does nothing; the dialog closes on any button click.
            android.content.DialogInterface.OnClickListener l = new android.content.DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {

                }
            };

            // buttons
            d.setPositiveButton(context.getText(R.string.button_ok), l);

            // show
            d.show();


        }
    }

    /**
     * Forwards a tap on the update badge to onUpdateItem.
     */
    class UpdateClickListener implements View.OnClickListener {

        private int position;

        UpdateClickListener(int i) {

            position = i;
        }

        public void onClick(View v) {

            if(AppConfig.logEnabled) Log.d("test", "ItemUpdate_Click" + String.format("%d", position));

            listener.onUpdateItem(position);
        }
    }

    /**
     * Marks pages that share the tapped row's URL, redraws the list and then informs the listener.
     */
    class FavoriteClickListener implements View.OnClickListener {

        private int position;

        FavoriteClickListener(int i) {

            position = i;
        }

        public void onClick(View v) {



            if(AppConfig.logEnabled) Log.d("test", "ItemFavorite_Click" + String.format("%d", position));

            // refreshList posts its work, so the listener call below runs before the list is
            // redrawn.
            dataSource.updateSameUrlPages(position);
            refreshList();

            listener.onItemFavorite(position);
        }
    }


    /**
     * Opens the item menu for the row's position on a long press.
     */
    class ItemLongClickListener implements View.OnLongClickListener {

        private int position;

        ItemLongClickListener(int i) {

            position = i;
        }

        @Override
        public boolean onLongClick(View v) {

            showItemMenu(position);
            // Returning true consumes the press, so the row's click listener does not fire when
            // the finger lifts.
            return true;
        }
    }



    /**
     * Forwards taps on the status icon to onItemIconClick without checking tabIndex.
     */
    class IconClickListener implements View.OnClickListener {

        private int position;

        IconClickListener(int i) {

            position = i;
        }

        public void onClick(View v) {

            listener.onItemIconClick(position);
        }
    }


    /**
     * Selects a row unless its tabIndex marks it as not running.
     */
    class RunClickListener implements View.OnClickListener {

        private int position;

        RunClickListener(int i) {

            position = i;
        }

        public void onClick(View v) {

            if(AppConfig.logEnabled) Log.d("test", "onClick+ ibRun" + String.format("%d", position));

            int len = dataSource.deviceInfoList.size();
            // Only in-range rows are checked: tabIndex -1 returns early, while tabIndex 0 goes on
            // to onItemSelected.
            if (len > position && dataSource.deviceInfoList.get(position).tabIndex < 0) {
                return;
            }

            listener.onItemSelected(position);

        }
    }





}
