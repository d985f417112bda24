// Stand-in for the Drivin backend (the api_host server the app's Volley and Retrofit calls go to) and for
// the OSRM routing server (api_osrm), neither of which can be reached from here: a small HTTP server on the
// JDK's com.sun.net.httpserver that answers every request the app makes, keeping what the app sends in memory.
package com.evnetra.drivin.backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.twilio.chat.ChatService;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The backend stand-in. Its data comes from a JSON file (stubs/backend-data.json unless the constructor or the
 * backend.data system property names another); "${today}", "${yesterday}" and "${tomorrow}" in it become dates, and
 * a route's start_time may be given in local time ("yyyy-MM-ddTHH:mm").
 * Every instance starts from the file, so a new instance is a fresh backend.
 * <p>
 * Authenticated requests carry the raw token of a login in Authorization and the user's e-mail in
 * X-User-Email, otherwise they get 401. Errors are {"success":false,"message":...} with a 4xx status
 * ("error" instead of "message" for the OTP check, as the app reads it).
 */
public class BackendStandInServer {

    public static final int DEFAULT_PORT = 8089;

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final String V2 = "/api/mobile/v2/";
    private static final String ORG = V2 + "organizations/(\\d+)/";
    private static final String VR = ORG + "vehicle_results/(\\d+)/";
    private static final String VRT = ORG + "vehicle_result_trips/(\\d+)/";
    /** Driving speed (m/s) used for the ETAs and the OSRM durations: 30 km/h. */
    private static final double SPEED = 30 / 3.6;
    private static final DateTimeFormatter SERVER_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ").withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter UTC_MILLIS = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter HUMAN = DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.systemDefault());
    private static final String[] ADDRESS_POD = {"closed", "revisit", "comment", "has_images", "has_signature", "signature",
            "images", "custom_fields", "edited_timestamp", "contact_name", "contact_phone", "contact_email", "should_notificate"};
    private static final String[] ORDER_POD = {"order_status_id", "reason_id", "has_images", "images", "edited_timestamp",
            "lat", "lng", "speed", "accuracy", "location_timestamp", "billing_information", "drivin_pickups"};
    private static final String[] ITEM_POD = {"delivered_units", "item_status_id", "reason_id", "has_images", "edited_timestamp",
            "input_app_1", "input_app_2"};
    /** Route keys only the server sees. */
    private static final List<String> ROUTE_PRIVATE = Arrays.asList("driver", "trips", "started", "finished");

    private final int requestedPort;
    private final Path dataFile;
    private final List<Endpoint> endpoints = new ArrayList<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final List<ObjectNode> received = new ArrayList<>();
    private ObjectNode data;
    private int nextId = 900000;
    private HttpServer server;
    private ExecutorService executor;

    public BackendStandInServer() {
        this(Integer.getInteger("backend.port", DEFAULT_PORT));
    }

    public BackendStandInServer(int port) {
        this(port, Paths.get(System.getProperty("backend.data", "stubs/backend-data.json")));
    }

    public BackendStandInServer(int port, Path dataFile) {
        this.requestedPort = port;
        this.dataFile = dataFile;

        on("POST", "/api/mobile/v3/sessions\\.json", false, this::login);
        on("POST", "/users/password\\.json", false, this::resetPassword);
        on("GET", ".*/viaroute", false, this::osrm);
        on("GET", V2 + "sessions/logout\\.json", true, r -> { tokens.remove(r.token); return ok(); });
        on("POST", ORG + "users/change_password\\.json", true, this::changePassword);
        on("POST", V2 + "events\\.json", true, r -> { keep(r, "tracking", 0, array(r.body, "events")); return ok(); });
        on("GET", ORG + "scenarios\\.json", true, this::scenarios);
        on("GET", ORG + "scenarios/(\\d+)/vehicle_results\\.json", true, this::routes);
        on("PUT", ORG + "address_scenarios/offline_pod\\.json", true, this::offlinePod);
        on("GET", ORG + "address_scenarios/([^/]+)", true, this::addressScenario);
        on("PUT", ORG + "address_scenarios/(\\d+)/otp_delivery", true, this::otp);
        on("PUT", ORG + "address_scenarios/(\\d+)/authorize", true, this::authorize);
        on("PUT", ORG + "images/delete_(address|order)_image\\.json", true, this::deleteImage);
        on("GET", ORG + "schemas", true, this::schemas);
        on("PUT", ORG + "same_day/available", true, this::available);
        on("GET", ORG + "orders", true, this::unassignedOrders);
        on("POST", ORG + "orders/self_assign", true, this::selfAssign);
        on("GET", ORG + "orders/order_document", true, this::orderDocument);
        on("GET", ORG + "give", true, this::giveOperations);
        on("GET", ORG + "give/(\\d+)", true, this::giveOperation);
        on("PUT", ORG + "give/(\\d+)", true, this::receive);
        on("GET", ORG + "chat/token", true, this::chatToken);
        on("PUT", ORG + "chat/join_channel", true, this::joinChannel);
        on("GET", ORG + "users", true, r -> obj("users", users(u -> u.path("role").asText().equals("supervisor"))));
        on("GET", ORG + "masking_call", true, this::maskingCall);
        on("PUT", ORG + "vehicle_results/assign", true, this::assignRoute);
        on("PUT", VR + "start", true, this::startRoute);
        on("PUT", VR + "finish", true, this::finishRoute);
        on("PUT", VR + "optimize", true, this::optimize);
        on("PUT", VR + "recalculate", true, this::recalculate);
        on("PUT", VR + "accept_route", true, this::acceptRoute);
        on("PUT", VR + "assign_assistant", true, this::assignAssistant);
        on("PUT", VR + "give", true, this::give);
        on("PUT", VR + "check_images", true, this::checkImages);
        on("GET", VR + "liter_quantity", true, this::literQuantity);
        on("POST", VR + "stops", true, this::stops);
        on("POST", VR + "events", true, this::events);
        on("POST", VR + "deliveries", true, r -> { keep(r, "delivery", myRoute(r, r.arg(2)).path("id").asInt(), array(r.body, "delivery")); return created(r); });
        on("GET", VR + "deliveries", true, r -> obj("success", true, "deliveries", kept("delivery", myRoute(r, r.arg(2)).path("id").asInt())));
        on("GET", VR + "loads", true, this::loads);
        on("POST", VR + "loads", true, this::updateLoads);
        on("GET", VRT + "confirm_start", true, this::confirmStart);
        on("GET", VRT + "checklists", true, this::checklists);
        on("POST", VRT + "checklist_results", true, this::checklistResult);
        on("PUT", VRT + "(start|accept|finish)", true, this::trip);
    }

    public static void main(String[] args) throws Exception {
        BackendStandInServer backend = new BackendStandInServer(args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("backend.port", DEFAULT_PORT));
        backend.start();
        System.out.println("Backend stand-in listening on http://127.0.0.1:" + backend.getPort() + "/ (data " + backend.dataFile + ")");
        Thread.currentThread().join();
    }

    public synchronized void start() throws IOException {
        String text = new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8);
        LocalDate today = LocalDate.now();
        text = text.replace("${today}", today.toString()).replace("${yesterday}", today.minusDays(1).toString())
                .replace("${tomorrow}", today.plusDays(1).toString());
        data = (ObjectNode) JSON.readTree(text);
        for (ObjectNode route : allRoutes()) {
            String start = route.path("start_time").asText();
            if (start.length() == 16) {
                // a local "yyyy-MM-ddTHH:mm" in the data
                route.put("start_time", UTC_MILLIS.format(LocalDateTime.parse(start).atZone(ZoneId.systemDefault())));
            }
            refresh(route);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", requestedPort), 0);
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "backend-stand-in");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * What the app has sent of one kind ("pod" (one visit each), "tracking", "stop", "event", "delivery",
     * "checklist_result", "password_reset", "authorization", "join_channel", "trip_start", "check_images", ...),
     * oldest first.
     */
    public synchronized List<JsonNode> received(String kind) {
        List<JsonNode> list = new ArrayList<>();
        for (ObjectNode entry : received) {
            if (entry.path("kind").asText().equals(kind)) {
                list.add(entry.deepCopy());
            }
        }
        return list;
    }

    /**
     * The supervisor's answer to a visit authorization request: the next routes answer shows it.
     */
    public synchronized void decideVisit(int addressScenarioId, boolean authorized) {
        for (ObjectNode route : allRoutes()) {
            for (ObjectNode address : each(route.path("addresses"))) {
                if (address.path("address_scenario_id").asInt() == addressScenarioId) {
                    address.put("has_pending_authorize", false);
                    address.put("authorize_visit", authorized);
                }
            }
        }
    }

    /**
     * The organization changes one of a user's settings: the next answers carry it.
     */
    public synchronized void setting(String email, String key, boolean value) {
        user(email).with("app_settings").put(key, value);
    }

    // ---------------------------------------------------------------------------------------------- HTTP

    private interface Handler {
        JsonNode handle(Req r) throws Fail;
    }

    private interface Filter {
        boolean test(ObjectNode node);
    }

    private static final class Endpoint {
        final String method;
        final Pattern path;
        final boolean auth;
        final Handler handler;

        Endpoint(String method, Pattern path, boolean auth, Handler handler) {
            this.method = method;
            this.path = path;
            this.auth = auth;
            this.handler = handler;
        }
    }

    private static final class Req {
        Matcher match;
        String token;
        ObjectNode user;
        String rawQuery;
        Map<String, String> query = new HashMap<>();
        JsonNode body = MissingNode.getInstance();
        int status = 200;

        int arg(int group) {
            return Integer.parseInt(match.group(group));
        }

        String q(String name) {
            String value = query.get(name);
            return value == null || value.isEmpty() || value.equals("null") ? null : value;
        }
    }

    private static final class Fail extends Exception {
        final int status;
        final String key;
        final Object value;

        Fail(int status, String message) {
            this(status, "message", message);
        }

        Fail(int status, String key, Object value) {
            super(String.valueOf(value));
            this.status = status;
            this.key = key;
            this.value = value;
        }
    }

    private void on(String method, String path, boolean auth, Handler handler) {
        endpoints.add(new Endpoint(method, Pattern.compile(path), auth, handler));
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status;
        JsonNode reply;
        try {
            Req r = new Req();
            String path = exchange.getRequestURI().getRawPath().replaceAll("/{2,}", "/");
            r.rawQuery = exchange.getRequestURI().getRawQuery();
            if (r.rawQuery != null) {
                for (String pair : r.rawQuery.split("&")) {
                    int eq = pair.indexOf('=');
                    r.query.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
                }
            }
            byte[] bytes = readAll(exchange.getRequestBody());
            if (bytes.length > 0) {
                try {
                    r.body = JSON.readTree(bytes);
                } catch (IOException e) {
                    throw new Fail(400, "Cuerpo JSON inválido");
                }
            }
            synchronized (this) {
                reply = dispatch(exchange, path, r);
            }
            status = r.status;
        } catch (Fail fail) {
            status = fail.status;
            reply = obj("success", false, fail.key, fail.value);
        } catch (RuntimeException e) {
            status = 500;
            reply = obj("success", false, "message", "Error interno: " + e);
        }
        byte[] out = JSON.writeValueAsBytes(reply);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private JsonNode dispatch(HttpExchange exchange, String path, Req r) throws Fail {
        boolean pathKnown = false;
        for (Endpoint endpoint : endpoints) {
            Matcher m = endpoint.path.matcher(path);
            if (!m.matches()) {
                continue;
            }
            pathKnown = true;
            if (!endpoint.method.equals(exchange.getRequestMethod())) {
                continue;
            }
            r.match = m;
            if (endpoint.auth) {
                r.token = exchange.getRequestHeaders().getFirst("Authorization");
                String email = exchange.getRequestHeaders().getFirst("X-User-Email");
                String owner = r.token == null ? null : tokens.get(r.token);
                if (owner == null || email == null || !owner.equalsIgnoreCase(email.trim())) {
                    throw new Fail(401, "Sesión expirada, ingrese nuevamente");
                }
                r.user = user(owner);
            }
            if (path.contains("/organizations/") && r.arg(1) != data.path("organization").path("id").asInt()) {
                throw new Fail(404, "Organización no encontrada");
            }
            return endpoint.handler.handle(r);
        }
        throw new Fail(pathKnown ? 405 : 404, "Ruta desconocida: " + exchange.getRequestMethod() + " " + path);
    }

    // ---------------------------------------------------------------------------------------------- session

    private JsonNode login(Req r) throws Fail {
        JsonNode credentials = r.body.path("user");
        String email = credentials.path("email").asText("").trim();
        String password = credentials.path("password").asText("");
        if (email.isEmpty() || password.isEmpty()) {
            throw new Fail(422, "Ingrese su correo y su contraseña");
        }
        ObjectNode user = user(email);
        if (user == null || !password.equals(user.path("password").asText())) {
            throw new Fail(422, "Correo o contraseña incorrectos");
        }
        if (credentials.hasNonNull("token_push")) {
            user.set("token_push", credentials.get("token_push"));
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, user.path("email").asText());
        JsonNode org = data.path("organization");
        ObjectNode role = obj("id", user.path("role_record_id").asInt(), "organization_id", org.path("id").asInt(),
                "role_id", user.path("role_id").asInt(), "chat", user.path("chat").asBoolean(),
                "organization_country", org.path("country").asText());
        return obj("success", true, "message", "Bienvenido, " + user.path("full_name").asText(), "datetime", now(),
                "auth_token", obj("token", token, "expires_at", SERVER_TIME.format(Instant.now().plusSeconds(30 * 86400L))),
                "user", obj("id", user.path("id").asInt(), "email", user.path("email").asText(), "full_name", user.path("full_name").asText(),
                        "organization_country", org.path("country").asText()),
                "require_change_password", user.path("require_change_password").asBoolean(),
                "keep_log", settings(user).path("keep_log").asInt(), "roles", JSON.createArrayNode().add(role));
    }

    private JsonNode resetPassword(Req r) throws Fail {
        ObjectNode user = user(r.body.path("user").path("email").asText("").trim());
        if (user == null) {
            throw new Fail(404, "No hay un usuario con ese correo");
        }
        keep(r, "password_reset", 0, JSON.createArrayNode().add(obj("email", user.path("email").asText(), "datetime", now())));
        return obj("success", true, "message", "Le enviamos un correo para restablecer su contraseña");
    }

    private JsonNode changePassword(Req r) throws Fail {
        // The app reads this error as {"message":{"base":[...]}}.
        String password = r.body.path("password").asText("");
        if (password.length() < 8 || password.equals(r.user.path("password").asText())) {
            throw new Fail(422, "message", obj("base", Arrays.asList(password.length() < 8
                    ? "La contraseña debe tener al menos 8 caracteres" : "La nueva contraseña debe ser distinta de la actual")));
        }
        r.user.put("password", password);
        r.user.put("require_change_password", false);
        return obj("success", true, "message", "Contraseña actualizada");
    }

    // ---------------------------------------------------------------------------------------------- plans and routes

    private JsonNode scenarios(Req r) {
        ArrayNode list = JSON.createArrayNode();
        for (ObjectNode scenario : each(data.path("scenarios"))) {
            ObjectNode route = routeOf(r.user, scenario);
            if (route != null) {
                list.add(scenarioSummary(scenario, route));
            }
        }
        return obj("success", true, "scenarios", list, "app_settings", settings(r.user), "messages", data.path("messages"));
    }

    private JsonNode routes(Req r) throws Fail {
        ObjectNode scenario = byId(data.path("scenarios"), r.arg(2));
        ObjectNode route = scenario == null ? null : routeOf(r.user, scenario);
        if (route == null) {
            throw new Fail(404, "No tiene una ruta en este plan");
        }
        ObjectNode out = route.deepCopy();
        out.remove(ROUTE_PRIVATE);
        out.set("scenario", scenarioSummary(scenario, route));
        out.put("organization_name", data.path("organization").path("name").asText());
        ObjectNode reply = obj("success", true, "route", out, "datetime", now(), "app_settings", settings(r.user));
        for (String key : Arrays.asList("track", "stop_time", "stop_area", "stop_known_area", "offline_alert", "reasons", "reasons_approved",
                "reasons_give_receive", "reasons_authorization_visit", "drivin_reasons", "event_types", "drivin_event_types")) {
            reply.set(key, data.path(key));
        }
        ArrayNode allReasons = JSON.createArrayNode();
        for (String key : Arrays.asList("reasons", "reasons_approved", "reasons_give_receive", "reasons_authorization_visit", "drivin_reasons")) {
            allReasons.addAll(data.withArray(key));
        }
        reply.set("all_reasons", allReasons);
        reply.set("all_event_types", JSON.createArrayNode().addAll(data.withArray("event_types")).addAll(data.withArray("drivin_event_types")));
        return reply;
    }

    private ObjectNode scenarioSummary(ObjectNode scenario, ObjectNode route) {
        ObjectNode out = scenario.deepCopy();
        out.remove("routes");
        int visits = 0, closed = 0;
        for (ObjectNode address : each(route.path("addresses"))) {
            if (!isDeposit(address)) {
                visits++;
                closed += address.path("closed").asBoolean() ? 1 : 0;
            }
        }
        out.put("route_id", route.path("id").asInt());
        out.put("vehicle_id", route.path("vehicle_id").asInt());
        out.put("vehicle_code", route.path("vehicle_code").asText());
        out.put("is_started", route.path("is_started").asBoolean());
        out.put("is_finished", route.path("is_finished").asBoolean());
        out.put("multiple_trips", route.path("trips").size() > 1);
        out.put("percentage", String.valueOf(visits == 0 ? 0 : closed * 100 / visits));
        return out;
    }

    private JsonNode startRoute(Req r) throws Fail {
        ObjectNode route = myRoute(r, r.arg(2));
        if (route.path("is_finished").asBoolean()) {
            throw new Fail(422, "La ruta ya fue finalizada");
        }
        if (route.path("is_started").asBoolean()) {
            throw new Fail(422, "La ruta ya fue iniciada");
        }
        if (settings(r.user).path("allow_accept_route").asBoolean() && !route.path("is_accepted").asBoolean()) {
            throw new Fail(422, "Debe aceptar la ruta antes de iniciarla");
        }
        route.put("is_started", true);
        route.set("started", stamped(r.body));
        keep(r, "route_start", route.path("id").asInt(), JSON.createArrayNode().add(stamped(r.body)));
        JsonNode first = firstOpenTrip(route);
        if (first != null) {
            setTrip(route, first.path("id").asInt(), "is_started", true);
        }
        refresh(route);
        return obj("success", true, "datetime", now());
    }

    private JsonNode finishRoute(Req r) throws Fail {
        ObjectNode route = myRoute(r, r.arg(2));
        if (!route.path("is_started").asBoolean()) {
            throw new Fail(422, "La ruta no ha sido iniciada");
        }
        if (route.path("is_finished").asBoolean()) {
            throw new Fail(422, "La ruta ya fue finalizada");
        }
        applyPod(route, r.body.path("realm_data").path("addresses"));
        route.put("is_finished", true);
        for (ObjectNode address : each(route.path("addresses"))) {
            address.put("is_finished", true);
        }
        ObjectNode finished = stamped(r.body.path("vehicle_result"));
        finished.set("coordinates", r.body.path("coordinates"));
        route.set("finished", finished);
        keep(r, "route_finish", route.path("id").asInt(), JSON.createArrayNode().add(r.body));
        refresh(route);
        return obj("success", true, "datetime", now());
    }

    private JsonNode acceptRoute(Req r) throws Fail {
        ObjectNode route = myRoute(r, r.arg(2));
        if (!r.body.path("is_accepted").isBoolean()) {
            throw new Fail(422, "Falta is_accepted");
        }
        if (r.body.path("is_accepted").asBoolean()) {
            // its trips are accepted one by one, as the app asks before starting each
            route.put("is_accepted", true);
        } else {
            if (route.path("is_started").asBoolean()) {
                throw new Fail(422, "No puede rechazar una ruta iniciada");
            }
            route.putNull("driver");
        }
        return obj("success", true);
    }

    private JsonNode assignRoute(Req r) throws Fail {
        String code = r.body.path("vehicle_result").path("vehicle_code").asText("").trim();
        if (code.isEmpty()) {
            throw new Fail(422, "Ingrese el código del vehículo");
        }
        for (ObjectNode scenario : each(data.path("scenarios"))) {
            for (ObjectNode route : each(scenario.path("routes"))) {
                if (route.path("vehicle_code").asText().equalsIgnoreCase(code) && !route.path("is_finished").asBoolean()) {
                    if (!route.path("driver").isNull() && !route.path("driver").asText().equalsIgnoreCase(r.user.path("email").asText())) {
                        return obj("success", false, "message", "El vehículo " + code + " ya tiene conductor");
                    }
                    route.put("driver", r.user.path("email").asText());
                    return obj("success", true, "message", "Ruta " + route.path("description").asText() + " asignada", "scenario_id", scenario.path("id").asInt());
                }
            }
        }
        return obj("success", false, "message", "No hay una ruta para el vehículo " + code);
    }

    private JsonNode assignAssistant(Req r) throws Fail {
        ObjectNode route = myRoute(r, r.arg(2));
        ObjectNode assistant = user(r.body.path("vehicle_result").path("assistant_email").asText("").trim());
        if (assistant == null || !assistant.path("role").asText().equals("assistant")) {
            return obj("success", false, "message", "No hay un ayudante con ese correo");
        }
        route.set("assistants", JSON.createArrayNode().add(obj("email", assistant.path("email").asText(), "full_name", assistant.path("full_name").asText())));
        return obj("success", true, "message", "Ayudante asignado");
    }

    private JsonNode optimize(Req r) throws Fail {
        ObjectNode route = myRoute(r, r.arg(2));
        boolean hasFix = r.body.path("lat").isNumber() && r.body.path("lng").isNumber();
        for (ObjectNode trip : each(route.path("trips"))) {
            List<ObjectNode> stops = tripAddresses(route, trip.path("id").asInt());
            if (stops.isEmpty() || stops.get(0).path("is_finished").asBoolean()) {
                continue;
            }
            double[] from = hasFix ? new double[]{r.body.path("lat").asDouble(), r.body.path("lng").asDouble()} : point(stops.get(0));
            List<ObjectNode> pending = new ArrayList<>();
            int position = 0;
            for (ObjectNode address : stops) {
                if (isDeposit(address) || address.path("closed").asBoolean()) {
                    address.put("position", position++);
                    from = hasFix ? from : point(address);
                } else {
                    pending.add(address);
                }
            }
            while (!pending.isEmpty()) {
                ObjectNode nearest = pending.get(0);
                for (ObjectNode address : pending) {
                    if (distance(from, point(address)) < distance(from, point(nearest))) {
                        nearest = address;
                    }
                }
                pending.remove(nearest);
                nearest.put("position", position++);
                from = point(nearest);
            }
        }
        refresh(route);
        return obj("success", true, "message", "Ruta optimizada");
    }

    private JsonNode recalculate(Req r) throws Fail {
        ObjectNode route = myRoute(r, r.arg(2));
        Map<String, Integer> moves = new HashMap<>();
        for (JsonNode result : array(r.body, "results")) {
            moves.put(result.path("vehicle_result_id").asInt() + ":" + result.path("old_position").asInt(), result.path("new_position").asInt());
        }
        Map<Integer, Set<Integer>> taken = new HashMap<>();
        for (ObjectNode address : each(route.path("addresses"))) {
            Integer target = moves.get(address.path("vehicle_result_trip_id").asInt() + ":" + address.path("position").asInt());
            int position = target != null ? target : address.path("position").asInt();
            Set<Integer> positions = taken.get(address.path("vehicle_result_trip_id").asInt());
            if (positions == null) {
                taken.put(address.path("vehicle_result_trip_id").asInt(), positions = new HashSet<>());
            }
            if (!positions.add(position)) {
                throw new Fail(422, "Las posiciones enviadas se repiten");
            }
        }
        for (ObjectNode address : each(route.path("addresses"))) {
            Integer target = moves.get(address.path("vehicle_result_trip_id").asInt() + ":" + address.path("position").asInt());
            if (target != null) {
                address.put("position", target);
            }
        }
        refresh(route);
        return obj("success", true, "message", "Ruta recalculada");
    }

    private JsonNode trip(Req r) throws Fail {
        int vrt = r.arg(2);
        ObjectNode route = tripRoute(r, vrt);
        ObjectNode trip = byId(route.path("trips"), vrt);
        List<ObjectNode> stops = tripAddresses(route, vrt);
        boolean started = !stops.isEmpty() && stops.get(0).path("is_started").asBoolean();
        boolean finished = !stops.isEmpty() && stops.get(0).path("is_finished").asBoolean();
        String action = r.match.group(3);
        if (stops.isEmpty()) {
            throw new Fail(422, "El viaje no tiene visitas");
        }
        if (action.equals("accept")) {
            if (!r.body.path("is_accepted").isBoolean()) {
                throw new Fail(422, "Falta is_accepted");
            }
            if (started) {
                throw new Fail(422, "El viaje ya fue iniciado");
            }
            if (r.body.path("is_accepted").asBoolean()) {
                setTrip(route, vrt, "is_accepted", true);
            } else {
                ArrayNode addresses = JSON.createArrayNode(), trips = JSON.createArrayNode();
                for (ObjectNode address : each(route.path("addresses"))) {
                    if (address.path("vehicle_result_trip_id").asInt() != vrt) {
                        addresses.add(address);
                    }
                }
                for (ObjectNode other : each(route.path("trips"))) {
                    if (other.path("id").asInt() != vrt) {
                        trips.add(other);
                    }
                }
                route.set("addresses", addresses);
                route.set("trips", trips);
                if (trips.size() == 0) {
                    route.putNull("driver");
                }
            }
        } else if (action.equals("start")) {
            if (started) {
                throw new Fail(422, "El viaje ya fue iniciado");
            }
            if (settings(r.user).path("allow_accept_route").asBoolean() && !stops.get(0).path("is_accepted").asBoolean()) {
                throw new Fail(422, "Debe aceptar el viaje antes de iniciarlo");
            }
            setTrip(route, vrt, "is_started", true);
            trip.set("started", stamped(r.body));
            if (!route.path("is_started").asBoolean()) {
                route.put("is_started", true);
                route.set("started", stamped(r.body));
            }
        } else {
            if (!started || finished) {
                throw new Fail(422, started ? "El viaje ya fue finalizado" : "El viaje no ha sido iniciado");
            }
            setTrip(route, vrt, "is_finished", true);
            trip.set("finished", stamped(r.body));
            JsonNode next = firstOpenTrip(route);
            if (r.body.path("move_revisits").asBoolean() && next != null) {
                for (ObjectNode address : stops) {
                    if (address.path("revisit").asBoolean() && !isDeposit(address)) {
                        moveToTrip(route, address, next);
                    }
                }
            }
        }
        keep(r, "trip_" + action, route.path("id").asInt(), JSON.createArrayNode().add(stamped(r.body).put("vehicle_result_trip_id", vrt)));
        refresh(route);
        return obj("success", true, "datetime", now());
    }

    private JsonNode confirmStart(Req r) throws Fail {
        ObjectNode trip = byId(tripRoute(r, r.arg(2)).path("trips"), r.arg(2));
        JsonNode guide = trip.path("guide");
        if (!guide.isObject()) {
            return obj("success", false, "detail", "No hay una guía disponible para este viaje");
        }
        return obj("success", true, "code", guide.path("code").asText(), "custom_1", guide.path("custom_1").asText());
    }

    // ---------------------------------------------------------------------------------------------- visits

    private JsonNode offlinePod(Req r) throws Fail {
        ObjectNode scenario = byId(data.path("scenarios"), r.body.path("scenario_id").asInt());
        ObjectNode route = scenario == null ? null : routeOf(r.user, scenario);
        if (route == null || !r.body.path("addresses").isArray()) {
            throw new Fail(422, route == null ? "No tiene una ruta en ese plan" : "Faltan las visitas");
        }
        keep(r, "pod", route.path("id").asInt(), r.body.path("addresses").deepCopy());
        int updated = applyPod(route, r.body.path("addresses"));
        refresh(route);
        return obj("success", true, "updated", updated);
    }

    private int applyPod(ObjectNode route, JsonNode addresses) {
        int updated = 0;
        for (JsonNode in : addresses) {
            ObjectNode address = null;
            for (ObjectNode candidate : each(route.path("addresses"))) {
                boolean byScenarioId = in.path("address_scenario_id").asInt() != 0
                        && candidate.path("address_scenario_id").asInt() == in.path("address_scenario_id").asInt();
                if (byScenarioId || in.path("address_scenario_id").asInt() == 0 && candidate.path("recycler_id").asText().equals(in.path("recycler_id").asText("-"))) {
                    address = candidate;
                }
            }
            if (address == null) {
                continue;
            }
            updated++;
            copy(address, in, ADDRESS_POD);
            if (in.path("should_update_address").asBoolean()) {
                copy(address, in, "lat", "lng", "is_georef", "address_1", "address_2");
            }
            for (JsonNode result : in.path("results")) {
                ObjectNode order = orderIn(address, result.path("order").path("id").asInt());
                if (order == null) {
                    continue;
                }
                copy(order, result.path("order"), ORDER_POD);
                for (JsonNode item : result.path("order").path("items")) {
                    ObjectNode stored = byId(order.path("items"), item.path("id").asInt());
                    if (stored != null) {
                        copy(stored, item, ITEM_POD);
                    }
                }
                for (ObjectNode pickup : each(order.path("drivin_pickups"))) {
                    if (pickup.path("id").isNull() || pickup.path("id").isMissingNode()) {
                        pickup.put("id", nextId++);
                    }
                }
            }
        }
        return updated;
    }

    private JsonNode addressScenario(Req r) throws Fail {
        ObjectNode route = myRoute(r, r.q("vehicle_result_id") == null ? 0 : Integer.parseInt(r.q("vehicle_result_id")));
        String recyclerId = decode(r.match.group(2));
        for (ObjectNode address : each(route.path("addresses"))) {
            if (address.path("recycler_id").asText().equals(recyclerId)) {
                if (address.path("address_scenario_id").asInt() == 0) {
                    address.put("address_scenario_id", nextId++);
                }
                return obj("success", true, "address_scenario", obj("address_scenario_id", address.path("address_scenario_id").asInt(), "recycler_id", recyclerId));
            }
        }
        throw new Fail(404, "La visita no está en la ruta");
    }

    private JsonNode otp(Req r) throws Fail {
        ObjectNode address = myAddress(r, r.arg(2), "error");
        String expected = data.path("otp_codes").path(String.valueOf(r.arg(2))).asText(null);
        if (expected == null) {
            throw new Fail(422, "error", "Esta visita no tiene entrega con código");
        }
        if (!expected.equals(r.q("code"))) {
            throw new Fail(422, "error", "El código ingresado no es válido");
        }
        address.put("has_otp_delivery", true);
        return obj("success", true, "message", "Código válido");
    }

    private JsonNode authorize(Req r) throws Fail {
        ObjectNode address = myAddress(r, r.arg(2), "message");
        JsonNode reason = r.body.path("address_scenario").path("reason_id");
        if (!reason.isNull() && byId(data.path("reasons_authorization_visit"), reason.asInt()) == null) {
            throw new Fail(422, "Motivo de autorización desconocido");
        }
        address.put("has_pending_authorize", true);
        address.putNull("authorize_visit");
        keep(r, "authorization", 0, JSON.createArrayNode().add(obj("address_scenario_id", r.arg(2), "reason_id", reason.isNull() ? null : reason.asInt(), "datetime", now())));
        return obj("success", true, "message", "Solicitud de autorización enviada");
    }

    private JsonNode deleteImage(Req r) throws Fail {
        boolean isOrder = r.match.group(2).equals("order");
        ObjectNode owner = isOrder ? myOrder(r, r.body.path("order_id").asInt()) : myAddress(r, r.body.path("address_scenario_id").asInt(), "message");
        String fileName = r.body.path("file_name").asText("");
        ArrayNode images = JSON.createArrayNode();
        for (JsonNode image : owner.path("images")) {
            if (!fileName.isEmpty() && (image.asText().equals(fileName) || image.asText().endsWith("/" + fileName))) {
                continue;
            }
            images.add(image);
        }
        if (images.size() == owner.path("images").size()) {
            throw new Fail(404, "No se encontró la imagen " + fileName);
        }
        owner.set("images", images);
        owner.put("has_images", images.size() > 0);
        return obj("success", true);
    }

    private JsonNode checkImages(Req r) throws Fail {
        ObjectNode route = myRoute(r, r.arg(2));
        Set<Integer> ids = new HashSet<>();
        for (JsonNode id : array(r.body, "address_scenario_id")) {
            ids.add(id.asInt());
        }
        for (ObjectNode address : each(route.path("addresses"))) {
            if (ids.contains(address.path("address_scenario_id").asInt())) {
                address.put("has_images", true);
            }
        }
        keep(r, "check_images", route.path("id").asInt(), JSON.createArrayNode().add(r.body));
        return obj("success", true);
    }

    private JsonNode maskingCall(Req r) throws Fail {
        ObjectNode address = myAddress(r, r.q("address_scenario_id") == null ? 0 : Integer.parseInt(r.q("address_scenario_id")), "message");
        if (address.path("contact_phone").asText("").isEmpty() && address.path("phone").asText("").isEmpty()) {
            return obj("response", obj("message", "error", "detail", "La visita no tiene un teléfono de contacto"));
        }
        return obj("response", obj("message", "ok", "detail", data.path("masking_number").asText()));
    }

    private JsonNode orderDocument(Req r) throws Fail {
        if (r.q("order_id") == null) {
            throw new Fail(422, "Falta la orden");
        }
        myOrder(r, Integer.parseInt(r.q("order_id")));
        String url = data.path("order_documents").path(r.q("order_id")).asText(null);
        if (url == null) {
            throw new Fail(404, "La orden no tiene documento");
        }
        return obj("success", true, "url_pdf", url);
    }

    private JsonNode literQuantity(Req r) throws Fail {
        ObjectNode route = myRoute(r, r.arg(2));
        JsonNode list = data.path("liter_quantity").path(route.path("id").asText());
        return obj("success", true, "data", list.isArray() ? list : null);
    }

    // ---------------------------------------------------------------------------------------------- what the app posts

    private JsonNode stops(Req r) throws Fail {
        int routeId = myRoute(r, r.arg(2)).path("id").asInt();
        for (JsonNode stop : array(r.body, "stops")) {
            for (Iterator<ObjectNode> it = received.iterator(); it.hasNext(); ) {
                ObjectNode entry = it.next();
                if (entry.path("kind").asText().equals("stop") && entry.path("route_id").asInt() == routeId
                        && entry.path("data").path("stop_id").asInt() == stop.path("stop_id").asInt()) {
                    it.remove();
                }
            }
            if (!stop.path("delete").asBoolean()) {
                keep(r, "stop", routeId, JSON.createArrayNode().add(stop));
            }
        }
        return created(r);
    }

    private JsonNode events(Req r) throws Fail {
        int routeId = myRoute(r, r.arg(2)).path("id").asInt();
        ArrayNode events = array(r.body, "events");
        for (JsonNode event : events) {
            int type = event.path("event_type_id").asInt();
            if (byId(data.path("event_types"), type) == null && byId(data.path("drivin_event_types"), type) == null) {
                throw new Fail(422, "Tipo de evento desconocido: " + type);
            }
        }
        keep(r, "event", routeId, events);
        return created(r);
    }

    private JsonNode loads(Req r) throws Fail {
        ObjectNode route = myRoute(r, r.arg(2));
        String vrt = r.q("vehicle_result_trip_id");
        if (vrt == null || byId(route.path("trips"), Integer.parseInt(vrt)) == null) {
            throw new Fail(404, "El viaje no es de esta ruta");
        }
        JsonNode loads = data.path("loads").path(vrt);
        return obj("success", true, "load", loads.isArray() ? loads : JSON.createArrayNode());
    }

    private JsonNode updateLoads(Req r) throws Fail {
        ObjectNode route = myRoute(r, r.arg(2));
        String vrt = r.q("vehicle_result_trip_id");
        if (vrt == null || byId(route.path("trips"), Integer.parseInt(vrt)) == null) {
            throw new Fail(404, "El viaje no es de esta ruta");
        }
        for (JsonNode load : array(r.body, "load")) {
            ObjectNode stored = byId(data.path("loads").path(vrt), load.path("id").asInt());
            if (stored == null) {
                throw new Fail(422, "Carga desconocida: " + load.path("id").asText());
            }
            copy(stored, load, "status_id", "scanned_at", "editable");
            for (JsonNode item : load.path("items")) {
                ObjectNode storedItem = byId(stored.path("items"), item.path("id").asInt());
                if (storedItem != null) {
                    copy(storedItem, item, "loaded_units", "loaded_at", "item_status_id");
                }
            }
        }
        setTrip(route, Integer.parseInt(vrt), "is_loaded", true);
        route.put("is_loaded", true);
        keep(r, "load_confirmation", route.path("id").asInt(), JSON.createArrayNode().add(obj("vehicle_result_trip_id", Integer.parseInt(vrt),
                "count_images", r.body.path("count_images").asInt(), "edit_sequence", "true".equals(r.q("edit_sequence")), "load", r.body.path("load"))));
        return created(r);
    }

    private JsonNode checklists(Req r) throws Fail {
        tripRoute(r, r.arg(2));
        ArrayNode list = JSON.createArrayNode();
        for (ObjectNode checklist : each(data.path("checklists"))) {
            if (checklist.path("code").asText().equals(r.q("code"))) {
                list.add(checklist.deepCopy().without("code"));
            }
        }
        return obj("checklists", list);
    }

    private JsonNode checklistResult(Req r) throws Fail {
        ObjectNode route = tripRoute(r, r.arg(2));
        JsonNode result = r.body.path("checklist_result");
        if (!result.isObject()) {
            throw new Fail(422, "Falta el checklist");
        }
        for (ObjectNode address : tripAddresses(route, r.arg(2))) {
            if (result.path("address_scenario_id").asInt() != 0 && address.path("address_scenario_id").asInt() == result.path("address_scenario_id").asInt()) {
                address.put("has_checklist_result", true);
            }
        }
        keep(r, "checklist_result", route.path("id").asInt(), JSON.createArrayNode().add(((ObjectNode) result.deepCopy()).put("vehicle_result_trip_id", r.arg(2))));
        return obj("success", true);
    }

    // ---------------------------------------------------------------------------------------------- same day, self-assignment, give and receive

    private JsonNode schemas(Req r) {
        ArrayNode list = JSON.createArrayNode();
        for (ObjectNode schema : each(data.path("schemas"))) {
            if (r.q("same_day") == null || schema.path("same_day").asBoolean() == Boolean.parseBoolean(r.q("same_day"))) {
                list.add(obj("id", schema.path("id").asInt(), "name", schema.path("name").asText(), "lat", schema.path("lat"), "lng", schema.path("lng")));
            }
        }
        return obj("success", true, "schemas", list, "radius", data.path("radius").asInt());
    }

    private JsonNode available(Req r) throws Fail {
        int schemaId = r.q("schema_id") == null ? 0 : Integer.parseInt(r.q("schema_id"));
        if (byId(data.path("schemas"), schemaId) == null) {
            return obj("success", false, "message", "Esquema desconocido");
        }
        ObjectNode route = schemaRoute(r.user, schemaId);
        if (route == null) {
            return obj("success", false, "message", "No tiene un vehículo asignado en este esquema");
        }
        boolean available = Boolean.parseBoolean(r.q("available"));
        r.user.put("available", available);
        r.user.put("available_schema_id", schemaId);
        keep(r, "availability", route.path("id").asInt(), JSON.createArrayNode().add(stamped(r.body).put("available", available).put("schema_id", schemaId)));
        return obj("success", true, "message", available ? "Disponible" : "No disponible", "vehicle_id", route.path("vehicle_id").asInt(),
                "scenario_id", scenarioOf(route).path("id").asInt());
    }

    private JsonNode unassignedOrders(Req r) {
        String code = r.q("code");
        ArrayNode list = JSON.createArrayNode();
        for (ObjectNode entry : each(data.path("unassigned_orders"))) {
            String orderCode = entry.path("order").path("code").asText();
            if (entry.path("schema_id").asInt() == intQuery(r, "schema_id") && (code == null || orderCode.toLowerCase().contains(code.toLowerCase()))) {
                ObjectNode order = entry.path("order").deepCopy();
                order.put("address_1", entry.path("address").path("address_1").asText());
                list.add(order);
            }
        }
        return obj("orders", list);
    }

    private JsonNode selfAssign(Req r) throws Fail {
        int schemaId = intQuery(r, "schema_id");
        ObjectNode route = r.q("route_id") != null ? myRoute(r, intQuery(r, "route_id")) : schemaRoute(r.user, schemaId);
        if (route == null || route.path("is_finished").asBoolean()) {
            throw new Fail(422, "No tiene una ruta abierta en este esquema");
        }
        ArrayNode ids = array(r.body, "orders");
        if (ids.size() == 0) {
            throw new Fail(422, "No hay órdenes para asignar");
        }
        ArrayNode pool = (ArrayNode) data.path("unassigned_orders");
        List<ObjectNode> taken = new ArrayList<>();
        for (JsonNode id : ids) {
            ObjectNode entry = null;
            for (ObjectNode candidate : each(pool)) {
                if (candidate.path("schema_id").asInt() == schemaId && candidate.path("order").path("id").asInt() == id.path("id").asInt()) {
                    entry = candidate;
                }
            }
            if (entry == null) {
                throw new Fail(422, "La orden " + id.path("id").asText() + " ya no está disponible");
            }
            taken.add(entry);
        }
        for (ObjectNode entry : taken) {
            for (int i = 0; i < pool.size(); i++) {
                if (pool.get(i) == entry) {
                    pool.remove(i);
                }
            }
            addVisit(route, (ObjectNode) entry.path("address"), (ObjectNode) entry.path("order"));
        }
        return obj("success", true, "message", taken.size() + " órdenes asignadas");
    }

    private JsonNode give(Req r) throws Fail {
        ObjectNode route = myRoute(r, r.arg(2));
        JsonNode request = r.body.path("vehicle_result");
        String rut = request.path("recipient").asText("").replace(".", "").trim();
        ObjectNode recipient = null;
        for (ObjectNode user : each(data.path("users"))) {
            if (user.path("rut").asText().equalsIgnoreCase(rut) && !user.path("role").asText().equals("supervisor")) {
                recipient = user;
            }
        }
        if (recipient == null || recipient == r.user) {
            return obj("success", false, "message", recipient == null ? "No hay un conductor con RUT " + rut : "No puede entregarse órdenes a sí mismo");
        }
        if (request.path("order_id").size() == 0) {
            return obj("success", false, "message", "Seleccione las órdenes a entregar");
        }
        if (data.path("reasons_give_receive").size() > 0 && byId(data.path("reasons_give_receive"), request.path("reason_id").asInt()) == null) {
            return obj("success", false, "message", "Indique el motivo de la entrega");
        }
        for (JsonNode id : request.path("order_id")) {
            ObjectNode order = orderInRoute(route, id.asInt());
            if (order == null || order.path("order_status_id").asInt() != 1) {
                return obj("success", false, "message", "La orden " + id.asText() + " no está pendiente en su ruta");
            }
        }
        ArrayNode orders = JSON.createArrayNode();
        for (JsonNode id : request.path("order_id")) {
            orders.add(takeOrder(route, id.asInt()));
        }
        refresh(route);
        ObjectNode operation = obj("id", nextId++, "datetime", now(), "user", r.user.path("full_name").asText(), "recipient", recipient.path("rut").asText(),
                "reason_id", request.path("reason_id").isNull() ? null : request.path("reason_id").asInt(), "orders", orders);
        data.withArray("give_operations").add(operation);
        return obj("success", true, "message", "Órdenes entregadas a " + recipient.path("full_name").asText());
    }

    private JsonNode giveOperations(Req r) {
        ArrayNode list = JSON.createArrayNode();
        for (ObjectNode operation : each(data.path("give_operations"))) {
            if (operation.path("recipient").asText().equalsIgnoreCase(r.user.path("rut").asText()) && operation.path("orders").size() > 0) {
                list.add(obj("id", operation.path("id").asInt(), "datetime", operation.path("datetime").asText(), "user", operation.path("user").asText(),
                        "orders_count", String.valueOf(operation.path("orders").size())));
            }
        }
        return obj("success", true, "give_operations", list);
    }

    private JsonNode giveOperation(Req r) throws Fail {
        ObjectNode operation = myOperation(r);
        ArrayNode orders = JSON.createArrayNode();
        for (JsonNode entry : operation.path("orders")) {
            orders.add(obj("id", entry.path("order").path("id").asInt(), "code", entry.path("order").path("code").asText(),
                    "address_1", entry.path("address").path("address_1").asText(), "order_sub_type", entry.path("order").path("order_sub_type").asText("Entrega")));
        }
        return obj("success", true, "give_operation", obj("id", operation.path("id").asInt(), "orders", orders));
    }

    private JsonNode receive(Req r) throws Fail {
        ObjectNode operation = myOperation(r);
        JsonNode ids = r.body.path("give_operation").path("order_id");
        if (ids.size() == 0) {
            return obj("success", false, "message", "Seleccione las órdenes a recibir");
        }
        ObjectNode route = null;
        for (ObjectNode candidate : allRoutes()) {
            if (route == null && candidate.path("driver").asText().equalsIgnoreCase(r.user.path("email").asText()) && !candidate.path("is_finished").asBoolean()
                    && scenarioOf(candidate).path("deploy_date").asText().equals(LocalDate.now().toString())) {
                route = candidate;
            }
        }
        if (route == null) {
            return obj("success", false, "message", "No tiene una ruta abierta hoy para recibir órdenes");
        }
        ArrayNode left = JSON.createArrayNode();
        int count = 0;
        for (ObjectNode entry : each(operation.path("orders"))) {
            boolean chosen = false;
            for (JsonNode id : ids) {
                chosen |= id.asInt() == entry.path("order").path("id").asInt();
            }
            if (chosen) {
                addVisit(route, (ObjectNode) entry.path("address"), (ObjectNode) entry.path("order"));
                count++;
            } else {
                left.add(entry);
            }
        }
        if (count == 0) {
            return obj("success", false, "message", "Esas órdenes no son de esta entrega");
        }
        operation.set("orders", left);
        return obj("success", true, "message", count + " órdenes recibidas");
    }

    // ---------------------------------------------------------------------------------------------- chat

    // A chat identity is the user's role record id (the login's roles[0].id, which the app keeps as
    // its user id and sends as user_has_organizations_has_role_id), as "users" lists it.
    private JsonNode chatToken(Req r) throws Fail {
        if (!r.user.path("chat").asBoolean()) {
            throw new Fail(403, "El chat no está habilitado para su usuario");
        }
        for (ObjectNode user : each(data.path("users"))) {
            ChatService.putUser(user.path("role_record_id").asText(), user.path("full_name").asText());
        }
        String identity = r.user.path("role_record_id").asText();
        return obj("success", true, "token", ChatService.tokenFor(identity), "identity", identity);
    }

    private JsonNode joinChannel(Req r) throws Fail {
        String sid = r.body.path("channelsid").asText("");
        JsonNode members = r.body.path("user_has_organizations_has_role_id");
        if (sid.isEmpty() || members.size() == 0) {
            throw new Fail(422, "Faltan el canal o sus miembros");
        }
        for (JsonNode id : members) {
            if (users(u -> u.path("role_record_id").asInt() == id.asInt()).size() == 0) {
                throw new Fail(422, "Usuario desconocido: " + id.asText());
            }
        }
        if (!ChatService.addMember(sid, r.user.path("role_record_id").asText())) {
            throw new Fail(404, "Canal no encontrado");
        }
        for (JsonNode id : members) {
            ChatService.addMember(sid, id.asText());
        }
        keep(r, "join_channel", 0, JSON.createArrayNode().add(r.body));
        return obj("success", true);
    }

    // ---------------------------------------------------------------------------------------------- OSRM

    private JsonNode osrm(Req r) throws Fail {
        List<double[]> points = new ArrayList<>();
        for (String pair : r.rawQuery == null ? new String[0] : r.rawQuery.split("&")) {
            if (pair.startsWith("loc=")) {
                String[] latLng = decode(pair.substring(4)).split(",");
                try {
                    points.add(new double[]{Double.parseDouble(latLng[0]), Double.parseDouble(latLng[1])});
                } catch (RuntimeException e) {
                    throw new Fail(400, "message", "Punto inválido: " + pair);
                }
            }
        }
        if (points.size() < 2) {
            r.status = 400;
            return obj("status", 400, "status_message", "Se necesitan al menos dos puntos");
        }
        // The geometry is the polyline of the given points joined by straight lines, not a path
        // along roads as OSRM returns; each point is encoded as its change from the previous one,
        // in millionths of a degree.
        StringBuilder geometry = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        double meters = 0;
        ArrayNode via = JSON.createArrayNode();
        for (int i = 0; i < points.size(); i++) {
            long lat = Math.round(points.get(i)[0] * 1e6), lng = Math.round(points.get(i)[1] * 1e6);
            encode(geometry, lat - lastLat);
            encode(geometry, lng - lastLng);
            lastLat = lat;
            lastLng = lng;
            // The distance is the sum of the great-circle legs between consecutive points, and the
            // time is that distance at the fixed SPEED. Real OSRM measures both along the road
            // network, so here a trip of 2 km in a straight line always comes out as 2000 m and
            // 240 s.
            meters += i == 0 ? 0 : distance(points.get(i - 1), points.get(i));
            // The via points are returned exactly as they were sent, whereas OSRM snaps each point
            // to the nearest road.
            via.add(JSON.createArrayNode().add(points.get(i)[0]).add(points.get(i)[1]));
        }
        return obj("status", 200, "status_message", "Found route between points", "route_geometry", geometry.toString(),
                "route_summary", obj("total_distance", Math.round(meters), "total_time", Math.round(meters / SPEED)), "via_points", via);
    }

    /** One value of Google's encoded polyline format (the app decodes it at 1e6 precision). */
    private static void encode(StringBuilder out, long value) {
        long v = value < 0 ? ~(value << 1) : value << 1;
        while (v >= 0x20) {
            out.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        out.append((char) (v + 63));
    }

    // ---------------------------------------------------------------------------------------------- data helpers

    private ObjectNode user(String email) {
        for (ObjectNode user : each(data.path("users"))) {
            if (user.path("email").asText().equalsIgnoreCase(email)) {
                return user;
            }
        }
        return null;
    }

    private ArrayNode users(Filter filter) {
        ArrayNode list = JSON.createArrayNode();
        for (ObjectNode user : each(data.path("users"))) {
            if (filter.test(user)) {
                list.add(obj("id", user.path("role_record_id").asInt(), "full_name", user.path("full_name").asText(), "email", user.path("email").asText()));
            }
        }
        return list;
    }

    /** The organization's app settings with the user's own overrides. */
    private ObjectNode settings(ObjectNode user) {
        ObjectNode settings = data.path("app_settings").deepCopy();
        if (user != null && user.path("app_settings").isObject()) {
            settings.setAll((ObjectNode) user.path("app_settings"));
        }
        return settings;
    }

    private List<ObjectNode> allRoutes() {
        List<ObjectNode> routes = new ArrayList<>();
        for (ObjectNode scenario : each(data.path("scenarios"))) {
            routes.addAll(each(scenario.path("routes")));
        }
        return routes;
    }

    private ObjectNode scenarioOf(ObjectNode route) {
        for (ObjectNode scenario : each(data.path("scenarios"))) {
            if (each(scenario.path("routes")).contains(route)) {
                return scenario;
            }
        }
        return null;
    }

    private static boolean mine(ObjectNode route, ObjectNode user) {
        String email = user.path("email").asText();
        if (route.path("driver").asText().equalsIgnoreCase(email)) {
            return true;
        }
        for (JsonNode assistant : route.path("assistants")) {
            if (assistant.path("email").asText().equalsIgnoreCase(email)) {
                return true;
            }
        }
        return false;
    }

    private static ObjectNode routeOf(ObjectNode user, ObjectNode scenario) {
        for (ObjectNode route : each(scenario.path("routes"))) {
            if (mine(route, user)) {
                return route;
            }
        }
        return null;
    }

    private ObjectNode schemaRoute(ObjectNode user, int schemaId) {
        for (ObjectNode scenario : each(data.path("scenarios"))) {
            ObjectNode route = routeOf(user, scenario);
            if (scenario.path("schema_id").asInt() == schemaId && route != null && !route.path("is_finished").asBoolean()) {
                return route;
            }
        }
        return null;
    }

    private ObjectNode myRoute(Req r, int routeId) throws Fail {
        for (ObjectNode route : allRoutes()) {
            if (route.path("id").asInt() == routeId && mine(route, r.user)) {
                return route;
            }
        }
        throw new Fail(404, "Ruta no encontrada");
    }

    private ObjectNode tripRoute(Req r, int vrt) throws Fail {
        for (ObjectNode route : allRoutes()) {
            if (byId(route.path("trips"), vrt) != null && mine(route, r.user)) {
                return route;
            }
        }
        throw new Fail(404, "Viaje no encontrado");
    }

    private ObjectNode myAddress(Req r, int addressScenarioId, String errorKey) throws Fail {
        for (ObjectNode route : allRoutes()) {
            for (ObjectNode address : each(route.path("addresses"))) {
                if (addressScenarioId != 0 && address.path("address_scenario_id").asInt() == addressScenarioId && mine(route, r.user)) {
                    return address;
                }
            }
        }
        throw new Fail(404, errorKey, "Visita no encontrada");
    }

    private ObjectNode myOrder(Req r, int orderId) throws Fail {
        for (ObjectNode route : allRoutes()) {
            ObjectNode order = mine(route, r.user) ? orderInRoute(route, orderId) : null;
            if (order != null) {
                return order;
            }
        }
        throw new Fail(404, "Orden no encontrada");
    }

    private ObjectNode myOperation(Req r) throws Fail {
        ObjectNode operation = byId(data.path("give_operations"), r.arg(2));
        if (operation == null || !operation.path("recipient").asText().equalsIgnoreCase(r.user.path("rut").asText())) {
            throw new Fail(404, "Entrega no encontrada");
        }
        return operation;
    }

    private static ObjectNode orderIn(ObjectNode address, int orderId) {
        for (ObjectNode result : each(address.path("results"))) {
            if (result.path("order").path("id").asInt() == orderId) {
                return (ObjectNode) result.path("order");
            }
        }
        return null;
    }

    private static ObjectNode orderInRoute(ObjectNode route, int orderId) {
        for (ObjectNode address : each(route.path("addresses"))) {
            ObjectNode order = orderIn(address, orderId);
            if (order != null) {
                return order;
            }
        }
        return null;
    }

    private static boolean isDeposit(JsonNode address) {
        return address.path("type").asText().equalsIgnoreCase("DEPOSIT");
    }

    private static List<ObjectNode> tripAddresses(ObjectNode route, int vrt) {
        List<ObjectNode> list = new ArrayList<>();
        for (ObjectNode address : each(route.path("addresses"))) {
            if (address.path("vehicle_result_trip_id").asInt() == vrt) {
                list.add(address);
            }
        }
        return list;
    }

    private static void setTrip(ObjectNode route, int vrt, String flag, boolean value) {
        for (ObjectNode address : tripAddresses(route, vrt)) {
            address.put(flag, value);
        }
    }

    /** The trip with the lowest number whose addresses are not finished. */
    private static JsonNode firstOpenTrip(ObjectNode route) {
        JsonNode first = null;
        for (ObjectNode trip : each(route.path("trips"))) {
            List<ObjectNode> stops = tripAddresses(route, trip.path("id").asInt());
            boolean open = stops.isEmpty() || !stops.get(0).path("is_finished").asBoolean();
            if (open && (first == null || trip.path("trip_number").asInt() < first.path("trip_number").asInt())) {
                first = trip;
            }
        }
        return first;
    }

    private void moveToTrip(ObjectNode route, ObjectNode address, JsonNode trip) {
        List<ObjectNode> stops = tripAddresses(route, trip.path("id").asInt());
        int position = 0;
        for (ObjectNode stop : stops) {
            position = Math.max(position, stop.path("position").asInt() + 1);
        }
        address.put("vehicle_result_trip_id", trip.path("id").asInt());
        address.put("trip_number", trip.path("trip_number").asInt());
        address.put("position", position);
        for (String flag : Arrays.asList("is_started", "is_finished", "is_accepted", "is_loaded")) {
            address.put(flag, !stops.isEmpty() && stops.get(0).path(flag).asBoolean());
        }
    }

    /** Takes an order out of the route: {"address": its visit without results, "order": the order}. */
    private ObjectNode takeOrder(ObjectNode route, int orderId) {
        ArrayNode addresses = (ArrayNode) route.path("addresses");
        for (int i = 0; i < addresses.size(); i++) {
            ObjectNode address = (ObjectNode) addresses.get(i);
            ArrayNode results = (ArrayNode) address.path("results");
            for (int j = 0; j < results.size(); j++) {
                if (results.get(j).path("order").path("id").asInt() == orderId) {
                    ObjectNode order = (ObjectNode) results.remove(j).path("order");
                    ObjectNode visit = address.deepCopy();
                    visit.remove(Arrays.asList("results", "id", "address_scenario_id", "recycler_id", "position", "original_position"));
                    if (results.size() == 0) {
                        addresses.remove(i);
                    }
                    return obj("address", visit, "order", order);
                }
            }
        }
        return null;
    }

    /** Adds a visit for one order at the end of the route's first open trip (or its last trip). */
    private void addVisit(ObjectNode route, ObjectNode template, ObjectNode order) {
        JsonNode trip = firstOpenTrip(route);
        if (trip == null) {
            trip = route.path("trips").get(route.path("trips").size() - 1);
        }
        ObjectNode visit = template.deepCopy();
        int id = nextId++;
        visit.put("id", id);
        visit.put("address_scenario_id", id);
        visit.put("recycler_id", "r-" + id);
        visit.put("type", "ADDRESS");
        visit.put("closed", false);
        visit.put("revisit", false);
        for (String list : Arrays.asList("images", "custom_fields", "order_type_id")) {
            if (!visit.path(list).isArray()) {
                visit.set(list, JSON.createArrayNode());
            }
        }
        if (!visit.path("time_windows").isArray()) {
            visit.set("time_windows", JSON.createArrayNode().add(obj("start", visit.path("time_window_start_human").asText("09:00"),
                    "end", visit.path("time_window_end_human").asText("18:00"))));
        }
        visit.put("code", visit.path("code").asText(order.path("code").asText()));
        visit.put("real_name", visit.path("real_name").asText(visit.path("name").asText()));
        visit.put("real_address_1", visit.path("real_address_1").asText(visit.path("address_1").asText()));
        visit.put("time_window_start_human", visit.path("time_window_start_human").asText("09:00"));
        visit.put("time_window_end_human", visit.path("time_window_end_human").asText("18:00"));
        visit.put("has_images", false);
        visit.put("has_signature", false);
        visit.put("has_pending_authorize", false);
        visit.put("has_checklist_result", false);
        moveToTrip(route, visit, trip);
        visit.put("original_position", visit.path("position").asInt());
        order.put("order_status_id", 1);
        order.putNull("reason_id");
        visit.set("results", JSON.createArrayNode().add(obj("id", "res-" + order.path("id").asText(), "position", 1, "order", order)));
        ((ArrayNode) route.path("addresses")).add(visit);
        refresh(route);
    }

    /**
     * Puts the route's visits in trip and position order, gives them their ETAs (from the route's start, legs at
     * SPEED, each visit taking its longest order's service time) and sets the route's totals.
     */
    private void refresh(ObjectNode route) {
        List<ObjectNode> addresses = each(route.path("addresses"));
        addresses.sort(Comparator.<ObjectNode>comparingInt(a -> a.path("trip_number").asInt()).thenComparingInt(a -> a.path("position").asInt()));
        ArrayNode sorted = JSON.createArrayNode();
        Instant time = Instant.parse(route.path("start_time").asText());
        double meters = 0, units = 0;
        int visits = 0, orders = 0, items = 0;
        double[] previous = null;
        for (ObjectNode address : addresses) {
            sorted.add(address);
            if (previous != null) {
                double leg = distance(previous, point(address));
                meters += leg;
                time = time.plusSeconds(Math.round(leg / SPEED));
            }
            previous = point(address);
            address.put("delivery_time_utc", UTC_MILLIS.format(time));
            address.put("delivery_time_human", HUMAN.format(time));
            int serviceMinutes = 0;
            for (ObjectNode result : each(address.path("results"))) {
                result.put("delivery_time", UTC_MILLIS.format(time));
                result.put("delivery_time_human", HUMAN.format(time));
                serviceMinutes = Math.max(serviceMinutes, result.path("order").path("service_time").asInt(5));
                units += result.path("order").path("units_1").asDouble();
                items += result.path("order").path("items").size();
                orders++;
            }
            address.put("orders_count", address.path("results").size());
            if (!isDeposit(address)) {
                visits++;
                time = time.plusSeconds(60L * serviceMinutes);
            }
        }
        route.set("addresses", sorted);
        route.put("total_distance", Math.round(meters));
        route.put("total_time", (time.getEpochSecond() - Instant.parse(route.path("start_time").asText()).getEpochSecond()) / 60);
        route.put("total_addresses", visits);
        route.put("total_orders", orders);
        route.put("total_items", items);
        route.put("sum_units_1", units);
    }

    private static double[] point(JsonNode address) {
        return new double[]{address.path("lat").asDouble(), address.path("lng").asDouble()};
    }

    /** Great-circle distance in meters. */
    private static double distance(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]), dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    private void keep(Req r, String kind, int routeId, JsonNode entries) {
        for (JsonNode entry : entries) {
            received.add(obj("kind", kind, "route_id", routeId, "user", r.user == null ? null : r.user.path("email").asText(), "data", entry));
        }
    }

    private ArrayNode kept(String kind, int routeId) {
        ArrayNode list = JSON.createArrayNode();
        for (ObjectNode entry : received) {
            if (entry.path("kind").asText().equals(kind) && entry.path("route_id").asInt() == routeId) {
                list.add(entry.path("data"));
            }
        }
        return list;
    }

    private static ArrayNode array(JsonNode body, String key) throws Fail {
        if (!body.path(key).isArray()) {
            throw new Fail(422, "Falta la lista \"" + key + "\"");
        }
        return (ArrayNode) body.path(key);
    }

    private static int intQuery(Req r, String name) {
        try {
            return r.q(name) == null ? 0 : Integer.parseInt(r.q(name));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static ObjectNode byId(JsonNode list, int id) {
        for (ObjectNode node : each(list)) {
            if (node.path("id").asInt() == id) {
                return node;
            }
        }
        return null;
    }

    private static List<ObjectNode> each(JsonNode list) {
        List<ObjectNode> nodes = new ArrayList<>();
        for (JsonNode node : list) {
            if (node.isObject()) {
                nodes.add((ObjectNode) node);
            }
        }
        return nodes;
    }

    private static void copy(ObjectNode into, JsonNode from, String... keys) {
        for (String key : keys) {
            if (from.has(key)) {
                into.set(key, from.get(key));
            }
        }
    }

    private static ObjectNode stamped(JsonNode body) {
        ObjectNode copy = body.isObject() ? ((ObjectNode) body).deepCopy() : JSON.createObjectNode();
        return copy.put("datetime", now());
    }

    private static JsonNode created(Req r) {
        r.status = 201;
        return ok();
    }

    private static ObjectNode ok() {
        return obj("success", true);
    }

    private static ObjectNode obj(Object... keysAndValues) {
        ObjectNode node = JSON.createObjectNode();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            node.set((String) keysAndValues[i], JSON.valueToTree(keysAndValues[i + 1]));
        }
        return node;
    }

    private static String now() {
        return SERVER_TIME.format(Instant.now());
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return text;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
