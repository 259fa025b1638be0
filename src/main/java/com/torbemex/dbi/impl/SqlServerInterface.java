/*
 * Connects the shared database interface to SQL Server. It builds the JDBC driver class and URL,
 * lists, reads and drops catalog objects, and creates tables from column descriptions. Each
 * catalog lookup goes through a seed object: a NamedObjectInfo subclass holds the filters, writes
 * the query against the sys views, and builds one new info object per returned row. The inner
 * Reader, Counter, Creator, Updater and Deleter builders turn chained calls into T-SQL text and
 * run it on the enclosing instance. They share the WhereClause and ValuesList default methods,
 * which edit a where string or an ordered column-to-value map held by each builder.
 */
package com.torbemex.dbi.impl;

import com.torbemex.dbi.A_DataBaseInterface;
import com.torbemex.dbi.ColumnInfo;
import com.torbemex.dbi.DbResult;
import com.torbemex.dbi.DbResultsBundle;
import com.torbemex.dbi.SQL;
import com.torbemex.dbi.smartrecord.SmartRecord;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The fields address, port, name, username and password used below are inherited and are set
 * either directly or through the inherited setters.
 */
public class SqlServerInterface extends A_DataBaseInterface {

    /**
     * Within this class the pool is only stored and returned. The methods here obtain connections
     * through getConnection and give them back through release.
     */
    private SqlServerConnectionPool connectionPool;
    public SqlServerConnectionPool connectionPool() { return connectionPool; }
    /**
     * Returns this so the call can be chained after a constructor.
     */
    public SqlServerInterface pool(SqlServerConnectionPool connectionPool) {
        this.connectionPool = connectionPool;
        return this;
    }

    /**
     * Sets port 1433, the standard SQL Server port. dbUrl then emits ":1433" unless the port is
     * later set to null.
     */
    public SqlServerInterface() {
        super();

        port = 1433;
    }

    /**
     * Copies the five settings from the config through the inherited setters. The port here comes
     * from the config instead of the 1433 default.
     */
    public SqlServerInterface(DbConfig dbConfig) {
        super();

        address(dbConfig.ADDRESS());
        port(dbConfig.PORT());
        name(dbConfig.NAME());
        username(dbConfig.USERNAME());
        password(dbConfig.PASSWORD());
    }

    /**
     * Hands the data source name to the base class. This file does not use it further.
     */
    public SqlServerInterface(String dataSourceName) { super(dataSourceName); }

    protected String driverName() { return "com.microsoft.sqlserver.jdbc.SQLServerDriver"; }

    protected String dbUrl() {
        return "jdbc:sqlserver://" + address + (port == null ? "" : ":" + port) + ";databaseName=" + name + ";user=" + username + ";password=" + password + ";";
    }

    /**
     * Lists objects of one JDBC table type, such as "TABLE" or "VIEW", that match the schema and
     * name patterns, and returns each one as "schema.name". The catalog argument is null, so the
     * catalog does not narrow the search. On SQLException the error is logged and null is
     * returned. The connection is released in finally on both paths.
     */
    public String[] objNames(String schemaPattern, String namePattern, String type) {
        Connection connection = null;
        // The connection is assigned inside the resource expression so that finally can release
        // it. If getConnection throws, connection stays null and release receives null.
        try (ResultSet tables = (connection = getConnection()).getMetaData().getTables(null, schemaPattern, namePattern, new String[]{type})) {
            // Wrapping the result set in DbResult gives a row count, which sizes the array before
            // the loop fills it.
            DbResult tablesDbr = new DbResult(tables);
            String[] tableNames = new String[tablesDbr.rowsCount()];
            for (int i = 0; i < tablesDbr.rowsCount(); i++)
                tableNames[i] = tablesDbr.get(i, "TABLE_SCHEM") + "." + tablesDbr.get(i, "TABLE_NAME");
            return tableNames;
        } catch (SQLException ex) {
            Logger.getLogger(SqlServerInterface.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            release(null, connection);
        }
        return null;
    }

    /**
     * Builds CREATE TABLE text with one line per column from columnCreation. Columns whose pk is
     * non-null are collected in declaration order into a clustered primary key constraint. For
     * schema null, table "users" and a key column "id", the constraint reads "CONSTRAINT
     * [PK_dbo_users] PRIMARY KEY CLUSTERED ([id])". An exception in the execution bundle is
     * rethrown; otherwise the bundle's success flag is returned.
     */
    public boolean createTable(String schemaName, String tableName, ColumnInfo[] columns) throws SQLException {
        StringBuilder sql = new StringBuilder();
        ArrayList<String> pk = new ArrayList<>();
        sql.append("create table ").append(tableFullName(schemaName, tableName)).append("\n(\n");
        // The first flag places commas only between items. It is reset below so the key list
        // starts without a comma.
        boolean first = true;
        for (ColumnInfo columnInfo : columns) {
            if (first) first = false;
            else sql.append(",\n");
            sql.append("\t").append(columnCreation(columnInfo));
            if (columnInfo.pk != null) pk.add(columnInfo.label);
        }
        first = true;
        // With no key columns, the constraint is left out and the table is created without a
        // primary key.
        if (pk.size() > 0) {
            // When the schema is null, the constraint name falls back to "dbo", the same default
            // that tableFullName uses for the table itself.
            sql.append(",\n\tCONSTRAINT [PK_").append(schemaName != null ? schemaName : "dbo").append("_").append(tableName).append("] PRIMARY KEY CLUSTERED\n\t(");
            for (String pkName : pk) {
                if (first) first = false;
                else sql.append(",\n");
                sql.append("[").append(pkName).append("]");
            }
            sql.append("\t)\n");
        }
        sql.append(")\n");
        DbResultsBundle dbrb = execute(sql.toString());
        // Rethrowing makes a failed statement surface as an exception instead of a false return.
        if (dbrb.exception != null) throw dbrb.exception;
        return dbrb.success;
    }

    /**
     * Produces "[label] [type]", then " IDENTITY(1,1)" (seed 1, step 1) for identity columns, then
     * a length for VARCHAR. A size up to 8000 is written as is; anything larger becomes "max", so
     * 9000 gives "(max)". " NOT NULL" is added only when nullable is false; otherwise the column's
     * nullability is left to the server default.
     */
    private String columnCreation(ColumnInfo columnInfo) {
        StringBuilder sql = new StringBuilder();
        sql.append("[").append(columnInfo.label).append("] [").append(columnInfo.type).append("]");
        if (columnInfo.identity) sql.append(" IDENTITY(1,1)");
        if (columnInfo.type == DbResult.ColumnType.VARCHAR)
            sql.append("(").append(columnInfo.size <= 8000 ? columnInfo.size : "max").append(")");
        if (!columnInfo.nullable) sql.append(" NOT NULL");
        return sql.toString();
    }

    /**
     * Bracket-quotes both parts and uses "dbo" for a null schema. For example, (null, "orders")
     * gives "[dbo].[orders]", and ("sales", "orders") gives "[sales].[orders]".
     */
    public String tableFullName(String schemaName, String tableName) {
        if (schemaName == null) schemaName = "dbo";
        return "[" + schemaName + "].[" + tableName + "]";
    }

    /**
     * Wraps a column name in brackets, so "qty" becomes "[qty]".
     */
    @Override
    public String fieldName(String name) { return "[" + name + "]"; }

    /**
     * Base type for catalog descriptors. One instance serves as a seed: its fields are the
     * filters, getAllSql and getOneSql produce the query, and newInfoArray and newInfo build
     * results of the same concrete type from the returned rows.
     */
    public static abstract class NamedObjectInfo {

        public Integer id;
        public String name;

        public NamedObjectInfo() { }

        public NamedObjectInfo(Integer id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Expects a row laid out as id (Integer) at index 0 and name (String) at index 1, matching
         * the "id, name" order that every subclass query selects first. A value of another type
         * makes the cast throw ClassCastException.
         */
        public NamedObjectInfo(Object[] record) {
            this.id = (Integer) record[0];
            this.name = (String) record[1];
        }

        public abstract NamedObjectInfo[] newInfoArray(int size);

        public abstract NamedObjectInfo newInfo(Object[] record);

        public abstract String type();

        /**
         * Name used in the DROP statement that drop builds. Schema-bound subclasses override it to
         * add the schema.
         */
        public String dropName() { return "[" + name + "]"; }

        public abstract String getAllSql();

        public abstract String getOneSql();

        /**
         * Serialises id and name. Gson's addProperty stores a null value as JSON null.
         */
        public JsonObject toJson() {
            JsonObject json = new JsonObject();
            json.addProperty("id", id);
            json.addProperty("name", name);
            return json;
        }

        @Override
        public String toString() { return toJson().toString(); }
    }

    /**
     * Describes a row of sys.schemas. Rows carry only id and name.
     */
    public static class SchemaInfo extends NamedObjectInfo {

        public SchemaInfo(){}

        public SchemaInfo(String name) { super(null,name); }

        public SchemaInfo(Integer id, String name) {
            super(id,name);
        }

        public SchemaInfo(Object[] record) {
            super(record);
        }

        @Override
        public NamedObjectInfo newInfo(Object[] record) { return new SchemaInfo(record); }

        @Override
        public NamedObjectInfo[] newInfoArray(int size) { return new SchemaInfo[size]; }

        @Override
        public String type() { return "SCHEMA"; }

        /**
         * When a name is set it acts as a LIKE pattern, after passing through SQL.obj2sql.
         * Otherwise "1=1" keeps the where clause valid and matches every schema. Results are
         * ordered by name.
         */
        @Override
        public String getAllSql() {
            return "select sc.schema_id as id, sc.name\n"
                    + "from sys.schemas as sc\n"
                    + "where " + (name != null ? "sc.name like " + SQL.obj2sql(name) : "1=1" ) + "\n"
                    + "order by sc.name;";
        }

        /**
         * Matches the name exactly with "=", unlike the LIKE pattern in getAllSql.
         */
        @Override
        public String getOneSql() {
            return "select sc.schema_id as id, sc.name\n"
                    + "from sys.schemas as sc\n"
                    + "where sc.name = " + SQL.obj2sql(name) + ";";
        }

    }

    /**
     * Adds the schema name, which is read from index 2 of a row. The subclass queries select
     * "sc.name as [schema]" in third position to line up with it.
     */
    public static abstract class SchemedObjectInfo extends NamedObjectInfo {

        public String schema;

        public SchemedObjectInfo(){}

        public SchemedObjectInfo(Integer id, String schema, String name) {
            super(id,name);
            this.schema=schema;
        }

        public SchemedObjectInfo(Object[] record) {
            super(record);
            this.schema = (String) record[2];
        }

        /**
         * Qualifies the name with the schema, giving "[sales].[orders]" for schema "sales" and
         * name "orders".
         */
        @Override
        public String dropName() { return "[" + schema + "].[" + name + "]"; }

        @Override
        public JsonObject toJson() {
            JsonObject json = super.toJson();
            json.addProperty("schema", schema);
            return json;
        }

    }

    /**
     * Base for objects whose query returns a result set, namely tables and views. getAll and
     * getOne fill the columns array with column metadata.
     */
    public static abstract class ResultSetObjectInfo extends SchemedObjectInfo {

        public ResultSetObjectInfo() { }

        public ResultSetObjectInfo(String name) { super(null,null,name); }

        public ResultSetObjectInfo(String schema, String name) {
            super(null,schema,name);
        }

        public ResultSetObjectInfo(Integer id, String schema, String name) {
            super(id,schema,name);
        }

        public ResultSetObjectInfo(Object[] record) {
            super(record);
        }

        public ColumnInfo[] columns;

        /**
         * "where 1=0" returns no rows, but the result still carries column metadata. getAll and
         * getOne read that metadata through columnInfos. Schema "sales" and name "orders" give
         * "select * from [sales].[orders] where 1=0;".
         */
        public String getColumnsSql() {
            return "select * from [" + schema + "].[" +name + "] where 1=0;";
        }

        /**
         * The "columns" array is written only after the columns have been loaded, so a bare seed
         * serialises without it.
         */
        @Override
        public JsonObject toJson() {
            JsonObject json = super.toJson();
            if (columns != null) {
                JsonArray jsonColumns = new JsonArray();
                for (ColumnInfo column : columns) {
                    jsonColumns.add(column.toJson());
                }
                json.add("columns", jsonColumns);
            }
            return json;
        }

    }

    /**
     * Describes a row of sys.tables joined to sys.schemas. The row order is id, name, schema,
     * matching the record constructors.
     */
    public static class TableInfo extends ResultSetObjectInfo {

        public TableInfo(){}

        public TableInfo(String name) { super(null,null,name); }

        public TableInfo(String schema, String name) {
            super(null,schema,name);
        }

        public TableInfo(Integer id, String schema, String name) {
            super(id,schema,name);
        }

        public TableInfo(Object[] record) {
            super(record);
        }

        @Override
        public NamedObjectInfo newInfo(Object[] record) { return new TableInfo(record); }

        @Override
        public NamedObjectInfo[] newInfoArray(int size) { return new TableInfo[size]; }

        @Override
        public String type() { return "TABLE"; }

        /**
         * Schema and name are both optional LIKE patterns, and each one that is missing becomes
         * "1=1" so that "where ... and ..." stays valid. TableInfo("sales", null) therefore
         * filters on the schema only. Results are ordered by schema, then by table name.
         */
        @Override
        public String getAllSql() {
            return "select ta.object_id as id, ta.name, sc.name as [schema]\n"
                    + "from sys.tables as ta\n"
                    + "join sys.schemas as sc on ta.schema_id = sc.schema_id\n"
                    + "where " + (schema != null ? "sc.name like " + SQL.obj2sql(schema) : "1=1" ) + "\n"
                    + "and " + (name != null ? "ta.name like " + SQL.obj2sql(name) : "1=1" ) + "\n"
                    + "order by sc.name,ta.name;";
        }

        /**
         * Matches the exact name within the schema, using "dbo" when the schema is null.
         * TableInfo("orders") therefore looks for dbo.orders.
         */
        @Override
        public String getOneSql() {
            return "select ta.object_id as id, ta.name, sc.name as [schema]\n"
                    + "from sys.tables as ta\n"
                    + "join sys.schemas as sc on ta.schema_id = sc.schema_id\n"
                    + "where ta.name = " + SQL.obj2sql(name) + " and sc.name = " + SQL.obj2sql( schema != null ? schema : "dbo") + ";";
        }

    }

    /**
     * Same pattern as TableInfo, applied to sys.views. As a ResultSetObjectInfo, it also gets its
     * columns loaded.
     */
    public static class ViewInfo extends ResultSetObjectInfo {

        public ViewInfo(){}

        public ViewInfo(String name) { super(null,null,name); }

        public ViewInfo(String schema, String name) {
            super(null,schema,name);
        }

        public ViewInfo(Integer id, String schema, String name) {
            super(id,schema,name);
        }

        public ViewInfo(Object[] record) {
            super(record);
        }

        @Override
        public NamedObjectInfo newInfo(Object[] record) { return new ViewInfo(record); }

        @Override
        public NamedObjectInfo[] newInfoArray(int size) { return new ViewInfo[size]; }

        @Override
        public String type() { return "VIEW"; }

        @Override
        public String getAllSql() {
            // Schema and name are optional LIKE filters. A missing filter becomes "1=1", and
            // results are ordered by schema, then by view name.
            return "select vi.object_id as id, vi.name, sc.name as [schema]\n"
                    + "from sys.views as vi\n"
                    + "join sys.schemas as sc on vi.schema_id = sc.schema_id\n"
                    + "where " + (schema != null ? "sc.name like " + SQL.obj2sql(schema) : "1=1" ) + "\n"
                    + "and " + (name != null ? "vi.name like " + SQL.obj2sql(name) : "1=1" ) + "\n"
                    + "order by sc.name,vi.name;";
        }

        @Override
        public String getOneSql() {
            // Matches the exact view name, with the schema defaulting to "dbo".
            return "select vi.object_id as id, vi.name, sc.name as [schema]\n"
                    + "from sys.views as vi\n"
                    + "join sys.schemas as sc on vi.schema_id = sc.schema_id\n"
                    + "where vi.name = " + SQL.obj2sql(name) + " and sc.name = " + SQL.obj2sql( schema != null ? schema : "dbo") + ";";
        }

    }

    /**
     * Describes stored procedures from sys.procedures. It extends SchemedObjectInfo, not
     * ResultSetObjectInfo, so getAll and getOne never load columns for it.
     */
    public static class ProcedureInfo extends SchemedObjectInfo {

        public ProcedureInfo(){}

        public ProcedureInfo(String name) { super(null,null,name); }

        public ProcedureInfo(String schema, String name) {
            super(null,schema,name);
        }

        public ProcedureInfo(Integer id, String schema, String name) {
            super(id,schema,name);
        }

        public ProcedureInfo(Object[] record) {
            super(record);
        }

        @Override
        public NamedObjectInfo newInfo(Object[] record) { return new ProcedureInfo(record); }

        @Override
        public NamedObjectInfo[] newInfoArray(int size) { return new ProcedureInfo[size]; }

        @Override
        public String type() { return "PROCEDURE"; }

        @Override
        public String getAllSql() {
            return "select pr.object_id as id, pr.name, sc.name as [schema]\n"
                    + "from sys.procedures as pr\n"
                    + "join sys.schemas as sc on pr.schema_id = sc.schema_id\n"
                    + "where " + (schema != null ? "sc.name like " + SQL.obj2sql(schema) : "1=1" ) + "\n"
                    + "and " + (name != null ? "pr.name like " + SQL.obj2sql(name) : "1=1" ) + "\n"
                    + "order by sc.name,pr.name;";
        }

        @Override
        public String getOneSql() {
            return "select pr.object_id as id, pr.name, sc.name as [schema]\n"
                    + "from sys.procedures as pr\n"
                    + "join sys.schemas as sc on pr.schema_id = sc.schema_id\n"
                    + "where pr.name = " + SQL.obj2sql(name) + " and sc.name = " + SQL.obj2sql(schema != null ? schema : "dbo") + ";";
        }

    }

    /**
     * Describes triggers together with the table they belong to and the event they fire on. The
     * Event constant names are matched against the type_desc values returned by
     * sys.trigger_events.
     */
    public static class TriggerInfo extends SchemedObjectInfo {

        public static enum Event { INSERT, UPDATE, DELETE }

        public String table;

        public Event event;

        public TriggerInfo(){}

        public TriggerInfo(String name) { super(null,null,name); }

        public TriggerInfo(String schema, String name) {
            super(null,schema,name);
        }

        /**
         * Filter seed with no trigger name. getAllSql filters on schema, table and event, and a
         * null event is skipped.
         */
        public TriggerInfo(String schema, String table, Event event) {
            super(null,schema,null);
            this.table = table;
            this.event = event;
        }

        public TriggerInfo(Event event) {
            super(null,null,null);
            this.event = event;
        }

        public TriggerInfo(Integer id, String schema, String name, String table, Event event) {
            super(id,schema,name);
            this.table = table;
            this.event = event;
        }

        /**
         * Rows carry the table name at index 3 and the event text at index 4. Event.valueOf throws
         * IllegalArgumentException when the text matches no constant.
         */
        public TriggerInfo(Object[] record) {
            super(record);
            this.table = (String) record[3];
            this.event = Event.valueOf((String) record[4]);
        }

        @Override
        public NamedObjectInfo newInfo(Object[] record) { return new TriggerInfo(record); }

        @Override
        public NamedObjectInfo[] newInfoArray(int size) { return new TriggerInfo[size]; }

        @Override
        public String type() { return "TRIGGER"; }

        /**
         * Joins each trigger to its events and, through parent_id, to sys.tables, so only triggers
         * attached to a table are returned. Because of the event join, a trigger with several
         * events yields one row per event. Schema and table are LIKE filters, the event is an
         * exact match on the constant's name, and the seed's trigger name is not used here.
         */
        @Override
        public String getAllSql() {
            return "select tr.object_id as id, tr.name, sc.name as [schema], ta.name as [table], te.type_desc as event\n"
                    + "from sys.triggers as tr\n"
                    + "join sys.trigger_events as te on tr.object_id = te.object_id\n"
                    + "join sys.tables as ta on tr.parent_id = ta.object_id\n"
                    + "join sys.schemas as sc on ta.schema_id = sc.schema_id\n"
                    + "where " + (schema != null ? "sc.name like " + SQL.obj2sql(schema) : "1=1" ) + "\n"
                    + "and " + (table != null ? "ta.name like " + SQL.obj2sql(table) : "1=1" ) + "\n"
                    + "and " + (event != null ? "te.type_desc = '" + event + "'" : "1=1" ) + "\n"
                    + "order by sc.name,ta.name,tr.name;";
        }

        /**
         * Looks a trigger up by exact name and schema, with the schema defaulting to "dbo". There
         * is no event filter, so getOne keeps only the first row even when the trigger has several
         * events.
         */
        @Override
        public String getOneSql() {
            return "select tr.object_id as id, tr.name, sc.name as [schema], ta.name as [table], te.type_desc as event\n"
                    + "from sys.triggers as tr\n"
                    + "join sys.trigger_events as te on tr.object_id = te.object_id\n"
                    + "join sys.tables as ta on tr.parent_id = ta.object_id\n"
                    + "join sys.schemas as sc on ta.schema_id = sc.schema_id\n"
                    + "where tr.name = " + SQL.obj2sql(name) + "\n"
                    + "and sc.name = "  + SQL.obj2sql(schema != null ? schema : "dbo") + ";";
        }

        /**
         * Adds the parent table and the event's constant name to the schema-level JSON.
         */
        @Override
        public JsonObject toJson() {
            JsonObject json = super.toJson();
            json.addProperty("table", table);
            json.addProperty("event", event.toString());
            return json;
        }

    }

    /**
     * Runs the seed's list query and throws the bundle's exception when it fails. It then builds
     * one info object per row through the seed's factory methods. Tables and views get one extra
     * column query per row, so a schema with 3 tables costs 1 + 3 queries. If a column query
     * fails, that object's columns stay null.
     */
    public <T extends NamedObjectInfo> T[] getAll(T seed) throws SQLException {

        DbResultsBundle dbrb = execute(seed.getAllSql());
        if (!dbrb.success) throw dbrb.exception;

        DbResult dbr = dbrb.results[0];
        // The cast to T[] holds because newInfoArray creates the seed's own array type, for
        // example TableInfo[] for a TableInfo seed.
        @SuppressWarnings("unchecked")
        T[] allInfo = (T[]) seed.newInfoArray(dbr.rowsCount());

        for (int i = 0; i < dbr.rowsCount(); i++) {
            Object[] record = dbr.records[i];
            @SuppressWarnings("unchecked")
            T oneInfo = allInfo[i] = (T) seed.newInfo(record);

            if (seed instanceof ResultSetObjectInfo) {
                ResultSetObjectInfo rsoiOneInfo = (ResultSetObjectInfo) oneInfo;
                dbrb = execute(rsoiOneInfo.getColumnsSql());
                if (rsoiOneInfo != null && dbrb.success) rsoiOneInfo.columns = dbrb.results[0].columnInfos;
            }
        }

        return allInfo;
    }

    /**
     * Returns an object built from the first row only, or null when no row matches. A failed query
     * throws the bundle's exception.
     */
    @SuppressWarnings("unchecked")
    public <T extends NamedObjectInfo> T getOne(T seed) throws SQLException {

        T oneInfo = null;

        DbResultsBundle dbrb = execute(seed.getOneSql());
        if (!dbrb.success) throw dbrb.exception;

        DbResult dbr = dbrb.results[0];

        if (dbr.rowsCount() > 0) {
            Object[] record = dbr.records[0];
            oneInfo = (T) seed.newInfo(record);
        }

        // For tables and views, the column query runs against the object that was found, or
        // against the seed when nothing was found. Columns are stored only on a found object.
        if (seed instanceof ResultSetObjectInfo) {
            ResultSetObjectInfo rsoiSeed = (ResultSetObjectInfo) seed;
            ResultSetObjectInfo rsoiOneInfo = (ResultSetObjectInfo) oneInfo;
            dbrb = execute((rsoiOneInfo != null ? rsoiOneInfo : rsoiSeed).getColumnsSql());
            if (rsoiOneInfo != null && dbrb.success) rsoiOneInfo.columns = dbrb.results[0].columnInfos;
        }

        return oneInfo;
    }

    /**
     * Each helper builds a seed holding the given filters and passes it to getOne or getAll.
     * Single-name variants leave the schema null, so getOne looks in "dbo" while getAll matches
     * every schema.
     */
    public SchemaInfo getOneSchema(String schema) throws SQLException { return getOne(new SchemaInfo(schema)); }
    public SchemaInfo[] getAllSchemas() throws SQLException { return getAll(new SchemaInfo()); }

    public TableInfo getOneTable(String schema, String name) throws SQLException { return getOne(new TableInfo(schema,name)); }
    public TableInfo getOneTable(String name) throws SQLException { return getOne(new TableInfo(name)); }
    public TableInfo[] getAllTables() throws SQLException { return getAll(new TableInfo()); }
    public TableInfo[] getAllTables(String schema) throws SQLException { return getAll(new TableInfo(schema,null)); }

    public ViewInfo getOneView(String schema, String name) throws SQLException { return getOne(new ViewInfo(schema,name)); }
    public ViewInfo getOneView(String name) throws SQLException { return getOne(new ViewInfo(name)); }
    public ViewInfo[] getAllViews() throws SQLException { return getAll(new ViewInfo()); }
    public ViewInfo[] getAllViews(String schema) throws SQLException { return getAll(new ViewInfo(schema,null)); }

    public ProcedureInfo getOneProcedure(String schema, String name) throws SQLException { return getOne(new ProcedureInfo(schema,name)); }
    public ProcedureInfo getOneProcedure(String name) throws SQLException { return getOne(new ProcedureInfo(name)); }
    public ProcedureInfo[] getAllProcedures() throws SQLException { return getAll(new ProcedureInfo()); }
    public ProcedureInfo[] getAllProcedures(String schema) throws SQLException { return getAll(new ProcedureInfo(schema,null)); }

    public TriggerInfo getOneTrigger(String schema, String name) throws SQLException { return getOne(new TriggerInfo(schema,name)); }
    public TriggerInfo getOneTrigger(String name) throws SQLException { return getOne(new TriggerInfo(name)); }
    public TriggerInfo[] getAllTriggers() throws SQLException { return getAll(new TriggerInfo()); }
    public TriggerInfo[] getAllTriggers(String schema, String table) throws SQLException {
        return getAll(new TriggerInfo(schema,table,null));
    }

    /**
     * Runs DROP only after getOne finds the object, and returns false without executing anything
     * when it does not. TableInfo("sales", "orders") produces "drop TABLE [sales].[orders];". An
     * exception from the DROP is rethrown.
     */
    public boolean drop(NamedObjectInfo object) throws SQLException {
        if (getOne(object) != null) {
            DbResultsBundle dbrb = execute("drop " + object.type() + " " + object.dropName() + ";");
            if (dbrb.exception != null) throw dbrb.exception;
            return dbrb.success;
        }
        return false;
    }

    /**
     * Each helper wraps its names in a seed of the matching type and passes it to drop.
     */
    public boolean dropSchema(String name) throws SQLException { return drop(new SchemaInfo(name)); }
    public boolean dropTable(String schema, String name) throws SQLException { return drop(new TableInfo(schema,name)); }
    public boolean dropView(String schema, String name) throws SQLException { return drop(new ViewInfo(schema,name)); }
    public boolean dropProcedure(String schema, String name) throws SQLException { return drop(new ProcedureInfo(schema,name)); }
    public boolean dropTrigger(String schema, String name) throws SQLException { return drop(new TriggerInfo(schema,name)); }

    /* ===== SQL BUILDERS ``CRUD`` */

    public Reader read(String source) { return new Reader(source); }
    /**
     * The builders are inner classes, so each one keeps a reference to this instance and runs its
     * statements here.
     */
    public Creator create(String target) { return new Creator(target); }
    public Updater update(String target) { return new Updater(target); }
    public Deleter delete(String target) { return new Deleter(target); }
    public Counter count(String source) { return new Counter(source); }

    /**
     * sql() gives the statement text for the builder's current state. withSql passes that text to
     * a consumer, for example for logging, and returns the builder so the chain can continue. The
     * cast is valid as long as an implementer names its own type as T.
     */
    public interface Cruder<T> {
        public String sql();
        public default T withSql(Consumer<String> consumer) {
            consumer.accept(sql());
            return (T) this; }
    }

    /**
     * SELECT builder. Every call to sql() rebuilds the text from source, fields, distinct, top,
     * where, order, offset and fetch. The only coupling between setters is that top and
     * offset/fetch clear each other, and clearing the order also clears the offset.
     */
    public class Reader implements Cruder<Reader>, WhereClause<Reader> {

        /* SOURCE */

        protected String source;

        /**
         * Brackets each dot-separated part, so "sales.orders" becomes "[sales].[orders]". The
         * regex "\\." matches a literal dot.
         */
        public Reader source(String source) {
            this.source = (source != null) ? "[" + source.replaceAll("\\.","].[") + "]" : null;
            return this;
        }
        /**
         * Uses the SQL object's text as it stands, without adding brackets.
         */
        public Reader source(SQL source) {
            this.source = (source != null) ? source.sql : null;
            return this;
        }

        /**
         * Appends a join to the source text, so joins appear in the order they are called. The
         * join is skipped when either the table or the ON clause is null or empty. For example,
         * leftJoin("sales.customers", "[o].[cid]=[c].[id]") appends " LEFT JOIN
         * [sales].[customers] ON ([o].[cid]=[c].[id])". The mode "" gives a plain " JOIN".
         */
        private Reader joinCore(String source, String onClause, String mode) {
            if (source!= null && ! source.isEmpty() && onClause != null && ! onClause.isEmpty()) {
                this.source += mode + " JOIN [" + source.replaceAll("\\.","].[") + "] ON (" + onClause + ")";
            }
            return this;
        }

        public Reader join(String source, String onClause) { return joinCore(source,onClause,""); }

        public Reader leftJoin(String source, String onClause) { return joinCore(source, onClause, " LEFT"); }

        public Reader rightJoin(String source, String onClause) { return joinCore(source, onClause," RIGHT"); }

        public Reader innerJoin(String source, String onClause) { return joinCore(source, onClause," INNER"); }

        public Reader outerJoin(String source, String onClause) { return joinCore(source, onClause, " FULL OUTER"); }

        /* WHERE */

        @Override public Reader getThis() { return this; }

        /**
         * Filled only through the WhereClause default methods, which combine successive conditions
         * into this single string.
         */
        protected String whereClause;

        @Override public String getWhereClause() { return whereClause; }

        @Override public Reader setWhereClause(String whereClause) {
            this.whereClause = whereClause;
            return this;
        }

        /* CONSTRUCTOR */

        public Reader(String source) {
            // Routes through source(String) so the table name gets the same bracketing.
            source(source);
        }

        public Reader(SQL source) {
            source(source);
        }

        /* FIELDS */

        protected class Field {
            /**
             * When column is true, sql() brackets the expression as a dotted column name;
             * otherwise the expression text is emitted as is. alias() returns the explicit alias,
             * falls back to the column name for columns, and returns null for an expression
             * without an alias.
             */
            public boolean column;
            public String expression;
            public String alias;

            public Field(boolean column, String expression, String alias) {
                this.column = column;
                this.expression = expression;
                this.alias = alias;
            }

            public String alias () {
                if (alias != null) return alias;
                if (column) return expression;
                return null;
            }
        }

        /**
         * The list order is the SELECT list order. An empty list makes sql() select "*".
         */
        protected final List<Field> fields = new ArrayList<>();

        public Reader column(String column, String alias) {
            fields.add(new Field(true, column, alias));
            return this;
        }

        public Reader column(String column) {
            fields.add(new Field(true, column, null));
            return this;
        }

        public Reader expression(String expression, String alias) {
            fields.add(new Field(false, expression, alias));
            return this;
        }

        public Reader expression(String expression) {
            fields.add(new Field(false, expression, null));
            return this;
        }

        /**
         * Stored as an expression so that sql() does not bracket it again. "orders" gives
         * "[orders].*".
         */
        public Reader allColumnsOf(String table) {
            fields.add(new Field(false, "[" + table + "].*", null));
            return this;
        }

        /**
         * Removes by list index. List.remove throws IndexOutOfBoundsException for a position
         * outside the list.
         */
        public Reader remove(int position) {
            fields.remove(position);
            return this;
        }

        /**
         * Removes every field whose alias() equals the argument. Unaliased expressions never
         * match, and the argument must not be null because equals is called on it.
         */
        public Reader remove(String alias) {
            fields.removeIf(field -> alias.equals(field.alias()));
            return this;
        }

        public Reader remove() {
            fields.clear();
            return this;
        }

        /* DISTINCT */

        protected boolean distinct = false;

        public Reader distinct(boolean distinct) {
            this.distinct = distinct;
            return this;
        }

        public Reader distinct() { return distinct(true); }

        /* ORDER BY */

        protected String orderClause;

        /**
         * Setting the order to null also clears offset and fetch, because T-SQL accepts
         * OFFSET/FETCH only after an ORDER BY.
         */
        public Reader order(String orderClause) {
            this.orderClause = orderClause;
            if (orderClause == null) offset();
            return this;
        }

        public Reader order() { return order(null); }

        /* OFFSET and FETCH */

        protected Integer offset;
        protected Integer fetch;

        /**
         * Setting either value clears top, because T-SQL does not allow TOP together with
         * OFFSET/FETCH. Of the two, whichever is set last wins. fetch is emitted only when offset
         * is non-null, so a fetch set without an offset does not appear in the SQL.
         */
        public Reader offset(Integer offset, Integer fetch) {
            this.offset = offset;
            this.fetch = fetch;
            if (offset != null || fetch != null) top();
            return this;
        }

        public Reader offset(Integer offset) { return offset(offset, null); }

        public Reader offset() { return offset(null, null); }

        /**
         * Page numbers start at zero: page(2, 20) gives offset 40 and fetch 20, which is rows 41
         * to 60. If either argument is null, the offset is null and no OFFSET clause is produced.
         */
        public Reader page(Integer pageNumber, Integer pageSize) {
            return offset(pageNumber != null && pageSize != null ? pageNumber * pageSize : null, pageSize);
        }

        /* TOP */

        protected Integer top;

        /**
         * A non-null top clears offset and fetch. top(null) only removes the TOP clause.
         */
        public Reader top(Integer top) {
            this.top = top;
            if (top != null) offset();
            return this;
        }

        public Reader top() { return top(null); }

        /* SQL */

        public String sql() {
            // For Reader("sales.orders").column("cust.name", "customer").top(5), the text is
            // "SELECT  TOP(5) [cust].[name] AS [customer] FROM [sales].[orders];". The extra
            // spaces around DISTINCT and TOP are harmless to SQL.
            StringJoiner fieldsClause = new StringJoiner(",");
            fields.forEach(field -> fieldsClause.add(
                    (field.column ? "[" + field.expression.replaceAll("\\.","].[") + "]" : field.expression)
                    + (field.alias != null ? " AS [" + field.alias + "]" : "" )));
            return "SELECT "
                    + (distinct ? " DISTINCT " : "")
                    + (top != null ? " TOP(" + top + ") " : "")
                    + (! fields.isEmpty() ? fieldsClause : "*" )
                    + " FROM " + source
                    + (whereClause != null ? " WHERE " + whereClause : "")
                    + (orderClause != null ? " ORDER BY " + orderClause : "")
                    + (offset != null ? " OFFSET " + offset + " ROWS" + (fetch != null ? " FETCH NEXT " + fetch + " ROWS ONLY " : "") : "")
                    + ";";
        }

        public String toString() { return sql(); }

        /**
         * Sends the current text through the inherited execAndCheck and returns the bundle's
         * result().
         */
        public DbResult go() throws SQLException {
            return execAndCheck(sql()).result();
        }

        /**
         * Returns null on failure after passing the exception to the handler, or after printing
         * the exception and the SQL when no handler is given. Callers must therefore check for
         * null.
         */
        public DbResult go(Consumer<SQLException> onException) {
            try { return go(); }
            catch (SQLException ex) {
                if (onException != null) onException.accept(ex);
                else System.out.println("EXCEPTION " + ex + " EXECUTING \""+sql() + "\"");
            }
            return null;
        }

    }

    /**
     * Reuses every piece of Reader state but wraps each field in count(). The column "id" becomes
     * "count([id]) AS [id_count]". With no fields, the select list is "count(*) AS COUNT".
     */
    public class Counter extends Reader {

        public Counter(String source) { super(source); }

        @Override
        public String sql() {
            StringJoiner fieldsClause = new StringJoiner(",");
            fields.forEach(field -> fieldsClause.add(
                    (field.column ? "count([" + field.expression.replaceAll("\\.","].[") + "])" : "count(" + field.expression + ")")
                            + (field.alias != null ? " AS [" + field.alias + "]" : " AS [" + field.alias() + "_count]" )));
            return "SELECT "
                    + (distinct ? " DISTINCT " : "")
                    + (top != null ? " TOP(" + top + ") " : "")
                    + (! fields.isEmpty() ? fieldsClause : "count(*) AS COUNT" )
                    + " FROM " + source
                    + (whereClause != null ? " WHERE " + whereClause : "")
                    + (orderClause != null ? " ORDER BY " + orderClause : "")
                    + (offset != null ? " OFFSET " + offset + " ROWS" + (fetch != null ? " FETCH NEXT " + fetch + " ROWS ONLY " : "") : "")
                    + ";";
        }

        /**
         * Returns the first column of the first row. The value must be an Integer for the (int)
         * cast to succeed. With fields set, the first field's count is returned.
         */
        public int goGetCount() throws SQLException {
            return (int) execAndCheck(sql()).result().records[0][0];
        }

    }



    /**
     * INSERT builder. hasId adds a SCOPE_IDENTITY select and go reads the new id from it. insertId
     * wraps the insert in IDENTITY_INSERT ON/OFF so that explicit identity values are accepted.
     * readNewRecords adds "OUTPUT inserted.*" so the inserted rows come back.
     */
    public class Creator implements Cruder<Creator>, ValuesList<Creator> {

        private String target;

        @Override public Creator getThis() { return this; }

        public Creator target(String target) {
            this.target = (target != null) ? "[" + target.replaceAll("\\.","].[") + "]" : null;
            return this;
        }

        private boolean hasId = false;
        private boolean insertId = false;
        private boolean readNewRecords = false;

        /**
         * Both are filled by go(). id is cleared at the start of every go, and newRecord_dbr is
         * replaced only when readNewRecords is set.
         */
        private Long id;
        private DbResult newRecord_dbr;

        public Long getId() { return id; }
        public DbResult getNewRecords() { return newRecord_dbr; }

        /**
         * Requires a previous go() with readNewRecords set. Until then newRecord_dbr is null.
         */
        public <T extends SmartRecord> T getNewRecord(T record) {
            return record.init(newRecord_dbr);
        }

        public <T extends SmartRecord> List<T> getNewRecords(Class<T> clazz) {
            return newRecord_dbr.smartRecords(clazz);
        }

        public Creator hasId() {
            this.hasId = true;
            return this;
        }

        public Creator insertId() {
            this.insertId = true;
            return this;
        }

        public Creator readNewRecords() {
            this.readNewRecords = true;
            return this;
        }

        public Creator(String target) {
            target(target);
        }

        private final Map<String,Object> values = new LinkedHashMap<>();

        @Override public Map<String, Object> getValues() { return values; }

        /**
         * Creator("sales.orders").value("qty", q).hasId() gives "INSERT INTO
         * [sales].[orders]([qty]) VALUES(<q>); SELECT SCOPE_IDENTITY() AS [id];". With no values,
         * the text is "INSERT INTO [sales].[orders] DEFAULT VALUES;". OUTPUT sits between the
         * column list and VALUES because T-SQL requires it there.
         */
        @Override
        public String sql() {
            StringJoiner columnsClause = new StringJoiner(",", "(", ")");
            StringJoiner valueClause = new StringJoiner(",", " VALUES(", ")");
            values.keySet().forEach(column -> {
                columnsClause.add("[" + column + "]");
                valueClause.add(SQL.obj2sql(values.get(column)));
            });
            return  (insertId ? "SET IDENTITY_INSERT " + target + " ON;\n" : "")
                    + "INSERT INTO " + target
                    + (values.isEmpty() ? "" : columnsClause.toString())
                    + (readNewRecords ? " OUTPUT inserted.*" : "")
                    + (values.isEmpty() ? " DEFAULT VALUES" : valueClause.toString()) + ";"
                    + (hasId ? " SELECT SCOPE_IDENTITY() AS [id];" : "")
                    + (insertId ? "SET IDENTITY_INSERT " + target + " OFF;\n" : "");
        }

        @Override
        public String toString() { return sql(); }

        /**
         * The inserted rows are read from the first result and the identity from the second, so
         * the order of the statements in sql() must stay as it is.
         */
        public Creator go() throws SQLException {
            id = null;
            DbResultsBundle dbrb = execAndCheck(sql());
            if (readNewRecords) newRecord_dbr = dbrb.results[0];
            if (hasId) id = dbrb.results[1].getIdentity("id");
            return this;
        }

        public Creator go(Consumer<SQLException> onException) {
            try { return go(); }
            catch (SQLException ex) {
                if (onException != null) onException.accept(ex);
                else System.out.println("EXCEPTION " + ex + " EXECUTING \""+sql() + "\"");
            }
            return null;
        }

        /**
         * These helpers set the flag before running, and the flag stays set on the builder
         * afterwards. The handler variants return null when go() failed.
         */
        public DbResult goAndGetNewRecords() throws SQLException { return readNewRecords().go().getNewRecords(); }

        public Long goAndGetId() throws SQLException { return hasId().go().getId(); }

        public DbResult goAndGetNewRecords(Consumer<SQLException> onException) { Creator creator = readNewRecords().go(onException); return creator == null ? null : creator.getNewRecords(); }

        public Long goAndGetId(Consumer<SQLException> onException) { Creator creator = hasId().go(onException); return creator == null ? null : creator.getId(); }

    }

    /**
     * UPDATE builder that combines a SET list from the values map with an optional where clause.
     */
    public class Updater implements Cruder<Updater>, WhereClause<Updater>, ValuesList<Updater> {

        private String target;

        private String whereClause;

        private Integer updateCount;

        @Override public Updater getThis() { return this; }

        public Updater target(String target) {
            this.target = (target != null) ? "[" + target.replaceAll("\\.","].[") + "]" : null;
            return this;
        }

        @Override public String getWhereClause() { return whereClause; }

        @Override public Updater setWhereClause(String whereClause) {
            this.whereClause = whereClause;
            return this;
        }

        public Integer getUpdateCount() { return updateCount; }

        public Updater(String target) {
            target(target);
        }

        private final Map<String,Object> values = new LinkedHashMap<>();

        @Override public Map<String, Object> getValues() { return values; }

        /**
         * Values a=1 and b=2 with where "[id] = 7" give "UPDATE [t] SET [a]=<1>,[b]=<2> WHERE
         * ([id] = 7);". Without a where clause, the statement has no filter.
         */
        @Override
        public String sql() {
            StringJoiner setClause = new StringJoiner(",");
            values.keySet().forEach(column -> setClause.add("[" + column + "]" + "=" + SQL.obj2sql(values.get(column))));
            return "UPDATE " + target
                    + " SET " + setClause.toString()
                    + (whereClause != null ? " WHERE " + whereClause : "") + ";";
        }

        @Override public String toString() { return sql(); }

        /**
         * Nothing is executed when no values are set, because an empty SET list would not be valid
         * SQL. In that case the update count stays null; otherwise it comes from the result's
         * updateCountValue.
         */
        public Updater go() throws SQLException {
            updateCount = null;
            if (!values.isEmpty()) {
                DbResultsBundle dbrb = execAndCheck(sql());
                updateCount = dbrb.result().updateCountValue;
            }
            return this;
        }

        public Updater go(Consumer<SQLException> onException) {
            try { return go(); }
            catch (SQLException ex) {
                if (onException != null) onException.accept(ex);
                else System.out.println("EXCEPTION " + ex + " EXECUTING \""+sql() + "\"");
            }
            return null;
        }

        /**
         * Moves each named key from the SET values into the where clause as an ANDed equality with
         * the JSON element. After values({"id":7,"qty":3}), keys(json, "id") leaves SET [qty] and
         * adds WHERE ([id] = <7>). When no where clause exists yet, the AND is dropped and the
         * equality stands alone.
         */
        public Updater keys(JsonObject json, String... keys) {
            Arrays.asList(keys).forEach(key -> {
                remove(key);
                andIsEqual(key, json.get(key));
            });
            return this;
        }

        public Integer goAndGetUpdateCount() throws SQLException { return go().getUpdateCount(); }

        public Integer goAndGetUpdateCount(Consumer<SQLException> onException) { Updater updater = go(onException); return updater == null ? null : updater.getUpdateCount(); }

    }

    /**
     * DELETE builder. Without a where clause, the statement removes every row of the target.
     */
    public class Deleter implements Cruder<Deleter>, WhereClause<Deleter> {

        private String target;

        private String whereClause;

        private Integer deleteCount;

        public Deleter target(String target) {
            this.target = (target != null) ? "[" + target.replaceAll("\\.","].[") + "]" : null;
            return this;
        }

        @Override
        public Deleter getThis() { return this; }

        @Override public String getWhereClause() { return whereClause; }

        @Override public Deleter setWhereClause(String whereClause) {
            this.whereClause = whereClause;
            return this;
        }

        public Integer getDeleteCount() { return deleteCount; }

        public Deleter(String target) {
            target(target);
        }

        @Override
        public String sql() {
            return "DELETE FROM " + target
                    + (whereClause != null ? " WHERE " + whereClause : "") + ";";
        }

        @Override public String toString() { return sql(); }

        /**
         * Unlike Updater.go, this always executes. The delete count comes from the result's
         * updateCountValue.
         */
        public Deleter go() throws SQLException {
            DbResultsBundle dbrb = execAndCheck(sql());
            deleteCount = dbrb.result().updateCountValue;
            return this;
        }

        public Deleter go(Consumer<SQLException> onException) {
            try { return go(); }
            catch (SQLException ex) {
                if (onException != null) onException.accept(ex);
                else System.out.println("EXCEPTION " + ex + " EXECUTING \""+sql() + "\"");
            }
            return null;
        }

        public Integer goAndGetDeleteCount() throws SQLException { return go().getDeleteCount(); }

        public Integer goAndGetDeleteCount(Consumer<SQLException> onException) { Deleter deleter = go(onException); return deleter == null ? null : deleter.getDeleteCount(); }

    }



    /**
     * Builds one where string from successive calls. Each combining call parenthesises both the
     * existing clause and the new one, so conditions nest from left to right:
     * where("a").andWhere("b").orWhere("c") gives "((a) AND (b)) OR (c)".
     */
    public interface WhereClause<T> {

        public static enum BoolOp { AND, OR }

        T getThis();

        String getWhereClause();

        T setWhereClause(String whereClause);

        /**
         * Trims the text and decides whether one pair of outer parentheses wraps all of it, by
         * tracking depth over every character except the last. If the depth drops to zero early,
         * the first "(" closed before the end. "(a AND b)" is returned as is, while "(a) AND (b)"
         * becomes "((a) AND (b))". Null returns null.
         */
        default String enclose(String arg) {
            if (arg == null) return null;
            arg = arg.trim();
            boolean enclosed = arg.startsWith("(") && arg.endsWith(")");
            for (int i = 0, depth = 0; enclosed && i < arg.length() - 1; i++) {
                depth += arg.charAt(i) == '(' ? 1 : arg.charAt(i) == ')' ? -1 : 0;
                if (depth == 0) enclosed = false;
            }
            if (! enclosed) arg = "(" + arg + ")";
            return arg;
        }

        /**
         * A false condition leaves the clause untouched, which lets callers chain optional
         * filters. A null boolOp, or an empty current clause, replaces the clause with the new
         * condition instead of combining them.
         */
        default T where(boolean condition, BoolOp boolOp, String whereClause) {
            if (condition) {
                String currentWhereClause = getWhereClause();
                if (currentWhereClause != null && boolOp != null) {
                    setWhereClause(enclose(currentWhereClause) + " " + boolOp + " " + enclose(whereClause));
                } else setWhereClause(enclose(whereClause));
            }
            return getThis();
        }

        default T where(boolean condition, String whereClause) {
            return where(condition, null, whereClause);
        }

        default T andWhere(boolean condition, String whereClause) {
            return where(condition, BoolOp.AND, whereClause);
        }

        default T orWhere(boolean condition, String whereClause) {
            return where(condition, BoolOp.OR, whereClause);
        }

        default T where(String whereClause) {
            return where(true, whereClause);
        }

        default T andWhere(String whereClause) {
            return andWhere(true, whereClause);
        }

        default T orWhere(String whereClause) {
            return orWhere(true, whereClause);
        }

        /**
         * Produces "[field] op arg" with arg inserted verbatim. The value-taking variants below
         * first format arg with SQL.obj2sql.
         */
        default T where(boolean condition, BoolOp boolOp, String field, String op, String arg) {
            return where(condition, boolOp, "[" + field + "] " + op + " " + arg);
        }

        default T where(boolean condition, String field, String op, String arg) {
            return where(condition, null, field, op, arg);
        }

        default T andWhere(boolean condition, String field, String op, String arg) {
            return where(condition, BoolOp.AND, field, op, arg);
        }

        default T orWhere(boolean condition, String field, String op, String arg) {
            return where(condition, BoolOp.OR, field, op, arg);
        }

        default T where(String field, String op, String arg) {
            return where(true, field, op, arg);
        }

        default T andWhere(String field, String op, String arg) {
            return andWhere(true, field, op, arg);
        }

        default T orWhere(String field, String op, String arg) {
            return orWhere(true, field, op, arg);
        }

        /**
         * Uses "IS NULL" and "IS NOT NULL", because an "=" comparison with NULL never matches in
         * SQL.
         */
        default T isNull(boolean condition, BoolOp boolOp, String field) {
            return where(condition, boolOp, field, "IS", "NULL");
        }

        default T isNotNull(boolean condition, BoolOp boolOp, String field) {
            return where(condition, boolOp, field, "IS", "NOT NULL");
        }

        /**
         * Each comparison passes the value through SQL.obj2sql and uses the operator shown: != for
         * not-equal, <= for not-greater, >= for not-less.
         */
        default T isEqual(boolean condition, BoolOp boolOp, String field, Object value) {
            return where(condition, boolOp, field, "=", SQL.obj2sql(value));
        }

        default T isNotEqual(boolean condition, BoolOp boolOp, String field, Object value) {
            return where(condition, boolOp, field, "!=", SQL.obj2sql(value));
        }

        default T isGreater(boolean condition, BoolOp boolOp, String field, Object value) {
            return where(condition, boolOp, field, ">", SQL.obj2sql(value));
        }

        default T isNotGreater(boolean condition, BoolOp boolOp, String field, Object value) {
            return where(condition, boolOp, field, "<=", SQL.obj2sql(value));
        }

        default T isLess(boolean condition, BoolOp boolOp, String field, Object value) {
            return where(condition, boolOp, field, "<", SQL.obj2sql(value));
        }

        default T isNotLess(boolean condition, BoolOp boolOp, String field, Object value) {
            return where(condition, boolOp, field, ">=", SQL.obj2sql(value));
        }

        default T isLike(boolean condition, BoolOp boolOp, String field, Object value) {
            return where(condition, boolOp, field, "LIKE", SQL.obj2sql(value));
        }

        default T isNotLike(boolean condition, BoolOp boolOp, String field, Object value) {
            return where(condition, boolOp, field, "NOT LIKE", SQL.obj2sql(value));
        }

        /**
         * Compares the column with a SHA2_512 hash of the value computed by the server. The field
         * "pwd" gives "[pwd] = HASHBYTES('SHA2_512',<value>)".
         */
        default T isSha512(boolean condition, BoolOp boolOp, String field, Object value) {
            return where(condition, boolOp, field, "=", "HASHBYTES('SHA2_512'," + SQL.obj2sql(value) + ")");
        }

        default T isNotSha512(boolean condition, BoolOp boolOp, String field, Object value) {
            return where(condition, boolOp, field, "!=", "HASHBYTES('SHA2_512'," + SQL.obj2sql(value) + ")");
        }

        /**
         * In the suffix, C means closed (inclusive) and O means open (exclusive); the first letter
         * applies to value1 and the second to value2. isBetweenCO("d", 1, 5) gives "([d] >= <1>
         * AND [d] < <5>)". Each Not variant is the exact complement, for example "[d] < <1> OR [d]
         * >= <5>".
         */
        default T isBetweenCC(boolean condition, BoolOp boolOp, String field, Object value1, Object value2) {
            return where(condition, boolOp, "([" + field + "] >= " + SQL.obj2sql(value1)
                    + " AND [" + field + "] <= " + SQL.obj2sql(value2) + ")");
        }

        default T isNotBetweenCC(boolean condition, BoolOp boolOp, String field, Object value1, Object value2) {
            return where(condition, boolOp, "([" + field + "] < " + SQL.obj2sql(value1)
                    + " OR [" + field + "] > " + SQL.obj2sql(value2) + ")");
        }

        default T isBetweenOC(boolean condition, BoolOp boolOp, String field, Object value1, Object value2) {
            return where(condition, boolOp, "([" + field + "] > " + SQL.obj2sql(value1)
                    + " AND [" + field + "] <= " + SQL.obj2sql(value2) + ")");
        }

        default T isNotBetweenOC(boolean condition, BoolOp boolOp, String field, Object value1, Object value2) {
            return where(condition, boolOp, "([" + field + "] <= " + SQL.obj2sql(value1)
                    + " OR [" + field + "] > " + SQL.obj2sql(value2) + ")");
        }

        default T isBetweenCO(boolean condition, BoolOp boolOp, String field, Object value1, Object value2) {
            return where(condition, boolOp, "([" + field + "] >= " + SQL.obj2sql(value1)
                    + " AND [" + field + "] < " + SQL.obj2sql(value2) + ")");
        }

        default T isNotBetweenCO(boolean condition, BoolOp boolOp, String field, Object value1, Object value2) {
            return where(condition, boolOp, "([" + field + "] < " + SQL.obj2sql(value1)
                    + " OR [" + field + "] >= " + SQL.obj2sql(value2) + ")");
        }

        default T isBetweenOO(boolean condition, BoolOp boolOp, String field, Object value1, Object value2) {
            return where(condition, boolOp, "([" + field + "] > " + SQL.obj2sql(value1)
                    + " AND [" + field + "] < " + SQL.obj2sql(value2) + ")");
        }

        default T isNotBetweenOO(boolean condition, BoolOp boolOp, String field, Object value1, Object value2) {
            return where(condition, boolOp, "([" + field + "] <= " + SQL.obj2sql(value1)
                    + " OR [" + field + "] >= " + SQL.obj2sql(value2) + ")");
        }

        /**
         * Each list element is formatted with SQL.obj2sql and the results are joined with commas.
         * A null or empty list forces the condition to false, so no "IN ()" clause is ever added.
         * [1,2] on "id" gives "([id] IN (<1>,<2>))", which enclose keeps as is.
         */
        default <V> T isIn(boolean condition, BoolOp boolOp, String field, List<V> list) {
            StringJoiner values = new StringJoiner(",");
            if (list != null && !list.isEmpty()) { list.forEach(value -> values.add(SQL.obj2sql(value))); }
            return where(condition && list != null && !list.isEmpty(), boolOp, "([" + field + "] IN (" + values.toString() + "))" );
        }

        default <V> T isNotIn(boolean condition, BoolOp boolOp, String field, List<V> list) {
            StringJoiner values = new StringJoiner(",");
            if (list != null && !list.isEmpty()) { list.forEach(value -> values.add(SQL.obj2sql(value))); }
            return where(condition && list != null && !list.isEmpty(), boolOp, "([" + field + "] NOT IN (" + values.toString() + "))" );
        }

        /**
         * From here on, the overloads only fill in defaults. Variants without "and" or "or" pass a
         * null BoolOp, so they replace the current clause. The and/or variants pass AND or OR.
         */
        default T isNull(boolean condition, String field) {
            return isNull(condition, null, field);
        }

        default T andIsNull(boolean condition, String field) {
            return isNull(condition, BoolOp.AND, field);
        }

        default T orIsNull(boolean condition, String field) {
            return isNull(condition, BoolOp.OR, field);
        }

        default T isNotNull(boolean condition, String field) {
            return isNotNull(condition, null, field);
        }

        default T andIsNotNull(boolean condition, String field) {
            return isNotNull(condition, BoolOp.AND, field);
        }

        default T orIsNotNull(boolean condition, String field) {
            return isNotNull(condition, BoolOp.OR, field);
        }

        default T isEqual(boolean condition, String field, Object value) {
            return isEqual(condition, null, field, value);
        }

        default T andIsEqual(boolean condition, String field, Object value) {
            return isEqual(condition, BoolOp.AND, field, value);
        }

        default T orIsEqual(boolean condition, String field, Object value) {
            return isEqual(condition, BoolOp.OR, field, value);
        }

        default T isNotEqual(boolean condition, String field, Object value) {
            return isNotEqual(condition, null, field, value);
        }

        default T andIsNotEqual(boolean condition, String field, Object value) {
            return isNotEqual(condition, BoolOp.AND, field, value);
        }

        default T orIsNotEqual(boolean condition, String field, Object value) {
            return isNotEqual(condition, BoolOp.OR, field, value);
        }

        default T isGreater(boolean condition, String field, Object value) {
            return isGreater(condition, null, field, value);
        }

        default T andIsGreater(boolean condition, String field, Object value) {
            return isGreater(condition, BoolOp.AND, field, value);
        }

        default T orIsGreater(boolean condition, String field, Object value) {
            return isGreater(condition, BoolOp.OR, field, value);
        }

        default T isNotGreater(boolean condition, String field, Object value) {
            return isNotGreater(condition, null, field, value);
        }

        default T andIsNotGreater(boolean condition, String field, Object value) {
            return isNotGreater(condition, BoolOp.AND, field, value);
        }

        default T orIsNotGreater(boolean condition, String field, Object value) {
            return isNotGreater(condition, BoolOp.OR, field, value);
        }

        default T isLess(boolean condition, String field, Object value) {
            return isLess(condition, null, field, value);
        }

        default T andIsLess(boolean condition, String field, Object value) {
            return isLess(condition, BoolOp.AND, field, value);
        }

        default T orIsLess(boolean condition, String field, Object value) {
            return isLess(condition, BoolOp.OR, field, value);
        }

        default T isNotLess(boolean condition, String field, Object value) {
            return isNotLess(condition, null, field, value);
        }

        default T andIsNotLess(boolean condition, String field, Object value) {
            return isNotLess(condition, BoolOp.AND, field, value);
        }

        default T orIsNotLess(boolean condition, String field, Object value) {
            return isNotLess(condition, BoolOp.OR, field, value);
        }

        default T isLike(boolean condition, String field, Object value) {
            return isLike(condition, null, field, value);
        }

        default T andIsLike(boolean condition, String field, Object value) {
            return isLike(condition, BoolOp.AND, field, value);
        }

        default T orIsLike(boolean condition, String field, Object value) {
            return isLike(condition, BoolOp.OR, field, value);
        }

        default T isNotLike(boolean condition, String field, Object value) {
            return isNotLike(condition, null, field, value);
        }

        default T andIsNotLike(boolean condition, String field, Object value) {
            return isNotLike(condition, BoolOp.AND, field, value);
        }

        default T orIsNotLike(boolean condition, String field, Object value) {
            return isNotLike(condition, BoolOp.OR, field, value);
        }

        default T isSha512(boolean condition, String field, Object value) {
            return isSha512(condition, null, field, value);
        }

        default T andIsSha512(boolean condition, String field, Object value) {
            return isSha512(condition, BoolOp.AND, field, value);
        }

        default T orIsSha512(boolean condition, String field, Object value) {
            return isSha512(condition, BoolOp.OR, field, value);
        }

        default T isNotSha512(boolean condition, String field, Object value) {
            return isNotSha512(condition, null, field, value);
        }

        default T andIsNotSha512(boolean condition, String field, Object value) {
            return isNotSha512(condition, BoolOp.AND, field, value);
        }

        default T orIsNotSha512(boolean condition, String field, Object value) {
            return isNotSha512(condition, BoolOp.OR, field, value);
        }

        default T isBetweenCC(boolean condition, String field, Object value1, Object value2) {
            return isBetweenCC(condition, null, field, value1, value2);
        }

        default T andIsBetweenCC(boolean condition, String field, Object value1, Object value2) {
            return isBetweenCC(condition, BoolOp.AND, field, value1, value2);
        }

        default T orIsBetweenCC(boolean condition, String field, Object value1, Object value2) {
            return isBetweenCC(condition, BoolOp.OR, field, value1, value2);
        }

        default T isNotBetweenCC(boolean condition, String field, Object value1, Object value2) {
            return isNotBetweenCC(condition, null, field, value1, value2);
        }

        default T andIsNotBetweenCC(boolean condition, String field, Object value1, Object value2) {
            return isNotBetweenCC(condition, BoolOp.AND, field, value1, value2);
        }

        default T orIsNotBetweenCC(boolean condition, String field, Object value1, Object value2) {
            return isNotBetweenCC(condition, BoolOp.OR, field, value1, value2);
        }

        default T isBetweenOC(boolean condition, String field, Object value1, Object value2) {
            return isBetweenOC(condition, null, field, value1, value2);
        }

        default T andIsBetweenOC(boolean condition, String field, Object value1, Object value2) {
            return isBetweenOC(condition, BoolOp.AND, field, value1, value2);
        }

        default T orIsBetweenOC(boolean condition, String field, Object value1, Object value2) {
            return isBetweenOC(condition, BoolOp.OR, field, value1, value2);
        }

        default T isNotBetweenOC(boolean condition, String field, Object value1, Object value2) {
            return isNotBetweenOC(condition, null, field, value1, value2);
        }

        default T andIsNotBetweenOC(boolean condition, String field, Object value1, Object value2) {
            return isNotBetweenOC(condition, BoolOp.AND, field, value1, value2);
        }

        default T orIsNotBetweenOC(boolean condition, String field, Object value1, Object value2) {
            return isNotBetweenOC(condition, BoolOp.OR, field, value1, value2);
        }

        default T isBetweenCO(boolean condition, String field, Object value1, Object value2) {
            return isBetweenCO(condition, null, field, value1, value2);
        }

        default T andIsBetweenCO(boolean condition, String field, Object value1, Object value2) {
            return isBetweenCO(condition, BoolOp.AND, field, value1, value2);
        }

        default T orIsBetweenCO(boolean condition, String field, Object value1, Object value2) {
            return isBetweenCO(condition, BoolOp.OR, field, value1, value2);
        }

        default T isNotBetweenCO(boolean condition, String field, Object value1, Object value2) {
            return isNotBetweenCO(condition, null, field, value1, value2);
        }

        default T andIsNotBetweenCO(boolean condition, String field, Object value1, Object value2) {
            return isNotBetweenCO(condition, BoolOp.AND, field, value1, value2);
        }

        default T orIsNotBetweenCO(boolean condition, String field, Object value1, Object value2) {
            return isNotBetweenCO(condition, BoolOp.OR, field, value1, value2);
        }

        default T isBetweenOO(boolean condition, String field, Object value1, Object value2) {
            return isBetweenOO(condition, null, field, value1, value2);
        }

        default T andIsBetweenOO(boolean condition, String field, Object value1, Object value2) {
            return isBetweenOO(condition, BoolOp.AND, field, value1, value2);
        }

        default T orIsBetweenOO(boolean condition, String field, Object value1, Object value2) {
            return isBetweenOO(condition, BoolOp.OR, field, value1, value2);
        }

        default T isNotBetweenOO(boolean condition, String field, Object value1, Object value2) {
            return isNotBetweenOO(condition, null, field, value1, value2);
        }

        default T andIsNotBetweenOO(boolean condition, String field, Object value1, Object value2) {
            return isNotBetweenOO(condition, BoolOp.AND, field, value1, value2);
        }

        default T orIsNotBetweenOO(boolean condition, String field, Object value1, Object value2) {
            return isNotBetweenOO(condition, BoolOp.OR, field, value1, value2);
        }

        default <V> T isIn(boolean condition, String field, List<V> list) { return isIn(condition,null,field,list); }

        default <V> T andIsIn(boolean condition, String field, List<V> list) { return isIn(condition,BoolOp.AND,field,list); }

        default <V> T orIsIn(boolean condition, String field, List<V> list) { return isIn(condition,BoolOp.OR,field,list); }

        default <V> T isNotIn(boolean condition, String field, List<V> list) { return isNotIn(condition,null,field,list); }

        default <V> T andIsNotIn(boolean condition, String field, List<V> list) { return isNotIn(condition,BoolOp.AND,field,list); }

        default <V> T orIsNotIn(boolean condition, String field, List<V> list) { return isNotIn(condition,BoolOp.OR,field,list); }

        /**
         * Overloads without a condition pass true. The un-prefixed forms again replace the
         * existing clause.
         */
        default T isNull(String field) {
            return isNull(true, field);
        }

        default T andIsNull(String field) {
            return isNull(true, BoolOp.AND, field);
        }

        default T orIsNull(String field) {
            return isNull(true, BoolOp.OR, field);
        }

        default T isNotNull(String field) {
            return isNotNull(true, field);
        }

        default T andIsNotNull(String field) {
            return isNotNull(true, BoolOp.AND, field);
        }

        default T orIsNotNull(String field) {
            return isNotNull(true, BoolOp.OR, field);
        }

        default T isEqual(String field, Object value) {
            return isEqual(true, field, value);
        }

        default T andIsEqual(String field, Object value) {
            return isEqual(true, BoolOp.AND, field, value);
        }

        default T orIsEqual(String field, Object value) {
            return isEqual(true, BoolOp.OR, field, value);
        }

        default T isNotEqual(String field, Object value) {
            return isNotEqual(true, field, value);
        }

        default T andIsNotEqual(String field, Object value) {
            return isNotEqual(true, BoolOp.AND, field, value);
        }

        default T orIsNotEqual(String field, Object value) {
            return isNotEqual(true, BoolOp.OR, field, value);
        }

        default T isGreater(String field, Object value) {
            return isGreater(true, field, value);
        }

        default T andIsGreater(String field, Object value) {
            return isGreater(true, BoolOp.AND, field, value);
        }

        default T orIsGreater(String field, Object value) {
            return isGreater(true, BoolOp.OR, field, value);
        }

        default T isNotGreater(String field, Object value) {
            return isNotGreater(true, field, value);
        }

        default T andIsNotGreater(String field, Object value) {
            return isNotGreater(true, BoolOp.AND, field, value);
        }

        default T orIsNotGreater(String field, Object value) {
            return isNotGreater(true, BoolOp.OR, field, value);
        }

        default T isLess(String field, Object value) {
            return isLess(true, field, value);
        }

        default T andIsLess(String field, Object value) {
            return isLess(true, BoolOp.AND, field, value);
        }

        default T orIsLess(String field, Object value) {
            return isLess(true, BoolOp.OR, field, value);
        }

        default T isNotLess(String field, Object value) {
            return isNotLess(true, field, value);
        }

        default T andIsNotLess(String field, Object value) {
            return isNotLess(true, BoolOp.AND, field, value);
        }

        default T orIsNotLess(String field, Object value) {
            return isNotLess(true, BoolOp.OR, field, value);
        }

        default T isLike(String field, Object value) {
            return isLike(true, field, value);
        }

        default T andIsLike(String field, Object value) {
            return isLike(true, BoolOp.AND, field, value);
        }

        default T orIsLike(String field, Object value) {
            return isLike(true, BoolOp.OR, field, value);
        }

        default T isNotLike(String field, Object value) {
            return isNotLike(true, field, value);
        }

        default T andIsNotLike(String field, Object value) {
            return isNotLike(true, BoolOp.AND, field, value);
        }

        default T orIsNotLike(String field, Object value) {
            return isNotLike(true, BoolOp.OR, field, value);
        }

        default T isSha512(String field, Object value) {
            return isSha512(true, field, value);
        }

        default T andIsSha512(String field, Object value) {
            return isSha512(true, BoolOp.AND, field, value);
        }

        default T orIsSha512(String field, Object value) {
            return isSha512(true, BoolOp.OR, field, value);
        }

        default T isNotSha512(String field, Object value) {
            return isNotSha512(true, field, value);
        }

        default T andIsNotSha512(String field, Object value) {
            return isNotSha512(true, BoolOp.AND, field, value);
        }

        default T orIsNotSha512(String field, Object value) {
            return isNotSha512(true, BoolOp.OR, field, value);
        }

        default T isBetweenCC(String field, Object value1, Object value2) {
            return isBetweenCC(true, field, value1, value2);
        }

        default T andIsBetweenCC(String field, Object value1, Object value2) {
            return isBetweenCC(true, BoolOp.AND, field, value1, value2);
        }

        default T orIsBetweenCC(String field, Object value1, Object value2) {
            return isBetweenCC(true, BoolOp.OR, field, value1, value2);
        }

        default T isNotBetweenCC(String field, Object value1, Object value2) {
            return isNotBetweenCC(true, field, value1, value2);
        }

        default T andIsNotBetweenCC(String field, Object value1, Object value2) {
            return isNotBetweenCC(true, BoolOp.AND, field, value1, value2);
        }

        default T orIsNotBetweenCC(String field, Object value1, Object value2) {
            return isNotBetweenCC(true, BoolOp.OR, field, value1, value2);
        }

        default T isBetweenOC(String field, Object value1, Object value2) {
            return isBetweenOC(true, field, value1, value2);
        }

        default T andIsBetweenOC(String field, Object value1, Object value2) {
            return isBetweenOC(true, BoolOp.AND, field, value1, value2);
        }

        default T orIsBetweenOC(String field, Object value1, Object value2) {
            return isBetweenOC(true, BoolOp.OR, field, value1, value2);
        }

        default T isNotBetweenOC(String field, Object value1, Object value2) {
            return isNotBetweenOC(true, field, value1, value2);
        }

        default T andIsNotBetweenOC(String field, Object value1, Object value2) {
            return isNotBetweenOC(true, BoolOp.AND, field, value1, value2);
        }

        default T orIsNotBetweenOC(String field, Object value1, Object value2) {
            return isNotBetweenOC(true, BoolOp.OR, field, value1, value2);
        }

        default T isBetweenCO(String field, Object value1, Object value2) {
            return isBetweenCO(true, field, value1, value2);
        }

        default T andIsBetweenCO(String field, Object value1, Object value2) {
            return isBetweenCO(true, BoolOp.AND, field, value1, value2);
        }

        default T orIsBetweenCO(String field, Object value1, Object value2) {
            return isBetweenCO(true, BoolOp.OR, field, value1, value2);
        }

        default T isNotBetweenCO(String field, Object value1, Object value2) {
            return isNotBetweenCO(true, field, value1, value2);
        }

        default T andIsNotBetweenCO(String field, Object value1, Object value2) {
            return isNotBetweenCO(true, BoolOp.AND, field, value1, value2);
        }

        default T orIsNotBetweenCO(String field, Object value1, Object value2) {
            return isNotBetweenCO(true, BoolOp.OR, field, value1, value2);
        }

        default T isBetweenOO(String field, Object value1, Object value2) {
            return isBetweenOO(true, field, value1, value2);
        }

        default T andIsBetweenOO(String field, Object value1, Object value2) {
            return isBetweenOO(true, BoolOp.AND, field, value1, value2);
        }

        default T orIsBetweenOO(String field, Object value1, Object value2) {
            return isBetweenOO(true, BoolOp.OR, field, value1, value2);
        }

        default T isNotBetweenOO(String field, Object value1, Object value2) {
            return isNotBetweenOO(true, field, value1, value2);
        }

        default T andIsNotBetweenOO(String field, Object value1, Object value2) {
            return isNotBetweenOO(true, BoolOp.AND, field, value1, value2);
        }

        default T orIsNotBetweenOO(String field, Object value1, Object value2) {
            return isNotBetweenOO(true, BoolOp.OR, field, value1, value2);
        }

        /**
         * The list must be non-null here, because isEmpty is called before the null check inside
         * isIn. The isNotIn forms pass true, but an empty list is still skipped there.
         */
        default <V> T isIn(String field, List<V> list) { return isIn(!list.isEmpty(),null,field,list); }

        default <V> T andIsIn(String field, List<V> list) { return isIn(!list.isEmpty(),BoolOp.AND,field,list); }

        default <V> T orIsIn(String field, List<V> list) { return isIn(!list.isEmpty(),BoolOp.OR,field,list); }

        default <V> T isNotIn(String field, List<V> list) { return isNotIn(true,null,field,list); }

        default <V> T andIsNotIn(String field, List<V> list) { return isNotIn(true,BoolOp.AND,field,list); }

        default <V> T orIsNotIn(String field, List<V> list) { return isNotIn(true,BoolOp.OR,field,list); }

    }

    /**
     * Keeps the column-to-value map behind INSERT and UPDATE. In the shown builders the map is a
     * LinkedHashMap, so columns appear in first-insertion order, and setting an existing column
     * again changes its value without moving it.
     */
    public interface ValuesList<T> {

        T getThis();

        Map<String,Object> getValues();

        /**
         * A null condition counts as false. When the value is a DbResult.Record, the value stored
         * is the one that record holds under the same column name.
         */
        default T value(Boolean condition, String column, Object value) {
            if (condition != null && condition) {
                if (value != null && value instanceof DbResult.Record) getValues().put(column, ((DbResult.Record) value).get(column));
                else getValues().put(column,value); }
            return getThis();
        }

        default T value(String column, Object value) { return value(true, column, value); }

        default T notNullValue(String column, Object value) { return value(value != null, column, value); }

        /**
         * Copies the named columns out of one record. values(rec, "qty", "price") stores rec's
         * "qty" and "price" values under those names.
         */
        default T values(DbResult.Record record, String... columns) {
            for (String column : columns) value(column, record);
            return getThis();
        }

        /**
         * Reads the arguments as name/value pairs, using toString for the names. A trailing
         * unpaired argument is ignored, so ("a", 1, "b") sets only "a".
         */
        default T values(Object... args) {
            for (int i = 0; i+1 < args.length; i += 2) {
                value(args[i].toString(), args[i + 1]);
            }
            return getThis();
        }

        /**
         * putAll bypasses value(), so no condition is checked and Record values are stored whole.
         */
        default T values(Map<String,Object> args) {
            getValues().putAll(args);
            return getThis();
        }

        /**
         * JSON objects add each of their properties and arrays are walked element by element.
         * Primitives and JSON null add nothing. Values are stored as JsonElement objects.
         */
        default T values(JsonElement arg) {
            if (arg instanceof JsonObject) return values((JsonObject) arg);
            else if (arg instanceof JsonArray) return values((JsonArray) arg);
            else return getThis();
        }

        default T values(JsonObject args) {
            args.keySet().forEach(key -> value(key, args.get(key)));
            return getThis();
        }

        /**
         * Each element goes through values(JsonElement), so later objects overwrite keys set by
         * earlier ones.
         */
        default T values(JsonArray args) {
            for(int i=0; i<args.size(); i++) values(args.get(i));
            return getThis();
        }

        /**
         * Same pairing as values(Object...), but pairs with a Java null value are skipped.
         */
        default T notNullValues(Object... args) {
            for (int i = 0; i+1 < args.length; i += 2) notNullValue(args[i].toString(), args[i + 1]);
            return getThis();
        }

        /**
         * A null condition counts as false. Updater.keys calls this to take a key column out of
         * the SET list.
         */
        default T remove(Boolean condition, String column) {
            if (condition != null && condition) getValues().remove(column);
            return getThis();
        }

        default T remove(String column) { return remove(true, column); }

        default T remove() {
            getValues().clear();
            return getThis();
        }

    }



    /* CONFIG DB */

    public static abstract class DbConfig {

        /**
         * Supplies the five connection settings that the SqlServerInterface(DbConfig) constructor
         * reads, each once.
         */
        public abstract String ADDRESS();

        public abstract int PORT();

        public abstract String NAME();

        public abstract String USERNAME();

        public abstract String PASSWORD();

    }

    /**
     * Records the positions of semicolons found outside single-quoted text, adding -1 and the text
     * length as sentinels, then cuts the text between consecutive positions. "a;b='x;y';c" gives
     * ["a", "b='x;y'", "c"]. The semicolons themselves are dropped and surrounding whitespace is
     * kept. A trailing semicolon leaves a final empty string, so "a;" gives ["a", ""].
     */
    public static List<String> splitSql(String sql) {
        List<Integer> positions = new ArrayList<>();
        positions.add(-1);
        boolean inString = false;
        for (int i = 0; i < sql.length(); i++) {
            char c = sql.charAt(i);
            // Each quote toggles the state, so a doubled quote inside a literal toggles twice and
            // leaves the scan still inside the string.
            if('\''==c) inString = !inString;
            if (';' == c && ! inString) positions.add(i);
        }
        positions.add(sql.length());
        List<String> commands = new ArrayList<>();
        for (int i = 0; i < positions.size() - 1; i++)
            commands.add(sql.substring(positions.get(i) + 1, positions.get(i + 1)));
        return commands;
    }

}
