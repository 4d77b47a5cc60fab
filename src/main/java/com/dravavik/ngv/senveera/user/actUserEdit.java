/*
 * Edits the signed-in user's profile on the server. onCreate GETs the user by
 * program._userinfo.userinfo.id and fills the name, family name, email and avatar. A picked image
 * is shrunk, encoded as JPEG bytes and shown. btn_edit POSTs a JSON user object that holds these
 * fields and a Base64 avatar, then finishes when the server replies 200. run uses formBody to
 * choose GET or POST and the rqst tag to choose how the reply is handled. Each 200 reply is parsed
 * as Model_userinfo and replaces program._userinfo.
 */
package com.dravavik.ngv.senveera.user;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dravavik.ngv.senveera.Model.Model_userinfo;
import com.dravavik.ngv.senveera.ProgressedDialog;
import com.dravavik.ngv.senveera.R;
import com.dravavik.ngv.senveera.ServiceLocator;
import com.dravavik.ngv.senveera.program;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Base64;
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

public class actUserEdit extends Activity {
    EditText txtname, txtfamily, txtmail;
    private OkHttpClient client = ServiceLocator.getInstance().getOkHttpClient();
    private SharedPreferences preferences;
    /**
     * Static so run's callback runnables can reach whichever dialog onCreate or btn_edit last
     * created.
     */
    public static Dialog dialog;
    CircleImageView imgpic;
    public boolean IsSend = false;
    public static final MediaType JSON
            = MediaType.get("application/json; charset=utf-8");
    /**
     * Null makes run send a GET; a value makes it POST. Each caller sets it before calling run.
     */
    RequestBody formBody;
    /**
     * Holds the avatar bytes to upload. They come from the picked image or from the server's
     * Base64 avatar, so an avatar that was not changed is also sent again on save.
     */
    byte[] imageInByte;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLocale();
        setContentView(R.layout.act_user_edit);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        txtname = findViewById(R.id.txtname);
        txtfamily = findViewById(R.id.txtfamily);
        txtmail = findViewById(R.id.txtmail);
        imgpic = findViewById(R.id.imgpic);

        // Clears any body so the profile load goes out as a GET.
        formBody = null;
        try {
            // Requires program._userinfo and its userinfo field to be set before this activity
            // opens.
            run(program.ClaudURL + "api/user/" + program._userinfo.userinfo.id, "getinfo");
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The dialog is assigned after enqueue, but callbacks post their runnables to this same UI
        // thread. Those runnables queue behind onCreate, so dialog is set by the time they run.
        dialog = new Dialog(this);
        ProgressedDialog.ShowDialog(dialog);
    }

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

    public void selectimage_click(View view) {
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType("image/*");//images on phone
        startActivityForResult(photoPickerIntent, 1005);
    }

    /**
     * Decodes in two passes because each stream is consumed. The first pass reads only the image
     * size, and the second decodes with a power-of-two subsample. Example with 1000x600 and
     * requiredSize 80: 500x300 gives scale 2, 250x150 gives scale 4, then 75 < 80 stops the loop,
     * so a 250x150 bitmap is decoded.
     */
    public static Bitmap decodeUri(Context c, Uri uri, final int requiredSize)
            throws FileNotFoundException {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(c.
                getContentResolver().openInputStream(uri), null, o);

        int width_tmp = o.outWidth, height_tmp = o.outHeight;
        int scale = 1;
        while (true) {
            // Stops as soon as either halved side would fall below requiredSize, so the shorter
            // side never drops below it unless the image was already smaller.
            if (width_tmp / 2 < requiredSize || height_tmp / 2 < requiredSize) {
                break;
            }
            width_tmp /= 2;
            height_tmp /= 2;
            scale *= 2;
        }

// decode resized image
        BitmapFactory.Options o2 = new BitmapFactory.Options();
        // Stays 1 when the image is already small, which decodes the bitmap at full size.
        o2.inSampleSize = scale;
        return BitmapFactory.decodeStream(c.
                getContentResolver().openInputStream(uri), null, o2);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        // Only request code 1005 is started for a result here, so any OK result is treated as a
        // picked image.
        if (resultCode == RESULT_OK) {
            try {
                final Uri imageUri = imageReturnedIntent.getData();
                // Target of 80 pixels on the shorter side, the limit used by the halving loop in
                // decodeUri.
                Bitmap bmp = decodeUri(actUserEdit.this, imageUri, 80);
                if (bmp == null) {
                    Toast.makeText(this, "Something went wrong", Toast.LENGTH_LONG).show();
                    return;
                }

                ByteArrayOutputStream bs = new ByteArrayOutputStream();
                // Re-encodes at JPEG quality 100; these bytes, not the original file, are what
                // btn_edit uploads.
                bmp.compress(Bitmap.CompressFormat.JPEG, 100, bs);
                imageInByte = bs.toByteArray();
                imgpic.setImageBitmap(bmp);

            } catch (FileNotFoundException e) {
                e.printStackTrace();
                Toast.makeText(this, "Something went wrong", Toast.LENGTH_LONG).show();
            }

        } else {
            // Runs for any result other than OK, including a cancelled picker.
            Toast.makeText(this, "You haven't picked Image", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds the user, customer and tenant references from fields of program._userinfo, each with
     * its entityType, then adds the text fields and a fixed CUSTOMER_USER authority.
     */
    public void btn_edit(View view) {


        JSONObject jsonid = new JSONObject();
        try {
            jsonid.put("id", program._userinfo.userinfo.id);
            jsonid.put("entityType", "USER");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject jsoncustomerRef = new JSONObject();
        try {
            jsoncustomerRef.put("id", program._userinfo.info.id);
            jsoncustomerRef.put("entityType", "CUSTOMER");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject jsontenantRef = new JSONObject();
        try {
            jsontenantRef.put("id", program._userinfo.tenantId.id);
            jsontenantRef.put("entityType", "TENANT");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject bodyobj = new JSONObject();
        try {
            bodyobj.put("id", jsonid);
            bodyobj.put("customerId", jsoncustomerRef);
            bodyobj.put("tenantId", jsontenantRef);

            bodyobj.put("email", txtmail.getText().toString());
            bodyobj.put("authority", "CUSTOMER_USER");
            bodyobj.put("firstName", txtname.getText().toString());
            bodyobj.put("lastName", txtfamily.getText().toString());

            // When no avatar bytes exist, additionalInfo is left out of the body entirely.
            if (imageInByte != null && imageInByte.length > 0) {
                JSONObject jsonaddInfo = new JSONObject();
                try {
                    // java.util.Base64's basic encoder writes a single line with no line breaks;
                    // getinfo decodes it with the matching decoder.
                    jsonaddInfo.put("avatar", Base64.getEncoder().encodeToString(imageInByte));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                bodyobj.put("additionalInfo", jsonaddInfo);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d("userediting", bodyobj.toString());


        // Setting formBody here makes run POST; it stays set for the life of the activity.
        formBody = RequestBody.create(bodyobj.toString(), JSON);
        try {
            // The query flag sendActivationMail=false is part of the URL; the "edit" tag makes a
            // 200 reply close the screen.
            run(program.ClaudURL + "api/user?sendActivationMail=false", "edit");
        } catch (IOException e) {
            e.printStackTrace();
        }

        dialog = new Dialog(this);
        ProgressedDialog.ShowDialog(dialog);
    }

    void run(String url, String rqst) throws IOException {
        Request request;
        // Both branches add the bearer token from program._log.token under the X-Authorization
        // header.
        if (formBody == null)
            request = new Request.Builder()
                    .url(url)
                    .header("X-Authorization", "Bearer " + program._log.token)
                    .build();
        else
            request = new Request.Builder()
                    .url(url)
                    .header("X-Authorization", "Bearer " + program._log.token)
                    .post(formBody)
                    .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(actUserEdit.this, R.string.cantaccess, Toast.LENGTH_SHORT).show();
                        dialog.hide();
                        dialog.dismiss();
                    }
                });
                call.cancel();
                IsSend = false;
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // Read before switching threads, because string() may block and can read the body
                // only once.
                final String myResponse = response.body().string();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialog.hide();
                        dialog.dismiss();
                        IsSend = false;
                        // The dialog is already dismissed above, so any non-200 reply leaves the
                        // form open with its values unchanged.
                        if (response.code() != 200) {
                            Toast.makeText(actUserEdit.this, R.string.cantaccess, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        Gson gson = new GsonBuilder().create();
                        // Both request types overwrite the global user info, so after a save
                        // program._userinfo holds the server's returned copy.
                        program._userinfo = gson.fromJson(myResponse, Model_userinfo.class);
                        if (rqst.equals("getinfo")) {
                            txtname.setText(program._userinfo.firstName);
                            txtfamily.setText(program._userinfo.lastName);
                            txtmail.setText(program._userinfo.email);
                            // Expects additionalInfo to be present in every getinfo reply; the
                            // avatar string is cached under "userpic" before it is decoded.
                            if (program._userinfo.additionalInfo.avatar != null) {
                                preferences.edit().putString("userpic", program._userinfo.additionalInfo.avatar).apply();

                                // Keeping the decoded bytes means a save without a new pick
                                // re-sends the server's avatar.
                                imageInByte = Base64.getDecoder().decode(program._userinfo.additionalInfo.avatar);
                                Bitmap bitmap = BitmapFactory.decodeByteArray(imageInByte, 0, imageInByte.length);
                                imgpic.setImageBitmap(bitmap);
                            }
                        } else {
                            // Finishes without setting a result; actUserProfile refreshes the
                            // avatar on request code 1002 whatever the result is.
                            actUserEdit.this.finish();
                        }
                    }
                });
            }
        });
    }

}
