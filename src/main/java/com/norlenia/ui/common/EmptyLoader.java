package com.norlenia.ui.common;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

/**
 * A loader that never loads or delivers anything. While it is registered the loader manager
 * counts a loader as running; the owner destroys it once its real data has arrived.
 */
public class EmptyLoader extends Loader<Object> {

	public EmptyLoader(Context context) {
		super(context);
	}

	/**
	 * Callbacks that create an EmptyLoader and ignore its (never delivered) results.
	 */
	public static class Callback implements LoaderManager.LoaderCallbacks<Object> {

		private final Context mContext;

		public Callback(Context context) {
			mContext = context.getApplicationContext();
		}

		@Override
		public Loader<Object> onCreateLoader(int id, Bundle args) {
			return new EmptyLoader(mContext);
		}

		@Override
		public void onLoadFinished(Loader<Object> loader, Object data) {
		}

		@Override
		public void onLoaderReset(Loader<Object> loader) {
		}
	}
}
