/*
 * Shows and edits one thermostat device from program._gridDevice, picked by the "deviceposition"
 * extra. fillgrid copies the device's first pin status into the labels, mode tiles, fan icons and
 * set temperature, and mirrors mode, power, fan and temperature into static fields. Each user
 * action changes one of those fields and calls sendToMaster, which shows a progress dialog, builds
 * the request body from all four fields and hands it to run. run posts it locally with Basic auth
 * or to the cloud RPC endpoint with a bearer token. A successful reply goes to
 * program.TransDevice1 and is redrawn through fillgrid.
 */
package com.dravavik.ngv.senveera.Desktop;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dravavik.ngv.senveera.ProgressedDialog;
import com.dravavik.ngv.senveera.R;
import com.dravavik.ngv.senveera.ServiceLocator;
import com.dravavik.ngv.senveera.program;
import com.dravavik.ngv.senveera.setting.actDeviceSetting;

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

/**
 * Views and state are static so the static fillgrid and HanlerClass can reach them without an
 * instance; each onCreate reassigns them, so they point at the views of the most recently created
 * screen.
 */
public class actTermoostat extends Activity {
    public static RelativeLayout relHeatMode,relCoolMode;
    public static TextView txtheatmode,txtcoolmode,txttemp;
    public static ImageView imgicon1,imgicon2,imgicon3,imgicon4;
    public static TextView packname;
    public  static ImageView imgsetting;
    public static TextView lblmodests,lblfansts,lbltempsts,lblpowersts;
    public static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    /**
     * run posts whatever this field holds, so sendToMaster must assign it before every run call:
     * form fields when local, a JSON wrapper when remote.
     */
    RequestBody formBody;
    private OkHttpClient client = ServiceLocator.getInstance().getOkHttpClient();
    /**
     * A new dialog is created on each send and closed from the request callbacks or HanlerClass.
     */
    public static Dialog dialog;
    /**
     * The increment and decrement buttons keep this within 5..45, but fillgrid copies the device
     * value in without bounds.
     */
    public static int settedtemp;
    /**
     * Values 0..3 light one of the four icons; 4 is set by changefannum when the selected fan is
     * tapped again and lights none.
     */
    public static int fannum;
    /**
     * True while a request is pending; it blocks opening the settings screen and is cleared by
     * both request callbacks and by onActivityResult.
     */
    public static boolean IsSend=false;
    static Context context;
    public static Handler handler;
    public static int DevicePostision;
    public static boolean IsCool=true;
    public static boolean IsPower=true;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLocale();
        setContentView(R.layout.act_termoostat);

        Bundle bundle = getIntent().getExtras();
        // getExtras returns null if the launching intent has no extras, which would throw here; a
        // missing key gives position 0.
        DevicePostision = bundle.getInt("deviceposition");

        context=this;
        relHeatMode=findViewById(R.id.relHeatMode);
        relCoolMode=findViewById(R.id.relCoolMode);
        txtheatmode=findViewById(R.id.txtheatmode);
        txtcoolmode=findViewById(R.id.txtcoolmode);
        txttemp=findViewById(R.id.txttemp);
        imgicon1=findViewById(R.id.imgicon1);
        imgicon2=findViewById(R.id.imgicon2);
        imgicon3=findViewById(R.id.imgicon3);
        imgicon4=findViewById(R.id.imgicon4);

        lblmodests=findViewById(R.id.lblmodests);
        lblfansts=findViewById(R.id.lblfansts);
        lbltempsts=findViewById(R.id.lbltempsts);
        lblpowersts=findViewById(R.id.lblpowersts);


        // Must run after every static view above is assigned, since fillgrid writes to all of
        // them.
        fillgrid();

        handler=new Handler();

        packname=findViewById(R.id.packname);
        packname.setText(program._gridDevice.get(DevicePostision).Name);

        imgsetting=findViewById(R.id.imgsetting);
        imgsetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (IsSend==true)return;
                Intent in=new Intent(actTermoostat.this,actDeviceSetting.class);
                Bundle bundle=new Bundle();
                bundle.putInt("deviceposition",DevicePostision);
                in.putExtras(bundle);
                // Request code 1002 is the one onActivityResult checks.
                startActivityForResult(in,1002);
                overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);

            }
        });

    }


    /**
     * Called before setContentView so the layout is inflated with resources for program.Lang.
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cleared for any returning result, whatever the request code.
        IsSend=false;
        if (requestCode == 1002) {

            IsSend=false;
        }
    }

    void run(String url,String action) throws IOException {

            String basicAuth=Credentials.basic(program.Username,program.password);
            Request request;
            // Local mode authenticates with Basic credentials; remote mode sends the session token
            // as a bearer value in X-Authorization.
            if(program.IsLocal)
             request = new Request.Builder()
                    .url(url)
                    .post(formBody)
                    .header("Authorization",basicAuth)
                    .build();
            else
                request = new Request.Builder()
                        .url(url)
                        .post(formBody)
                        .header("X-Authorization",   "Bearer "+program._log.token )
                        .build();

        // enqueue runs asynchronously and calls back on an OkHttp worker thread, so all view and
        // toast work is posted with runOnUiThread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                actTermoostat.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(actTermoostat.this, "دسترسی امکان پذیر نیست", Toast.LENGTH_SHORT).show();
                        dialog.hide();
                        dialog.dismiss();
                    }
                });


                call.cancel();
                IsSend=false;

            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                final String myResponse;
                 // Read on the worker thread before switching threads; string() consumes the body,
                 // so it is read once and captured.
                 myResponse = response.body().string();


                actTermoostat.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialog.hide();
                        dialog.dismiss();
                        IsSend=false;
                        // On a non-2xx reply the screen is not redrawn, so tiles and icons keep
                        // the values the user picked locally until the next fillgrid.
                        if (!response.isSuccessful()) {
                            Toast.makeText(actTermoostat.this, "دسترسی امکان پذیر نیست", Toast.LENGTH_SHORT).show();
                            return;
                        }
                            // The device list is updated from the reply first, so fillgrid then
                            // shows the state the device reported.
                            program.TransDevice1(myResponse);
                            fillgrid();

                    }
                });

            }
        });
    }


    /**
     * Runnable that clears IsSend, redraws from the device list and closes the dialog; any
     * exception, such as from a dialog that was never created, is swallowed.
     */
    public static class HanlerClass implements Runnable {
        private View activity;

        @Override
        public void run() {
            IsSend=false;
            try
            {
                fillgrid();
                dialog.hide();
                dialog.dismiss();
            }
            catch (Exception ex){}
        }

    }
    public void btnpower_click(View v){
           // Only the field flips here; the power label changes after a successful reply redraws
           // the screen.
           IsPower=!IsPower;
            sendToMaster();
    }

    public static void fillgrid() {

            // Status fields are strings; only the exact text "true" selects cooling, and anything
            // else, including "True", selects heating.
            if (program._gridDevice.get(DevicePostision).Pin[0].strStatus.IsCool.equals("true")){
                lblmodests.setText("سرمایش");
                IsCool=true;
                relCoolMode.setBackgroundResource(R.drawable.round_sector_active);
                txtcoolmode.setTextColor(Color.WHITE);
                relHeatMode.setBackgroundResource(R.drawable.round_sector);
                txtheatmode.setTextColor(Color.parseColor("#747474"));
            }
            else{
                lblmodests.setText("گرمایش");
                IsCool=false;

                relCoolMode.setBackgroundResource(R.drawable.round_sector);
                txtcoolmode.setTextColor(Color.parseColor("#747474"));
                relHeatMode.setBackgroundResource(R.drawable.round_sector_active);
                txtheatmode.setTextColor(Color.WHITE);
            }

            if (program._gridDevice.get(DevicePostision).Pin[0].strStatus.IsPower.equals("true")){
                lblpowersts.setText("روشن");
                IsPower=true;
            }
            else{
                lblpowersts.setText("خاموش");
                IsPower=false;
            }

            // relests values "1" to "3" choose a numbered fan label; any other value shows the
            // fan-off label.
            if (program._gridDevice.get(DevicePostision).Pin[0].strStatus.relests.equals("1")){
                lblfansts.setText("فن ۱");
            }
            else if (program._gridDevice.get(DevicePostision).Pin[0].strStatus.relests.equals("2")){
                lblfansts.setText("فن ۲");
            }
            else if (program._gridDevice.get(DevicePostision).Pin[0].strStatus.relests.equals("3")){
                lblfansts.setText("فن ۳");
            }
            else
            {
                lblfansts.setText("فن خاموش");
            }

            lbltempsts.setText(program._gridDevice.get(DevicePostision).Pin[0].strStatus.Temp);

            // Integer.valueOf throws NumberFormatException if fan is not integer text. Example:
            // fan "2" turns all icons off, then lights imgicon3.
            fannum=Integer.valueOf(program._gridDevice.get(DevicePostision).Pin[0].strStatus.fan);
            imgicon1.setImageResource(R.drawable.light_off);
            imgicon2.setImageResource(R.drawable.light_off);
            imgicon3.setImageResource(R.drawable.light_off);
            imgicon4.setImageResource(R.drawable.light_off);

            if (fannum==0){
                imgicon1.setImageResource(R.drawable.light_on);
            }
            else if (fannum==1){
                imgicon2.setImageResource(R.drawable.light_on);
            }
            else if (fannum==2){
                imgicon3.setImageResource(R.drawable.light_on);
            }
            else if (fannum==3){
                imgicon4.setImageResource(R.drawable.light_on);
            }
            // Same parse rule as fan; the device's value replaces any local edit.
            settedtemp=Integer.valueOf(program._gridDevice.get(DevicePostision).Pin[0].strStatus.settedtemp);
            txttemp.setText(String.valueOf(settedtemp));

    }


    /**
     * The tiles are restyled at once so the choice shows before the reply arrives.
     */
    public void btnHeatMode_click(View v){
        IsCool=false;
        relCoolMode.setBackgroundResource(R.drawable.round_sector);
        txtcoolmode.setTextColor(Color.parseColor("#747474"));
        relHeatMode.setBackgroundResource(R.drawable.round_sector_active);
        txtheatmode.setTextColor(Color.WHITE);
        sendToMaster();
    }
    public void btnCoolMode_click(View v){
        IsCool=true;
        relCoolMode.setBackgroundResource(R.drawable.round_sector_active);
        txtcoolmode.setTextColor(Color.WHITE);
        relHeatMode.setBackgroundResource(R.drawable.round_sector);
        txtheatmode.setTextColor(Color.parseColor("#747474"));
        sendToMaster();
    }

    public void btninc_click(View v){
        // The request is sent even at the limit: at 45 an increment leaves 45 and still posts
        // temp=45.
        if (settedtemp<45) {
            settedtemp++;
            txttemp.setText(String.valueOf(settedtemp));
        }
        sendToMaster();
    }
    public void btndec_click(View v){
        if (settedtemp>5) {
            settedtemp--;
            txttemp.setText(String.valueOf(settedtemp));
        }
        sendToMaster();
    }

    public void changefannum(View v){
        LinearLayout linearLayout=(LinearLayout) v;
        int Num;

        // Each fan tile's layout tag must be integer text 0..3, matching the icon order below.
        Num = Integer.valueOf(linearLayout.getTag().toString());

        imgicon1.setImageResource(R.drawable.light_off);
        imgicon2.setImageResource(R.drawable.light_off);
        imgicon3.setImageResource(R.drawable.light_off);
        imgicon4.setImageResource(R.drawable.light_off);

        // Tapping the selected fan again clears the selection
        if (Num==fannum)
            fannum=4;
        else fannum=Num;

                if (fannum==0){
                    imgicon1.setImageResource(R.drawable.light_on);
                }
                else if (fannum==1){
                    imgicon2.setImageResource(R.drawable.light_on);
                }
                else if (fannum==2){
                    imgicon3.setImageResource(R.drawable.light_on);
                }
                else if (fannum==3){
                    imgicon4.setImageResource(R.drawable.light_on);
                }
        sendToMaster();
    }

    /**
     * Collects the current static mode, power, fan and temperature into one request, so every
     * command restates the full thermostat state.
     */
    private void sendToMaster() {
        IsSend=true;
        dialog=new Dialog(this);
        ProgressedDialog.ShowDialog(dialog);
		
		// The booleans are turned into "true"/"false" text, the same form fillgrid reads back from
		// the status.
		String Cool = "true";
		String Power = "true";
		if (IsCool==true)
			Cool = "true";
		else
			Cool = "false";
		
		if (IsPower==true)
			Power = "true";
		else
			Power = "false";
		
        // Local form fields; issleep is always sent as "false".
        formBody = new FormBody.Builder()
                .add("fan",String.valueOf(fannum))
                .add("temp",String.valueOf(settedtemp))
                .add("iscool",Cool)
                .add("ispower",Power)
                .add("issleep","false")
                .add("id",String.valueOf(program._gridDevice.get(DevicePostision).id))
                .build();
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // Vibrate for 80 milliseconds
        vibrator.vibrate(80);
        try {
            if (program.IsLocal)
                run("http://"+program.ip + "/Termoostat/api/changeTermoostat/","changerele");
            else {

                // Remote mode sends the same values as JSON params, plus a command naming the
                // endpoint path.
                JSONObject params=new JSONObject();
                try{

                    params.put("command","Termoostat/api/changeTermoostat/");
                    params.put("fan",String.valueOf(fannum));
                    params.put("temp",String.valueOf(settedtemp));
                    params.put("iscool",Cool);
                    params.put("ispower",Power);
                    params.put("issleep","false");
                    params.put("id",String.valueOf(program._gridDevice.get(DevicePostision).id));
                }
				catch (JSONException e) {
                        e.printStackTrace();
                }
				
                // The remote body wraps params under method/params, with method set to the same
                // endpoint path.
                JSONObject ojson=new JSONObject();
                try{
                    ojson.put("method","Termoostat/api/changeTermoostat/");
                    ojson.put("params",params);
                }catch (JSONException e) {
                    e.printStackTrace();
                }
					
                // Replaces the local form body built above, since run posts whatever formBody
                // holds.
                formBody=RequestBody.create(ojson.toString(), JSON);
                run(program.ClaudURL+"api/rpc/twoway/"+program.DeviceId,"changerele");
            }
        } catch (IOException e) {
            e.printStackTrace();
			return;
        }
    }

}
