/*
 * Checks the SQLite layer through DBHelper: a fresh database gets order_table and uuid_table,
 * OrderDao sets an order's completion flag, and UserDao reads the stored uuid. Each test writes
 * its setup rows through a helper built with true and calls cleanup before the DAO runs.
 * completionFlag then opens its own helper to read the result back.
 */
package jp.co.soltavex.grimoire.android.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.database.Cursor;
import android.database.DatabaseUtils;

import jp.co.soltavex.grimoire.android.helper.DBHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DaoTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The completion flag of an order, or -1 when the order is not stored. */
    public static long completionFlag(Application app, String orderId) {
        // The cursor is closed by try-with-resources before the finally block runs cleanup, and
        // cleanup still runs if the query throws.
        DBHelper helper = new DBHelper(app, false);
        try (Cursor cursor = helper.db.rawQuery(
                "SELECT completion_flg FROM order_table WHERE order_id = ?", new String[]{orderId})) {
            // An order id with no row leaves moveToFirst false, which maps to -1 and keeps it
            // apart from a stored flag of 0.
            return cursor.moveToFirst() ? cursor.getLong(0) : -1;
        } finally {
            helper.cleanup();
        }
    }

    @Test
    public void newInstallGetsTheTablesOfTheSqlFile() {
        DBHelper helper = new DBHelper(app, false);
        // Counting both names in one query gives 2 only when neither table is missing.
        assertEquals(2, DatabaseUtils.longForQuery(helper.db,
                "SELECT count(*) FROM sqlite_master WHERE type = 'table' AND name IN ('order_table', 'uuid_table')", null));
        helper.cleanup();
    }

    @Test
    public void updateOrderCompleteMarksTheOrder() {
        DBHelper helper = new DBHelper(app, true);
        helper.db.execSQL("INSERT INTO order_table (order_id, product_id, completion_flg) VALUES (?, ?, 0)",
                new Object[]{"GPA.1", "gold_100"});
        // The inserting helper is released before the DAO opens its own.
        helper.cleanup();

        new OrderDao().updateOrderComplete(app, "GPA.1");

        assertEquals(1, completionFlag(app, "GPA.1"));
        // The update did not create a row for any other order id, so GPA.2 is still absent.
        assertEquals(-1, completionFlag(app, "GPA.2"));
    }

    @Test
    public void getUuidReturnsTheStoredUuidOrNull() {
        // With no row in uuid_table, getUuid gives null, not an empty string.
        assertNull(new UserDao().getUuid(app));
        DBHelper helper = new DBHelper(app, true);
        helper.db.execSQL("INSERT INTO uuid_table (uuid) VALUES (?)", new Object[]{"3f2a"});
        helper.cleanup();

        assertEquals("3f2a", new UserDao().getUuid(app));
    }
}
