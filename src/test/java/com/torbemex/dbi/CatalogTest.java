/*
 * Checks the catalog lookups of SqlServerInterface (object names, schemas, tables, views,
 * procedures and triggers) and its drop methods against one database. shop() builds the shop
 * schema from the objects template, plus a dbo memo table with its own trigger. dropEachKind
 * builds a second copy under the schema gone and removes it piece by piece, so the shop objects
 * the other tests read are left alone. Quiet and restock are only targets for the trigger and
 * alias statements.
 */
package com.torbemex.dbi;

import com.torbemex.dbi.impl.SqlServerInterface;
import com.torbemex.dbi.impl.SqlServerInterface.NamedObjectInfo;
import com.torbemex.dbi.impl.SqlServerInterface.TriggerInfo;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class CatalogTest {

    // a trigger and a procedure for the stand-in, which runs them as Java
    public static class Quiet implements org.h2.api.Trigger {
        /**
         * Does nothing, so inserts, updates and deletes on the watched tables behave as they would
         * without the trigger.
         */
        public void fire(Connection connection, Object[] oldRow, Object[] newRow) {
        }
    }

    /**
     * Named as the body of the restock alias, so the procedure can be listed and dropped.
     */
    public static void restock() {
    }

    static SqlServerInterface db;

    @BeforeAll
    static void shop() throws SQLException {
        db = Db.connect("catalog");
        db.execAndCheck(objects("shop") + "create table [dbo].[memo]([text] VARCHAR(10));"
                + "create trigger [dbo].[onMemo] after insert on [dbo].[memo] for each row call 'com.torbemex.dbi.CatalogTest$Quiet';");
    }

    /**
     * Replaces every [S] with the bracketed schema name, so the same schema can be built under any
     * name. It holds two tables, a view, two triggers and a procedure, and onClient fires on both
     * insert and update.
     */
    static String objects(String schema) {
        return ("create schema [S];"
                + "create table [S].[client]([id] INT PRIMARY KEY, [name] VARCHAR(20));"
                + "create table [S].[sale]([id] INT PRIMARY KEY, [amount] FLOAT);"
                + "create view [S].[rich] as select [name] from [S].[client];"
                + "create trigger [S].[onClient] after insert, update on [S].[client] for each row call 'com.torbemex.dbi.CatalogTest$Quiet';"
                + "create trigger [S].[onSale] after delete on [S].[sale] for each row call 'com.torbemex.dbi.CatalogTest$Quiet';"
                + "create alias [S].[restock] for 'com.torbemex.dbi.CatalogTest.restock';").replace("[S]", "[" + schema + "]");
    }

    static List<String> names(NamedObjectInfo[] infos) {
        return Arrays.stream(infos).map(info -> info.name).toList();
    }

    static List<String> columns(SqlServerInterface.ResultSetObjectInfo info) {
        return Arrays.stream(info.columns).map(column -> column.label).toList();
    }

    @Test
    void objNamesListsTablesAndViews() {
        // Names come back qualified with their schema. A null pattern matches all names, and r% is
        // a LIKE pattern.
        assertEquals(List.of("shop.client", "shop.sale"), List.of(db.objNames("shop", null, "TABLE")));
        assertEquals(List.of("shop.rich"), List.of(db.objNames("shop", "r%", "VIEW")));
    }

    @Test
    void schemasTablesAndViewsWithTheirColumns() throws SQLException {
        assertTrue(names(db.getAllSchemas()).containsAll(List.of("dbo", "shop")));
        assertEquals("shop", db.getOneSchema("shop").name);

        SqlServerInterface.TableInfo[] tables = db.getAllTables("shop");
        assertEquals(List.of("client", "sale"), names(tables));
        // tables[1] is sale, whose columns come back in their declared order.
        assertEquals(List.of("id", "amount"), columns(tables[1]));
        assertEquals(List.of("id", "name"), columns(db.getOneTable("shop", "client")));
        // The one-argument form finds memo in dbo.
        assertEquals("dbo", db.getOneTable("memo").schema);
        assertEquals(List.of("text"), columns(db.getOneTable("memo")));
        // An unknown table gives null rather than an exception.
        assertNull(db.getOneTable("shop", "missing"));
        // A quote in the table name must work both for the exact lookup and inside the o'% pattern
        // of a TableInfo used as a filter.
        db.execAndCheck("create table [dbo].[o'neil]([id] INT);");
        assertEquals(List.of("id"), columns(db.getOneTable("o'neil")));
        assertEquals(List.of("o'neil"), names(db.getAll(new SqlServerInterface.TableInfo("dbo", "o'%"))));

        assertEquals(List.of("rich"), names(db.getAllViews("shop")));
        assertEquals(List.of("name"), columns(db.getOneView("shop", "rich")));
    }

    @Test
    void proceduresAndTriggersByTableAndEvent() throws SQLException {
        assertEquals(List.of("restock"), names(db.getAllProcedures("shop")));
        assertEquals("shop", db.getOneProcedure("shop", "restock").schema);

        TriggerInfo[] onClient = db.getAllTriggers("shop", "client");
        // A trigger on two events is listed once per event, so onClient appears twice. Sorting the
        // events makes the check independent of their order.
        assertEquals(List.of("onClient", "onClient"), names(onClient));
        assertEquals(List.of(TriggerInfo.Event.INSERT, TriggerInfo.Event.UPDATE), Arrays.stream(onClient).map(t -> t.event).sorted().toList());
        assertEquals("client", onClient[0].table);

        // A TriggerInfo holding only an event acts as a filter, and only onSale fires on delete.
        TriggerInfo[] onDelete = db.getAll(new TriggerInfo(TriggerInfo.Event.DELETE));
        assertEquals(List.of("onSale"), names(onDelete));
        assertEquals("sale", db.getOneTrigger("shop", "onSale").table);
        // The one-argument form returns null for onSale, which lives in shop, yet finds onMemo in
        // dbo.
        assertNull(db.getOneTrigger("onSale"));
        assertEquals("memo", db.getOneTrigger("onMemo").table);
    }

    @Test
    void dropEachKind() throws SQLException {
        db.execAndCheck(objects("gone"));
        // Triggers, the view and the procedure go first, then the tables, and the schema only once
        // it holds nothing else.
        assertTrue(db.dropTrigger("gone", "onClient"));
        assertTrue(db.dropTrigger("gone", "onSale"));
        assertTrue(db.dropView("gone", "rich"));
        assertTrue(db.dropProcedure("gone", "restock"));
        assertTrue(db.dropTable("gone", "client"));
        assertTrue(db.dropTable("gone", "sale"));
        assertTrue(db.dropSchema("gone"));
        assertNull(db.getOneSchema("gone"));
        // A second drop of an object that no longer exists returns false instead of throwing.
        assertFalse(db.dropSchema("gone"));
        assertFalse(db.dropView("gone", "rich"));
    }
}
