/*
 * Replays clear-call-log requests that were stored locally while the device was offline.
 * startActionClearCallLogFromServer starts the service only when the local table has rows.
 * onHandleIntent runs on the IntentService worker thread and reads each stored row. It sends the
 * row's JSON and endpoint through a new OfflineClearCallLogService, whose success and failure
 * callbacks both delete that row by id.
 */
package com.norlenia.services.clearcalllog;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.norlenia.services.AppServiceError;
import com.norlenia.storage.calllog.ClearCallLogDaoImpl;
import com.norlenia.utils.Utilities;

public class ClearCallLogIntentService extends IntentService {

    public static final String ACTION_CLEAR_CALL_LOG_FROM_SERVER = "com.norlenia.services.clearcalllog.action.CLEAR_CALL_LOG_FROM_SERVER";

    public ClearCallLogIntentService() {
        super("ClearCallLogFromService");
    }

    public static void startActionClearCallLogFromServer(Context context) {
        // The count is read on the caller's thread, so the service is never started when nothing
        // is queued.
        int count = new ClearCallLogDaoImpl().getCallLogsCount();
        if (count > 0) {
            Intent intent = new Intent(context, ClearCallLogIntentService.class);
            intent.setAction(ACTION_CLEAR_CALL_LOG_FROM_SERVER);
            context.startService(intent);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CLEAR_CALL_LOG_FROM_SERVER.equals(action)) {
                handleActionClearCallLogFromServer();
            }
        }
    }

    private void handleActionClearCallLogFromServer() {
        // Without network nothing is read and every queued row stays for a later start.
        if (Utilities.isNetworkAvailable()) {
            Cursor cursor = null;
            try {
                cursor = new ClearCallLogDaoImpl().fetchCallLogs();
                if (cursor != null && cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        do {
                            // A null JSON value marks a request that has only an endpoint;
                            // OfflineClearCallLogService then sends a DELETE instead of a POST.
                            String jsonObject = cursor.getString(cursor.getColumnIndex("delete_json_object"));
                            String endpoint = cursor.getString(cursor.getColumnIndex("delete_request_endpoint"));
                            int id = cursor.getInt(cursor.getColumnIndex("_id"));

                            // A new instance per row, because each instance holds one row id for
                            // its callbacks.
                            OfflineClearCallLogService service = new OfflineClearCallLogService();
                            service.setClearCallLogReqListener(new OfflineClearCallLogService.Listener() {
                                @Override
                                public void offlineClearCallLogRequestSucceed(int id) {
                                    deleteCallLogToDB(id);
                                }

                                @Override
                                public void offlineClearCallLogRequestFailed(AppServiceError e, int id) {
                                    // A failed request also removes its row, so a request is sent
                                    // at most once per stored row and not retried.
                                    deleteCallLogToDB(id);
                                }
                            });
                            service.clearCallDetail(jsonObject, endpoint, id);
                        } while (cursor.moveToNext());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Runs from the network callbacks, usually after the loop above has ended and the cursor has
     * been closed; the id is captured by value, so the closed cursor does not matter.
     */
    private void deleteCallLogToDB(int id) {
        new ClearCallLogDaoImpl().deleteCallLogByID(id);
    }
}
