/*
 * Confirms and runs one scenario whose name, command count and id arrive as intent extras.
 * btnok_click builds a form body holding the id for the local gateway, or a JSON RPC envelope for
 * the cloud. run then enqueues it with the matching auth header. Both callbacks end in done, which
 * closes the dialog, shows the outcome and finishes the screen.
 */
package com.dravavik.ngv.senveera.senario;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dravavik.ngv.senveera.R;
import com.dravavik.ngv.senveera.program;

import java.io.IOException;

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

/**
 * Shows the tapped scenario's name and number of commands; confirm asks the gateway to run it.
 */
public class actExecuteSenario extends Activity {
    ProgressDialog dialog;
    RequestBody formBody;
    /**
     * Never reset, so one screen instance sends at most one request.
     */
    boolean IsSend=false;
    public static final MediaType JSON= MediaType.get("application/json; charset=utf-8");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_execute_senario);
        ((TextView) findViewById(R.id.lblLabel)).setText(getIntent().getExtras().getString("name"));
        ((TextView) findViewById(R.id.lblcommand)).setText(getIntent().getExtras().getString("countcommand"));
    }

    public void btnok_click(View view){
        if(IsSend)
            return;
        IsSend=true;
        dialog = ProgressDialog.show(this, "", "Running ...", true);
        // The id arrives as an int extra and is sent as a string; a missing key yields 0.
        String senid = String.valueOf(getIntent().getExtras().getInt("senid"));
        try {
            if(program.IsLocal){
                formBody = new FormBody.Builder().add("id", senid).build();
                run("http://" + program.ip + "/ExecuteSenario");
            }else {
                JSONObject params=new JSONObject();
                params.put("command","ExecuteSenario");
                params.put("id",senid);
                JSONObject jsonParam = new JSONObject();
                jsonParam.put("method","ExecuteSenario");
                jsonParam.put("params",params);
                formBody = RequestBody.create(jsonParam.toString(), JSON);
                run(program.ClaudURL + "api/rpc/twoway/"+program.DeviceId);
            }
        } catch (JSONException | IOException e) {
            e.printStackTrace();
        }
    }

    public void btncans_click(View view){
        finish();
    }

    void run(String url) throws IOException {
        Request request;
        if(program.IsLocal)
            request = new Request.Builder().url(url).post(formBody)
                    .header("Authorization", Credentials.basic(program.Username, program.password)).build();
        else
            request = new Request.Builder().url(url).post(formBody)
                    .header("X-Authorization", "Bearer "+program._log.token).build();
        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                done(false);
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is closed unread because only the status code decides the outcome, and
                // that code stays readable after close.
                response.close();
                done(response.isSuccessful());
            }
        });
    }

    /**
     * Posts to the UI thread because both callbacks arrive on an OkHttp background thread. ran
     * picks the toast text, and the screen finishes either way.
     */
    void done(final boolean ran) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
                Toast.makeText(actExecuteSenario.this, ran ? "عملیات با موفقیت انجام شد" : "دسترسی امکان پذیر نیست", Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }
}
