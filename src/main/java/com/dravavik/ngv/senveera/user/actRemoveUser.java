/*
 * Confirms and deletes one self-registered user. onCreate shows the "mail" extra and keeps the
 * "id" extra. The OK button sends a DELETE for that id with the Bearer token and opens a progress
 * dialog, while the no button returns RESULT_CANCELED. On any response the screen finishes, and it
 * returns RESULT_OK only for the server's exact removal message.
 */
package com.dravavik.ngv.senveera.user;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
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
import okhttp3.Response;

public class actRemoveUser extends Activity {
    TextView txtName;
    /**
     * The id of the user to delete, taken from the "id" extra; it stays null when the screen opens
     * without extras.
     */
    String id;
    private OkHttpClient client = ServiceLocator.getInstance().getOkHttpClient();

    public static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    public static Dialog dialog;
    boolean IsSend = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLocale();
        setContentView(R.layout.act_remove_user);
        txtName = findViewById(R.id.txtName);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            txtName.setText(extras.getString("mail"));
            id = extras.getString("id");
        }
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

    public void btnno_click(View view) {
        // Set explicitly so the caller can tell a refusal from a confirmed delete.
        setResult(Activity.RESULT_CANCELED);
        this.finish();
    }

    public void btnok_click(View view) {
        try {
            // The id becomes the last path segment. For example, id "abc" gives
            // ".../api/plugins/selfRegister/user/abc".
            run(program.ClaudURL + "api/plugins/selfRegister/user/" + id);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Created after run has queued the call. The callbacks reach it through runOnUiThread,
        // which posts the work to run after this click handler returns.
        dialog = new Dialog(this);
        ProgressedDialog.ShowDialog(dialog);
    }

    void run(String url) throws IOException {
        Request request;
        request = new Request.Builder().
                url(url).
                delete().
                header("X-Authorization", "Bearer " + program._log.token)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                actRemoveUser.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(actRemoveUser.this, R.string.cantaccess, Toast.LENGTH_SHORT).show();
                        dialog.hide();
                        dialog.dismiss();
                    }
                });
                call.cancel();
                IsSend = false;
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // The body is read on the callback thread, and only the string goes to the UI
                // thread.
                final String myResponse = response.body().string();
                actRemoveUser.this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        dialog.hide();
                        dialog.dismiss();
                        IsSend = false;
                        // Compared as an exact string, so spacing and key order must match. Any
                        // other body, including an error reply, leaves the result unset, and the
                        // caller then receives RESULT_CANCELED.
                        if (myResponse.equals("{\"message\": \"User is removed.\"}")) {
                            setResult(Activity.RESULT_OK);
                        }
                        // Runs for every response, so the screen closes whether or not the delete
                        // succeeded.
                        finish();
                    }
                });
            }
        });
    }
}
