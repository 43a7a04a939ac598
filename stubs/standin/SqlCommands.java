/*
 * STAND-IN (see StandInServer): the SQL commands of the stand-in server, run on the session's own
 * connection to the in-memory H2 database. The reply layouts below are the ones the driver's
 * StatementImpl, ResultSetImpl, PreparedStatementImpl and CallableStatementImpl read.
 *
 * Requests (header args, then rows; "fields" are the values before the first row):
 *   exec        args autocommit=B maxrows=N; field: the SQL
 *   exec2       args autocommit=B FETCHROWS FETCHBYTES [true: no metadata] maxrows=N; field: the SQL
 *   prepare     args autocommit=B; rows [SQL], [the parameters' java.sql.Types, unused here]
 *   execplan    with supportPrepareOptimization: args autocommit=B maxrows=N; rows [PLAN], [parameter values]
 *               without: args SQL-WORDS... autocommit=B maxrows=N (the SQL as header args, rejoined with
 *               single spaces); row [parameter values]
 *   execplan2   args autocommit=B FETCHROWS FETCHBYTES [true] maxrows=N; rows [PLAN], [parameter values]
 *   call        args autocommit=B; rows [SQL], [a value per parameter, null for OUT ones],
 *               [a java.sql.Types per parameter for the OUT ones, null for IN ones]
 *   PLAN is the request id of a prepare (the H2 statement kept under it) or the SQL text.
 *
 * Replies:
 *   exec, exec2, execplan, execplan2, call:
 *     args updatecount=N when the statement made no result set (N = -1 when there is no count); else a
 *     result set, kept as a cursor under the request id of that request: exec2/execplan2 send a first
 *     row of its metadata (unless asked not to) then its first page of rows, with arg eof=true when that
 *     page is the last (the decoder joins fields sent before rows to the first row: a reply carries
 *     fields or rows); exec, execplan and call send nothing more. A call with OUT parameters sends
 *     their values as fields, in parameter order, and updatecount=-1: they are the first row of what the
 *     procedure (a Java static method bound with CREATE ALIAS) returns, its columns or, for one ARRAY
 *     value, its elements; OUT-only parameters are passed to the method as NULL.
 *   metadata    7 values per column: name, label, type (java.sql.Types), type name, precision, scale,
 *               nullable (ResultSetMetaData.columnNo...)
 *   getrows     args CURSOR MAXROWS MAXBYTES -> the next rows: at most MAXROWS, and no more once the values
 *               passed MAXBYTES (at least one row); eof=true when the cursor is done (it is then closed)
 *   getmetadata args CURSOR -> the metadata as fields (kept after the cursor ends, until the session ends)
 *   prepare     -> nothing; the H2 statement stays under the request id until the session ends
 *   getparametermetadata args autocommit=B; row [PLAN] -> 6 fields per parameter: type, type name,
 *               precision, scale, nullable, mode (ParameterMetaData)
 *   commit, rollback -> nothing; end the H2 transaction
 *   setcred     rows [dataSource, D], [user, U], [password, P] -> nothing; kept per session and logged
 *   clrcreds    -> nothing; clears them, logged
 *   cancel      args ID -> nothing; cancels the running H2 statement of request ID and closes its cursor
 *   cancelnoclose args ID -> nothing; cancels the running H2 statement of request ID
 * A failed statement answers error with H2's message.
 */
package standin;

import cs.jdbc.driver.protocol.BlobImpl;
import cs.jdbc.driver.protocol.ClobImpl;

import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class SqlCommands {

    /** an open result set, or only its metadata once it is done */
    private static class Cursor {
        Statement statement;
        boolean closeStatement;
        ResultSet rows;
        Object[] meta;
    }

    private final ServerSession session;
    private final Map<String, Cursor> cursors = new ConcurrentHashMap<String, Cursor>();
    private final Map<String, PreparedStatement> prepared = new ConcurrentHashMap<String, PreparedStatement>();
    private final Map<String, Statement> running = new ConcurrentHashMap<String, Statement>();
    private final Map<String, String[]> credentials = new ConcurrentHashMap<String, String[]>();

    SqlCommands(ServerSession session) {
        this.session = session;
    }

    boolean handle(String command, String requestId, String[] args, Object[] fields, Object[][] rows) throws Exception {
        Connection db = session.getDatabase();
        String autoCommit = arg(args, "autocommit");
        if (autoCommit != null && db.getAutoCommit() != Boolean.parseBoolean(autoCommit))
            db.setAutoCommit(Boolean.parseBoolean(autoCommit));
        int maxRows = arg(args, "maxrows") == null ? 0 : Integer.parseInt(arg(args, "maxrows"));
        List<Object[]> none = null;
        switch (command) {
            case "exec":
                execute(requestId, db.createStatement(), true, (String) fields[0], null, maxRows, null);
                return true;
            case "exec2":
                execute(requestId, db.createStatement(), true, (String) fields[0], null, maxRows, args);
                return true;
            case "execplan": {
                int at = Arrays.asList(args).indexOf("autocommit=" + autoCommit);
                if (at > 0) // the SQL came as header args
                    execute(requestId, null, false, String.join(" ", Arrays.copyOf(args, at)), row(rows, 0), maxRows, null);
                else
                    execute(requestId, null, false, (String) rows[0][0], row(rows, 1), maxRows, null);
                return true;
            }
            case "execplan2":
                execute(requestId, null, false, (String) rows[0][0], row(rows, 1), maxRows, args);
                return true;
            case "call":
                call(db, requestId, (String) rows[0][0], row(rows, 1), row(rows, 2));
                return true;
            case "prepare": {
                PreparedStatement ps = db.prepareStatement((String) rows[0][0]);
                prepared.put(requestId, ps);
                reply(requestId, null, null, none);
                return true;
            }
            case "getparametermetadata": {
                PreparedStatement ps = plan((String) rows[0][0]);
                ParameterMetaData pm = ps.getParameterMetaData();
                List<Object> meta = new ArrayList<Object>();
                for (int i = 1; i <= pm.getParameterCount(); i++)
                    meta.addAll(Arrays.asList(pm.getParameterType(i), pm.getParameterTypeName(i), pm.getPrecision(i),
                        pm.getScale(i), pm.isNullable(i), pm.getParameterMode(i)));
                if (!prepared.containsValue(ps))
                    ps.close();
                reply(requestId, null, meta.toArray(), none);
                return true;
            }
            case "getmetadata":
                reply(requestId, null, cursor(args[0]).meta, none);
                return true;
            case "getrows":
                getrows(requestId, args[0], Integer.parseInt(args[1]), Integer.parseInt(args[2]));
                return true;
            case "commit":
                db.commit();
                reply(requestId, null, null, none);
                return true;
            case "rollback":
                db.rollback();
                reply(requestId, null, null, none);
                return true;
            case "setcred": {
                String[] cred = new String[3];
                for (Object[] row : rows)
                    cred[Arrays.asList("dataSource", "user", "password").indexOf(row[0])] = (String) row[1];
                credentials.put(cred[0], cred);
                session.log("stored the credentials of " + cred[1] + " for data source " + cred[0]);
                reply(requestId, null, null, none);
                return true;
            }
            case "clrcreds":
                session.log("cleared the credentials for data sources " + credentials.keySet());
                credentials.clear();
                reply(requestId, null, null, none);
                return true;
            case "cancel":
            case "cancelnoclose": {
                Statement statement = running.get(args[0]);
                if (statement != null)
                    statement.cancel();
                if (command.equals("cancel"))
                    closeCursor(args[0], cursors.remove(args[0]));
                reply(requestId, null, null, none);
                return true;
            }
            default:
                return false;
        }
    }

    void close() {
        for (Statement statement : running.values()) {
            try { statement.cancel(); } catch (SQLException ignore) { }
        }
        for (Map.Entry<String, Cursor> cursor : cursors.entrySet())
            closeCursor(cursor.getKey(), cursor.getValue());
        for (PreparedStatement ps : prepared.values()) {
            try { ps.close(); } catch (SQLException ignore) { }
        }
    }

    private void reply(String requestId, String[] args, Object[] fields, List<Object[]> rows) throws Exception {
        session.reply(requestId, args, fields, rows);
    }

    private static String arg(String[] args, String key) {
        for (String arg : args)
            if (arg.startsWith(key + "=")) return arg.substring(key.length() + 1);
        return null;
    }

    private static Object[] row(Object[][] rows, int i) {
        return rows != null && rows.length > i ? rows[i] : new Object[0];
    }

    private PreparedStatement plan(String plan) throws SQLException {
        PreparedStatement ps = prepared.get(plan);
        return ps != null ? ps : session.getDatabase().prepareStatement(plan);
    }

    private Cursor cursor(String id) throws SQLException {
        Cursor cursor = cursors.get(id);
        if (cursor == null)
            throw new SQLException("No result set for request " + id + ".");
        return cursor;
    }

    /** Runs a statement (a PreparedStatement when values is not null) and replies as in the header. */
    private void execute(String requestId, Statement statement, boolean closeStatement, String sql, Object[] values,
            int maxRows, String[] fastArgs) throws Exception {
        if (statement == null) {
            statement = plan(sql);
            closeStatement = !prepared.containsValue(statement);
            for (int i = 0; i < values.length; i++)
                ((PreparedStatement) statement).setObject(i + 1, values[i]);
        }
        statement.setMaxRows(maxRows);
        running.put(requestId, statement);
        boolean isQuery;
        try {
            isQuery = values != null ? ((PreparedStatement) statement).execute() : statement.execute(sql);
        }
        finally {
            running.remove(requestId);
        }
        if (!isQuery) {
            int count = statement.getUpdateCount();
            if (closeStatement)
                statement.close();
            reply(requestId, new String[] { "updatecount=" + count }, null, null);
            return;
        }
        Cursor cursor = open(requestId, statement, closeStatement, statement.getResultSet());
        if (fastArgs == null) {
            reply(requestId, null, null, null);
            return;
        }
        List<Object[]> page = new ArrayList<Object[]>();
        if (!"true".equals(fastArgs[3]))
            page.add(cursor.meta);
        boolean eof = fetch(requestId, cursor, Integer.parseInt(fastArgs[1]), Integer.parseInt(fastArgs[2]), page);
        reply(requestId, eof ? new String[] { "eof=true" } : null, null, page);
    }

    private Cursor open(String requestId, Statement statement, boolean closeStatement, ResultSet rs) throws SQLException {
        Cursor cursor = new Cursor();
        cursor.statement = statement;
        cursor.closeStatement = closeStatement;
        cursor.rows = rs;
        ResultSetMetaData md = rs.getMetaData();
        List<Object> meta = new ArrayList<Object>();
        for (int i = 1; i <= md.getColumnCount(); i++)
            meta.addAll(Arrays.asList(md.getColumnName(i), md.getColumnLabel(i), md.getColumnType(i),
                md.getColumnTypeName(i), md.getPrecision(i), md.getScale(i), md.isNullable(i)));
        cursor.meta = meta.toArray();
        cursors.put(requestId, cursor);
        return cursor;
    }

    private void getrows(String requestId, String cursorId, int maxRows, int maxBytes) throws Exception {
        Cursor cursor = cursor(cursorId);
        List<Object[]> page = new ArrayList<Object[]>();
        boolean eof = true;
        if (cursor.rows != null) {
            session.openRequests.add(cursorId); // the cursor is open while its rows are read
            running.put(requestId, cursor.statement);
            try {
                eof = fetch(cursorId, cursor, maxRows, maxBytes, page);
            }
            finally {
                running.remove(requestId);
            }
        }
        reply(requestId, eof ? new String[] { "eof=true" } : null, null, page);
    }

    /** Reads a page of rows; true, and the cursor closed, when there are no more. */
    private boolean fetch(String cursorId, Cursor cursor, int maxRows, int maxBytes, List<Object[]> page) throws SQLException {
        int columns = cursor.meta.length / 7;
        long bytes = 0;
        for (int n = 0; n < Math.max(1, maxRows) && (n == 0 || bytes < maxBytes); n++) {
            if (!cursor.rows.next()) {
                closeCursor(cursorId, cursor);
                return true;
            }
            Object[] row = new Object[columns];
            for (int i = 0; i < columns; i++) {
                Object v = cursor.rows.getObject(i + 1);
                if (v instanceof Blob)
                    v = new BlobImpl(((Blob) v).getBytes(1, (int) ((Blob) v).length()));
                else if (v instanceof Clob)
                    v = new ClobImpl(((Clob) v).getSubString(1, (int) ((Clob) v).length()));
                row[i] = v;
                bytes += v instanceof byte[] ? ((byte[]) v).length : v instanceof String ? ((String) v).length() : 8;
            }
            page.add(row);
        }
        return false;
    }

    private void closeCursor(String cursorId, Cursor cursor) {
        session.openRequests.remove(cursorId);
        if (cursor == null || cursor.rows == null)
            return;
        try {
            cursor.rows.close();
            if (cursor.closeStatement)
                cursor.statement.close();
        }
        catch (SQLException ignore) { }
        cursor.rows = null;
        cursor.statement = null;
    }

    /** A procedure call: the OUT values, or the procedure's result set as a cursor. */
    private void call(Connection db, String requestId, String sql, Object[] in, Object[] outTypes) throws Exception {
        PreparedStatement ps = db.prepareStatement(sql);
        for (int i = 0; i < in.length; i++)
            ps.setObject(i + 1, in[i]);
        boolean hasOut = false;
        for (Object type : outTypes)
            hasOut |= type != null;
        if (!hasOut) {
            execute(requestId, ps, true, sql, new Object[0], 0, null);
            return;
        }
        running.put(requestId, ps);
        List<Object> out = new ArrayList<Object>();
        try (ResultSet rs = ps.executeQuery()) {
            if (rs.next()) {
                Object first = rs.getObject(1);
                if (rs.getMetaData().getColumnCount() == 1 && first instanceof Array)
                    out.addAll(Arrays.asList((Object[]) ((Array) first).getArray()));
                else
                    for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) out.add(rs.getObject(i));
            }
        }
        finally {
            running.remove(requestId);
            ps.close();
        }
        reply(requestId, new String[] { "updatecount=-1" }, out.toArray(), null);
    }
}
