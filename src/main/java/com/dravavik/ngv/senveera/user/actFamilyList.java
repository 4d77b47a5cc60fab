/*
 * Lists the users of the signed-in customer, leaving out the current user. onCreate fetches the
 * list with a bearer-token GET and shows a progress dialog. The reply replaces the shared
 * program._tmplist, and the other users' names go to a Grid_Brands adapter. Tapping a name opens
 * actRemoveUser with that user's mail and id, and the add button opens actNewUser. Both screens
 * use request code 1002, and returning from either reloads the list.
 */
package com.dravavik.ngv.senveera.user;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dravavik.ngv.senveera.Model.Model_DataUserList;
import com.dravavik.ngv.senveera.ProgressedDialog;
import com.dravavik.ngv.senveera.R;
import com.dravavik.ngv.senveera.ServiceLocator;
import com.dravavik.ngv.senveera.ir.Grid_Brands;
import com.dravavik.ngv.senveera.program;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class actFamilyList extends Activity {
    public static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private OkHttpClient client = ServiceLocator.getInstance().getOkHttpClient();
    GridView gridFamily;
    boolean IsSend = false;
    public static Dialog dialog;

    // Index in program._tmplist.users.data of each user the grid shows
    ArrayList<Integer> _shown = new ArrayList<>();
    /**
     * The click listener is set before the first load, but it reads program._tmplist and _shown,
     * so it depends on a completed load.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLocale();
        setContentView(R.layout.act_family_list);
        gridFamily = findViewById(R.id.gridFamily);
        gridFamily.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
                Intent intent = new Intent(actFamilyList.this, actRemoveUser.class);
                Bundle extras = new Bundle();
                // _shown maps grid positions back to indices in the data. For example, with data
                // [me, a, b] and me as the current user, the grid shows [a, b] and _shown is [1,
                // 2], so tapping position 0 opens data[1].
                extras.putString("mail", program._tmplist.users.data[_shown.get(pos)].name);
                extras.putString("id", program._tmplist.users.data[_shown.get(pos)].id.id);
                intent.putExtras(extras);
                startActivityForResult(intent, 1002);
            }
        });
        try {
            run(program.ClaudURL + "api/plugins/selfRegister/customer/" + program._userinfo.info.id + "/users");
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The dialog is assigned after the call is enqueued. The callbacks reach it only through
        // runOnUiThread, which runs after onCreate returns.
        dialog = new Dialog(actFamilyList.this);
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

    public void btnBack_click(View view) {
        finish();
        // Applies a slide-out animation to the closing transition.
        overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
    }

    public void btnAddUser_Click(View view) {
        startActivityForResult(new Intent(this, actNewUser.class), 1002);
    }

    void run(String url) throws IOException {
        Request request = new Request.Builder()
                .url(url).header("X-Authorization", "Bearer " + program._log.token)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(actFamilyList.this, R.string.cantaccess, Toast.LENGTH_SHORT).show();
                        dialog.hide();
                        dialog.dismiss();
                    }
                });

                call.cancel();
                IsSend = false;
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                final String myResponse = response.body().string();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialog.hide();
                        dialog.dismiss();
                        IsSend = false;
                        // On failure the previous grid and _shown are left as they were.
                        if (response.code() != 200) {
                            Toast.makeText(actFamilyList.this, R.string.cantaccess, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        Gson gson = new GsonBuilder().create();
                        program._tmplist = new Model_DataUserList();
                        // This replaces the shared list that the click listener indexes into.
                        program._tmplist = gson.fromJson(myResponse, Model_DataUserList.class);
                        ArrayList<String> _list = new ArrayList<>();
                        // Cleared before rebuilding, so positions from an earlier load do not
                        // linger.
                        _shown.clear();
                        for (int i = 0; i < program._tmplist.users.data.length; i++) {
                            // A user is hidden when its name equals the signed-in user's email.
                            if (!program._userinfo.email.equals(program._tmplist.users.data[i].name)) {
                                _list.add(program._tmplist.users.data[i].name);
                                _shown.add(i);
                            }
                        }
                        gridFamily.setAdapter(new Grid_Brands(actFamilyList.this, _list));

                    }
                });
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The list is reloaded for any result code from either screen, including a cancel.
        if (requestCode == 1002) {
            try {
                run(program.ClaudURL + "api/plugins/selfRegister/customer/" + program._userinfo.info.id + "/users");
            } catch (IOException e) {
                e.printStackTrace();
            }
            dialog = new Dialog(actFamilyList.this);
            ProgressedDialog.ShowDialog(dialog);
        }
    }
}
