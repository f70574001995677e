/*
 * Stands in for the PC streaming client's receiver, the side the QR code's rtmp address names
 * (rtmp://127.0.0.1:PORT?wifi=...), and for CC's link server (mlive.link.url). It listens on
 * 127.0.0.1:PORT and records each connection and the packets that the native stream stand-in
 * (stubs/native/mlivestream.c) sends: a type byte ('M' metadata, 'V' video frame, 'U' user frame,
 * 'T' upload-test bytes), a 4-byte big-endian length, an 8-byte big-endian timestamp, then the
 * bytes.
 */
package stubs;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public final class PushReceiver {

    public static final class Packet {
        public final char type;
        public final long timestamp;
        public final byte[] data;

        Packet(char type, long timestamp, byte[] data) {
            this.type = type;
            this.timestamp = timestamp;
            this.data = data;
        }
    }

    private final ServerSocket mServer;
    private final List<Packet> mPackets = new ArrayList<Packet>();
    private final List<Socket> mOpen = new ArrayList<Socket>();
    private int mConnections;
    private int mClosed;

    private PushReceiver(int port) throws IOException {
        mServer = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        final Socket s = mServer.accept();
                        synchronized (PushReceiver.this) {
                            mConnections++;
                            if (mServer.isClosed()) {
                                // accepted while close() ran: dropped as the others
                                s.close();
                            } else {
                                mOpen.add(s);
                            }
                        }
                        Thread reader = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                read(s);
                            }
                        }, "push-receiver-conn");
                        reader.setDaemon(true);
                        reader.start();
                    }
                } catch (IOException closed) {
                    // close() ends the accept loop
                }
            }
        }, "push-receiver");
        t.setDaemon(true);
        t.start();
    }

    /** Starts listening on 127.0.0.1:port; port 0 takes a free one. */
    public static PushReceiver listen(int port) throws IOException {
        return new PushReceiver(port);
    }

    /** The port it listens (or listened) on. */
    public int port() {
        return mServer.getLocalPort();
    }

    private void read(Socket s) {
        try {
            DataInputStream in = new DataInputStream(s.getInputStream());
            while (true) {
                char type = (char) in.readUnsignedByte();
                byte[] data = new byte[in.readInt()];
                long ts = in.readLong();
                in.readFully(data);
                synchronized (this) {
                    mPackets.add(new Packet(type, ts, data));
                }
            }
        } catch (EOFException end) {
            // the sender closed the stream
        } catch (IOException e) {
            // reset by the sender or closed here
        } finally {
            try {
                s.close();
            } catch (IOException ignored) {
            }
            synchronized (this) {
                mClosed++;
            }
        }
    }

    /** Connections accepted so far. */
    public synchronized int connections() {
        return mConnections;
    }

    /** Connections the sender has ended. */
    public synchronized int closedConnections() {
        return mClosed;
    }

    /** Every packet received, in order. */
    public synchronized List<Packet> packets() {
        return new ArrayList<Packet>(mPackets);
    }

    /** Stops listening and drops the open connections, as a PC client that quits. */
    public void close() throws IOException {
        mServer.close();
        synchronized (this) {
            for (Socket s : mOpen) {
                s.close();
            }
        }
    }
}
