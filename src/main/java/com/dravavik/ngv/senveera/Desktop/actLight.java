/*
 * Shows the relay pins of one device from program._gridDevice in a grid and toggles a pin when its
 * cell is tapped. The click handler stores a request body in formBody and then calls run(), which
 * reads that field. When program.IsLocal is set, run() sends a form post with basic auth to
 * program.ip. Otherwise it sends a JSON RPC with a bearer token to program.ClaudURL. The static
 * IsSend flag blocks new taps and the settings button while a request is pending; the callbacks,
 * or a return from another activity, clear it. The static gridView, handler, context and dialog
 * let UpdateGrid and HanlerClass redraw the grid from outside this instance, but only after
 * onCreate has set them.
 */
package com.dravavik.ngv.senveera.Desktop;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.os.Vibrator;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dravavik.ngv.senveera.Model.ModelTblpackagepin;
import com.dravavik.ngv.senveera.ProgressedDialog;
import com.dravavik.ngv.senveera.R;
import com.dravavik.ngv.senveera.ServiceLocator;
import com.dravavik.ngv.senveera.program;
import com.dravavik.ngv.senveera.setting.actDeviceSetting;

import java.io.IOException;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Credentials;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class actLight extends Activity {

    /**
     * Media type of the cloud RPC body that the tap handler builds.
     */
    public static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    /**
     * Every request that run() sends goes through this client, obtained from ServiceLocator.
     */
    private OkHttpClient client = ServiceLocator.getInstance().getOkHttpClient();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Applied before setContentView so that the layout's strings load in program.Lang.
        setLocale();
        setContentView(R.layout.act_light);
        Bundle b = getIntent().getExtras();
        // Index into program._gridDevice that every later lookup uses; a missing key gives 0, the
        // first device.
        DevicePostision = b.getInt("deviceposition");
        // Kept in static fields because UpdateGrid and HanlerClass run without an instance and
        // need them.
        context = this;
        handler = new Handler();
        packname = findViewById(R.id.packname);
        packname.setText(program._gridDevice.get(DevicePostision).Name);
        imgtouchkeyicon = findViewById(R.id.imgtouchkeyicon);
        // Chooses the header icon from the device Mode: 1 and 2 get their own icons, 3, 5 and 6
        // share gang3, and 9 gets the smart icon; any other mode keeps the layout's default image.
        if (program._gridDevice.get(DevicePostision).Mode == 1) {
            imgtouchkeyicon.setImageResource(R.drawable.gang1);
        } else if (program._gridDevice.get(DevicePostision).Mode == 2) {
            imgtouchkeyicon.setImageResource(R.drawable.gang2);
        } else if (program._gridDevice.get(DevicePostision).Mode == 3 || program._gridDevice.get(DevicePostision).Mode == 5 || program._gridDevice.get(DevicePostision).Mode == 6) {
            imgtouchkeyicon.setImageResource(R.drawable.gang3);
        } else if (program._gridDevice.get(DevicePostision).Mode == 9) {
            imgtouchkeyicon.setImageResource(R.drawable.smart_icon);
        }

        imgsetting = findViewById(R.id.imgsetting);
        imgsetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opening settings is ignored while a toggle request is in flight.
                if (IsSend)
                    return;
                Intent intent = new Intent(actLight.this, actDeviceSetting.class);
                Bundle b = new Bundle();
                b.putInt("deviceposition", DevicePostision);
                intent.putExtras(b);
                // Request code 1002 is what onActivityResult checks before rebuilding the grid.
                startActivityForResult(intent, 1002);
                overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
            }
        });

        gridView = findViewById(R.id.gridLight);
        gridView.setAdapter(new Grid_Light(actLight.this, program._gridLight, 0, true));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long arg) {
                // Taps on cells of a Mode 10 device do nothing.
                if (program._gridDevice.get(DevicePostision).Mode == 10)
                    return;
                if (IsSend)
                    return;
                // Set before the request goes out and cleared in both callbacks, so only one
                // toggle runs at a time.
                IsSend = true;
                String status;
                // The label's tag holds "id,state". For "7,0" the status sent is "1"; for "7,1",
                // or any second value other than "0", it is "0". The id part is sent as "id".
                if (((TextView) view.findViewById(R.id.lblLabel)).getTag().toString().split(",")[1].equals("0")) {
                    status = "1";
                } else {
                    status = "0";
                }

                if (program.IsLocal) {
                    formBody = new FormBody.Builder()
                            .add("mode", "0")
                            .add("result", "Device1")
                            .add("status", status)
                            .add("id", ((TextView) view.findViewById(R.id.lblLabel)).getTag().toString().split(",")[0]).build();


                    // The 80 ms vibration happens only on the local path.
                    Vibrator vibe = (Vibrator) getSystemService(VIBRATOR_SERVICE);

                    vibe.vibrate(80);

                    try {
                        actLight.this.run("http://" + program.ip + "/Light/api/changerele/", "changerele");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    // The inner params repeat the toggle fields plus the command path; the outer
                    // object names the same path as its method.
                    JSONObject params = new JSONObject();
                    try {
                        params.put("command", "Light/api/changerele");
                        params.put("result", "Device1");
                        params.put("status", status);
                        params.put("id", ((TextView) view.findViewById(R.id.lblLabel)).getTag().toString().split(",")[0]);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("method", "Light/api/changerele");
                        jsonObject.put("params", params);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    formBody = RequestBody.create(jsonObject.toString(), JSON);
                    try {
                        // The device id is appended to the two-way RPC path.
                        actLight.this.run(program.ClaudURL + "api/rpc/twoway/" + program.DeviceId, "changerele");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }


                }
                // The dialog is set here, after the call is enqueued. This still works because the
                // callbacks post their UI work to this thread, so it runs only after onClick
                // returns.
                dialog = new Dialog(actLight.this);
                ProgressedDialog.ShowDialog(dialog);

            }
        });

    }

    /**
     * Posts to the main-thread handler so it can be called from any thread; it needs onCreate to
     * have set handler, gridView and context.
     */
    public static void UpdateGrid() {
        handler.post(new Runnable() {
            @Override
            public void run() {

                // Saving and restoring the grid state keeps the scroll position across the adapter
                // swap.
                Parcelable state = gridView.onSaveInstanceState();
                gridView.setAdapter(new Grid_Light(context, program._gridLight, 0, true));
                gridView.onRestoreInstanceState(state);
            }
        });
    }

    /**
     * Builds a fresh Configuration from program.Lang and applies it to the base context's
     * resources.
     */
    private void setLocale() {
        Locale locale = new Locale(program.Lang);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
    }

    public void btnBack_onclick(View view) {
        finish();
    }

    public static Dialog dialog;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // IsSend is cleared for any returning activity. Only request 1002 redraws the grid from
        // program._gridLight.
        IsSend = false;
        if (requestCode == 1002) {
            Parcelable state = gridView.onSaveInstanceState();
            gridView.setAdapter(new Grid_Light(actLight.this, program._gridLight, 0, true));
            gridView.onRestoreInstanceState(state);
            IsSend = false;
        }
    }

    RequestBody formBody;

    /**
     * Takes formBody as set by the caller. A reply to "changerele" rebuilds the light grid; any
     * other command parses the reply as a ModelTblpackagepin array into program._gridPackagePin.
     */
    void run(String url, final String command) throws IOException {


        Request request;
        if (program.IsLocal) {
            // The local device uses basic auth from program.Username and program.password; the
            // cloud path uses the session token in X-Authorization.
            String credentials = Credentials.basic(program.Username, program.password);
            request = new Request.Builder()
                    .url(url)
                    .post(formBody)
                    .header("Authorization", credentials)
                    .build();
        } else {
            request = new Request.Builder()
                    .url(url)
                    .header("X-Authorization", "Bearer " + program._log.token)
                    .post(formBody)
                    .build();
        }


        // OkHttp calls these callbacks on a background thread, so all view and dialog work is
        // wrapped in runOnUiThread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                e.printStackTrace();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        Toast.makeText(actLight.this, "دسترسی امکان پذیر نیست", Toast.LENGTH_SHORT).show();
                        dialog.hide();
                        dialog.dismiss();
                    }

                });
                call.cancel();
                IsSend = false;
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // Read on the background thread before posting; string() consumes the body, so it
                // is read only once.
                final String myResponse = response.body().string();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The dialog closes and IsSend clears before the success check, so a
                        // non-2xx reply still unlocks taps.
                        dialog.hide();
                        dialog.dismiss();
                        IsSend = false;
                        if (!response.isSuccessful()) {
                            Toast.makeText(actLight.this, "دسترسی امکان پذیر نیست", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (command.equals("changerele")) {
                            // TransDevice1 parses the reply into program data. _gridLight is then
                            // rebuilt from this device's pins, each pin taking the device Mode for
                            // the adapter.
                            program.TransDevice1(myResponse);
                            program._gridLight.clear();
                            for (int i = 0; i < program._gridDevice.get(DevicePostision).Pin.length; i++) {
                                program._gridDevice.get(DevicePostision).Pin[i].mode = program._gridDevice.get(DevicePostision).Mode;
                                program._gridLight.add(program._gridDevice.get(DevicePostision).Pin[i]);
                            }
                            Parcelable state = gridView.onSaveInstanceState();
                            gridView.setAdapter(new Grid_Light(actLight.this, program._gridLight, 0, true));
                            gridView.onRestoreInstanceState(state);
                        } else {

                            Gson gson = new GsonBuilder().create();
                            // Gson maps the JSON array straight into the model array, which
                            // replaces the contents of _gridPackagePin.
                            ModelTblpackagepin[] myModelArray = gson.fromJson(myResponse, ModelTblpackagepin[].class);
                            program._gridPackagePin.clear();
                            for (int i = 0; i < myModelArray.length; i++) {
                                program._gridPackagePin.add(myModelArray[i]);
                            }
                            Parcelable state = gridView.onSaveInstanceState();
                            gridView.setAdapter(new Grid_Light(actLight.this, program._gridPackagePin, 0, true));
                            gridView.onRestoreInstanceState(state);

                        }


                    }
                });
            }

        });

    }

    /**
     * Runnable that clears IsSend, redraws the grid from program._gridPackagePin and closes the
     * dialog. Errors from the dialog, such as when it was never created, are swallowed.
     */
    public static class HanlerClass implements Runnable {
        @Override
        public void run() {
            IsSend = false;
            Parcelable state = gridView.onSaveInstanceState();
            gridView.setAdapter(new Grid_Light(context, program._gridPackagePin, 0, true));
            gridView.onRestoreInstanceState(state);
            try {
                dialog.hide();
                dialog.dismiss();
            } catch (Exception ignored) {
            }
        }

        private View activity;
    }

    public static GridView gridView;
    public static Handler handler;
    public static Context context;
    /**
     * Shared lock that stops a second toggle or the settings screen from starting while a request
     * is pending.
     */
    public static boolean IsSend = false;
    public static int DevicePostision = 0;
    TextView packname;
    ImageView imgsetting, imgtouchkeyicon;

}
