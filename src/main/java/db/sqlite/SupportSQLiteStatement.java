package db.sqlite;

/**
 * A compiled statement.
 */
public interface SupportSQLiteStatement extends SupportSQLiteProgram {
}
