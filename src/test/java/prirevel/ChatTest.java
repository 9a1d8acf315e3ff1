package prirevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

/** Chat: 聊天/全体 and 区域 (51), 密谈/私聊 (52), lines received (51/52/53), 密谈/记录. */
public class ChatTest extends GameHarness {
    @Test
    public void linesGoToAllToTheAreaAndPrivatelyAndLinesReceivedAreShownAndLogged() throws Exception {
        GameCanvasView canvas = enterWorld("ann1", "pw1", "Ann");
        OtherRole bob = new OtherRole("bob1", "Bob");

        openMenu(canvas, 3, 0); // 聊天/全体 -> Form mode 54
        fillForm("hello");
        command(OK);
        pressKey(SOFT_RIGHT);
        pressKey(SOFT_RIGHT);
        openMenu(canvas, 3, 1); // 聊天/区域
        fillForm("near");
        command(OK);
        pressKey(SOFT_RIGHT);
        pressKey(SOFT_RIGHT);

        openMenu(canvas, 4, 1); // 密谈/私聊 -> panel 61
        waitFor("the private chat panel", () -> canvas.subState == 60);
        pressKey(FIRE); // the name row -> Form mode 50
        fillForm("Bob");
        command(OK);
        waitFor("Bob as the target", () -> "Bob".equals(canvas.hud.chatTarget));
        pressKey(DOWN); // the text row -> Form mode 54/3
        pressKey(FIRE);
        fillForm("psst");
        command(OK);
        pressKey(SOFT_LEFT); // send (52)
        assertEquals(-1, canvas.subState);

        assertTrue(canvas.hud.queue.contains("\u3010\u5168\u3011Ann\uff1ahello"));
        assertTrue(canvas.hud.queue.contains("\u3010\u533a\u3011Ann\uff1anear"));
        assertTrue(canvas.hud.queue.contains("\u3010\u79c1\u3011Bob<\uff1apsst"));
        List<OtherRole.Frame> got = bob.await(52);
        StringBuilder lines = new StringBuilder();
        for (OtherRole.Frame f : got) {
            // A 51 frame carries two ints before its text and a 52 frame carries one; in the
            // expected string, 12 and 11 are the ints of the line to all and of the area line.
            if (f.cmd == 51) lines.append(f.in.readInt()).append(f.in.readInt()).append(f.str()).append('|');
            if (f.cmd == 52) lines.append(f.in.readInt()).append(f.str()).append('|');
        }
        assertEquals("12Ann\uff1ahello|11Ann\uff1anear|1Ann>\uff1apsst|", lines.toString());

        // Bob's scope values 2 and 1 match the ints Bob received for Ann's line to all and her
        // area line.
        bob.send(51, "bob1", "Bob", "1", 0, 0, 2, "hi all");
        bob.send(51, "bob1", "Bob", "1", 0, 0, 1, "hi here");
        bob.send(52, "bob1", "Bob", "1", "Ann", 0, 0, "hi Ann");
        standIns.announce("\u3010\u7cfb\u3011news");
        String[] shown = {"\u3010\u5168\u3011Bob\uff1ahi all", "\u3010\u533a\u3011Bob\uff1ahi here",
                "\u3010\u79c1\u3011Bob>\uff1ahi Ann", "\u3010\u7cfb\u3011news"};
        // Waits for the announcement, which is sent last, before checking all four lines.
        waitFor("the lines at Ann's next poll", () -> canvas.hud.queue.contains(shown[3]));
        for (String line : shown) assertTrue(line, canvas.hud.queue.contains(line));

        openMenu(canvas, 4, 0); // 密谈/记录 -> panel 60
        waitFor("the chat log", () -> canvas.subState == 60);
        // Every queued line must be drawn on the log panel.
        assertTrue(screenText(canvas).containsAll(canvas.hud.queue));
        pressKey(FIRE);
        assertEquals(-1, canvas.subState);
    }
}
