/*
 * Declares the database operations callers rely on: compiling statements, transaction control,
 * queries built from SupportSQLiteQuery objects with optional cancellation, raw SQL with or
 * without bind arguments, and open, path and attached-database inspection, with closing inherited
 * from Closeable.
 */
package db.sqlite;

import android.database.Cursor;
import android.database.SQLException;
import android.os.CancellationSignal;
import android.util.Pair;

import java.io.Closeable;
import java.util.List;

public  interface SupportSQLiteDatabase extends Closeable {
    SupportSQLiteStatement compileStatement(String sql);

    void beginTransaction();

    void endTransaction();

    void setTransactionSuccessful();

    boolean inTransaction();

    Cursor query(SupportSQLiteQuery query);

    Cursor queryWithSignal(SupportSQLiteQuery query, CancellationSignal cancellationSignal);

    boolean isOpen();

    String getPath();

    void execSQL(String sql) throws SQLException;

    /**
     * bindArgs holds positional values for the SQL's parameters.
     */
    void execSQLWithArgs(String sql, Object[] bindArgs) throws SQLException;


    Cursor rawQuery(String sql);

    List<Pair<String, String>> getAttachedDbs();
}
