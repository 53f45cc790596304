// Stand-in for the game server, for tests and the start example: plain HTTP and JSON on a loopback
// port, with accounts, sessions, captchas and each account's software, hardware and connections in
// memory and the other lists as fixed sample data. GET / answers a captcha; POST / takes {controller, action, params} and
// answers {controller, action, data}, data being JSON text.
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameServer implements HttpHandler {
    private static final String[][] HARDWARE = {{"cpu", "CPU"}, {"ram", "RAM"}, {"net", "Network"}};
    private final HttpServer server;
    private final Random random = new Random();
    private final Map<String, JSONObject> accounts = new HashMap<>();
    private final Map<String, String> googleAccounts = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, String> captchas = new HashMap<>();
    /** "controller/action" of every request, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    public GameServer(int port) throws IOException {
        System.setProperty("java.awt.headless", "true");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized void addAccount(String name, String pass, int level) {
        try {
            JSONObject account = new JSONObject().put("pass", pass).put("level", level).put("cash", 5000)
                    .put("dash", 0.5).put("rep", 10 * level).put("mail", 1).put("email", "");
            JSONObject software = new JSONObject();
            software.put("_PASSWORD", software("_PASSWORD", "1", "Password cracker", 1, "PASSWORD", "", 0, "Cracks passwords"));
            software.put("_ANTIVIRUS", software("_ANTIVIRUS", "2", "Antivirus", 5, "ANTIVIRUS", "Scan", 600, "Finds viruses"));
            account.put("software", software);
            account.put("hardware", new JSONObject().put("cpu", 1).put("ram", 1).put("net", 1));
            account.put("connections", new JSONArray().put(new JSONObject().put("ip", "84.12.0.7").put("title", "Bank 84.12.0.7"))
                    .put(new JSONObject().put("ip", "92.4.1.2").put("title", "ISP 92.4.1.2")));
            accounts.put(name, account);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized String captcha(String id) {
        return captchas.get(id);
    }

    /** Forgets every session, as a restarted server would. */
    public synchronized void expireSessions() {
        sessions.clear();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        try {
            synchronized (this) {
                if (exchange.getRequestMethod().equals("GET")) {
                    body = newCaptcha(exchange);
                } else {
                    JSONObject request = new JSONObject(read(exchange.getRequestBody()));
                    String cookie = exchange.getRequestHeaders().getFirst("Cookie");
                    String user = cookie == null ? null : sessions.get(cookie.replace("sid=", ""));
                    JSONObject reply = answer(exchange, request.optString("controller"), request.optString("action"),
                            request.optJSONObject("params"), user);
                    if (reply == null) {
                        status = 401;
                        body = "no session";
                    } else {
                        body = reply.toString();
                    }
                }
            }
        } catch (Exception e) {
            status = 400;
            body = String.valueOf(e);
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private String newCaptcha(HttpExchange exchange) throws IOException {
        String id = UUID.randomUUID().toString();
        String text = Integer.toString(10000 + random.nextInt(90000));
        captchas.put(id, text);
        BufferedImage image = new BufferedImage(120, 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 120, 40);
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 24));
        g.drawString(text, 15, 30);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        exchange.getResponseHeaders().set("hc-id", id);
        return Base64.getEncoder().encodeToString(png.toByteArray());
    }

    /** Null when the action needs a session and there is none. */
    private JSONObject answer(HttpExchange exchange, String controller, String action, JSONObject params,
                              String user) throws JSONException {
        requests.add(controller + "/" + action);
        if (params == null) {
            params = new JSONObject();
        }
        String request = controller + "/" + action;
        switch (request) {
            case "user/ping":
                return reply("user", "ping", new JSONObject().put("ts", now()));
            case "user/join":
                return join(exchange, params);
            case "user/gplus": {
                String token = params.optString("auth");
                if (!googleAccounts.containsKey(token)) {
                    String name = "google" + (accounts.size() + 1);
                    addAccount(name, UUID.randomUUID().toString(), 1);
                    googleAccounts.put(token, name);
                }
                return login(exchange, googleAccounts.get(token));
            }
            case "user/request_pass":
                return params.optString("txt").trim().isEmpty() ? toast("Enter your email address")
                        : toast("A new password was sent to " + params.optString("txt"));
            default:
                break;
        }
        if (user == null) {
            return null;
        }
        JSONObject account = accounts.get(user);
        switch (request) {
            case "user/gplusconnect":
                googleAccounts.put(params.optString("auth"), user);
                return toast("Google account connected");
            case "user/purchase":
                return toast("Purchase " + params.optString("sku") + " recorded");
            case "user/showHardware":
                return showHardware(account);
            case "user/showSoftware":
                return showSoftware(account);
            case "user/upgrade": {
                if (params.optString("type").equals("hardware")) {
                    JSONObject hardware = account.getJSONObject("hardware");
                    hardware.put(params.optString("id"), hardware.getInt(params.optString("id")) + 1);
                    return showHardware(account);
                }
                JSONObject software = account.getJSONObject("software").getJSONObject(params.optString("aid"));
                // Below level 5 an upgrade is instant; from 5 on it takes a minute a level.
                if (software.getInt("level") < 5) {
                    software.put("level", software.getInt("level") + 1);
                } else if (software.optLong("upend") == 0) {
                    software.put("upend", now() + 60L * software.getInt("level"));
                    software.put("uptotal", 60 * software.getInt("level"));
                }
                return showSoftware(account);
            }
            case "software/action":
                account.getJSONObject("software").getJSONObject(params.optString("aid")).put("acta", now());
                return toast("Action started");
            case "software/resetcooldown":
                account.getJSONObject("software").getJSONObject(params.optString("aid")).put("acta", 0);
                return toast("Cooldown reset");
            case "user/showRanks":
                return reply("user", "showRanks", new JSONObject().put("myRank", "12").put("myRankWeekly", "3")
                        .put("ranks", ranks("neo", "trinity", "morpheus", "tank"))
                        .put("ranksWeekly", ranks("trinity", "neo"))
                        .put("ranksGuilds", ranks("Zion", "Nebuchadnezzar", "Logos"))
                        .put("tillMonday", ChronoUnit.SECONDS.between(ZonedDateTime.now(ZoneOffset.UTC),
                                ZonedDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.DAYS)
                                        .with(TemporalAdjusters.next(DayOfWeek.MONDAY)))));
            case "shop/get": {
                JSONArray items = new JSONArray();
                String[][] shop = {{"Starter package", "1.99 $", "0"}, {"Trace eraser", "500 HC", "1"},
                        {"Proxy", "300 HC", "1"}, {"Worm", "800 HC", "2"}, {"CPU 2 GHz", "1500 HC", "3"},
                        {"Gateway II", "5000 HC", "4"}};
                for (String[] item : shop) {
                    items.put(new JSONObject().put("title", item[0]).put("price", item[1]).put("category", Integer.parseInt(item[2])));
                }
                return reply("shop", "get", items);
            }
            case "user/getDash":
                return reply("user", "getDash", new JSONObject().put("address", "X" + Math.abs(user.hashCode()))
                        .put("dash", account.getDouble("dash")).put("bbprice", 120)
                        .put("bbs", (int) (account.getDouble("dash") * 120)));
            case "user/convertDash": {
                int bbs = (int) (account.getDouble("dash") * 120);
                account.put("dash", 0).put("cash", account.getInt("cash") + bbs);
                return toast("Converted to " + bbs + " BB");
            }
            case "user/dailyPackage":
                account.put("cash", account.getInt("cash") + 500);
                return toast("Daily package: 500 HC");
            case "user/addConnection":
                if (params.optString("ip").trim().isEmpty()) {
                    return toast("Enter an IP address");
                }
                account.getJSONArray("connections").put(new JSONObject().put("ip", params.optString("ip").trim())
                        .put("title", params.optString("ip").trim()));
                return reply("user", action, account.getJSONArray("connections"));
            case "user/connect":
                return toast("Connected to " + params.optString("ip"));
            case "user/showConnections":
                return reply("user", action, account.getJSONArray("connections"));
            case "user/showMissions":
                return reply("user", action, titles("Copy the bank's logs", "Crack the ISP's router"));
            case "user/showFiles":
                return reply("user", action, titles("passwords.txt", "bank_logs.zip"));
            case "user/showInbox":
                return reply("user", action, titles("Welcome, " + user));
            case "user/showProcesses":
                return reply("user", action, titles("Firewall", "Log cleaner"));
            case "chat/messages":
                return reply("chat", action, params.optString("name").equals("global")
                        ? titles("admin: Welcome to the global chat", "neo: hi all", "trinity: hello")
                        : titles(params.optString("name") + ": hi " + user));
            default:
                return toast("Unknown request " + request);
        }
    }

    private JSONObject join(HttpExchange exchange, JSONObject params) throws JSONException {
        String name = params.optString("user");
        if (params.optString("register").equals("yes")) {
            String expected = captchas.remove(params.optString("rid"));
            if (expected == null || !expected.equals(params.optString("cap"))) {
                return toast("Wrong captcha");
            }
            if (name.isEmpty() || accounts.containsKey(name)) {
                return toast("That name is taken");
            }
            addAccount(name, params.optString("pass"), 1);
        }
        JSONObject account = accounts.get(name);
        if (account == null || !account.getString("pass").equals(params.optString("pass"))) {
            return toast("Wrong name or password");
        }
        return login(exchange, name);
    }

    private JSONObject login(HttpExchange exchange, String name) throws JSONException {
        String sid = UUID.randomUUID().toString();
        sessions.put(sid, name);
        exchange.getResponseHeaders().set("Set-Cookie", "sid=" + sid + "; HttpOnly");
        JSONObject account = accounts.get(name);
        return reply("user", "login", new JSONObject().put("level", account.getInt("level"))
                .put("cash", account.getInt("cash")).put("dash", account.getDouble("dash"))
                .put("rep", account.getInt("rep")).put("mail", account.getInt("mail")));
    }

    private static JSONObject showHardware(JSONObject account) throws JSONException {
        JSONArray rows = new JSONArray();
        for (String[] part : HARDWARE) {
            rows.put(new JSONObject().put("id", part[0])
                    .put("title", part[1] + " level " + account.getJSONObject("hardware").getInt(part[0])));
        }
        return reply("user", "showHardware", rows);
    }

    private JSONObject showSoftware(JSONObject account) throws JSONException {
        JSONObject software = account.getJSONObject("software");
        for (Iterator<String> keys = software.keys(); keys.hasNext(); ) {
            JSONObject item = software.getJSONObject(keys.next());
            long upend = item.optLong("upend");
            if (upend > 0 && upend <= now()) {
                item.put("level", item.getInt("level") + 1).put("upend", 0);
            }
            item.put("upleft", upend > now() ? upend - now() : 0);
            item.put("upprice", 100 * item.getInt("level"));
        }
        return reply("user", "showSoftware", new JSONObject().put("software", software).put("ts", now()));
    }

    private static JSONObject software(String aid, String id, String title, int level, String icon, String act,
                                       int cooldown, String desc) throws JSONException {
        return new JSONObject().put("aid", aid).put("id", id).put("title", title).put("level", level)
                .put("icon", icon).put("upleft", 0).put("uptotal", 0).put("act", act).put("acta", 0)
                .put("actc", cooldown).put("desc", desc).put("category", "1");
    }

    private static JSONArray ranks(String... names) throws JSONException {
        JSONArray ranks = new JSONArray();
        for (int i = 0; i < names.length; i++) {
            ranks.put(new JSONObject().put("user", names[i]).put("rep", 1000 * (names.length - i)));
        }
        return ranks;
    }

    private static JSONArray titles(String... titles) throws JSONException {
        JSONArray rows = new JSONArray();
        for (String title : titles) {
            rows.put(new JSONObject().put("title", title));
        }
        return rows;
    }

    private static JSONObject toast(String text) throws JSONException {
        return reply("message", "toast", new JSONObject().put("txt", text));
    }

    private static JSONObject reply(String controller, String action, Object data) throws JSONException {
        return new JSONObject().put("controller", controller).put("action", action).put("data", data.toString());
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }
}
