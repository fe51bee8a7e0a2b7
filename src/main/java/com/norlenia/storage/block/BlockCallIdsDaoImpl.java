/*
 * Stores and reads a flat set of blocked call ids in the blockedcallids table, using the shared
 * database from SQLHelper. Each write runs in its own transaction that is marked successful only
 * after the statement succeeds. A caught SQLException is logged, and the transaction then ends
 * without committing. Reads either collect every stored id into a set or test whether one id has a
 * matching row.
 */
package com.norlenia.storage.block;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.norlenia.logger.Logger;
import com.norlenia.storage.SQLHelper;
import com.norlenia.storage.common.BaseDao;

import java.util.HashSet;
import java.util.List;

public class BlockCallIdsDaoImpl implements BaseDao<Long,Long> {
	@Override
	public void edit(Long callId) {
	}

	@Override
	public void insert(Long callId) {
		SQLiteDatabase db = SQLHelper.getDatabase();
		try {
			db.beginTransaction();
			ContentValues contentValues = new ContentValues();
			contentValues.put("call_id", callId);
			// call_id has no unique constraint, so inserting the same id twice stores two rows;
			// fetchBlockCallIds folds them back into one set entry.
			db.insert("blockedcallids", null, contentValues);
			db.setTransactionSuccessful();
	
		} catch (SQLException e) {
			Logger.error(e.getMessage(), e);
		} finally {
			db.endTransaction();
		}
	}

	@Override
	public void delete(Long callId) {
		
		SQLiteDatabase db = SQLHelper.getDatabase();
		try {
			db.beginTransaction();  
			db.delete("blockedcallids", "call_id=?", new String[]{String.valueOf(callId)});
			db.setTransactionSuccessful();  
		} catch (SQLException e) {
			Logger.error(e.getMessage(), e); 
		} finally {  
			db.endTransaction();   
		}
	}

    public void syncBlockedCallIds (long blockIdRangeStartFrom, long blockIdRangeStartTo){
        SQLiteDatabase db = SQLHelper.getDatabase();
        try {
            db.beginTransaction();
            // removes every call id outside the kept range
            String selection = "call_id>? OR call_id<?";
            // The first argument binds the upper bound and the second binds the lower. With
            // from=100 and to=50, rows with call_id 50 through 100 stay, and rows such as 49 or
            // 101 are deleted.
            String[] selectionArgs = new String[]{String.valueOf(blockIdRangeStartFrom),String.valueOf(blockIdRangeStartTo)};
            db.delete("blockedcallids", selection, selectionArgs);
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            Logger.error(e.getMessage(), e);
        } finally {
            db.endTransaction();
        }
    }

	@Override
	public Long fetch(Long callId) {
		return null;
	}

	@Override
	public Long fetch() {
		return null;
	}

	@Override
	public String getCreateTableSQL() {
		String sql =  "CREATE TABLE IF NOT EXISTS ";
		Logger.info("create block call ids table SQL ");
		sql+= "blockedcallids"+" ("+
				"_id"+" INTEGER"+" PRIMARY KEY"+","  +
				"call_id"+" INTEGER"+")";      
		return sql;
	}
	
	public HashSet<Long> fetchBlockCallIds(){
		HashSet<Long> blockedCallIds = new HashSet<>();
		Cursor cursor = null;	
		try{
			SQLiteDatabase db = SQLHelper.getDatabase();
			cursor = db.rawQuery("SELECT * FROM blockedcallids", null);
			if(cursor!=null){
				boolean hasData = cursor.moveToFirst();
				while(hasData){
					// getColumnIndexOrThrow throws if the column is absent; the catch below logs
					// it and returns whatever ids were read up to that point.
					blockedCallIds.add(cursor.getLong(cursor.getColumnIndexOrThrow("call_id")));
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
		return blockedCallIds;
	}
	
	public boolean isBlocked(Long callId){
		Cursor cursor = null;
        boolean isBlocked = false;	
		try{
			SQLiteDatabase db = SQLHelper.getDatabase();
			String query = "SELECT * FROM blockedcallids WHERE call_id = "+String.valueOf(callId);
			cursor = db.rawQuery(query, null);
			// moveToFirst is true only when at least one row matches, so several duplicate rows
			// for the id still give a single true.
			if(cursor!=null)
                isBlocked = cursor.moveToFirst();
		}catch(Exception e){
			// lookup failures count as not blocked
		}finally{
			if(cursor != null){
				cursor.close();
			}
		}
		return isBlocked;
	}
	
	@Override
	public List<Long> fetchAll() {
		return null;
	}
}
