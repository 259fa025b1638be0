/*
 * Carries one SQL run's statement, success flag, exception and results; result() returns the
 * first.
 */
package com.torbemex.dbi;

import java.sql.SQLException;

public class DbResultsBundle {

    public String sql;
    public boolean success;
    public SQLException exception;
    public DbResult[] results;

    public DbResult result() {
        return results[0];
    }
}
