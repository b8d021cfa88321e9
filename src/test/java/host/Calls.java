package host;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import static org.junit.Assert.assertTrue;

/** Runs engine calls as the start command does and returns all that they print. */
public final class Calls {
    private Calls() {}

    /** A step of a test, given what has been printed so far. */
    public interface Step {
        void run(ByteArrayOutputStream printed) throws Exception;
    }

    /** All that is printed while the step runs, UnitySendMessage included; shown on the console too. */
    public static String printed(Step step) throws Exception {
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            step.run(printed);
        } finally {
            System.setOut(console);
        }
        console.print(printed);
        return printed.toString();
    }

    public static String run(String... lines) throws Exception {
        return printed(printed -> new EngineScript().run(Arrays.asList(lines)));
    }

    /** Runs the lines (one a line), then waits up to 15 s until all that is printed holds each text. */
    public static String until(String lines, String... expected) throws Exception {
        String out = printed(printed -> {
            new EngineScript().run(Arrays.asList(lines.split("\n")));
            for (int i = 0; i < 150 && !Arrays.stream(expected).allMatch(text -> printed.toString().contains(text)); i++) {
                EngineScript.idleFor(100);
            }
        });
        for (String text : expected) {
            assertTrue("missing " + text + " in:\n" + out, out.contains(text));
        }
        return out;
    }
}
