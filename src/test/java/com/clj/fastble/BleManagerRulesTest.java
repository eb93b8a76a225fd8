package com.clj.fastble;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothGatt;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleReadCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.qilitech1.host.MeterStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the app's callers rely on, against the model-3 meter stand-in as the peer. */
@RunWith(RobolectricTestRunner.class)
public class BleManagerRulesTest {
    private static final String SVC = "0000fff0-0000-1000-8000-00805f9b34fb";
    /**
     * Ordered log of callbacks, cleared after connecting so each test sees only its own.
     */
    private final List<String> events = new ArrayList<>();
    private final BleManager ble = BleManager.getInstance();
    private MeterStandIn meter;
    private BleDevice device;

    private static String charUuid(int n) {
        return "0000fff" + n + "-0000-1000-8000-00805f9b34fb";
    }

    @Before
    public void connect() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        meter = new MeterStandIn(3);
        // The device that install returns is wrapped with an RSSI of -50, an empty scan record and
        // a timestamp of 0.
        device = new BleDevice(meter.install(), -50, new byte[0], 0);
        ble.init(app);
        ble.connect(device, new BleGattCallback() {
            public void onStartConnect() {
            }

            public void onConnectFail(BleException exception) {
                events.add("fail");
            }

            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                events.add("connected");
            }

            public void onDisConnected(boolean active, BleDevice d, BluetoothGatt gatt, int status) {
                events.add("disconnected");
            }
        });
        // Callbacks are delivered on the main looper, so it is drained before asserting.
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("connected"), events);
        events.clear();
    }

    /** write splits past 20 bytes with a success per packet; writelong is one write; none is lost. */
    @Test
    public void writesSplitOrNotAndBackToBackAreQueued() {
        byte[] autoSaveOn = new byte[56];
        autoSaveOn[0] = 1;
        autoSaveOn[55] = 3;
        ble.write(device, SVC, charUuid(5), new byte[45], write("split"));
        ble.writelong(device, SVC, charUuid(3), autoSaveOn, write("long"));
        ble.read(device, SVC, charUuid(1), new BleReadCallback() {
            public void onReadSuccess(byte[] data) {
                events.add("read " + data.length);
            }

            public void onReadFailure(BleException exception) {
                events.add("read failed");
            }
        });
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("split 1/3 20", "split 2/3 20", "split 3/3 5", "long 1/1 56", "read 21"), events);
        assertEquals(3, meter.getWrites(5).size());
        assertTrue(meter.isAutoSave());
    }

    /** A second notify on a characteristic reports success again and alone gets the values. */
    @Test
    public void secondNotifyReplacesTheFirst() {
        ble.notify(device, SVC, charUuid(6), notify("first"));
        ble.notify(device, SVC, charUuid(6), notify("second"));
        ble.write(device, SVC, charUuid(2), new byte[]{0x11}, write("tap"));
        ShadowLooper.idleMainLooper();
        // Both enables report success, yet only the second callback gets the value.
        assertEquals(Arrays.asList("first on", "second on", "tap 1/1 1", "second got 9"), events);
    }

    private BleWriteCallback write(final String tag) {
        return new BleWriteCallback() {
            public void onWriteSuccess(int current, int total, byte[] justWrite) {
                events.add(tag + " " + current + "/" + total + " " + justWrite.length);
            }

            public void onWriteFailure(BleException exception) {
                events.add(tag + " failed");
            }
        };
    }

    private BleNotifyCallback notify(final String tag) {
        return new BleNotifyCallback() {
            public void onNotifySuccess() {
                events.add(tag + " on");
            }

            public void onNotifyFailure(BleException exception) {
                events.add(tag + " failed");
            }

            public void onCharacteristicChanged(byte[] data) {
                events.add(tag + " got " + data.length);
            }
        };
    }
}
