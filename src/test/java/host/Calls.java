package host;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import static org.junit.Assert.assertTrue;

/** Runs engine calls as the start command does and returns all that they print. */
public final class Calls {
    private Calls() {}

    public static String run(String... lines) throws Exception {
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            new EngineScript().run(Arrays.asList(lines));
        } finally {
            System.setOut(console);
        }
        console.print(printed);
        return printed.toString();
    }

    /** Runs the lines (one a line), then waits up to 15 s until all that is printed holds each text. */
    public static String until(String lines, String... expected) throws Exception {
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            new EngineScript().run(Arrays.asList(lines.split("\n")));
            for (int i = 0; i < 150 && !Arrays.stream(expected).allMatch(text -> printed.toString().contains(text)); i++) {
                EngineScript.idleFor(100);
            }
        } finally {
            System.setOut(console);
        }
        console.print(printed);
        for (String text : expected) {
            assertTrue("missing " + text + " in:\n" + printed, printed.toString().contains(text));
        }
        return printed.toString();
    }
}
