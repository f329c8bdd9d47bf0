/*
 * Starts the Python stream and file server as a child process on the fixed local port 18000, and
 * stops it. One static process and its extra arguments are shared by all tests in the JVM. A start
 * with the same arguments reuses whatever already listens on the port, including a server this
 * class did not start. A start with different arguments replaces the running child. Readiness is
 * judged only by whether a TCP connect succeeds.
 */
package com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Runs the stand-in SHOUTcast / file host (stubs/shoutcast_server.py) on 127.0.0.1:18000. */
final class StubServer {
    static final int PORT = 18000;
    private static Process process;
    private static String[] args;

    static {
        // Stops the child when the JVM exits, so the Python process does not outlive the test run.
        Runtime.getRuntime().addShutdownHook(new Thread(StubServer::stop));
    }

    static void start() {
        start(new String[0]);
    }

    /** Starts the server unless one listens; one started here with other extra args restarts. */
    static synchronized void start(String... extraArgs) {
        // A child started with other flags is stopped first, so the new flags apply instead of the
        // running server being reused.
        if (process != null && !Arrays.equals(args, extraArgs)) {
            stop();
        }
        if (isListening()) {
            return;
        }
        List<String> command = new ArrayList<>(Arrays.asList(
                "python3", "stubs/shoutcast_server.py", "--port", String.valueOf(PORT)));
        command.addAll(Arrays.asList(extraArgs));
        try {
            process = new ProcessBuilder(command).inheritIO().start();
            // Keeps a copy, so a later change to the caller's array cannot alter the comparison
            // made on the next start.
            args = extraArgs.clone();
            // Polls every 100 ms for up to 10 s, and gives up early if the child has already
            // exited, for example because the port was taken.
            for (long end = System.currentTimeMillis() + 10_000; !isListening(); Thread.sleep(100)) {
                if (!process.isAlive() || System.currentTimeMillis() > end) {
                    stop();
                    throw new IllegalStateException("the stub server did not start on port " + PORT);
                }
            }
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("cannot start the stub server", e);
        }
    }

    /** Stops a server started here (for the "server down" paths); another one is left alone. */
    static synchronized void stop() {
        if (process == null) {
            return;
        }
        process.destroy();
        try {
            // Allows 5 s after the polite destroy before forcing the process to end.
            if (!process.waitFor(5, TimeUnit.SECONDS)) {
                process.destroyForcibly().waitFor();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Cleared even after an interrupt, so the next start launches a fresh child.
        process = null;
    }

    static boolean isListening() {
        try (Socket socket = new Socket()) {
            // The 200 ms connect timeout keeps each poll short when nothing answers.
            socket.connect(new InetSocketAddress("127.0.0.1", PORT), 200);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
