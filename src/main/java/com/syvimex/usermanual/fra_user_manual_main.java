package com.syvimex.usermanual;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.icon.FavoriteStore;
import app.icon.PointDatabase;

import com.syvimex.OHA.WebCtrl.CommandHandler;
import com.syvimex.OHA.WebCtrl.FragmentOhaWebCtrl;
import com.syvimex.OHA.WebCtrl.OhaWebViewCtrl;
import com.syvimex.home.Home;

import java.util.HashSet;
import java.util.Set;

/**
 * The user-manual page of Home's pager. UserManualPanel is its database part (the acupoint lists
 * and a point's details), UserManualView its web part (the manual's browser). While it exists it
 * keeps the acupoint database (behaviorDb) and the user's store (searchDb: favourites and search
 * history) open for the search suggestions.
 */
public class fra_user_manual_main extends Fragment {
	/**
	 * Read by ohaScrollWebView: while set, its touch handling passes a drag that reaches the top of
	 * the page on to the parent.
	 */
	public static boolean fullHeightWebView = true;

	public PointDatabase behaviorDb;
	public FavoriteStore searchDb;
	ViewGroup container;
	CommandHandler jsInterface;
	/**
	 * The web part (the manual's browser), its page's controller while it is open, and the
	 * database part (the acupoint lists) that the web page opens with oha://userManual_mode[_key].
	 */
	UserManualView manualView;
	OhaWebViewCtrl webViewCtrl;
	UserManualPanel manualPanel;
	/**
	 * The cures the manual can show: those whose unit has a position with a picture.
	 */
	private Set<String> validItems = new HashSet<String>();

	public interface SearchTarget {
		void onQuerySubmit(String query);
	}

	/**
	 * A search submitted in the manual's or the browser's search view is kept in the history the
	 * suggestions read.
	 */
	public SearchTarget searchTarget = new SearchTarget() {
		public void onQuerySubmit(String query) {
			searchDb.addSearchText(query);
		}
	};

	/**
	 * A command and its arguments for the manual's web page.
	 */
	public abstract class UrlTask implements Runnable {
		protected String command;
		protected String[] args;

		public UrlTask(String command, String[] args) {
			this.command = command;
			this.args = args;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		behaviorDb = new PointDatabase(getActivity()).open();
		searchDb = new FavoriteStore(getActivity()).open();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		container = new FrameLayout(getActivity());
		manualPanel = new UserManualPanel(getActivity());
		// the lists close over the browser, which shows without the action bar
		manualPanel.setListener(new UserManualPanel.OnCloseListener() {
			public void onClose() {
				if (manualView.isShown)
					getActivity().getActionBar().hide();
			}
		});
		manualView = new UserManualView(getActivity());
		manualView.setWebListener(webCallback);
		manualView.setCloseListener(new UserManualView.CloseListener() {
			public void onClose() {
				webViewCtrl = null;
			}
		});
		if (jsInterface != null)
			manualView.setJsCallback(jsInterface);
		return container;
	}

	@Override
	public void onDestroy() {
		behaviorDb.close();
		searchDb.close();
		super.onDestroy();
	}

	/**
	 * Fills the cache of cures the manual can show. The acupoint data does not change while the app
	 * runs, so the first fill stands.
	 */
	public void refreshCache() {
		if (!validItems.isEmpty())
			return;
		Cursor cures = behaviorDb.queryCureSick();
		while (cures.moveToNext()) {
			String name = cures.getString(0);
			Cursor unit = behaviorDb.findCureSick(name);
			if (unit.moveToFirst()) {
				Cursor positions = behaviorDb.getUnitPositions(unit.getString(0));
				while (positions.moveToNext()) {
					if (behaviorDb.hasPicture(positions.getString(0))) {
						validItems.add(name);
						break;
					}
				}
				positions.close();
			}
			unit.close();
		}
		cures.close();
	}

	/**
	 * True for a cure the manual can show; refreshCache must have run.
	 */
	public boolean isItemValid(String name) {
		return validItems.contains(name);
	}

	/**
	 * The handler for the commands the manual's page sends to the app.
	 */
	public void setJsInterface2(CommandHandler handler) {
		jsInterface = handler;
		if (manualView != null)
			manualView.setJsCallback(handler);
	}

	/**
	 * Opens the page at url (a notice's "more" link) in the manual's browser.
	 */
	public void showExtraText(String url) {
		manualView.open(container, url, "");
		webViewCtrl = manualView.bgWebCtrl;
	}

	/**
	 * The phone's back key on the manual: the lists (over the browser) take it first, then the
	 * browser; false when neither is open.
	 */
	public boolean handleBack() {
		if (manualPanel != null && manualPanel.attached) {
			manualPanel.handleBack();
		} else if (manualView != null && manualView.isShown) {
			manualView.onBackPressed();
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Opens the acupoint lists in the given mode (UserManualPanel's modes; 1, the cure categories,
	 * when the command has none) for the given key.
	 */
	String openPanel(String cmd) {
		String[] parts = cmd.split("_");
		final int mode = parts.length > 1 ? Integer.parseInt(parts[1]) : 1;
		final String key = parts.length > 2 ? parts[2] : "";
		// the page's script runs on the WebView's own thread: the lists open on the main thread
		((Home) getActivity()).mainHandler.post(new Runnable() {
			public void run() {
				if (!manualPanel.attached)
					manualPanel.show2(container, mode, key);
			}
		});
		return null;
	}

	/**
	 * What the manual's browser asks of the app: the manual's own command opens the lists, the
	 * others go to the device layer as they do for the device pages.
	 */
	final FragmentOhaWebCtrl.WebCallback webCallback = new FragmentOhaWebCtrl.WebCallback() {
		public String computeCode(int devId, byte head, byte cmd, int regAddress) throws Exception {
			return ((Home) getActivity()).homeManager.ohaCmdRead(devId, head, cmd, regAddress);
		}

		public String queryValue(int index, int pageId, String cmd) {
			if (cmd.startsWith("oha://userManual"))
				return openPanel(cmd);
			return ((Home) getActivity()).homeManager.runBrataliaUrlCmd(-1, pageId, cmd);
		}

		public void onCapture(int index, Bitmap bitmap) {
		}

		public void onProgress(int value) {
		}

		public void onMessage(int index, String message) {
		}

		public void onNavigate(String tag, String msg, boolean isInfo) {
		}

		public void onSizeChanged(int width, int height) {
		}

		public void onUrlChanged(String url) {
		}

		public void onEvent(int index, String category, String data) {
		}

		public void onBinaryOut(int devId, byte[] data) {
			try {
				((Home) getActivity()).homeManager.ohaCmdWrite(devId, data);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public void onWebFinish(String url) {
		}

		public void onPageReady() {
		}
	};
}
