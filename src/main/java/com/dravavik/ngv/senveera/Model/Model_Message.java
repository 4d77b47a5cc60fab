/*
 * Plain holder that pairs an int id with a message string.
 */
package com.dravavik.ngv.senveera.Model;

public class Model_Message {
    public int id;
    public String Message;
}
