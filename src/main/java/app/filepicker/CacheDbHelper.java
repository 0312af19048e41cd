/*
 * Opens a SQLite database at version 1 with two cache tables, one keyed by path and one by parent
 * folder, and keeps writable and readable handles from construction on. Raising the version drops
 * both tables and rebuilds them empty through onCreate.
 */
package app.filepicker;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class CacheDbHelper extends SQLiteOpenHelper {
    public SQLiteDatabase writableDb;
    public SQLiteDatabase readableDb;
    public ArrayList<String> paths;

    public CacheDbHelper(Context context) {
        super(context, "file_manager", null, 1);

        // Both handles are fetched in the constructor, so on a fresh install onCreate runs before
        // the constructor returns.
        writableDb = this.getWritableDatabase();
        readableDb = this.getReadableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE cache_path_list(path_id INTEGER PRIMARY KEY,path_name TEXT,parent_id TEXT,path_last_modified INTEGER)");

        db.execSQL("CREATE TABLE cache_parent_list(parent_id INTEGER PRIMARY KEY,parent_name TEXT,parent_lastMod INTEGER)");

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // On upgrade both cache tables are dropped, so onCreate can recreate them.
        db.execSQL("DROP TABLE IF EXISTS cache_path_list");
        db.execSQL("DROP TABLE IF EXISTS cache_parent_list");
        onCreate(db);
    }

}
