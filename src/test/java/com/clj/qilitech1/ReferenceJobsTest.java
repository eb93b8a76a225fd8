/*
 * Tests pass/fail mode, where each DiffData row is a reference with a value and limits for every
 * angle. The tests cover adding, choosing, modifying and deleting references, and check that the
 * chosen reference survives a restart. Measuring against the current reference stores
 * PassorFailData rows, each holding a reading's deviation from the reference, a verdict and a
 * running pass percentage for each angle. Further tests run the same steps with a decimal-comma
 * default locale and place PassFailFragment by hand. The results are read from the scripts' show
 * output and the LitePal tables.
 */
package com.clj.qilitech1;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.clj.qilitech1.host.Host;
import com.clj.qilitech1.host.MeterStandIn;
import com.clj.qilitech1.operation.MainFragment;
import com.clj.qilitech1.operation.fragment.PassFailFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class ReferenceJobsTest {

    @Test
    public void referencesAddChooseModifyDelete() {
        // Adds a reference with the dialog's defaults, then one with a 60° value of 60.0. A third
        // add reuses the name 基准01 and is refused. Choosing row 1 makes the second reference,
        // 基准02, the current one.
        String out = Host.start(new MeterStandIn(3)).exec("tapitem device_list 0", "tap passfail_mode",
                "tap adddiff", "button positive",
                "tap adddiff", "type input_diffvalue60 60.0", "button positive",
                "tap adddiff", "type input_diff_name 基准01", "button positive",
                "tap difflist", "tapitem difflistview 1");
        assertTrue(out, out.contains("toast: 基准名称不能重复"));
        assertEquals(2, DataSupport.findAll(DiffData.class).size());
        // A cleared number field is refused with a hint, in the add and in the modify dialog.
        out = Host.start(new MeterStandIn(3)).exec("tapitem device_list 0", "tap passfail_mode",
                "tap adddiff", "type input_diff_name 基准03", "type input_diffvalue60", "button positive",
                "tap difflist", "longtapitem difflistview 0", "tapitem select_dialog_listview 1",
                "button positive", "type input_diffminvalue60", "button positive", "button positive");
        // split gives one more piece than there are separators, so subtracting one counts the hint
        // toasts: one from each dialog.
        assertEquals(out, 2, out.split("toast: 请输入大于0且不超过999.9的数值").length - 1);
        // Still two rows, so neither refused dialog stored anything.
        assertEquals(2, DataSupport.findAll(DiffData.class).size());
        assertFalse(out, out.contains("error:"));

        // The app starts again: the chosen reference is still the current one.
        Host host = Host.start(new MeterStandIn(3));
        out += host.exec("tapitem device_list 0", "tap passfail_mode", "show");
        assertTrue(out, out.contains("curdiff_diffname: 基准02\n"));
        assertTrue(out, out.contains("curdiff_diffcurrentvalue60: 60.0\n"));

        // Modifies the current reference (row 1), renaming it 基准X and setting its 60° value to
        // 61.5. The current-reference panel shows the new values.
        out = host.exec("tap difflist", "longtapitem difflistview 1", "tapitem select_dialog_listview 1",
                "button positive", "type input_diff_name 基准X", "type input_diffvalue60 61.5",
                "button positive", "button positive", "show");
        assertTrue(out, out.contains("curdiff_diffname: 基准X\n"));
        assertTrue(out, out.contains("curdiff_diffcurrentvalue60: 61.5\n"));
        List<DiffData> modified = DataSupport.where("diffname = ?", "基准X").find(DiffData.class);
        assertEquals(61.5f, modified.get(0).getDiffvalue60(), 0.001f);

        // The list is shown first so its row text can be checked. The long-tap menu's preselected
        // item, confirmed through the following dialogs, deletes row 1.
        out = host.exec("tap difflist", "show", "longtapitem difflistview 1", "button positive",
                "button positive", "button positive", "show");
        // The 20° columns still hold the defaults the add dialog gave: 50.0, 100.0 and 10.0.
        assertTrue(out, out.contains("difflistview[1]: 2 | 基准X | 20° | 50.0 | 100.0 | 10.0 | 60° | 61.5 |"));
        List<DiffData> left = DataSupport.findAll(DiffData.class);
        assertEquals(1, left.size());
        assertEquals("基准01", left.get(0).getDiffname());
        // Deleting the current reference leaves the panel's name empty.
        assertTrue(out, out.contains("curdiff_diffname: \n"));
        assertFalse(out, out.contains("error:"));
    }

    /**
     * The reference has 60° value 51.0 with limits 51.5 and 49.5. Its 20° and 85° values are the
     * dialog's defaults, which the expected rows show as 50.0.
     */
    @Test
    public void passOrFailOfEachReadingOrAverageAgainstTheReference() {
        MeterStandIn meter = new MeterStandIn(3);
        meter.setSample(45.2, 50.0, 93.0);
        Host host = Host.start(meter);
        // Two single readings at 60°, 50.0 then 52.0, give rows 1 and 2. The average count is then
        // set to two readings. The first tap after that adds no row, and the second adds row 3.
        String out = host.exec("tapitem device_list 0", "tap passfail_mode", "tap adddiff",
                "type input_diffvalue60 51.0", "type input_diffmaxvalue60 51.5", "type input_diffminvalue60 49.5",
                "button positive", "tap difflist", "tapitem difflistview 0",
                "tap glossvalue60", "sample 45.2 52.0 93.0", "tap glossvalue60",
                // the average of 2 readings: 52.0 and 50.0
                "tap averagemeasure", "tapitem select_dialog_listview 1", "button positive",
                "tap glossvalue60", "show", "sample 45.2 50.0 93.0", "tap glossvalue60", "show");
        // Every row has the same 85° part: the deviation is 50.0 − 93.0 = −43.0, and it passes.
        String rest = " | 85° | 93.0 | -43.0 | 合格 | 100.0%\n";
        // The deviation is the reference minus the reading, so 51.0 − 50.0 = 1.0 at 60° and 50.0 −
        // 45.2 = 4.8 at 20°. 50.0 lies between 49.5 and 51.5, so it passes, and 1 of 1 gives
        // 100.0%.
        assertTrue(out, out.contains("passorfaillistview[0]: 1 | 20° | 45.2 | 4.8 | 合格 | 100.0%"
                + " | 60° | 50.0 | 1.0 | 合格 | 100.0%" + rest));
        // 52.0 is above 51.5, so it fails with deviation −1.0. One pass in two rows gives 50.0%,
        // which is printed padded to three integer digits.
        assertTrue(out, out.contains("passorfaillistview[1]: 2 | 20° | 45.2 | 4.8 | 合格 | 100.0%"
                + " | 60° | 52.0 | -1.0 | 不合格 | 050.0%" + rest));
        // The average (52.0 + 50.0) / 2 = 51.0 gives deviation 0.0 and a pass. Two passes in three
        // rows give 066.7%.
        assertTrue(out, out.contains("passorfaillistview[2]: 3 | 20° | 45.2 | 4.8 | 合格 | 100.0%"
                + " | 60° | 51.0 | 0.0 | 合格 | 066.7%" + rest));
        assertEquals(3, DataSupport.findAll(PassorFailData.class).size());

        // Deleting row 0 renumbers the 52.0 row as 1.
        out += host.exec("longtapitem passorfaillistview 0", "button positive", "show");
        assertTrue(out, out.contains("passorfaillistview[0]: 1 | 20° | 45.2 | 4.8 | 合格 | 100.0% | 60° | 52.0 |"));
        assertEquals(2, DataSupport.findAll(PassorFailData.class).size());

        // emptydiff clears every pass/fail row after confirmation, and the list shows its empty
        // marker.
        out += host.exec("tap emptydiff", "button positive", "show");
        assertTrue(out, out.contains("passorfaillistview: (empty)"));
        assertEquals(0, DataSupport.findAll(PassorFailData.class).size());

        // The count is lowered from 3 to 2 after two readings: the third still averages all three.
        String lowered = host.exec("tap averagemeasure", "tapitem select_dialog_listview 2", "button positive",
                "tap glossvalue60", "tap glossvalue60", "tap averagemeasure", "tapitem select_dialog_listview 1",
                "button positive", "tap glossvalue60", "show");
        assertTrue(lowered, lowered.contains(" | 60° | 50.0 | 1.0 | 合格 | 100.0% | 85° | 93.0 |"));
        out += lowered;
        assertFalse(out, out.contains("error:"));
    }

    /** Picking a reference, measuring against it and modifying it, where numbers take a decimal comma. */
    @Test
    public void referenceWorksInADecimalCommaLocale() {
        Locale locale = Locale.getDefault();
        // Under this locale, numbers formatted with the default locale use a comma as the decimal
        // separator.
        Locale.setDefault(Locale.GERMANY);
        try {
            // The script adds a reference with defaults, chooses it, measures, renames it and
            // measures again. Row 2 shows that values formatted with commas were read back without
            // failing.
            String out = Host.start(new MeterStandIn(3)).exec("tapitem device_list 0", "tap passfail_mode",
                    "tap adddiff", "button positive", "tap difflist", "tapitem difflistview 0", "tap glossvalue60",
                    "tap difflist", "longtapitem difflistview 0", "tapitem select_dialog_listview 1",
                    "button positive", "type input_diff_name 基准X", "button positive", "button positive",
                    "tap glossvalue60", "show");
            assertTrue(out, out.contains("curdiff_diffname: 基准X\n"));
            assertTrue(out, out.contains("passorfaillistview[1]: 2 | 20° |"));
            assertFalse(out, out.contains("error:"));
        } finally {
            // Restores the default locale so later tests in the same JVM format numbers as before.
            Locale.setDefault(locale);
        }
    }

    /** PassFailFragment (no screen shows it): a reading on a limit lies in the range. */
    @Test
    public void readingOnALimitPasses() {
        MeterStandIn meter = new MeterStandIn(1);
        meter.setSample(45.2, 50.0, 93.0);
        Host host = Host.start(meter);
        // Model 1 with one tap: the current 60° reading is 50.0.
        host.exec("tapitem device_list 0", "tap glossvalue60");
        PassFailFragment passFail = new PassFailFragment();
        // Adds the fragment inside MainFragment's child manager at simple_mode_fragment. commitNow
        // builds its views at once, so the typed limit commands below can find UpLimit and
        // DownLimit.
        for (Fragment f : ((FragmentActivity) host.activity()).getSupportFragmentManager().getFragments()) {
            if (f instanceof MainFragment) {
                f.getChildFragmentManager().beginTransaction().add(R.id.simple_mode_fragment, passFail).commitNow();
            }
        }
        String out = host.exec("type UpLimit 52.0", "tap UpLimitSet", "type DownLimit 50.0", "tap DownLimitSet");
        // Called directly so the verdict is worked out from the reading and the limits just set.
        passFail.showData();
        out += host.exec("show");
        // 50.0 equals the lower limit 50.0, so an inclusive range gives a pass.
        assertTrue(out, out.contains("passfailText: 合格\n"));
    }
}
