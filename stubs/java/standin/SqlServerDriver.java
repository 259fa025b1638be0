/*
 * Registers itself with DriverManager when the class loads, so every jdbc:sqlserver: URL ends up
 * in H2. Each connect opens the named in-memory database and runs CATALOG only the first time a
 * name is seen. The Connection proxy sends createStatement() with no arguments to Batch and
 * getMetaData to the type-name rewriting; every other call passes straight to H2.
 */
package standin;

/*
 * STAND-IN FOR MICROSOFT SQL SERVER, for tests and the example only (never used by src/main).
 * A java.sql.Driver that accepts jdbc:sqlserver: URLs and hands the work to an in-memory H2 database
 * named after databaseName, in H2's MSSQLServer mode. The Connection, Statement and metadata objects
 * are H2's, wrapped with java.lang.reflect.Proxy; only what differs from SQL Server is changed:
 * batches give each statement's result in turn, the SQL Server syntax the library writes is rewritten,
 * COUNT yields int, type names are SQL Server's (an identity column's ends in " identity"), getColumns
 * gives SS_IS_COMPUTED, and the sys catalog views the library queries stand over INFORMATION_SCHEMA.
 */

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.h2.tools.SimpleResultSet;

import com.torbemex.dbi.impl.SqlServerInterface;

public class SqlServerDriver implements Driver {

    static {
        try {
            DriverManager.registerDriver(new SqlServerDriver());
        } catch (SQLException ex) {
            throw new ExceptionInInitializerError(ex);
        }
    }

    private static final String H2_SETTINGS = ";MODE=MSSQLServer;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;DB_CLOSE_DELAY=-1";

    private static final String USER_SCHEMA = "TABLE_SCHEMA NOT IN ('INFORMATION_SCHEMA', 'sys')";

    // the sys catalog views that SqlServerInterface's NamedObjectInfo queries read, and HASHBYTES: once a database
    private static final String CATALOG = String.join(";\n",
            "CREATE SCHEMA IF NOT EXISTS dbo",
            "CREATE SCHEMA IF NOT EXISTS sys",
            "CREATE ALIAS IF NOT EXISTS dbo.HASHBYTES FOR 'standin.SqlServerDriver.hashBytes'",
            "CREATE VIEW IF NOT EXISTS sys.schemas AS SELECT " + id("SCHEMA_NAME") + " AS schema_id, SCHEMA_NAME AS name"
                    + " FROM INFORMATION_SCHEMA.SCHEMATA",
            "CREATE VIEW IF NOT EXISTS sys.tables AS SELECT " + id("TABLE_SCHEMA", "TABLE_NAME") + " AS object_id,"
                    + " TABLE_NAME AS name, " + id("TABLE_SCHEMA") + " AS schema_id"
                    + " FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_TYPE = 'BASE TABLE' AND " + USER_SCHEMA,
            "CREATE VIEW IF NOT EXISTS sys.views AS SELECT " + id("TABLE_SCHEMA", "TABLE_NAME") + " AS object_id,"
                    + " TABLE_NAME AS name, " + id("TABLE_SCHEMA") + " AS schema_id"
                    + " FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_TYPE = 'VIEW' AND " + USER_SCHEMA,
            "CREATE VIEW IF NOT EXISTS sys.procedures AS SELECT " + id("ROUTINE_SCHEMA", "ROUTINE_NAME") + " AS object_id,"
                    + " ROUTINE_NAME AS name, " + id("ROUTINE_SCHEMA") + " AS schema_id"
                    + " FROM INFORMATION_SCHEMA.ROUTINES WHERE ROUTINE_TYPE = 'PROCEDURE'",
            "CREATE VIEW IF NOT EXISTS sys.triggers AS SELECT DISTINCT " + id("TRIGGER_SCHEMA", "TRIGGER_NAME") + " AS object_id,"
                    + " TRIGGER_NAME AS name, " + id("EVENT_OBJECT_SCHEMA", "EVENT_OBJECT_TABLE") + " AS parent_id"
                    + " FROM INFORMATION_SCHEMA.TRIGGERS",
            "CREATE VIEW IF NOT EXISTS sys.trigger_events AS SELECT " + id("TRIGGER_SCHEMA", "TRIGGER_NAME") + " AS object_id,"
                    + " EVENT_MANIPULATION AS type_desc FROM INFORMATION_SCHEMA.TRIGGERS");

    private static final Map<String, String> TYPE_NAMES = Map.of(
            "INTEGER", "int", "BOOLEAN", "bit", "CHARACTER", "char",
            "CHARACTER VARYING", "varchar", "VARCHAR_IGNORECASE", "varchar", "BINARY VARYING", "varbinary",
            "DOUBLE PRECISION", "float", "TIMESTAMP", "datetime", "UUID", "uniqueidentifier");

    private static final Set<String> DATABASES = ConcurrentHashMap.newKeySet();

    private static final Pattern DATABASE_NAME = Pattern.compile("(?i);databaseName=([^;]*)");
    private static final Pattern COUNT = Pattern.compile("(?i)\\bcount\\s*\\(");
    private static final Pattern OUTPUT_INSERTED = Pattern.compile("(?is)\\s*(INSERT\\s+INTO\\s.*?)\\s+OUTPUT\\s+inserted\\.\\*\\s+(.*)");

    /* an int id of a schema, or of a schema's object, as SQL Server's ids are */
    private static String id(String... names) {
        return "CAST(ORA_HASH(CONCAT(" + String.join(", '.', ", names) + ", ''), 2147483647) AS INT)";
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith("jdbc:sqlserver:");
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        final Matcher databaseName = DATABASE_NAME.matcher(url);
        final String database = databaseName.find() ? databaseName.group(1) : "master";
        final Properties h2Info = new Properties();
        h2Info.setProperty("user", "sa");
        final Connection h2 = org.h2.Driver.load().connect("jdbc:h2:mem:" + database + H2_SETTINGS, h2Info);
        try (Statement statement = h2.createStatement()) {
            statement.execute(DATABASES.add(database) ? CATALOG + ";\nSET SCHEMA dbo" : "SET SCHEMA dbo");
        }
        return proxy(Connection.class, (method, args) -> {
            if (method.getName().equals("createStatement") && args == null) {
                return proxy(Statement.class, new Batch(h2.createStatement()));
            }
            return method.getName().equals("getMetaData") ? metaData(h2.getMetaData()) : call(h2, method, args);
        });
    }

    private static DatabaseMetaData metaData(DatabaseMetaData h2) {
        return proxy(DatabaseMetaData.class, (method, args) -> {
            final Object answer = call(h2, method, args);
            if (method.getName().equals("getColumns")) {
                return withTypeNames(columns((ResultSet) answer));
            }
            return answer instanceof ResultSet ? withTypeNames((ResultSet) answer) : answer;
        });
    }

    /* runs a batch statement by statement, as SQL Server gives each statement's update count or result set in turn */
    private static class Batch implements Handler {

        private final Statement h2;
        private final Deque<String> pending = new ArrayDeque<>();

        Batch(Statement h2) {
            this.h2 = h2;
        }

        @Override
        public Object handle(Method method, Object[] args) throws Throwable {
            switch (method.getName() + (args == null ? 0 : args.length)) {
                case "execute1":
                    pending.clear();
                    pending.addAll(SqlServerInterface.splitSql((String) args[0]));
                    return next();
                case "getMoreResults0":
                    return next();
                case "getResultSet0":
                    return withTypeNames(h2.getResultSet());
                default:
                    return call(h2, method, args);
            }
        }

        private boolean next() throws SQLException {
            while (!pending.isEmpty()) {
                final String sql = toH2(pending.poll());
                if (sql != null) {
                    return h2.execute(sql);
                }
            }
            return h2.getMoreResults();
        }
    }

    /* SQL Server syntax that the library writes and H2 rejects, in H2's form; null for a statement H2 does not need */
    private static String toH2(String sql) {
        // SET IDENTITY_INSERT is dropped here without being run, whereas SQL Server runs it and
        // switches whether explicit identity values are accepted.
        if (sql.isBlank() || sql.matches("(?is)\\s*SET\\s+IDENTITY_INSERT\\s.*")) {
            return null;
        }
        sql = sql.replaceAll("(?i)\\s+CLUSTERED\\b", "").replaceFirst("(?i)^\\s*DROP\\s+PROCEDURE\\b", "DROP ALIAS");
        if (sql.matches("(?is)\\s*CREATE\\s+TABLE\\s.*")) {
            sql = sql.replaceAll("(\\]\\s+)\\[(\\w+)\\]", "$1$2");
        }
        final Matcher outputInserted = OUTPUT_INSERTED.matcher(sql);
        if (outputInserted.matches()) {
            sql = "SELECT * FROM FINAL TABLE (" + outputInserted.group(1) + " " + outputInserted.group(2) + ")";
        }
        final StringBuilder h2 = new StringBuilder();
        final Matcher count = COUNT.matcher(sql);
        int from = 0;
        while (count.find(from)) {
            int end = count.end();
            for (int depth = 1; depth > 0; end++) {
                depth += sql.charAt(end) == '(' ? 1 : sql.charAt(end) == ')' ? -1 : 0;
            }
            h2.append(sql, from, count.start()).append("CAST(").append(sql, count.start(), end).append(" AS INT)");
            from = end;
        }
        return h2.append(sql.substring(from)).toString();
    }

    /* H2's getColumns, with SQL Server's type names and its SS_IS_COMPUTED column */
    private static ResultSet columns(ResultSet h2Columns) throws SQLException {
        final SimpleResultSet columns = new SimpleResultSet();
        final ResultSetMetaData metaData = h2Columns.getMetaData();
        final int count = metaData.getColumnCount();
        for (int i = 1; i <= count; i++) {
            columns.addColumn(metaData.getColumnLabel(i), metaData.getColumnType(i), metaData.getPrecision(i), metaData.getScale(i));
        }
        columns.addColumn("SS_IS_COMPUTED", Types.SMALLINT, 5, 0);
        while (h2Columns.next()) {
            final Object[] row = new Object[count + 1];
            for (int i = 1; i <= count; i++) {
                row[i - 1] = h2Columns.getObject(i);
            }
            row[h2Columns.findColumn("TYPE_NAME") - 1] = typeName(h2Columns.getString("TYPE_NAME"));
            row[count] = "YES".equals(h2Columns.getString("IS_GENERATEDCOLUMN")) ? 1 : 0;
            columns.addRow(row);
        }
        h2Columns.close();
        return columns;
    }

    private static String typeName(String h2TypeName) {
        return TYPE_NAMES.getOrDefault(h2TypeName, h2TypeName).toLowerCase();
    }

    private static ResultSet withTypeNames(ResultSet h2) {
        return h2 == null ? null : proxy(ResultSet.class, (method, args) -> !method.getName().equals("getMetaData")
                ? call(h2, method, args)
                : proxy(ResultSetMetaData.class, (mdMethod, mdArgs) -> mdMethod.getName().equals("getColumnTypeName")
                        ? typeName(h2.getMetaData().getColumnTypeName((Integer) mdArgs[0]))
                                + (h2.getMetaData().isAutoIncrement((Integer) mdArgs[0]) ? " identity" : "")
                        : call(h2.getMetaData(), mdMethod, mdArgs)));
    }

    /* HASHBYTES(algorithm, text): the digest of the text's bytes in SQL Server's default code page */
    public static byte[] hashBytes(String algorithm, String text) throws NoSuchAlgorithmException {
        // Always hashes the windows-1252 bytes, whereas SQL Server hashes an nvarchar argument's
        // UTF-16 bytes.
        return text == null ? null : MessageDigest.getInstance(algorithm.replace("SHA2_", "SHA-"))
                .digest(text.getBytes(Charset.forName("windows-1252")));
    }

    /* what a proxy answers a call with */
    interface Handler {
        Object handle(Method method, Object[] args) throws Throwable;
    }

    static <T> T proxy(Class<T> type, Handler handler) {
        return type.cast(Proxy.newProxyInstance(SqlServerDriver.class.getClassLoader(), new Class<?>[]{type},
                (proxy, method, args) -> handler.handle(method, args)));
    }

    /* hands a call on to the wrapped H2 object */
    private static Object call(Object h2, Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(h2, args);
        } catch (InvocationTargetException ex) {
            throw ex.getCause();
        }
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        // Gives no properties, unlike SQL Server's JDBC driver, which describes the connection
        // properties it accepts.
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() {
        return Logger.getLogger(SqlServerDriver.class.getName());
    }
}
