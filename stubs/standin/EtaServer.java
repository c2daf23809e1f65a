// Stand-in for the bus arrival (ETA) server, which can't be reached from here: a loopback HTTP
// server answering GET /sgnextbus/android/ETA?busstop=&svc= with ArrivalTimeResponse JSON,
// computed at request time from its own small timetable (first bus, last bus and headway of each
// service at each stop). An empty svc asks for every service at the stop.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class EtaServer {
    /** stop, service, operator, first bus, last bus, headway (min), offset (min), stop lat, stop lng, tags */
    private static final String[] TIMETABLE = {
        "09059,7,SBST,0000,2359,6,0,1.30505,103.82390,WAB",
        "09022,7,SBST,0000,2359,6,2,1.30445,103.83295,WAB",
        "09037,7,SBST,0000,2359,6,3,1.30530,103.83390,WAB",
        "09047,7,SBST,0000,2359,6,4,1.30745,103.83345,WAB",
        "09048,7,SBST,0000,2359,6,1,1.30760,103.83300,WAB",
        "09038,7,SBST,0000,2359,6,2,1.30470,103.83340,WAB",
        "09023,7,SBST,0000,2359,6,3,1.30385,103.83230,WAB",
        "09051,7,SBST,0000,2359,6,5,1.30480,103.82420,WAB",
        "09059,36,SBST,0530,2345,10,0,1.30505,103.82390,",
        "09022,36,SBST,0530,2345,10,3,1.30445,103.83295,",
        "09037,36,SBST,0530,2345,10,4,1.30530,103.83390,",
        "09038,36,SBST,0530,2345,10,0,1.30470,103.83340,",
        "09023,36,SBST,0530,2345,10,1,1.30385,103.83230,",
        "09051,36,SBST,0530,2345,10,4,1.30480,103.82420,",
        "09022,190,SMRT,0600,0010,12,0,1.30445,103.83295,WAB",
        "09037,190,SMRT,0600,0010,12,1,1.30530,103.83390,WAB",
        "09047,190,SMRT,0600,0010,12,2,1.30745,103.83345,WAB",
        "09048,190,SMRT,0600,0010,12,0,1.30760,103.83300,WAB",
        "09038,190,SMRT,0600,0010,12,2,1.30470,103.83340,WAB",
        "09023,190,SMRT,0600,0010,12,3,1.30385,103.83230,WAB",
    };
    private static final ZoneId SINGAPORE = ZoneId.of("Asia/Singapore");

    private final HttpServer server;
    private final List<String> requests = new ArrayList<>();
    private volatile boolean failing;
    private volatile int clockOffsetMinutes;

    private EtaServer(HttpServer server) {
        this.server = server;
    }

    /** Starts the server on 127.0.0.1; port 0 picks a free port. */
    public static EtaServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        EtaServer eta = new EtaServer(http);
        http.createContext("/sgnextbus/android/ETA", eta::handle);
        http.start();
        return eta;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** While failing, every request is answered with HTTP 500. */
    public void setFailing(boolean failing) {
        this.failing = failing;
    }

    /** Shifts the server's clock, as if that many minutes had passed. */
    public void setClockOffsetMinutes(int minutes) {
        clockOffsetMinutes = minutes;
    }

    public ZonedDateTime now() {
        return ZonedDateTime.now(SINGAPORE).plusMinutes(clockOffsetMinutes);
    }

    public synchronized List<String> getRequests() {
        return new ArrayList<>(requests);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        synchronized (this) {
            requests.add(exchange.getRequestURI().toString());
        }
        byte[] body;
        int status = 200;
        if (failing) {
            status = 500;
            body = "{}".getBytes(StandardCharsets.UTF_8);
        } else {
            body = arrivals(query.getOrDefault("busstop", ""), query.getOrDefault("svc", ""),
                    now()).toString().getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The response for a stop and service (empty: every service) at the given time. */
    public static JsonObject arrivals(String stopId, String service, ZonedDateTime now) {
        JsonArray results = new JsonArray();
        for (String row : TIMETABLE) {
            String[] f = row.split(",", -1);
            if (!f[0].equals(stopId) || !(service.isEmpty() || f[1].equals(service))) {
                continue;
            }
            JsonObject result = new JsonObject();
            result.addProperty("service_no", f[1]);
            result.addProperty("stop_id", f[0]);
            result.addProperty("operator", f[2]);
            List<Integer> minutes = nextBuses(f[3], f[4], Integer.parseInt(f[5]), Integer.parseInt(f[6]), now);
            String[] keys = {"nextbus", "subsequentbus", "thirdbus"};
            for (int i = 0; i < minutes.size(); i++) {
                JsonObject bus = new JsonObject();
                int time = minutes.get(i);
                bus.addProperty("time", time);
                bus.addProperty("lat", Double.parseDouble(f[7]) - 0.0015 * time);
                bus.addProperty("lng", Double.parseDouble(f[8]) - 0.0010 * time);
                bus.addProperty("rtags", f[9]);
                result.add(keys[i], bus);
            }
            results.add(result);
        }
        JsonObject response = new JsonObject();
        response.add("results", results);
        return response;
    }

    /**
     * Minutes until the next three buses, from first + offset every headway until last, today and
     * then tomorrow.
     */
    static List<Integer> nextBuses(String first, String last, int headway, int offset, ZonedDateTime now) {
        int start = toMinutes(first) + offset;
        int end = toMinutes(last);
        if (end < toMinutes(first)) {
            end += 24 * 60;
        }
        int current = now.getHour() * 60 + now.getMinute();
        List<Integer> minutes = new ArrayList<>();
        for (int day = 0; day < 2; day++) {
            for (int t = start + day * 24 * 60; t <= end + day * 24 * 60 && minutes.size() < 3; t += headway) {
                if (t >= current) {
                    minutes.add(t - current);
                }
            }
        }
        return minutes;
    }

    private static int toMinutes(String hhmm) {
        return Integer.parseInt(hhmm.substring(0, 2)) * 60 + Integer.parseInt(hhmm.substring(2));
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null) {
            return query;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            query.put(key, value);
        }
        return query;
    }
}
