package com.quavora.ncache.serialization.util;

import java.util.Map;

public class SerializationUtil {

    /**
     * The registered compact types as clients read them: type name, then handle, each followed
     * by a quote, for example Product"1"Order"2".
     */
    public static String GetProtocolStringFromTypeMap(Map typeMap) {
        StringBuilder protocol = new StringBuilder();
        for (Object entry : typeMap.entrySet()) {
            protocol.append(((Map.Entry) entry).getKey()).append('"').append(((Map.Entry) entry).getValue()).append('"');
        }
        return protocol.toString();
    }
}
