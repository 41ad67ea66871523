/*
 * Stand-in for the game server's SA-MP query port: a UDP responder on loopback that answers
 * the 'i' (information) query with its player count, maximum and host name.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.charset.Charset;

public final class QueryStub implements AutoCloseable {
    private final DatagramSocket socket;

    public QueryStub(int port, int players, int max, String name) throws SocketException {
        socket = new DatagramSocket(port, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            byte[] buffer = new byte[512];
            while (!socket.isClosed()) {
                try {
                    DatagramPacket query = new DatagramPacket(buffer, buffer.length);
                    socket.receive(query);
                    if (query.getLength() < 11 || !new String(buffer, 0, 4, "US-ASCII").equals("SAMP") || buffer[10] != 'i') continue;
                    byte[] hostName = name.getBytes(Charset.forName("windows-1252"));
                    ByteArrayOutputStream answer = new ByteArrayOutputStream();
                    answer.write(buffer, 0, 11);    // the query's own header, opcode included
                    answer.write(0);                // no password
                    writeLittleEndian(answer, players, 2);
                    writeLittleEndian(answer, max, 2);
                    writeLittleEndian(answer, hostName.length, 4);
                    // The answer ends after the host name, while a SA-MP server also sends the
                    // game mode and language, each length-prefixed.
                    answer.write(hostName);
                    socket.send(new DatagramPacket(answer.toByteArray(), answer.size(), query.getSocketAddress()));
                } catch (Exception closed) {
                    // the socket was closed, or one answer failed: the loop goes on while it is open
                }
            }
        }, "query-stub");
        thread.setDaemon(true);
        thread.start();
    }

    private static void writeLittleEndian(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = 0; i < bytes; i++) out.write((value >> (8 * i)) & 0xFF);
    }

    @Override
    public void close() {
        socket.close();
    }
}
