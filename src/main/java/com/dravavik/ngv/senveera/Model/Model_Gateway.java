/*
 * Plain holder for one gateway row, filled column by column in dbgateway.getAllGateway.
 */
package com.dravavik.ngv.senveera.Model;

public class Model_Gateway {
    public int id;
    public String name;
    public String local_ip;
    public String p2p_ip;
    public String Uname;
    public String pass;
    public int conmode;
}
