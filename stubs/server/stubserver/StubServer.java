/*
 * StubServer: a small stand-in for the project's REST server, used by runs and tests.
 * It is NOT the real server. It implements just the calls the app makes, keeps users and
 * tokens in memory, and keeps entries, photos, feedback and password-reset requests as
 * plain files under a data directory so that a person can look at them and edit them.
 *
 * Run: java -cp <nanohttpd.jar>:<gson.jar>:<classes> stubserver.StubServer [port] [dataDir]
 * (defaults 8089 and target/stub-data). The species catalogue is read from
 * stubs/server/species.json relative to the working directory (or -Dstubserver.species=<file>).
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class StubServer extends NanoHTTPD {

    private static final String JSON = "application/json; charset=utf-8";
    private static final Gson PRETTY = new GsonBuilder().setPrettyPrinting().serializeNulls().disableHtmlEscaping().create();

    /** A registered user; kept in memory only. */
    private record User(long id, String username, String email, String password) { }

    private final File dataDir;
    private final Map<String, User> users = new HashMap<>();   // username -> user
    private final Map<String, String> tokens = new HashMap<>(); // token -> username
    private long nextUserId = 1;

    public StubServer(int port, File dataDir) {
        super("localhost", port);
        this.dataDir = dataDir;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        File dir = new File(args.length > 1 ? args[1] : "target/stub-data");
        StubServer server = new StubServer(port, dir);
        server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, false);
        System.out.println("StubServer listening on http://localhost:" + port + "/ data in " + dir.getAbsolutePath());
        Thread.currentThread().join(); // block until killed
    }

    // ---------------------------------------------------------------- dispatch

    @Override
    public Response serve(IHTTPSession session) {
        try {
            // Always consume the request body first (keeps keep-alive connections sane).
            String body = null;
            Map<String, String> files = new HashMap<>();
            if (session.getMethod() == Method.POST || session.getMethod() == Method.PUT) {
                String type = session.getHeaders().getOrDefault("content-type", "");
                if (type.toLowerCase().startsWith("multipart/form-data")) {
                    // NanoHTTPD decodes part headers and fields as ASCII unless a charset is given
                    if (!type.toLowerCase().contains("charset="))
                        session.getHeaders().put("content-type", type + "; charset=UTF-8");
                    session.parseBody(files); // temp files live until this request ends
                } else {
                    body = readBody(session);
                }
            }
            return handle(session, body, files);
        } catch (Exception e) {
            e.printStackTrace();
            return message(Response.Status.INTERNAL_ERROR, "Внутренняя ошибка сервера: " + e.getMessage());
        }
    }

    private synchronized Response handle(IHTTPSession session, String body, Map<String, String> files)
            throws IOException {
        String path = session.getUri().replaceAll("^/+|/+$", "");
        boolean post = session.getMethod() == Method.POST;
        boolean get = session.getMethod() == Method.GET;

        if (post && path.equals("api/v1/auth/registration")) return register(body);
        if (post && path.equals("api/v1/auth/login")) return login(body);
        if (post && path.equals("api/v1/auth/password/reset")) return resetPassword(body);

        String auth = session.getHeaders().getOrDefault("authorization", "");
        String token = auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
        if (!tokens.containsKey(token)) return message(Response.Status.UNAUTHORIZED, "Требуется авторизация");

        if (get && path.equals("api/v1/species")) return json(Response.Status.OK, loadSpecies());
        if (post && path.equals("api/v1/photo")) return uploadPhoto(session, files);
        if (post && path.equals("api/v1/data")) return postEntry(body);
        if (get && path.matches("api/v1/data/\\d{1,18}")) return getEntry(path.substring("api/v1/data/".length()));
        if (post && path.equals("api/v1/feedback")) return feedback(body);
        return message(Response.Status.NOT_FOUND, "Не найдено");
    }

    // ---------------------------------------------------------------- auth

    private Response register(String body) {
        JsonObject o = parse(body);
        String username = str(o, "username"), email = str(o, "email"), password = str(o, "password");
        if (username.isEmpty() || email.isEmpty() || password.isEmpty())
            return message(Response.Status.BAD_REQUEST, "Заполните имя пользователя, e-mail и пароль");
        if (users.containsKey(username))
            return message(Response.Status.BAD_REQUEST, "Пользователь с таким именем уже существует");
        User u = new User(nextUserId++, username, email, password);
        users.put(username, u);
        JsonObject r = new JsonObject();
        r.addProperty("id", u.id());
        r.addProperty("username", u.username());
        return json(Response.Status.CREATED, r);
    }

    private Response login(String body) {
        JsonObject o = parse(body);
        User u = users.get(str(o, "username"));
        if (u == null || !u.password().equals(str(o, "password")))
            return message(Response.Status.BAD_REQUEST, "Неверный логин или пароль");
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, u.username());
        JsonObject r = new JsonObject();
        r.addProperty("token", token);
        return json(Response.Status.OK, r);
    }

    private Response resetPassword(String body) throws IOException {
        String email = str(parse(body), "email");
        User u = users.values().stream().filter(x -> x.email().equalsIgnoreCase(email)).findFirst().orElse(null);
        if (email.isEmpty() || u == null)
            return message(Response.Status.NOT_FOUND, "Пользователь с таким e-mail не найден");
        dataDir.mkdirs();
        String line = LocalDateTime.now() + "\t" + email + "\t" + u.username() + "\n";
        Files.writeString(new File(dataDir, "password-resets.txt").toPath(), line, StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        return message(Response.Status.OK, "Инструкция по сбросу пароля отправлена на " + email);
    }

    // ---------------------------------------------------------------- data

    private JsonArray loadSpecies() throws IOException {
        String name = System.getProperty("stubserver.species", "stubs/server/species.json");
        Path file = Paths.get(name).toAbsolutePath();
        if (!Files.isRegularFile(file)) throw new IOException("нет каталога видов " + file);
        return JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonArray();
    }

    private Response uploadPhoto(IHTTPSession session, Map<String, String> files) throws IOException {
        Map<String, List<String>> params = session.getParameters();
        String uuid = first(params, "uuid"), requestUuid = first(params, "request_uuid");
        String tmp = files.get("photo");
        if (tmp == null || uuid.isEmpty()) return message(Response.Status.BAD_REQUEST, "Нет фотографии или uuid");
        if (!safeName(uuid) || !safeName(requestUuid))
            return message(Response.Status.BAD_REQUEST, "Недопустимый uuid");
        if (requestUuid.isEmpty()) requestUuid = UUID.randomUUID().toString();
        String original = first(params, "photo");
        original = original.isEmpty() ? "photo.jpg" : Paths.get(original.replace('\\', '/')).getFileName().toString();
        File dir = new File(dataDir, "photos/" + uuid);
        dir.mkdirs();
        File[] old = dir.listFiles();
        if (old != null) // same request_uuid again: replace the earlier copy
            for (File f : old) if (f.getName().startsWith(requestUuid + "-")) f.delete();
        Files.copy(Paths.get(tmp), new File(dir, requestUuid + "-" + original).toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        JsonObject r = new JsonObject();
        r.addProperty("uuid", uuid);
        r.addProperty("request_uuid", requestUuid);
        return json(Response.Status.CREATED, r);
    }

    private Response postEntry(String body) throws IOException {
        JsonObject o = parse(body);
        long speciesId;
        try {
            speciesId = Long.parseLong(str(o, "species_id"));
        } catch (NumberFormatException e) {
            return message(Response.Status.BAD_REQUEST, "Не указан вид");
        }
        boolean known = false;
        for (JsonElement s : loadSpecies()) known |= s.getAsJsonObject().get("id").getAsLong() == speciesId;
        if (!known) return message(Response.Status.BAD_REQUEST, "Неизвестный вид: " + speciesId);
        if (str(o, "latitude").isEmpty() || str(o, "longitude").isEmpty())
            return message(Response.Status.BAD_REQUEST, "Не указаны координаты");
        if (str(o, "date_of_observation").isEmpty())
            return message(Response.Status.BAD_REQUEST, "Не указана дата наблюдения");
        File dir = new File(dataDir, "entries");
        long id = nextNumber(dir);
        o.addProperty("id", id);
        Files.writeString(new File(dir, id + ".json").toPath(), PRETTY.toJson(o), StandardCharsets.UTF_8);
        JsonObject r = new JsonObject();
        r.addProperty("id", id);
        return json(Response.Status.CREATED, r);
    }

    private Response getEntry(String id) throws IOException {
        File f = new File(dataDir, "entries/" + Long.parseLong(id) + ".json");
        if (!f.isFile()) return message(Response.Status.NOT_FOUND, "Запись " + id + " не найдена");
        return newFixedLengthResponse(Response.Status.OK, JSON, Files.readString(f.toPath(), StandardCharsets.UTF_8));
    }

    private Response feedback(String body) throws IOException {
        JsonObject o = parse(body);
        if (str(o, "text").isEmpty() || str(o, "email").isEmpty())
            return message(Response.Status.BAD_REQUEST, "Заполните текст сообщения и e-mail");
        File dir = new File(dataDir, "feedback");
        long n = nextNumber(dir);
        Files.writeString(new File(dir, n + ".json").toPath(), PRETTY.toJson(o), StandardCharsets.UTF_8);
        JsonObject r = new JsonObject();
        r.addProperty("id", n);
        r.addProperty("message", "Спасибо за отзыв");
        return json(Response.Status.CREATED, r);
    }

    // ---------------------------------------------------------------- helpers

    /** Creates dir if needed and returns 1 + the largest number among its "<n>.json" files. */
    private static long nextNumber(File dir) {
        dir.mkdirs();
        long max = 0;
        String[] names = dir.list();
        if (names != null)
            for (String n : names)
                if (n.matches("\\d+\\.json")) max = Math.max(max, Long.parseLong(n.substring(0, n.length() - 5)));
        return max + 1;
    }

    /** Reads Content-Length bytes of the body as UTF-8 (NanoHTTPD would default to ASCII). */
    private static String readBody(IHTTPSession session) throws IOException {
        int len = Integer.parseInt(session.getHeaders().getOrDefault("content-length", "0").trim());
        InputStream in = session.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (len > 0) {
            int n = in.read(buf, 0, Math.min(buf.length, len));
            if (n < 0) break;
            out.write(buf, 0, n);
            len -= n;
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    /** Parses a JSON object; anything else (empty, broken, not an object) gives an empty object. */
    private static JsonObject parse(String body) {
        try {
            JsonElement e = JsonParser.parseString(body == null ? "" : body);
            return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    /** A member as a trimmed string; "" when absent, null, or not a primitive. */
    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || !e.isJsonPrimitive() ? "" : e.getAsString().trim();
    }

    private static String first(Map<String, List<String>> params, String key) {
        List<String> v = params.get(key);
        return v == null || v.isEmpty() || v.get(0) == null ? "" : v.get(0).trim();
    }

    private static boolean safeName(String s) {
        return !s.contains("/") && !s.contains("\\") && !s.contains("..");
    }

    private static Response json(Response.IStatus status, JsonElement body) {
        return newFixedLengthResponse(status, JSON, PRETTY.toJson(body));
    }

    private static Response message(Response.IStatus status, String text) {
        JsonObject o = new JsonObject();
        o.addProperty("message", text);
        return json(status, o);
    }
}
