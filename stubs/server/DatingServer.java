package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Stand-in for the app's REST server, which is not part of this project: every call of the app's
 * HttpClient under /dating/v1/ on localhost:8090, kept in memory. Packages and settings come from
 * data.json beside it; errors are {"message": ...} with a 4xx status.
 */
public class DatingServer implements HttpHandler {
    private static final String ROOT = "/dating/v1/";
    private static HttpServer server;

    private final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").create();
    private final JsonObject data = gson.fromJson(new InputStreamReader(
            DatingServer.class.getResourceAsStream("data.json"), StandardCharsets.UTF_8), JsonObject.class);
    private final Map<String, JsonObject> users = new LinkedHashMap<>();
    private final Map<String, JsonObject> balances = new LinkedHashMap<>();
    private final Map<String, JsonObject> transactions = new LinkedHashMap<>();
    private final Map<String, JsonObject> calls = new LinkedHashMap<>();

    public static synchronized void start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("localhost", 8090), 0);
            server.createContext(ROOT, new DatingServer());
            server.start();
        }
    }

    private static class Failure extends RuntimeException {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring(ROOT.length()).split("/");
        String method = exchange.getRequestMethod();
        int status = 200;
        JsonElement reply;
        try {
            JsonObject body = method.equals("GET") ? null : gson.fromJson(
                    new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), JsonObject.class);
            reply = route(method + " " + path[0], path, body);
        } catch (Failure failure) {
            status = failure.status;
            reply = new JsonObject();
            reply.getAsJsonObject().addProperty("message", failure.getMessage());
        }
        byte[] bytes = gson.toJson(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private JsonElement route(String route, String[] path, JsonObject body) {
        switch (route) {
            case "POST users":
                return path.length > 1 ? login(body) : register(body);
            case "GET balance":
                return found(balances, path[1], "User not found");
            case "GET packages":
                return data.get("packages");
            case "GET config":
                return data.get("settings");
            case "POST transactions":
                return path.length > 1 ? checksum(body) : createTransaction(body);
            case "PUT transactions":
                return updateTransaction(body);
            case "GET transactions":
                return newestFirst(transactions, "userid", path[2], null);
            case "POST calls":
                return createCall(body);
            case "PUT calls":
                return updateCall(body);
            case "GET calls":
                return newestFirst(calls, "fromuserid", path[2], "touserid");
            default:
                throw new Failure(404, "No such request: " + route);
        }
    }

    private JsonObject register(JsonObject user) {
        if (text(user, "name").isEmpty() || text(user, "mobilenumber").isEmpty() || text(user, "password").isEmpty()) {
            throw new Failure(400, "Name, mobile number and password are required");
        }
        if (byMobile(text(user, "mobilenumber")) != null) {
            throw new Failure(409, "Mobile number already registered");
        }
        String id = created(user);
        users.put(id, user);
        JsonObject balance = new JsonObject();
        balance.addProperty("balance", 0f);
        balance.addProperty("time", 0);
        balances.put(id, balance);
        return withoutPassword(user);
    }

    private JsonObject login(JsonObject credentials) {
        JsonObject user = byMobile(text(credentials, "mobilenumber"));
        if (user == null || !text(user, "password").equals(text(credentials, "password"))) {
            throw new Failure(401, "Invalid mobile number or password");
        }
        return withoutPassword(user);
    }

    private JsonObject createTransaction(JsonObject transaction) {
        found(users, text(transaction, "userid"), "User not found");
        if (!transaction.has("amount") || transaction.get("amount").getAsFloat() <= 0) {
            throw new Failure(400, "Invalid amount");
        }
        transaction.addProperty("status", "INITIATED");
        transactions.put(created(transaction), transaction);
        return transaction;
    }

    /**
     * Closes an open transaction once; a COMPLETED one credits its amount and the talk time it
     * buys.
     */
    private JsonObject updateTransaction(JsonObject update) {
        JsonObject transaction = found(transactions, text(update, "id"), "Transaction not found");
        if (!text(transaction, "status").equals("INITIATED")) {
            throw new Failure(409, "Transaction already " + text(transaction, "status"));
        }
        for (String field : new String[]{"status", "failureReason", "response", "modifiedBy"}) {
            if (update.has(field)) {
                transaction.add(field, update.get(field));
            }
        }
        transaction.add("modifiedOn", gson.toJsonTree(new Date()));
        if (text(transaction, "status").equals("COMPLETED")) {
            float amount = transaction.get("amount").getAsFloat();
            credit(text(transaction, "userid"), amount, Math.round(amount * secondsPerRupee()));
        }
        return transaction;
    }

    /**
     * A hash of the order's parameters in name order, so any changed parameter changes it.
     */
    private JsonObject checksum(JsonObject params) {
        Map<String, String> sorted = new TreeMap<>();
        for (Map.Entry<String, JsonElement> param : params.entrySet()) {
            sorted.put(param.getKey(), param.getValue().getAsString());
        }
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> param : sorted.entrySet()) {
            text.append(param.getKey()).append('=').append(param.getValue()).append('|');
        }
        StringBuilder hex = new StringBuilder();
        try {
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.toString().getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("CHECKSUM", hex.toString());
        return reply;
    }

    private JsonObject createCall(JsonObject call) {
        found(users, text(call, "fromuserid"), "Caller not found");
        found(users, text(call, "touserid"), "Callee not found");
        calls.put(created(call), call);
        return call;
    }

    /**
     * A call that becomes COMPLETED debits the caller's talk time by its duration, once.
     */
    private JsonObject updateCall(JsonObject update) {
        JsonObject call = found(calls, text(update, "id"), "Call not found");
        boolean completed = text(call, "callState").equals("COMPLETED");
        for (Map.Entry<String, JsonElement> field : update.entrySet()) {
            if (!field.getKey().equals("id")) {
                call.add(field.getKey(), field.getValue());
            }
        }
        if (!completed && text(call, "callState").equals("COMPLETED")) {
            int seconds = call.has("duration") ? call.get("duration").getAsInt() : 0;
            credit(text(call, "fromuserid"), -seconds / secondsPerRupee(), -seconds);
        }
        return call;
    }

    private void credit(String userid, float amount, int seconds) {
        JsonObject balance = found(balances, userid, "User not found");
        balance.addProperty("balance", Math.max(0f, balance.get("balance").getAsFloat() + amount));
        balance.addProperty("time", Math.max(0, balance.get("time").getAsInt() + seconds));
    }

    /**
     * The records of one user, newest first; a call record also names both parties.
     */
    private JsonArray newestFirst(Map<String, JsonObject> records, String field, String userid, String otherField) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject record : records.values()) {
            if (userid.equals(text(record, field)) || (otherField != null && userid.equals(text(record, otherField)))) {
                JsonObject row = record.deepCopy();
                if (otherField != null) {
                    row.addProperty("fromname", text(users.get(text(record, field)), "name"));
                    row.addProperty("toname", text(users.get(text(record, otherField)), "name"));
                }
                rows.add(row);
            }
        }
        Collections.reverse(rows);
        JsonArray array = new JsonArray();
        for (JsonObject row : rows) {
            array.add(row);
        }
        return array;
    }

    private String created(JsonObject record) {
        String id = UUID.randomUUID().toString();
        record.addProperty("id", id);
        record.add("createdOn", gson.toJsonTree(new Date()));
        return id;
    }

    private JsonObject found(Map<String, JsonObject> records, String id, String message) {
        if (!records.containsKey(id)) {
            throw new Failure(404, message);
        }
        return records.get(id);
    }

    private JsonObject byMobile(String mobilenumber) {
        for (JsonObject user : users.values()) {
            if (text(user, "mobilenumber").equals(mobilenumber)) {
                return user;
            }
        }
        return null;
    }

    private JsonObject withoutPassword(JsonObject user) {
        JsonObject copy = user.deepCopy();
        copy.remove("password");
        return copy;
    }

    private float secondsPerRupee() {
        return Float.parseFloat(data.getAsJsonObject("settings").get("SECONDS_PER_RUPEE").getAsString());
    }

    private static String text(JsonObject object, String field) {
        return object.has(field) && !object.get(field).isJsonNull() ? object.get(field).getAsString() : "";
    }
}
