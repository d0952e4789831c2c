/*
 * Stand-in for the Geotab API, an outside server that cannot be had here. It is not the real API:
 * a small in-memory JSON-RPC server on HTTPS (POST .../apiv1) doing the work of the calls that the
 * connector makes: CreateDatabase, Authenticate, Add, Get, Set, Remove, GetFeed, GetVersion and
 * ExecuteMultiCall.
 * Start: java com.jalrebex.stubs.GeotabApiStub <port> <PKCS12 keystore> <keystore password>
 */
package com.jalrebex.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class GeotabApiStub {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final HttpsServer server;
    private final Map<String, Database> databases = new HashMap<>();
    /** Session id to the database and user name it was opened for. */
    private final Map<String, String[]> sessions = new HashMap<>();

    /** A Geotab error: its type (as data.type) and message. */
    private static final class GeotabError extends RuntimeException {
        static final long serialVersionUID = 1L;
        final String type;

        GeotabError(String type, String message) {
            super(message);
            this.type = type;
        }
    }

    /** One database: entities by type name and id, each stamped with the version of its last change. */
    private static final class Database {
        final Map<String, Map<String, ObjectNode>> entities = new HashMap<>();
        long version;
        long nextId;

        Map<String, ObjectNode> ofType(String typeName) {
            return entities.computeIfAbsent(typeName, key -> new LinkedHashMap<>());
        }

        ObjectNode user(String userName) {
            return ofType("User").values().stream().filter(user -> userName.equals(user.path("name").asText()))
                    .findFirst().orElse(null);
        }
    }

    private GeotabApiStub(int port, InputStream keyStore, char[] password) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(keyStore, password);
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(store, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
    }

    public static GeotabApiStub start(int port, InputStream keyStore, char[] password) throws Exception {
        GeotabApiStub stub = new GeotabApiStub(port, keyStore, password);
        stub.server.start();
        return stub;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        try (InputStream keyStore = new FileInputStream(args[1])) {
            GeotabApiStub stub = start(Integer.parseInt(args[0]), keyStore, args[2].toCharArray());
            System.out.println("Geotab API stand-in listening on https://localhost:" + stub.port() + "/apiv1");
        }
    }

    private void handle(HttpExchange exchange) throws java.io.IOException {
        ObjectNode answer = MAPPER.createObjectNode().put("jsonrpc", "2.0");
        try {
            JsonNode call = MAPPER.readTree(exchange.getRequestBody());
            synchronized (this) {
                answer.set("result", call(call.path("method").asText(), call.path("params")));
            }
        } catch (GeotabError e) {
            answer.set("error", error(e.type, e.getMessage()));
        } catch (RuntimeException | java.io.IOException e) {
            answer.set("error", error(e.getClass().getSimpleName(), String.valueOf(e.getMessage())));
        }
        byte[] bytes = MAPPER.writeValueAsBytes(answer);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static ObjectNode error(String type, String message) {
        ObjectNode error = MAPPER.createObjectNode().put("message", message).put("code", -32000).put("name", "JSONRPCError");
        error.putObject("data").put("id", UUID.randomUUID().toString()).put("type", type).put("requestIndex", 0);
        error.putArray("errors").addObject().put("message", message).put("name", type);
        return error;
    }

    private JsonNode call(String method, JsonNode params) {
        switch (method) {
            case "CreateDatabase":
                return createDatabase(params);
            case "Authenticate":
                return authenticate(params.path("database").asText(), params.path("userName").asText(),
                        params.path("password").asText());
            case "GetVersion":
                database(params.path("credentials"));
                // GetVersion here always answers the fixed text "5.7.stub", while the real Geotab
                // server answers with its own release version.
                return MAPPER.getNodeFactory().textNode("5.7.stub");
            case "ExecuteMultiCall":
                ArrayNode results = MAPPER.createArrayNode();
                params.path("calls").forEach(inner -> results.add(call(inner.path("method").asText(), inner.path("params"))));
                return results;
            default:
                return entityCall(method, database(params.path("credentials")), params);
        }
    }

    private JsonNode createDatabase(JsonNode params) {
        String name = params.path("database").asText();
        if (name.isEmpty() || databases.containsKey(name)) {
            throw new GeotabError("DuplicateException", "Database " + name + " is missing or exists already");
        }
        Database database = new Database();
        databases.put(name, database);
        ObjectNode admin = MAPPER.createObjectNode().put("name", params.path("userName").asText())
                .put("password", params.path("password").asText());
        admin.set("companyName", params.path("companyDetails").path("companyName"));
        add(database, "User", admin);
        return MAPPER.getNodeFactory().textNode("localhost:" + port() + "/" + name);
    }

    private JsonNode authenticate(String databaseName, String userName, String password) {
        Database database = databases.get(databaseName);
        ObjectNode user = database == null ? null : database.user(userName);
        if (user == null || !password.equals(user.path("password").asText())) {
            throw new GeotabError("InvalidUserException", "Incorrect login credentials");
        }
        String sessionId = UUID.randomUUID().toString();
        sessions.put(sessionId, new String[] {databaseName, userName});
        ObjectNode login = MAPPER.createObjectNode().put("path", "localhost:" + port());
        login.putObject("credentials").put("database", databaseName).put("userName", userName).put("sessionId", sessionId);
        return login;
    }

    /** The database of session or password credentials; anything else is an InvalidUserException. */
    private Database database(JsonNode credentials) {
        String databaseName = credentials.path("database").asText();
        String userName = credentials.path("userName").asText();
        String[] session = sessions.get(credentials.path("sessionId").asText());
        if (session != null && session[0].equals(databaseName) && session[1].equals(userName)) {
            return databases.get(databaseName);
        }
        if (credentials.hasNonNull("password")) {
            authenticate(databaseName, userName, credentials.path("password").asText());
            return databases.get(databaseName);
        }
        throw new GeotabError("InvalidUserException", "Unknown session for " + userName);
    }

    private JsonNode entityCall(String method, Database database, JsonNode params) {
        String typeName = params.path("typeName").asText();
        JsonNode entity = params.path("entity");
        Map<String, ObjectNode> entities = database.ofType(typeName);
        switch (method) {
            case "Add":
                return MAPPER.getNodeFactory().textNode(add(database, typeName, entity.deepCopy()));
            case "Get":
                ArrayNode found = MAPPER.createArrayNode();
                entities.values().stream().filter(candidate -> matches(candidate, params.path("search")))
                        .limit(params.path("resultsLimit").asLong(Long.MAX_VALUE))
                        .forEach(candidate -> found.add(visible(candidate)));
                return found;
            case "Set":
                existing(entities, entity).setAll((ObjectNode) entity);
                existing(entities, entity).put("version", String.valueOf(++database.version));
                return null;
            case "Remove":
                entities.remove(existing(entities, entity).path("id").asText());
                return null;
            case "GetFeed":
                long fromVersion = params.path("fromVersion").asLong(0);
                ObjectNode feed = MAPPER.createObjectNode();
                ArrayNode data = feed.putArray("data");
                entities.values().stream()
                        .filter(candidate -> candidate.path("version").asLong() > fromVersion)
                        .filter(candidate -> matches(candidate, params.path("search")))
                        .sorted((a, b) -> Long.compare(a.path("version").asLong(), b.path("version").asLong()))
                        .limit(params.path("resultsLimit").asLong(Long.MAX_VALUE))
                        .forEach(candidate -> data.add(visible(candidate)));
                feed.put("toVersion", data.isEmpty() ? String.valueOf(fromVersion)
                        : data.get(data.size() - 1).path("version").asText());
                return feed;
            default:
                throw new GeotabError("MissingMethodException", "Unknown method " + method);
        }
    }

    private static String add(Database database, String typeName, ObjectNode entity) {
        String id = "b" + Long.toHexString(++database.nextId);
        entity.put("id", id).put("version", String.valueOf(++database.version));
        database.ofType(typeName).put(id, entity);
        return id;
    }

    private static ObjectNode existing(Map<String, ObjectNode> entities, JsonNode entity) {
        ObjectNode found = entities.get(entity.path("id").asText());
        if (found == null) {
            throw new GeotabError("ArgumentException", "No entity with id " + entity.path("id").asText());
        }
        return found;
    }

    /** Every value field that the search sets must equal the entity's. */
    private static boolean matches(JsonNode entity, JsonNode search) {
        for (Iterator<Map.Entry<String, JsonNode>> fields = search.fields(); fields.hasNext(); ) {
            Map.Entry<String, JsonNode> field = fields.next();
            // A search here only filters on plain value fields by exact equality, so nested search
            // objects are ignored and a range field such as fromDate or toDate only matches an
            // equal value, while the real Geotab API applies nested searches and treats fromDate
            // and toDate as a date range.
            if (field.getValue().isValueNode() && !field.getValue().isNull() && !field.getValue().equals(entity.get(field.getKey()))) {
                return false;
            }
        }
        return true;
    }

    /** The entity as answered: passwords are never sent back. */
    private static ObjectNode visible(ObjectNode entity) {
        ObjectNode copy = entity.deepCopy();
        copy.remove("password");
        return copy;
    }
}
