package com.renverix.india.romantic.songs;

import android.os.AsyncTask;

import java.io.File;

/** Deletes one file off the main thread and tells the listener, on the main thread, whether it could. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface DeleteListener {
		void onDeleteFinished(boolean success);
	}

	private final DeleteListener listener;

	public FileDeleteTask(DeleteListener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean success) {
		listener.onDeleteFinished(success);
	}
}
