/*
 * Hosts the main screen: it sets the locale, picks a connection path, swaps four fragments through
 * a bottom navigation bar, and sends device changes. When program.IsLocal is true it starts
 * SocketService and loads the default gateway from the local database into program's static
 * fields; otherwise it opens a websocket authenticated with program._log.token. The click handlers
 * edit one device's Pin[0].strStatus in program._gridDevice. Then sendtowaterkooler builds a body
 * into the shared formBody field and run posts it asynchronously. The reply goes to
 * program.TransDevice1, after which MainDesktop is refreshed.
 */
package com.dravavik.ngv.senveera;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.dravavik.ngv.senveera.Desktop.MainDesktop;
import com.dravavik.ngv.senveera.Desktop.dbgateway;
import com.dravavik.ngv.senveera.Model.Model_Gateway;
import com.dravavik.ngv.senveera.room.frag_grouproom;
import com.dravavik.ngv.senveera.senario.frag_senario;
import com.dravavik.ngv.senveera.setting.fragSetting;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Credentials;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    private BottomNavigationView bottomNavigationView;
    Intent SocketIntent;
    /**
     * Index of the fragment on screen: 0 MainDesktop, 1 frag_grouproom, 2 frag_senario, 3
     * fragSetting. The listener compares it with the tapped item to skip reloads and to choose the
     * slide direction.
     */
    int Navigatetag=0;
    private OkHttpClient mClient;
    public static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    /**
     * Written by sendtowaterkooler and read by run, so it must be assigned before each run call; a
     * later call overwrites it.
     */
    RequestBody formBody;
    /**
     * Static so that static helpers such as autoip can show toasts; onCreate sets it to the
     * current activity before GetDbData runs.
     */
    public static Context context;
    public static boolean IsSend=false;
    public static Dialog dialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applied before setContentView so the layout is inflated with the chosen language's
        // resources.
        setLocale();
        context=this;
        setContentView(R.layout.activity_main);
        // Asks for fine location with request code 1.
        ActivityCompat.requestPermissions( this, new String[] { android.Manifest.permission.ACCESS_FINE_LOCATION  }, 1 );
       // This branch reads program.IsLocal as it stood before this activity. GetDbData then
       // reloads the gateway and may reset IsLocal, which later decides how sendtowaterkooler and
       // run send requests.
       if(program.IsLocal){
            SocketIntent=new Intent(this,SocketService.class);
            startService(SocketIntent);
        GetDbData();
        } else{
           // mClient is created only on this path and is used only by start.
           mClient = new OkHttpClient();
           start();
       }

        funBottomNav();

    }
    private void funBottomNav() {
        bottomNavigationView = findViewById(R.id.bottom_navigation);
        // The desktop is shown first, matching Navigatetag's initial value of 0.
        MainDesktop fragment = new MainDesktop();
        FragmentTransaction fragmentTransaction=getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.container,fragment).commit();

        bottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                FragmentTransaction fragmentTransaction=getSupportFragmentManager().beginTransaction();
                // With no username loaded, every tab tap is refused and the bar keeps its current
                // selection.
                if (program.Username==null){
                    return false;
                }
                switch (item.getItemId()) {
                    case R.id.action_favorites:
                        // Returning false when this tab is already shown avoids replacing the
                        // fragment with a fresh copy.
                        if (Navigatetag==1)
                            return false;
                        frag_grouproom frag_grouproom=new frag_grouproom();
                        // Slide direction follows tab order. From scenario or settings (tag 2 or
                        // 3) the room screen enters from the left; from the desktop (tag 0) it
                        // enters from the right.
                        if (Navigatetag>1)
                            fragmentTransaction.setCustomAnimations( R.anim.enter_from_left, R.anim.exit_to_right,R.anim.enter_from_right, R.anim.exit_to_left);
                        else
                            fragmentTransaction.setCustomAnimations( R.anim.enter_from_right, R.anim.exit_to_left,R.anim.enter_from_left, R.anim.exit_to_right);
                        fragmentTransaction.replace(R.id.container,frag_grouproom);
                        fragmentTransaction.commit();
                        Navigatetag=1;
                        return true;

                    case R.id.action_nearby:
                        if (Navigatetag==0)
                            return false;
                        MainDesktop mainDesktop=new MainDesktop();
                        // The desktop is reached only from another tab, so it always enters from
                        // the left.
                        fragmentTransaction.setCustomAnimations( R.anim.enter_from_left, R.anim.exit_to_right,R.anim.enter_from_right, R.anim.exit_to_left);
                        fragmentTransaction.replace(R.id.container,mainDesktop);
                        fragmentTransaction.commit();
                        Navigatetag=0;
                        return true;

                    case R.id.action_recents:
                        if (Navigatetag==2)
                            return false;
                        frag_senario senario=new frag_senario();
                        // Scenario always enters from the right, even when coming from settings.
                        fragmentTransaction.setCustomAnimations( R.anim.enter_from_right, R.anim.exit_to_left,R.anim.enter_from_left, R.anim.exit_to_right);
                        fragmentTransaction.replace(R.id.container,senario);
                        fragmentTransaction.commit();
                        Navigatetag=2;
                        return true;
                    case R.id.action_setting:
                        if (Navigatetag==3)
                            return false;
                        fragSetting setting=new fragSetting();
                        fragmentTransaction.setCustomAnimations( R.anim.enter_from_right, R.anim.exit_to_left,R.anim.enter_from_left, R.anim.exit_to_right);
                        fragmentTransaction.replace(R.id.container,setting);
                        fragmentTransaction.commit();
                        Navigatetag=3;
                        return true;
                }
                // Unknown menu ids leave the selection unchanged.
                return false;
            }
        });
    }


    private void start() {
        // Opens a websocket whose token travels as a query parameter; the listener created below
        // receives its events.
        Request request = new Request.Builder().url("wss://iot.example:443/api/ws/plugins/telemetry?token="+program._log.token).build();
        WebSocketListenerThingsboard listener = new WebSocketListenerThingsboard();
        mClient.newWebSocket(request, listener);
        // Shutting down the dispatcher's executor lets the already queued socket run, but mClient
        // then refuses any later call, so it serves only this connection.
        mClient.dispatcher().executorService().shutdown();
    }

    private void setLocale(){
        // program.Lang is used as a language code; Locale.setDefault also changes formatting for
        // the whole process.
        Locale locale = new Locale(program.Lang);
        Locale.setDefault(locale);
        Configuration configuration=new Configuration();
        configuration.locale=locale;
        getBaseContext().getResources().updateConfiguration(configuration,getBaseContext().getResources().getDisplayMetrics());
    }

    @Override
    public void onResume() {
      super.onResume();
    }

    private void GetDbData() {
        try {
            // The default gateway id is stored as a string under defgid in the aryo preferences
            // file; a missing key gives "0".
            SharedPreferences sharedPreferences = getSharedPreferences("aryo", Context.MODE_PRIVATE);
            dbgateway gateway = new dbgateway(this);
            ArrayList<Model_Gateway> mGatewayList = gateway.getAllGateway();
            // On an empty table one default gateway row is inserted and the list is re-read, so
            // the get(0) below has an element.
            if (mGatewayList.size() == 0) {
                gateway.insertGateway("دستگاه یک", "11111111", "203.0.113.10", 0, "admin", "PASSWORD_PLACEHOLDER");
                mGatewayList = gateway.getAllGateway();
            }
            program.defaultid = Integer.valueOf(sharedPreferences.getString("defgid", "0"));
            // An id of 0 means no saved choice, so the first row's id is used. For example, a
            // stored "0" with rows of ids 7 and 9 gives 7.
            if (program.defaultid == 0) {
                program.defaultid = mGatewayList.get(0).id;
            }
            Cursor cursor = gateway.getData(program.defaultid);
            // If no row matches defaultid, the column reads below throw and the catch shows the
            // error toast.
            cursor.moveToFirst();

            program.MqttAddress = cursor.getString(cursor.getColumnIndex("local_ip"));
            program.MQTTip=cursor.getString(cursor.getColumnIndex("p2p_ip"));
            // conmode 0 selects local mode; any other value selects remote mode.
            if (cursor.getInt(cursor.getColumnIndex("conmode")) == 0) {
                program.IsLocal = true;
            } else {
                program.IsLocal = false;
            }
            if (program.IsLocal) {
                // In local mode the target ip is derived from this phone's own address; an empty
                // result leaves program.ip at its earlier value.
                String x = autoip();
                if (!x.equals(""))
                    program.ip = x;
            } else {
                program.ip = cursor.getString(cursor.getColumnIndex("p2p_ip"));
            }
            program.Username = cursor.getString(cursor.getColumnIndex("uname"));
            program.password = cursor.getString(cursor.getColumnIndex("pass"));
            program.Gateway_name = cursor.getString(cursor.getColumnIndex("name"));
            cursor.close();
        } catch (Exception e) {
            Toast.makeText(context, "Error Get IP", Toast.LENGTH_SHORT).show();
        }
    }

    public static String autoip() {
        String x = getIPAddress(true); // IPv4
        if (x.equals("")) {
            Toast.makeText(context, "به هیچ شبکه ای متصل نیستید", Toast.LENGTH_SHORT).show();
            return "";
        } else {
            // indexOf(...) == 0 tests that the address starts with this prefix.
            if (x.indexOf("192.168.4.") == 0) {
                return "192.168.4.1";
            } else {
                if (x.indexOf("192.168.5.") == 0) {
                    return "192.168.5.1";
                } else
                    return x.substring(0, x.lastIndexOf(".")) + ".166";
            }
        }
    }

    /**
     * Returns the first non-loopback address of the requested family in interface enumeration
     * order, or "" when none is found or enumeration throws. IPv4 is told apart from IPv6 by the
     * absence of a colon. IPv6 results are upper-cased, so fe80::1%wlan0 becomes FE80::1.
     */
    public static String getIPAddress(boolean useIPv4) {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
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
                                int delim = sAddr.indexOf('%'); // drop IPv6 zone suffix
                                return delim < 0 ? sAddr.toUpperCase() : sAddr.substring(0, delim).toUpperCase();
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
        }
        return "";
    }

    ////////////////////////////////////REQUESTS
    public void btninctemp(View view) {
        // The button's tag holds the device's index in program._gridDevice as a decimal string.
        int pos = Integer.valueOf(view.getTag().toString());
        // Raises the set temperature by one, up to 45; at 45 the value stays, but the current
        // state is still sent.
        if (Integer.valueOf(program._gridDevice.get(pos).Pin[0].strStatus.settedtemp) < 45)
            program._gridDevice.get(pos).Pin[0].strStatus.settedtemp = String.valueOf(Integer.valueOf(program._gridDevice.get(pos).Pin[0].strStatus.settedtemp) + 1);
        sendtowaterkooler(pos);
    }

    public void btndectemp(View view) {
        int pos = Integer.valueOf(view.getTag().toString());
        // Lowers by one, down to 5; values are kept as strings and parsed on every use.
        if (Integer.valueOf(program._gridDevice.get(pos).Pin[0].strStatus.settedtemp) > 5)
            program._gridDevice.get(pos).Pin[0].strStatus.settedtemp = String.valueOf(Integer.valueOf(program._gridDevice.get(pos).Pin[0].strStatus.settedtemp) - 1);
        sendtowaterkooler(pos);
    }

    public void btninctime(View view) {
        int pos = Integer.valueOf(view.getTag().toString());
        // While status is "4" the timer buttons change nothing and send nothing.
        if (Integer.valueOf(program._gridDevice.get(pos).Pin[0].strStatus.status)==4)
            return;
        // Across both timer buttons, timernum stays within 0 to 20.
        if (Integer.valueOf(program._gridDevice.get(pos).Pin[0].strStatus.timernum) < 20)
            program._gridDevice.get(pos).Pin[0].strStatus.timernum = String.valueOf(Integer.valueOf(program._gridDevice.get(pos).Pin[0].strStatus.timernum) + 1);
        sendtowaterkooler(pos);
    }
    public void btndectime(View view) {
        int pos = Integer.valueOf(view.getTag().toString());
        if (Integer.valueOf(program._gridDevice.get(pos).Pin[0].strStatus.status)==4)
            return;
        if (Integer.valueOf(program._gridDevice.get(pos).Pin[0].strStatus.timernum) > 0)
            program._gridDevice.get(pos).Pin[0].strStatus.timernum = String.valueOf(Integer.valueOf(program._gridDevice.get(pos).Pin[0].strStatus.timernum) - 1);
        sendtowaterkooler(pos);
    }

    public void btnpumbab_click(View view) {
        int pos = Integer.valueOf(view.getTag().toString());
        // Each mode button toggles. Pressing the mode already active sets status to "4"; otherwise
        // the button's own code replaces the current one ("1" here, and "2", "3" and "0" for the
        // other buttons).
        if (program._gridDevice.get(pos).Pin[0].strStatus.status.equals("1"))
            program._gridDevice.get(pos).Pin[0].strStatus.status = "4";
        else
            program._gridDevice.get(pos).Pin[0].strStatus.status = "1";
        sendtowaterkooler(pos);
    }
    public void btnpubm_click(View view) {
        int pos = Integer.valueOf(view.getTag().toString());
        if (program._gridDevice.get(pos).Pin[0].strStatus.status.equals("2"))
            program._gridDevice.get(pos).Pin[0].strStatus.status = "4";
        else
            program._gridDevice.get(pos).Pin[0].strStatus.status= "2";
        sendtowaterkooler(pos);
    }
    public void btntond_click(View view) {
        int pos = Integer.valueOf(view.getTag().toString());
        if (program._gridDevice.get(pos).Pin[0].strStatus.status.equals("3"))
            program._gridDevice.get(pos).Pin[0].strStatus.status = "4";
        else
            program._gridDevice.get(pos).Pin[0].strStatus.status= "3";
        sendtowaterkooler(pos);
    }
    public void btnauto_click(View view) {
        int pos = Integer.valueOf(view.getTag().toString());
        if (program._gridDevice.get(pos).Pin[0].strStatus.status.equals("0"))
            program._gridDevice.get(pos).Pin[0].strStatus.status = "4";
        else
            program._gridDevice.get(pos).Pin[0].strStatus.status= "0";
        sendtowaterkooler(pos);

    }





    /**
     * Sends the whole current state of one device, not just the changed field. Local mode posts
     * form fields to the gateway's /ChangeWaterKooler over plain HTTP, with an 80 ms vibration.
     * Remote mode wraps the same fields plus a command name in a JSON RPC body posted to the cloud
     * URL for program.DeviceId.
     */
    public void sendtowaterkooler(int pos){
        if (program.IsLocal){
            // formBody must be assigned before run, because run reads it from the field.
            formBody = new FormBody.Builder()
                    .add("id", String.valueOf(program._gridDevice.get(pos).id))
                    .add("issleep",program._gridDevice.get(pos).Pin[0].strStatus.IsSleep )
                    .add("fan", program._gridDevice.get(pos).Pin[0].strStatus.status)
                    .add("temp", program._gridDevice.get(pos).Pin[0].strStatus.settedtemp)
                    .add("timernum", program._gridDevice.get(pos).Pin[0].strStatus.timernum)
                    .add("TimerMode", "0")
                    .build();
            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(80);
            try {
                run("http://"+program.ip+"/ChangeWaterKooler");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }else {
            JSONObject params = new JSONObject();
            try {
                params.put("command", "ChangeWaterKooler");
                params.put("id", String.valueOf(program._gridDevice.get(pos).id));
                params.put("issleep",program._gridDevice.get(pos).Pin[0].strStatus.IsSleep );
                params.put("fan", program._gridDevice.get(pos).Pin[0].strStatus.status);
                params.put("temp", program._gridDevice.get(pos).Pin[0].strStatus.settedtemp);
                params.put("timernum", program._gridDevice.get(pos).Pin[0].strStatus.timernum);
                // TimerMode is sent as "0" in both modes.
                params.put("TimerMode", "0");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            JSONObject jsonObjectType = new JSONObject();
            try {
                // The device fields are nested under params beside the method name, with command
                // among them.
                jsonObjectType.put("method", "Light/api/changerele");
                jsonObjectType.put("params", params);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // If a put above threw, the remaining fields are missing, but the body is still built
            // and sent.
            formBody =  RequestBody.create(jsonObjectType.toString(),JSON);
            try{
                run(program.ClaudURL+"api/rpc/twoway/"+program.DeviceId);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Posts formBody asynchronously to url, using a new OkHttpClient per call. Local mode sends
     * HTTP Basic credentials from program; remote mode sends the login token as a Bearer value in
     * X-Authorization. enqueue reports errors through onFailure rather than by throwing.
     */
    void run(String url) throws IOException {
        OkHttpClient client = new OkHttpClient();
        Request request;
        if (program.IsLocal) {
            String credential = Credentials.basic(program.Username, program.password);
            request = new Request.Builder()
                    .url(url)
                    .post(formBody)
                    .header("Authorization", credential)
                    .build();

        } else {
            request = new Request.Builder()
                    .url(url)
                    .header("X-Authorization", "Bearer " + program._log.token)
                    .post(formBody)
                    .build();
        }
        // Callbacks run on an OkHttp worker thread, so UI work is posted with runOnUiThread.
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Say so and cancel the post on failure.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, "دسترسی امکان پذیر نیست", Toast.LENGTH_SHORT).show();
                    }
                });

                call.cancel();
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // The body is read here on the worker thread, since Android forbids network reads
                // on the UI thread; string() also consumes and closes it.
                final String myResponse = response.body().string();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The reply is parsed into program's device data first, then
                            // MainDesktop redraws from it; a parse or redraw exception shows the
                            // same toast as a network failure.
                            program.TransDevice1(myResponse);
                            MainDesktop.UpdateGrid();
                        } catch (Exception e) {
                            Toast.makeText(context, "دسترسی امکان پذیر نیست", Toast.LENGTH_SHORT).show();
                        }
                    }
                });

            }
        });
    }

}
