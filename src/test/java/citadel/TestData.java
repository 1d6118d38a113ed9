/*
 * The tests' data: the stand-in generator's output (stubs/MakeData.java), made once per test run
 * under target/test-data, and the converted assets made from it by the convert tool.
 */
package citadel;

import citadel.tools.Convert;

import java.io.File;
import java.nio.file.Paths;

public final class TestData {

    private static File data, assets;

    private TestData() {}

    /** The generated Data folder. */
    public static synchronized File data() throws Exception {
        if (data == null) {
            File dir = new File("target/test-data/Data");
            run(java(), "stubs/MakeData.java", dir.getPath());
            data = dir;
        }
        return data;
    }

    /** The generated data converted into assets. */
    public static synchronized File assets() throws Exception {
        if (assets == null) {
            File dir = new File("target/test-data/assets");
            Convert.main(new String[] {data().getPath(), dir.getPath()});
            assets = dir;
        }
        return assets;
    }

    public static File map(String name) throws Exception {
        return new File(data(), "GAME/MAPS/" + name + ".MAP");
    }

    public static String java() {
        return Paths.get(System.getProperty("java.home"), "bin", "java").toString();
    }

    /** Runs a command to its end and fails unless it exits with 0. */
    public static void run(String... command) throws Exception {
        Process p = new ProcessBuilder(command).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException(String.join(" ", command) + " failed");
    }
}
