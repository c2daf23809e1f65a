/*
 * Receives typed values for numbered statement parameters, which SimpleSQLiteQuery.bindAll fills
 * starting at 1.
 */
package db.sqlite;

import java.io.Closeable;

public  interface SupportSQLiteProgram extends Closeable {
    void bindNull(int index);

    void bindLong(int index, long value);

    void bindDouble(int index, double value);

    void bindString(int index, String value);

    void bindBlob(int index, byte[] value);
}
