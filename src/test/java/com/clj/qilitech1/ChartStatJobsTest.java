/*
 * Robolectric tests that drive the measure screen through Host's scripted commands against a
 * MeterStandIn and check the chart, the statistics list, the pass/fail list and the printer
 * transcript. Most tests start from twoReadings. It connects to the first listed device, runs the
 * caller's extra steps, then takes two readings that differ only at 60°: 50.0 and then 52.0. The
 * helper points reads chart lines back as text, and the zh-rCN qualifier makes the expected screen
 * and printer texts Chinese. The output of the steps after setup is checked not to contain
 * "error:", so a command the host cannot carry out fails the test.
 */
package com.clj.qilitech1;

import android.view.View;
import android.widget.ListView;

import com.clj.qilitech1.host.Host;
import com.clj.qilitech1.host.MeterStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.view.LineChartView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class ChartStatJobsTest {

    /** The y values of chart line n (0 20°, 1 60°, 2 85°), or "none". */
    private static String points(Host host, int n) {
        List<Line> lines = ((LineChartView) host.activity().findViewById(R.id.chartView)).getLineChartData().getLines();
        if (lines.size() <= n) {
            return "none";
        }
        StringBuilder b = new StringBuilder();
        for (PointValue p : lines.get(n).getValues()) {
            b.append(p.getY()).append(' ');
        }
        // trim drops the trailing space, so three points read "0.0 50.0 52.0".
        return b.toString().trim();
    }

    /** Connected to a multi-angle meter that has read 50.0 and then 52.0 at 60°. */
    private static Host twoReadings(MeterStandIn meter, String... more) {
        // The sample is set before start, so the first glossvalue60 tap reads 45.2, 50.0 and 93.0.
        meter.setSample(45.2, 50.0, 93.0);
        Host host = Host.start(meter);
        host.exec("tapitem device_list 0");
        // The extra steps run before any reading, so a chosen mode or printer is already in place
        // when the readings arrive.
        host.exec(more);
        // Only the 60° value changes, so the 20° and 85° lines stay flat while 60° goes from 50.0
        // to 52.0.
        host.exec("tap glossvalue60", "sample 45.2 52.0 93.0", "tap glossvalue60");
        return host;
    }

    /**
     * These steps connect the first printer listed in settings and go back to the measure tab.
     */
    private static final String[] PRINTER = {"tap tab_setup", "tap Connect_BTPRINT",
            "tapitem listViewSettingConnect 0", "tap tab_measure"};

    @Test
    public void trendChartPlotsEachReadingAndClears() {
        Host host = twoReadings(new MeterStandIn(3), "tap graph_mode");
        // The chart starts from a 0 point drawn with its axes when its view is made.
        assertEquals("0.0 45.2 45.2", points(host, 0));
        assertEquals("0.0 50.0 52.0", points(host, 1));
        assertEquals("0.0 93.0 93.0", points(host, 2));
        String out = host.exec("tap empty_data");
        assertEquals("none", points(host, 1));
        out += host.exec("sample 10.0 20.0 30.0", "tap glossvalue60");
        assertEquals("20.0", points(host, 1));
        assertFalse(out, out.contains("error:"));
    }

    @Test
    public void chartPrintReachesThePrinter() {
        MeterStandIn meter = new MeterStandIn(3);
        // The printer is connected before the readings are taken.
        Host host = twoReadings(meter, PRINTER);
        // The report header is set after the chart was made, and is printed all the same.
        String out = host.exec("tap tab_setup", "tap report_info", "type company_name 测试公司",
                "type measureperson_name 张三", "type phone_number 13800000000", "button positive", "tap tab_measure",
                "tap graph_mode", "tap print_graph", "button positive");
        // The chart reaches the transcript as an image entry with its pixel size, between the
        // company name and the header columns.
        String printed = host.printer().transcript();
        assertTrue(printed, printed.matches("测试公司\\[image \\d+x\\d+\\]打印日期 +测量人 +联系电话\n"
                + "\\d{4}年\\d\\d月\\d\\d日\\d\\d:\\d\\d:\\d\\d +张三 +13800000000"));
        // The meter drops and comes back: a later print's results do not reach the chart's old screen.
        meter.disconnect();
        // After the ten-unit wait the test rescans, reconnects and prints statistics, and checks
        // only that no step reports an error.
        out += host.exec("wait 10", "tap scan_button", "tapitem device_list 0", "tap stat_mode", "tap printdata",
                "button positive");
        assertFalse(out, out.contains("error:"));
    }

    @Test
    public void statisticsOfEachReadingAndClear() {
        Host host = twoReadings(new MeterStandIn(3), "tap stat_mode");
        String out = host.exec("show");
        assertTrue(out, out.contains("stat_list[0]: 1 | 20° | 45.2 | 45.2 | 45.2 | 45.2 | 0.0 | 0.0"
                + " | 60° | 50.0 | 50.0 | 50.0 | 50.0 | 0.0 | 0.0 | 85° | 93.0 | 93.0 | 93.0 | 93.0 | 0.0 | 0.0\n"));
        // current, max, min, average, range, standard deviation
        assertTrue(out, out.contains("stat_list[1]: 2 | 20° | 45.2 | 45.2 | 45.2 | 45.2 | 0.0 | 0.0"
                + " | 60° | 52.0 | 52.0 | 50.0 | 51.0 | 2.0 | 1.0 | 85° | 93.0 | 93.0 | 93.0 | 93.0 | 0.0 | 0.0\n"));
        // setempty empties the list, and the next reading is numbered 1 again.
        out = host.exec("tap setempty", "show", "sample 10.0 20.0 30.0", "tap glossvalue60", "show");
        assertTrue(out, out.contains("stat_list: (empty)"));
        assertTrue(out, out.contains("stat_list[0]: 1 | 20° | 10.0 | 10.0 | 10.0 | 10.0 | 0.0 | 0.0"
                + " | 60° | 20.0 | 20.0 | 20.0 | 20.0 | 0.0 | 0.0 | 85° | 30.0 | 30.0 | 30.0 | 30.0 | 0.0 | 0.0\n"));
        assertFalse(out, out.contains("stat_list[1]"));
        // Squares of high readings (hundredths) pass the range of an int.
        out += host.exec("tap setempty", "sample 500.0 20.0 30.0", "tap glossvalue60",
                "sample 510.0 20.0 30.0", "tap glossvalue60", "show");
        // Worked example: 500.0 and 510.0 in hundredths are 50000 and 51000, and their squares,
        // 2.5e9 and 2.601e9, pass 2147483647. The expected mean is 505.0, the range 10.0 and the
        // deviation 5.0, which is the population form: sqrt((5²+5²)/2).
        assertTrue(out, out.contains("stat_list[1]: 2 | 20° | 510.0 | 510.0 | 500.0 | 505.0 | 10.0 | 5.0 | 60°"));
        assertFalse(out, out.contains("error:"));
    }

    /** Rows of the statistics and pass/fail lists reused after another choice of angles show that choice. */
    @Test
    public void reusedRowsFollowTheChosenAngles() {
        // This adds a reference and picks it from difflist, so the pass/fail list has rows to
        // reuse.
        Host host = twoReadings(new MeterStandIn(3), "tap passfail_mode", "tap adddiff", "button positive",
                "tap difflist", "tapitem difflistview 0");
        String out = "";
        for (int id : new int[] {R.id.stat_list, R.id.passorfaillistview}) {
            ListView list = host.activity().findViewById(id);
            int layout20 = id == R.id.stat_list ? R.id.stat_layout20 : R.id.passfail_layout20;
            // A null convertView makes a new row; passing that row back at the next getView reuses
            // it, as a scrolling ListView would.
            View row = list.getAdapter().getView(0, null, list);
            // Each geo20Switch tap toggles the 20° angle, so the reused row must hide the 20°
            // layout and then show it again.
            out += host.exec("tap geo20Switch");
            row = list.getAdapter().getView(0, row, list);
            assertEquals(View.GONE, row.findViewById(layout20).getVisibility());
            out += host.exec("tap geo20Switch");
            row = list.getAdapter().getView(0, row, list);
            assertEquals(View.VISIBLE, row.findViewById(layout20).getVisibility());
        }
        assertFalse(out, out.contains("error:"));
    }

    @Test
    public void statisticsPrintReachesThePrinter() {
        Host host = twoReadings(new MeterStandIn(3), PRINTER);
        String out = host.exec("tap stat_mode", "tap printdata", "button positive");
        String printed = host.printer().transcript();
        assertTrue(printed, printed.contains("光泽度统计报告"));
        // The printed report has one line for each angle of each reading, numbered by reading.
        assertTrue(printed, printed.contains("序号  角度  当前  最大  最小  平均  极差  标准差\n"
                + "1  20°  45.2  45.2  45.2  45.2  0.0  0.0\n"
                + "1  60°  50.0  50.0  50.0  50.0  0.0  0.0\n"
                + "1  85°  93.0  93.0  93.0  93.0  0.0  0.0\n"
                + "2  20°  45.2  45.2  45.2  45.2  0.0  0.0\n"
                + "2  60°  52.0  52.0  50.0  51.0  2.0  1.0\n"
                + "2  85°  93.0  93.0  93.0  93.0  0.0  0.0\n****"));
        assertFalse(out, out.contains("error:"));
    }

    /**
     * The chart, the statistics and the pass/fail list take the reading the screen shows, on the
     * path of each kind of meter (multi-angle model 3 is in the tests above).
     */
    private static void readingReachesChartStatsAndPassFail(MeterStandIn meter) {
        Host host = twoReadings(meter, "tap passfail_mode", "tap adddiff", "button positive",
                "tap difflist", "tapitem difflistview 0");
        String out = host.exec("show", "tap stat_mode", "show");
        // The screen shows the second reading at 60°, and both the chart and the lists must take
        // that value.
        assertTrue(out, out.contains("glossvalue60: 52.0\n"));
        assertEquals("0.0 50.0 52.0", points(host, 1));
        // 52.0 against the reference 50.0 (10.0 to 100.0)
        assertTrue(out, out.contains("60° | 52.0 | -2.0 | 合格 | 100.0%"));
        // current, max, min, average, range, standard deviation
        assertTrue(out, out.contains("52.0 | 52.0 | 50.0 | 51.0 | 2.0 | 1.0"));
        assertFalse(out, out.contains("error:"));
    }

    @Test
    public void model0ReadingReachesChartStatsAndPassFail() {
        // The same checks run for the model 0 meter path.
        readingReachesChartStatsAndPassFail(new MeterStandIn(0));
    }

    @Test
    public void model1ReadingReachesChartStatsAndPassFail() {
        readingReachesChartStatsAndPassFail(new MeterStandIn(1));
    }

    @Test
    public void singleAngleModel3ReadingReachesChartStatsAndPassFail() {
        readingReachesChartStatsAndPassFail(new MeterStandIn(3, 20, -1));
    }
}
