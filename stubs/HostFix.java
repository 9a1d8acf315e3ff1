package stubs;

import java.io.InputStream;
import java.lang.invoke.MethodHandles;

/**
 * A fix for the host, not part of the game: MicroEmulator 2.0.4's Sprite finds a frame's place in
 * its image by the number of rows where it means the number of columns (frame % rows, frame / rows)
 * in its pixel-level collision test, so a sheet with more rows than columns (the 3x4 walk sheets)
 * throws on every such test, and the player walks through walls and past exits. This loads the
 * host's Sprite with those four lookups reading the columns, before anything else loads it.
 *
 *   java -cp target/stubs:... stubs.HostFix org.microemu.app.Main prirevel.Prirevel
 */
public final class HostFix {
    private static final int COLS = 8, ROWS = 9; // constant-pool indexes of Sprite.cols and Sprite.rows

    public static void patchSprite() throws Exception {
        byte[] code;
        try (InputStream in = HostFix.class.getResourceAsStream("/javax/microedition/lcdui/game/Sprite.class")) {
            code = in.readAllBytes();
        }
        int patched = 0;
        for (int i = 0; i + 3 < code.length; i++) {
            // getfield rows, then irem or idiv
            if (code[i] == (byte) 0xb4 && code[i + 1] == 0 && code[i + 2] == ROWS && (code[i + 3] == 0x70 || code[i + 3] == 0x6c)) {
                code[i + 2] = COLS;
                patched++;
            }
        }
        if (patched != 4) throw new IllegalStateException("not the Sprite of MicroEmulator 2.0.4: " + patched + " lookups");
        Class<?> layer = Class.forName("javax.microedition.lcdui.game.Layer");
        MethodHandles.privateLookupIn(layer, MethodHandles.lookup()).defineClass(code);
    }

    /** Patches the host, then runs the main class named first with the other arguments. */
    public static void main(String[] args) throws Exception {
        patchSprite();
        String[] rest = new String[args.length - 1];
        System.arraycopy(args, 1, rest, 0, rest.length);
        Class.forName(args[0]).getMethod("main", String[].class).invoke(null, (Object) rest);
    }
}
