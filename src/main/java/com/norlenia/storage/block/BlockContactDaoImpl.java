/*
 * Keeps blocked phone numbers in the blocked table, where each row pairs a display number and a
 * blocked number with two sync flags, pending_upload and pending_delete. Writes run one statement
 * per transaction and commit only when no SQLException is thrown; failures are logged and
 * swallowed. Removal has two forms: softdelete flags a row, which the filtered reads fetchAll and
 * fetchCursor then hide, while delete removes rows outright. fetchAllIncludingPendings still
 * returns flagged rows. A set of SQL builders creates the table and a temporary twin with the same
 * columns, copies rows between them and drops them.
 */
package com.norlenia.storage.block;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.norlenia.logger.Logger;
import com.norlenia.model.BlockedContactModel;
import com.norlenia.storage.SQLHelper;
import com.norlenia.storage.common.BaseDao;

import java.util.ArrayList;
import java.util.List;

public class BlockContactDaoImpl implements BaseDao<BlockedContactModel, String> {

	@Override
	public void edit(BlockedContactModel blockedContectModel) {
		SQLiteDatabase db = SQLHelper.getDatabase();
		try {
			db.beginTransaction();
			String selection = "display_phone_number=?";
			// Matches on the display number alone, so every row with that display number receives
			// the same values. If no row has it, nothing changes and no error is raised.
			String[] selectionArgs = new String[]{String.valueOf(blockedContectModel.getDisplay_phone_number())};
			db.update("blocked", blockedContectModel.getContentvalues(), selection, selectionArgs);
			db.setTransactionSuccessful();
		} catch (SQLException e) {
			Logger.error(e.getMessage(), e);
		} finally {
			db.endTransaction();
		}
	}

	@Override
	public void insert(BlockedContactModel blockedContectModel) {
		SQLiteDatabase db = SQLHelper.getDatabase();
		try {
			db.beginTransaction();
			db.insert("blocked", null, blockedContectModel.getContentvalues());
			db.setTransactionSuccessful();
		} catch (SQLException e) {
			Logger.error(e.getMessage(), e);
		} finally {
			db.endTransaction();
		}
	}

	@Override
	public void delete(BlockedContactModel blockedContectModel) {
		
		SQLiteDatabase db = SQLHelper.getDatabase();
		try {
			db.beginTransaction();  
			// A row is deleted if either column equals its bound value, so one call can remove
			// several rows. The blocked number binds to the first placeholder and the display
			// number to the second.
			String whereClause = "blocked_phone_number=?  OR display_phone_number=? ";
			db.delete("blocked", whereClause, new String[]{blockedContectModel.getBlocked_phone_number(),blockedContectModel.getDisplay_phone_number()});
			db.setTransactionSuccessful();
		} catch (SQLException e) {
			Logger.error(e.getMessage(), e); 
		} finally {  
			db.endTransaction();   
		}
	}
	
	public void softdelete(BlockedContactModel blocked) {
		
		SQLiteDatabase db = SQLHelper.getDatabase();
		try {
			db.beginTransaction();  
			String whereClause = "blocked_phone_number=?";
			// The flags are set on the caller's model before getContentvalues is built, so the
			// passed object is changed as well. Clearing pending_upload and setting pending_delete
			// hides the row from fetchAll and fetchCursor without removing it.
			blocked.setPending_upload(false);
			blocked.setPending_delete(true);
			ContentValues values = blocked.getContentvalues();
			db.update("blocked", values, whereClause, new String[]{String.valueOf(blocked.getBlocked_phone_number())});
			db.setTransactionSuccessful();
		} catch (SQLException e) {
			Logger.error(e.getMessage(), e); 
		} finally {  
			db.endTransaction();   
		}
	}

	@Override
	public BlockedContactModel fetch(String blockPhoneNumber) {
		Logger.info("BlockPhoneDaoImpl:: fetch "+blockPhoneNumber);
		String[] columns = {"blocked_phone_number","display_phone_number","pending_upload","pending_delete"};
		// The same number is bound to both placeholders, so it is found whether it is stored as
		// the blocked number or the display number. When several rows match, only the first row
		// the cursor returns is used.
		String whereClause = "blocked_phone_number=?  OR display_phone_number=? ";
		String[] whereArgs = new String[]{blockPhoneNumber,blockPhoneNumber};
		SQLiteDatabase db = SQLHelper.getDatabase();
		BlockedContactModel blockedContectModel = null;
		Cursor cursor = null;	
		try {
			// When the database is null or closed, no query runs, the cursor stays null and the
			// method returns null as if nothing matched.
			if(db != null &&  db.isOpen()) {
				cursor = db.query("blocked", columns, whereClause, whereArgs, null, null, null);
			}

			if(cursor!=null && cursor.moveToFirst()){
				int blockedColumn = cursor.getColumnIndex("blocked_phone_number");
				int displayColumn = cursor.getColumnIndex("display_phone_number");
				int pendingUploadColumn = cursor.getColumnIndex("pending_upload");
				int pendingDelete = cursor.getColumnIndex("pending_delete");
				String blocked = cursor.getString(blockedColumn);
				String display = cursor.getString(displayColumn);
				// Only a stored 1 maps to true; 0 or any other integer maps to false.
				boolean pending_upload = (cursor.getInt(pendingUploadColumn)==1?true:false);
				boolean pending_delete = (cursor.getInt(pendingDelete)==1?true:false);
				blockedContectModel = new BlockedContactModel();
				blockedContectModel.setBlocked_phone_number(blocked);
                blockedContectModel.setDisplay_phone_number(display); 
                blockedContectModel.setPending_upload(pending_upload);
                blockedContectModel.setPending_delete(pending_delete);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			Logger.error(e.getMessage());
		} finally {
			if(cursor != null){
				cursor.close();
			}

		}
		return blockedContectModel;
	}
	@Override
	public BlockedContactModel fetch() {
		return null;
	}
	@Override
	public String getCreateTableSQL() {
		String sql =  "CREATE TABLE IF NOT EXISTS ";
		Logger.info("create block contacts table SQL ");
		// pending_upload defaults to 1 and pending_delete to 0, so a row inserted without these
		// columns starts as awaiting upload and not deleted.
		sql+= "blocked"+" ("+ 
				"_id"+" INTEGER"+" PRIMARY KEY"+","   +
				"display_phone_number"+" TEXT"+","+
				"blocked_phone_number"+" TEXT"+","+
				"pending_upload"+" INTEGER"+" DEFAULT 1"+","+
				"pending_delete"+" INTEGER"+" DEFAULT 0"+")";      
		return sql;
	}
	
	public String getDropTableSQL() {
		String sql =  "DROP TABLE IF EXISTS ";
		Logger.info("drop block contacts table SQL ");
		sql+= "blocked"; 
		return sql;
	}
	
	public String getCreateTempTableSQL(){
		// A TEMPORARY table in SQLite exists only on the connection that created it and is dropped
		// when that connection closes.
		String sql =  "CREATE TEMPORARY TABLE IF NOT EXISTS ";
		Logger.info("create temp block contacts table SQL ");
		sql+= "blocked_temp"+" ("+ 
				"_id"+" INTEGER"+" PRIMARY KEY"+","   +
				"display_phone_number"+" TEXT"+","+
				"blocked_phone_number"+" TEXT"+","+
				"pending_upload"+" INTEGER"+" DEFAULT 1"+","+
				"pending_delete"+" INTEGER"+" DEFAULT 0"+")";      
		return sql;
	}
	public String getDropTempTableSQL() {
		String sql =  "DROP TABLE IF EXISTS ";
		Logger.info("drop temp block contacts table SQL ");
		sql+= "blocked_temp"; 
		return sql;
	}
	public String getCopyTableIntoTempTableSQL(){
		// INSERT ... SELECT with no column list fills columns by position, so these five names
		// must stay in the same order as in both CREATE statements. _id is copied too, which keeps
		// primary keys across the copy.
		String sql = "INSERT INTO "+"blocked_temp"+" SELECT "+
				"_id"+","+
				"display_phone_number"+","+
				"blocked_phone_number"+","+
				"pending_upload"+","+
				"pending_delete"+" FROM "+"blocked";
		return sql;
	}
	public String getCopyTempTableIntoTableSQL(){
		// Because _id is copied, any row already in blocked with the same _id makes this insert
		// fail with a constraint error.
		String sql = "INSERT INTO "+"blocked"+" SELECT "+
				"_id"+","+
				"display_phone_number"+","+
				"blocked_phone_number"+","+
				"pending_upload"+","+
				"pending_delete"+" FROM "+"blocked_temp";
		return sql;
	}
	@Override
	public ArrayList<BlockedContactModel> fetchAll(){
		ArrayList<BlockedContactModel> blockedContectList = new ArrayList<>();
		Cursor cursor = null;	
		try{
			SQLiteDatabase db = SQLHelper.getDatabase();
			cursor = db.rawQuery("SELECT * FROM blocked", null);
			if(cursor!=null){
				boolean hasData = cursor.moveToFirst();
				while(hasData){
					String localBlockedPhoneNum = cursor.getString(cursor.getColumnIndexOrThrow("blocked_phone_number"));
					String localDisPhoneNum = cursor.getString(cursor.getColumnIndexOrThrow("display_phone_number"));
					int localPending_upload = cursor.getInt(cursor.getColumnIndexOrThrow("pending_upload"));
					int localPending_delete = cursor.getInt(cursor.getColumnIndexOrThrow("pending_delete"));

					BlockedContactModel blockedContectModel = new BlockedContactModel();
					blockedContectModel.setDisplay_phone_number(localDisPhoneNum);
					blockedContectModel.setBlocked_phone_number(localBlockedPhoneNum);
					blockedContectModel.setPending_upload(localPending_upload==1);
					blockedContectModel.setPending_delete(localPending_delete==1);
                    // Rows flagged pending_delete are still read and built but are left out of the
                    // list; fetchAllIncludingPendings is the unfiltered variant.
                    if(!blockedContectModel.isPending_delete())
                        blockedContectList.add(blockedContectModel);
					hasData=cursor.moveToNext();
				}
			}
		}catch(Exception e){
			Logger.error(e.getMessage(), e);
		}finally{
			if(cursor != null){
				cursor.close();
			}
		}
		return blockedContectList;
	}
	
	public Cursor fetchCursor(){
		Cursor cursor = null;	
		try{
		SQLiteDatabase db = SQLHelper.getDatabase();
			// The cursor is returned open and unread, and the caller must close it. It is null if
			// the query throws.
			cursor = db.rawQuery("SELECT * FROM blocked WHERE pending_delete=0",null);
		}catch(Exception e){
			Logger.error(e.getMessage(), e);
		}
		return cursor ;
	}

	public List<BlockedContactModel> fetchAllIncludingPendings(){
		List<BlockedContactModel> blockedContectList = new ArrayList<>();
		Cursor cursor = null;	
		try{
			SQLiteDatabase db = SQLHelper.getDatabase();
			cursor = db.rawQuery("SELECT * FROM blocked", null);
			if(cursor!=null){
				boolean hasData = cursor.moveToFirst();
				while(hasData){
					String localBlockedPhoneNum = cursor.getString(cursor.getColumnIndexOrThrow("blocked_phone_number"));
					String localDisPhoneNum = cursor.getString(cursor.getColumnIndexOrThrow("display_phone_number"));
					int localPending_upload = cursor.getInt(cursor.getColumnIndexOrThrow("pending_upload"));
					int localPending_delete = cursor.getInt(cursor.getColumnIndexOrThrow("pending_delete"));
					BlockedContactModel blockedContectModel = new BlockedContactModel();
					blockedContectModel.setDisplay_phone_number(localDisPhoneNum);
					blockedContectModel.setBlocked_phone_number(localBlockedPhoneNum);
					blockedContectModel.setPending_upload(localPending_upload==1);
					blockedContectModel.setPending_delete(localPending_delete==1);
					blockedContectList.add(blockedContectModel); 
					hasData=cursor.moveToNext();
				}
			}
		}catch(Exception e){
			Logger.error(e.getMessage(), e);
		}finally{
			if(cursor != null){
				cursor.close();
			}
		}
		return blockedContectList;
	}
}
