// Stand-in for the maker's queue HTTP server, which can't be had: a small working replacement written from what the
// client sends and reads. Form POSTs in, the envelope {code, message, data, extra} out; every record lives in memory
// in `db`, which tests may read (and, in test code only, use to mark an owner paid).
package queueserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class QueueServer {
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    public final Db db = new Db();
    final Map<String, Handler> routes = new HashMap<>();
    private HttpServer http;

    interface Handler {
        Object handle(Req r) throws Exception;
    }

    /** Starts on loopback; port 0 takes a free port. */
    public static QueueServer start(int port) throws IOException {
        QueueServer s = new QueueServer();
        UserApi.register(s);
        StoreApi.register(s);
        QueueApi.register(s);
        ReceiveApi.register(s);
        CallApi.register(s);
        MemberApi.register(s);
        PrinterApi.register(s);
        TtsApi.register(s);
        VipApi.register(s);
        CommonApi.register(s);
        s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.http.createContext("/", s::serve);
        s.http.start();
        return s;
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        QueueServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Queue server listening at " + s.url());
    }

    void on(String path, Handler h) {
        routes.put(path, h);
    }

    // ---- replies ----

    static class Reply {
        int code;
        String message;
        Object data;
        JsonObject extra = new JsonObject();

        Reply(int code, String message, Object data) {
            this.code = code;
            this.message = message;
            this.data = data;
        }

        Reply extra(String key, Object value) {
            extra.add(key, GSON.toJsonTree(value));
            return this;
        }
    }

    /** Bytes served as they are (images, audio, pages). */
    static class Raw {
        final String type;
        final byte[] body;

        Raw(String type, byte[] body) {
            this.type = type;
            this.body = body;
        }
    }

    static class Fail extends RuntimeException {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    static Reply ok(String message, Object data) {
        return new Reply(0, message, data);
    }

    static Fail fail(int code, String message) {
        return new Fail(code, message);
    }

    static Fail fail(String message) {
        return new Fail(1, message);
    }

    static String now() {
        return LocalDateTime.now().format(TIME);
    }

    static LocalDateTime time(String s) {
        return s == null || s.isEmpty() ? null : LocalDateTime.parse(s, TIME);
    }

    /** Whether the time (yyyy-MM-dd ...) falls in the period that dayType names; "" is any time. */
    static boolean inDay(String dayType, String time) {
        LocalDate d = LocalDate.now(), from;
        int days = 0, months = 0, years = 0;
        switch (dayType) {
            case "curDay": from = d; days = 1; break;
            case "lastDay": from = d.minusDays(1); days = 1; break;
            case "lastLastDay": from = d.minusDays(2); days = 1; break;
            case "curWeek": from = d.with(DayOfWeek.MONDAY); days = 7; break;
            case "lastWeek": from = d.with(DayOfWeek.MONDAY).minusWeeks(1); days = 7; break;
            case "curMonth": from = d.withDayOfMonth(1); months = 1; break;
            case "lastMonth": from = d.withDayOfMonth(1).minusMonths(1); months = 1; break;
            case "curYear": from = d.withDayOfYear(1); years = 1; break;
            case "lastYear": from = d.withDayOfYear(1).minusYears(1); years = 1; break;
            case "lastLastYear": from = d.withDayOfYear(1).minusYears(2); years = 1; break;
            case "beforeLastLastYear": from = d.withDayOfYear(1).minusYears(3); years = 1; break;
            default: return true;
        }
        LocalDate t = LocalDate.parse(time.substring(0, 10));
        return !t.isBefore(from) && t.isBefore(from.plusDays(days).plusMonths(months).plusYears(years));
    }

    /** One 1-based page of the list: count (default 20) items of page (default 1). */
    static <T> List<T> page(Req r, List<T> all) {
        int count = r.i("count", 20) < 1 ? 20 : r.i("count", 20);
        int page = r.i("page", 1) < 1 ? 1 : r.i("page", 1);
        int from = (int) Math.min((long) (page - 1) * count, all.size());
        return new ArrayList<>(all.subList(from, Math.min(from + count, all.size())));
    }

    // ---- requests ----

    static class Req {
        final QueueServer server;
        final Map<String, String> params;
        final Db.User user;
        final Map<String, byte[]> files = new HashMap<>();
        final Map<String, String> fileNames = new HashMap<>();
        String path = "", token;

        Req(QueueServer server, Map<String, String> params, Db.User user) {
            this.server = server;
            this.params = params;
            this.user = user;
        }

        /** The field, "" when absent (the client sends "" and sometimes the text "null" for none). */
        String s(String k) {
            String v = params.get(k);
            return v == null || v.equals("null") ? "" : v;
        }

        boolean has(String k) {
            return !s(k).isEmpty();
        }

        int i(String k, int def) {
            try {
                return (int) Double.parseDouble(s(k));
            } catch (NumberFormatException e) {
                return def;
            }
        }

        double d(String k, double def) {
            try {
                return Double.parseDouble(s(k));
            } catch (NumberFormatException e) {
                return def;
            }
        }

        /** Sets the record's String field of each name to the form field sent under it; with skipEmpty, an empty one
         *  leaves the field as it is. */
        void copyTo(Object record, String[] fields, boolean skipEmpty) {
            for (String k : fields) {
                if (skipEmpty ? !has(k) : !params.containsKey(k)) continue;
                try {
                    record.getClass().getField(k).set(record, s(k));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }

        Db.User me() {
            if (user == null) throw fail(401, "Please sign in first");
            return user;
        }
    }

    private void serve(HttpExchange ex) throws IOException {
        Object out;
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> p = new LinkedHashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), p);
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            Map<String, byte[]> files = new HashMap<>();
            Map<String, String> names = new HashMap<>();
            if (type.startsWith("multipart/form-data")) {
                parseMultipart(body, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""), p, files, names);
            } else {
                parseForm(new String(body, StandardCharsets.UTF_8), p);
            }
            String token = ex.getRequestHeaders().getFirst("X-Token");
            if (token == null) token = p.get("token");
            synchronized (db) {
                Req r = new Req(this, p, db.userByToken(token));
                r.files.putAll(files);
                r.fileNames.putAll(names);
                r.path = path;
                r.token = token;
                Handler h = path.startsWith("/files/") ? routes.get("/files/") : routes.get(path);
                out = h == null ? new Reply(404, "Not found: " + path, null) : h.handle(r);
                if (!(out instanceof Reply) && !(out instanceof Raw)) out = ok("OK", out);
            }
        } catch (Fail f) {
            out = new Reply(f.code, f.getMessage(), null);
        } catch (Exception e) {
            e.printStackTrace();
            out = new Reply(500, "Server error: " + e, null);
        }
        Raw raw = out instanceof Raw ? (Raw) out : new Raw("application/json; charset=utf-8", envelope((Reply) out).getBytes(StandardCharsets.UTF_8));
        ex.getResponseHeaders().set("Content-Type", raw.type);
        ex.sendResponseHeaders(200, raw.body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(raw.body);
        }
    }

    static String envelope(Reply r) {
        JsonObject o = new JsonObject();
        o.addProperty("code", r.code);
        o.addProperty("message", r.message);
        o.add("data", GSON.toJsonTree(r.data));
        o.add("extra", r.extra);
        return GSON.toJson(o);
    }

    static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            if (!k.isEmpty()) into.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    static void parseMultipart(byte[] body, String boundary, Map<String, String> fields, Map<String, byte[]> files, Map<String, String> names) {
        byte[] sep = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, sep, 0);
        while (at >= 0) {
            int start = at + sep.length + 2;
            int next = indexOf(body, sep, start);
            if (next < 0) break;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] value = java.util.Arrays.copyOfRange(body, headEnd + 4, next - 2);
            String name = attr(head, "name");
            String fileName = attr(head, "filename");
            if (fileName != null) {
                files.put(name, value);
                names.put(name, fileName);
            } else if (name != null) {
                fields.put(name, new String(value, StandardCharsets.UTF_8));
            }
            at = next;
        }
    }

    private static String attr(String head, String key) {
        int i = head.indexOf(" " + key + "=\"");
        if (i < 0) i = head.indexOf(";" + key + "=\"");
        if (i < 0) return null;
        int from = i + key.length() + 3;
        return head.substring(from, head.indexOf('"', from));
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }

    static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    static Raw html(String title, String body) {
        return new Raw("text/html; charset=utf-8", utf8("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>"
                + esc(title) + "</title></head><body><h3>" + esc(title) + "</h3>" + body + "</body></html>"));
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
