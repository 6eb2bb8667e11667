/*
 * Caches the latest value list per command name and reports stored values to a DataCallback.
 * putValue inserts or replaces a value by name and fires the callback at once. notifyListener
 * replays the whole cache in insertion order. Until setListener is called, the callback does
 * nothing.
 */
package app.bluetooth.control;

import app.bratalia.core.DataCallback;

import java.util.ArrayList;

/**
 * Push data
 */
public class PageState
{
	protected int pageIdx = -1;

	private DataCallback listener;

	private ArrayList commandNames = new ArrayList();
	/**
	 * Parallel to commandNames: index i holds the value for name i.
	 */
	private ArrayList commandValues = new ArrayList();

	public PageState()
	{
		listener = new DataCallback()
		{
			@Override
			public void onDataResult(int pageIdx, String cmd, ArrayList outputParams) throws Exception
			{ }
		};	}

	/* Replays every stored value to the listener */
	protected void notifyListener(int pageIdx) throws Exception
	{
		for (int i = 0; i < commandNames.size(); i++)
		{
			String cmd = (String) commandNames.get(i);
			ArrayList listValue = (ArrayList) commandValues.get(i);
			listener.onDataResult(pageIdx, cmd, listValue);
		}
	}

	/* Push(推送) */
	protected void putValue(int pageIdx, String cmd, ArrayList outputParams) throws Exception
	{
		// An idx equal to size means "not found". With names [a, b], putting b sets idx to 1 and
		// replaces that value; putting c leaves idx at 2 and appends.
		int idx = commandNames.size();
		for (int i = 0; i < commandNames.size(); i++)
		{
			String name = (String) commandNames.get(i);
			if (name.compareTo(cmd) == 0)
			{
				idx = i;
				break;
			}
		}
		if (idx == commandNames.size())
		{
			commandNames.add(cmd);
			commandValues.add(outputParams);
		} else
			commandValues.set(idx, outputParams);

		listener.onDataResult(pageIdx, cmd, outputParams);
	}

	public void setListener(DataCallback callback)
	{
		listener = callback;
	}

}
