package io.dalvotia.rockd;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Host;

/** Starts the app as the start command does, with no other device and no account. */
@RunWith(RobolectricTestRunner.class)
public abstract class Harness {
    protected Host host;
    protected File peers;

    @Before
    public void startApp() throws IOException {
        peers = Files.createTempDirectory("peers").toFile();
        System.setProperty("rockd.peers", peers.getPath());
        System.clearProperty("rockd.account");
        host = new Host(null);
        // The notification permission that MainActivity asks for at start.
        host.command("allow");
    }

    @After
    public void closeApp() {
        host.shutDown();
    }

    protected MainActivity main() {
        return host.main.get();
    }

    protected String ask(String call) {
        return host.ask(call);
    }

    protected void run(String command) throws IOException {
        host.command(command);
    }

    /** Waits for a printed line that holds text. */
    protected boolean printed(String text) {
        return host.waitUntil(() -> host.lines.stream().anyMatch(l -> l.contains(text)), 5000);
    }

    /** What the command prints. */
    protected List<String> output(String command) throws IOException {
        int from = host.lines.size();
        run(command);
        return new ArrayList<>(host.lines.subList(from, host.lines.size()));
    }

    /** Another device: a folder under rockd.peers. */
    protected File device(String id, String name) throws IOException {
        File dir = new File(peers, id);
        dir.mkdirs();
        Files.write(new File(dir, "name").toPath(), name.getBytes(StandardCharsets.UTF_8));
        return dir;
    }

    protected static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }
}
