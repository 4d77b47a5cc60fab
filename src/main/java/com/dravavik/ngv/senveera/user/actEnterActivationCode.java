/*
 * Verifies a signup code within a 480-second window counted from program.startTime. The signup
 * details come from the intent extras. A Timer ticks once a second on the UI thread, updating the
 * countdown text and the seek bar, and closes the screen when the window runs out. btn_ok sends
 * the code and every detail as URL-encoded query parameters in a GET. The reply's message decides
 * whether the result is RESULT_OK or RESULT_CANCELED.
 */
package com.dravavik.ngv.senveera.user;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dravavik.ngv.senveera.Model.Model_checkphonecode;
import com.dravavik.ngv.senveera.ProgressedDialog;
import com.dravavik.ngv.senveera.R;
import com.dravavik.ngv.senveera.ServiceLocator;
import com.dravavik.ngv.senveera.program;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;

import me.tankery.lib.circularseekbar.CircularSeekBar;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class actEnterActivationCode extends Activity {
    public static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    RequestBody formBody;
    private OkHttpClient client = ServiceLocator.getInstance().getOkHttpClient();
    EditText txtactivationcode;
    TextView txttime;
    String Fullname;
    String Mobile;
    String Email;
    String Password;
    String SecretKey;
    public static Dialog dialog;
    boolean IsSend=false;
    Timer timer;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_enter_activation_code);
        final CircularSeekBar seekBar = findViewById(R.id.circularSeekBar);
        // The maximum matches the 480-second window, so progress equals elapsed seconds.
        seekBar.setMax(480);
        txttime=findViewById(R.id.txttime);
        txtactivationcode=findViewById(R.id.txtactivationcode);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            Fullname=extras.getString("fullname");
            Mobile=extras.getString("mobile");
            Email=extras.getString("email");
            Password=extras.getString("password");
            // The extra key is spelled "SecreteKey", and the sender must use that same spelling.
            SecretKey=extras.getString("SecreteKey");
        }
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Elapsed time is measured from program.startTime, not from onCreate, so
                        // reopening this screen continues the same countdown. For example, 100 s
                        // elapsed shows 380 and sets progress to 100.
                        long elapsedMillis = System.currentTimeMillis() - program.startTime;
                        txttime.setText(480 - (elapsedMillis / 1000) + "");
                        if (elapsedMillis / 1000 < 480) {
                            seekBar.setProgress(elapsedMillis / 1000);
                        } else {
                            // Reached once 480 seconds have passed. onDestroy then cancels the
                            // timer.
                            finish();
                        }
                    }
                });
            }
        };
        timer = new Timer();
        // The first tick runs immediately, then one tick follows every 1000 ms.
        timer.scheduleAtFixedRate(timerTask, 0, 1000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the ticks so no runnable is posted for a destroyed screen.
        timer.cancel();
    }

    public void btn_cancel(View view) {
        finish();
    }

    public void btn_ok(View view) {
        if(txtactivationcode.getText().toString().equals("")){
            Toast.makeText(this,R.string.invaliddata,Toast.LENGTH_SHORT).show();
        }else {
            // Ignores repeated taps while a request is in flight. The flag is cleared in both
            // callbacks.
            if (IsSend) { return;}
            IsSend=true;
            dialog = new Dialog(this);
            ProgressedDialog.ShowDialog(dialog);
        try {
            run("http://iot.example:8000/checkphonecode.php?phone=" + encode(Mobile) + "&SecreteKey=" + encode(SecretKey) + "&code=" + encode(txtactivationcode.getText().toString()) + "&fullname=" + encode(Fullname) + "&mail=" + encode(Email) + "&pass=" + encode(Password) + "&company=company.example");
        } catch (IOException e) {
            e.printStackTrace();
        }
        }
    }

    // Escapes a query parameter value; a missing value is sent as "null"
    private static String encode(String value) throws IOException {
        return URLEncoder.encode(String.valueOf(value), "UTF-8");
    }

    void run (String url) throws IOException {
        Request request = new Request.Builder()
                .url(url)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // String.valueOf turns a null exception message into the text "null".
                        Toast.makeText(actEnterActivationCode.this, String.valueOf(e.getMessage()), Toast.LENGTH_SHORT).show();
                        dialog.hide();
                        dialog.dismiss();
                    }
                });
                call.cancel();
                IsSend=false;
            }

            @Override public void onResponse(Call call, final Response response) throws IOException {
                final String myResponse = response.body().string();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialog.hide();
                        dialog.dismiss();
                        IsSend=false;
                        // A non-200 reply shows the raw response body as the toast text.
                        if (response.code() == 200) {
                            Gson gson = new GsonBuilder().create();
                            Log.d("smssignuperror",myResponse);
                            Model_checkphonecode checkphonecode = gson.fromJson(myResponse, Model_checkphonecode.class);
                            // Only this exact message counts as an invalid code. Any other message
                            // in a 200 reply, for example "ok", is treated as success.
                            if(checkphonecode.message.equals("Your Entred Code Is Invalid")){
                                // The screen stays open after an invalid code so the user can try
                                // again before time runs out.
                                setResult(RESULT_CANCELED);
                                Toast.makeText(actEnterActivationCode.this,R.string.invaliddata,Toast.LENGTH_SHORT).show();
                            }else{
                                setResult(RESULT_OK);
                                Toast.makeText(actEnterActivationCode.this,R.string.signupsaccessfully,Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        } else {
                            Toast.makeText(actEnterActivationCode.this,myResponse,Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }
}
