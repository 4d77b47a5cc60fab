/*
 * A settings screen for one device, chosen by its index in program._gridDevice. Its buttons open
 * the pack-name, pin-list, update and IR-setting screens, each given the same "deviceposition"
 * extra and request code 1002. For devices whose Mode is 8, btnDecetIR posts the device id to the
 * hub at program.ip and shows a progress dialog. On success, run parses the reply into
 * program._TmpIRINFO and opens actIRInfo. The static IsSend flag blocks a second request until a
 * callback clears it.
 */
package com.dravavik.ngv.senveera.setting;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.gson.GsonBuilder;
import com.dravavik.ngv.senveera.Model.Model_irInfo;
import com.dravavik.ngv.senveera.ProgressedDialog;
import com.dravavik.ngv.senveera.R;
import com.dravavik.ngv.senveera.ServiceLocator;
import com.dravavik.ngv.senveera.ir.actIRInfo;
import com.dravavik.ngv.senveera.ir.actIrSetting;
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

public class actDeviceSetting extends Activity {
    /**
     * One client is taken from ServiceLocator and used for every request this screen makes,
     * instead of building a new client per call.
     */
    private OkHttpClient client = ServiceLocator.getInstance().getOkHttpClient();
    public final static MediaType JSON = MediaType.get("application/json; charset=utf-8");
    /**
     * These are static so the OkHttp callbacks can reach them; IsSend is set before a request and
     * cleared in both the failure and the response path.
     */
    public static Dialog dialog;
    public static boolean IsSend = false;
    /**
     * Index into program._gridDevice, read from the "deviceposition" extra and passed unchanged to
     * every child screen.
     */
    int DevicePostision;
    /**
     * Built by btnDecetIR just before run, which posts whatever body is stored here.
     */
    RequestBody formBody;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView so the layout and its strings load in program.Lang.
        setLocale();
        setContentView(R.layout.act_device_setting);

        // getInt returns 0 when the key is absent, so a launch without this extra falls back to
        // the first device in the grid.
        DevicePostision= this.getIntent().getExtras().getInt("deviceposition");


        // In English only, the back icon and the six row arrows are swapped to flesh_right; other
        // languages keep the drawables set in the layout.
        if (program.Lang.equals("en")){
            ImageView backIcon=findViewById(R.id.backIcon);
            ImageView img1=findViewById(R.id.img1);
            ImageView img2=findViewById(R.id.img2);
            ImageView img3=findViewById(R.id.img3);
            ImageView img4=findViewById(R.id.img4);
            ImageView img5=findViewById(R.id.img5);
            ImageView img6=findViewById(R.id.img6);

            backIcon.setImageResource(R.drawable.flesh_right);
            img1.setImageResource(R.drawable.flesh_right);
            img2.setImageResource(R.drawable.flesh_right);
            img3.setImageResource(R.drawable.flesh_right);
            img4.setImageResource(R.drawable.flesh_right);
            img5.setImageResource(R.drawable.flesh_right);
            img6.setImageResource(R.drawable.flesh_right);
        }
    }

    private void setLocale() {
        // Changes the process default Locale and the base context configuration, so it affects
        // resources loaded after this call.
        Locale locale = new Locale(program.Lang);
        Locale.setDefault(locale);

        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config,
                getBaseContext().getResources().getDisplayMetrics());
    }

    public void btnBack_onclick(View view) {
        finish();
    }

    public void btn_changepackName(View view) {
        Intent intent=new Intent(actDeviceSetting.this,actChangePackName.class);
        Bundle bundle=new Bundle();
        bundle.putInt("deviceposition",DevicePostision);
        intent.putExtras(bundle);

        startActivityForResult(intent, 1002);
    }

    public void btn_changePinName(View view) {
        Intent intent=new Intent(actDeviceSetting.this,actPinList.class);
        Bundle bundle=new Bundle();
        bundle.putInt("deviceposition",DevicePostision);
        intent.putExtras(bundle);

        startActivityForResult(intent, 1002);
    }

    public void btnUpdate_click(View view) {
        Intent intent=new Intent(actDeviceSetting.this,actUpdate.class);
        Bundle bundle=new Bundle();
        bundle.putInt("deviceposition",DevicePostision);
        intent.putExtras(bundle);

        startActivityForResult(intent, 1002);
    }

    public void BtnIrSetting_Click(View view) {
        // Only Mode 8 devices open the IR settings; for any other mode the tap does nothing.
        if (program._gridDevice.get(DevicePostision).Mode==8) {

            Intent intent = new Intent(actDeviceSetting.this, actIrSetting.class);
            Bundle bundle = new Bundle();
            bundle.putInt("deviceposition", DevicePostision);
            intent.putExtras(bundle);

            startActivityForResult(intent, 1002);
        }
    }

    public void btnDecetIR(View view) {

        if (program._gridDevice.get(DevicePostision).Mode==8) {

            // A tap while a request is still in flight is ignored, so only one progress dialog and
            // one call exist at a time.
            if (IsSend) {
                return;
            }

            IsSend = true;


            // The form has one field, packid, holding the selected device's id.
            formBody = new FormBody.Builder()
                    .add("packid", String.valueOf(program._gridDevice.get(DevicePostision).id))
                    .build();

            dialog = new Dialog(this);
            ProgressedDialog.ShowDialog(dialog);

            try {
                run("http://" + program.ip + "/IR/api/getInfo", "changerele");
            } catch (
                    IOException e) {
                e.printStackTrace();
            }


        }
    }

    /**
     * enqueue sends the request asynchronously, and OkHttp runs both callbacks on a background
     * thread, so all dialog, toast and activity work is posted back with runOnUiThread.
     */
    void run(String urlservice, final String command) throws IOException {

        // Builds a "Basic" header from the base64 of "username:password".
        String basicAuth = Credentials.basic(program.Username, program.password);

        Request request = new Request.Builder().url(urlservice).post(formBody).header("Authorization", basicAuth).build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                actDeviceSetting.this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        Toast.makeText(actDeviceSetting.this, "دسترسی امکان پذیر نیست", Toast.LENGTH_SHORT).show();
                        dialog.hide();
                        dialog.dismiss();
                    }
                });
                call.cancel();
                // The flag is reset on the network thread, without waiting for the posted UI
                // runnable.
                IsSend = false;
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // The body is read here on the background thread, because string() does blocking
                // I/O and a body can be consumed only once.
                final String myResponse = response.body().string();

                actDeviceSetting.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialog.hide();
                        dialog.dismiss();

                        IsSend = false;
                        // A non-2xx status shows the error toast and skips parsing, so _TmpIRINFO
                        // keeps its old value.
                        if (!response.isSuccessful()) {
                            Toast.makeText(actDeviceSetting.this, "دسترسی امکان پذیر نیست", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // The parsed model is stored in the shared static field; the intent below
                        // carries no extras.
                        program._TmpIRINFO = new GsonBuilder().create().fromJson(myResponse, Model_irInfo.class);

                        Intent intent = new Intent(actDeviceSetting.this, actIRInfo.class);
                        startActivity(intent);
                    }
                });
            }
        });
    }
}
