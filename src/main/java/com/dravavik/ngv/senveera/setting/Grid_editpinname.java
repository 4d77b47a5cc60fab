/*
 * Adapter that shows one editable row per pin of a device, each with a save button that renames
 * that pin on the server. Save fills formBody, shows a progress dialog and calls run. Locally the
 * body is form fields id and name; for the cloud it is a JSON RPC envelope. On success, run passes
 * the reply to program.TransDevice1 and then rebuilds program._gridLight from the pins of the
 * device at DevicePostision. The static IsSend flag, shared by all instances, ignores further
 * saves until the pending one finishes.
 */
package com.dravavik.ngv.senveera.setting;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.dravavik.ngv.senveera.Model.ModelTblpackagepin;
import com.dravavik.ngv.senveera.ProgressedDialog;
import com.dravavik.ngv.senveera.R;
import com.dravavik.ngv.senveera.ServiceLocator;
import com.dravavik.ngv.senveera.program;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Credentials;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class Grid_editpinname extends BaseAdapter  {
    private Context context;
    private OkHttpClient client;
    /**
     * Index into program._gridDevice of the device whose pins are listed, read after a save to
     * refresh _gridLight.
     */
    int DevicePostision;
    /**
     * Body for the next run call, rebuilt on every save click.
     */
    RequestBody formBody;
    public static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    /**
     * Static, so one progress dialog is tracked across all instances; each save replaces it with a
     * new one.
     */
    public static Dialog dialog;
    public static Handler handler;
    ModelTblpackagepin[] _gridList;

    /**
     * Set when a save starts and cleared in both callbacks; while it is true, save clicks return
     * at once.
     */
    public static boolean IsSend=false;
    public Grid_editpinname(Context context, ModelTblpackagepin[] items,int DevicePostion) {
        // Uses the client shared through the service locator rather than creating one per request.
        client = ServiceLocator.getInstance().getOkHttpClient();
        this.context=context;
        this._gridList = items;

        this.DevicePostision = DevicePostion;

        this.handler=new Handler();
    }






    @Override
    public View getView(int position, View view, ViewGroup parent) {

        LayoutInflater gridInflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call, ignoring the recycled view, so each row gets its
        // own listener bound to its own position.
        View gridView = gridInflater.inflate(R.layout.grid_editpin, null);
        final EditText textView = gridView.findViewById(R.id.txtpinname);
        textView.setText(_gridList[position].Name);
        // The pin id is kept as the text box tag.
        textView.setTag(_gridList[position].id);




        Button btn = gridView.findViewById(R.id.btnsave);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                if(IsSend)
                    return;
                IsSend=true;
                // The text is read at click time, so whatever is currently typed in the row is
                // sent.
                formBody = new FormBody.Builder().add("id", String.valueOf(_gridList[position].id)).add("name", textView.getText().toString()).build();
                dialog=new Dialog(context);
                ProgressedDialog.ShowDialog(dialog);
                if(program.IsLocal) {
                    try {
                        run("http://"+ program.ip +"/OutputDevice/api/tblpackagepin/editlight");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                else
                {
                    // Cloud mode replaces the form with an RPC whose method is the local path. For
                    // example, id 7 renamed to Hall gives
                    // {"method":"OutputDevice/api/tblpackagepin/editlight","params":{"id":"7","name":"Hall"}}.
                    JSONObject jsonBodyObj = new JSONObject();
                    try {
                        jsonBodyObj.put("id", String.valueOf(_gridList[position].id));
                        jsonBodyObj.put("name",textView.getText().toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    JSONObject jsonBody = new JSONObject();
                    try {
                        jsonBody.put("method", "OutputDevice/api/tblpackagepin/editlight");
                        jsonBody.put("params", jsonBodyObj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    formBody = RequestBody.create(jsonBody.toString(), JSON);
                    try {
                        run(program.ClaudURL + "api/rpc/twoway/" + program.DeviceId);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            }
        });



        return gridView;
    }


    @Override
    public int getCount() {
        // One row per pin in the array given to the constructor; a null array would throw here.
        return _gridList.length;
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }
    /**
     * Always POSTs formBody: with Basic auth for the local panel, or with a Bearer token header
     * for the cloud.
     */
    void run(String url) throws IOException {

        Request postRequest=null;

        if(program.IsLocal) {
            String credential = Credentials.basic(program.Username, program.password);
            postRequest = new Request.Builder().url(url).post(formBody).header("Authorization",credential).build();
        }
        else
        {
            postRequest = new Request.Builder().url(url).header("X-Authorization","Bearer " + program._log.token).post(formBody).build();
        }
        client.newCall(postRequest).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // On a network failure, a toast is shown, IsSend is cleared and the dialog
                        // is closed, so the user can press save again.
                        Toast.makeText(context,"دسترسی امکان پذیر نیست",Toast.LENGTH_SHORT).show();
                        IsSend = false;
                        dialog.hide();
                        dialog.dismiss();
                    }
                });
                call.cancel();
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // The body is read off the UI thread because string() does I/O.
                final String myResponse = response.body().string();
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The flag and dialog are cleared before the status check, so a non-2xx
                        // reply also unlocks saving.
                        IsSend = false;
                        dialog.hide();
                        dialog.dismiss();
                        if(!response.isSuccessful()) {
                            Toast.makeText(context,"دسترسی امکان پذیر نیست",Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // TransDevice1 handles the raw reply before the loop below reads
                        // program._gridDevice.
                        program.TransDevice1(myResponse);

                        program._gridLight.clear();
                        // _gridLight is cleared first so that index j in it matches pin j of the
                        // device, e.g. a device with 4 pins leaves exactly 4 entries.
                        for(int j=0;j<program._gridDevice.get(DevicePostision).Pin.length;j++) {
                            program._gridLight.add(program._gridDevice.get(DevicePostision).Pin[j]);
                            program._gridLight.get(j).mode = program._gridDevice.get(DevicePostision).Pin[j].mode;
                        }

                    }
                });


            }
        });
    }

    /**
     * Runnable that clears IsSend and closes the current static dialog. It swallows any exception,
     * such as the one raised when no dialog was ever created.
     */
    public static  class HanlerClass implements Runnable
    {
        private View activity;

        @Override
        public void run() {
            IsSend=false;
            try {
                dialog.hide();
                dialog.dismiss();
            }
            catch (Exception ex)
            {

            }
        }
    }

}
