/*
 * Asks the server to send a password-reset mail for the name typed on screen. onCreate fills the
 * field from the saved "DefUser" preference. btn_forgetpass checks the input, puts the name in a
 * JSON body under "email" and hands it to run, which posts it without any auth header through the
 * client from ServiceLocator. The callbacks return to the UI thread to close the progress dialog,
 * clear IsSend and show a toast chosen by the outcome.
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

public class actForgetPassword extends Activity {
    private SharedPreferences preferences;
    private OkHttpClient client = ServiceLocator.getInstance().getOkHttpClient();

    EditText txtusername;
    public static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    RequestBody formBody;
    /**
     * True while a request is in flight, so extra taps on the button send nothing; both callbacks
     * set it back to false.
     */
    boolean IsSend = false;
    /**
     * Held in a field so the network callbacks can close it; each send replaces it with a new
     * Dialog.
     */
    public static Dialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView so the layout inflates with strings in the chosen
        // language.
        setLocale();
        setContentView(R.layout.act_forget_password);
        txtusername = findViewById(R.id.txtusername);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // getString falls back to an empty string when no default user was saved, which leaves the
        // field blank.
        txtusername.setText(preferences.getString("DefUser", ""));

    }

    private void setLocale() {
        // Makes the language code in program.Lang the JVM default and pushes it into the base
        // context's resources, so later resource lookups on this screen resolve in that language.
        Locale locale = new Locale(program.Lang);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(
                config,
                getBaseContext().getResources().getDisplayMetrics());
    }

    public void btnBack_onclick(View view) {
        this.finish();
    }

    public void btn_forgetpass(View view) {
        // An empty field returns before IsSend is touched, so the user can type and tap again.
        if (txtusername.getText().toString().equals("")) {
            return;
        }
        if (IsSend) return;
        IsSend = true;
        dialog = new Dialog(this);
        ProgressedDialog.ShowDialog(dialog);
        JSONObject jsonobject = new JSONObject();
        try {
            jsonobject.put("email", txtusername.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // run reads formBody from the field, so it has to be set before run is called.
        formBody = RequestBody.create(jsonobject.toString(), JSON);
        try {
            run(program.ClaudURL + "api/noauth/resetPasswordByEmail");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    void run(String url) throws IOException {
        Request request;
        request = new Request.Builder().
                url(url).
                post(formBody)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // OkHttp calls this on a background thread, but toasts and dialog calls have to
                // run on the UI thread.
                actForgetPassword.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(actForgetPassword.this, R.string.cantaccess, Toast.LENGTH_SHORT).show();
                        dialog.hide();
                        dialog.dismiss();
                    }
                });
                call.cancel();
                // Clearing the flag lets the user retry after a network error.
                IsSend = false;
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // The body is read and thrown away. Only the status code decides which message
                // appears. A connection lost while reading it ends as a failure.
                try {
                    response.body().string();
                } catch (IOException e) {
                    onFailure(call, e);
                    return;
                }
                actForgetPassword.this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        dialog.hide();
                        dialog.dismiss();
                        IsSend = false;
                        // Only status 200 counts as sent; any other code, such as 404 or 500,
                        // shows the same cantaccess message as a network failure.
                        if (response.code() == 200) {
                            Toast.makeText(actForgetPassword.this, R.string.sendmailpass, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(actForgetPassword.this, R.string.cantaccess, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }
}
