package Quavora.NCache.Caching.AutoExpiration;

import Quavora.NCache.Caching.CacheRuntimeContext;
import Quavora.NCache.Common.Logger.ILogger;

import com.quavora.jvcache.runtime.exceptions.OperationFailedException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Expires the item when its row in the database's sync table (jvc_db_sync) is marked modified.
 * The cache's CacheDbSyncManager polls that table; a trigger of the user's sets modified = 1
 * on the row whose cache_key is the item's database key.
 */
public abstract class DBCacheDependency extends DependencyHint {

    static final String CREATE_SYNC_TABLE = "CREATE TABLE IF NOT EXISTS jvc_db_sync (cache_key VARCHAR(256) NOT NULL, "
            + "cache_id VARCHAR(256) NOT NULL, modified INT DEFAULT 0 NOT NULL, PRIMARY KEY (cache_key, cache_id))";

    protected String _connectionString;
    protected String _dbCacheKey;
    protected transient String _cacheName;
    protected transient CacheDbSyncManager _cdbSyncManager;
    protected transient Connection _connection;
    private transient ILogger _ncacheLog;

    @Override
    public boolean Reset(CacheRuntimeContext context) throws OperationFailedException {
        _ncacheLog = context.getNCacheLog();
        return super.Reset(context);
    }

    protected ILogger getNCacheLog() {
        return _ncacheLog;
    }

    /**
     * Makes sure the sync table holds this item's row, not marked modified.
     */
    protected boolean SetSyncData() throws SQLException {
        try (Statement create = _connection.createStatement()) {
            create.execute(CREATE_SYNC_TABLE);
        }
        try (PreparedStatement update = _connection.prepareStatement("UPDATE jvc_db_sync SET modified = 0 WHERE cache_key = ? AND cache_id = ?")) {
            update.setString(1, _dbCacheKey);
            update.setString(2, _cacheName);
            if (update.executeUpdate() > 0) {
                return true;
            }
        }
        try (PreparedStatement insert = _connection.prepareStatement("INSERT INTO jvc_db_sync (cache_key, cache_id, modified) VALUES (?, ?, 0)")) {
            insert.setString(1, _dbCacheKey);
            insert.setString(2, _cacheName);
            return insert.executeUpdate() == 1;
        }
    }

    /**
     * The sync manager expires the item; the hint itself sees no change.
     */
    @Override
    public boolean getHasChanged() {
        return false;
    }
}
