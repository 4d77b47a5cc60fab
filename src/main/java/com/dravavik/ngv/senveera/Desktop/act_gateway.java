/*
 * Edits one stored gateway record. onCreate loads the row whose id comes in the intent extras into
 * the form, and the button handlers save it, delete it or make it the active gateway, then close
 * the screen. Rows are read and written through dbgateway. When the edited row is the active one,
 * the shared static fields on program (defaultid, IsLocal, Gateway_name and the addresses) are
 * updated as well. getMasterCode_click fetches JSON over HTTP from program.ip and fills the
 * master-code field from its address value on the UI thread.
 */
package com.dravavik.ngv.senveera.Desktop;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dravavik.ngv.senveera.MainActivity;
import com.dravavik.ngv.senveera.Model.Model_getmac;
import com.dravavik.ngv.senveera.R;
import com.dravavik.ngv.senveera.program;

import java.io.IOException;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class act_gateway extends Activity {
    RadioButton radinternet, radlocal;
    EditText txtname, txtMastercode, txtptpip, txtuname, txtpassword;
    /**
     * Row id of the gateway on screen, set in onCreate from the intent's "id" extra and used by
     * every button handler.
     */
    public int id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView so the layout inflates with resources for the language in
        // program.Lang.
        setLocale();
        setContentView(R.layout.act_gateway);

       radinternet=findViewById(R.id.radinternet);
        radlocal=findViewById(R.id.radlocal);
        txtname=findViewById(R.id.txtname);
        txtMastercode=findViewById(R.id.txtMastercode);
        txtptpip=findViewById(R.id.txtptpip);
        txtuname=findViewById(R.id.txtuname);
        txtpassword=findViewById(R.id.txtpassword);


        Bundle extras = getIntent().getExtras();
        // The starting intent must carry extras; Bundle.getInt returns 0 when the "id" key is
        // absent.
        id=extras.getInt("id");
        dbgateway db=new dbgateway(this);
        Cursor rs=db.getData(id);
        // Moves to the single row that matches id; the column reads below expect such a row.
        rs.moveToFirst();





        txtname.setText(rs.getString(rs.getColumnIndex("name")));
        // The master-code field shows the row's local_ip column, and getMasterCode_click can
        // overwrite it with the fetched address.
        txtMastercode.setText(rs.getString(rs.getColumnIndex("local_ip")));
        txtptpip.setText(rs.getString(rs.getColumnIndex("p2p_ip")));
        txtuname.setText(rs.getString(rs.getColumnIndex("uname")));
        txtpassword.setText(rs.getString(rs.getColumnIndex("pass")));
        // conmode: 0 = local, otherwise internet
        int mode=rs.getInt(rs.getColumnIndex("conmode"));
        if (mode==0)
            radlocal.setChecked(true);
        else
        radinternet.setChecked(true);
        // The cursor is closed here, after the last column is read.
        rs.close();
    }
    /**
     * Builds a Locale from program.Lang, makes it the default and pushes it into the base
     * context's resource configuration, so later string lookups use that language.
     */
    private void setLocale() {
        Locale locale = new Locale(program.Lang);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
    } public void btnSave_click(View view)
    {
        // Writes every form field back to the row, with conmode 1 when the internet option is
        // checked and 0 otherwise, the same rule onCreate uses when reading.
        dbgateway db=new dbgateway(this);
        int mode = 0;
        if (radinternet.isChecked()) {
            mode = 1;
        }

        db.updateGateway(id,txtname.getText().toString(),txtMastercode.getText().toString(),txtptpip.getText().toString(),mode,txtuname.getText().toString(),txtpassword.getText().toString());
        // The shared program fields are refreshed only for the active gateway, so the live
        // connection settings follow the edit; for any other row only the database changes.
        if (id==program.defaultid) {
            program.IsLocal = mode == 0;
            program.Gateway_name=txtname.getText().toString();
            program.MqttAddress=txtMastercode.getText().toString();
            program.MQTTip=txtptpip.getText().toString();
            if (program.IsLocal) {
                // In local mode the device address is detected again through MainActivity.autoip;
                // an empty result keeps the previous program.ip.
                String ip = MainActivity.autoip();
                if (!ip.equals(""))
                    program.ip = ip;
            }
        }
        finish();
    }

    public void btnCancel_click(View view)
    {
        finish();
    }

    public void btnDelete_click(View view)
    {
        // The active gateway cannot be deleted: a toast is shown and the screen stays open.
        if (id==program.defaultid)
        {
            Toast.makeText(act_gateway.this,"خانه ی فعال قابل حذف نیست",Toast.LENGTH_SHORT).show();
            return;
        }
        dbgateway db=new dbgateway(this);
        db.deleteGateway(id);
        finish();
    }

    public void btnactive_click(View view)
    {
        // Stores the id as a string under "defgid" in the "aryo" preferences, and commit writes it
        // synchronously before finish runs.
        SharedPreferences sh=getSharedPreferences("aryo",MODE_PRIVATE);
        sh.edit().putString("defgid", String.valueOf(id)).commit();
        program.defaultid=id;
        // Only the id, mode and name are copied to program here; its address fields are not
        // changed.
        program.IsLocal = true;
        if (radinternet.isChecked()) {
            program.IsLocal = false;
        }

        program.Gateway_name=txtname.getText().toString();
        finish();
    }

    public void getMasterCode_click(View view) {
        try {
            // The request is asynchronous, so the field is updated later from the callback, not
            // when this returns.
            run("http://" + program.ip + "/" + "getmac");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a GET with Basic authentication built from program.Username and program.password.
     * OkHttp delivers the reply on a background thread, so every view or toast change is posted to
     * the UI thread.
     */
    void run(String url) throws IOException {
        OkHttpClient client = new OkHttpClient();
        String credential = Credentials.basic(program.Username, program.password);
        Request request = new Request.Builder()
                .url(url)
                .header("Authorization", credential)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                act_gateway.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(act_gateway.this, "دسترسی امکان پذیر نیست", Toast.LENGTH_SHORT).show();
                    }
                });
                // Cancels the failed call after the toast is posted.
                call.cancel();
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // The body is read on the callback thread because string() does I/O and consumes
                // the body; only the resulting text is passed to the UI thread.
                final String myResponse = response.body().string();
                act_gateway.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Gson gson = new GsonBuilder().create();
                        // An empty body makes fromJson return null, so reading mac.address throws,
                        // and the catch shows the same toast as a network failure.
                        try {
                            Model_getmac mac = gson.fromJson(myResponse, Model_getmac.class);
                            txtMastercode.setText(mac.address);
                        } catch (Exception ex) {
                            Toast.makeText(act_gateway.this, "دسترسی امکان پذیر نیست", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }
}
