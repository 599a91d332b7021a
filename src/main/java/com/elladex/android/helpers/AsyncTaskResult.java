package com.elladex.android.helpers;

/**
 * What an AsyncTask hands to onPostExecute: either a result, or the error that stopped it
 * (optionally with the id of the string resource to show for it).
 */
public class AsyncTaskResult<T> {
	private T result;
	private Exception error;
	private int exceptionMessageResourceId;

	public AsyncTaskResult(T result) {
		this.result = result;
	}

	public AsyncTaskResult(Exception error) {
		this.error = error;
	}

	public AsyncTaskResult(Exception error, int exceptionMessageResourceId) {
		this.error = error;
		this.exceptionMessageResourceId = exceptionMessageResourceId;
	}

	public T getResult() {
		return result;
	}

	public Exception getError() {
		return error;
	}

	/**
	 * 0 when no resource id was given.
	 */
	public int getExceptionMessageResourceId() {
		return exceptionMessageResourceId;
	}
}
