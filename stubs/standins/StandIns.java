// Starts and resets the stand-ins for the machines the app talks to: the home gateway, the cloud and the SMS server.
package standins;

public final class StandIns {
  /** Once per JVM; the cloud first, so its certificate is trusted before any app code builds an HTTP client. */
  public static synchronized void start() {
    Cloud.start();
    Gateway.start();
    SmsServer.start();
  }

  /** Called by every test before it runs: starts them if needed and puts all three back to their first state. */
  public static synchronized void reset() {
    start();
    Gateway.reset();
    Cloud.reset();
    SmsServer.reset();
  }
}
