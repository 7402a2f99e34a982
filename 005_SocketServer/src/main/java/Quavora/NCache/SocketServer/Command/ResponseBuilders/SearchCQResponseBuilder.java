package Quavora.NCache.SocketServer.Command.ResponseBuilders;

import Quavora.NCache.Caching.Queries.QueryResultSet;

import com.quavora.ncache.common.protobuf.SearchCQResponseProtocol;

/**
 * The answer to a continuous-query search: the query's id and the keys it matches.
 */
public class SearchCQResponseBuilder {

    public static SearchCQResponseProtocol.SearchCQResponse BuildResponse(QueryResultSet resultSet) {
        SearchCQResponseProtocol.SearchCQResponse.Builder response = SearchCQResponseProtocol.SearchCQResponse.newBuilder();
        response.setCqId(resultSet.getCQId());
        for (Object key : resultSet.getKeys()) {
            response.addKeys(String.valueOf(key));
        }
        return response.build();
    }
}
