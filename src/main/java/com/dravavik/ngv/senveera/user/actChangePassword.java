/*
 * Changes the signed-in user's password. btn_changepass validates the three fields, stores a JSON
 * body in formBody, and then calls run, which posts it with the bearer token from program._log. A
 * progress dialog stays up until one of the OkHttp callbacks dismisses it on the UI thread. On
 * success the returned token and refresh token are saved in default shared preferences and the
 * screen closes. Otherwise the server's message or a cantaccess toast is shown.
 */
package com.dravavik.ngv.senveera.user;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dravavik.ngv.senveera.Model.Model_changepass;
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

public class actChangePassword extends Activity {
    public static Dialog dialog;
    /**
     * Media type for the JSON request body built in btn_changepass.
     */
    public static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    RequestBody formBody;
    private SharedPreferences preferences;
    /**
     * Shared client supplied by ServiceLocator rather than created per screen.
     */
    private OkHttpClient client = ServiceLocator.getInstance().getOkHttpClient();
    EditText txtnewusername;
    EditText txtoldusername;
    EditText txtrepnewusername;
    boolean IsSend = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView so the inflated layout resolves its strings in program.Lang.
        setLocale();
        setContentView(R.layout.act_change_password);
        txtoldusername = findViewById(R.id.txtoldusername);
        txtnewusername = findViewById(R.id.txtnewusername);
        txtrepnewusername = findViewById(R.id.txtrepnewusername);
        preferences= PreferenceManager.getDefaultSharedPreferences(this);
    }

    /**
     * Sets program.Lang as the process default locale and pushes it into the base context's
     * resource configuration.
     */
    private void setLocale() {
        Locale locale = new Locale(program.Lang);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
    }

    public void btn_changepass(View view) {
        // The current password must be at least five characters. For example, "abcd" fails with
        // invaliddata and nothing is sent.
        if (txtoldusername.getText().toString().equals("") || txtoldusername.getText().toString().length() < 5) {
            Toast.makeText(this, R.string.invaliddata, Toast.LENGTH_SHORT).show();
        } else if (txtnewusername.getText().toString().equals("") || txtnewusername.getText().toString().length() < 5) {
            Toast.makeText(this, R.string.invaliddata, Toast.LENGTH_SHORT).show();
        } else if(!txtnewusername.getText().toString().equals(txtrepnewusername.getText().toString()))
        {
            Toast.makeText(this, R.string.notsamepass, Toast.LENGTH_SHORT).show();
        }
        else {
            // The request body has the shape {"currentPassword": old, "newPassword": new}.
            JSONObject outputjson = new JSONObject();
            try {
                outputjson.put("currentPassword", txtoldusername.getText().toString());
                outputjson.put("newPassword", txtnewusername.getText().toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // run reads formBody from this field, so it must be assigned before run is called.
            formBody = RequestBody.create(outputjson.toString(), JSON);
            try {
                run(program.ClaudURL+"api/auth/changePassword");
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The dialog is created after the call is enqueued. This still works because the
            // callbacks touch it only inside runOnUiThread, and those posted runnables run after
            // this click handler has returned.
            dialog = new Dialog(actChangePassword.this);
            ProgressedDialog.ShowDialog(dialog);
        }
    }

    public void btnBack_onclick(View view) {
        finish();
    }

    /**
     * Sends an asynchronous POST of formBody to the given URL. Results are handled on OkHttp's
     * background thread and handed to the UI thread.
     */
    void run (String url) throws IOException {
        Request request = new Request.Builder()
                .url(url).header("X-Authorization","Bearer "+program._log.token)
                .post(formBody)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(actChangePassword.this, R.string.cantaccess, Toast.LENGTH_SHORT).show();
                        dialog.hide();
                        dialog.dismiss();
                    }
                });
                // Runs on the background thread, independently of the posted runnable that
                // dismisses the dialog.
                call.cancel();
                IsSend=false;
            }

            @Override public void onResponse(Call call, final Response response) throws IOException {
                // The body is read here on the background thread because reading a network stream
                // on the main thread is not allowed.
                final String myResponse = response.body().string();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Gson gson = new GsonBuilder().create();
                        try {
                            Model_changepass _passwordchange = gson.fromJson(myResponse, Model_changepass.class);
                            // A non-empty token in the reply is the only sign of success. Any
                            // other reply shows the server's message.
                            if(_passwordchange.token!=null&&!_passwordchange.token.equals("")) {
                                // Saved under the keys "tocken" and "refreshtocken" exactly;
                                // readers must use the same spellings.
                                preferences.edit().putString("tocken", _passwordchange.token).apply();
                                preferences.edit().putString("refreshtocken", _passwordchange.refreshToken).apply();
                                Toast.makeText(actChangePassword.this,R.string.changepasssuccess,Toast.LENGTH_SHORT).show();
                                finish();
                            }else{
                                Toast.makeText(actChangePassword.this, _passwordchange.message, Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            Toast.makeText(actChangePassword.this, R.string.cantaccess, Toast.LENGTH_SHORT).show();
                        }
                        IsSend=false;
                        dialog.hide();
                        dialog.dismiss();
                    }
                });
            }
        });
    }
}
