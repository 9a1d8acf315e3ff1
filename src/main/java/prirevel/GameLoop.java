/*
 * begin starts the loop thread. pause and resume only flip a flag that the loop checks each frame,
 * and halt ends the loop after the current frame; join then waits a bounded time for that. run
 * sets up the canvas on the loop thread itself. Each frame it then dispatches network replies,
 * updates and renders, and on exit it stops the command queue, closes the frame and releases the
 * hud.
 */
package prirevel;

import app.command.CommandQueue;
import game.client.net.ConnectionManager;

/**
 * The game thread: builds the canvas, starts it and runs update and render once per frame until
 * halted. It holds its own Thread, because Thread.resume() cannot be overridden.
 */
public class GameLoop implements Runnable {
    public GameCanvasView canvas = null;
    private Thread thread = null;
    private boolean running = false;
    private boolean paused = false;
    // about 30 frames per second; tick counts its cycles in frames
    private static final long FRAME_TIME = 33L;

    public GameLoop() {
        canvas = new GameCanvasView();
    }

    public void begin() {
        running = true;
        thread = new Thread(this);
        thread.start();
    }

    public void pause() {
        paused = true;
    }

    // startApp calls this on the first start too, when nothing is paused.
    public void resume() {
        paused = false;
    }

    public void halt() {
        running = false;
    }

    public void join() throws InterruptedException {
        // A halt that comes from the loop thread itself cannot wait for its own end. The wait is
        // bounded: a frame's flushGraphics waits for the host's event thread, which is the one
        // waiting here when the menu quits; that frame then ends once this key handler returns.
        if (thread != null && thread != Thread.currentThread()) {
            thread.join(FRAME_TIME * 10);
        }
    }

    public void run() {
        canvas.initMainFrame();
        canvas.show();
        canvas.setStartTime(System.currentTimeMillis());
        CommandQueue.getInstance().begin(canvas);
        while (running) {
            long start = System.currentTimeMillis();
            // While paused the loop still sleeps each frame, so resume takes effect within about
            // one frame.
            if (!paused) {
                // Replies and transport errors are handed to their listeners on this thread.
                ConnectionManager.getInstance().handleResponses();
                canvas.update();
                canvas.render();
            }
            long elapsed = System.currentTimeMillis() - start;
            try {
                // Sleeps for the rest of the frame: a 20 ms frame sleeps 13 ms, and a frame of 33
                // ms or more still sleeps 1 ms.
                Thread.sleep(elapsed < FRAME_TIME ? FRAME_TIME - elapsed : 1L);
            } catch (Exception e) {
            }
        }
        // Shutdown runs on the loop thread after the last frame, because halt only clears the
        // flag; the canvas is therefore not closed in the middle of a render.
        CommandQueue.getInstance().stopRunning();
        canvas.closeMainFrame();
        canvas.releaseHud();
    }
}
