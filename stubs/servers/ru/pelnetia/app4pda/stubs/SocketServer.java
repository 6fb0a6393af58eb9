/*
 * Stand-in for the app server's websocket, which pushes update messages to the app and can't be
 * had. A small RFC 6455 server on a JDK ServerSocket at 127.0.0.1 (port chosen at start): it
 * answers the opening handshake, sends the text messages it is given (such as
 * {"action":"update_app","data":{...}} and {"action":"ping"}) to every open connection as
 * unmasked text frames, unmasks the client's frames and records the text ones as answers, answers
 * a ping frame with a pong and a close frame with a close frame. drop() breaks the connections
 * without a close frame, as a lost network would.
 */
package ru.pelnetia.app4pda.stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SocketServer {
    private static final String GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";

    private final ServerSocket server;
    private final List<Socket> open = new CopyOnWriteArrayList<>();
    private final List<String> answers = new CopyOnWriteArrayList<>();
    private volatile int connections;

    private SocketServer() throws IOException {
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!server.isClosed()) {
                    try {
                        final Socket socket = server.accept();
                        Thread connection = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                serve(socket);
                            }
                        }, "SocketServer-connection");
                        connection.setDaemon(true);
                        connection.start();
                    } catch (IOException e) {
                        // closed
                    }
                }
            }
        }, "SocketServer");
        thread.setDaemon(true);
        thread.start();
    }

    public static SocketServer start() throws IOException {
        return new SocketServer();
    }

    public String getUrl() {
        return "ws://127.0.0.1:" + server.getLocalPort() + "/";
    }

    public void stop() {
        try {
            server.close();
        } catch (IOException e) {
            // already closed
        }
        drop();
    }

    /** The number of handshakes answered so far. */
    public int getConnections() {
        return connections;
    }

    /** The connections open now. */
    public int getOpen() {
        return open.size();
    }

    /** The text messages the clients sent, oldest first. */
    public List<String> getAnswers() {
        return new ArrayList<>(answers);
    }

    /** Sends the text message to every open connection. */
    public void send(String text) throws IOException {
        for (Socket socket : open) {
            writeFrame(socket, 0x1, text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Closes every connection without a close frame. */
    public void drop() {
        for (Socket socket : open) {
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
        open.clear();
    }

    private void serve(Socket socket) {
        try {
            InputStream in = socket.getInputStream();
            String key = null;
            for (String line = readLine(in); line != null && line.length() > 0; line = readLine(in)) {
                int colon = line.indexOf(':');
                if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Sec-WebSocket-Key")) {
                    key = line.substring(colon + 1).trim();
                }
            }
            OutputStream out = socket.getOutputStream();
            if (key == null) {
                out.write("HTTP/1.1 400 Bad Request\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                socket.close();
                return;
            }
            String accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                    .digest((key + GUID).getBytes(StandardCharsets.US_ASCII)));
            synchronized (socket) {
                out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                        + "Sec-WebSocket-Accept: " + accept + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                out.flush();
            }
            open.add(socket);
            connections++;
            readFrames(socket, new DataInputStream(in));
        } catch (IOException | NoSuchAlgorithmException e) {
            // the connection ended
        } finally {
            open.remove(socket);
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    private void readFrames(Socket socket, DataInputStream in) throws IOException {
        while (true) {
            int first = in.readUnsignedByte();
            int second = in.readUnsignedByte();
            int opcode = first & 0x0F;
            long length = second & 0x7F;
            if (length == 126) {
                length = in.readUnsignedShort();
            } else if (length == 127) {
                length = in.readLong();
            }
            byte[] mask = new byte[4];
            if ((second & 0x80) != 0) {
                in.readFully(mask);
            }
            byte[] payload = new byte[(int) length];
            in.readFully(payload);
            for (int i = 0; i < payload.length; i++) {
                payload[i] ^= mask[i % 4];
            }
            if (opcode == 0x1) {
                answers.add(new String(payload, StandardCharsets.UTF_8));
            } else if (opcode == 0x8) {
                writeFrame(socket, 0x8, payload);
                return;
            } else if (opcode == 0x9) {
                writeFrame(socket, 0xA, payload);
            }
        }
    }

    private static void writeFrame(Socket socket, int opcode, byte[] payload) throws IOException {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(0x80 | opcode);
        if (payload.length < 126) {
            frame.write(payload.length);
        } else if (payload.length < 65536) {
            frame.write(126);
            frame.write(payload.length >> 8);
            frame.write(payload.length & 0xFF);
        } else {
            frame.write(127);
            for (int shift = 56; shift >= 0; shift -= 8) {
                frame.write((int) ((long) payload.length >> shift) & 0xFF);
            }
        }
        frame.write(payload);
        synchronized (socket) {
            OutputStream out = socket.getOutputStream();
            out.write(frame.toByteArray());
            out.flush();
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) {
                return null;
            }
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }
}
