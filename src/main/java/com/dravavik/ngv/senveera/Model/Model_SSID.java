/*
 * Plain holder for one network entry: id, local_ip, SSID, channelWidth and frequency.
 */
package com.dravavik.ngv.senveera.Model;

public class Model_SSID {
    public int id;
    public String local_ip;
    public String SSID;
    public int channelWidth;
    public int frequency;
}
