/*
 * STAND-IN SNAPSHOT SERVER. Stands in for the code host that serves the pinned snapshot zip of the
 * game data, which cannot be reached from here. It serves the given Data folder as a zip whose
 * entries all sit under one top-level folder and then Data/, built afresh for each request, on
 * 127.0.0.1 only, at one path (default /snapshot.zip), and answers 404 for any other path.
 * Run: java stubs/SnapshotServer.java <DataDir> <port> [path]
 * then start the game with -Dcitadel.source=http://127.0.0.1:<port>/snapshot.zip
 */

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class SnapshotServer {

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.out.println("usage: java stubs/SnapshotServer.java <DataDir> <port> [path]");
            System.exit(2);
        }
        Path data = new File(args[0]).toPath();
        int port = Integer.parseInt(args[1]);
        String path = args.length > 2 ? args[2] : "/snapshot.zip";
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                if (!exchange.getRequestURI().getPath().equals(path)) {
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
                byte[] zip = zip(data);
                exchange.getResponseHeaders().set("Content-Type", "application/zip");
                exchange.sendResponseHeaders(200, zip.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(zip);
                }
            }
        });
        server.start();
        System.out.println("serving " + data.toAbsolutePath() + " at http://127.0.0.1:" + port + path);
    }

    /** snapshot/README, then snapshot/Data/... for every file and folder under data. */
    static byte[] zip(Path data) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(buf); Stream<Path> walk = Files.walk(data)) {
            zip.putNextEntry(new ZipEntry("snapshot/"));
            zip.putNextEntry(new ZipEntry("snapshot/README"));
            zip.write("stand-in snapshot\n".getBytes());
            List<Path> all = walk.sorted().collect(Collectors.toList());
            for (Path p : all) {
                String name = "snapshot/Data/" + data.relativize(p).toString().replace(File.separatorChar, '/');
                if (Files.isDirectory(p)) {
                    zip.putNextEntry(new ZipEntry(name.endsWith("/") ? name : name + "/"));
                } else {
                    zip.putNextEntry(new ZipEntry(name));
                    zip.write(Files.readAllBytes(p));
                }
            }
        }
        return buf.toByteArray();
    }
}
