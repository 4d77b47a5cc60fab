/*
 * Settings as a Fragment, with every action wired as a click listener in `onCreateView`. It
 * toggles the language between "fa" and "en" and saves it under "LANG" in the default
 * SharedPreferences. It opens the first device's control screen, device adding, the gateway list
 * and the user profile. Adding to the panel calls `run`: it queries the local gateway with basic
 * auth, then posts the returned secret key to the cloud claim endpoint. Each callback checks
 * `getActivity()` first, because the fragment may be detached by the time a response arrives.
 */
package com.dravavik.ngv.senveera.setting;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dravavik.ngv.senveera.Desktop.actGatewayList;
import com.dravavik.ngv.senveera.Desktop.actLight;
import com.dravavik.ngv.senveera.Desktop.actTermoostat;
import com.dravavik.ngv.senveera.Grid_Device;
import com.dravavik.ngv.senveera.MainActivity;
import com.dravavik.ngv.senveera.Model.Model_addtomqtt;
import com.dravavik.ngv.senveera.Model.Model_claim;
import com.dravavik.ngv.senveera.ProgressedDialog;
import com.dravavik.ngv.senveera.R;
import com.dravavik.ngv.senveera.devicemanager.actStartAddDevice;
import com.dravavik.ngv.senveera.ir.actIRSplit;
import com.dravavik.ngv.senveera.program;
import com.dravavik.ngv.senveera.user.actMasterList;
import com.dravavik.ngv.senveera.user.actUserProfile;

import java.io.IOException;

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

public class fragSetting extends Fragment {
    TextView lblusermail;
    /**
     * Cleared on results and after requests; nothing here sets it to true.
     */
    public boolean IsSend = false;
    /**
     * Assigned by the add-to-panel listener before `run`, then dismissed by whichever callback
     * ends the request.
     */
    Dialog dialog;
    RequestBody formBody;
    public static final MediaType JSON =
            MediaType.get("application/json; charset=utf-8");
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates `frag_setting`; every row below is looked up in this view and wired in place.
        View view = inflater.inflate(R.layout.frag_setting, container, false);


        lblusermail= view.findViewById(R.id.lblusermail);
        // Without a user the label falls back to the `questuser` resource.
        if(program._userinfo != null)
            lblusermail.setText(program._userinfo.email);
        else
            lblusermail.setText(R.string.questuser);


        RelativeLayout rlchangelang= view.findViewById(R.id.rlchangelang);
        rlchangelang.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // "fa" becomes "en" and any other value becomes "fa"; for example "en" flips to
                // "fa".
                if(program.Lang.equals("fa"))
                    program.Lang = "en";
                else
                    program.Lang = "fa";
                // `apply` writes asynchronously; this listener only updates `program.Lang` and the
                // stored value and reloads no resources.
                PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString("LANG",program.Lang).apply();
            }
        });

        RelativeLayout rlAddToPanel= view.findViewById(R.id.rlAddToPanel);
        rlAddToPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Login is required because the claim step uses `program._log.token`.
                if(program._userinfo == null)
                {
                    Toast.makeText(getContext(), R.string.loginfirst,
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                dialog = new Dialog(getContext());
                ProgressedDialog.ShowDialog(dialog);
                formBody = null;
                try {
                    // `MainActivity.autoip()` gives the gateway host for the first request.
                    run(   "http://"+ MainActivity.autoip() +"/addtomqtt");

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });

        RelativeLayout rldeviceManager= view.findViewById(R.id.rldeviceManager);
        rldeviceManager.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Only device index 0 is used, so an empty device list shows a toast and stops.
                if(program._gridDevice.size()==0)
                {
                    Toast.makeText(getContext(), "امکان دسترسی به پنل وجود ندارد",
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                else {
                    // Refills the shared `program._gridLight` with device 0's pins, each stamped
                    // with the device's `Mode`, for the screen opened next.
                    program._gridLight.clear();
                    for(int j=0;j<program._gridDevice.get(0).Pin.length;j++)
                    {
                        program._gridDevice.get(0).Pin[j].mode = program._gridDevice.get(0).Mode;
                        program._gridLight.add(program._gridDevice.get(0).Pin[j]);
                    }


                    Intent intent;
                    // Mode 10 opens `actTermoostat`, mode 8 opens `actIRSplit`, and anything else
                    // opens `actLight`.
                    if(program._gridDevice.get(0).Mode == 10)
                        intent = new Intent(getContext(), actTermoostat.class);
                    else if(program._gridDevice.get(0).Mode==8)
                        intent=new Intent(getContext(), actIRSplit.class);
                    else
                        intent = new Intent(getContext(), actLight.class);
                    Bundle b = new Bundle();
                    // Points the opened screen at device index 0, the same device whose pins were
                    // copied.
                    b.putInt("deviceposition", 0);
                    intent.putExtras(b);
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
                }
            }
        });
        RelativeLayout rladdDevice = view.findViewById(R.id.rladdDevice);
        rladdDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent ii = new Intent(getContext(), actStartAddDevice.class);
                // Calling the fragment's own `startActivityForResult` sends the result back to
                // this fragment's `onActivityResult`.
                startActivityForResult(ii, 1002);
                getActivity().overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
            }
        });
        RelativeLayout rlgatewayList = view.findViewById(R.id.rlgatewayList);
        rlgatewayList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getContext(), actGatewayList.class));
                getActivity().overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
            }
        });

        RelativeLayout rlUserInfo= view.findViewById(R.id.rlUserInfo);
        rlUserInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(program._userinfo != null) {
                    // Unlike the Activity version, no owner check is made before opening the
                    // profile.
                    Intent i = new Intent(getContext(), actUserProfile.class);
                    startActivityForResult(i, 1003);
                    getActivity().overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
                }
            }
        });
        return view;
    }

    /**
     * Results only reset the request flags here and in `Grid_Device`; request codes and data are
     * ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        IsSend = false;
        Grid_Device.IsSend = false;
    }


    /**
     * Always calls the gateway with basic auth; on a true `status` it chains the cloud claim using
     * the same client.
     */
    void run(String url) throws IOException
    {
        OkHttpClient client = new OkHttpClient();
        String credential = Credentials.basic("admin", "GATEWAY_PASSWORD_PLACEHOLDER");
        Request request = new Request.Builder()
                .url(url)
                .header("Authorization", credential)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A detached fragment has no activity to post to, so the failure is dropped.
                if (getActivity() == null)
                    return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getContext(), "دسترسی امکان پذیر نیست", Toast.LENGTH_SHORT).show();
                        dialog.hide();
                        dialog.dismiss();
                    }
                });

                call.cancel();
                IsSend = false;
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // The body is consumed before the detach check so the response is read even if the
                // UI update is skipped.
                final String myResponse = response.body().string();

                if (getActivity() == null)
                    return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // In this version every branch closes the dialog itself; here it is a
                        // non-2xx gateway reply.
                        if(!response.isSuccessful()) {
                            Toast.makeText(getContext(), "دسترسی امکان پذیر نیست", Toast.LENGTH_SHORT).show();
                            dialog.hide();
                            dialog.dismiss();
                            return;
                        }
                        Gson gson = new GsonBuilder().create();
                        Model_addtomqtt mqtt = gson.fromJson(myResponse,Model_addtomqtt.class);
                        // A false `status` skips the claim, shows `netnot` and closes the dialog.
                        if(mqtt.status)
                        {
                            try {
                                // Waits one second on the current thread before building the claim
                                // request.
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
                            // The claim body is `{"secretKey": <key>}`; it is kept in the
                            // `formBody` field.
                            formBody  =  RequestBody.create(postdata.toString(),  JSON);
                            // The device name from the gateway reply becomes a path segment of the
                            // claim URL.
                            Request request2 = new Request.Builder()
                                    .url(program.ClaudURL+"api/customer/device/"+mqtt.devicename+"/claim")
                                    .header("X-Authorization","Bearer "+ program._log.token)
                                    .post(formBody)
                                    .build();
                            client.newCall(request2).enqueue(new Callback() {
                                @Override
                                public void onFailure(Call call2, IOException e) {
                                    // The claim failure is dropped when the fragment is detached;
                                    // `call2.cancel` and the flag reset below are skipped too.
                                    if (getActivity() == null)
                                        return;
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(getContext(), R.string.cantaccess, Toast.LENGTH_SHORT).show();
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

                                    if (getActivity() == null)
                                        return;
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            dialog.dismiss();
                                            dialog.hide();
                                            // A body of exactly the quoted JSON string `"CLAIMED"`
                                            // means already claimed. Anything else is parsed as
                                            // `Model_claim`, and the HTTP status is never checked.
                                            if(myResponse2.equals("\"CLAIMED\"")) {
                                                Toast.makeText(getContext(), R.string.claimed, Toast.LENGTH_SHORT).show();
                                            }
                                            else {
                                                Model_claim claim = gson.fromJson(myResponse2, Model_claim.class);
                                                // On `SUCCESS` only the `actMasterList.IsRefresh`
                                                // flag is set; the hosting screen stays open.
                                                if(claim != null && "SUCCESS".equals(claim.response))
                                                    actMasterList.IsRefresh  =  true;
                                                else
                                                    Toast.makeText(getContext(), "Cant Claim", Toast.LENGTH_SHORT).show();
                                            }
                                            IsSend = false;
                                        }
                                    });
                                }
                            });
                        }
                        else
                        {
                            Toast.makeText(getContext(),R.string.netnot,Toast.LENGTH_SHORT).show();
                            dialog.hide();
                            dialog.dismiss();
                        }
                    }
                });
            }
        });

    }



}
