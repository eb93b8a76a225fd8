// Stands in for the BLE gloss meter under Robolectric.
/*
 * Models 0 "BGM", 1 "MN BLE", 2 "MN MR" the multi-role unit, 3 "BTSMN". It is a device, not app
 * code: it advertises to the app's scan, accepts the connection, offers one service with
 * CHAR1..CHAR6, and answers what the app sends the way the app's code expects. It keeps what it
 * is sent (groups, auto-save, angle choice, clock, parameters, info, fit table, stored records)
 * and answers later requests from that. What it measures is the sample set with setSample.
 */
package com.clj.qilitech1.host;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * Acts as a BLE peripheral for Robolectric tests. install gives the adapter's remote device this
 * model's name and sends each new gatt to accept, which builds one service with six
 * characteristics. accept also wraps the app's callback in a Link that records the app's writes,
 * answers reads from the meter's held state, and replies to commands through notifications posted
 * later on the main looper. Unlike a real gloss meter, which measures light reflected from the
 * sample, every reading here is the gloss last passed to setSample, rounded to tenths or
 * hundredths.
 */
public class MeterStandIn {
    public static final String MAC = "C8:FD:19:00:00:01";
    public static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final String[] NAMES = {"BGM", "MN BLE", "MN MR", "BTSMN"};
    /** Model names by model code: 0..17 the MN family, 18..31 the SMN family (model 3). */
    private static final String[] MODEL_TEXT = {"MN20", "MN45", "MN60", "MN75", "MN85", "MN60_L",
            "MN60_C", "MN60_D", "MN60_H", "MN60_CH", "MN_W", "MN_B", "MN_B2", "MN_R", "MN268", "MN26",
            "MN68", "MN28", "SMN20", "SMN45", "SMN60", "SMN75", "SMN85", "SMN60-C", "SMN_W", "SMN_B",
            "SMN_B2", "SMN_R", "SMN26", "SMN28", "SMN68", "SMN268"};
    private static final Charset GBK = Charset.forName("GBK");

    private final int model;
    private final Handler main = new Handler(Looper.getMainLooper());
    private BluetoothDevice device;
    private Link link;

    private double g20, g60, g85;
    /** The CHAR1 layout: 0-7 model, 8-13 serial, 14-17 date 20,yy,MM,dd, 18 angle code, 19 logo, 20 model code. */
    private final byte[] info = new byte[21];
    /** Model 0: 10 bytes; models 1 and 2: 22 bytes; model 3: bytes 0..54 of the 0x09 frame. */
    private byte[] parameters;
    /** Model 2: three 6-byte addresses at 0, 6, 12, then four zeros. */
    private final byte[] macs = new byte[22];
    /** Rows 20°, 60°, 85°: 7 segments of start (u16 BE tenths), end, fit (int8 tenths), mode. Single-angle meters use row 1. */
    private final byte[][] fit = new byte[3][42];
    private int fitFrames, fitPackets;
    private final byte[][] packets = new byte[4][];
    /** Each group is bytes 0..21 of the 0x01 frame: 0-5 date and time, 6.. the GBK name. */
    private final List<byte[]> groups = new ArrayList<>();
    private int selectedGroup = -1;
    private boolean autoSave;
    private long clockOffset;
    /** Records in the 0x08/0x0F layout (byte 55 set when sent). */
    private final List<byte[]> records = new ArrayList<>();
    private final int[] lastReading = new int[3];
    private final List<byte[]>[] writes;

    public MeterStandIn(int model) {
        this(model, defaultCode(model), -1);
    }

    /**
     * modelCode is byte 20 of the info block (models 1 and 2: 0..17, 14..17 with several angles;
     * model 3: 18..27 one angle, 28..31 several); angleCode is byte 18, the enabled angles (0 20°,
     * 1 60°, 2 85°, 3 20+60, 4 60+85, 5 20+85, 6 all), -1 for the code's default.
     */
    @SuppressWarnings("unchecked")
    public MeterStandIn(int model, int modelCode, int angleCode) {
        this.model = model;
        writes = new List[7];
        for (int i = 0; i < 7; i++) {
            writes[i] = new ArrayList<>();
        }
        String text = model == 0 ? "BGM60" : MODEL_TEXT[modelCode];
        System.arraycopy(pad(text, 8), 0, info, 0, 8);
        System.arraycopy(pad("A00001", 6), 0, info, 8, 6);
        info[14] = 20;
        info[15] = 25;
        info[16] = 6;
        info[17] = 18;
        info[18] = (byte) (angleCode >= 0 ? angleCode : defaultAngles(model == 0 ? 2 : modelCode));
        info[19] = 1;
        info[20] = (byte) (model == 0 ? 0 : modelCode);
        if (model == 0) {
            parameters = new byte[]{0x03, (byte) 0xA7, 10, 0x01, 0x2C, 1, 0, 60, 0, 0};
        } else if (model == 3) {
            parameters = new byte[55];
            putShort(parameters, 0, 920);
            putShort(parameters, 2, 935);
            putShort(parameters, 4, 995);
            putShort(parameters, 6, 100);
            putShort(parameters, 8, 100);
            putShort(parameters, 10, 100);
            putShort(parameters, 12, 300);
            putShort(parameters, 14, 60);
        } else {
            parameters = new byte[22];
            putShort(parameters, 0, 935);
            parameters[2] = 10;
            putShort(parameters, 3, 300);
            parameters[5] = 1;
            putShort(parameters, 6, 60);
            putShort(parameters, 16, 920);
            parameters[18] = 10;
            putShort(parameters, 19, 995);
            parameters[21] = 10;
        }
        for (int i = 0; i < 3; i++) {
            macs[i * 6] = (byte) 0xC8;
            macs[i * 6 + 1] = (byte) 0xFD;
            macs[i * 6 + 2] = 0x19;
            macs[i * 6 + 5] = (byte) (i + 2);
            // One segment per row: 50.0 to 100.0, +1.5, mode 1 (递增).
            putShort(fit[i], 0, 500);
            putShort(fit[i], 2, 1000);
            fit[i][4] = 15;
            fit[i][5] = 1;
        }
    }

    private static int defaultCode(int model) {
        return model == 3 ? 31 : 2;
    }

    private static int defaultAngles(int code) {
        switch (code) {
            case 0:
            case 18:
                return 0;
            case 4:
            case 22:
                return 2;
            case 28:
                return 3;
            case 29:
                return 5;
            case 30:
                return 4;
            case 31:
                return 6;
            default:
                return 1;
        }
    }

    /** The device in range: its name, and every new BluetoothGatt to it gets this meter. */
    public BluetoothDevice install() {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
        ShadowBluetoothDevice shadow = shadowOf(device);
        shadow.setName(NAMES[model]);
        shadow.setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadow.setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
            @Override
            public void onNewGattConnection(BluetoothGatt gatt) {
                accept(gatt);
            }
        });
        return device;
    }

    /** One advertisement, heard by every LE scan running now; none while connected. */
    public void advertise() {
        if (device == null || isConnected()) {
            return;
        }
        byte[] name = NAMES[model].getBytes(GBK);
        byte[] record = new byte[3 + 2 + name.length + 4];
        record[0] = 2;
        record[1] = 0x01;
        record[2] = 0x06;
        record[3] = (byte) (name.length + 1);
        record[4] = 0x09;
        System.arraycopy(name, 0, record, 5, name.length);
        int at = 5 + name.length;
        record[at] = 3;
        record[at + 1] = 0x03;
        record[at + 2] = (byte) 0xF0;
        record[at + 3] = (byte) 0xFF;
        for (BluetoothAdapter.LeScanCallback callback
                : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
            // Each call gives every running scan exactly one advertisement with a fixed signal
            // strength of -55. A real scan instead reports the strength its radio measured for
            // each packet received.
            callback.onLeScan(device, -55, record);
        }
    }

    /** The sample under the meter: its gloss at 20°, 60° and 85°. */
    public void setSample(double g20, double g60, double g85) {
        this.g20 = g20;
        this.g60 = g60;
        this.g85 = g85;
    }

    /** The meter's own key: adds a group before or while connected (the app learns it on its 0x12 request). */
    public void storeGroup(String name) {
        byte[] group = new byte[22];
        Calendar now = clock();
        group[0] = (byte) (now.get(Calendar.YEAR) - 2000);
        group[1] = (byte) (now.get(Calendar.MONTH) + 1);
        group[2] = (byte) now.get(Calendar.DAY_OF_MONTH);
        group[3] = (byte) now.get(Calendar.HOUR_OF_DAY);
        group[4] = (byte) now.get(Calendar.MINUTE);
        group[5] = (byte) now.get(Calendar.SECOND);
        byte[] bytes = pad(name, 8);
        System.arraycopy(bytes, 0, group, 6, Math.min(16, bytes.length));
        groups.add(group);
    }

    /** The meter's own keys: measures the sample and stores it under the selected group. */
    public void storeRecord(String sampleName) {
        measure();
        records.add(record(pad(sampleName, 12)));
    }

    /** The meter goes out of range: the link drops as the app sees a remote disconnect. */
    public void disconnect() {
        if (isConnected()) {
            link.gatt.disconnect();
        }
    }

    public boolean isConnected() {
        return link != null && link.connected;
    }

    /** Every value the app wrote to CHARn (1..6), oldest first; 20-byte packets of a split write one by one. */
    public List<byte[]> getWrites(int charNo) {
        List<byte[]> copy = new ArrayList<>();
        for (byte[] b : writes[charNo]) {
            copy.add(b.clone());
        }
        return copy;
    }

    /** The model-3 CHAR3 frames the app sent with byte 55 == flag, oldest first. */
    public List<byte[]> getFrames(int flag) {
        List<byte[]> frames = new ArrayList<>();
        for (byte[] b : writes[3]) {
            if (b.length == 56 && b[55] == flag) {
                frames.add(b.clone());
            }
        }
        return frames;
    }

    /** Group names as stored (GBK decoded, trailing pad removed). */
    public List<String> getGroups() {
        List<String> names = new ArrayList<>();
        for (byte[] g : groups) {
            names.add(text(g, 6, 16));
        }
        return names;
    }

    public int getSelectedGroup() {
        return selectedGroup;
    }

    public boolean isAutoSave() {
        return autoSave;
    }

    /** Byte 18 of the info block: the enabled angles (model 3's angle choice). */
    public int getAngleCode() {
        return info[18];
    }

    public byte[] getInfo() {
        return info.clone();
    }

    public byte[] getParameters() {
        return parameters.clone();
    }

    public byte[] getMacs() {
        return macs.clone();
    }

    /** Rows 20°, 60°, 85° of 42 bytes; a single-angle meter's table is row 1. */
    public byte[][] getFitTable() {
        return new byte[][]{fit[0].clone(), fit[1].clone(), fit[2].clone()};
    }

    /** Stored records, 56 bytes each in the 0x08/0x0F layout. */
    public List<byte[]> getRecords() {
        List<byte[]> copy = new ArrayList<>();
        for (byte[] r : records) {
            copy.add(r.clone());
        }
        return copy;
    }

    /** Sample name of a stored record, as the meter keeps it. */
    public static String recordName(byte[] record) {
        return text(record, 6, 12);
    }

    // ---- the link ----

    private void accept(final BluetoothGatt gatt) {
        final ShadowBluetoothGatt shadow = shadowOf(gatt);
        final Link newLink = new Link(gatt, shadow.getGattCallback());
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (int n = 1; n <= 6; n++) {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(
                    UUID.fromString(String.format("0000fff%d-0000-1000-8000-00805f9b34fb", n)),
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            c.addDescriptor(new BluetoothGattDescriptor(CCCD,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(c);
            shadow.allowCharacteristicNotification(c);
            newLink.chars[n] = c;
        }
        for (int n = 1; n <= 5; n++) {
            newLink.chars[n].setValue(readAnswer(n, new byte[1]));
        }
        newLink.chars[6].setValue(new byte[model == 0 ? 2 : model == 3 ? 9 : 5]);
        shadow.addDiscoverableService(service);
        shadow.setGattCallback(newLink);
        link = newLink;
        // The link comes up a moment later, as over the air.
        main.post(new Runnable() {
            @Override
            public void run() {
                if (link == newLink && !shadow.isClosed()) {
                    gatt.connect();
                }
            }
        });
    }

    /**
     * Stands between the gatt and the app's callback: sees the app's writes, reads and descriptor
     * writes, answers reads with what the meter holds now, and passes everything on.
     */
    private class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final BluetoothGattCallback app;
        final BluetoothGattCharacteristic[] chars = new BluetoothGattCharacteristic[7];
        final boolean[] subscribed = new boolean[7];
        boolean connected;

        Link(BluetoothGatt gatt, BluetoothGattCallback app) {
            this.gatt = gatt;
            this.app = app;
        }

        int number(BluetoothGattCharacteristic c) {
            for (int n = 1; n <= 6; n++) {
                if (chars[n] == c) {
                    return n;
                }
            }
            return 0;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            connected = newState == BluetoothProfile.STATE_CONNECTED;
            if (!connected) {
                Arrays.fill(subscribed, false);
            }
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            byte[] answer = readAnswer(number(c), value);
            c.setValue(answer);
            app.onCharacteristicRead(g, c, answer.clone(), status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            c.setValue(readAnswer(number(c), c.getValue()));
            app.onCharacteristicRead(g, c, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            int n = number(c);
            byte[] value = c.getValue() == null ? new byte[0] : c.getValue().clone();
            if (n > 0) {
                writes[n].add(value.clone());
                received(n, value);
            }
            app.onCharacteristicWrite(g, c, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            int n = number(d.getCharacteristic());
            if (n > 0 && CCCD.equals(d.getUuid())) {
                byte[] v = d.getValue();
                subscribed[n] = v != null && v.length > 0 && (v[0] & 0x03) != 0;
            }
            app.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int status, byte[] value) {
            app.onDescriptorRead(g, d, status, value);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            app.onDescriptorRead(g, d, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
            app.onCharacteristicChanged(g, c, value);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            app.onCharacteristicChanged(g, c);
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt g, int status) {
            app.onReliableWriteCompleted(g, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            app.onReadRemoteRssi(g, rssi, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            app.onMtuChanged(g, mtu, status);
        }

        @Override
        public void onPhyUpdate(BluetoothGatt g, int txPhy, int rxPhy, int status) {
            app.onPhyUpdate(g, txPhy, rxPhy, status);
        }

        @Override
        public void onPhyRead(BluetoothGatt g, int txPhy, int rxPhy, int status) {
            app.onPhyRead(g, txPhy, rxPhy, status);
        }

        @Override
        public void onServiceChanged(BluetoothGatt g) {
            app.onServiceChanged(g);
        }
    }

    /** A notification on CHARn, sent a moment later (after the write that asked for it is acknowledged), if the app subscribed. */
    private void notifyApp(final int n, final byte[] value) {
        final Link l = link;
        if (l == null) {
            return;
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                if (l == link && l.connected && l.subscribed[n]) {
                    BluetoothGattCharacteristic c = l.chars[n];
                    c.setValue(value.clone());
                    l.app.onCharacteristicChanged(l.gatt, c, value.clone());
                }
            }
        });
    }

    // ---- what the meter answers ----

    private byte[] readAnswer(int n, byte[] current) {
        switch (n) {
            case 1:
                return info.clone();
            case 3:
                if (model == 0 || model == 1) {
                    return parameters.clone();
                } else if (model == 2) {
                    return macs.clone();
                }
                break;
            case 5:
                if (model == 1 || model == 2) {
                    if (multiAngle()) {
                        byte[] all = new byte[126];
                        for (int i = 0; i < 3; i++) {
                            System.arraycopy(fit[i], 0, all, i * 42, 42);
                        }
                        return all;
                    }
                    return fit[1].clone();
                }
                break;
        }
        return current == null ? new byte[1] : current.clone();
    }

    private void received(int n, byte[] v) {
        switch (model) {
            case 0:
                receivedBgm(n, v);
                break;
            case 1:
            case 2:
                receivedMn(n, v);
                break;
            default:
                receivedSmn(n, v);
                break;
        }
    }

    private void receivedBgm(int n, byte[] v) {
        if (n == 1 && v.length == 1) {
            switch (v[0]) {
                case 0x11:
                    notifyApp(6, measure());
                    break;
                case 0x12:
                    // Starts, ends, fits, modes: four 20-byte packets.
                    byte[][] out = new byte[4][20];
                    for (int i = 0; i < 7; i++) {
                        out[0][i * 2] = fit[1][i * 6];
                        out[0][i * 2 + 1] = fit[1][i * 6 + 1];
                        out[1][i * 2] = fit[1][i * 6 + 2];
                        out[1][i * 2 + 1] = fit[1][i * 6 + 3];
                        out[2][i] = fit[1][i * 6 + 4];
                        out[3][i] = fit[1][i * 6 + 5];
                    }
                    for (byte[] packet : out) {
                        notifyApp(4, packet);
                    }
                    break;
                case 0x13:
                    notifyApp(4, Arrays.copyOf(info, 20));
                    break;
            }
        } else if (n == 3 && v.length >= 10) {
            parameters = Arrays.copyOf(v, 10);
        } else if (n == 5 && v.length == 20) {
            if (v[19] == 1) {
                System.arraycopy(v, 0, info, 0, 18);
            } else {
                packets[fitPackets++] = v;
                if (fitPackets == 4) {
                    fitPackets = 0;
                    for (int i = 0; i < 7; i++) {
                        fit[1][i * 6] = packets[0][i * 2];
                        fit[1][i * 6 + 1] = packets[0][i * 2 + 1];
                        fit[1][i * 6 + 2] = packets[1][i * 2];
                        fit[1][i * 6 + 3] = packets[1][i * 2 + 1];
                        fit[1][i * 6 + 4] = packets[2][i];
                        fit[1][i * 6 + 5] = packets[3][i];
                    }
                }
            }
        }
    }

    private void receivedMn(int n, byte[] v) {
        if (n == 2 && v.length == 1 && v[0] == 0x11) {
            notifyApp(6, measure());
        } else if (n == 1 && v.length >= 21) {
            setInfo(v);
        } else if (n == 3 && v.length >= 22) {
            if (model == 2) {
                System.arraycopy(v, 0, macs, 0, 22);
            } else {
                parameters = Arrays.copyOf(v, 22);
            }
        } else if (n == 5 && v.length >= 126) {
            for (int i = 0; i < 3; i++) {
                System.arraycopy(v, i * 42, fit[i], 0, 42);
            }
        } else if (n == 5 && v.length >= 42) {
            System.arraycopy(v, 0, fit[1], 0, 42);
        }
    }

    private void receivedSmn(int n, byte[] v) {
        if (n == 2 && v.length == 1) {
            switch (v[0]) {
                case 0x11:
                    notifyApp(6, measure());
                    break;
                case 0x12:
                    for (int i = 0; i < groups.size(); i++) {
                        byte[] frame = new byte[56];
                        System.arraycopy(groups.get(i), 0, frame, 0, 22);
                        if (selectedGroup >= 0) {
                            frame[51] = (byte) selectedGroup;
                            frame[52] = 1;
                        }
                        frame[55] = 0x01;
                        notifyApp(3, frame);
                    }
                    break;
                case 0x13:
                    for (byte[] r : records) {
                        byte[] frame = r.clone();
                        frame[55] = 0x08;
                        notifyApp(3, frame);
                    }
                    break;
                case 0x14: {
                    byte[] frame = new byte[56];
                    System.arraycopy(parameters, 0, frame, 0, 55);
                    frame[55] = 0x09;
                    notifyApp(3, frame);
                    break;
                }
                case 0x15:
                    fitFrames = 0;
                    for (int i = 0; i < 3; i++) {
                        byte[] frame = new byte[56];
                        System.arraycopy(fit[i], 0, frame, 0, 42);
                        frame[55] = 0x0A;
                        notifyApp(3, frame);
                    }
                    break;
                case 0x16: {
                    byte[] frame = new byte[56];
                    frame[20] = info[18];
                    frame[55] = 0x0C;
                    notifyApp(3, frame);
                    break;
                }
                case 0x17: {
                    byte[] frame = new byte[56];
                    System.arraycopy(info, 0, frame, 0, 21);
                    frame[55] = 0x0E;
                    notifyApp(3, frame);
                    break;
                }
                default:
                    // 0x18: the app cancelled the sample name; nothing is stored.
                    break;
            }
            return;
        }
        if (n != 3 || v.length != 56) {
            return;
        }
        switch (v[55]) {
            case 0x01:
                groups.add(Arrays.copyOf(v, 22));
                break;
            case 0x02:
                removeGroup(v[0]);
                break;
            case 0x03:
                autoSave = v[0] == 1;
                break;
            case 0x04:
                if (v[0] >= 0 && v[0] < groups.size()) {
                    selectedGroup = v[0];
                }
                break;
            case 0x05: {
                Calendar set = Calendar.getInstance();
                set.set(v[9] * 100 + v[10], v[11] - 1, v[12], v[13], v[14], v[15]);
                clockOffset = set.getTimeInMillis() - System.currentTimeMillis();
                break;
            }
            case 0x06:
                if (v[0] >= 0 && v[0] < groups.size()) {
                    System.arraycopy(v, 6, groups.get(v[0]), 6, 16);
                }
                break;
            case 0x07: {
                byte[] name = Arrays.copyOfRange(v, 6, 18);
                for (int i = name.length - 1; i >= 0 && name[i] == 0; i--) {
                    name[i] = ' ';
                }
                byte[] frame = record(name);
                records.add(frame);
                frame = frame.clone();
                frame[55] = 0x0F;
                notifyApp(3, frame);
                break;
            }
            case 0x09:
                parameters = Arrays.copyOf(v, 55);
                break;
            case 0x0A:
                System.arraycopy(v, 0, fit[fitFrames], 0, 42);
                fitFrames = (fitFrames + 1) % 3;
                break;
            case 0x0B:
                info[18] = v[0];
                break;
            case 0x0C:
                setInfo(v);
                break;
        }
    }

    /** Info written by the app: all but byte 18 (the angle choice, which the meter keeps). */
    private void setInfo(byte[] v) {
        byte angles = info[18];
        System.arraycopy(v, 0, info, 0, 21);
        info[18] = angles;
    }

    private void removeGroup(int index) {
        if (index < 0 || index >= groups.size()) {
            return;
        }
        groups.remove(index);
        if (selectedGroup == index) {
            selectedGroup = -1;
        } else if (selectedGroup > index) {
            selectedGroup--;
        }
    }

    private boolean multiAngle() {
        int code = info[20];
        return model == 3 ? code >= 28 : (model == 1 || model == 2) && code >= 14 && code <= 17;
    }

    /** The single angle a one-angle meter measures (0 20°, 1 60°, 2 85°); 45°, 75° and 0/45° read the 60° gloss. */
    private int singleAngle() {
        int code = info[20];
        if (code == 0 || code == 18) {
            return 0;
        } else if (code == 4 || code == 22) {
            return 2;
        }
        return 1;
    }

    /** Measures the sample and gives the CHAR6 value of this model; a reading past 16 bits reads as the top of the scale. */
    private byte[] measure() {
        double[] gloss = {g20, g60, g85};
        Arrays.fill(lastReading, 0);
        if (model == 3) {
            byte[] v = new byte[9];
            if (multiAngle()) {
                boolean[] on = enabled(info[18]);
                for (int i = 0; i < 3; i++) {
                    if (on[i]) {
                        lastReading[i] = (int) Math.round(gloss[i] * 10);
                    }
                }
                for (int i = 0; i < 3; i++) {
                    putShortLe(v, i * 2, lastReading[i]);
                }
            } else {
                int angle = singleAngle();
                lastReading[angle] = (int) Math.round(gloss[angle] * 10);
                putShortLe(v, 2, lastReading[angle]);
            }
            v[6] = info[18];
            v[7] = 0;
            v[8] = (byte) (autoSave ? 1 : 0);
            return v;
        }
        int angle = model == 0 ? 1 : multiAngle() ? (info[18] >= 0 && info[18] <= 2 ? info[18] : 1) : singleAngle();
        int hundredths = (int) Math.round(gloss[angle] * 100);
        lastReading[angle] = (int) Math.round(gloss[angle] * 10);
        if (model == 0) {
            byte[] v = new byte[2];
            putShortLe(v, 0, hundredths);
            return v;
        }
        byte[] v = new byte[5];
        putShortLe(v, 0, hundredths);
        v[4] = (byte) angle;
        return v;
    }

    private static boolean[] enabled(int code) {
        switch (code) {
            case 0:
                return new boolean[]{true, false, false};
            case 2:
                return new boolean[]{false, false, true};
            case 3:
                return new boolean[]{true, true, false};
            case 4:
                return new boolean[]{false, true, true};
            case 5:
                return new boolean[]{true, false, true};
            case 6:
                return new boolean[]{true, true, true};
            default:
                return new boolean[]{false, true, false};
        }
    }

    /** A stored record of the last reading: mean = max = min, std 0, count 1. */
    private byte[] record(byte[] name) {
        byte[] r = new byte[56];
        Calendar now = clock();
        r[0] = (byte) (now.get(Calendar.YEAR) - 2000);
        r[1] = (byte) (now.get(Calendar.MONTH) + 1);
        r[2] = (byte) now.get(Calendar.DAY_OF_MONTH);
        r[3] = (byte) now.get(Calendar.HOUR_OF_DAY);
        r[4] = (byte) now.get(Calendar.MINUTE);
        r[5] = (byte) now.get(Calendar.SECOND);
        System.arraycopy(name, 0, r, 6, Math.min(12, name.length));
        for (int i = 0; i < 3; i++) {
            putShort(r, 19 + i * 8, lastReading[i]);
            putShort(r, 21 + i * 8, lastReading[i]);
            putShort(r, 23 + i * 8, lastReading[i]);
        }
        if (selectedGroup >= 0) {
            System.arraycopy(groups.get(selectedGroup), 6, r, 43, 8);
        } else {
            Arrays.fill(r, 43, 51, (byte) ' ');
        }
        r[53] = 1;
        r[54] = multiAngle() ? info[18] : (byte) singleAngle();
        return r;
    }

    private Calendar clock() {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis() + clockOffset);
        return c;
    }

    private static void putShort(byte[] b, int at, int value) {
        value = Math.max(0, Math.min(0xFFFF, value));
        b[at] = (byte) (value >> 8);
        b[at + 1] = (byte) value;
    }

    private static void putShortLe(byte[] b, int at, int value) {
        value = Math.max(0, Math.min(0xFFFF, value));
        b[at] = (byte) value;
        b[at + 1] = (byte) (value >> 8);
    }

    /** GBK text padded with spaces to at least length bytes. */
    private static byte[] pad(String s, int length) {
        byte[] bytes = s.getBytes(GBK);
        if (bytes.length >= length) {
            return bytes;
        }
        byte[] padded = new byte[length];
        Arrays.fill(padded, (byte) ' ');
        System.arraycopy(bytes, 0, padded, 0, bytes.length);
        return padded;
    }

    private static String text(byte[] b, int from, int length) {
        int end = from + length;
        while (end > from && (b[end - 1] == 0 || b[end - 1] == ' ')) {
            end--;
        }
        return new String(b, from, end - from, GBK);
    }
}
