package com.syvimex.usermanual;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.icon.FavoriteStore;
import app.icon.PointDatabase;

import com.syvimex.OHA.WebCtrl.CommandHandler;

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
		// GAP(manual): UserManualPanel (now in the build) shows its lists here, opened from the
		// manual's web part (UserManualView, which waits for [home]).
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
		// GAP(manual): handed on to the manual page's OhaWebViewCtrl (its web part, UserManualView, waits for [home]).
	}

	/**
	 * Opens the page at url (a notice's "more" link) in the manual's browser.
	 */
	public void showExtraText(String url) {
		// GAP(manual): UserManualView.open(container, url, "") once UserManualView is in the build.
	}
}
