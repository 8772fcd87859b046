/*
 * Wraps an AsyncSupplier in an Android AsyncTask: doInBackground calls the supplier, and
 * onPostExecute hands its result to the optional callback. Exceptions go to the optional handler.
 * A flag set during doInBackground tells onPostExecute to skip the callback. stop cancels a task
 * and accepts null.
 */
package com.zalrotia.sdk.async;

import android.os.AsyncTask;

public final class LvgAsyncTask<R> extends AsyncTask<Void, Void, R>
{
	private final AsyncSupplier<R> background;
	private final AsyncResultCallback<R> postExecute;
	private final AsyncExceptionHandler asyncExceptionHandler;

	/**
	 * Set only on the worker thread after the handler has run. onPostExecute reads it so that a
	 * failed run never reaches the success callback with the null it returned.
	 */
	private boolean isErrorWhileBackgroundOccurred;

	public LvgAsyncTask(AsyncSupplier<R> background)
	{
		this.background = background;
		this.postExecute = null;
		this.asyncExceptionHandler = null;
	}

	public LvgAsyncTask(AsyncSupplier<R> background, AsyncResultCallback<R> postExecute)
	{
		this.background = background;
		this.postExecute = postExecute;
		this.asyncExceptionHandler = null;
	}

	public LvgAsyncTask(AsyncSupplier<R> background, AsyncResultCallback<R> postExecute, AsyncExceptionHandler asyncExceptionHandler)
	{
		this.background = background;
		this.postExecute = postExecute;
		this.asyncExceptionHandler = asyncExceptionHandler;
	}

	@Override
	protected R doInBackground(Void... params)
	{
		try
		{
			return background.get();
		}
		catch (Exception e)
		{
			if (asyncExceptionHandler != null)
			{
				// A cancelled task's failure is not reported. AsyncTask then calls onCancelled
				// instead of onPostExecute, so the flag stays false.
				if(! isCancelled())
				{
					asyncExceptionHandler.onError(e);
					isErrorWhileBackgroundOccurred = true;
				}
			}
			else
			{
				// Without a handler the failure is rethrown unchecked, since doInBackground cannot
				// declare Exception.
				throw new RuntimeException(e);
			}

			// Reached only on the handler path; onPostExecute sees the flag and ignores this null.
			return null;
		}
	}

	@Override
	protected void onPostExecute(R result)
	{
		if (isErrorWhileBackgroundOccurred)
		{
			return;
		}

		if (postExecute != null)
		{
			postExecute.onResultReceived(result);
		}
	}

	public static void stop(LvgAsyncTask<?> asyncTask)
	{
		if ((asyncTask != null) && !asyncTask.isCancelled())
		{
			// Passing true lets the worker thread be interrupted if it is already running.
			asyncTask.cancel(true);
		}
	}
}
