package com.clj.qilitech1;

import android.content.Context;

import com.clj.qilitech1.host.Host;
import com.clj.qilitech1.host.MeterStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Engineer mode: the unlock, then the meter's parameters, info and linear-fit table, per model. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class EngineerJobsTest {

    @Test
    public void engineerModeOpensOnlyOnTenTapsWithinThreeSeconds() {
        Host host = Host.start(new MeterStandIn(3));
        String out = host.exec("tapitem device_list 0", "tap tab_setup", "tap ProductInfo");
        // Nine quick taps stay one short of the unlock.
        out += host.exec(taps(9));
        // A wait of 3001, just past three seconds, comes before the tenth tap. The first of the
        // ten is then too old, so no unlock happens.
        out += host.exec("wait 3001", "tap bondinformation");
        assertFalse(out, out.contains("点击了10次"));
        // The ten taps counted are the last ten: the slow one and nine quick ones.
        out = host.exec(taps(8));
        assertFalse(out, out.contains("点击了10次"));
        // This makes the last ten taps the slow one plus nine quick ones, all within three
        // seconds, so the mode opens; the negative button closes the dialog that follows.
        out += host.exec("tap bondinformation", "button negative", "show");
        assertTrue(out, out.contains("toast: 点击了10次\n"));
        assertTrue(out, out.contains("modiParameter: 修改参数\nmodi_info: 修改信息\nmodi_linearfit: 线性修改\n"));
        // The unlock is kept in the "data" preferences under EngineerMode.
        assertTrue(host.activity().getSharedPreferences("data", Context.MODE_PRIVATE).getBoolean("EngineerMode", false));
        assertFalse(out, out.contains("error:"));
    }

    // ---- parameters ----

    @Test
    public void model0ParametersAreReadAndWritten() {
        MeterStandIn meter = new MeterStandIn(0);
        Host host = unlocked(meter);
        String out = host.exec("tap modiParameter", "show");
        assertTrue(out, out.contains("cur_cal_value_60: 93.5\n"));
        assertTrue(out, out.contains("cur_autooff_time: 300\n"));
        assertTrue(out, out.contains("chn_RB: [x] 中文\n"));
        // Worked example: 88.5 is sent in tenths as 885 = 0x0375, and 600 as 0x0258, each high
        // byte first. Tapping eng_RB sets the language byte to 1.
        out += host.exec("type new_cal_value_60 88.5", "type new_autooff_time 600", "tap eng_RB", "button positive");
        assertTrue(out, out.contains("toast: 写入成功\n"));
        // Blank fields keep the meter's values; byte 5 is always 1, byte 9 the language.
        assertArrayEquals(new byte[]{0x03, 0x75, 10, 0x02, 0x58, 1, 0, 60, 0, 1}, meter.getParameters());
        assertFalse(out, out.contains("error:"));
    }

    @Test
    public void model1ParametersOfThreeAnglesAreReadAndWritten() {
        MeterStandIn meter = new MeterStandIn(1);
        Host host = unlocked(meter);
        String out = host.exec("tap modiParameter", "show");
        assertTrue(out, out.contains("cur_cal_value_20: 92.0\n"));
        assertTrue(out, out.contains("cur_cal_value_60: 93.5\n"));
        assertTrue(out, out.contains("cur_cal_value_85: 99.5\n"));
        out += host.exec("type new_cal_value_20 90.5", "type new_amp_factor_85 1.5", "button positive");
        assertTrue(out, out.contains("toast: 写入成功\n"));
        byte[] p = meter.getParameters();
        // Model 1 stores 90.5 as 905 at offset 16 and the 85° factor 1.5 as 15 at offset 21. The
        // untouched values, 935, 10, 995, 300 and 60, are written back as read.
        assertEquals(905, u16(p, 16));
        assertEquals(15, p[21]);
        assertEquals(935, u16(p, 0));
        assertEquals(10, p[18]);
        assertEquals(995, u16(p, 19));
        assertEquals(300, u16(p, 3));
        assertEquals(60, u16(p, 6));
        assertFalse(out, out.contains("error:"));
    }

    @Test
    public void multiRoleUnitEditsItsThreeAddresses() {
        MeterStandIn meter = new MeterStandIn(2);
        Host host = unlocked(meter);
        String out = host.exec("tap modiParameter", "show");
        assertTrue(out, out.contains("current_mac01: c8:fd:19:00:00:02\n"));
        assertTrue(out, out.contains("current_mac03: c8:fd:19:00:00:04\n"));
        // Only the last byte of the second address is edited; reopening the dialog must read ab
        // back from the meter.
        out += host.exec("type new_mac02_6 ab", "button positive", "tap modiParameter", "show");
        assertTrue(out, out.contains("toast: 写入成功\n"));
        assertTrue(out, out.contains("current_mac02: c8:fd:19:00:00:ab\n"));
        byte[] macs = meter.getMacs();
        // The first 18 bytes are the three six-byte addresses in order, and only the middle
        // address's last byte changed.
        assertArrayEquals(new byte[]{(byte) 0xC8, (byte) 0xFD, 0x19, 0, 0, 2, (byte) 0xC8, (byte) 0xFD, 0x19, 0, 0,
                (byte) 0xAB, (byte) 0xC8, (byte) 0xFD, 0x19, 0, 0, 4}, Arrays.copyOf(macs, 18));
        assertFalse(out, out.contains("error:"));
    }

    /** Model 3 asks with 0x14 on CHAR2, the meter answers a 0x09 frame, the edit goes back as a 0x09 frame. */
    @Test
    public void model3ParametersGoThroughChar3Frames() {
        MeterStandIn meter = new MeterStandIn(3);
        Host host = unlocked(meter);
        String out = host.exec("tap modiParameter", "show");
        assertTrue(out, out.contains("cur_cal_value_20: 92.0\n"));
        assertTrue(out, out.contains("cur_autooff_time: 300\n"));
        out += host.exec("type new_cal_value_60 90.5", "type new_amp_factor_85 1.25", "button positive");
        // The last CHAR2 write must be the one-byte parameter request.
        assertTrue(lastIs(meter.getWrites(2), new byte[]{0x14}));
        // Exactly one 0x09 frame goes out for the edit.
        assertEquals(1, meter.getFrames(0x09).size());
        byte[] p = meter.getParameters();
        // Model 3 keeps its three calibration values at offsets 0, 2 and 4. The 85° factor 1.25
        // sits at offset 10 as 125, in hundredths, unlike model 1's single byte in tenths; the
        // auto-off time is at offset 12.
        assertEquals(920, u16(p, 0));
        assertEquals(905, u16(p, 2));
        assertEquals(995, u16(p, 4));
        assertEquals(125, u16(p, 10));
        assertEquals(300, u16(p, 12));
        assertFalse(out, out.contains("error:"));
    }

    // ---- info ----

    @Test
    public void model0InfoIsReadAndWritten() {
        MeterStandIn meter = new MeterStandIn(0);
        Host host = unlocked(meter);
        String out = host.exec("tap modi_info", "show");
        // The model text is padded with spaces to eight characters.
        assertTrue(out, out.contains("cur_model: BGM60   \ncur_serial_no: A00001\ncur_manufacture_date: 2025年 6月18日\n"));
        // A shortened date is refused, not sent.
        out += host.exec("type new_manufacture_date 2024", "button positive", "tap modi_info");
        assertTrue(out, out.contains("toast: 生产日期须为8位数字\n"));
        out += host.exec("type new_model BGM85", "type new_serial_No B12345", "type new_manufacture_date 20240102",
                "button positive");
        assertTrue(out, out.contains("toast: 写入成功\n"));
        byte[] info = meter.getInfo();
        // Eight model characters plus six serial characters make 14 ASCII bytes. The date 20240102
        // follows as one byte per pair of decimal digits: 20, 24, 1, 2.
        assertEquals("BGM85   B12345", ascii(info, 0, 14));
        assertArrayEquals(new byte[]{20, 24, 1, 2}, Arrays.copyOfRange(info, 14, 18));
        assertFalse(out, out.contains("error:"));
    }

    @Test
    public void model1InfoCarriesModelCodeAndLogo() {
        MeterStandIn meter = new MeterStandIn(1);
        Host host = unlocked(meter);
        String out = host.exec("tap modi_info", "show");
        assertTrue(out, out.contains("cur_model: MN60    \ncur_serial_no: A00001\n"));
        assertTrue(out, out.contains("disQiLi_LOGO: [x] 显示LOGO\n"));
        assertTrue(out, out.contains("Model_MN60: [x] MN60\n"));
        out += host.exec("type new_manufacture_date 2024", "button positive", "tap modi_info");
        assertTrue(out, out.contains("toast: 生产日期须为8位数字\n"));
        out += host.exec("tap Model_MN85", "tap disQiLi_LOGO", "type new_serial_No B12345",
                "type new_manufacture_date 20240102", "button positive");
        assertTrue(out, out.contains("toast: 写入成功\n"));
        byte[] info = meter.getInfo();
        // The model text stays MN60 even though Model_MN85 was tapped. The choice lands as code 4
        // in byte 20, and the cleared logo box as 0 in byte 19.
        assertEquals("MN60    B12345", ascii(info, 0, 14));
        assertArrayEquals(new byte[]{20, 24, 1, 2}, Arrays.copyOfRange(info, 14, 18));
        assertEquals(0, info[19]);
        assertEquals(4, info[20]);
        assertFalse(out, out.contains("error:"));
    }

    /** Model 3 asks with 0x17, the meter answers a 0x0E frame, the edit goes back as a 0x0C frame. */
    @Test
    public void model3InfoGoesThroughChar3Frames() {
        MeterStandIn meter = new MeterStandIn(3);
        Host host = unlocked(meter);
        String out = host.exec("tap modi_info", "show");
        assertTrue(out, out.contains("cur_model: SMN268  \ncur_serial_no: A00001\n"));
        assertTrue(out, out.contains("Model_MN_R: [x] SMN268\n"));
        // A shortened date is refused, not sent.
        out += host.exec("type new_manufacture_date 2024", "button positive", "tap modi_info");
        assertTrue(out, out.contains("toast: 生产日期须为8位数字\n"));
        out += host.exec("tap Model_MN_B", "type new_serial_No B12345", "type new_manufacture_date 20240102",
                "button positive");
        assertTrue(out, out.contains("toast: 写入成功\n"));
        // The last CHAR2 write must be the 0x17 info request, and one 0x0C frame carries the edit.
        assertTrue(lastIs(meter.getWrites(2), new byte[]{0x17}));
        assertEquals(1, meter.getFrames(0x0C).size());
        byte[] info = meter.getInfo();
        assertEquals("SMN268  B12345", ascii(info, 0, 14));
        assertArrayEquals(new byte[]{20, 24, 1, 2}, Arrays.copyOfRange(info, 14, 18));
        // Model 3 shows its logo flag as 1, and Model_MN_B is stored as code 29.
        assertEquals(1, info[19]);
        assertEquals(29, info[20]);
        assertFalse(out, out.contains("error:"));
    }

    // ---- linear-fit table ----

    /** Four CHAR4 packets in, 80 bytes in four packets out (fits at 40..46); read back unchanged. */
    @Test
    public void model0FitTableWrittenAndReadBackIsUnchanged() {
        MeterStandIn meter = new MeterStandIn(0);
        Host host = unlocked(meter);
        String out = host.exec("tap modi_linearfit", "show");
        assertTrue(out, out.contains("startvalue0: 50.0\nendvalue0: 100.0\nlinearfitvalue0: 1.5\nlinearfitmode0: 递增\n"));
        out += host.exec("type startvalue1 100.0", "type endvalue1 150.0", "type linearfitvalue1 -2.5",
                "tap linearfitmode1", "tap Decrement", "button positive");
        assertTrue(out, out.contains("toast: 线性修正参数写入成功\n"));
        // Worked example: 50.0 and 100.0 become 500 = 0x01F4 and 1000 = 0x03E8, 1.5 becomes 15,
        // and the increment mode becomes 1. The edited entry's 100.0, 150.0 and -2.5 become
        // 0x03E8, 1500 = 0x05DC and -25, with the decrement mode as 2. The remaining bytes of the
        // 42-byte block stay 0.
        byte[] row = new byte[42];
        System.arraycopy(new byte[]{0x01, (byte) 0xF4, 0x03, (byte) 0xE8, 15, 1,
                0x03, (byte) 0xE8, 0x05, (byte) 0xDC, -25, 2}, 0, row, 0, 12);
        assertArrayEquals(row, meter.getFitTable()[1]);

        // Reopening reads the table back from the meter; an entry that was never filled shows its
        // hint texts.
        out = host.exec("tap modi_linearfit", "show");
        assertTrue(out, out.contains("startvalue0: 50.0\nendvalue0: 100.0\nlinearfitvalue0: 1.5\nlinearfitmode0: 递增\n"
                + "startvalue1: 100.0\nendvalue1: 150.0\nlinearfitvalue1: -2.5\nlinearfitmode1: 递减\n"
                + "startvalue2: (起始值)\nendvalue2: (结束值)\nlinearfitvalue2: (修正值)\n"));
        assertFalse(out, out.contains("error:"));
    }

    /** A one-angle meter: one 42-byte block on CHAR5, shown as 60°. */
    @Test
    public void model1SingleAngleFitTableIsReadAndWritten() {
        MeterStandIn meter = new MeterStandIn(1);
        Host host = unlocked(meter);
        String out = host.exec("tap modi_linearfit", "show");
        assertTrue(out, out.contains("linearfit_geochoice: 60°线性修改\nstartvalue0: 50.0\nendvalue0: 100.0\n"));
        out += host.exec("type startvalue1 100.0", "type linearfitvalue1 2.0", "tap linearfitmode1", "tap All_add",
                "button positive");
        assertTrue(out, out.contains("toast: 线性修正参数写入成功\n"));
        // A single-angle meter gets its whole table as one 42-byte CHAR5 write.
        assertEquals(42, meter.getWrites(5).get(meter.getWrites(5).size() - 1).length);
        // The second entry holds start 100.0 as 0x03E8 and a blank end as 0. The value 2.0 becomes
        // 20, and All_add is stored as mode 5.
        assertArrayEquals(new byte[]{0x03, (byte) 0xE8, 0, 0, 20, 5}, Arrays.copyOfRange(meter.getFitTable()[1], 6, 12));
        assertFalse(out, out.contains("error:"));
    }

    /** A three-angle meter: 126 bytes on CHAR5; edits of each angle survive switching. */
    @Test
    public void model1MultiAngleFitTableIsEditedPerAngle() {
        MeterStandIn meter = new MeterStandIn(1, 14, 6);
        Host host = unlocked(meter);
        String out = host.exec("tap modi_linearfit", "show");
        assertTrue(out, out.contains("linearfit_geochoice: 20°线性修改\n"));
        // A start is typed for the 20° entry, an end for the 85° one, and then the view switches
        // back to 20°.
        out += host.exec("type startvalue1 10.0", "tap linearfit_geochoice", "tap geometry_85", "type endvalue1 20.0",
                "tap linearfit_geochoice", "tap geometry_20", "show");
        assertTrue(out, out.contains("linearfit_geochoice: 20°线性修改\nstartvalue0: 50.0\nendvalue0: 100.0\n"
                + "linearfitvalue0: 1.5\nlinearfitmode0: 递增\nstartvalue1: 10.0\nendvalue1: (结束值)\n"));
        out += host.exec("button positive");
        assertTrue(out, out.contains("toast: 线性修正参数写入成功\n"));
        assertEquals(126, meter.getWrites(5).get(meter.getWrites(5).size() - 1).length);
        byte[][] fit = meter.getFitTable();
        // Worked example: block 0 (20°) holds start 10.0 as 100 at bytes 6..7, and block 2 (85°)
        // holds end 20.0 as 200 at bytes 8..9. Block 1 is left as zeros.
        assertArrayEquals(new byte[]{0, 100, 0, 0, 0, 0}, Arrays.copyOfRange(fit[0], 6, 12));
        assertArrayEquals(new byte[6], Arrays.copyOfRange(fit[1], 6, 12));
        assertArrayEquals(new byte[]{0, 0, 0, (byte) 200, 0, 0}, Arrays.copyOfRange(fit[2], 6, 12));
        assertFalse(out, out.contains("error:"));
    }

    /**
     * Model 3: 0x15 on CHAR2, three 0x0A frames in and out. Choosing another angle saves the
     * edits of the angle being left before showing the new one, so edits survive switching.
     */
    @Test
    public void model3FitTableEditsSurviveAngleSwitching() {
        MeterStandIn meter = new MeterStandIn(3);
        Host host = unlocked(meter);
        String out = host.exec("tap modi_linearfit", "show");
        assertTrue(out, out.contains("toast: 线性读取成功\n"));
        assertTrue(out, out.contains("linearfit_geochoice: 60°线性修改\n"));
        out += host.exec("type startvalue1 10.0", "tap linearfit_geochoice", "tap geometry_20", "type endvalue1 20.0",
                "tap linearfit_geochoice", "tap geometry_60", "show");
        assertTrue(out, out.contains("linearfit_geochoice: 60°线性修改\nstartvalue0: 50.0\nendvalue0: 100.0\n"
                + "linearfitvalue0: 1.5\nlinearfitmode0: 递增\nstartvalue1: 10.0\nendvalue1: (结束值)\n"));
        out += host.exec("button positive");
        assertTrue(lastIs(meter.getWrites(2), new byte[]{0x15}));
        assertEquals(3, meter.getFrames(0x0A).size());
        byte[][] fit = meter.getFitTable();
        // For model 3, block 0 carries the 20° end of 200 and block 1 the 60° start of 100. Block
        // 2's second entry is zeros, while its first entry keeps the row read from the meter.
        assertArrayEquals(new byte[]{0, 0, 0, (byte) 200, 0, 0}, Arrays.copyOfRange(fit[0], 6, 12));
        assertArrayEquals(new byte[]{0, 100, 0, 0, 0, 0}, Arrays.copyOfRange(fit[1], 6, 12));
        assertArrayEquals(new byte[6], Arrays.copyOfRange(fit[2], 6, 12));
        assertArrayEquals(new byte[]{0x01, (byte) 0xF4, 0x03, (byte) 0xE8, 15, 1}, Arrays.copyOf(fit[2], 6));
        assertFalse(out, out.contains("error:"));
    }

    /** Connects, opens settings and unlocks engineer mode with ten taps on the product info. */
    private static Host unlocked(MeterStandIn meter) {
        Host host = Host.start(meter);
        String out = host.exec("tapitem device_list 0", "tap tab_setup", "tap ProductInfo");
        out += host.exec(taps(10));
        out += host.exec("button negative");
        assertTrue(out, out.contains("toast: 点击了10次\n"));
        return host;
    }

    /**
     * The tap count is the only input, so each test sets the taps it needs.
     */
    private static String[] taps(int n) {
        String[] taps = new String[n];
        Arrays.fill(taps, "tap bondinformation");
        return taps;
    }

    /**
     * Reads an unsigned big-endian 16-bit value; for example, bytes 0x03 and 0x75 give 885.
     */
    private static int u16(byte[] b, int at) {
        return (b[at] & 0xFF) << 8 | (b[at + 1] & 0xFF);
    }

    private static String ascii(byte[] b, int from, int length) {
        return new String(b, from, length, StandardCharsets.US_ASCII);
    }

    /**
     * An empty write log counts as a mismatch, so a request that was never sent fails the check.
     */
    private static boolean lastIs(List<byte[]> writes, byte[] value) {
        return !writes.isEmpty() && Arrays.equals(value, writes.get(writes.size() - 1));
    }
}
