// Stands in for a device running the app and its JavaScript (neither can be had here): the start runner.
package standin.app;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.LogManager;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the app under Robolectric with the stand-in React Native host, cards and RTD server, and
 * plays its JavaScript side from the script file named by -Dscript (the lines are Player's).
 * Every event the app emits and every callback invocation is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("FAILED: " + failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void play() throws Exception {
        String script = System.getProperty("script");
        if (script == null || script.isEmpty() || script.startsWith("$")) {
            throw new IllegalArgumentException("no script: give -Dscript=FILE (samples in stubs/scripts/)");
        }
        // The SDK's java.util.logging records go to logcat only, not to the console.
        LogManager.getLogManager().reset();
        System.out.println("start MainApplication, launcher activity MainActivity");
        Player player = new Player(System.out);
        try {
            player.play(Files.readAllLines(new File(script).toPath(), StandardCharsets.UTF_8).toArray(new String[0]));
        } finally {
            player.close();
        }
        System.out.println("end of " + script);
    }
}
