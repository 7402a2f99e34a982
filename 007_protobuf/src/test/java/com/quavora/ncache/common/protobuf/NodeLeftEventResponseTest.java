/*
 * Checks that a NodeLeftEventResponse survives a write and a parse with its four address fields
 * and one unknown field intact. It then checks that these bytes, carried inside a Response of type
 * NODE_LEFT_EVENT, can be parsed back out.
 */
package com.quavora.ncache.common.protobuf;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.protobuf.UnknownFieldSet;
import com.quavora.ncache.common.protobuf.NodeLeftEventResponseProtocol.NodeLeftEventResponse;
import com.quavora.ncache.common.protobuf.ResponseProtocol.Response;
import java.util.List;
import org.junit.jupiter.api.Test;

class NodeLeftEventResponseTest {

    @Test
    void nodeLeftEventRoundTripsAloneAndInsideAResponse() throws Exception {
        // field 9 is unknown to the class: a parse must keep it and a write must send it on
        UnknownFieldSet unknown = UnknownFieldSet.newBuilder()
                .addField(9, UnknownFieldSet.Field.newBuilder().addVarint(42).build()).build();
        byte[] wire = NodeLeftEventResponse.newBuilder()
                .setClusterIp("127.0.0.1").setClusterPort("7800").setServerIp("127.0.0.1").setServerPort("9800")
                .mergeUnknownFields(unknown).build().toByteArray();

        NodeLeftEventResponse parsed = NodeLeftEventResponse.parseFrom(wire);
        assertEquals(List.of("127.0.0.1", "7800", "127.0.0.1", "9800"),
                List.of(parsed.getClusterIp(), parsed.getClusterPort(), parsed.getServerIp(), parsed.getServerPort()));
        // The unknown field comes back as a varint list that holds the single value 42 as a long.
        assertEquals(List.of(42L), parsed.getUnknownFields().getField(9).getVarintList());
        // Equal bytes show that writing the message again emits the known and the unknown fields
        // just as the first write did.
        assertArrayEquals(wire, parsed.toByteArray());

        // Response holds the event as a bytes field, so the inner message has to be parsed a
        // second time from getNodeLeftEvent.
        Response response = Response.parseFrom(Response.newBuilder()
                .setResponseType(Response.Type.NODE_LEFT_EVENT).setNodeLeftEvent(parsed.toByteString()).build().toByteArray());
        assertEquals(Response.Type.NODE_LEFT_EVENT, response.getResponseType());
        assertEquals("9800", NodeLeftEventResponse.parseFrom(response.getNodeLeftEvent()).getServerPort());
    }
}
