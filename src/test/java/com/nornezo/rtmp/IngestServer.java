/*
 * Starts an nginx RTMP server and gives each instance its own temporary directory for config, logs
 * and recordings. The constructor fills the config template, starts nginx and blocks until it
 * accepts connections. recording and accessLog read what nginx wrote, and stop ends the process
 * and deletes the directory. Stream names go after the "/live" in url.
 */
package com.nornezo.rtmp;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;

/** Runs the RTMP ingest stand-in, nginx with stubs/nginx-rtmp.conf, on a free loopback port. */
public final class IngestServer {
    public final File dir;
    public final String url;
    private final Process nginx;

    public IngestServer() throws Exception {
        dir = Files.createTempDirectory("ingest").toFile();
        int port;
        // Binding port 0 on loopback gets a free port from the system; the socket closes at once
        // so nginx can take the port.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = s.getLocalPort();
        }
        url = "rtmp://127.0.0.1:" + port + "/live";
        // The placeholders get the directory and the port, and "user root;" goes in only when the
        // tests run as root.
        String conf = new String(Files.readAllBytes(Paths.get("stubs/nginx-rtmp.conf")), UTF_8)
                .replace("@USER@", "root".equals(System.getProperty("user.name")) ? "user root;" : "")
                .replace("@DIR@", dir.getPath()).replace("@PORT@", "" + port);
        File file = new File(dir, "nginx.conf");
        Files.write(file.toPath(), conf.getBytes(UTF_8));
        nginx = new ProcessBuilder("/usr/sbin/nginx", "-p", dir.getPath(), "-c", file.getPath(), "-e", dir + "/error.log")
                .redirectErrorStream(true).redirectOutput(new File(dir, "nginx.out")).start();
        // Tries to connect every 10 ms, up to 301 tries or about three seconds, and rethrows the
        // last failure if nginx never listens.
        for (int i = 0; ; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException e) {
                if (i == 300) throw e;
                Thread.sleep(10);
            }
        }
    }

    public File recording(String name) {
        return new File(dir, name + ".flv");
    }

    public String accessLog() throws IOException {
        File log = new File(dir, "rtmp_access.log");
        // Gives empty text while nginx hasn't written the log yet.
        return log.exists() ? new String(Files.readAllBytes(log.toPath()), UTF_8) : "";
    }

    public void stop() throws InterruptedException {
        nginx.destroy();
        nginx.waitFor();
        File[] files = dir.listFiles();
        // Deletes only the files directly in the directory. listFiles gives null once the
        // directory is gone, so a second stop still completes.
        for (int i = 0; files != null && i < files.length; i++) files[i].delete();
        dir.delete();
    }
}
