package Quavora.NCache.SocketServer.Command.ResponseBuilders;

import Quavora.NCache.Caching.Queries.QueryResultSet;
import Quavora.NCache.Caching.UserBinaryObject;

import Util.ResponseHelper;

import com.google.protobuf.ByteString;
import com.quavora.ncache.common.protobuf.ResponseProtocol;
import com.quavora.ncache.common.protobuf.SearchCQResponseProtocol;

import java.util.List;

/**
 * The answer to a continuous-query search for entries: the query's id, the keys it matches and
 * their values (the clients' bytes), in one SEARCH_CQ response added to the packets.
 */
public class SearchEnteriesCQResponseBuilder {

    public static void BuildResponse(QueryResultSet resultSet, String requestId, List<byte[]> serializedResponsePackets) {
        SearchCQResponseProtocol.SearchCQResponse.Builder searchResponse = SearchCQResponseProtocol.SearchCQResponse.newBuilder();
        searchResponse.setCqId(resultSet.getCQId());
        for (int i = 0; i < resultSet.getKeys().size(); i++) {
            searchResponse.addKeys(String.valueOf(resultSet.getKeys().get(i)));
            searchResponse.addValues(ByteString.copyFrom(((UserBinaryObject) resultSet.getValues().get(i)).GetFullObject()));
        }
        ResponseProtocol.Response response = ResponseProtocol.Response.newBuilder()
                .setSearchCQResponse(searchResponse)
                .setRequestId(Long.parseLong(requestId))
                .setResponseType(ResponseProtocol.Response.Type.SEARCH_CQ)
                .build();
        serializedResponsePackets.add(ResponseHelper.SerializeResponse(response));
    }
}
