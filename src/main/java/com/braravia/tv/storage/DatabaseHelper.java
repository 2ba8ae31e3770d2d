/*
 * Keeps the app's local SQLite data in four tables: global key and value settings, the channel
 * list, favorites and packages. ChannelApi fills the lists by dropping and recreating a table and
 * then inserting each row of a server reply. The read methods return the rows as Channel,
 * FavoriteChannel and PackageInfo objects through the mapper methods, which read columns by
 * position. getInstance hands out one shared instance. The table definitions appear in onCreate
 * and again in each recreate method, and the column arrays and mapper indexes follow the same
 * order, so a column change must be made in all of them.
 */
package com.braravia.tv.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Database Operations
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	/**
	 * Created on the first getInstance call and reused after that.
	 */
	private static DatabaseHelper instance;
	private static final String DATABASE_NAME = "atn.db";
	/**
	 * Raising this value makes SQLiteOpenHelper call onUpgrade, which drops all stored data.
	 */
	private static final int DATABASE_VERSION = 1; 

	/**
	 * The mapper methods read columns by index, so the order in these arrays must match the
	 * positions they read.
	 */
	private String[] globalColumns = { "_id", "global_property", "global_value" };
	private String[] channelColumns = { "_id", "channel_name", "channel_id", "channel_streaming_url", "channel_favorite" };
	private String[] favoriteColumns = { "_id", "channel_name", "channel_id", "channel_streaming_url" };
	private String[] packageColumns = { "_id", "package_name", "package_id", "package_expiry" };
	private final Context context;

	/**
	 * The context passed on the first call builds the instance; contexts passed on later calls are
	 * ignored.
	 */
	public static DatabaseHelper getInstance(Context ctx) {
		  if (instance == null) {
		    instance = new DatabaseHelper(ctx);
		  }
		  return instance;
		}
	
	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		// The field keeps the application context; the superclass receives the context as passed.
		this.context = context.getApplicationContext();
	}
	
	/**
	 * Reads by position: 0 is _id, 1 the property, 2 the value, matching globalColumns.
	 */
	private GlobalProperty toGlobal(Cursor cursor) {
		GlobalProperty property = new GlobalProperty();
		property.setId(cursor.getLong(0));
		property.setProperty(cursor.getString(1));
		property.setValue(cursor.getString(2));
		return property;
	}
	
	/**
	 * Positions 0 to 4 follow channelColumns; the SELECT * query in searchChannels relies on the
	 * table's own column order being the same.
	 */
	private Channel toChannel(Cursor cursor) {
		Channel channel = new Channel();
		channel.setId(cursor.getLong(0));
		channel.setName(cursor.getString(1));
		channel.setChannelId(cursor.getString(2));
		//region:this code expands with any columns inputted in to this table  
		channel.setStreamingUrl(cursor.getString(3));
		channel.setFavorite(cursor.getString(4));
		//endregion
		return channel;
	}
	
	private FavoriteChannel toFavorite(Cursor cursor) {
		FavoriteChannel favorite = new FavoriteChannel();
		favorite.setId(cursor.getLong(0));
		favorite.setName(cursor.getString(1));
		favorite.setChannelId(cursor.getString(2));
		//region:this code expands with any columns inputted in to this table  
		favorite.setStreamingUrl(cursor.getString(3));
		//endregion
		return favorite;
	}
	
	/**
	 * Used both with packageColumns and with SELECT * in getPackages; both work because both give
	 * _id, name, id and expiry in that order.
	 */
	private PackageInfo toPackage(Cursor cursor) {
		PackageInfo packageInfo = new PackageInfo();
		packageInfo.setId(cursor.getLong(0));
		packageInfo.setName(cursor.getString(1));
		packageInfo.setPackageId(cursor.getString(2));
		packageInfo.setExpiry(cursor.getString(3));
		return packageInfo;
	}
	
	// Method is called during creation of the database
	@Override
	public void onCreate(SQLiteDatabase database) {
		//region:this code expands with any columns inputted in to this table
		database.execSQL("create table global(_id integer primary key autoincrement, global_property text not null, global_value text not null);");
		// Every column is not null, so inserting a row with a null name, id, URL or favorite makes
		// the insert fail.
		database.execSQL("create table channels(_id integer primary key autoincrement, channel_name text not null, channel_id text not null, channel_streaming_url text not null, channel_favorite text not null);");
		database.execSQL("create table favorite(_id integer primary key autoincrement, channel_name text not null, channel_id text not null, channel_streaming_url text not null);");
		database.execSQL("create table package(_id integer primary key autoincrement, package_name text not null, package_id text not null, package_expiry text not null);");
		//endregion
	}

	// Method is called during an upgrade of the database,
	// e.g. if you increase the database version
	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion,
			int newVersion) {
		// All four tables are dropped and recreated, so stored credentials and lists are lost on
		// any version change.
		Log.w(DatabaseHelper.class.getName(),
				"Upgrading database from version " + oldVersion + " to "
						+ newVersion + ", which will destroy all old data");
		//region:this code expands with any columns inputted in to this table
		database.execSQL("DROP TABLE IF EXISTS channels");
		database.execSQL("DROP TABLE IF EXISTS favorite");
		database.execSQL("DROP TABLE IF EXISTS global");
		database.execSQL("DROP TABLE IF EXISTS package");
		//endregion
		onCreate(database);
	}

	public void updateGlobal(String property, String value) {
		// Changes only an existing row; a property with no row stays absent, so insertGlobal has
		// to create the row first.
		String updateQuery = "UPDATE  global SET global_value=? where global_property=?";
		SQLiteDatabase db = this.getWritableDatabase();

		Cursor cursor = db.rawQuery(updateQuery, new String[] { String.valueOf(value), String.valueOf(property) });
		if (!(cursor == null || cursor.isClosed())) {
			// With rawQuery the statement runs only when the cursor is first stepped, so
			// moveToFirst is what applies the update; closing the cursor without it would leave
			// the update unrun.
			cursor.moveToFirst();
			cursor.close();
		}
	}
	
	/**
	 * Counts by loading every row and taking the cursor's row count; returns 0 if no open cursor
	 * comes back.
	 */
	public int countGlobals() {
		int rowCount = 0;
		String countQuery = "SELECT  * FROM global";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
		if (!(cursor == null || cursor.isClosed())) {
	          rowCount = cursor.getCount();
	          cursor.close();
        }
		return rowCount;
    }
	
	public int countChannels() {
		int rowCount = 0;
		String countQuery = "SELECT  * FROM channels";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
		if (!(cursor == null || cursor.isClosed())) {
	          rowCount = cursor.getCount();
	          cursor.close();
        }
		return rowCount;
    }
	
	public int countFavorites() {
		int rowCount = 0;
		String countQuery = "SELECT  * FROM favorite";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
		if (!(cursor == null || cursor.isClosed())) {
	          rowCount = cursor.getCount();
	          cursor.close();
        }
		return rowCount;
    }
	
	public int countPackages(String status) {
		int rowCount = 0;
		String countQuery = null;
	    // ACTIVE, in any letter case, selects expiries that contain no hyphen; any other status
	    // selects rows whose expiry is exactly "-". An expiry that contains a hyphen but is not
	    // exactly "-" falls in neither set.
	    if (status.equalsIgnoreCase("ACTIVE"))
			countQuery = "SELECT * FROM package WHERE package_expiry NOT LIKE  '%-%'";
		else
			countQuery = "SELECT * FROM package WHERE package_expiry='-'";
		SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
		if (!(cursor == null || cursor.isClosed())) {
	          rowCount = cursor.getCount();
	          cursor.close();
        }
		return rowCount;
    }
	
	/**
	 * An empty table gives an empty list: moveToFirst on zero rows leaves isAfterLast true, so the
	 * loop body never runs.
	 */
	public List<Channel> getAllChannels() {
	    List<Channel> channels = new ArrayList<Channel>();

	    SQLiteDatabase db = this.getReadableDatabase();
	    Cursor cursor = db.query("channels", channelColumns, null, null, null, null, null);
		cursor.moveToFirst();
	    while (!(cursor.isAfterLast())) {
	    	Channel channel = toChannel(cursor);
	    	channels.add(channel);
	    	cursor.moveToNext();
	    }
		// Closing cursor
		cursor.close();
	    return channels;
	  }
	
	public List<FavoriteChannel> getAllFavorites() {
	    List<FavoriteChannel> favorites = new ArrayList<FavoriteChannel>();

	    SQLiteDatabase db = this.getReadableDatabase();
	    Cursor cursor = db.query("favorite", favoriteColumns, null, null, null, null, null);
		cursor.moveToFirst();
	    while (!(cursor.isAfterLast())) {
	    	FavoriteChannel favorite = toFavorite(cursor);
	    	favorites.add(favorite);
	    	cursor.moveToNext();
	    }
		// Closing cursor
		cursor.close();
	    return favorites;
	  }
	
	/**
	 * Uses the same two filters as countPackages, so for the same status the list size equals that
	 * count.
	 */
	public List<PackageInfo> getPackages(String status) {
	    List<PackageInfo> packageInfo = new ArrayList<PackageInfo>();
	    SQLiteDatabase db = this.getReadableDatabase();
	    Cursor cursor = null;
	    if (status.equalsIgnoreCase("ACTIVE"))
	    	cursor = db.rawQuery("SELECT * FROM package WHERE package_expiry NOT LIKE  '%-%'", null);
		else
	    	cursor = db.rawQuery("SELECT * FROM package WHERE package_expiry='-'", null);
		cursor.moveToFirst();
	    while (!(cursor.isAfterLast())) {
	    	PackageInfo packageItem = toPackage(cursor);
	    	packageInfo.add(packageItem);
	    	cursor.moveToNext();
	    }
		// Closing cursor
		cursor.close();
	    return packageInfo;
	  }
	
	public List<Channel> searchChannels(String searchString) {
	      List<Channel> channels = new ArrayList<Channel>();  
	      SQLiteDatabase db = this.getReadableDatabase();   
	      // The search text is wrapped in % for a substring match and passed as an argument; % or
	      // _ inside it still act as LIKE wildcards, and SQLite LIKE ignores ASCII letter case.
	      Cursor cursor = db.rawQuery("SELECT * FROM channels WHERE channel_name like ? ", new String[] { "%" + searchString + "%" });
		  cursor.moveToFirst();
	      while (!(cursor.isAfterLast())) {
	    	    Channel channel = toChannel(cursor);
	    	    channels.add(channel);
	    	    cursor.moveToNext();
	      }
	      // Closing cursor
	      cursor.close();   
	      return channels;
	}
	
	public List<FavoriteChannel> searchFavorites(String searchString) {
	      List<FavoriteChannel> favorites = new ArrayList<FavoriteChannel>();  
	      SQLiteDatabase db = this.getReadableDatabase();   
	      Cursor cursor = db.rawQuery("SELECT * FROM favorite WHERE channel_name like ? ", new String[] { "%" + searchString + "%" });
		  cursor.moveToFirst();
	      while (!(cursor.isAfterLast())) {
	    	    FavoriteChannel favorite = toFavorite(cursor);
	    	    favorites.add(favorite);
	    	    cursor.moveToNext();
	      }
	      // Closing cursor
	      cursor.close();   
	      return favorites;
	}
	
	/**
	 * Returns the value of the first row with that property, or the empty default when no row
	 * matches.
	 */
	public String getGlobalValue(String property) {
	    String globalValue = "";

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery("SELECT * FROM global WHERE global_property=?", new String[] { String.valueOf(property) });

		// Move to first row
		if (cursor.moveToFirst()) {
			globalValue = cursor.getString(cursor.getColumnIndex("global_value"));
		}
		// Closing cursor
		cursor.close();
		// Return global value
		return globalValue;
	}

	public GlobalProperty insertGlobal(String key, String value) {
		long insertId = 0;

		// Open or create the database
		SQLiteDatabase db = this.getWritableDatabase();

		// Create global property
		ContentValues values = new ContentValues();
		values.put("global_property", key);
		values.put("global_value", value);
		// insert returns the new row id, which the query below uses to read the row back so that
		// the returned object carries the assigned _id.
		insertId = db.insert("global", null, values);

		// Read back the inserted row
		Cursor cursor = db.query("global", globalColumns,
				"_id = " + insertId, null, null, null, null);
		cursor.moveToFirst();
		GlobalProperty newGlobal = toGlobal(cursor);

		// Closing cursor
		cursor.close();
		// Return global
		return newGlobal;
	}
	
	/**
	 * Same insert-and-read-back steps as insertGlobal; fetchPackages has already replaced a null
	 * expiry with "-" before calling.
	 */
	public PackageInfo insertPackage(String name, String id, String expiry) {
		long insertId = 0;

		// Open or create the database
		SQLiteDatabase db = this.getWritableDatabase();

		// Create package
		ContentValues values = new ContentValues();
		values.put("package_name", name);
		values.put("package_id", id);
		values.put("package_expiry", expiry);
		insertId = db.insert("package", null, values);

		// Read back the inserted row
		Cursor cursor = db.query("package", packageColumns,
				"_id = " + insertId, null, null, null, null);
		cursor.moveToFirst();
		PackageInfo newPackage = toPackage(cursor);

		// Closing cursor
		cursor.close();
		// Return package
		return newPackage;
	}
	
	public Channel insertChannel(String name, String id, String url, String favorite) {
		long insertId = 0;

		// Open or create the database
		SQLiteDatabase db = this.getWritableDatabase();

		// Create channel
		ContentValues values = new ContentValues();
		//region:this code expands with any columns inputted in to this table
		values.put("channel_name", name);
		values.put("channel_id", id);
		values.put("channel_streaming_url", url);
		// Stored as text; markFavorite and unmarkFavorite later overwrite it with "true" or
		// "false".
		values.put("channel_favorite", favorite);
		//endregion
		insertId = db.insert("channels", null, values);

		// Read back the inserted row
		Cursor cursor = db.query("channels", channelColumns,
				"_id = " + insertId, null, null, null, null);
		cursor.moveToFirst();
		Channel newChannel = toChannel(cursor);

		// Closing cursor
		cursor.close();
		// Return
		return newChannel;
	}
	
	public FavoriteChannel insertFavorite(String name, String id, String url) {
		long insertId = 0;

		// Open or create the database
		SQLiteDatabase db = this.getWritableDatabase();

		// Create channel
		ContentValues values = new ContentValues();
		//region:this code expands with any columns inputted in to this table
		values.put("channel_name", name);
		values.put("channel_id", id);
		values.put("channel_streaming_url", url);
		//endregion
		insertId = db.insert("favorite", null, values);

		// Read back the inserted row
		Cursor cursor = db.query("favorite", favoriteColumns,
				"_id = " + insertId, null, null, null, null);
		cursor.moveToFirst();
		FavoriteChannel newFavorite = toFavorite(cursor);

		// Closing cursor
		cursor.close();
		// Return
		return newFavorite;
	}
	
	/**
	 * Sets the flag on every channels row with that channel id; it runs through the same cursor
	 * stepping as updateGlobal.
	 */
	public void unmarkFavorite(String id) {
		String updateQuery = "UPDATE  channels SET channel_favorite='false' where channel_id=?";
		SQLiteDatabase db = this.getWritableDatabase();
		    
		Cursor cursor = db.rawQuery(updateQuery, new String[] { String.valueOf(id) });
		if (!(cursor == null || cursor.isClosed())) {
		      cursor.moveToFirst();
		      cursor.close();
		}
	}
	
	/**
	 * Deletes the favorite rows for that channel id; the flag in the channels table is left for
	 * unmarkFavorite to change.
	 */
	public void removeFavorite(String id) {
		String deleteQuery = "DELETE FROM  favorite where channel_id=?";
		SQLiteDatabase db = this.getWritableDatabase();
		    	
		Cursor cursor = db.rawQuery(deleteQuery, new String[] { String.valueOf(id) });
		if (!(cursor == null || cursor.isClosed())) {
		      cursor.moveToFirst();
		      cursor.close();
		}
	}

	/**
	 * Drops and recreates the table with the same definition as onCreate, leaving an empty table
	 * for fetchPackages to fill.
	 */
	public void recreatePackagesTable() {
		// Open or create the database
		SQLiteDatabase db = this.getWritableDatabase();
		// Recreate table
		db.execSQL("DROP TABLE IF EXISTS package");
		db.execSQL("create table package(_id integer primary key autoincrement, package_name text not null, package_id text not null, package_expiry text not null);");
	}
	
	public void markFavorite(String id) {
		String updateQuery = "UPDATE  channels SET channel_favorite='true' where channel_id=?";
		SQLiteDatabase db = this.getWritableDatabase();
		    
		Cursor cursor = db.rawQuery(updateQuery, new String[] { String.valueOf(id) });
		if (!(cursor == null || cursor.isClosed())) {
		      cursor.moveToFirst();
		      cursor.close();
		}
	}
	
	/**
	 * Same definition as in onCreate; fetchChannels calls this before inserting a new list.
	 */
	public void recreateChannelsTable() {
		// Open or create the database
		SQLiteDatabase db = this.getWritableDatabase();
		// Recreate table
		db.execSQL("DROP TABLE IF EXISTS channels");
		db.execSQL("create table channels(_id integer primary key autoincrement, channel_name text not null, channel_id text not null, channel_streaming_url text not null, channel_favorite text not null);");
	}
	
	/**
	 * Same definition as in onCreate; fetchFavorites calls this before inserting a new list.
	 */
	public void recreateFavoritesTable() {
		// Open or create the database
		SQLiteDatabase db = this.getWritableDatabase();
		// Recreate table
		db.execSQL("DROP TABLE IF EXISTS favorite");
		db.execSQL("create table favorite(_id integer primary key autoincrement, channel_name text not null, channel_id text not null, channel_streaming_url text not null);");
	}
}
