/*
 * Keeps the shared device list in program in step with one gateway's live telemetry over a
 * websocket. onOpen sends a single subscription for the latest telemetry of program.DeviceId, so
 * that field must already name the gateway when the socket opens. Each frame that arrives is
 * parsed on the main thread and dispatched on its command value. "strstatus" fills the thermostat
 * fields of a device's first pin. "status" writes every pin's status, rebuilds program._gridLight
 * and reattaches the desktop and relay grid adapters. Every field is read through value(), which
 * takes the value of the first [ts, value] pair.
 */
package com.dravavik.ngv.senveera;

import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;

import com.dravavik.ngv.senveera.Desktop.Grid_Light;
import com.dravavik.ngv.senveera.Desktop.MainDesktop;
import com.dravavik.ngv.senveera.Desktop.actLight;
import com.dravavik.ngv.senveera.Desktop.actTermoostat;
import com.dravavik.ngv.senveera.Model.Model_websocket;
import com.google.gson.Gson;
import com.google.gson.JsonArray;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * Internet mode's live status: subscribes to the latest telemetry of the connected gateway
 * (program.DeviceId) and applies each "status" or "strstatus" update as SocketService does for the
 * gateway's TCP feed. Each telemetry key holds [[ts, value]].
 */
public class WebSocketListenerThingsboard extends WebSocketListener {
    /**
     * onMessage runs on the socket's own thread, so every change to the shared lists and views is
     * posted here to the main looper, where the screens' handlers and adapters also run.
     */
    Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        try {
            JSONObject cmd = new JSONObject();
            cmd.put("entityType", "DEVICE");
            cmd.put("entityId", program.DeviceId);
            cmd.put("scope", "LATEST_TELEMETRY");
            cmd.put("cmdId", 10);
            JSONObject object = new JSONObject();
            // Only tsSubCmds carries a command; historyCmds and attrSubCmds go out empty, so
            // nothing but the latest-telemetry subscription is asked for.
            object.put("tsSubCmds", new JSONArray().put(cmd));
            object.put("historyCmds", new JSONArray());
            object.put("attrSubCmds", new JSONArray());
            webSocket.send(object.toString());
        } catch (JSONException e) {
            // If building the command fails, nothing is sent and no updates will ever arrive on
            // this socket.
            e.printStackTrace();
        }
    }

    @Override
    public void onMessage(WebSocket webSocket, final String text) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Model_websocket message = new Gson().fromJson(text, Model_websocket.class);
                    // Frames without data or without a command value, such as replies that carry
                    // no telemetry, are dropped here.
                    if (message.data == null || message.data.command == null)
                        return;
                    String command = value(message.data.command);
                    // The id is parsed as a double and compared with == against each device's id,
                    // so "12" matches a device with id 12. A missing id or a non-numeric id
                    // throws, and the outer catch only prints it.
                    double id = Double.valueOf(value(message.data.id));
                    if (command.equals("strstatus")) {
                        for (int i = 0; i < program._gridDevice.size(); i++) {
                            // Only the first device with a matching id is updated, because of the
                            // break.
                            if (program._gridDevice.get(i).id == id) {
                                program._gridDevice.get(i).Pin[0].strStatus.Temp = value(message.data.Temp);
                                program._gridDevice.get(i).Pin[0].strStatus.settedtemp = value(message.data.settedtemp);
                                program._gridDevice.get(i).Pin[0].strStatus.relests = value(message.data.relests);
                                program._gridDevice.get(i).Pin[0].strStatus.fan = value(message.data.fan);
                                program._gridDevice.get(i).Pin[0].strStatus.IsCool = value(message.data.IsCool);
                                program._gridDevice.get(i).Pin[0].strStatus.IsSleep = value(message.data.IsSleep);
                                break;
                            }
                        }
                        try {
                            // actTermoostat.handler may be null when the thermostat screen was
                            // never opened; the swallowed exception still leaves the new values in
                            // the list for the screen to read later.
                            actTermoostat.handler.post(new actTermoostat.HanlerClass());
                        } catch (Exception ex) {
                        }
                    } else if (command.equals("status")) {
                        // The status telemetry is itself a JSON array in text form: "[1,0]" gives
                        // Pin[0].Status "1" and Pin[1].Status "0".
                        JSONArray status = new JSONArray(value(message.data.status));
                        for (int i = 0; i < program._gridDevice.size(); i++) {
                            if (program._gridDevice.get(i).id == id) {
                                // Bounded by both lengths. Three values on a two-pin device set
                                // only two pins, and one value on a two-pin device leaves Pin[1]
                                // unchanged.
                                for (int j = 0; j < status.length() && j < program._gridDevice.get(i).Pin.length; j++)
                                    program._gridDevice.get(i).Pin[j].Status = String.valueOf(status.getInt(j));
                                break;
                            }
                        }
                        try {
                            // The relay screen's list is rebuilt from the device at
                            // actLight.DevicePostision, with the device's Mode copied onto each
                            // pin. If that position is out of range, the list stays empty after
                            // clear().
                            program._gridLight.clear();
                            for (int i = 0; i < program._gridDevice.get(actLight.DevicePostision).Pin.length; i++) {
                                program._gridDevice.get(actLight.DevicePostision).Pin[i].mode = program._gridDevice.get(actLight.DevicePostision).Mode;
                                program._gridLight.add(program._gridDevice.get(actLight.DevicePostision).Pin[i]);
                            }
                        } catch (Exception ex) {
                        }
                        try {
                            // The scroll state is saved, a new adapter is set and the state is
                            // restored, so a live update does not jump the grid back to the top.
                            // Both grids share one try, so if the desktop grid is missing, the
                            // relay grid is not refreshed either.
                            Parcelable listState = MainDesktop.gridView.getLayoutManager().onSaveInstanceState();
                            MainDesktop.gridView.setAdapter(new Grid_Device(MainActivity.context, program._gridDevice, 0));
                            MainDesktop.gridView.getLayoutManager().onRestoreInstanceState(listState);

                            Parcelable listState1 = actLight.gridView.onSaveInstanceState();
                            actLight.gridView.setAdapter(new Grid_Light(MainActivity.context, program._gridLight, 0, true));
                            actLight.gridView.onRestoreInstanceState(listState1);
                        } catch (Exception ex) {
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private static String value(JsonArray telemetry) {
        // Takes the first [ts, value] pair and returns its value as text, so [[5, "status"]] gives
        // "status". An empty array throws, and onMessage catches it.
        return telemetry.get(0).getAsJsonArray().get(1).getAsString();
    }
}
