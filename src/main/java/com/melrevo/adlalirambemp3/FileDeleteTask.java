/*
 * AsyncTask that deletes files in doInBackground and hands the combined result to DeleteCallback
 * in onPostExecute.
 */
package com.melrevo.adlalirambemp3;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths off the main thread, then tells the callback on the main thread whether
 * all of them are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	public interface DeleteCallback
	{
		void onDeleted(boolean deleted);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		boolean deleted = true;
		for (String path : paths)
		{
			File file = new File(path);
			// A missing file counts as deleted; one failure makes the result false but the
			// remaining paths are still tried, and an empty list gives true.
			deleted &= file.delete() || !file.exists();
		}
		return deleted;
	}

	@Override
	protected void onPostExecute(Boolean deleted)
	{
		callback.onDeleted(deleted);
	}
}
