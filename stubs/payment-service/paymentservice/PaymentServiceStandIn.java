/*
 * Stand-in for the card-payment REST service the app posts to (<base>/PaymentTCMService/rest/<action>),
 * which can't be had here. It listens on 127.0.0.1 only and keeps in memory: the users it was started
 * with (username -> password), the tokens it issued at login (token -> user) and the payments it
 * approved (id, approval code, user, order, concept, amount, service, period, currency, date, card
 * last digits, card brand, holder, entry mode, cryptogram, cancelled flag).
 * It answers login, emv/payment, paymentSwipe, cancellation/typed, report/transaction, emv/ticket,
 * printTicket and payment/status, each reply computed from the request and that state, in the shapes
 * the app's parsers read (TCMContentResponse and the TCMRemoteFacade* classes).
 */
package paymentservice;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PaymentServiceStandIn {

    static final String PREFIX = "/PaymentTCMService/rest/";

    // Merchant configuration of this server.
    static final String COMERCIO = "COMERCIO DE PRUEBA";
    static final String DIRECCION = "AV. PRINCIPAL 100-COL. CENTRO-CIUDAD DE MEXICO";
    static final String RAZON_SOCIAL = "COMERCIO DE PRUEBA SA DE CV";
    static final String AFILIACION = "7654321";
    static final String SERIE = "TERM0001";
    static final String FIRMA = "FIRMA:___________________________";
    static final Map<String, String> SERVICES = new LinkedHashMap<>();
    static {
        SERVICES.put("120", "PAGO CON TARJETA");
        SERVICES.put("773", "PAGO DE SERVICIOS");
    }

    static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");
    static final Pattern PAN = Pattern.compile("\\d{13,19}");
    static final Pattern TRACK2_DATA = Pattern.compile("\\d{13,19}[=D](\\d{4})(\\d{3})");
    static final Pattern TRACK1_NAME = Pattern.compile("\\^([^^]*)\\^");

    static class Tx {
        long id;
        String authCode, user, order, concept, amount, service, period, currency, last4, emisor, holder, mode, cryptogram;
        LocalDateTime date;
        boolean cancelled;
    }

    private final Properties users;
    private final Map<String, String> tokens = new HashMap<>();
    private final List<Tx> transactions = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private long nextId = 1001;
    private HttpServer server;

    public PaymentServiceStandIn(Properties users) {
        this.users = users;
    }

    public static Properties loadUsers(String path) throws IOException {
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(Paths.get(path), StandardCharsets.UTF_8)) {
            p.load(r);
        }
        return p;
    }

    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(PREFIX, this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        int code = 200;
        JsonObject reply;
        try (InputStream in = ex.getRequestBody()) {
            String action = ex.getRequestURI().getPath().substring(PREFIX.length());
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            JsonElement el = body.isBlank() ? null : JsonParser.parseString(body);
            JsonObject req = el != null && el.isJsonObject() ? el.getAsJsonObject() : new JsonObject();
            reply = answer(action, req);
            if (reply == null) {
                code = 404;
                reply = error("accion desconocida: " + action);
            }
        } catch (RuntimeException e) {
            code = 400;
            reply = error("peticion invalida: " + e.getMessage());
        }
        byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private synchronized JsonObject answer(String action, JsonObject req) {
        switch (action) {
            case "login": return login(req);
            case "emv/payment": return payment(req, true);
            case "paymentSwipe": return payment(req, false);
            case "cancellation/typed": return cancel(req);
            case "report/transaction": return report(req);
            case "emv/ticket": return emvTicket(req);
            case "printTicket": return printTicket(req);
            case "payment/status": return paymentStatus(req);
            default: return null;
        }
    }

    private JsonObject login(JsonObject req) {
        String user = str(req, "username");
        if (!validUser(user, str(req, "password"))) return status("1", "usuario o contrasena incorrectos");
        String token = UUID.randomUUID().toString();
        tokens.put(token, user);
        JsonObject r = status("0", "Login exitoso");
        r.addProperty("token", token);
        r.addProperty("auth", "Bearer " + token);
        r.addProperty("node", "NODO-" + user.toUpperCase());
        JsonObject services = new JsonObject();
        SERVICES.forEach(services::addProperty);
        r.add("services", services);
        return r;
    }

    private JsonObject payment(JsonObject req, boolean chip) {
        String user = tokens.get(str(req, "token"));
        if (user == null) return status("2", "token invalido");
        for (String key : new String[] {"orderid", "amount", "tracks"}) {
            if (str(req, key) == null || str(req, key).isEmpty()) return status("3", "falta el campo " + key);
        }
        String amount;
        try {
            amount = new BigDecimal(str(req, "amount")).setScale(2, RoundingMode.HALF_UP).toPlainString();
        } catch (NumberFormatException e) {
            return status("3", "monto invalido: " + str(req, "amount"));
        }
        String track = chip ? str(req, "tracks") : hexToText(str(req, "tracks"));
        Matcher pan = PAN.matcher(track);
        if (!pan.find()) return status("3", "tracks sin numero de tarjeta");
        if (!chip) {
            Matcher t2 = TRACK2_DATA.matcher(track);
            boolean chipCard = t2.find() && (t2.group(2).startsWith("2") || t2.group(2).startsWith("6"));
            if (chipCard && !"true".equals(str(req, "fallback"))) return status("611", "Tarjeta con chip: inserte la tarjeta en el lector");
            if (!orEmpty(str(req, "cvv")).matches("\\d{3,4}")) return status("3", "cvv invalido");
        }
        Tx tx = new Tx();
        tx.id = nextId++;
        tx.authCode = String.format("%06d", random.nextInt(1_000_000));
        tx.user = user;
        tx.order = str(req, "orderid");
        tx.concept = orEmpty(str(req, "concept"));
        tx.amount = amount;
        tx.service = orEmpty(str(req, "service"));
        tx.period = orEmpty(str(req, "period"));
        tx.currency = str(req, "currency") == null ? "MXN" : str(req, "currency");
        tx.date = LocalDateTime.now();
        tx.last4 = pan.group().substring(pan.group().length() - 4);
        tx.emisor = emisor(pan.group());
        tx.holder = holder(str(req, "name"), chip ? null : track);
        tx.mode = chip ? "CHIP" : "BANDA";
        tx.cryptogram = chip ? orEmpty(str(req, "TAG9F26")) : "";
        transactions.add(tx);

        JsonObject r = status("0", "Transaccion aprobada");
        r.addProperty("amount", tx.amount);
        r.addProperty("authCode", tx.authCode);
        r.addProperty("cc", tx.last4);
        r.addProperty("paymentDate", tx.date.format(DATE_TIME));
        r.addProperty("transactionId", String.valueOf(tx.id));
        r.add("ticket", ticket(tx));
        return r;
    }

    private JsonObject cancel(JsonObject req) {
        String user = tokens.get(str(req, "token"));
        if (user == null) return status("2", "token invalido");
        Tx tx = byId(str(req, "transactionId"), user);
        if (tx == null) return status("4", "transaccion no encontrada");
        if (tx.cancelled) return status("5", "la transaccion " + tx.id + " ya estaba cancelada");
        tx.cancelled = true;
        return status("0", "Transaccion " + tx.id + " cancelada");
    }

    private JsonObject report(JsonObject req) {
        String user = tokens.get(str(req, "token"));
        if (user == null) return status("2", "token invalido");
        Tx tx = byId(str(req, "id"), user);
        if (tx == null) return status("4", "transaccion no encontrada");
        JsonObject t = new JsonObject();
        t.addProperty("transaccionId", String.valueOf(tx.id));
        t.addProperty("fecha", tx.date.format(DATE_TIME));
        t.addProperty("importe", tx.amount);
        t.addProperty("concepto", tx.concept);
        t.addProperty("aprobacion", tx.authCode);
        t.addProperty("nombrePagador", tx.holder);
        t.addProperty("orden", tx.order);
        t.addProperty("medioPago", tx.mode);
        t.addProperty("banco", tx.emisor);
        t.addProperty("ultimosDigitos", tx.last4);
        t.addProperty("moneda", tx.currency);
        JsonArray list = new JsonArray();
        list.add(t);
        JsonObject r = new JsonObject();
        r.add("transactions", list);
        return r;
    }

    private JsonObject emvTicket(JsonObject req) {
        String user = str(req, "user");
        if (!validUser(user, str(req, "password"))) return plainError("1", "usuario o contrasena incorrectos");
        String code = str(req, "codigoAprobacion"), order = str(req, "nroOrden");
        if (code == null || order == null) return plainError("3", "falta codigoAprobacion o nroOrden");
        for (int i = transactions.size() - 1; i >= 0; i--) {
            Tx tx = transactions.get(i);
            if (tx.user.equals(user) && tx.authCode.equals(code) && tx.order.equals(order)) return classed("TicketDto", ticket(tx));
        }
        return plainError("4", "transaccion no encontrada");
    }

    private JsonObject printTicket(JsonObject req) {
        String user = str(req, "user");
        if (!validUser(user, str(req, "password"))) return status("1", "usuario o contrasena incorrectos");
        if (!user.equals(tokens.get(str(req, "token")))) return status("2", "token invalido");
        Tx tx = byId(str(req, "idTransaccion"), user);
        if (tx == null) return status("4", "transaccion no encontrada");
        return classed("TicketDto", ticket(tx));
    }

    private JsonObject paymentStatus(JsonObject req) {
        String user = tokens.get(str(req, "token"));
        if (user == null) return status("2", "token invalido");
        String order = str(req, "orderid");
        if (order == null) return status("3", "falta el campo orderid");
        for (int i = transactions.size() - 1; i >= 0; i--) {
            Tx tx = transactions.get(i);
            if (!tx.user.equals(user) || !tx.order.equals(order)) continue;
            JsonObject r = new JsonObject();
            r.addProperty("ccur", tx.currency);
            r.addProperty("claveEntidad", AFILIACION);
            r.addProperty("codigoAutorizacion", tx.authCode);
            r.addProperty("emisor", tx.emisor);
            r.addProperty("fechaPago", tx.date.format(DATE_TIME));
            r.addProperty("importe", tx.amount);
            r.addProperty("operation", "VENTA");
            r.addProperty("pago", String.valueOf(tx.id));
            r.addProperty("periodo", tx.period);
            r.addProperty("servicio", tx.service);
            r.addProperty("statusCode", tx.cancelled ? "1" : "0");
            r.addProperty("statusName", tx.cancelled ? "CANCELADA" : "APROBADA");
            r.addProperty("stransm", String.valueOf(tx.id));
            r.addProperty("tipoPago", tx.mode);
            r.addProperty("val1", tx.last4);
            r.addProperty("val3", tx.holder);
            return classed("PaymentStatusDto", r);
        }
        return status("4", "no hay pago para la orden " + order);
    }

    private JsonObject ticket(Tx tx) {
        JsonObject t = new JsonObject();
        t.addProperty("comercio", COMERCIO);
        t.addProperty("direccion", DIRECCION);
        t.addProperty("razonSocial", RAZON_SOCIAL);
        t.addProperty("afiliacion", AFILIACION);
        t.addProperty("serie", SERIE);
        t.addProperty("fechaTransaccion", tx.date.format(DATE));
        t.addProperty("horaTransaccion", tx.date.format(TIME));
        t.addProperty("tipoOperacion", "VENTA");
        t.addProperty("tarjeta", "**** **** **** " + tx.last4);
        t.addProperty("emisor", tx.emisor);
        t.addProperty("tipoPago", tx.mode);
        t.addProperty("moneda", tx.currency);
        t.addProperty("total", tx.amount);
        t.addProperty("monto", tx.amount);
        t.addProperty("autorizacion", tx.authCode);
        t.addProperty("referencia", String.valueOf(tx.id));
        t.addProperty("criptograma", tx.cryptogram);
        t.addProperty("titular", tx.holder);
        t.addProperty("firma", FIRMA);
        return t;
    }

    // Card brand from the card number's first digit.
    private static String emisor(String pan) {
        return pan.startsWith("4") ? "VISA" : pan.startsWith("5") ? "MASTERCARD" : "OTRO";
    }

    private boolean validUser(String user, String password) {
        return user != null && password != null && password.equals(users.getProperty(user));
    }

    private Tx byId(String id, String user) {
        for (Tx tx : transactions) {
            if (String.valueOf(tx.id).equals(id) && tx.user.equals(user)) return tx;
        }
        return null;
    }

    private static String holder(String name, String track) {
        if (name != null && !name.trim().isEmpty()) return name.trim();
        Matcher m = track == null ? null : TRACK1_NAME.matcher(track);
        if (m != null && m.find() && !m.group(1).trim().isEmpty()) return m.group(1).trim();
        return "TITULAR";
    }

    private static String hexToText(String hex) {
        if (!hex.matches("([0-9A-Fa-f]{2})+")) return hex;
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return new String(b, StandardCharsets.ISO_8859_1);
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static String orEmpty(String s) {
        return s == null ? "" : s;
    }

    private static JsonObject status(String code, String message) {
        JsonObject s = new JsonObject();
        s.addProperty("code", code);
        s.addProperty("message", message);
        JsonArray a = new JsonArray();
        a.add(s);
        JsonObject r = new JsonObject();
        r.add("status", a);
        return r;
    }

    private static JsonObject plainError(String code, String message) {
        JsonObject r = new JsonObject();
        r.addProperty("status", code);
        r.addProperty("error", message);
        return r;
    }

    private static JsonObject error(String message) {
        JsonObject r = new JsonObject();
        r.addProperty("error", message);
        return r;
    }

    private static JsonObject classed(String name, JsonObject o) {
        JsonObject r = new JsonObject();
        r.addProperty("class", name);
        o.entrySet().forEach(e -> r.add(e.getKey(), e.getValue()));
        return r;
    }
}
