/*
 * Plain holder for an id, a display name and an int Image value.
 */
package com.dravavik.ngv.senveera.Model;

public class ModelSetting {
    public int Image;
    public  String Name;
    public  int id;
}
