// Stand-in for the gate's server, which hears the confirmation calls and drives the gate; it is not
// here. JDK only: java -Dfile.encoding=UTF-8 stubs/GateServer.java [app.apk versionName versionCode]
// It listens on the port of the app's server_url setting; its phone book is stubs/phones.tsv
// (phone, name, line). The phone network isn't here either: a POST to /call stands for a call,
//   curl -d '{"phone":"79001234567"}' http://127.0.0.1:8421/call
// Given an APK, it offers it as the app's update; given none, /version answers 404.
import com.sun.net.httpserver.*;
import java.net.InetSocketAddress;
import java.nio.file.*;
import java.security.MessageDigest;
import java.time.LocalTime;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.*;

public class GateServer {
    static final Map<String, String[]> book = new HashMap<>();
    static final Set<String> heard = ConcurrentHashMap.newKeySet();
    static final Map<String, String> tokens = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        for (String line : Files.readAllLines(Path.of("stubs/phones.tsv"))) {
            String[] fields = line.split("\t");
            book.put(fields[0], fields);
        }
        byte[] apk = args.length == 3 ? Files.readAllBytes(Path.of(args[0])) : null;
        String sha256 = apk == null ? "" : HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(apk));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8421), 0);
        server.createContext("/", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes()), phone = field(body, "phone");
            String[] owner = book.get(tokens.getOrDefault(field(body, "token"), ""));
            String path = ex.getRequestURI().getPath();
            if (path.equals("/call")) {
                heard.add(phone);
                reply(ex, 200, json("phone", phone));
            } else if (path.equals("/start")) {
                String number = String.format("+7800%07d", Math.floorMod(phone.hashCode(), 10_000_000));
                reply(ex, 200, json("phone", phone, "hint", "Позвоните с " + phone + " на номер ниже: привратник сбросит.")
                        .replace("}", ",\"confirmationNumbers\":[\"" + number + "\"]}"));
            } else if (path.equals("/check") && !book.containsKey(phone)) {
                reply(ex, 403, json("message", "Номера " + phone + " нет в книге"));
            } else if (path.equals("/check") && !heard.remove(phone)) {
                reply(ex, 409, json("message", "Звонка с " + phone + " ещё не было"));
            } else if (path.equals("/check")) {
                String token = UUID.randomUUID().toString();
                tokens.put(token, phone);
                reply(ex, 200, json("token", token, "name", book.get(phone)[1], "line", book.get(phone)[2]));
            } else if (path.matches("/me|/open") && owner == null) {
                reply(ex, 401, json("message", "Пропуск не признан"));
            } else if (path.equals("/me")) {
                reply(ex, 200, json("name", owner[1], "line", owner[2]));
            } else if (path.equals("/open")) {
                reply(ex, 200, json("line", "Врата открыты в " + LocalTime.now().withNano(0) + ". Проезжайте, " + owner[1] + "."));
            } else if (path.equals("/version") && apk != null) {
                reply(ex, 200, json("version", args[1], "urlPath", "/app.apk", "sha256", sha256)
                        .replace("}", ",\"versionCode\":" + Integer.parseInt(args[2]) + "}"));
            } else if (path.equals("/app.apk") && apk != null) {
                send(ex, 200, apk);
            } else {
                reply(ex, 404, json("message", "Здесь ничего нет"));
            }
        });
        server.start();
        System.out.println("Gate server stand-in on http://127.0.0.1:8421");
    }

    static String field(String body, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(body);
        return m.find() ? m.group(1) : "";
    }

    static String json(String... pairs) {
        StringJoiner out = new StringJoiner(",", "{", "}");
        for (int i = 0; i < pairs.length; i += 2) out.add("\"" + pairs[i] + "\":\"" + pairs[i + 1].replace("\"", "\\\"") + "\"");
        return out.toString();
    }

    static void reply(HttpExchange ex, int code, String json) throws java.io.IOException {
        send(ex, code, json.getBytes());
    }

    static void send(HttpExchange ex, int code, byte[] bytes) throws java.io.IOException {
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}
