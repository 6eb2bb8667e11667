/*
 * Dispatches parameter updates by command name to a status listener and caches values per page
 * index. Commands are registered beforehand as set or get commands. setParam2 forwards those
 * commands straight to the listener along with a changed flag. It stores any other command in a
 * PageState whose own callback logs it and forwards it to the same listener. That callback reads
 * the listener field each time it fires, so calling setListener also redirects pages created
 * earlier.
 */
package app.bluetooth.control;

import android.util.Log;

import app.bratalia.core.AppConstants;
import app.bratalia.core.DataCallback;
import app.bratalia.core.DataStatusCallback;
import app.datalog.Logger;

import java.util.ArrayList;

abstract class DeviceApiBase
{
	private ArrayList setCommands = new ArrayList();

	private ArrayList getCommands = new ArrayList();

	private ArrayList pages = new ArrayList();

	/**
	 * The default listener ignores every event, so setParam2 can run before setListener is called.
	 */
	protected DataStatusCallback listener = new DataStatusCallback()
	{
		@Override
		public void onFlagChanged(int pageIdx, boolean isChanged)
		{}

		@Override
		public void onDataResult(int pageIdx, String cmd,
								 ArrayList outputParams)
		{}

	};

	/**
	 * Linear search by page index; returns the first match, or null when no page has that index.
	 */
	private PageState findPage(int pageIdx)
	{
		if (pages.size() == 0)
			return null;

		for (int i = 0; i < pages.size(); i++)
		{
			PageState ps = (PageState) pages.get(i);
			if (ps.pageIdx == pageIdx)
				return ps;
		}
		return null;
	}

	protected void setParam2(final int id, final int pageIdx, String cmd, ArrayList value) throws Exception
	{
		PageState currentPage = findPage(pageIdx);
		// An index of -1 means no page is created. An unregistered command is then dropped, while
		// set and get commands are still forwarded.
		if (currentPage == null && pageIdx != -1)
		{
			currentPage = new PageState();
			currentPage.pageIdx = pageIdx;
			currentPage.setListener(new DataCallback()
			{
				public void onDataResult(int pageIDX,String cmd,
										 ArrayList outputParams)
						throws Exception
				{
					Logger
							.info("ohaDeviceIntf.writeCmd cp0 :"
									+ cmd);
					if (AppConstants.isDebugLogging)
					{
						if (outputParams != null)
						{
							for (int i = 0; i < outputParams.size(); i++)
							{
								Logger
										.info("ohaDeviceIntf.writeCmd cp0. "
												+ i
												+ ":="
												+ (String) outputParams
												.get(i));
							}
						}
					}

					listener.onDataResult(pageIDX, cmd, outputParams);
				}
			});
			pages.add(currentPage);
		}

		// Membership uses equals on the registered strings. A command registered as both set and
		// get takes the set branch.
		if (setCommands.contains(cmd))
		{
			// An empty, non-null value list on a set command replays every cached value of this
			// page through the page callback, passing id in place of the page index.
			if (currentPage != null && value != null
					&& value.size() == 0)
			{
				Logger
						.info("ohaDeviceIntf.writeCmd cp4 :outputParams:"
								+ cmd);
				currentPage.notifyListener(id);
			}

			Logger
					.info("ohaDeviceIntf.writeCmd cp1 :" + cmd);
			listener.onDataResult(id, cmd, value);
			// The set and get branches differ only in this flag: true after a set command, false
			// after a get command.
			listener.onFlagChanged(pageIdx, true);
		} else if (getCommands.contains(cmd))
		{
			Logger.info("ohaDeviceIntf.writeCmd cp2 :"
					+ cmd);
			listener.onDataResult(id, cmd, value);
			listener.onFlagChanged(pageIdx, false);
		} else
		{
			Log.i(AppConstants.authorName,
					"OhaDeviceApi setParam(), pageIdx=" + pageIdx
							+ ", cmd=" + cmd);
			// putValue replaces any earlier value for the same command and fires the page
			// callback, which forwards to listener.
			if (currentPage != null)
				currentPage.putValue(id, cmd, value);
		}
	}

	protected void setListener(DataStatusCallback callback)
	{
		listener = callback;
	}

	protected void addSetCommand(String cmd)
	{
		setCommands.add(cmd);
	}

	protected void removePage(int pageIdx)
	{
		// setParam2 adds a page only when none has that index, so at most one entry matches here.
		for (int i = 0; i < pages.size(); i++)
		{
			PageState ps = (PageState) pages.get(i);
			if (ps.pageIdx == pageIdx)
			{
				pages.remove(i);
			}
		}
	}

	protected void addGetCommand(String command)
	{
		getCommands.add(command);
	}
}
