/*
 * These tests run mlab.scanlinnew in a separate JVM and check what it exchanges with the PC and
 * asks the scan engine to run. Scan writes the parameter file into a fresh temporary directory,
 * starts the process there, sends the PC lines and collects stdout until the "1 60" line; finish
 * then ends the run and returns the stderr lines. The engine prints its "program" and "moves"
 * lines to stderr, so each test filters both outputs with lines() and compares them to values
 * built with params() and move().
 */
package mlab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Test;

public class scanlinnewTest {

    /**
     * S multiplies the step counts in the expected DAC codes: X steps 1 and 2 give -S and then -3
     * * S.
     */
    static final int S = 65536;
    // X steps 1, 2; Y steps 1, 3
    static final String STEPS = "4 1 2 1 3 0";

    // Starts the program as the README does, in a directory of its own with these params,
    // sends the PC lines and reads stdout up to "1 60".
    static class Scan {
        final Path dir;
        final Process process;
        final PrintWriter in;
        final List<String> out = new ArrayList<>();

        Scan(int[] params, String... pcLines) throws Exception {
            dir = Files.createTempDirectory("scan");
            // Four bytes per int, in ByteBuffer's default big-endian order, which is the order
            // Simple.xchgGet reads back.
            ByteBuffer file = ByteBuffer.allocate(4 * params.length);
            file.asIntBuffer().put(params);
            Files.write(dir.resolve("algoritmparams.bin"), file.array());
            // The child gets the class path this test's classes were loaded from, so it finds
            // scanlinnew and the classes it calls.
            String classes = new File(scanlinnew.class.getProtectionDomain().getCodeSource()
                    .getLocation().toURI()).getPath();
            // The working directory lets the relative "algoritmparams.bin" name resolve; stderr
            // goes to a file so finish can read it after the exit.
            process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                    classes, "mlab.scanlinnew").directory(dir.toFile())
                    .redirectError(dir.resolve("err").toFile()).start();
            in = new PrintWriter(process.getOutputStream(), true);
            for (String line : pcLines) {
                in.println(line);
            }
            // readLine blocks until the child writes, so the constructor returns only after "1 60"
            // has arrived.
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            while (out.isEmpty() || !out.get(out.size() - 1).equals("1 60")) {
                out.add(reader.readLine());
            }
        }

        // Sends "0 100", expects exit 0 and returns the stand-in's stderr lines.
        List<String> finish() throws Exception {
            in.println("0 100");
            // If the child is still running after 10 s, exitValue throws
            // IllegalThreadStateException and the test fails.
            process.waitFor(10, TimeUnit.SECONDS);
            assertEquals(0, process.exitValue());
            return Files.readAllLines(dir.resolve("err"));
        }
    }

    /**
     * Words 9 and 10, 400 and 800, come back on stdout as "3 400 800" and as the move delays.
     */
    static int[] params(int x, int y, int swxy, int pointWords, int mode, int rate, int backlash) {
        return new int[] {0, 0, 0, 0, x, y, swxy, pointWords, mode, 400, 800, rate, 0, 0, backlash};
    }

    // One move: Y delay, X delay, Y DAC, X DAC.
    static String move(int yDelay, int xDelay, int y, int x) {
        return " " + yDelay + " " + xDelay + " " + y + " " + x;
    }

    /**
     * The trailing space keeps "2" from matching a line that starts with "20".
     */
    static List<String> lines(List<String> all, String first) {
        List<String> found = new ArrayList<>();
        for (String line : all) {
            if (line.startsWith(first + " ")) {
                found.add(line);
            }
        }
        return found;
    }

    @Test
    public void topographyFrame() throws Exception {
        Scan scan = new Scan(params(2, 2, 0, 2, 0, 1, 5), STEPS);
        List<String> err = scan.finish();
        // Each "2" line holds the X, Y pairs the engine returns by loopback for every move but the
        // last: "-S 0 -3S 0 5 0" matches the first three moves.
        assertEquals(List.of("0 0", "1 0", "3 400 800",
                "2 " + -S + " 0 " + -3 * S + " 0 5 0",
                "2 " + (5 - S) + " " + -S + " " + (5 - 3 * S) + " " + -S + " 10 " + -S,
                "1 60"), scan.out);
        assertEquals(List.of(
                "moves" + move(0, 400, 0, -S) + move(0, 400, 0, -3 * S) + move(0, 800, 0, 5)
                        + move(400, 0, -S, 5),
                "moves" + move(0, 400, -S, 5 - S) + move(0, 400, -S, 5 - 3 * S)
                        + move(0, 800, -S, 10) + move(800, 0, 5, 10)), lines(err, "moves"));
        for (String program : lines(err, "program")) {
            String[] words = program.split(" ");
            // words[0] is "program", so the program has 30 ints and words[3] holds that count;
            // lineMode gets 29.
            assertEquals(31, words.length);
            assertEquals("30", words[3]);
            assertEquals(String.valueOf(-2146500608 + 2), words[4]);
            assertEquals("0", words[30]);
        }
        assertEquals(2, lines(err, "program").size());
    }

    @Test
    public void measurementModes() throws Exception {
        // Each pair is the mode parameter and the word expected at the end of the program.
        int[][] modes = {{4, 1}, {3, 0}, {7, 4}};
        for (int[] mode : modes) {
            List<String> err = new Scan(params(2, 2, 0, 2, mode[0], 1, 5), STEPS).finish();
            assertTrue(lines(err, "program").get(0).endsWith(" " + mode[1]));
        }
    }

    @Test
    public void lineMode() throws Exception {
        Scan scan = new Scan(params(2, 2, 0, 1, 0, 1, 5), STEPS);
        List<String> err = scan.finish();
        String[] program = lines(err, "program").get(0).split(" ");
        assertEquals(30, program.length);
        assertEquals("29", program[3]);
        // With one word per point, only X codes come back.
        assertEquals(List.of("2 " + -S + " " + -3 * S + " 5", "2 " + (5 - S) + " " + (5 - 3 * S) + " 10"),
                lines(scan.out, "2"));
    }

    @Test
    public void rotatedScan() throws Exception {
        // X steps 1, 2, 1; Y steps 1, 3: lines of 2 points along Y, 3 lines along X
        List<String> err = new Scan(params(3, 2, 1, 2, 0, 1, 5), "4 1 2 1 1 3 0").finish();
        assertEquals(List.of(
                "moves" + move(400, 0, -S, 0) + move(400, 0, -4 * S, 0) + move(800, 0, 5, 0)
                        + move(0, 400, 5, -S),
                "moves" + move(400, 0, 5 - S, -S) + move(400, 0, 5 - 4 * S, -S)
                        + move(800, 0, 10, -S) + move(0, 400, 10, -3 * S),
                "moves" + move(400, 0, 10 - S, -3 * S) + move(400, 0, 10 - 4 * S, -3 * S)
                        + move(800, 0, 15, -3 * S) + move(0, 800, 15, 5)), lines(err, "moves"));
    }

    @Test
    public void oneLineRepeatsTheLine() throws Exception {
        List<String> err = new Scan(params(2, 2, 0, 2, 11, 1, 5), STEPS).finish();
        // With mode 11 both lines run at X 0 and Y 0, so only the delay of the last move differs.
        String line = "moves" + move(0, 400, 0, -S) + move(0, 400, 0, -3 * S) + move(0, 800, 0, 0);
        assertEquals(List.of(line + move(400, 0, 0, 0), line + move(800, 0, 0, 0)), lines(err, "moves"));
    }

    @Test
    public void stopBeforeTheFirstLine() throws Exception {
        // "0 1" ahead of the steps means no moves and no "2" lines.
        Scan scan = new Scan(params(2, 2, 0, 2, 0, 1, 5), "0 1", STEPS);
        List<String> err = scan.finish();
        assertEquals(List.of("0 0", "1 0", "3 400 800", "1 60"), scan.out);
        assertEquals(List.of(), lines(err, "moves"));
    }

    @Test
    public void newSpeedsScaledByRate() throws Exception {
        // Rate 2 doubles the sent 120 and 300, giving the delays 240 and 600.
        List<String> err = new Scan(params(2, 2, 0, 2, 0, 2, 5), "3 120 300", STEPS).finish();
        assertEquals("moves" + move(0, 240, 0, -S) + move(0, 240, 0, -3 * S) + move(0, 600, 0, 5)
                + move(240, 0, -S, 5), lines(err, "moves").get(0));
    }

    @Test
    public void endWaitsForStop100() throws Exception {
        Scan scan = new Scan(params(2, 2, 0, 2, 0, 1, 5), STEPS);
        // "0 1" after the frame does not end the run; only "0 100" in finish does.
        scan.in.println("0 1");
        Thread.sleep(1500);
        assertTrue(scan.process.isAlive());
        scan.finish();
    }
}
