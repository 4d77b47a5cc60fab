/*
 * Registers a new user by e-mail. btnok_click skips an empty field or a request already in flight,
 * shows a progress dialog and puts {"email": ...} into formBody. run posts it with the Bearer
 * token from program._log.token. The callbacks return to the UI thread to close the dialog and
 * report the outcome.
 */
package com.dravavik.ngv.senveera.user;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.dravavik.ngv.senveera.ProgressedDialog;
import com.dravavik.ngv.senveera.R;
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

public class actNewUser extends Activity {
    EditText txtmail;
    public static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    RequestBody formBody;
    /**
     * True between a send and its callback, so repeated taps on OK do not queue duplicate
     * registrations.
     */
    boolean IsSend = false;

    public static Dialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applied before setContentView so the inflated layout uses the language in program.Lang.
        setLocale();
        setContentView(R.layout.act_new_user);
        txtmail = findViewById(R.id.txtmail);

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

    public void btncans_click(View view) {
        this.finish();
    }

    public void btnok_click(View view) {
        if (txtmail.getText().toString().equals("")) {
            return;
        }
        if (IsSend) return;
        IsSend = true;
        dialog = new Dialog(this);
        ProgressedDialog.ShowDialog(dialog);
        JSONObject jsonobject = new JSONObject();
        try {
            jsonobject.put("email", txtmail.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // run posts whatever formBody holds, so the body has to be built before run is called.
        formBody = RequestBody.create(jsonobject.toString(), JSON);
        try {
            run(program.ClaudURL + "api/plugins/selfRegister/user");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    void run(String url) throws IOException {
        // Builds a new client on every call; the shared ServiceLocator client used by the other
        // screens here is not involved.
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().
                url(url).header("X-Authorization", "Bearer " + program._log.token).
                post(formBody)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                actNewUser.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // String.valueOf turns a null exception message into the text "null"
                        // instead of throwing.
                        Toast.makeText(actNewUser.this, String.valueOf(e.getMessage()), Toast.LENGTH_SHORT).show();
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
                actNewUser.this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        dialog.hide();
                        dialog.dismiss();
                        IsSend = false;
                        // On 200 the screen stays open with the mail-sent toast. Any other status
                        // shows the raw response body as the toast and then closes the screen.
                        if (response.code() == 200) {
                            Toast.makeText(actNewUser.this, R.string.sendmailpass, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(actNewUser.this, myResponse, Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    }
                });
            }
        });
    }

}
