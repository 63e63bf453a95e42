/*
 * Launches local S3 and Azure blob emulator processes for tests, each on a loopback port chosen by
 * binding port zero, with their data and logs under one temporary work directory per instance.
 * Each start method first makes sure the npm packages are installed under the prefix. It then
 * launches the binary with output sent to a per-server log and polls the port until it accepts a
 * connection. Every launched process is recorded, so close can stop them and delete the work
 * directory; create an instance, start servers, then close it.
 */
package com.couchbase.analytics.external;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Starts the npm-served stand-ins for cloud storage on free loopback ports: s3rver for S3 and
 * azurite for Azure Blob storage. The packages are installed into target/npm on first use (or
 * taken from $ANALYTICS_NPM_PREFIX when set).
 */
final class LocalStorageServers implements AutoCloseable {
    /**
     * Installed together in one npm call; a changed version only takes effect when the prefix
     * lacks one of the two binaries, because prefix() skips installing when both exist.
     */
    static final String S3RVER = "s3rver@3.7.1";
    static final String AZURITE = "azurite@3.37.0";

    /**
     * Each process launched by start, in launch order, including any that never opened its port.
     */
    private final List<Process> processes = new ArrayList<>();
    /**
     * Holds each server's data subdirectory and NAME.log; close deletes it.
     */
    private final Path workDir;

    LocalStorageServers() throws IOException {
        workDir = Files.createTempDirectory("links-storage");
    }

    private static Path prefix() throws IOException, InterruptedException {
        String env = System.getenv("ANALYTICS_NPM_PREFIX");
        // The relative default resolves against the JVM's working directory.
        Path prefix = Path.of(env != null ? env : "target/npm").toAbsolutePath();
        // Both binaries present means the prefix is reused as is, without checking which versions
        // it holds.
        if (!Files.exists(prefix.resolve("node_modules/.bin/s3rver"))
                || !Files.exists(prefix.resolve("node_modules/.bin/azurite-blob"))) {
            Files.createDirectories(prefix);
            Process npm = new ProcessBuilder("npm", "install", "--prefix", prefix.toString(), "--no-audit", "--no-fund",
                    S3RVER, AZURITE).redirectErrorStream(true).redirectOutput(prefix.resolve("install.log").toFile())
                            .start();
            // On timeout waitFor returns false and npm is still running, hence destroyForcibly;
            // exitValue is read only after waitFor returned true, thanks to short-circuiting.
            if (!npm.waitFor(5, TimeUnit.MINUTES) || npm.exitValue() != 0) {
                npm.destroyForcibly();
                throw new IOException("npm install failed; see " + prefix.resolve("install.log"));
            }
        }
        return prefix;
    }

    /**
     * The OS picks a free loopback port; the socket is closed on return, so the number is handed
     * to a server that binds it next.
     */
    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    /** Starts s3rver with one bucket and returns its endpoint, e.g. http://127.0.0.1:PORT. */
    String startS3(String bucket) throws Exception {
        int port = freePort();
        File dir = Files.createDirectories(workDir.resolve("s3")).toFile();
        start(List.of(prefix().resolve("node_modules/.bin/s3rver").toString(), "--directory", dir.getPath(),
                "--address", "127.0.0.1", "--port", String.valueOf(port), "--configure-bucket", bucket, "--silent"),
                Map.of(), port, "s3rver");
        return "http://127.0.0.1:" + port;
    }

    /**
     * Starts azurite's blob service with one account whose key is made here; returns the endpoint
     * http://127.0.0.1:PORT/ACCOUNT.
     */
    String startAzure(String account, String key) throws Exception {
        int port = freePort();
        File dir = Files.createDirectories(workDir.resolve("azure")).toFile();
        // Account and key are passed in the child's environment as ACCOUNT:KEY, not on the command
        // line.
        start(List.of(prefix().resolve("node_modules/.bin/azurite-blob").toString(), "--blobHost", "127.0.0.1",
                "--blobPort", String.valueOf(port), "--location", dir.getPath(), "--silent", "--skipApiVersionCheck"),
                Map.of("AZURITE_ACCOUNTS", account + ":" + key), port, "azurite");
        return "http://127.0.0.1:" + port + "/" + account;
    }

    /**
     * 32 random bytes Base64-encode to 44 characters ending in one '=' pad (32 = 3 × 10 + 2).
     */
    static String newAzureKey() {
        byte[] key = new byte[32];
        new java.security.SecureRandom().nextBytes(key);
        return Base64.getEncoder().encodeToString(key);
    }

    /**
     * Returns once a TCP connect succeeds; throws after 60 seconds, or sooner if the process
     * exits, naming NAME.log in the work directory.
     */
    private void start(List<String> command, Map<String, String> env, int port, String name) throws Exception {
        ProcessBuilder pb = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(workDir.resolve(name + ".log").toFile());
        pb.environment().putAll(env);
        Process process = pb.start();
        // Registered before waiting, so close still stops a process that never opened its port.
        processes.add(process);
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(60);
        while (System.nanoTime() < deadline) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException e) {
                // An exited process will never bind, so polling stops instead of waiting out the
                // deadline.
                if (!process.isAlive()) {
                    break;
                }
                Thread.sleep(200);
            }
        }
        throw new IOException(name + " did not start; see " + workDir.resolve(name + ".log"));
    }

    @Override
    public void close() {
        for (Process process : processes) {
            // Ordinary termination first, with up to 5 seconds per process before a forced kill.
            process.destroy();
            try {
                if (!process.waitFor(5, TimeUnit.SECONDS)) {
                    process.destroyForcibly();
                }
            } catch (InterruptedException e) {
                // Restoring the interrupt flag lets the loop continue; later waitFor calls may
                // then throw at once, and those processes are force-killed as well.
                process.destroyForcibly();
                Thread.currentThread().interrupt();
            }
        }
        // Walk lists parents before children, so reverse order deletes files before their
        // directories; failed deletes are ignored.
        try (java.util.stream.Stream<Path> files = Files.walk(workDir)) {
            files.sorted(java.util.Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        } catch (IOException e) {
            // left in the temp directory
        }
    }
}
