// Stands in for the home gateway (HTTP with basic auth on <ip>:80, TCP status feed on <ip>:8080, and the RPC the
// cloud forwards to it) and for a new device's own access point (HTTP on 127.0.0.1:80). State: stubs/gateway.json.
package standins;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import okhttp3.Credentials;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public final class Gateway {
  public static final List<Consumer<String>> feed = new CopyOnWriteArrayList<>();
  private static final List<Socket> clients = new CopyOnWriteArrayList<>();
  private static final ExecutorService sender = Executors.newSingleThreadExecutor(r -> {
    Thread t = new Thread(r, "gateway-feed");
    t.setDaemon(true);
    return t;
  });
  private static JsonObject s;
  private static boolean started;
  private static volatile int round; // bumped by reset(): feed messages still queued from the last test are dropped

  static { reset(); }

  public static synchronized void start() {
    if (started) return;
    try {
      InetAddress ip = InetAddress.getByName(str(s, "ip"));
      serve(ip, false);
      serve(InetAddress.getByName("127.0.0.1"), true);
      ServerSocket tcp = new ServerSocket(8080, 50, ip);
      Thread t = new Thread(() -> {
        while (true) try { clients.add(tcp.accept()); } catch (IOException e) { return; }
      }, "gateway-feed-accept");
      t.setDaemon(true);
      t.start();
    } catch (IOException e) { throw new UncheckedIOException(e); }
    started = true;
  }

  public static synchronized void reset() {
    round++;
    clients.clear(); // the app's feed readers of earlier tests stay connected, but get nothing more
    try { s = JsonParser.parseString(Files.readString(Path.of("stubs/gateway.json"))).getAsJsonObject(); }
    catch (IOException e) { throw new UncheckedIOException(e); }
  }

  public static synchronized String name() { return str(s, "name"); }

  public static synchronized String secretKey() { return str(s, "secretKey"); }

  /** The live state (gateway.json as loaded, changed by requests); tests may read or edit it, e.g. firmware.latest. */
  public static synchronized JsonObject state() { return s; }

  /** The "0"/"1" state of the key with this pin id (device id + key index). */
  public static synchronized String status(int pinId) { return str(pin(String.valueOf(pinId)), "Status"); }

  /** What the gateway answers to the cloud's RPC; null when it has no answer (unknown method or bad params). */
  public static synchronized String rpc(String method, JsonObject params) {
    Map<String, String> p = new HashMap<>();
    if (params != null) for (Map.Entry<String, JsonElement> e : params.entrySet())
      p.put(e.getKey(), e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString());
    try { return handle("ChangeWaterKooler".equals(p.get("command")) ? "ChangeWaterKooler" : method.replaceAll("^/+|/+$", ""), p, false); }
    catch (RuntimeException e) { return null; }
  }

  private static void serve(InetAddress ip, boolean ap) throws IOException {
    MockWebServer w = new MockWebServer();
    w.setDispatcher(new Dispatcher() {
      @Override public MockResponse dispatch(RecordedRequest r) {
        synchronized (Gateway.class) {
          boolean ok = false;
          for (JsonElement l : (ap ? s.getAsJsonObject("newDevice") : s).getAsJsonArray("logins")) {
            String[] up = l.getAsString().split(":", 2);
            ok |= Credentials.basic(up[0], up[1]).equals(r.getHeader("Authorization"));
          }
          if (!ok) return new MockResponse().setResponseCode(401).addHeader("WWW-Authenticate", "Basic realm=\"gateway\"");
          Map<String, String> p = new HashMap<>();
          for (String kv : r.getBody().readUtf8().split("&")) if (kv.contains("=")) {
            String[] x = kv.split("=", 2);
            p.put(URLDecoder.decode(x[0], StandardCharsets.UTF_8), URLDecoder.decode(x[1], StandardCharsets.UTF_8));
          }
          try {
            String a = handle(r.getRequestUrl().encodedPath().replaceAll("^/+|/+$", ""), p, ap);
            return a == null ? new MockResponse().setResponseCode(404) : new MockResponse().setBody(a);
          } catch (RuntimeException e) { return new MockResponse().setResponseCode(400).setBody(String.valueOf(e)); }
        }
      }
    });
    w.start(ip, 80);
  }

  private static String handle(String path, Map<String, String> p, boolean ap) {
    String id = p.get("id");
    if (ap) {
      JsonObject nd = s.getAsJsonObject("newDevice"), d = nd.getAsJsonObject("device");
      switch (path) {
        case "DeviceList": break;
        case "Light/api/changerele":
          for (JsonElement q : d.getAsJsonArray("tblPackage_pin"))
            if (str(q, "id").equals(id)) q.getAsJsonObject().addProperty("Status", p.get("status"));
          break;
        case "setnewconfig":
          nd.add("config", new Gson().toJsonTree(p));
          if (!p.get("packname").isEmpty()) d.addProperty("packname", p.get("packname"));
          return "Config Success";
        default: return null;
      }
      JsonArray a = new JsonArray();
      a.add(d);
      return a.toString();
    }
    switch (path) {
      case "DeviceList1": break;
      case "Light/api/changerele":
        pin(id).addProperty("Status", p.get("status"));
        status(dev(id));
        break;
      case "ChangeWaterKooler": {
        set(pin(id).getAsJsonObject("strStatus"), p, "status=fan", "fan", "settedtemp=temp", "timernum", "TimerMode", "IsSleep=issleep");
        climate(dev(id));
        break;
      }
      case "Termoostat/api/changeTermoostat": {
        set(pin(id).getAsJsonObject("strStatus"), p, "fan", "settedtemp=temp", "IsCool=iscool", "IsPower=ispower", "IsSleep=issleep");
        climate(dev(id));
        break;
      }
      case "ChangeRGB": {
        JsonObject q = pin(id);
        set(q.getAsJsonObject("strStatus"), p, "red", "green", "blue");
        q.addProperty("Status", (p.get("red") + p.get("green") + p.get("blue")).equals("000") ? "0" : "1");
        break;
      }
      case "IR/api/sendIRAC": {
        JsonObject q = pin(id);
        set(q.getAsJsonObject("strStatus"), p, "mode", "degree", "fan", "Power=power");
        q.addProperty("Status", "true".equals(p.get("power")) ? "1" : "0");
        break;
      }
      case "IR/api/sendIRTV": {
        JsonObject ir = new JsonObject();
        String code = p.get("Code");
        ir.addProperty("protocol", str(pin(id), "Protocol").split("/")[0]);
        ir.addProperty("len", code.replaceFirst("^0[xX]", "").length() * 4);
        ir.addProperty("info", code);
        dev(id).add("lastIR", ir);
        break;
      }
      case "IR/api/SetConfig": {
        if (p.get("protocol").contains("/")) throw new IllegalArgumentException("model in protocol");
        JsonObject q = pin(String.valueOf(Integer.parseInt(p.get("packid")) + Integer.parseInt(p.get("pin"))));
        q.addProperty("PinMode", Integer.parseInt(p.get("pinmode")));
        q.addProperty("Protocol", p.get("protocol") + (p.get("model").isEmpty() ? "" : "/" + p.get("model")));
        break;
      }
      case "IR/api/getInfo": return dev(p.get("packid")).get("lastIR").toString();
      case "editpackname": dev(p.get("packid")).addProperty("name", p.get("packname")); break;
      case "OutputDevice/api/tblpackagepin/editlight": pin(id).addProperty("name", p.get("name")); break;
      case "listSenario": return s.get("senarios").toString();
      case "SaveSenario":
      case "editSenario": {
        JsonArray all = s.getAsJsonArray("senarios"), c = new JsonArray();
        JsonObject n = new JsonObject();
        int sid = 0;
        for (JsonElement e : all) sid = Math.max(sid, num(e, "id") + 1);
        n.addProperty("id", path.equals("SaveSenario") ? sid : Integer.parseInt(id));
        n.addProperty("packname", p.get("name"));
        n.addProperty("mode", Integer.parseInt(p.get("mode")));
        n.addProperty("delay", Integer.parseInt(p.get("delay")));
        n.addProperty("DayofWeek", p.get("DayofWeek"));
        n.addProperty("Time", p.get("Time").isEmpty() ? "0000" : p.get("Time")); // kept as HHMM
        n.addProperty("IsActive", Boolean.parseBoolean(p.get("IsActive")));
        for (JsonElement e : JsonParser.parseString(p.get("command")).getAsJsonArray()) {
          JsonObject x = new JsonObject();
          x.addProperty("PinID", num(e, "pinid"));
          x.addProperty("commandMode", num(e, "commandMode"));
          x.addProperty("command", str(e, "command"));
          c.add(x);
        }
        n.add("command", c);
        if (path.equals("SaveSenario")) all.add(n);
        else all.set(senario(id), n);
        return all.toString();
      }
      case "delSenario":
        s.getAsJsonArray("senarios").remove(senario(id));
        return s.get("senarios").toString();
      case "ExecuteSenario": {
        Map<Integer, JsonObject> changed = new TreeMap<>();
        for (JsonElement c : s.getAsJsonArray("senarios").get(senario(id)).getAsJsonObject().getAsJsonArray("command")) {
          pin(str(c, "PinID")).addProperty("Status", str(c, "command"));
          changed.put(num(dev(str(c, "PinID")), "id"), dev(str(c, "PinID")));
        }
        changed.values().forEach(Gateway::status);
        return s.get("senarios").toString();
      }
      case "getmac": {
        JsonObject g = new JsonObject();
        for (String k : new String[] {"mac", "license", "address"}) g.add(k, s.get(k));
        return g.toString();
      }
      case "checkupdate":
      case "update": {
        JsonObject f = s.getAsJsonObject("firmware"), u = new JsonObject();
        // The update completes within this one request by copying latest into current. Nothing is
        // downloaded or installed, and the gateway does not restart, so the next checkupdate
        // reports "Up to date" straight away.
        if (path.equals("update")) f.addProperty("current", str(f, "latest"));
        boolean can = !str(f, "current").equals(str(f, "latest"));
        u.addProperty("status", can ? "New version available" : "Up to date");
        u.addProperty("text", can ? str(f, "text") : "");
        u.addProperty("can_update", can);
        u.addProperty("size", str(f, "size"));
        u.addProperty("current_version", str(f, "current"));
        u.addProperty("last_version", str(f, "latest"));
        return u.toString();
      }
      case "addtomqtt": {
        JsonObject g = new JsonObject();
        g.add("status", s.get("online"));
        g.add("durationMs", s.get("claimMs"));
        g.add("secretKey", s.get("secretKey"));
        g.add("devicename", s.get("name"));
        return g.toString();
      }
      default: return null;
    }
    return list();
  }

  // The DeviceList1 answer: [{"i":"id,name,mode,ip","p":"name,status;..."}], or "pp" (full pins) for keys with strStatus.
  private static String list() {
    JsonArray out = new JsonArray();
    for (JsonElement e : s.getAsJsonArray("devices")) {
      JsonObject d = e.getAsJsonObject(), o = new JsonObject(), pp = null;
      JsonArray pins = d.getAsJsonArray("pins");
      o.addProperty("i", num(d, "id") + "," + str(d, "name") + "," + num(d, "mode") + "," + str(s, "ip"));
      if (pins.get(0).getAsJsonObject().has("strStatus")) {
        JsonArray a = new JsonArray();
        for (int i = 0; i < pins.size(); i++) {
          JsonObject q = pins.get(i).getAsJsonObject().deepCopy();
          q.addProperty("id", num(d, "id") + i);
          q.addProperty("pin", i);
          a.add(q);
        }
        o.add("pp", a);
      } else {
        StringJoiner j = new StringJoiner(";");
        for (JsonElement q : pins) j.add(str(q, "name") + "," + str(q, "Status"));
        o.addProperty("p", j.toString());
      }
      out.add(o);
    }
    return out.toString();
  }

  // Recomputes the running relay (relests) of a thermostat or water cooler and sends its strstatus message.
  private static void climate(JsonObject d) {
    JsonObject t = d.getAsJsonArray("pins").get(0).getAsJsonObject().getAsJsonObject("strStatus"), m = new JsonObject();
    int temp = Integer.parseInt(str(t, "Temp")), set = Integer.parseInt(str(t, "settedtemp")), r;
    if (num(d, "mode") == 12) {
      int st = Integer.parseInt(str(t, "status")); // 0 auto, 1 water, 2 water+motor, 3 fast, 4 off
      r = st >= 1 && st <= 3 ? st : st == 0 && temp > set ? 2 : 0;
    } else {
      int fan = Integer.parseInt(str(t, "fan")), need = "true".equals(str(t, "IsCool")) ? temp - set : set - temp;
      r = !"true".equals(str(t, "IsPower")) ? 0 : fan >= 1 && fan <= 3 ? fan : Math.max(0, Math.min(3, need));
    }
    t.addProperty("relests", String.valueOf(r));
    m.addProperty("command", "strstatus");
    m.addProperty("id", num(d, "id"));
    m.addProperty("stsmode", num(d, "mode") == 10 ? "Termoostat" : "WaterKooler");
    for (String k : new String[] {"Temp", "settedtemp", "relests", "fan", "IsCool", "IsSleep"}) m.add(k, t.get(k));
    send(m);
  }

  private static void status(JsonObject d) {
    JsonObject m = new JsonObject();
    JsonArray st = new JsonArray();
    for (JsonElement q : d.getAsJsonArray("pins")) st.add(Integer.parseInt(str(q, "Status")));
    m.addProperty("command", "status");
    m.addProperty("id", num(d, "id"));
    m.add("status", st);
    send(m);
  }

  // One message per write, spaced in time, so that the app's reader never gets two in one read.
  private static void send(JsonObject m) {
    String text = m.toString();
    int r = round;
    sender.execute(() -> {
      if (r != round) return;
      for (Socket c : clients) try {
        c.getOutputStream().write(text.getBytes(StandardCharsets.UTF_8));
        c.getOutputStream().flush();
      } catch (IOException e) { clients.remove(c); }
      for (Consumer<String> c : feed) c.accept(text);
      try { Thread.sleep(150); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    });
  }

  private static JsonObject dev(String pinId) {
    int n = Integer.parseInt(pinId);
    for (JsonElement e : s.getAsJsonArray("devices")) {
      int k = n - num(e, "id");
      if (k >= 0 && k < e.getAsJsonObject().getAsJsonArray("pins").size()) return e.getAsJsonObject();
    }
    throw new IllegalArgumentException("no key " + pinId);
  }

  private static JsonObject pin(String pinId) {
    JsonObject d = dev(pinId);
    return d.getAsJsonArray("pins").get(Integer.parseInt(pinId) - num(d, "id")).getAsJsonObject();
  }

  private static int senario(String id) {
    JsonArray all = s.getAsJsonArray("senarios");
    for (int i = 0; i < all.size(); i++) if (str(all.get(i), "id").equals(id)) return i;
    throw new IllegalArgumentException("no scenario " + id);
  }

  // Copies request values into state keys: "key" takes p[key], "key=param" takes p[param].
  private static void set(JsonObject t, Map<String, String> p, String... keys) {
    for (String k : keys) t.addProperty(k.split("=")[0], p.get(k.substring(k.indexOf('=') + 1)));
  }

  private static String str(JsonElement o, String k) { return o.getAsJsonObject().get(k).getAsString(); }

  private static int num(JsonElement o, String k) { return o.getAsJsonObject().get(k).getAsInt(); }
}
