/*
 * Stores saved account rows (id, user name, password, login flag, last time) in one SQLite table
 * and maps them to YYUserData objects. Each query, save or delete opens the database through
 * getWritableDatabase and closes it in a finally block, so no connection outlives a call. When
 * external storage is mounted, getWritableDatabase opens the file directly and creates the table
 * itself. Otherwise it defers to SQLiteOpenHelper, which calls onCreate on first use.
 */
package com.rensarix.sdk.Util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class YYSQLiteHelper extends SQLiteOpenHelper
{
	public final static int VERSION = 1;
	public final static String TABLE_NAME = "rensarix_account";
	public final static String ID = "id";
	public final static String USER_NAME = "user_name";
	public final static String PASSWORD = "password";
	public final static String IS_LOGIN = "is_login";
	public final static String LAST_TIME = "last_time";
	
	public final static int MAX_COUNT = 10;
	
	public final static String DATABASE_DIR = "/youyansdk/db";
	public final static String DATABASE_NAME = "rensarix_sdk.db";
	/**
	 * Column names here repeat the ID to LAST_TIME constants as literals, so renaming a column
	 * means changing both places.
	 */
	public final static String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS "
			+ "rensarix_account("
			+ "id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "user_name TEXT,"
			+ "password TEXT,"
			+ "is_login INT,"
			+ "last_time TEXT);";
	
	private Context m_context;
	
	public YYSQLiteHelper(Context context)
	{
		super(context, DATABASE_NAME, null, VERSION);
		m_context = context;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db)
	{
		db.execSQL(CREATE_TABLE);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		
	}
	
	@Override
	public SQLiteDatabase getWritableDatabase()
	{
		try
		{
			// This path skips SQLiteOpenHelper's version tracking, so onCreate and onUpgrade are
			// not called for it.
			if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) 
			{
				// the app's own database folder, which other apps can't read
				File dbFile = m_context.getDatabasePath(DATABASE_NAME);
				File dbDir = dbFile.getParentFile();
				if((dbDir.exists() || dbDir.mkdirs()) && (dbFile.exists() || dbFile.createNewFile()))
				{
					SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
					// IF NOT EXISTS makes this safe to run on every open.
					database.execSQL(CREATE_TABLE);
					return database;
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return super.getWritableDatabase();
	}
	
	public List<YYUserData> queryData(String selection, String orderBy)
	{
		List<YYUserData> list = new ArrayList<YYUserData>();
		SQLiteDatabase database = null;
		try
		{
			database = getWritableDatabase();
			// selection and orderBy go into the SQL as given, and null for either returns all rows
			// in default order. On error, any rows read so far are returned.
			Cursor c = database.query(TABLE_NAME, null, selection, null, null, null, orderBy);
			final int idIndex = c.getColumnIndex(ID);
			final int usernameIndex = c.getColumnIndex(USER_NAME);
			final int passwordIndex = c.getColumnIndex(PASSWORD);
			final int isLoginIndex = c.getColumnIndex(IS_LOGIN);
			final int timeIndex = c.getColumnIndex(LAST_TIME);
			
			c.moveToFirst();
			while(false == c.isAfterLast())
			{
				YYUserData data = new YYUserData();
				data.id = c.getInt(idIndex);
				data.userName = c.getString(usernameIndex);
				data.password = c.getString(passwordIndex);
				// Any nonzero stored value counts as logged in.
				data.isLogin = 0 != c.getInt(isLoginIndex);
				data.time = c.getString(timeIndex);
				list.add(data);
				
				c.moveToNext();
			}
			c.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if(null != database)
			{
				database.close();
			}
		}
		return list;
	}
	
	public int saveData(YYUserData data)
	{
		SQLiteDatabase database = null;
		int ret = 0;
		try
		{
			database = getWritableDatabase();
			
			ContentValues cv = new ContentValues();
			// With id at 0 or below, no id is written, so SQLite assigns the next autoincrement
			// value and a new row is inserted. With a positive id, replace overwrites the row that
			// has that id.
			if(data.id > 0)
			{
				cv.put(ID, data.id);
			}
			cv.put(USER_NAME, data.userName);
			cv.put(PASSWORD, data.password);
			cv.put(IS_LOGIN, data.isLogin ? 1 : 0);
			cv.put(LAST_TIME, data.time);
			
			// Returns the affected row's id. replace gives -1 when it fails, and a thrown
			// exception leaves 0.
			ret = (int) database.replace(TABLE_NAME, ID, cv);		
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if(null != database)
			{
				database.close();
			}
		}
		return ret;
	}
	
	public void deleteData(int id)
	{
		SQLiteDatabase database = null;
		try
		{
			database = getWritableDatabase();
			database.delete(TABLE_NAME, "id=" + id, null);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if(null != database)
			{
				database.close();
			}
		}
	}
	
	public void clearData()
	{
		SQLiteDatabase database = null;
		try
		{
			database = getWritableDatabase();
			// The condition "1" is true for every row, so the whole table is emptied.
			database.delete(TABLE_NAME, "1", null);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if(null != database)
			{
				database.close();
			}
		}
	}
}
