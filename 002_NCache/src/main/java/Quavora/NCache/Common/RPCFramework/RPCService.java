/*
 * Accepts TCP clients on one acceptor thread and serves each client on its own daemon reader
 * thread. That thread loops: it reads a request, invokes the target method by reflection and
 * writes back the answer, until the stream fails. The static Invoke is the client side of the same
 * framing, so both ends share Read and Write. Start and Stop are synchronized on the instance and
 * share the server socket field.
 */
package Quavora.NCache.Common.RPCFramework;

import Quavora.NCache.Common.RPCFramework.DotNetRPC.TargetObject;

import com.quavora.ncache.serialization.standard.CompactBinaryFormatter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Serves the calls of remote clients on a target object: each request is a TargetMethodParameter
 * and each answer {result, exception}, both compact-serialized and framed by a 10-byte ASCII
 * length. The method is found by its TargetMethodAttribute.
 */
public class RPCService<T> {

    private final TargetObject<T> _target;
    private ServerSocket _serverSocket;

    public RPCService(TargetObject<T> target) {
        _target = target;
    }

    public T getTarget() {
        return _target.getTarget();
    }

    public Object InvokeMethodOnTarget(String methodName, int overload, Object[] arguments) throws Exception {
        // Only public methods, from getMethods, that carry the annotation are candidates, and the
        // first whose name and overload both match is invoked; reflection lists methods in no
        // fixed order, so two methods with the same pair may resolve to either.
        for (Method method : _target.getTarget().getClass().getMethods()) {
            TargetMethodAttribute attribute = method.getAnnotation(TargetMethodAttribute.class);
            if (attribute != null && attribute.privateMethod().equals(methodName) && attribute.privateOverload() == overload) {
                try {
                    return method.invoke(_target.getTarget(), arguments);
                } catch (InvocationTargetException e) {
                    // Unwraps the target's own exception so the caller sees it rather than the
                    // reflection wrapper; a cause that is an Error stays wrapped in
                    // InvocationTargetException.
                    throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
                }
            }
        }
        // Reached when no annotated public method matches both the name and the overload.
        throw new NoSuchMethodException(methodName);
    }

    /**
     * Listens for clients on the address (null: all) and port until Stop.
     */
    public synchronized void Start(InetAddress address, int port) throws IOException {
        _serverSocket = new ServerSocket(port, 50, address);
        // The acceptor works on this local copy, so it keeps serving this socket even if a later
        // Start replaces the field.
        ServerSocket serverSocket = _serverSocket;
        Thread acceptor = new Thread(() -> {
            // Closing the socket in Stop makes accept throw; the loop then sees isClosed and ends.
            while (!serverSocket.isClosed()) {
                try {
                    Socket client = serverSocket.accept();
                    Thread reader = new Thread(() -> Serve(client), "RPCService.Client");
                    reader.setDaemon(true);
                    reader.start();
                } catch (IOException e) {
                }
            }
        }, "RPCService.Accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public synchronized void Stop() throws IOException {
        if (_serverSocket != null) {
            _serverSocket.close();
        }
    }

    private void Serve(Socket client) {
        try (Socket socket = client) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            while (true) {
                // Read blocks for the next framed request; at end of stream readFully throws
                // EOFException, an IOException, which leaves the loop and lets try-with-resources
                // close the socket.
                TargetMethodParameter call = (TargetMethodParameter) CompactBinaryFormatter.fromByteBuffer(Read(in), "");
                Object[] answer;
                try {
                    // The answer always has two slots: the result with null, or null with the
                    // exception, which the client-side Invoke rethrows.
                    answer = new Object[]{InvokeMethodOnTarget(call.getMethodName(), call.getOverload(), call.getParameterList()), null};
                } catch (Exception e) {
                    answer = new Object[]{null, e};
                }
                Write(out, CompactBinaryFormatter.toByteBuffer(answer, ""));
            }
        } catch (IOException | ClassNotFoundException e) {
        }
    }

    static byte[] Read(DataInputStream in) throws IOException {
        byte[] header = new byte[10];
        in.readFully(header);
        // The header is the decimal length, left-justified and space-padded to 10 bytes, so it is
        // trimmed before parsing; for example "42" followed by eight spaces gives 42.
        byte[] data = new byte[Integer.parseInt(new String(header, StandardCharsets.US_ASCII).trim())];
        in.readFully(data);
        return data;
    }

    static void Write(DataOutputStream out, byte[] data) throws IOException {
        // %-10d left-justifies the length in a 10-character field, matching the 10 bytes Read
        // takes off first.
        out.write(String.format("%-10d", data.length).getBytes(StandardCharsets.US_ASCII));
        out.write(data);
        out.flush();
    }

    /**
     * Calls the method on the RPC service the socket is connected to and returns its result; an
     * exception of the call is thrown here.
     */
    public static Object Invoke(Socket socket, String methodName, int overload, Object... arguments) throws Exception {
        // Sends the call and then blocks for exactly one answer on the same socket, so calls on
        // one socket must not overlap or their answers could be mixed.
        Write(new DataOutputStream(socket.getOutputStream()), CompactBinaryFormatter.toByteBuffer(new TargetMethodParameter(methodName, overload, arguments), ""));
        Object[] answer = (Object[]) CompactBinaryFormatter.fromByteBuffer(Read(new DataInputStream(socket.getInputStream())), "");
        if (answer[1] != null) {
            throw (Exception) answer[1];
        }
        // The first slot holds the method's return value, null for a void method.
        return answer[0];
    }
}
