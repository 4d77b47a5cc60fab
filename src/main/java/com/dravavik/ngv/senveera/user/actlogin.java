/*
 * Runs the login screen. On start it either rebuilds a saved session from the default shared
 * preferences and jumps to the master list, or fills the form with the saved credentials. Pressing
 * login posts the credentials as JSON through OkHttp. A success response triggers a second request
 * for the user profile, authorised with the returned token, and both results go into the static
 * program fields and into preferences before the master list opens. Network callbacks run off the
 * main thread and hand UI work back with runOnUiThread, while the static progress dialog stays
 * open until one outcome closes it.
 */
package com.dravavik.ngv.senveera.user;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dravavik.ngv.senveera.MainActivity;
import com.dravavik.ngv.senveera.Model.Model_customerid;
import com.dravavik.ngv.senveera.Model.Model_login;
import com.dravavik.ngv.senveera.Model.Model_userinfo;
import com.dravavik.ngv.senveera.ProgressedDialog;
import com.dravavik.ngv.senveera.R;
import com.dravavik.ngv.senveera.program;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class actlogin extends Activity {
    /**
     * The two form fields are read at send time and again after success, when they are saved as
     * the default credentials.
     */
    EditText txtusername,txtpassword;
    public Context context;
    ImageButton imgshowpass;
    boolean IsHide=false;
    /**
     * The body is set in btn_login and read by run, so it must be assigned before run is called.
     */
    RequestBody formBody;
    /**
     * Static so the network callbacks can close the same dialog instance that btn_login shows.
     */
    public static Dialog dialog;
    public static GridView gridView;
    public static boolean IsSend;
    Button btnpersian,btnenglish;
    private SharedPreferences preferences;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView so the layout is inflated with strings for the language in
        // program.Lang.
        setLocale();
        setContentView(R.layout.actlogin);
        context=this;
        txtusername=findViewById(R.id.txtusername);
        txtpassword=findViewById(R.id.txtpassword);
        preferences= PreferenceManager.getDefaultSharedPreferences(this);
        // Empty strings are the default, so a first launch shows blank fields.
        txtusername.setText(preferences.getString("DefUser",""));
        txtpassword.setText(preferences.getString("DefPass",""));
        imgshowpass=findViewById(R.id.imgshowpass);
        // A stored token means the user is already logged in: restore the session and skip the login screen
        if(!preferences.getString("tocken","").equals("")){
            Model_login model_login = new Model_login();
            model_login.token = preferences.getString("tocken","");
            model_login.refreshToken = preferences.getString("refreshtocken","");
            model_login.CustomerId = preferences.getString("customerid","");
            program._log = model_login;


            Model_userinfo model_userinfo = new Model_userinfo();
            // Each nested object is created before its fields are set, because the assignments
            // below would fail on a null holder.
            model_userinfo.userinfo = new Model_customerid();
            model_userinfo.info = new Model_customerid();
            model_userinfo.tenantId = new Model_customerid();
            model_userinfo.additionalInfo = new Model_customerid();

            model_userinfo.additionalInfo.avatar = preferences.getString("userpic","");
            model_userinfo.tenantId.id = preferences.getString("tenantId","");
            model_userinfo.userinfo.id = preferences.getString("userid","");
            model_userinfo.info.id = preferences.getString("customerid","");
            model_userinfo.email = preferences.getString("customeremail","");
            model_userinfo.name = preferences.getString("customername","");
            model_userinfo.firstName = preferences.getString("customerfirstname","");
            model_userinfo.lastName = preferences.getString("customerlast","");
            program._userinfo = model_userinfo;

            // The preference keys read above must match the keys written in the profile callback,
            // or a restored session would hold empty values.
            startActivity(new Intent(this, actMasterList.class));
            finish();


        }
    }

    public void changelang_click(View view){
        // The button's tag holds the language code to switch to.
        String Chosen = ((Button)view).getTag().toString();
        if (program.Lang.equals(Chosen)){
            // Choosing the current language returns early, so the screen is not restarted for
            // nothing.
            return;
        }else {
            program.Lang = Chosen;
            // The new choice is stored under "LANG" before restarting.
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString(
                    "LANG", program.Lang
            ).apply();
            // A fresh instance of this activity runs setLocale again, which applies the new
            // language to the whole layout.
            startActivity(new Intent(this, actlogin.class));
            finish();

        }
    }


    private void setLocale(){
        // The locale is built from program.Lang alone, with no country part.
        Locale locale = new Locale(program.Lang);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
    }


    public void btn_login(View view) {
        JSONObject postdata=new JSONObject();
        try {
            // The server expects the user name as an e-mail style login
            postdata.put("username",txtusername.getText().toString().toLowerCase() + "@login.example" );
            postdata.put("password",txtpassword.getText().toString() );

        } catch(JSONException e){
            e.printStackTrace();

        }
        // The JSON constant is declared further down but is static final, so it is already set
        // when this line runs.
        formBody = RequestBody.create(postdata.toString(), JSON);
        try {
            run(program.ClaudURL+"api/auth/login");
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The dialog is created after the request is queued. This still works because every
        // callback touches it through runOnUiThread, and the main thread is busy in this method
        // until it returns.
        dialog=new Dialog(this);
        ProgressedDialog.ShowDialog(dialog);
    }

    public void btnforfetpass_click(View view) {
        startActivity(new Intent(this, actForgetPassword.class));
    }

    public void btn_logingust(View view) {
        // Guest mode sets the local flag and opens the main screen without any network request.
        program.IsLocal = true;
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
    public void btnShowPass_click(View view){
        // IsHide starts false, so the first tap masks the password; the next tap sets the
        // transformation to null and shows plain text.
        IsHide=!IsHide;
        if(IsHide){
            txtpassword.setTransformationMethod(new PasswordTransformationMethod());
            imgshowpass.setImageResource(R.drawable.showpass);
        }
        else{
            txtpassword.setTransformationMethod(null);
            imgshowpass.setImageResource(R.drawable.hidepass);
        }
    }

    public void btn_signup_click(View view) {
        // Request code 1003 is matched in onActivityResult.
        startActivityForResult(new Intent(this, actSignUp.class),1003);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1003) {
            if (resultCode == RESULT_OK) {
                // On a successful sign-up the fields are reloaded from the DefUser and DefPass
                // preferences, so values stored there since onCreate show up.
                txtusername.setText(preferences.getString("DefUser",""));
                txtpassword.setText(preferences.getString("DefPass",""));
            }}}

    public static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    KeyStore readKeyStore(){
        final char[] password="keystore_password".toCharArray();
        try(InputStream keyStoreStream=this.context.getResources().openRawResource(R.raw.certificate)) {
            KeyStore keyStore =KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(keyStoreStream,password);
            return keyStore;
        }
        catch (CertificateException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        }
        return null;
    }
    void run(String url) throws IOException {
        // A new client is made for each login. The profile callback reuses this same client
        // through the captured variable.
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(url)
                .post(formBody)
                .build();

        client.newCall(request).enqueue(new Callback() {
            // Called when the login request cannot complete, for example with no connection.
            @Override public void onFailure(Call call, IOException e) {
                actlogin.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(actlogin.this, "دسترسی امکان پذیر نیست", Toast.LENGTH_SHORT).show();
                        actlogin.dialog.hide();actlogin.dialog.dismiss();
                    }
                });
                // IsSend is cleared on every exit path of both requests.
                call.cancel();IsSend=false;

            }

            @Override public void onResponse(Call call, Response response) throws IOException {
                // The body is read here on the OkHttp thread, so no network I/O happens on the
                // main thread.
                final String myResponse = response.body().string();
                actlogin.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Gson gson = new GsonBuilder().create();
                        try{
                            program._log = gson.fromJson(myResponse,Model_login.class);
                            // An error is shown only when the reply has a message and a status
                            // other than 200. A non-200 reply with no message goes on to the
                            // profile request.
                            if(program._log.message != null){
                                if(response.code() != 200){
                                    Toast.makeText(actlogin.this,program._log.message,Toast.LENGTH_SHORT).show();
                                    actlogin.dialog.hide();actlogin.dialog.dismiss();
                                    IsSend=false;
                                    return;
                                }
                            }
                            // Login succeeded: fetch the user's profile with the received token
                            Request request2 = new Request.Builder()
                                    .url(program.ClaudURL+"api/auth/user")
                                    .header("X-Authorization","Bearer " + program._log.token)
                                    .build();
                            // This second request depends on the token just parsed into
                            // program._log, so it can only start after the login reply is handled.
                            client.newCall(request2).enqueue(new Callback() {
                                @Override public void onFailure(Call call, IOException e) {
                                    actlogin.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(actlogin.this, R.string.cantaccess, Toast.LENGTH_SHORT).show();
                                            actlogin.dialog.hide();actlogin.dialog.dismiss();
                                        }
                                    });
                                    call.cancel();IsSend=false;

                                }

                                @Override public void onResponse(Call call, Response response) throws IOException {
                                    final String myResponse = response.body().string();
                                    actlogin.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Any status other than 200 stops the flow with a
                                            // generic error and leaves the stored session
                                            // unchanged.
                                            if(response.code() != 200){
                                                Toast.makeText(actlogin.this, R.string.cantaccess, Toast.LENGTH_SHORT).show();
                                                actlogin.dialog.hide();actlogin.dialog.dismiss();
                                                IsSend=false;
                                                return;
                                            }
                                            program._userinfo = gson.fromJson(myResponse,Model_userinfo.class);

                                            // These values are what onCreate reads back on the
                                            // next launch to skip the login form. The nested
                                            // objects must be present in the reply, or these lines
                                            // throw.
                                            preferences.edit().putString("userpic",program._userinfo.additionalInfo.avatar).apply();
                                            preferences.edit().putString("tenantId",program._userinfo.tenantId.id).apply();
                                            preferences.edit().putString("userid",program._userinfo.userinfo.id).apply();
                                            preferences.edit().putString("customerid",program._userinfo.info.id).apply();
                                            preferences.edit().putString("customeremail",program._userinfo.email).apply();
                                            preferences.edit().putString("customername",program._userinfo.name).apply();
                                            preferences.edit().putString("customerfirstname",program._userinfo.firstName).apply();
                                            preferences.edit().putString("customerlast",program._userinfo.lastName).apply();
                                            preferences.edit().putString("DefUser",txtusername.getText().toString().toLowerCase()).apply();
                                            preferences.edit().putString("DefPass",txtpassword.getText().toString()).apply();
                                            // The saved token is what makes onCreate treat the
                                            // user as logged in next time.
                                            preferences.edit().putString("tocken",program._log.token).apply();
                                            preferences.edit().putString("refreshtocken",program._log.refreshToken).apply();
                                            // CustomerId is taken from the profile, which is the
                                            // same value onCreate restores from "customerid".
                                            program._log.CustomerId = program._userinfo.info.id;
                                            Intent intent=new Intent(actlogin.this,actMasterList.class);
                                            startActivity(intent);
                                            // The dialog is closed before finish so it does not
                                            // outlive this activity.
                                            actlogin.dialog.hide();actlogin.dialog.dismiss();
                                            finish();IsSend=false;

                                        }
                                    });
                                }
                            });

                        }catch (Exception e){
                            actlogin.dialog.hide();actlogin.dialog.dismiss();
                            Toast.makeText(actlogin.this, R.string.cantaccess, Toast.LENGTH_SHORT).show();
                        }IsSend=false;

                    }
                });
            }
        });
    }

    // Blocks the back key on the login screen
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        }
        // Every key other than back gets the default Activity handling.
        return super.onKeyDown(keyCode, event);
    }
}
