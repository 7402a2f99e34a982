package Quavora.NCache.Caching.AutoExpiration;

import Quavora.NCache.Caching.CacheRuntimeContext;

import com.quavora.jvcache.runtime.exceptions.OperationFailedException;
import com.quavora.ncache.serialization.core.io.ICompactSerializable;
import com.quavora.ncache.serialization.core.io.NCacheObjectInput;
import com.quavora.ncache.serialization.core.io.NCacheObjectOutput;

import java.io.IOException;
import java.sql.SQLException;

/**
 * The class creates a CacheDependency object that monitors changes in the item. If a change occurs and monitors the
 * notifications for the OLE DB database to which access is to be monitored
 */
public class OleDbCacheDependency extends DBCacheDependency implements ICompactSerializable {

    /**
     * Constructor creates an instance of the class.
     */
    public OleDbCacheDependency() 
    {
        super._hintType = ExpirationHintType.OleDbCacheDependency;

    }

    public OleDbCacheDependency(String connectionString, String pullCacheKey)
    {
        // No null check here; Reset returns false for a null connection string.
        _connectionString = connectionString;
        _dbCacheKey = pullCacheKey;
        super._hintType = ExpirationHintType.OleDbCacheDependency;

    }

    public final String getConnectionString() {
        return _connectionString;
    }

    public final String getDbCacheKey() {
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

            // Registers the connection string once with the sync manager and replicates it through
            // the cache implementation. This passes false where Sql7CacheDependency passes true.
            if (!context.ExpiryMgr.getCacheDbSyncManager().ConnectionStringExists(_connectionString)) {

                context.ExpiryMgr.getCacheDbSyncManager().AddConnectionString(_connectionString, false);

                context.getCacheImpl().ReplicateConnectionString(_connectionString, false);
            }


            // Only the database sync coordinator goes on to Initialize; other nodes stop after
            // registering the connection string and return false.
            if (!context.getIsDbSyncCoordinator()) {

                return false;
            }

            return Initialize(context);

        } catch (Exception e) {
            // Any failure is logged and rethrown with only its message.
            getNCacheLog().DevTrace(e.getMessage());
            throw new OperationFailedException(e.getMessage());
        }

    }

    /**
     * Initializes the database cache dependency object.
     */
    private boolean Initialize(CacheRuntimeContext context) throws SQLException 
    {
        // Order matters: the pooled connection and SetSyncData come first, and the key mapping is
        // added only after sync data succeeds. SQLException reaches Reset, and any other exception
        // yields false.
        try 
        {
            _cdbSyncManager = context.ExpiryMgr.getCacheDbSyncManager();
            _cacheName = _cdbSyncManager.GetCacheID(context.getCacheImpl().getName());
            
            // add connection to the pool to avoid establishing a new connection on each request
           _connection = _cdbSyncManager.AddToOleDbConnectionPool(_connectionString);
            
            if (!SetSyncData()) {
                return false;
            }

            // add cache entry key to the cacdb mapping
            _cdbSyncManager.AddDBMapping(_dbCacheKey, getCacheKey(), this);
            
        } 
        catch (SQLException e) 
        {
            if (e.getMessage().contains("Unsuported connection string:")) 
            {
                // A connection string the pool cannot support is taken out of the pool again
                // before the error propagates.
                _cdbSyncManager.RemoveFromOleDbConnectionPool(_connectionString);
            }
            throw e;
        } 
        catch (Exception e) 
        {
            getNCacheLog().DevTrace(e.getMessage());
            System.err.print(e.toString());
            return false;
        }

        return true;
    }

    @Override
    public String toString() {
        // Example: connection cs and key k give OLEDBDEPENDENCY "cs"k" plus CRLF.
        return "OLEDBDEPENDENCY " + "\"" + _connectionString + "\"" + _dbCacheKey + "\"" + "\r\n";
    }

    /**
     * load object contents from stream
     *
     */
    @Override
    public void deserialize(NCacheObjectInput reader) throws ClassNotFoundException, IOException {
        // Only base state is serialized; this class adds no fields of its own to the stream.
        super.deserialize(reader);
    }

    /**
     * write object contents into stream
     *
     */
    @Override
    public void serialize(NCacheObjectOutput writer) throws IOException {
        super.serialize(writer);
    }
}
