/*
 * Supplies past searched phone numbers as suggestions and lets callers add or remove them. The
 * constructor builds a cursor adapter with no cursor and attaches a filter provider, so each
 * filter constraint becomes a SearchHistoryDao lookup whose cursor the adapter then shows. Each
 * row shows the number and tags the row's clear view with it, so the caller's click listener can
 * tell which entry to pass to deleteFromHistory.
 */
package com.norlenia.ui.search;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FilterQueryProvider;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norlenia.R;
import com.norlenia.storage.SearchHistoryDao;

public class SearchHistoryProvider {

	private Context                 mContext             = null;
	private SearchHistoryDao 		mSearchHistoryDao    = null;
	private HistoryCursorAdapter	mAdapter             = null;
	private int[]                   to                   = { R.id.search_history_text };
	/**
	 * Column name paired by position with the view id in to; bindView below reads the same column
	 * by name.
	 */
	private String[]                from                 = { "search_phone_number" };
	/**
	 * Shared by every row's clear view; it is attached once per row view, when that view's holder
	 * is first built.
	 */
	private View.OnClickListener    mOnClickListener     = null;



	public SearchHistoryProvider(Context context,View.OnClickListener mOnClickListener)
	{
		mContext         = context;
		this.mOnClickListener = mOnClickListener;

		mSearchHistoryDao = new SearchHistoryDao();
		// Starts with a null cursor, so the list stays empty until the first filter result
		// arrives.
		mAdapter = new HistoryCursorAdapter(mContext,R.layout.search_history_list,null,from,to,CursorAdapter.FLAG_AUTO_REQUERY);
		mAdapter.setFilterQueryProvider(new FilterQueryProvider() {
			
			// CursorAdapter's filter calls this off the main thread and then swaps in the returned
			// cursor. A null constraint skips the lookup and returns null, which empties the list.
			// Either way the constraint text, or null, is kept as the adapter's query.
			@Override
			public Cursor runQuery(CharSequence constraint) {
                Cursor cursor = null;
                String query = null;
                if (constraint != null) {
                    query = constraint.toString();
                    cursor = mSearchHistoryDao.getMatchingSearchHistory(query);
                }
                mAdapter.setQuery(query);
				return cursor;
			}
		});
	}

	/**
	 * Keeps the last filter text and binds rows by hand through a cached holder, in place of the
	 * superclass's from/to binding.
	 */
	public class HistoryCursorAdapter extends SimpleCursorAdapter {

		/**
		 * Last constraint passed to the filter; null when the filter ran with none.
		 */
		private String query;
		private int                                mLayout              = 0;
		public HistoryCursorAdapter(Context context,int layout, Cursor c,String[] from,
				int[] to, int flags) {
			super(context,  layout, c, from, to, flags);
			mLayout = layout;
		}

		public String getQuery() {
			return query;
		}

		public void setQuery(String query) {
			this.query = query;
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			final LayoutInflater inflater = LayoutInflater.from(context);
			return inflater.inflate(mLayout, parent, false);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {

			// Recycled row views already carry a holder, so the lookups and the listener hookup
			// run only once per inflated view.
			ViewHolder       holder = (ViewHolder) view.getTag();
			if(holder == null)
			{
				holder                     = new ViewHolder();
				holder.mPhoneNumberView    = (TextView) view.findViewById(R.id.search_history_text);
				holder.mClearHitoryView    = (LinearLayout)view.findViewById(R.id.clear_search_history);
				holder.mClearHitoryView.setOnClickListener(mOnClickListener);
				view.setTag(holder);
			}

			// getColumnIndex gives -1 when the cursor lacks this column, and getString then fails,
			// so the DAO query must return it.
			String phoneNumber = cursor.getString(cursor.getColumnIndex("search_phone_number"));
			holder.mPhoneNumberView.setText(phoneNumber);
			// The shared click listener reads this tag to learn which number the tapped clear view
			// belongs to.
			holder.mClearHitoryView.setTag(phoneNumber);
		}

		class ViewHolder
		{
			TextView        mPhoneNumberView     = null;
			LinearLayout    mClearHitoryView     = null;         
		}
	}

	public SimpleCursorAdapter getAdapter()
	{
		return mAdapter;
	}

	public void saveToHistory(String phoneNumber)
	{  
		mSearchHistoryDao.insert(phoneNumber);
	}

	public void deleteFromHistory(String phoneNumber)
	{
		mSearchHistoryDao.delete(phoneNumber);
	}


}
