package prirevel;

import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

import stubs.StandIns;

/**
 * Starts the stand-ins on a free port of this machine, points the JVM's HTTP proxy at them, and
 * runs the MIDlet in MicroEmulator's Headless, as the README's start command does. Each test class
 * runs in its own JVM (surefire reuseForks=false), because the MIDlet keeps its state in statics.
 */
public abstract class GameHarness {
    protected static StandIns standIns;

    protected static GameCanvasView startGame() throws Exception {
        standIns = StandIns.start(0);
        System.setProperty("java.awt.headless", "true");
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(standIns.port()));
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "prirevel.Prirevel"});
        waitFor("the MIDlet starts", () -> Prirevel.instance != null && Prirevel.instance.loop != null);
        return Prirevel.instance.loop.canvas;
    }

    protected static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting until " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Presses a key, as the host does, and gives the game loop a frame to act. */
    protected static void press(GameCanvasView canvas, int keyCode) throws InterruptedException {
        canvas.keyPressed(keyCode);
        Thread.sleep(60);
    }
}
