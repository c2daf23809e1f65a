/*
 * Holds a SQL string with optional positional arguments and binds them onto a SupportSQLiteProgram
 * according to each argument's Java type, so callers can pass a mixed Object array.
 */
package db.sqlite;

public final class SimpleSQLiteQuery implements SupportSQLiteQuery {
    private final String sql;
    private final Object[] bindArgs;

    public SimpleSQLiteQuery(String sql, Object[] bindArgs) {
        this.sql = sql;
        this.bindArgs = bindArgs;
    }

    /**
     * With no arguments, bindTo binds nothing.
     */
    public SimpleSQLiteQuery(String sql) {
        this(sql, null);
    }

    @Override
    public String getSql() {
        return sql;
    }

    @Override
    public void bindTo(SupportSQLiteProgram statement) {
        bindAll(statement, bindArgs);
    }

    /**
     * Binds each element in array order to positions starting at 1, and a null array binds
     * nothing. Example: {"a", 5, null} gives bindString(1, "a"), bindLong(2, 5), bindNull(3).
     */
    public static void bindAll(SupportSQLiteProgram statement, Object[] bindArgs) {
        if (bindArgs == null) {
            return;
        }
        int arraySize = bindArgs.length;
        for (int i = 0; i < arraySize; i++) {
            bindArg(statement, i + 1, bindArgs[i]);
        }
    }

    /**
     * The checks map boxed types to the program's binders: Float widens to double, Long, Integer,
     * Short and Byte all become long, Boolean becomes 1 or 0, and byte[] is bound as a blob.
     */
    private static void bindArg(SupportSQLiteProgram statement, int position, Object arg) {
        if (arg == null) {
            statement.bindNull(position);
        } else if (arg instanceof byte[]) {
            statement.bindBlob(position, (byte[]) arg);
        } else if (arg instanceof Float) {
            statement.bindDouble(position, (Float) arg);
        } else if (arg instanceof Double) {
            statement.bindDouble(position, (Double) arg);
        } else if (arg instanceof Long) {
            statement.bindLong(position, (Long) arg);
        } else if (arg instanceof Integer) {
            statement.bindLong(position, (Integer) arg);
        } else if (arg instanceof Short) {
            statement.bindLong(position, (Short) arg);
        } else if (arg instanceof Byte) {
            statement.bindLong(position, (Byte) arg);
        } else if (arg instanceof String) {
            statement.bindString(position, (String) arg);
        } else if (arg instanceof Boolean) {
            boolean bool = (Boolean) arg;
            statement.bindLong(position, bool ? 1 : 0);
        } else {
            // Any other type, such as a Character, fails here, and the message carries the
            // offending value and its position.
            throw new IllegalArgumentException("Cannot bind " + arg + " at index " + position
                    + " Supported types: null, byte[], float, double, long, int, short, byte,"
                    + " string");
        }
    }
}
