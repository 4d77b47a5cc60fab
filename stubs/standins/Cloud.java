// Stands in for the cloud IoT server at https://iot.example:443/ (REST with bearer tokens, RPC forwarded to the
// home gateway, telemetry web socket). State in memory: users, the account's devices, tokens, mails sent.
package standins;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

public final class Cloud {
  public static final String TENANT_ID = "a0000000-0000-4000-8000-000000000001", CUSTOMER_ID = "c0000000-0000-4000-8000-000000000001",
      OWNER_ID = "b0000000-0000-4000-8000-000000000001", FAMILY_ID = "b0000000-0000-4000-8000-000000000002",
      GATEWAY_ID = "d0000000-0000-4000-8000-000000000001", SPARE_ID = "d0000000-0000-4000-8000-000000000002",
      NO_CUSTOMER = "00000000-0000-0000-0000-000000000000",
      OWNER_MAIL = "owner@login.example", OWNER_PASSWORD = "owner123", FAMILY_MAIL = "family@login.example", FAMILY_PASSWORD = "family123",
      SPARE_NAME = "gateway-2", SPARE_LABEL = "Villa";
  /** Addresses the cloud has mailed (password reset, new family user), oldest first. */
  public static final List<String> mails = new CopyOnWriteArrayList<>();
  private static final Map<String, JsonObject> users = new LinkedHashMap<>(), devices = new LinkedHashMap<>();
  private static final Map<String, String> passwords = new HashMap<>(), tokens = new HashMap<>();
  private static final Set<String> owners = new HashSet<>();
  private static final List<Consumer<String>> subs = new CopyOnWriteArrayList<>();
  private static final Pattern VAR = Pattern.compile("(/api/(?:customer/device|customer|rpc/twoway|user|plugins/selfRegister/user"
      + "|plugins/selfRegister/customer|plugins/telemetry/USER))/([^/]+)(.*)");
  private static final Gson G = new Gson();
  private static volatile String gatewayCustomer;
  private static MockWebServer server;

  /** Serves HTTPS on 127.0.0.1:443 with a certificate for iot.example that this JVM is made to trust. */
  public static synchronized void start() {
    if (server != null) return;
    try {
      HeldCertificate cert = new HeldCertificate.Builder().addSubjectAlternativeName("iot.example").build();
      KeyStore ks = KeyStore.getInstance("PKCS12");
      ks.load(null, null);
      ks.setCertificateEntry("iot.example", cert.certificate());
      File f = File.createTempFile("cloud-trust", ".p12");
      f.deleteOnExit();
      try (OutputStream o = new FileOutputStream(f)) { ks.store(o, "changeit".toCharArray()); }
      System.setProperty("javax.net.ssl.trustStore", f.getPath());
      System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
      System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
      server = new MockWebServer();
      server.useHttps(new HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), false);
      server.setDispatcher(new Dispatcher() {
        @Override public MockResponse dispatch(RecordedRequest r) { return Cloud.dispatch(r); }
      });
      server.start(InetAddress.getByName("127.0.0.1"), 443);
    } catch (Exception e) { throw new IllegalStateException(e); }
  }

  /** Back to the start: the owner and one family user in CUSTOMER_ID, owning the gateway and a spare device; no tokens. */
  public static synchronized void reset() {
    users.clear(); devices.clear(); passwords.clear(); tokens.clear(); owners.clear(); mails.clear();
    Gateway.feed.removeAll(subs);
    subs.clear();
    addUser(OWNER_ID, CUSTOMER_ID, OWNER_MAIL, OWNER_PASSWORD, "Owner", "Home", true);
    addUser(FAMILY_ID, CUSTOMER_ID, FAMILY_MAIL, FAMILY_PASSWORD, "Family", "Home", false);
    addDevice(GATEWAY_ID, Gateway.name(), null);
    addDevice(SPARE_ID, SPARE_NAME, SPARE_LABEL);
  }

  /** Every token given so far stops working ("Token has expired"). */
  public static synchronized void expireTokens() { tokens.clear(); }

  /** A copy of the device with this id (label, customerId show renames and claims), or null. */
  public static synchronized JsonObject device(String id) { return devices.containsKey(id) ? devices.get(id).deepCopy() : null; }

  /** A copy of the user with this mail, or null. */
  public static synchronized JsonObject user(String mail) { JsonObject u = byMail(mail); return u == null ? null : u.deepCopy(); }

  /** Creates an account owner "<phone>@login.example" in a new customer; its token, or null if the phone is taken. */
  public static synchronized String signUp(String phone, String password, String fullName) {
    String mail = phone.toLowerCase() + "@login.example";
    if (byMail(mail) != null) return null;
    String id = UUID.randomUUID().toString();
    addUser(id, UUID.randomUUID().toString(), mail, password, fullName, "", true);
    return str(tokenPair(id), "token");
  }

  private static synchronized MockResponse dispatch(RecordedRequest r) {
    try {
      String path = r.getRequestUrl().encodedPath(), text = r.getBody().readUtf8();
      JsonObject body = text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
      Matcher x = VAR.matcher(path);
      String v = x.matches() ? x.group(2) : null, key = r.getMethod() + " " + (v == null ? path : x.group(1) + "/*" + x.group(3));
      if (key.equals("POST /api/auth/login")) {
        JsonObject u = byMail(str(body, "username"));
        return u == null || !Objects.equals(passwords.get(id(u)), str(body, "password")) ? err(401, "Invalid username or password")
            : ok(tokenPair(id(u)));
      }
      if (key.equals("POST /api/noauth/resetPasswordByEmail")) {
        String m = str(body, "email");
        JsonObject u = byMail(m.contains("@") ? m : m + "@login.example");
        if (u == null) return err(404, "User with requested email wasn't found");
        // Nothing is actually mailed here. The address is only added to mails, so a test can check
        // that a real server would have sent the reset message.
        mails.add(str(u, "email"));
        return new MockResponse();
      }
      String tok = path.equals("/api/ws/plugins/telemetry") ? r.getRequestUrl().queryParameter("token")
          : String.valueOf(r.getHeader("X-Authorization")).replaceFirst("^Bearer ", "");
      JsonObject me = users.get(tokens.get(tok));
      if (me == null) return err(401, "Token has expired");
      String cust = cid(me);
      JsonObject d = v == null ? null : key.contains("/device/*") ? byName(v) : devices.get(v), u = users.get(v);
      switch (key) {
        case "GET /api/auth/user": return ok(me);
        case "POST /api/auth/changePassword":
          if (!Objects.equals(passwords.get(id(me)), str(body, "currentPassword"))) return err(400, "Current password doesn't match!");
          passwords.put(id(me), str(body, "newPassword"));
          return ok(tokenPair(id(me)));
        case "GET /api/customer/*/deviceInfos": {
          if (!cust.equals(v)) return err(403, "You don't have permission to perform this operation!");
          int size = Integer.parseInt(r.getRequestUrl().queryParameter("pageSize")), page = Integer.parseInt(r.getRequestUrl().queryParameter("page"));
          List<JsonObject> all = devices.values().stream().filter(e -> cust.equals(cid(e))).collect(Collectors.toList());
          JsonArray a = new JsonArray();
          all.stream().skip((long) page * size).limit(size).forEach(a::add);
          return ok(obj("data", a, "totalPages", (all.size() + size - 1) / size, "totalElements", all.size(), "hasNext", (page + 1) * size < all.size()));
        }
        case "POST /api/rpc/twoway/*": {
          if (d == null || !cust.equals(cid(d))) return err(404, "Device with requested id wasn't found!");
          if (!v.equals(GATEWAY_ID)) return err(409, "Device is offline");
          String a = Gateway.rpc(str(body, "method"), body.has("params") ? body.getAsJsonObject("params") : new JsonObject());
          return a == null ? err(504, "Request timeout") : new MockResponse().setHeader("Content-Type", "application/json").setBody(a);
        }
        case "POST /api/customer/device/*/claim": {
          if (d != null && !NO_CUSTOMER.equals(cid(d))) return new MockResponse().setResponseCode(400).setBody("\"CLAIMED\"");
          boolean good = d != null && v.equals(Gateway.name()) && Gateway.secretKey().equals(str(body, "secretKey"));
          if (good) setCustomer(d, cust);
          return ok(obj("response", good ? "SUCCESS" : "FAILURE")).setResponseCode(good ? 200 : 400);
        }
        case "DELETE /api/customer/device/*/claim":
          if (d == null || !cust.equals(cid(d))) return err(404, "Device with requested name wasn't found!");
          setCustomer(d, NO_CUSTOMER);
          return ok(d);
        case "POST /api/device":
          d = devices.get(str(body.getAsJsonObject("id"), "id"));
          if (d == null || !cust.equals(cid(d))) return err(404, "Device with requested id wasn't found!");
          d.add("label", body.get("label"));
          return ok(d);
        case "POST /api/plugins/selfRegister/user": {
          String m = str(body, "email");
          if (byMail(m) != null) return err(400, "User with email '" + m + "' already present in database!");
          // As with a password reset, no invitation mail goes out; only the address is recorded.
          // The random password set below is never shown anywhere, so this new user cannot log in
          // while using this stub.
          mails.add(m);
          return ok(addUser(UUID.randomUUID().toString(), cust, m, UUID.randomUUID().toString(), "", "", false)); // password: set by mail
        }
        case "DELETE /api/plugins/selfRegister/user/*":
          if (u == null || !cust.equals(cid(u)) || u == me) return err(404, "User not found.");
          users.remove(v); passwords.remove(v); owners.remove(v);
          tokens.values().removeIf(v::equals);
          return new MockResponse().setHeader("Content-Type", "application/json").setBody("{\"message\": \"User is removed.\"}");
        case "GET /api/plugins/selfRegister/customer/*/users": {
          if (!cust.equals(v)) return err(403, "You don't have permission to perform this operation!");
          JsonArray a = new JsonArray();
          for (JsonObject e : users.values()) if (cust.equals(cid(e))) a.add(obj("entityType", "USER", "name", str(e, "email"), "id", e.get("id")));
          return ok(obj("users", obj("data", a)));
        }
        case "GET /api/user/*":
          return u == null || !cust.equals(cid(u)) ? err(404, "User with requested id wasn't found!") : ok(u);
        case "POST /api/user": {
          u = users.get(str(body.getAsJsonObject("id"), "id"));
          if (u == null || !cust.equals(cid(u))) return err(404, "User with requested id wasn't found!");
          JsonObject same = byMail(str(body, "email"));
          if (same != null && same != u) return err(400, "User with email '" + str(body, "email") + "' already present in database!");
          for (String k : new String[] {"email", "firstName", "lastName"}) u.add(k, body.get(k));
          u.add("name", body.get("email"));
          if (body.has("additionalInfo")) u.getAsJsonObject("additionalInfo").add("avatar", body.getAsJsonObject("additionalInfo").get("avatar"));
          return ok(u);
        }
        case "GET /api/plugins/telemetry/USER/*/values/attributes/SERVER_SCOPE": {
          if (u == null || !cust.equals(cid(u))) return err(404, "User with requested id wasn't found!");
          JsonArray a = new JsonArray();
          a.add(obj("lastUpdateTs", System.currentTimeMillis(), "key", "is_owner", "value", owners.contains(v)));
          return ok(a);
        }
        case "GET /api/ws/plugins/telemetry":
          return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override public void onMessage(WebSocket ws, String t) {
              for (JsonElement c : JsonParser.parseString(t).getAsJsonObject().getAsJsonArray("tsSubCmds"))
                if (GATEWAY_ID.equals(str(c, "entityId"))) subscribe(ws, cust, c.getAsJsonObject().get("cmdId").getAsInt());
            }
          });
        default: return err(404, "No such endpoint: " + key);
      }
    } catch (RuntimeException e) { return err(400, String.valueOf(e)); }
  }

  // Pushes each gateway feed message, while the gateway belongs to the socket user's customer, as telemetry {key: [[ts, "value"]]}.
  private static synchronized void subscribe(WebSocket ws, String cust, int cmdId) {
    Consumer<String> s = new Consumer<String>() {
      @Override public void accept(String msg) {
        if (!cust.equals(gatewayCustomer)) return;
        JsonObject data = new JsonObject();
        long ts = System.currentTimeMillis();
        for (Map.Entry<String, JsonElement> e : JsonParser.parseString(msg).getAsJsonObject().entrySet()) {
          JsonArray point = new JsonArray(), a = new JsonArray();
          point.add(ts);
          point.add(e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString());
          a.add(point);
          data.add(e.getKey(), a);
        }
        if (!ws.send(obj("subscriptionId", cmdId, "errorCode", 0, "errorMsg", null, "data", data).toString())) Gateway.feed.remove(this);
      }
    };
    subs.add(s);
    Gateway.feed.add(s);
  }

  private static JsonObject addUser(String id, String cust, String mail, String password, String first, String last, boolean owner) {
    JsonObject u = obj("id", ref("USER", id), "tenantId", ref("TENANT", TENANT_ID), "customerId", ref("CUSTOMER", cust), "email", mail,
        "name", mail, "authority", "CUSTOMER_USER", "firstName", first, "lastName", last, "additionalInfo", new JsonObject());
    users.put(id, u);
    passwords.put(id, password);
    if (owner) owners.add(id);
    return u;
  }

  private static void addDevice(String id, String name, String label) {
    JsonObject d = obj("id", ref("DEVICE", id), "tenantId", ref("TENANT", TENANT_ID), "name", name, "label", label, "type", "default");
    devices.put(id, d);
    setCustomer(d, CUSTOMER_ID);
  }

  private static void setCustomer(JsonObject d, String cust) {
    d.add("customerId", ref("CUSTOMER", cust));
    if (id(d).equals(GATEWAY_ID)) gatewayCustomer = cust;
  }

  private static JsonObject tokenPair(String userId) {
    // Tokens here are random strings with no time limit. They stop working only when
    // expireTokens() or reset() clears the map, not after a lifetime as real expiring bearer
    // tokens do. The refresh token is stored nowhere, and no endpoint here accepts it, so a client
    // cannot renew its session and has to log in again.
    String t = "tok-" + UUID.randomUUID();
    tokens.put(t, userId);
    return obj("token", t, "refreshToken", "ref-" + UUID.randomUUID());
  }

  private static JsonObject byMail(String mail) {
    return users.values().stream().filter(u -> mail != null && mail.equalsIgnoreCase(str(u, "email"))).findFirst().orElse(null);
  }

  private static JsonObject byName(String name) {
    return devices.values().stream().filter(d -> str(d, "name").equals(name)).findFirst().orElse(null);
  }

  private static JsonObject ref(String type, String id) { return obj("entityType", type, "id", id); }

  private static JsonObject obj(Object... kv) {
    JsonObject o = new JsonObject();
    for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], G.toJsonTree(kv[i + 1]));
    return o;
  }

  private static MockResponse ok(JsonElement e) { return new MockResponse().setHeader("Content-Type", "application/json").setBody(e.toString()); }

  private static MockResponse err(int code, String message) {
    return ok(obj("status", code, "message", message, "timestamp", System.currentTimeMillis())).setResponseCode(code);
  }

  private static String id(JsonObject o) { return str(o.get("id"), "id"); }

  private static String cid(JsonObject o) { return str(o.get("customerId"), "id"); }

  private static String str(JsonElement o, String k) {
    JsonElement e = o.getAsJsonObject().get(k);
    return e == null || e.isJsonNull() ? null : e.getAsString();
  }
}
