/*
 * Runs a continuous query search for a client: the matching results are returned and the query is
 * registered for later change notifications. ExecuteCommand calls ParseCommand to copy the query,
 * the notification flags, the unique id, the request id and the client's last view id from the
 * protobuf command, and to convert the typed search values into Java objects. It builds an
 * operation context that includes the last view id when one is given, and calls the cache's
 * SearchCQ. It wraps the QueryResultSet with SearchCQResponseBuilder in a SEARCH_CQ response.
 * Errors are queued as exception responses, but a parse error is dropped when immatureId is "-2".
 */
package Quavora.NCache.SocketServer.Command;

import Quavora.NCache.Caching.OperationContext;
import Quavora.NCache.Caching.OperationContextFieldName;
import Quavora.NCache.Caching.OperationContextOperationType;
import Quavora.NCache.Caching.Queries.QueryResultSet;
import Quavora.NCache.Common.Configuration.ConfigurationBuilder;
import Quavora.NCache.SocketServer.ClientManager;
import Quavora.NCache.SocketServer.Command.ResponseBuilders.SearchCQResponseBuilder;
import Quavora.NCache.SocketServer.ICommandExecuter;
import Quavora.NCache.SocketServer.NCache;

import SocketServer.Command.CommandBase;

import Util.ResponseHelper;

import com.quavora.jvcache.runtime.util.HelperFxn;
import com.quavora.ncache.common.protobuf.CommandProtocol;
import com.quavora.ncache.common.protobuf.KeyValueProtocol;
import com.quavora.ncache.common.protobuf.ResponseProtocol;
import com.quavora.ncache.common.protobuf.SearchCQCommandProtocol;
import com.quavora.ncache.common.protobuf.ValueWithTypeProtocol;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Handles <code>SearchCQCommand</code>
 */
public class SearchCQCommand extends CommandBase
{   
   

    /**
     * Holds the values read from one command, from parsing until the search.
     */
    private static final class CommandInfo
    {

        public String RequestId;
        public String Query;
        public Map Values;
        public boolean notifyAdd;
        public boolean notifyUpdate;
        public boolean notifyRemove;
        public String clientUniqueId;
        /**
         * Read from the outer command rather than from the search message; -1 keeps it out of the
         * operation context.
         */
        public long ClientLastViewId;

        /**
         * A field-by-field copy; the Values map is shared with the original, not duplicated.
         */
        @Override
        public CommandInfo clone()
        {
            CommandInfo varCopy = new CommandInfo();

            varCopy.RequestId = this.RequestId;
            varCopy.Query = this.Query;
            varCopy.Values = this.Values;
            varCopy.notifyAdd = this.notifyAdd;
            varCopy.notifyUpdate = this.notifyUpdate;
            varCopy.notifyRemove = this.notifyRemove;
            varCopy.clientUniqueId = this.clientUniqueId;
            varCopy.ClientLastViewId = this.ClientLastViewId;
            
            return varCopy;
        }
    }
    /**
     * Separator that GetValueObject splits on.
     */
    private static char Delimitor = '|';

    /**
     * Processes the command and serialize the response to client.
     */
    @Override
    public void ExecuteCommand(ClientManager clientManager, CommandProtocol.Command command)
    {
        CommandInfo cmdInfo = new CommandInfo();

        try
        {
            // ParseCommand reports bad values as IllegalArgumentException, so this
            // RuntimeException catch stops execution before the cache is searched.
            cmdInfo = this.ParseCommand(command, clientManager).clone();
        }
        catch (RuntimeException exc)
        {
            // The inherited immatureId decides whether a parse error is answered: at "-2" no
            // packet is queued.
            if (!immatureId.equals("-2"))
            {
                _serializedResponsePackets.add(ResponseHelper.SerializeExceptionResponse(exc, command.getRequestID()));
            }

            return;
        }

        try
        {
            ICommandExecuter cmdExecuter = clientManager.getCmdExecuter();
            NCache nCache = (NCache) ((cmdExecuter instanceof NCache) ? cmdExecuter : null);
            QueryResultSet resultSet = null;
            OperationContext operationContext = new OperationContext(OperationContextFieldName.OperationType, OperationContextOperationType.CacheOperation);
            // A value of -1 leaves the field out of the context; any other value, such as 7, is
            // added under ClientLastViewId for the cache to read.
            if (cmdInfo.ClientLastViewId != -1)
            {
                operationContext.Add(OperationContextFieldName.ClientLastViewId, cmdInfo.ClientLastViewId);
            }
            // The query is passed with its parameter map, both client ids and the three
            // notification flags; the result set comes back for the response.
            resultSet = nCache.getCache().SearchCQ(cmdInfo.Query, cmdInfo.Values, cmdInfo.clientUniqueId, clientManager.getClientID(), cmdInfo.notifyAdd, cmdInfo.notifyUpdate, cmdInfo.notifyRemove, operationContext);


            // SearchCQResponseBuilder converts the result set, and the request id text from
            // parsing is turned back into a long.
            ResponseProtocol.Response response = ResponseProtocol.Response.newBuilder()
                    .setSearchCQResponse(SearchCQResponseBuilder.BuildResponse(resultSet))
                    .setRequestId(Long.parseLong(cmdInfo.RequestId))
                    .setResponseType(ResponseProtocol.Response.Type.SEARCH_CQ)
                    .build();

            _serializedResponsePackets.add(ResponseHelper.SerializeResponse(response));
        }
        catch (Exception exc)
        {
            // Errors from the search or from building the response are answered with the request
            // id taken directly from the command.
            _serializedResponsePackets.add(ResponseHelper.SerializeExceptionResponse(exc, command.getRequestID()));
        }
    }

    /**
     * Reads the search message and converts each parameter; the first conversion error aborts
     * parsing with an IllegalArgumentException.
     */
    private CommandInfo ParseCommand(CommandProtocol.Command command, ClientManager clientManager)
    {
        CommandInfo cmdInfo = new CommandInfo();

        SearchCQCommandProtocol.SearchCQCommand searchCommand = command.getSearchCQCommand();


        cmdInfo.Query = searchCommand.getQuery();
        // Kept as text; id 42 becomes "42" and is parsed back when the response is built.
        cmdInfo.RequestId = new Long(command.getRequestID()).toString();
        cmdInfo.notifyAdd = searchCommand.getNotifyAdd();
        cmdInfo.notifyUpdate = searchCommand.getNotifyUpdate();
        cmdInfo.notifyRemove = searchCommand.getNotifyRemove();
        cmdInfo.clientUniqueId = searchCommand.getClientUniqueId();
        cmdInfo.ClientLastViewId = command.getClientLastViewId();
        // Always a fresh map, so a request without parameters reaches SearchCQ with an empty map.
        cmdInfo.Values = new HashMap();
        for (KeyValueProtocol.KeyValue searchValue : searchCommand.getValuesList())
        {
            String key = searchValue.getKey();
            Class type = null;
            Object value = null;
            for (ValueWithTypeProtocol.ValueWithType valueWithType : searchValue.getValueList())
            {
                
                String typeStr = valueWithType.getType();

                try
                {
                    // The wire type must name a loadable class, for example java.lang.Long; an
                    // unknown name throws and is reported by the catch below.
                    type = Class.forName(typeStr);

                    if(valueWithType.getValue() != null)
                    {
                        // Every client's dates go through getDateFromTicks, so "Date" text is
                        // expected to be a tick count whatever the client platform.
                        if(type == Date.class)
                            {
                            value = HelperFxn.getDateFromTicks(Long.parseLong(valueWithType.getValue()));
                            }

                    else
                    {
                        // Non-date types are handed to ConfigurationBuilder, which turns the text
                        // into the requested type.
                        value = new ConfigurationBuilder().ConvertToPrimitive(type, valueWithType.getValue(), "");
                    }
                    }
                }
                catch(Exception e)
                {
                    // Replaces any conversion error with one message giving the raw text and the
                    // requested type name; the cause is dropped.
                    throw new IllegalArgumentException("Cannot convert '" + valueWithType.getValue() + "' to " + typeStr);
                }

                // A repeated key collects its values: the first is stored alone, the second turns
                // the entry into a two-element ArrayList, and later ones are appended. So "Id"
                // sent with 1 and 2 maps to [1, 2].
                if(!cmdInfo.Values.containsKey(key))
                    cmdInfo.Values.put(key, value);
                else
                {
                    ArrayList list = (cmdInfo.Values.get(key) instanceof ArrayList) ? (ArrayList) cmdInfo.Values.get(key) : null;

                    if(list == null)
                    {
                        list = new ArrayList();
                        list.add(cmdInfo.Values.get(key));
                        cmdInfo.Values.remove(key);
                        list.add(value);
                        cmdInfo.Values.put(key, list);
                    }
                    else
                    {
                        list.add(value);
                    }
                }
            }
            
        }


        return cmdInfo;
    }

    /**
     * Splits "value|type" text and casts the value part to the named class.
     */
    private Object GetValueObject(String value) throws Exception
    {
        Object retVal = null;
        try
        {
            // '|' is a regex metacharacter, hence Pattern.quote; limit -1 keeps trailing empty
            // fields, so "abc|" splits into ["abc", ""].
            String[] vals = value.split(Pattern.quote(new Character(Delimitor).toString()), -1);
            Object valObj = vals[0];
            // Without a delimiter the array has one element, and this index throws.
            String typeStr = vals[1];
            Class objType = Class.forName(typeStr);
            if (objType == Date.class)
            {
                // The value part is a String, so the cast works only for String or its supertypes;
                // other classes raise ClassCastException.
                retVal = objType.cast(valObj);

            }
            else
            {
                retVal = objType.cast(valObj);
            }
            return retVal;
        }
        catch (Exception ex)
        {
            // The exception is rethrown as it is.
            throw ex;
        }
    }

    
}
