/*
 * Shows each device as a list row made of a name label and an inner grid of its pins, and turns
 * taps into screen changes or relay-toggle requests. Tapping a label or certain pins copies that
 * device's pins into program._gridLight and opens a detail activity with the device's position.
 * Tapping a toggleable pin stores a request body in formBody and calls run, which posts it either
 * to a local address with basic credentials or to a cloud RPC endpoint with a bearer token. When
 * the reply arrives, program.TransDevice1 takes the reply text and MainDesktop.gridView gets a
 * fresh adapter over program._gridDevice, keeping its scroll position.
 */
package com.dravavik.ngv.senveera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.Vibrator;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.dravavik.ngv.senveera.Desktop.Grid_Light;
import com.dravavik.ngv.senveera.Desktop.MainDesktop;
import com.dravavik.ngv.senveera.Desktop.actLight;
import com.dravavik.ngv.senveera.Desktop.actTermoostat;
import com.dravavik.ngv.senveera.Desktop.act_change_rgb;
import com.dravavik.ngv.senveera.Model.ModelDevice;
import com.dravavik.ngv.senveera.Model.ModelTblpackagepin;
import com.dravavik.ngv.senveera.ir.actIRSplit;
import com.dravavik.ngv.senveera.ir.actIRTV;

import java.io.IOException;
import java.util.ArrayList;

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

public class Grid_Device extends RecyclerView.Adapter<Grid_Device.ViewHolder> {

    /**
     * Devices indexed by adapter position; the click handlers index program._gridDevice with the
     * same positions, so both lists must stay in the same order.
     */
    ArrayList<ModelDevice> _gridList;
    private Context context;
    /**
     * Index passed in by the caller and handed on unchanged when run rebuilds the adapter.
     */
    int ID = 0;
    public static final MediaType JSON
            = MediaType.get("application/json; charset=utf-8");
    /**
     * Shared between the pin click handler and run: each handler assigns it just before calling
     * run, which posts whatever it holds at that moment.
     */
    RequestBody formBody;
    /**
     * Static flag that is set to false when a request fails, after a reply has been handled, and
     * before a detail activity is opened.
     */
    public static boolean IsSend;

    public Grid_Device(Context context, ArrayList<ModelDevice> gridDevice, int index) {
        // Inflation and activity starts use the shared MainDesktop.context rather than the context
        // argument.
        this.context = MainDesktop.context;
        this._gridList = gridDevice;
        this.ID = index;
    }

    //region Ws PostRequest
    void run(String url, final int ID) throws IOException {

        // A new client is built for every request.
        OkHttpClient client1 = new OkHttpClient();
        Request request1;
        // program.IsLocal picks the auth scheme: Basic credentials in Authorization for the local
        // host, or "Bearer" plus the session token in X-Authorization for the cloud.
        if (program.IsLocal) {

            String Credential = Credentials.basic(program.Username, program.password);

            request1 = new Request.Builder().url(url).post(formBody)
                    .header("Authorization", Credential)
                    .build();
        } else {
            request1 = new Request.Builder().url(url).header("X-Authorization", "Bearer " + program._log.token)
                    .post(formBody).build();
        }

        // enqueue returns at once, and OkHttp calls back on a worker thread, so both callbacks
        // hand UI work to the main thread through MainActivity.context.
        client1.newCall(request1).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                IsSend = false;
                ((Activity) MainActivity.context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, "دسترسی امکان پذیر نیست", Toast.LENGTH_SHORT).show();
                    }
                });
                call.cancel();
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // The body is read on the worker thread, because string() does blocking I/O, and
                // only the resulting text is handed to the UI thread.
                final String myResponse = response.body().string();

                ((Activity) MainActivity.context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Any exception thrown while the reply is handled or the adapter is
                            // rebuilt is caught below and shown as the same toast as a network
                            // failure.
                            program.TransDevice1(myResponse);
                            // The layout manager's state is saved and restored around setAdapter
                            // so the list does not jump back to the top after each toggle.
                            Parcelable recyclerViewState = MainDesktop.gridView.getLayoutManager().onSaveInstanceState();
                            MainDesktop.gridView.setAdapter(new Grid_Device(context, program._gridDevice, ID));
                            //restore recycler view at same position
                            MainDesktop.gridView.getLayoutManager().onRestoreInstanceState(recyclerViewState);
                        } catch (Exception ex) {
                            Toast.makeText(context, "دسترسی امکان پذیر نیست", Toast.LENGTH_SHORT).show();
                        }
                        IsSend = false;
                    }
                });

            }
        });
    }
    //endregion

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = new View(context);
        v = inflater.inflate(R.layout.grid_device, parent, false);

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // The device id is stored as the label's tag.
        holder.textView.setText((_gridList.get(position).Name));
        holder.textView.setTag(_gridList.get(position).id);
        holder.textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label tap does nothing for mode 8. Otherwise it refills program._gridLight
                // with this device's pins, each stamped with the device mode. For example, a mode
                // 10 device with 3 pins leaves 3 pins of mode 10 and opens actTermoostat; mode 12
                // also opens actTermoostat, and other modes open actLight.
                if (_gridList.get(position).Mode != 8) {
                    program._gridLight.clear();
                    for (int x = 0; x < _gridList.get(position).Pin.length; x++) {
                        _gridList.get(position).Pin[x].mode = _gridList.get(position).Mode;
                        program._gridLight.add(_gridList.get(position).Pin[x]);
                    }
                    Intent intent;
                    if (_gridList.get(position).Mode == 10)
                        intent = new Intent(context, actTermoostat.class);
                    else if (_gridList.get(position).Mode == 12)
                        intent = new Intent(context, actTermoostat.class);
                    else if (_gridList.get(position).Mode == 8)
                        intent = new Intent(context, actIRSplit.class);
                    else
                        intent = new Intent(context, actLight.class);
                    // The target activity gets the device's list position under "deviceposition".
                    Bundle bundle = new Bundle();
                    bundle.putInt("deviceposition", position);
                    intent.putExtras(bundle);
                    ((Activity) context).startActivity(intent);
                    ((Activity) context).overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
                }
            }
        });
        // Builds the inner grid's pin list, copying the device mode onto each pin so Grid_Light
        // can render them by mode.
        ArrayList<ModelTblpackagepin> pins = new ArrayList<>();
        for (int x = 0; x < _gridList.get(position).Pin.length; x++) {
            _gridList.get(position).Pin[x].mode = _gridList.get(position).Mode;
            pins.add(_gridList.get(position).Pin[x]);
        }
        // The column count comes from program.GetPinCount for the device mode, which is read from
        // program._gridDevice at this row's position.
        holder.grdSubDevice.setNumColumns(program.GetPinCount(program._gridDevice.get(position).Mode));
        holder.grdSubDevice.setAdapter(new Grid_Light(context, pins, position, false));
        holder.grdSubDevice.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position2, long id) {
                // Pins of devices with modes 8, 10, 12 or 13 open a screen; pins of all other
                // modes toggle directly.
                if (_gridList.get(position).Mode != 8 && _gridList.get(position).Mode != 10 && _gridList.get(position).Mode != 12 && _gridList.get(position).Mode != 13) {
                    // The requested status is the opposite of the stored one: "0" becomes "1", and
                    // any other value becomes "0". A pin whose Status is "1" sends "0".
                    final String status = (program._gridDevice.get(position).Pin[position2].Status.equals("0")) ? "1" : "0";
                    //region Vibrator
                    Vibrator v = (Vibrator) MainActivity.context.getSystemService(Context.VIBRATOR_SERVICE);
                    // Gives an 80 ms vibration as tap feedback before the request is sent.
                    v.vibrate(80);
                    //endregion
                    if (program.IsLocal) {
                        // Local mode sends a form-encoded body to the host at program.ip, with
                        // mode "0", result "Device1", the new status and the pin id.
                        formBody = new FormBody.Builder()
                                .add("mode", "0")
                                .add("result", "Device1")
                                .add("status", status)
                                .add("id", String.valueOf(program._gridDevice.get(position).Pin[position2].id))
                                .build();
                        try {
                            run("http://" + program.ip + "/Light/api/changerele/",
                                    program._gridDevice.get(position).Pin[position2].id);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {

                        // Cloud mode wraps the same fields in a JSON envelope holding the local
                        // path as "method" and the fields as "params". JSONException is only
                        // logged, so the request is still sent.
                        JSONObject params = new JSONObject();
                        try {
                            params.put("result", "Device1");
                            params.put("status", status);
                            params.put("id", String.valueOf(program._gridDevice.get(position).Pin[position2].id));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        JSONObject JRequest = new JSONObject();
                        try {
                            JRequest.put("method", "Light/api/changerele");
                            JRequest.put("params", params);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        formBody = RequestBody.create(JRequest.toString(), JSON);

                        try {
                            // The pin id passed here is only used as the index that run hands on
                            // to the rebuilt adapter.
                            run(program.ClaudURL + "api/rpc/twoway/" + program.DeviceId, program._gridDevice.get(position).Pin[position2].id);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // Mode 13 opens act_change_rgb for this device without refilling
                    // program._gridLight.
                    if (_gridList.get(position).Mode == 13) {
                        Intent intent = new Intent(context, act_change_rgb.class);
                        Bundle bundle = new Bundle();
                        bundle.putInt("deviceposition", position);
                        intent.putExtras(bundle);
                        IsSend = false;
                        ((Activity) context).startActivity(intent);
                        ((Activity) context).overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
                    } else {
                        // Modes 8, 10 and 12 refill program._gridLight the same way the label tap
                        // does before opening their screen.
                        program._gridLight.clear();

                        for (int x = 0; x < _gridList.get(position).Pin.length; x++) {
                            _gridList.get(position).Pin[x].mode = _gridList.get(position).Mode;
                            program._gridLight.add(_gridList.get(position).Pin[x]);
                        }

                        Intent intent = null;
                        if (_gridList.get(position).Mode == 10 || _gridList.get(position).Mode == 12)
                            intent = new Intent(context, actTermoostat.class);
                        else if (_gridList.get(position).Mode == 8) {
                            // For mode 8, the tapped pin's PinMode chooses the screen: 0 opens
                            // actIRSplit and 1 opens actIRTV.
                            if (_gridList.get(position).Pin[position2].PinMode == 0)
                                intent = new Intent(context, actIRSplit.class);
                            else if (_gridList.get(position).Pin[position2].PinMode == 1)
                                intent = new Intent(context, actIRTV.class);
                        } else
                            intent = new Intent(context, actLight.class);

                        Bundle bundle = new Bundle();
                        bundle.putInt("deviceposition", position);
                        // Only mode 8 screens also get the tapped pin's index under "DevicePin",
                        // since one such device can hold pins of different kinds.
                        if (_gridList.get(position).Mode == 8)
                            bundle.putInt("DevicePin", position2);
                        intent.putExtras(bundle);
                        IsSend = false;
                        ((Activity) context).startActivity(intent);
                        ((Activity) context).overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
                    }

                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return _gridList.size();
    }

    /**
     * Holds the row's label and inner pin grid, found by id once when the row view is created.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView textView;
        GridView grdSubDevice;

        ViewHolder(View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.lblLabel);
            grdSubDevice = itemView.findViewById(R.id.gridSubDevice);
        }
    }

    @Override
    public long getItemId(int position) {
        // Returns 0 for every row.
        return 0;
    }
}
