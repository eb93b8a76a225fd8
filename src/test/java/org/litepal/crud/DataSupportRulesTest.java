/*
 * Exercises LitePal's DataSupport calls against a Robolectric SQLite database, using the app's
 * table classes as rows. The first test saves two groups and a pass/fail record, renames one group
 * by id and deletes the other. The second test runs bound where and order queries, then bulk
 * updates and deletes gloss and diff rows. The helpers save rows and join query results into one
 * string for order checks.
 */
package org.litepal.crud;

import android.content.ContentValues;

import com.clj.qilitech1.DiffData;
import com.clj.qilitech1.GlossData;
import com.clj.qilitech1.GroupData;
import com.clj.qilitech1.PassorFailData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** The LitePal calls the app makes, against SQLite (the app's manifest names LitePalApplication). */
@RunWith(RobolectricTestRunner.class)
public class DataSupportRulesTest {

    /** save fills the id; update(id) writes only the fields set away from their defaults; delete by id. */
    @Test
    public void saveUpdateAndDeleteById() {
        GroupData a = group("A");
        GroupData b = group("B");
        assertTrue(a.getId() > 0);
        assertNotEquals(a.getId(), b.getId());
        // Only the group name is set away from its default, so update by id rewrites just that
        // column and the saved date survives.
        GroupData rename = new GroupData();
        rename.setGroupname("C");
        assertEquals(1, rename.update(a.getId()));
        // The checks take findAll's rows in the order they were saved: index 0 is the renamed A,
        // index 1 is B.
        List<GroupData> groups = DataSupport.findAll(GroupData.class);
        assertEquals("C", groups.get(0).getGroupname());
        assertEquals("2025年10月01日", groups.get(0).getDate());
        assertEquals("B", groups.get(1).getGroupname());

        PassorFailData p = new PassorFailData();
        p.setHappyorsad60(true);
        p.setPassorfailvalue60(88.5f);
        p.setGeoinfo60("60°");
        p.save();
        PassorFailData loaded = DataSupport.findAll(PassorFailData.class).get(0);
        assertEquals(p.getId(), loaded.getId());
        // happyorsad20 was never set, so it loads as false.
        assertTrue(loaded.isHappyorsad60() && !loaded.isHappyorsad20());
        assertEquals(88.5f, loaded.getPassorfailvalue60(), 0);
        assertEquals(1, DataSupport.delete(GroupData.class, b.getId()));
        assertEquals(1, DataSupport.findAll(GroupData.class).size());
    }

    /** where/order queries bind their arguments; deleteAll and updateAll with and without a condition. */
    @Test
    public void queriesAndBulkChanges() {
        gloss("2025年10月09日", "12:00:00", "A", 80);
        gloss("2025年10月01日", "08:00:00", "B", 20);
        gloss("2025年10月01日", "09:00:00", "A", 60);
        // The A rows hold 80 and 60, so only the 80 row passes "> 70".
        List<GlossData> found = DataSupport.where("groupid = ? and glossvalue60Mean > ?", "A", "70").find(GlossData.class);
        assertEquals(1, found.size());
        assertEquals(80f, found.get(0).getGlossvalue60Mean(), 0);
        // groupid desc puts B (08:00) first, then the two A rows by Time ascending: 09:00, 12:00.
        assertEquals("08:00:00 09:00:00 12:00:00", times(DataSupport.order("groupid desc,Time").find(GlossData.class)));
        // 10月09日 sorts first; the two 10月01日 rows tie on Date, and Time desc puts 09:00 before
        // 08:00.
        assertEquals("12:00:00 09:00:00 08:00:00", times(DataSupport.order("Date desc,Time desc").find(GlossData.class)));
        ContentValues values = new ContentValues();
        values.put("groupid", "Z");
        // Both A rows become Z, so deleting Z removes exactly those two and leaves only B.
        assertEquals(2, DataSupport.updateAll(GlossData.class, values, "groupid = ?", "A"));
        assertEquals(2, DataSupport.deleteAll(GlossData.class, "groupid = ?", "Z"));
        assertEquals("B", DataSupport.findAll(GlossData.class).get(0).getGroupid());

        for (String name : new String[]{"d1", "d2"}) {
            DiffData d = new DiffData();
            d.setDiffname(name);
            d.setDiffvalue60(50);
            d.save();
        }
        values = new ContentValues();
        values.put("diffvalue60", 55.5f);
        // Only d2 matches, so d1 keeps 50.
        assertEquals(1, DataSupport.updateAll(DiffData.class, values, "diffname = ?", "d2"));
        List<DiffData> diffs = DataSupport.findAll(DiffData.class);
        assertEquals(50f, diffs.get(0).getDiffvalue60(), 0);
        assertEquals(55.5f, diffs.get(1).getDiffvalue60(), 0);
        // With no condition, deleteAll clears the table and returns both rows.
        assertEquals(2, DataSupport.deleteAll(DiffData.class));
        assertEquals(0, DataSupport.findAll(DiffData.class).size());
    }

    private static GroupData group(String name) {
        GroupData g = new GroupData();
        g.setGroupname(name);
        g.setDate("2025年10月01日");
        g.setTime("08:00:00");
        // Asserting the save here lets callers rely on a filled id.
        assertTrue(g.save());
        return g;
    }

    private static void gloss(String date, String time, String group, float g60) {
        GlossData d = new GlossData();
        d.setDate(date);
        d.setTime(time);
        d.setGroupid(group);
        d.setGlossvalue60Mean(g60);
        d.save();
    }

    private static String times(List<GlossData> rows) {
        StringBuilder s = new StringBuilder();
        for (GlossData d : rows) {
            // No separator goes before the first time, giving "08:00:00 09:00:00" and not "
            // 08:00:00 09:00:00".
            s.append(s.length() == 0 ? "" : " ").append(d.getTime());
        }
        return s.toString();
    }
}
