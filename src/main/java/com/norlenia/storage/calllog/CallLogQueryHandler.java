package com.norlenia.storage.calllog;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;

import com.norlenia.logger.Logger;
import com.norlenia.model.ClearCallLogModel;
import com.norlenia.storage.block.BlockCallIdsDaoImpl;
import com.norlenia.storage.queryhandler.IQueryHandler;
import com.norlenia.storage.queryhandler.QueryHandler;
import com.norlenia.storage.queryhandler.QueryHandlerAsync;
import com.norlenia.storage.queryhandler.QueryHandlerSync;
import com.norlenia.utils.Utilities;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/*
 * This class represent an abstraction layer for the system call log to unify sync
 * and asynchronous queries to the call log.
 */
public class CallLogQueryHandler {

    private final String TAG              = CallLogQueryHandler.class.getSimpleName();

    /**
     * Newest call first.
     */
    private static final String DEFAULT_SORT_ORDER = CallLog.Calls.DATE + " DESC";

    private IQueryHandler       mQueryInterface = null;

    private CallLogQueryHandler() {
        // Sync mode returns query results directly to the caller.
        mQueryInterface = new QueryHandlerSync();
    }

    private CallLogQueryHandler(QueryHandler.QueryListener listener) {
        // Async mode hands results to the listener, so fetch methods return null. The listener may
        // be null when only updates are sent.
        mQueryInterface = new QueryHandlerAsync( listener );
    }

    /*
     * ---- Creates a new instance of CallLogQueryHandler using asynchronous mode
     * @param listener interface to receive callback after running asynchronous call
     */
    public static CallLogQueryHandler newInstanceAsync( QueryHandler.QueryListener listener ) {
        return new CallLogQueryHandler( listener );
    }

    /*
     * ---- Creates a new instance of CallLogQueryHandler using synchronous mode
     */
    public static CallLogQueryHandler newInstanceSync() {
        return new CallLogQueryHandler();
    }

    /*
     * Fetches every call of the given type, newest first
     */
    public Cursor fetchCalls( int callType ) {
        return fetchCalls( callType, null );
    }

    /*
     * Fetches the calls of the given type with the given number, newest first
     */
    public Cursor fetchCalls( int callType, String number ) {
        return fetchCalls( callType, number, -1L, -1L );
    }

    /*
     * Fetches the calls of the given type and number dated from fromTime (inclusive) to toTime
     * (exclusive), newest first. -1 leaves that end open.
     */
    public Cursor fetchCalls( int callType, String number, long fromTime, long toTime ) {
        return fetchCalls( callType, number, fromTime, toTime, DEFAULT_SORT_ORDER );
    }

    public Cursor fetchCalls( int callType, String number, long fromTime, long toTime, String sortOrder ) {

        List<String> selectionArgs  = new ArrayList<String>();
        StringBuilder selection     = new StringBuilder( getCallTypeSelection( callType, selectionArgs ) );
        appendAnd( selection, getNumberSelection( number, selectionArgs ) );
        if( fromTime > -1 ) {
            appendAnd( selection, CallLog.Calls.DATE + " >= ?" );
            selectionArgs.add( String.valueOf( fromTime ) );
        }
        if( toTime > -1 ) {
            appendAnd( selection, CallLog.Calls.DATE + " < ?" );
            selectionArgs.add( String.valueOf( toTime ) );
        }
        Logger.debug( TAG, "fetchCalls type: " + callType + " selection: " + selection );
        // The caller owns the returned cursor and must close it. Async instances return null.
        return mQueryInterface.startQuery( QueryHandler.QUERY_CALLLOG_TOKEN, CallLogQuery.CONTENT_URI,
                                           CallLogQuery.CALLLOG_PROJECTION,
                                           selection.length() > 0 ? selection.toString() : null,
                                           selectionArgs.toArray( new String[selectionArgs.size()] ), sortOrder );
    }

    /*
     * Returns a cursor holding only the newest call
     */
    public Cursor fetchLastCall() {
        return fetchLastCall( null );
    }

    /*
     * Returns a cursor holding only the newest call with the given number. An async instance
     * hands it to the listener.
     */
    public Cursor fetchLastCall( String number ) {
        List<String> selectionArgs  = new ArrayList<String>();
        String selection            = getNumberSelection( number, selectionArgs );
        return mQueryInterface.startQuery( QueryHandler.QUERY_CALLLOG_TOKEN, getSingleRowUri(),
                                           CallLogQuery.CALLLOG_PROJECTION,
                                           selection.length() > 0 ? selection : null,
                                           selectionArgs.toArray( new String[selectionArgs.size()] ), DEFAULT_SORT_ORDER );
    }

    /*
     * Returns a cursor holding only the oldest call
     */
    public Cursor fetchFirstCall() {
        return mQueryInterface.startQuery( QueryHandler.QUERY_CALLLOG_TOKEN, getSingleRowUri(),
                                           CallLogQuery.CALLLOG_PROJECTION, null, null,
                                           CallLog.Calls.DATE + " ASC" );
    }

    /*
     * Marks every unread missed call as seen. Only an async instance supports updates.
     */
    public void markAllNewMissedCallsAsOld() {
        List<String> selectionArgs  = new ArrayList<String>();
        String selection            = getCallTypeSelection( CallLogQuery.CALL_TYPE_UNREAD_MISSED, selectionArgs );
        mQueryInterface.startDataUpdate( QueryHandler.QUERY_CALLLOG_TOKEN, null, CallLogQuery.CONTENT_URI,
                                         getMarkAsOldValues(), selection,
                                         selectionArgs.toArray( new String[selectionArgs.size()] ) );
    }

    /*
     * Marks the missed call with the given call log id as seen.
     */
    public void markNewMissedCallsAsOld( int callId ) {
        mQueryInterface.startDataUpdate( QueryHandler.QUERY_CALLLOG_TOKEN, null, CallLogQuery.CONTENT_URI,
                                         getMarkAsOldValues(), CallLog.Calls._ID + " = ?",
                                         new String[] { String.valueOf( callId ) } );
    }

    /*
     * Deletes the calls of the given type with the given number.
     */
    public void deleteCallsForContactNumber( int callType, String number ) {
        List<String> selectionArgs  = new ArrayList<String>();
        StringBuilder selection     = new StringBuilder( getCallTypeSelection( callType, selectionArgs ) );
        appendAnd( selection, getNumberSelection( number, selectionArgs ) );
        mQueryInterface.startDataDelete( QueryHandler.QUERY_CALLLOG_TOKEN, CallLogQuery.CONTENT_URI,
                                         selection.length() > 0 ? selection.toString() : null,
                                         selectionArgs.toArray( new String[selectionArgs.size()] ) );
    }

    /*
     * Deletes each selected call, found by its date and number.
     */
    public void deleteSelectedCallLog( ArrayList<ClearCallLogModel> records ) {
        for( ClearCallLogModel clearCallLogModel : records ) {
            List<String> selectionArgs  = new ArrayList<String>();
            StringBuilder selection     = new StringBuilder( CallLog.Calls.DATE + " = ?" );
            selectionArgs.add( String.valueOf( clearCallLogModel.getDate() ) );
            appendAnd( selection, getNumberSelection( clearCallLogModel.getNumber(), selectionArgs ) );
            mQueryInterface.startDataDelete( QueryHandler.QUERY_CALLLOG_TOKEN, CallLogQuery.CONTENT_URI,
                                             selection.toString(),
                                             selectionArgs.toArray( new String[selectionArgs.size()] ) );
        }
    }

    /*
     * Deletes every call of the given type; -1 deletes the whole call log.
     */
    public void deleteAllCallLog( int callType ) {
        deleteCallsForContactNumber( callType, null );
    }

    private ContentValues getMarkAsOldValues() {
        ContentValues values = new ContentValues();
        values.put( CallLog.Calls.NEW, 0 );
        values.put( CallLog.Calls.IS_READ, 1 );
        return values;
    }

    /**
     * The platform call log honours the limit parameter, so only one row is returned.
     */
    private Uri getSingleRowUri() {
        return CallLogQuery.CONTENT_URI.buildUpon().appendQueryParameter( CallLog.Calls.LIMIT_PARAM_KEY, "1" ).build();
    }

    /**
     * Selection for the app's call types: -1 all (empty selection), 1 to 3 that platform type, 6
     * missed calls not yet seen, 7 calls without a cached name, 8 call ids kept in blockedcallids.
     * Any other value is matched against the type column.
     */
    private String getCallTypeSelection( int callType, List<String> selectionArgs ) {
        switch( callType ) {
            case CallLogQuery.CALL_TYPE_ALL:
                return "";
            case CallLogQuery.CALL_TYPE_UNREAD_MISSED:
                selectionArgs.add( String.valueOf( CallLog.Calls.MISSED_TYPE ) );
                return CallLog.Calls.TYPE + " = ? AND " + CallLog.Calls.NEW + " = 1";
            case CallLogQuery.CALL_TYPE_UNKNOWN:
                return "(" + CallLog.Calls.CACHED_NAME + " IS NULL OR " + CallLog.Calls.CACHED_NAME + " = '')";
            case CallLogQuery.CALL_TYPE_BLOCKED:
                HashSet<Long> blockCallIds = new BlockCallIdsDaoImpl().fetchBlockCallIds();
                // One placeholder per id; no blocked ids gives "_id IN ()", which matches nothing.
                StringBuilder placeholders = new StringBuilder();
                for( Long callId : blockCallIds ) {
                    placeholders.append( placeholders.length() > 0 ? ",?" : "?" );
                    selectionArgs.add( String.valueOf( callId ) );
                }
                return CallLog.Calls._ID + " IN (" + placeholders + ")";
            default:
                selectionArgs.add( String.valueOf( callType ) );
                return CallLog.Calls.TYPE + " = ?";
        }
    }

    /**
     * Numbers longer than 3 digits match any stored number containing them without the country
     * code, so one contact's calls match in whatever format they were logged.
     */
    private String getNumberSelection( String number, List<String> selectionArgs ) {
        if( Utilities.isEmpty( number ) ) {
            return "";
        }
        if( number.length() > 3 ) {
            selectionArgs.add( "%" + Utilities.getNumberWithoutCountryCode( number ) + "%" );
            return CallLog.Calls.NUMBER + " LIKE ?";
        }
        selectionArgs.add( number );
        return CallLog.Calls.NUMBER + " = ?";
    }

    private void appendAnd( StringBuilder selection, String condition ) {
        if( condition.length() > 0 ) {
            if( selection.length() > 0 ) {
                selection.append( " AND " );
            }
            selection.append( condition );
        }
    }
}
