/*
 * Starts CitadelApp as its own JVM on the test classpath, with system properties naming the
 * generated data and assets, a screenshot folder, the play screen and a walk of 6, on LEVEL01A.
 * The test waits up to 180 seconds for a 0 exit. It then expects exactly one PNG, 1280 wide, and
 * samples every seventh pixel in both directions to tell a drawn level from a blank frame.
 */
package citadel.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import citadel.TestData;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The real program in screenshot mode, in a window of the X display the tests run under. */
class GameRunTest {

    @Test
    void screenshotModeSavesADrawnLevel(@TempDir File dir) throws Exception {
        ProcessBuilder pb = new ProcessBuilder(TestData.java(),
                "-cp", System.getProperty("java.class.path"),
                "-Dcitadel.data=" + TestData.data().getAbsolutePath(),
                "-Dcitadel.assets=" + TestData.assets().getAbsolutePath(),
                "-Dcitadel.screenshot=" + dir.getAbsolutePath() + File.separator,
                "-Dcitadel.screen=play", "-Dcitadel.walk=6",
                "citadel.game.CitadelApp", "LEVEL01A");
        // Selects OpenAL Soft's null driver, so the game runs with no sound device.
        pb.environment().put("ALSOFT_DRIVERS", "null");
        Process game = pb.inheritIO().start();
        assertTrue(game.waitFor(180, TimeUnit.SECONDS), "the game quits after its screenshot");
        assertEquals(0, game.exitValue());

        File[] shots = dir.listFiles((d, name) -> name.endsWith(".png"));
        assertEquals(1, shots.length);
        BufferedImage img = ImageIO.read(shots[0]);
        assertEquals(1280, img.getWidth());
        Set<Integer> colours = new HashSet<>();
        for (int y = 0; y < img.getHeight(); y += 7)
            for (int x = 0; x < img.getWidth(); x += 7) colours.add(img.getRGB(x, y));
        assertTrue(colours.size() > 40, "a drawn level, not a blank frame: " + colours.size() + " colours");
    }
}
