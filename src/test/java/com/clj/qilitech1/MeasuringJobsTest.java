package com.clj.qilitech1;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;

import com.clj.qilitech1.host.Host;
import com.clj.qilitech1.host.MeterStandIn;
import com.clj.qilitech1.operation.NavigatorActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class MeasuringJobsTest {
    private Host host;

    /** Starts the app with this meter, taps it in the scan list, then runs the commands. */
    private String connect(MeterStandIn meter, String... commands) {
        host = Host.start(meter);
        return exec("tapitem device_list 0") + exec(commands);
    }

    private String exec(String... commands) {
        String out = host.exec(commands);
        assertFalse(out, out.contains("error:"));
        return out;
    }

    private static void has(String out, String... lines) {
        for (String line : lines) {
            assertTrue(line + " in\n" + out, ("\n" + out).contains("\n" + line + "\n"));
        }
    }

    /** Each model's meter is listed by its name; a tap connects it and opens the measuring tab. */
    @Test
    public void scanListAndConnect() {
        String[] names = {"BGM", "MN BLE", "MN MR", "BTSMN"};
        for (int model = 0; model <= 3; model++) {
            host = Host.start(new MeterStandIn(model));
            String out = exec("show", "tapitem device_list 0", "show");
            has(out, "device_list[0]: " + names[model] + " | " + MeterStandIn.MAC, "tab_measure: 测量");
            assertFalse(out, out.substring(out.lastIndexOf("> show")).contains("device_list"));
            assertEquals(model, NavigatorActivity.CurrentConnModel);
        }
    }

    /** A tap measures; one decimal, whole number or OverLoad by the model's ranges, and its unit. */
    @Test
    public void tapShowsReadingByRangeAndUnit() {
        String[] twoReadings = {"sample 0 88.14 0", "tap glossvalue60", "show", "sample 0 250.6 0", "tap glossvalue60", "show"};
        // model 0: ranges 200/1000
        has(connect(new MeterStandIn(0), twoReadings), "unit: GU", "glossvalue60: 88.1", "glossvalue60: 251");
        // model 1 at 60° (code 2): 200/200; at 0/45° (code 10): 200/500 in %
        has(connect(new MeterStandIn(1), twoReadings), "unit: GU", "glossvalue60: 88.1", "glossvalue60: 超量程");
        has(connect(new MeterStandIn(1, 10, -1), twoReadings), "unit: %", "glossvalue60: 251");
        // model 1 at several angles (code 14), here 85°: by that angle's ranges, 160/160
        has(connect(new MeterStandIn(1, 14, 2), "sample 0 0 93.0", "tap glossvalue60", "show",
                "sample 0 0 170", "tap glossvalue60", "show"), "glossvalue60: 93.0", "glossvalue60: 超量程");
        // model 3 at 60° (code 20): 200/1000
        has(connect(new MeterStandIn(3, 20, -1), "sample 0 88.1 0", "tap glossvalue60", "show",
                "sample 0 1500 0", "tap glossvalue60", "show"), "unit: GU", "glossvalue60: 88.1", "glossvalue60: 超量程");
        // model 3 at three angles: 20° 200/2000, 60° 200/1000, 85° 100/160; and at 20° and 85°
        has(connect(new MeterStandIn(3), "sample 45.2 250.6 170", "tap glossvalue20", "show"),
                "unit: GU", "glossvalue20: 45.2", "glossvalue60: 251", "glossvalue85: 超量程");
        has(connect(new MeterStandIn(3, 29, 5), "sample 45.2 88.1 130", "tap glossvalue20", "show"),
                "glossvalue20: 45.2", "glossvalue85: 130");
    }

    /** A model-3 meter at 20° and 85° shows those boxes ticked; a choice reaches it; one stays on. */
    @Test
    public void chooseAngles() {
        MeterStandIn meter = new MeterStandIn(3, 29, 5);
        String out = connect(meter, "show");
        has(out, "geo20Switch: [x] 20°", "geo85Switch: [x] 85°");
        // ticking the boxes by what the meter said sends it nothing
        assertTrue(meter.getFrames(11).isEmpty());
        assertFalse(out, out.contains("geo60Switch"));
        out = exec("tap geo20Switch", "tap geo85Switch", "show");
        has(out, "toast: 至少打开一个角度", "geo20Switch: [ ] 20°", "geo85Switch: [x] 85°");
        assertEquals(2, meter.getAngleCode());
        has(exec("sample 10 20 33.3", "tap glossvalue85", "show"), "glossvalue85: 33.3", "glossvalue20: --");
    }

    /** With auto-save on a tapped reading asks for a name; the meter stores it and sends it back. */
    @Test
    public void autoSaveNamesAndStoresReading() {
        GlossData old = new GlossData();
        old.setValuename("dup");
        old.save();
        MeterStandIn meter = new MeterStandIn(3);
        meter.setSample(45.2, 88.1, 93.0);
        String out = connect(meter, "tap auto_save", "tap glossvalue60", "show", "button positive",
                "tap glossvalue60", "type newSampleName dup", "button positive",
                "tap glossvalue60", "type newSampleName 样品1", "button positive", "tap tab_data", "show");
        has(out, "alertTitle: 新样品", "toast: 样品名称不能为空", "toast: 样品名称不能重复");
        // a name saved since the connection is refused too, and not sent again
        has(exec("tap tab_measure", "tap glossvalue60", "type newSampleName 样品1", "button positive"),
                "toast: 样品名称不能重复");
        // each refused name cancels the reading on the meter, as Cancel does
        assertEquals(3, meter.getWrites(2).stream().filter(w -> w.length == 1 && w[0] == 0x18).count());
        assertEquals(1, meter.getFrames(7).size());
        assertTrue(meter.isAutoSave());
        assertEquals(1, meter.getRecords().size());
        assertEquals("样品1", MeterStandIn.recordName(meter.getRecords().get(0)));
        assertTrue(out, out.matches("(?s).*\nlistviewdata\\[1\\]: 2 \\| .*\\| 60° \\| 88\\.1 \\|.*"));
        List<GlossData> rows = DataSupport.findAll(GlossData.class);
        assertEquals(2, rows.size());
        assertEquals("样品1", rows.get(1).getValuename());
        // model 1: saved at once, without a name
        out = connect(new MeterStandIn(1), "tap auto_save", "sample 0 77.7 0", "tap glossvalue60", "show");
        assertFalse(out, out.contains("alertTitle"));
        rows = DataSupport.findAll(GlossData.class);
        assertEquals(3, rows.size());
        assertEquals(77.7f, rows.get(2).getGlossvalue60Mean(), 0.01f);
    }

    /** At connection a model-3 meter's clock is set and its groups and records come into the app. */
    @Test
    public void connectionSetsClockAndLoadsGroupsAndRecords() {
        MeterStandIn meter = new MeterStandIn(3);
        meter.storeGroup("G1");
        meter.setSample(45.2, 88.1, 93.0);
        meter.storeRecord("R0");
        String out = connect(meter, "show", "tap tab_data", "show");
        List<byte[]> clock = meter.getFrames(5);
        assertEquals(1, clock.size());
        byte[] f = clock.get(0);
        Calendar set = Calendar.getInstance();
        set.set(f[9] * 100 + f[10], f[11] - 1, f[12], f[13], f[14], f[15]);
        assertTrue(Math.abs(set.getTimeInMillis() - System.currentTimeMillis()) < 60000);
        assertTrue(out, out.contains("\ngroup_list[0]: 1 | G1 "));
        assertTrue(out, out.matches("(?s).*\nlistviewdata\\[0\\]: 1 \\| .*\\| 60° \\| 88\\.1 \\|.*"));
        assertEquals("G1", DataSupport.findAll(GroupData.class).get(0).getGroupname());
        assertEquals("R0", DataSupport.findAll(GlossData.class).get(0).getValuename());
    }

    /** A failed connect and a disconnect say so in a toast and let the user scan again. */
    @Test
    public void failedConnectAndDisconnectLetUserScanAgain() throws InterruptedException {
        MeterStandIn meter = new MeterStandIn(3);
        host = Host.start(meter);
        // this time the meter refuses the link
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MeterStandIn.MAC))
                .setGattConnectionInterceptor(gatt -> shadowOf(gatt).getGattCallback()
                        .onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED));
        has(exec("tapitem device_list 0", "show"), "toast: 连接失败", "scan_button: 扫描");
        assertTrue(host.activity().findViewById(R.id.scan_button).isEnabled());
        meter.install();
        Set<Thread> old = clockThreads();
        has(exec("tap scan_button", "tapitem device_list 0", "show"), "tab_measure: 测量");
        Set<Thread> clock = clockThreads();
        clock.removeAll(old);
        assertEquals(1, clock.size());
        meter.disconnect();
        String out = exec("wait 10", "show");
        has(out, "toast: 连接已断开", "scan_button: 扫描");
        assertFalse(out, out.contains("tab_measure"));
        assertTrue(host.activity().findViewById(R.id.scan_button).isEnabled());
        has(exec("tap scan_button", "show"), "device_list[0]: BTSMN | " + MeterStandIn.MAC);
        // the measuring tab's clock thread ends with it, and a new tab starts its own
        Thread first = clock.iterator().next();
        first.join(5000);
        assertFalse(first.isAlive());
        exec("tapitem device_list 0");
        clock = clockThreads();
        clock.removeAll(old);
        assertEquals(1, clock.size());
    }

    private static Set<Thread> clockThreads() {
        Set<Thread> set = new HashSet<>();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getClass().getName().endsWith("MainFragment$TimeThread")) {
                set.add(t);
            }
        }
        return set;
    }
}
