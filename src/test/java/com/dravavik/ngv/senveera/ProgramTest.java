package com.dravavik.ngv.senveera;

import static org.junit.Assert.*;

import com.dravavik.ngv.senveera.Model.*;

import org.junit.Test;

/** The rules the desktop rests on: program.TransDevice1, program.GetPinCount and MainActivity.autoip(). */
public class ProgramTest extends AppTest {
    /** Pins from "p" ("name,status;...") get ids device id + index; "pp" pins are taken as they are; a missing ip
     * stays null; devices are sorted by pin count, equal counts keeping their order. */
    @Test
    public void transDevice1ReadsPinsAndSortsByPinCount() {
        program.TransDevice1("[{'i':'40,Bedroom,4,10.0.0.9','p':'Ceiling,0;Bed lamp,1;Desk,0'},"
                + "{'i':'50,Cooler,12','pp':[{'id':50,'name':'Cooler','Status':'1','strStatus':{'Temp':'31'}}]},"
                + "{'i':'20,Kitchen,2,10.0.0.9','p':'Main light,0;Hood,1'},{'i':'10,Hall,1,10.0.0.9','p':'Lamp,1'}]");
        StringBuilder order = new StringBuilder();
        for (ModelDevice d : program._gridDevice)
            order.append(d.id).append(' ');
        assertEquals("50 10 20 40 ", order.toString());

        ModelDevice bedroom = program._gridDevice.get(3);
        ModelTblpackagepin desk = bedroom.Pin[2];
        assertEquals("Bedroom 4 10.0.0.9", bedroom.Name + " " + bedroom.Mode + " " + bedroom.ip);
        assertEquals("42 2 Desk 0 1", desk.id + " " + desk.pin + " " + desk.Name + " " + desk.Status + " " + bedroom.Pin[1].Status);
        ModelDevice cooler = program._gridDevice.get(0);
        assertNull(cooler.ip);
        assertEquals("12 Cooler 31", cooler.Mode + " " + cooler.Pin[0].Name + " " + cooler.Pin[0].strStatus.Temp);
    }

    @Test
    public void getPinCountGivesEachDeviceCodesKeys() {
        int[] keys = {1, 1, 2, 3, 4, 3, 3, 4, 3, 1, 1, 1, 1, 1}; // codes 0..13; 0 and 13 are not in DeviceModel
        for (int code = 0; code < keys.length; code++)
            assertEquals("code " + code, keys[code], program.GetPinCount(code));
    }

    /** Only the branch this network gives can run: the phone is 10.166.0.2, so the gateway is x.x.x.166. The
     * 192.168.4.x / 192.168.5.x and "no network" branches need other addresses: Robolectric has no shadow of the
     * JDK's NetworkInterface, and the test JVM's network can't be changed. */
    @Test
    public void autoipPutsTheGatewayAt166OnThePhonesNetwork() {
        assertEquals("10.166.0.", MainActivity.getIPAddress(true).substring(0, 9));
        assertEquals("10.166.0.166", MainActivity.autoip());
    }
}
