/*
 * Polls database queries on behalf of cached items. Add runs an item's query once through a pooled
 * connection and keeps the rows as a baseline under the cache key. Synchronize reruns each kept
 * query and removes the item from the cache, with reason DependencyChanged, when the rows differ.
 * The watches sit in one map guarded by its own lock, and Synchronize works on a copy so that
 * queries run outside that lock. Remove drops a watch without touching the cache.
 */
package Quavora.NCache.Caching.AutoExpiration;

import Quavora.NCache.Caching.CacheRuntimeContext;
import Quavora.NCache.Caching.ItemRemoveReason;

import com.quavora.jvcache.runtime.dependencies.CommandType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Watches the result of each dependency's query and removes the item once the result differs.
 * The query's parameters are bound to its '?' marks in the order they were given, each as its type says.
 * A watch whose query fails is logged and the others go on.
 */
public class NotificationBasedDependencyManager {

    /**
     * One watched query: what is needed to run it again, plus the rows it last returned, each row
     * holding its column values in column order.
     */
    private static class Watch {

        String connectionString;
        String query;
        CommandType commandType;
        LinkedHashMap parameters;
        /**
         * Compared with List.equals, so a different row order, row count or any single value
         * counts as a change.
         */
        List<List<Object>> result;
    }

    /** The JDBC type of each OracleCmdParamsType, in its order. */
    private static final int[] SQL_TYPES = {Types.VARCHAR, Types.CHAR, Types.INTEGER, Types.BIGINT, Types.DOUBLE, Types.DECIMAL, Types.DATE};

    private final CacheRuntimeContext _context;
    private final HashMap<String, Watch> _watches = new HashMap<>();

    public NotificationBasedDependencyManager(CacheRuntimeContext context) {
        _context = context;
    }

    /**
     * Starts watching the query for the item; only the node that initializes dependencies watches.
     */
    public boolean Add(String cacheKey, String connectionString, String query, boolean initialize, ExpirationHintType hintType,
            CommandType commandType, LinkedHashMap parameters) throws SQLException {
        // A node that does not initialize records nothing and still reports success.
        if (!initialize) {
            return true;
        }
        Watch watch = new Watch();
        watch.connectionString = connectionString;
        watch.query = query;
        watch.commandType = commandType;
        watch.parameters = parameters;
        // If this first query throws, the exception leaves Add before the watch is stored, so no
        // watch is kept for that key.
        Connection connection = _context.ExpiryMgr.getCacheDbSyncManager().AddToSqlConnectionPool(connectionString);
        watch.result = Query(connection, watch);
        synchronized (_watches) {
            // Replaces any earlier watch under the same key.
            _watches.put(cacheKey, watch);
        }
        return true;
    }

    public void Remove(String cacheKey) {
        synchronized (_watches) {
            _watches.remove(cacheKey);
        }
    }

    /**
     * Runs every watched query again and removes the items whose results changed.
     */
    public void Synchronize() throws SQLException {
        List<Map.Entry<String, Watch>> watches;
        synchronized (_watches) {
            // The copy lets Add and Remove proceed while queries run; a watch removed in the
            // meantime is still checked in this pass.
            watches = new ArrayList<>(_watches.entrySet());
        }
        for (Map.Entry<String, Watch> entry : watches) {
            Watch watch = entry.getValue();
            Connection connection = _context.ExpiryMgr.getCacheDbSyncManager().AddToSqlConnectionPool(watch.connectionString);
            try {
                // The fresh rows are compared with the rows stored by Add; this pass does not
                // replace the baseline.
                if (!Query(connection, watch).equals(watch.result)) {
                    _context.getCacheImpl().Remove(entry.getKey(), ItemRemoveReason.DependencyChanged, null);
                }
            } catch (SQLException e) {
                _context.getNCacheLog().Error("NotificationBasedDependencyManager", entry.getKey() + ": " + e);
            } finally {
                // Runs on success and failure alike, so the connection taken for this watch is
                // returned before the next watch is checked.
                _context.ExpiryMgr.getCacheDbSyncManager().RemoveFromSqlConnectionPool(watch.connectionString);
            }
        }
    }

    private static List<List<Object>> Query(Connection connection, Watch watch) throws SQLException {
        // A stored procedure is wrapped in the JDBC call escape and prepared through prepareCall;
        // for example, "GetOrders(?)" becomes "{call GetOrders(?)}".
        String sql = watch.commandType == CommandType.StoredProcedure ? "{call " + watch.query + "}" : watch.query;
        try (PreparedStatement statement = watch.commandType == CommandType.StoredProcedure ? connection.prepareCall(sql) : connection.prepareStatement(sql)) {
            int index = 1;
            // Binding starts at index 1. Each value is cast to OracleCommandParams, and its type's
            // ordinal picks the JDBC type; for example, ordinal 2 gives INTEGER.
            for (Object parameter : watch.parameters.values()) {
                statement.setObject(index++, ((OracleCommandParams) parameter).getValue(), SQL_TYPES[((OracleCommandParams) parameter).getType().ordinal()]);
            }
            List<List<Object>> rows = new ArrayList<>();
            try (ResultSet resultSet = statement.executeQuery()) {
                // The column count is read once; each row then holds getObject for columns 1
                // through that count.
                int columns = resultSet.getMetaData().getColumnCount();
                while (resultSet.next()) {
                    List<Object> row = new ArrayList<>();
                    for (int column = 1; column <= columns; column++) {
                        row.add(resultSet.getObject(column));
                    }
                    rows.add(row);
                }
            }
            return rows;
        }
    }
}
