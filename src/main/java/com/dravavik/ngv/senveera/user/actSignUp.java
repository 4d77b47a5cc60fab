/*
 * Collects the sign-up form, checks it, and asks an SMS service to send an activation code to the
 * entered mobile number. It then opens actEnterActivationCode with the form values and the key the
 * service returned. When that screen returns RESULT_OK, this activity stores the mobile number and
 * password in default preferences and finishes with RESULT_OK. program.startTime holds when the
 * last code was requested; mobile edits, failed requests and non-200 replies reset it to 0, and a
 * value under 480 seconds old reuses the pending code. IsSend stops a second request while one is
 * running.
 */
package com.dravavik.ngv.senveera.user;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dravavik.ngv.senveera.Model.Model_Signup;
import com.dravavik.ngv.senveera.ProgressedDialog;
import com.dravavik.ngv.senveera.R;
import com.dravavik.ngv.senveera.ServiceLocator;
import com.dravavik.ngv.senveera.program;

import java.io.IOException;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class actSignUp extends Activity {
    EditText txtmobile, txtmail, txtpassword, txtreppassword, txtfullname;
    Spinner spncountry;
    /**
     * Shared client from ServiceLocator; run enqueues every request on it, so calls never block
     * the UI thread.
     */
    private OkHttpClient client = ServiceLocator.getInstance().getOkHttpClient();
    private SharedPreferences preferences;
    /**
     * Static so the callback runnables in run can hide and dismiss the dialog that btn_signup
     * shows.
     */
    public static Dialog dialog;
    public static final MediaType JSON
            = MediaType.get("application/json; charset=utf-8");
    RequestBody formBody;

   /**
    * Set true just before a code request is sent and cleared in both callbacks, so taps during a
    * pending request do nothing.
    */
   boolean IsSend = false;
   String emailPattern = "[a-zA-Z0-9._-]+@[a-z]+\\.+[a-z]+";
   /**
    * Empty until a 200 reply sets it from Model_Signup; the reuse path in btn_signup forwards
    * whatever value this instance last stored.
    */
   String SecreteKey = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLocale();
        setContentView(R.layout.act_sign_up);

        txtfullname = findViewById(R.id.txtfullname);
        txtmobile = findViewById(R.id.txtmobile);
        txtmail = findViewById(R.id.txtmail);
        txtpassword = findViewById(R.id.txtpassword);
        txtreppassword = findViewById(R.id.txtreppassword);
        spncountry = findViewById(R.id.spncountry);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.countryData, R.layout.spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spncountry.setAdapter(adapter);
        // Preselects position 82 of the countryData array, so reordering that resource changes the
        // default entry.
        spncountry.setSelection(82);
        // Callers see a cancel unless onActivityResult later replaces this with RESULT_OK after a
        // completed activation.
        setResult(RESULT_CANCELED);

        // A changed mobile number invalidates any previously sent activation code
        txtmobile.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Zero is the "no code sent" marker that btn_signup checks, so the next tap
                // requests a fresh code.
                program.startTime=0;
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Runs before setContentView so the layout's strings resolve in program.Lang; the new
     * Configuration carries only the locale, and the other fields keep their default values.
     */
    private void setLocale() {
        Locale locale = new Locale(program.Lang);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config,
                getBaseContext().getResources().getDisplayMetrics());
    }

    public void btnBack_onclick(View view) {
        this.finish();
    }

    public void btnafree_click(View view) {
        Uri uri = Uri.parse("https://app.example");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    /**
     * Checks run in this order: name, mobile, password and repeat must be non-empty (email is
     * optional), then mobile length, then email format, then password length, then match. The
     * first failure shows a toast and returns without sending anything.
     */
    public void btn_signup(View view) {

        if (!txtfullname.getText().toString().equals("") && !txtmobile.getText().toString().equals("")
             && !txtpassword.getText().toString().equals("") && !txtreppassword.getText().toString().equals("")
                ) {
            // Only the length is checked: a 10-character entry is rejected and 11 passes, whatever
            // the characters are.
            if (txtmobile.getText().toString().length() < 11) {
                Toast.makeText(actSignUp.this, R.string.invaliddata, Toast.LENGTH_SHORT).show();
                return;
            }

            if (!txtmail.getText().toString().equals("")) {
                if (!txtmail.getText().toString().trim().matches(emailPattern)) {
                    Toast.makeText(getApplicationContext(), "Invalid email address", Toast.LENGTH_SHORT).show();
                    return;
                }
            }

            if (txtpassword.getText().toString().length() < 6) {
                Toast.makeText(actSignUp.this, R.string.Invalidpassword, Toast.LENGTH_SHORT).show();
                return;
            }

            if (!txtpassword.getText().toString().equals(txtreppassword.getText().toString())) {
                Toast.makeText(actSignUp.this, R.string.notsamepass, Toast.LENGTH_SHORT).show();
                return;
            }

            // A code sent less than 480 seconds ago is still valid, so reuse it
            if(program.startTime!=0) {
                // Integer division truncates to whole seconds. A code sent 300 s ago gives 300 <
                // 480, so it is reused; after 500 s the code falls through to a new request.
                if (((System.currentTimeMillis() - program.startTime) / 1000) < 480) {
                    Toast.makeText(actSignUp.this, R.string.validoldcode, Toast.LENGTH_SHORT).show();

                    Intent intent = new Intent(actSignUp.this, actEnterActivationCode.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("fullname", txtfullname.getText().toString());
                    bundle.putString("mobile", txtmobile.getText().toString());
                    bundle.putString("email", txtmail.getText().toString());
                    bundle.putString("password", txtpassword.getText().toString());
                    bundle.putString("SecreteKey", SecreteKey);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, 1002);
                    return;
                }
            }


            // The flag is cleared in the callbacks in run, not here, so it stays set for the whole
            // network round trip.
            if (IsSend)
                return;
            IsSend = true;

            dialog = new Dialog(this);
            ProgressedDialog.ShowDialog(dialog);
            // Recorded before the request is sent; the failure and non-200 paths reset it to 0 so
            // a failed send is never treated as a live code.
            program.startTime = System.currentTimeMillis();


            try {
                // The reply is handled asynchronously in run's callbacks; the IOException catch
                // covers only the declared exception, because enqueue reports network errors
                // through onFailure.
                run("http://sms.example:8000/sendsms.php?phone=" + txtmobile.getText().toString() + "&company=company.example");
            } catch (IOException e) {
                e.printStackTrace();
            }
            return;


        } else {
            Toast.makeText(actSignUp.this, R.string.invaliddata, Toast.LENGTH_SHORT).show();
            return;
        }
    }


    /**
     * Sends a GET and returns at once. OkHttp calls the callbacks on a background thread, so all
     * toast, dialog and activity work is posted with runOnUiThread.
     */
    void run(String url) throws IOException {
        Request request = new Request.Builder()
                .url(url)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        Toast.makeText(actSignUp.this, String.valueOf(e.getMessage()), Toast.LENGTH_SHORT).show();
                        program.startTime = 0;
                        dialog.hide();
                        dialog.dismiss();
                    }
                });
                // IsSend is cleared here on the callback thread, without waiting for the UI
                // runnable, so a new tap may proceed as soon as the failure is known.
                call.cancel();
                IsSend = false;
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // The body is read on the background thread before switching threads, because
                // string() may block on the network and can be read only once.
                final String myResponse = response.body().string();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        dialog.hide();
                        dialog.dismiss();
                        IsSend = false;
                        // Only 200 counts as success; any other status shows the raw reply body as
                        // a toast and clears startTime.
                        if (response.code() == 200) {
                            Gson gson = new GsonBuilder().create();
                            Model_Signup data = gson.fromJson(myResponse, Model_Signup.class);
                            // Overwrites the key from any earlier request, so the activation
                            // screen always gets the newest key.
                            SecreteKey = data.SecreteKey;
                            Toast.makeText(actSignUp.this, R.string.sendmailpass, Toast.LENGTH_SHORT).show();

                            Intent intent = new Intent(actSignUp.this, actEnterActivationCode.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("fullname", txtfullname.getText().toString());
                            bundle.putString("mobile", txtmobile.getText().toString());
                            bundle.putString("email", txtmail.getText().toString());
                            bundle.putString("password", txtpassword.getText().toString());
                            bundle.putString("SecreteKey", SecreteKey);
                            intent.putExtras(bundle);
                            startActivityForResult(intent, 1002);
                        } else {
                            program.startTime = 0;
                            Toast.makeText(actSignUp.this, myResponse, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both launch paths use request code 1002, so a code confirmed through either path reaches
        // this branch.
        if (requestCode == 1002 && resultCode == RESULT_OK) {

            setResult(RESULT_OK);
            preferences = PreferenceManager.getDefaultSharedPreferences(actSignUp.this);
            // Two separate edits, each applied on its own, store the mobile under DefUser and the
            // password under DefPass before the activity closes.
            preferences.edit().putString("DefUser", txtmobile.getText().toString()).apply();
            preferences.edit().putString("DefPass", txtpassword.getText().toString()).apply();

            finish();
        }

    }
}
