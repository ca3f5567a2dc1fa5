/*
 * Keeps the SDK's persistent state in one SQLite file with two tables: key/value preferences and
 * per-ad view statistics. Every public method is synchronized on the helper, so calls from
 * different threads run one at a time. Each method opens the database lazily through
 * getReadableDatabase or getWritableDatabase. Ad rows are first created by insertAD and then
 * changed in place by the two update methods, which never create a row.
 */
package com.torrobex.sdk.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.torrobex.sdk.model.ADStat;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK database: a preference table (DataManager's int keys to text) and an ad stat table
 * (adid, last view time, impressions, state as the ADProfile.Status ordinal).
 */
public class DBHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "torrobex.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing installs, and onUpgrade here
     * drops both tables.
     */
    private static final int DB_VERSION = 1;

    private static final String TABLE_PREFERENCE = "preference";
    private static final String TABLE_AD_STAT = "ad_stat";
    private static final String COL_KEY = "pkey";
    private static final String COL_VALUE = "pvalue";
    private static final String COL_ADID = "adid";
    private static final String COL_LAST_VIEW = "last_view";
    private static final String COL_IMPRESSIONS = "impressions";
    private static final String COL_STATE = "state";

    public DBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_PREFERENCE + " (" + COL_KEY + " INTEGER PRIMARY KEY, " + COL_VALUE + " TEXT)");
        db.execSQL("CREATE TABLE " + TABLE_AD_STAT + " (" + COL_ADID + " INTEGER PRIMARY KEY, " + COL_LAST_VIEW
                + " INTEGER DEFAULT 0, " + COL_IMPRESSIONS + " INTEGER DEFAULT 0, " + COL_STATE + " INTEGER DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrades throw away all stored preferences and ad stats rather than migrating them;
        // onCreate then rebuilds empty tables.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_PREFERENCE);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_AD_STAT);
        onCreate(db);
    }

    public synchronized List<ADStat> getADState() {
        List<ADStat> stats = new ArrayList<ADStat>();
        // Returns every ad row, or an empty list when the table is empty.
        Cursor c = getReadableDatabase().query(TABLE_AD_STAT,
                new String[] {COL_ADID, COL_LAST_VIEW, COL_IMPRESSIONS, COL_STATE}, null, null, null, null, null);
        try {
            while (c.moveToNext()) {
                // Column indexes follow the projection order above: adid, last view, impressions,
                // state.
                stats.add(new ADStat(c.getInt(0), c.getLong(1), c.getInt(2), c.getInt(3)));
            }
        } finally {
            c.close();
        }
        return stats;
    }

    public synchronized String getPreference(int key, String defaultValue) {
        Cursor c = getReadableDatabase().query(TABLE_PREFERENCE, new String[] {COL_VALUE},
                COL_KEY + " = ?", new String[] {String.valueOf(key)}, null, null, null);
        try {
            // No row for the key yields defaultValue, but a row whose value is SQL NULL yields
            // null, not the default.
            return c.moveToFirst() ? c.getString(0) : defaultValue;
        } finally {
            c.close();
        }
    }

    public synchronized void insertPreference(int key, String value) {
        ContentValues cv = new ContentValues();
        cv.put(COL_KEY, key);
        cv.put(COL_VALUE, value);
        // CONFLICT_REPLACE makes this an upsert: writing key 5 twice leaves one row that holds the
        // second value.
        getWritableDatabase().insertWithOnConflict(TABLE_PREFERENCE, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * A row that is already there keeps its stats and state.
     */
    public synchronized void insertAD(int adid) {
        ContentValues cv = new ContentValues();
        cv.put(COL_ADID, adid);
        cv.put(COL_LAST_VIEW, 0L);
        cv.put(COL_IMPRESSIONS, 0);
        cv.put(COL_STATE, 0);
        getWritableDatabase().insertWithOnConflict(TABLE_AD_STAT, null, cv, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public synchronized void updateImpressionStat(int adid, long lastViewTime, int impressions) {
        ContentValues cv = new ContentValues();
        cv.put(COL_LAST_VIEW, lastViewTime);
        cv.put(COL_IMPRESSIONS, impressions);
        // Only an existing row changes; for an adid never passed to insertAD no row matches and
        // nothing is written.
        getWritableDatabase().update(TABLE_AD_STAT, cv, COL_ADID + " = ?", new String[] {String.valueOf(adid)});
    }

    public synchronized void updateADState(int adid, int state) {
        ContentValues cv = new ContentValues();
        cv.put(COL_STATE, state);
        getWritableDatabase().update(TABLE_AD_STAT, cv, COL_ADID + " = ?", new String[] {String.valueOf(adid)});
    }

    public synchronized void removeAD(int adid) {
        getWritableDatabase().delete(TABLE_AD_STAT, COL_ADID + " = ?", new String[] {String.valueOf(adid)});
    }

    public synchronized void Reset() {
        SQLiteDatabase db = getWritableDatabase();
        // Empties both tables but keeps the schema, so the helper stays usable afterwards.
        db.delete(TABLE_PREFERENCE, null, null);
        db.delete(TABLE_AD_STAT, null, null);
    }
}
