/*
 * Keeps usage-analytics records in a local SQLite database, "moaa.db", using the five tables made
 * in onCreate: one device row in tb_static_info and per-session rows for connections, user-defined
 * events, errors and screens. Callers fill rows through the insert methods, and the update methods
 * later stretch the newest row's end date and period in seconds. They read pending rows back as
 * bean lists, then delete them. sessionId and the stored latitude/longitude preferences are
 * stamped into every per-session insert. A single writable handle, opened when the object is
 * built, serves every write.
 */
package kr.re.etri.dtsc.moaa.dao;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import kr.re.etri.dtsc.moaa.bean.ActivityInfo;
import kr.re.etri.dtsc.moaa.bean.DynamicInfo;
import kr.re.etri.dtsc.moaa.bean.ErrorInfo;
import kr.re.etri.dtsc.moaa.bean.MoaaInfo;
import kr.re.etri.dtsc.moaa.bean.StaticInfo;
import kr.re.etri.dtsc.moaa.bean.UserDef;
import kr.re.etri.dtsc.moaa.common.Utility;

public class MoaaDao extends SQLiteOpenHelper
{
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade with the stored and new numbers;
	 * onUpgrade handles only the step from 2 or lower to 3 or higher.
	 */
	private static final int DATABASE_VERSION = 3;
	
	protected Context context;
	
	/**
	 * Source of the "moaa_latitude" and "moaa_longitude" strings copied into every dynamic,
	 * user-defined, error and activity row; a missing key is stored as "".
	 */
	protected SharedPreferences preferences;
	
	/**
	 * Runs after the super constructor but before the constructor body, so opening here can
	 * trigger onCreate or onUpgrade before context and preferences are set; those callbacks use
	 * only their own parameter.
	 */
	protected SQLiteDatabase database = getWritableDatabase();
	
	/**
	 * Starts null and is copied into the ssid column of each per-session row inserted after
	 * setSessionId.
	 */
	protected String sessionId;
	
	public MoaaDao( Context context )
	{
		super( context, "moaa.db", null, DATABASE_VERSION );
		
		this.context = context;
		
		preferences = this.context.getSharedPreferences( "moaa_preferences", Context.MODE_PRIVATE );
	}
	
	/**
	 * Closes the shared handle that every write method uses, so this call comes last.
	 */
	public void terminate() 
	{ 
		// close SQLiteDatabase
		database.close();

		context = null;
	}
	
	public void setSessionId( String ssid ) { sessionId = ssid; }
	public String getSessionId() { return sessionId; }
	
	/**
	 * SQLiteOpenHelper calls this only for a database with no schema. idx in four tables is
	 * INTEGER PRIMARY KEY, so SQLite fills it on insert with one more than the current maximum.
	 * The MAX(idx) queries below rely on this to find the newest row.
	 */
	@Override
	public void onCreate( SQLiteDatabase database )
	{
		String sql = "";
		
		// send_flag is set back to 0 by each static update and set to 1 by
		// updateStaticInfoAfterSendingData.
		sql =  " CREATE TABLE IF NOT EXISTS tb_static_info( " +
				"   uuid           TEXT PRIMARY KEY NOT NULL " +
				" , api_key        TEXT             NOT NULL " +
				" , api_version    TEXT    DEFAULT '3.0'     " +
				" , device_model   TEXT             NOT NULL " +
				" , device_carrier TEXT             NOT NULL " +
				" , screen_width   INTEGER          NOT NULL " +
				" , screen_height  INTEGER          NOT NULL " +
				" , market         TEXT             NOT NULL " +
				" , os_type        TEXT             NOT NULL " +
				" , os_version     TEXT             NOT NULL " +
				" , app_version    TEXT             NOT NULL " +
				" , date_install   TEXT             NOT NULL " +
				" , date_update    TEXT             NOT NULL " +
				" , user_age       INTEGER DEFAULT 0        " +
				" , user_gender    TEXT             NOT NULL " +
				" , send_flag      INTEGER DEFAULT 0        " +		
				" ) ";
		database.execSQL( sql );
		
		sql =  " CREATE TABLE IF NOT EXISTS tb_dynamic_info( " +
				"   idx            INTEGER PRIMARY KEY " +
				" , ssid           TEXT    DEFAULT ''  " +
				" , date_begin     TEXT            NOT NULL " +
				" , date_end       TEXT            NOT NULL " +
				" , date_period    INTEGER DEFAULT 0        " +
				" , network_type   TEXT            NOT NULL " +
				" , latitude       TEXT " +
				" , longitude      TEXT " +
				" ) ";
		database.execSQL( sql );
		
		sql =  " CREATE TABLE IF NOT EXISTS tb_user_def( " +
				"   idx            INTEGER PRIMARY KEY " +
				" , ssid           TEXT    DEFAULT ''  " +
				" , event_action   TEXT " +
				" , event_label    TEXT " +
				" , event_value    INTEGER DEFAULT 0 " +
				" , date_begin     TEXT " +
				" , date_end       TEXT " +
				" , date_period    INTEGER DEFAULT 0 " +
				" , latitude       TEXT " +
				" , longitude      TEXT " +
				" ) ";
		database.execSQL( sql );
		
		sql =  " CREATE TABLE IF NOT EXISTS tb_error_info( " +
				"   idx            INTEGER PRIMARY KEY " +
				" , ssid           TEXT            NOT NULL " +
				" , error_date     TEXT            NOT NULL " +
				" , error_summary  TEXT            NOT NULL " +
				" , error_message  TEXT            NOT NULL " +
				" , console_log    TEXT " +
				" , latitude       TEXT " +
				" , longitude      TEXT " +
				" ) ";
		database.execSQL( sql );
		
		sql =  " CREATE TABLE IF NOT EXISTS tb_activity_info( " +
				"   idx            INTEGER PRIMARY KEY " +
				" , ssid           TEXT            NOT NULL " +
				" , date_begin     TEXT            NOT NULL " +
				" , date_end       TEXT            NOT NULL " +
				" , date_period    INTEGER DEFAULT 0        " +
				" , activity_class TEXT            NOT NULL " +
				" , activity_title TEXT " +
				" , latitude       TEXT " +
				" , longitude      TEXT " +
				" ) ";
		database.execSQL( sql );
		
	}

	/**
	 * Only databases at version 2 or lower get changes here. The two CREATE statements repeat
	 * onCreate's and must be kept identical to them, so upgraded and fresh databases end up with
	 * the same layout.
	 */
	@Override
	public void onUpgrade( SQLiteDatabase database, int oldVersion, int newVersion )
	{
		if( oldVersion <= 2 && newVersion >= 3 )
		{
			String sql = "";
			// ADD COLUMN with a DEFAULT fills rows that already exist with '' and 0.
			sql = " ALTER TABLE tb_dynamic_info  ADD COLUMN ssid        TEXT    DEFAULT '' ";
			database.execSQL( sql );
			sql = " ALTER TABLE tb_dynamic_info  ADD COLUMN date_period INTEGER DEFAULT  0 ";
			database.execSQL( sql );
			sql = " ALTER TABLE tb_user_def      ADD COLUMN ssid        TEXT    DEFAULT '' ";
			database.execSQL( sql );
			sql = " ALTER TABLE tb_user_def      ADD COLUMN date_period INTEGER DEFAULT  0 ";
			database.execSQL( sql );
			
			sql = " CREATE TABLE IF NOT EXISTS tb_error_info( " +
					"   idx            INTEGER PRIMARY KEY " +
					" , ssid           TEXT            NOT NULL " +
					" , error_date     TEXT            NOT NULL " +
					" , error_summary  TEXT            NOT NULL " +
					" , error_message  TEXT            NOT NULL " +
					" , console_log    TEXT " +
					" , latitude       TEXT " +
					" , longitude      TEXT " +
					" ) ";
			database.execSQL( sql );
			
			sql =  " CREATE TABLE IF NOT EXISTS tb_activity_info( " +
					"   idx            INTEGER PRIMARY KEY " +
					" , ssid           TEXT            NOT NULL " +
					" , date_begin     TEXT            NOT NULL " +
					" , date_end       TEXT            NOT NULL " +
					" , date_period    INTEGER DEFAULT 0        " +
					" , activity_class TEXT            NOT NULL " +
					" , activity_title TEXT " +
					" , latitude       TEXT " +
					" , longitude      TEXT " +
					" ) ";
			database.execSQL( sql );
		}
	}
	
	
	// ------------------------------------------------------------------------------
	// DB Update
	// ------------------------------------------------------------------------------
	public boolean updateDB()
	{
		// Adds tb_static_info.api_version when it is missing. The returned value stays false on
		// every path.
		boolean result = false;
		
		boolean isApiVersionFieldExist = false;
		
		String sql = "PRAGMA table_info( 'tb_static_info' )";
		Cursor cursor = getReadableDatabase().rawQuery( sql, null );
		if( cursor != null )
		{
			if( cursor.getCount() > 0 )
			{
				String name = "";
				while( cursor.moveToNext() )
				{
					int index = cursor.getColumnIndex("name");
					name = cursor.getString(index);

					if( "api_version".compareTo( name ) == 0 )
					{
						isApiVersionFieldExist = true;
						break;
					}
				}
			}
			cursor.close();
		}
		
		// older databases lack the api_version column
		if( isApiVersionFieldExist == false )
		{
			// The existing device row picks up the default '3.0'.
			sql = "ALTER TABLE tb_static_info ADD COLUMN api_version TEXT DEFAULT '3.0'";
			database.execSQL( sql );
		}
		
		return result;
	}
	
	// ------------------------------------------------------------------------------
	// tb_static_info
	// ------------------------------------------------------------------------------
	public void insertStaticInfo( String apiKey )  { insertStaticInfo( apiKey, 0, "-" ); }
	/**
	 * The one-argument form passes age 0 and gender "-". uuid is the primary key, so a second call
	 * with the same Utility.getUuid() value makes execSQL throw a constraint exception instead of
	 * adding a row.
	 */
	public void insertStaticInfo( String apiKey, int userAge, String gender )
	{
		// SQL
		String sql = "";
		String[] params = null;
		
		String today = Utility.getTodayDateString();
    	
		// INSERT : tb_static_info
		sql = "INSERT INTO tb_static_info( "
    			+       "uuid"
    			+ " , " + "api_key"
    			+ " , " + "api_version"
    			+ " , " + "device_model"
    			+ " , " + "device_carrier"
    			+ " , " + "screen_width"
    			+ " , " + "screen_height"
    			+ " , " + "market"
    			+ " , " + "os_type"
    			+ " , " + "os_version"
    			+ " , " + "app_version"
    			+ " , " + "date_install"
    			+ " , " + "date_update"
    			+ " , " + "user_age"
    			+ " , " + "user_gender"
    			+ " ) "
    			+ " VALUES( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? ) ";
		
		// api_version is written as "3.0.0" rather than the column default. Install and update
		// dates are both today, and send_flag keeps its default 0, so the new row counts as
		// unsent.
		params = new String[] { Utility.getUuid()
							  , apiKey
							  , "3.0.0"
				    		  , Utility.getDeviceModel()
				    		  , Utility.getDeviceCarrier()
				    		  , Integer.toString( Utility.getScreenWidth() )
				    		  , Integer.toString( Utility.getScreenHeight() )
				    		  , Utility.getMarket()
				    		  , Utility.getOsType()
				    		  , Utility.getOsVersion()
				    		  , Utility.getAppVersion()
				    		  , today
				    		  , today
				    		  , Integer.toString( userAge )
                              , gender
                              };
		
		database.execSQL( sql, params );
	}
	
	
	/**
	 * There is no WHERE, so every row is refreshed and marked unsent (send_flag 0).
	 */
	public void updateStaticInfo()
	{
		// SQL
		String sql = "";
		String[] params = null;
		String today = Utility.getTodayDateString();
		
		// UPDATE : tb_static_info
		sql = "UPDATE tb_static_info "
	    	+ "     SET " + "api_version"  + "  = ? "
	    	+ "     , "   + "app_version"  + "  = ? "
	    	+ "     , "   + "os_version"   + "   = ? "
	    	+ "     , "   + "date_update"  + "  = ? "
	    	+ "     , "   + "send_flag"    + "    = 0 ";
		
			params = new String[] {	"3.0.0"
							      , Utility.getAppVersion()
							      , Utility.getOsVersion()
							      , today
								};
		database.execSQL( sql, params );
	}
	
	/**
	 * Unconditional like updateStaticInfo, so every row gets the key and is marked unsent, even if
	 * the key is unchanged.
	 */
	public void updateStaticInfoApiKey( String apiKey )
	{
		// SQL
		String sql = "";
		String[] params = null;
		String today = Utility.getTodayDateString();
		
		// UPDATE : tb_static_info
		sql = "UPDATE tb_static_info "
	    	+ "     SET " + "api_key"      + "      = ? "
	    	+ "     , "   + "date_update"  + "  = ? "
	    	+ "     , "   + "send_flag"    + "    = 0 ";
		
			params = new String[] {	apiKey
							      , today
								};
		database.execSQL( sql, params );
	}
	
	
	/**
	 * The WHERE skips rows that already hold this gender, so date_update and send_flag change only
	 * on a real change. For example, with "F" stored, a call with "F" touches nothing, while "M"
	 * updates the row and sets send_flag to 0.
	 */
	public void updateStaticInfoGender( String gender )
	{
		// SQL
		String sql = "";
		String[] params = null;
		
		String today = Utility.getTodayDateString();
		
		// UPDATE : tb_static_info
		sql = "UPDATE tb_static_info "
	    	+ "    SET " + "user_gender" + " =  ? "
	    	+ "     , "   + "date_update" + " =  ? "
	    	+ "     , "   + "send_flag"   + "   =  0 "
	    	+ " WHERE "   + "user_gender" + " <> ? ";
		
		// gender is bound twice, once for SET and once for WHERE, matching the order of the
		// placeholders.
		params = new String[] { gender
						      , today
						      , gender
						      };
		database.execSQL( sql, params );
	}
	
	/**
	 * Same only-on-change rule as the gender update. The bound text is compared as a number
	 * because user_age has INTEGER affinity: with 0 stored by the one-argument insert, a call with
	 * 30 updates the row, and a second call with 30 changes nothing.
	 */
	public void updateStaticInfoAge( int userAge )
	{
		// SQL
		String sql = "";
		String[] params = null;
		
		String today = Utility.getTodayDateString();
		
		// UPDATE : tb_static_info
		sql = "UPDATE tb_static_info "
	    	+ "    SET " + "user_age"    + "    =  ? "
	    	+ "     , "   + "date_update" + " =  ? "
	    	+ "     , "   + "send_flag"   + "   =  0 "
	    	+ " WHERE "   + "user_age"    + "    <> ? ";
		
		params = new String[] { Integer.toString( userAge )
						      , today
						      , Integer.toString( userAge )
						      };
		database.execSQL( sql, params );
	}
	
	/**
	 * Marks every row as sent until a later static update resets the flag.
	 */
	public void updateStaticInfoAfterSendingData()
	{
		// SQL
		String sql = "";
		
		// UPDATE : tb_static_info
		sql = "UPDATE tb_static_info SET send_flag = 1";
		database.execSQL( sql );
	}
	
	/**
	 * Never returns null: an empty table yields a fresh StaticInfo, and otherwise only the first
	 * row is mapped through MoaaInfo.dictionaryFromCursor.
	 */
	public StaticInfo selectStaticInfo()
	{
		StaticInfo staticInfo = new StaticInfo();
		
		// SQL
		String sql = "";
		
		// SELECT : tb_static_info
		sql = "SELECT * FROM tb_static_info";
		Cursor cursor = getReadableDatabase().rawQuery( sql, null );
		if( cursor != null )
		{
			if( cursor.getCount() > 0 )
			{
				cursor.moveToFirst();
				staticInfo.setFromDictionary( MoaaInfo.dictionaryFromCursor( cursor ) );
			}
			cursor.close();
		}
		
		return staticInfo;
	}
	
	
	// ------------------------------------------------------------------------------
	// tb_dynamic_info
	// ------------------------------------------------------------------------------
	
	public void insertDynamicInfo() { insertDynamicInfo( Utility.getTodayDateString() ); }
	/**
	 * Opens a connection record whose end equals its begin and whose date_period keeps its default
	 * 0; updateDynamicInfo later extends the newest such row.
	 */
	public void insertDynamicInfo( String beginDatetime )
	{
		// SQL
		String sql = "";
		String[] params = null;
		
		// INSERT : tb_dynamic_info
		sql =  " INSERT INTO tb_dynamic_info( "
				+      "ssid"
				+ " , "+ "date_begin"
				+ " , "+ "date_end"
				+ " , "+ "network_type"
				+ " , "+ "latitude"
				+ " , "+ "longitude"
				+ " ) "
				+ " VALUES( ?, ?, ?, ?, ?, ? )";
		
		params = new String[] { sessionId
	    		, beginDatetime
	    		, beginDatetime
	    		, Utility.getNetworkType()
	    		, preferences.getString( "moaa_latitude",  "" )
	    		, preferences.getString( "moaa_longitude", "" )
	    		};
		
		database.execSQL( sql, params );
	}
	
	/**
	 * Only the newest row (highest idx) is ever extended; older rows keep the end they had when a
	 * newer row was inserted.
	 */
	public void updateDynamicInfo()
	{
		String sql = "";
		String[] params = null;

		String today = Utility.getTodayDateString();
		String dateEnd = "";
		int index = 0;
		String dateBegin = "";
		long timeDiff = 0;
		
		// SELECT : tb_dynamic_info
		sql =  "SELECT "+ "idx"
				+  " , " + "date_begin"
				+  "   FROM tb_dynamic_info "
				+  "  WHERE " + "idx"
				+  " = ( SELECT MAX( " + "idx" + " ) FROM tb_dynamic_info ) "
				+  "   AND " + "date_begin"
				+  " < ? ";
		
		params = new String[] { today };
		Cursor cursor = getReadableDatabase().rawQuery( sql, params );
		if( cursor != null )
		{
			if( cursor.getCount() > 0 )
			{
				cursor.moveToFirst();
				index = cursor.getInt(0);
				dateBegin = cursor.getString(1);
				
				dateEnd = Utility.getTodayDateString();
				timeDiff = Utility.getTimeDifference( dateBegin, dateEnd );
				// The difference comes back in milliseconds and is truncated to whole seconds:
				// 90500 becomes 90, 800 becomes 0.
				timeDiff /= 1000L;
				
				// A zero period, which means under one second, leaves the row unchanged.
				if( index > 0 &&  timeDiff > 0 )
				{
					// UPDATE : tb_dynamic_info
					sql =  "UPDATE tb_dynamic_info  "
							+ "    SET " + "date_end"
							+ " = ? "
							+ "     , " + "date_period"
							+ " = ? "
							+ " WHERE " + "idx"
							+ " = ? ";

					params = new String[]{ dateEnd
							, String.valueOf( timeDiff )
							, String.valueOf( index )
						};

					database.execSQL(sql, params);
				}
			}
			cursor.close();
		}
	}
	
	public ArrayList<DynamicInfo> selectDynamicInfo() { return selectDynamicInfo( false ); }
	/**
	 * With false, which the no-argument form passes, the newest row is left out because it may
	 * still be extended: rows 1, 2 and 3 give 1 and 2, and a single row gives an empty list. With
	 * true, all rows are returned. On an empty table MAX is NULL, the comparison is never true,
	 * and the list is empty.
	 */
	public ArrayList<DynamicInfo> selectDynamicInfo( boolean isMaxIndex )
	{
		ArrayList<DynamicInfo> result = new ArrayList<DynamicInfo>();
		
		// SQL
		String sql = "";
		
		// SELECT : tb_dynamic_info
		Cursor cursor = null;
		
		if( isMaxIndex )
		{
			sql = "SELECT * FROM tb_dynamic_info";
			cursor = getReadableDatabase().rawQuery( sql, null );
		}
		else	
		{
			sql = "SELECT * FROM tb_dynamic_info WHERE idx < ( SELECT MAX( idx ) from tb_dynamic_info )";
			cursor = getReadableDatabase().rawQuery( sql, null );			
		}
		
		if( cursor != null )
		{
			DynamicInfo dynamicInfo = null;
			
			if( cursor.getCount() > 0 )
			{
				while( cursor.moveToNext() )
				{
					dynamicInfo = new DynamicInfo();
					dynamicInfo.setFromDictionary( MoaaInfo.dictionaryFromCursor( cursor ) );
					result.add( dynamicInfo );
				}
			}
			cursor.close();
		}
		
		return result;
	}

	public void deleteDynamicInfo() { deleteDynamicInfo( false ); }
	/**
	 * Uses the same split as selectDynamicInfo. The rows removed with false match those returned
	 * by selectDynamicInfo(false) only if nothing is inserted between the two calls; otherwise the
	 * previous newest row is removed unread.
	 */
	public void deleteDynamicInfo( boolean isMaxIndex )
	{
		// SQL
		String sql = "";
		
		// DELETE : tb_dynamic_info
		if( isMaxIndex )
		{
			sql = "DELETE FROM tb_dynamic_info";
			database.execSQL( sql );
		}
		else
		{
			sql = "DELETE FROM tb_dynamic_info WHERE idx < ( SELECT MAX(idx) from tb_dynamic_info )";
			database.execSQL( sql );
		}
	}
	
	
	// ------------------------------------------------------------------------------
	// tb_user_def
	// ------------------------------------------------------------------------------
	public int insertUserDef( String action, String label, long value )
	{
		// SQL
		String sql = "";
		String[] params = null;
		
		// Stays 0 if the rowid query returns nothing. Otherwise it holds the new row's idx, which
		// a caller passes to updateUserDef to close that event.
		int inserted_rowid = 0;
		
		String today = Utility.getTodayDateString();
		
		// INSERT : tb_user_def
		sql =  " INSERT INTO tb_user_def( " 
				+      "ssid"
				+ " , "+ "event_action"
				+ " , "+ "event_label"
				+ " , "+ "event_value"
				+ " , "+ "date_begin"
				+ " , "+ "date_end"
				+ " , "+ "latitude"
				+ " , "+ "longitude"
				+ " ) "
				+ " VALUES( ?, ?, ?, ?, ?, ?, ?, ? ) ";
		
	    // action and label pass through Utility.trimToEmpty; the long value is bound as text into
	    // an INTEGER column, and begin and end both start as now.
	    params = new String[] { sessionId
	    		, Utility.trimToEmpty( action )
	    		, Utility.trimToEmpty( label )
	    		, Long.toString( value )
	    		, today
	    		, today
	    		, preferences.getString( "moaa_latitude",  "" )
	    		, preferences.getString( "moaa_longitude", "" )
	    		};
		
		database.execSQL( sql, params );

		
		// SELECT : inserted rowid
		sql = "SELECT last_insert_rowid() AS rowid FROM tb_user_def LIMIT 1";
		Cursor cursor = getReadableDatabase().rawQuery( sql, null );
		if( cursor != null )
		{
			if( cursor.getCount() > 0 )
			{
				cursor.moveToFirst();
				inserted_rowid = cursor.getInt(0);
			}
			cursor.close();
		}
		
		return inserted_rowid;
	}
	
	/**
	 * Looks up one event by idx; an unknown idx changes nothing. Unlike updateDynamicInfo, no date
	 * filter is in the SQL; only a period of at least one second leads to the UPDATE.
	 */
	public void updateUserDef( int index )
	{
		String sql = "";
		String[] params = null;
		
		String dateBegin = "";
		String dateEnd = "";
		long timeDiff = 0;
		
		// SELECT : tb_user_def
		sql = "SELECT " + "date_begin"
			+ "   FROM tb_user_def"
			+ "  WHERE " + "idx"
			+ " = ? ";

		params = new String[] { Integer.toString( index ) };
		Cursor cursor = getReadableDatabase().rawQuery( sql, params );
		if( cursor != null )
		{
			if( cursor.getCount() > 0 )
			{
				cursor.moveToFirst();
				dateBegin = cursor.getString(0);
				dateEnd = Utility.getTodayDateString();
				// For example, a begin 3.4 s ago gives 3400 ms, stored as a period of 3.
				timeDiff = Utility.getTimeDifference( dateBegin, dateEnd );
				timeDiff /= 1000L;

				if( timeDiff > 0 )
				{
					// UPDATE : tb_user_def
					sql = "UPDATE tb_user_def  "
						+ "    SET " + "date_end"
						+ " = ? "
						+ "     , " + "date_period"
						+ " = ? "
						+ " WHERE " + "idx"
						+ " = ? ";

					params = new String[]{ dateEnd
										 , String.valueOf( timeDiff )
										 , String.valueOf( index )
										 };

					database.execSQL(sql, params);
				}
			}
			cursor.close();
		}
	}
	
	/**
	 * Returns every event with no newest-row exclusion, so an event not yet closed by
	 * updateUserDef comes back with end equal to begin and period 0.
	 */
	public ArrayList<UserDef> selectUserDef()
	{
		ArrayList<UserDef> result = new ArrayList<UserDef>();
		
		// SQL
		String sql = "";
		
		// SELECT : tb_user_def
		sql = "SELECT * FROM tb_user_def";
		Cursor cursor = getReadableDatabase().rawQuery( sql, null );
		if( cursor != null )
		{
			UserDef userDef = null;
			
			if( cursor.getCount() > 0 )
			{
				while( cursor.moveToNext() )
				{
					userDef = new UserDef();
					userDef.setFromDictionary( MoaaInfo.dictionaryFromCursor( cursor ) );
					
					result.add( userDef );
				}
			}
			
			cursor.close();
		}
		
		return result;
	}
	
	/**
	 * Removes every event. Without AUTOINCREMENT an emptied table can hand out idx 1 again, so an
	 * idx kept from an earlier insertUserDef may then match a different row.
	 */
	public void deleteUserDef()
	{
		String sql = "";
		
		// DELETE : tb_user_def
		sql = "DELETE FROM tb_user_def";
		database.execSQL( sql );
	}

	
	// ------------------------------------------------------------------------------
	// tb_error_info
	// ------------------------------------------------------------------------------	
	public void insertErrorInfo( String errorDate, String errorSummary, String errorMessage, String consoleLog )
	{
		// SQL
		String sql = "";
		String[] params = null;
		
		// INSERT : tb_error_info
		sql =  " INSERT INTO tb_error_info( "
				+      "ssid"
				+ " , "+ "error_date"
				+ " , "+ "error_summary"
				+ " , "+ "error_message"
				+ " , "+ "console_log"
				+ " , "+ "latitude"
				+ " , "+ "longitude"
				+ " ) "
				+ " VALUES( ?, ?, ?, ?, ?, ?, ? ) ";
		
		// The error date comes from the caller rather than the clock; all four texts pass through
		// Utility.trimToEmpty before binding.
		params = new String[] { sessionId
	    		, Utility.trimToEmpty( errorDate     )
	    		, Utility.trimToEmpty( errorSummary  )
	    		, Utility.trimToEmpty( errorMessage  )
	    		, Utility.trimToEmpty( consoleLog    )
	    		, preferences.getString( "moaa_latitude",  "" )
	    		, preferences.getString( "moaa_longitude", "" )
	    		};		
		database.execSQL( sql, params );
	}
	
	public ArrayList<ErrorInfo> selectErrorInfo()
	{
		// Returns every error row; nothing is excluded.
		ArrayList<ErrorInfo> result = new ArrayList<ErrorInfo>();
		
		// SQL
		String sql = "";

		// SELECT : tb_error_info
		sql = "SELECT * FROM tb_error_info";
		Cursor cursor = getReadableDatabase().rawQuery( sql, null );
		if( cursor != null )
		{
			ErrorInfo errorInfo = null;
			
			if( cursor.getCount() > 0 )
			{
				while( cursor.moveToNext() )
				{
					errorInfo = new ErrorInfo();
					errorInfo.setFromDictionary( MoaaInfo.dictionaryFromCursor( cursor ) );
					result.add( errorInfo );
				}
			}
			cursor.close();
		}

		return result;
	}
	
	/**
	 * Removes every error row, including any inserted after the last selectErrorInfo.
	 */
	public void deleteErrorInfo()
	{
		String sql = "";
		
		// DELETE : tb_error_info
		sql = "DELETE FROM tb_error_info";
		database.execSQL( sql );
	}
	
	
	// ------------------------------------------------------------------------------
	// tb_activity_info
	// ------------------------------------------------------------------------------
	public void insertActivityInfo( String activityClass )
	{
		// SQL
		String sql = "";
		String[] params = null;
		
		String today = Utility.getTodayDateString();
		
		// INSERT : tb_activity_info
		sql =  " INSERT INTO tb_activity_info( "
				+      "ssid"
				+ " , "+ "activity_class"
				+ " , "+ "date_begin"
				+ " , "+ "date_end"
				+ " , "+ "latitude"
				+ " , "+ "longitude"
				+ " ) "
				+ " VALUES( ?, ?, ?, ?, ?, ? )";
		
		// Starts a screen record with begin and end both now, a NULL title and a period of 0;
		// updateActivityInfoTitle and updateActivityInfo later fill in the newest row.
		params = new String[] { sessionId
	    		, activityClass
	    		, today
	    		, today
	    		, preferences.getString( "moaa_latitude",  "" )
	    		, preferences.getString( "moaa_longitude", "" )
	    		};		
		database.execSQL( sql, params );
	}
	
	/**
	 * Records a finished screen in one step, with its period taken from the caller's dates.
	 */
	public void insertActivityInfo( String activityClass, String activityTitle, String dateBegin, String dateEnd )
	{
		// SQL
		String sql = "";
		String[] params = null;
		
		long timeDiff = 0;
		
		timeDiff = Utility.getTimeDifference( dateBegin, dateEnd );
		// Milliseconds are truncated to seconds. Unlike the update methods, no positive check
		// applies, so whatever the difference gives is stored.
		timeDiff /= 1000L;
		
		// INSERT : tb_activity_info
		sql =  " INSERT INTO tb_activity_info( "
				+      "ssid"
				+ " , "+ "activity_class"
				+ " , "+ "activity_title"
				+ " , "+ "date_begin"
				+ " , "+ "date_end"
				+ " , "+ "date_period"
				+ " , "+ "latitude"
				+ " , "+ "longitude"
				+ " ) "
				+ " VALUES( ?, ?, ?, ?, ?, ?, ?, ? )";
		
		params = new String[] { sessionId
				, activityClass
				, activityTitle
				, dateBegin
				, dateEnd
				, String.valueOf( timeDiff )
	    		, preferences.getString( "moaa_latitude",  "" )
	    		, preferences.getString( "moaa_longitude", "" )
				};
		database.execSQL( sql, params );
	}
	
	/**
	 * Titles only the newest row, so it must follow the insertActivityInfo call it belongs to; on
	 * an empty table nothing changes.
	 */
	public void updateActivityInfoTitle( String activityTitle )
	{
		// SQL
		String sql = "";
		String[] params = null;
		
		// UPDATE : tb_activity_info
		sql =  "UPDATE tb_activity_info "
				+ "    SET " + "activity_title"
				+ "  = ? " 
				+ " WHERE " + "idx"
				+ " = ( SELECT MAX( " + "idx" + " ) FROM tb_activity_info )";
		
		params = new String[] { activityTitle };		
		database.execSQL( sql, params );
	}
	
	/**
	 * Works like updateDynamicInfo on tb_activity_info: it extends the newest row only when that
	 * row began before now and at least one whole second has passed.
	 */
	public void updateActivityInfo()
	{
		String sql = "";
		String[] params = null;

		String today = Utility.getTodayDateString();
		String dateEnd = "";
		int index = 0;
		String dateBegin = "";
		long timeDiff = 0;
		
		// SELECT : tb_activity_info
		sql =  "SELECT "+ "idx"
				+  " , " + "date_begin"
				+  "   FROM tb_activity_info "
				+  "  WHERE " + "idx"
				+  " = ( SELECT MAX( " + "idx" + " ) FROM tb_activity_info ) "
				+  "   AND " + "date_begin"
				+  " < ? ";
		
		params = new String[] { today };
		Cursor cursor = getReadableDatabase().rawQuery( sql, params );
		if( cursor != null )
		{
			if( cursor.getCount() > 0 )
			{
				cursor.moveToFirst();
				index = cursor.getInt(0);
				dateBegin = cursor.getString(1);
				
				dateEnd = Utility.getTodayDateString();
				timeDiff = Utility.getTimeDifference( dateBegin, dateEnd );
				timeDiff /= 1000L;
				
				if( index > 0 &&  timeDiff > 0 )
				{
					// UPDATE : tb_activity_info
					sql =  "UPDATE tb_activity_info  "
							+ "    SET " + "date_end"
							+ " = ? "
							+ "     , " + "date_period"
							+ " = ? "
							+ " WHERE " + "idx"
							+ " = ? ";

					params = new String[]{ dateEnd
							, String.valueOf( timeDiff )
							, String.valueOf( index )
						};

					database.execSQL(sql, params);
				}
			}
			cursor.close();
		}
	}
	
	/**
	 * Always leaves out the newest row, with no flag to include it; one row or none gives an empty
	 * list.
	 */
	public ArrayList<ActivityInfo> selectActivityInfo()
	{
		ArrayList<ActivityInfo> result = new ArrayList<ActivityInfo>();
		
		// SQL
		String sql = "";
		
		// SELECT : tb_activity_info
		Cursor cursor = null;
		
		sql = "SELECT * FROM tb_activity_info WHERE idx < ( SELECT MAX( idx ) from tb_activity_info )";
		cursor = getReadableDatabase().rawQuery( sql, null );			
		
		if( cursor != null )
		{
			ActivityInfo activityInfo = null;
			
			if( cursor.getCount() > 0 )
			{
				while( cursor.moveToNext() )
				{
					activityInfo = new ActivityInfo();
					activityInfo.setFromDictionary( MoaaInfo.dictionaryFromCursor( cursor ) );
					result.add( activityInfo );
				}
			}
			cursor.close();
		}
		
		return result;
	}
	
	/**
	 * Keeps the newest row. A row inserted between selectActivityInfo and this call makes the
	 * previous newest row deleted without having been read.
	 */
	public void deleteActivityInfo()
	{
		// SQL
		String sql = "";
		
		sql = "DELETE FROM tb_activity_info WHERE idx < ( SELECT MAX(idx) from tb_activity_info )";
		database.execSQL( sql );
	}
}
