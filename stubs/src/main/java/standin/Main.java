// Stand-in server: command-line start (`java standin.Main <runDir> [--no-vault] [--no-papi]`).
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Starts the server in runDir (relative to the current directory), loads the jars in
 * runDir/plugins/, then ticks 20 times a second on this thread. A reader thread queues console
 * lines from stdin; they run here, on the main thread, between ticks. `stop` or end of input
 * disables the plug-ins and exits 0.
 */
public final class Main {
    private static final long TICK_NANOS = TimeUnit.MILLISECONDS.toNanos(50);
    /** Queued by the reader when stdin ends. */
    private static final String END = "\u0000end";

    private Main() {
    }

    public static void main(String[] args) throws InterruptedException {
        String dir = null;
        boolean vault = true;
        boolean papi = true;
        for (String a : args) {
            switch (a) {
                case "--no-vault" -> vault = false;
                case "--no-papi" -> papi = false;
                default -> {
                    if (a.startsWith("--") || dir != null) {
                        System.err.println("usage: standin.Main <runDir> [--no-vault] [--no-papi]");
                        System.exit(2);
                    }
                    dir = a;
                }
            }
        }
        if (dir == null) {
            System.err.println("usage: standin.Main <runDir> [--no-vault] [--no-papi]");
            System.exit(2);
        }

        // Under Maven's exec:java the working directory stays where mvn was started.
        StandinServer server = StandinServer.start(Path.of(dir), vault, papi);
        server.echo(line -> {
            System.out.println(line);
            System.out.flush();
        });
        // `wait` ticks at the real rate from the console.
        server.setWaitPauseMillis(50);
        server.output().forEach(System.out::println);
        server.loadPluginsFolder();
        server.enablePlugins();
        server.info("Ready: type help for the verbs");

        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        boolean echoInput = System.console() == null;
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String l; (l = in.readLine()) != null; ) lines.add(l);
            } catch (IOException e) {
                System.err.println("stdin: " + e);
            }
            lines.add(END);
        }, "standin-console");
        reader.setDaemon(true);
        reader.start();

        long next = System.nanoTime();
        while (!server.isStopped()) {
            for (String l; !server.isStopped() && (l = lines.poll()) != null; ) {
                if (l.equals(END)) {
                    server.stop();
                    break;
                }
                // Piped input is not shown by a terminal, so it is echoed to keep a run readable.
                if (echoInput && !l.isBlank()) System.out.println("> " + l);
                try {
                    server.console(l);
                } catch (RuntimeException e) {
                    // A failing line must not end the server; it is reported like a failed task.
                    server.log(java.util.logging.Level.SEVERE, "Console line failed: " + l, e);
                }
            }
            if (server.isStopped()) break;
            server.tick();
            next += TICK_NANOS;
            long sleep = next - System.nanoTime();
            if (sleep > 0) TimeUnit.NANOSECONDS.sleep(sleep);
            // After a long console line (e.g. wait) the clock restarts instead of catching up.
            else next = System.nanoTime();
        }
        System.out.flush();
        System.exit(0);
    }
}
