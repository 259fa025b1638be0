/*
 * Checks how SqlServerInterface opens and closes connections: direct connects through setters or a
 * DbConfig, errors for missing settings, volatile mode, a named pooled data source, and the out
 * and err logs with their trimming of long SQL. Each test builds its own interfaces.
 */
package com.torbemex.dbi;

import com.torbemex.dbi.impl.SqlServerInterface;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.SQLException;

import static org.junit.jupiter.api.Assertions.*;

class ConnectionTest {

    @Test
    void directConnectionConnectsAndDisconnects() throws Exception {
        SqlServerInterface db = Db.connect("connection");
        assertTrue(db.isConnected());
        db.disconnect();
        assertFalse(db.isConnected());
        // connect() after disconnect() reopens the same interface. toString shows name@host:port
        // and the username, with the password masked.
        db.connect();
        assertEquals("connection@localhost:1433[sa/*****]", db.toString());
        db.close();
        assertFalse(db.isConnected());

        // The DbConfig supplies address, port, name and login through its methods, and out(null)
        // silences the log.
        SqlServerInterface configured = new SqlServerInterface(new SqlServerInterface.DbConfig() {
            public String ADDRESS() { return "localhost"; }
            public int PORT() { return 1433; }
            public String NAME() { return "connection"; }
            public String USERNAME() { return "sa"; }
            public String PASSWORD() { return "secret"; }
        }).out(null);
        assertEquals(1, configured.execAndCheck("select 1 as one;").result().getInteger("one"));
        configured.close();
    }

    @Test
    void aMissingNameUsernameOrPasswordFails() {
        // Each missing setting fails at connect() with an SQLException carrying its own message.
        assertEquals("database name is null.", assertThrows(SQLException.class,
                () -> new SqlServerInterface().username("sa").password("secret").out(null).connect()).getMessage());
        assertEquals("database login username is null.", assertThrows(SQLException.class,
                () -> new SqlServerInterface().name("connection").password("secret").out(null).connect()).getMessage());
        assertEquals("database login password is null.", assertThrows(SQLException.class,
                () -> new SqlServerInterface().name("connection").username("sa").out(null).connect()).getMessage());
    }

    @Test
    void volatileModeOpensAndClosesAConnectionForEachExecute() throws Exception {
        SqlServerInterface probe = Db.connect("connection");
        // Sessions are counted through a second, ordinary connection so the volatile one can be
        // shown to leave none open.
        long sessions = probe.execCount("INFORMATION_SCHEMA.SESSIONS", null);
        SqlServerInterface db = new SqlServerInterface().name("connection").username("sa").password("secret").out(null).volatileMode();
        for (int i = 0; i < 3; i++) {
            assertTrue(db.execute("select 1 as one;").success);
        }
        // In volatile mode a failure comes back as an unsuccessful result, a JSON object with a
        // non-null exception, or empty arrays, rather than as a thrown exception.
        assertFalse(db.execute("select * from [dbo].[missing];").success);
        assertFalse(db.execute2json("select * from [dbo].[missing];").get("exception").isJsonNull());
        assertEquals(0, db.getColumnInfo("dbo", "missing").length);
        assertEquals(0, db.objNames("dbo", "missing", "TABLE").length);
        // Volatile mode opens a connection for each call and closes it again, so the interface is
        // never left connected and the session count is unchanged.
        assertFalse(db.isConnected());
        assertEquals(sessions, probe.execCount("INFORMATION_SCHEMA.SESSIONS", null));
    }

    @Test
    void pooledSourceTakesItsConnectionFromTheNamedDataSource() throws Exception {
        // The table is created through a direct connection first, so the pooled interface has a
        // row to read.
        Db.connect("pool").execAndCheck("create table [dbo].[pooled]([n] INT); insert into [dbo].[pooled] values(7);");
        // The one-argument constructor takes the data source name and selects the POOLED
        // connection source.
        SqlServerInterface pooled = new SqlServerInterface("pool").out(null);
        assertEquals(A_DataBaseInterface.ConnectionSource.POOLED, pooled.connectionSource());
        assertEquals(7, pooled.read("dbo.pooled").go().getInteger("n"));
    }

    @Test
    void logLinesArePrefixedTrimmedAndSilencedByNull() throws Exception {
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        SqlServerInterface db = Db.connect("connection").out(new PrintStream(log, true));
        // With 12 characters allowed, the SQL is cut to "select 'abcd" (6 + 1 + 1 + 4 characters)
        // and followed by "...". The line starts with [DBI@host:port and a millisecond timestamp.
        db.maxSqlOutChars = 12;
        db.execute("select 'abcdefghijklmnop' as x;");
        String line = log.toString().lines().findFirst().orElse("");
        assertTrue(line.matches("\\[DBI@localhost:1433 \\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}] executing sql: <select 'abcd\\.\\.\\.>\\.\\.\\."), line);

        ByteArrayOutputStream err = new ByteArrayOutputStream();
        // out(null) silences the normal log lines while err still receives the failure together
        // with its SQL.
        db.out(null).err(new PrintStream(err, true));
        log.reset();
        db.execute("select * from [dbo].[missing];");
        assertEquals(0, log.size());
        assertTrue(err.toString().contains("error executing <select * from [dbo].[missing];>"));
    }

    @Test
    void trimSqlKeepsTheFirstCharsOrLines() {
        SqlServerInterface db = new SqlServerInterface();
        // A null SQL prints as "null".
        assertEquals("null", db.trimSql(null));
        assertEquals("a\nb\nc", db.trimSql("a\nb\nc"));
        db.maxSqlOutLines = 2;
        // With two lines allowed, the third line is dropped and "..." marks the cut. A limit at or
        // above the line count changes nothing.
        assertEquals("a\nb...", db.trimSql("a\nb\nc"));
        db.maxSqlOutLines = 5;
        assertEquals("a\nb\nc", db.trimSql("a\nb\nc"));
        db.maxSqlOutLines = null;
        db.maxSqlOutChars = 3;
        assertEquals("abc...", db.trimSql("abcdef"));
        assertEquals("abc", db.trimSql("abc"));
        db.maxSqlOutLines = 1;
        // With both limits set, the tighter one wins: the first line, abcdef, is cut to 3
        // characters and "..." is added once.
        assertEquals("abc...", db.trimSql("abcdef\ng"));
    }
}
