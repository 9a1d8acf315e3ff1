/*
 * Starts the game and waits until the splash gives way to the login menu (screenState 3).
 */
package prirevel;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest extends GameHarness {
    @Test
    public void splashEndsAtTheLoginMenu() throws Exception {
        GameCanvasView canvas = startGame();
        waitFor("the login menu shows", () -> canvas.screenState == 3);
        assertEquals(3, canvas.screenState);
    }
}
