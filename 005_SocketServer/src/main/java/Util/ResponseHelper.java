/*
 * Builds length-framed packets. Frame prefixes any byte array with its length, and the serialize
 * methods frame a protobuf Response. The exception variant first wraps the failure as an EXCEPTION
 * response tied to a request id.
 */
package Util;

import com.quavora.ncache.common.protobuf.ExceptionResponseProtocol;
import com.quavora.ncache.common.protobuf.ResponseProtocol;

import java.nio.charset.StandardCharsets;

/**
 * Frames responses as the clients read them: a 10-byte ASCII decimal length, then the
 * protobuf bytes.
 */
public final class ResponseHelper {

    public static final int LENGTH_HEADER = 10;

    public static byte[] SerializeResponse(ResponseProtocol.Response response) {
        return Frame(response.toByteArray());
    }

    public static byte[] SerializeExceptionResponse(Exception exc, long requestId) {
        // Falls back to toString when the exception has no message, so the message field is never
        // set from null.
        String message = exc.getMessage() != null ? exc.getMessage() : exc.toString();
        return SerializeResponse(ResponseProtocol.Response.newBuilder()
                .setResponseType(ResponseProtocol.Response.Type.EXCEPTION)
                .setRequestId(requestId)
                .setException(ExceptionResponseProtocol.ExceptionResponse.newBuilder().setMessage(message))
                .build());
    }

    public static byte[] Frame(byte[] payload) {
        // The length is left-justified and space-padded to 10 characters, e.g. a 300-byte payload
        // gets "300       ". An int length has at most 10 digits, so the header is always exactly
        // 10 bytes.
        byte[] header = String.format("%-" + LENGTH_HEADER + "d", payload.length).getBytes(StandardCharsets.US_ASCII);
        byte[] framed = new byte[LENGTH_HEADER + payload.length];
        System.arraycopy(header, 0, framed, 0, LENGTH_HEADER);
        System.arraycopy(payload, 0, framed, LENGTH_HEADER, payload.length);
        return framed;
    }
}
