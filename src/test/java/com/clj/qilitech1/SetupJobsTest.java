/*
 * Tests the settings tab with a MeterStandIn and the Host's scripted commands. They cover the
 * vibrate and sound switches as seen by a measurement, the report header saved to
 * SharedPreferences and printed on the host's printer, and connecting and disconnecting that
 * printer. They also cover a late printer result after the settings are gone, deletion of all
 * groups and all data, manual links, product info, and the about and quit dialogs. Some checks
 * reach private state by reflection: MainFragment's SoundPool, SetupFragment's static handler and
 * that handler's weak fragment reference. One test replaces the JVM's SecurityManager to catch the
 * app's process exit.
 */
package com.clj.qilitech1;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.clj.qilitech1.host.Host;
import com.clj.qilitech1.host.MeterStandIn;
import com.clj.qilitech1.myprinter.WorkThread;
import com.clj.qilitech1.operation.MainFragment;
import com.clj.qilitech1.operation.MyGlossActivity;
import com.clj.qilitech1.operation.SetupFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowVibrator;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.security.Permission;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class SetupJobsTest {

    /**
     * Both switches start off. Each tap on sw_vibrate or sw_sound turns it the other way and shows
     * a toast, and the measurement after each pair of taps shows the effect.
     */
    @Test
    public void switchesGovernVibrationAndSoundOfAMeasurement() throws Exception {
        Host host = Host.start(new MeterStandIn(3));
        String out = host.exec("tapitem device_list 0", "tap glossvalue60");
        // The shadow of the activity's system vibrator records the length of the last vibration.
        ShadowVibrator vibrator = shadowOf((Vibrator) host.activity().getSystemService(Context.VIBRATOR_SERVICE));
        // Reads MainFragment's private SoundPool so the shadow can tell whether the click sound
        // was played.
        ShadowSoundPool sound = shadowOf(soundPool(host));
        assertEquals(0, vibrator.getMilliseconds());
        assertFalse(sound.wasResourcePlayed(R.raw.flapping));

        out += host.exec("tap tab_setup", "tap sw_vibrate", "tap sw_sound", "tap tab_measure", "tap glossvalue60");
        assertTrue(out, out.contains("toast: 震动已开启\n") && out.contains("toast: 声音已开启\n"));
        // With vibration on, one measurement vibrates for 100 ms.
        assertEquals(100, vibrator.getMilliseconds());
        assertTrue(sound.wasResourcePlayed(R.raw.flapping));

        // Clears the recorded vibration and played sounds so the next checks see only the third
        // measurement.
        ShadowVibrator.reset();
        sound.clearPlayed();
        out += host.exec("tap tab_setup", "tap sw_vibrate", "tap sw_sound", "tap tab_measure", "tap glossvalue60");
        assertTrue(out, out.contains("toast: 震动已关闭\n") && out.contains("toast: 声音已关闭\n"));
        assertEquals(0, vibrator.getMilliseconds());
        assertFalse(sound.wasResourcePlayed(R.raw.flapping));
        assertFalse(out, out.contains("error:"));
    }

    @Test
    public void reportHeaderIsSavedAndPrinted() {
        Host host = Host.start(new MeterStandIn(3));
        String out = host.exec("tapitem device_list 0", "tap tab_setup", "tap report_info",
                "type report_name 光泽报告", "type company_name 测试公司", "type measureperson_name 张三",
                "type phone_number 13800000000", "button positive", "tap report_info", "show", "button negative");
        assertTrue(out, out.contains("report_name: 光泽报告\ncompany_name: 测试公司\nmeasureperson_name: 张三\nphone_number: 13800000000\n"));
        SharedPreferences sp = host.activity().getSharedPreferences("data", Context.MODE_PRIVATE);
        // The keys are reportname and phonenum, not the view ids.
        assertEquals("光泽报告", sp.getString("reportname", ""));
        assertEquals("13800000000", sp.getString("phonenum", ""));

        // Connects to the first paired printer, then prints from the data tab's quicksearch. The
        // transcript holds the company name above the report title, then the report name, then the
        // tester and phone on one line.
        out += host.exec("tap Connect_BTPRINT", "tapitem listViewSettingConnect 0", "tap tab_data", "tap quicksearch",
                "button positive");
        String print = host.printer().transcript();
        assertTrue(print, print.contains("测试公司\n\n光泽度检测报告\n"));
        assertTrue(print, print.contains("光泽报告\n****"));
        assertTrue(print, print.contains("   张三   13800000000\n"));
        assertFalse(out, out.contains("error:"));
    }

    /**
     * The paired printer is listed by name and address. Tapping it connects, and the same button
     * then reads as a disconnect action.
     */
    @Test
    public void settingsConnectsAndDisconnectsThePairedPrinter() {
        Host host = Host.start(new MeterStandIn(3));
        String out = host.exec("tapitem device_list 0", "tap tab_setup", "tap Connect_BTPRINT", "show");
        assertTrue(out, out.contains("listViewSettingConnect[0]: BTPrinter | 00:11:22:33:44:55\n"));
        out = host.exec("tapitem listViewSettingConnect 0", "show");
        assertTrue(out, out.contains("toast: 已连接\n"));
        assertTrue(out, out.contains("Connect_BTPRINT: 断开蓝牙打印机\n"));
        assertTrue(host.printer().isConnected());

        out = host.exec("tap Connect_BTPRINT", "show");
        assertTrue(out, out.contains("toast: 断开蓝牙打印机\n"));
        assertTrue(out, out.contains("Connect_BTPRINT: 连接蓝牙打印机\n"));
        assertFalse(host.printer().isConnected());
        assertFalse(out, out.contains("error:"));
    }

    /** A printer's connect result that comes after the settings were removed (the meter dropped) or collected is dropped. */
    @Test
    public void printerConnectResultAfterTheSettingsAreGoneIsDropped() throws Exception {
        MeterStandIn meter = new MeterStandIn(3);
        Host host = Host.start(meter);
        String out = host.exec("tapitem device_list 0", "tap tab_setup", "tap Connect_BTPRINT", "button negative");
        Field field = SetupFragment.class.getDeclaredField("mHandler");
        field.setAccessible(true);
        // get(null) works only because mHandler is static.
        Handler handler = (Handler) field.get(null);
        meter.disconnect();
        out += host.exec("show");
        handler.obtainMessage(WorkThread.MSG_CONNECT_RESULT, 1, 0).sendToTarget();
        out += host.exec("show");
        // getDeclaredField looks only at the handler's own runtime class, so mFragment must be
        // declared there.
        field = handler.getClass().getDeclaredField("mFragment");
        field.setAccessible(true);
        ((WeakReference<?>) field.get(handler)).clear();
        handler.obtainMessage(WorkThread.MSG_CONNECT_RESULT, 1, 0).sendToTarget();
        out += host.exec("show");
        assertTrue(out, out.contains("scan_button: 扫描\n"));
        assertFalse(out, out.contains("error:"));
    }

    @Test
    public void deleteAllGroupsAndAllDataOnlyWhenConfirmed() {
        MeterStandIn meter = new MeterStandIn(3);
        meter.storeGroup("A");
        meter.storeRecord("s1");
        Host host = Host.start(meter);
        // Cancelling both delete dialogs leaves both tables as they were.
        String out = host.exec("tapitem device_list 0", "tap tab_setup",
                "tap empty_group_info", "button negative", "tap empty_alldata", "button negative");
        assertEquals(1, DataSupport.findAll(GroupData.class).size());
        assertEquals(1, DataSupport.findAll(GlossData.class).size());

        // Confirms group deletion, shows the result dialog, then closes it. Only groups go, and
        // the reading stays.
        out += host.exec("tap empty_group_info", "button positive", "show", "button positive");
        assertTrue(out, out.contains("title_text: 已删除\ncontent_text: 数据已全部删除\n"));
        assertEquals(0, DataSupport.findAll(GroupData.class).size());
        assertEquals(1, DataSupport.findAll(GlossData.class).size());
        // The measuring tab's list is emptied too: a deleted name can be added again.
        String added = host.exec("tap tab_measure", "tap addgroup", "type et_addgroup A", "button positive",
                "tap tab_setup", "tap empty_group_info", "button positive", "button positive",
                "tap tab_measure", "tap addgroup", "type et_addgroup A", "button positive", "show", "tap tab_setup");
        assertFalse(added, added.contains("toast: 分组名称不能重复"));
        assertTrue(added, added.contains("group_list[0]: 1 | A | ") && !added.contains("group_list[1]"));
        out += host.exec("tap empty_alldata", "show", "button positive", "button positive");
        assertTrue(out, out.contains("title_text: 删除全部数据\n"));
        assertEquals(0, DataSupport.findAll(GlossData.class).size());
        assertFalse(out, out.contains("error:"));
    }

    /**
     * Each manual entry starts an Intent. getNextStartedActivity returns null once none are left.
     */
    @Test
    public void manualsOpenTheirViewer() {
        Host host = Host.start(new MeterStandIn(3));
        String out = host.exec("tapitem device_list 0", "tap tab_setup", "tap usermanual");
        // getNextStartedActivity gives the latest start first: ACTION_START, then the PDF view.
        ShadowActivity activity = shadowOf(host.activity());
        Intent start = activity.getNextStartedActivity();
        // The action resolves to MyGlossActivity, so the app screen is started along with the PDF
        // view.
        assertEquals("com.clj.qilitech1.activity.ACTION_START", start.getAction());
        assertEquals(MyGlossActivity.class.getName(),
                host.activity().getPackageManager().resolveActivity(start, 0).activityInfo.name);
        Intent view = activity.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://downloads.example/APP_Manual.pdf", view.getDataString());

        // The meter-manual entry opens the manual for the connected model, here model 3.
        out += host.exec("tap glossmeterusermanual");
        view = activity.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://downloads.example/BTSMN_MANUAL.pdf", view.getDataString());
        assertFalse(out, out.contains("error:"));
    }

    /** The multi-role unit has no manual of its own: its entry opens nothing. */
    @Test
    public void multiRoleMeterManualOpensNothing() {
        Host host = Host.start(new MeterStandIn(2));
        String out = host.exec("tapitem device_list 0", "tap tab_setup", "tap glossmeterusermanual");
        // null means the tap started no activity at all.
        assertNull(shadowOf(host.activity()).getNextStartedActivity());
        assertFalse(out, out.contains("error:"));
    }

    /**
     * Product info is shown for model 2 and model 3. The name is padded with spaces to a fixed
     * width, as the expected lines show.
     */
    @Test
    public void productInfoAboutAndQuit() {
        // The multi-role unit's info is read from the meter at connection, as in a new process.
        Arrays.fill(MainFragment.char1value, (byte) 0);
        String out = Host.start(new MeterStandIn(2)).exec("tapitem device_list 0", "tap tab_setup", "tap ProductInfo", "show",
                "button negative");
        assertTrue(out, out.contains("productname: MN60    \nserialno: A00001\nmanufacturedate: 2025年 6月18日\n"));
        Host host = Host.start(new MeterStandIn(3));
        out = host.exec("tapitem device_list 0", "tap tab_setup", "tap ProductInfo", "show", "button negative");
        assertTrue(out, out.contains("productname: SMN268  \nserialno: A00001\nmanufacturedate: 2025年 6月18日\n"
                + "devname: BTSMN\ndevmacaddress: C8:FD:19:00:00:01\n"));
        // back closes the about dialog.
        out += host.exec("tap aboutAPP", "show", "back");
        assertTrue(out, out.contains("title_text: 关于\ncontent_text: My Gloss3.0\n"));

        out += host.exec("tap quitAPP", "show", "button negative");
        assertTrue(out, out.contains("title_text: 退出程序\n"));
        // Cancelling the quit dialog leaves the activity running.
        assertFalse(host.activity().isFinishing());
        assertFalse(out, out.contains("error:"));
        // Confirming ends the process; the exit is caught here instead.
        SecurityManager before = System.getSecurityManager();
        // The empty checkPermission allows every other check, including installing the manager
        // itself. checkExit throws instead, so System.exit(0) becomes a SecurityException, which
        // Host.exec reports as an "error:" line.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            out = host.exec("tap quitAPP", "button positive");
        } finally {
            // Restores the previous manager even if exec throws, so later tests can exit the JVM
            // normally.
            System.setSecurityManager(before);
        }
        assertTrue(out, out.contains("error: java.lang.SecurityException: exit 0\n"));
    }

    /** Model 0 asks the meter for its info (CHAR4 notification after 0x13 on CHAR1). */
    @Test
    public void productInfoOfModel0ComesFromTheMeter() {
        MeterStandIn meter = new MeterStandIn(0);
        Host host = Host.start(meter);
        String out = host.exec("tapitem device_list 0", "tap tab_setup", "tap ProductInfo", "show");
        assertTrue(out, out.contains("productname: BGM60   \nserialno: A00001\nmanufacturedate: 2025年 6月18日\n"
                + "devname: BGM\ndevmacaddress: C8:FD:19:00:00:01\n"));
        // Compares only the last write logged under index 1. The list must not be empty, or
        // get(size − 1) throws.
        assertTrue(Arrays.equals(new byte[]{0x13}, meter.getWrites(1).get(meter.getWrites(1).size() - 1)));
        assertFalse(out, out.contains("error:"));
    }

    /**
     * Looks through the activity's support fragments for the first MainFragment and reads its
     * private sp field. If none is attached it throws AssertionError, which fails the test.
     */
    private static SoundPool soundPool(Host host) throws Exception {
        for (Fragment f : ((FragmentActivity) host.activity()).getSupportFragmentManager().getFragments()) {
            if (f instanceof MainFragment) {
                Field sp = MainFragment.class.getDeclaredField("sp");
                sp.setAccessible(true);
                return (SoundPool) sp.get(f);
            }
        }
        throw new AssertionError("no MainFragment");
    }
}
