/*
 * STAND-IN, NOT THE REAL SERVER. It stands in for the SDK's account and billing server
 * (SdkConstant.Base_URL: login, register, sendSMS, bind, update, h5pay, api/auth/idCard,
 * api/analytics/userLog/report), its H5 payment page and agreement page, and for the statistics
 * collectors (DM reports at "api/reports", GS channel reports at "gs/report"), none of which can
 * be had here. It listens on 127.0.0.1 only, keeps its accounts in memory, checks each sign the
 * way the SDK makes it and answers from the request. It sends no SMS (it prints the code) and
 * bills nothing: its payment page always reports "failed" (PayResult 2).
 */
package yingstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.UUID;

public class YingServerStub {
    private static final List<String> ENDPOINTS = List.of("register", "login", "sendSMS", "bind", "update",
            "h5pay", "api/auth/idCard", "api/analytics/userLog/report");
    /** The server's real-name switches, sent back with every login and registration. */
    public int enableIdCardAuth;
    public int forceIdCardAuth;
    /** How long a phone waits between two SMS codes; a code asked for sooner gets 116. */
    public long smsIntervalMillis = 60000;
    /** One line per request received, the same text as printed. */
    public final List<String> log = Collections.synchronizedList(new ArrayList<String>());

    private final String appId, appSecret, dmAppKey, gsSecret;
    private final Map<String, Account> accounts = new HashMap<>();      // by userID
    private final Map<String, String> codes = new HashMap<>();          // action + ":" + phone -> code
    private final Map<String, String> lastCodes = new HashMap<>();      // phone -> last code
    private final Map<String, Long> codeTimes = new HashMap<>();        // phone -> time of last code
    private final Map<String, Map<String, String>> orders = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;
    private int nextId = 100001;
    private int ret;

    private static class Account {
        int id, type;
        String userID, yingID, pwd, token, deviceID, phone = "";
    }

    public YingServerStub(String appId, String appSecret, String dmAppKey, String gsSecret) {
        this.appId = appId;
        this.appSecret = appSecret;
        this.dmAppKey = dmAppKey;
        this.gsSecret = gsSecret;
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public synchronized String lastCode(String phone) {
        return lastCodes.get(phone);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath().substring(1);
        Map<String, String> p = parse(ex.getRequestURI().getRawQuery());
        p.putAll(parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        String sign = p.remove("sign");
        Boolean signOk = null;  // stays null for pages, which carry no sign
        String body;
        String type = "application/json; charset=utf-8";
        String sms = null;
        int slash = path.lastIndexOf('/');
        String endpoint = slash < 0 ? path : path.substring(0, slash);
        if (path.equals("user_protocol.html")) {
            ret = 0;
            type = "text/html; charset=utf-8";
            body = "<html><head><meta charset=\"utf-8\"><title>用户协议</title></head><body>"
                    + "<h1>用户协议</h1><p>这是测试用的替身页面，不是正式的用户协议。</p></body></html>";
        } else if (endpoint.equals("pay")) {
            String orderNo = path.substring(slash + 1);
            type = "text/html; charset=utf-8";
            if (orders.containsKey(orderNo)) {
                ret = 0;
                body = "<html><head><meta charset=\"utf-8\"><title>支付</title></head><body>"
                        + "<p>订单 " + orderNo + " 金额 " + orders.get(orderNo).get("money")
                        + "：替身服务器无法收款，支付失败。</p>"
                        + "<script>yingpay.payResult(2);</script></body></html>";
            } else {
                ret = 404;
                body = "<html><body><p>no such order</p></body></html>";
            }
        } else if (path.equals("api/reports")) {
            signOk = Objects.equals(sign, md5(p.get("app_id") + dmAppKey));
            body = signOk ? reply(0, "ok") : reply(118, "签名错误");
        } else if (path.equals("gs/report")) {
            signOk = Objects.equals(sign, md5(join(p, false) + "&secret=" + gsSecret));
            body = signOk ? reply(0, "ok") : reply(118, "签名错误");
        } else if (!ENDPOINTS.contains(endpoint)) {
            body = reply(404, "no such endpoint");
        } else {
            signOk = appId.equals(path.substring(slash + 1))
                    && Objects.equals(sign, md5(join(p, true) + "&key=" + appSecret));
            if (!signOk) {
                body = reply(118, "签名错误");
            } else if (endpoint.equals("register")) {
                body = register(p);
            } else if (endpoint.equals("login")) {
                body = login(p);
            } else if (endpoint.equals("sendSMS")) {
                body = sendSMS(p);
                if (ret == 0) {
                    sms = "SMS " + p.get("phoneNumber") + ": " + lastCodes.get(p.get("phoneNumber"));
                }
            } else if (endpoint.equals("bind")) {
                body = bind(p);
            } else if (endpoint.equals("update")) {
                body = update(p);
            } else if (endpoint.equals("h5pay")) {
                String orderNo = System.currentTimeMillis() + "" + (nextId++);
                orders.put(orderNo, p);
                body = reply(0, "下单成功", "url", baseUrl() + "pay/" + orderNo);
            } else if (endpoint.equals("api/auth/idCard")) {
                // The request names no account (only realName, idCardNo, ts), so no account's
                // idCardAuth can be changed; it is only answered.
                body = reply(0, "认证成功", "realName", p.get("realName"), "idCardNo", p.get("idCardNo"),
                        "idCardAuth", 1);
            } else {
                body = reply(0, "ok");  // api/analytics/userLog/report: role data, kept in the log
            }
        }
        StringBuilder line = new StringBuilder("stub: " + method + " /" + path);
        for (Map.Entry<String, String> e : p.entrySet()) {
            if (!e.getKey().equals("pwd")) {
                line.append(' ').append(e.getKey()).append('=').append(e.getValue());
            }
        }
        if (signOk != null) {
            line.append(signOk ? " sign=ok" : " sign=BAD");
        }
        line.append(" -> ret=").append(ret);
        System.out.println(line);
        log.add(line.toString());
        if (sms != null) {
            System.out.println(sms);
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(ret == 404 ? 404 : 200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String register(Map<String, String> p) {
        String type = String.valueOf(p.get("type"));
        Account a = new Account();
        if (type.equals("2")) {
            if (p.get("userID") == null || accounts.containsKey(p.get("userID"))) {
                return reply(113, "账号已存在");
            }
            a.userID = p.get("userID");
            a.pwd = p.get("pwd");
        } else if (type.equals("1")) {
            if (byPhone(p.get("phoneNumber")) != null) {
                return reply(113, "账号已存在");
            }
            if (!takeCode("register", p)) {
                return reply(115, "验证码错误");
            }
            a.phone = p.get("phoneNumber");
            a.pwd = p.get("pwd");
        } else if (type.equals("3")) {
            a.deviceID = p.get("deviceID");
        } else {
            return reply(1, "参数错误");
        }
        a.type = Integer.parseInt(type);
        a.id = nextId++;
        a.yingID = "Y" + a.id;
        if (a.userID == null) {
            a.userID = (a.type == 3 ? "guest" : "ying") + a.id;
        }
        accounts.put(a.userID, a);
        return success(a, "注册成功");
    }

    private String login(Map<String, String> p) {
        String type = String.valueOf(p.get("type"));
        Account a;
        if (type.equals("1")) {
            a = byPhone(p.get("phoneNumber"));
            if (a == null) {
                return reply(114, "手机号不存在");
            }
        } else if (type.equals("2") || type.equals("3")) {
            a = p.get("userID") == null ? null : accounts.get(p.get("userID"));
            if (a == null) {
                return reply(120, "帐号不存在");
            }
        } else {
            return reply(1, "参数错误");
        }
        if (p.containsKey("pwd")) {
            if (!p.get("pwd").equals(a.pwd)) {
                return reply(111, "用户名或密码错误");
            }
        } else if (p.containsKey("token")) {
            if (!p.get("token").equals(a.token) || !a.userID.equals(p.get("userID"))) {
                return reply(112, "登录已过期");
            }
        } else if (type.equals("3") && p.containsKey("deviceID")) {
            if (!p.get("deviceID").equals(a.deviceID)) {
                return reply(111, "设备不符");
            }
        } else {
            return reply(1, "参数错误");
        }
        return success(a, "登录成功");
    }

    private String sendSMS(Map<String, String> p) {
        String phone = p.get("phoneNumber");
        String action = String.valueOf(p.get("action"));
        if (phone == null) {
            return reply(1, "参数错误");
        }
        if ((action.equals("register") || action.equals("bind")) && byPhone(phone) != null) {
            return reply(109, "手机号已绑定");
        }
        if (action.equals("update") && byPhone(phone) == null) {
            return reply(120, "手机号未绑定账号");
        }
        Long last = codeTimes.get(phone);
        if (last != null && System.currentTimeMillis() - last < smsIntervalMillis) {
            return reply(116, "请求过于频繁");
        }
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(action + ":" + phone, code);
        lastCodes.put(phone, code);
        codeTimes.put(phone, System.currentTimeMillis());
        return reply(0, "验证码已发送");
    }

    private String bind(Map<String, String> p) {
        Account a = p.get("userID") == null ? null : accounts.get(p.get("userID"));
        if (a == null) {
            return reply(120, "帐号不存在");
        }
        Account owner = byPhone(p.get("phoneNumber"));
        if (owner != null && owner != a) {
            return reply(109, "手机号已绑定");
        }
        if (!takeCode("bind", p)) {
            return reply(115, "验证码错误");
        }
        a.phone = p.get("phoneNumber");
        if (p.get("pwd") != null) {
            a.pwd = p.get("pwd");
        }
        return reply(0, "绑定成功");
    }

    private String update(Map<String, String> p) {
        Account a = byPhone(p.get("phoneNumber"));
        if (a == null) {
            return reply(120, "手机号未绑定账号");
        }
        if (!takeCode("update", p)) {
            return reply(115, "验证码错误");
        }
        a.pwd = p.get("pwd");
        return reply(0, "修改成功");
    }

    /** A new token for each successful login or registration, so older tokens answer 112. */
    private String success(Account a, String msg) {
        a.token = UUID.randomUUID().toString().replace("-", "");
        // idCardAuth stays 0: the real-name request names no account to mark.
        return reply(0, msg, "userID", a.userID, "token", a.token, "yingID", a.yingID,
                "accountType", a.type, "id", a.id, "idCardAuth", 0, "forceIdCardAuth", forceIdCardAuth,
                "enableIdCardAuth", enableIdCardAuth, "phoneNumber", a.phone);
    }

    /** True when code is the last one sent to phoneNumber for action; the code is then used up. */
    private boolean takeCode(String action, Map<String, String> p) {
        String key = action + ":" + p.get("phoneNumber");
        if (p.get("code") == null || !p.get("code").equals(codes.get(key))) {
            return false;
        }
        codes.remove(key);
        return true;
    }

    private Account byPhone(String phone) {
        for (Account a : accounts.values()) {
            if (!a.phone.isEmpty() && a.phone.equals(phone)) {
                return a;
            }
        }
        return null;
    }

    /** Builds {"ret":n,"msg":...,k:v...}; Integer values become JSON numbers, others strings. */
    private String reply(int ret, String msg, Object... kv) {
        this.ret = ret;
        StringBuilder sb = new StringBuilder("{\"ret\":" + ret + ",\"msg\":" + quote(msg));
        for (int i = 0; i < kv.length; i += 2) {
            sb.append(',').append(quote((String) kv[i])).append(':');
            sb.append(kv[i + 1] instanceof Integer ? kv[i + 1].toString() : quote(String.valueOf(kv[i + 1])));
        }
        return sb.append('}').toString();
    }

    /** A JSON string; everything outside printable ASCII is written as a backslash-u escape. */
    private static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20 || c > 0x7e) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.append('"').toString();
    }

    /** Sorted key=value joined by '&', the value URL-encoded (makeQueryString) or raw (GS). */
    private static String join(Map<String, String> p, boolean encode) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : p.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(e.getKey()).append('=')
                    .append(encode ? URLEncoder.encode(e.getValue(), "utf-8") : e.getValue());
        }
        return sb.toString();
    }

    private static Map<String, String> parse(String s) throws IOException {
        Map<String, String> m = new TreeMap<>();
        if (s == null || s.isEmpty()) {
            return m;
        }
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            m.put(URLDecoder.decode(k, "utf-8"), URLDecoder.decode(v, "utf-8"));
        }
        return m;
    }

    private static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
