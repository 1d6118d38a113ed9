/*
 * Finds or fetches the original game data and the converted assets before the engine starts, then
 * publishes their folders as the citadel.data and citadel.assets system properties. ensure tries a
 * configured folder and nearby checkouts first, then the per-user folder from userHome, and only
 * then asks through Swing dialogs whether to download the pinned snapshot or pick a folder.
 * Missing assets come from running the convert tool. Both download and convert build into a
 * sibling .part folder, delete the target and move the .part folder into place, each wrapped by
 * runWithProgress, which shows progress and reports failures.
 */
package citadel.game;

import citadel.tools.Convert;

import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/** Obtains the game data and the converted assets before the engine starts.
 *  'Download' fetches the data from one pinned commit of the Amiga-Citadel repository. */
final class Provision {

    private Provision() {}

    /** The pinned commit; downloads take the snapshot of this commit. */
    static final String SOURCE_COMMIT = "64364663a779e638c5e3e4e5fa78ab9873f7a742";
    /**
     * Zip of the pinned commit; all its entries sit under one top-level folder, which download
     * strips. The citadel.source property points it elsewhere, such as a local snapshot server.
     */
    static final String SOURCE_URL = System.getProperty("citadel.source",
            "https://github.com/example-user/Amiga-Citadel/archive/" + SOURCE_COMMIT + ".zip");

    /** Makes sure there is data and assets, converting or downloading what is missing, and
     *  records where they are; false means the user chose not to provide game data. */
    static boolean ensure() throws Exception {
        File home = userHome();
        // Checked in order: the citadel.data property, then checkouts beside the working
        // directory; an unset property arrives as null and is skipped.
        File data = existing(System.getProperty("citadel.data"),
                "../Amiga-Citadel/Data", "../../Amiga-Citadel/Data");
        // Falls back to the per-user Data folder, and the dialogs appear only if that folder lacks
        // GAME/MAPS.
        if (data == null) {
            data = new File(home, "Data");
            if (!isData(data)) {
                data = ask(data);
                if (data == null) {
                    return false;
                }
            }
        }
        // Same precedence for assets: property, then build/assets if it is a directory, else the
        // per-user assets folder; none of these needs to exist yet.
        File assets = System.getProperty("citadel.assets") != null
                ? new File(System.getProperty("citadel.assets"))
                : new File("build/assets").isDirectory() ? new File("build/assets")
                                                         : new File(home, "assets");
        // A gfx subfolder is taken as proof of a finished conversion, since convert only moves
        // whole output into place.
        if (!new File(assets, "gfx").isDirectory()) {
            convert(data, assets);
        }
        // Stored as absolute paths, so relative candidates such as ../Amiga-Citadel/Data stay
        // valid if the working directory changes.
        System.setProperty("citadel.data", data.getAbsolutePath());
        System.setProperty("citadel.assets", assets.getAbsolutePath());
        return true;
    }

    static File userHome() {
        // On Linux with XDG_DATA_HOME unset or empty this gives ~/.local/share/citadel; Windows
        // uses LOCALAPPDATA\Citadel, or the home folder if that variable is missing.
        String os = System.getProperty("os.name", "").toLowerCase();
        String user = System.getProperty("user.home");
        if (os.contains("win")) {
            String local = System.getenv("LOCALAPPDATA");
            return new File(local != null ? local : user, "Citadel");
        }
        if (os.contains("mac")) {
            return new File(user, "Library/Application Support/Citadel");
        }
        String xdg = System.getenv("XDG_DATA_HOME");
        return new File(xdg != null && !xdg.isEmpty() ? xdg : user + "/.local/share", "citadel");
    }

    private static File existing(String... candidates) {
        for (String c : candidates) {
            if (c != null && isData(new File(c))) {
                return new File(c);
            }
        }
        return null;
    }

    /**
     * A folder counts as game data when it holds GAME/MAPS, whatever else it contains.
     */
    private static boolean isData(File dir) {
        return new File(dir, "GAME/MAPS").isDirectory();
    }

    private static File ask(File target) throws Exception {
        String[] options = {"Download", "Choose folder...", "Quit"};
        // Loops until there is a usable answer: a cancelled chooser or a folder without data shows
        // the question again.
        while (true) {
            int choice = JOptionPane.showOptionDialog(null,
                    "<html>Citadel needs the original Amiga game data, which is not included."
                    + "<br><br>It can be downloaded from the Amiga-Citadel repository on GitHub"
                    + "<br>(github.com/example-user/Amiga-Citadel, about 20 MB) into"
                    + "<br>" + target.getAbsolutePath()
                    + "<br><br>Or point to an Amiga-Citadel checkout you already have.</html>",
                    "Citadel", JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE,
                    null, options, options[0]);
            if (choice == 0) {
                // A failed download leaves ask by its exception instead of asking again, because
                // runWithProgress rethrows after showing the error.
                runWithProgress("Downloading the original data...", () -> download(target));
                return target;
            }
            // Quit, or closing the dialog, which returns -1, ends with null.
            if (choice != 1) {
                return null;
            }
            JFileChooser chooser = new JFileChooser();
            chooser.setDialogTitle("Amiga-Citadel folder, or its Data folder");
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
                File picked = chooser.getSelectedFile();
                // Accepts either the Data folder itself or a checkout root that contains it.
                for (File candidate : new File[] { picked, new File(picked, "Data") }) {
                    if (isData(candidate)) {
                        return candidate;
                    }
                }
                JOptionPane.showMessageDialog(null,
                        "No Data/GAME/MAPS under " + picked, "Citadel", JOptionPane.WARNING_MESSAGE);
            }
        }
    }

    private static void convert(File data, File assets) throws Exception {
        runWithProgress("Converting the game data...", () -> {
            // Converted into a sibling and moved over the target only once it is whole, so a
            // crash mid-write leaves nothing for the next run to trust.
            File part = new File(assets.getPath() + ".part");
            // Clears any .part folder left by an earlier run that failed.
            deleteTree(part.toPath());
            PrintStream out = System.out;
            // Convert's console output is discarded, and System.out is restored in finally even if
            // conversion throws.
            System.setOut(new PrintStream(OutputStream.nullOutputStream()));
            try {
                Convert.main(new String[] { data.getAbsolutePath(), part.getAbsolutePath() });
            } finally {
                System.setOut(out);
            }
            // Files.move does not replace an existing folder, so the old target is removed first.
            deleteTree(assets.toPath());
            Files.move(part.toPath(), assets.toPath());
        });
    }

    /** Pulls only the data out of the snapshot's zip, into a .part folder that is moved over
     *  the target once complete; the next attempt clears any leftover .part folder. */
    static void download(File target) throws IOException {
        File part = new File(target.getPath() + ".part");
        deleteTree(part.toPath());
        Files.createDirectories(part.toPath());
        HttpURLConnection http = (HttpURLConnection) URI.create(SOURCE_URL).toURL().openConnection();
        http.setInstanceFollowRedirects(true);
        // Timeouts in milliseconds: 15 s to connect, 30 s of silence while reading.
        http.setConnectTimeout(15000);
        http.setReadTimeout(30000);
        // A non-200 status aborts before any entry is read; redirects have already been followed.
        if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
            http.disconnect();
            throw new IOException(
                    "GitHub answered " + http.getResponseCode() + " for " + SOURCE_URL);
        }
        int files = 0;
        Path root = part.toPath().toAbsolutePath().normalize();
        try (InputStream in = http.getInputStream();
             ZipInputStream zip = new ZipInputStream(in)) {
            ZipEntry e;
            while ((e = zip.getNextEntry()) != null) {
                String name = e.getName();   // Amiga-Citadel-<sha>/Data/...
                int slash = name.indexOf('/');
                // Skips the top-level folder itself and everything outside its Data folder.
                if (slash < 0 || !name.startsWith("Data/", slash + 1)) {
                    continue;
                }
                // For example, prefix/Data/GAME/MAPS/a has its slash at index 6, so substring(12)
                // keeps GAME/MAPS/a; the Data/ entry itself resolves to the root.
                Path to = root.resolve(name.substring(slash + "/Data/".length())).normalize();
                // A name whose .. parts lead outside the .part folder aborts the whole download.
                if (!to.startsWith(root)) {
                    throw new IOException("archive entry escapes the target: " + name);
                }
                if (e.isDirectory()) {
                    Files.createDirectories(to);
                } else {
                    Files.createDirectories(to.getParent());
                    // Copies only the current entry's bytes; Files.copy does not overwrite, so a
                    // repeated entry name would throw.
                    Files.copy(zip, to);
                    files++;
                }
            }
        } finally {
            http.disconnect();
        }
        // An archive that yielded no files or no GAME/MAPS is rejected, and the old target is left
        // untouched.
        if (files == 0 || !isData(part)) {
            throw new IOException("the archive at " + SOURCE_URL + " has no Data/GAME/MAPS");
        }
        deleteTree(target.toPath());
        Files.move(part.toPath(), target.toPath());
    }

    private static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) {
            return;
        }
        List<Path> all;
        try (Stream<Path> walk = Files.walk(p)) {
            // Reverse path order lists every child before its parent, so each directory is already
            // empty when it is deleted.
            all = walk.sorted(Comparator.reverseOrder()).collect(Collectors.toList());
        }
        for (Path q : all) {
            Files.delete(q);
        }
    }

    /** Runs a long task behind a small progress window; on failure the window explains it. */
    private static void runWithProgress(String message, Job job) throws Exception {
        // The one-element array lets the lambda hand back the dialog built on the event thread.
        final JDialog[] dialog = new JDialog[1];
        // invokeAndWait means this must not be called from the Swing event thread; the job runs on
        // the calling thread while the non-modal window stays up.
        SwingUtilities.invokeAndWait(() -> {
            JDialog d = new JDialog((Frame) null, "Citadel", false);
            JLabel label = new JLabel(message);
            label.setBorder(BorderFactory.createEmptyBorder(12, 16, 8, 16));
            JProgressBar bar = new JProgressBar();
            bar.setIndeterminate(true);
            bar.setBorder(BorderFactory.createEmptyBorder(0, 16, 16, 16));
            d.add(label, java.awt.BorderLayout.NORTH);
            d.add(bar, java.awt.BorderLayout.CENTER);
            d.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
            d.pack();
            d.setLocationRelativeTo(null);
            d.setVisible(true);
            dialog[0] = d;
        });
        try {
            job.run();
        } catch (Exception e) {
            // For example, 'Converting the game data...' becomes 'Converting the game data
            // failed:' followed by the exception's text.
            JOptionPane.showMessageDialog(null,
                    message.replace("...", " failed:\n") + e, "Citadel",
                    JOptionPane.ERROR_MESSAGE);
            throw e;
        } finally {
            try {
                // Disposal runs whether or not the job failed, and an exception inside it is
                // ignored so it cannot replace the job's own.
                SwingUtilities.invokeAndWait(() -> dialog[0].dispose());
            } catch (InvocationTargetException ignored) { }
        }
    }

    /**
     * Like Runnable, but may throw checked exceptions, which runWithProgress rethrows.
     */
    interface Job {
        void run() throws Exception;
    }
}
