/*
 * Describes an Oracle query, by connection string, query text, command type and ordered
 * parameters, that a cached item depends on. Reset registers the item's cache key and query with
 * the expiry manager's notification-based dependency manager, and DisposeInternal undoes that
 * registration and the connection-pool entry. DetermineExpiration and getHasChanged always return
 * false, so this class never reports expiry through its own checks. serialize and deserialize must
 * keep one field order: base state, connection string, query, command type, parameter count,
 * name/value pairs, then cache key.
 */
package Quavora.NCache.Caching.AutoExpiration;

import Quavora.NCache.Caching.CacheRuntimeContext;

import com.quavora.jvcache.runtime.dependencies.CommandType;
import com.quavora.jvcache.runtime.exceptions.OperationFailedException;
import com.quavora.ncache.serialization.core.io.ICompactSerializable;
import com.quavora.ncache.serialization.core.io.NCacheObjectInput;
import com.quavora.ncache.serialization.core.io.NCacheObjectOutput;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The class creates a DependencyHint object that monitors changes in the item. If a change occurs and
 * monitors the notifications for the Oracle Database to which access is to be monitored.
 */
public class OracleCacheDependency extends DependencyHint implements ICompactSerializable {

    /**
     * These two managers are transient, so they are null after deserialize until Reset runs.
     * DisposeInternal checks both for null before using them.
     */
    private transient CacheDbSyncManager _cdbSyncManager = null;
    private transient NotificationBasedDependencyManager _notifBasedDepManager = null;
    /**
     * A LinkedHashMap keeps insertion order, so serialize and toString emit parameters in the
     * order they were added. Every value must be an OracleCommandParams, because
     * GetParametersString and deserialize cast to that type.
     */
    private java.util.LinkedHashMap _cmdParams;
    private CommandType _cmdType = CommandType.Text; // default is text
    private String _conStr;
    private String _queryStr;


    /// <summary>
    /// Constructor creates an instance of the class.
    /// </summary>
    public OracleCacheDependency() 
    {
        _hintType = ExpirationHintType.OracleCacheDependency;

    }

    public OracleCacheDependency(String conStr, String queryStr)
    {
        // Defaults to a plain-text command with an empty parameter map.
        this(conStr, queryStr, CommandType.Text, new java.util.LinkedHashMap());

    }

    public OracleCacheDependency(String conStr, String queryStr, CommandType cmdType, LinkedHashMap cmdParams) 
    {
		_hintType = ExpirationHintType.OracleCacheDependency;
        // _hintType is set before this check, but the check still throws before any other field is
        // assigned.
        if (conStr == null || queryStr == null) {
            throw new IllegalArgumentException("connection or query string is null");
        }

        _conStr = conStr;
        _queryStr = queryStr;
        _cmdType = cmdType;
        // Null parameters become an empty map, so the size() call and iteration in serialize never
        // see null.
        _cmdParams = cmdParams != null ? cmdParams : new java.util.LinkedHashMap();
    }

    /**
     * Returns the command type of the SQL statement
     * @return 
     */
	public final CommandType getCommandType() {
        return _cmdType;
    }

	public final String getConnectionString() {
        return _conStr;
    }

	public final String getQueryString() {
        return _queryStr;
    }

    /**
     * Returns the parameters for the command
     * @return A list of mapping of parameter names and it values
     */
	public final java.util.Map getCommandParams() {
        // Returns the map itself, so a caller's changes alter what serialize and toString later
        // produce.
        return _cmdParams;
    }

    /**
     * Registers the query for change notification
     * @return True if the registration is successful
     */
    @Override
    public boolean Reset(CacheRuntimeContext context) throws OperationFailedException 
    {

        try 
        {
            super.Reset(context);

            // _cdbSyncManager is stored before the null check below, so DisposeInternal can
            // release the pooled connection even when registration returns false.
            _cdbSyncManager = context.ExpiryMgr.getCacheDbSyncManager();
            _notifBasedDepManager = context.ExpiryMgr.getNotifBasedDepManager();
            if (_notifBasedDepManager == null) 
            {
                return false;
            }

            // The flag argument is true only when this node is the DB sync coordinator and is not
            // a bridge target cache.
            return _notifBasedDepManager.Add(getCacheKey(), _conStr, _queryStr,
                    context.getIsDbSyncCoordinator() && !context.getIsBridgeTargetCache(),
                    _hintType, _cmdType, _cmdParams);
        } 
        catch (SQLException e) 
        {
            // SQL errors surface as OperationFailedException; every other failure is logged and
            // returns false.
            throw new OperationFailedException(e);
        } 
        catch (Exception e) {
            context.getNCacheLog().Error("OracleCacheDependency.Reset", e.toString());
            return false;
        }
    }

    /**
     * oracle dependency has been changed notification based
     */
    @Override
    public boolean DetermineExpiration(CacheRuntimeContext context) 
    {
        return false;
    }

    @Override
    public boolean getHasChanged() 
    {
        return false;
    }

    /**
     * Clean up this object
     */
    @Override
    protected void DisposeInternal() 
    {
        if (_cdbSyncManager != null) {
            _cdbSyncManager.RemoveFromSqlConnectionPool(_conStr);
        }
        if (_notifBasedDepManager != null) {
            _notifBasedDepManager.Remove(getCacheKey());
        }
    }

    private String GetParametersString() 
    {
        if (_cmdParams == null || _cmdParams.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();


        Iterator ide = _cmdParams.entrySet().iterator();
        while (ide.hasNext()) 
        {
            Map.Entry val = (Map.Entry) ide.next();

            // Each entry becomes a quoted name followed by the parameter's own toString. For
            // example, name p1 with type ordinal 2, value 5 and direction 1 gives "p1"2"5"1. A
            // value of any other type throws ClassCastException here.
            sb.append("\"" + val.getKey() + "\"");
            sb.append((OracleCommandParams) val.getValue());
        }
        return sb.toString();
    }

    /**
     * conversion function
     */
    private int CommandTypeToInt() 
    {
        // An ordinal depends on the enum's declaration order, so reordering CommandType changes
        // this string.
        return _cmdType.ordinal();
    }

    @Override
    public String toString() 
    {
        String cmdParametersString = GetParametersString();
        // The $cmd-params$ marker and the parameter text are added only when at least one
        // parameter exists.
        return "ORACLEDEPENDENCY \"" + _conStr + "\"" + _queryStr + "\""
                + CommandTypeToInt() + "\""
                + ((!cmdParametersString.equals("")) ? "$cmd-params$" + GetParametersString() : "")
                + "\"" + "\r\n";
    }

    /**
     * load object contents from stream
     *
     */
    @Override
    public void deserialize(NCacheObjectInput reader) throws ClassNotFoundException, IOException 
    {
        super.deserialize(reader);

        Object tempVar = reader.readObject();
        // A value that is not a String becomes null here instead of raising a cast error.
        _conStr = (String) ((tempVar instanceof String) ? tempVar : null);
        tempVar = reader.readObject();
        _queryStr = (String) ((tempVar instanceof String) ? tempVar : null);
        tempVar = reader.readObject();

        _cmdType = (CommandType) ((tempVar instanceof CommandType) ? tempVar : null);

        int len;
        String key;
        OracleCommandParams Value;
        _cmdParams = new java.util.LinkedHashMap();

        // The count written by serialize comes before the pairs. It is read even when zero,
        // because serialize always writes it.
        len = reader.readInt();

        for (int i = 0; i < len; i++) 
        {
            key = (String) reader.readObject();

            Value = (OracleCommandParams) reader.readObject();
            _cmdParams.put(key, Value);
        }


        tempVar = reader.readObject();
        // The cache key is read last, matching the last write in serialize.
        setCacheKey((String) ((tempVar instanceof String) ? tempVar : null));
    }

    /**
     * write object contents into stream
     *
     */
    @Override
    public void serialize(NCacheObjectOutput writer) throws IOException 
    {
        super.serialize(writer);

        writer.writeObject(_conStr);
        writer.writeObject(_queryStr);
        writer.writeObject(_cmdType);

        int len = _cmdParams.size();


        writer.writeInt(len);


        if (len > 0) 
        {
            Iterator iterator = _cmdParams.entrySet().iterator();

            while (iterator.hasNext()) 
            {
                Map.Entry pair = (Map.Entry) iterator.next();

                writer.writeObject(pair.getKey());
                writer.writeObject(pair.getValue());
            }
        }

        writer.writeObject(getCacheKey());
    }
}
