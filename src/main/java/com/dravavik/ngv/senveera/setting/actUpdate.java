/*
 * A firmware update screen for one device, which talks straight to that device's own ip rather
 * than the hub address. onCreate shows a progress dialog and sends a GET to /checkupdate. The
 * reply is parsed into Model_update, which fills five text views and sets canupdate. The update
 * button only sends /update after that flag is true. run chooses what to do with a reply by its
 * command string: "checkupdate" fills the screen, and any other value shows a start toast and
 * closes the screen.
 */
package com.dravavik.ngv.senveera.setting;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.GsonBuilder;
import com.dravavik.ngv.senveera.Model.Model_update;
import com.dravavik.ngv.senveera.ProgressedDialog;
import com.dravavik.ngv.senveera.R;
import com.dravavik.ngv.senveera.program;

import java.io.IOException;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class actUpdate extends Activity {
    int DevicePostision;
    RequestBody formBody;
    /**
     * canupdate stays false until a check reply sets it, so the update button only shows a toast
     * before the device answers.
     */
    boolean IsSend=false, canupdate=false;
    Dialog dialog;
    TextView txtcurrentversion,txtlastversion,txtsizefile,txtstatus,txttext;


    //region --------------------------------------------- ( Oncreate )

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLocale();
        setContentView(R.layout.act_update);

        DevicePostision= this.getIntent().getExtras().getInt("deviceposition");

        txtcurrentversion=findViewById(R.id.txtcurrentversion);
        txtlastversion=findViewById(R.id.txtlastversion);
        txtsizefile=findViewById(R.id.txtsizefile);
        txtstatus=findViewById(R.id.txtstatus);
        txttext=findViewById(R.id.txttext);


        IsSend=true;

        // A null body makes run send a plain GET.
        formBody = null;


        dialog = new Dialog(this);
        ProgressedDialog.ShowDialog(dialog);

        try {
            run( "http://" + program._gridDevice.get(DevicePostision).ip + "/checkupdate","checkupdate");
        } catch (
                IOException e) {
            e.printStackTrace();
        }

    }

    //endregion --------------------------------------------- ( Oncreate )


    //region --------------------------------------------- ( Others )

    private void setLocale() {
        Locale locale = new Locale(program.Lang);
        Locale.setDefault(locale);

        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config,
                getBaseContext().getResources().getDisplayMetrics());
    }

    //endregion --------------------------------------------- ( Others )


    //region --------------------------------------------- ( Button Event )

    public void btncancel_click(View view) {
        finish();
    }

    public void btnUpdate_click(View view) {

        // This covers both a check that has not returned yet and a device that reported can_update
        // as false.
        if (canupdate==false){
            Toast.makeText(this, "امکان بروزرسانی وجود ندارد", Toast.LENGTH_SHORT).show();
        }else {

            // The body is cleared so the update request is also sent as a GET.
            formBody = null;



            try {
                // Any command other than "checkupdate" takes the else branch in the callback,
                // which shows a toast and finishes.
                run("http://" + program._gridDevice.get(DevicePostision).ip + "/update", "changerele");
            } catch (
                    IOException e) {
                e.printStackTrace();
            }
        }

    }

    //endregion --------------------------------------------- ( Button Event )


    //region --------------------------------------------- ( Communication )

    void run(String urlservice, final String command ) throws IOException {

        // A new client is built for each call here, unlike the shared client used by
        // actDeviceSetting.
        OkHttpClient client = new OkHttpClient();

        String basicAuth= Credentials.basic(program.Username,program.password);

        Request request;

        // Request.Builder defaults to GET, so only a non-null formBody turns the request into a
        // POST.
        if (formBody != null) {
            request = new Request.Builder().url(urlservice).post(formBody).header("Authorization", basicAuth).build();
        }else{
            request = new Request.Builder().url(urlservice).header("Authorization", basicAuth).build();
        }

        client.newCall(request).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) {
                actUpdate.this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        Toast.makeText(actUpdate.this, "دسترسی امکان پذیر نیست", Toast.LENGTH_SHORT).show();
                        dialog.hide();
                        dialog.dismiss();
                    }
                });
                call.cancel();

                IsSend=false;
            }

            @Override public void onResponse(Call call, Response response) throws IOException {
                // The body is read on the OkHttp thread before switching to the UI thread, because
                // reading it blocks.
                final String myResponse = response.body().string();

                actUpdate.this.runOnUiThread(new Runnable() {
                    @Override public void run() {

                        dialog.hide();
                        dialog.dismiss();

                        if (command.equals("checkupdate")) {

                            IsSend=false;

                            // Gson fills the model by matching JSON keys to field names such as
                            // current_version and can_update.
                            Model_update model = new GsonBuilder().create().fromJson(myResponse, Model_update.class);

                            txtcurrentversion.setText(model.current_version);
                            txtlastversion.setText(model.last_version);
                            txtsizefile.setText(model.size);
                            txtstatus.setText(model.status);
                            // Setting this flag allows btnUpdate_click to send /update.
                            canupdate=model.can_update;
                            txttext.setText(model.text);

                        }else{
                            Toast.makeText(actUpdate.this, "آپدیت شروع شد", Toast.LENGTH_SHORT).show();

                            // The screen closes as soon as the device accepts the request, without
                            // waiting for the update to finish.
                            finish();
                        }




                    }});
            }
        });
    }

    //endregion --------------------------------------------- ( Communication )
}
