/*
 * Shows a list of result strings in an inflated layout that is attached to a parent view on show
 * and removed on hide. ResultAdapter reads the shared results field by position. Per-row click
 * listeners report the string at their position to the SearchPreviewListener, flagging whether the
 * row or its icon was tapped. Calling show while the list is already shown only swaps the data
 * through updateResults, which refreshes the adapter on the main thread via handler.
 */
package app.icon;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.util.AppLog;
import com.syvimex.home.AppConfig;

import java.util.ArrayList;

public class SearchPreviewList {
	public interface SearchPreviewListener {

		public void onDismiss();

		public void onItemSelected(String address, boolean goToWeb);

	}

	Context context;

	private ViewGroup parentView;
	private LayoutInflater inflater;
	private View rootView;
	String tag = "_view_search_preview_list_";
	/**
	 * A raw list whose elements must be Strings, since getView and the click listener cast them.
	 */
	ArrayList results = new ArrayList();
	ResultAdapter adapter = null;
	int resultCount = 0;
	public boolean isShowing = false;
	/**
	 * Bound to the main looper so that updateResults can refresh the list from any thread.
	 */
	public Handler handler = null;
	/**
	 * Rows at or after this position may show the icon; each show call sets it.
	 */
	int threshold = 0;

	private ListView listView;

	SearchPreviewListener listener;

	public SearchPreviewList(Context context) {
		this.context = context;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		rootView = inflater.inflate(R.layout.layout_search_preview_list, null);
		handler = new Handler(Looper.getMainLooper());

		init();
	}

	/**
	 * Creates a new adapter on every attach; the list-level item click listener does nothing,
	 * because clicks are handled by the per-row listeners set in getView.
	 */
	private void showList() {
		resultCount = this.results.size();
		listView.setVisibility(View.VISIBLE);

		listView.bringToFront();
		adapter = new ResultAdapter(context);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView arg0, View arg1, int arg2,
					long arg3) {
			}
		});

	}

	private void initAdapter() {

	}

	private void findViews() {
		listView = (ListView) rootView
				.findViewById(R.id.view_search_result_preview);
	}

	/**
	 * Returns true whether or not anything was hidden.
	 */
	public boolean dismiss() {
		if (isShowing)
			hide();
		return true;
	}

	public void show(ViewGroup parent, ArrayList results, int threshold) {
		// Stored on every call, and hide removes rootView from whichever parent was stored last.
		this.parentView = parent;
		AppLog.logInfo("view_search_preview_list.ShowView start mbIsShow="
				+ isShowing);
		this.threshold = threshold;
		if (isShowing) {
			AppLog.logInfo("view_search_preview_list.ShowView cp0");
			updateResults(results);

		} else {
			isShowing = true;
			parent.addView(rootView);
			// This empties the list object passed to the previous show, which the caller may still
			// hold, unless it is the list passed now.
			if (this.results != null && this.results != results)
				this.results.clear();
			this.results = results;
			this.showList();
			isShowing = true;

		}
		AppLog.logInfo("ShowView done mbIsShow=" + isShowing);
	}

	/**
	 * Before show has created the adapter, or on the main thread, the field is replaced
	 * immediately. From another thread it is replaced on the main thread together with the refresh.
	 */
	public void updateResults(final ArrayList arlResult) {
		if (adapter == null || Looper.myLooper() == Looper.getMainLooper())
			this.results = arlResult;

		// The refresh, including resultCount and visibility, always runs as a posted message, even
		// when called on the main thread.
		if (adapter != null) {
			handler.post(new Runnable() {
				public void run() {
					results = arlResult;
					resultCount = results.size();
					listView.setVisibility(View.VISIBLE);
					listView.bringToFront();
					adapter.notifyDataSetChanged();
				}
			});

		}

	}

	/**
	 * A listener must be set before a shown list is hidden, and onDismiss runs after the view is
	 * removed.
	 */
	public void hide() {
		if (isShowing) {
			parentView.removeView(rootView);
			isShowing = false;
			listener.onDismiss();

		}

	}

	public void init() {
		this.findViews();
		this.initAdapter();
	}

	public void setListener(SearchPreviewListener listener) {
		this.listener = listener;
	}

	/**
	 * Caches a row's views in its tag so that recycled rows skip findViewById.
	 */
	static class ViewHolder {
		TextView title = null;
		ImageView icon = null;
		RelativeLayout row = null;
	}

	private class ResultAdapter extends BaseAdapter {

		private LayoutInflater inflater = null;

		public ResultAdapter(Context context) {
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {

			return results.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the boxed position, not the result string.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				if (AppConfig.logEnabled)
					Log.i(tag, String.format("getView...%d", position));
				view = inflater
						.inflate(R.layout.item_search_preview_result, null);
				holder.row = (RelativeLayout) view
						.findViewById(R.id.preview_result_row);
				holder.title = (TextView) view.findViewById(R.id.title);
				holder.icon = (ImageView) view.findViewById(R.id.icon);
				view.setTag(holder);
			} else
				holder = (ViewHolder) convertView.getTag();

			String strTitle = (String) results.get(position);

			AppLog.logInfo("getView...:" + strTitle + "position="
					+ position);
			holder.title.setText(strTitle);

			String strBaidu = context.getString(R.string.search_baidu_name);
			String strGoogle = context.getString(R.string.search_google_name);
			// For example, with threshold 2 a title containing neither search name shows the icon
			// at position 3 but not at position 1.
			if (strTitle.indexOf(strBaidu) < 0 && strTitle.indexOf(strGoogle) < 0
					&& threshold <=position) {

				holder.icon.setVisibility(View.VISIBLE);
			} else {
				AppLog.logInfo("getView...:strBaidu="
						+ strTitle.indexOf(strBaidu) + ";strGoogle="
						+ strTitle.indexOf(strGoogle));
				holder.icon.setVisibility(View.INVISIBLE);
			}
			// New listeners are created on every bind, so a recycled row reports its current
			// position; the row passes true as goToWeb and the icon passes false.
			holder.row.setOnClickListener(new ItemClickListener(position, true));
			holder.icon
					.setOnClickListener(new ItemClickListener(position, false));

			return view;
		}

	}

	class ItemClickListener implements View.OnClickListener {
		private int position;
		boolean fromRow;

		ItemClickListener(int position, boolean fromRow) {
			this.position = position;
			this.fromRow = fromRow;
		}

		@Override
		public void onClick(View view) {
			try {
				// The string is looked up at click time from whatever list results holds then, and
				// an out-of-range position is caught and printed.
				String address = (String) results.get(position);
				listener.onItemSelected(address, fromRow);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

}
