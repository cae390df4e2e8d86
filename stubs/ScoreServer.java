import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

import javax.net.ssl.SSLContext;

/**
 * Stand-in for the game's score server, which can't be had here. It listens where conf.rc's
 * ServerAddress points and answers pelnebex.HttpClient over https, with the key that the JVM's
 * javax.net.ssl.keyStore names (the build makes target/score.p12): a POST of "key: value" lines,
 * a reply of "name=value;" pairs. Sessions, registered players and their best scores are kept in
 * memory while it runs.
 */
public class ScoreServer implements HttpHandler {
    private final Hashtable sessions = new Hashtable();
    private final Hashtable codes = new Hashtable();
    private final Hashtable best = new Hashtable();
    private final Random random = new Random();
    private final String registration;
    private final HttpServer server;

    public static void main(String[] args) throws Exception {
        start();
    }

    /** Starts listening on the port that conf.rc's ServerAddress (host:port/path) names. */
    public static ScoreServer start() throws Exception {
        StringBuffer conf = new StringBuffer("\n");
        BufferedReader in = new BufferedReader(new InputStreamReader(ScoreServer.class.getResourceAsStream("/conf.rc")));
        for (String line = in.readLine(); line != null; line = in.readLine())
            conf.append(line).append('\n');
        in.close();
        String address = setting(conf.toString(), "ServerAddress");
        ScoreServer s = new ScoreServer(setting(conf.toString(), "REGARL"),
                Integer.parseInt(address.substring(address.indexOf(':') + 1, address.indexOf('/'))),
                address.substring(address.indexOf('/')));
        System.out.println("score server on " + address);
        return s;
    }

    private static String setting(String conf, String name) {
        int at = conf.indexOf("\n" + name + ":") + name.length() + 2;
        return conf.substring(at, conf.indexOf('\n', at)).trim();
    }

    private ScoreServer(String registration, int port, String path) throws Exception {
        this.registration = registration;
        HttpsServer https = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        this.server = https;
        this.server.createContext(path, this);
        this.server.start();
    }

    public void stop() {
        this.server.stop(0);
    }

    public void handle(HttpExchange exchange) throws IOException {
        Hashtable params = new Hashtable();
        BufferedReader in = new BufferedReader(new InputStreamReader(exchange.getRequestBody()));
        for (String line = in.readLine(); line != null && line.length() > 0; line = in.readLine()) {
            int colon = line.indexOf(": ");
            if (colon > 0)
                params.put(line.substring(0, colon), line.substring(colon + 2));
        }
        String path = exchange.getRequestURI().getPath();
        int mark = path.indexOf(";jsessionid=");
        byte[] reply = answer(params, mark == -1 ? null : path.substring(mark + 12)).getBytes();
        exchange.sendResponseHeaders(200, reply.length);
        OutputStream out = exchange.getResponseBody();
        out.write(reply);
        out.close();
    }

    /**
     * C=NH opens a session (S=); C=NS must name a known one, else PEC_ERC=NS. A = REGARL registers
     * U_u with code U_p and binds the session to that player; U_command=SCOREH keeps the player's
     * best of U_score (N:score) and answers the high score, the rank and that best.
     */
    synchronized String answer(Hashtable params, String session) {
        StringBuffer reply = new StringBuffer();
        if ("NS".equals(params.get("C"))) {
            if (session == null || !this.sessions.containsKey(session))
                return "PEC_ERC=NS;";
        } else {
            session = Long.toString(this.random.nextLong() & Long.MAX_VALUE, 36);
            this.sessions.put(session, "");
            reply.append("S=").append(session).append(';');
        }
        String player = (String) this.sessions.get(session);
        if (this.registration.equals(params.get("A"))) {
            String name = (String) params.get("U_u");
            if (this.codes.containsKey(name) && !this.codes.get(name).equals(params.get("U_p")))
                return reply.append("PEC_ERR=That name is taken;").toString();
            this.codes.put(name, params.get("U_p"));
            this.sessions.put(session, name);
            reply.append("u=").append(name).append(';');
        } else if ("SCOREH".equals(params.get("U_command"))) {
            if (player.length() == 0)
                return reply.append("message=User Not Registered;").toString();
            int score = Integer.parseInt(((String) params.get("U_score")).substring(2));
            Integer kept = (Integer) this.best.get(player);
            if (kept == null || score > kept.intValue())
                this.best.put(player, new Integer(score));
            int mine = ((Integer) this.best.get(player)).intValue();
            int high = 0;
            int rank = 1;
            for (Enumeration e = this.best.elements(); e.hasMoreElements();) {
                int other = ((Integer) e.nextElement()).intValue();
                high = Math.max(high, other);
                if (other > mine)
                    rank++;
            }
            reply.append("high_score=").append(high).append(";user_rank=").append(rank).append(";user_score=").append(mine).append(';');
        } else {
            reply.append("PEC_ERR=Unknown request;");
        }
        return reply.toString();
    }
}
