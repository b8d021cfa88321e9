package host;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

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
}
