/*
 * Working replacement for the app's SOAP back-end (wsOperadores and wsPasajeros), which can't be
 * had here. Own code, written from the client's calls (../shared/ws-protocol.md): it keeps its own
 * state, seeded from stubs/server/seed.txt, and answers every method the app calls. It listens on
 * 127.0.0.1; point the app at it with the system property conexiom.ws.url.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class BackendServer extends LocalServer {
    static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
    static final String WAITING = "En espera de atencion";
    static final String TO_ORIGIN = "Taxi en ruta a origen";
    static final String TO_DESTINATION = "Taxi en ruta a destino";
    static final String COMPLETED = "Completado";
    static final String NO_TAXIS = "No hay taxis disponibles";
    static final String CASH = "Pago en efectivo";

    static class User {
        String login, password, id, name, phone, type, taxiId = "0", token = "";
        String cards = "";
        double balance;
        final List<String[]> references = new ArrayList<String[]>();
    }

    static class Taxi {
        String id, plates, model, connected = "0";
        User operator;
        Double longitude, latitude;
        Service offer;
    }

    static class Service {
        String id, state = WAITING, requestTime, causeName = "";
        User passenger;
        Taxi taxi;
        String type, paymentType, cardId;
        double latOrigin, lonOrigin, latDestination, lonDestination, cost;
        int distance, time;
        String finalDistance = "", finalTime = "", finalCost = "", cardEnding = "", paymentDate = "", paymentResult = "";
        String passengerRating = "0", operatorRating = "";
        final Set<Taxi> refusedBy = new HashSet<Taxi>();
    }

    /** A record: an element with one child per value, in order. */
    static class Rec extends ArrayList<Object> {
        Rec(Object... values) {
            super(Arrays.asList(values));
        }
    }

    /** A SOAP-encoded array of records. */
    static class Arr extends ArrayList<Rec> {
    }

    private final Map<String, User> users = new LinkedHashMap<String, User>();
    private final Map<String, Taxi> taxis = new LinkedHashMap<String, Taxi>();
    private final Map<String, Service> services = new LinkedHashMap<String, Service>();
    private final Map<String, String> causes = new HashMap<String, String>();
    private final String photo;
    private int nextService = 1000;
    private int nextReference = 1;

    public BackendServer(File seedDir) throws IOException {
        photo = Base64.getMimeEncoder().encodeToString(Files.readAllBytes(new File(seedDir, "foto.png").toPath()));
        for (String line : Files.readAllLines(new File(seedDir, "seed.txt").toPath(), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\|", -1);
            if (f[0].equals("causa")) {
                causes.put(f[1], f[2]);
                continue;
            }
            User u = new User();
            u.login = f[1];
            u.password = f[2];
            u.id = f[3];
            u.name = f[4];
            u.phone = f[5];
            if (f[0].equals("operador")) {
                u.type = "Operador";
                Taxi t = new Taxi();
                t.id = f[6];
                t.plates = f[7];
                t.model = f[8];
                t.operator = u;
                u.taxiId = t.id;
                u.balance = Double.parseDouble(f[9]);
                taxis.put(t.id, t);
            } else {
                u.type = "Pasajero";
                u.cards = f[6].replace(';', '|');
            }
            users.put(u.id, u);
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        byte[] reply;
        int status = 200;
        try {
            Element method = readRequest(exchange.getRequestBody());
            Map<String, String> p = new HashMap<String, String>();
            for (Node n = method.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element) {
                    Element e = (Element) n;
                    p.put(e.getLocalName(), "true".equals(e.getAttributeNS(XSI, "nil")) ? null : e.getTextContent());
                }
            }
            String path = exchange.getRequestURI().getPath();
            Rec result;
            synchronized (this) {
                result = path.endsWith("wsOperadores.php") ? operadores(method.getLocalName(), p)
                        : path.endsWith("wsPasajeros.php") ? pasajeros(method.getLocalName(), p) : null;
            }
            if (result == null) {
                throw new IllegalArgumentException("Unknown method " + path + " " + method.getLocalName());
            }
            reply = envelope(method.getLocalName() + "Response", "<return>" + children(result) + "</return>");
        } catch (Exception e) {
            status = 500;
            reply = envelope("Fault", "<faultcode>SOAP-ENV:Server</faultcode><faultstring>" + escape(String.valueOf(e)) + "</faultstring>");
        }
        reply(exchange, status, "text/xml; charset=utf-8", reply);
    }

    private static Element readRequest(InputStream in) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Element root = factory.newDocumentBuilder().parse(new ByteArrayInputStream(bytes.toByteArray())).getDocumentElement();
        Element body = firstElement(root, "Body");
        return firstElement(body, null);
    }

    private static Element firstElement(Element parent, String name) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (name == null || name.equals(n.getLocalName()))) {
                return (Element) n;
            }
        }
        throw new IllegalArgumentException("No element " + name);
    }

    private static byte[] envelope(String element, String content) {
        String ns = element.equals("Fault") ? "SOAP-ENV" : "tns";
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><SOAP-ENV:Envelope"
                + " xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\""
                + " xmlns:xsi=\"" + XSI + "\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\""
                + " xmlns:tns=\"urn:conexiom\"><SOAP-ENV:Body><" + ns + ":" + element + ">" + content
                + "</" + ns + ":" + element + "></SOAP-ENV:Body></SOAP-ENV:Envelope>").getBytes(StandardCharsets.UTF_8);
    }

    private static String children(List<?> values) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.size(); i++) {
            sb.append(value("item" + i, values.get(i)));
        }
        return sb.toString();
    }

    private static String value(String name, Object v) {
        if (v instanceof Arr) {
            Arr items = (Arr) v;
            return "<" + name + " xsi:type=\"SOAP-ENC:Array\" SOAP-ENC:arrayType=\"tns:Row[" + items.size() + "]\">"
                    + children(items) + "</" + name + ">";
        }
        if (v instanceof Rec) {
            return "<" + name + ">" + children((Rec) v) + "</" + name + ">";
        }
        return "<" + name + " xsi:type=\"xsd:string\">" + escape(String.valueOf(v)) + "</" + name + ">";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static Rec error(String message) {
        return new Rec("1", message);
    }

    private static double number(String text) {
        try {
            return Double.parseDouble(text);
        } catch (RuntimeException e) {
            return Double.NaN;
        }
    }

    private static String money(double amount) {
        return String.format(Locale.US, "%.2f", amount);
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date());
    }

    /** Great-circle distance in metres. */
    static int metres(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return (int) (6371000 * 2 * Math.asin(Math.sqrt(a)));
    }

    /** Fare in pesos: a start fee plus a rate a kilometre; executive costs half again, card 5% more. */
    static double fare(int metres, boolean executive, boolean card) {
        double fare = 12 + 7.5 * metres / 1000.0;
        if (executive) {
            fare *= 1.5;
        }
        if (card) {
            fare *= 1.05;
        }
        return Math.round(fare * 100) / 100.0;
    }

    /** Trip time in seconds at 25 km/h. */
    static int seconds(int metres) {
        return (int) (metres / (25 / 3.6));
    }

    private User user(String id) {
        return id == null ? null : users.get(id);
    }

    private boolean free(Taxi t) {
        for (Service s : services.values()) {
            if (s.taxi == t && (s.state.equals(TO_ORIGIN) || s.state.equals(TO_DESTINATION))) {
                return false;
            }
        }
        return true;
    }

    private boolean canTake(Taxi t, Service s) {
        return s.state.equals(WAITING) && t.connected.equals("1") && free(t) && !s.refusedBy.contains(t);
    }

    private String address(double lat, double lon) {
        return String.format(Locale.US, "Ubicacion %.5f, %.5f", lat, lon);
    }

    /** The service if the user is its passenger or its driver. */
    private Service ownService(String userId, String serviceId) {
        Service s = serviceId == null ? null : services.get(serviceId);
        User u = user(userId);
        if (s == null || u == null || (s.passenger != u && (s.taxi == null || s.taxi.operator != u))) {
            return null;
        }
        return s;
    }

    private Service taxiService(Taxi t, String serviceId) {
        Service s = serviceId == null ? null : services.get(serviceId);
        return s != null && t != null && s.taxi == t ? s : null;
    }

    Rec pasajeros(String method, Map<String, String> p) {
        switch (method) {
            case "iniciaSesionWS": {
                for (User u : users.values()) {
                    if (u.login.equals(p.get("usuario")) && u.password.equals(p.get("password"))) {
                        u.token = p.get("fcm_id") == null ? "" : p.get("fcm_id");
                        return new Rec("0", "Bienvenido", u.id, u.name, "", "sesion-" + u.id, u.type, u.taxiId);
                    }
                }
                return error("Usuario o password incorrecto");
            }
            case "cotizaServicio": {
                User u = user(p.get("id_pasajero"));
                int m = metres(number(p.get("lat_ori")), number(p.get("lon_ori")), number(p.get("lat_dst")), number(p.get("lon_dst")));
                m = m < 0 ? 0 : m;
                boolean promotion = m >= 5000;
                return new Rec("0", "Cotizacion", money(fare(m, false, false)), money(fare(m, true, false)),
                        String.valueOf(seconds(m)), String.valueOf(m), u == null ? "" : u.cards,
                        money(fare(m, false, true)), money(fare(m, true, true)),
                        promotion ? "Promocion: 10% de descuento en viajes de mas de 5 km" : "",
                        money(fare(m, false, false) * 0.9), money(fare(m, true, false) * 0.9),
                        money(fare(m, false, true) * 0.9), money(fare(m, true, true) * 0.9));
            }
            case "solicitaServicio": {
                User u = user(p.get("id_pasajero"));
                double[] c = {number(p.get("lat_ori")), number(p.get("lon_ori")), number(p.get("lat_dst")), number(p.get("lon_dst"))};
                if (u == null) {
                    return error("Pasajero no registrado");
                }
                for (double v : c) {
                    if (Double.isNaN(v)) {
                        return error("Coordenadas no validas");
                    }
                }
                Service s = new Service();
                s.passenger = u;
                s.latOrigin = c[0];
                s.lonOrigin = c[1];
                s.latDestination = c[2];
                s.lonDestination = c[3];
                s.type = "1".equals(p.get("tipo_servicio")) ? "Ejecutivo" : "Convencional";
                s.paymentType = "1".equals(p.get("id_tipo_pago")) ? "Pago con tarjeta" : CASH;
                s.cardId = p.get("id_tarjeta");
                s.distance = metres(c[0], c[1], c[2], c[3]);
                s.time = seconds(s.distance);
                s.cost = fare(s.distance, s.type.equals("Ejecutivo"), !s.paymentType.equals(CASH));
                boolean anyTaxi = false;
                for (Taxi t : taxis.values()) {
                    anyTaxi |= canTake(t, s);
                }
                if (!anyTaxi) {
                    return new Rec("0", NO_TAXIS, "0", money(s.cost), String.valueOf(s.time), String.valueOf(s.distance));
                }
                s.id = String.valueOf(nextService++);
                s.requestTime = now();
                services.put(s.id, s);
                return new Rec("0", "Servicio solicitado", s.id, money(s.cost), String.valueOf(s.time), String.valueOf(s.distance));
            }
            case "consultaServicio": {
                Service s = ownService(p.get("id_pasajero"), p.get("id_servicio"));
                if (s == null) {
                    return error("Servicio no encontrado");
                }
                String driver = "";
                if (s.taxi != null) {
                    Taxi t = s.taxi;
                    driver = t.operator.name + "|" + t.operator.phone + "|" + t.plates + "|" + t.model + "|"
                            + (t.longitude == null ? s.lonOrigin : t.longitude) + "|" + (t.latitude == null ? s.latOrigin : t.latitude);
                }
                String status = s.state.equals("X") ? s.causeName : s.state;
                return new Rec("0", "OK", new Rec(driver, s.type, money(s.cost), String.valueOf(s.distance),
                        String.valueOf(s.time), s.requestTime, "", "", "", status, s.taxi == null ? "" : photo,
                        s.finalDistance, s.finalTime, s.finalCost, s.cardEnding, s.paymentDate, s.paymentResult,
                        s.passengerRating));
            }
            case "consultaListaServicios": {
                User u = user(p.get("id_pasajero"));
                Arr rows = new Arr();
                for (Service s : services.values()) {
                    if (ownService(p.get("id_pasajero"), s.id) == null || !(s.state.equals(COMPLETED) || s.state.equals("X"))) {
                        continue;
                    }
                    Taxi t = s.taxi;
                    rows.add(new Rec(s.id, t.operator.name + ":" + t.plates + "/" + t.model, "", s.finalCost,
                            address(s.latOrigin, s.lonOrigin), address(s.latDestination, s.lonDestination), "",
                            String.valueOf(s.time), s.requestTime, "", photo, "", "", s.paymentType));
                }
                return u == null ? error("Usuario no registrado") : new Rec("0", "OK", rows);
            }
            case "guardaValoracionServicio": {
                Service s = ownService(p.get("id_pasajero"), p.get("id_servicio"));
                String rating = p.get("valoracion");
                if (s == null) {
                    return error("Servicio no encontrado");
                }
                if (rating == null || !rating.matches("[1-5]")) {
                    return error("Seleccione una calificacion");
                }
                s.passengerRating = rating;
                return new Rec("0", "Calificacion guardada");
            }
            default:
                return null;
        }
    }

    Rec operadores(String method, Map<String, String> p) {
        if (method.equals("listaReferenciasOperador") || method.equals("generaReferenciaOperador")) {
            User u = user(p.get("id_operador"));
            if (u == null || !u.type.equals("Operador")) {
                return error("Operador no registrado");
            }
            if (method.equals("generaReferenciaOperador")) {
                double amount = number(p.get("monto"));
                if (!(amount > 0)) {
                    return error("Monto no valido");
                }
                String reference = String.format(Locale.US, "REF-%s-%05d", u.id, nextReference++);
                String created = now();
                String expires = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(System.currentTimeMillis() + 3 * 86400000L));
                u.references.add(new String[]{money(amount), reference, created, expires, "", "1", "0"});
                return new Rec("0", "Referencia generada: " + reference);
            }
            Arr rows = new Arr();
            for (String[] r : u.references) {
                rows.add(new Rec(r[0], "", r[1], r[2], r[3], r[4], r[5], r[6]));
            }
            return new Rec("0", "OK", "", "$" + money(u.balance), rows);
        }
        Taxi t = p.get("id_taxi") == null ? null : taxis.get(p.get("id_taxi"));
        if (t == null) {
            return method.equals("pingTaxi") ? new Rec("1", "Taxi no registrado", new Arr(), "0", "", "0") : error("Taxi no registrado");
        }
        switch (method) {
            case "consultaStatusTaxi":
                return new Rec("0", "OK", t.connected, "$" + money(t.operator.balance));
            case "actualizaStatusTaxi":
                t.connected = "1".equals(p.get("conectado")) ? "1" : "0";
                return new Rec("0", "Estatus actualizado", t.connected, "$" + money(t.operator.balance));
            case "pingTaxi": {
                double lon = number(p.get("longitud"));
                double lat = number(p.get("latitud"));
                if (!Double.isNaN(lon) && !Double.isNaN(lat)) {
                    t.longitude = lon;
                    t.latitude = lat;
                }
                for (Service s : services.values()) {
                    if (s.taxi == t && (s.state.equals(TO_ORIGIN) || s.state.equals(TO_DESTINATION))) {
                        return new Rec("0", "OK", new Arr(), s.state.equals(TO_ORIGIN) ? "92" : "93", s.state, s.id);
                    }
                }
                if (t.offer == null || !canTake(t, t.offer)) {
                    t.offer = null;
                    for (Service s : services.values()) {
                        if (canTake(t, s)) {
                            t.offer = s;
                            break;
                        }
                    }
                }
                Arr offers = new Arr();
                Service s = t.offer;
                if (s != null) {
                    offers.add(new Rec(s.id, String.valueOf(s.distance), money(s.cost), String.valueOf(s.time),
                            address(s.latOrigin, s.lonOrigin), address(s.latDestination, s.lonDestination),
                            String.valueOf(s.latOrigin), String.valueOf(s.lonOrigin),
                            String.valueOf(s.latDestination), String.valueOf(s.lonDestination),
                            s.passenger.name, s.passenger.phone));
                }
                return new Rec("0", "OK", offers, "0", "", "0");
            }
            case "aceptaServicio": {
                Service s = p.get("id_servicio") == null ? null : services.get(p.get("id_servicio"));
                if (s == null || t.offer != s || !canTake(t, s)) {
                    if (s != null) {
                        s.refusedBy.add(t);
                    }
                    t.offer = null;
                    return error("El servicio ya no esta disponible");
                }
                s.state = TO_ORIGIN;
                s.taxi = t;
                t.offer = null;
                return new Rec("0", "Servicio aceptado, dirijase al origen");
            }
            case "rechazaServicio": {
                Service s = p.get("id_servicio") == null ? null : services.get(p.get("id_servicio"));
                if (s == null) {
                    return error("Servicio no encontrado");
                }
                s.refusedBy.add(t);
                if (t.offer == s) {
                    t.offer = null;
                }
                return new Rec("0", "Servicio rechazado");
            }
            case "registraLlegadaOrigen": {
                Service s = taxiService(t, p.get("id_servicio"));
                if (s == null || !s.state.equals(TO_ORIGIN)) {
                    return error("El servicio no esta en ruta a origen");
                }
                s.state = TO_DESTINATION;
                return new Rec("0", "Llegada a origen registrada", String.valueOf(s.lonDestination), String.valueOf(s.latDestination));
            }
            case "registraLlegadaDestino": {
                Service s = taxiService(t, p.get("id_servicio"));
                if (s == null || !s.state.equals(TO_DESTINATION)) {
                    return error("El servicio no esta en ruta a destino");
                }
                s.state = COMPLETED;
                s.finalDistance = String.format(Locale.US, "%.1f km", s.distance / 1000.0);
                s.finalTime = (s.time / 60) + " min";
                s.finalCost = "$" + money(s.cost);
                s.paymentDate = now();
                if (s.paymentType.equals(CASH)) {
                    s.cardEnding = "No aplica";
                    s.paymentResult = "Pago en efectivo registrado exitosamente";
                } else {
                    String label = "";
                    for (String card : s.passenger.cards.split("\\|")) {
                        if (card.startsWith(s.cardId + ",")) {
                            label = card.substring(card.indexOf(',') + 1);
                        }
                    }
                    s.cardEnding = label.length() > 4 ? label.substring(label.length() - 4) : label;
                    s.paymentResult = label.isEmpty() ? "Tarjeta no encontrada" : "Pago con tarjeta realizado exitosamente";
                }
                return new Rec("0", "Servicio terminado", s.finalCost, s.finalDistance, s.finalTime,
                        s.paymentResult.contains("exitosamente") ? "0" : "1", s.paymentResult);
            }
            case "cancelaServicio": {
                Service s = taxiService(t, p.get("id_servicio"));
                String cause = causes.get(p.get("id_causa_cancelacion"));
                if (s == null || !(s.state.equals(TO_ORIGIN) || s.state.equals(TO_DESTINATION))) {
                    return error("El servicio no esta activo");
                }
                if (cause == null) {
                    return error("Causa de cancelacion no valida");
                }
                s.state = "X";
                s.causeName = cause;
                s.finalDistance = "No aplica";
                s.finalTime = "No aplica";
                s.finalCost = "$0.00";
                s.cardEnding = "No aplica";
                s.paymentDate = now();
                s.paymentResult = "Servicio cancelado exitosamente";
                return new Rec("0", "Servicio cancelado: " + cause);
            }
            case "consultaServicio": {
                Service s = taxiService(t, p.get("id_servicio"));
                if (s == null) {
                    return error("Servicio no encontrado");
                }
                String code = s.state.equals(TO_ORIGIN) ? "92" : s.state.equals(TO_DESTINATION) ? "93" : "0";
                Rec r = new Rec();
                for (int i = 0; i < 28; i++) {
                    r.add("");
                }
                r.set(9, s.state.equals("X") ? s.causeName : s.state);
                r.set(13, s.passenger.name);
                r.set(14, s.passenger.phone);
                r.set(15, address(s.latOrigin, s.lonOrigin));
                r.set(16, address(s.latDestination, s.lonDestination));
                r.set(23, String.valueOf(s.latOrigin));
                r.set(24, String.valueOf(s.lonOrigin));
                r.set(25, String.valueOf(s.latDestination));
                r.set(26, String.valueOf(s.lonDestination));
                r.set(27, code);
                return new Rec("0", "OK", r);
            }
            case "consultaServicioFinalizado": {
                Service s = taxiService(t, p.get("id_servicio"));
                if (s == null || !(s.state.equals(COMPLETED) || s.state.equals("X"))) {
                    return error("Servicio no finalizado");
                }
                return new Rec("0", "OK", new Rec(s.id, "", "", "", "", "", "", "", "", "", photo, s.finalDistance,
                        s.finalTime, s.finalCost, s.cardEnding, s.paymentDate, s.paymentResult));
            }
            case "guardaValoracionServicio": {
                Service s = taxiService(t, p.get("id_servicio"));
                if (s == null) {
                    return error("Servicio no encontrado");
                }
                s.operatorRating = p.get("valoracion") + "|" + p.get("comentarios") + "|" + p.get("que_fue_mal");
                return new Rec("0", "Calificacion guardada");
            }
            default:
                return null;
        }
    }
}
