/*
 * Opens and versions the app's single SQLite file through one shared SQLiteOpenHelper. A new
 * install gets every table in one pass from CREATE statements supplied by the DAOs. An existing
 * install is carried from its stored version to 9 by onUpgrade, whose switch enters at the old
 * version and falls through each later step. Some steps also start background services or uploads
 * to refill or reprocess data once the schema has changed. SQLHelper gets its writable database
 * from the instance that getInstance returns.
 */
package com.norlenia.storage;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.norlenia.App;
import com.norlenia.controller.user.UserDataController;
import com.norlenia.hoodle.HoodleCallLogAnalyzerService;
import com.norlenia.logger.Logger;
import com.norlenia.model.RecommendationModel;
import com.norlenia.services.backup.BackupCallLogIntentService;
import com.norlenia.services.phonebook.CallLogSyncService;
import com.norlenia.storage.block.BlockCallIdsDaoImpl;
import com.norlenia.storage.block.BlockContactDaoImpl;
import com.norlenia.storage.calllog.BackupCallLogDaoImpl;
import com.norlenia.storage.calllog.ClearCallLogDaoImpl;
import com.norlenia.storage.contactdetail.ContactDaoImpl;
import com.norlenia.storage.hoodle.HoodleDaoImpl;
import com.norlenia.storage.hoodle.RecommendationDaoImpl;
import com.norlenia.storage.phonebook.CallLogSyncDaoImpl;
import com.norlenia.storage.phonebook.PhoneBookDaoImpl;
import com.norlenia.ui.registration.UploadHelper;
import com.norlenia.utils.Utilities;

import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper {

    public static final String SQL_DATABASE_NAME = "ncaller.db";
    /**
     * Raising this makes onUpgrade run on existing installs; the new step goes after case 8's
     * call, with the break moved to the new last case.
     */
    public static final int SQL_DATABASE_VERSION = 9;
    private static DatabaseHelper sInstance;

    private DatabaseHelper(Context context) {
        super(context, SQL_DATABASE_NAME, null, SQL_DATABASE_VERSION);
    }

    /**
     * Creates the instance lazily on the first call and keeps the application context, so the
     * context argument of any later call is ignored.
     */
    public static DatabaseHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DatabaseHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        createTables(sqLiteDatabase);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        Logger.debug("DatabaseHelper", String.format("ncaller.db.onUpgrade(%d -> %d)", oldVersion, newVersion));

        // Each step falls through so that all later upgrades run as well.
        switch (oldVersion) {
            case 1:
                sqLiteDatabase.execSQL(new CallLogSyncDaoImpl().getCreateTableSQL());
                dropColumnPhoneBookTable(sqLiteDatabase);
                loadCallLogSyncDB();
            case 2:
                sqLiteDatabase.execSQL(new BlockCallIdsDaoImpl().getCreateTableSQL());
                updateContactDetailTableForSpamFeature(sqLiteDatabase);
                dropReasonColumnBlockNumbersTable(sqLiteDatabase);
            case 3:
                updateHoodleDatabase(sqLiteDatabase);
            // For example, an install at version 4 enters here and runs upgradeToVersion5 through
            // upgradeToVersion9 in that order.
            case 4:
                upgradeToVersion5(sqLiteDatabase);
            case 5:
                upgradeToVersion6(sqLiteDatabase);
            case 6:
                upgradeToVersion7(sqLiteDatabase);
            case 7:
                upgradeToVersion8(sqLiteDatabase);
            case 8:
                upgradeToVersion9(sqLiteDatabase);
                break;
            default:
                break;
        }
    }

    private void upgradeToVersion9(SQLiteDatabase sqLiteDatabase) {
        // The user rows that already exist get gender 0 from the column default.
        sqLiteDatabase.execSQL("ALTER TABLE " + AppDatabaseContract.User.TABLE_NAME + " ADD COLUMN " + AppDatabaseContract.User.COLUMN_NAME_GENDER + " INTEGER DEFAULT 0");
        Utilities.updateUserLocationToServer();
    }

    private void upgradeToVersion8(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(new ClearCallLogDaoImpl().getCreateTableSQL());
    }

    private void upgradeToVersion7(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(new BackupCallLogDaoImpl().getCreateTableSQL());
        // The backup service starts only when the backup setting is on; otherwise the new table
        // stays empty.
        if (Utilities.isBackupCallLogEnabled()) {
            BackupCallLogIntentService.startActionBackupDB(App.getInstance().getApplicationContext());
        }
    }

    private void upgradeToVersion6(SQLiteDatabase sqLiteDatabase) {
        upgradeSyncedContactsTableForFacebookProvider(sqLiteDatabase);
        upgradeHoodleRecommendation(sqLiteDatabase);
    }

    private void upgradeSyncedContactsTableForFacebookProvider(SQLiteDatabase sqLiteDatabase) {
        SynchedContactsDao synchedContactsDao = new SynchedContactsDao();
        synchedContactsDao.upgradeFacebookToV2(sqLiteDatabase);
    }

    private void upgradeToVersion5(SQLiteDatabase sqLiteDatabase) {
        // Rows that already exist get NULL for the new column, and the upload helper is called
        // only after the column exists.
        sqLiteDatabase.execSQL("ALTER TABLE " + AppDatabaseContract.PhoneBookUploadContacts.TABLE_NAME + " ADD COLUMN " + AppDatabaseContract.PhoneBookUploadContacts.COLUMN_NAME_LOOK_UP_KEY + " TEXT DEFAULT NULL");
        UploadHelper.startPBDatabaseUpgradeForLookUpKey(3);
    }

    private void upgradeHoodleRecommendation(SQLiteDatabase sqLiteDatabase) {
        RecommendationDaoImpl recommendationDao = new RecommendationDaoImpl();
        // Rows must be read before the table is dropped, using this upgrading database; the
        // recreated table gets each fetched model back, one insert per model.
        List<RecommendationModel> models = recommendationDao.fetchRecommendationListForUpgrade(sqLiteDatabase);
        sqLiteDatabase.execSQL(recommendationDao.getDeleteTableSQL());
        sqLiteDatabase.execSQL(recommendationDao.getCreateTableSQL());
        for (RecommendationModel recommendationModel : models) {
            recommendationDao.insertForUpgrade(recommendationModel, sqLiteDatabase);
        }
        // Starts the call-log analyzer only after the recommendation rows have been restored.
        Intent intent = new Intent(App.getInstance().getApplicationContext(), HoodleCallLogAnalyzerService.class);
        intent.putExtra("end_time", System.currentTimeMillis());
        intent.putExtra("reminder_upgrade", true);
        App.getInstance().getApplicationContext().startService(intent);
    }

    private void updateHoodleDatabase(SQLiteDatabase db) {
        HoodleDaoImpl hoodleDao = new HoodleDaoImpl();
        db.execSQL(hoodleDao.getCreateTableSQL());
        RecommendationDaoImpl recommendationDao = new RecommendationDaoImpl();
        db.execSQL(recommendationDao.getCreateTableSQL());
    }

    private void updateContactDetailTableForSpamFeature(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL("ALTER TABLE saved_contacts" + " ADD COLUMN "
                + AppDatabaseContract.SavedContacts.COLUMN_NAME_BLOCK_COUNT + " INTEGER " + " DEFAULT 0");
    }

    /**
     * Rebuilds the phonebook table through a temporary copy: copy the rows out, drop the table,
     * recreate it from the DAO's upgrade-specific CREATE SQL, copy the rows back, then drop the
     * copy; setTransactionSuccessful is reached only if all six statements run.
     */
    private void dropColumnPhoneBookTable(SQLiteDatabase db) {
        db.beginTransaction();
        PhoneBookDaoImpl phoneBookDao = new PhoneBookDaoImpl();
        db.execSQL(phoneBookDao.getCreateTempTableSQL());
        db.execSQL(phoneBookDao.getCopyTableIntoTempTableSQL());
        db.execSQL(phoneBookDao.getDropTableSQL());
        db.execSQL(phoneBookDao.OnUpgradeGetCreateTableSQL());
        db.execSQL(phoneBookDao.getCopyTempTableIntoTableSQL());
        db.execSQL(phoneBookDao.getDropTempTableSQL());
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * The same temporary-copy rebuild for the blocked table, but recreated from the DAO's regular
     * CREATE SQL.
     */
    private void dropReasonColumnBlockNumbersTable(SQLiteDatabase db) {
        db.beginTransaction();
        BlockContactDaoImpl blockContactDao = new BlockContactDaoImpl();
        db.execSQL(blockContactDao.getCreateTempTableSQL());
        db.execSQL(blockContactDao.getCopyTableIntoTempTableSQL());
        db.execSQL(blockContactDao.getDropTableSQL());
        db.execSQL(blockContactDao.getCreateTableSQL());
        db.execSQL(blockContactDao.getCopyTempTableIntoTableSQL());
        db.execSQL(blockContactDao.getDropTempTableSQL());
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Starts the call-log sync service with sync=1 right after the upgrade from version 1 creates
     * the clsync table.
     */
    private void loadCallLogSyncDB() {
        Intent callLogSyncService = new Intent(App.getInstance().getApplicationContext(), CallLogSyncService.class);
        callLogSyncService.putExtra("sync", 1);
        App.getInstance().getApplicationContext().startService(callLogSyncService);
    }

    /**
     * Fresh installs never go through onUpgrade, so any table that an upgrade adds must also be
     * created here; the user table's SQL comes from UserDataController rather than from a DAO.
     */
    private void createTables(SQLiteDatabase db) {

        // Create the user table
        db.execSQL(UserDataController.getInstance().getCreateTableSQL());
        db.execSQL(new ContactDaoImpl().getCreateTableSQL());
        db.execSQL(new PhoneBookDaoImpl().getCreateTableSQL());
        db.execSQL(new CallLogSyncDaoImpl().getCreateTableSQL());
        db.execSQL(new BlockContactDaoImpl().getCreateTableSQL());
        db.execSQL(new BlockCallIdsDaoImpl().getCreateTableSQL());
        db.execSQL(new SearchHistoryDao().getCreateTableSQL());
        db.execSQL(new SynchedContactsDao().getCreateTableSQL());
        db.execSQL(new HoodleDaoImpl().getCreateTableSQL());
        db.execSQL(new RecommendationDaoImpl().getCreateTableSQL());
        db.execSQL(new BackupCallLogDaoImpl().getCreateTableSQL());
        db.execSQL(new ClearCallLogDaoImpl().getCreateTableSQL());
    }
}
