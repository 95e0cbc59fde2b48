/*
 * Stands in for the app's PHP backend scripts: one method per script, one case per action, each
 * reply {response, message, ...} computed from what State holds. Field names are the ones the
 * app's callers send and read. No WhatsApp message is really sent: a campaign's numbers stay
 * pending, and a new WhatsApp session counts as linked once its code is issued.
 */
package stubs.backend;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

import static stubs.backend.State.first;
import static stubs.backend.State.now;
import static stubs.backend.State.record;
import static stubs.backend.State.where;

public class Scripts {
    private final State s;
    private final String baseUrl;

    public Scripts(State state, String baseUrl) {
        this.s = state;
        this.baseUrl = baseUrl;
    }

    public static JSONObject ok(String message) {
        try {
            return new JSONObject().put("response", true).put("message", message);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static JSONObject fail(String message) {
        try {
            return new JSONObject().put("response", false).put("message", message);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject unknown(String action) {
        return fail("Unknown action: " + action);
    }

    /** The records as JSON objects, with all their fields or only the given ones. */
    private static JSONArray rows(List<Map<String, String>> records, String... keys) throws Exception {
        JSONArray rows = new JSONArray();
        for (Map<String, String> r : records) {
            JSONObject row = new JSONObject(keys.length == 0 ? r : Map.of());
            for (String k : keys) row.put(k, r.get(k));
            rows.put(row);
        }
        return rows;
    }

    private static int number(Map<String, String> r, String key) {
        return Integer.parseInt(r.get(key));
    }

    // users_data.php

    public JSONObject users(String action, Map<String, String> f) throws Exception {
        Map<String, String> user = first(s.users, "email", f.get("user_email"));
        switch (action) {
            case "login_user":
                // an unknown email gets an empty list: the app then opens the sign-up form
                if (user == null) return ok("No account for this email").put("data", new JSONArray());
                user.put("login_counter", String.valueOf(number(user, "login_counter") + 1));
                return ok("Logged in").put("data", new JSONArray().put(s.userJson(user)));
            case "get_session": {
                JSONObject reply = ok("Session");
                JSONObject settings = s.catalogue.getJSONObject("settings");
                for (Iterator<String> keys = settings.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    reply.put(key, settings.get(key));
                }
                reply.put("data", user == null ? new JSONArray() : new JSONArray().put(s.userJson(user)));
                JSONArray plans = s.catalogue.getJSONArray("plans"), planData = new JSONArray();
                for (int i = 0; i < plans.length(); i++) {
                    JSONObject plan = plans.getJSONObject(i);
                    planData.put(new JSONObject().put("id", plan.get("id")).put("name", plan.get("name"))
                            .put("price_monthly", plan.get("price_monthly")).put("price_doller", plan.get("price_doller")));
                }
                return reply.put("plan_data", planData);
            }
            case "update_user": {
                if (f.getOrDefault("user_email", "").isEmpty()) return fail("user_email is required");
                if (user == null) {
                    // the first save creates the account, on the trial plan
                    user = new LinkedHashMap<>();
                    for (String key : new String[] {"id", "fullname", "ids", "login_counter", "business_name",
                            "business_category", "email", "country_code", "mobile_number", "user_location",
                            "plan_name", "expiration_date", "status", "access_token", "team_id", "plan_id"})
                        user.put(key, "");
                    user.put("id", s.next("user"));
                    user.put("ids", s.token(12));
                    user.put("login_counter", "1");
                    user.put("email", f.get("user_email"));
                    user.put("status", "2");
                    user.put("access_token", s.token(32));
                    user.put("team_id", s.next("team"));
                    s.setPlan(user, s.plan(s.catalogue.getString("trial_plan_id")));
                    s.users.add(user);
                }
                String[][] fields = {{"fullname", "user_name"}, {"business_name", "user_business_name"},
                        {"business_category", "user_business_category"}, {"country_code", "user_country_code"},
                        {"mobile_number", "user_mobile"}, {"user_location", "user_location"}};
                for (String[] field : fields)
                    if (f.containsKey(field[1])) user.put(field[0], f.get(field[1]));
                return ok("Profile saved").put("data", new JSONArray().put(s.userJson(user)));
            }
            case "get_instances":
                return ok("Instances").put("data", rows(where(s.instances, "team_id", f.get("team_id"))));
            case "get_stats": {
                List<Map<String, String>> bots = where(s.chatbots, "team_id", f.get("team_id"));
                int total = 0, sent = 0, failed = 0;
                for (Map<String, String> c : where(s.campaigns, "team_id", f.get("team_id"))) {
                    total += number(c, "total");
                    sent += number(c, "sent");
                    failed += number(c, "failed");
                }
                return ok("Stats").put("data", new JSONArray().put(new JSONObject()
                        .put("wa_chatbot_count", bots.size())
                        .put("wa_autoresponder_count", where(bots, "run", "1").size())
                        .put("wa_bulk_total_count", total).put("wa_bulk_sent_count", sent)
                        .put("wa_bulk_failed_count", failed)));
            }
            case "update_plan": {
                if (user == null || !user.get("team_id").equals(f.get("team_id"))) return fail("Unknown account");
                JSONObject plan = s.plan(f.get("plan_number"));
                if (plan == null) return fail("Unknown plan");
                s.setPlan(user, plan);
                return ok("Plan updated").put("data", new JSONArray().put(s.userJson(user)));
            }
            default:
                return unknown(action);
        }
    }

    // sessions.php: the WhatsApp session host

    public JSONObject sessions(String action, Map<String, String> f) throws Exception {
        Map<String, String> instance;
        if (action.equals("get_instance_id")) {
            if (first(s.users, "access_token", f.get("access_token"), "team_id", f.get("team_id")) == null)
                return fail("Invalid access token");
            instance = new LinkedHashMap<>();
            instance.put("id", s.next("instance"));
            instance.put("pid", "");
            instance.put("name", "WhatsApp account " + instance.get("id"));
            instance.put("username", "");
            instance.put("token", s.token(16));
            instance.put("avatar", baseUrl + "logo.png");
            instance.put("team_id", f.get("team_id"));
            instance.put("created", now());
            s.instances.add(instance);
            return issueCode(instance);
        }
        // the app sends the instance's token as instance_id
        instance = first(s.instances, "token", f.get("instance_id"), "team_id", f.get("team_id"));
        if (instance == null) return fail("Unknown instance");
        switch (action) {
            case "reboot_instance":
                return issueCode(instance);
            case "delete_instance":
                s.instances.remove(instance);
                s.chatbots.removeAll(where(s.chatbots, "instance_id", instance.get("token")));
                s.campaigns.removeAll(where(s.campaigns, "account_id", instance.get("id")));
                return ok("Instance deleted");
            default:
                return unknown(action);
        }
    }

    private JSONObject issueCode(Map<String, String> instance) throws Exception {
        String code = s.token(8).toUpperCase(Locale.US);
        instance.put("code", code.substring(0, 4) + "-" + code.substring(4));
        instance.put("status", "1");
        instance.put("changed", now());
        return ok("Link the account with the code").put("instance_id", instance.get("token"))
                .put("code", instance.get("code"));
    }

    // manage_groups.php

    public JSONObject groups(String action, Map<String, String> f) throws Exception {
        switch (action) {
            case "get_groups":
                return ok("Groups").put("data", groupRows(f.get("team_id")));
            case "insert_group": {
                // always a new group: the callers send the spinner's current group_id (or "") along
                Map<String, String> group = new LinkedHashMap<>();
                group.put("id", s.next("group"));
                group.put("team_id", f.get("team_id"));
                group.put("name", f.getOrDefault("group_name", ""));
                group.put("created", now());
                s.groups.add(group);
                return ok("Group added").put("data", groupRows(f.get("team_id")));
            }
            default:
                return unknown(action);
        }
    }

    private JSONArray groupRows(String team) throws Exception {
        JSONArray rows = new JSONArray();
        for (Map<String, String> g : where(s.groups, "team_id", team))
            rows.put(new JSONObject().put("id", g.get("id")).put("name", g.get("name"))
                    .put("count", where(s.contacts, "group_id", g.get("id")).size()));
        return rows;
    }

    // manage_contacts.php

    public JSONObject contacts(String action, Map<String, String> f) throws Exception {
        String team = f.get("team_id"), group = f.get("group_id");
        if (first(s.groups, "id", group, "team_id", team) == null) return fail("Unknown group");
        switch (action) {
            case "get_contacts":
                break;
            case "insert_contacts": {
                // [{number, name}], name being the JSON text {"Name": ...} that the app reads back
                JSONArray list = new JSONArray(f.getOrDefault("contacts", "[]"));
                for (int i = 0; i < list.length(); i++) {
                    Map<String, String> contact = new LinkedHashMap<>();
                    contact.put("id", s.next("contact"));
                    contact.put("team_id", team);
                    contact.put("group_id", group);
                    contact.put("name", list.getJSONObject(i).optString("name"));
                    contact.put("phone", list.getJSONObject(i).optString("number"));
                    s.contacts.add(contact);
                }
                break;
            }
            case "deleted_contacts": {
                // "(id,id,...,0)"
                Set<String> ids = new HashSet<>(Arrays.asList(
                        f.getOrDefault("contact_ids", "").replaceAll("[()\\s]", "").split(",")));
                s.contacts.removeIf(c -> c.get("group_id").equals(group) && ids.contains(c.get("id")));
                break;
            }
            default:
                return unknown(action);
        }
        return ok("Contacts").put("data", rows(where(s.contacts, "group_id", group), "id", "name", "phone"));
    }

    // manage_templates.php

    public JSONObject templates(String action, Map<String, String> f) throws Exception {
        String team = f.get("team_id");
        switch (action) {
            case "get_group_templates":
                return ok("Templates").put("data", templateRows(team, false)).put("data_group", groupRows(team));
            case "get_templates":
                return ok("Templates").put("data", templateRows(team, true));
            case "insert_template": {
                new JSONObject(f.getOrDefault("data", "")); // must be a JSON object
                Map<String, String> template = new LinkedHashMap<>();
                template.put("id", s.next("template"));
                template.put("ids", s.token(12));
                template.putAll(record(f));
                template.put("name", f.getOrDefault("template_name", ""));
                template.remove("template_name");
                template.put("created", now());
                s.templates.add(template);
                return ok("Template saved");
            }
            case "update_template": {
                Map<String, String> template = first(s.templates, "id", f.get("template_id"), "team_id", team);
                if (template == null) return fail("Unknown template");
                new JSONObject(f.getOrDefault("data", ""));
                template.put("name", f.getOrDefault("template_name", ""));
                for (String key : new String[] {"media", "file_extension", "data"}) template.put(key, f.getOrDefault(key, ""));
                return ok("Template updated");
            }
            default:
                return unknown(action);
        }
    }

    private JSONArray templateRows(String team, boolean withData) throws Exception {
        JSONArray rows = new JSONArray();
        for (Map<String, String> t : where(s.templates, "team_id", team)) {
            // count: the campaigns and chatbots that send the template
            JSONObject row = new JSONObject().put("id", t.get("id")).put("name", t.get("name")).put("count",
                    where(s.campaigns, "template", t.get("id"), "cate", "2").size()
                            + where(s.chatbots, "template", t.get("id"), "cate", "2").size());
            if (withData) {
                // the app saves image.url as "MYURL" and the address in media; EditButtonTemplate
                // reads image.url and ids back from data
                JSONObject data = new JSONObject(t.get("data"));
                JSONObject image = data.optJSONObject("image");
                if (image != null && image.optString("url").equals("MYURL")) image.put("url", t.get("media"));
                row.put("data", data.put("ids", t.get("ids")).toString());
            }
            rows.put(row);
        }
        return rows;
    }

    // manage_campaigns.php

    public JSONObject campaigns(String action, Map<String, String> f) throws Exception {
        String team = f.get("team_id"), account = f.get("account_id");
        switch (action) {
            case "get_campaigns":
                break;
            case "insert_campaign": {
                Map<String, String> group = first(s.groups, "id", f.get("group_id"), "team_id", team);
                if (group == null) return fail("Unknown group");
                Map<String, String> campaign = new LinkedHashMap<>();
                campaign.put("id", s.next("campaign"));
                campaign.putAll(record(f));
                // post_time is local to time_zone
                SimpleDateFormat local = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                local.setTimeZone(TimeZone.getTimeZone(f.get("time_zone")));
                campaign.put("time_post", State.format("yyyy-MM-dd HH:mm:ss", TimeZone.getTimeZone("UTC"),
                        local.parse(f.get("post_time"))));
                campaign.put("total", String.valueOf(where(s.contacts, "group_id", group.get("id")).size()));
                campaign.put("sent", "0");
                campaign.put("failed", "0");
                // each number of the group, not sent: no message really goes out
                JSONArray result = new JSONArray();
                for (Map<String, String> c : where(s.contacts, "group_id", group.get("id")))
                    result.put(new JSONObject().put("phone_number", c.get("phone")).put("status", false));
                campaign.put("result", result.toString());
                campaign.put("created", now());
                s.campaigns.add(campaign);
                return ok("Campaign saved");
            }
            case "status_campaign":
            case "delete_campaign": {
                Map<String, String> campaign = first(s.campaigns, "id", f.get("campaign_id"), "team_id", team,
                        "account_id", account);
                if (campaign == null) return fail("Unknown campaign");
                if (action.equals("delete_campaign")) s.campaigns.remove(campaign);
                else campaign.put("status", f.getOrDefault("status", campaign.get("status")));
                break;
            }
            default:
                return unknown(action);
        }
        JSONArray rows = new JSONArray();
        for (Map<String, String> c : where(s.campaigns, "team_id", team, "account_id", account)) {
            Map<String, String> group = first(s.groups, "id", c.get("group_id"));
            int pending = number(c, "total") - number(c, "sent") - number(c, "failed");
            // "1" running, "2" completed (a running campaign with nothing left), other paused
            String status = "1".equals(c.get("status")) && pending == 0 ? "2" : c.get("status");
            rows.put(new JSONObject(c).put("group_name", group == null ? "" : group.get("name"))
                    .put("pending", String.valueOf(pending)).put("status", status));
        }
        return ok("Campaigns").put("data", rows);
    }

    // manage_chatbot.php

    public JSONObject chatbot(String action, Map<String, String> f) throws Exception {
        String team = f.get("team_id"), instance = f.get("instance_id");
        switch (action) {
            case "get_chatbot":
                break;
            case "insert_chatbot": {
                Map<String, String> chatbot = new LinkedHashMap<>();
                chatbot.put("id", s.next("chatbot"));
                chatbot.putAll(record(f));
                chatbot.put("created", now());
                s.chatbots.add(chatbot);
                return ok("Chatbot saved");
            }
            case "update_chatbot": {
                // EditChatbot: insert_chatbot's fields plus chatbot_id
                Map<String, String> chatbot = first(s.chatbots, "id", f.get("chatbot_id"), "team_id", team);
                if (chatbot == null) return fail("Unknown chatbot");
                chatbot.putAll(record(f));
                chatbot.remove("chatbot_id");
                return ok("Chatbot updated");
            }
            case "delete_chatbot": {
                Map<String, String> chatbot = first(s.chatbots, "id", f.get("chatbot_id"), "team_id", team,
                        "instance_id", instance);
                if (chatbot == null) return fail("Unknown chatbot");
                s.chatbots.remove(chatbot);
                break;
            }
            default:
                return unknown(action);
        }
        return ok("Chatbots").put("data", rows(where(s.chatbots, "team_id", team, "instance_id", instance)));
    }

    // order_id_new.php: the order a payment is made against

    public JSONObject order(String action, Map<String, String> f) throws Exception {
        if (!action.equals("generate_order")) return unknown(action);
        Map<String, String> order = record(f);
        order.put("order_id", "order_" + s.token(14));
        order.put("created", now());
        s.orders.add(order);
        // api_id is the billing key, a setting that is unset by default
        String key = System.getProperty("promo.billing.key", System.getenv("PROMO_BILLING_KEY"));
        return ok("Order created").put("order_id", order.get("order_id")).put("api_id", key == null ? "" : key);
    }

    // more_apps.php

    public JSONObject moreApps(String action, Map<String, String> f) throws Exception {
        if (!action.equals("get_apps")) return unknown(action);
        String apps = s.catalogue.getJSONArray("more_apps").toString().replace("{base}", baseUrl);
        return ok("Apps").put("data", new JSONArray(apps));
    }
}
