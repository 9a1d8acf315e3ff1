package prirevel;

import static org.junit.Assert.assertEquals;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import app.command.CommandQueue;
import app.net.PacketReader;
import app.net.ResponseListener;
import app.net.PacketWriter;
import game.client.net.ConnectionManager;

/**
 * The program's queue, connection and packet reader. The portal account client
 * (LoginThread register) runs in AccountTest; no screen starts its login mode.
 */
public class NetworkTest extends GameHarness {
    private static GameCanvasView canvas;

    /** Logs "name cmd/status" for each frame it gets and "name error code" for each failure. */
    private static class Listener implements ResponseListener {
        final String name;
        final Vector<String> log;
        /**
         * failures is how many replies still make onResponse throw; a listener made with 9 throws
         * on every try it gets.
         */
        int failures;

        Listener(String name, Vector<String> log, int failures) {
            this.name = name;
            this.log = log;
            this.failures = failures;
        }

        public int onResponse(PacketReader reader) throws Exception {
            log.add(name + " " + reader.readByte() + "/" + reader.readByte());
            // Post-decrement: with 1 the listener throws once and then returns 0, and with 0 it
            // never throws.
            if (failures-- > 0)
                throw new Exception("the listener fails");
            return 0;
        }

        public void onError(int code) {
            log.add(name + " error " + code);
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        canvas = startGame();
        // The tests begin only once the game has reached its login menu, screenState 3.
        waitFor("the login menu", () -> canvas.screenState == 3);
    }

    @Test
    public void aQueuedCommandIsAnsweredToItsListener() throws Exception {
        // The connection is where the program's start left it: the login server, through the gateway.
        Vector<String> log = new Vector<>();
        // StallScreen's request for a stall's goods (84), as it queues it, from a role nobody made: status 8.
        CommandQueue.getInstance().enqueue(84, 0, 0, 0L, 0L, 0L, 0L, "nobody", "Nobo", "1", "Bob", null, null,
                new Listener("stall", log, 0));
        // The listener is called off the test thread, hence the Vector and the polled size.
        waitFor("the reply", () -> log.size() == 1);
        assertEquals("stall 84/8", log.get(0));
    }

    @Test
    public void framesGoInOrderToTheSenderAndFailuresEndInOnErrorAfterThreeTries() throws Exception {
        Map<Integer, Integer> tries = new TreeMap<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // The first body byte is the command, the only thing set on the test's packets. tries
            // is locked because the handler runs on the server's thread while the test reads the
            // map.
            int command = ex.getRequestBody().readAllBytes()[0];
            synchronized (tries) {
                tries.merge(command, 1, Integer::sum);
            }
            // Command 3 always gets HTTP 500 with no body, so every try fails.
            if (command == 3) {
                ex.sendResponseHeaders(500, -1);
            } else {
                ex.sendResponseHeaders(200, 0);
                DataOutputStream out = new DataOutputStream(ex.getResponseBody());
                // Command 1 gets two frames, with statuses 0 and 5; the others get one. Each frame
                // is the length 2, then the command and status bytes.
                for (int status : command == 1 ? new int[] {0, 5} : new int[] {0}) {
                    out.writeInt(2);
                    out.writeByte(command);
                    out.writeByte(status);
                }
            }
            ex.close();
        });
        server.start();
        try {
            // The server was bound to port 0, so the port the system picked is read back here.
            ConnectionManager.getInstance().setUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/", 0);
            Vector<String> log = new Vector<>();
            send(1, new Listener("A", log, 0));  // a reply of two frames
            send(2, new Listener("B", log, 0));
            send(3, new Listener("C", log, 0));  // the server fails
            send(4, new Listener("D", log, 9));  // the listener fails on every reply
            waitFor("all replies", () -> log.size() == 8);
            // C's three failed tries end in one onError with -1 and nothing else logged for C. D's
            // reply is logged before each throw, three times, then onError follows. The log order
            // shows replies are handed out in dispatch order.
            assertEquals(Arrays.asList("A 1/0", "A 1/5", "B 2/0", "C error -1", "D 4/0", "D 4/0", "D 4/0", "D error -1"), log);
            // Three requests for commands 3 and 4 show the retries; commands 1 and 2 succeed on
            // the first request.
            assertEquals("{1=1, 2=1, 3=3, 4=3}", tries.toString());
        } finally {
            server.stop(0);
            // The game's server URL is restored whether or not the asserts passed.
            canvas.setServerUrl("http://203.0.113.10:7001/MobModule/playing?");
        }
    }

    /**
     * Dispatches a packet with only the command set, so the fake server sees that command as its
     * first byte.
     */
    private static void send(int command, ResponseListener listener) {
        PacketWriter packet = new PacketWriter();
        packet.setCommand(command);
        ConnectionManager.getInstance().dispatch(packet, listener);
    }
}
