/*
 * Stand-in for the app's web service (MainActivity.SERVER_ADDRESS), which can't be reached here.
 * A JDK HTTP server on 127.0.0.1 that answers the requests the app POSTs as the form field
 * inputValue, computing every reply from its data (stubs/backend/data.json plus any files handed
 * to start) and its state: users and sessions, favourites, balances, plans. It also serves the
 * files under stubs/backend/files at /files/, with {base} in text files replaced by its address.
 */
package stub.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

public class WebService {

    private static final long DAY = 24L * 60 * 60 * 1000;
    private static final File HOME = new File("stubs/backend");

    private final HttpServer server;
    private final String base;
    private final JSONObject data = new JSONObject();
    private final Map<String, JSONObject> users = new HashMap<>();
    /** token -> session {user, device} */
    private final Map<String, String[]> sessions = new HashMap<>();

    private WebService(String... dataFiles) throws IOException, JSONException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        load(new File(HOME, "data.json"));
        for (String file : dataFiles) {
            load(new File(file));
        }
        server.createContext("/webservice/index.php", this::answer);
        server.createContext("/files/", this::serveFile);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
    }

    /** Starts the service on a free port of 127.0.0.1; later data files add to or replace the first. */
    public static WebService start(String... dataFiles) throws IOException, JSONException {
        return new WebService(dataFiles);
    }

    public String url() {
        return base + "/webservice/index.php";
    }

    public void stop() {
        server.stop(0);
    }

    /** Arrays of a later file are appended, other values replace the earlier ones. */
    private void load(File file) throws IOException, JSONException {
        JSONObject more = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        for (Iterator<String> keys = more.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = more.get(key);
            if (value instanceof JSONArray && data.has(key)) {
                for (int i = 0; i < ((JSONArray) value).length(); i++) {
                    data.getJSONArray(key).put(((JSONArray) value).get(i));
                }
            } else {
                data.put(key, value);
            }
        }
        JSONArray list = data.getJSONArray("users");
        for (int i = 0; i < list.length(); i++) {
            JSONObject user = list.getJSONObject(i);
            if (user.has("planDays")) {
                user.put("planExpires", System.currentTimeMillis() + user.getLong("planDays") * DAY);
                user.remove("planDays");
            }
            users.put(user.getString("email"), user);
        }
    }

    private void answer(HttpExchange exchange) throws IOException {
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        JSONObject reply;
        try {
            String form = body.startsWith("inputValue=") ? body.substring("inputValue=".length()) : body;
            reply = handle(new JSONObject(URLDecoder.decode(form, "UTF-8")));
        } catch (Exception e) {
            reply = error("-2");
        }
        send(exchange, reply.toString().getBytes(StandardCharsets.UTF_8), "application/json");
    }

    private synchronized JSONObject handle(JSONObject request) throws JSONException {
        String method = request.optString("MethodName");
        switch (method) {
            case "GetAppVersion":
                return ok(withBase(data.getJSONObject("appVersion")));
            case "GetServerTime":
                return ok(System.currentTimeMillis() / 1000);
            case "Login":
                return login(request);
            case "RegisterUser":
                return register(request.optString("Identifier"));
            case "ForgetPassword":
                return forgetPassword(request.optString("Identifier"));
            case "About":
                return ok(withBase(data.getJSONObject("about")));
            case "GetSalePlans":
                return ok(withBase(data.getJSONArray("salePlans")));
            case "GetValueByMetadataID":
                return genres(request.optInt("MetadataID"));
            default:
                break;
        }
        String token = request.optString("TokenID");
        JSONObject user = sessions.containsKey(token) ? users.get(sessions.get(token)[0]) : null;
        if (user == null) {
            return error("-32");
        }
        switch (method) {
            case "Welcome":
                return ok("Welcome " + user.getString("name"));
            case "LogOut":
                sessions.remove(token);
                return ok("");
            case "GetUserPlan":
                return userPlan(user);
            case "GetAdvertisementInfo":
                return ok(data.getJSONObject("advertisement"));
            case "GetHome":
                return home(user, request.optInt("PageSize", 10));
            case "ContentRequest":
                return contentRequest(user, request);
            case "GetFavoriteByContentSubCategory":
                return page(items(user, request.optString("ContentSubCategoryID"), true), request);
            case "AddToFavorite":
                favourites(user).put(request.optString("ContentID"), true);
                return ok("");
            case "RemoveFavorite":
                favourites(user).remove(request.optString("ContentID"));
                return ok("");
            case "GetUserCredit":
                return ok(String.valueOf(user.optLong("balance")));
            case "BuySalePlan":
                return buyPlan(user, request.optString("SalePlanID"));
            case "Charge":
                return charge(user, request.optString("Code"));
            default:
                return error("-2");
        }
    }

    private JSONObject login(JSONObject request) throws JSONException {
        JSONObject user = users.get(request.optString("UserName"));
        if (user == null || !user.getString("password").equals(request.optString("Password"))) {
            return error("-1");
        }
        String device = request.optString("DeviceIdentifier");
        // A session held by another device is refused once; logging in again takes it over.
        for (Iterator<Map.Entry<String, String[]>> it = sessions.entrySet().iterator(); it.hasNext(); ) {
            String[] session = it.next().getValue();
            if (session[0].equals(user.getString("email"))) {
                if (!session[1].equals(device) && !user.optBoolean("warned")) {
                    user.put("warned", true);
                    return error("-57");
                }
                it.remove();
            }
        }
        user.put("warned", false);
        String token = UUID.randomUUID().toString();
        sessions.put(token, new String[]{user.getString("email"), device});
        JSONObject addInfo = new JSONObject();
        addInfo.put("AddInfoMessage", user.getString("name"));
        addInfo.put("AddInfoValue", user.has("planExpires") ? user.get("planExpires") : JSONObject.NULL);
        return ok(token).put("AddInfo", addInfo);
    }

    private JSONObject register(String email) throws JSONException {
        if (email.isEmpty()) {
            return error("-3");
        }
        if (users.containsKey(email)) {
            return error("-11");
        }
        JSONObject user = new JSONObject().put("email", email).put("name", email.split("@")[0]);
        users.put(email, user);
        return ok(newPassword(user));
    }

    private JSONObject forgetPassword(String email) throws JSONException {
        JSONObject user = users.get(email);
        return user == null ? error("-1") : ok(newPassword(user));
    }

    /** The new password goes to the log in place of a mail. */
    private String newPassword(JSONObject user) throws JSONException {
        String password = UUID.randomUUID().toString().substring(0, 8);
        user.put("password", password);
        System.out.println("[web service] password for " + user.getString("email") + ": " + password);
        return user.getString("email");
    }

    private JSONObject userPlan(JSONObject user) throws JSONException {
        if (!user.has("planExpires") || user.getLong("planExpires") <= System.currentTimeMillis()) {
            return error("-56");
        }
        JSONObject plan = salePlan(user.getString("planID"));
        JSONObject value = new JSONObject();
        value.put("SalePlanID", plan.getString("ID"));
        value.put("SalePlanTitle", plan.getString("Title"));
        value.put("ExpiresOn", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(user.getLong("planExpires"))));
        value.put("SalePlanDetails", plan.getJSONArray("Details"));
        return ok(value);
    }

    private JSONObject salePlan(String id) throws JSONException {
        JSONArray plans = data.getJSONArray("salePlans");
        for (int i = 0; i < plans.length(); i++) {
            if (plans.getJSONObject(i).getString("ID").equals(id)) {
                return plans.getJSONObject(i);
            }
        }
        return null;
    }

    private JSONObject buyPlan(JSONObject user, String planID) throws JSONException {
        JSONObject plan = salePlan(planID);
        if (plan == null) {
            return error("-16");
        }
        if (user.has("planExpires") && user.getLong("planExpires") > System.currentTimeMillis()) {
            return error("-41");
        }
        long price = plan.getLong("Price");
        if (user.optLong("balance") < price) {
            return error("-28");
        }
        user.put("balance", user.optLong("balance") - price);
        user.put("planID", planID);
        user.put("planExpires", System.currentTimeMillis() + plan.getLong("Duration") * DAY);
        return ok("");
    }

    private JSONObject charge(JSONObject user, String code) throws JSONException {
        JSONArray vouchers = data.getJSONArray("vouchers");
        for (int i = 0; i < vouchers.length(); i++) {
            JSONObject voucher = vouchers.getJSONObject(i);
            if (voucher.getString("code").equals(code) && !voucher.optBoolean("used")) {
                voucher.put("used", true);
                user.put("balance", user.optLong("balance") + voucher.getLong("amount"));
                return ok(String.valueOf(user.getLong("balance")));
            }
        }
        return error("-27");
    }

    private JSONObject genres(int metadataID) throws JSONException {
        LinkedHashSet<String> names = new LinkedHashSet<>();
        for (String kind : metadataID == 27 ? new String[]{"channels"} : new String[]{"movies", "series"}) {
            JSONArray list = data.getJSONArray(kind);
            for (int i = 0; i < list.length(); i++) {
                names.add(list.getJSONObject(i).getString("genre"));
            }
        }
        JSONArray value = new JSONArray();
        for (String name : names) {
            value.put(new JSONObject().put("Title", name));
        }
        return ok(value);
    }

    private JSONObject home(JSONObject user, int size) throws JSONException {
        JSONObject value = new JSONObject();
        value.put("Movies", first(items(user, "2", false), size));
        value.put("LiveTvs", first(items(user, "15", false), size));
        JSONArray photos = new JSONArray();
        JSONArray posters = data.getJSONArray("posters");
        for (int i = 0; i < posters.length(); i++) {
            photos.put(base + "/files/" + posters.getString(i));
        }
        return ok(value.put("Photo", photos));
    }

    private static JSONArray first(List<JSONObject> items, int size) {
        JSONArray array = new JSONArray();
        for (int i = 0; i < items.size() && i < size; i++) {
            array.put(items.get(i));
        }
        return array;
    }

    private JSONObject contentRequest(JSONObject user, JSONObject request) throws JSONException {
        String genre = request.optString("MetadataValue");
        String title = request.optString("Title").toLowerCase(Locale.ROOT);
        String subcategory = request.optString("ContentSubcategoryID");
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject item : items(user, subcategory, false)) {
            if ((genre.isEmpty() || genre.equals(metadata(item, subcategory.equals("15") ? "27" : "8")))
                    && item.getJSONObject("ContentInfo").getString("ContentTitle").toLowerCase(Locale.ROOT).contains(title)) {
                found.add(item);
            }
        }
        return page(found, request);
    }

    private static String metadata(JSONObject item, String id) throws JSONException {
        JSONArray list = item.getJSONArray("ContentMetaData");
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).getString("MetadataID").equals(id)) {
                return list.getJSONObject(i).getString("Value");
            }
        }
        return "";
    }

    /** PageNo counts from 0; PagesCount is the number of pages of PageSize items. */
    private static JSONObject page(List<JSONObject> items, JSONObject request) throws JSONException {
        int size = Math.max(1, request.optInt("PageSize", 20));
        int pageNo = request.optInt("PageNo", 0);
        JSONArray value = new JSONArray();
        for (int i = pageNo * size; i < items.size() && i < (pageNo + 1) * size; i++) {
            value.put(items.get(i));
        }
        return ok(value).put("PagesCount", (items.size() + size - 1) / size);
    }

    private JSONObject favourites(JSONObject user) throws JSONException {
        if (!user.has("favourites")) {
            user.put("favourites", new JSONObject());
        }
        return user.getJSONObject("favourites");
    }

    /** The catalogue of one subcategory, in the reply shape, as the given user sees it. */
    private List<JSONObject> items(JSONObject user, String subcategory, boolean favouritesOnly) throws JSONException {
        String kind;
        switch (subcategory) {
            case "2": kind = "movies"; break;
            case "17": kind = "series"; break;
            case "15": kind = "channels"; break;
            case "20": case "22": kind = "worldTV"; break;
            case "21": kind = "apps"; break;
            default: return new ArrayList<>();
        }
        JSONObject faves = favourites(user);
        List<JSONObject> items = new ArrayList<>();
        JSONArray list = data.getJSONArray(kind);
        for (int i = 0; i < list.length(); i++) {
            JSONObject entry = list.getJSONObject(i);
            String id = entry.getString("id");
            if (favouritesOnly && !faves.has(id)) {
                continue;
            }
            JSONObject info = new JSONObject().put("ContentID", id).put("ContentTitle", entry.getString("title"))
                    .put("IsBought", false).put("IsFavorite", faves.has(id)).put("Price", entry.optString("price", "0"));
            JSONArray files = new JSONArray();
            JSONArray meta = new JSONArray();
            switch (kind) {
                case "movies":
                case "series":
                    files.put(file("1", entry.optString("image", "tile.png"), null, null));
                    files.put(file("2", entry.optString("image", "tile.png"), null, null));
                    files.put(file("4", "poster1.png", null, null));
                    if (kind.equals("movies")) {
                        files.put(file("5", entry.optString("media", "movie.m3u8"), null, null));
                    } else {
                        // Episodes come after the images: a file with a season number is an episode.
                        JSONArray seasons = entry.getJSONArray("episodes");
                        for (int s = 0; s < seasons.length(); s++) {
                            for (int e = 1; e <= seasons.getInt(s); e++) {
                                files.put(file("1", "tile.png", s + 1, e));
                                files.put(file("5", "movie.m3u8", s + 1, e));
                            }
                        }
                    }
                    meta.put(meta("8", entry.getString("genre")));
                    for (String[] field : new String[][]{{"3", "story"}, {"4", "director"}, {"6", "cast"},
                            {"7", "story"}, {"10", "year"}, {"25", "country"}}) {
                        meta.put(meta(field[0], entry.optString(field[1])));
                    }
                    break;
                case "channels":
                    files.put(file("14", entry.optString("media", "live.m3u8"), null, null));
                    files.put(file("3", "tile.png", null, null));
                    meta.put(meta("27", entry.getString("genre")));
                    break;
                case "worldTV":
                    files.put(file("14", entry.getString("playlist"), null, null));
                    break;
                default:
                    if (entry.has("file")) {
                        files.put(file("15", entry.getString("file"), null, null));
                    }
                    files.put(file("3", "tile.png", null, null));
                    meta.put(meta("28", entry.optString("package")));
                    break;
            }
            items.add(new JSONObject().put("ContentInfo", info).put("ContentFileInfo", files).put("ContentMetaData", meta));
        }
        return items;
    }

    private JSONObject file(String type, String name, Integer season, Integer episode) throws JSONException {
        return new JSONObject().put("ContentTypeID", type).put("ID", type + name)
                .put("VodAddress", name.startsWith("http") ? name : base + "/files/" + name)
                .put("ContentFileTitle", name).put("UsageID", "1")
                .put("GroupPartTitle", season == null ? "" : String.valueOf(season))
                .put("PartNumber", episode == null ? "" : String.valueOf(episode));
    }

    private static JSONObject meta(String id, String value) throws JSONException {
        return new JSONObject().put("MetadataID", id).put("Value", value);
    }

    /** A copy of the value with {base} in its texts replaced by this server's address. */
    private Object withBase(Object value) throws JSONException {
        String text = value.toString().replace("{base}", base);
        return value instanceof JSONArray ? new JSONArray(text) : new JSONObject(text);
    }

    private static JSONObject ok(Object value) throws JSONException {
        return new JSONObject().put("Status", true).put("Value", value);
    }

    private static JSONObject error(String code) {
        try {
            return new JSONObject().put("Status", false).put("ErrorCode", code).put("Value", JSONObject.NULL);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        File file = new File(HOME, "files/" + new File(exchange.getRequestURI().getPath()).getName());
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        if (file.getName().matches(".*\\.m3u8?")) {
            bytes = new String(bytes, StandardCharsets.UTF_8).replace("{base}", base).getBytes(StandardCharsets.UTF_8);
        }
        send(exchange, bytes, "application/octet-stream");
    }

    private static void send(HttpExchange exchange, byte[] bytes, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
