/*
 * Keeps map tile download jobs in a local SQLite database and exposes them as a content provider.
 * The downloads table holds one row per job, and download_params holds one row per zoom level of a
 * job, linked through the download id column. sURIMatcher turns each incoming URI into a code, and
 * every CRUD method switches on that code. insert writes a job and its per-zoom rows in one
 * transaction and may start MapDownloadService; query, update and delete limit their SQL to the id
 * taken from the path. Each change is announced through the content resolver, so cursors
 * registered on the same URI refresh.
 */
package com.dalsatix.android.earthnc.pro.maps.download;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.CrossProcessCursor;
import android.database.Cursor;
import android.database.CursorWindow;
import android.database.CursorWrapper;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Binder;
import android.util.Log;

import com.dalsatix.android.earthnc.pro.livefolder.LiveFolderActivity;
import com.dalsatix.android.earthnc.pro.maps.download.util.MapDownloadConstants;
import com.dalsatix.android.earthnc.pro.util.ApplicationGlobals;

import java.util.HashSet;

public class MapDownloadProvider extends ContentProvider {

    public static final String DB_NAME = "earthnc_pro_download.db";

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing files; only the step from 1
     * to 2 keeps data, and any other pair of versions drops and recreates both tables.
     */
    private static final int DB_VERSION = 2;

    private static final String DB_TABLE_DOWNLOADS = "downloads";
    private static final String DB_TABLE_DOWNLOAD_PARAMS = "download_params";

    /**
     * Codes returned by sURIMatcher: the whole downloads table, one downloads row, or the params
     * rows of one download. For the last, query and delete match the number against download_id,
     * while update matches it against the params row's own id.
     */
    private static final int DOWNLOADS = 1;
    private static final int DOWNLOADS_ID = 2;
    private static final int DOWNLOADS_PARAM_ID = 3;

    /**
     * MIME types returned by getType: item types for the single-row paths and a dir type for the
     * collection.
     */
    private static final String DOWNLOAD_TYPE =
        "vnd.android.cursor.item/download";
    private static final String DOWNLOAD_LIST_TYPE = "vnd.android.cursor.dir/download";
    private static final String DOWNLOAD_PARAM_TYPE =
        "vnd.android.cursor.item/download_param";

    /**
     * NO_MATCH makes unregistered URIs return -1, which reaches the default branch of each switch
     * and throws.
     */
    private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * Lists the columns createTable gives the downloads table, in the same order.
     */
    public static final String[] sDownloadReadableColumnsArray = new String[] {
        MapDownloadConstants._ID, MapDownloadConstants.COLUMN_TITLE,
        MapDownloadConstants.COLUMN_DESCRIPTION, MapDownloadConstants.COLUMN_DESTINATION_PATH,
        MapDownloadConstants.COLUMN_RESOURCE_TYPE, MapDownloadConstants.COLUMN_SOURCE_TYPE,
        MapDownloadConstants.COLUMN_LATITUDE, MapDownloadConstants.COLUMN_LONGITUDE,
        MapDownloadConstants.COLUMN_MAP_ZOOM, MapDownloadConstants.COLUMN_START_ZOOM,
        MapDownloadConstants.COLUMN_END_ZOOM, MapDownloadConstants.COLUMN_CREATED_TIME,
        MapDownloadConstants.COLUMN_MODIFIED_TIME, MapDownloadConstants.COLUMN_STATUS,
        MapDownloadConstants.COLUMN_NOTIFICATION_UPDATED };

    private static HashSet<String> sDownloadReadableColumnsSet;

    /**
     * Lists the columns createTable gives the params table, in schema order, with the thread 3 and
     * 4 counters last because the version 2 upgrade appends them.
     */
    public static final String[] sParamReadableColumnsArray = new String[] {
        MapDownloadConstants._ID, MapDownloadConstants.COLUMN_DOWNLOAD_ID,
        MapDownloadConstants.COLUMN_START_X, MapDownloadConstants.COLUMN_START_Y,
        MapDownloadConstants.COLUMN_END_X, MapDownloadConstants.COLUMN_END_Y,
        MapDownloadConstants.COLUMN_ZOOM, MapDownloadConstants.COLUMN_TOTAL_FILE_COUNT,
        MapDownloadConstants.COLUMN_THREAD_1_DOWNLOAD_COUNT, MapDownloadConstants.COLUMN_THREAD_2_DOWNLOAD_COUNT,
        MapDownloadConstants.COLUMN_CREATED_TIME, MapDownloadConstants.COLUMN_MODIFIED_TIME,
        MapDownloadConstants.COLUMN_THREAD_3_DOWNLOAD_COUNT, MapDownloadConstants.COLUMN_THREAD_4_DOWNLOAD_COUNT
    };

    private static HashSet<String> sParamReadableColumnsSet;

    static {
        // The '#' wildcard matches only a numeric segment, so a path such as download/abc matches
        // nothing and is rejected by every method.
        sURIMatcher.addURI("earthnc_pro_downloads", "download", DOWNLOADS);
        sURIMatcher.addURI("earthnc_pro_downloads", "download/#", DOWNLOADS_ID);
        sURIMatcher.addURI("earthnc_pro_downloads", "download_param/#", DOWNLOADS_PARAM_ID);

        // Copies both column arrays into hash sets so a column name can be checked by lookup
        // instead of scanning the arrays.
        sDownloadReadableColumnsSet = new HashSet<String>();
        for (int i = 0; i < sDownloadReadableColumnsArray.length; ++i) {
            sDownloadReadableColumnsSet.add(sDownloadReadableColumnsArray[i]);
        }

        sParamReadableColumnsSet = new HashSet<String>();
        for (int i = 0; i < sParamReadableColumnsArray.length; ++i) {
            sParamReadableColumnsSet.add(sParamReadableColumnsArray[i]);
        }
    }

    /**
     * Set in onCreate; every CRUD method gets its database from it, so none of them can run before
     * onCreate.
     */
    private SQLiteOpenHelper mOpenHelper = null;

    /**
     * This class encapsulates the SQL database creation and upgrades.
     */
    private final class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context) {
            // A null factory gives the default cursors; the version passed here decides whether
            // onCreate or onUpgrade runs when the file is first opened.
            super(context, DB_NAME, null, DB_VERSION);
        }

        /**
         * Runs only when the database file does not exist yet, and builds both tables from
         * scratch.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            if (ApplicationGlobals.sLogV) {
                Log.v("EarthNC", "populating new database");
            }
            createTable(db);
        }

        /**
         * Going from 1 to 2 adds the two extra thread counters in place and keeps every row. Any
         * other pair, for example 1 to 3, drops both tables and recreates them, losing all stored
         * downloads.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
        	if (oldV == 1 && newV == 2) {
        		Log.i("EarthNC", "Upgrading downloads database from version " +
        				oldV + " to " + newV);
        		updateTable(db);
        	} else {
        		Log.i("EarthNC", "Upgrading downloads database from version " +
        				oldV + " to " + newV + ", which will destroy all old data");

        		dropTable(db);
        		createTable(db);
        	}
        }
        
    }

    /**
     * Only builds the helper; the file is opened lazily on the first getWritableDatabase call, so
     * a schema error surfaces there and not here.
     */
    @Override
    public boolean onCreate() {
        mOpenHelper = new DatabaseHelper(getContext());
        return true;
    }

    /**
     * For example, download/12 gives the single download item type, and download_param/12 gives
     * the param item type.
     */
    @Override
    public String getType(Uri uri) {
        int match = sURIMatcher.match(uri);
        switch(match) {
            case DOWNLOADS:
                return DOWNLOAD_LIST_TYPE;
            case DOWNLOADS_ID:
                return DOWNLOAD_TYPE;
            case DOWNLOADS_PARAM_ID:
                return DOWNLOAD_PARAM_TYPE;
            default:
                if (ApplicationGlobals.sLogV) {
                    Log.v("EarthNC",
                            "calling getType on an unknown URI: " +
                    uri);
                }
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    /**
     * Every column in both tables is NOT NULL with no default, so an insert that leaves any of
     * them unset fails. download_id in the params table is a plain integer with no foreign key,
     * which is why delete removes orphaned params rows itself.
     */
    private void createTable(SQLiteDatabase db) {
        try {
            StringBuilder buff = new StringBuilder();
            buff.append("CREATE TABLE ");
            buff.append(DB_TABLE_DOWNLOADS);
            buff.append("(");
            buff.append(MapDownloadConstants._ID);
            buff.append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
            buff.append(MapDownloadConstants.COLUMN_TITLE);
            buff.append(" TEXT NOT NULL, ");
            buff.append(MapDownloadConstants.COLUMN_DESCRIPTION);
            buff.append(" TEXT NOT NULL, ");
            buff.append(MapDownloadConstants.COLUMN_DESTINATION_PATH);
            buff.append(" TEXT NOT NULL, ");
            buff.append(MapDownloadConstants.COLUMN_RESOURCE_TYPE);
            buff.append(" INTEGER NOT NULL, ");
            buff.append(MapDownloadConstants.COLUMN_SOURCE_TYPE);
            buff.append(" INTEGER NOT NULL, ");
            buff.append(MapDownloadConstants.COLUMN_LATITUDE);
            buff.append(" NUMERIC NOT NULL, ");
            buff.append(MapDownloadConstants.COLUMN_LONGITUDE);
            buff.append(" NUMERIC NOT NULL, ");
            buff.append(MapDownloadConstants.COLUMN_MAP_ZOOM);
            buff.append(" INTEGER NOT NULL, ");
            buff.append(MapDownloadConstants.COLUMN_START_ZOOM);
            buff.append(" INTEGER NOT NULL, ");
            buff.append(MapDownloadConstants.COLUMN_END_ZOOM);
            buff.append(" INTEGER NOT NULL, ");
            buff.append(MapDownloadConstants.COLUMN_CREATED_TIME);
            buff.append(" BIGINT NOT NULL, ");
            buff.append(MapDownloadConstants.COLUMN_MODIFIED_TIME);
            buff.append(" BIGINT NOT NULL, ");
            buff.append(MapDownloadConstants.COLUMN_STATUS);
            buff.append(" INTEGER NOT NULL, ");
            buff.append(MapDownloadConstants.COLUMN_NOTIFICATION_UPDATED);
            buff.append(" INTEGER NOT NULL ");
            buff.append(");");
            db.execSQL(buff.toString());
            // Clears the builder so it can be reused for the second CREATE statement.
            buff.setLength(0);
            buff.append("CREATE TABLE ");
            buff.append(DB_TABLE_DOWNLOAD_PARAMS);
            buff.append("(");
            buff.append(MapDownloadConstants._ID);
            buff.append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
            buff.append(MapDownloadConstants.COLUMN_DOWNLOAD_ID);
            buff.append(" INTEGER NOT NULL, ");
            buff.append(MapDownloadConstants.COLUMN_START_X);
            buff.append(" INTEGER NOT NULL, ");
            buff.append(MapDownloadConstants.COLUMN_START_Y);
            buff.append(" INTEGER NOT NULL, ");
            buff.append(MapDownloadConstants.COLUMN_END_X);
            buff.append(" INTEGER NOT NULL, ");
            buff.append(MapDownloadConstants.COLUMN_END_Y);
            buff.append(" INTEGER NOT NULL, ");
            buff.append(MapDownloadConstants.COLUMN_ZOOM);
            buff.append(" INTEGER NOT NULL, ");
            buff.append(MapDownloadConstants.COLUMN_TOTAL_FILE_COUNT);
            buff.append(" INTEGER NOT NULL, ");
            buff.append(MapDownloadConstants.COLUMN_THREAD_1_DOWNLOAD_COUNT);
            buff.append(" INTEGER NOT NULL, ");
            buff.append(MapDownloadConstants.COLUMN_THREAD_2_DOWNLOAD_COUNT);
            buff.append(" INTEGER NOT NULL, ");
            buff.append(MapDownloadConstants.COLUMN_CREATED_TIME);
            buff.append(" BIGINT NOT NULL, ");
            buff.append(MapDownloadConstants.COLUMN_MODIFIED_TIME);
            buff.append(" BIGINT NOT NULL, ");
            buff.append(MapDownloadConstants.COLUMN_THREAD_3_DOWNLOAD_COUNT);
            buff.append(" INTEGER NOT NULL, ");
            buff.append(MapDownloadConstants.COLUMN_THREAD_4_DOWNLOAD_COUNT);
            buff.append(" INTEGER NOT NULL ");
            buff.append(");");
            db.execSQL(buff.toString());
        } catch (SQLException ex) {
            Log.e("EarthNC", "couldn't create tables in downloads database");
            // Rethrown so the failure reaches SQLiteOpenHelper and opening the database fails,
            // rather than continuing with only one table.
            throw ex;
        }
    }
    
    /**
     * IF EXISTS lets this run even when one or both tables are missing. Params are dropped first,
     * although with no foreign key the order does not matter.
     */
    private void dropTable(SQLiteDatabase db) {
        try {
            db.execSQL("DROP TABLE IF EXISTS " + DB_TABLE_DOWNLOAD_PARAMS);
            db.execSQL("DROP TABLE IF EXISTS " + DB_TABLE_DOWNLOADS);
        } catch (SQLException ex) {
            Log.e("EarthNC", "couldn't drop tables in downloads database");
            throw ex;
        }
    }
    
    /**
     * SQLite cannot add a NOT NULL column without a default, so DEFAULT 0 is needed; existing
     * params rows read 0 in both new counters.
     */
    private void updateTable(SQLiteDatabase db) {
        try {
            StringBuilder buff = new StringBuilder();
            buff.append("ALTER TABLE ");
            buff.append(DB_TABLE_DOWNLOAD_PARAMS);
            buff.append(" ADD ");
            buff.append(MapDownloadConstants.COLUMN_THREAD_3_DOWNLOAD_COUNT);
            buff.append(" INTEGER NOT NULL DEFAULT 0");
            db.execSQL(buff.toString());
            buff.setLength(0);
            buff.append("ALTER TABLE ");
            buff.append(DB_TABLE_DOWNLOAD_PARAMS);
            buff.append(" ADD ");
            buff.append(MapDownloadConstants.COLUMN_THREAD_4_DOWNLOAD_COUNT);
            buff.append(" INTEGER NOT NULL DEFAULT 0");
            db.execSQL(buff.toString());
        } catch (SQLException ex) {
            Log.e("EarthNC", "couldn't drop tables in downloads database");
            throw ex;
        }
    }

    /**
     * Only the collection URI accepts inserts. The method returns the new download's content URI,
     * or null when the downloads row cannot be written.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int match = sURIMatcher.match(uri);
        Uri ret = null;
        if (match != DOWNLOADS) {
            Log.d("EarthNC", "calling insert on an unknown/invalid URI: " + uri);
            throw new IllegalArgumentException("Unknown/Invalid URI " + uri);
        }
        // Copies only the known downloads columns, so the per-zoom keys and any other entries in
        // values never reach the downloads insert. A column the caller leaves out stays unset, and
        // the NOT NULL schema then rejects the row.
        ContentValues filteredValues = new ContentValues();
        /* Downloads */
        copyString(MapDownloadConstants.COLUMN_TITLE, values, filteredValues);
        copyString(MapDownloadConstants.COLUMN_DESCRIPTION, values, filteredValues);
        copyString(MapDownloadConstants.COLUMN_DESTINATION_PATH, values, filteredValues);
        copyInteger(MapDownloadConstants.COLUMN_RESOURCE_TYPE, values, filteredValues);
        copyInteger(MapDownloadConstants.COLUMN_SOURCE_TYPE, values, filteredValues);
        copyDouble(MapDownloadConstants.COLUMN_LATITUDE, values, filteredValues);
        copyDouble(MapDownloadConstants.COLUMN_LONGITUDE, values, filteredValues);
        copyInteger(MapDownloadConstants.COLUMN_MAP_ZOOM, values, filteredValues);
        copyInteger(MapDownloadConstants.COLUMN_START_ZOOM, values, filteredValues);
        copyInteger(MapDownloadConstants.COLUMN_END_ZOOM, values, filteredValues);
        // Creation and modification times are always set here, and any value the caller supplies
        // for them is ignored.
        filteredValues.put(MapDownloadConstants.COLUMN_CREATED_TIME, System.currentTimeMillis());
        filteredValues.put(MapDownloadConstants.COLUMN_MODIFIED_TIME, System.currentTimeMillis());
        copyInteger(MapDownloadConstants.COLUMN_STATUS, values, filteredValues);
        copyInteger(MapDownloadConstants.COLUMN_NOTIFICATION_UPDATED, values, filteredValues);

        if (ApplicationGlobals.sLogV) {
            Log.v("EarthNC",
                    "initiating download with title "
                    + filteredValues.getAsString(MapDownloadConstants.COLUMN_TITLE));
        }
        
        // The job row and all its params rows commit together, so readers never see a job without
        // its zoom rows.
        db.beginTransaction();
        long rowID = db.insert(DB_TABLE_DOWNLOADS, null, filteredValues);
        if (rowID != -1) {
            // The caller must supply start and end zoom as integers, because unboxing a missing
            // value throws. For example, start 3 and end 5 write three params rows, while end
            // below start writes none.
            int start_zoom = values.getAsInteger(MapDownloadConstants.COLUMN_START_ZOOM);
            int end_zoom = values.getAsInteger(MapDownloadConstants.COLUMN_END_ZOOM);
            
            // one params row per zoom level, read from "<zoom>_<column>" keys
            for (int i=start_zoom;i<=end_zoom;i++){
            	ContentValues paramValues = new ContentValues();
            	paramValues.put(MapDownloadConstants.COLUMN_DOWNLOAD_ID, rowID);
            	paramValues.put(MapDownloadConstants.COLUMN_START_X,values.getAsInteger(i+"_"+MapDownloadConstants.COLUMN_START_X));
            	paramValues.put(MapDownloadConstants.COLUMN_START_Y,values.getAsInteger(i+"_"+MapDownloadConstants.COLUMN_START_Y));
            	paramValues.put(MapDownloadConstants.COLUMN_END_X,values.getAsInteger(i+"_"+MapDownloadConstants.COLUMN_END_X));
            	paramValues.put(MapDownloadConstants.COLUMN_END_Y,values.getAsInteger(i+"_"+MapDownloadConstants.COLUMN_END_Y));
            	paramValues.put(MapDownloadConstants.COLUMN_ZOOM,values.getAsInteger(i+"_"+MapDownloadConstants.COLUMN_ZOOM));
            	paramValues.put(MapDownloadConstants.COLUMN_TOTAL_FILE_COUNT,values.getAsInteger(i+"_"+MapDownloadConstants.COLUMN_TOTAL_FILE_COUNT));
            	paramValues.put(MapDownloadConstants.COLUMN_THREAD_1_DOWNLOAD_COUNT,values.getAsInteger(i+"_"+MapDownloadConstants.COLUMN_THREAD_1_DOWNLOAD_COUNT));
            	paramValues.put(MapDownloadConstants.COLUMN_THREAD_2_DOWNLOAD_COUNT,values.getAsInteger(i+"_"+MapDownloadConstants.COLUMN_THREAD_2_DOWNLOAD_COUNT));
            	paramValues.put(MapDownloadConstants.COLUMN_CREATED_TIME, System.currentTimeMillis());
                paramValues.put(MapDownloadConstants.COLUMN_MODIFIED_TIME, System.currentTimeMillis());
            	paramValues.put(MapDownloadConstants.COLUMN_THREAD_3_DOWNLOAD_COUNT,values.getAsInteger(i+"_"+MapDownloadConstants.COLUMN_THREAD_3_DOWNLOAD_COUNT));
            	paramValues.put(MapDownloadConstants.COLUMN_THREAD_4_DOWNLOAD_COUNT,values.getAsInteger(i+"_"+MapDownloadConstants.COLUMN_THREAD_4_DOWNLOAD_COUNT));

            	// A params row that fails to insert is only logged; the loop continues, and the
            	// job and its other rows still commit.
            	if(db.insert(DB_TABLE_DOWNLOAD_PARAMS, null, paramValues) == -1){
        			Log.d("EarthNC", "couldn't insert into downloads param database");
        		}
            }
            db.setTransactionSuccessful();
            db.endTransaction();
            // Status is read from the caller's original values, so it must be present there as
            // well.
            int status = values.getAsInteger(MapDownloadConstants.COLUMN_STATUS);
            // downloads created with status 11 don't start the service
            if (status != MapDownloadConstants.STATUS_COMPLETED) {
                Context context = getContext();
                context.startService(new Intent(context, MapDownloadService.class));
            }
            // The returned URI is the download content URI with the new row id appended, for
            // example .../7 for row 7.
            ret = Uri.parse(MapDownloadConstants.CONTENT_URI_DOWNLOAD + "/" + rowID);
            // nor notify observers
            if (status != MapDownloadConstants.STATUS_COMPLETED) {
                getContext().getContentResolver().notifyChange(uri, null);
            }
        } else {
            // Ending the transaction without marking it successful rolls it back.
            db.endTransaction();
            Log.d("EarthNC", "couldn't insert into downloads database");
        }
        return ret;
    }

    /**
     * The live folder URI is checked by string equality before the matcher; every other URI must
     * match one of the three registered paths.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sort) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        Cursor ret = null;
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        if (LiveFolderActivity.CONTENT_URI.toString().equals(uri.toString())) {
            qb.setTables(DB_TABLE_DOWNLOADS);
            // download live folder
            ret = qb.query(db, new String[] {MapDownloadConstants._ID, MapDownloadConstants.COLUMN_TITLE +" AS name", MapDownloadConstants.COLUMN_DESCRIPTION +" AS description"},
                MapDownloadConstants.COLUMN_STATUS + " IN (?,?,?) ",
                new String[] {Integer.toString(MapDownloadConstants.STATUS_COMPLETED),Integer.toString(MapDownloadConstants.STATUS_PENDING),Integer.toString(MapDownloadConstants.STATUS_RUNNING)},
                null, null, MapDownloadConstants.COLUMN_TITLE + " ASC");
            if (ret != null) {
                // The wrapper lets the cursor cross process boundaries while refusing row edits.
                ret = new ReadOnlyCursorWrapper(ret);
            }
            if (ret != null) {
                // Registers the cursor on the requested URI, so a notifyChange on that URI from
                // insert, update or delete makes it refresh.
                ret.setNotificationUri(getContext().getContentResolver(), uri);
            } else {
                if (ApplicationGlobals.sLogV) {
                    Log.v("EarthNC", "query failed in downloads database");
                }
            }
        }else {
            int match = sURIMatcher.match(uri);
            switch(match) {
                case DOWNLOADS:
                    qb.setTables(DB_TABLE_DOWNLOADS);
                    break;
                case DOWNLOADS_ID:
                    qb.setTables(DB_TABLE_DOWNLOADS);
                    qb.appendWhere(MapDownloadConstants._ID + "=");
                    // Parsing and reprinting the segment puts only digits into the SQL. A numeric
                    // segment too large for a long throws NumberFormatException.
                    qb.appendWhere(Long.toString(Long.parseLong(uri.getPathSegments().get(1))));
                    break;
                case DOWNLOADS_PARAM_ID:
                    qb.setTables(DB_TABLE_DOWNLOAD_PARAMS);
                    // Matches on download_id rather than the params row id, so the cursor holds
                    // every zoom row of that download.
                    qb.appendWhere(MapDownloadConstants.COLUMN_DOWNLOAD_ID+ "=");
                    qb.appendWhere(Long.toString(Long.parseLong(uri.getPathSegments().get(1))));
                    break;
                default:
                    if (ApplicationGlobals.sLogV) {
                        Log.v("EarthNC", "querying unknown URI: " + uri);
                    }
                    throw new IllegalArgumentException("Unknown URI: " + uri);
            }
            // SQLiteQueryBuilder joins the id clause added above with the caller's selection using
            // AND.
            ret = qb.query(db, projection, selection, selectionArgs,null, null, sort);
            if (ret != null) {
                ret = new ReadOnlyCursorWrapper(ret);
            }
            if (ret != null) {
                ret.setNotificationUri(getContext().getContentResolver(), uri);
                if (ApplicationGlobals.sLogV) {
                    Log.v("EarthNC",
                            "created cursor " + ret + " on behalf of "
                            + Binder.getCallingPid());
                }
            } else {
                if (ApplicationGlobals.sLogV) {
                    Log.v("EarthNC", "query failed in downloads database");
                }
            }
        }
        return ret;
    }

    /**
     * Builds the WHERE clause by hand. For a single download, a caller's where ends in AND so the
     * id clause can follow; for example, where "status = ?" on download/7 becomes "( status = ? )
     * AND ( <id column> = 7 )".
     */
    @Override
    public int update(Uri uri, ContentValues values, String where,
            String[] whereArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count;
        String myWhere;
        int match = sURIMatcher.match(uri);
        switch(match) {
            case DOWNLOADS:
            case DOWNLOADS_ID:
                if (where != null) {
                    if (DOWNLOADS==match) {
                        myWhere = "( " + where + " )";
                    } else {
                        myWhere = "( " + where + " ) AND ";
                    }
                } else {
                    // An empty clause on the collection URI makes db.update change every downloads
                    // row.
                    myWhere = "";
                }
                if (DOWNLOADS_ID == match) {
                    String segment = uri.getPathSegments().get(1);
                    long rowId = Long.parseLong(segment);
                    myWhere += " ( " + MapDownloadConstants._ID + " = " + rowId + " ) ";
                }
                // SQLiteDatabase.update throws on empty values, so an empty update returns 0
                // without touching the database.
                if (values.size() > 0) {
                    count = db.update(DB_TABLE_DOWNLOADS, values, myWhere, whereArgs);
                } else {
                    count = 0;
                }
                break;
                
            case DOWNLOADS_PARAM_ID:
                if (where != null) {
                    myWhere = "( " + where + " ) AND ";
                } else {
                    myWhere = "";
                }
                String segment = uri.getPathSegments().get(1);
                long rowId = Long.parseLong(segment);
                // This path matches the params row's own id, unlike query and delete on the same
                // path, which match download_id.
                myWhere += " ( " + MapDownloadConstants._ID + " = " + rowId + " ) ";
                if (values.size() > 0) {
                    count = db.update(DB_TABLE_DOWNLOAD_PARAMS, values, myWhere, whereArgs);
                } else {
                    count = 0;
                }
                break;
                
            default:
                Log.d("EarthNC", "updating unknown/invalid URI: " + uri);
                throw new UnsupportedOperationException("Cannot update URI: " + uri);
        }
        // Observers are notified even when nothing changed.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * The WHERE clause is built the same way as in update. whereArgs apply only to the statement
     * that uses the caller's where.
     */
    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count;
        String myWhere;
        int match = sURIMatcher.match(uri);
        switch(match) {
            case DOWNLOADS:
            case DOWNLOADS_ID:
                if (where != null) {
                    if (DOWNLOADS==match) {
                        myWhere = "( " + where + " )";
                    } else {
                        myWhere = "( " + where + " ) AND ";
                    }
                } else {
                    myWhere = "";
                }
                if (DOWNLOADS_ID == match) {
                    String segment = uri.getPathSegments().get(1);
                    long rowId = Long.parseLong(segment);
                    myWhere += " ( " + MapDownloadConstants._ID + " = " + rowId + " ) ";
                }
                // The params rows of the removed downloads, those whose download_id no longer
                // names a downloads row, are then removed; for a single download only its own.
                // The count returned is the number of params rows removed, not downloads rows.
                db.delete(DB_TABLE_DOWNLOADS, myWhere, whereArgs);
                if (DOWNLOADS_ID == match) {
                    String segment = uri.getPathSegments().get(1);
                    long rowId = Long.parseLong(segment);
                    myWhere = " ( " + MapDownloadConstants.COLUMN_DOWNLOAD_ID + " = " + rowId + " ) AND ";
                } else {
                    myWhere = "";
                }
                myWhere += " ( " + MapDownloadConstants.COLUMN_DOWNLOAD_ID + " NOT IN ( SELECT " + MapDownloadConstants._ID + " FROM " + DB_TABLE_DOWNLOADS + " ) ) ";
                // No placeholders appear in this clause, so the args are null.
                count = db.delete(DB_TABLE_DOWNLOAD_PARAMS, myWhere, null);
                break;
            case DOWNLOADS_PARAM_ID:
                if (where != null) {
                    myWhere = "( " + where + " ) AND ";
                } else {
                    myWhere = "";
                }
                String segment = uri.getPathSegments().get(1);
                long rowId = Long.parseLong(segment);
                // Removes every zoom row of the given download id without touching its downloads
                // row.
                myWhere += " ( " + MapDownloadConstants.COLUMN_DOWNLOAD_ID + " = " + rowId + " ) ";
                count = db.delete(DB_TABLE_DOWNLOAD_PARAMS, myWhere, whereArgs);
                break;

            default:
                Log.d("EarthNC", "deleting unknown/invalid URI: " + uri);
                throw new UnsupportedOperationException("Cannot delete URI: " + uri);
        }
        // Observers are notified even when the count is 0.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * Copies the key only when ContentValues can convert its value to the target type. An absent
     * key, or one that cannot be converted, comes back null and is skipped, leaving that column
     * unset.
     */
    private static final void copyInteger(String key, ContentValues from, ContentValues to) {
        Integer i = from.getAsInteger(key);
        if (i != null) {
            to.put(key, i);
        }
    }

    private static final void copyLong(String key, ContentValues from, ContentValues to) {
        Long i = from.getAsLong(key);
        if (i != null) {
            to.put(key, i);
        }
    }

    private static final void copyDouble(String key, ContentValues from, ContentValues to) {
        Double i = from.getAsDouble(key);
        if (i != null) {
            to.put(key, i);
        }
    }

    
    private static final void copyBoolean(String key, ContentValues from, ContentValues to) {
        Boolean b = from.getAsBoolean(key);
        if (b != null) {
            to.put(key, b);
        }
    }

    private static final void copyString(String key, ContentValues from, ContentValues to) {
        String s = from.getAsString(key);
        if (s != null) {
            to.put(key, s);
        }
    }

    /**
     * Wraps a query cursor so it can be exported to other processes
     * while refusing row edits.
     */
    private class ReadOnlyCursorWrapper extends CursorWrapper implements CrossProcessCursor {
        private CrossProcessCursor mCursor;

        public ReadOnlyCursorWrapper(Cursor cursor) {
            super(cursor);
            // The cast requires the wrapped cursor to implement CrossProcessCursor; the
            // SQLiteCursor returned by SQLiteQueryBuilder.query does.
            mCursor = (CrossProcessCursor) cursor;
        }

        /**
         * Window filling and moves are forwarded to the wrapped cursor, so rows cross processes
         * through its own window.
         */
        @Override
        public void fillWindow(int pos, CursorWindow window) {
            mCursor.fillWindow(pos, window);
        }

        @Override
        public CursorWindow getWindow() {
            return mCursor.getWindow();
        }

        @Override
        public boolean onMove(int oldPosition, int newPosition) {
            return mCursor.onMove(oldPosition, newPosition);
        }

        /**
         * Row deletion and committing updates through the cursor both throw, so changes must go
         * through update and delete on the provider.
         */
        public boolean deleteRow() {
            throw new SecurityException("Map download manager cursors are read-only");
        }

        public boolean commitUpdates() {
            throw new SecurityException("Map download manager cursors are read-only");
        }
    }
}
