/*
 * Sets up a shared test environment once per JVM. The class initializer copies src/test/approot
 * into target/approot and fills three free ports into their markers, then points the APP_ROOT
 * property at the copy. Calling init only triggers that initializer. startServer and baseUrl give
 * a Jetty server on an ephemeral port with the REST dispatcher mounted, and startRedis launches a
 * throwaway redis-server.
 */
package com.huawei.bsp;

import com.huawei.bsp.roa.servlet.RestDispatcherServlet;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * Shared test setup: the app root (src/test/approot copied under target/ with its ports filled in),
 * Jetty with the ROA dispatcher at /rest/*, and redis-server processes.
 */
public final class TestEnv {

    public static final Path APP_ROOT = Paths.get("target", "approot").toAbsolutePath();

    /**
     * These are taken at class load, before the copy below, so the config text and any server
     * started later use the same numbers.
     */
    public static final int REDIS_PORT = freePort();

    public static final int CLUSTER_PORT = freePort();

    public static final int DEAD_PORT = freePort();

    static {
        Path source = Paths.get("src", "test", "approot");
        try (Stream<Path> files = Files.walk(source)) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                Path target = APP_ROOT.resolve(source.relativize(file).toString());
                Files.createDirectories(target.getParent());
                // Every marker occurrence is replaced, and existing copies are overwritten, so
                // each run starts again from the source files.
                Files.writeString(target, Files.readString(file).replace("@REDIS_PORT@", "" + REDIS_PORT)
                    .replace("@CLUSTER_PORT@", "" + CLUSTER_PORT).replace("@DEAD_PORT@", "" + DEAD_PORT));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        System.setProperty("APP_ROOT", APP_ROOT.toString());
    }

    private TestEnv() {
    }

    /**
     * Makes sure the app root is in place before the code under test reads it.
     */
    public static void init() {
    }

    /**
     * Replaces a text in the app root's etc/appversion.json.
     */
    public static void editAppVersion(String from, String to) throws IOException {
        Path file = APP_ROOT.resolve("etc/appversion.json");
        // Rewrites the copy in place, so later tests in the same run see the change; text that
        // does not occur leaves the file as it was.
        Files.writeString(file, Files.readString(file).replace(from, to));
    }

    public static Server startServer(ServletContextHandler context) throws Exception {
        Server server = new Server(0);
        context.addServlet(RestDispatcherServlet.class, "/rest/*");
        server.setHandler(context);
        server.start();
        return server;
    }

    public static String baseUrl(Server server) {
        return "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    public static Process startRedis(int port, String password, String... extra) throws Exception {
        File dir = Files.createTempDirectory("redis").toFile();
        List<String> cmd = new ArrayList<>(List.of("redis-server", "--port", "" + port, "--bind", "127.0.0.1",
            "--save", "", "--appendonly", "no", "--requirepass", password, "--dir", dir.getPath()));
        cmd.addAll(List.of(extra));
        Process process = new ProcessBuilder(cmd).redirectErrorStream(true)
            .redirectOutput(new File(dir, "redis.log")).start();
        // Polls up to 100 times, 100 ms apart, so for about ten seconds, until a TCP connect
        // succeeds; server output goes to redis.log in the temp dir.
        for (int i = 0; i < 100; i++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return process;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("redis-server did not start on " + port);
    }

    private static int freePort() {
        // Binding port 0 lets the OS pick a free port, which is released when the socket closes.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
