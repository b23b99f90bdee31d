package ua.com.bralania.id.companion;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Starts the stand-in sign-in backend (stubs/StandIn.java) once per test JVM and stops it when the
 * JVM exits (shutdown hook, and the stand-in's own exit on stdin EOF).
 * The "already started" flag is a system property, not a static field, because Robolectric loads
 * this class again in each sandbox class loader (statics are not shared; System properties are).
 * Surefire passes standin.source, standin.hosts, standin.dir (and optionally standin.port), and the
 * JVM options -Djdk.net.hosts.file=stubs/hosts and -Djavax.net.ssl.trustStore=... that route the
 * app's hosts to it.
 */
public final class StandInLauncher {
    private static final String FLAG = "standin.pid";

    private StandInLauncher() { }

    public static void ensureStarted() throws Exception {
        synchronized (System.getProperties()) {                 // one lock object shared by all class loaders
            if (System.getProperty(FLAG) != null) return;
            String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
            List<String> cmd = List.of(java, System.getProperty("standin.source", "stubs/StandIn.java"),
                    "--hosts", System.getProperty("standin.hosts", "stubs/hosts"),
                    "--dir", System.getProperty("standin.dir", "target/standin"),
                    "--port", System.getProperty("standin.port", "443"),
                    "--exit-on-stdin-eof");
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
            BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
            CompletableFuture<String> ready = new CompletableFuture<>();
            StringBuilder log = new StringBuilder();
            Thread drain = new Thread(() -> {
                try {
                    for (String l; (l = out.readLine()) != null; ) {
                        System.out.println("[stand-in] " + l);
                        if (!ready.isDone()) {
                            log.append(l).append('\n');
                            if (l.startsWith("READY")) ready.complete(l);
                        }
                    }
                } catch (Exception ignored) { }
                ready.complete(null);                            // EOF before READY = it died
            }, "stand-in-output");
            drain.setDaemon(true);
            drain.start();
            String line;
            try {
                line = ready.get(60, TimeUnit.SECONDS);
            } catch (TimeoutException e) {
                p.destroyForcibly();
                throw new IllegalStateException("stand-in not ready after 60 s:\n" + log);
            }
            if (line == null) throw new IllegalStateException("stand-in exited (" + p.waitFor() + "):\n" + log);
            System.setProperty(FLAG, String.valueOf(p.pid()));
        }
    }

    /**
     * Calls a stand-in actor endpoint (GET, e.g. "/standin/otp?email=a%40b.example") and returns
     * the JSON body as text, whatever the status code.
     */
    public static String actor(String pathAndQuery) throws Exception {
        ensureStarted();
        String port = System.getProperty("standin.port", "443");
        URL url = new URL("https://verify.service.example" + ("443".equals(port) ? "" : ":" + port) + pathAndQuery);
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setConnectTimeout(10_000);
        c.setReadTimeout(10_000);
        try {
            InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
            try (in) { return new String(in.readAllBytes(), StandardCharsets.UTF_8); }
        } catch (IOException e) {
            throw new IOException("stand-in actor " + pathAndQuery + " failed", e);
        } finally {
            c.disconnect();
        }
    }
}
