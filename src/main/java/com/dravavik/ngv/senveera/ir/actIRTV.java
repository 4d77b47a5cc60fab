/*
 * Sends IR remote codes for a TV on one pin of a device: each button holds its code in its tag,
 * and a tap posts that code to the controller. ChangeIRTV allows one request at a time through the
 * static IsSend flag, shows a progress dialog, builds formBody and calls run. run posts the body
 * asynchronously and clears IsSend and the dialog in both callbacks. program.IsLocal decides
 * whether the request goes straight to the local controller or through the cloud RPC endpoint.
 */
package com.dravavik.ngv.senveera.ir;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dravavik.ngv.senveera.ProgressedDialog;
import com.dravavik.ngv.senveera.R;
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

public class actIRTV extends Activity {

    public static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    RequestBody formBody;

    /**
     * Index into program._gridDevice and into that device's Pin array, read from the launching
     * Intent; the pin's id goes with every code.
     */
    public static int DevicePostision, DevicePin;
    /**
     * Set by ChangeIRTV and cleared by both request callbacks, so a second tap during a send and
     * taps on the settings icon are ignored.
     */
    public static boolean IsSend = false;
    public static Dialog dialog;

    public ImageView imgsetting;
    public static TextView packname;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLocale();
        setContentView(R.layout.act_irtv);
        Bundle bundle = this.getIntent().getExtras();
        // The extras must hold "deviceposition" and "DevicePin"; a missing int key reads as 0.
        DevicePostision = bundle.getInt("deviceposition");
        DevicePin = bundle.getInt("DevicePin");


        imgsetting = findViewById(R.id.imgsetting);
        imgsetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (IsSend)
                    return;

                Intent intent = new Intent(actIRTV.this, actDeviceSetting.class);
                Bundle b = new Bundle();
                b.putInt("deviceposition", DevicePostision);

                intent.putExtras(b);
                startActivityForResult(intent, 1002);
                overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
            }
        });
    }

    public void btnBack_onclick(View view) {
        finish();
    }

    private void setLocale() {
        Locale locale = new Locale(program.Lang);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
    }

    /**
     * Button handler: v must be an ImageButton whose tag holds the IR code to send. The code is
     * sent once ("repeat" is "1") together with the pin's id.
     */
    public void ChangeIRTV(View v) {
        if (IsSend)
            return;
        // The flag is raised before any work, so a quick second tap returns early until a callback
        // clears it.
        IsSend = true;
        ImageButton btn = (ImageButton) v;
        dialog = new Dialog(this);
        ProgressedDialog.ShowDialog(dialog);

        formBody = new FormBody.Builder()
                .add("repeat", "1")
                .add("Code", btn.getTag().toString())
                .add("id", String.valueOf(program._gridDevice.get(DevicePostision).Pin[DevicePin].id))
                .build();
        Vibrator ve = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        ve.vibrate(80);


        if (program.IsLocal) {
            try {
                // Local path: posts the form straight to the controller at program.ip.
                run("http://" + program.ip + "/IR/api/sendIRTV", "changerele");
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            // Cloud path: the same fields are wrapped as
            // {"method":"IR/api/sendIRTV","params":{...}}, and params also carries a "command"
            // entry.
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("command", "IR/api/sendIRTV");
                jsonObject.put("repeat", "1");
                jsonObject.put("Code", btn.getTag().toString());
                jsonObject.put("id", String.valueOf(program._gridDevice.get(DevicePostision).Pin[DevicePin].id));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            JSONObject jsonObject1 = new JSONObject();

            try {
                jsonObject1.put("method", "IR/api/sendIRTV");
                jsonObject1.put("params", jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Replaces the form body, so run posts the JSON; this must come before the run call.
            formBody = RequestBody.create(jsonObject1.toString(), JSON);
            try {
                run(program.ClaudURL + "api/rpc/twoway/" + program.DeviceId, "changerele");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    void run(String url, String mode) throws IOException {
        // A new OkHttpClient is built on every call.
        OkHttpClient client = new OkHttpClient();
        Request request = null;
        // Local requests use HTTP Basic credentials in Authorization; cloud requests send
        // program._log.token as a Bearer value in X-Authorization.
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

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                actIRTV.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(actIRTV.this, "دسترسی امکان پذیر نیست", Toast.LENGTH_SHORT).show();
                        dialog.hide();
                        dialog.dismiss();
                    }
                });
                call.cancel();
                IsSend = false;
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                final String myResponse = response.body().string();
                actIRTV.this.runOnUiThread(new Runnable() {
                    public void run() {
                        dialog.hide();
                        dialog.dismiss();
                        IsSend = false;
                        // The dialog and IsSend are cleared first; a non-2xx reply then only shows
                        // the toast and returns, so only successful bodies reach TransDevice1.
                        if (!response.isSuccessful()) {
                            Toast.makeText(actIRTV.this, "دسترسی امکان پذیر نیست", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        program.TransDevice1(myResponse);
                    }
                });

            }
        });
    }


}
