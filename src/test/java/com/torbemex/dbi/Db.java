package com.torbemex.dbi;

import com.torbemex.dbi.impl.SqlServerInterface;

import java.sql.SQLException;

/* connects a test to SQL Server on localhost (the stand-in of stubs/), with the log lines silenced */
final class Db {

    /**
     * Every test database uses the same sa login. out(null) and err(null) silence both log
     * streams.
     */
    static SqlServerInterface connect(String database) throws SQLException {
        return new SqlServerInterface().name(database).username("sa").password("secret").out(null).err(null).connect();
    }
}
