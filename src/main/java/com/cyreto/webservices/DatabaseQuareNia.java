/*
 * Wraps one local SQLite database. A constructor builds an SQLiteOpenHelper, and open() stores its
 * writable connection in a static field that every static helper then uses, so open() must run on
 * some instance before any helper is called. createTables runs the fixed CREATE statements. The
 * insert, delete, query and update helpers catch and log their errors and report failure as -1,
 * false or null instead of throwing.
 */
package com.cyreto.webservices;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class DatabaseQuareNia
{
	/**
	 * Passed to the helper. The tables are made by createTables, not by the helper's onCreate.
	 */
	public static final int DATABASE_VERSION=1;
	private static final String TAG = "DatabaseClassQuareNia";
	/**
	 * Static, so every instance and all the static helpers share one connection; open() assigns it
	 * only while it is null or closed.
	 */
	private static SQLiteDatabase db;
	/**
	 * Column name used by updateRow, whose WHERE clause is built as ROWID + " = ?"; callers set it
	 * before calling updateRow.
	 */
	public static String ROWID="" ;
	/**
	 * Within this class it is only logged by open(); the helper locates the file by DATABASE_NAME.
	 */
	public static String DATABASE_PATH="/data/data/com.quarenia/databases/";
	public static String DATABASE_NAME = "QuareNia.db";
	
	
	/**
	 * Each statement uses IF NOT EXISTS, so createTables can run on every start without failing on
	 * tables that already exist.
	 */
	private static final String[] ALL_TABLE_CREATE =  {
		 "CREATE TABLE IF NOT EXISTS User (ID INTEGER NOT NULL PRIMARY KEY, UserID nvarchar(50), " +
			" FirstName nvarchar(50), LastName nvarchar(50), Email nvarchar(50), ProfileDescription nvarchar(50), SecurityQuestion nvarchar(50), SecurityAnswer nvarchar(50), Gender nvarchar(50), AccountType nvarchar(50), ImagePath nvarchar(250), CreatedAt nvarchar(50), UpdatedAt nvarchar(50));",	
		 
		 "CREATE TABLE IF NOT EXISTS SearchedOnlineUsers (ID INTEGER NOT NULL PRIMARY KEY, FriendsID nvarchar(50), " +
			" FirstName nvarchar(50), " +
			" LastName nvarchar(50), " +
			" Gender nvarchar(50), " +
			"ImagePath nvarchar(50));",	
		 
		 "CREATE TABLE IF NOT EXISTS ChatHistory (ID INTEGER NOT NULL PRIMARY KEY, SenderUserID nvarchar(50), " +
			" TextMessage nvarchar(50), " +
			" ImagePath nvarchar(50), " +
			" IsRecieved nvarchar(50), " +
			" MessgeType nvarchar(50), " +
			"CreatedAt nvarchar(50));",	
		 
							};
	
	/**
	 * Run by createTables after the CREATE statements; with no entries that loop does nothing.
	 */
	private static final String[] ALL_TABLE_INSERT =  {
							
				};
	
	
	private Context context = null;
	private DatabaseHelper DBHelper;



/****************  Database Helper Class **********************************/

private static class DatabaseHelper extends SQLiteOpenHelper 
{

	DatabaseHelper(Context context)
	{
		
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) 
	{
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
	{
		
		onCreate(db);
	}
}
	
/**
 * Constructor - takes the context to allow the database to be
 * opened/created
 * @param ctx the Context within which to work
 */
public DatabaseQuareNia(Context ctx) 
{
	this.context = ctx;
	// One helper per instance. The connection it opens is still stored in the shared static field.
	DBHelper = new DatabaseHelper(context);
}

/**
 * Returns this, so callers can write new DatabaseQuareNia(ctx).open() and then call createTables
 * or the static helpers.
 */
public DatabaseQuareNia open() throws SQLException 
{
	Log.i("DATABASE_PATH", "DATABASE_PATH "+ DATABASE_PATH);
	// Reuses the shared connection while it is open and only asks the helper again when it is null
	// or closed.
	if(db == null || !db.isOpen())
		db = DBHelper.getWritableDatabase();
	return this;
	
}

//---closes the database---    
public void close() 
{
	// Closes the shared static connection, which affects every instance. If open() was never
	// called, the exception from the null field is caught and printed here.
	try
	{
		if(db.isOpen())
			db.close();
	}
	catch (Exception e) 
	{
		e.printStackTrace();
	}
}

public void createTables() throws SQLException 
{
	// Does nothing unless the shared connection is open.
	if(db.isOpen())
	{
		// One try covers both loops, so the first failing statement stops all the ones after it,
		// and the failure is only logged.
		try
		{
			for(int i=0;i<ALL_TABLE_CREATE.length;i++)
				db.execSQL(ALL_TABLE_CREATE[i]);
			for(int i=0;i<ALL_TABLE_INSERT.length;i++)
				db.execSQL(ALL_TABLE_INSERT[i]);
		}
		catch (SQLException e) 
		{
			Log.d(TAG, e.getMessage());
		}
		catch (Exception e) 
		{
			Log.d(TAG, e.getMessage());
		}
	}
}


/**
 * Returns 1 on success, not the row id. Returns -1 for empty input, a failed insert or any
 * exception.
 */
public static long insertRow(String TABLE_NAME, ContentValues data) 
	{
		long result=-1;
		try
		{
			int k=data.size();
			// An empty ContentValues skips the insert and returns -1.
			if(k>0)
			{
				// Keys are collected first so each value can be read again through getAsString
				// below.
				ArrayList<String> keys=new ArrayList<String>();
				Set<Map.Entry<String, Object>> valSet = data.valueSet();
				Iterator<Map.Entry<String, Object>> valit = valSet.iterator();
				while(valit.hasNext())
				{
					keys.add(valit.next().getKey());
				}
				ContentValues values=new ContentValues();
				for(int i=0;i<keys.size();i++)
				{
					// values that are null or the text "null" are left out of the insert
					if(data.getAsString(keys.get(i))!=null && !data.getAsString(keys.get(i)).equals("null"))
					{
						// Every value is copied as its string form, so an Integer 5 goes in as
						// "5".
						values.put(keys.get(i), data.getAsString(keys.get(i)));
					}
				}
				// CONFLICT_REPLACE deletes any existing row with the same ID primary key and
				// inserts the new one in its place.
				long rowId=db.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
				if(rowId!=-1)
					return 1;

			}
		}
		catch (SQLException e) 
		{
			Log.d(TAG, e.getMessage());
		}
		catch (Exception e) 
		{
			Log.d(TAG, e.getMessage());
		}
		return result;
	}
//---deletes the rows matching the condition---
public static boolean deleteRow(String TABLE_NAME, String Condition) 
{
	boolean result=false;
        if(db.isOpen())
		{
			try
			{
				int k=db.delete(TABLE_NAME, Condition, null);
				if(k>0)
					result= true;
				else
					result= false;
			}
			catch (SQLException e) 
			{
				Log.d(TAG, e.getMessage());
			}
			catch (Exception e) 
			{
				Log.d(TAG, e.getMessage());
			}
		}
        return result;
}

//---runs a raw query---
public static Cursor query(String query) throws SQLException 
{
	Cursor mCursor=null;
	if(db.isOpen())
	{
		try
		{
			mCursor =  db.rawQuery(query, null);
			if (mCursor != null) 
			{
		        // On an empty result moveToFirst returns false but the cursor is still returned,
		        // so callers should check getCount.
		        mCursor.moveToFirst();
		    }
		}
		catch (SQLException e) 
		{
			Log.d(TAG, e.getMessage());
		}
		catch (Exception e) 
		{
			Log.d(TAG, e.getMessage());
		}
	}
	return mCursor;
}

/**
 * Unlike the other helpers it checks db for null, so before open() it returns null instead of
 * throwing. Passing null as the columns selects every column.
 */
public static Cursor getAllRows(String TABLE_NAME, String Condition) 
{
	Cursor mCursor = null;
	if(db!=null)
	{
		if(db.isOpen())
		{
			try
			{
				mCursor = db.query(TABLE_NAME, null, 
						Condition, null, null, null, null);
				if (mCursor != null) 
				{
			        mCursor.moveToFirst();
			    }
	  	    	if (mCursor != null) 
			    {
			        mCursor.moveToFirst();
			    }
			}
			catch (SQLException e) 
			{
				Log.d(TAG, e.getMessage());
			}
			catch (Exception e) 
			{
				Log.d(TAG, e.getMessage());
			}
		}
	}
	return mCursor;
}

/**
 * An instance method, unlike the others. With distinct set, it returns at most the first matching
 * row.
 */
public Cursor getRow(String TABLE_NAME, String Condition) throws SQLException 
{
	Cursor mCursor=null;	
	if(db.isOpen())
	{
		try
		{
			String LIMIT="";
			//STATIC LIMIT :
			LIMIT+="0, 1";
			mCursor = db.query(true, TABLE_NAME, null, 
					Condition, null, null, null, null, LIMIT);
	        if (mCursor != null) 
		    {
		        mCursor.moveToFirst();
		    }
		}
		catch (SQLException e) 
		{
			Log.d(TAG, e.getMessage());
		}
		catch (Exception e) 
		{
			Log.d(TAG, e.getMessage());
		}
	}
	return mCursor;
}
//---updates rows with a single WHERE condition on ROWID---
public static boolean updateRow(String TABLE_NAME, String rowId, ContentValues data) 
{
	boolean result=false;
	if(db.isOpen())
	{
		try
		{
			int k=db.update(TABLE_NAME, data, ROWID +" = ?", new String[] { rowId });
			if(k>0)
				result= true;
			else
				result= false;
		}
		catch (SQLException e) 
		{
			Log.d(TAG, e.getMessage());
		}
		catch (Exception e) 
		{
			Log.d(TAG, e.getMessage());
		}
	}
	return result;
}
//---updates rows with the given WHERE condition---
public static boolean updateAllRow(String TABLE_NAME, ContentValues data, String Condtion) 
{
	boolean result=false;
	if(db.isOpen())
	{
		try
		{
			int k=db.update(TABLE_NAME, data, Condtion, null);
			if(k>0)
				result= true;
			else
				result= false;
		}
		catch (SQLException e) 
		{
			Log.d(TAG, e.getMessage());
		}
		catch (Exception e) 
		{
			Log.d(TAG, e.getMessage());
		}
	}
	return result;
}
/**
 * For statements that return no rows. A true result means no exception was thrown, not that any
 * row was affected.
 */
public static boolean executeQuery(String QUERY)
{
	boolean result=false;
	if(db.isOpen())
	{
		try
		{
			db.execSQL(QUERY);
			result= true;
		}
		catch (SQLException e) 
		{
			Log.d(TAG, e.getMessage());
		}
		catch (Exception e) 
		{
			Log.d(TAG, e.getMessage());
		}
	}
		
	return result;
}
}
