/*
 * Shows the scenario list in a grid, loading it over HTTP at most once per empty cache and keeping
 * it in the shared array program._gridSenario. When the view is created with no cached list, it
 * shows a blocking progress dialog and calls run. run either sends a Basic-auth request straight
 * to the local panel at program.ip, or posts a JSON RPC envelope to the cloud twoway endpoint for
 * program.DeviceId using a bearer token. The callback parses the reply with Gson into the cache
 * and installs a GridSenario adapter on the UI thread. A tap opens the execute screen, a long
 * press opens the manage screen, and the static IsChange flag makes onResume rebuild the grid from
 * the cache.
 */
package com.dravavik.ngv.senveera.senario;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dravavik.ngv.senveera.Model.Model_Senario;
import com.dravavik.ngv.senveera.R;
import com.dravavik.ngv.senveera.program;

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

public class frag_senario extends Fragment {

    /**
     * Media type of the JSON RPC body used in cloud mode.
     */
    public static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    GridView gridView;
    Dialog dialog;
    /**
     * Static, so any screen can raise it after changing program._gridSenario; onResume reads it
     * and clears it.
     */
    public static boolean IsChange;
    /**
     * Body for the next run call: null makes run build a request with no post body, and a value
     * makes it a POST. It must be set before each run call.
     */
    RequestBody formBody;
    Boolean IsSend=false;
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frag_senario, container, false);
        gridView=rootView.findViewById(R.id.gridSenario);
        // The long press passes both the scenario id and its grid position, so the manage screen
        // can find the same entry in the shared array.
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getContext(), ActManageSenario.class);
                Bundle b = new Bundle();
                // position indexes program._gridSenario directly, so the adapter must be built
                // from that same array for ids to match rows.
                b.putInt("senid", program._gridSenario[position].id);
                b.putInt("position", position);
                intent.putExtras(b);
                getContext().startActivity(intent);
                return true;
            }
        });

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getContext(), actExecuteSenario.class);
                Bundle b = new Bundle();
                b.putString("name", program._gridSenario[position].name);
                b.putInt("senid", program._gridSenario[position].id);
                // The command count travels as a string, and a null command array counts as "0".
                // For example, a scenario with 3 commands sends "3".
                if(program._gridSenario[position].command!=null)
                    b.putString("countcommand", String.valueOf(program._gridSenario[position].command.length));
                else
                    b.putString("countcommand", "0");
                intent.putExtras(b);
                getContext().startActivity(intent);
            }
        });
        // The list is fetched only when nothing is cached; otherwise the array from an earlier
        // load is shown with no network call.
        if(program._gridSenario==null) {
            // Non-cancelable progress dialog with a transparent background
            dialog=new Dialog(getContext());
            // The title is removed and the window background made transparent so only the
            // progressdialog layout is visible. setCancelable(false) keeps it up until a callback
            // dismisses it.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.setContentView(R.layout.progressdialog);
            dialog.setCancelable(false);
            dialog.show();
            if(program.IsLocal) {
                // Local mode sends no body, so run issues a plain request to /listSenario.
                formBody=null;
                try {
                    run("http://"+ program.ip +"/listSenario", "GetDesktop", 2);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            else
            {
                // Cloud mode wraps the call as an RPC, sending
                // {"method":"listSenario","params":{"command":"listSenario"}}.
                JSONObject param = new JSONObject();
                try {
                    param.put("command","listSenario");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                JSONObject jsonBody = new JSONObject();
                try {
                    jsonBody.put("method","listSenario");
                    jsonBody.put("params",param);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                formBody = RequestBody.create(jsonBody.toString(),JSON);
                try {
                    run(program.ClaudURL + "api/rpc/twoway/" + program.DeviceId, "GetDesktop", 2);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        else
        {
            gridView.setAdapter(new GridSenario(getActivity(),program._gridSenario));
        }
        Button btnadd = rootView.findViewById(R.id.lnrAddPackage);
        btnadd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent in = new Intent(getContext(),actAddSenario.class);
                getContext().startActivity(in);
            }
        });



        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        IsSend=false;
        // The grid is rebuilt only when another screen flagged a change, and the flag is cleared
        // so the next resume does not rebuild it again.
        if(IsChange) {
            gridView.setAdapter(new GridSenario(getActivity(), program._gridSenario));
            IsChange=false;
        }
    }

    /**
     * Builds the request and enqueues it asynchronously. OkHttp runs the callbacks on a background
     * thread, so all dialog and view work is posted to the UI thread.
     */
    void run(String url, final String type, int kind) throws IOException {

        OkHttpClient client = new OkHttpClient();
        Request postRequest = null;
        String credential = Credentials.basic(program.Username, program.password);

        // program.IsLocal picks the authentication: HTTP Basic with the stored username and
        // password for the panel, or an X-Authorization Bearer header with the logged-in token for
        // the cloud.
        if(program.IsLocal) {
            if (formBody != null)
                postRequest = new Request.Builder().url(url).post(formBody).header("Authorization", credential).build();
            else
                postRequest = new Request.Builder().url(url).header("Authorization", credential).build();
        }

        else
        {
            if (formBody != null)
                postRequest = new Request.Builder().url(url).post(formBody).header("X-Authorization", "Bearer " + program._log.token).build();
            else
                postRequest = new Request.Builder().url(url).header("X-Authorization", "Bearer " + program._log.token).build();
        }

        Call call = client.newCall(postRequest);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

                // The fragment may be detached while the request runs. A null getActivity means
                // there is no screen to update, so the callback returns early.
                if (getActivity() == null)
                    return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getContext(), "امکان دسترسی به پنل وجود ندارد", Toast.LENGTH_SHORT).show();
                        dialog.hide();
                        dialog.dismiss();
                    }
                });
                call.cancel();
                IsSend=false;
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read on the background thread, before the detach check, because
                // string() performs I/O and the body can be consumed only once.
                final String myResponse = response.body().string();
                if (getActivity() == null)
                    return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialog.hide();
                        dialog.dismiss();
                        IsSend=false;
                        Gson gson = new GsonBuilder().create();
                        try {
                             // The reply must be a JSON array of Model_Senario. If parsing throws,
                             // the cache keeps its old value and only the toast is shown.
                             program._gridSenario = gson.fromJson(myResponse,Model_Senario[].class);

                            gridView.setAdapter(new GridSenario(getActivity(),program._gridSenario));
                        }
                       catch (Exception ex)
                       {
                           Toast.makeText(getContext(),"امکان دسترسی به بخش سناریو نیست",Toast.LENGTH_SHORT).show();
                       }
                    }
                });
            }
        });

    }
}
