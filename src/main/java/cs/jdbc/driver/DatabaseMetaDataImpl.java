/*
 * Answers JDBC's questions about the server and the driver for one connection. Live settings are
 * read from the connection and its options on each call: URL, user, read-only flag, holdability,
 * isolation and case sensitivity. Server product version and keywords come from its channel,
 * driver numbers come from a fresh CompositeDriver, and the rest are fixed answers. Each catalog
 * listing goes through unsupported(), which hands the signature to the connection and returns null
 * if that call comes back. The major and minor database versions are parsed out of the product
 * version text.
 */
package cs.jdbc.driver;

import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;

// What the connection and its channel know of the server and the driver. Made before the channel
// opens; the server's answers (product version, keywords) are read from the channel when asked.
// The protocol has no catalog commands: the listings follow CompositeConnection's unsupported mode.
public class DatabaseMetaDataImpl implements java.sql.DatabaseMetaData {

    /**
     * The connection this metadata describes; getConnection returns it, and every live answer goes
     * through it.
     */
    private final CompositeConnection conn;

    /**
     * Stores the reference only; nothing is read from conn until a method is called.
     */
    DatabaseMetaDataImpl(CompositeConnection conn) {
        this.conn = conn;
    }

    /**
     * Shared by every catalog listing, with the connection's unsupported() deciding the outcome.
     * If that call returns, the listing's result is null, so callers must allow for a null
     * ResultSet.
     */
    private ResultSet unsupported(String methodSig) throws SQLException {
        conn.unsupported(methodSig);
        return null;
    }

    // The number at index i of the server's product version ("8.0.0 ..." gives 8, 0).
    private int serverVersion(int i) throws SQLException {
        // Splits on each run of non-digits, so "10.2.1 build" gives ["10", "2", "1"]. A null
        // version becomes the text "null", which has no digits, so both numbers come out 0.
        String[] parts = String.valueOf(getDatabaseProductVersion()).split("[^0-9]+");
        // An index past the end, or the empty piece that split leaves when the text starts with a
        // non-digit, gives 0 instead of a parse error.
        return i < parts.length && !parts[i].equals("") ? Integer.parseInt(parts[i]) : 0;
    }

    // The connection, its server and the driver
    @Override
    public java.sql.Connection getConnection() throws SQLException { return conn; }
    @Override
    public String getURL() throws SQLException { return conn.getOptions().getURL(); }
    @Override
    public String getUserName() throws SQLException { return conn.getOptions().getUser(); }
    @Override
    public boolean isReadOnly() throws SQLException { return conn.isReadOnly(); }
    @Override
    public String getDatabaseProductName() throws SQLException { return "telrator"; }
    /**
     * Asked of the channel on every call, so each call to the two database version methods below
     * also reaches the channel.
     */
    @Override
    public String getDatabaseProductVersion() throws SQLException { return conn.getChannel().getServerProductVersion(); }
    /**
     * Piece 0 of the version text: for "11.3-r2" this is 11, and the minor version is 3.
     */
    @Override
    public int getDatabaseMajorVersion() throws SQLException { return serverVersion(0); }
    @Override
    public int getDatabaseMinorVersion() throws SQLException { return serverVersion(1); }
    /**
     * Also fetched from the channel on every call.
     */
    @Override
    public String getSQLKeywords() throws SQLException { return conn.getChannel().getSQLKeywords(); }
    @Override
    public String getDriverName() throws SQLException { return "telrator JDBC driver"; }
    /**
     * Joins the two driver numbers with a dot, so major 3 and minor 1 give "3.1".
     */
    @Override
    public String getDriverVersion() throws SQLException { return getDriverMajorVersion() + "." + getDriverMinorVersion(); }
    /**
     * Each call builds a new CompositeDriver just to read its version number, and the minor
     * version below works the same way.
     */
    @Override
    public int getDriverMajorVersion() { return new CompositeDriver().getMajorVersion(); }
    @Override
    public int getDriverMinorVersion() { return new CompositeDriver().getMinorVersion(); }
    /**
     * Fixed at JDBC 4.0, independent of the driver's own version.
     */
    @Override
    public int getJDBCMajorVersion() throws SQLException { return 4; }
    @Override
    public int getJDBCMinorVersion() throws SQLException { return 0; }
    /**
     * sqlStateSQL is the DatabaseMetaData constant saying that SQLSTATE codes follow the SQL
     * standard's format.
     */
    @Override
    public int getSQLStateType() throws SQLException { return sqlStateSQL; }
    @Override
    public boolean usesLocalFiles() throws SQLException { return false; }
    @Override
    public boolean usesLocalFilePerTable() throws SQLException { return false; }
    /**
     * 0 stands for no known limit, as with the limits further down.
     */
    @Override
    public int getMaxConnections() throws SQLException { return 0; }
    @Override
    public boolean allProceduresAreCallable() throws SQLException { return false; }
    @Override
    public boolean allTablesAreSelectable() throws SQLException { return false; }

    // Result sets: forward only, read only, closed at commit
    @Override
    public boolean supportsResultSetType(int type) throws SQLException { return type == ResultSet.TYPE_FORWARD_ONLY; }
    /**
     * Only the pair forward-only plus read-only is accepted; any other type or concurrency gives
     * false.
     */
    @Override
    public boolean supportsResultSetConcurrency(int type, int concurrency) throws SQLException {
        return type == ResultSet.TYPE_FORWARD_ONLY && concurrency == ResultSet.CONCUR_READ_ONLY; }
    @Override
    public boolean supportsResultSetHoldability(int holdability) throws SQLException {
        return holdability == ResultSet.CLOSE_CURSORS_AT_COMMIT; }
    /**
     * Reports the connection's current setting, which need not equal the single holdability
     * accepted above.
     */
    @Override
    public int getResultSetHoldability() throws SQLException { return conn.getHoldability(); }
    @Override
    public boolean ownUpdatesAreVisible(int type) throws SQLException { return false; }
    @Override
    public boolean ownDeletesAreVisible(int type) throws SQLException { return false; }
    @Override
    public boolean ownInsertsAreVisible(int type) throws SQLException { return false; }
    @Override
    public boolean othersUpdatesAreVisible(int type) throws SQLException { return false; }
    @Override
    public boolean othersDeletesAreVisible(int type) throws SQLException { return false; }
    @Override
    public boolean othersInsertsAreVisible(int type) throws SQLException { return false; }
    @Override
    public boolean updatesAreDetected(int type) throws SQLException { return false; }
    @Override
    public boolean deletesAreDetected(int type) throws SQLException { return false; }
    @Override
    public boolean insertsAreDetected(int type) throws SQLException { return false; }
    @Override
    public boolean supportsPositionedDelete() throws SQLException { return false; }
    @Override
    public boolean supportsPositionedUpdate() throws SQLException { return false; }
    @Override
    public boolean supportsSelectForUpdate() throws SQLException { return false; }
    /**
     * One result per execution: neither several results nor several open at once are reported.
     */
    @Override
    public boolean supportsMultipleResultSets() throws SQLException { return false; }
    @Override
    public boolean supportsMultipleOpenResults() throws SQLException { return false; }
    /**
     * No generated keys are offered, and generatedKeyAlwaysReturned answers false to match.
     */
    @Override
    public boolean supportsGetGeneratedKeys() throws SQLException { return false; }
    @Override
    public boolean generatedKeyAlwaysReturned() throws SQLException { return false; }
    @Override
    public boolean supportsBatchUpdates() throws SQLException { return false; }
    @Override
    public boolean supportsStatementPooling() throws SQLException { return false; }
    @Override
    public boolean supportsNamedParameters() throws SQLException { return false; }
    @Override
    public boolean locatorsUpdateCopy() throws SQLException { return false; }
    /**
     * ROWID_UNSUPPORTED means RowId values are not offered.
     */
    @Override
    public RowIdLifetime getRowIdLifetime() throws SQLException { return RowIdLifetime.ROWID_UNSUPPORTED; }

    // Transactions: READ_UNCOMMITTED, no savepoints
    @Override
    public boolean supportsTransactions() throws SQLException { return true; }
    /**
     * Reports the connection's current isolation rather than a fixed level, so it follows any
     * change made on the connection.
     */
    @Override
    public int getDefaultTransactionIsolation() throws SQLException { return conn.getTransactionIsolation(); }
    @Override
    public boolean supportsTransactionIsolationLevel(int level) throws SQLException {
        // READ_UNCOMMITTED is the only level reported as supported; every other constant gives
        // false.
        return level == java.sql.Connection.TRANSACTION_READ_UNCOMMITTED; }
    /**
     * Separate connections may each hold an open transaction at the same time.
     */
    @Override
    public boolean supportsMultipleTransactions() throws SQLException { return true; }
    @Override
    public boolean supportsSavepoints() throws SQLException { return false; }
    @Override
    public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException { return false; }
    /**
     * Transactions are reported as covering data manipulation only, in line with the false answer
     * just above.
     */
    @Override
    public boolean supportsDataManipulationTransactionsOnly() throws SQLException { return true; }
    @Override
    public boolean dataDefinitionCausesTransactionCommit() throws SQLException { return false; }
    @Override
    public boolean dataDefinitionIgnoredInTransactions() throws SQLException { return false; }
    /**
     * Cursors close at commit, matching CLOSE_CURSORS_AT_COMMIT, and likewise at rollback.
     */
    @Override
    public boolean supportsOpenCursorsAcrossCommit() throws SQLException { return false; }
    @Override
    public boolean supportsOpenCursorsAcrossRollback() throws SQLException { return false; }
    /**
     * Statements stay open across commit and rollback even though their cursors do not.
     */
    @Override
    public boolean supportsOpenStatementsAcrossCommit() throws SQLException { return true; }
    @Override
    public boolean supportsOpenStatementsAcrossRollback() throws SQLException { return true; }
    @Override
    public boolean autoCommitFailureClosesAllResultSets() throws SQLException { return false; }

    // Names and SQL
    @Override
    public boolean supportsMixedCaseIdentifiers() throws SQLException { return "true".equalsIgnoreCase(conn.getOptions().getCaseSensitive()); }
    @Override
    public boolean storesUpperCaseIdentifiers() throws SQLException { return false; }
    @Override
    public boolean storesLowerCaseIdentifiers() throws SQLException { return false; }
    /**
     * Mixed case is stored as written whichever way the option is set; only the supports answers
     * follow the option.
     */
    @Override
    public boolean storesMixedCaseIdentifiers() throws SQLException { return true; }
    /**
     * Quoted identifiers follow the same option as unquoted ones.
     */
    @Override
    public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException { return supportsMixedCaseIdentifiers(); }
    @Override
    public boolean storesUpperCaseQuotedIdentifiers() throws SQLException { return false; }
    @Override
    public boolean storesLowerCaseQuotedIdentifiers() throws SQLException { return false; }
    @Override
    public boolean storesMixedCaseQuotedIdentifiers() throws SQLException { return true; }
    /**
     * A double quote delimits identifiers, as in "Order Items".
     */
    @Override
    public String getIdentifierQuoteString() throws SQLException { return "\""; }
    /**
     * The Java literal is a single backslash, the escape for _ and % in pattern arguments.
     */
    @Override
    public String getSearchStringEscape() throws SQLException { return "\\"; }
    @Override
    public String getExtraNameCharacters() throws SQLException { return ""; }
    /**
     * An empty string means no function names are listed; the string, system and time-date lists
     * below work the same way.
     */
    @Override
    public String getNumericFunctions() throws SQLException { return ""; }
    @Override
    public String getStringFunctions() throws SQLException { return ""; }
    @Override
    public String getSystemFunctions() throws SQLException { return ""; }
    @Override
    public String getTimeDateFunctions() throws SQLException { return ""; }
    @Override
    public String getSchemaTerm() throws SQLException { return "schema"; }
    @Override
    public String getProcedureTerm() throws SQLException { return "procedure"; }
    @Override
    public String getCatalogTerm() throws SQLException { return "catalog"; }
    /**
     * Names read catalog first, joined by dots, as in catalog.schema.table.
     */
    @Override
    public boolean isCatalogAtStart() throws SQLException { return true; }
    @Override
    public String getCatalogSeparator() throws SQLException { return "."; }
    @Override
    public boolean supportsSchemasInDataManipulation() throws SQLException { return true; }
    @Override
    public boolean supportsSchemasInProcedureCalls() throws SQLException { return true; }
    @Override
    public boolean supportsSchemasInTableDefinitions() throws SQLException { return false; }
    @Override
    public boolean supportsSchemasInIndexDefinitions() throws SQLException { return false; }
    @Override
    public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException { return false; }
    @Override
    public boolean supportsCatalogsInDataManipulation() throws SQLException { return true; }
    @Override
    public boolean supportsCatalogsInProcedureCalls() throws SQLException { return true; }
    @Override
    public boolean supportsCatalogsInTableDefinitions() throws SQLException { return false; }
    @Override
    public boolean supportsCatalogsInIndexDefinitions() throws SQLException { return false; }
    @Override
    public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException { return false; }
    @Override
    public boolean nullsAreSortedHigh() throws SQLException { return false; }
    /**
     * Only the low flag is true: nulls sort as if smaller than any other value.
     */
    @Override
    public boolean nullsAreSortedLow() throws SQLException { return true; }
    @Override
    public boolean nullsAreSortedAtStart() throws SQLException { return false; }
    @Override
    public boolean nullsAreSortedAtEnd() throws SQLException { return false; }
    /**
     * An expression that combines NULL with a non-NULL value yields NULL.
     */
    @Override
    public boolean nullPlusNonNullIsNull() throws SQLException { return true; }
    @Override
    public boolean supportsAlterTableWithAddColumn() throws SQLException { return false; }
    @Override
    public boolean supportsAlterTableWithDropColumn() throws SQLException { return false; }
    @Override
    public boolean supportsColumnAliasing() throws SQLException { return true; }
    @Override
    public boolean supportsConvert() throws SQLException { return false; }
    /**
     * False for every type pair, matching supportsConvert().
     */
    @Override
    public boolean supportsConvert(int fromType, int toType) throws SQLException { return false; }
    @Override
    public boolean supportsTableCorrelationNames() throws SQLException { return true; }
    @Override
    public boolean supportsDifferentTableCorrelationNames() throws SQLException { return false; }
    @Override
    public boolean supportsExpressionsInOrderBy() throws SQLException { return true; }
    @Override
    public boolean supportsOrderByUnrelated() throws SQLException { return true; }
    @Override
    public boolean supportsGroupBy() throws SQLException { return true; }
    @Override
    public boolean supportsGroupByUnrelated() throws SQLException { return true; }
    @Override
    public boolean supportsGroupByBeyondSelect() throws SQLException { return true; }
    @Override
    public boolean supportsLikeEscapeClause() throws SQLException { return true; }
    @Override
    public boolean supportsNonNullableColumns() throws SQLException { return true; }
    @Override
    public boolean supportsMinimumSQLGrammar() throws SQLException { return true; }
    @Override
    public boolean supportsCoreSQLGrammar() throws SQLException { return true; }
    @Override
    public boolean supportsExtendedSQLGrammar() throws SQLException { return false; }
    @Override
    public boolean supportsANSI92EntryLevelSQL() throws SQLException { return true; }
    @Override
    public boolean supportsANSI92IntermediateSQL() throws SQLException { return false; }
    @Override
    public boolean supportsANSI92FullSQL() throws SQLException { return false; }
    @Override
    public boolean supportsIntegrityEnhancementFacility() throws SQLException { return false; }
    @Override
    public boolean supportsOuterJoins() throws SQLException { return true; }
    /**
     * Full outer joins are reported, and with them the limited form.
     */
    @Override
    public boolean supportsFullOuterJoins() throws SQLException { return true; }
    @Override
    public boolean supportsLimitedOuterJoins() throws SQLException { return true; }
    @Override
    public boolean supportsStoredProcedures() throws SQLException { return true; }
    /**
     * Call syntax is not reported for stored functions, though stored procedures are supported.
     */
    @Override
    public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException { return false; }
    @Override
    public boolean supportsSubqueriesInComparisons() throws SQLException { return true; }
    @Override
    public boolean supportsSubqueriesInExists() throws SQLException { return true; }
    @Override
    public boolean supportsSubqueriesInIns() throws SQLException { return true; }
    @Override
    public boolean supportsSubqueriesInQuantifieds() throws SQLException { return true; }
    @Override
    public boolean supportsCorrelatedSubqueries() throws SQLException { return true; }
    @Override
    public boolean supportsUnion() throws SQLException { return true; }
    @Override
    public boolean supportsUnionAll() throws SQLException { return true; }

    // Limits: 0 is no known limit
    @Override
    public int getMaxBinaryLiteralLength() throws SQLException { return 0; }
    @Override
    public int getMaxCharLiteralLength() throws SQLException { return 0; }
    @Override
    public int getMaxColumnNameLength() throws SQLException { return 0; }
    @Override
    public int getMaxColumnsInGroupBy() throws SQLException { return 0; }
    @Override
    public int getMaxColumnsInIndex() throws SQLException { return 0; }
    @Override
    public int getMaxColumnsInOrderBy() throws SQLException { return 0; }
    @Override
    public int getMaxColumnsInSelect() throws SQLException { return 0; }
    @Override
    public int getMaxColumnsInTable() throws SQLException { return 0; }
    @Override
    public int getMaxCursorNameLength() throws SQLException { return 0; }
    @Override
    public int getMaxIndexLength() throws SQLException { return 0; }
    @Override
    public int getMaxSchemaNameLength() throws SQLException { return 0; }
    @Override
    public int getMaxProcedureNameLength() throws SQLException { return 0; }
    @Override
    public int getMaxCatalogNameLength() throws SQLException { return 0; }
    @Override
    public int getMaxRowSize() throws SQLException { return 0; }
    /**
     * No row size limit is given, so whether one would count BLOBs is answered false.
     */
    @Override
    public boolean doesMaxRowSizeIncludeBlobs() throws SQLException { return false; }
    @Override
    public int getMaxStatementLength() throws SQLException { return 0; }
    @Override
    public int getMaxStatements() throws SQLException { return 0; }
    @Override
    public int getMaxTableNameLength() throws SQLException { return 0; }
    @Override
    public int getMaxTablesInSelect() throws SQLException { return 0; }
    @Override
    public int getMaxUserNameLength() throws SQLException { return 0; }

    // Catalog listings: the protocol has no command for them
    @Override
    public ResultSet getProcedures(String catalog, String schemaPattern, String procedureNamePattern) throws SQLException {
        // Each listing passes its own signature text, so the connection's message names the exact
        // overload.
        return unsupported("ResultSet getProcedures(String, String, String)"); }
    @Override
    public ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern, String columnNamePattern) throws SQLException {
        return unsupported("ResultSet getProcedureColumns(String, String, String, String)"); }
    @Override
    public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types) throws SQLException {
        return unsupported("ResultSet getTables(String, String, String, String[])"); }
    @Override
    public ResultSet getSchemas() throws SQLException { return unsupported("ResultSet getSchemas()"); }
    @Override
    public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException {
        return unsupported("ResultSet getSchemas(String, String)"); }
    @Override
    public ResultSet getCatalogs() throws SQLException { return unsupported("ResultSet getCatalogs()"); }
    @Override
    public ResultSet getTableTypes() throws SQLException { return unsupported("ResultSet getTableTypes()"); }
    @Override
    public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
        return unsupported("ResultSet getColumns(String, String, String, String)"); }
    @Override
    public ResultSet getColumnPrivileges(String catalog, String schema, String table, String columnNamePattern) throws SQLException {
        return unsupported("ResultSet getColumnPrivileges(String, String, String, String)"); }
    @Override
    public ResultSet getTablePrivileges(String catalog, String schemaPattern, String tableNamePattern) throws SQLException {
        return unsupported("ResultSet getTablePrivileges(String, String, String)"); }
    @Override
    public ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable) throws SQLException {
        return unsupported("ResultSet getBestRowIdentifier(String, String, String, int, boolean)"); }
    @Override
    public ResultSet getVersionColumns(String catalog, String schema, String table) throws SQLException {
        return unsupported("ResultSet getVersionColumns(String, String, String)"); }
    @Override
    public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException {
        return unsupported("ResultSet getPrimaryKeys(String, String, String)"); }
    @Override
    public ResultSet getImportedKeys(String catalog, String schema, String table) throws SQLException {
        return unsupported("ResultSet getImportedKeys(String, String, String)"); }
    @Override
    public ResultSet getExportedKeys(String catalog, String schema, String table) throws SQLException {
        return unsupported("ResultSet getExportedKeys(String, String, String)"); }
    @Override
    public ResultSet getCrossReference(String parentCatalog, String parentSchema, String parentTable,
        String foreignCatalog, String foreignSchema, String foreignTable) throws SQLException {
        return unsupported("ResultSet getCrossReference(String, String, String, String, String, String)"); }
    @Override
    public ResultSet getTypeInfo() throws SQLException { return unsupported("ResultSet getTypeInfo()"); }
    @Override
    public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate) throws SQLException {
        return unsupported("ResultSet getIndexInfo(String, String, String, boolean, boolean)"); }
    @Override
    public ResultSet getUDTs(String catalog, String schemaPattern, String typeNamePattern, int[] types) throws SQLException {
        return unsupported("ResultSet getUDTs(String, String, String, int[])"); }
    @Override
    public ResultSet getSuperTypes(String catalog, String schemaPattern, String typeNamePattern) throws SQLException {
        return unsupported("ResultSet getSuperTypes(String, String, String)"); }
    @Override
    public ResultSet getSuperTables(String catalog, String schemaPattern, String tableNamePattern) throws SQLException {
        return unsupported("ResultSet getSuperTables(String, String, String)"); }
    @Override
    public ResultSet getAttributes(String catalog, String schemaPattern, String typeNamePattern, String attributeNamePattern) throws SQLException {
        return unsupported("ResultSet getAttributes(String, String, String, String)"); }
    @Override
    public ResultSet getClientInfoProperties() throws SQLException { return unsupported("ResultSet getClientInfoProperties()"); }
    @Override
    public ResultSet getFunctions(String catalog, String schemaPattern, String functionNamePattern) throws SQLException {
        return unsupported("ResultSet getFunctions(String, String, String)"); }
    @Override
    public ResultSet getFunctionColumns(String catalog, String schemaPattern, String functionNamePattern, String columnNamePattern) throws SQLException {
        return unsupported("ResultSet getFunctionColumns(String, String, String, String)"); }
    @Override
    public ResultSet getPseudoColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
        // The last listing; like the others, it yields null if the connection's handler returns.
        return unsupported("ResultSet getPseudoColumns(String, String, String, String)"); }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        // Only this object itself can be unwrapped: asking for any type it implements, such as
        // java.sql.DatabaseMetaData, returns this. Anything else raises the driver error with the
        // requested type's name, and a null iface makes isInstance throw NullPointerException.
        if (iface.isInstance(this)) return iface.cast(this);
        throw StatementImpl.error("1900119", iface.toString()); }
    /**
     * Agrees with unwrap: true exactly when unwrap would return this.
     */
    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException { return iface.isInstance(this); }
}
