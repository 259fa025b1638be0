/*
 * Wraps a JDBC database behind a small fluent API. Subclasses supply the driver class name, the
 * connection URL and identifier quoting, and this class opens connections, runs SQL and turns the
 * results into DbResultsBundle objects or Gson JSON. Setters fill the shared connection fields.
 * getConnection then either reuses one persistent connection, which it opens through connect on
 * first use, or opens a fresh one per call that release closes after each statement. execute and
 * execute2json walk every update count and result set a statement yields and report failures in
 * their return value. The table helpers build SQL text from column metadata and run it through
 * execute.
 */
package com.torbemex.dbi;

import com.torbemex.dbi.impl.OdbcInterface;
import com.torbemex.dbi.impl.SqLiteInterface;
import com.torbemex.utilities.DateUtils;
import com.torbemex.utilities.TIME;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.function.Consumer;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 * A_DataBaseInterface.java
 * Abstract class to interact with a RDBMS database.
 */
public abstract class A_DataBaseInterface implements AutoCloseable
{
	// OUTPUT STREAMS
		private PrintStream out = System.out;
		/**
		 * Setting either stream to null through out() or err() silences that log, because outLog
		 * and errLog test for null before printing.
		 */
		private PrintStream err = System.err;
		/**
		 * Limits that trimSql applies when SQL text is logged: at most this many characters and at
		 * most maxSqlOutLines lines; null means no limit of that kind.
		 */
		public Integer maxSqlOutChars = null;
		public Integer maxSqlOutLines = null;
		private void outLog(String message) { if (out != null) { out.println("[DBI@" + address + ":" + port + " " + TIME.SDF_ISOTS.format(new Date()) + "] " + message); } }
		private void errLog(String message) { if (err != null) { err.println("[DBI@" + address + ":" + port + " " + TIME.SDF_ISOTS.format(new Date()) + "] " + message); } }
	
	// ATTRIBUTES AND PROPERTIES
		protected Connection persistentConnection= null;
		/**
		 * openDirectConnection reads these settings and refuses to connect while name, username,
		 * password, address or port is null; address and port also tag every log line.
		 */
		protected String address= "localhost";
		protected Integer port= 1433;
		protected String name= null;
		protected String username= null;
		protected String password= null;
		protected int timeout= 10; // seconds
		/**
		 * JNDI name that openPooledConnection looks up under java:/comp/env/. Only the
		 * one-argument constructor sets it, and toString shows it instead of the address when the
		 * source is POOLED.
		 */
		protected String dataSourceName;

	// CONNECTION MODE
		public enum ConnectionMode
		{
			PERSISTENT  // keeps an open connection
		   ,VOLATILE    // opens and closes connections as needed
		}
		/**
		 * The default is persistent, so getConnection reuses one connection until disconnect or
		 * close.
		 */
		protected ConnectionMode connectionMode = ConnectionMode.PERSISTENT;
		/**
		 * DIRECT opens through DriverManager with dbUrl(); POOLED borrows a connection from a
		 * DataSource found through JNDI.
		 */
		public enum ConnectionSource
		{
			DIRECT,
			POOLED
		}
		protected ConnectionSource connectionSource = ConnectionSource.DIRECT;

	// CONSTRUCTORS
		public A_DataBaseInterface()
		{
			// driverName() is an override called while this constructor runs, before any subclass
			// field initializer has run, so it must produce its value without relying on subclass
			// instance fields.
			String driverName= driverName();
			try
			{
				// load driver
				Class.forName(driverName);
			}
			catch (ClassNotFoundException ex)
			{
				// A missing driver is fatal: it is logged on both streams and rethrown as an
				// Error, so construction fails rather than yielding an object that cannot connect.
				outLog(driverName + " JDBC Driver not registered.");
				errLog("Missing " + driverName + " JDBC Driver.");
				errLog(ex.toString());
				throw new Error(ex);
			}
		}
		public A_DataBaseInterface(String dataSourceName)
		{
			// Loads the driver through the no-argument constructor first, then switches the source
			// to POOLED so connections come from the JNDI lookup instead of DriverManager.
			this();
			this.dataSourceName= dataSourceName;
			this.connectionSource = ConnectionSource.POOLED;
		}

		// FLUENT SETTERS
			@SuppressWarnings("unchecked")
			public final <T extends A_DataBaseInterface> T out(PrintStream out)				{ this.out= out; return (T)this; }
			/**
			 * Each fluent setter returns this cast to whatever subtype the caller's target type
			 * asks for, so chains keep subclass methods in reach. The cast is unchecked, so
			 * assigning the result to an unrelated subtype fails with ClassCastException at the
			 * call site.
			 */
			@SuppressWarnings("unchecked")
			public final <T extends A_DataBaseInterface> T err(PrintStream err)				{ this.err= err; return (T)this; }
			@SuppressWarnings("unchecked")
			public final <T extends A_DataBaseInterface> T address(String address)			{ this.address= address; return (T)this; }
			@SuppressWarnings("unchecked")
			public final <T extends A_DataBaseInterface> T port(Integer port)				{ this.port= port; return (T)this; }
			@SuppressWarnings("unchecked")
			public final <T extends A_DataBaseInterface> T name(String name)				{ this.name= name; return (T)this; }
			@SuppressWarnings("unchecked")
			public final <T extends A_DataBaseInterface> T username(String username)		{ this.username= username; return (T)this; }
			@SuppressWarnings("unchecked")
			public final <T extends A_DataBaseInterface> T password(String password)		{ this.password= password; return (T)this; }
			@SuppressWarnings("unchecked")
			public final <T extends A_DataBaseInterface> T timeout(int timeout)				{ this.timeout= timeout; return (T)this; }
			/**
			 * Changing the mode does not close a persistent connection that is already open; only
			 * disconnect or close does that.
			 */
			@SuppressWarnings("unchecked")
			public <T extends A_DataBaseInterface> T connectionMode(ConnectionMode connectionMode)    { this.connectionMode= connectionMode; return (T)this; }
			@SuppressWarnings("unchecked")
			public <T extends A_DataBaseInterface> T connectionSource(ConnectionSource connectionSource) { this.connectionSource= connectionSource; return (T)this; }
			@SuppressWarnings("unchecked")
			public <T extends A_DataBaseInterface> T persistentMode()	{ return connectionMode(ConnectionMode.PERSISTENT); }
			@SuppressWarnings("unchecked")
			public <T extends A_DataBaseInterface> T volatileMode()		{ return connectionMode(ConnectionMode.VOLATILE); }
			/**
			 * directSource and pooledSource only switch the flag. A pooled source still needs
			 * dataSourceName, which only the one-argument constructor sets.
			 */
			@SuppressWarnings("unchecked")
			public <T extends A_DataBaseInterface> T directSource()		{ return connectionSource(ConnectionSource.DIRECT); }
			@SuppressWarnings("unchecked")
			public <T extends A_DataBaseInterface> T pooledSource()		{ return connectionSource(ConnectionSource.POOLED); }

		// GETTERS
			public String address()						{ return address; }
			public Integer port()						{ return port; }
			public String name()						{ return name; }
			public String username()					{ return username; }
			public String password()					{ return password; }
			public int timeout()						{ return timeout; }
			public ConnectionMode connectionMode()		{ return connectionMode; }
			public ConnectionSource connectionSource()	{ return connectionSource; }

	// ABSTRACT METHODS
		protected abstract String driverName();
		/**
		 * Builds the URL for openDirectConnection. If the URL contains both "user" and "pass" in
		 * any letter case, it is used alone, and username and password are not passed as separate
		 * arguments.
		 */
		protected abstract String dbUrl();
	
	// GENERAL METHODS
		
		// CONNECT
		@SuppressWarnings("unchecked")
		public <T extends A_DataBaseInterface> T connect() throws SQLException
		{
			// Keeps an existing valid connection and opens one only when isConnected is false. The
			// new connection is stored in persistentConnection whatever the mode.
			if (isConnected())
			{
				outLog("Already connected to Database.");
			}
			else
			{
				outLog("Connecting to DB.");
				persistentConnection= openConnection();
				outLog("Connected.");
			}
			return (T)this;
	
		}
	
		// DISCONNECT
		@SuppressWarnings("unchecked")
		public <T extends A_DataBaseInterface> T disconnect() throws SQLException
		{
			// Closes and forgets the persistent connection, and with none open it only logs.
			// close() delegates here, so try-with-resources ends the persistent connection.
			outLog("Disconnecting from DB.");
			if (persistentConnection != null)
			{
				persistentConnection.close();
			}
			persistentConnection= null;
			outLog("Disconnected.");
			return (T)this;
		}
	
		// OPEN CONNECTION
		public Connection openConnection() throws SQLException
		{
			Connection theConnection= null;
			
			outLog("Opening " + connectionSource + " connection to DB.");
			switch (connectionSource)
			{
				case DIRECT:	theConnection= openDirectConnection(); break;
				case POOLED:	theConnection= openPooledConnection(); break;
			}
			outLog("Connection to DB open.");
	
			return theConnection;
		}
	
		// GET CONNECTION
		public Connection getConnection() throws SQLException
		{
			// In PERSISTENT mode every caller shares one connection, which is reopened when
			// isConnected reports it invalid. In VOLATILE mode each call opens a new connection,
			// which the caller must pass to release so that it gets closed.
			switch (connectionMode)
			{
				case PERSISTENT:
					if (!isConnected())
					{
						connect();
					}
					return persistentConnection;
				case VOLATILE:
					return openConnection();
			}
			
			return null;
		}
	
		// OPEN A DIRECT CONNECTION
		// returns theConnection or throws exception
		public Connection openDirectConnection() throws SQLException
		{
			// The checks run in this fixed order, so when several settings are null, the message
			// names the first one checked.
			if (name == null)
			{
				throw new SQLException("database name is null.");
			}
			if (username == null)
			{
				throw new SQLException("database login username is null.");
			}
			if (password == null)
			{
				throw new SQLException("database login password is null.");
			}
			if (address == null)
			{
				throw new SQLException("database address is null.");
			}
			if (port == null)
			{
				throw new SQLException("database port is null.");
			}
					
			String dbUrl= dbUrl();
			outLog("DB url: " + dbUrl);
			// Example: a URL ending in user=x;password=y contains both words and goes to the
			// one-argument getConnection; a URL with neither word gets username and password as
			// separate arguments.
			Connection theConnection=
				((dbUrl.toLowerCase().contains("user") && dbUrl.toLowerCase().contains("pass"))
				? DriverManager.getConnection(dbUrl)
				: DriverManager.getConnection(dbUrl, username, password)
				);
			
			if (theConnection == null)
			{
				throw new SQLException("Connection null.");
			}
	
			return theConnection;
		}
	
		// OPEN A POOLED CONNECTION
		public Connection openPooledConnection() throws SQLException
		{
			try
			{
				// A new InitialContext is created on every call. A bound object that is not a
				// DataSource fails the cast with ClassCastException, and naming failures are
				// wrapped in SQLException so callers handle one exception type.
				return
					((DataSource)(new InitialContext()).lookup("java:/comp/env/" + dataSourceName))
					.getConnection()
					;				
			}
			catch (NamingException ex)
			{
				throw new SQLException(ex);
			}
		}
		
		// check if connection is established and valid
		public boolean isConnected()
		{
			try
			{
				// isValid waits up to timeout seconds for the driver to confirm the connection.
				return (persistentConnection != null && persistentConnection.isValid(timeout));
			}
			catch (UnsupportedOperationException ex)
			{
				// A driver that cannot run the check is assumed to be connected, so connect will
				// not reopen the connection.
				return true;
			}
			catch (SQLException ex)
			{
				// An error during the check counts as disconnected, so the next getConnection in
				// persistent mode opens a new connection.
				errLog("Error checking connection.");
				errLog(ex.toString());
				return false;
			}
		}
	
	// EASY METHODS
		
		/**
		 * executes a query or command and returns a bundle with all results;
		 * if it fails to execute the sql, success is false and exception is set
		 */
		public DbResultsBundle execute(String sql)
		{
			DbResultsBundle output= new DbResultsBundle();
			ArrayList<DbResult> results= new ArrayList<>();
			int rs_count= 0;
			int uc_count= 0;
			
			output.sql= sql;
			// success starts true and is cleared only in the catch. Results gathered before a
			// failure are still placed in the bundle.
			output.success= true;
	
			Connection connection= null;
			Statement statement= null;
			try
			{
				// In PERSISTENT mode this call may open the connection, and a failure to connect
				// lands in the same catch as an execution error.
				connection= getConnection();

				statement= connection.createStatement();
				outLog("executing sql: <" + trimSql(sql) + ">...");
				// The boolean that execute returns is ignored, because the loop below checks for
				// both kinds of result on every pass.
				statement.execute(sql);
				boolean running;
		
				do
				{
					// JDBC reports each result either as an update count (-1 when the current
					// result is not one) or as a result set (null when not one); when neither
					// check finds anything, all results are consumed and the loop ends. Example:
					// an insert followed by a select yields count 1, then a result set, then
					// nothing, so two results.
					running= false;
					
					// get update counts
					int updateCount= statement.getUpdateCount();
					if (updateCount != -1)
					{
						running= true;
						results.add(updateCount(updateCount));
						uc_count++;
					}
					
					// check for resultsets
					try (ResultSet rs= statement.getResultSet())
					{
						// The result set is closed as soon as this try block ends, so the DbResult
						// constructor has to read everything it keeps before then.
						if (rs != null)
						{
							running= true;
							results.add(new DbResult(rs));
							rs_count++;
						}
					}

					// ODBC and SQLite: stop after the first result
					if ((this instanceof OdbcInterface) || (this instanceof SqLiteInterface))
					{
						// For these two subclasses the loop ends after one pass, so later results
						// of a multi-statement batch are not collected.
						running= false;
					}
					
					if (running)
					{
						// Moves to the next result and, under default JDBC behaviour, closes the
						// current result set. The return value is not needed because the next pass
						// checks both kinds of result again.
						statement.getMoreResults();
					}
				}
				while (running);

				outLog("sql executed: <" + trimSql(sql) + ">. got " + results.size() + " results. (" + rs_count + " resultset and " + uc_count + " updatecounts)."); 
			}
			catch (SQLException ex)
			{
				// A failure midway leaves the earlier results in the list, so the bundle carries
				// them along with success false and the exception.
				output.success= false;
				output.exception= ex;
				errLog("error executing <" + sql + ">.");
				errLog("exception <" + ex.toString() + ">.");
			}
			finally
			{
				// Runs on both paths, so the statement is always closed; the connection is closed
				// only in VOLATILE mode.
				release(statement, connection);
			}
			output.results= results.toArray(new DbResult[0]);

			return output;
		}

		/**
		 * Walks the results the same way as execute but builds {"sql", "results":[...],
		 * "exception":null}. Each update count becomes a {type, value} object and each result set
		 * goes through resultSet2json. There is no early stop for ODBC or SQLite here, and on a
		 * SQLException the exception property holds the exception's text.
		 */
		public JsonObject execute2json(String sql)
		{
			JsonObject json= new JsonObject();
			json.addProperty("sql", sql);
			json.add("results", new JsonArray());
			json.add("exception", JsonNull.INSTANCE);
			int rs_count= 0;
			int uc_count= 0;
	
			Connection connection= null;
			Statement statement= null;
			try
			{
				connection= getConnection();

				statement= connection.createStatement();
				outLog("executing sql: <" + trimSql(sql) + ">...");
				statement.execute(sql);
				boolean running;
		
				do
				{
					running= false;
					
					// get update counts
					int updateCount= statement.getUpdateCount();
					if (updateCount != -1)
					{
						running= true;
						json.get("results").getAsJsonArray().add(updateCount2json(updateCount));
						uc_count++;
					}
					
					// check for resultsets
					try (ResultSet rs= statement.getResultSet())
					{
						if (rs != null)
						{
							running= true;
							// resultSet2json reads all rows before the try block closes the result
							// set.
							json.get("results").getAsJsonArray().add(resultSet2json(rs));
							rs_count++;
						}
					}

					if (running)
					{
						statement.getMoreResults();
					}
				}
				while (running);

				outLog("sql executed: <" + trimSql(sql) + ">. got " + json.get("results").getAsJsonArray().size() + " results. (" + rs_count + " resultset and " + uc_count + " updatecounts)."); 
			}
			catch (SQLException ex)
			{
				// Results added before the failure stay in the results array.
				json.addProperty("exception", ex.toString());
				errLog("error executing <" + sql + ">.");
				errLog("exception <" + ex.toString() + ">.");
			}
			finally
			{
				release(statement, connection);
			}

			return json;
		}
		// CLOSE THE STATEMENT, AND THE CONNECTION IN VOLATILE MODE
		protected void release(Statement statement, Connection connection)
		{
			// The statement is closed before the connection, and in PERSISTENT mode the connection
			// is left open for reuse. A close failure is only written to the error stream and
			// never reaches the caller.
			try
			{
				if (statement != null)
				{
					statement.close();
				}
				if (connection != null && connectionMode == ConnectionMode.VOLATILE)
				{
					outLog("Closing " + connectionSource + " connection to DB.");
					connection.close();
					outLog("Connection to DB closed.");
				}
			}
			catch (SQLException ex)
			{
				errLog("exception <" + ex.toString() + ">.");
			}
		}
		public JsonObject execute2json(StringBuilder sql)
		{
			// A null builder yields null rather than a JSON object.
			return (sql != null ? execute2json(sql.toString()) : null);
		}
		private JsonObject resultSet2json(ResultSet resultSet) throws SQLException
		{
			JsonObject jsonResultSet= new JsonObject();
			JsonArray  columns= new JsonArray();
			JsonArray  records= new JsonArray();
			// Column metadata is written once per result set. The key "size" holds getPrecision
			// and "precision" holds getScale, as in the static getColumnInfo.
			int        columnCount= resultSet.getMetaData().getColumnCount();
			int        rowCount= 0;
			// JDBC column indexes start at 1, hence i + 1 throughout, while the JSON arrays stay
			// 0-based.
			for (int i= 0; i < columnCount; i++)
			{
				JsonObject column= new JsonObject();
				column.addProperty("name", resultSet.getMetaData().getColumnName(i + 1));
				column.addProperty("type", resultSet.getMetaData().getColumnTypeName(i + 1).toUpperCase());
				column.addProperty("size", resultSet.getMetaData().getPrecision(i + 1));
				column.addProperty("precision", resultSet.getMetaData().getScale(i + 1));
				columns.add(column);
			}
			while (resultSet.next())
			{
				rowCount++;
				JsonArray  record= new JsonArray();
				for (int i= 0; i < columnCount; i++)
				{
					// Type names are normalised to ColumnType constant names: upper-cased, "
					// IDENTITY" removed and spaces turned into underscores, so "int identity"
					// becomes INT. A name with no matching constant makes valueOf throw
					// IllegalArgumentException, which execute2json's SQLException catch does not
					// handle.
					DbResult.ColumnType columnType= DbResult.ColumnType.valueOf(resultSet.getMetaData().getColumnTypeName(i + 1).toUpperCase().replace(" IDENTITY", "").replace(" ", "_"));
					switch (columnType)
					{
						case BIGINT:
						case TINYINT:
						case INT:
						case SMALLINT:
						case INTEGER: {
							// getLong returns 0 for SQL NULL, so wasNull is checked after the read
							// to tell a real 0 from NULL. Integer types of every width share this
							// long path.
							long value= resultSet.getLong(i + 1);
							record.add(
								resultSet.wasNull() ? JsonNull.INSTANCE : new JsonPrimitive(value)
							);
						} break;
						case FLOAT:
						case REAL:
						case NUMERIC:
						case DECIMAL:
						case CURRENCY: {
							// DECIMAL and NUMERIC values are also read as double, so digits beyond
							// double precision are rounded in the JSON.
							double value= resultSet.getDouble(i + 1);
							record.add(
								resultSet.wasNull() ? JsonNull.INSTANCE : new JsonPrimitive(value)
							);
						} break;
						case BIT:
						case BOOLEAN: {
							boolean value= resultSet.getBoolean(i + 1);
							record.add(
								resultSet.wasNull() ? JsonNull.INSTANCE : new JsonPrimitive(value)
							);
						} break;
						case DATETIME:
						case SMALLDATETIME:
						case TIMESTAMP: {
							// Timestamps become text through DateUtils.date2str, and a null from
							// it is added as a null element.
							String value = DateUtils.date2str(resultSet.getTimestamp(i + 1));
							record.add(value != null ? new JsonPrimitive(value) : null);
						} break;
						default: {
							// Every other type, text included, is read as a string, and SQL NULL
							// becomes JSON null.
							String value= resultSet.getString(i +1);
							record.add(
								value != null ? new JsonPrimitive(value) : JsonNull.INSTANCE
							);
						};
					}
				}
				records.add(record);
			}
			// Shape: {type, columnCount, rowCount, columns:[{name,type,size,precision}],
			// records:[[v1,v2,...],...]}, with each record ordered like columns.
			jsonResultSet.addProperty("type", DbResult.ResultType.RESULTSET.toString());
			jsonResultSet.addProperty("columnCount", columnCount);
			jsonResultSet.addProperty("rowCount", rowCount);
			jsonResultSet.add("columns", columns);
			jsonResultSet.add("records", records);

			return jsonResultSet;
		}

		/**
		 * Inner class, so it is created from an instance (db.new Reader("t")) and runs through
		 * that instance's execute methods. Example:
		 * field("a").field("b").and("x=1").and("y=2").order("a") on source t yields select a,b
		 * from t where x=1 and y=2 order by a.
		 */
		public class Reader
		{
			String source= null;
			String fieldList= "*";
			String whereClause= null;
			String orderClause= null;
			
			public Reader(String source)
			{
				this.source= source;
			}
			public Reader field(String field)
			{
				if (field != null)
				{
					// The first field replaces the default *, and later fields are appended after
					// commas. A null argument is ignored here and in and() and order().
					if (fieldList.equals("*"))
					{
						fieldList= field;
					}
					else
					{
						fieldList+= "," + field;
					}
				}

				return this;
			}
			/**
			 * Conditions are joined with a bare " and " and no parentheses, so a condition
			 * containing or needs its own brackets to keep its meaning.
			 */
			public Reader and(String condition)
			{
				if (condition != null)
				{
					if (whereClause == null)
					{
						whereClause= condition;
					}
					else
					{
						whereClause+= " and " + condition;
					}
				}

				return this;
			}
			public Reader order(String field)
			{
				if (field != null)
				{
					if (orderClause == null)
					{
						orderClause= field;
					}
					else
					{
						orderClause+= "," + field;
					}
				}

				return this;
			}

			public JsonObject read2json()
			{
				// The text is built at call time, so later field, and or order calls affect later
				// reads; read() builds the same text.
				String sql=
					"select " + fieldList
					+ " from " + source
					+ (whereClause != null ? " where " + whereClause : "")
					+ (orderClause != null ? " order by " + orderClause : "")
					;
				
				return execute2json(sql);
			}
			public DbResultsBundle read()
			{
				String sql=
					"select " + fieldList
					+ " from " + source
					+ (whereClause != null ? " where " + whereClause : "")
					+ (orderClause != null ? " order by " + orderClause : "")
					;
				
				return execute(sql);
			}
		}
		/**
		 * Gives {"type": text of ResultType.UPDATECOUNT, "value": n} for execute2json's results
		 * array.
		 */
		private JsonElement updateCount2json(int updateCount)
		{
			JsonObject jsonUpdateCount= new JsonObject();
			jsonUpdateCount.addProperty("type", DbResult.ResultType.UPDATECOUNT.toString());
			jsonUpdateCount.addProperty("value", updateCount);
			return jsonUpdateCount;
		}
		
		// EXECUTE (StringBuilder)
		public DbResultsBundle execute(StringBuilder sql)
		{
			// A null builder yields a null bundle, not one with success false.
			return (sql != null ? execute(sql.toString()) : null);
		}

		// EXECUTE AND THROW THE EXCEPTION OF A FAILED EXECUTION
		public DbResultsBundle execAndCheck(String sql) throws SQLException
		{
			// Turns a failed bundle back into a thrown SQLException so callers can use ordinary
			// exception handling; a successful bundle is returned unchanged.
			DbResultsBundle dbrb= execute(sql);
			if (!dbrb.success)
			{
				throw dbrb.exception;
			}
			return dbrb;
		}

		private DbResult updateCount(int updateCount)
		{
			// updateCountValue is the field that the multi-record helpers add up.
			DbResult result= new DbResult(DbResult.ResultType.UPDATECOUNT);
			result.updateCountValue= updateCount;
			return result;
		}
		
		// implements AutoCloseable
		public void close() throws SQLException
		{
			// Lets the object be used in try-with-resources. Only the persistent connection needs
			// closing here, because release closes volatile connections after each statement.
			disconnect();
		}
	
	// UTILITY METHODS
		// MAKE SQL VALUES LIST
		public static String objs2sql(Object ... values)
		{
			// Joins SQL.obj2sql of each value with commas and no spaces, giving a value list; with
			// no arguments the result is an empty string.
			StringBuilder sb= new StringBuilder();
			boolean first= true;
			for (Object value : values)
			{
				if (first)
				{
					first= false;
				}
				else
				{
					sb.append(",");
				}
				sb.append(SQL.obj2sql(value));
			}
			return sb.toString();
		}
		public static String pairs2sql(Object ... args)
		{
			StringBuilder sb= new StringBuilder();
			// Reads args as name, value pairs: names are appended as given, values go through
			// SQL.obj2sql, and the pairs are joined by commas. An odd final argument has no
			// partner and is skipped, so four and five arguments both give two name=value items.
			for (int i= 0; (i + 1) < args.length; i= i + 2)
			{
				if (i > 0)
				{
					sb.append(",");
				}
				sb.append(args[i]).append("=").append(SQL.obj2sql(args[i + 1]));
			}
			return sb.toString();
		}
	
		// DATES TO AND FROM SQL
		public static String ts2str(Date value)
		{
			// Formats with SQL.DF_TST and wraps the text in single quotes for use as a SQL
			// literal; null stays null.
			return (value == null ? null : "'" + SQL.DF_TST.format(value) + "'");
		}
		public static Date str2ts(String value) throws ParseException
		{
			// Parses with SQL.DF_TST; null stays null, and text the format cannot read throws
			// ParseException.
			return (value == null ? null : SQL.DF_TST.parse(value));
		}
		
		// TRIM SQL FOR LOG OUTPUT
		public String trimSql(String sql)
		{
			// Computes two optional cut points, keeps the earlier one and appends "..." when
			// anything is cut. Example: with maxSqlOutLines 2, "a\nb\nc" has line feeds at 1 and
			// 3, so the log shows "a\nb..."; adding maxSqlOutChars 2 cuts at index 2 instead,
			// giving "a\n...".
			int indexOfLastChar= -1;
			if (maxSqlOutChars != null && sql != null && sql.length() > maxSqlOutChars)
			{
				indexOfLastChar= maxSqlOutChars;
			}
			int indexOfLineFeed= -1;
			if (maxSqlOutLines != null && sql != null)
			{
				// Finds the maxSqlOutLines-th line feed and stops early once indexOf returns -1.
				// Text with fewer line feeds than the limit therefore gets no line cut, and a
				// limit of 0 skips the loop.
				for (int i= 0; i < maxSqlOutLines && (i == 0 || indexOfLineFeed != -1); i++)
				{
					indexOfLineFeed= sql.indexOf('\n', indexOfLineFeed + 1);
				}
			}
			
			// Null is handled only here, after both guards above have passed over it, and it is
			// logged as the word null.
			if (sql == null) return "null";
			if (indexOfLineFeed == -1 && indexOfLastChar == -1) return sql;

			if (indexOfLastChar == -1) return sql.substring(0, indexOfLineFeed) + "...";
			if (indexOfLineFeed == -1) return sql.substring(0, indexOfLastChar) + "...";
			return sql.substring(0, Math.min(indexOfLastChar, indexOfLineFeed)) + "...";
		}
	
		// BUILD SELECT SQL
			public String selectSql(String columns, String source, String where, String orderBy, Long offset, Long fetch) throws Exception
			{
				// A clause is added only when its argument is non-null, and the paging uses the
				// OFFSET ... ROWS FETCH NEXT ... ROWS ONLY form after order by. Example:
				// ("a,b","t","x=1","a",10L,5L) gives select a,b from t where x=1 order by a offset
				// 10 rows fetch next 5 rows only;
				return
					"select " + (columns != null ? columns : "*")
					+ " from " + source
					+ (where != null ? " where " + where : "")
					+ (orderBy != null ? " order by " + orderBy : "")
					+ (offset != null ? " offset " + offset + " rows" : "")
					+ (fetch != null ? " fetch next " + fetch + " rows only" : "")
					+ ";"
					;
			}
		
		// EXECUTE SELECT AND RETURN RESULT SET
			public DbResult execSelect(String columns, String source, String where, String orderBy, Long offset, Long fetch) throws Exception
			{
				String sql= selectSql(columns, source, where, orderBy, offset, fetch);
				DbResultsBundle dbrb= execute(sql);
				
				// Throws the stored exception on failure and otherwise returns the first result. A
				// statement that yields no results makes the index throw
				// ArrayIndexOutOfBoundsException.
				if (dbrb.exception != null)
				{
					throw dbrb.exception;
				}
				
				return dbrb.results[0];
			}
			
		// BUILD COUNT SQL
			public String countSql(String source, String where)
			{
				// Unlike selectSql, where is appended after one space without the keyword, so the
				// caller passes the whole clause: ("t", "where x=1") gives select count(*) as
				// count from t where x=1;
				return "select count(*) as count from " + source + (where != null ? " " + where : "") + ";";
			}
			
		// EXECUTE COUNT AND RETURN LONG VALUE
			public long execCount(String source, String where) throws Exception
			{
				String sql= countSql(source, where);
				DbResultsBundle dbrb= execute(sql);
				if (dbrb.exception != null)
				{
					throw dbrb.exception;
				}
				
				// Reads row 0 of the column alias that countSql assigns.
				return dbrb.results[0].getLong(0, "count");
			}

	// TABLE MANIPULATION
		
		// DATA STRUCTURES
			public static class Credentials implements StoredProcParamsList
			{
				/**
				 * Produces an argument fragment for Exec.par; either field may stay null.
				 */
				public String username= null;
				public String password= null;
				
				public Credentials()
				{
				}
				public Credentials(String username, String password)
				{
					this.username= username;
					this.password= password;
				}
				public Credentials(JsonObject requestData) throws Exception
				{
					// Each field is read on its own, and any failure, such as a missing key, a
					// JSON null or a null object, is swallowed and leaves that field null.
					try { username= requestData.get("username").getAsString(); } catch (Exception ex) {}
					try { password= requestData.get("password").getAsString(); } catch (Exception ex) {}
				}
		
				public String toParams()
				{
					// Values are quoted with embedded single quotes doubled, and null becomes the
					// bare word null. Example: username it's with no password gives
					// @username='it''s',@password=null.
					return "@username=" + (username != null ? "'" + username.replace("'", "''") + "'" : "null") + ",@password=" + (password != null ? "'" + password.replace("'", "''") + "'" : "null");
				}
			}

			/**
			 * Base for operation results read from a bundle whose first result holds success and
			 * errorMessage in row 0. It keeps the database outcome, the parse outcome and the
			 * operation's own flag and message apart, and toJson exposes all of them.
			 */
			public static abstract class OpResult
			{
				public boolean dbSuccess= true;
				public Exception dbException= null;
				public boolean parseSuccess= true;
				public Exception parseException= null;
				public boolean opSuccess= true;
				public String errorMessage= null;
				
				public OpResult() {}
				public OpResult(DbResultsBundle resultsBundle)
				{
					// Only a successful call is parsed. After a database failure, opSuccess and
					// parseSuccess keep their true defaults, so read dbSuccess first.
					dbSuccess= resultsBundle.success;
					dbException= resultsBundle.exception;
					if (dbSuccess)
					{
						try
						{
							// The casts need a Boolean in success and a String in errorMessage. A
							// missing result or row, or a value of the wrong type, throws and is
							// recorded through parseException.
							opSuccess= (boolean)resultsBundle.results[0].get(0, "success");
							errorMessage= (String)resultsBundle.results[0].get(0, "errorMessage");
							// parse is an override called from this constructor, before subclass
							// field initializers run, so any subclass field with an initializer is
							// reset to that value after parse assigns it.
							parse(resultsBundle);
						}
						catch (Exception ex)
						{
							parseException(ex);
						}
					}
				}
				protected abstract void parse(DbResultsBundle resultsBundle) throws Exception;
				/**
				 * Overridable so a subclass can react to parse failures; the base version only
				 * records them.
				 */
				protected void parseException(Exception ex)
				{
					parseSuccess= false;
					parseException= ex;
				}

				public JsonObject toJson()
				{
					JsonObject json= new JsonObject();
					
					json.addProperty("dbSuccess", dbSuccess);
					// Exceptions are reduced to their toString text, and null ones become JSON
					// null.
					json.addProperty("dbException", dbException != null ? dbException.toString() : null);
					json.addProperty("parseSuccess", parseSuccess);
					json.addProperty("parseException", parseException != null ? parseException.toString() : null);
					json.addProperty("opSuccess", opSuccess);
					json.addProperty("errorMessage", errorMessage);
					
					return json;
				}
			}

		// ACCESS TABLE COLUMN INFO
			// GET PRIMARY KEY
			public ColumnInfo[] primaryKey(String schemaName, String tableName) throws SQLException
			{
				// Keeps the columns whose pk was set from primary-key metadata, in column metadata
				// order rather than key sequence; a table without a key gives an empty array.
				ArrayList<ColumnInfo> primaryKey= new ArrayList<>();
				for (ColumnInfo columnInfo : getColumnInfo(schemaName, tableName, null))
				{
					if (columnInfo.pk != null)
					{
						primaryKey.add(columnInfo);
					}
				}
				
				return primaryKey.toArray(new ColumnInfo[0]);
			}

			// GET FIELD(s) IDENTIFIER USED BY DATABASE FOR ACCESS
			public abstract String tableFullName(String schemaName, String tableName);
			/**
			 * Subclasses quote or qualify identifiers for their database, and every generated
			 * insert, update, delete, truncate and drop passes its names through these.
			 */
			public abstract String fieldName(String name);

			// INSERT MULTIPLE RECORDS IN-LINE
			public int insertRecords(String schemaName, String tableName, String[] columnNames, Object[][] values) throws SQLException
			{
				// Columns come back in columnNames order, so values[i][j] must line up with the
				// j-th matching column. Identity and computed columns are left out of the
				// statement but still take up their slot in each row.
				ColumnInfo[] columnsInfo= getColumnInfo(schemaName, tableName, columnNames);
				StringBuilder sql= new StringBuilder();

				for (int i= 0; i < values.length; i++)
				{
					StringBuilder fieldsList= new StringBuilder();
					StringBuilder valuesList= new StringBuilder();
					for (int j= 0; j < columnsInfo.length; j++)
					{
						if (!columnsInfo[j].identity && !columnsInfo[j].computed)
						{
							fieldsList.append(fieldName(columnsInfo[j].label)).append(",");
							valuesList.append(SQL.obj2sql(values[i][j])).append(",");
						}
					}
					// Removes the trailing comma. If every selected column is identity or
					// computed, the builders are empty and deleteCharAt(-1) throws
					// StringIndexOutOfBoundsException.
					fieldsList.deleteCharAt(fieldsList.length() - 1);
					valuesList.deleteCharAt(valuesList.length() - 1);
					// All rows become one text of insert statements separated by ";\n", run
					// through a single execute call.
					sql
						.append("insert into ").append(tableFullName(schemaName, tableName))
						.append("(").append(fieldsList.toString()).append(")")
						.append(" values(").append(valuesList.toString()).append(")")
						.append(";\n");
				}
				DbResultsBundle dbrb= execute(sql.toString());
				if (dbrb.success)
				{
					// Adds updateCountValue over all results, so counts 1, 1 and 1 give 3. With
					// OdbcInterface or SqLiteInterface, execute keeps only its first pass of
					// results, so the sum covers that pass only.
					return Arrays.stream(dbrb.results).mapToInt(result -> result.updateCountValue).sum();
				}
				else
				{
					// Failures are thrown here, while insertRecord only returns false.
					throw dbrb.exception;
				}
			}
			// INSERT SINGLE RECORD
			public boolean insertRecord(String schemaName, String tableName, String[] columnNames, Object[] values) throws SQLException
			{
				ColumnInfo[] columnsInfo= getColumnInfo(schemaName, tableName, columnNames);
				StringBuilder sql= new StringBuilder();

				StringBuilder fieldsList= new StringBuilder();
				StringBuilder valuesList= new StringBuilder();
				for (int j= 0; j < columnsInfo.length; j++)
				{
					if (!columnsInfo[j].identity && !columnsInfo[j].computed)
					{
						fieldsList.append(fieldName(columnsInfo[j].label)).append(",");
						valuesList.append(SQL.obj2sql(values[j])).append(",");
					}
				}
				fieldsList.deleteCharAt(fieldsList.length() - 1);
				valuesList.deleteCharAt(valuesList.length() - 1);
				sql
					.append("insert into ").append(tableFullName(schemaName, tableName))
					.append("(").append(fieldsList.toString()).append(")")
					.append(" values(").append(valuesList.toString()).append(")")
					.append(";\n");

				DbResultsBundle dbrb= execute(sql.toString());
				// The update count is not examined; a failure gives false rather than an
				// exception.
				return dbrb.success;
			}
			// UPDATE MULTIPLE RECORDS IN-LINE
			public int updateRecords(String schemaName, String tableName, String[] columnNames, Object[][] values) throws SQLException
			{
				ColumnInfo[] columnsInfo= getColumnInfo(schemaName, tableName, columnNames);
				StringBuilder sql= new StringBuilder();

				for (int i= 0; i < values.length; i++)
				{
					StringBuilder setList= new StringBuilder();
					StringBuilder whereClause= new StringBuilder();
					boolean wcFirst= true;
					boolean slFirst= true;
					for (int j= 0; j < columnsInfo.length; j++)
					{
						// Primary-key columns form the where clause, and all other non-computed
						// columns, identity included, form the set list. Example: id (key), name
						// and total (computed) with values 5, x, 9 give update table set name=x
						// where id=5, with each name passed through fieldName and each value
						// through SQL.obj2sql.
						if (columnsInfo[j].pk != null)
						{
							if (wcFirst)
							{
								wcFirst= false;
							}
							else
							{
								whereClause.append(" and ");
							}
							whereClause.append(fieldName(columnsInfo[j].label)).append("=").append(SQL.obj2sql(values[i][j]));
						}
						else if (!columnsInfo[j].computed)
						{
							if (slFirst)
							{
								slFirst= false;
							}
							else
							{
								setList.append(",");
							}
							setList.append(fieldName(columnsInfo[j].label)).append("=").append(SQL.obj2sql(values[i][j]));
						}
					}
					// At least one key column and one settable column must be selected for each
					// statement to have both a set list and a where condition.
					sql
						.append("update ").append(tableFullName(schemaName, tableName)).append(" set ")
						.append(setList.toString()).append(" where ").append(whereClause.toString())
						.append(";\n");
				}
				DbResultsBundle dbrb= execute(sql.toString());
				if (dbrb.success)
				{
					return Arrays.stream(dbrb.results).mapToInt(result -> result.updateCountValue).sum();
				}
				else
				{
					throw dbrb.exception;
				}
			}
			// UPDATE SINGLE RECORD
			public boolean updateRecord(String schemaName, String tableName, String[] columnNames, Object[] values) throws SQLException
			{
				ColumnInfo[] columnsInfo= getColumnInfo(schemaName, tableName, columnNames);
				StringBuilder sql= new StringBuilder();

				StringBuilder setList= new StringBuilder();
				StringBuilder whereClause= new StringBuilder();
				boolean wcFirst= true;
				boolean slFirst= true;
				for (int j= 0; j < columnsInfo.length; j++)
				{
					if (columnsInfo[j].pk != null)
					{
						if (wcFirst)
						{
							wcFirst= false;
						}
						else
						{
							whereClause.append(" and ");
						}
						whereClause.append(fieldName(columnsInfo[j].label)).append("=").append(SQL.obj2sql(values[j]));
					}
					else if (!columnsInfo[j].computed)
					{
						if (slFirst)
						{
							slFirst= false;
						}
						else
						{
							setList.append(",");
						}
						setList.append(fieldName(columnsInfo[j].label)).append("=").append(SQL.obj2sql(values[j]));
					}
				}
				sql
					.append("update ").append(tableFullName(schemaName, tableName)).append(" set ")
					.append(setList.toString()).append(" where ").append(whereClause.toString())
					.append(";\n");

				DbResultsBundle dbrb= execute(sql.toString());
				return dbrb.success;
			}

			// DELETE MULTIPLE RECORDS IN-LINE
			public int deleteRecords(String schemaName, String tableName, String[] columnNames, Object[][] values) throws SQLException
			{
				ColumnInfo[] columnsInfo= getColumnInfo(schemaName, tableName, columnNames);
				StringBuilder sql= new StringBuilder();

				for (int i= 0; i < values.length; i++)
				{
					StringBuilder whereClause= new StringBuilder();
					boolean wcFirst= true;
					for (int j= 0; j < columnsInfo.length; j++)
					{
						// Only primary-key values are read, though the other selected columns
						// still take up index slots in each row.
						if (columnsInfo[j].pk != null)
						{
							if (wcFirst)
							{
								wcFirst= false;
							}
							else
							{
								whereClause.append(" and ");
							}
							whereClause.append(fieldName(columnsInfo[j].label)).append("=").append(SQL.obj2sql(values[i][j]));
						}
					}
					// One delete per row, joined by ";\n" and run together; the summed counts give
					// the number of rows removed.
					sql.append("delete from ").append(tableFullName(schemaName, tableName)).append(" where ").append(whereClause.toString()).append(";\n");
				}
				DbResultsBundle dbrb= execute(sql.toString());
				if (dbrb.success)
				{
					return Arrays.stream(dbrb.results).mapToInt(result -> result.updateCountValue).sum();
				}
				else
				{
					throw dbrb.exception;
				}
			}
			// DELETE SINGLE RECORD
			public boolean deleteRecord(String schemaName, String tableName, String[] columnNames, Object[] values) throws SQLException
			{
				ColumnInfo[] columnsInfo= getColumnInfo(schemaName, tableName, columnNames);
				StringBuilder sql= new StringBuilder();

				StringBuilder whereClause= new StringBuilder();
				boolean wcFirst= true;
				for (int j= 0; j < columnsInfo.length; j++)
				{
					if (columnsInfo[j].pk != null)
					{
						if (wcFirst)
						{
							wcFirst= false;
						}
						else
						{
							whereClause.append(" and ");
						}
						whereClause.append(fieldName(columnsInfo[j].label)).append("=").append(SQL.obj2sql(values[j]));
					}
				}
				sql.append("delete from ").append(tableFullName(schemaName, tableName)).append(" where ").append(whereClause.toString()).append(";\n");
				DbResultsBundle dbrb= execute(sql.toString());
				// As with the other single-record helpers, a failure gives false and no exception.
				return dbrb.success;
			}

			// TRUNCATE TABLE
			public boolean truncateTable(String schemaName, String tableName) throws SQLException
			{
				// A failure always carries an exception and is thrown here, so a normal return is
				// true.
				DbResultsBundle dbrb= execute("truncate table " + tableFullName(schemaName, tableName) + ";");
				if (dbrb.exception != null)
				{
					throw dbrb.exception;
				}
				
				return dbrb.success;
			}
		
		// CREATE TABLE
			public abstract boolean createTable(String schemaName, String tableName, ColumnInfo[] columns) throws SQLException;
		
		// DROP TABLE
			public boolean dropTable(String schemaName, String tableName) throws SQLException
			{
				// Same pattern as truncateTable: the table is addressed by its qualified name and
				// a failure is thrown.
				DbResultsBundle dbrb= execute("drop table " + tableFullName(schemaName, tableName) + ";");
				if (dbrb.exception != null)
				{
					throw dbrb.exception;
				}
				
				return dbrb.success;
			}

	// RETRIEVE COLUMN INFO FROM METADATA
			// GET COLUMN INFO FROM METADATA
			public ColumnInfo[] getColumnInfo(String schemaName, String tableName) throws SQLException
			{
				// A null column list returns every column of the table in metadata order.
				return getColumnInfo(schemaName, tableName, null);
			}

			// GET COLUMN INFO FROM METADATA
			public ColumnInfo[] getColumnInfo(String schemaName, String tableName, String[] columnNames) throws SQLException
			{
				ColumnInfo[] columns= null;
				// Gets its connection through getConnection, so in VOLATILE mode it opens its own
				// connection and releases it in finally. The two metadata result sets are closed
				// first by try-with-resources.
				Connection connection= getConnection();
				try (
					ResultSet colsRs= connection.getMetaData().getColumns(null, schemaName, tableName, null);
					ResultSet pkRs= connection.getMetaData().getPrimaryKeys(null, schemaName, tableName);
				)
				{
					// Both metadata result sets are copied into DbResult tables so rows can be
					// addressed by index and column name. The driver-specific SS_IS_COMPUTED
					// column marks computed columns, and a null there counts as not computed.
					DbResult colDbr= new DbResult(colsRs);
					DbResult pkDbr= new DbResult(pkRs);
					columns= new ColumnInfo[colDbr.rowsCount];
					// Each metadata row maps to a ColumnInfo. COLUMN_NAME, TYPE_NAME, COLUMN_SIZE
					// and DECIMAL_DIGITS go to the constructor, and ORDINAL_POSITION keeps the
					// 1-based JDBC position. IS_AUTOINCREMENT and IS_NULLABLE are true only for
					// the exact text YES, and anything else, null included, is false.
					for (int i= 0; i < colDbr.rowsCount; i++)
					{
						// label, type, size, precision
						columns[i]= new ColumnInfo(
							colDbr.getString(i, "COLUMN_NAME"),
							colDbr.getString(i, "TYPE_NAME"),
							colDbr.getInteger(i, "COLUMN_SIZE"),
							(colDbr.getShort(i, "DECIMAL_DIGITS") != null ? (int) colDbr.getShort(i, "DECIMAL_DIGITS") : null)
						)	
							.position(colDbr.getInteger(i, "ORDINAL_POSITION"))
							.identity(
								(colDbr.getString(i, "IS_AUTOINCREMENT") != null
								&& colDbr.getString(i, "IS_AUTOINCREMENT").equals("YES"))
							)
							.nullable(
								colDbr.getString(i, "IS_NULLABLE") != null
								&& colDbr.getString(i, "IS_NULLABLE").equals("YES")
							)
							.computed(
								colDbr.getShort(i, "SS_IS_COMPUTED") != null
								&& colDbr.getShort(i, "SS_IS_COMPUTED") == 1
							)
							.defValue(colDbr.getString(i, "COLUMN_DEF"))
						;
						
						// GET PRIMARY KEY IF EXISTS
						for (int j= 0; j < pkDbr.rowsCount; j++)
						{
							// A column that matches a primary-key row gets that row's KEY_SEQ, its
							// 1-based place in the key. primaryKey and the update and delete
							// helpers test pk for null.
							if (columns[i].label.equals(pkDbr.getString(j, "COLUMN_NAME")))
							{
								columns[i].pk(pkDbr.getShort(j, "KEY_SEQ"));
							}
						}
					}
					// With a name list, the output follows the list's order. Names absent from the
					// table are dropped and a repeated name appears repeatedly, so the result
					// length can differ from columnNames.length.
					if (columnNames != null)
					{
						ArrayList<ColumnInfo> columnsList= new ArrayList<>();
						for (String columnName : columnNames)
						{
							for (ColumnInfo columnInfo : columns)
							{
								if (columnInfo.label.equals(columnName))
								{
									columnsList.add(columnInfo);
								}
							}
						}
						columns= columnsList.toArray(new ColumnInfo[0]);
					}
				}
				finally
				{
					// Passing no statement means only the connection is handled, and it is closed
					// only in VOLATILE mode.
					release(null, connection);
				}

				return columns;
			}

		// GET COLUMN INFO FROM METADATA (FOR CURRENT QUERY/RESULTSET)
			public static ColumnInfo[] getColumnInfo(ResultSet resultSet) throws SQLException
			{
				// RETURN VALUE
				ColumnInfo[] columnInfos= null;

				// GET INFO FROM RESULT SET METADATA
				ResultSetMetaData metaData= resultSet.getMetaData();
				// Uses the result set's own metadata, so it works for any query and not only a
				// table. position here is 0-based, unlike the 1-based ORDINAL_POSITION from the
				// table overload.
				columnInfos= new ColumnInfo[metaData.getColumnCount()];
				for (int i= 0; i < columnInfos.length; i++)
				{
					columnInfos[i]= new ColumnInfo();
					columnInfos[i].label= metaData.getColumnLabel(i + 1);
					// "int identity" becomes INT_IDENTITY, which sets identity and leaves INT for
					// the enum lookup. A type name with no ColumnType constant makes Enum.valueOf
					// throw IllegalArgumentException.
					String typeTag= metaData.getColumnTypeName(i + 1).toUpperCase().replace(" ", "_");
					if (typeTag.contains("_IDENTITY"))
					{
						columnInfos[i].identity= true;
						typeTag= typeTag.replace("_IDENTITY", "");
					}
					columnInfos[i].type= Enum.valueOf(DbResult.ColumnType.class, typeTag);
					columnInfos[i].position= i;
					columnInfos[i].name= metaData.getColumnName(i + 1);
					columnInfos[i].size= metaData.getPrecision(i + 1);
					columnInfos[i].precision= metaData.getScale(i + 1);
					columnInfos[i].pk= null;
					// isAutoIncrement decides identity only when the type name carried no identity
					// marker.
					columnInfos[i].identity= (columnInfos[i].identity == null ? metaData.isAutoIncrement(i + 1) : columnInfos[i].identity);
					columnInfos[i].computed= null;
					// Nullability is true or false when the driver knows it and null when it
					// reports columnNullableUnknown. pk, computed and defValue are not available
					// from this metadata and are set to null.
					columnInfos[i].nullable= (metaData.isNullable(i + 1) != ResultSetMetaData.columnNullableUnknown ? (metaData.isNullable(i + 1) == ResultSetMetaData.columnNullable) : null);
					columnInfos[i].defValue= null;
					columnInfos[i].table= metaData.getTableName(i + 1);
				}

				return columnInfos;
			}
	
	public interface StoredProcParamsList
	{
		public String toParams();
	}

	public static class Exec
	{
		StringBuilder sql= new StringBuilder();
		boolean first= true;

		public Exec(String spName) { this.sql.append("exec ").append(spName).append(" "); }
		public Exec par(String parName, String parValue) { if (first) first= false; else this.sql.append(", "); this.sql.append("@").append(parName).append(" = ").append(SQL.obj2sql(parValue)); return this; }
		/**
		 * Numbers are turned into their decimal text first and rendered by SQL.obj2sql as a
		 * String; a null Number becomes the text null.
		 */
		public Exec par(String parName, Number parValue) { return par(parName, "" + parValue); }
		/**
		 * A null list adds nothing and leaves the separator state unchanged.
		 */
		public Exec par(StoredProcParamsList paramsList) { if (paramsList != null) { if (first) first= false; else this.sql.append(", "); this.sql.append(paramsList.toParams()); } return this; }
		public String toSql() { return this.sql.toString() + ";"; }
	}

	public String toString()
	{
		switch (connectionSource)
		{
			case DIRECT: return name + "@" + address + ":" + port + "[" + username + "/*****]";
			case POOLED: return dataSourceName;
		}

		return null;
	}
}
