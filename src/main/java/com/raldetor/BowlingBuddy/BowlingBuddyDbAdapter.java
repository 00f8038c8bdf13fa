/*
 * Wraps one SQLite database of three tables (averages, bowlers and leagues) behind insert, delete,
 * update and query methods. An averages row holds a date, an average, three games and a series,
 * and points to its bowler and league both by copied name and by row id. open() must be called
 * first: it builds the DatabaseHelper, whose onCreate or onUpgrade runs as the file is opened, and
 * stores the writable handle in mDb, which every other method uses. List queries return Cursors
 * ordered by date or name, while the lookup and max methods return Cursors already moved to their
 * first row. Bowlers and leagues each carry a text 'selected' flag that the update and
 * get-selected methods write and read.
 */
package com.raldetor.BowlingBuddy;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Database access helper for the bowling averages, bowlers and leagues.
 * Defines the basic CRUD operations and returns Cursors for queries.
 */
public class BowlingBuddyDbAdapter {

    /**
     * Every table's row-id key is _id because Android's cursor adapters need a column of that
     * name. KEY_BOWLER and KEY_LEAGUE hold names copied into averages rows, while the *_ID keys
     * hold the matching row ids used for filtering and deletion.
     */
    public static final String KEY_AVERAGES_ROWID = "_id";
    public static final String KEY_DATE = "date";
    public static final String KEY_AVERAGE = "average";
    public static final String KEY_BOWLER = "bowler";
    public static final String KEY_BOWLER_ID = "bowlerID";
    public static final String KEY_LEAGUE = "league";
    public static final String KEY_LEAGUE_ID = "leagueID";
    public static final String KEY_GAME1 = "game1";
    public static final String KEY_GAME2 = "game2";
    public static final String KEY_GAME3 = "game3";
    public static final String KEY_SERIES = "series";
    public static final String KEY_BOWLERS_ROWID = "_id";
    public static final String KEY_BOWLER_NAME = "bowlerName";
    /**
     * Both tables name their flag column 'selected', and a row counts as selected only when that
     * column holds the text 'true'.
     */
    public static final String KEY_BOWLER_SELECTED = "selected";
    public static final String KEY_LEAGUES_ROWID = "_id";
    public static final String KEY_LEAGUE_NAME = "leagueName";
    public static final String KEY_LEAGUE_SELECTED = "selected";

    private static final String TAG = "BowlingBuddyDbAdapter";
    private static final String DATABASE_NAME = "bowling_buddy";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version the next time the
	 * database is opened.
	 */
	private static final int DATABASE_VERSION = 3;
    private static final String AVERAGES_TABLE = "averages";
    private static final String BOWLERS_TABLE = "bowlers";
    private static final String LEAGUES_TABLE = "leagues";
    /**
     * Table creation sql statements
     */
    private static final String AVERAGES_TABLE_CREATE =
        "create table averages (_id integer primary key autoincrement, "
        + "date text not null, "
    	+ "average text not null, "
    	+ "bowler text not null, "
    	+ "bowlerID integer not null, "
    	+ "league text not null, "
    	+ "leagueID integer not null, "
    	+ "game1 numeric not null, "
    	+ "game2 numeric not null, "
    	+ "game3 numeric not null, "
    	+ "series numeric not null)";
    
    /**
     * Like the other new/drop table methods, this runs on mDb, so open() must come first. The
     * create statement has no IF NOT EXISTS, so execSQL throws if the table is already there; drop
     * it first.
     */
    public void newAveragesTable(){
    	mDb.execSQL(AVERAGES_TABLE_CREATE);
    }
    
    public void dropAveragesTable(){
    	mDb.execSQL("DROP TABLE IF EXISTS averages");
    }
    
    private static final String BOWLERS_TABLE_CREATE =
        "create table bowlers (_id integer primary key autoincrement, "
        + "bowlerName text not null, "
        + "selected text not null)";
    
    public void newBowlersTable(){
    	mDb.execSQL(BOWLERS_TABLE_CREATE);
    }
    
    public void dropBowlersTable(){
    	mDb.execSQL("DROP TABLE IF EXISTS bowlers");
    }
    
    private static final String LEAGUES_TABLE_CREATE =
        "create table leagues (_id integer primary key autoincrement, "
        + "leagueName text not null, "
        + "selected text not null)";
    
    public void newLeaguesTable(){
    	mDb.execSQL(LEAGUES_TABLE_CREATE);
    }
    
    public void dropLeaguesTable(){
    	mDb.execSQL("DROP TABLE IF EXISTS leagues");
    }


    /**
     * Set only by open(), so any method that touches the database fails if it is called before
     * open().
     */
    private SQLiteDatabase mDb;
    private DatabaseHelper mDbHelper;
    private final Context mCtx;

    private static class DatabaseHelper extends SQLiteOpenHelper {

        /**
         * The helper opens or creates the file named by DATABASE_NAME and compares its stored
         * version with DATABASE_VERSION.
         */
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs only when the database file does not yet exist, and creates all three tables in
            // their current shape.
            db.execSQL(AVERAGES_TABLE_CREATE);
            db.execSQL(BOWLERS_TABLE_CREATE);
            db.execSQL(LEAGUES_TABLE_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // The cases fall through. A version 1 database is dropped and rebuilt empty, then gets
            // the version 2 date rewrite, which finds no rows. A version 2 database keeps its rows
            // and only has its dates rewritten: characters 7–10 (year), 1–2 (month) and 4–5 (day)
            // are joined with slashes, so dates sort as text in calendar order for the ORDER BY
            // date queries. Any other old version is left unchanged.
            switch (oldVersion) {
            case 1:
                db.execSQL("DROP TABLE IF EXISTS averages");
                db.execSQL("DROP TABLE IF EXISTS bowlers");
                db.execSQL("DROP TABLE IF EXISTS leagues");
                onCreate(db);
                // falls through to the version 2 upgrade
            case 2:
                //Change date format from MM/DD/YYYY to YYYY/MM/DD
                db.execSQL("UPDATE averages SET date = substr(date, 7, 4) || \"/\" || substr(date,1,2)  || \"/\" || substr(date, 4,2);");
                break;
            default:
                break;
            }
        }
    }

    /**
     * Constructor - takes the context to allow the database to be
     * opened/created
     * 
     * @param ctx the Context within which to work
     */
    public BowlingBuddyDbAdapter(Context ctx) {
        this.mCtx = ctx;
    }

    /**
     * Open the database. If it cannot be opened, try to create a new
     * instance of the database. If it cannot be created, throw an exception to
     * signal the failure
     * 
     * @return this (self reference, allowing this to be chained in an
     *         initialisation call)
     * @throws SQLException if the database could be neither opened or created
     */
    public BowlingBuddyDbAdapter open() throws SQLException {
        // A new helper is built on each open. getWritableDatabase creates or upgrades the file as
        // needed and throws SQLException when it cannot open it.
        mDbHelper = new DatabaseHelper(mCtx);
        mDb = mDbHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        // Closing the helper also closes mDb, so open() must be called again before the adapter is
        // used further.
        mDbHelper.close();
    }
    
    /**
     * Returns the path of the opened database file; needs open() first.
     */
    public String getDbPath(){
    	return mDb.getPath();
    }

    /**
     * Create a new average entry using the values provided. If it is
     * successfully created return the new rowId, otherwise return
     * a -1 to indicate failure.
     * 
     * @return rowId or -1 if failed
     */
    public long createAverage(String date, String average, String bowler, int bowlerID, String league, int leagueID, String game1, String game2, String game3, String series) {
        // Games and series arrive as strings but go into numeric columns, where SQLite's type
        // affinity stores numeric-looking text as numbers, so the max() queries compare them as
        // numbers. insert returns the new _id, or -1 on failure.
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_DATE, date);
        initialValues.put(KEY_AVERAGE, average);
        initialValues.put(KEY_BOWLER, bowler);
        initialValues.put(KEY_BOWLER_ID, bowlerID);
        initialValues.put(KEY_LEAGUE, league);
        initialValues.put(KEY_LEAGUE_ID, leagueID);
        initialValues.put(KEY_GAME1, game1);
        initialValues.put(KEY_GAME2, game2);
        initialValues.put(KEY_GAME3, game3);
        initialValues.put(KEY_SERIES, series);
        return mDb.insert(AVERAGES_TABLE, null, initialValues);
    }
    
    /**
     * Stores the name with its selected flag text and returns the new _id, or -1; createLeague
     * works the same way on the leagues table.
     */
    public long createBowler(String bowlerName, String selected) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_BOWLER_NAME, bowlerName);
        initialValues.put(KEY_BOWLER_SELECTED, selected);
        return mDb.insert(BOWLERS_TABLE, null, initialValues);
    }
    
    public long createLeague(String leagueName, String selected) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_LEAGUE_NAME, leagueName);
        initialValues.put(KEY_LEAGUE_SELECTED, selected);
        return mDb.insert(LEAGUES_TABLE, null, initialValues);
    }

    /**
     * Delete the average with the given rowId
     * 
     * @param rowId id of average to delete
     * @return true if deleted, false otherwise
     */
    public boolean deleteAverage(long rowId) {
        // delete returns the number of rows removed, so the result is true when at least one row
        // matched.
        return mDb.delete(AVERAGES_TABLE, KEY_AVERAGES_ROWID + "=" + rowId, null) > 0;
    }
    
    /**
     * Removes every averages row carrying this bowler id, and returns false when the bowler had
     * none.
     */
    public boolean deleteAverageForBowler(int bowlerID) {
        return mDb.delete(AVERAGES_TABLE, KEY_BOWLER_ID + "=" + bowlerID, null) > 0;
    }
    
    public boolean deleteAverageForLeague(int leagueID) {
        return mDb.delete(AVERAGES_TABLE, KEY_LEAGUE_ID + "=" + leagueID, null) > 0;
    }
    
    public boolean deleteBowler(int rowID) {
        return mDb.delete(BOWLERS_TABLE, KEY_BOWLERS_ROWID + "=" + rowID, null) > 0;
    }
    
    public boolean deleteLeague(int rowID) {
        return mDb.delete(LEAGUES_TABLE, KEY_LEAGUES_ROWID + "=" + rowID, null) > 0;
    }

    /**
     * Return a Cursor over the list of all averages in the database
     * 
     * @return Cursor over all averages
     */
    public Cursor fetchAllAverages() {
        // Columns come back in this order, so index 4 is bowlerID and index 6 is leagueID. Rows
        // are ordered by the date text, which is chronological in YYYY/MM/DD form.
        return mDb.query(AVERAGES_TABLE, new String[] {KEY_AVERAGES_ROWID, KEY_DATE,
                KEY_AVERAGE, KEY_BOWLER, KEY_BOWLER_ID, KEY_LEAGUE, KEY_LEAGUE_ID, KEY_GAME1, KEY_GAME2, KEY_GAME3, KEY_SERIES}, null, null, null, null, KEY_DATE);
    }
    
    /**
     * This projection leaves out bowlerID and leagueID, so its column indexes differ from
     * fetchAllAverages: league is index 4, the games are 5 to 7 and series is 8.
     */
    public Cursor fetchAllAveragesForBowler(int bowlerID) {
        return mDb.query(AVERAGES_TABLE, new String[] {KEY_AVERAGES_ROWID, KEY_DATE,
                KEY_AVERAGE, KEY_BOWLER, KEY_LEAGUE, KEY_GAME1, KEY_GAME2, KEY_GAME3, KEY_SERIES}, KEY_BOWLER_ID + "=" + bowlerID, null, null, null, KEY_DATE);
    }
    
    /**
     * Same projection and order as the one-argument version, narrowed to rows that match both the
     * bowler id and the league id.
     */
    public Cursor fetchAllAveragesForBowler(int bowlerID, int leagueID) {
        return mDb.query(AVERAGES_TABLE, new String[] {KEY_AVERAGES_ROWID, KEY_DATE,
                KEY_AVERAGE, KEY_BOWLER, KEY_LEAGUE, KEY_GAME1, KEY_GAME2, KEY_GAME3, KEY_SERIES}, KEY_BOWLER_ID + "=" + bowlerID + " AND " + KEY_LEAGUE_ID + "=" + leagueID, null, null, null, KEY_DATE);
    }
    
    /**
     * Sorted by name. DeleteBowlers maps list positions back to rows of this Cursor, so this order
     * decides which bowler a checked position stands for.
     */
    public Cursor fetchAllBowlers() {
        return mDb.query(BOWLERS_TABLE, new String[] {KEY_BOWLERS_ROWID, KEY_BOWLER_NAME,
                KEY_BOWLER_SELECTED}, null, null, null, null, KEY_BOWLER_NAME);
    }
    
    public Cursor fetchAllLeagues() {
        return mDb.query(LEAGUES_TABLE, new String[] {KEY_LEAGUES_ROWID, KEY_LEAGUE_NAME,
                KEY_LEAGUE_SELECTED}, null, null, null, null, KEY_LEAGUE_NAME);
    }
    
    /**
     * Lists every league except the one with _id 1, so that league is never offered for deletion.
     */
    public Cursor fetchDeleteLeaguesList() {
    	return mDb.query(LEAGUES_TABLE, new String[] {KEY_LEAGUES_ROWID, KEY_LEAGUE_NAME,
                KEY_LEAGUE_SELECTED}, KEY_LEAGUES_ROWID + "!=" + 1, null, null, null, KEY_LEAGUE_NAME);
    }
    
    /**
     * Returns every bowler whose flag is the text 'true', in no fixed order. Nothing here limits
     * the match to one row; how many match depends on the updateSelectedBowler calls.
     */
    public Cursor getSelectedBowler() {
        return mDb.query(BOWLERS_TABLE, new String[] {KEY_BOWLERS_ROWID, KEY_BOWLER_NAME,
                KEY_BOWLER_SELECTED}, KEY_BOWLER_SELECTED + "='true'", null, null, null, null);
    }
    
    /**
     * Same rule as getSelectedBowler, applied to the leagues table.
     */
    public Cursor getSelectedLeague() {
        return mDb.query(LEAGUES_TABLE, new String[] {KEY_LEAGUES_ROWID, KEY_LEAGUE_NAME,
                KEY_LEAGUE_SELECTED}, KEY_LEAGUE_SELECTED + "='true'", null, null, null, null);
    }

    /**
     * Return a Cursor positioned at the defined average
     * 
     * @param rowId id of average to retrieve
     * @return Cursor positioned to matching average, if found
     * @throws SQLException if average could not be found/retrieved
     */
    public Cursor fetchAverage(long rowId) throws SQLException {

        // A distinct query filtered on _id yields at most one row, and moving to it lets callers
        // read columns at once. An unmatched id gives an empty Cursor, and reading from it throws.
        Cursor mCursor =

                mDb.query(true, AVERAGES_TABLE, new String[] {KEY_AVERAGES_ROWID,
                		KEY_DATE, KEY_AVERAGE, KEY_BOWLER, KEY_LEAGUE, KEY_GAME1, KEY_GAME2, KEY_GAME3, KEY_SERIES}, KEY_AVERAGES_ROWID + "=" + rowId, null,
                        null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }
    
    /**
     * Returns only game1, game2 and game3, at indexes 0 to 2, for one averages row, already
     * positioned in the same way as fetchAverage.
     */
    public Cursor fetchThreeGames(long rowId) throws SQLException {

        Cursor mCursor =
        		
        		mDb.query(true, AVERAGES_TABLE, new String[] {KEY_GAME1, KEY_GAME2, KEY_GAME3}, KEY_AVERAGES_ROWID + "=" + rowId, null,
                    null, null, null, null);
    	
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }
    
    public Cursor fetchHighGames(int bowlerID) {
    	
        // An aggregate query without GROUP BY always yields exactly one row, so moveToFirst
        // succeeds. Each max is NULL when the bowler has no averages.
        Cursor mCursor =
                mDb.rawQuery("SELECT max(game1),max(game2),max(game3) FROM " + AVERAGES_TABLE + " WHERE " + KEY_BOWLER_ID + "=" + bowlerID, null);
    	
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }
    
    public Cursor fetchHighGames(int bowlerID, int leagueID) {
    	
        // Same single-row result as the bowler-only version, also limited to one league id.
        Cursor mCursor =
                mDb.rawQuery("SELECT max(game1),max(game2),max(game3) FROM " + AVERAGES_TABLE + " WHERE " + KEY_BOWLER_ID + "=" + bowlerID + " AND " + KEY_LEAGUE_ID + "=" + leagueID, null);
    	
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }
    
    public Cursor fetchHighSeries(int bowlerID) {
    	
        // One row with one column: the bowler's highest stored series, or NULL if the bowler has
        // none.
        Cursor mCursor =
                mDb.rawQuery("SELECT max(series) FROM " + AVERAGES_TABLE + " WHERE " + KEY_BOWLER_ID + "=" + bowlerID, null);
    	
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }
    
    public Cursor fetchHighSeries(int bowlerID, int leagueID) {
    	
        Cursor mCursor =
                mDb.rawQuery("SELECT max(series) FROM " + AVERAGES_TABLE + " WHERE " + KEY_BOWLER_ID + "=" + bowlerID + " AND " + KEY_LEAGUE_ID + "=" + leagueID, null);
    	
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }
    
    

    /**
     * Update the average using the details provided. The average to be updated is
     * specified using the rowId, and it is altered to use the values passed in
     * 
     * @param rowId id of average to update
     * @param date value to set the date to
     * @return true if the average was successfully updated, false otherwise
     */
    public boolean updateAverage(long rowId, String date, String average, String bowler, String game1, String game2, String game3) {
        // Rewrites the date, average, bowler name and three games, but not the series, bowlerID or
        // leagueID, so the stored series stays as it was when the games change here.
        ContentValues args = new ContentValues();
        args.put(KEY_DATE, date);
        args.put(KEY_AVERAGE, average);
        args.put(KEY_BOWLER, bowler);
        args.put(KEY_GAME1, game1);
        args.put(KEY_GAME2, game2);
        args.put(KEY_GAME3, game3);
        return mDb.update(AVERAGES_TABLE, args, KEY_AVERAGES_ROWID + "=" + rowId, null) > 0;
    }
    
    /**
     * Unlike updateAverage, this also stores a series alongside the games and average, all of them
     * values the caller computes.
     */
    public boolean editScores(long rowId, String game1, String game2, String game3, String average, String series) {
        ContentValues args = new ContentValues();
        args.put(KEY_GAME1, game1);
        args.put(KEY_GAME2, game2);
        args.put(KEY_GAME3, game3);
        args.put(KEY_AVERAGE, average);
        args.put(KEY_SERIES, series);
        return mDb.update(AVERAGES_TABLE, args, KEY_AVERAGES_ROWID + "=" + rowId, null) > 0;
    }
    
    /**
     * Sets one bowler's flag only. Clearing a previously selected row is up to the caller, which
     * matters because getSelectedBowler returns every 'true' row.
     */
    public boolean updateSelectedBowler(long rowId, String selected) {
        ContentValues args = new ContentValues();
        args.put(KEY_BOWLER_SELECTED, selected);
        return mDb.update(BOWLERS_TABLE, args, KEY_BOWLERS_ROWID + "=" + rowId, null) > 0;
    }
    
    public boolean updateSelectedLeague(long rowId, String selected) {
        ContentValues args = new ContentValues();
        args.put(KEY_LEAGUE_SELECTED, selected);
        return mDb.update(LEAGUES_TABLE, args, KEY_LEAGUES_ROWID + "=" + rowId, null) > 0;
    }
}
