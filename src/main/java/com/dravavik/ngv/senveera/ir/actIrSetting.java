/*
 * Lets the user set up three IR pins of one device from program._gridDevice, which is picked by
 * the "deviceposition" extra, and sends each pin's setting to the device. onCreate fills a mode
 * spinner, a name label and an info label for each pin from that device's Pin array. The info
 * label is changed through actSelectProtocol, started with request code 1002 and read back in
 * onActivityResult. A save tap builds the request body into the shared formBody field. run then
 * posts it straight to the device on the local network or through the cloud RPC endpoint, chosen
 * by program.IsLocal. The static dialog shown at save time is closed by run's callback when the
 * call ends.
 */
package com.dravavik.ngv.senveera.ir;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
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
import okhttp3.Credentials;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class actIrSetting extends Activity {
    /**
     * Static so that HanlerClass, which holds no activity reference, can show its toast; set to
     * this activity in onCreate.
     */
    public static Context context;
    /**
     * Progress dialog created on each save and closed from the network callback or HanlerClass;
     * being static, it refers only to the latest save's dialog.
     */
    public static Dialog dialog;
    public static Handler handler;
    public static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    /**
     * Body of the next request: btnsaveirconf_click sets it as form fields for local mode or as
     * JSON for cloud mode, and run posts whatever it holds, so it must be set before run is
     * called.
     */
    RequestBody formBody;
    private OkHttpClient client = ServiceLocator.getInstance().getOkHttpClient();
    Spinner sprMode1,sprMode2,sprMode3;
    /**
     * Index into program._gridDevice for the device being configured, taken from the launching
     * Intent and also used for the packid sent on save.
     */
    int DevicePostision;
    TextView lblname1,lblinfo1;
    TextView lblname2,lblinfo2;
    TextView lblname3,lblinfo3;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applied before setContentView so the layout's resources are resolved in program.Lang.
        setLocale();
        setContentView(R.layout.act_ir_setting);
        context = this;
        // getExtras() returns null when the Intent carries no extras, so the caller must put
        // "deviceposition".
        DevicePostision = getIntent().getExtras().getInt("deviceposition");
        handler = new Handler();
        sprMode1 = findViewById(R.id.sprMode);
        lblname1 = findViewById(R.id.lblname1);
        lblinfo1 = findViewById(R.id.lblinfo1);
        sprMode2 = findViewById(R.id.sprMode2);
        lblname2 = findViewById(R.id.lblname2);
        lblinfo2 = findViewById(R.id.lblinfo2);
        sprMode3 = findViewById(R.id.sprMode3);
        lblname3 = findViewById(R.id.lblname3);
        lblinfo3 = findViewById(R.id.lblinfo3);
        // Spinner options in order; a pin's PinMode is used as the position into this array, so it
        // is expected to be 0, 1 or 2.
        String[] SprPinMode = new String[]{ "کولر گازی","صوتی و تصویری","دیگر"};
        ArrayAdapter<String> adapter4 = new ArrayAdapter<String>(this,R.layout.spinner_item,SprPinMode);
        sprMode1.setAdapter(adapter4);
        sprMode2.setAdapter(adapter4);
        sprMode3.setAdapter(adapter4);
        ///////pin1////////
        sprMode1.setSelection(program._gridDevice.get(DevicePostision).Pin[0].PinMode);
        lblname1.setText(program._gridDevice.get(DevicePostision).Pin[0].Name);
        lblinfo1.setText(program._gridDevice.get(DevicePostision).Pin[0].Protocol);
        ///////pin2 ////////
        sprMode2.setSelection(program._gridDevice.get(DevicePostision).Pin[1].PinMode);
        lblname2.setText(program._gridDevice.get(DevicePostision).Pin[1].Name);
        lblinfo2.setText(program._gridDevice.get(DevicePostision).Pin[1].Protocol);
        ///////pin3 ////////
        sprMode3.setSelection(program._gridDevice.get(DevicePostision).Pin[2].PinMode);
        lblname3.setText(program._gridDevice.get(DevicePostision).Pin[2].Name);
        lblinfo3.setText(program._gridDevice.get(DevicePostision).Pin[2].Protocol);
    }


    /**
     * Switches both the default Locale and the base context's resource configuration to
     * program.Lang, so later resource lookups in this activity use that language.
     */
    private void setLocale() {
        Locale locale = new Locale(program.Lang);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
    }

    public void btnBack_onclick(View v){
        finish();
    }

    /**
     * The tapped ImageView's tag holds the row number as text (0, 1 or 2); it is passed with the
     * device position to actSelectProtocol, and the result comes back in onActivityResult under
     * request code 1002.
     */
    public void btnSelect_brands_click(View v){

        int tag = Integer.valueOf(((ImageView) v).getTag().toString());
        Intent myIntent = new Intent(actIrSetting.this, actSelectProtocol.class);
        final Bundle bundle = new Bundle();
        bundle.putInt("deviceposition", DevicePostision);
        bundle.putInt("tag", tag);
        myIntent.putExtras(bundle);
        startActivityForResult(myIntent, 1002);

    }

    /**
     * The tag of the tapped save button picks the row; for example, tag "1" reads sprMode2 and
     * lblinfo2 and is sent as pin 1.
     */
    public void btnsaveirconf_click(View v){
        int tag=Integer.valueOf(((ImageView) v).getTag().toString());
        ProgressedDialog.ShowDialog(dialog = new Dialog(actIrSetting.this));

        // Defaults used if the tag is not 0, 1 or 2: mode 0, protocol from the first row's label,
        // empty model.
        Integer pinmode = 0 ;
        String protocol = lblinfo1.getText().toString();
        String model = "";
        // The info text is either "protocol" or "protocol/model"
        if (tag == 0 ){
            protocol = lblinfo1.getText().toString() ;
            pinmode = sprMode1.getSelectedItemPosition();

            // With text "P1/M2" the split gives protocol "P1" and model "M2"; text "P1" keeps
            // protocol "P1" and model "". Only the first two parts of the split are used.
            if (lblinfo1.getText().toString().indexOf("/") >= 0){
                protocol = lblinfo1.getText().toString().split("/")[0] ;
                model = lblinfo1.getText().toString().split("/")[1] ;
            }
        }else if (tag == 1 ){
            protocol = lblinfo2.getText().toString() ;
            pinmode = sprMode2.getSelectedItemPosition();

            if (lblinfo2.getText().toString().indexOf("/") >= 0){
                protocol = lblinfo2.getText().toString().split("/")[0] ;
                model = lblinfo2.getText().toString().split("/")[1] ;
            }
        }else if (tag == 2 ){
            protocol = lblinfo3.getText().toString() ;
            pinmode = sprMode3.getSelectedItemPosition();

            if (lblinfo3.getText().toString().indexOf("/") >= 0){
                protocol = lblinfo3.getText().toString().split("/")[0] ;
                model = lblinfo3.getText().toString().split("/")[1] ;
            }
        }
        // Form body for local mode; in cloud mode it is replaced below by the JSON body before run
        // is called.
        formBody = new FormBody.Builder()
                .add("pin", String.valueOf(tag))
                .add("pinmode", String.valueOf(pinmode))
                .add("protocol", protocol)
                .add("model", model)
                .add("packid", String.valueOf(program._gridDevice.get(DevicePostision).id))

                .build();

        Vibrator v1 = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // Vibrate for 80 milliseconds
        v1.vibrate(80);
        // Local mode posts the form to the device's own IR endpoint at program.ip.
        if (program.IsLocal) {
            try {
                run("http://"+ program.ip+"/IR/api/SetConfig","changerele");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        else
        {

            // Cloud mode sends the same five fields, all as strings, as the params of an RPC call
            // whose method is the device endpoint path, e.g.
            // {"method":"IR/api/SetConfig","params":{"pin":"1",...}}.
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("command", "IR/api/SetConfig");
                jsonObject.put("pin", String.valueOf(tag));
                jsonObject.put("pinmode", String.valueOf(pinmode));
                jsonObject.put("protocol", protocol);
                jsonObject.put("model", model);
                jsonObject.put("packid", String.valueOf(program._gridDevice.get(DevicePostision).id));

            } catch (JSONException e) {
                e.printStackTrace();
            }
            JSONObject obj = new JSONObject() ;
            try {
                obj.put("method","IR/api/SetConfig");
                obj.put("params", jsonObject);

            } catch (JSONException e) {
                e.printStackTrace();
            }

            formBody = RequestBody.create(obj.toString(), JSON);
            try {
                // The cloud endpoint is per device: program.ClaudURL, then api/rpc/twoway/, then
                // program.DeviceId.
                run(program.ClaudURL+"api/rpc/twoway/"+ program.DeviceId,"changerele");
            } catch (IOException e) {
                e.printStackTrace();
            }
         }
    }
    /**
     * Posts formBody to url without blocking. The auth header depends on program.IsLocal: HTTP
     * Basic from program.Username and program.password for the device, or a Bearer token from
     * program._log.token under X-Authorization for the cloud. It returns at once, and the dialog
     * is closed in the callback.
     */
    void run(String url, String fncname) throws IOException {
        Request request;
        if (program.IsLocal){
            String credential = Credentials.basic(program.Username, program.password);
            request = new Request.Builder()
                    .url(url)
                    .post(formBody)
                    .header("Authorization", credential)
                    .build();
        }else
        {
            request = new Request.Builder()
                    .url(url)
                    .header("X-Authorization", "Bearer "+ program._log.token)
                    .post(formBody)
                    .build();
        }

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // The request failed: tell the user and close the progress dialog
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(actIrSetting.this, "دسترسی امکان پذیر نیست", Toast.LENGTH_SHORT).show();
                        dialog.hide();
                        dialog.dismiss();
                    }
                });
                call.cancel();
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // The body is read here, on OkHttp's background thread, because reading it is
                // blocking I/O that Android does not allow on the UI thread; only the resulting
                // string is passed into the UI runnable.
                final String myResponse = response.body().string();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialog.hide();
                        dialog.dismiss();
                        // The dialog is closed first in both cases; a non-2xx status shows the
                        // failure toast and skips TransDevice1.
                        if (!response.isSuccessful()) {
                            Toast.makeText(actIrSetting.this, "دسترسی امکان پذیر نیست", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // The response text reaches program.TransDevice1 only after a successful
                        // status.
                        program.TransDevice1(myResponse);
                        Toast.makeText(actIrSetting.this, "ذخیره شد", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /**
     * Closes the static dialog and shows a toast through the static context; any exception, for
     * example when dialog is still null, is swallowed.
     */
    public static class HanlerClass implements Runnable {
        private View activity;
        @Override
        public void run() {
            try {
                dialog.hide();
                dialog.dismiss();
                Toast.makeText(context, "ذخیره شد", Toast.LENGTH_SHORT).show();
            } catch (Exception ex) {
               }
        }
    }

     @Override
     protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The selected text is taken from the static fields actSelectProtocol.tag and
        // actSelectProtocol.SelectedBrand, not from data, and resultCode is not checked.
        if (requestCode == 1002) {
            if (actSelectProtocol.tag == 0) {
                lblinfo1.setText(actSelectProtocol.SelectedBrand) ;
            }
            else if (actSelectProtocol.tag == 1) {
                lblinfo2.setText(actSelectProtocol.SelectedBrand) ;
            }
            else if (actSelectProtocol.tag == 2) {
                lblinfo3.setText(actSelectProtocol.SelectedBrand) ;
            }

        }
    }
}
