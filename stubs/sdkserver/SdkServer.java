/*
 * Stands in for the SDK's platform server: the HTTP API under /sdk/v1 that the client calls for
 * client configuration, login and registration, account binding, roles, orders and payments, popup
 * windows and customer service. A plain in-memory stand-in on the JDK's HTTP server, written from
 * the client's calls only; its state lives as long as the process. Every answer is HTTP 200 with
 * {"code":int,"desc":String,"data":{...}}, code 0 meaning success. The sign header is not checked.
 *
 * It also stands in for Aliyun OSS, where customer service puts its photos: every other path is a
 * PutObject. For an endpoint given as an IP address the OSS client sends the object key as the path
 * (after a second slash) and names the bucket only in the Host header, as "bucket.host".
 */
package sdkserver;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class SdkServer {

    private static final String BASE = "/sdk/v1";
    /** The STS token filesToken hands out; OSS refuses a put that does not carry it. */
    private static final String SECURITY_TOKEN = "stand-in-security-token";

    private final Gson gson = new Gson();
    private final HttpServer server;
    private final int port;

    // All state is guarded by this object's lock.
    private final Map<String, Map<String, Object>> users = new LinkedHashMap<>();
    /** Key: openType + " " + account. */
    private final Map<String, Map<String, Object>> accounts = new LinkedHashMap<>();
    /** accessToken to user id. */
    private final Map<String, String> tokens = new HashMap<>();
    /** Key: userId/serverId/roleId. */
    private final Map<String, Map<String, Object>> roles = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> orders = new LinkedHashMap<>();
    /** Key: orderNum; one payment per order. */
    private final Map<String, Map<String, Object>> payments = new LinkedHashMap<>();
    private final Map<Long, Map<String, Object>> complaints = new LinkedHashMap<>();
    private final Map<Long, Map<String, Object>> replies = new LinkedHashMap<>();
    private final Map<String, JsonObject> popups = new HashMap<>();
    private final Map<String, JsonObject> configs = new HashMap<>();
    private final List<Map<String, String>> requests = new ArrayList<>();
    /** OSS objects; key: bucket + "/" + object key. */
    private final Map<String, byte[]> objects = new LinkedHashMap<>();
    private long lastId = 10000;

    private SdkServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        this.port = server.getAddress().getPort();
        server.createContext(BASE, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                putObject(exchange);
            }
        });

        String site = "http://127.0.0.1:" + this.port;
        configs.put("suspendWindow", JsonParser.parseString("{\"captchaEnable\":false,"
                + "\"bhmtUrl\":\"" + site + "/bhmt\",\"fbAppFansUrl\":\"" + site + "/fans/app\","
                + "\"fbWebFansUrl\":\"" + site + "/fans/web\",\"gameManualUrl\":\"" + site + "/manual\","
                + "\"windowEnable\":false,\"protocolUrl\":\"" + site + "/protocol\","
                + "\"privacyUrl\":\"" + site + "/privacy\",\"faqUrl\":\"" + site + "/faq\","
                + "\"isShowClientLog\":false,\"isCheck\":false,\"regionCode\":[\"KR\"],\"ip\":[]}")
                .getAsJsonObject());
        configs.put("share", JsonParser.parseString("{\"shareContentUrl\":\"" + site + "/share\","
                + "\"shareTag\":\"game\",\"shareQuote\":\"Come and play with me!\"}").getAsJsonObject());
    }

    /** Port from args[0] (default 18080); runs until the process is killed. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        SdkServer server = start(port);
        System.out.println("SdkServer listening on " + server.getBaseUrl());
    }

    /** Port 0 picks a free port; see getPort(). */
    public static SdkServer start(int port) throws IOException {
        SdkServer sdkServer = new SdkServer(port);
        sdkServer.server.start();
        return sdkServer;
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return port;
    }

    /** The value the client's server address should hold, e.g. http://127.0.0.1:18080/sdk/v1. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + port + BASE;
    }

    // ---- state API for tests ----

    /** Adds a staff message to a question: status REPLYED, unreadReply 1. Returns the reply id. */
    public synchronized long addStaffReply(long questionId, String text, String manager) {
        Map<String, Object> question = complaints.get(questionId);
        if (question == null) {
            throw new IllegalArgumentException("no question " + questionId);
        }
        question.put("status", "REPLYED");
        question.put("unreadReply", 1);
        return addReply(questionId, text, "", manager, 1, manager);
    }

    /** Sets the popup answered for an activity id; null removes it (the answer is then {}). */
    public synchronized void setPopup(String activityId, String json) {
        if (json == null) {
            popups.remove(activityId);
        } else {
            popups.put(activityId, JsonParser.parseString(json).getAsJsonObject());
        }
    }

    /** Merges the members of a JSON object into the configure answer for a type. */
    public synchronized void setConfig(String type, String json) {
        JsonObject config = configs.get(type);
        if (config == null) {
            config = new JsonObject();
            configs.put(type, config);
        }
        for (Map.Entry<String, JsonElement> entry : JsonParser.parseString(json).getAsJsonObject().entrySet()) {
            config.add(entry.getKey(), entry.getValue());
        }
    }

    public synchronized List<Map<String, Object>> getAccounts() {
        return copy(accounts.values());
    }

    public synchronized List<Map<String, Object>> getRoles() {
        return copy(roles.values());
    }

    public synchronized List<Map<String, Object>> getOrders() {
        return copy(orders.values());
    }

    public synchronized List<Map<String, Object>> getPayments() {
        return copy(payments.values());
    }

    public synchronized List<Map<String, Object>> getComplaints() {
        return copy(complaints.values());
    }

    public synchronized List<Map<String, Object>> getReplies() {
        return copy(replies.values());
    }

    /** The bytes an OSS put stored under bucket + "/" + object key, or null. */
    public synchronized byte[] getObject(String bucket, String key) {
        return objects.get(bucket + "/" + key);
    }

    /** Every request received, in order: method, path, query (raw, may be null), body, accessToken. */
    public synchronized List<Map<String, String>> getRequests() {
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> request : requests) {
            out.add(new LinkedHashMap<>(request));
        }
        return out;
    }

    // ---- HTTP ----

    private void serve(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String fullPath = exchange.getRequestURI().getPath();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        String rawBody = readAll(exchange.getRequestBody());
        Headers headers = exchange.getRequestHeaders();
        JsonObject answer;
        synchronized (this) {
            Map<String, String> request = new LinkedHashMap<>();
            request.put("method", method);
            request.put("path", fullPath);
            request.put("query", rawQuery);
            request.put("body", rawBody);
            request.put("accessToken", headers.getFirst("accessToken"));
            requests.add(request);
            try {
                answer = route(method, fullPath.substring(BASE.length()), query(rawQuery), body(rawBody), headers);
            } catch (RuntimeException e) {
                answer = result(2, String.valueOf(e.getMessage()), null);
            }
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /**
     * OSS PutObject: keeps the bytes and answers 200 with the ETag (the MD5 in hex) and the request
     * id that the client reads. Anything else gets OSS's XML error.
     */
    private void putObject(HttpExchange exchange) throws IOException {
        byte[] bytes = readBytes(exchange.getRequestBody());
        // The path starts "//", which URI would read as a host name, so the key is cut from the text.
        String key = URLDecoder.decode(exchange.getRequestURI().toString().split("\\?")[0].replaceFirst("^/+", ""), "UTF-8");
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host"));
        String requestId = UUID.randomUUID().toString().replace("-", "").substring(0, 24).toUpperCase();
        exchange.getResponseHeaders().set("x-oss-request-id", requestId);
        String error = null;
        int status = 200;
        // Only PutObject is answered: a GET, HEAD or DELETE of an object, which OSS serves, gets
        // 405 MethodNotAllowed here.
        if (!"PUT".equals(exchange.getRequestMethod()) || key.isEmpty() || host.indexOf('.') < 0) {
            status = 405;
            error = "MethodNotAllowed";
        } else if (!SECURITY_TOKEN.equals(exchange.getRequestHeaders().getFirst("x-oss-security-token"))) {
            status = 403;
            error = "InvalidAccessKeyId";
        }
        if (error == null) {
            synchronized (this) {
                objects.put(host.substring(0, host.indexOf('.')) + "/" + key, bytes);
            }
            StringBuilder etag = new StringBuilder();
            try {
                for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                    etag.append(String.format("%02X", b));
                }
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
            exchange.getResponseHeaders().set("ETag", "\"" + etag + "\"");
            exchange.sendResponseHeaders(200, -1);
        } else {
            byte[] xml = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + error + "</Code><Message>"
                    + error + "</Message><RequestId>" + requestId + "</RequestId><HostId>127.0.0.1</HostId></Error>")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/xml");
            exchange.sendResponseHeaders(status, xml.length);
            exchange.getResponseBody().write(xml);
        }
        exchange.close();
    }

    private JsonObject route(String method, String path, Map<String, String> query,
                             Map<String, String> body, Headers headers) {
        String[] parts = path.split("/");
        if ("GET".equals(method) && "/system/client/configure".equals(path)) {
            JsonObject config = configs.get(query.get("type"));
            return config == null ? result(2, "unknown configure type", null) : ok(config.deepCopy());
        }
        if ("GET".equals(method) && parts.length == 6 && path.startsWith("/system/client/activity/")
                && "pop_up_windows".equals(parts[5])) {
            JsonObject popup = popups.get(parts[4]);
            JsonObject data = new JsonObject();
            data.add("activityContent", popup == null ? new JsonObject() : popup.deepCopy());
            return ok(data);
        }
        if ("POST".equals(method) && "/users/login".equals(path)) {
            return login(body);
        }
        if ("POST".equals(method) && "/users/register".equals(path)) {
            return register(body, headers);
        }

        boolean tokenCall = "/users/accounts".equals(path) || "/users/roles".equals(path)
                || "/system/client/filesToken".equals(path)
                || path.startsWith("/orders") || path.startsWith("/complaints");
        if (!tokenCall) {
            return result(2, "no such endpoint: " + method + " " + path, null);
        }
        String userId = tokens.get(headers.getFirst("accessToken"));
        if (userId == null) {
            return result(110013, "invalid access token", null);
        }

        if ("POST".equals(method) && "/users/accounts".equals(path)) {
            return bind(userId, body);
        }
        if ("POST".equals(method) && "/users/roles".equals(path)) {
            return role(userId, body);
        }
        if ("POST".equals(method) && "/orders".equals(path)) {
            return createOrder(userId, body);
        }
        if ("POST".equals(method) && parts.length == 4 && "orders".equals(parts[1]) && "payments".equals(parts[3])) {
            return pay(userId, parts[2], body);
        }
        if ("GET".equals(method) && "/system/client/filesToken".equals(path)) {
            Map<String, Object> credentials = map("accessKeyId", "STS.stand-in-key-id",
                    "accessKeySecret", "stand-in-key-secret", "securityToken", SECURITY_TOKEN);
            return ok(map("credentials", credentials));
        }
        if ("/complaints".equals(path)) {
            if ("GET".equals(method)) {
                return listComplaints(userId);
            }
            if ("POST".equals(method)) {
                return createComplaint(userId, body);
            }
        }
        if ("POST".equals(method) && "/complaints/replications".equals(path)) {
            Map<String, Object> question = ownQuestion(userId, body.get("questionId"));
            if (question == null) {
                return result(2, "question not found", null);
            }
            int fromUser = body.containsKey("fromUser") ? Integer.parseInt(body.get("fromUser")) : 0;
            addReply((Long) question.get("id"), body.get("content"), userId,
                    (String) users.get(userId).get("name"), fromUser, "");
            return ok(null);
        }
        if (parts.length == 4 && "complaints".equals(parts[1]) && "replications".equals(parts[2])) {
            if ("GET".equals(method)) {
                return listReplies(userId, parts[3]);
            }
            if ("PUT".equals(method)) {
                Map<String, Object> reply = replies.get(Long.parseLong(parts[3]));
                if (reply == null) {
                    return result(2, "reply not found", null);
                }
                reply.put("star", Integer.parseInt(body.get("star")));
                return ok(null);
            }
        }
        if (parts.length == 3 && "complaints".equals(parts[1])) {
            Map<String, Object> question = ownQuestion(userId, parts[2]);
            if (question == null) {
                return result(2, "question not found", null);
            }
            if ("POST".equals(method)) {
                question.put("status", "FINISHED");
                return ok(null);
            }
            if ("DELETE".equals(method)) {
                complaints.remove(question.get("id"));
                final Object id = question.get("id");
                replies.values().removeIf(reply -> id.equals(reply.get("questionId")));
                return ok(null);
            }
        }
        return result(2, "no such endpoint: " + method + " " + path, null);
    }

    // ---- accounts ----

    private JsonObject login(Map<String, String> body) {
        Map<String, Object> account = accounts.get(body.get("openType") + " " + body.get("account"));
        if (account == null) {
            return result(510004, "account does not exist", null);
        }
        Object password = account.get("password");
        if (password != null && !password.equals(body.get("password"))) {
            return result(2, "wrong password", null);
        }
        int isCreate = Boolean.TRUE.equals(account.get("firstLogin")) ? 1 : 0;
        account.put("firstLogin", false);
        return ok(userAnswer(account, isCreate));
    }

    private JsonObject register(Map<String, String> body, Headers headers) {
        String key = body.get("openType") + " " + body.get("account");
        if (accounts.containsKey(key)) {
            return result(2, "account already exists", null);
        }
        String id = String.valueOf(++lastId);
        int gameId = 0;
        try {
            gameId = Integer.parseInt(headers.getFirst("gameId"));
        } catch (NumberFormatException e) {
            // no or non-numeric gameId header: 0
        }
        users.put(id, map("id", id, "gameId", gameId, "name", body.get("account"), "email", "", "mobile", "",
                "nickName", "", "uid", "u" + id));
        Map<String, Object> account = map("openType", body.get("openType"), "account", body.get("account"),
                "password", body.get("password"), "userId", id, "firstLogin", true);
        accounts.put(key, account);
        return ok(map("id", id));
    }

    private JsonObject bind(String userId, Map<String, String> body) {
        String key = body.get("openType") + " " + body.get("account");
        if (accounts.containsKey(key)) {
            return result(510018, "account already bound", null);
        }
        Map<String, Object> account = map("openType", body.get("openType"), "account", body.get("account"),
                "password", body.get("password"), "userId", userId, "firstLogin", false);
        accounts.put(key, account);
        return ok(userAnswer(account, 0));
    }

    /** Issues fresh tokens for the account's user. */
    private Map<String, Object> userAnswer(Map<String, Object> account, int isCreate) {
        Map<String, Object> user = users.get(account.get("userId"));
        String accessToken = UUID.randomUUID().toString().replace("-", "");
        tokens.put(accessToken, (String) user.get("id"));
        return map("accessToken", accessToken, "refreshToken", UUID.randomUUID().toString().replace("-", ""),
                "openType", account.get("openType"), "id", user.get("id"), "isCreate", isCreate,
                "account", account.get("account"), "email", user.get("email"), "gameId", user.get("gameId"),
                "mobile", user.get("mobile"), "nickName", user.get("nickName"), "uid", user.get("uid"));
    }

    private JsonObject role(String userId, Map<String, String> body) {
        String key = userId + "/" + body.get("serverId") + "/" + body.get("roleId");
        Map<String, Object> role = roles.get(key);
        boolean isCreate = role == null;
        if (isCreate) {
            role = map("userId", userId, "createdTime", now());
            roles.put(key, role);
        }
        role.putAll(body);
        role.put("updatedTime", now());
        return ok(map("isCreate", isCreate));
    }

    // ---- orders ----

    private JsonObject createOrder(String userId, Map<String, String> body) {
        String orderNum = "DZ" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + (++lastId);
        Map<String, Object> order = new LinkedHashMap<String, Object>(body);
        order.put("orderNum", orderNum);
        order.put("userId", userId);
        order.put("status", "CREATED");
        order.put("createdTime", now());
        orders.put(orderNum, order);
        return ok(map("orderNum", orderNum));
    }

    /** A repeated payment for the same order keeps the first record and answers success again. */
    private JsonObject pay(String userId, String orderNum, Map<String, String> body) {
        Map<String, Object> order = orders.get(orderNum);
        if (order == null) {
            return result(2, "order not found", null);
        }
        if (!payments.containsKey(orderNum)) {
            Map<String, Object> payment = new LinkedHashMap<String, Object>(body);
            payment.put("orderNum", orderNum);
            payment.put("userId", userId);
            payment.put("createdTime", now());
            payments.put(orderNum, payment);
            order.put("status", "PAID");
        }
        return ok(map("orderNum", orderNum));
    }

    // ---- customer service ----

    private JsonObject listComplaints(String userId) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> question : complaints.values()) {
            if (userId.equals(question.get("userId"))) {
                list.add(question);
            }
        }
        Collections.reverse(list); // newest first
        return ok(map("list", list));
    }

    private JsonObject createComplaint(String userId, Map<String, String> body) {
        long id = ++lastId;
        String content = body.get("content") == null ? "" : body.get("content");
        Map<String, Object> question = new LinkedHashMap<String, Object>(body);
        question.put("id", id);
        question.put("userId", userId);
        question.put("title", content.length() > 20 ? content.substring(0, 20) : content);
        question.put("status", "UNDEALED");
        question.put("unreadReply", 0);
        question.put("createdTime", now());
        complaints.put(id, question);
        return ok(map("id", id));
    }

    private JsonObject listReplies(String userId, String questionId) {
        Map<String, Object> question = ownQuestion(userId, questionId);
        if (question == null) {
            return result(2, "question not found", null);
        }
        question.put("unreadReply", 0);
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> reply : replies.values()) {
            if (question.get("id").equals(reply.get("questionId"))) {
                list.add(reply);
            }
        }
        return ok(map("list", list));
    }

    private Map<String, Object> ownQuestion(String userId, String id) {
        Map<String, Object> question = complaints.get(Long.parseLong(id));
        return question != null && userId.equals(question.get("userId")) ? question : null;
    }

    private long addReply(long questionId, String content, String userId, String userName, int fromUser,
                          String managerAccount) {
        long id = ++lastId;
        replies.put(id, map("id", id, "questionId", questionId, "content", content, "userId", userId,
                "createdTime", now(), "userName", userName, "fromUser", fromUser, "star", 0,
                "managerAccount", managerAccount));
        return id;
    }

    // ---- helpers ----

    private JsonObject ok(Object data) {
        return result(0, "success", data);
    }

    private JsonObject result(int code, String desc, Object data) {
        JsonObject answer = new JsonObject();
        answer.addProperty("code", code);
        answer.addProperty("desc", desc);
        answer.add("data", data == null ? new JsonObject() : gson.toJsonTree(data));
        return answer;
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static List<Map<String, Object>> copy(Collection<Map<String, Object>> records) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> record : records) {
            out.add(new LinkedHashMap<>(record));
        }
        return out;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /** JSON object of the body with string values; a "null" or empty body gives an empty map. */
    private static Map<String, String> body(String raw) {
        Map<String, String> body = new LinkedHashMap<>();
        JsonElement element = raw.trim().isEmpty() ? null : JsonParser.parseString(raw);
        if (element != null && element.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                JsonElement value = entry.getValue();
                if (!value.isJsonNull()) {
                    body.put(entry.getKey(), value.isJsonPrimitive() ? value.getAsString() : value.toString());
                }
            }
        }
        return body;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null) {
            return query;
        }
        try {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                query.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return query;
    }

    private static String readAll(InputStream in) throws IOException {
        return new String(readBytes(in), StandardCharsets.UTF_8);
    }

    private static byte[] readBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
