// Stands in for the estate's API server (the Contacts/... and Cases/... endpoints the app calls): an
// in-memory server over estate-data.json. Each OTP "SMS" is printed to System.out.
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

public class EstateServer {
    public static final String UNLINKED = "This device is no longer linked to your account. Please register again.";
    public static final String EXPIRED = "Your account has expired or this number is not registered with the estate. Please contact the estate office.";
    private static final String JSON = "application/json; charset=utf-8";
    private static final String[] CONTACT_KEYS = {"ContactGuid", "ContactName", "ContactNumber", "CustomerID", "PrincipalName",
            "CustomerAddress", "CustomerTypeID", "Location", "PrincipalTelNo", "Tags", "Remotes", "LinkedToCustomers"};
    private static final String[] SCHEDULE_FLAGS = {"Repeat", "AfterHours", "Monday", "Tuesday", "Wednesday", "Thursday",
            "Friday", "Saturday", "Sunday"};
    private static final String[] DATE_PATTERNS = {"yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd", "yyyy/MM/dd",
            "dd/MM/yyyy", "dd MMM yyyy", "EEE MMM dd HH:mm:ss zzz yyyy"};

    private final HttpServer server;
    private final Random random = new Random();
    private final Map<String, String> pendingOtps = new HashMap<>();
    private final Map<String, String> lastOtps = new HashMap<>();
    private JSONObject data;
    /** How many cases exist (the data file's and those added since); a new case's CaseID ends in the next number. */
    private int caseCount;

    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private EstateServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        reset();
        server.start();
    }

    public static EstateServer start(int port) {
        try {
            return new EstateServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/";
    }

    /** Back to the data file's state. */
    public synchronized void reset() {
        try (InputStream in = EstateServer.class.getResourceAsStream("/standin/server/estate-data.json")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            String text = new String(out.toByteArray(), StandardCharsets.UTF_8)
                    .replace("{server}", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
            data = new JSONObject(text);
            data.put("Pulses", new JSONArray());
            data.put("FeatureRequests", new JSONArray());
            pendingOtps.clear();
            lastOtps.clear();
            caseCount = 0;
            JSONArray residents = data.getJSONArray("residents");
            for (int i = 0; i < residents.length(); i++) {
                JSONObject r = residents.getJSONObject(i);
                JSONArray cases = r.getJSONArray("Cases");
                for (int j = 0; j < cases.length(); j++, caseCount++) {
                    JSONObject c = cases.getJSONObject(j);
                    Calendar day = Calendar.getInstance();
                    day.add(Calendar.DAY_OF_MONTH, c.getInt("DayOffset"));
                    String[] time = c.getString("Time").split(":");
                    day.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time[0]));
                    day.set(Calendar.MINUTE, Integer.parseInt(time[1]));
                    day.set(Calendar.SECOND, 0);
                    c.put("CreationDate", iso(day.getTime()));
                    c.remove("DayOffset");
                    c.remove("Time");
                }
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Cannot load estate-data.json", e);
        }
    }

    // Accessors for tests. The JSON objects returned are the live state.

    public synchronized String lastOtp(String number) {
        return lastOtps.get(normalize(number));
    }

    /** Sends a fresh OTP to the number (as the estate office does for a sign-out OTP) and returns it. */
    public synchronized String sendOtp(String number) {
        String otp = String.valueOf(10000 + random.nextInt(90000));
        pendingOtps.put(normalize(number), otp);
        lastOtps.put(normalize(number), otp);
        JSONObject r = resident(number);
        String estate = r == null ? "estate" : estate(r).optString("ClientName");
        System.out.println("[SMS to " + number + "] Your " + estate + " OTP is " + otp + ".");
        return otp;
    }

    /** Links the device to the resident as a verified OTP would. */
    public synchronized void enrol(String number, String deviceToken) {
        try {
            resident(number).put("Enrolled", true).put("DeviceToken", deviceToken == null ? "" : deviceToken);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized JSONObject resident(String number) {
        JSONArray residents = data.optJSONArray("residents");
        for (int i = 0; i < residents.length(); i++) {
            JSONObject r = residents.optJSONObject(i);
            if (normalize(r.optString("ContactNumber")).equals(normalize(number))) {
                return r;
            }
        }
        return null;
    }

    public synchronized JSONArray cases(String number) { return resident(number).optJSONArray("Cases"); }
    public synchronized JSONArray regulars(String number) { return resident(number).optJSONArray("Regulars"); }
    public synchronized JSONArray possibleFavorites(String number) { return resident(number).optJSONArray("PossibleFavorites"); }
    public synchronized String tags(String number) { return resident(number).optString("Tags"); }
    public synchronized String remotes(String number) { return resident(number).optString("Remotes"); }
    public synchronized JSONArray messages(String clientConfigKey) { return estateByKey(clientConfigKey).optJSONArray("Messages"); }
    public synchronized JSONObject settings(String clientConfigKey) { return estateByKey(clientConfigKey).optJSONObject("Settings"); }
    public synchronized JSONArray pulses() { return data.optJSONArray("Pulses"); }
    public synchronized JSONArray featureRequests() { return data.optJSONArray("FeatureRequests"); }

    // HTTP

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            synchronized (this) {
                reply = route(exchange);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = new Reply(500, "text/plain", ("Server error: " + e).getBytes(StandardCharsets.UTF_8));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Reply route(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath().replaceAll("/+", "/");
        if (path.startsWith("/info/")) {
            return file(path.substring(6));
        }
        String[] parts = path.startsWith("/api/") ? path.substring(5).split("/") : new String[0];
        String route = parts.length >= 2 ? (parts[0] + "/" + parts[1]).toLowerCase(Locale.ROOT) : "";
        String id = parts.length >= 3 ? parts[2] : "";
        Map<String, String> p = params(exchange);

        switch (route) {
            case "contacts/enroll":
            case "contacts/enrolldevice": return enroll(p);
            case "contacts/getcontactbydevicetoken": return contact(p);
            case "contacts/updatetags": return update(p, "Tags", "Your notification preferences have been saved.");
            case "contacts/updateremotes": return update(p, "Remotes", "Your remotes have been saved.");
            case "contacts/signout": return signOut(p);
            case "contacts/favoritevisitors": return list(p, "Regulars");
            case "contacts/possiblefavorites": return list(p, "PossibleFavorites");
            case "contacts/addfavorite": return moveVisitor(p, "PossibleFavorites", "Regulars");
            case "contacts/removefavorite": return moveVisitor(p, "Regulars", "PossibleFavorites");
            case "contacts/removeschedule": return removeSchedule(p);
            case "contacts/prebookfavorite": return preBookFavorite(p);
            case "contacts/messages": return messages(p);
            case "contacts/receivedmessages": return markMessages(p, p.getOrDefault("ids", "").split(","), false);
            case "contacts/readmessages": return markMessages(p, p.getOrDefault("ids", "").split(","), true);
            case "contacts/readmessage": return markMessages(p, new String[]{id}, true);
            case "contacts/deletemessage": return deleteMessage(p, id);
            case "contacts/message": return message(p, id);
            case "contacts/responseoptionselected": return responseOption(p, id);
            case "contacts/requestadvancedfeatures": return requestFeature(p);
            case "cases/listjson": return listCases(p);
            case "cases/createprebookjson": return createPreBook(p);
            case "cases/creategroupprebookjson": return createGroupPreBook(p);
            case "cases/createcollectionsdeliveriesjson": return createDelivery(p);
            case "cases/createjson": return createPanic(p);
            case "cases/pulsebarcode": return pulse(p);
            default: return new Reply(404, JSON, bytes(result(404, "Unknown endpoint: " + path)));
        }
    }

    /** Query and form parameters, names matched without regard to case. */
    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            body.write(buffer, 0, n);
        }
        // The app names its member and device in headers on every request.
        for (String header : new String[]{"MemberNumber", "DeviceToken"}) {
            String value = exchange.getRequestHeaders().getFirst(header);
            if (value != null && !value.isEmpty()) {
                params.put(header, value);
            }
        }
        String query = exchange.getRequestURI().getRawQuery();
        for (String form : new String[]{query, new String(body.toByteArray(), StandardCharsets.UTF_8)}) {
            if (form == null || form.isEmpty()) {
                continue;
            }
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private Reply file(String name) throws JSONException {
        String content = data.getJSONObject("Files").optString(name, null);
        if (content == null) {
            return new Reply(404, "text/plain", ("No such file: " + name).getBytes(StandardCharsets.UTF_8));
        }
        String type = name.endsWith(".html") ? "text/html; charset=utf-8" : name.endsWith(".pdf") ? "application/pdf"
                : name.endsWith(".jpg") ? "image/jpeg" : "text/plain";
        byte[] body = content.startsWith("base64:") ? Base64.getDecoder().decode(content.substring(7))
                : content.getBytes(StandardCharsets.UTF_8);
        return new Reply(200, type, body);
    }

    private static JSONObject result(int code, String message) throws JSONException {
        return new JSONObject().put("ReturnCode", code).put("Message", message);
    }

    private static byte[] bytes(Object json) {
        return json.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static Reply json(Object json) {
        return new Reply(200, JSON, bytes(json));
    }

    private static Reply code(int code, String message) throws JSONException {
        return json(result(code, message));
    }

    // Residents and estates

    /** Local form for South African numbers ("27821234567" and "0821234567" are one number), digits only otherwise. */
    static String normalize(String number) {
        String digits = number == null ? "" : number.replaceAll("\\D", "");
        return digits.startsWith("27") && digits.length() == 11 ? "0" + digits.substring(2) : digits;
    }

    /** 702 for a request from no member: a device no longer linked (signed out) or an expired or unknown account. */
    private Reply notMember(Map<String, String> p) throws JSONException {
        String number = p.getOrDefault("MemberNumber", p.getOrDefault("membershipNumber", p.getOrDefault("ContactNumber", "")));
        JSONObject r = resident(number);
        return code(702, r != null && !r.optBoolean("Expired") ? UNLINKED : EXPIRED);
    }

    /** The registered member a request names by number, else by device token. */
    private JSONObject member(Map<String, String> p) {
        String number = p.getOrDefault("MemberNumber", p.getOrDefault("membershipNumber", p.getOrDefault("ContactNumber", "")));
        JSONObject r = !number.isEmpty() ? resident(number) : byToken(p.getOrDefault("DeviceToken", ""));
        return r == null || !r.optBoolean("Enrolled") || r.optBoolean("Expired") ? null : r;
    }

    private JSONObject byToken(String token) {
        JSONArray residents = data.optJSONArray("residents");
        for (int i = 0; i < residents.length(); i++) {
            if (token.equals(residents.optJSONObject(i).optString("DeviceToken"))) {
                return residents.optJSONObject(i);
            }
        }
        return null;
    }

    private JSONObject estateByKey(String key) {
        JSONArray estates = data.optJSONArray("estates");
        for (int i = 0; i < estates.length(); i++) {
            if (estates.optJSONObject(i).optString("ClientConfigKey").equalsIgnoreCase(key)) {
                return estates.optJSONObject(i);
            }
        }
        return null;
    }

    private JSONObject estate(JSONObject resident) {
        return estateByKey(resident.optString("Estate"));
    }

    private JSONObject contactDetails(JSONObject r) throws JSONException {
        JSONObject details = new JSONObject(estate(r).getJSONObject("Settings").toString());
        for (String key : CONTACT_KEYS) {
            details.put(key, r.opt(key));
        }
        details.put("ClientConfigKey", estate(r).getString("ClientConfigKey"));
        details.put("ClientName", estate(r).getString("ClientName"));
        return details.put("ReturnCode", 200).put("Message", "");
    }

    // Contacts

    /** Without an OTP: sends one to a listed number. With one: checks it, binds the device and returns the contact details. */
    private Reply enroll(Map<String, String> p) throws JSONException {
        String number = p.getOrDefault("ContactNumber", "");
        JSONObject r = resident(number);
        if (r == null) {
            return code(702, "The number " + number + " is not on the resident register of any estate. Please ask your estate office to add it.");
        }
        if (r.optBoolean("Expired")) {
            return notMember(p);
        }
        String otp = p.getOrDefault("otp", "");
        if (otp.isEmpty()) {
            sendOtp(number);
            return code(200, "An OTP has been sent by SMS to " + number + ". Enter it to link this device.");
        }
        if (!otp.equals(pendingOtps.get(normalize(number)))) {
            return code(401, "The OTP is incorrect or has expired. Please request a new one.");
        }
        pendingOtps.remove(normalize(number));
        r.put("Enrolled", true).put("DeviceToken", p.getOrDefault("DeviceToken", ""));
        return json(contactDetails(r));
    }

    private Reply contact(Map<String, String> p) throws JSONException {
        JSONObject m = member(p);
        return m == null ? notMember(p) : json(contactDetails(m));
    }

    private Reply update(Map<String, String> p, String key, String message) throws JSONException {
        JSONObject m = member(p);
        if (m == null) {
            return notMember(p);
        }
        m.put(key, p.getOrDefault(key, ""));
        return code(200, message);
    }

    /** Unlinks the device. When the estate requires it, the OTP must be one sent to the member. */
    private Reply signOut(Map<String, String> p) throws JSONException {
        JSONObject m = member(p);
        if (m == null) {
            return notMember(p);
        }
        String number = normalize(m.getString("ContactNumber"));
        if (estate(m).getJSONObject("Settings").optBoolean("MobileAppRequireOTPonLogout")) {
            String otp = p.getOrDefault("OTP", "");
            if (otp.isEmpty() || !otp.equals(pendingOtps.get(number))) {
                return code(401, "The sign-out OTP is incorrect. Please ask the estate office for a new one.");
            }
            pendingOtps.remove(number);
        }
        m.put("Enrolled", false).put("DeviceToken", "");
        return code(200, "This device has been signed out.");
    }

    private Reply list(Map<String, String> p, String key) throws JSONException {
        JSONObject m = member(p);
        return m == null ? notMember(p) : json(m.getJSONArray(key));
    }

    private static JSONObject find(JSONArray array, String key, String value) {
        for (int i = 0; i < array.length(); i++) {
            if (array.optJSONObject(i).optString(key).equals(value)) {
                return array.optJSONObject(i);
            }
        }
        return null;
    }

    /** AddFavorite and RemoveFavorite: moves the visitor between the possible and the regular list. */
    private Reply moveVisitor(Map<String, String> p, String from, String to) throws JSONException {
        JSONObject m = member(p);
        if (m == null) {
            return notMember(p);
        }
        JSONArray source = m.getJSONArray(from);
        JSONObject visitor = find(source, "PersonIdentifier", p.getOrDefault("PersonIdentifier", ""));
        if (visitor == null) {
            return code(404, "That visitor is not on the list.");
        }
        for (int i = 0; i < source.length(); i++) {
            if (source.get(i) == visitor) {
                source.remove(i);
                break;
            }
        }
        if (to.equals("Regulars")) {
            visitor.put("Schedule", JSONObject.NULL);
        } else {
            visitor.remove("Schedule");
        }
        m.getJSONArray(to).put(visitor);
        return code(200, visitor.optString("VisitorName") + (to.equals("Regulars") ? " is now a regular visitor." : " is no longer a regular visitor."));
    }

    private Reply removeSchedule(Map<String, String> p) throws JSONException {
        JSONObject m = member(p);
        if (m == null) {
            return notMember(p);
        }
        JSONArray regulars = m.getJSONArray("Regulars");
        for (int i = 0; i < regulars.length(); i++) {
            JSONObject schedule = regulars.getJSONObject(i).optJSONObject("Schedule");
            if (schedule != null && schedule.optString("VisitorScheduleGuid").equals(p.get("VisitorScheduleGuid"))) {
                regulars.getJSONObject(i).put("Schedule", JSONObject.NULL);
                return code(200, "The schedule has been removed.");
            }
        }
        return code(404, "That schedule does not exist.");
    }

    /** Books the regular in for today (with the schedule's PIN, after applying the schedule fields sent). */
    private Reply preBookFavorite(Map<String, String> p) throws JSONException {
        JSONObject m = member(p);
        if (m == null) {
            return notMember(p);
        }
        JSONObject visitor = find(m.getJSONArray("Regulars"), "PersonIdentifier", p.getOrDefault("PersonIdentifier", ""));
        if (visitor == null) {
            return code(404, "That visitor is not one of your regulars.");
        }
        String pin = "";
        JSONObject schedule = visitor.optJSONObject("Schedule");
        if (schedule != null && schedule.optString("VisitorScheduleGuid").equals(p.get("VisitorScheduleGuid"))) {
            // The app names some fields after display strings ("After Hours", "Start Date"), so names are compared bare.
            Map<String, String> bare = new HashMap<>();
            for (Map.Entry<String, String> e : p.entrySet()) {
                bare.put(e.getKey().replaceAll("[^A-Za-z0-9]", "").toLowerCase(Locale.ROOT), e.getValue());
            }
            for (String flag : SCHEDULE_FLAGS) {
                if (bare.containsKey(flag.toLowerCase(Locale.ROOT))) {
                    schedule.put(flag, Boolean.parseBoolean(bare.get(flag.toLowerCase(Locale.ROOT))));
                }
            }
            for (String key : new String[]{"StartDate", "EndDate"}) {
                Date date = parseDate(bare.get(key.toLowerCase(Locale.ROOT)));
                if (date != null) {
                    schedule.put(key, iso(date));
                }
            }
            pin = schedule.optString("PIN");
        }
        if (pin.isEmpty()) {
            pin = newPin(estate(m));
        }
        String name = visitor.optString("VisitorName");
        addCase(m, "pre-book-Visitors", pin, name, visitor.optString("ContactNumber"), new Date());
        return json(result(200, pinMessage(m, name, "visitor", new Date(), pin)).put("PIN", pin));
    }

    // Messages

    /** The member's own read/received/deleted/response state of an estate message. */
    private JSONObject state(JSONObject message, JSONObject m) throws JSONException {
        if (!message.has("State")) {
            message.put("State", new JSONObject());
        }
        JSONObject all = message.getJSONObject("State");
        String key = normalize(m.getString("ContactNumber"));
        if (!all.has(key)) {
            all.put(key, new JSONObject().put("Read", message.optBoolean("Read")).put("Received", message.optBoolean("Received"))
                    .put("Deleted", false).put("ResponseOptionSelected", message.optString("ResponseOptionSelected")));
        }
        return all.getJSONObject(key);
    }

    private JSONObject messageFor(JSONObject message, JSONObject m) throws JSONException {
        JSONObject state = state(message, m);
        JSONObject out = new JSONObject(message.toString());
        out.remove("State");
        return out.put("Read", state.getBoolean("Read")).put("Received", state.getBoolean("Received"))
                .put("ResponseOptionSelected", state.getString("ResponseOptionSelected"));
    }

    private static Set<String> lowerList(String csv) {
        Set<String> items = new LinkedHashSet<>();
        for (String item : (csv == null ? "" : csv).split(",")) {
            if (!item.trim().isEmpty()) {
                items.add(item.trim().toLowerCase(Locale.ROOT));
            }
        }
        return items;
    }

    /** The member's messages of the types sent (all types when none), newest first, paged by start/limit. */
    private Reply messages(Map<String, String> p) throws JSONException {
        JSONObject m = member(p);
        if (m == null) {
            return notMember(p);
        }
        Set<String> types = lowerList(p.get("MessageTypes"));
        boolean hideReceived = Boolean.parseBoolean(p.get("hideReceived"));
        List<JSONObject> found = new ArrayList<>();
        JSONArray all = estate(m).getJSONArray("Messages");
        for (int i = 0; i < all.length(); i++) {
            JSONObject message = all.getJSONObject(i);
            JSONObject state = state(message, m);
            if (!state.getBoolean("Deleted") && (types.isEmpty() || types.contains(message.optString("MessageType").toLowerCase(Locale.ROOT)))
                    && !(hideReceived && state.getBoolean("Received"))) {
                found.add(messageFor(message, m));
            }
        }
        found.sort((a, b) -> b.optString("CreationDate").compareTo(a.optString("CreationDate")));
        int start = Integer.parseInt(p.getOrDefault("start", "0"));
        int end = Math.min(found.size(), start + Integer.parseInt(p.getOrDefault("limit", "100")));
        JSONArray out = new JSONArray();
        for (int i = start; i < end; i++) {
            out.put(found.get(i));
        }
        return json(out);
    }

    private Reply markMessages(Map<String, String> p, String[] ids, boolean read) throws JSONException {
        JSONObject m = member(p);
        if (m == null) {
            return notMember(p);
        }
        for (String id : ids) {
            JSONObject message = find(estate(m).getJSONArray("Messages"), "ContactMessageGuid", id.trim());
            if (message != null) {
                state(message, m).put("Received", true).put("Read", read || state(message, m).getBoolean("Read"));
            }
        }
        return code(200, "OK");
    }

    private Reply deleteMessage(Map<String, String> p, String id) throws JSONException {
        JSONObject m = member(p);
        if (m == null) {
            return notMember(p);
        }
        JSONObject message = find(estate(m).getJSONArray("Messages"), "ContactMessageGuid", id);
        if (message == null) {
            return code(404, "Message not found.");
        }
        state(message, m).put("Deleted", true);
        return code(200, "Message deleted.");
    }

    private Reply message(Map<String, String> p, String id) throws JSONException {
        JSONObject m = member(p);
        if (m == null) {
            return notMember(p);
        }
        JSONObject message = find(estate(m).getJSONArray("Messages"), "ContactMessageGuid", id);
        return message == null ? code(404, "Message not found.") : json(messageFor(message, m));
    }

    /** Records the member's answer; the reply's Message is the outcome the app shows. */
    private Reply responseOption(Map<String, String> p, String id) throws JSONException {
        JSONObject m = member(p);
        if (m == null) {
            return notMember(p);
        }
        JSONObject message = find(estate(m).getJSONArray("Messages"), "ContactMessageGuid", id);
        String option = p.getOrDefault("ResponseOptionSelected", "");
        if (message == null || !Arrays.asList(message.optString("ResponseOptions").split("\\|")).contains(option)) {
            return code(500, "That is not one of this message's response options.");
        }
        JSONObject state = state(message, m);
        if (!state.getString("ResponseOptionSelected").isEmpty()) {
            return code(500, "You have already responded: " + state.getString("ResponseOptionSelected"));
        }
        state.put("ResponseOptionSelected", option).put("Read", true).put("Received", true);
        return code(200, "Grant Access".equalsIgnoreCase(option) ? "Access Granted" : "Deny Access".equalsIgnoreCase(option) ? "Access Denied" : option);
    }

    /** Records the request only: the panic feature is a purchase the estate office follows up, so IsSOS stays as it is. */
    private Reply requestFeature(Map<String, String> p) throws JSONException {
        JSONObject m = member(p);
        if (m == null) {
            return notMember(p);
        }
        data.getJSONArray("FeatureRequests").put(new JSONObject().put("ContactNumber", m.getString("ContactNumber"))
                .put("ContactName", m.optString("ContactName")).put("Feature", "SOS").put("Date", iso(new Date())));
        System.out.println("[Estate office] " + m.optString("ContactName") + " requested the panic feature.");
        return code(200, "Your request has been sent. The estate office will contact you about the panic feature.");
    }

    // Cases

    private static String iso(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(date);
    }

    private static Date parseDate(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        for (String pattern : DATE_PATTERNS) {
            try {
                SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
                format.setLenient(false);
                return format.parse(text);
            } catch (ParseException ignored) {
                // Next pattern.
            }
        }
        return null;
    }

    private String newPin(JSONObject estate) {
        while (true) {
            String pin = String.valueOf(10000 + random.nextInt(90000));
            if (!data.toString().contains(estate.optString("CasePrefix") + "-" + pin + "-")) {
                return pin;
            }
        }
    }

    private JSONObject addCase(JSONObject m, String symptom, String pin, String name, String cellphone, Date date) throws JSONException {
        JSONObject c = new JSONObject().put("CaseID", estate(m).getString("CasePrefix") + "-" + pin + "-" + (++caseCount))
                .put("Symptom", symptom).put("CreationDate", iso(date)).put("StatusCode", "Open")
                .put("Comments", name).put("Cellphone", cellphone);
        m.getJSONArray("Cases").put(c);
        return c;
    }

    private String pinMessage(JSONObject m, String name, String type, Date date, String pin) {
        return String.format(Locale.US, "Hi %s, %s has booked you in as a %s at %s for %s. Your access PIN is %s. Enter it at the gate.",
                name.isEmpty() ? "there" : name, m.optString("ContactName"), type, estate(m).optString("ClientName"),
                new SimpleDateFormat("EEE d MMM yyyy HH:mm", Locale.US).format(date), pin);
    }

    /** The member's cases whose symptom is in the comma-separated filter (all when none is sent), newest first. */
    private Reply listCases(Map<String, String> p) throws JSONException {
        JSONObject m = member(p);
        if (m == null) {
            return notMember(p);
        }
        Set<String> symptoms = lowerList(p.get("symptom"));
        List<JSONObject> found = new ArrayList<>();
        JSONArray cases = m.getJSONArray("Cases");
        for (int i = 0; i < cases.length(); i++) {
            if (symptoms.isEmpty() || symptoms.contains(cases.getJSONObject(i).optString("Symptom").toLowerCase(Locale.ROOT))) {
                found.add(cases.getJSONObject(i));
            }
        }
        found.sort((a, b) -> b.optString("CreationDate").compareTo(a.optString("CreationDate")));
        return json(new JSONArray(found));
    }

    /** Null when the text is not "yyyy-MM-dd HH:mm"; now when it is empty. */
    private static Date caseDate(String text) {
        if (text == null || text.isEmpty()) {
            return new Date();
        }
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
            format.setLenient(false);
            return format.parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    private static Reply checkCaseDate(Date date) throws JSONException {
        Calendar limit = Calendar.getInstance();
        limit.add(Calendar.MONTH, 1);
        return date == null ? code(500, "The booking date is not valid.")
                : date.after(limit.getTime()) ? code(500, "Bookings can be made at most one month ahead.") : null;
    }

    private Reply createPreBook(Map<String, String> p) throws JSONException {
        JSONObject m = member(p);
        if (m == null) {
            return notMember(p);
        }
        Date date = caseDate(p.get("CaseDate"));
        Reply invalid = checkCaseDate(date);
        if (invalid != null) {
            return invalid;
        }
        String type = p.getOrDefault("VisitorType", "visitor").toLowerCase(Locale.ROOT);
        String symptom = type.equals("pedestrian") ? "pre-book-Pedestrians" : type.equals("contractor") ? "pre-book-Contractors" : "pre-book-Visitors";
        String name = p.getOrDefault("VisitorName", "");
        String pin = newPin(estate(m));
        JSONObject c = addCase(m, symptom, pin, name, p.getOrDefault("VisitorNumber", ""), date);
        String message = pinMessage(m, name, symptom.equals("pre-book-Visitors") ? "visitor" : type, date, pin);
        return json(result(200, message).put("CaseID", c.getString("CaseID")).put("PIN", pin));
    }

    /** One case per visitor, all with one PIN. */
    private Reply createGroupPreBook(Map<String, String> p) throws JSONException {
        JSONObject m = member(p);
        if (m == null) {
            return notMember(p);
        }
        Date date = caseDate(p.get("CaseDate"));
        Reply invalid = checkCaseDate(date);
        if (invalid != null) {
            return invalid;
        }
        JSONArray visitors;
        try {
            visitors = new JSONArray(p.getOrDefault("Visitors", ""));
        } catch (JSONException e) {
            return code(500, "The visitor list is not valid.");
        }
        JSONObject settings = estate(m).getJSONObject("Settings");
        int min = Math.max(1, settings.optInt("MobileAppGroupBookingsMin")), max = settings.optInt("MobileAppGroupBookingsMax");
        if (visitors.length() < min || visitors.length() > max) {
            return code(500, String.format(Locale.US, "A group booking needs between %d and %d visitors.", min, max));
        }
        String pin = newPin(estate(m));
        for (int i = 0; i < visitors.length(); i++) {
            JSONObject visitor = visitors.getJSONObject(i);
            addCase(m, "pre-book-Visitors", pin, visitor.optString("Name"), visitor.optString("Number", visitor.optString("ContactNumber")), date);
        }
        String message = String.format(Locale.US, "%s has booked a group of %d guests into %s for %s. Your group access PIN is %s. Enter it at the gate.",
                m.optString("ContactName"), visitors.length(), estate(m).optString("ClientName"),
                new SimpleDateFormat("EEE d MMM yyyy HH:mm", Locale.US).format(date), pin);
        return json(result(200, message).put("PIN", pin));
    }

    private Reply createDelivery(Map<String, String> p) throws JSONException {
        JSONObject m = member(p);
        if (m == null) {
            return notMember(p);
        }
        String description = p.getOrDefault("Description", ""), company = p.getOrDefault("Company", ""), title = p.getOrDefault("Title", "");
        Date start = parseDate(p.get("StartDate")), end = parseDate(p.get("EndDate"));
        if (start != null && end != null && end.before(start)) {
            return code(500, "The end date is before the start date.");
        }
        String pin = newPin(estate(m));
        addCase(m, "pre-book-CollectionsDeliveries", pin, description + " - " + company + (title.isEmpty() ? "" : " (" + title + ")"),
                "", start == null ? new Date() : start);
        return code(200, String.format(Locale.US, "%s from %s%s is booked at %s from %s to %s. Give the driver PIN %s for the gate.",
                description, company, title.isEmpty() ? "" : " (ref " + title + ")", estate(m).optString("ClientName"),
                p.getOrDefault("StartDate", ""), p.getOrDefault("EndDate", ""), pin));
    }

    private static double coordinate(String text) {
        try {
            return Double.parseDouble(text);
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** Panic case with its location. The reply is the case reference as a JSON string ("HH-mm-ss"), which the app shows as a time. */
    private Reply createPanic(Map<String, String> p) throws JSONException {
        JSONObject m = member(p);
        if (m == null) {
            return new Reply(403, JSON, bytes(result(702, EXPIRED)));
        }
        Date now = new Date();
        String reference = new SimpleDateFormat("HH-mm-ss", Locale.US).format(now);
        String symptom = p.getOrDefault("symptom", "panic");
        double latitude = coordinate(p.getOrDefault("Latitude", "0")), longitude = coordinate(p.getOrDefault("Longitude", "0"));
        m.getJSONArray("Cases").put(new JSONObject().put("CaseID", reference).put("Symptom", symptom).put("CreationDate", iso(now))
                .put("StatusCode", "Open").put("Comments", m.optString("ContactName")).put("Cellphone", m.getString("ContactNumber"))
                .put("Latitude", latitude).put("Longitude", longitude));
        System.out.println("[Control room] " + symptom + " from " + m.optString("ContactName") + " at " + latitude + ", " + longitude + ", case " + reference);
        return new Reply(200, JSON, bytes(JSONObject.quote(reference)));
    }

    /** Opens the gate of one of the member's remotes ("name|image|code,..."). */
    private Reply pulse(Map<String, String> p) throws JSONException {
        JSONObject m = member(p);
        if (m == null) {
            return notMember(p);
        }
        String barcode = p.getOrDefault("Barcode", "");
        for (String remote : m.optString("Remotes").split(",")) {
            String[] parts = remote.split("\\|");
            if (!barcode.isEmpty() && parts[parts.length - 1].equals(barcode)) {
                data.getJSONArray("Pulses").put(new JSONObject().put("ContactNumber", m.getString("ContactNumber"))
                        .put("Barcode", barcode).put("Date", iso(new Date())));
                System.out.println("[Gate] " + parts[0] + " pulsed for " + m.optString("ContactName"));
                return code(200, "The gate has been opened.");
            }
        }
        return code(404, "This remote is not linked to your account.");
    }
}
