/*
 * Screen for renaming a device (pack), chosen by the deviceposition extra as an index into
 * program._gridDevice. onCreate applies the saved language and fills the text box with the current
 * name. OK builds the body and calls run: form fields packid and packname locally, or a JSON RPC
 * envelope for the cloud. On a successful reply, run hands the body to program.TransDevice1 and
 * closes the screen; failures show a toast and leave it open. The static IsSend flag ignores
 * further OK presses while a request is pending.
 */
package com.dravavik.ngv.senveera.setting;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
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
import okhttp3.Credentials;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class actChangePackName extends Activity {

    EditText txtpackname;
    int DevicePostision;
    private  OkHttpClient client = ServiceLocator.getInstance().getOkHttpClient();
    /**
     * Static, set in onCreate, so the static HanlerClass can reach and finish this activity.
     */
    public static Context context;
    public static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    RequestBody formBody;
    public static boolean IsSend=false;
    public static Dialog dialog;
    public static  Handler   handler;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The locale is applied before setContentView so the layout inflates with strings for the
        // chosen language.
        setLocale();
        setContentView(R.layout.act_change_pack_name);
        context=this;
        handler = new Handler();
        Bundle bundle = getIntent().getExtras();
        // The launching intent must carry extras: getExtras returns null otherwise and this line
        // throws.
        DevicePostision=bundle.getInt("deviceposition");
        txtpackname=findViewById(R.id.txtpackname);
        // The position must be within program._gridDevice, or get throws.
        txtpackname.setText(program._gridDevice.get(DevicePostision).Name);
    }

    private void setLocale() {
        // program.Lang holds a language code such as "en" or "fa".
        Locale locale = new Locale(program.Lang);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
    }

    /**
     * Cancel closes the screen without sending anything.
     */
    public void btncans_click(View view) {
        finish();
    }

    public void btnok_click(View view) {
        // Ignores the press while a rename is already pending.
        if(IsSend)
            return;
        IsSend=true;
        formBody = new FormBody.Builder().add("packid", String.valueOf(program._gridDevice.get(DevicePostision).id)).add("packname", txtpackname.getText().toString()).build();
        dialog=new Dialog(this);
        ProgressedDialog.ShowDialog(dialog);
        if(program.IsLocal) {
            try {
                run("http://"+ program.ip +"/editpackname");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        else
        {
            // Cloud mode sends an RPC such as
            // {"method":"editpackname","params":{"packid":"3","packname":"Kitchen"}}.
            JSONObject jsonBodyObj = new JSONObject();
            try {
                jsonBodyObj.put("packid", String.valueOf(program._gridDevice.get(DevicePostision).id));
                jsonBodyObj.put("packname",txtpackname.getText().toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            JSONObject jsonBody = new JSONObject();
            try {
                jsonBody.put("method", "editpackname");
                jsonBody.put("params", jsonBodyObj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            formBody = RequestBody.create(jsonBody.toString(),JSON);
            try {
                run(program.ClaudURL + "api/rpc/twoway/" + program.DeviceId);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * POSTs formBody with Basic auth locally or a Bearer token header for the cloud, then handles
     * the result on the UI thread.
     */
    void run(String url) throws IOException {

        Request postRequest=null;

        if(program.IsLocal) {
            String credential = Credentials.basic(program.Username, program.password);
            postRequest = new Request.Builder().url(url).post(formBody).header("Authorization",credential).build();
        }
        else
        {
            postRequest = new Request.Builder().url(url).header("X-Authorization","Bearer " + program._log.token).post(formBody).build();
        }


        client.newCall(postRequest).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

                actChangePackName.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(actChangePackName.this,"دسترسی امکان پذیر نیست",Toast.LENGTH_SHORT).show();
                        dialog.hide();
                        dialog.dismiss();
                        IsSend=false;
                    }
                });
                call.cancel();
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // The body is read on the background thread before switching threads, since it can
                // be consumed only once.
                final String myResponse = response.body().string();
                actChangePackName.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialog.hide();
                        dialog.dismiss();
                        IsSend=false;
                        // On a non-2xx reply the screen stays open for a retry, because the dialog
                        // and flag were already cleared.
                        if(!response.isSuccessful()) {
                            Toast.makeText(actChangePackName.this,"دسترسی امکان پذیر نیست",Toast.LENGTH_SHORT).show();
                            return;
                        }
                        program.TransDevice1(myResponse);
                        // The screen closes only after TransDevice1 has handled a successful
                        // reply.
                        actChangePackName.this.finish();
                    }
                });
            }
        });
    }


    /**
     * Clears IsSend, closes the dialog and finishes the activity through the static context,
     * swallowing any exception.
     */
    public static  class HanlerClass implements Runnable
    {
        private View activity;

        @Override
        public void run() {
            IsSend=false;
            try {
                dialog.hide();
                dialog.dismiss();
                ((Activity) context).finish();
            }
            catch (Exception ex)
            {

            }
        }
    }
}
