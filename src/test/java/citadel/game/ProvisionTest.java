/*
 * Finds a free local port and points the citadel.source property at a snapshot URL on it.
 * withServer then runs the snapshot server script over a given folder, serving at a given path,
 * for one job. The download test checks that a 404 and an archive without GAME/MAPS both leave the
 * target untouched, while a good archive replaces it with only the data. The first-start test runs
 * ensure() to convert data into assets.
 */
package citadel.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import citadel.TestData;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Provisioning: the Download choice against the stand-in snapshot server, and the first-start
 *  conversion. */
class ProvisionTest {

    static int port;

    @BeforeAll
    static void pointAtLocalServer() throws Exception {
        // Port 0 lets the system pick a free port. The socket is closed at once so the server
        // process can bind it.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        System.setProperty("citadel.source", "http://127.0.0.1:" + port + "/snapshot.zip");
    }

    /** Runs the stand-in server over a folder, at a path, for the length of one download. */
    static void withServer(File data, String path, Provision.Job job) throws Exception {
        Process server = new ProcessBuilder(TestData.java(), "stubs/SnapshotServer.java",
                data.getPath(), String.valueOf(port), path).inheritIO().start();
        try {
            // Polls until the server accepts, about 300 tries 100 ms apart, rethrowing the last
            // failure after that.
            for (int i = 0; ; i++) {
                try (Socket s = new Socket("127.0.0.1", port)) {
                    break;
                } catch (IOException notYet) {
                    if (i > 300) throw notYet;
                    Thread.sleep(100);
                }
            }
            job.run();
        } finally {
            server.destroy();
            server.waitFor();
        }
    }

    @Test
    void downloadKeepsOnlyTheDataAndRefusesBadAnswers(@TempDir File dir) throws Exception {
        File target = new File(dir, "Data");
        File marker = new File(target, "old.txt");
        Files.createDirectories(target.toPath());
        Files.writeString(marker.toPath(), "old");

        withServer(TestData.data(), "/other.zip", () ->
                assertThrows(IOException.class, () -> Provision.download(target), "404"));
        assertTrue(marker.isFile(), "the old folder is left as it was");

        File noMaps = new File(dir, "NoMaps");
        Files.createDirectories(noMaps.toPath().resolve("GAME/Store"));
        Files.writeString(noMaps.toPath().resolve("GAME/Store/TEXT.ENG"), "@x");
        withServer(noMaps, "/snapshot.zip", () ->
                assertThrows(IOException.class, () -> Provision.download(target), "no GAME/MAPS"));
        assertTrue(marker.isFile());

        withServer(TestData.data(), "/snapshot.zip", () -> Provision.download(target));
        assertTrue(new File(target, "GAME/MAPS/LEVEL01A.MAP").isFile());
        assertEquals(new File(TestData.data(), "INTRO/ANIM2/start").length(),
                new File(target, "INTRO/ANIM2/start").length());
        // After a good download, the old marker file is gone, no README or nested Data folder was
        // kept, and no Data.part folder remains.
        assertTrue(!marker.exists() && !new File(target, "README").exists() && !new File(target, "Data").exists());
        assertTrue(!new File(dir, "Data.part").exists());
    }

    @Test
    void firstStartConvertsTheData(@TempDir File dir) throws Exception {
        File assets = new File(dir, "assets");
        System.setProperty("citadel.data", TestData.data().getPath());
        System.setProperty("citadel.assets", assets.getPath());
        assertTrue(Provision.ensure());
        assertTrue(new File(assets, "gfx/complex1/wall_00.png").isFile());
        assertTrue(new File(assets, "sounds/door1.wav").isFile());
        assertTrue(!new File(dir, "assets.part").exists());
        // ensure leaves both properties set to absolute paths.
        assertEquals(TestData.data().getAbsolutePath(), System.getProperty("citadel.data"));
        assertEquals(assets.getAbsolutePath(), System.getProperty("citadel.assets"));
    }
}
