/*
 * Keeps a TCP connection to a local gateway and turns each incoming JSON message into updates of
 * program._gridDevice and refreshes of the device and light grids. onStartCommand calls ReadData
 * to choose Ip and port, then starts the background thread once. The thread connects, splits the
 * byte stream into brace-balanced JSON objects, and posts each one to the main-thread Handler,
 * which does all parsing and view work. The socket, streams and address are static, so one set is
 * shared by the whole process. onDestroy clears isRunning and closes the socket to end the thread.
 */
package com.dravavik.ngv.senveera;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.widget.Toast;

import com.dravavik.ngv.senveera.Desktop.Grid_Light;
import com.dravavik.ngv.senveera.Desktop.MainDesktop;
import com.dravavik.ngv.senveera.Desktop.actLight;
import com.dravavik.ngv.senveera.Desktop.actTermoostat;
import com.dravavik.ngv.senveera.Desktop.dbgateway;
import com.dravavik.ngv.senveera.Model.Model_Gateway;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Started service whose single background thread keeps a TCP connection to Ip:port and hands each
 * received message to the main thread to update device state and refresh the open screens.
 */
public class SocketService extends Service {


    /**
     * Written on the main thread in onStartCommand and onDestroy and read by the background loop;
     * volatile makes each change visible to that thread.
     */
    private volatile boolean isRunning;
    private Context context;
    /**
     * Created once in onCreate. A Thread can be started only once, so the isRunning check in
     * onStartCommand stops repeated start commands from calling start again.
     */
    private Thread backgroundThread;

    /**
     * Replaced on each connect attempt; onDestroy closes whichever socket is current.
     */
    public static Socket socket;
    /**
     * Set by ReadData before the thread starts, and read again at each reconnect, so a later start
     * command can move the thread to a new address.
     */
    public static String Ip = "";
    public static int port ;
    public static OutputStream out;
    /**
     * Rebuilt on every successful connect around the new socket's stream; nothing in this service
     * writes to it.
     */
    public static PrintWriter output;
    /**
     * Created in onStartCommand, which runs on the main thread, so every runnable posted through
     * it runs there.
     */
    Handler handler;
    String message;
    private Runnable myTask = new Runnable() {
        public void run() {
            // This loop runs until onDestroy clears isRunning. Each pass while program.IsLocal is
            // true opens a new socket, so a dropped connection is retried on the next pass.
            while (isRunning){
            // A connection is attempted only while program.IsLocal is true.
            if(program.IsLocal==true) {
                handler.post(new Runnable() {
                    public void run() {
                    }
                });
                InputStream in1 = null;
                try {
                    // If the connect fails, the exception is printed and isConnected stays false.
                    // The read loop below is then skipped and the socket is closed before the next
                    // attempt.
                    InetSocketAddress socketAddress = new InetSocketAddress(Ip, port);
                    socket = new Socket();
                    socket.connect(socketAddress);
                    out = socket.getOutputStream();
                    output = new PrintWriter(out);
                    in1 = new BufferedInputStream(socket.getInputStream());
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Reads until the stream ends, an IOException occurs or the service is destroyed,
                // then closes the socket and falls back to the outer loop to reconnect.
                while (isRunning && socket.isConnected()) {
                    // A fresh buffer is made for each message because the posted runnable parses it
                    // later on the main thread. A shared buffer could be overwritten by the next
                    // message before it is parsed. Each message is one JSON object: bytes are taken
                    // until its braces close, so a read that holds several messages, or part of
                    // one, still gives whole messages.
                    final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    try {
                        // Bytes before the first '{' are dropped. For example, with the stream
                        // xx{"a":{"b":1}}{..., depth goes 1, 2, 1, 0. The last '}' is kept because
                        // b is '}', and the loop stops there with the next object still unread.
                        int depth = 0;
                        do {
                            int b = in1.read();
                            // End of stream (-1) leaves the do loop.
                            if (b < 0)
                                break;
                            depth += b == '{' ? 1 : b == '}' ? -1 : 0;
                            if (depth > 0 || b == '}')
                                buffer.write(b);
                        } while (depth > 0 || buffer.size() == 0);
                        // Reached when the stream ends mid-object or before any byte. The partial
                        // object is dropped, the read loop ends, and the socket is closed.
                        if (depth > 0 || buffer.size() == 0)
                            break;
                    } catch (UnknownHostException e) {
                        e.printStackTrace();
                        break;
                    } catch (IOException e) {
                        e.printStackTrace();
                        break;
                    }
                    // Parsing and updates are posted to the main thread, so the shared lists and
                    // the views are touched only there.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            message = buffer.toString();
                            JSONObject obj = null;
                            try {
                                obj = new JSONObject(message);
                                // If any of the thermostat fields is missing, getString throws and
                                // the catch below skips the rest. Fields set before the missing
                                // one keep their new values.
                                if (obj.getString("command").equals("strstatus")) {
                                    try {
                                        for (int i = 0; i < program._gridDevice.size(); i++) {
                                            // The device's id is compared with the JSON id read as
                                            // a double; only the first matching device is updated.
                                            if (program._gridDevice.get(i).id == obj.getDouble("id")) {
                                                program._gridDevice.get(i).Pin[0].strStatus.Temp = obj.getString("Temp");
                                                program._gridDevice.get(i).Pin[0].strStatus.settedtemp = obj.getString("settedtemp");
                                                program._gridDevice.get(i).Pin[0].strStatus.relests = obj.getString("relests");
                                                program._gridDevice.get(i).Pin[0].strStatus.fan = obj.getString("fan");
                                                program._gridDevice.get(i).Pin[0].strStatus.IsCool = obj.getString("IsCool");
                                                program._gridDevice.get(i).Pin[0].strStatus.IsSleep = obj.getString("IsSleep");
                                                break;
                                            }
                                        }

                                        // Checked after the loop even when no device matched. Any
                                        // exception from posting to actTermoostat's handler, such
                                        // as a null handler, is ignored.
                                        if (obj.getString("stsmode").equals("Termoostat")) {
                                            try {
                                                actTermoostat.handler.post(new actTermoostat.HanlerClass());
                                            } catch (Exception ex) {
                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                } else if (obj.getString("command").equals("status")) {
                                    try {
                                        for (int i = 0; i < program._gridDevice.size(); i++) {
                                            if (program._gridDevice.get(i).id == obj.getDouble("id")) {

                                                // Element 0 is required: if it is missing, the
                                                // JSONException is caught below and the grid refresh
                                                // is skipped. Elements 1–3 each have their own try,
                                                // so a short array or a device with fewer pins only
                                                // skips those pins. For example, [1,0] on a two-pin
                                                // device sets Pin[0] to "1" and Pin[1] to "0", and
                                                // the Pin[2] access throws and is ignored.
                                                program._gridDevice.get(i).Pin[0].Status = String.valueOf(obj.getJSONArray("status").getInt(0));
                                                try {
                                                    program._gridDevice.get(i).Pin[1].Status = String.valueOf(obj.getJSONArray("status").getInt(1));
                                                } catch (Exception ex2) {
                                                }
                                                try {
                                                    program._gridDevice.get(i).Pin[2].Status = String.valueOf(obj.getJSONArray("status").getInt(2));
                                                } catch (Exception ex2) {
                                                }
                                                try {
                                                    program._gridDevice.get(i).Pin[3].Status = String.valueOf(obj.getJSONArray("status").getInt(3));
                                                } catch (Exception ex2) {
                                                }
                                                break;
                                            }
                                        }
                                        try {
                                            // Rebuilds the light list from the device at
                                            // actLight.DevicePostision and copies the device's
                                            // Mode onto each pin. If that index is invalid, the
                                            // exception is ignored and the list stays empty or
                                            // partly filled.
                                            program._gridLight.clear();
                                            for (int i = 0; i < program._gridDevice.get(actLight.DevicePostision).Pin.length; i++) {
                                                program._gridDevice.get(actLight.DevicePostision).Pin[i].mode = program._gridDevice.get(actLight.DevicePostision).Mode;
                                                program._gridLight.add(program._gridDevice.get(actLight.DevicePostision).Pin[i]);
                                            }

                                        } catch (Exception ex) {
                                        }

                                        try {
                                            // Saving and restoring the layout state keeps the
                                            // scroll position when the adapter is replaced. If
                                            // MainDesktop's grid throws, the actLight refresh
                                            // below is skipped as well, because both share one
                                            // try.
                                            Parcelable listState = MainDesktop.gridView.getLayoutManager().onSaveInstanceState();
                                            MainDesktop.gridView.setAdapter(new Grid_Device(context,program._gridDevice,0));
                                            MainDesktop.gridView.getLayoutManager().onRestoreInstanceState(listState);

                                            Parcelable listState1 = actLight.gridView.onSaveInstanceState();
                                            actLight.gridView.setAdapter(new Grid_Light(context, program._gridLight, 0,true));
                                            actLight.gridView.onRestoreInstanceState(listState1);

                                        } catch (Exception ex) {
                                        }

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
                try {
                    // After the read loop ends, the socket is closed and the outer loop reconnects
                    // at once.
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }}

        }
    };

    @Override
    public void onCreate() {
        // The thread is only built here; it starts in onStartCommand.
        this.context = this;
        this.isRunning = false;
        this.backgroundThread = new Thread(myTask);
    }
    @Override
    public IBinder onBind(Intent intent) {
        // Binding throws, so the service can only be started, not bound.
        throw new UnsupportedOperationException("Not yet implemented");
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start command, even when the thread is already running, so Ip and port are
        // refreshed for the thread's next reconnect.
        ReadData();

        if(!this.isRunning) {
            this.handler = new Handler();
            this.isRunning = true;
            backgroundThread.start();
        }
        // START_STICKY asks the system to recreate the service after killing it; the intent is not
        // used, so a null redelivery does no harm here.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends the thread: the loop sees isRunning cleared, and closing the socket ends a blocked read.
        this.isRunning = false;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public String autoip() {
        String tip = getIPAddress(true);
        if(tip.equals("")){
            Toast.makeText(this,"به هیچ شبکه ای متصل نیستید", Toast.LENGTH_SHORT).show();
            return "";
        }else {
            // indexOf returning 0 means the address starts with this prefix.
            int index = tip.indexOf("192.168.4.");
            if (index == 0)
                return "192.168.4.1";
            index = tip.indexOf("192.168.5.");
            if (index == 0)
                return "192.168.5.1";
            return tip.substring(0, tip.lastIndexOf(".")) + ".166";
        }
    }

    /**
     * Returns the first non-loopback address in interface enumeration order. An address is treated
     * as IPv4 when it has no ':'. IPv6 results are upper-cased after the '%' zone is cut off. Any
     * exception gives "".
     */
    public String getIPAddress( boolean useIPv4) {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for(NetworkInterface intf : interfaces){
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress();
                        boolean isIPv4 = sAddr.indexOf(':') < 0;
                        if (useIPv4) {
                            if (isIPv4)
                                return sAddr;
                        } else {
                            if (!isIPv4) {
                                int delim = sAddr.indexOf('%');
                                // drop ip6 zone suffix
                                return delim<0 ? sAddr.toUpperCase():sAddr.substring(0, delim).toUpperCase();
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {} // exceptions are ignored
        return "";
    }

    /**
     * Picks the gateway: the "defgid" preference, or the first stored gateway when it is 0 or
     * absent. At least one stored gateway must exist in that case. The port is fixed at 8080.
     */
    private void ReadData() {
        SharedPreferences prefs = getSharedPreferences("aryo", Context.MODE_PRIVATE);
        dbgateway db = new dbgateway(this);
        ArrayList<Model_Gateway> gateways = db.getAllGateway();
        int defgate = Integer.valueOf(prefs.getString("defgid", "0"));
        if (defgate==0)
            defgate= gateways.get(0).id;
        Cursor cursor=db.getData(defgate);
        cursor.moveToFirst();
        port=8080;
        // The address found by autoip wins. The stored local_ip column is read only when autoip
        // returns "".
        String ip=autoip();
        if (ip.equals(""))
            Ip = cursor.getString(cursor.getColumnIndex("local_ip"));
        else
            Ip = ip;
        cursor.close();
        db.close();

    }


}
