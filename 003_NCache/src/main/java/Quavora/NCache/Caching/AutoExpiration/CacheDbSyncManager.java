/*
 * Holds shared JDBC connections counted by reference, the registered connection strings, and a map
 * from database cache key to the dependencies waiting on that key. A dependency gets a connection
 * through one of the pool methods and registers itself with AddDBMapping. Synchronize then checks
 * the sync table, for each key, once per connection string and cache name. It expires the matching
 * dependencies and drops them from the map. Every method that touches the maps is synchronized on
 * the manager.
 */
package Quavora.NCache.Caching.AutoExpiration;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the database connections of the cache's database dependencies and, on every pass of
 * the expiration manager, expires the items whose rows in jvc_db_sync are marked modified.
 * Connection strings are JDBC URLs.
 */
public class CacheDbSyncManager {

    /**
     * Registered connection strings with their isSql7 flag; they are only stored and queried here,
     * and the pool does not use them.
     */
    private final HashMap<String, Boolean> _connectionStrings = new HashMap<>();
    private final HashMap<String, Connection> _pool = new HashMap<>();
    /**
     * Holders per pooled connection; the connection closes when the count drops to zero.
     */
    private final HashMap<String, Integer> _poolRefs = new HashMap<>();
    private final HashMap<String, List<DBCacheDependency>> _dbMappings = new HashMap<>();

    public synchronized boolean ConnectionStringExists(String connectionString) {
        return _connectionStrings.containsKey(connectionString);
    }

    public synchronized void AddConnectionString(String connectionString, boolean isSql7) {
        _connectionStrings.put(connectionString, isSql7);
    }

    public String GetCacheID(String cacheName) {
        return cacheName.toLowerCase();
    }

    /**
     * Both pool variants share one pool keyed by the connection string, so OleDb and Sql callers
     * with the same string share one connection and one count.
     */
    public Connection AddToOleDbConnectionPool(String connectionString) throws SQLException {
        return AddToPool(connectionString);
    }

    public void RemoveFromOleDbConnectionPool(String connectionString) {
        RemoveFromPool(connectionString);
    }

    public Connection AddToSqlConnectionPool(String connectionString) throws SQLException {
        return AddToPool(connectionString);
    }

    public void RemoveFromSqlConnectionPool(String connectionString) {
        RemoveFromPool(connectionString);
    }

    private synchronized Connection AddToPool(String connectionString) throws SQLException {
        if (connectionString == null || !connectionString.startsWith("jdbc:")) {
            throw new SQLException("Unsuported connection string: " + connectionString);
        }
        Connection connection = _pool.get(connectionString);
        // A closed pooled connection is replaced with a new one, while the reference count keeps
        // growing from its old value.
        if (connection == null || connection.isClosed()) {
            connection = DriverManager.getConnection(connectionString);
            _pool.put(connectionString, connection);
        }
        _poolRefs.merge(connectionString, 1, Integer::sum);
        return connection;
    }

    /**
     * Unknown strings are ignored. With a count of 2, the first removal leaves 1, and the second
     * closes the connection and forgets it.
     */
    private synchronized void RemoveFromPool(String connectionString) {
        Integer refs = _poolRefs.get(connectionString);
        if (refs == null) {
            return;
        }
        if (refs > 1) {
            _poolRefs.put(connectionString, refs - 1);
            return;
        }
        _poolRefs.remove(connectionString);
        try {
            // The entry is removed before close is called, and a failing close is ignored.
            _pool.remove(connectionString).close();
        } catch (SQLException e) {
        }
    }

    /**
     * cacheKey is not stored; dependencies are grouped only by dbCacheKey.
     */
    public synchronized void AddDBMapping(String dbCacheKey, String cacheKey, DBCacheDependency dependency) {
        _dbMappings.computeIfAbsent(dbCacheKey, k -> new ArrayList<>()).add(dependency);
    }

    /**
     * Expires the dependencies whose rows are marked modified, and clears the marks.
     */
    public synchronized void Synchronize() throws SQLException {
        // Iterates over copies because map entries and list items are removed during the loop.
        for (Map.Entry<String, List<DBCacheDependency>> mapping : new ArrayList<>(_dbMappings.entrySet())) {
            HashMap<String, Boolean> modified = new HashMap<>();
            for (DBCacheDependency dependency : new ArrayList<>(mapping.getValue())) {
                // Caches one result per connection string and cache name within a key, because the
                // check also clears the mark; a second query would find the row already reset and
                // miss the change.
                String row = dependency._connectionString + "\n" + dependency._cacheName;
                if (!modified.containsKey(row)) {
                    modified.put(row, IsModified(dependency._connectionString, mapping.getKey(), dependency._cacheName));
                }
                if (modified.get(row)) {
                    dependency.NotifyExpiration();
                    mapping.getValue().remove(dependency);
                }
            }
            if (mapping.getValue().isEmpty()) {
                _dbMappings.remove(mapping.getKey());
            }
        }
    }

    private boolean IsModified(String connectionString, String dbCacheKey, String cacheName) throws SQLException {
        Connection connection = _pool.get(connectionString);
        // With no pooled connection the change cannot be seen, so the row is treated as unchanged.
        if (connection == null) {
            return false;
        }
        // Reading and clearing happen in one UPDATE: a row counts as modified only if this
        // statement flipped it from 1 to 0.
        try (PreparedStatement reset = connection.prepareStatement("UPDATE jvc_db_sync SET modified = 0 WHERE cache_key = ? AND cache_id = ? AND modified = 1")) {
            reset.setString(1, dbCacheKey);
            reset.setString(2, cacheName);
            return reset.executeUpdate() > 0;
        }
    }
}
