/*
 * Acts as the MIDlet entry point: the constructor builds the GameLoop and starts it at once, and
 * the object keeps itself in the static instance so quit and openWebsiteAndQuit can reach it.
 * startApp and pauseApp resume or pause the loop. destroyApp halts the loop and joins it.
 */
package prirevel;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Prirevel extends MIDlet {
    public GameLoop loop = null;
    public static Display display = null;
    public static int stateMode = 1;
    public static int stateFlag = 1;
    public static Prirevel instance = null;

    public Prirevel() {
        instance = this;
        display = Display.getDisplay(this);
        loop = new GameLoop();
        System.out.println("==================================");
        System.out.println("Game start...");
        loop.begin();
    }

    public void destroyApp(boolean conditional) {
        System.out.println("==================================");
        System.out.println("Game close...");
        instance.stopGame();
        System.out.println("Game close successfully!");
        System.out.println("==================================");
    }

    public void pauseApp() {
        // The game menu is opened before pausing, only when screenState is 9, subState is -1
        // and the game is not exiting.
        if (loop.canvas.screenState == 9 && loop.canvas.subState == -1 && !loop.canvas.exiting) loop.canvas.openGameMenu();
        if (instance != null) instance.loop.pause();
    }

    public static void quit() {
        // destroyApp runs before notifyDestroyed so the loop is stopped first. instance is cleared
        // last, after which startApp skips resume.
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }

    public void startApp() {
        if (instance != null) instance.loop.resume();
    }

    private void stopGame() {
        loop.halt();
        try {
            // join waits for the loop to end after halt. A failure is only printed, and loop is
            // cleared either way.
            loop.join();
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
        loop = null;
    }

    private void openWebsite() {
        int i = 0;
        try {
            instance.platformRequest("http://games.example:8888/GD7/CS/Prirevel_K700.jad");
        } catch (Exception e) {
        }
        // quit runs whether or not the platform request succeeds, since any exception from it is
        // ignored.
        quit();
    }

    public static void openWebsiteAndQuit() {
        instance.openWebsite();
    }
}
