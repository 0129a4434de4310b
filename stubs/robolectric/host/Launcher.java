// The start command's entry point (stubs/start): runs the app under Robolectric as its users run
// it. MainActivity comes up; each line typed on standard input is a Dart call whose reply is
// printed, or a command for the system's or the user's part (help lists them). What Java sends
// toward Dart is printed as it comes.
package host;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

public final class Launcher {
    private static final String END = new String("end of input");

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Session.class);
        for (Failure f : result.getFailures()) {
            System.err.println(f.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Robolectric runs an app only inside a test runner: one session is one "test". */
    @RunWith(RobolectricTestRunner.class)
    public static final class Session {
        @Test
        public void run() throws Exception {
            BlockingQueue<String> input = new LinkedBlockingQueue<>();
            Thread reader = new Thread(() -> {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                    for (String line; (line = in.readLine()) != null; ) {
                        input.add(line);
                    }
                } catch (Exception e) {
                    System.err.println("reading input: " + e);
                }
                input.add(END);
            }, "stdin");
            reader.setDaemon(true);
            reader.start();

            Host host = new Host(System.out);
            host.print("[system] MainActivity is up; devices are the folders in " + System.getProperty("rockd.peers") + "; help lists the commands");
            while (true) {
                String line = input.poll(20, TimeUnit.MILLISECONDS);
                if (line == END || "quit".equals(line)) {
                    break;
                }
                if (line == null || line.isBlank()) {
                    host.pump();
                } else {
                    host.print("> " + line);
                    try {
                        host.command(line);
                    } catch (RuntimeException | java.io.IOException e) {
                        host.print("! " + e);
                    }
                }
            }
            host.shutDown();
        }
    }
}
