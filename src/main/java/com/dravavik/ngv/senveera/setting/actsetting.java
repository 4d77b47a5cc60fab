/*
 * Settings screen as an Activity. It shows the avatar and email from the shared `program` state
 * and sends taps to language choice, the first device's control screen, device adding, gateway
 * claiming and the user profile. Gateway claiming chains two async HTTP calls: `run` in mode 1
 * asks the local gateway for a device name and secret key, then posts that key to the cloud claim
 * endpoint with the user's bearer token. For non-owners, profile access first reads server
 * attributes in mode 0 to set `program.IsOwner`. `dialog` and `formBody` are fields shared between
 * click handlers and callbacks, so each handler assigns `dialog` before calling `run`.
 */
package com.dravavik.ngv.senveera.setting;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dravavik.ngv.senveera.Desktop.actLight;
import com.dravavik.ngv.senveera.Desktop.actTermoostat;
import com.dravavik.ngv.senveera.Grid_Device;
import com.dravavik.ngv.senveera.MainActivity;
import com.dravavik.ngv.senveera.Model.Model_USEROwner;
import com.dravavik.ngv.senveera.Model.Model_addtomqtt;
import com.dravavik.ngv.senveera.Model.Model_claim;
import com.dravavik.ngv.senveera.ProgressedDialog;
import com.dravavik.ngv.senveera.R;
import com.dravavik.ngv.senveera.devicemanager.actStartAddDevice;
import com.dravavik.ngv.senveera.ir.actIRSplit;
import com.dravavik.ngv.senveera.program;
import com.dravavik.ngv.senveera.user.actMasterList;
import com.dravavik.ngv.senveera.user.actUserProfile;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.util.Base64;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class actsetting extends Activity {
    TextView lblusermail;
    CircleImageView imgpic;
    /**
     * Cleared when results return and when requests end; nothing in this class sets it to true.
     */
    public boolean IsSend = false;
    /**
     * Progress dialog created by each network handler; the callbacks in `run` dismiss whichever
     * instance was assigned last.
     */
    Dialog dialog;
    /**
     * Holds the JSON body of the claim POST; handlers reset it to null before starting a new
     * request.
     */
    RequestBody formBody;
    /**
     * Content type sent with the claim body built in `run`.
     */
    public static final MediaType JSON =
            MediaType.get("application/json; charset=utf-8");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // `setLocale` must run before `setContentView` so the layout inflates its strings in
        // `program.Lang`.
        super.onCreate(savedInstanceState);
        setLocale();
        setContentView(R.layout.act_setting);
        imgpic = findViewById(R.id.imgpic);
        // The avatar is kept as Base64 text in `additionalInfo`; it is decoded to bytes and then
        // to a bitmap only when a user exists and the text is non-empty.
        if(program._userinfo != null && program._userinfo.additionalInfo.avatar != null && program._userinfo.additionalInfo.avatar.length() > 0) {
            byte[] imageBytesFromBase64 = Base64.getDecoder().decode(program._userinfo.additionalInfo.avatar);
            Bitmap  thumb = BitmapFactory.decodeByteArray(imageBytesFromBase64 , 0, imageBytesFromBase64 .length);
            imgpic.setImageBitmap(thumb);
        }

        ImageView backIcon = findViewById(R.id.backIcon);
        // "en" gets `flesh_right` and every other language gets `flesh_left`, so the back arrow
        // follows the text direction.
        if(program.Lang.equals("en"))
            backIcon.setImageResource(R.drawable.flesh_right);
        else
            backIcon.setImageResource(R.drawable.flesh_left);

        lblusermail = findViewById(R.id.lblusermail);
        if(program._userinfo != null)
            lblusermail.setText(program._userinfo.email);
        else
        {
            // Fixed guest label shown when nobody is logged in.
            lblusermail.setText("کاربر مهمان");
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request flags here and in `Grid_Device` are reset on every return, whatever the
        // request code.
        IsSend = false;
        Grid_Device.IsSend = false;
        // The avatar is reloaded because the profile screen may have changed `program._userinfo`.
        if(program._userinfo != null && program._userinfo.additionalInfo.avatar != null && program._userinfo.additionalInfo.avatar.length() > 0) {
            byte[] imageBytesFromBase64 = Base64.getDecoder().decode(program._userinfo.additionalInfo.avatar);
            Bitmap  thumb = BitmapFactory.decodeByteArray(imageBytesFromBase64 , 0, imageBytesFromBase64 .length);
            imgpic.setImageBitmap(thumb);
        }
        if (requestCode == 1003) {
            if(resultCode == Activity.RESULT_OK){
                // The profile screen returned OK, so this screen passes RESULT_OK up to its own
                // caller and closes.
                setResult(Activity.RESULT_OK,null);
                finish();
            }
        }
        if (requestCode == 1004) {
            if(resultCode == Activity.RESULT_OK){
                setResult(Activity.RESULT_OK,null);
                // The language changed, so the screen restarts itself with the same intent;
                // `onCreate` then reapplies the new locale. The intent is read before `finish`.
                Intent intent = getIntent();
                finish();
                startActivity(intent);
            }
        }
    }

    /**
     * Sets both the JVM default locale and the base context's resources to `program.Lang`. The new
     * `Configuration` carries only the locale. Any exception is swallowed, so a failure leaves the
     * current locale in place.
     */
    private void setLocale() {
        try {
            Locale myLocale = new Locale(program.Lang);
            Locale.setDefault(myLocale);
            Configuration config = new Configuration();
            config.locale = myLocale;
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        } catch (Exception e) {
        }
    }
    public void onBackPressed(){
        super.onBackPressed();
        overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
    }
    public void ChangeLanguage(View view){
        Intent i = new Intent(this,actChoiceLanguage.class);
        startActivityForResult(i, 1004);
    }
    /**
     * Returns string `id` in `_desiredLang` without switching the screen's language. `conf` and
     * `config` are the same configuration object from `getResources()`, so its locale is changed
     * temporarily and restored at the end from the saved `lc`.
     */
    public String getResStringLanguage(final int id, final String _desiredLang)
    {
        final Resources rsrc = getResources();
        final Configuration conf = rsrc.getConfiguration();
        final Locale lc = conf.locale;
        final Configuration config = getResources().getConfiguration();
        config.locale = new Locale(_desiredLang);
        final DisplayMetrics dm = new DisplayMetrics();
        // Only a string is read from these resources, so an empty `DisplayMetrics` is enough.
        final Resources localizedResources = new Resources(getAssets(), dm, config);
        final String s = localizedResources.getString(id);

        conf.locale = lc;
        rsrc.updateConfiguration(conf, null);

        return s;
    }
    public void btnBack_click(View view) {
        finish();
        overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
    }


    public void btnDeviceManager_click(View v)
    {
        // Only the first entry of `program._gridDevice` is used, so an empty list stops here with
        // a toast.
        if(program._gridDevice.size()==0)
        {
            Toast.makeText(this, "امکان دسترسی به پنل وجود ندارد",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        else {
            // Rebuilds the shared `program._gridLight` from device 0's pins and stamps each pin
            // with the device's `Mode`. Example: a device with Mode 8 and 4 pins yields 4 entries
            // with mode 8 and opens `actIRSplit`.
            program._gridLight.clear();
            for(int j=0;j<program._gridDevice.get(0).Pin.length;j++)
            {
                program._gridDevice.get(0).Pin[j].mode = program._gridDevice.get(0).Mode;
                program._gridLight.add(program._gridDevice.get(0).Pin[j]);
            }


            Intent intent;
            // Mode 10 opens `actTermoostat`, mode 8 opens `actIRSplit`, and any other value opens
            // `actLight`.
            if(program._gridDevice.get(0).Mode == 10)
                intent = new Intent(this, actTermoostat.class);
            else if(program._gridDevice.get(0).Mode==8)
                intent=new Intent(this, actIRSplit.class);
            else
                intent = new Intent(this, actLight.class);
            Bundle b = new Bundle();
            // Tells the opened screen to read device index 0, matching the pins copied above.
            b.putInt("deviceposition", 0);
            intent.putExtras(b);
            startActivity(intent);
            overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
        }
    }
    public void btnAddDevive_onclick(View view) {
        Intent ii = new Intent(this, actStartAddDevice.class);
        // `onActivityResult` does not handle request code 1002 beyond resetting the flags.
        startActivityForResult(ii,1002);
        overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
    }

    public void btngateway_click(View view) {
        // A login is required because the claim step sends `program._log.token`.
        if(program._userinfo == null)
        {
            Toast.makeText(this, R.string.loginfirst,
                    Toast.LENGTH_SHORT).show();
            return;
        }
        dialog = new Dialog(this);
        ProgressedDialog.ShowDialog(dialog);
         formBody = null;
        try {
            // `MainActivity.autoip()` supplies the gateway host; mode 1 makes `run` use basic auth
            // and continue into the claim flow.
            run(   "http://"+ MainActivity.autoip() +"/addtomqtt",1);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void btnUserInfo_click(View view) {
        if(program._userinfo != null) {
            // Owners go straight to the profile. Other users fetch their SERVER_SCOPE attributes
            // first, and the mode 0 branch of `run` opens the profile afterwards.
            if (program.IsOwner) {
                Intent i = new Intent(this, actUserProfile.class);
                startActivityForResult(i, 1003);
                overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
            }
            else
            {
                dialog = new Dialog(this);
                ProgressedDialog.ShowDialog(dialog);
                formBody = null;
                try {
                    run(program.ClaudURL + "api/plugins/telemetry/USER/" + program._userinfo.userinfo.id + "/values/attributes/SERVER_SCOPE",0);

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    // mode 1: gateway request with basic auth, otherwise cloud request with the user token
    void run(String url,final int mode) throws IOException
    {
        // A new client is built for each call and reused for the chained claim request.
        OkHttpClient client = new OkHttpClient();
        Request request;
        if(mode==1) {
            String credential = Credentials.basic("admin", "GATEWAY_PASSWORD_PLACEHOLDER");
            request = new Request.Builder()
                    .url(url)
                    .header("Authorization", credential)
                    .build();
        }else {
            request = new Request.Builder()
                    .url(url)
                    .header("X-Authorization","Bearer "+program._log.token)
                    .build();
        }
        // `enqueue` runs the callbacks on an OkHttp background thread, so all toast and dialog
        // work is posted with `runOnUiThread`.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(actsetting.this, "دسترسی امکان پذیر نیست", Toast.LENGTH_SHORT).show();
                        dialog.hide();
                        dialog.dismiss();
                    }
                });

                call.cancel();
                IsSend = false;
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // The body is read on the background thread before switching threads; it can be
                // read only once.
                final String myResponse = response.body().string();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Gson gson = new GsonBuilder().create();
                        dialog.hide();
                        dialog.dismiss();
                        // The dialog is already dismissed, so a non-2xx status only needs a toast.
                        if(!response.isSuccessful()) {
                            Toast.makeText(actsetting.this, "دسترسی امکان پذیر نیست", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if(mode == 1) {
                            // The gateway reply carries `status`, `secretKey` and `devicename`;
                            // when `status` is false the user sees `netnot` and no claim is sent.
                            Model_addtomqtt mqtt = gson.fromJson(myResponse, Model_addtomqtt.class);
                            if (mqtt.status) {
                                try {
                                    // Pauses the current thread for one second before sending the
                                    // claim.
                                    Thread.sleep(1000L);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                JSONObject postdata = new JSONObject();
                                try {
                                    postdata.put("secretKey", mqtt.secretKey);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // The claim body is `{"secretKey": <key>}`; if `put` fails, an
                                // empty object is sent.
                                formBody = RequestBody.create(postdata.toString(), JSON);
                                // The device name from the gateway becomes a path segment of the
                                // cloud claim URL.
                                Request request2 = new Request.Builder()
                                        .url(program.ClaudURL + "api/customer/device/" + mqtt.devicename + "/claim")
                                        .header("X-Authorization", "Bearer " + program._log.token)
                                        .post(formBody)
                                        .build();
                                client.newCall(request2).enqueue(new Callback() {
                                    @Override
                                    public void onFailure(Call call2, IOException e) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(actsetting.this, R.string.cantaccess, Toast.LENGTH_SHORT).show();
                                                dialog.hide();
                                                dialog.dismiss();
                                            }
                                        });

                                        call2.cancel();
                                        IsSend = false;
                                    }

                                    @Override
                                    public void onResponse(Call call2, final Response response2) throws IOException {
                                        final String myResponse2 = response2.body().string();

                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                dialog.dismiss();
                                                dialog.hide();
                                                // A raw body of exactly `"CLAIMED"`, as a quoted
                                                // JSON string, is treated as already claimed. Any
                                                // other body is parsed as `Model_claim`. The HTTP
                                                // status of this second call is never checked.
                                                if(myResponse2.equals("\"CLAIMED\"")) {
                                                    Toast.makeText(actsetting.this, R.string.claimed, Toast.LENGTH_SHORT).show();
                                                }
                                                else {
                                                    Model_claim claim = gson.fromJson(myResponse2, Model_claim.class);
                                                    // On `SUCCESS`, `actMasterList.IsRefresh` is flagged
                                                    // and this screen closes without setting a result.
                                                    if(claim != null && "SUCCESS".equals(claim.response)) {
                                                        actMasterList.IsRefresh  =  true;
                                                        finish();
                                                    }
                                                    else
                                                        Toast.makeText(actsetting.this, "Cant Claim", Toast.LENGTH_SHORT).show();
                                                }
                                                IsSend = false;
                                            }
                                        });
                                    }
                                });
                            } else {

                                Toast.makeText(actsetting.this, R.string.netnot, Toast.LENGTH_SHORT).show();
                            }
                        }else {
                            // Mode 0 replies are an array of key/value attributes. Only a key of
                            // `is_owner` with a true value changes `IsOwner`, and this loop never
                            // sets it back to false.
                            Model_USEROwner[] owner = gson.fromJson(myResponse, Model_USEROwner[].class);
                            for (int i = 0; i < owner.length; i++) {
                                if (owner[i].key.equals("is_owner")) {
                                    if (owner[i].value)
                                        program.IsOwner = true;
                                }
                            }
                            // The profile opens whether or not the owner flag was found.
                            Intent i = new Intent(actsetting.this, actUserProfile.class);
                            startActivityForResult(i, 1003);
                            overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
                        }
                    }
                });
            }
        });
    }
}
