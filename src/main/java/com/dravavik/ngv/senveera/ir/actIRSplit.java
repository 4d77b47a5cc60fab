/*
 * Shows and controls a split air conditioner on one IR pin of a device, and sends every change to
 * the controller over HTTP. onCreate binds the views into static fields. fillgrid then draws mode,
 * fan speed, power and temperature from the pin's strStatus in program._gridDevice, and copies
 * them into the static mode, fannum, IsPower and settedtemp fields. Each button handler changes
 * one of those fields, updates its view and calls sendToMaster, which puts the request body in
 * formBody and passes the URL to run. run posts the body asynchronously; on a reply the body goes
 * to program.TransDevice1 and fillgrid redraws the screen from the device status.
 */
package com.dravavik.ngv.senveera.ir;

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

public class actIRSplit extends Activity {
    /**
     * Media type of the cloud RPC body that sendToMaster builds when program.IsLocal is false.
     */
    public static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    public static boolean IsPower = false;
    public static ImageView imgsetting;
    /**
     * Index into program._gridDevice and into that device's Pin array, both read from the
     * launching Intent; every status read and every id sent uses this pair.
     */
    public static int DevicePostision, DevicePin;
    /**
     * Values sent with every request: fillgrid loads them from the device status and the button
     * handlers change them. settedtemp starts at 18, which is the lower bound in btndec_click and
     * the fallback when the status degree can't be parsed.
     */
    public static int mode, fannum, settedtemp = 18;
    /**
     * While true, taps on the settings icon are ignored; the request callbacks and HanlerClass set
     * it back to false.
     */
    public static boolean IsSend = false;
    /**
     * Progress dialog of the latest request; sendToMaster replaces it on each call, so the
     * callbacks close whichever dialog was created last.
     */
    public static Dialog dialog;
    public static ImageView imgcool, imgheat, imgauto, imgfan, imgdry, imgicon1, imgicon2, imgicon3, imgicon4;
    public static RelativeLayout rlCool, rlHeat, rlAuto, rlFan, rlDry;
    public static TextView txttemp, txtmodetext, lblpowermode, packname;
    public static Handler handler;
    static Context context;
    /**
     * Body that run posts; sendToMaster must assign it before calling run, because run takes no
     * body argument.
     */
    RequestBody formBody;
    /**
     * Client taken from ServiceLocator when the activity is created and used for every request
     * this screen sends.
     */
    private OkHttpClient client = ServiceLocator.getInstance().getOkHttpClient();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLocale();
        setContentView(R.layout.act_irsplit);
        // The extras must hold "deviceposition" and "DevicePin"; a missing int key reads as 0, and
        // an Intent with no extras at all gives a null bundle.
        Bundle bundle = this.getIntent().getExtras();
        DevicePostision = bundle.getInt("deviceposition");
        DevicePin = bundle.getInt("DevicePin");
        imgicon1 = findViewById(R.id.imgicon1);
        imgicon2 = findViewById(R.id.imgicon2);
        imgicon3 = findViewById(R.id.imgicon3);
        imgicon4 = findViewById(R.id.imgicon4);

        txttemp = findViewById(R.id.txttemp);
        txtmodetext = findViewById(R.id.txtmodetext);
        lblpowermode = findViewById(R.id.lblpowermode);


        imgcool = findViewById(R.id.imgcool);
        imgheat = findViewById(R.id.imgheat);
        imgauto = findViewById(R.id.imgauto);
        imgfan = findViewById(R.id.imgfan);
        imgdry = findViewById(R.id.imgdry);

        rlCool = findViewById(R.id.rlCool);
        rlHeat = findViewById(R.id.rlHeat);
        rlAuto = findViewById(R.id.rlAuto);
        rlFan = findViewById(R.id.rlFan);
        rlDry = findViewById(R.id.rlDry);
        // fillgrid is static and reads the static view fields, so it can run only after every
        // findViewById above has filled them.
        context = this;
        handler = new Handler();
        fillgrid();

        packname = findViewById(R.id.packname);
        // Title shows the Name of the selected pin.
        packname.setText(program._gridDevice.get(DevicePostision).Pin[DevicePin].Name);
        imgsetting = findViewById(R.id.imgsetting);
        imgsetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (IsSend)
                    return;

                // Only the device position goes to the settings screen, not the pin index; request
                // code 1002 tags the result.
                Intent intent = new Intent(actIRSplit.this, actDeviceSetting.class);
                Bundle b = new Bundle();
                b.putInt("deviceposition", DevicePostision);

                intent.putExtras(b);
                startActivityForResult(intent, 1002);
                overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
            }
        });

    }

    public void btnBack_onclick(View view) {
        finish();
    }

    /**
     * Applies program.Lang to the default locale and to this activity's resources before
     * setContentView, so the layout inflates with that language's strings.
     */
    private void setLocale() {
        Locale locale = new Locale(program.Lang);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
    }

    /**
     * Resets all five mode tiles and all four fan icons to inactive, then highlights the ones that
     * match the pin's status strings. Mode codes map 0 cool, 1 dry, 2 fan, 3 heat, 4 auto. A mode
     * or fan string outside these leaves the field at its previous value with nothing highlighted.
     */
    private static void fillgrid() {

        rlCool.setBackgroundResource(R.drawable.round_sector);
        rlHeat.setBackgroundResource(R.drawable.round_sector);
        rlDry.setBackgroundResource(R.drawable.round_sector);
        rlAuto.setBackgroundResource(R.drawable.round_sector);
        rlFan.setBackgroundResource(R.drawable.round_sector);

        imgheat.setColorFilter(Color.parseColor("#9A9A9A"));
        imgdry.setColorFilter(Color.parseColor("#9A9A9A"));
        imgfan.setColorFilter(Color.parseColor("#9A9A9A"));
        imgauto.setColorFilter(Color.parseColor("#9A9A9A"));
        imgcool.setColorFilter(Color.parseColor("#9A9A9A"));

        // keep the mode that is sent next in sync with the device state
        if (program._gridDevice.get(DevicePostision).Pin[DevicePin].strStatus.mode
                .equals("0")) {
            mode = 0;
            rlCool.setBackgroundResource(R.drawable.round_sector_active);
            imgcool.setColorFilter(Color.parseColor("#FFFFFF"));
            txtmodetext.setText(R.string.ir_cool);
        } else if (program._gridDevice.get(DevicePostision).Pin[DevicePin].strStatus.mode
                .equals("3")) {
            mode = 3;
            rlHeat.setBackgroundResource(R.drawable.round_sector_active);
            imgheat.setColorFilter(Color.parseColor("#FFFFFF"));
            txtmodetext.setText(R.string.ir_heat);
        } else if (program._gridDevice.get(DevicePostision).Pin[DevicePin].strStatus.mode
                .equals("4")) {
            mode = 4;
            rlAuto.setBackgroundResource(R.drawable.round_sector_active);
            imgauto.setColorFilter(Color.parseColor("#FFFFFF"));
            txtmodetext.setText(R.string.ir_auto);
        } else if (program._gridDevice.get(DevicePostision).Pin[DevicePin].strStatus.mode
                .equals("2")) {
            mode = 2;
            rlFan.setBackgroundResource(R.drawable.round_sector_active);
            imgfan.setColorFilter(Color.parseColor("#FFFFFF"));
            txtmodetext.setText(R.string.ir_fan);
        } else if (program._gridDevice.get(DevicePostision).Pin[DevicePin].strStatus.mode
                .equals("1")) {
            mode = 1;
            rlDry.setBackgroundResource(R.drawable.round_sector_active);
            imgdry.setColorFilter(Color.parseColor("#FFFFFF"));
            txtmodetext.setText(R.string.ir_dry);
        }


        imgicon1.setImageResource(R.drawable.light_off);
        imgicon2.setImageResource(R.drawable.light_off);
        imgicon3.setImageResource(R.drawable.light_off);
        imgicon4.setImageResource(R.drawable.light_off);
        if (program._gridDevice.get(DevicePostision).Pin[DevicePin].strStatus.fan
                .equals("0")) {
            fannum = 0;
            imgicon1.setImageResource(R.drawable.light_on);
        } else if (program._gridDevice.get(DevicePostision).Pin[DevicePin].strStatus.fan
                .equals("1")) {
            fannum = 1;
            imgicon2.setImageResource(R.drawable.light_on);
        } else if (program._gridDevice.get(DevicePostision).Pin[DevicePin].strStatus.fan
                .equals("2")) {
            fannum = 2;
            imgicon3.setImageResource(R.drawable.light_on);
        } else if (program._gridDevice.get(DevicePostision).Pin[DevicePin].strStatus.fan
                .equals("3")) {
            fannum = 3;
            imgicon4.setImageResource(R.drawable.light_on);
        }


        // Only the exact string "true" counts as on; for example "True" or "1" gives IsPower
        // false.
        if (program._gridDevice.get(DevicePostision).Pin[DevicePin].strStatus.Power
                .equals("true")) {
            IsPower = true;
        } else {
            IsPower = false;
        }

        // The power label shows one of two fixed strings, chosen by IsPower.
        if (IsPower)
            lblpowermode.setText("روشن");
        else
            lblpowermode.setText("خاموش");

        // A null or non-numeric degree falls back to 18. A parsed number is used as is, without
        // the 18–30 range the buttons keep; for example "16" is shown as 16.
        try {
            settedtemp = Integer.valueOf(program._gridDevice.get(DevicePostision).Pin[DevicePin].strStatus.degree);
        } catch (Exception ex) {
            settedtemp = 18;
        }
        txttemp.setText(String.valueOf(settedtemp));
    }

    public void btnPower_click(View view) {
        // The power state flips locally before the request; the reply then redraws the screen
        // through fillgrid.
        IsPower = !IsPower;
        sendToMaster();
    }

    public void btnChangeMode_click(View view) {


        // The mode code comes from the tapped tile's tag. The view must be a RelativeLayout whose
        // tag parses as an integer, or the cast or the parse throws.
        mode = Integer.valueOf(((RelativeLayout) view).getTag().toString());

        // Every tile is cleared before the chosen one is lit, so exactly one tile is active for
        // codes 0–4 and none for any other code.
        rlCool.setBackgroundResource(R.drawable.round_sector);
        rlHeat.setBackgroundResource(R.drawable.round_sector);
        rlDry.setBackgroundResource(R.drawable.round_sector);
        rlAuto.setBackgroundResource(R.drawable.round_sector);
        rlFan.setBackgroundResource(R.drawable.round_sector);

        imgcool.setColorFilter(Color.parseColor("#9A9A9A"));
        imgheat.setColorFilter(Color.parseColor("#9A9A9A"));
        imgdry.setColorFilter(Color.parseColor("#9A9A9A"));
        imgfan.setColorFilter(Color.parseColor("#9A9A9A"));
        imgauto.setColorFilter(Color.parseColor("#9A9A9A"));


        if (mode == 0) {
            rlCool.setBackgroundResource(R.drawable.round_sector_active);
            imgcool.setColorFilter(Color.parseColor("#FFFFFF"));
            txtmodetext.setText(R.string.ir_cool);
        } else if (mode == 3) {
            rlHeat.setBackgroundResource(R.drawable.round_sector_active);
            imgheat.setColorFilter(Color.parseColor("#FFFFFF"));
            txtmodetext.setText(R.string.ir_heat);
        } else if (mode == 4) {
            rlAuto.setBackgroundResource(R.drawable.round_sector_active);
            imgauto.setColorFilter(Color.parseColor("#FFFFFF"));
            txtmodetext.setText(R.string.ir_auto);
        } else if (mode == 2) {
            rlFan.setBackgroundResource(R.drawable.round_sector_active);
            imgfan.setColorFilter(Color.parseColor("#FFFFFF"));
            txtmodetext.setText(R.string.ir_fan);
        } else if (mode == 1) {
            rlDry.setBackgroundResource(R.drawable.round_sector_active);
            imgdry.setColorFilter(Color.parseColor("#FFFFFF"));
            txtmodetext.setText(R.string.ir_dry);
        }

        sendToMaster();
    }

    public void changefannum(View view) {
        // The fan speed comes from the tapped LinearLayout's tag. Values 0–3 light
        // imgicon1–imgicon4; any other value lights none but is still stored in fannum and sent.
        int tag = Integer.valueOf(((LinearLayout) view).getTag().toString());

        imgicon1.setImageResource(R.drawable.light_off);
        imgicon2.setImageResource(R.drawable.light_off);
        imgicon3.setImageResource(R.drawable.light_off);
        imgicon4.setImageResource(R.drawable.light_off);
        fannum = tag;

        if (tag == 0)
            imgicon1.setImageResource(R.drawable.light_on);
        else if (tag == 1)
            imgicon2.setImageResource(R.drawable.light_on);
        else if (tag == 2)
            imgicon3.setImageResource(R.drawable.light_on);
        else if (tag == 3)
            imgicon4.setImageResource(R.drawable.light_on);

        sendToMaster();
    }

    public void btninc_click(View view) {
        // Stops at 30, but the request is still sent at the bound; for example a tap at 30 sends
        // 30 again.
        if (settedtemp < 30) {
            settedtemp++;
            txttemp.setText(String.valueOf(settedtemp));
        }

        sendToMaster();
    }

    public void btndec_click(View view) {
        // Stops at 18 and, like the increase button, still sends when nothing changed.
        if (settedtemp > 18) {
            settedtemp--;
            txttemp.setText(String.valueOf(settedtemp));
        }

        sendToMaster();
    }

    private void sendToMaster() {
        // A new dialog is created for every send and stored in the static field, where the
        // callbacks in run find it.
        dialog = new Dialog(this);
        ProgressedDialog.ShowDialog(dialog);

        String power = "";
        if (IsPower) {
            power = "true";
        } else {
            power = "false";
        }

        // Local form body: the mode, degree and fan numbers as decimal strings, power as "true" or
        // "false", and the pin's id.
        formBody = new FormBody.Builder()
                .add("mode", String.valueOf(mode))
                .add("degree", String.valueOf(settedtemp))
                .add("fan", String.valueOf(fannum))
                .add("power", power)
                .add("id", String.valueOf(program._gridDevice.get(DevicePostision).Pin[DevicePin].id))
                .build();
        // 80 ms vibration as tap feedback; it runs before the request is sent.
        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(80);

        if (program.IsLocal) {

            try {
                // Local path: posts the form straight to the controller at program.ip.
                run("http://" + program.ip + "/IR/api/sendIRAC", "changerele");
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            // Cloud path: the same values are wrapped as
            // {"method":"IR/api/sendIRAC","params":{...}}, and params also carries a "command"
            // entry.
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("command", "/IR/api/sendIRAC");
                jsonObject.put("fan", String.valueOf(fannum));
                jsonObject.put("degree", String.valueOf(settedtemp));
                jsonObject.put("power", power);
                jsonObject.put("mode", String.valueOf(mode));
                jsonObject.put("id", String.valueOf(program._gridDevice.get(DevicePostision).Pin[DevicePin].id));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            JSONObject jsonObject1 = new JSONObject();

            try {
                jsonObject1.put("method", "IR/api/sendIRAC");
                jsonObject1.put("params", jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Replaces the form body set above, so run posts this JSON instead; this assignment
            // must come before the run call.
            formBody = RequestBody.create(jsonObject1.toString(), JSON);
            try {
                // Cloud two-way RPC endpoint addressed to program.DeviceId.
                run(program.ClaudURL + "api/rpc/twoway/" + program.DeviceId, "changerele");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Posts formBody to url with authentication chosen by program.IsLocal: HTTP Basic built from
     * program.Username and program.password in the Authorization header, or program._log.token as
     * a Bearer value in X-Authorization. The call is queued, so this returns at once and both
     * callbacks run on an OkHttp worker thread.
     */
    void run(String url, String mode) throws IOException {
        Request request = null;
        if (program.IsLocal) {
            String credential = Credentials.basic(program.Username, program.password);

            request = new Request.Builder()
                    .url(url)
                    .post(formBody)
                    .header("Authorization", credential)
                    .build();
        } else {
            request = new Request.Builder()
                    .url(url)
                    .header("X-Authorization", "Bearer " + program._log.token)
                    .post(formBody)
                    .build();
        }

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Toasts and dialogs must be touched on the main thread, so the failure handling
                // is posted there.
                actIRSplit.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(actIRSplit.this, "دسترسی امکان پذیر نیست", Toast.LENGTH_SHORT).show();
                        dialog.hide();
                        dialog.dismiss();
                    }
                });
                call.cancel();
                IsSend = false;
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // The body is read on the worker thread before switching threads. Every response,
                // whatever its status code, is read and passed to TransDevice1.
                final String myResponse = response.body().string();
                actIRSplit.this.runOnUiThread(new Runnable() {
                    public void run() {
                        dialog.hide();
                        dialog.dismiss();
                        IsSend = false;
                        program.TransDevice1(myResponse);
                        // Runs after TransDevice1, so the screen and the static values are redrawn
                        // from the device status once the reply has been handled.
                        fillgrid();
                    }
                });

            }
        });
    }


    /**
     * Runnable that clears IsSend, redraws from the device status and closes the current dialog.
     * Any exception, such as a null dialog before any request was sent, is swallowed.
     */
    public static class HanlerClass implements Runnable {
        // this is the implementation from the Runnable in the Handler
        private View activity;

        public void run() {
            actIRSplit.IsSend = false;
            try {
                fillgrid();
                dialog.hide();
                dialog.dismiss();
            } catch (Exception ex) {
            }
        }
    }


}
