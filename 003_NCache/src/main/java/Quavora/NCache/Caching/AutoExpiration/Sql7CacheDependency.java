package Quavora.NCache.Caching.AutoExpiration;

import Quavora.NCache.Caching.CacheRuntimeContext;

import com.quavora.jvcache.runtime.exceptions.OperationFailedException;

import java.io.Serializable;

/**
 * The class creates a CacheDependency object that monitors changes in the item. If a change occurs and applies expiry on the
 * item if Microsoft SQL Server 7.0 or Microsoft SQL Server 2000 databases to which access is to be monitored.
 */
public class Sql7CacheDependency extends DBCacheDependency implements Serializable {

    /**
     * Constructor creates an instance of the class.
     */
    public Sql7CacheDependency() 
    {
        super._hintType = ExpirationHintType.Sql7CacheDependency;

    }

    public Sql7CacheDependency(String connectionString, String pullCacheKey) 
    {
        // No null check here; Reset returns false for a null connection string.
        _connectionString = connectionString;
        _dbCacheKey = pullCacheKey;
        super._hintType = ExpirationHintType.Sql7CacheDependency;

    }

    public final String getConnectionString() 
    {
        return _connectionString;
    }

    public final String getDbCacheKey() 
    {
        return _dbCacheKey;
    }

    /**
     * Activates the database dependency to notify about the change. Database cache synchronization is implemented through
     * polling or passive notification based mode.
     */
    @Override

    public boolean Reset(CacheRuntimeContext context) throws OperationFailedException {

        super.Reset(context);

        try {
            if (_connectionString == null) {
                return false;
            }

            // Registers the connection string once and replicates it. This passes true where
            // OleDbCacheDependency passes false.
            if (!context.ExpiryMgr.getCacheDbSyncManager().ConnectionStringExists(_connectionString)) {
                context.ExpiryMgr.getCacheDbSyncManager().AddConnectionString(_connectionString, true);

                context.getCacheImpl().ReplicateConnectionString(_connectionString, true);

            }

            // Only the database sync coordinator initializes; other nodes return false after
            // registering.
            if (!context.getIsDbSyncCoordinator()) {
                return false;
            }

            return Initialize(context);

        } catch (Exception e) {

            // Any failure yields false, unlike OleDbCacheDependency, which rethrows.
            return false;
        }
    }

    /**
     * Initializes the database cache dependency object.
     */
    public final boolean Initialize(CacheRuntimeContext context) 
    {
        // The SQL connection pool entry and SetSyncData come before the key mapping, so a mapping
        // exists only after sync data succeeds. Any exception returns false.
        try 
        {
            _cdbSyncManager = context.ExpiryMgr.getCacheDbSyncManager();
            _cacheName = _cdbSyncManager.GetCacheID(context.getCacheImpl().getName());

            // add connection to the pool to avoid establishing a new connection on each request
            _connection = _cdbSyncManager.AddToSqlConnectionPool(getConnectionString());

            if (!SetSyncData()) {
                return false;
            }

            // add cache entry key to the cacdb mapping
            _cdbSyncManager.AddDBMapping(_dbCacheKey, getCacheKey(), this);

        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Converts an instance of Sql7CacheDependency class to string as per NCache markup language.
     */
    @Override

    public String toString() {
        // Example: connection cs and key k give SQL7DEPENDENCY "cs"k" plus CRLF.
        return "SQL7DEPENDENCY " + "\"" + _connectionString + "\"" + _dbCacheKey + "\"" + "\r\n";
    }
}
