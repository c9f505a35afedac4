/* Stand-in for a network ESC/POS receipt printer (printer type NET: SYS 31 host, SYS 32 port).
 * Such a printer listens on a TCP port (9100 by convention), takes each connection as one print
 * job and prints the raw ESC/POS bytes it receives. This stand-in listens on a localhost port
 * and keeps every byte it receives, per connection, so tests (or a person, through main) can see
 * what would have been printed. It does not answer status requests. */
package stubs.printer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class NetPrinterStandIn {
    /** The app encodes slips with Cp1252 (or UTF-8 on the raw socket path); Cp1252 shows both. */
    public static final Charset SLIP_CHARSET = Charset.forName("windows-1252");

    private final int requestedPort;
    private final List<byte[]> jobs = new ArrayList<>();
    private final List<Socket> openSockets = new ArrayList<>();
    private ServerSocket serverSocket;
    private Thread acceptThread;
    private volatile Consumer<byte[]> onJob;

    /** @param port the localhost port to listen on; 0 takes any free port (see getPort()). */
    public NetPrinterStandIn(int port) {
        this.requestedPort = port;
    }

    /** Called with each job's bytes once its connection has closed. */
    public NetPrinterStandIn onJob(Consumer<byte[]> listener) {
        this.onJob = listener;
        return this;
    }

    public synchronized NetPrinterStandIn start() throws IOException {
        if (serverSocket != null) {
            return this;
        }
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort));
        final ServerSocket server = serverSocket;
        acceptThread = new Thread(() -> acceptLoop(server), "net-printer-stand-in:" + server.getLocalPort());
        acceptThread.setDaemon(true);
        acceptThread.start();
        return this;
    }

    public synchronized int getPort() {
        if (serverSocket == null) {
            throw new IllegalStateException("not started");
        }
        return serverSocket.getLocalPort();
    }

    public String getHost() {
        return InetAddress.getLoopbackAddress().getHostAddress();
    }

    public void stop() {
        Thread thread;
        synchronized (this) {
            if (serverSocket == null) {
                return;
            }
            try {
                serverSocket.close();
            } catch (IOException ignored) {
                // closing anyway
            }
            for (Socket socket : openSockets) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                    // closing anyway
                }
            }
            openSockets.clear();
            serverSocket = null;
            thread = acceptThread;
            acceptThread = null;
        }
        try {
            thread.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void acceptLoop(ServerSocket server) {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                synchronized (this) {
                    openSockets.add(socket);
                }
                Thread reader = new Thread(() -> readJob(socket), "net-printer-job");
                reader.setDaemon(true);
                reader.start();
            } catch (SocketException closed) {
                return;
            } catch (IOException e) {
                System.err.println("NetPrinterStandIn: accept failed: " + e.getMessage());
            }
        }
    }

    private void readJob(Socket socket) {
        ByteArrayOutputStream job = new ByteArrayOutputStream();
        try (Socket s = socket; InputStream in = s.getInputStream()) {
            byte[] buffer = new byte[4096];
            int read;
            // A job is stored only when the client closes or resets its connection, while a
            // network printer prints the commands as they arrive.
            while ((read = in.read(buffer)) != -1) {
                job.write(buffer, 0, read);
            }
        } catch (IOException e) {
            // connection reset or stand-in stopped: keep what arrived
        }
        byte[] bytes = job.toByteArray();
        synchronized (this) {
            openSockets.remove(socket);
            jobs.add(bytes);
            notifyAll();
        }
        Consumer<byte[]> listener = onJob;
        if (listener != null) {
            listener.accept(bytes);
        }
    }

    /** One entry per closed connection, in arrival order. */
    public synchronized List<byte[]> getJobs() {
        List<byte[]> copy = new ArrayList<>();
        for (byte[] job : jobs) {
            copy.add(job.clone());
        }
        return copy;
    }

    /** Every byte received so far, all jobs joined in arrival order. */
    public synchronized byte[] getReceivedBytes() {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (byte[] job : jobs) {
            all.write(job, 0, job.length);
        }
        return all.toByteArray();
    }

    /** All received bytes decoded as Cp1252 (ESC/POS control bytes stay in as chars). */
    public String getReceivedText() {
        return new String(getReceivedBytes(), SLIP_CHARSET);
    }

    public synchronized void clear() {
        jobs.clear();
    }

    /** Waits until at least count jobs have arrived; returns whether they did within timeoutMillis. */
    public synchronized boolean awaitJobs(int count, long timeoutMillis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (jobs.size() < count) {
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) {
                return false;
            }
            wait(left);
        }
        return true;
    }

    /** Shows a job as text: printable chars as they are, other bytes as <hex>, line feeds kept. */
    public static String readable(byte[] job) {
        StringBuilder out = new StringBuilder();
        for (byte b : job) {
            int v = b & 0xFF;
            if (v == '\n') {
                out.append('\n');
            } else if (v >= 0x20 && v != 0x7F) {
                out.append(new String(new byte[]{b}, SLIP_CHARSET));
            } else {
                out.append(String.format("<%02X>", v));
            }
        }
        return out.toString();
    }

    /** Runs the stand-in until killed: java stubs.printer.NetPrinterStandIn [port] (default 9100). */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9100;
        NetPrinterStandIn printer = new NetPrinterStandIn(port);
        printer.onJob(job -> {
            System.out.println("---- print job: " + job.length + " bytes ----");
            System.out.println(readable(job));
            System.out.println("---- end of job ----");
            System.out.flush();
        });
        printer.start();
        System.out.println("Network receipt printer stand-in listening on " + printer.getHost() + ":" + printer.getPort());
        Runtime.getRuntime().addShutdownHook(new Thread(printer::stop));
        Thread.currentThread().join();
    }
}
