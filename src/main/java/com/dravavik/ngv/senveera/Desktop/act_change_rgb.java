/*
 * Lets the user pick a color for one RGB light from program._gridDevice and sends it as red, green
 * and blue values. onCreate seeds the picker from the device's first pin status. Two buttons fill
 * formBody, one with the picker's color and one with fixed components, and call run. run posts the
 * body locally, or copies it into a JSON RPC wrapper for the cloud. A successful reply updates the
 * device list, the picker's old color and the IsChange flag that btnCancel_Onclick reports to the
 * caller.
 */
package com.dravavik.ngv.senveera.Desktop;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.SVBar;
import com.dravavik.ngv.senveera.R;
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

public class act_change_rgb extends Activity {

    public static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private ColorPicker picker;
    private SVBar svBar;
    private TextView text;
    /**
     * Instance guard against double taps; set before each send and cleared by every callback path.
     */
    boolean IsSend=false;
    /**
     * Static, so when the launching intent has no extras the position from the previous screen is
     * reused.
     */
    public static int DevicePostision=0;
    public String res;
    ProgressDialog dialog;
    /**
     * Set after any successful send; btnCancel_Onclick turns it into RESULT_OK.
     */
    Boolean IsChange=false;
    Boolean IsSenario=false;
    public int RGBID;
    public String RGBName;
    public int favpositon;
    public String OldColor;
    /**
     * Always a form body; in remote mode run reads its fields back out by index to build JSON.
     */
    FormBody formBody;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLocale();
        setContentView(R.layout.act_change_rgb);
        Bundle extras = getIntent().getExtras();
        if(extras != null){
            DevicePostision = extras.getInt("deviceposition");
        }
        picker = findViewById(R.id.picker);
        svBar = findViewById(R.id.svbar);
        picker.addSVBar(svBar);
        int red=0,green=0,blue=0;
        // The literal text "null" marks a missing component, which becomes 0. Example: red "200",
        // green "null", blue "10" gives Color.rgb(200,0,10).
        if (!program._gridDevice.get(DevicePostision).Pin[0].strStatus.green.equals("null"))
          green=Integer.valueOf(program._gridDevice.get(DevicePostision).Pin[0].strStatus.green);
        if (!program._gridDevice.get(DevicePostision).Pin[0].strStatus.red.equals("null"))
          red=Integer.valueOf(program._gridDevice.get(DevicePostision).Pin[0].strStatus.red);
        if (!program._gridDevice.get(DevicePostision).Pin[0].strStatus.blue.equals("null"))
          blue=Integer.valueOf(program._gridDevice.get(DevicePostision).Pin[0].strStatus.blue);

        // New and old center colors start equal, so the picker shows no pending change.
        picker.setNewCenterColor(Color.rgb(red,green,blue));
        picker.setOldCenterColor(Color.rgb(red,green,blue));
    }

    private void setLocale() {
        Locale locale = new Locale(program.Lang);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
    }


    @Override
    public void onBackPressed() {
        // MainDesktop.UpdateGrid is called before leaving, so the back key path does not set a
        // result.
        MainDesktop.UpdateGrid();
        finish();
    }

    public void btnChange_Onclick(View v){
        if (IsSend==true)return;
        IsSend=true;
        // The dialog stays up until a callback dismisses it.
        dialog = ProgressDialog.show(this, "", "Change Status...", true);
        // Each component comes from picker.getColor() split into 0..255 channels.
        formBody = new FormBody.Builder()
                .add("red",String.valueOf(Color.red( picker.getColor())))
                .add("green",String.valueOf(Color.green( picker.getColor())))
                .add("blue",String.valueOf(Color.blue( picker.getColor())))
                .add("id",String.valueOf(program._gridDevice.get(DevicePostision).id))
                .build();
        try {
            run(program.IsLocal ? "http://"+program.ip + "/ChangeRGB" : program.ClaudURL+"api/rpc/twoway/"+program.DeviceId);
        } catch (IOException e) {
            e.printStackTrace();
        }
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // Vibrate for 80 milliseconds
        vibrator.vibrate(80);
    }
    public void btnAuto_Onclick(View v){

        if (IsSend==true)return;
        IsSend=true;
        dialog = ProgressDialog.show(this, "", "Change Status...", true);
        // Sends a fixed color instead of the picker's; the picker is not moved to it.
        formBody = new FormBody.Builder()
                .add("red","34")
                .add("green","14")
                .add("blue","12")
                .add("id",String.valueOf(program._gridDevice.get(DevicePostision).id))
                .build();
        try {
            run(program.IsLocal ? "http://"+program.ip + "/ChangeRGB" : program.ClaudURL+"api/rpc/twoway/"+program.DeviceId);
        } catch (IOException e) {
            e.printStackTrace();
        }
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // Vibrate for 80 milliseconds
        vibrator.vibrate(80);
    }

    public void btnCancel_Onclick(View v){
        // Reports whether at least one send succeeded on this screen.
        if (IsChange)
            setResult(RESULT_OK, null);
        else
            setResult(RESULT_CANCELED, null);
        finish();
    }
    void run(String url) throws IOException {

        // A new client is built on each call.
        OkHttpClient client=new OkHttpClient();

        String basicAuth=Credentials.basic(program.Username,program.password);
        Request request;
        if(program.IsLocal) {
             request = new Request.Builder()
                    .url(url)
                    .post(formBody)
                    .header("Authorization",basicAuth)
                    .build();
        }
        else {
            // Remote body: command "ChangeRGB" plus each form field copied by index, wrapped under
            // method/params.
            JSONObject params=new JSONObject(),ojson=new JSONObject();
            try {
                params.put("command","ChangeRGB");
                for (int i=0;i<formBody.size();i++)
                    params.put(formBody.name(i),formBody.value(i));
                ojson.put("method","ChangeRGB");
                ojson.put("params",params);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            request = new Request.Builder()
                    .url(url)
                    .header("X-Authorization",   "Bearer "+program._log.token )
                    .post(RequestBody.create(ojson.toString(), JSON))
                    .build();
        }
        // Callbacks come on an OkHttp worker thread; view and dialog work is posted to the UI
        // thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                act_change_rgb.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialog.hide();
                        dialog.dismiss();
                        Toast.makeText(act_change_rgb.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });


                call.cancel();
                IsSend=false;

            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                final String myResponse;
                // Read once on the worker thread, because string() consumes the body.
                myResponse = response.body().string();
                act_change_rgb.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!response.isSuccessful()) {
                            IsSend=false;
                            dialog.hide();
                            dialog.dismiss();
                            Toast.makeText(act_change_rgb.this, "دسترسی امکان پذیر نیست", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // The result is set before parsing, so a successful reply already counts
                        // as a change if the user leaves at once.
                        setResult(RESULT_OK, null);
                        program.TransDevice1(myResponse);
                        // The old center color moves only when all three components are not
                        // "null", so it then shows the device's reported color as the new
                        // baseline.
                        if (!program._gridDevice.get(DevicePostision).Pin[0].strStatus.red.equals("null") && !program._gridDevice.get(DevicePostision).Pin[0].strStatus.green.equals("null") && !program._gridDevice.get(DevicePostision).Pin[0].strStatus.blue.equals("null"))
                            picker.setOldCenterColor(Color.rgb(Integer.valueOf(program._gridDevice.get(DevicePostision).Pin[0].strStatus.red),Integer.valueOf(program._gridDevice.get(DevicePostision).Pin[0].strStatus.green),Integer.valueOf(program._gridDevice.get(DevicePostision).Pin[0].strStatus.blue)));
                        IsSend=false;
                        IsChange=true;
                        dialog.hide();
                        dialog.dismiss();
                    }
                });

            }

        });
    }

}
