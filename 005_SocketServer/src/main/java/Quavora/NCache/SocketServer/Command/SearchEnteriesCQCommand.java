/*
 * Searches the cache with a continuous query that returns whole entries and registers it for
 * change notifications. ExecuteCommand calls ParseCommand, which copies the query, the
 * notification flags, the client unique id, the request id, the client's last view id and the
 * command version, and converts the typed search values only when the search-entries flag is set.
 * The parsed data and an operation context go to the cache's SearchEntriesCQ.
 * SearchEnteriesCQResponseBuilder then writes the response packets straight into
 * _serializedResponsePackets. Errors are queued as exception responses, but a parse error is
 * dropped when immatureId is "-2".
 */
package Quavora.NCache.SocketServer.Command;

import Quavora.NCache.Caching.OperationContext;
import Quavora.NCache.Caching.OperationContextFieldName;
import Quavora.NCache.Caching.OperationContextOperationType;
import Quavora.NCache.Caching.Queries.QueryResultSet;
import Quavora.NCache.Common.Configuration.ConfigurationBuilder;
import Quavora.NCache.Common.Util.JavaClrTypeMapping;
import Quavora.NCache.SocketServer.ClientManager;
import Quavora.NCache.SocketServer.Command.ResponseBuilders.SearchEnteriesCQResponseBuilder;
import Quavora.NCache.SocketServer.ICommandExecuter;
import Quavora.NCache.SocketServer.NCache;

import SocketServer.Command.CommandBase;

import Util.ResponseHelper;

import com.quavora.jvcache.runtime.util.HelperFxn;
import com.quavora.ncache.common.protobuf.CommandProtocol;
import com.quavora.ncache.common.protobuf.KeyValueProtocol;
import com.quavora.ncache.common.protobuf.SearchCQCommandProtocol;
import com.quavora.ncache.common.protobuf.ValueWithTypeProtocol;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Handles <code>SearchEnteriesCQCommand</code>
 */
public class SearchEnteriesCQCommand extends CommandBase
{
    /**
     * Holds what one command carries, from parsing until the search; it differs from its siblings
     * in also holding CommandVersion.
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
        public long ClientLastViewId;
        public int CommandVersion;

        /**
         * Copies field by field; Values stays the same map object in both copies.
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
            varCopy.CommandVersion = this.CommandVersion;
            
            return varCopy;
        }
    }
    /**
     * Separator between value text and type name in the input to GetValueObject.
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
            // Any exception from parsing, checked or not, is caught below, and the cache is not
            // searched.
            cmdInfo = this.ParseCommand(command, clientManager).clone();
        }
        catch (Exception exc)
        {
            // With the inherited immatureId at "-2", parse errors are not answered.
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
            // The last view id goes into the context only when it is not -1; for example, 12 is
            // added under ClientLastViewId.
            if (cmdInfo.ClientLastViewId != -1)
            {
                operationContext.Add(OperationContextFieldName.ClientLastViewId, cmdInfo.ClientLastViewId);
            }
            // Values may be null here when the command did not set the search-entries flag.
            resultSet = nCache.getCache().SearchEntriesCQ(cmdInfo.Query, cmdInfo.Values, cmdInfo.clientUniqueId, clientManager.getClientID(), cmdInfo.notifyAdd, cmdInfo.notifyUpdate, cmdInfo.notifyRemove, operationContext);

            // The builder receives the request id as text along with the packet list and adds its
            // own packets, so no response is built in this method.
            SearchEnteriesCQResponseBuilder.BuildResponse(resultSet, cmdInfo.RequestId, _serializedResponsePackets);
        }
        catch (Exception exc)
        {
            // Failures while searching or building packets are answered with the command's raw
            // request id.
            _serializedResponsePackets.add(ResponseHelper.SerializeExceptionResponse(exc, command.getRequestID()));
        }
    }

    /**
     * Converts the request into a CommandInfo; the first value that cannot be converted stops
     * parsing with an IllegalArgumentException.
     */
    private CommandInfo ParseCommand(CommandProtocol.Command command, ClientManager clientManager)
    {
        CommandInfo cmdInfo = new CommandInfo();

        // Reads the same SearchCQ message type as the plain search command.
        SearchCQCommandProtocol.SearchCQCommand searchCommand = command.getSearchCQCommand();

        cmdInfo.Query = searchCommand.getQuery();
        // Request id 42 is stored as "42" and handed to the response builder in that form.
        cmdInfo.RequestId = new Long(command.getRequestID()).toString();
        cmdInfo.notifyAdd = searchCommand.getNotifyAdd();
        cmdInfo.notifyUpdate = searchCommand.getNotifyUpdate();
        cmdInfo.notifyRemove = searchCommand.getNotifyRemove();
        cmdInfo.clientUniqueId = searchCommand.getClientUniqueId();
        cmdInfo.ClientLastViewId = command.getClientLastViewId();
        cmdInfo.CommandVersion = command.getCommandVersion();


        // Values is built only when the search-entries flag is set; otherwise it remains null.
        if (searchCommand.getSearchEntries())
        {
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
                        // The type text must name a loadable class such as java.lang.Integer, or
                        // the catch below reports the failure.
                        type = Class.forName(typeStr);

                        if(valueWithType.getValue() != null)
                        {
                            // Dates are expected as tick counts for every client and are converted
                            // by getDateFromTicks.
                            if(type == Date.class)
                                {
                                value = HelperFxn.getDateFromTicks(Long.parseLong(valueWithType.getValue()));
                                }

                        else
                        {
                            // Other types are converted from their text by ConfigurationBuilder.
                            value = new ConfigurationBuilder().ConvertToPrimitive(type, valueWithType.getValue(), "");
                        }
                        }
                    }
                    catch(Exception e)
                    {
                        // One message gives the raw value and the type name; the underlying
                        // exception is not kept.
                        throw new IllegalArgumentException("Cannot convert '" + valueWithType.getValue() + "' to " + typeStr);
                    }

                    // A key sent with several values ends up with an ArrayList: one value stays
                    // plain, two become [a, b], and further values are appended, for example [a,
                    // b, c].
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

        }

        return cmdInfo;
    }

    /**
     * Parses "value|type" text into an object of that type, mapping the type name first when the
     * client is not .NET.
     */
    private Object GetValueObject(String value, boolean dotNetClient) throws Exception
    {
        Object retVal = null;
        try
        {
            // Quoting makes '|' a literal rather than regex alternation; limit -1 keeps empty
            // fields, so "|java.lang.String" gives an empty value part.
            String[] vals = value.split(Pattern.quote(new Character(Delimitor).toString()), -1);

            // Input without the delimiter has no second element and throws here.
            String typeStr = vals[1];


            if (!dotNetClient)
            {
                // For non-.NET clients the name goes through JavaClrTypeMapping.JavaToClr; a null
                // result keeps the original name.
                String type = JavaClrTypeMapping.JavaToClr(typeStr);
                if (type != null)
                {
                    typeStr = type;
                }

            }

            Class objType = Class.forName(typeStr);
            // Unlike the sibling commands, the text is converted with ConfigurationBuilder rather
            // than cast, so types other than String can be produced.
            retVal = new ConfigurationBuilder().ConvertToPrimitive(objType, vals[0], "");

            return retVal;
        }
        catch (Exception ex)
        {
            // Rethrows the original exception unchanged.
            throw ex;
        }
    }

    
}
