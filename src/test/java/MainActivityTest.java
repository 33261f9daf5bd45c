/*
 * Tests MainActivity's serial routines and its main sweep against stubs/analyzer.py, which each
 * test launches on its own link path under target/. Every check runs inside output, which captures
 * System.out. lines then keeps only the printed lines that contain a marker, and the asserts check
 * how many there are and how they end. Tests that start the script destroy it in finally, so it
 * does not outlive a failing assertion.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class MainActivityTest {
    /** Starts stubs/analyzer.py on a fresh link under target/ and waits for the link. */
    private static Process startAnalyzer(String link) throws Exception {
        File file = new File(link);
        // Removing a leftover link first means the poll below waits for the script's new link
        // rather than succeeding at once.
        Files.deleteIfExists(file.toPath());
        Process analyzer = new ProcessBuilder("python3", "stubs/analyzer.py", link).inheritIO().start();
        // NOFOLLOW_LINKS tests the link itself, not its target. The wait is capped at 100 × 50 ms,
        // about 5 s, after which the process is returned whether or not the link appeared.
        for (int i = 0; i < 100 && !Files.exists(file.toPath(), LinkOption.NOFOLLOW_LINKS); i++) {
            Thread.sleep(50);
        }
        return analyzer;
    }

    /**
     * Unlike Runnable, this lets lambdas call methods that throw checked exceptions.
     */
    private interface Job {
        void run() throws Exception;
    }

    /** Runs the job and returns what it printed. */
    private static String output(Job job) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true));
        try {
            job.run();
        } finally {
            // Restoring in finally keeps a throwing job from leaving System.out redirected for
            // later tests.
            System.setOut(out);
        }
        // Echoes the captured text to the real stdout so it still shows in the test log.
        System.out.print(captured);
        return captured.toString();
    }

    private static List<String> lines(String output, String marker) {
        List<String> found = new ArrayList<String>();
        for (String line : output.split("\n")) {
            if (line.contains(marker)) {
                // trim strips indentation and any trailing '\r' left by splitting on '\n', so
                // endsWith checks see clean line ends.
                found.add(line.trim());
            }
        }
        return found;
    }

    @Test
    public void sweepPrintsTheAmplitudeOfEachPoint() throws Exception {
        Process analyzer = startAnalyzer("target/analyzer-sweep");
        try {
            List<String> points = lines(output(() -> MainActivity.main(new String[] {"target/analyzer-sweep"})),
                    "scanData amplitude");
            // The sweep runs from 3386000000 to 3891000000 in steps of 500000: 505000000 / 500000
            // = 1010 steps, plus the start point, gives 1011.
            assertEquals(1011, points.size());
            assertTrue(points.get(0), points.get(0).endsWith(": 1      -28.40000"));
            assertTrue(points.get(1010), points.get(1010).endsWith(": 1011      -28.90000"));
        } finally {
            analyzer.destroy();
        }
    }

    @Test
    public void missingPortPrintsTheCommandsAndNoPoint() throws Exception {
        // No analyzer is started, so the port cannot open, yet the setup commands are still
        // printed.
        String printed = output(() -> MainActivity.main(new String[] {"target/no-such-port"}));
        assertEquals(1, lines(printed, "gon 0").size());
        assertEquals(1, lines(printed, "sga 9000 0").size());
        assertEquals(1, lines(printed, "scn22 3386000000 3891000000 500000").size());
        assertTrue(lines(printed, "amplitude").isEmpty());
    }

    /** Sends only this scn22 command to a fresh stand-in, then read()s once; returns what was printed. */
    private static String readReply(String link, String command) throws Exception {
        Process analyzer = startAnalyzer(link);
        try {
            return output(() -> {
                MainActivity.connect(link);
                MainActivity.write(command.getBytes());
                // Waits so the reply has arrived before the single read() call.
                Thread.sleep(1000L);
                MainActivity.read();
                MainActivity.disconnect();
            });
        } finally {
            analyzer.destroy();
        }
    }

    @Test
    public void readDecodesAReplyThatBeginsWithTheScanEcho() throws Exception {
        String printed = readReply("target/analyzer-read",
                "scn22 3386000000 3387000000 500000 200 20 10700000 9000 0 \r\n");
        for (String marker : new String[] {"scanData amplitude", "amplitude                      :"}) {
            List<String> points = lines(printed, marker);
            assertEquals(marker, 3, points.size());
            for (String point : points) {
                assertTrue(point, point.endsWith("      -90.00000"));
            }
        }
    }

    @Test
    public void readLeavesAReplyWithNoCompleteUndecoded() throws Exception {
        // 3000 points are more bytes than the port holds for one read, so "complete" is not yet there.
        String printed = readReply("target/analyzer-partial",
                "scn22 3386000000 4885500000 500000 200 20 10700000 9000 0 \r\n");
        assertEquals(1, lines(printed, "newlineIndex").size());
        assertTrue(lines(printed, "amplitude").isEmpty());
        // With nothing sent, nothing has arrived when read() runs.
        assertTrue(lines(readReply("target/analyzer-silent", ""), "amplitude").isEmpty());
    }

    @Test
    public void isConnectedTellsWhetherThePortIsOpen() throws Exception {
        // connect and disconnect are static, yet this instance's isConnected follows them, so the
        // connection state is not tied to the instance.
        MainActivity activity = new MainActivity();
        // A missing path must leave it disconnected without throwing.
        MainActivity.connect("target/no-such-port");
        assertFalse(activity.isConnected());
        Process analyzer = startAnalyzer("target/analyzer-connect");
        try {
            MainActivity.connect("target/analyzer-connect");
            assertTrue(activity.isConnected());
            MainActivity.disconnect();
            assertFalse(activity.isConnected());
        } finally {
            analyzer.destroy();
        }
    }
}
