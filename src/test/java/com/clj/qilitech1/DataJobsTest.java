package com.clj.qilitech1;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.clj.qilitech1.host.Host;
import com.clj.qilitech1.host.MeterStandIn;
import com.clj.qilitech1.operation.DataManageFragment;
import com.clj.qilitech1.operation.NavigatorActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class DataJobsTest {

    /** The meter's stored records appear in the list; a tap shows one, a long tap deletes it. */
    @Test
    public void listDetailAndDeleteRecord() {
        MeterStandIn meter = new MeterStandIn(3);
        meter.setSample(45.2, 88.1, 93.0);
        meter.storeRecord("A1");
        meter.setSample(12.3, 34.5, 56.7);
        meter.storeRecord("B2");
        Host host = Host.start(meter);
        String out = host.exec("tapitem device_list 0", "tap tab_data", "show", "tapitem listviewdata 1", "show",
                "button positive", "longtapitem listviewdata 0", "button positive", "show");
        assertFalse(out, out.contains("error:"));
        assertTrue(out, out.matches("(?s).*listviewdata\\[0\\]: 1 \\| [^\n]*\\| 20° \\| 45\\.2 \\| 60° \\| 88\\.1 \\| 85° \\| 93\\.0\n"
                + "listviewdata\\[1\\]: 2 \\| [^\n]*\\| 20° \\| 12\\.3 \\| 60° \\| 34\\.5 \\| 85° \\| 56\\.7\n.*"));
        String detail = out.substring(out.indexOf("> tapitem listviewdata 1"), out.indexOf("> button positive"));
        assertTrue(detail, detail.contains("data_detail_name: B2") && detail.contains("data60_detail_value: 34.5")
                && detail.contains("data85_detail_maxvalue: 56.7"));
        String after = out.substring(out.lastIndexOf("> show"));
        assertTrue(after, after.contains("listviewdata[0]: 1 |") && after.contains("| 34.5 |")
                && !after.contains("listviewdata[1]"));
        assertEquals("B2", names(DataSupport.findAll(GlossData.class)));
        // stored in the one form the search's date pickers give (zero-padded yyyy年MM月dd日)
        assertEquals(((NavigatorActivity) host.activity()).getDate(), DataSupport.findAll(GlossData.class).get(0).getDate());
    }

    /** Each header sorts the list, a second tap the other way. */
    @Test
    public void sortByTimeValueAndGroup() {
        seed();
        Host host = Host.start(new MeterStandIn(3));
        host.exec("tapitem device_list 0", "tap tab_data", "tap list_glossvalue_time");
        assertEquals("r1 r2 r3 r4", shown());
        host.exec("tap list_glossvalue_time");
        assertEquals("r4 r3 r2 r1", shown());
        // by the 60° value (r2 20, r1 50, r4 60, r3 80), not the 20° one
        host.exec("tap list_glossvalue_value");
        assertEquals("r2 r1 r4 r3", shown());
        host.exec("tap list_glossvalue_value");
        assertEquals("r3 r4 r1 r2", shown());
        String out = host.exec("tap list_glossvalue_groupname", "show");
        // groups A A B C, then C B A A
        assertTrue(out, out.contains("listviewdata[2]: 3 | 2025年09月30日 | 23:00:00 | B | 20° | 10.0 | 60° | 50.0\n"));
        assertEquals("r1 r3", shown().substring(6));
        out += host.exec("tap list_glossvalue_groupname");
        assertEquals("r3 r1", shown().substring(0, 5));
        assertFalse(out, out.contains("error:"));
    }

    /** Search by group and lower limit, by a value range (of the 60° value), by a date range. */
    @Test
    public void searchByGroupValueAndDates() {
        seed();
        Host host = Host.start(new MeterStandIn(3));
        String out = host.exec("tapitem device_list 0", "tap tab_data",
                "tap quicksearch", "type et_groupname A", "type valuedownlimit 30", "button negative");
        assertEquals("r4", shown());
        out += host.exec("tap quicksearch", "type valuedownlimit 40", "type valueuplimit 70", "button negative");
        assertEquals("r1 r4", shown());
        // both ends are in the range; the day before and the day after are not
        out += host.exec("tap quicksearch", "tap startdate", "type datePicker 2025-10-01", "button positive",
                "tap enddate", "type datePicker 2025-10-09", "button positive", "show", "button negative");
        assertTrue(out, out.contains("tv_startdate: 2025年10月01日\nenddate: 结束日期\ntv_enddate: 2025年10月09日\n"));
        assertEquals("r2 r3", shown());
        assertFalse(out, out.contains("error:"));
    }

    /** Search & print sends the report of the rows found to the printer. */
    @Test
    public void searchAndPrintReport() {
        seed();
        Host host = Host.start(new MeterStandIn(3));
        String out = host.exec("tapitem device_list 0", "tap tab_setup", "tap report_info",
                "type report_name 漆面检测", "type company_name 某某公司", "button positive",
                "tap Connect_BTPRINT", "tapitem listViewSettingConnect 0",
                "tap tab_data", "tap quicksearch", "type et_groupname A", "button positive");
        assertFalse(out, out.contains("error:"));
        String report = host.printer().transcript();
        assertTrue(report, report.contains("某某公司\n\n光泽度检测报告\n"));
        assertTrue(report, report.contains("漆面检测\n********************************************\n"
                + "序号       检测日期       光泽值  分组名\n"
                + "2   2025年10月01日08:00:00     20.0    A\n\n"
                + "4   2025年10月10日09:00:00     60.0    A\n\n****"));
        assertEquals("r2 r4", shown());
    }

    /** Detail and delete after a sort act on the row tapped, not the row of the unsorted list. */
    @Test
    public void detailAndDeleteAfterSortActOnTappedRow() {
        seed();
        Host host = Host.start(new MeterStandIn(3));
        String out = host.exec("tapitem device_list 0", "tap tab_data", "tap list_glossvalue_value",
                "tap list_glossvalue_value", "tapitem listviewdata 1", "show", "button positive",
                "longtapitem listviewdata 0", "button positive");
        assertFalse(out, out.contains("error:"));
        assertTrue(out, out.contains("data_detail_name: r4\n") && out.contains("data60_detail_value: 60.0\n"));
        assertEquals("r4 r1 r2", shown());
        assertEquals("r1 r2 r4", names(DataSupport.findAll(GlossData.class)));
    }

    /** A row reused for a record of other angles shows that record's columns, and no others. */
    @Test
    public void reusedRowShowsOnlyItsRecordsAngles() {
        int[] codes = {1, 6, 3};
        for (int code : codes) {
            GlossData d = new GlossData();
            d.setGeoInfo(code);
            d.setGlossvalue20Mean(code);
            d.setGlossvalue60Mean(code);
            d.setGlossvalue85Mean(code);
            d.save();
        }
        Host host = Host.start(new MeterStandIn(3));
        host.exec("tapitem device_list 0", "tap tab_data");
        ListView list = DataManageFragment.listView;
        View row = list.getAdapter().getView(0, null, list);
        // the single-angle row hid the 20° column; the three-angle record shows it again
        row = list.getAdapter().getView(1, row, list);
        TextView g20 = row.findViewById(R.id.list_glossvalue20);
        assertEquals(View.VISIBLE, g20.getVisibility());
        assertEquals("6.0", g20.getText().toString());
        // the 20°/60° record leaves no 85° value of the row before
        row = list.getAdapter().getView(2, row, list);
        assertEquals("", ((TextView) row.findViewById(R.id.list_glossvalue85)).getText().toString());
        assertEquals("", ((TextView) row.findViewById(R.id.list_geometry85_icon)).getText().toString());
    }

    /** Four rows as the app stores them: r1..r4 in date order, groups B A C A, 60° values 50 20 80 60. */
    private static void seed() {
        row("r1", "2025年09月30日", "23:00:00", "B", 10, 50);
        row("r2", "2025年10月01日", "08:00:00", "A", 30, 20);
        row("r3", "2025年10月09日", "12:00:00", "C", 20, 80);
        row("r4", "2025年10月10日", "09:00:00", "A", 5, 60);
    }

    private static void row(String name, String date, String time, String group, float g20, float g60) {
        GlossData d = new GlossData();
        d.setValuename(name);
        d.setDate(date);
        d.setTime(time);
        d.setGroupid(group);
        d.setGeoInfo(3);
        d.setGlossvalue20Mean(g20);
        d.setGlossvalue60Mean(g60);
        d.save();
    }

    /** Sample names of the rows the data list shows, in order. */
    private static String shown() {
        List<GlossData> rows = new ArrayList<>();
        for (int i = 0; i < DataManageFragment.listView.getAdapter().getCount(); i++) {
            rows.add((GlossData) DataManageFragment.listView.getAdapter().getItem(i));
        }
        return names(rows);
    }

    private static String names(List<GlossData> rows) {
        StringBuilder s = new StringBuilder();
        for (GlossData d : rows) {
            s.append(s.length() == 0 ? "" : " ").append(d.getValuename().trim());
        }
        return s.toString();
    }
}
