// Stands in for the SMS server on port 8000 (sms.example sendsms.php, iot.example checkphonecode.php): sends activation
// codes (kept here, as the phone would show them) and, on the right code, creates the account in the Cloud stand-in.
package standins;

import com.google.gson.JsonObject;
import java.net.InetAddress;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public final class SmsServer {
  private static final Map<String, String[]> sent = new HashMap<>(); // phone -> {secret key, code}
  private static final SecureRandom random = new SecureRandom();
  private static MockWebServer server;
  private static boolean outOfService;

  /** Serves plain HTTP on 127.0.0.1:8000. */
  public static synchronized void start() {
    if (server != null) return;
    server = new MockWebServer();
    server.setDispatcher(new Dispatcher() {
      @Override public MockResponse dispatch(RecordedRequest r) { return SmsServer.dispatch(r.getRequestUrl()); }
    });
    try { server.start(InetAddress.getByName("127.0.0.1"), 8000); } catch (Exception e) { throw new IllegalStateException(e); }
  }

  public static synchronized void reset() { sent.clear(); outOfService = false; }

  /** Until the next reset every request answers 503 "Service unavailable". */
  public static synchronized void outOfService() { outOfService = true; }

  /** The code last texted to this phone and not used yet, or null. */
  public static synchronized String code(String phone) { return sent.containsKey(phone) ? sent.get(phone)[1] : null; }

  private static synchronized MockResponse dispatch(HttpUrl u) {
    String phone = u.queryParameter("phone");
    JsonObject o = new JsonObject();
    if (outOfService) return new MockResponse().setResponseCode(503).setBody("Service unavailable");
    if (phone == null || phone.isEmpty()) return new MockResponse().setResponseCode(400).setBody("Phone number is required");
    switch (u.encodedPath()) {
      case "/sendsms.php": {
        String[] s = {UUID.randomUUID().toString().replace("-", ""), String.valueOf(10000 + random.nextInt(90000))};
        sent.put(phone, s);
        o.addProperty("number", phone);
        o.addProperty("SecreteKey", s[0]);
        break;
      }
      case "/checkphonecode.php": {
        String[] s = sent.get(phone);
        if (s == null || !s[0].equals(u.queryParameter("SecreteKey")) || !s[1].equals(u.queryParameter("code"))) {
          o.addProperty("message", "Your Entred Code Is Invalid");
          break;
        }
        String token = Cloud.signUp(phone, u.queryParameter("pass"), u.queryParameter("fullname"));
        if (token == null) return new MockResponse().setResponseCode(409).setBody("This phone number is already registered");
        sent.remove(phone);
        o.addProperty("message", "Your account is created");
        o.addProperty("usertocken", token);
        break;
      }
      default: return new MockResponse().setResponseCode(404).setBody("Not found");
    }
    return new MockResponse().setHeader("Content-Type", "application/json").setBody(o.toString());
  }
}
