package com.norlenia.ui.calllog;

import android.database.ContentObserver;
import android.database.Cursor;
import android.database.MergeCursor;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.telephony.PhoneNumberUtils;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;

import com.norlenia.model.ClearCallLogModel;
import com.norlenia.storage.calllog.CallLogQuery;
import com.norlenia.ui.detail.DetailController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Recycler adapter over a call log cursor (newest first) that shows consecutive calls of one
 * number as one row: calls A, A, B, A give three rows, counting 2, 1 and 1. Row n starts at cursor
 * row mGroupStarts.get(n); from position 11 on, the ad slots before a position are skipped to find its
 * row. Positions past the last row belong to the subclass (the load-more footer). It also keeps the rows marked for deletion, by position.
 */
public abstract class GroupingListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private Cursor mCursor;
	private int mCallFilterType = CallLogQuery.CALL_TYPE_ALL;

	private final SparseIntArray mGroupStarts = new SparseIntArray();
	private final SparseIntArray mGroupSizes = new SparseIntArray();
	private int mGroupCount = 0;

	/**
	 * Positions of the rows marked for deletion. A position stands for every call of its row.
	 */
	protected final Set<Integer> mSelectedCallLogPositionSet = new HashSet<Integer>();
	private final SparseBooleanArray mAnimationDoneForDelete = new SparseBooleanArray();

	/**
	 * Watches the cursor while registered (the default). Delete mode unregisters it, so the
	 * marked positions keep pointing at the same calls.
	 */
	private boolean isCallDataObserverRegistered = true;
	private final ContentObserver mCallDataObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
		@Override
		public boolean deliverSelfNotifications() {
			return true;
		}

		@Override
		public void onChange(boolean selfChange) {
			onContentChanged();
		}
	};

	/**
	 * The call log under the cursor changed; the subclass reloads it.
	 */
	protected abstract void onContentChanged();

	/**
	 * Runs after every cursor change, to show or hide the empty view.
	 */
	protected abstract void updateEmptyView();

	/**
	 * Binds one position. For a call row the cursor stands on the row's newest call and count is
	 * the number of calls in it; for positions past the last row count is 0 and the cursor is not
	 * moved.
	 */
	protected abstract void bindStandAloneView(RecyclerView.ViewHolder viewHolder, Cursor cursor, int count, int position);

	/**
	 * Replaces the cursor and closes the old one; null empties the list. Outside delete mode the
	 * marks are dropped, since their positions belong to the old rows.
	 */
	public void changeCursor(Cursor cursor, boolean isDeleteMode) {
		if (cursor == mCursor) {
			return;
		}
		if (mCursor != null) {
			unregisterFromCursor();
			mCursor.close();
		}
		mCursor = cursor;
		if (!isDeleteMode) {
			mSelectedCallLogPositionSet.clear();
			mAnimationDoneForDelete.clear();
		}
		onCursorChanged();
	}

	/**
	 * Appends the rows of an older page after the current ones. The current cursor becomes part of
	 * the merged one instead of being closed. Passing the current cursor again does nothing.
	 */
	public void mergeCursorToExistingCursor(Cursor cursor) {
		if (cursor == mCursor) {
			return;
		}
		if (mCursor == null) {
			mCursor = cursor;
		} else {
			unregisterFromCursor();
			mCursor = new MergeCursor(new Cursor[]{mCursor, cursor});
		}
		onCursorChanged();
	}

	private void onCursorChanged() {
		if (mCursor != null && isCallDataObserverRegistered) {
			mCursor.registerContentObserver(mCallDataObserver);
		}
		buildGroups();
		notifyDataSetChanged();
		updateEmptyView();
	}

	private void unregisterFromCursor() {
		if (isCallDataObserverRegistered) {
			try {
				mCursor.unregisterContentObserver(mCallDataObserver);
			} catch (IllegalStateException e) {
				// This cursor never had the observer (it came in while unregistered).
			}
		}
	}

	public void setCallFilterType(int callFilterType) {
		mCallFilterType = callFilterType;
	}

	public void registerCallDataObserver() {
		if (!isCallDataObserverRegistered) {
			isCallDataObserverRegistered = true;
			if (mCursor != null) {
				mCursor.registerContentObserver(mCallDataObserver);
			}
		}
	}

	public void unregisterCallDataObserver() {
		if (isCallDataObserverRegistered) {
			if (mCursor != null) {
				unregisterFromCursor();
			}
			isCallDataObserverRegistered = false;
		}
	}

	/**
	 * Walks the cursor once. A call joins the row above when its number matches that row's number
	 * (PhoneNumberUtils.compare, so "+91 98450 12345" and "9845012345" match).
	 */
	private void buildGroups() {
		mGroupStarts.clear();
		mGroupSizes.clear();
		mGroupCount = 0;
		if (mCursor == null || mCursor.isClosed()) {
			return;
		}
		int numberColumn = mCursor.getColumnIndex("number");
		String groupNumber = null;
		for (int row = 0; mCursor.moveToPosition(row); row++) {
			String number = mCursor.getString(numberColumn);
			if (mGroupCount > 0 && sameNumber(groupNumber, number)) {
				mGroupSizes.put(mGroupCount - 1, mGroupSizes.get(mGroupCount - 1) + 1);
			} else {
				mGroupStarts.put(mGroupCount, row);
				mGroupSizes.put(mGroupCount, 1);
				mGroupCount++;
				groupNumber = number;
			}
		}
	}

	private boolean sameNumber(String first, String second) {
		if (first == null || first.isEmpty() || second == null || second.isEmpty()) {
			// Calls without a number are each a row of their own.
			return false;
		}
		return PhoneNumberUtils.compare(first, second);
	}

	/**
	 * The ad slots among the rows, as positions. A slot is counted once a call row follows it, and
	 * the rows from there on move down one position.
	 */
	private static final int[] AD_POSITIONS = {10, 20, 30};

	protected boolean isAdPosition(int position) {
		return Arrays.binarySearch(AD_POSITIONS, position) >= 0;
	}

	private int getAdCount() {
		int count = mGroupCount;
		for (int adPosition : AD_POSITIONS) {
			if (adPosition < count) {
				count++;
			}
		}
		return count - mGroupCount;
	}

	/**
	 * The call row shown at an adapter position, past the ad slots before it.
	 */
	private int getGroupPosition(int position) {
		int groupPosition = position;
		for (int adPosition : AD_POSITIONS) {
			if (adPosition < position) {
				groupPosition--;
			}
		}
		return groupPosition;
	}

	@Override
	public int getItemCount() {
		return mGroupCount + getAdCount();
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		int groupPosition = getGroupPosition(position);
		if (groupPosition < mGroupCount) {
			mCursor.moveToPosition(mGroupStarts.get(groupPosition));
			bindStandAloneView(holder, mCursor, mGroupSizes.get(groupPosition), position);
		} else {
			bindStandAloneView(holder, mCursor, 0, position);
		}
	}

	/**
	 * True for the positions after the last call row and ad slot; the subclass counts one there
	 * only when it shows the load-more footer.
	 */
	protected boolean isPositionFooter(int position) {
		return position >= mGroupCount + getAdCount();
	}

	public void addToSelectedCallLogSet(int position) {
		mSelectedCallLogPositionSet.add(position);
		// A fresh mark gets its flip animation again.
		mAnimationDoneForDelete.delete(position);
	}

	public void removeFromSelectedCallLogSet(int position) {
		mSelectedCallLogPositionSet.remove(position);
		mAnimationDoneForDelete.delete(position);
	}

	public boolean isCallLogMarkedToDelete(int position) {
		return mSelectedCallLogPositionSet.contains(position);
	}

	public int getCountOfDeleteMarked() {
		return mSelectedCallLogPositionSet.size();
	}

	public boolean isAnimationDoneForDelete(int position) {
		return mAnimationDoneForDelete.get(position, false);
	}

	public void updateAnimationDoneForDelete(int position, boolean isDone) {
		mAnimationDoneForDelete.put(position, isDone);
	}

	/**
	 * Every call of every marked row, as number, date and type.
	 */
	public ArrayList<ClearCallLogModel> getSelectedCallLogsToDelete() {
		ArrayList<ClearCallLogModel> callLogs = new ArrayList<ClearCallLogModel>();
		if (mCursor == null || mCursor.isClosed()) {
			return callLogs;
		}
		for (int position : mSelectedCallLogPositionSet) {
			int groupPosition = getGroupPosition(position);
			if (groupPosition >= mGroupCount) {
				continue;
			}
			int firstRow = mGroupStarts.get(groupPosition);
			int lastRow = firstRow + mGroupSizes.get(groupPosition);
			for (int row = firstRow; row < lastRow; row++) {
				mCursor.moveToPosition(row);
				callLogs.add(getCallLogModel(mCursor));
			}
		}
		return callLogs;
	}

	/**
	 * The blocked calls of the list. Under the blocked filter (8) every call shown is a blocked
	 * one; under any other filter only the calls whose id is recorded as blocked count.
	 */
	public ArrayList<ClearCallLogModel> getBlockCallLogListTODelete() {
		ArrayList<ClearCallLogModel> callLogs = new ArrayList<ClearCallLogModel>();
		if (mCursor == null || mCursor.isClosed()) {
			return callLogs;
		}
		int typeColumn = mCursor.getColumnIndex("type");
		int idColumn = mCursor.getColumnIndex("_id");
		for (int row = 0; mCursor.moveToPosition(row); row++) {
			int callType = mCursor.getInt(typeColumn);
			long callId = (idColumn != -1) ? mCursor.getLong(idColumn) : -1;
			if (mCallFilterType == CallLogQuery.CALL_TYPE_BLOCKED || isCallIdBlocked(callType, callId)) {
				callLogs.add(getCallLogModel(mCursor));
			}
		}
		return callLogs;
	}

	private ClearCallLogModel getCallLogModel(Cursor cursor) {
		return new ClearCallLogModel(cursor.getString(cursor.getColumnIndex("number")),
				cursor.getLong(cursor.getColumnIndex("date")),
				cursor.getInt(cursor.getColumnIndex("type")));
	}

	/**
	 * Types a call ended by the blocker can be logged with: incoming (1), rejected (5), the
	 * system's blocked type (6) and the app's own blocked type (8). A missed call (3) is never
	 * taken for a blocked one, so it keeps its missed icon.
	 */
	protected boolean isBlockCallType(int callType) {
		return callType == CallLogQuery.CALL_TYPE_INCOMING || callType == CallLogQuery.CALL_TYPE_REJECTED || callType == 6 || callType == CallLogQuery.CALL_TYPE_BLOCKED;
	}

	/**
	 * Blocked state is looked up per call id; without an id (rows from the backup) only the
	 * blocked type counts.
	 */
	protected boolean isCallIdBlocked(int callType, long callId) {
		if (callId == -1) {
			return callType == CallLogQuery.CALL_TYPE_BLOCKED;
		} else {
			return DetailController.getInstance().isCallIdBlocked(callId);
		}
	}
}
