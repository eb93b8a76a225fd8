package com.clj.qilitech1;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.clj.qilitech1.host.Host;
import com.clj.qilitech1.host.MeterStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class GroupJobsTest {

    /**
     * Taps the first scanned meter, which connects it, then adds A, B and D through the add dialog
     * in that order. Each name is typed into et_addgroup and confirmed with the positive button,
     * so rows 0, 1 and 2 of group_list are A, B and D.
     */
    private static final String[] ADD_A_B_D = {"tapitem device_list 0",
            "tap addgroup", "type et_addgroup A", "button positive",
            "tap addgroup", "type et_addgroup B", "button positive",
            "tap addgroup", "type et_addgroup D", "button positive"};

    /**
     * Joins the stored group names in the order findAll returns them, with one space between
     * names. The trim drops the trailing space, so two groups give "C D" and an empty table gives
     * an empty result.
     */
    private static String groups() {
        StringBuilder b = new StringBuilder();
        for (GroupData g : DataSupport.findAll(GroupData.class)) {
            b.append(g.getGroupname()).append(' ');
        }
        return b.toString().trim();
    }

    /** A finger held on a row past the long-press time, then lifted. */
    private static void longPress(ListView list, int row) {
        // The row index counts the rows currently laid out as child views of the list, not adapter
        // positions, so the row must be on screen.
        View v = list.getChildAt(row);
        // getLeft and getTop are relative to the list, which is the frame dispatchTouchEvent
        // expects, so the touch lands in the middle of the row.
        float x = v.getLeft() + v.getWidth() / 2f, y = v.getTop() + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Moves the main looper's clock on by one second, well past the long-press timeout, so the
        // long-press check posted on the down event runs while the finger is still down.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The up event reuses down time t, so the view treats it as the end of the same gesture
        // rather than as a new touch.
        list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        // Runs whatever the lift posted, such as showing the group menu, before the caller's next
        // command.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Model 3: the meter keeps the group list and the current selection as well, so every check on
     * the app has a matching check on meter.getGroups() or meter.getSelectedGroup().
     */
    @Test
    public void groupsOfAModel3MeterAreKeptOnTheMeterToo() {
        MeterStandIn meter = new MeterStandIn(3);
        // The three values are the readings at 20°, 60° and 85°. Here the 60° reading is 50.0.
        meter.setSample(45.2, 50.0, 93.0);
        Host host = Host.start(meter);
        String out = host.exec(ADD_A_B_D);
        // The first add is confirmed with an empty name and the second repeats A, so both should
        // be refused with a toast. The script then selects B, measures, names the reading s1 and
        // saves it.
        out += host.exec("tap addgroup", "button positive",
                "tap addgroup", "type et_addgroup A", "button positive",
                "tapitem group_list 1", "tap glossvalue60", "type newSampleName s1", "button positive", "show");
        assertTrue(out, out.contains("toast: 分组名称不能为空"));
        assertTrue(out, out.contains("toast: 分组名称不能重复"));
        // The meter's list is still A, B, D, so neither refused name reached it.
        assertEquals(Arrays.asList("A", "B", "D"), meter.getGroups());
        // Index 1 is B's place in A, B, D.
        assertEquals(1, meter.getSelectedGroup());
        assertTrue(out, out.contains("groupid: B\n"));
        // A long press opens the group menu and selects nothing.
        longPress(host.activity().findViewById(R.id.group_list), 0);
        String pressed = host.exec("show", "button negative", "show");
        assertTrue(pressed, pressed.contains("alertTitle: 分组操作"));
        assertEquals(1, meter.getSelectedGroup());
        assertTrue(pressed, pressed.contains("groupid: B\n"));
        // The reading is kept under the group as the meter sends it back, without its padding.
        List<GlossData> saved = DataSupport.findAll(GlossData.class);
        assertEquals(1, saved.size());
        assertEquals("B", saved.get(0).getGroupid());

        // Long-taps B and picks menu item 2, rename, to change it to C. It then long-taps A and
        // picks item 1, delete, confirming twice. C keeps B's place, so the order becomes C, D.
        out += host.exec("longtapitem group_list 1", "tapitem select_dialog_listview 2", "button positive",
                "type et_addgroup C", "button positive",
                "longtapitem group_list 0", "tapitem select_dialog_listview 1", "button positive", "button positive");
        assertEquals("C D", groups());
        assertEquals(Arrays.asList("C", "D"), meter.getGroups());

        // Search is the item the dialog opens on. A name that a hidden group has is refused
        // while a search is shown.
        String searched = host.exec("longtapitem group_list 0", "button positive", "type et_addgroup D",
                "button positive", "tap addgroup", "type et_addgroup C", "button positive", "show");
        assertTrue(searched, searched.contains("toast: 分组名称不能重复"));
        assertTrue(searched, searched.contains("group_list[0]: 1 | D | "));
        assertFalse(searched, searched.contains("group_list[1]"));
        // The meter knows a found group by its place among all groups.
        searched += host.exec("tapitem group_list 0", "longtapitem group_list 0", "tapitem select_dialog_listview 2",
                "button positive", "type et_addgroup E", "button positive");
        assertEquals(1, meter.getSelectedGroup());
        assertEquals(Arrays.asList("C", "E"), meter.getGroups());
        assertFalse(out + searched, (out + searched).contains("error:"));
    }

    /**
     * Model 1: groups live only in the app. Renames and deletes are checked against the LitePal
     * tables alone.
     */
    @Test
    public void groupsOfAModel1MeterAreKeptInTheApp() {
        MeterStandIn meter = new MeterStandIn(1);
        meter.setSample(45.2, 50.0, 93.0);
        Host host = Host.start(meter);
        String out = host.exec(ADD_A_B_D);
        // Selects B and measures. One reading is stored under B with the 60° mean of 50.0 set
        // above.
        out += host.exec("tapitem group_list 1", "tap glossvalue60");
        List<GlossData> saved = DataSupport.findAll(GlossData.class);
        assertEquals(1, saved.size());
        assertEquals("B", saved.get(0).getGroupid());
        assertEquals(50.0f, saved.get(0).getGlossvalue60Mean(), 0.001f);

        // Renaming refuses an empty name and another group's name, as adding does.
        out += host.exec("longtapitem group_list 1", "tapitem select_dialog_listview 2", "button positive",
                "button positive", "longtapitem group_list 1", "tapitem select_dialog_listview 2",
                "button positive", "type et_addgroup A", "button positive");
        assertTrue(out, out.contains("toast: 分组名称不能为空") && out.contains("toast: 分组名称不能重复"));
        assertEquals("A B D", groups());
        // Renaming takes the group's readings along; deleting removes them with it.
        out += host.exec("longtapitem group_list 1", "tapitem select_dialog_listview 2", "button positive",
                "type et_addgroup C", "button positive");
        assertEquals("A C D", groups());
        assertEquals("C", DataSupport.findAll(GlossData.class).get(0).getGroupid());
        // Deletes C (row 1) with menu item 1 and two confirmations. D moves up to row 1 and is
        // numbered 2, and C's reading goes with the group.
        out += host.exec("longtapitem group_list 1", "tapitem select_dialog_listview 1", "button positive",
                "button positive", "show");
        assertEquals("A D", groups());
        assertTrue(out, out.contains("group_list[1]: 2 | D | "));
        assertEquals(0, DataSupport.findAll(GlossData.class).size());
        assertTrue(meter.getWrites(3).isEmpty());
        assertFalse(out, out.contains("error:"));
    }
}
