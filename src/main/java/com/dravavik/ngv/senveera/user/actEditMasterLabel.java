/*
 * Edits the label of one device, or releases it, where the device is picked by its index in
 * program._GridData.data. The index arrives in the "deviceposition" extra. btnok_click builds a
 * full device JSON with the new label and posts it to api/device. btndelet_click clears formBody,
 * so run sends a DELETE to that device's claim endpoint instead. The static IsSend flag blocks a
 * second request until a callback clears it. A 200 reply returns RESULT_OK, sets
 * actMasterList.IsRefresh, and closes the screen.
 */
package com.dravavik.ngv.senveera.user;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.dravavik.ngv.senveera.ProgressedDialog;
import com.dravavik.ngv.senveera.R;
import com.dravavik.ngv.senveera.ServiceLocator;
import com.dravavik.ngv.senveera.program;

import java.io.IOException;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class actEditMasterLabel extends Activity {
    int DevicePostision;
    EditText txtpackname;
    public static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    RequestBody formBody;
    private OkHttpClient client = ServiceLocator.getInstance().getOkHttpClient();
    public static Dialog dialog;
    /**
     * Static, so it is shared across instances of this screen. It is set by the two buttons and
     * cleared only in the callbacks.
     */
    public static boolean IsSend;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLocale();
        setContentView(R.layout.act_edit_master_label);
        Bundle extras = getIntent().getExtras();
        // Bundle.getInt gives 0 when the key is absent, which would silently select the first
        // device.
        DevicePostision = extras.getInt("deviceposition");
        txtpackname = findViewById(R.id.txtpackname);
        // Only a null label falls back to the name. An empty label leaves the field empty.
        if (program._GridData.data[DevicePostision].label == null) {
            txtpackname.setText(program._GridData.data[DevicePostision].name);
        } else {
            txtpackname.setText(program._GridData.data[DevicePostision].label);
        }
    }

    private void setLocale() {
        Locale locale = new Locale(program.Lang);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config,
                getBaseContext().getResources().getDisplayMetrics());
    }

    public void btncans_click(View view) {
        finish();
    }

    public void btndelet_click(View view) {
        if (IsSend) {
            return;
        }
        IsSend = true;
        // A null formBody is what makes run issue a DELETE instead of a POST.
        formBody = null;
        dialog = new Dialog(this);
        ProgressedDialog.ShowDialog(dialog);
        try {
            // The device name is placed in the path. For example, name D1 gives ClaudURL +
            // "api/customer/device/D1/claim".
            run(program.ClaudURL + "api/customer/device/" + program._GridData.data[DevicePostision].name + "/claim");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void btnok_click(View view) {
        if (IsSend) {
            return;
        }
        IsSend = true;
        JSONObject jsonid = new JSONObject();
        try {
            // Appending "" turns the id into a string before it is put in the JSON.
            jsonid.put("id", program._GridData.data[DevicePostision].id.id + "");
            jsonid.put("entityType", program._GridData.data[DevicePostision].id.entityType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONObject jsontenantRef = new JSONObject();
        try {
            jsontenantRef.put("id", program._GridData.data[DevicePostision].tenantId.id + "");
            jsontenantRef.put("entityType", program._GridData.data[DevicePostision].tenantId.entityType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONObject jsoncustomerRef = new JSONObject();
        try {
            jsoncustomerRef.put("id", program._GridData.data[DevicePostision].customerId.id + "");
            jsoncustomerRef.put("entityType", program._GridData.data[DevicePostision].customerId.entityType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The nested objects give deviceData = {"transportConfiguration": {"type": "MQTT"}}.
        JSONObject jsontransport = new JSONObject();
        try {
            jsontransport.put("type", "MQTT");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONObject jsondeviceData = new JSONObject();
        try {
            jsondeviceData.put("transportConfiguration", jsontransport);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The top-level body has id, tenantId and customerId objects, the unchanged name, the
        // label typed by the user, and deviceData.
        JSONObject bodyobj = new JSONObject();
        try {
            bodyobj.put("id", jsonid);
            bodyobj.put("tenantId", jsontenantRef);
            bodyobj.put("customerId", jsoncustomerRef);
            bodyobj.put("name", program._GridData.data[DevicePostision].name);
            bodyobj.put("label", txtpackname.getText().toString());
            bodyobj.put("deviceData", jsondeviceData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A non-null formBody makes run send this as a POST.
        formBody = RequestBody.create(bodyobj.toString(), JSON);
        Log.d("outputjson", bodyobj.toString());

        dialog = new Dialog(this);
        ProgressedDialog.ShowDialog(dialog);
        try {
            run(program.ClaudURL + "api/device");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks the HTTP method from formBody: POST when it is set, DELETE when it is null. Both carry
     * the bearer token from program._log.
     */
    void run(String url) throws IOException {
        Request request = null;
        if (formBody != null) {
            request = new Request.Builder()
                    .url(url)
                    .post(formBody)
                    .header("X-Authorization", "Bearer " + program._log.token)
                    .build();
        } else {
            request = new Request.Builder()
                    .url(url)
                    .delete()
                    .header("X-Authorization", "Bearer " + program._log.token)
                    .build();
        }
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        IsSend = false;
                        Toast.makeText(actEditMasterLabel.this, R.string.cantaccess, Toast.LENGTH_SHORT).show();
                        dialog.hide();
                        dialog.dismiss();
                    }
                });
                call.cancel();
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // The body is read to the end, which also closes it. Its content is not used; only
                // the status code decides the outcome.
                response.body().string();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The flag is cleared before the status check, so a failed reply still
                        // allows another attempt.
                        IsSend = false;
                        dialog.hide();
                        dialog.dismiss();
                        // Any status other than exactly 200, including other 2xx codes, is treated
                        // as failure.
                        if (response.code() != 200) {
                            Toast.makeText(actEditMasterLabel.this, R.string.cantaccess, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        setResult(RESULT_OK);
                        // Tells actMasterList to reload its data when it is shown again.
                        actMasterList.IsRefresh=true;
                        finish();
                    }
                });
            }
        });
    }

}
