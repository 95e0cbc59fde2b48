/*
 * Stands in for the app's PHP backend: the data its database would hold, in memory. Every record
 * is a map of text fields (the form fields that saved it plus the ids the server gave it), so a
 * reply can hand a record back as it was stored. The catalogue (plans, app settings, more apps)
 * comes from backend_catalogue.json.
 */
package stubs.backend;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class State {
    public final JSONObject catalogue;
    public final List<Map<String, String>> users = new ArrayList<>(), groups = new ArrayList<>(),
            contacts = new ArrayList<>(), templates = new ArrayList<>(), instances = new ArrayList<>(),
            campaigns = new ArrayList<>(), chatbots = new ArrayList<>(), orders = new ArrayList<>();
    private final Map<String, Integer> counters = new HashMap<>();
    private final Random random = new Random();

    public State() throws IOException, JSONException {
        try (InputStream in = State.class.getResourceAsStream("/backend_catalogue.json")) {
            if (in == null) throw new IOException("backend_catalogue.json is not on the class path");
            catalogue = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Next id of the given kind: "1", "2", ... */
    public String next(String kind) {
        return String.valueOf(counters.merge(kind, 1, Integer::sum));
    }

    /** Random lower-case hex text of the given length (tokens, codes). */
    public String token(int length) {
        StringBuilder b = new StringBuilder();
        while (b.length() < length) b.append(Integer.toHexString(random.nextInt(16)));
        return b.toString();
    }

    /** A new record holding the given form fields, less the ones every request carries. */
    public static Map<String, String> record(Map<String, String> form) {
        Map<String, String> r = new LinkedHashMap<>(form);
        r.keySet().removeAll(List.of("action", "api_key", "close"));
        return r;
    }

    /** The records whose fields hold the given key/value pairs. */
    public static List<Map<String, String>> where(List<Map<String, String>> list, String... keyValues) {
        List<Map<String, String>> found = new ArrayList<>();
        outer:
        for (Map<String, String> r : list) {
            for (int i = 0; i < keyValues.length; i += 2)
                if (!String.valueOf(keyValues[i + 1]).equals(r.get(keyValues[i]))) continue outer;
            found.add(r);
        }
        return found;
    }

    /** The first record that matches, or null. */
    public static Map<String, String> first(List<Map<String, String>> list, String... keyValues) {
        List<Map<String, String>> found = where(list, keyValues);
        return found.isEmpty() ? null : found.get(0);
    }

    public JSONObject plan(String id) throws JSONException {
        JSONArray plans = catalogue.getJSONArray("plans");
        for (int i = 0; i < plans.length(); i++)
            if (plans.getJSONObject(i).getString("id").equals(id)) return plans.getJSONObject(i);
        return null;
    }

    /** Puts the user on the plan, valid from today for the plan's days. */
    public void setPlan(Map<String, String> user, JSONObject plan) throws JSONException {
        user.put("plan_id", plan.getString("id"));
        user.put("plan_name", plan.getString("name"));
        user.put("expiration_date", format("yyyy-MM-dd", TimeZone.getDefault(),
                new Date(System.currentTimeMillis() + plan.getLong("days") * 86_400_000L)));
    }

    /** The user as the app reads it: the stored fields and the plan's permissions as JSON text. */
    public JSONObject userJson(Map<String, String> user) throws JSONException {
        JSONObject u = new JSONObject(user);
        JSONObject plan = plan(user.get("plan_id"));
        u.put("permissions", plan == null ? "{}" : plan.getJSONObject("permissions").toString());
        return u;
    }

    public static String now() {
        return format("yyyy-MM-dd HH:mm:ss", TimeZone.getTimeZone("UTC"), new Date());
    }

    public static String format(String pattern, TimeZone zone, Date date) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(zone);
        return f.format(date);
    }
}
