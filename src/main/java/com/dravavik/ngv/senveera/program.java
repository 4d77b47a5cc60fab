/*
 * Holds process-wide static state shared by the app's screens and SocketService: device, pin,
 * scenario and setting lists, login data and connection settings. TransDevice1 rebuilds
 * _gridDevice from a compact JSON form, and SocketService later updates those devices by id and
 * rebuilds _gridLight from one of them. GetPinCount maps a numeric device model to a pin count.
 * getAvatar decodes the user's avatar, or a built-in image when that is absent or fails.
 */
package com.dravavik.ngv.senveera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dravavik.ngv.senveera.Model.ModelDevice;
import com.dravavik.ngv.senveera.Model.ModelDevice1;
import com.dravavik.ngv.senveera.Model.ModelPinSelecter;
import com.dravavik.ngv.senveera.Model.ModelSetting;
import com.dravavik.ngv.senveera.Model.ModelTblpackagepin;
import com.dravavik.ngv.senveera.Model.Model_Data;
import com.dravavik.ngv.senveera.Model.Model_DataUserList;
import com.dravavik.ngv.senveera.Model.Model_Senario;
import com.dravavik.ngv.senveera.Model.Model_SenarioCommand;
import com.dravavik.ngv.senveera.Model.Model_irInfo;
import com.dravavik.ngv.senveera.Model.Model_login;
import com.dravavik.ngv.senveera.Model.Model_userinfo;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;

import org.apache.commons.lang3.ObjectUtils;
import org.eclipse.paho.android.service.MqttAndroidClient;

public class program {
    /**
     * SocketService connects only while this is true.
     */
    public static boolean IsLocal=true;



    public static ArrayList<Model_SenarioCommand> _gridCommandSenario=new ArrayList<>();
    public static ArrayList<Model_SenarioCommand> _gridCommandTMP=new ArrayList<>();
    public static ArrayList<ModelTblpackagepin> _gridAllPin=new ArrayList<>();
    public static ArrayList<ModelPinSelecter> _tmpgridAllPin=new ArrayList<>();
    public static long startTime=0;
    public static ArrayList<ModelTblpackagepin> _gridPackagePin=new ArrayList<>();
    public static ArrayList<ModelSetting> _gridSetting=new ArrayList<>();
    /**
     * Filled by TransDevice1 and sorted by pin count; SocketService updates pin status in place by
     * device id.
     */
    public static ArrayList<ModelDevice> _gridDevice=new ArrayList<>();
    public static Model_irInfo _TmpIRINFO=null;
    public static Model_Data _GridData=null;
    public static Model_DataUserList _tmplist=null;

    /**
     * Holds the pins of the device at actLight.DevicePostision, rebuilt by SocketService on each
     * status message.
     */
    public static ArrayList<ModelTblpackagepin> _gridLight = new ArrayList<>();
    public static Model_Senario[] _gridSenario;

    public static MqttAndroidClient client;
    public static Model_login _log;
    public static Model_userinfo _userinfo;
    public static String MQTTip="192.168.1.123";
    public static String ip="192.168.1.123";
    public static String APip="192.168.4.1";
    public static String Username;
    public static String password;
    public static String MqttAddress;
    public static String DeviceId;
    public static String ClaudURL = "https://iot.example:443/";
    public static int defaultid=0;
    public static String Lang;
    public static boolean IsOwner;
    public static String Gateway_name;

    public static enum DeviceMode
    {
        Gang1,Gang2,Gang3,Gang4,Kooler,Parde,Senario,IR,SmartSocket;
    }
    /**
     * Explicit numeric codes 1–12 that GetPinCount compares against its int argument.
     */
    enum DeviceModel {

        Gang1(1),Gang2(2),Gang3(3),
        Gang4(4),Kooler(5),Parde(6),
        Senario(7),IR(8),SmartSocket(9),
        Termoostat(10),dongleWIFI(11),WaterKooler(12);

        private final int value;

        private DeviceModel(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Each element's i holds "id,name,mode[,ip]", and p holds one "name,status" pair per pin,
     * separated by ';'. For example, i="12,Hall,2" with p="Lamp1,1;Lamp2,0" gives device 12 with
     * Pin[0] (id 12, status "1") and Pin[1] (id 13, status "0"). Without p, the Pin array parsed
     * from JSON is used as is. The list is cleared first, so a malformed id or mode throws and
     * leaves only the devices added so far.
     */
    public static void TransDevice1(String data) {
        Gson gson1 = new GsonBuilder().create();
        ModelDevice1[] posts = gson1.fromJson(data, ModelDevice1[].class);
        _gridDevice.clear();
        for (int i=0;i<posts.length;i++) {
            ModelDevice tmp=new ModelDevice();
            tmp.id=Integer.valueOf(posts[i].i.split(",")[0]);
            tmp.Name=posts[i].i.split(",")[1];
            tmp.Mode=Integer.valueOf(posts[i].i.split(",")[2]);
            // The ip field is optional: a missing fourth field throws, the exception is ignored,
            // and ip keeps its default.
            try {
                tmp.ip=posts[i].i.split(",")[3];
            } catch (Exception ex) {}
            if (posts[i].p!=null) {
                int gang=posts[i].p.split(";").length;
                tmp.Pin=new ModelTblpackagepin[gang];
                for (int jj=0;jj<gang;jj++) {
                    tmp.Pin[jj]=new ModelTblpackagepin();
                    // Each pin's id is the device id plus the pin's index.
                    tmp.Pin[jj].id=tmp.id+jj;
                    tmp.Pin[jj].Name=posts[i].p.split(";")[jj].split(",")[0];
                    tmp.Pin[jj].pin=(short)jj;
                    tmp.Pin[jj].Status=posts[i].p.split(";")[jj].split(",")[1];
                }
            }
            else
                tmp.Pin=posts[i].Pin;
            _gridDevice.add(tmp);
        }

        // Pin counts are compared as strings. Counts 1–9 sort numerically, but "10" would sort
        // before "2". Collections.sort is stable, so devices with equal counts keep their input
        // order.
        Collections.sort(_gridDevice, new Comparator<ModelDevice>() {
            @Override
            public int compare(ModelDevice filter1, ModelDevice filter2) {
                    return String.valueOf(filter1.Pin.length).compareTo(String.valueOf(filter2.Pin.length));
            }
        });
    }


    /**
     * Any model not listed, such as 0 or 99, returns 1. For example, 5 gives 3 and 7 gives 4.
     */
    public static int GetPinCount(int model) {
        if(model==DeviceModel.Gang1.getValue())
        {
            return 1;
        }
        else if(model==DeviceModel.Gang2.getValue())
        {
            return 2;
        }
        else if(model==DeviceModel.Gang3.getValue())
        {
            return 3;
        }
        else if(model==DeviceModel.Gang4.getValue())
        {
            return 4;
        }
        else if(model==DeviceModel.Kooler.getValue())
        {
            return 3;
        }
        else if(model==DeviceModel.Parde.getValue())
        {
            return 3;
        }
        else if(model==DeviceModel.Senario.getValue())
        {
            return 4;
        }
        else if(model==DeviceModel.IR.getValue())
        {
            return 3;
        }
        else if(model==DeviceModel.SmartSocket.getValue())
        {
            return 1;
        }
        else if(model==DeviceModel.Termoostat.getValue())
        {
            return 1;
        }
        else if(model==DeviceModel.dongleWIFI.getValue())
        {
            return 1;
        }
        else if(model==DeviceModel.WaterKooler.getValue())
        {
            return 1;
        }
        return 1;
    }

    public static Bitmap getAvatar()
    {
        // isNotEmpty rejects null and the empty string at each level. If decoding throws, the
        // built-in image below is used. If BitmapFactory cannot decode the bytes, it returns null
        // without throwing, and that null is returned.
        if (ObjectUtils.isNotEmpty(program._userinfo) && ObjectUtils.isNotEmpty(program._userinfo.additionalInfo) && ObjectUtils.isNotEmpty(program._userinfo.additionalInfo.avatar)) {
            try {
                byte[] decodedString = Base64.getDecoder().decode(program._userinfo.additionalInfo.avatar);
                return BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            } catch (Throwable t) {
            }
        }

        // Fallback image data, used when there is no avatar or decoding it throws.
        String base64String ="iVBORw0KGgoAAAANSUhEUgAAACAAAAAgCAYAAABzenr0AAAAAXNSR0IArs4c6QAABH1JREFUWEdjZCAR/P//X/DD1xd+p18f13z397swkP9fkl3gtbG4zUUeNv4tjIyM30gxkpEUxTdfXQhf8WDltP2vDwt9+fsdRasQCy+Ds4Tjk2il6HgZAZV9xJpLtAMefLzpVXm6atPtbw+Y8RluKqD/rc24w0aQW+w8MY4gygHAUGbuOt9yffWTDarEGJqmFL8vTSfPmRi1RDng2+9v1uH7go48//maGDMZDAS0/822XagATA+PCWkgygFnnx8qzThd2PWfkGlQeQ5GVoYtzptCBbjE1hDSQpQD1t9dNrX1am8WIcOQ5WebTy4zFLfqJqSHKAcsuDJ12ZR78yIJGYYs36Zd1e6mHFxFSA/NHNAKdIA7tRyw4c6KSS3XunMJ+QYmD/LVXPMpxXriln2E9BAVAvffX4+PPpKw4Nf/P4TMA8uLsQkxbHTfZs/KyHqIkAaiHAAsB8RzjqQ/PPn+LDshA0HyXhKuLxtN2+WB2fAnIfVEOQBkyIY7y+e3XetN+MeAPzOyA7Ngl0Frg7WscyMhy0HyRDsAGAoyzWdqT296vl0Cn8FJCtHXM3ULzYG+/0xVB4AMe//licGka1O2b32xRwI9JFgYmRgiZYNv5unnuTEycj0ixnKSQgBmIDAkpHfcW9ty/O3psAdfHnIxAS1W4VX6aCNiOc9e3raVkZHvLbGWE+UAoIXc77689Dn+8oDHvW8PbX78/S0aphBSJC+gvhZogCwQ/wXiZ1dfn83Y9GRLHR8Lz30VbqXDVhIO23i5BHcRSog40wDQYp6Dj7dX7n6+J+v4m9MCn/4i2hnCLHwMViLmr8S5JG79/f+X6cX351qHX58QQG4jiLDwM1iKmr/wlPLoNZWymwR0yC9sIYPVAUDLZadc7t6+7OEa7d//QR4kH3AxcTCkKiccitFI8Qc64gO6SRgOAFrOuuD6jBNT78wxIt9aVJ3MDEwMNTqlm3yVwvwJOuDttxfh0QejVrz5/ZFa9oPNUedR/D/fZpEVGxvXCWSDMUJgza3FazpuTAimqu3QAmeyYVePhaxzKV4H9F5ou7/80VoFajsAZF6WSvKBJK0sR5wOAMY/W92Zyq/bn+9moYUDIuSCn5QYVIGyLhygRAHQAfL5R9MfHHt3lhb2MwRKe/+pMmrkBOYGeLWK7gDFlMMJ9y5+uEITB7hJuvxpNengAjrgN8wCdAeoxu2PuHX9yx2aOMBRxOZvl+UEHqADfuBygFbEnoCrd78/oYkDbIRM//ZbTxdErinRQ4B38qWeM4sfrlAjtglOrEtZGJkZclTTjkarJ9sBHfAPawiABIEJUWLpzXnzVz9a4/70xyui2wv4HKLCJf8vUjF8mZ9SWDbQ8k94ywGoIxg//njpvOX+hpzLH2+4Xf5whfP17/cE2kLIWYuRQYpdhEFPUPeTLp/WFh+5oIlcXPynsDmSoA+BIcL3589PqxtvLlrc/XpX/dWvt5Iff3zg/sXEwMvIAGx/gUo5xv8/2f4xfhZgF/ouyiHySI1X+bKygNYZFhaOk4S66wB7xrswPn8/gQAAAABJRU5ErkJggg==";

        byte[] decodedString = Base64.getDecoder().decode(base64String);
        return BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
    }
}
