/*
 * Shows the profile menu: the email from program._userinfo, the avatar from program.getAvatar, and
 * a family row that is shown to owners. From here the user can open editing, the family list or
 * password change. Logout blanks the stored token, clears the user info and returns RESULT_OK.
 */
package com.dravavik.ngv.senveera.user;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dravavik.ngv.senveera.R;
import com.dravavik.ngv.senveera.program;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Locale;

public class actUserProfile extends Activity {
    TextView lblusermail;
    RelativeLayout rluserfamily;
    CircleImageView imgpic;
    private SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLocale();
        setContentView(R.layout.act_user_profile);

        lblusermail = findViewById(R.id.lblusermail);
        rluserfamily = findViewById(R.id.rluserfamily);
        // Only turns the row visible; for non-owners it keeps the visibility set in the layout.
        if (program.IsOwner)
            rluserfamily.setVisibility(View.VISIBLE);
        if (program._userinfo != null)
            lblusermail.setText(program._userinfo.email);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        imgpic = findViewById(R.id.imgpic);

        imgpic.setImageBitmap(program.getAvatar());

    }

    private void setLocale() {
        Locale locale = new Locale(program.Lang);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config,
                getBaseContext().getResources().getDisplayMetrics());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Edit and family list both use code 1002, so the avatar reloads after either one closes,
        // whatever its result.
        if (requestCode == 1002) {
            imgpic.setImageBitmap(program.getAvatar());
        }
    }

    public void btnBack_click(View view) {
        finish();
        overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
    }

    public void btn_userprofile(View view) {
        startActivityForResult(new Intent(this, actUserEdit.class), 1002);
    }

    public void btn_CreateNewUser(View view) {
        startActivityForResult(new Intent(this, actFamilyList.class), 1002);
    }

    public void btn_changeppppaass(View view) {
        startActivity(new Intent(this, actChangePassword.class));
    }

    public void usr_logout_click(View view) {
        program.IsOwner = false;

        // The "tocken" key is overwritten with an empty string, not removed.
        preferences.edit().putString("tocken", "").apply();
        program._userinfo = null;
        // RESULT_OK tells the caller that a logout happened.
        setResult(RESULT_OK, null);
        this.finish();
    }


}
