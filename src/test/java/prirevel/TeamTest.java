/*
 * Runs team play between Ann on the canvas and Bob, an OtherRole exchanging raw frames. Ann
 * invites Bob, who accepts, and then she dismisses him, which ends the team. Bob then invites Ann
 * twice: she refuses, then accepts and leaves. Finally Ann leads again and leaves from the
 * leader's panel. teamState is 1 while leading, 2 as a member and 0 outside a team; hud queue
 * lines are counted to check how often each message appears.
 */
package prirevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Team: 社交/队伍 -> invite (71 list, 69), the member list (72), kick (73); an
 * invitation received (69) -> the accept/refuse overlay (70) -> leave (73).
 */
public class TeamTest extends GameHarness {
    @Test
    public void aPlayerIsInvitedAndSentAwayAndAnInvitationIsRefusedThenAcceptedAndTheTeamLeft() throws Exception {
        GameCanvasView canvas = enterWorld("ann1", "pw1", "Ann");
        OtherRole bob = new OtherRole("bob1", "Bob");

        openMenu(canvas, 2, 0); // 社交/队伍, no team -> panel 65 "邀请组队" 否/是
        waitFor("the invite question", () -> shows(canvas, 65));
        pressKey(LEFT); // 是
        pressKey(FIRE); // 71
        waitFor("the players to invite", () -> shows(canvas, 63));
        // Bob is the only other role in the world, so the invite list is exactly [Bob].
        assertEquals("[Bob]", java.util.Arrays.toString((String[]) field(canvas.teamPanel, "memberNames")));
        pressKey(FIRE); // 69
        assertTrue(canvas.hud.queue.contains("\u4f60\u9080\u8bf7\u4e86Bob\u52a0\u5165\u4f60\u7684\u961f\u4f0d"));
        OtherRole.Frame invite = OtherRole.find(bob.await(69), 69);
        // Bob's copy of the invite starts with an int 0, then the inviter's name.
        assertEquals(0, invite.in.readInt());
        assertEquals("Ann", invite.str());
        bob.send(70, "bob1", "Bob", "1", "Ann", 1); // Bob accepts
        waitFor("Bob in Ann's team", () -> canvas.hud.queue.contains("Bob\u52a0\u5165\u4f60\u7684\u961f\u4f0d\u3002"));
        assertEquals(1, canvas.teamState);

        openMenu(canvas, 2, 0); // in a team -> 72 -> Ann leads: panel 66
        waitFor("the leader's team panel", () -> shows(canvas, 66));
        assertEquals("[Ann, Bob]", java.util.Arrays.toString((String[]) field(canvas.teamPanel, "memberNames")));
        pressKey(DOWN); // 离队
        pressKey(DOWN); // the members: Ann
        pressKey(DOWN); // Bob
        pressKey(FIRE); // 开除/队长/取消
        pressKey(FIRE); // 开除 -> 73
        waitFor("the team dissolved (74)", () -> canvas.hud.queue.contains("\u4f60\u7684\u961f\u4f0d\u5df2\u89e3\u6563"));
        // Counted rather than merely contained, so a second copy of the message fails the test.
        assertEquals("said once", 1, count(canvas, "Bob\u9000\u51fa\u4e86\u961f\u4f0d"));
        assertEquals(0, canvas.teamState);
        OtherRole.Frame sentAway = OtherRole.find(bob.await(73), 73);
        // The frame holds an int 1, then Bob's own name.
        assertEquals(1, sentAway.in.readInt());
        assertEquals("Bob", sentAway.str());

        // Bob invites Ann: the overlay (LEFT 拒绝 / RIGHT 接受, FIRE) answers 70 "0", then "1".
        bob.send(69, "bob1", "Bob", "1", "Ann");
        waitFor("the invitation overlay", () -> (Boolean) field(canvas, "showInvite"));
        assertTrue(screenText(canvas).contains("\u662f\u5426\u63a5\u53d7Bob"));
        pressKey(LEFT);
        pressKey(FIRE);
        // Refusing clears the overlay at once and leaves Ann outside any team.
        assertTrue(!(Boolean) field(canvas, "showInvite") && canvas.teamState == 0);
        OtherRole.Frame refused = OtherRole.find(bob.await(70), 70);
        // The reply's first int carries the answer: 0 for the LEFT choice.
        assertEquals("refused", 0, refused.in.readInt());
        bob.send(69, "bob1", "Bob", "1", "Ann");
        waitFor("the invitation overlay again", () -> (Boolean) field(canvas, "showInvite"));
        pressKey(RIGHT);
        pressKey(FIRE);
        waitFor("Ann in Bob's team", () -> canvas.hud.queue.contains("Ann\u52a0\u5165Bob\u7684\u961f\u4f0d\u3002"));
        assertEquals(2, canvas.teamState);

        openMenu(canvas, 2, 0); // 72 -> Ann is a member: panel 67, cursor on 离队
        waitFor("the member's team panel", () -> shows(canvas, 67));
        assertEquals("[Bob, Ann]", java.util.Arrays.toString((String[]) field(canvas.teamPanel, "memberNames")));
        pressKey(SOFT_LEFT); // 73
        waitFor("Ann left", () -> count(canvas, "Ann\u9000\u51fa\u4e86\u961f\u4f0d") == 1);
        assertEquals(0, canvas.teamState);
        // Bob also receives a 74 when Ann leaves his team.
        assertTrue(OtherRole.find(bob.await(74), 74) != null);

        // Ann leads again; down into the members and back up to 离队, select leaves (73)
        openMenu(canvas, 2, 0);
        waitFor("the invite question", () -> shows(canvas, 65));
        pressKey(LEFT);
        pressKey(FIRE);
        waitFor("the players to invite", () -> shows(canvas, 63));
        pressKey(FIRE);
        OtherRole.find(bob.await(69), 69);
        bob.send(70, "bob1", "Bob", "1", "Ann", 1);
        // The hud queue keeps older lines, so the second join is told apart by a count of 2.
        waitFor("Bob in Ann's team again", () -> count(canvas, "Bob\u52a0\u5165\u4f60\u7684\u961f\u4f0d\u3002") == 2);
        openMenu(canvas, 2, 0);
        waitFor("the leader's team panel", () -> shows(canvas, 66));
        pressKey(DOWN);
        pressKey(DOWN);
        pressKey(UP);
        pressKey(SOFT_LEFT);
        waitFor("Ann left her team", () -> count(canvas, "Ann\u9000\u51fa\u4e86\u961f\u4f0d") == 2);
        assertEquals(0, canvas.teamState);
    }

    /**
     * Counts exact matches in the hud queue, calling equals on the given line.
     */
    private static int count(GameCanvasView canvas, String line) {
        int n = 0;
        for (Object o : canvas.hud.queue) if (line.equals(o)) n++;
        return n;
    }

    /** The team panel shows that screen (after a reply, once the hub handed it the names). */
    private static boolean shows(GameCanvasView canvas, int type) {
        Object panel = canvas.teamPanel;
        // The invite question (65) carries no member names, so only the other screens also wait
        // for memberNames.
        return canvas.subState == 61 && panel != null && (Integer) field(panel, "screenType") == type
                && (type == 65 || field(panel, "memberNames") != null);
    }
}
