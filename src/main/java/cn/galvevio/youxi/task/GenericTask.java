/*
 * Adapts AsyncTask so subclasses supply only _doInBackground. One optional TaskListener receives
 * the pre-execute, progress, result and cancel stages on the main thread. The listener is read at
 * each stage, so it must be set before execute to see onPreExecute.
 */
package cn.galvevio.youxi.task;

import android.os.AsyncTask;

/**
 * 后台执行_doInBackground，各阶段在主线程通知TaskListener
 */
public abstract class GenericTask extends AsyncTask<TaskParams, Object, TaskResult> {
	private TaskListener mListener;

	protected abstract TaskResult _doInBackground(TaskParams... params);

	public void setListener(TaskListener listener) {
		mListener = listener;
	}

	public TaskListener getListener() {
		return mListener;
	}

	@Override
	protected void onPreExecute() {
		if (mListener != null) {
			mListener.onPreExecute(this);
		}
	}

	@Override
	protected TaskResult doInBackground(TaskParams... params) {
		return _doInBackground(params);
	}

	@Override
	protected void onProgressUpdate(Object... values) {
		if (mListener != null) {
			// Only the first progress value is forwarded; a call with no values passes null.
			mListener.onProgressUpdate(this, values.length > 0 ? values[0] : null);
		}
	}

	@Override
	protected void onPostExecute(TaskResult result) {
		if (mListener != null) {
			mListener.onPostExecute(this, result);
		}
	}

	@Override
	protected void onCancelled() {
		if (mListener != null) {
			mListener.onCancelled(this);
		}
	}
}
