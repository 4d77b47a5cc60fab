/*
 * Screen that controls the connected device's outputs and also sends the device a new network
 * configuration over HTTP at program.APip. onCreate fetches /DeviceList, and the reply fills
 * program._gridPackagePin and a Grid_Light grid. Tapping a cell posts a toggle to
 * /Light/api/changerele/, and that reply repaints the grid the same way. BtnAdd_onclick validates
 * the Wi-Fi and hotspot fields and posts them to /setnewconfig. All three calls go through run.
 * run picks POST or GET from the shared formBody field and dismisses the shared dialog on reply or
 * failure, so callers must set formBody and show dialog around each call.
 */
package com.dravavik.ngv.senveera.devicemanager;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.os.Vibrator;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dravavik.ngv.senveera.Desktop.Grid_Light;
import com.dravavik.ngv.senveera.Model.ModelDevice;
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
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class actDeviceControl extends Activity {

    /**
     * Shared client from ServiceLocator; run enqueues every request on it.
     */
    private OkHttpClient client=ServiceLocator.getInstance().getOkHttpClient();
    CheckBox chkConnectAP;
    CheckBox chkIsMaster;
    LinearLayout lnrAPInfo;
    LinearLayout lnrHotSpotInfo;
    EditText txtSSID;
    EditText txtpassword;
    EditText txthotspot;
    EditText txthotspotpassword;
    ImageButton imgshowpass;
    ImageButton imgshowpasshotspot;
    /**
     * True while txtpassword is masked; btnShowPass_click flips it and then applies the new state.
     */
    boolean IsHide=true;
    boolean IsHideHotSpot=true;
    /**
     * Static so the request callback can dismiss whichever progress dialog is current; each
     * request start replaces it with a new one.
     */
    public static Dialog dialog;
    static GridView gridView;
    public static Handler handler;
    EditText txtpackname;
    /**
     * Body for the next run call: null means GET, and any other value means POST. It keeps its
     * value until reassigned, so it must be set right before each run.
     */
    RequestBody formBody;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applied before setContentView so the inflated layout and strings use program.Lang.
        setLocale();
        setContentView(R.layout.act_devicecontrol);
        ImageView backIcon = findViewById(R.id.backIcon);
        if (program.Lang.equals("en"))
            backIcon.setImageResource(R.drawable.flesh_right);
        else
            backIcon.setImageResource(R.drawable.flesh_left);
        chkConnectAP=findViewById(R.id.chkConnectAP);
        chkIsMaster=findViewById(R.id.chkIsMaster);
        txtSSID=findViewById(R.id.txtSSID);
        txtpassword=findViewById(R.id.txtpassword);
        txthotspot=findViewById(R.id.txthotspot);
        txthotspotpassword=findViewById(R.id.txthotspotpassword);
        imgshowpass=findViewById(R.id.imgshowpass);
        imgshowpasshotspot=findViewById(R.id.imgshowpasshotspot);
        lnrAPInfo=findViewById(R.id.lnrAPInfo);
        lnrHotSpotInfo=findViewById(R.id.lnrHotSpotInfo);
        // Prefills the network fields with what BtnAdd_onclick last saved; they are empty on first
        // launch.
        SharedPreferences settings = getSharedPreferences("aryo", Context.MODE_PRIVATE);
        txtSSID.setText(settings.getString("CurrentSSID",""));
        txtpassword.setText(settings.getString("SSIDPassword",""));
        txtpackname=findViewById(R.id.txtpackname);
        handler = new Handler();
        // Cleared so the initial /DeviceList call goes out as a GET.
        formBody=null;
        dialog=new Dialog(actDeviceControl.this);
        // Shown before the request; run's callback dismisses it on reply or failure.
        ProgressedDialog.ShowDialog(dialog);
        try {
            // run only enqueues the request, so network errors do not reach this catch; they
            // arrive in onFailure.
            run("http://" + program.APip + "/DeviceList","Light");
        } catch (IOException e) {
            e.printStackTrace();
        }
        gridView=findViewById(R.id.gridcontrolDevice);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Taps do nothing when the device mode is 10 or 8. run copies that mode onto every
                // pin. This reads element 0, so the list must already be filled by a /DeviceList
                // reply.
                if(program._gridPackagePin.get(0).mode==10 || program._gridPackagePin.get(0).mode==8)
                    return;
                // The tag holds "id,status"; toggle the status
                String status;
                // Example: tag "3,0" sends status "1" and id "3". Any status other than "0" sends
                // "0".
                if(((TextView)view.findViewById(R.id.lblLabel)).getTag().toString().split(",")[1].equals("0"))
                    status="1";
                else
                    status="0";
                // The toggle is only sent on a local connection; otherwise the tap has no effect
                // here.
                if(program.IsLocal)
                {
                    formBody = new FormBody.Builder()
                            .add("mode","0")
                            .add("result", "Device")
                            .add("status",status)
                            .add("id",((TextView)view.findViewById(R.id.lblLabel)).getTag().toString().split(",")[0])
                            .build();

                    Vibrator v = (Vibrator) getSystemService( Context.VIBRATOR_SERVICE);
                    // 80 ms vibration as feedback for the tap.
                    v.vibrate(80);
                    try {
                        run("http://" + program.APip + "/Light/api/changerele/", "changerele");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // This is assigned after run enqueues the request, which still works. The
                    // callback posts its dismissal to the UI thread, and that only runs after this
                    // handler returns, so it dismisses this new dialog.
                    dialog=new Dialog(actDeviceControl.this);
                    ProgressedDialog.ShowDialog(dialog);
                }

            }
        });

        // Both checkbox listeners apply the same rule to the two current states. AP fields show
        // when connecting to an AP. Hotspot fields show only when not connecting and master is
        // checked.
        chkConnectAP.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                                    @Override
                                                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                                        if(chkConnectAP.isChecked()) {
                                                            lnrAPInfo.setVisibility(View.VISIBLE);
                                                            lnrHotSpotInfo.setVisibility(View.GONE);
                                                        }
                                                        else
                                                        {
                                                            lnrAPInfo.setVisibility(View.GONE);
                                                            if(chkIsMaster.isChecked())
                                                                lnrHotSpotInfo.setVisibility(View.VISIBLE);
                                                            else
                                                                lnrHotSpotInfo.setVisibility(View.GONE);
                                                        }
                                                    }
                                                });
        chkIsMaster.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                                   @Override
                                                   public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                                       if(chkConnectAP.isChecked()) {
                                                           lnrAPInfo.setVisibility(View.VISIBLE);
                                                           lnrHotSpotInfo.setVisibility(View.GONE);
                                                       }
                                                       else
                                                       {
                                                           lnrAPInfo.setVisibility(View.GONE);
                                                           if(chkIsMaster.isChecked())
                                                               lnrHotSpotInfo.setVisibility(View.VISIBLE);
                                                           else
                                                               lnrHotSpotInfo.setVisibility(View.GONE);
                                                       }

                                                   }
                                               });


    }
    public void btnShowPasshotspot_click(View view)
    {
        // Flips first, then applies: a masked field gets the showpass icon and a visible field
        // gets the hidepass icon.
        IsHideHotSpot = !IsHideHotSpot;
        if(IsHideHotSpot)
        {
            txthotspotpassword.setTransformationMethod(new PasswordTransformationMethod());
            imgshowpasshotspot.setImageResource(R.drawable.showpass);
        }else
        {
            txthotspotpassword.setTransformationMethod(null);
            imgshowpasshotspot.setImageResource(R.drawable.hidepass);
        }
    }
    public void btnShowPass_click(View view)
    {
        IsHide=!IsHide;
        if(IsHide)
        {
            txtpassword.setTransformationMethod(new PasswordTransformationMethod());
            imgshowpass.setImageResource(R.drawable.showpass);
        }else
        {
            txtpassword.setTransformationMethod(null);
            imgshowpass.setImageResource(R.drawable.hidepass);
        }

    }
    private void setLocale() {
        Locale locale = new Locale(program.Lang);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config,
                getBaseContext().getResources().getDisplayMetrics());
    }
    public  void btnSSIDList_click(View view)
    {
        // The chosen SSID comes back in onActivityResult under request code 1002.
        Intent intent=new Intent(this,actSelectSSID.class);
        startActivityForResult(intent,1002);
    }
    public void btnBack_onclick(View v)
    {
        finish();
    }
    public void BtnAdd_onclick(View v)
    {
        String IsConnectToAP;
        String IsMaster;
        if(chkConnectAP.isChecked())
        {
            // The length check alone covers the empty case. An SSID needs at least 5 characters
            // and a password at least 8, so a 7-character password is rejected.
            if(txtSSID.getText().toString().equals("") || txtSSID.getText().toString().length()<5)
            {
                Toast.makeText(actDeviceControl.this, "Set SSID", Toast.LENGTH_SHORT).show();
                return;
            }
            if(txtpassword.getText().toString().equals("") || txtpassword.getText().toString().length()<8)
            {
                Toast.makeText(actDeviceControl.this, "Set password", Toast.LENGTH_SHORT).show();
                return;
            }
            IsConnectToAP="true";
        }
        else{
            IsConnectToAP="false";
        }
        if(chkIsMaster.isChecked())
        {
            IsMaster="true";
            // Hotspot fields are checked only for a master that is not joining an AP, which is the
            // case where they are shown.
            if(!chkConnectAP.isChecked())
            {
                if(txthotspot.getText().toString().equals("") || txthotspot.getText().toString().length()<5)
                {
                    Toast.makeText(actDeviceControl.this, "Set SSID of hotsot", Toast.LENGTH_SHORT).show();
                    return;
                }
                if(txthotspotpassword.getText().toString().equals("") || txthotspotpassword.getText().toString().length()<8)
                {
                    Toast.makeText(actDeviceControl.this, "Set password of hot spot", Toast.LENGTH_SHORT).show();
                    return;
                }
            }

        }
        else{
            IsMaster="false";
        }
        // All seven fields are sent whatever the checkboxes say; the two flags are the strings
        // "true" or "false".
        formBody = new FormBody.Builder()
                .add("IsConnectToAP",IsConnectToAP)
                .add("IsMaster", IsMaster)
                .add("ssid",txtSSID.getText().toString())
                .add("password",txtpassword.getText().toString())
                .add("hotspotssid",txthotspot.getText().toString())
                .add("hotspotpass",txthotspotpassword.getText().toString())
                .add("packname",txtpackname.getText().toString())
                .build();
        dialog=new Dialog(actDeviceControl.this);
        ProgressedDialog.ShowDialog(dialog);
        try {
            run("http://" + program.APip + "/setnewconfig","setconfig");
        } catch (IOException e) {
            e.printStackTrace();
        }
        // SSID and password are saved as soon as the request is enqueued, before any reply, and
        // onCreate reloads them.
        SharedPreferences settings = getSharedPreferences("aryo", Context.MODE_PRIVATE);
        settings.edit().putString("CurrentSSID", txtSSID.getText().toString()).commit();
        settings.edit().putString("SSIDPassword", txtpassword.getText().toString()).commit();


    }

    /**
     * Builds the request and enqueues it; command selects how the reply is handled. The callback
     * runs on an OkHttp thread, so it reads the body there and posts all view work to the UI
     * thread.
     */
    void run(String url, final String command) throws IOException {
        // Every request carries an HTTP Basic Authorization header built from these credentials.
        String credential = Credentials.basic("admin", "DEVICE_PASSWORD_PLACEHOLDER");

        // POST when a form body is set, otherwise GET
        Request request;
        if(formBody!=null)
        {
            request = new Request.Builder()
                    .url(url)
                    .post(formBody)
                    .header("Authorization", credential)
                    .build();
        }
        else
            request = new Request.Builder().url(url)
                    .header("Authorization", credential)
                    .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // On failure, shows the access-error toast and closes the current dialog on the UI
                // thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(actDeviceControl.this, "دسترسی امکان پذیر نیست", Toast.LENGTH_SHORT).show();
                        dialog.hide();
                        dialog.dismiss();
                    }
                });
                call.cancel();
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // The body is read here, off the UI thread, and it can only be read once.
                final String myResponse= response.body().string();
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // The dialog closes for every reply, including unsuccessful ones.
                        dialog.hide();
                        dialog.dismiss();
                        Gson gson = new GsonBuilder().create();

                        if(command.equals("Light") || command.equals("changerele"))
                        {
                            ModelDevice[] items = null;
                            try {
                                // Non-2xx replies and unparseable JSON both leave items null.
                                // Either way the access-error toast shows and the old grid stays.
                                if (response.isSuccessful())
                                    items = gson.fromJson(myResponse,ModelDevice[].class);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (items == null || items.length == 0) {
                                Toast.makeText(actDeviceControl.this, "دسترسی امکان پذیر نیست", Toast.LENGTH_SHORT).show();
                                return;
                            }

                            // Only the first device in the array is used; its pins replace the
                            // shared list that the click handler reads.
                            program._gridPackagePin.clear();
                            // The package name field is only filled on the initial load, so a
                            // toggle reply does not overwrite what the user typed.
                            if(command.equals("Light"))
                                txtpackname.setText(items[0].Name);
                            for(int i=0;i<items[0].Pin.length;i++)
                            {
                                // Each pin carries the device mode so the click handler can check
                                // it on element 0.
                                items[0].Pin[i].mode=items[0].Mode;
                                program._gridPackagePin.add(items[0].Pin[i]);
                            }
                            // Scroll position is saved and restored around the adapter swap, so
                            // the grid keeps its place.
                            Parcelable state = gridView.onSaveInstanceState();
                            gridView.setAdapter(new Grid_Light(actDeviceControl.this,program._gridPackagePin,0,false));
                            gridView.onRestoreInstanceState(state);
                        }
                        else if(command.equals("setconfig"))
                        {
                            // Only the exact body "Config Success" closes the screen; any other
                            // reply leaves it open with no message.
                            if(myResponse.equals("Config Success")) {
                                Toast.makeText(actDeviceControl.this, "Config Successfully!", Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        }
                    }
                });
            }
        });




    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The SSID is read from the static actSelectSSID.SSID, not from the result intent, and
        // resultCode is not checked. A null or empty value leaves the field unchanged.
        if(requestCode==1002 && actSelectSSID.SSID!=null && !actSelectSSID.SSID.equals(""))
        {
            txtSSID.setText(actSelectSSID.SSID);
        }
    }
}
