/*
 * Runs the command-line tool in a fresh JVM per case and asserts on its exit code and captured
 * console text. Each test calls run, which overwrites the shared output field, so each check on
 * output must come before the next run.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts the tool as a child process, since App.main ends in System.exit, and checks what it
 * prints and its exit code.
 */
public class AppTest {
    private static final String INCONSISTENT = "src/test/resources/inconsistent.ofn";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private String output;

    private int run(String... args) throws Exception {
        // Reusing the test JVM's java binary and class path lets the child find the app classes
        // and resolve the relative test resource paths.
        List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
            "-cp", System.getProperty("java.class.path"), "app.App"));
        command.addAll(Arrays.asList(args));
        // Merging stderr into stdout puts usage and error messages into output too.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Reading the stream to its end before waitFor keeps the child from stalling on a full
        // pipe.
        output = new String(process.getInputStream().readAllBytes());
        return process.waitFor();
    }

    private static int explanations(String text) {
        // The -1 limit keeps trailing empty parts, so a marker at the very end still counts:
        // "aExplanation:bExplanation:" splits into three parts, giving 2.
        return text.split("Explanation:", -1).length - 1;
    }

    @Test
    public void explainsEachClashUpToTheLimit() throws Exception {
        assertEquals(0, run("-i", INCONSISTENT));
        assertEquals(2, explanations(output));
        // With -n 1 the same input yields exactly one explanation instead of two.
        assertEquals(0, run("-i", INCONSISTENT, "-n", "1", "-t", "60000"));
        assertEquals(1, explanations(output));
    }

    @Test
    public void writesExplanationsToOutputFile() throws Exception {
        File file = new File(folder.getRoot(), "expl.txt");
        assertEquals(0, run("-i", INCONSISTENT, "-n", "2", "-o", file.getPath()));
        // With -o the explanations go to the file, so the console shows none.
        assertEquals(0, explanations(output));
        String written = Files.readString(file.toPath());
        assertEquals(2, explanations(written));
        assertTrue(written.contains("  DisjointClasses("));
        // A folder cannot be opened for writing
        assertEquals(1, run("-i", INCONSISTENT, "-o", folder.getRoot().getPath()));
        assertTrue(output.contains("Error opening output file:"));
    }

    @Test
    public void reportsConsistentOntology() throws Exception {
        assertEquals(0, run("-i", "src/test/resources/consistent.ofn"));
        assertTrue(output.contains("Ontology is consistent. Script ends here."));
        assertEquals(0, explanations(output));
    }

    @Test
    public void missingInputIsAUsageError() throws Exception {
        // Omitting -i is rejected with exit code 1 and a usage message.
        assertEquals(1, run("-n", "1"));
        assertTrue(output.contains("usage:"));
        assertTrue(output.contains("argument -i/--input is required"));
    }

    @Test
    public void unparsableFileIsALoadError() throws Exception {
        File file = folder.newFile("bad.txt");
        Files.writeString(file.toPath(), "not an ontology");
        assertEquals(1, run("-i", file.getPath()));
        assertTrue(output.contains("Error loading ontology:"));
    }
}
