/*
 * SQLite helper for the gateway table in espproject.db, with one row per gateway holding a name,
 * local and p2p addresses, credentials and conmode. Each method opens the database through the
 * helper and runs one insert, query, update or delete. getData hands back an open cursor that the
 * caller must position and close. getAllGateway copies every row into Model_Gateway objects and
 * closes its own cursor.
 */
package com.dravavik.ngv.senveera.Desktop;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dravavik.ngv.senveera.Model.Model_Gateway;

import java.util.ArrayList;
import java.util.HashMap;

public class dbgateway extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "espproject.db";
    public static final String GATEWAY_TABLE_NAME = "gateway";
    private HashMap hp;

    public dbgateway(Context context) {
        // Schema version 1 is passed to SQLiteOpenHelper; raising it makes onUpgrade run the next
        // time the database is opened.
        super(context, DATABASE_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // id is an integer primary key, so SQLite assigns it when an insert leaves it out; conmode
        // holds 0 for local and any other value for internet, as act_gateway reads it.
        db.execSQL("create table IF NOT EXISTS gateway (id integer primary key, name varchar,local_ip varchar,p2p_ip varchar,uname varchar,pass varchar,conmode int)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade discards every stored gateway and then recreates the empty table.
        db.execSQL("DROP TABLE IF EXISTS gateway");
        onCreate(db);
    }

    /**
     * No id is put, so SQLite picks the new row's id; true is returned whatever insert reports.
     */
    public boolean insertGateway(String name, String local_ip, String p2p_ip, int conmode, String Uname, String pass) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("name", name);
        contentValues.put("local_ip", local_ip);
        contentValues.put("p2p_ip", p2p_ip);
        contentValues.put("uname", Uname);
        contentValues.put("pass", pass);
        contentValues.put("conmode", conmode);
        db.insert("gateway", null, contentValues);
        return true;
    }

    public Cursor getData(int id) {
        SQLiteDatabase db = this.getReadableDatabase();
        // The cursor is returned open and unpositioned; act_gateway calls moveToFirst, reads the
        // row and closes it.
        return db.rawQuery("select * from gateway where id=" + id + "", null);
    }

    public int numberOfRows() {
        SQLiteDatabase db = this.getReadableDatabase();
        // DatabaseUtils counts the gateway rows without loading them.
        return (int) DatabaseUtils.queryNumEntries(db, GATEWAY_TABLE_NAME);
    }

    public boolean updateGateway(Integer id, String name, String local_ip, String p2p_ip, int conmode, String uname, String pass) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("name", name);
        contentValues.put("local_ip", local_ip);
        contentValues.put("p2p_ip", p2p_ip);
        contentValues.put("uname", uname);
        contentValues.put("pass", pass);
        contentValues.put("conmode", conmode);
        // Matches on id through a bound argument; when no row has that id nothing changes and true
        // is still returned.
        db.update("gateway", contentValues, "id = ? ", new String[]{Integer.toString(id)});
        return true;
    }

    /**
     * Changes only the conmode column of one row and leaves its other columns as stored.
     */
    public boolean updateConModeGateway(Integer id, int conmode) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("conmode", conmode);
        db.update("gateway", contentValues, "id = ? ", new String[]{Integer.toString(id)});
        return true;
    }


    public Integer deleteGateway(Integer id) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Returns how many rows were removed, which is 0 when the id is not present.
        return db.delete("gateway",
                "id = ? ",
                new String[]{Integer.toString(id)});
    }


    public ArrayList<Model_Gateway> getAllGateway() {
        ArrayList<Model_Gateway> array_list = new ArrayList<Model_Gateway>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res = db.rawQuery("select * from gateway", null);
        // On an empty table moveToFirst leaves the cursor after the last row, so the loop never
        // runs and an empty list is returned.
        res.moveToFirst();
        while (res.isAfterLast() == false) {
            Model_Gateway gate = new Model_Gateway();
            // id is read as text and parsed back into an int.
            gate.id = Integer.valueOf(res.getString(res.getColumnIndex("id")));
            gate.name = res.getString(res.getColumnIndex("name"));
            gate.local_ip = res.getString(res.getColumnIndex("local_ip"));
            gate.p2p_ip = res.getString(res.getColumnIndex("p2p_ip"));
            gate.Uname = res.getString(res.getColumnIndex("uname"));
            gate.pass = res.getString(res.getColumnIndex("pass"));
            gate.conmode=res.getInt(res.getColumnIndex("conmode"));
            array_list.add(gate);
            res.moveToNext();
        }
        res.close();
        return array_list;
    }

}
