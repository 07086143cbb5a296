/*
 * Tests of the init data a login fetches. They cover the InitRequest statics, and an area table
 * that is stored in app.db only when the server's area version differs from the stored one. The
 * helper areas() opens that database read-only and returns each row as text, so tests can poll for
 * its content.
 */
package com.solralix.lingzhuanbao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.solralix.lingzhuanbao.db.DBAddressManager;
import com.solralix.lingzhuanbao.db.entity.DBAddress;
import com.solralix.util.request.impl.InitRequest;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The init data the login fetches: InitRequest's statics and the area tree in the database. */
public class InitDataTest extends AppTestBase {

    @Test
    public void loginSetsStaticsAndStoresAreaTree() {
        // Reset first, so only this login can set the values checked below.
        InitRequest.initCode = 0;
        InitRequest.serviceQQ = "";
        InitRequest.goodId = 0;
        InitRequest.expressMap.clear();
        login("13907000001");
        assertEquals(200, InitRequest.initCode);
        assertEquals("800012345", InitRequest.serviceQQ);
        assertEquals(1, InitRequest.goodId);
        assertEquals("未知", InitRequest.expressMap.get(InitRequest.DEFAULT_EXPRESS_TYPE));
        assertEquals("顺丰速运", InitRequest.expressMap.get(1));
        assertEquals(1, SharePreferenceUtils.getAddressVersion());
        // stubs/stubserver/areas.txt: 4 provinces, 6 cities, 14 districts, numbered from 1, 101, 1001
        assertTrue(waitFor(() -> areas().size() == 24, 10000));
        List<String> rows = areas();
        // Each row is id, name, parent id and code: the province has parent 0, the city points at
        // it (3), and the district at the city (104).
        assertTrue(rows.contains("3 广东省 0 440000"));
        assertTrue(rows.contains("104 深圳市 3 440300"));
        assertTrue(rows.contains("1011 南山区 104 440305"));
    }

    @Test
    public void areaTreeFetchedOnlyWhenVersionDiffers() {
        login("13907000002");
        assertTrue(waitFor(() -> areas().size() == 24, 10000));
        // Storing an empty list is expected to empty the table, so any later rows must come from a
        // new fetch.
        DBAddressManager.getInstance().insertData(new ArrayList<DBAddress>());
        final int[] done = new int[1];
        // as HomeActivity runs it, with the stored version the server's
        MoneyTreeApplication.initRequest(() -> done[0]++);
        assertTrue(waitFor(() -> done[0] == 1, 10000));
        // With both versions at 1, nothing is fetched, so the table stays empty for the whole
        // 2000.
        assertFalse(waitFor(() -> areas().size() > 0, 2000));
        // a stored version above the server's fetches too; the version is stored once the list came
        SharePreferenceUtils.setAddressVersion(5);
        final int[] stored = new int[1];
        MoneyTreeApplication.initRequest(() -> stored[0] = SharePreferenceUtils.getAddressVersion());
        assertTrue(waitFor(() -> areas().size() == 24, 10000));
        // The callback still saw 5, so the version is stored only after the area list arrives.
        assertEquals(5, stored[0]);
        assertEquals(1, SharePreferenceUtils.getAddressVersion());
    }

    /** The rows of the app's database, as "id name pid remark". */
    static List<String> areas() {
        // Opens its own read-only connection each call and closes the cursor and the database
        // before returning.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(MoneyTreeApplication.app.getDatabasePath("app.db").getPath(),
                null, SQLiteDatabase.OPEN_READONLY);
        List<String> rows = new ArrayList<String>();
        Cursor c = db.rawQuery("SELECT id, name, pid, remark FROM address", null);
        while (c.moveToNext()) {
            rows.add(c.getInt(0) + " " + c.getString(1) + " " + c.getInt(2) + " " + c.getString(3));
        }
        c.close();
        db.close();
        return rows;
    }
}
