package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

/**
 * Starts the stand-ins for every server the client talks to, on one port of 127.0.0.1:
 *   POST /gamev/all.mo       account ("portal") server      -> AccountServer
 *   POST /MobModule/*        login and game servers         -> GameServer (+ GameSocial, GameExtras)
 *   POST /PostToGet/proxy    prop-upload service            -> PropServer
 * The client reaches them through its JVM's proxy setting (-Dhttp.proxyHost=127.0.0.1
 * -Dhttp.proxyPort=PORT), so requests come in absolute form (http://203.0.113.20:7001/...) or,
 * in gateway mode, for http://10.0.0.172:80/... with X-Online-Host; only the path is used and
 * nothing is ever connected onwards.
 *
 * Run: javac -d /tmp/standins stubs/*.java && java -cp /tmp/standins stubs.StandIns 8099
 */
public final class StandIns {
    private final HttpServer server;
    private final State state = new State();

    private StandIns(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        int bound = server.getAddress().getPort();
        AccountServer accounts = new AccountServer(state);
        GameServer game = new GameServer(state, bound);
        PropServer props = new PropServer();
        server.createContext("/gamev/all.mo", ex -> reply(ex, accounts::handle));
        server.createContext("/MobModule/", ex -> reply(ex, game::handle));
        server.createContext("/PostToGet/proxy", ex -> reply(ex, props::handle));
        server.createContext("/", ex -> {
            ex.sendResponseHeaders(404, -1);
            ex.close();
        });
        server.setExecutor(Executors.newFixedThreadPool(4));
    }

    /** Starts the stand-ins on port (0 picks a free one) and returns them; for tests in-process. */
    public static StandIns start(int port) throws IOException {
        StandIns s = new StandIns(port);
        s.server.start();
        return s;
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    /** Test hook: a system line (53) for every role in the world, carried by its next poll. */
    public void announce(String line) {
        synchronized (state) {
            for (State.Role r : state.roles.values()) {
                if (r.online()) GameSocial.push(r, new Wire.Out().frame(53, GameServer.OK).i(1).s(line));
            }
        }
    }

    /** Test hook: the client version the login server accepts from now on (-2 tells any other to upgrade). */
    public void setClientVersion(String version) {
        synchronized (state) {
            state.clientVersion = version;
        }
    }

    /** Test hook: sets the yuanbao (mall currency) of an account; false if there is no such account. */
    public boolean setYuanbao(String account, int amount) {
        synchronized (state) {
            State.Account a = state.account(account);
            if (a == null) return false;
            a.yuanbao = amount;
            return true;
        }
    }

    /** Test hook: sets the money of a role (the client reads it at world entry, reply 9); false if there is no such role. */
    public boolean setMoney(String role, int amount) {
        synchronized (state) {
            State.Role r = state.role(role);
            if (r == null) return false;
            r.money = amount;
            return true;
        }
    }

    /** Test hook: sets the level of a role (read at world entry, reply 9); false if there is no such role. */
    public boolean setLevel(String role, int level) {
        synchronized (state) {
            State.Role r = state.role(role);
            if (r == null) return false;
            r.level = level;
            return true;
        }
    }

    /** Test hook: gives a role num of an item code (read at world entry, reply 17); false if there is no such role. */
    public boolean giveItem(String role, String code, int num) {
        synchronized (state) {
            State.Role r = state.role(role);
            if (r == null || !World.knownItem(code)) return false;
            state.give(r, code, num);
            return true;
        }
    }

    /** Test hook: the yuanbao of an account, or -1 if there is no such account. */
    public int yuanbao(String account) {
        synchronized (state) {
            State.Account a = state.account(account);
            return a == null ? -1 : a.yuanbao;
        }
    }

    private interface Handler { byte[] handle(byte[] body) throws IOException; }

    private static void reply(HttpExchange ex, Handler h) throws IOException {
        try (ex) {
            if (!ex.getRequestMethod().equals("POST")) {
                ex.sendResponseHeaders(405, -1);
                return;
            }
            byte[] body;
            try (InputStream in = ex.getRequestBody()) {
                body = in.readAllBytes();
            }
            byte[] out;
            try {
                out = h.handle(body);
            } catch (IOException | RuntimeException e) {
                System.err.println("stand-ins: bad request to " + ex.getRequestURI() + ": " + e);
                out = new byte[0];
            }
            ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
            ex.sendResponseHeaders(200, out.length == 0 ? -1 : out.length);
            if (out.length > 0) {
                try (OutputStream os = ex.getResponseBody()) {
                    os.write(out);
                }
            }
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
        StandIns s = start(port);
        System.out.println("stand-ins listening on 127.0.0.1:" + s.port());
    }
}
