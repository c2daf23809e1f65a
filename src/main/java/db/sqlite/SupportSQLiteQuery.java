package db.sqlite;

/**
 * A query with its SQL and the arguments it binds to a program.
 */
public interface SupportSQLiteQuery {
    String getSql();

    void bindTo(SupportSQLiteProgram statement);
}
