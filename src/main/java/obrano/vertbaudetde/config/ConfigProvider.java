/*
 * Serves four SQLite tables (config, secondloads, tasks and links) through one content provider,
 * each addressed by a URI whose single path segment is the table name. A static UriMatcher turns
 * that path into an int code, and query, insert, update, delete and getType each switch on the
 * code to pick the table. query also applies a per-table projection map. The nested DatabaseHelper
 * owns the schema: it creates all four tables on first open and drops and recreates them on any
 * version increase. Writes call notifyChange on the URI, so cursors returned by query are told to
 * reload.
 */
package obrano.vertbaudetde.config;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import java.util.HashMap;

import obrano.vertbaudetde.utils.LogUtils;

public class ConfigProvider extends ContentProvider {
    /**
     * Used only by the log line in onUpgrade.
     */
    static final String TAG = LogUtils.makeLogTag(ConfigProvider.class);

	/**
	 * Name of the database file; renaming it makes the helper create a new, empty database rather
	 * than open the existing one.
	 */
	private static final String DATABASE_NAME = "ConfigVertbaudet2.db";
	/**
	 * Not final, and read each time a DatabaseHelper is built. A value above the version stored in
	 * the file makes the next open run onUpgrade, which wipes every table.
	 */
	public static  int DATABASE_VERSION = 5;
	public static final String TABLE_SECONDLOADS_NAME = "secondloads";
	public static final String TABLE_TASKS_NAME = "tasks";
	public static final String TABLE_LINKS_NAME = "links";
	public static final String TABLE_CONFIG_NAME = "config";
	/**
	 * Must match the authority the provider is registered under, or the URIs below resolve to no
	 * provider.
	 */
	public static final String AUTHORITY = "obrano.vertbaudetde.config.ConfigProvider";


	// Used for the UriMacher
	private static final int CONFIG_FIELDS = 1;
	private static final int SECONDLOADS_FIELDS = 2;
	private static final int TASKS_FIELDS = 3;
	/**
	 * The codes must stay distinct and differ from UriMatcher.NO_MATCH (-1); any other result
	 * falls into the default branch of each switch and throws.
	 */
	private static final int LINKS_FIELDS = 4;
	

	// Setup projection map for configuration fields
	private static HashMap<String, String> configProjectionMap;
	/**
	 * Each map sends a column name to itself. A column a caller asks for that is missing from the
	 * map makes SQLiteQueryBuilder reject the query, and a null projection selects every mapped
	 * column.
	 */
	private static HashMap<String, String> secondloadsProjectionMap;
	private static HashMap<String, String> tasksProjectionMap;
	private static HashMap<String, String> linksProjectionMap;
	
	
	/**
	 * Built in onCreate and replaced by resetDatabase; every CRUD method reads it at call time, so
	 * it must not be null when they run.
	 */
	private DatabaseHelper dbHelper;
	Context mContext;
	

	private static final UriMatcher sUriMatcher;
	
	public static final class ContentProviderHelper {
		private ContentProviderHelper() {}

		// Uri Info
	    public static final Uri CONTENT_URI = Uri.parse("content://" + ConfigProvider.AUTHORITY);
	    /**
	     * All four are directory types because the matcher registers no per-row pattern.
	     */
	    public static final String CONTENT_TASKS_TYPE = "vnd.android.cursor.dir/vnd.tasks";
	    public static final String CONTENT_SECONDLOADS_TYPE = "vnd.android.cursor.dir/vnd.secondloads";
	    public static final String CONTENT_CONFIG_TYPE = "vnd.android.cursor.dir/vnd.config";
	    public static final String CONTENT_LINKS_TYPE = "vnd.android.cursor.dir/vnd.links";
	    
		/**
		 * Every table declares this column as INTEGER PRIMARY KEY AUTOINCREMENT and every
		 * projection map includes it.
		 */
		public static final String ID = "_id";
		// Table fields
        public static final String USER = "user";
        public static final String DEVICE = "device";
        public static final String LANG = "lang";

		// Secondload fields
        public static final String ID2 ="id2";
        public static final String IMG ="img";
        public static final String PATH ="path";
        /**
         * In the secondloads schema, STARTTIME defaults to '00:00', ENDTIME to '23:59' and DELAY
         * to '0' when an insert leaves them out.
         */
        public static final String STARTDATE ="startDate";
        public static final String ENDDATE ="endDate";
        public static final String STARTTIME ="startTime";
        public static final String ENDTIME ="endTime";
        public static final String DELAY ="delay";
        /**
         * TYPE is a column of both secondloads and tasks, and URL of secondloads, tasks and links,
         * so one constant names the column in each table.
         */
        public static final String TYPE ="type";
        public static final String URL ="url";

		// tasks fields
        public static final String ICON ="icon";
        public static final String LIB ="lib";
        public static final String DESC ="desc";
        public static final String OPENATPAGE ="openAtPage";
        public static final String EXPIRATION ="expiration";
        public static final String TASKTAG ="tag";
        public static final String TITLE ="title";
        public static final String SUBTITLE ="subtitle";
        /**
         * MENU is the only non-TEXT column besides _id: INTEGER with default 0.
         */
        public static final String MENU ="menu";


		// Links fields
	    public static final String NAME = "name";

	    // Config fields
	    public static final String CODSOCEX = "codsocex";
	    public static final String PREFIXNORMAL = "prefixnormal";
		public static final String PREFIXAUTRE = "prefixautre";
		public static final String PREFIXCLR = "prefixclr";
		public static final String PREFIXIMAGE = "prefiximage";
		public static final String IMGCATDIR = "imgcatdir";
		public static final String IMGCATBGKDIR = "imgcatbgkdir";
	    public static final String IMGPICDIR = "imgpicdir";
		public static final String CACHEDELAY = "cacheDelay";
		public static final String ERASEDATE = "erasedate";
		public static final String MAXARTICLES = "maxarticles";
		public static final String OFFLINE = "offline";
		public static final String MINVERSION = "minVersion";
		public static final String CURRENTVERSION = "currentVersion";
		public static final String UPDATELINK = "updateLink";
		public static final String NOTERLINK = "noterlink";

    }
    
	static {
		// Only the bare table paths are registered. A URI with a row id appended, such as the one
		// insert returns, therefore matches nothing, and all methods reject it.
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		sUriMatcher.addURI(AUTHORITY, TABLE_CONFIG_NAME, CONFIG_FIELDS);
		sUriMatcher.addURI(AUTHORITY, TABLE_SECONDLOADS_NAME, SECONDLOADS_FIELDS);
		sUriMatcher.addURI(AUTHORITY, TABLE_TASKS_NAME, TASKS_FIELDS);
		sUriMatcher.addURI(AUTHORITY, TABLE_LINKS_NAME, LINKS_FIELDS);

		// To query a new column, add it to the matching map as well as to the CREATE TABLE
		// statement, or query refuses it.
		configProjectionMap = new HashMap<String, String>();
		configProjectionMap.put(ContentProviderHelper.ID, ContentProviderHelper.ID);
		configProjectionMap.put(ContentProviderHelper.CODSOCEX, ContentProviderHelper.CODSOCEX);
		configProjectionMap.put(ContentProviderHelper.PREFIXNORMAL, ContentProviderHelper.PREFIXNORMAL);
		configProjectionMap.put(ContentProviderHelper.PREFIXAUTRE, ContentProviderHelper.PREFIXAUTRE);
		configProjectionMap.put(ContentProviderHelper.PREFIXCLR, ContentProviderHelper.PREFIXCLR);
		configProjectionMap.put(ContentProviderHelper.PREFIXIMAGE, ContentProviderHelper.PREFIXIMAGE);
		configProjectionMap.put(ContentProviderHelper.IMGCATDIR, ContentProviderHelper.IMGCATDIR);
		configProjectionMap.put(ContentProviderHelper.IMGCATBGKDIR, ContentProviderHelper.IMGCATBGKDIR);
		configProjectionMap.put(ContentProviderHelper.IMGPICDIR, ContentProviderHelper.IMGPICDIR);
		configProjectionMap.put(ContentProviderHelper.CACHEDELAY, ContentProviderHelper.CACHEDELAY);
		configProjectionMap.put(ContentProviderHelper.ERASEDATE, ContentProviderHelper.ERASEDATE);
		configProjectionMap.put(ContentProviderHelper.MAXARTICLES, ContentProviderHelper.MAXARTICLES);
		configProjectionMap.put(ContentProviderHelper.OFFLINE, ContentProviderHelper.OFFLINE);
		configProjectionMap.put(ContentProviderHelper.MINVERSION, ContentProviderHelper.MINVERSION);
		configProjectionMap.put(ContentProviderHelper.CURRENTVERSION, ContentProviderHelper.CURRENTVERSION);
		configProjectionMap.put(ContentProviderHelper.UPDATELINK, ContentProviderHelper.UPDATELINK);
		configProjectionMap.put(ContentProviderHelper.NOTERLINK, ContentProviderHelper.NOTERLINK);
		
		secondloadsProjectionMap = new HashMap<String, String>();
		secondloadsProjectionMap.put(ContentProviderHelper.ID, ContentProviderHelper.ID);
		secondloadsProjectionMap.put(ContentProviderHelper.IMG, ContentProviderHelper.IMG);
		secondloadsProjectionMap.put(ContentProviderHelper.PATH, ContentProviderHelper.PATH);
		secondloadsProjectionMap.put(ContentProviderHelper.STARTDATE, ContentProviderHelper.STARTDATE);
		secondloadsProjectionMap.put(ContentProviderHelper.ENDDATE, ContentProviderHelper.ENDDATE);
		secondloadsProjectionMap.put(ContentProviderHelper.STARTTIME, ContentProviderHelper.STARTTIME);
		secondloadsProjectionMap.put(ContentProviderHelper.ENDTIME, ContentProviderHelper.ENDTIME);
		secondloadsProjectionMap.put(ContentProviderHelper.DELAY, ContentProviderHelper.DELAY);
		secondloadsProjectionMap.put(ContentProviderHelper.TYPE, ContentProviderHelper.TYPE);
		secondloadsProjectionMap.put(ContentProviderHelper.URL, ContentProviderHelper.URL);
		
		
		tasksProjectionMap = new HashMap<String, String>();
		tasksProjectionMap.put(ContentProviderHelper.ID, ContentProviderHelper.ID);
		tasksProjectionMap.put(ContentProviderHelper.TASKTAG, ContentProviderHelper.TASKTAG);
		tasksProjectionMap.put(ContentProviderHelper.TYPE, ContentProviderHelper.TYPE);
		tasksProjectionMap.put(ContentProviderHelper.LIB, ContentProviderHelper.LIB);
		tasksProjectionMap.put(ContentProviderHelper.DESC, ContentProviderHelper.DESC);
		tasksProjectionMap.put(ContentProviderHelper.URL, ContentProviderHelper.URL);
		tasksProjectionMap.put(ContentProviderHelper.OPENATPAGE, ContentProviderHelper.OPENATPAGE);
		tasksProjectionMap.put(ContentProviderHelper.ICON, ContentProviderHelper.ICON);
		tasksProjectionMap.put(ContentProviderHelper.EXPIRATION, ContentProviderHelper.EXPIRATION);
		tasksProjectionMap.put(ContentProviderHelper.TITLE, ContentProviderHelper.TITLE);
		tasksProjectionMap.put(ContentProviderHelper.SUBTITLE, ContentProviderHelper.SUBTITLE);
		tasksProjectionMap.put(ContentProviderHelper.MENU, ContentProviderHelper.MENU);
		
		linksProjectionMap = new HashMap<String, String>();
		linksProjectionMap.put(ContentProviderHelper.ID, ContentProviderHelper.ID);
		linksProjectionMap.put(ContentProviderHelper.NAME, ContentProviderHelper.NAME);
		linksProjectionMap.put(ContentProviderHelper.URL, ContentProviderHelper.URL);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// selection and selectionArgs pass straight to SQLite; a null selection deletes every row
		// of the table and the count reports how many.
		int count;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		switch (sUriMatcher.match(uri)) {
		case SECONDLOADS_FIELDS:
			count = db.delete(TABLE_SECONDLOADS_NAME, selection, selectionArgs);
			break;
		case TASKS_FIELDS:
			count = db.delete(TABLE_TASKS_NAME, selection, selectionArgs);
			break;
		case LINKS_FIELDS:
			count = db.delete(TABLE_LINKS_NAME, selection, selectionArgs);
			break;
		case CONFIG_FIELDS:
			count = db.delete(TABLE_CONFIG_NAME, selection, selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// Fires even when no row was deleted.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		// The empty start value is never returned, because unmatched URIs throw in the default
		// branch.
		String s = "";
		switch (sUriMatcher.match(uri)) {
		case SECONDLOADS_FIELDS:
			s = ContentProviderHelper.CONTENT_SECONDLOADS_TYPE;
			break;
		case TASKS_FIELDS:
			s = ContentProviderHelper.CONTENT_TASKS_TYPE;
			break;
		case LINKS_FIELDS:
			s = ContentProviderHelper.CONTENT_LINKS_TYPE;
			break;
		case CONFIG_FIELDS:
			s = ContentProviderHelper.CONTENT_CONFIG_TYPE;
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		return s;
	}

	/**
	 * Rejects a URI before touching the database. initialValues is copied into a new
	 * ContentValues, and a null value set becomes an empty one.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		// Check to see if the URI matches a full dir
		if (sUriMatcher.match(uri) != SECONDLOADS_FIELDS && 
				sUriMatcher.match(uri) != TASKS_FIELDS &&
				sUriMatcher.match(uri) != LINKS_FIELDS &&
				sUriMatcher.match(uri) != CONFIG_FIELDS) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		ContentValues values;
		if (initialValues != null) {
			values = new ContentValues(initialValues);
		} else {
			values = new ContentValues();
		}

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Attempt the Insert
		long rowID;
		switch (sUriMatcher.match(uri)) {
		case SECONDLOADS_FIELDS:
			rowID = db.insert(TABLE_SECONDLOADS_NAME, "", values);
			break;
		case TASKS_FIELDS:
			rowID = db.insert(TABLE_TASKS_NAME, "", values);
			break;
		case LINKS_FIELDS:
			rowID = db.insert(TABLE_LINKS_NAME, "", values);
			break;
		case CONFIG_FIELDS:
			rowID = db.insert(TABLE_CONFIG_NAME, "", values);
			break;
		default:
			// Not reached, because the check at the top has already thrown for any other code.
			throw new SQLException("Failed to insert row into " + uri);
		}
		// SQLiteDatabase.insert returns -1 on failure, and AUTOINCREMENT ids start at 1, so only a
		// real new row passes this test.
		if (rowID > 0) {
			// Creates a URI with the table's path and the new row ID
			// appended to it.
			Uri listUri = ContentUris.withAppendedId(uri, rowID);

			// The per-row URI lies below the table URI, so cursors registered on the table are
			// told to reload.
			getContext().getContentResolver().notifyChange(listUri, null);
			return listUri;
		}

		// Reached when the insert returned -1, for example on a constraint failure or a column
		// name the table lacks.
		throw new SQLException("Failed to insert row into " + uri);
	}

	@Override
	public boolean onCreate() {
		// Only builds the helper. SQLiteOpenHelper opens the file, creating or upgrading it, at
		// the first getReadableDatabase or getWritableDatabase call made by a CRUD method.
		mContext = getContext();
		dbHelper = new DatabaseHelper(mContext);
		return true;
	}
	
	/**
	 * Closes the current helper and builds a new one on the given context, so the next CRUD call
	 * reopens the file and runs onCreate or onUpgrade if needed. When no helper exists yet, one is
	 * built on mContext just so close can be called.
	 */
	public	void resetDatabase(Context context) {
		if (dbHelper==null)
			dbHelper = new DatabaseHelper(mContext);
		dbHelper.close();
		dbHelper = new DatabaseHelper(context);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,String[] selectionArgs, String sortOrder) {

		// Table and projection map are chosen together; a mismatch would let a query name columns
		// that the table lacks.
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		switch (sUriMatcher.match(uri)) {
		case SECONDLOADS_FIELDS:
			qb.setTables(TABLE_SECONDLOADS_NAME);
			qb.setProjectionMap(secondloadsProjectionMap);
			break;
		case TASKS_FIELDS:
			qb.setTables(TABLE_TASKS_NAME);
			qb.setProjectionMap(tasksProjectionMap);
			break;
		case LINKS_FIELDS:
			qb.setTables(TABLE_LINKS_NAME);
			qb.setProjectionMap(linksProjectionMap);
			break;
		case CONFIG_FIELDS:
			qb.setTables(TABLE_CONFIG_NAME);
			qb.setProjectionMap(configProjectionMap);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// No grouping or having clause; a null sortOrder leaves row order to SQLite.
		Cursor c = qb.query(db, projection, selection, selectionArgs, null,
				null, sortOrder);
		// Ties the cursor to the table URI. delete and update notify that same URI, and insert
		// notifies a row URI beneath it, which also reaches this cursor.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;

	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,String[] selectionArgs) {
		// As in delete, a null selection applies values to every row of the table; count is the
		// number of rows changed.
		int count;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		switch (sUriMatcher.match(uri)) {
		case SECONDLOADS_FIELDS:
			count = db.update(TABLE_SECONDLOADS_NAME, values, selection, selectionArgs);
			break;
		case TASKS_FIELDS:
			count = db.update(TABLE_TASKS_NAME, values, selection, selectionArgs);
			break;
		case LINKS_FIELDS:
			count = db.update(TABLE_LINKS_NAME, values, selection, selectionArgs);
			break;
		case CONFIG_FIELDS:
			count = db.update(TABLE_CONFIG_NAME, values, selection, selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Notifies observers of the table URI even when count is 0.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;

	}



	/**
	 * Holds no state of its own; schema and version come from the outer class constants.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {
		/**
		 * Constructor
		 * 
		 * @param context
		 */
		DatabaseHelper(Context context) {
			// A null cursor factory selects the default cursor; DATABASE_VERSION is read at this
			// point.
			super(context, DATABASE_NAME, null, DATABASE_VERSION);

		}

		/**
		 * Create the database schema This is only executed if no database
		 * exists
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			// SQL Statement to create a new database.
			// Create the secondloads table
			db.execSQL("CREATE TABLE " + TABLE_SECONDLOADS_NAME + " ("
					+ ContentProviderHelper.ID+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ ContentProviderHelper.IMG + " TEXT,"
					+ ContentProviderHelper.PATH+" TEXT,"
					+ ContentProviderHelper.STARTDATE+" TEXT,"
					+ ContentProviderHelper.ENDDATE+" TEXT,"
					+ ContentProviderHelper.STARTTIME+" TEXT DEFAULT '00:00',"
					+ ContentProviderHelper.ENDTIME+" TEXT DEFAULT '23:59',"
					+ ContentProviderHelper.DELAY+" TEXT DEFAULT '0',"
					+ ContentProviderHelper.TYPE+" TEXT,"
					+ ContentProviderHelper.URL+" TEXT);");

			// Create the tasks table
			db.execSQL("CREATE TABLE " + TABLE_TASKS_NAME + " ("
					+ ContentProviderHelper.ID+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ ContentProviderHelper.ICON + " TEXT,"
					+ ContentProviderHelper.TYPE+" TEXT,"
					+ ContentProviderHelper.LIB+" TEXT,"
					+ ContentProviderHelper.DESC+" TEXT,"
					+ ContentProviderHelper.URL+" TEXT,"
					+ ContentProviderHelper.OPENATPAGE+" TEXT,"
					+ ContentProviderHelper.EXPIRATION+" TEXT,"
					+ ContentProviderHelper.TASKTAG+" TEXT,"
					+ ContentProviderHelper.TITLE+" TEXT,"
					+ ContentProviderHelper.MENU+" INTEGER DEFAULT 0,"
					+ ContentProviderHelper.SUBTITLE+" TEXT);");
			
			// Create the links table
			db.execSQL("CREATE TABLE " + TABLE_LINKS_NAME + " ("
					+ ContentProviderHelper.ID+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ ContentProviderHelper.NAME + " TEXT,"
					+ ContentProviderHelper.URL+" TEXT);");

			// Create the config table
			db.execSQL("CREATE TABLE " + TABLE_CONFIG_NAME + " ("
					+ ContentProviderHelper.ID+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ ContentProviderHelper.CODSOCEX + " TEXT,"
					+ ContentProviderHelper.PREFIXNORMAL+" TEXT,"
					+ ContentProviderHelper.PREFIXAUTRE+" TEXT,"
					+ ContentProviderHelper.PREFIXCLR+" TEXT,"
					+ ContentProviderHelper.PREFIXIMAGE+" TEXT,"
					+ ContentProviderHelper.IMGCATDIR+" TEXT,"
					+ ContentProviderHelper.IMGCATBGKDIR+" TEXT,"
					+ ContentProviderHelper.IMGPICDIR+" TEXT,"
					+ ContentProviderHelper.ERASEDATE+" TEXT,"
					+ ContentProviderHelper.MAXARTICLES+" TEXT,"
					+ ContentProviderHelper.OFFLINE+" TEXT,"
					+ ContentProviderHelper.NOTERLINK+" TEXT,"
					+ ContentProviderHelper.MINVERSION+" TEXT,"
					+ ContentProviderHelper.CURRENTVERSION+" TEXT,"
					+ ContentProviderHelper.UPDATELINK+" TEXT,"
					+ ContentProviderHelper.CACHEDELAY+" TEXT);");
		}

		/**
		 * Called by the Android system if a database exists but its version is
		 * lower than the requested version. All tables are dropped and
		 * recreated, so existing data is discarded.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Logs both versions before the wipe, since the data is gone once the tables are
			// dropped.
			LogUtils.LOGD (TAG, "new version"+ newVersion+" old "+oldVersion);

			// Drop all tables, then recreate them with the current schema
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_CONFIG_NAME + ";");
			// IF EXISTS keeps the upgrade from failing on a database where any of these tables is
			// absent.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_SECONDLOADS_NAME + ";");
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_TASKS_NAME + ";");
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_LINKS_NAME + ";");
			// Must come after all four drops, because each CREATE TABLE in onCreate fails if its
			// table still exists.
			onCreate(db);
		}
	}

}
