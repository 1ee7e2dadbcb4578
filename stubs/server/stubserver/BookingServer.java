/*
 * STAND-IN. A small working replacement for the taxi company's booking web service (the
 * "Service.svc" endpoints the app calls) and for the Google Places web API (nearby search,
 * autocomplete, details). Neither can be had here, so this server answers in their place on
 * http://127.0.0.1:8341/ with the JSON shapes the app's callers send and read. It keeps users,
 * verification codes, cards, orders, device registrations and the SMS it would send in memory,
 * loaded at start from the seed file stubs/server/seed.json (path relative to the project root).
 * The dispatcher and driver side is a plain Java stand-in: assignVehicle, setOrderStatus,
 * setVehiclePosition, pushBundleFor (the push the service would send) and lastSmsTo.
 *
 * Tests start it in-process with BookingServer.start() (a second call returns the running one);
 * main() starts it and blocks.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;

public class BookingServer {

    public static final String HOST = "127.0.0.1";
    public static final int PORT = 8341;
    public static final String SEED = "stubs/server/seed.json";
    /** The order statuses the app's tracking screen tells apart, and "Pending" before a driver takes it. */
    public static final List<String> STATUSES = Arrays.asList("Pending", "Moving", "Informed Guest", "Commenced", "Completed");

    private static BookingServer instance;

    private final Gson gson = new Gson();
    private final Path seedPath;
    private HttpServer http;
    private Seed data;
    private final List<Order> orders = new ArrayList<>();
    private final List<Map<String, String>> devices = new ArrayList<>();
    private final List<String[]> sms = new ArrayList<>();
    private final Random random = new Random();
    private long nextOrderUno;
    private int latestVersion;
    private String latestVersionUrl = "";
    private boolean latestIsStoreLink = true;
    private byte[] driverPhoto;

    // ---- state, as read from the seed file ----
    static class Company { int CompanyUno; String CompanyName; int PublicCustomerUno; }
    static class Vehicle { int VehicleUno, VehicleGroupUno; String RegistrationNo, DriverName, DriverMobileNo, DriverImage; double Latitude, Longitude; boolean Free; }
    static class Zone {
        int ZoneUno; String ZoneName; double MinLat, MaxLat, MinLon, MaxLon, CenterLat, CenterLon, RadiusMetres;
        boolean contains(double lat, double lon) {
            if (RadiusMetres > 0) return metres(CenterLat, CenterLon, lat, lon) <= RadiusMetres;
            return lat >= MinLat && lat <= MaxLat && lon >= MinLon && lon <= MaxLon;
        }
    }
    static class Place { String place_id, name, vicinity, formatted_address; double lat, lng; List<String> types; }
    static class Settings { int OrderTypeUno, PaymentTypeUno, VehicleGroupUno; }
    static class PUser {
        int PublicUserUno, CustomerUno, CompanyUno, VerificationCode; boolean IsUserVerified;
        String UserName, UserPassword, MobileNo, Email, UserFullName; Settings settings;
    }
    static class Card { int PublicCreditCardUno, UserUno; String CreditCardNo, CreditCardExpiryDate, NameOnCard; }
    static class Seed {
        Company company; JsonArray orderTypes, paymentTypes, vehicleGroups;
        List<Vehicle> vehicles; List<Zone> zones; List<Place> places; List<PUser> users; List<Card> cards;
        List<JsonObject> favouriteLocations;
    }
    static class Order {
        long OrderUno, OrderId; int CompanyUno, CustomerUno, PublicUserUno, OrderTypeUno, VehicleGroupUno, PaymentTypeUno,
                PublicCreditCardUno, PickupZoneUno, DropOffZoneUno, LanguageUno, VehicleUno;
        String PickupLandmark, DropOffLandmark, PickupTime, Status = "Pending";
        double PickupLat, PickupLon, DropOffLat, DropOffLon; boolean IsNowBooking;
    }

    BookingServer(Path seedPath) {
        this.seedPath = seedPath;
        reset();
    }

    /** Starts the server once per JVM on 127.0.0.1:8341; a later call returns the running instance. */
    public static synchronized BookingServer start() {
        if (instance != null) return instance;
        BookingServer s = new BookingServer(Paths.get(SEED));
        try {
            s.http = HttpServer.create(new InetSocketAddress(HOST, PORT), 0);
        } catch (IOException e) {
            throw new UncheckedIOException("cannot listen on " + HOST + ":" + PORT, e);
        }
        s.http.createContext("/", s::handle);
        s.http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "booking-server");
            t.setDaemon(true);
            return t;
        }));
        // Started from a daemon thread so its dispatcher thread is a daemon too and never keeps a JVM alive.
        Thread starter = new Thread(s.http::start);
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        instance = s;
        return s;
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("Stand-in booking service on http://" + HOST + ":" + PORT + "/ (Ctrl-C stops it)");
        Thread.currentThread().join();
    }

    /** Forgets every change and reloads the seed file. */
    public synchronized void reset() {
        try {
            data = gson.fromJson(new String(Files.readAllBytes(seedPath), StandardCharsets.UTF_8), Seed.class);
        } catch (IOException e) {
            throw new UncheckedIOException("cannot read seed " + seedPath.toAbsolutePath(), e);
        }
        orders.clear();
        devices.clear();
        sms.clear();
        nextOrderUno = 1;
        latestVersion = 0;
        latestVersionUrl = "";
        latestIsStoreLink = true;
    }

    // ---- dispatcher / driver side and test accessors ----

    /** The version GetLatestAppVersion reports (0 = no newer version), its URL, and whether the URL is a store link. */
    public synchronized void setLatestAppVersion(int version, String url, boolean isStoreLink) {
        latestVersion = version;
        latestVersionUrl = url == null ? "" : url;
        latestIsStoreLink = isStoreLink;
    }

    /** Gives the order the nearest free vehicle of its group (if it has none yet) and marks it Moving. Returns the vehicle uno, 0 when none is free. */
    public synchronized int assignVehicle(long orderUno) {
        Order o = order(orderUno);
        if (o.VehicleUno != 0) return o.VehicleUno;
        Vehicle v = nearestFree(o.VehicleGroupUno, o.PickupLat, o.PickupLon);
        if (v == null) return 0;
        v.Free = false;
        o.VehicleUno = v.VehicleUno;
        o.Status = "Moving";
        return v.VehicleUno;
    }

    /** Sets the status: one of Pending, Moving, Informed Guest, Commenced, Completed. Completed frees the vehicle. */
    public synchronized void setOrderStatus(long orderUno, String status) {
        if (!STATUSES.contains(status)) throw new IllegalArgumentException("unknown status " + status + ", use one of " + STATUSES);
        Order o = order(orderUno);
        o.Status = status;
        if (status.equals("Completed") && o.VehicleUno != 0) vehicle(o.VehicleUno).Free = true;
    }

    /** Moves the vehicle that serves the order. */
    public synchronized void setVehiclePosition(long orderUno, double lat, double lon) {
        Vehicle v = vehicleOf(order(orderUno));
        v.Latitude = lat;
        v.Longitude = lon;
    }

    /** The push the service sends when a driver takes the order (the GCM bundle's "value", "title" and "data"). */
    public synchronized Map<String, String> pushBundleFor(long orderUno) {
        Order o = order(orderUno);
        Vehicle v = vehicleOf(o);
        Map<String, String> m = new LinkedHashMap<>();
        m.put("value", "1");
        m.put("title", data.company.CompanyName);
        m.put("data", o.OrderUno + "|" + o.OrderId + "|" + v.DriverName + "|" + v.DriverMobileNo + "|" + v.DriverImage + "|"
                + v.RegistrationNo + "|" + v.VehicleUno + "|" + v.Latitude + "|" + v.Longitude);
        return m;
    }

    /** Text of the last SMS it would have sent to that mobile number (digits compared), or null. */
    public synchronized String lastSmsTo(String mobile) {
        for (int i = sms.size() - 1; i >= 0; i--)
            if (digits(sms.get(i)[0]).equals(digits(mobile))) return sms.get(i)[1];
        return null;
    }

    /** Stored orders, oldest first, as JSON copies (order fields + OrderUno, OrderId, VehicleUno, Status). */
    public synchronized List<JsonObject> orders() {
        List<JsonObject> l = new ArrayList<>();
        for (Order o : orders) l.add(gson.toJsonTree(o).getAsJsonObject());
        return l;
    }

    /** The user's stored cards as JSON copies (CreditCard fields). */
    public synchronized List<JsonObject> cardsOf(int publicUserUno) {
        List<JsonObject> l = new ArrayList<>();
        for (Card c : data.cards) if (c.UserUno == publicUserUno) l.add(gson.toJsonTree(c).getAsJsonObject());
        return l;
    }

    /** Device registrations (devUDID, devREGID, devOS, gAccount). */
    public synchronized List<Map<String, String>> devices() {
        List<Map<String, String>> l = new ArrayList<>();
        for (Map<String, String> d : devices) l.add(new LinkedHashMap<>(d));
        return l;
    }

    /** The stored user with that user name as a JSON copy, or null. */
    public synchronized JsonObject user(String userName) {
        PUser u = userByName(userName);
        return u == null ? null : gson.toJsonTree(u).getAsJsonObject();
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        int code = 200;
        String type = "application/json; charset=utf-8";
        byte[] out;
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = form(ex.getRequestURI().getRawQuery());
            byte[] raw = readAll(ex);
            String body = new String(raw, StandardCharsets.UTF_8).trim();
            String ctype = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            Object reply;
            if (path.startsWith("/Attachments/Driver/")) {
                if (!knownPhoto(path.substring("/Attachments/Driver/".length()))) throw new NotFound();
                type = "image/png";
                out = photo();
                reply = null;
            } else {
                out = null;
                synchronized (this) {
                    if (path.startsWith("/Service.svc/")) {
                        String[] parts = path.substring("/Service.svc/".length()).split("/");
                        if (ctype.contains("x-www-form-urlencoded")) q.putAll(form(body));
                        JsonObject b = body.startsWith("{") ? JsonParser.parseString(body).getAsJsonObject() : new JsonObject();
                        reply = service(parts[0], parts.length > 1 ? parts[1] : "", q, b);
                    } else if (path.startsWith("/maps/api/place/")) {
                        reply = places(path.substring("/maps/api/place/".length()), q);
                    } else throw new NotFound();
                }
            }
            if (out == null) out = gson.toJson((JsonElement) reply).getBytes(StandardCharsets.UTF_8);
        } catch (NotFound e) {
            code = 404;
            out = "{\"error\":\"not found\"}".getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            // A malformed Places request, such as a nearby search without a location, ends here
            // with HTTP 400 and an error text. The Places web service instead answers such a
            // request with HTTP 200 and status INVALID_REQUEST in its JSON.
            code = 400;
            JsonObject err = new JsonObject();
            err.addProperty("error", String.valueOf(e));
            out = gson.toJson(err).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    static class NotFound extends RuntimeException { private static final long serialVersionUID = 1L; }

    private JsonElement service(String name, String arg, Map<String, String> q, JsonObject b) {
        switch (name) {
            case "PublicUserLogin": return wrap(name, login(str(b, "userName"), str(b, "password")));
            case "GetBookingData": return bookingData(Integer.parseInt(arg));
            case "PublicUserAlreadyExist": {
                PUser u = userByName(str(b, "userName"));
                boolean exists = u != null && u.PublicUserUno != (int) num(b, "PublicUserUno");
                return wrap(name, result(exists, exists ? "User name already exists" : "User name is free", 0));
            }
            case "InsPublicUser": return wrap(name, insUser(obj(b, "pUser")));
            case "PublicUserVerfication": {
                PUser u = userByUno((int) num(b, "publicUserUno"));
                boolean ok = u != null && str(b, "verificationCode").equals("" + u.VerificationCode);
                if (ok) u.IsUserVerified = true;
                return wrap(name, result(ok, ok ? "User verified" : u != null ? "Wrong verification code" : "Unknown user", 0));
            }
            case "SendVerificationCode": {
                String mobile = str(b, "mobileNo"), vcode = str(b, "verificationCode");
                PUser u = userByMobile(mobile);
                if (vcode.isEmpty() && u != null) vcode = "" + u.VerificationCode;
                if (mobile.isEmpty() || vcode.isEmpty()) return wrap(name, result(false, "Mobile number and code are needed", 0));
                sendSms(mobile, vcode);
                return wrap(name, result(true, "Verification code sent", 0));
            }
            case "InsPublicCreditCard": return wrap(name, insCard(obj(b, "creditCard")));
            case "FindZone": {
                JsonObject g = new JsonObject();
                Zone z = zoneAt(Double.parseDouble(q.get("lat")), Double.parseDouble(q.get("lon")));
                g.addProperty("value", z == null ? 0 : z.ZoneUno);
                g.addProperty("data1", z == null ? "" : z.ZoneName);
                g.addProperty("data2", "");
                return g;
            }
            case "GetPublicFreeVehicles": {
                final double lat = num(b, "latitude"), lon = num(b, "longitude"), dist = num(b, "distance");
                int group = (int) num(b, "vehicleGroupUno");
                List<Vehicle> l = new ArrayList<>();
                for (Vehicle v : data.vehicles)
                    if (v.Free && (group == 0 || v.VehicleGroupUno == group) && (dist <= 0 || metres(lat, lon, v.Latitude, v.Longitude) <= dist)) l.add(v);
                l.sort(Comparator.comparingDouble(v -> metres(lat, lon, v.Latitude, v.Longitude)));
                JsonArray a = new JsonArray();
                for (Vehicle v : l) {
                    JsonObject j = new JsonObject();
                    j.addProperty("VehicleUno", v.VehicleUno);
                    j.addProperty("Latitude", v.Latitude);
                    j.addProperty("Longitude", v.Longitude);
                    a.add(j);
                }
                return wrap(name, a);
            }
            case "PublicOrderVehicleLiveLocation": {
                Order o = findOrder((long) num(b, "orderUno"));
                JsonObject j = new JsonObject();
                j.addProperty("DataAvailable", o != null && o.VehicleUno != 0);
                j.addProperty("ShowInBookingMonitor", o != null && !o.Status.equals("Completed"));
                j.addProperty("DeviceOrderStatusUno", o == null ? 0 : STATUSES.indexOf(o.Status) + 1);
                j.addProperty("DeviceOrderStatusName", o == null ? "" : o.Status);
                Vehicle v = o == null || o.VehicleUno == 0 ? null : vehicle(o.VehicleUno);
                j.addProperty("Latitude", v == null ? 0 : v.Latitude);
                j.addProperty("Longitude", v == null ? 0 : v.Longitude);
                return j;
            }
            case "GetResPublicUpComingOrder": return upcoming((int) num(b, "publicUserUno"));
            case "InsPublicOrder": return wrap(name, insOrder(obj(b, "pOrder")));
            case "RegisterDevice": {
                JsonObject j = new JsonObject();
                String reg = q.getOrDefault("devREGID", "");
                if (!reg.isEmpty()) {
                    devices.removeIf(d -> d.get("devREGID").equals(reg));
                    Map<String, String> d = new LinkedHashMap<>();
                    for (String k : new String[]{"devUDID", "devREGID", "devOS", "gAccount"}) d.put(k, q.getOrDefault(k, ""));
                    devices.add(d);
                }
                j.addProperty("status", reg.isEmpty() ? "Failed" : "Success");
                return j;
            }
            case "GetLatestAppVersion": {
                return wrap(name, result(latestIsStoreLink, latestVersionUrl, latestVersion));
            }
            default: throw new NotFound();
        }
    }

    private JsonObject login(String userName, String password) {
        PUser u = userByName(userName);
        JsonObject j = new JsonObject();
        if (u == null) {
            j.addProperty("LoginStatusCode", 3);
            return j;
        }
        if (!u.UserPassword.equals(password)) {
            j.addProperty("LoginStatusCode", 2);
            return j;
        }
        JsonObject all = gson.toJsonTree(u).getAsJsonObject();
        for (String k : new String[]{"PublicUserUno", "UserName", "MobileNo", "UserFullName", "CustomerUno", "CompanyUno", "IsUserVerified"})
            j.add(k, all.get(k));
        j.addProperty("VerificationCode", u.IsUserVerified ? 0 : u.VerificationCode);
        j.addProperty("LoginStatusCode", 1);
        return j;
    }

    private JsonObject bookingData(int publicUserUno) {
        PUser u = userByUno(publicUserUno);
        if (u == null) throw new NotFound();
        JsonObject j = new JsonObject();
        j.add("orderTypes", data.orderTypes);
        j.add("pTypes", data.paymentTypes);
        j.add("vGTypes", data.vehicleGroups);
        JsonArray fav = new JsonArray();
        for (JsonObject f : data.favouriteLocations) if (f.get("PublicUserUno").getAsInt() == publicUserUno) fav.add(f);
        j.add("favouriteLocations", fav);
        Settings s = u.settings;
        if (s == null) {
            s = u.settings = new Settings();
            s.OrderTypeUno = data.orderTypes.get(0).getAsJsonObject().get("OrderTypeUno").getAsInt();
            s.PaymentTypeUno = data.paymentTypes.get(0).getAsJsonObject().get("PaymentTypeUno").getAsInt();
            s.VehicleGroupUno = data.vehicleGroups.get(0).getAsJsonObject().get("VehicleGroupUno").getAsInt();
        }
        JsonObject sj = gson.toJsonTree(s).getAsJsonObject();
        sj.addProperty("PublicUserUno", publicUserUno);
        JsonArray sa = new JsonArray();
        sa.add(sj);
        j.add("userSettings", sa);
        JsonArray cards = new JsonArray();
        for (JsonObject c : cardsOf(publicUserUno)) cards.add(c);
        j.add("cards", cards);
        return j;
    }

    private JsonObject insUser(JsonObject p) {
        String name = str(p, "UserName").trim(), mobile = str(p, "MobileNo").trim(), pass = str(p, "UserPassword");
        JsonObject r = result(false, "", 0);
        if (userByName(name) != null) { r.addProperty("OperationStatus", 1); r.addProperty("StringResult", "User name exists"); return r; }
        if (userByMobile(mobile) != null) { r.addProperty("OperationStatus", 2); r.addProperty("StringResult", "Mobile number exists"); return r; }
        if (name.isEmpty() || mobile.isEmpty() || pass.isEmpty()) {
            r.addProperty("OperationStatus", 3);
            r.addProperty("StringResult", "Registration failed");
            return r;
        }
        PUser u = new PUser();
        u.PublicUserUno = 1;
        for (PUser o : data.users) u.PublicUserUno = Math.max(u.PublicUserUno, o.PublicUserUno + 1);
        u.UserName = name;
        u.Email = name;
        u.MobileNo = mobile;
        u.UserPassword = pass;
        u.UserFullName = str(p, "UserFullName");
        u.CompanyUno = p.has("CompanyUno") ? (int) num(p, "CompanyUno") : data.company.CompanyUno;
        u.CustomerUno = data.company.PublicCustomerUno;
        u.VerificationCode = 1000 + random.nextInt(9000);
        data.users.add(u);
        sendSms(mobile, "" + u.VerificationCode);
        return result(true, "" + u.VerificationCode, u.PublicUserUno);
    }

    private JsonObject insCard(JsonObject c) {
        int uno = (int) num(c, "PublicCreditCardUno"), user = (int) num(c, "PublicUserUno");
        String no = digits(str(c, "CreditCardNo"));
        if (userByUno(user) == null) return result(false, "Unknown user", 0);
        if (uno > 0 && no.isEmpty()) {
            boolean gone = data.cards.removeIf(k -> k.PublicCreditCardUno == uno && k.UserUno == user);
            return result(gone, gone ? "Card deleted" : "Card not found", uno);
        }
        if (!luhn(no)) return result(false, "Invalid card number", 0);
        for (Card k : data.cards)
            if (k.UserUno == user && k.CreditCardNo.equals(no)) return result(false, "This card is already saved", 0);
        Card k = new Card();
        k.PublicCreditCardUno = 1;
        for (Card o : data.cards) k.PublicCreditCardUno = Math.max(k.PublicCreditCardUno, o.PublicCreditCardUno + 1);
        k.UserUno = user;
        k.CreditCardNo = no;
        k.NameOnCard = str(c, "NameOnCard");
        String m = str(c, "ExpiryMonth"), y = str(c, "ExpiryYear");
        k.CreditCardExpiryDate = (m.length() == 1 ? "0" + m : m) + "/" + (y.length() == 4 ? y.substring(2) : y);
        data.cards.add(k);
        return result(true, "Card saved", k.PublicCreditCardUno);
    }

    private JsonObject insOrder(JsonObject p) {
        Order o = new Order();
        o.PublicUserUno = (int) num(p, "PublicUserUno");
        PUser u = userByUno(o.PublicUserUno);
        if (u == null) return result(false, "Unknown user", 0);
        o.CompanyUno = p.has("CompanyUno") ? (int) num(p, "CompanyUno") : u.CompanyUno;
        o.CustomerUno = p.has("CustomerUno") ? (int) num(p, "CustomerUno") : u.CustomerUno;
        o.OrderTypeUno = (int) num(p, "OrderTypeUno");
        o.VehicleGroupUno = (int) num(p, "VehicleGroupUno");
        o.PaymentTypeUno = (int) num(p, "PaymentTypeUno");
        o.PublicCreditCardUno = (int) num(p, "PublicCreditCardUno");
        o.PickupLandmark = str(p, "PickupLandmark");
        o.PickupLat = num(p, "PickupLat");
        o.PickupLon = num(p, "PickupLon");
        o.DropOffLandmark = str(p, "DropOffLandmark");
        o.DropOffLat = num(p, "DropOffLat");
        o.DropOffLon = num(p, "DropOffLon");
        o.LanguageUno = (int) num(p, "LanguageUno");
        Zone pz = zoneAt(o.PickupLat, o.PickupLon), dz = zoneAt(o.DropOffLat, o.DropOffLon);
        o.PickupZoneUno = num(p, "PickupZoneUno") > 0 ? (int) num(p, "PickupZoneUno") : pz == null ? 0 : pz.ZoneUno;
        o.DropOffZoneUno = num(p, "DropOffZoneUno") > 0 ? (int) num(p, "DropOffZoneUno") : dz == null ? 0 : dz.ZoneUno;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        Date now = new Date(), when = now;
        try {
            if (!str(p, "PickupTime").isEmpty()) when = sdf.parse(str(p, "PickupTime"));
        } catch (ParseException e) {
            return result(false, "Pickup time must look like yyyy-MM-dd HH:mm:ss", 0);
        }
        o.PickupTime = sdf.format(when);
        o.IsNowBooking = field(p, "IsNowBooking") != null ? bool(p, "IsNowBooking") : when.getTime() - now.getTime() < 3600_000L;

        JsonObject type = byUno(data.orderTypes, "OrderTypeUno", o.OrderTypeUno), pay = byUno(data.paymentTypes, "PaymentTypeUno", o.PaymentTypeUno);
        if (type == null) return result(false, "Please choose an order type", 0);
        if (byUno(data.vehicleGroups, "VehicleGroupUno", o.VehicleGroupUno) == null) return result(false, "Please choose a vehicle type", 0);
        if (pay == null) return result(false, "Please choose a payment type", 0);
        if (o.PickupLat == 0 || o.PickupLon == 0) return result(false, "Please choose a pickup location", 0);
        if (pay.has("IsCard") && pay.get("IsCard").getAsBoolean()) {
            boolean own = false;
            for (Card k : data.cards) own |= k.UserUno == o.PublicUserUno && k.PublicCreditCardUno == o.PublicCreditCardUno;
            if (!own) return result(false, "Please choose a credit card", 0);
        }
        if (type.get("IsZone").getAsBoolean()) {
            if (o.PickupZoneUno == 0) return result(false, "The pickup is outside our service zones", 0);
            if (o.DropOffZoneUno == 0) return result(false, "The drop-off is outside our service zones", 0);
            if (!type.get("SameZoneAllowed").getAsBoolean() && o.PickupZoneUno == o.DropOffZoneUno)
                return result(false, "Pickup and drop-off must be in different zones", 0);
        }
        if (!o.IsNowBooking && when.before(now)) return result(false, "The pickup time has passed", 0);
        Vehicle v = null;
        if (o.IsNowBooking) {
            v = nearestFree(o.VehicleGroupUno, o.PickupLat, o.PickupLon);
            if (v == null) return result(false, "No vehicle of this type is free now, please try again later", 0);
        }
        o.OrderUno = nextOrderUno++;
        o.OrderId = 500000 + o.OrderUno;
        orders.add(o);
        if (v != null) assignVehicle(o.OrderUno);
        JsonObject r = result(true, o.IsNowBooking ? "Booking received, a driver is on the way"
                : "Booking confirmed for " + o.PickupTime + ", order id " + o.OrderId, (int) o.OrderUno);
        r.addProperty("longResult", o.OrderId);
        r.addProperty("OrderUno", o.OrderUno);
        return r;
    }

    private JsonArray upcoming(int publicUserUno) {
        JsonArray a = new JsonArray();
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        List<Order> l = new ArrayList<>();
        for (Order o : orders)
            if (o.PublicUserUno == publicUserUno && !o.IsNowBooking && !o.Status.equals("Completed") && o.PickupTime.compareTo(now) >= 0) l.add(o);
        l.sort(Comparator.comparing(o -> o.PickupTime));
        for (Order o : l) {
            Vehicle v = o.VehicleUno == 0 ? null : vehicle(o.VehicleUno);
            JsonObject j = new JsonObject();
            j.addProperty("OrderUno", o.OrderUno);
            j.addProperty("OrderId", o.OrderId);
            j.addProperty("PickupLatitude", o.PickupLat);
            j.addProperty("PickupLongitude", o.PickupLon);
            j.addProperty("PickUpTime", o.PickupTime);
            j.addProperty("PickUpLandMark", o.PickupLandmark);
            j.addProperty("DropOffLandMark", o.DropOffLandmark);
            j.addProperty("RegistrationNo", v == null ? "" : v.RegistrationNo);
            j.addProperty("DriverName", v == null ? "" : v.DriverName);
            j.addProperty("DriverMobileNo", v == null ? "" : v.DriverMobileNo);
            a.add(j);
        }
        return a;
    }

    /**
     * Any key parameter is ignored and no request is refused here, whereas the Places web service
     * turns away a request without a valid API key with status REQUEST_DENIED.
     */
    private JsonObject places(String api, Map<String, String> q) {
        JsonObject r = new JsonObject();
        JsonArray a = new JsonArray();
        if (api.equals("nearbysearch/json")) {
            String[] ll = q.getOrDefault("location", "").split(",");
            final double lat = Double.parseDouble(ll[0]), lon = Double.parseDouble(ll[1]);
            // With no radius this searches within 1000 metres, whereas the Places nearby search
            // answers INVALID_REQUEST when radius is missing and rankby=distance is not given; any
            // type, keyword or rankby parameter is ignored here, since only location and radius
            // are read.
            double radius = q.containsKey("radius") ? Double.parseDouble(q.get("radius")) : 1000;
            List<Place> l = new ArrayList<>();
            for (Place p : data.places) if (metres(lat, lon, p.lat, p.lng) <= radius) l.add(p);
            // Every match comes back at once, nearest first. The Places service ranks nearby
            // results by prominence unless rankby=distance is asked for, and it hands them out
            // twenty at a time with a next_page_token.
            l.sort(Comparator.comparingDouble(p -> metres(lat, lon, p.lat, p.lng)));
            for (Place p : l) {
                JsonObject j = placeJson(p);
                j.addProperty("vicinity", p.vicinity);
                j.add("types", gson.toJsonTree(p.types));
                a.add(j);
            }
            r.add("results", a);
        } else if (api.equals("autocomplete/json")) {
            String in = q.getOrDefault("input", "").trim().toLowerCase(Locale.ROOT);
            for (Place p : data.places) {
                String d = p.name + ", " + p.vicinity;
                // A prediction is any place whose "name, vicinity" text contains the input
                // anywhere, ignoring case, and it carries only description and place_id. Places
                // autocomplete predictions also carry fields such as matched_substrings, terms and
                // structured_formatting.
                if (!in.isEmpty() && d.toLowerCase(Locale.ROOT).contains(in)) {
                    JsonObject j = new JsonObject();
                    j.addProperty("description", d);
                    j.addProperty("place_id", p.place_id);
                    a.add(j);
                }
            }
            r.add("predictions", a);
        } else if (api.equals("details/json")) {
            // Only the placeid parameter is read, so a request that names the place with place_id,
            // as a Places details request can, gets NOT_FOUND here. Any fields parameter is
            // ignored too.
            for (Place p : data.places)
                if (p.place_id.equals(q.get("placeid"))) {
                    // The result holds only geometry, name, place_id and formatted_address. Here
                    // formatted_address falls back to the vicinity, while a Places details result
                    // has many more fields.
                    JsonObject j = placeJson(p);
                    j.addProperty("formatted_address", p.formatted_address != null ? p.formatted_address : p.vicinity);
                    r.add("result", j);
                    a.add(j);
                }
            r.addProperty("status", a.size() == 0 ? "NOT_FOUND" : "OK");
            return r;
        } else throw new NotFound();
        // Only OK and ZERO_RESULTS are ever given for these two searches. The Places service can
        // also answer with other statuses, such as INVALID_REQUEST, OVER_QUERY_LIMIT or
        // REQUEST_DENIED.
        r.addProperty("status", a.size() == 0 ? "ZERO_RESULTS" : "OK");
        return r;
    }

    private JsonObject placeJson(Place p) {
        JsonObject loc = new JsonObject(), geo = new JsonObject(), j = new JsonObject();
        loc.addProperty("lat", p.lat);
        loc.addProperty("lng", p.lng);
        geo.add("location", loc);
        j.add("geometry", geo);
        j.addProperty("name", p.name);
        j.addProperty("place_id", p.place_id);
        return j;
    }

    // ---- lookups ----

    private Order findOrder(long uno) {
        for (Order o : orders) if (o.OrderUno == uno) return o;
        return null;
    }

    private Order order(long uno) {
        Order o = findOrder(uno);
        if (o == null) throw new IllegalArgumentException("no order " + uno);
        return o;
    }

    private Vehicle vehicle(int uno) {
        for (Vehicle v : data.vehicles) if (v.VehicleUno == uno) return v;
        throw new IllegalArgumentException("no vehicle " + uno);
    }

    private Vehicle vehicleOf(Order o) {
        if (o.VehicleUno == 0) throw new IllegalStateException("order " + o.OrderUno + " has no vehicle yet (assignVehicle)");
        return vehicle(o.VehicleUno);
    }

    private Vehicle nearestFree(int group, double lat, double lon) {
        Vehicle best = null;
        for (Vehicle v : data.vehicles)
            if (v.Free && v.VehicleGroupUno == group && (best == null || metres(lat, lon, v.Latitude, v.Longitude) < metres(lat, lon, best.Latitude, best.Longitude)))
                best = v;
        return best;
    }

    private Zone zoneAt(double lat, double lon) {
        for (Zone z : data.zones) if (z.contains(lat, lon)) return z;
        return null;
    }

    private PUser userByName(String name) {
        for (PUser u : data.users) if (u.UserName.equalsIgnoreCase(name.trim())) return u;
        return null;
    }

    private PUser userByUno(int uno) {
        for (PUser u : data.users) if (u.PublicUserUno == uno) return u;
        return null;
    }

    private PUser userByMobile(String mobile) {
        for (PUser u : data.users) if (!digits(mobile).isEmpty() && digits(u.MobileNo).equals(digits(mobile))) return u;
        return null;
    }

    private boolean knownPhoto(String file) {
        for (Vehicle v : data.vehicles) if (v.DriverImage.equals(file)) return true;
        return false;
    }

    private synchronized byte[] photo() throws IOException {
        if (driverPhoto == null) {
            BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(new Color(0x5B7DB1));
            g.fillRect(0, 0, 96, 96);
            g.dispose();
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            ImageIO.write(img, "png", b);
            driverPhoto = b.toByteArray();
        }
        return driverPhoto;
    }

    private void sendSms(String mobile, String code) {
        sms.add(new String[]{mobile, "Your " + data.company.CompanyName + " verification code is " + code});
    }

    // ---- small helpers ----

    private JsonObject wrap(String endpoint, JsonElement e) {
        JsonObject j = new JsonObject();
        j.add(endpoint + "Result", e);
        return j;
    }

    private static JsonObject result(boolean ok, String text, int intResult) {
        JsonObject r = new JsonObject();
        r.addProperty("BoolResult", ok);
        r.addProperty("StringResult", text);
        r.addProperty("IntResult", intResult);
        r.addProperty("longResult", intResult);
        r.addProperty("OperationStatus", 0);
        r.addProperty("OrderUno", 0);
        return r;
    }

    private static JsonObject byUno(JsonArray a, String key, int uno) {
        for (JsonElement e : a) if (e.getAsJsonObject().get(key).getAsInt() == uno) return e.getAsJsonObject();
        return null;
    }

    /** A body field, its name matched ignoring case; null when absent or JSON null. */
    private static JsonElement field(JsonObject o, String k) {
        for (Map.Entry<String, JsonElement> e : o.entrySet())
            if (e.getKey().equalsIgnoreCase(k) && !e.getValue().isJsonNull()) return e.getValue();
        return null;
    }

    /** The wrapped object (e.g. "pOrder"), or the body itself when it is not wrapped. */
    private static JsonObject obj(JsonObject b, String k) {
        JsonElement e = field(b, k);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : b;
    }

    private static String str(JsonObject o, String k) {
        JsonElement e = field(o, k);
        return e == null ? "" : e.getAsString();
    }

    private static double num(JsonObject o, String k) {
        try {
            JsonElement e = field(o, k);
            return e == null ? 0 : e.getAsDouble();
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    private static boolean bool(JsonObject o, String k) {
        String s = str(o, k);
        return s.equalsIgnoreCase("true") || s.equals("1");
    }

    private static String digits(String s) {
        return s == null ? "" : s.replaceAll("\\D", "");
    }

    private static boolean luhn(String no) {
        if (no.length() < 12) return false;
        int sum = 0;
        for (int i = 0; i < no.length(); i++) {
            int d = no.charAt(no.length() - 1 - i) - '0';
            if (i % 2 == 1) d = d * 2 > 9 ? d * 2 - 9 : d * 2;
            sum += d;
        }
        return sum % 10 == 0;
    }

    static double metres(double lat1, double lon1, double lat2, double lon2) {
        double r = 6371000, dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * r * Math.asin(Math.sqrt(a));
    }

    private static Map<String, String> form(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            try {
                m.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8"), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
            } catch (java.io.UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return m;
    }

    private static byte[] readAll(HttpExchange ex) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = ex.getRequestBody().read(buf)) > 0; ) b.write(buf, 0, n);
        return b.toByteArray();
    }
}
