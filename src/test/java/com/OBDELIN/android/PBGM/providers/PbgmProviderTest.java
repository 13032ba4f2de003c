/*
 * Checks the app's content provider through the platform ContentResolver: a reading inserted into
 * the information table comes back from a query with its columns, and update and delete given a
 * row URI change that row alone, even when the selection would match other rows. The counts assume
 * the table holds only what this test inserts.
 */
package com.OBDELIN.android.PBGM.providers;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PbgmProviderTest {

    @Test
    public void storesListsAndDeletesAReading() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri table = Uri.parse("content://com.OBDELIN.android.SmartPBGM.smartpbgm/information");
        ContentValues values = new ContentValues();
        values.put("type", 0xff01);
        values.put("time", "20240420083000");
        values.put("blood_sugar", 123);
        // The returned URI addresses this one reading; it is deleted last, by that URI.
        Uri row = resolver.insert(table, values);

        Cursor cursor = resolver.query(table, null, null, null, null);
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals(123, cursor.getInt(cursor.getColumnIndex("blood_sugar")));
        assertEquals("20240420083000", cursor.getString(cursor.getColumnIndex("time")));
        cursor.close();

        // a selection with "or" still touches the addressed row alone
        values.put("blood_sugar", 150);
        // Same values but blood_sugar 150, so both rows now match the "or" selection built next.
        Uri other = resolver.insert(table, values);
        values.put("type", 0xff02);
        String any = "blood_sugar = 123 or blood_sugar = 150";
        assertEquals(1, resolver.update(other, values, any, null));
        assertEquals(1, resolver.delete(other, any, null));
        // With both rows removed by their own URIs, the table must be empty again.
        assertEquals(1, resolver.delete(row, null, null));
        cursor = resolver.query(table, null, null, null, null);
        assertEquals(0, cursor.getCount());
        cursor.close();
    }
}
