/*
 * Lists the customer's devices in a grid and opens one of them. onCreate, and onResume when
 * IsRefresh is true, fetch the device list with a GET. Tapping a tile posts an RPC "connect"
 * request for that device, and a long tap opens actEditMasterLabel for it. run builds each request
 * from the formBody field, and its cmd argument decides what the response does. "getdevice" fills
 * program._GridData and the grid; any other value hands the body to program.TransDevice1 and
 * starts MainActivity.
 */
package com.dravavik.ngv.senveera.user;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dravavik.ngv.senveera.MainActivity;
import com.dravavik.ngv.senveera.Model.Model_Data;
import com.dravavik.ngv.senveera.ProgressedDialog;
import com.dravavik.ngv.senveera.R;
import com.dravavik.ngv.senveera.ServiceLocator;
import com.dravavik.ngv.senveera.program;
import com.dravavik.ngv.senveera.setting.actsetting;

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

public class actMasterList extends Activity {
    public static GridView gridView;
    private SharedPreferences preferences;
    private OkHttpClient client = ServiceLocator.getInstance().getOkHttpClient();
    /**
     * Checked in onResume: when true, the list is fetched again and the flag goes back to false,
     * so one setting causes one reload.
     */
    public static boolean IsRefresh;
    public static boolean IsSend;

    public static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    /**
     * Decides the HTTP method in run: null gives a GET, anything else a POST with this body. A tap
     * leaves a POST body here, so each list fetch resets it to null first.
     */
    RequestBody formBody;
    public static Dialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLocale();
        setContentView(R.layout.act_master_list);
        gridView = findViewById(R.id.gridMaster);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Every tap posts the same body {"method":"DeviceList1"}; only the URL names the
                // device.
                JSONObject jsonobject = new JSONObject();
                try {
                    jsonobject.put("method", "DeviceList1");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                formBody = RequestBody.create(jsonobject.toString(), JSON);
                // The device comes from the tapped position. For example, position 2 reads
                // program._GridData.data[2].id.id, which is stored in program.DeviceId and
                // appended to the rpc URL.
                program.DeviceId = program._GridData.data[position].id.id;
                try {
                    run(program.ClaudURL + "api/rpc/twoway/" + program._GridData.data[position].id.id, "connect");
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // The dialog is set after run has queued the call. This works because the
                // callbacks reach the dialog through runOnUiThread, which from a background thread
                // posts the work to run after this listener returns.
                dialog = new Dialog(actMasterList.this);
                ProgressedDialog.ShowDialog(dialog);

            }
        });

        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(actMasterList.this, actEditMasterLabel.class);
                Bundle extras = new Bundle();
                // The editor gets the grid position, not the device id, so it relies on
                // program._GridData still holding the same list.
                extras.putInt("deviceposition", position);
                intent.putExtras(extras);
                startActivityForResult(intent, 1002);
                return true;
            }
        });

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Without this reset a body left from a tap would turn the list request into a POST.
        formBody = null;
        try {
            // Asks for page 0 with a page size of 10, so at most ten devices are listed.
            run(program.ClaudURL + "api/customer/" + program._log.CustomerId + "/deviceInfos?pageSize=10&page=0", "getdevice");
        } catch (IOException e) {
            e.printStackTrace();
        }
        dialog = new Dialog(this);
        ProgressedDialog.ShowDialog(dialog);
    }

    @Override
    public void onResume() {  // After a pause OR at startup
        super.onResume();
        if (IsRefresh) {
            IsRefresh = false;
            formBody = null;
            try {
                run(program.ClaudURL + "api/customer/" + program._log.CustomerId + "/deviceInfos?pageSize=10&page=0", "getdevice");
            } catch (IOException e) {
                e.printStackTrace();
            }
            dialog = new Dialog(this);
            ProgressedDialog.ShowDialog(dialog);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        // Only RESULT_OK from the settings screen (request 1003) sends the user to the login
        // screen and closes this list. A result from the label editor (1002) does nothing here
        // apart from clearing IsSend.
        if (requestCode == 1003 && resultCode == Activity.RESULT_OK) {
            Intent intent = new Intent(actMasterList.this, actlogin.class);
            startActivityForResult(intent, 1002);
            finish();
        }
        // Cleared for every result that comes back, whatever its code.
        IsSend = false;
    }

    private void setLocale() {
        Locale locale = new Locale(program.Lang);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(
                config,
                getBaseContext().getResources().getDisplayMetrics());
    }

    public void btn_setting_click(View view) {
        Intent intent = new Intent(this, actsetting.class);
        startActivityForResult(intent, 1003);
    }

    /**
     * Every request carries the login token from program._log.token as a Bearer value in
     * X-Authorization.
     */
    void run(String url, String cmd) throws IOException {
        Request request;
        if (formBody == null) {
            request = new Request.Builder().
                    url(url).
                    header("X-Authorization", "Bearer " + program._log.token)
                    .build();
        } else {
            request = new Request.Builder().
                    url(url).
                    post(formBody).
                    header("X-Authorization", "Bearer " + program._log.token)
                    .build();
        }
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                actMasterList.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A network failure shows this fixed text instead of the cantaccess string
                        // used for a bad status.
                        Toast.makeText(actMasterList.this, "دسترسی امکان پذیر نیست", Toast.LENGTH_SHORT).show();
                        dialog.hide();
                        dialog.dismiss();
                    }
                });
                call.cancel();
                IsSend = false;
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // The body is read here on the callback thread, where blocking is allowed, and
                // only the finished string is handed to the UI thread.
                final String myResponse = response.body().string();
                actMasterList.this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        dialog.hide();
                        dialog.dismiss();
                        IsSend = false;
                        Gson gson = new GsonBuilder().create();
                        if (cmd.equals("getdevice")) {
                            // The body is parsed before the status is checked, so an expired-token
                            // message is caught even when the reply is not 200.
                            program._GridData = gson.fromJson(myResponse, Model_Data.class);
                            if (program._GridData.message != null && program._GridData.message.equals("Token has expired")) {
                                // Both stored tokens are blanked under the keys "tocken" and
                                // "refreshtocken" before the login screen opens and this one
                                // finishes.
                                preferences.edit().putString("tocken", "").apply();
                                preferences.edit().putString("refreshtocken", "").apply();
                                Intent loginIntent = new Intent(actMasterList.this, actlogin.class);
                                startActivity(loginIntent);
                                actMasterList.this.finish();
                            } else if (response.code() != 200) {
                                Toast.makeText(actMasterList.this, R.string.cantaccess, Toast.LENGTH_SHORT).show();
                            } else {
                                Grid_Master myadaptermaster = new Grid_Master(actMasterList.this, program._GridData.data, 0, true);
                                gridView.setAdapter(myadaptermaster);
                            }
                        } else {
                            // Reached for any cmd other than "getdevice". It marks the session as
                            // not local and gives the raw body to TransDevice1; if that throws,
                            // the exception message is shown and MainActivity is not started.
                            program.IsLocal = false;
                            try {
                                program.TransDevice1(myResponse);
                                Intent intent = new Intent(actMasterList.this, MainActivity.class);
                                startActivity(intent);
                            } catch (Exception e) {
                                Toast.makeText(actMasterList.this, e.getMessage().toString(), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
            }
        });
    }
}
