/*
 * Loads the users from usercentre.properties at construction and answers sign-in, token and user
 * queries from memory. A login adds an entry to the operation log whether it succeeds or fails,
 * and on success issues a random token mapped to the login name; every other path resolves the
 * ua_token parameter to a user through that map.
 */
package cn.com.tallera.stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the user centre (sign-in service): the users of usercentre.properties, tokens issued at login
 * and kept in memory, the token check, the root check, the user list, a person by id and the operation log (the
 * sign-ins). Answers are {status, title, description, data}.
 */
public class UserCentreStub extends StubServer {

    private final Map<String, JSONObject> usersByLoginName = new LinkedHashMap<>();
    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    /**
     * The operation log: each sign-in, newest last.
     */
    private final List<JSONObject> operations = Collections.synchronizedList(new ArrayList<>());

    public UserCentreStub(int port) throws IOException {
        super(port);
        Properties settings = new Properties();
        try (InputStream in = UserCentreStub.class.getResourceAsStream("/usercentre.properties")) {
            settings.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        // user.<cid>=<loginName>,<password>,<name>,<root|user>
        for (String key : settings.stringPropertyNames()) {
            String[] user = settings.getProperty(key).split(",");
            JSONObject person = new JSONObject();
            person.put("cid", Integer.parseInt(key.substring("user.".length())));
            person.put("cloginName", user[0]);
            person.put("cname", user[2]);
            person.put("root", "root".equals(user[3]));
            usersByLoginName.put(user[0], person);
            passwords.put(user[0], user[1]);
        }
    }

    @Override
    protected void handle(HttpExchange exchange, String path, Map<String, String> query) throws IOException {
        if ("/login".equals(path)) {
            JSONObject login = JSON.parseObject(body(exchange));
            String loginName = login.getString("username");
            boolean signedIn = loginName != null && login.getString("password").equals(passwords.get(loginName));
            JSONObject operation = new JSONObject(true);
            operation.put("id", operations.size() + 1);
            operation.put("loginName", loginName);
            operation.put("operation", signedIn ? "登录" : "登录失败");
            operation.put("ip", exchange.getRemoteAddress().getAddress().getHostAddress());
            operation.put("time", LocalDateTime.now().withNano(0).toString().replace('T', ' '));
            operations.add(operation);
            if (!signedIn) {
                replyJson(exchange, answer(401, "用户名或密码错误", null));
                return;
            }
            String token = UUID.randomUUID().toString().replace("-", "");
            // Tokens are only ever added, so each stays valid until the process stops; nothing
            // here expires them.
            tokens.put(token, loginName);
            JSONObject person = usersByLoginName.get(loginName);
            JSONObject userinfo = new JSONObject();
            userinfo.put("id", person.get("cid"));
            userinfo.put("cloginName", loginName);
            userinfo.put("cname", person.get("cname"));
            JSONObject data = new JSONObject();
            data.put("ua_token", token);
            data.put("userinfo", userinfo);
            replyJson(exchange, answer(200, "success", data));
            return;
        }
        JSONObject user = userOf(query.get("ua_token"));
        if ("/user/isRootUser".equals(path)) {
            replyJson(exchange, user != null && user.getBooleanValue("root"));
        } else if (user == null) {
            replyJson(exchange, answer(401, "token 无效或已过期", null));
        } else if ("/authorize".equals(path)) {
            replyJson(exchange, answer(200, "success", user));
        } else if ("/personnel/getAllInfoByPersonnelId".equals(path)) {
            replyJson(exchange, answer(200, "success", personnel(user)));
        } else if ("/personnel/getPersonnelById".equals(path)) {
            JSONObject person = usersByLoginName.values().stream()
                    .filter(p -> p.getString("cid").equals(query.get("cid"))).findFirst().orElse(null);
            replyJson(exchange, person == null ? answer(404, "用户不存在", null) : answer(200, "success", personnel(person)));
        } else if ("/user/list".equals(path)) {
            String search = query.getOrDefault("search", "");
            List<JSONObject> records = new ArrayList<>();
            for (JSONObject person : usersByLoginName.values()) {
                if (person.getString("cloginName").contains(search) || person.getString("cname").contains(search)) {
                    records.add(person);
                }
            }
            JSONObject data = new JSONObject();
            data.put("total", records.size());
            data.put("records", records);
            replyJson(exchange, answer(200, "success", data));
        } else if ("/log/list".equals(path)) {
            // a page (current from 1, size) of the operation log, newest first
            int current = Integer.parseInt(query.getOrDefault("current", "1"));
            int size = Integer.parseInt(query.getOrDefault("size", "10"));
            List<JSONObject> newestFirst = new ArrayList<>(operations);
            Collections.reverse(newestFirst);
            JSONObject data = new JSONObject(true);
            // Both bounds are clamped to the list size, so a page past the end gives an empty
            // list; current 2, size 10 with 15 entries gives entries 10 to 14.
            data.put("records", newestFirst.subList(Math.min((current - 1) * size, newestFirst.size()),
                    Math.min(current * size, newestFirst.size())));
            data.put("total", newestFirst.size());
            data.put("current", current);
            data.put("size", size);
            replyJson(exchange, answer(200, "success", data));
        } else {
            reply(exchange, 404, "no such path: " + path);
        }
    }

    private JSONObject userOf(String token) {
        String loginName = token == null ? null : tokens.get(token);
        return loginName == null ? null : usersByLoginName.get(loginName);
    }

    private static JSONObject personnel(JSONObject person) {
        JSONObject data = new JSONObject();
        data.put("personnelEntity", person);
        return data;
    }

    private static JSONObject answer(int status, String title, Object data) {
        JSONObject answer = new JSONObject(true);
        answer.put("status", status);
        answer.put("title", title);
        answer.put("description", title);
        answer.put("data", data);
        return answer;
    }

}
