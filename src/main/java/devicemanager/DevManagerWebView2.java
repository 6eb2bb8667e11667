package devicemanager;

/**
 * The device manager under the name Home's list listener (com.syvimex.home.HomeListListener) knows
 * it by: the manager itself is DevManagerWebView, and this holds only the callback Home gives it.
 * The page's commands reach Home through it as DevManagerWebView.PageActions names them:
 * jumpToPage is onSelect (-1 the home page, -2 the current page), updateTitle is onModifyTitle,
 * deletePage is onDelete, updateUrl is onShowPageInfo, updateMap is onUpdateMapList, infoBle is
 * onBluetoothScan, prevVersion and nextVersion (a page's undo and redo) are onPrev and onNext;
 * infoOtg is Home's own.
 */
public final class DevManagerWebView2 {

    private DevManagerWebView2() {
    }

    /** What Home does for the device list. Indexes are positions in DataMainList.deviceInfoList. */
    public interface ListCallback {
        void onSelect(int index);

        void onIdle(int index);

        void onLongPress(int index);

        void onModifyTitle(int ohaIndex, String title, String subtitle);

        void onDismiss();

        void onBackPressed();

        void onBluetoothScan();

        void onDelete(int index);

        void onToggle(int index);

        void onPrev(int index);

        void onShowPageInfo(int index);

        void onUpdateMapList(String mapData);

        boolean canSelect();

        void onCheckSelect(int index);

        void onNext(int index);
    }
}
