/*
 * Runs call-log backups on an IntentService worker thread, either to the local database or to the
 * server, depending on the intent's action. Each static helper builds an explicit intent with the
 * matching action and starts the service. onHandleIntent dispatches each intent to a new
 * BackupCallLogHelper.
 */
package com.norlenia.services.backup;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.norlenia.backup.calllog.BackupCallLogHelper;

public class BackupCallLogIntentService extends IntentService {

    public static final String ACTION_CALL_LOG_BACKUP_SERVER = "com.norlenia.services.backup.action.CALL_LOG_BACKUP_SERVER";
    public static final String ACTION_CALL_LOG_BACKUP_DB = "com.norlenia.services.backup.action.CALL_LOG_BACKUP_DB";

    public BackupCallLogIntentService() {
        // IntentService uses this string as the name of its worker thread.
        super("BackupCallLogToDBService");
    }

    public static void startActionBackupDB(Context context) {
        Intent intent = new Intent(context, BackupCallLogIntentService.class);
        intent.setAction(ACTION_CALL_LOG_BACKUP_DB);
        context.startService(intent);
    }

    public static void startActionBackupServer(Context context) {
        Intent intent = new Intent(context, BackupCallLogIntentService.class);
        intent.setAction(ACTION_CALL_LOG_BACKUP_SERVER);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent or an unknown action does nothing. IntentService handles queued intents
        // one at a time, so a database backup and a server backup started here never run at the
        // same time.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CALL_LOG_BACKUP_DB.equals(action)) {
                handleActionCallLogBackupDB();
            } else if (ACTION_CALL_LOG_BACKUP_SERVER.equals(action)) {
                handleActionCallLogBackupServer();
            }
        }
    }

    private void handleActionCallLogBackupDB() {
        BackupCallLogHelper backupCallLogHelper = new BackupCallLogHelper();
        backupCallLogHelper.takeCallLogBackupToDB();
    }

    private void handleActionCallLogBackupServer() {
        BackupCallLogHelper backupCallLogHelper = new BackupCallLogHelper();
        backupCallLogHelper.takeCallLogBackupToServer();
    }
}
