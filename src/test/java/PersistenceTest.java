/*
 * Checks that progress saved through the game's exit prompt is still there after a restart, using
 * a file-backed record store in a fresh temporary home directory. The test method plays one
 * session in this JVM. It then launches a second JVM that runs this class's main, which starts the
 * game on the same store and prints one PROGRESS line. The shared progress helper joins
 * selectedOption, unlockedLevel, playCount and the shuffle-bag deck size into one string. The two
 * runs must produce the same string.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 12 (and the exit prompt of job 11): progress saved on exit is there when the game starts again. */
public class PersistenceTest {
    @Test
    public void progressSavedByTheExitPromptIsLoadedAtTheNextStart() throws Exception {
        // This JVM gets the same home through the system property, and the child gets it through
        // -Duser.home, so the child reads the store this session writes.
        File home = Files.createTempDirectory("rms").toFile();
        System.setProperty("user.home", home.getPath());
        Phone phone = Phone.start("game.jad", "--rms", "file");
        phone.key(Phone.DOWN);
        phone.toMainMenu();
        phone.set("GameCanvas.unlockedLevel", 5);
        phone.set("GameCanvas.playCount", 4321);
        // The child adds the next state after Back on the sound prompt, and with a save present
        // that is expected to be 2, so 2 is appended here.
        String before = progress(phone) + " 2";
        phone.key(Phone.LEFT_SOFT);
        // Left soft must bring the canvas to state 17 before Fire confirms it.
        assertTrue(phone.waitFor("GameMidlet.midletCanvas.currentState", 17, 3000));
        phone.key(Phone.FIRE);
        phone.sleep(1000);
        // After the confirm, the current MIDlet must no longer be GameMidlet, so the exit path and
        // the save it makes have run.
        assertFalse("the game has ended", MIDletBridge.getCurrentMIDlet().getClass().getName().equals("GameMidlet"));

        // A second JVM is needed because Phone.start runs one emulator per JVM; the child gets
        // this classpath, the shared home and headless AWT.
        Process next = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Duser.home=" + home.getPath(), "-Djava.awt.headless=true",
                "-cp", System.getProperty("java.class.path"), "PersistenceTest").redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(next.getInputStream()));
        String line, after = null;
        // The whole output is read, so the last PROGRESS line wins; if none appears, after stays
        // null and the assertion fails.
        while ((line = out.readLine()) != null) {
            if (line.startsWith("PROGRESS ")) {
                after = line.substring(9);
            }
        }
        next.waitFor();
        assertEquals(before, after);
    }

    /**
     * The second start: the game starts on the same store and reports what it loaded, and the
     * state after Back on the sound prompt (which stays there once a save exists).
     */
    public static void main(String[] args) {
        Phone phone = Phone.start("game.jad", "--rms", "file");
        String progress = progress(phone);
        phone.key(Phone.FIRE);
        // Fire confirms the highlighted language, and the wait for state 2 puts the game on the
        // sound prompt before Back is pressed.
        phone.waitFor("GameMidlet.midletCanvas.currentState", 2, 3000);
        phone.key(Phone.LEFT_SOFT);
        System.out.println("PROGRESS " + progress + " " + phone.get("GameCanvas.nextState"));
        System.exit(0);
    }

    private static String progress(Phone phone) {
        return phone.get("GameCanvas.selectedOption") + " " + phone.get("GameCanvas.unlockedLevel") + " "
                + phone.get("GameCanvas.playCount") + " " + ((Vector) phone.get("GameCanvas.shuffleBag.deck")).size();
    }
}
