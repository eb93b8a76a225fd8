/*
 * Drives the app from start to connection: onCreate loads the report fields, initialises
 * BleManager, starts WorkService, asks for location and starts a scan. A tapped device is
 * connected, and on success its characteristics and model go into static fields before the tabs
 * are built. A reported disconnect clears BluetoothStatus and tears the tabs down. The scan
 * button's enabled state also marks whether a scan or connect is under way. The tabs call back
 * through the getters for the device, characteristics, date, time, sound and vibrate settings and
 * report fields, and for opening PDFs.
 */
package com.clj.qilitech1.operation;

import android.Manifest;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.qilitech1.R;
import com.clj.qilitech1.adapter.DeviceAdapter;
import com.clj.qilitech1.myprinter.WorkService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Launcher. Scans for meters, connects the one tapped in the list, takes CHAR1..CHAR6 of the
 * meter's service and the model from its advertised name, and only then creates the three tabs
 * (measuring, data, settings), which are added once and switched by hide/show. A failed connect
 * or a disconnect goes back to the scan list.
 */
public class NavigatorActivity extends FragmentActivity implements View.OnClickListener {
    /**
     * Every characteristic is looked up under this service; a connected device without it is
     * dropped in onConnectSuccess.
     */
    private static final String UUID_SERVICE = "0000fff0-0000-1000-8000-00805f9b34fb";
    /**
     * charUuid fills %d with 1 to 6, giving the fff1 to fff6 characteristics.
     */
    private static final String UUID_CHAR = "0000fff%d-0000-1000-8000-00805f9b34fb";

    /** 0 BGM, 1 MN BLE, 2 the multi-role unit (MN MR), 3 BTSMN. */
    public static int CurrentConnModel;
    /**
     * True from a connect that passed the service check until the next reported disconnect; it is
     * static so other classes can read it without a reference to this activity.
     */
    public static boolean BluetoothStatus = false;
    /**
     * CHAR1 to CHAR5 are static so other classes read them directly, while CHAR6 is reached only
     * through its getter. Any of them is null if the service lacks that characteristic, since
     * getCharacteristic returns null for an unknown UUID.
     */
    public static BluetoothGattCharacteristic mBluetoothGattCharacteristic1st_CHAR1;
    public static BluetoothGattCharacteristic mBluetoothGattCharacteristic1st_CHAR2;
    public static BluetoothGattCharacteristic mBluetoothGattCharacteristic1st_CHAR3;
    public static BluetoothGattCharacteristic mBluetoothGattCharacteristic1st_CHAR4;
    public static BluetoothGattCharacteristic mBluetoothGattCharacteristic1st_CHAR5;
    private BluetoothGattCharacteristic mBluetoothGattCharacteristic1st_CHAR6;
    /**
     * Set only once the service check passes; the tabs get it through getBleDevice.
     */
    private BleDevice bleDevice;

    private View scanLayout, tabLayout;
    private Button scanButton;
    private DeviceAdapter mDeviceAdapter;
    private MainFragment mainFragment;
    private DataManageFragment dataManageFragment;
    private SetupFragment setupFragment;

    /**
     * In-memory copies of the report fields; the setters below change only these.
     */
    private String reportname, companyname, measureperson, phonenum;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_navigator);
        // The report fields come from SetupFragment's preferences, so printing works before the
        // settings tab has been opened.
        SharedPreferences sp = getSharedPreferences("data", Context.MODE_PRIVATE);
        reportname = sp.getString("reportname", "");
        companyname = sp.getString("comname", "");
        measureperson = sp.getString("measurepersonname", "");
        phonenum = sp.getString("phonenum", "");

        scanLayout = findViewById(R.id.scan_layout);
        tabLayout = findViewById(R.id.tab_layout);
        scanButton = findViewById(R.id.scan_button);
        scanButton.setOnClickListener(this);
        findViewById(R.id.tab_measure).setOnClickListener(this);
        findViewById(R.id.tab_data).setOnClickListener(this);
        findViewById(R.id.tab_setup).setOnClickListener(this);
        mDeviceAdapter = new DeviceAdapter(this);
        ListView deviceList = findViewById(R.id.device_list);
        deviceList.setAdapter(mDeviceAdapter);
        deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter holds exactly the listed devices, so the position maps straight to
                // the tapped meter.
                connect(mDeviceAdapter.getItem(position));
            }
        });

        // The BleManager singleton is initialised before scan and connect below use it.
        BleManager.getInstance().init(getApplication());
        startService(new Intent(this, WorkService.class));
        requestBlePermissions();
        // The scan starts whether or not the permission request is answered yet; a later press of
        // the scan button starts a new one.
        scan();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // super.onDestroy has already run, so the disconnect callback this may cause returns early
        // in onDisConnected.
        BleManager.getInstance().disconnectAllDevice();
    }

    /**
     * Asks only for what is not granted yet; the scan starts in any case. The app targets SDK 28,
     * so from Android 6 on, Android 12 and later included, scan results need location.
     */
    private void requestBlePermissions() {
        String[] wanted;
        // Below Android 6 permissions are granted at install time, so nothing is asked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            wanted = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        } else {
            return;
        }
        List<String> missing = new ArrayList<>();
        for (String permission : wanted) {
            if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (!missing.isEmpty()) {
            // The answer comes back asynchronously; nothing here waits for it.
            ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), 1);
        }
    }

    @Override
    public void onClick(View v) {
        // Before a connection the three fragments are null, and showTab ignores a null tab.
        switch (v.getId()) {
            case R.id.scan_button:
                scan();
                break;
            case R.id.tab_measure:
                showTab(mainFragment);
                break;
            case R.id.tab_data:
                showTab(dataManageFragment);
                break;
            case R.id.tab_setup:
                showTab(setupFragment);
                break;
        }
    }

    /** Lists every meter found whose advertised name tells its model. */
    private void scan() {
        BleManager.getInstance().scan(new BleScanCallback() {
            @Override
            public void onScanStarted(boolean success) {
                // Each new scan empties the list first, so it shows only devices seen during this
                // scan.
                mDeviceAdapter.clear();
                // The button is disabled only if the scan really started; if it failed to start
                // the button stays enabled so the user can try again.
                scanButton.setEnabled(!success);
            }

            @Override
            public void onScanning(BleDevice result) {
                // Devices whose name gives no model, nameless ones included, never reach the list.
                if (modelOf(result.getName()) >= 0) {
                    mDeviceAdapter.addDevice(result);
                }
            }

            @Override
            public void onScanFinished(List<BleDevice> scanResultList) {
                scanButton.setEnabled(true);
            }
        });
    }

    private void connect(BleDevice device) {
        // A disabled button here means a scan is still running, so it is cancelled before
        // connecting.
        if (!scanButton.isEnabled()) {
            BleManager.getInstance().cancelScan();
        }
        // The button stays disabled while connecting; onConnectFail and onDisConnected enable it
        // again.
        scanButton.setEnabled(false);
        BleManager.getInstance().connect(device, new BleGattCallback() {
            @Override
            public void onStartConnect() {
            }

            @Override
            public void onConnectFail(BleException exception) {
                Toast.makeText(NavigatorActivity.this, R.string.connect_fail, Toast.LENGTH_SHORT).show();
                scanButton.setEnabled(true);
            }

            @Override
            public void onConnectSuccess(BleDevice device, BluetoothGatt gatt, int status) {
                BluetoothGattService service = gatt.getService(UUID.fromString(UUID_SERVICE));
                // Without the service the device is disconnected and no tabs are made, while
                // bleDevice and the characteristic fields keep whatever they held before.
                if (service == null) {
                    Toast.makeText(NavigatorActivity.this, R.string.connect_fail, Toast.LENGTH_SHORT).show();
                    BleManager.getInstance().disconnect(device);
                    return;
                }
                bleDevice = device;
                mBluetoothGattCharacteristic1st_CHAR1 = service.getCharacteristic(charUuid(1));
                mBluetoothGattCharacteristic1st_CHAR2 = service.getCharacteristic(charUuid(2));
                mBluetoothGattCharacteristic1st_CHAR3 = service.getCharacteristic(charUuid(3));
                mBluetoothGattCharacteristic1st_CHAR4 = service.getCharacteristic(charUuid(4));
                mBluetoothGattCharacteristic1st_CHAR5 = service.getCharacteristic(charUuid(5));
                mBluetoothGattCharacteristic1st_CHAR6 = service.getCharacteristic(charUuid(6));
                // Only devices with modelOf of 0 or more are listed, and only listed devices are
                // connected, so the model here is 0 to 3.
                CurrentConnModel = modelOf(device.getName());
                BluetoothStatus = true;
                // Called last, once the device, characteristics, model and status are all set.
                createTabs();
            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
                // onDestroy disconnects too; the fragments can no longer be removed then.
                if (isDestroyed()) {
                    return;
                }
                Toast.makeText(NavigatorActivity.this, R.string.disconnected, Toast.LENGTH_SHORT).show();
                BluetoothStatus = false;
                // removeTabs also copes with a disconnect before any tabs exist, as after a failed
                // service check.
                removeTabs();
                scanButton.setEnabled(true);
            }
        });
    }

    private static UUID charUuid(int n) {
        // For example n = 3 gives 0000fff3-0000-1000-8000-00805f9b34fb; Locale.US keeps the digit
        // in ASCII.
        return UUID.fromString(String.format(Locale.US, UUID_CHAR, n));
    }

    /** The model by the prefix of the advertised name; -1 for anything else. */
    private static int modelOf(String name) {
        if (name == null) {
            return -1;
        } else if (name.startsWith("BTSMN")) {
            return 3;
        } else if (name.startsWith("BGM")) {
            return 0;
        } else if (name.startsWith("MN MR")) {
            return 2;
        } else if (name.startsWith("MN BLE")) {
            return 1;
        }
        return -1;
    }

    /**
     * The three tabs read the model and the characteristics when they create their views, and
     * MainFragment writes DataManageFragment's list when it saves, so all three are added here,
     * after the connection, in one transaction.
     */
    private void createTabs() {
        mainFragment = new MainFragment();
        dataManageFragment = new DataManageFragment();
        setupFragment = new SetupFragment();
        // Only mainFragment is left unhidden, so the measuring tab shows first.
        // commitAllowingStateLoss lets the commit go through even when the callback arrives after
        // the activity's state was saved, at the cost of the change not being restored.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.tab_container, dataManageFragment).hide(dataManageFragment)
                .add(R.id.tab_container, setupFragment).hide(setupFragment)
                .add(R.id.tab_container, mainFragment)
                .commitAllowingStateLoss();
        // The scan list and the tabs share the screen; exactly one of the two layouts is visible
        // at a time.
        scanLayout.setVisibility(View.GONE);
        tabLayout.setVisibility(View.VISIBLE);
    }

    private void removeTabs() {
        // The three fragments are created and cleared together, so a null mainFragment means there
        // is nothing to remove.
        if (mainFragment != null) {
            getSupportFragmentManager().beginTransaction()
                    .remove(mainFragment).remove(dataManageFragment).remove(setupFragment)
                    .commitAllowingStateLoss();
            // With the fields null again, showTab ignores tab presses and isSoundis and
            // isVibrateis return false until the next connect.
            mainFragment = null;
            dataManageFragment = null;
            setupFragment = null;
        }
        tabLayout.setVisibility(View.GONE);
        scanLayout.setVisibility(View.VISIBLE);
    }

    private void showTab(Fragment tab) {
        if (tab == null) {
            return;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The tab is matched by identity; each call shows that one and hides the other two.
        for (Fragment fragment : new Fragment[]{mainFragment, dataManageFragment, setupFragment}) {
            if (fragment == tab) {
                transaction.show(fragment);
            } else {
                transaction.hide(fragment);
            }
        }
        transaction.commitAllowingStateLoss();
    }

    public BleDevice getBleDevice() {
        return bleDevice;
    }

    public BluetoothGattCharacteristic getBluetoothGattCharacteristic1st_CHAR1() {
        return mBluetoothGattCharacteristic1st_CHAR1;
    }

    public BluetoothGattCharacteristic getBluetoothGattCharacteristic1st_CHAR4() {
        return mBluetoothGattCharacteristic1st_CHAR4;
    }

    public BluetoothGattCharacteristic getBluetoothGattCharacteristic1st_CHAR6() {
        return mBluetoothGattCharacteristic1st_CHAR6;
    }

    public String getTime() {
        // 24-hour time from the device clock at the moment of the call, e.g. 14:05:09.
        return new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date());
    }

    /** e.g. 2026年03月05日: month and day zero-padded, with the year, month and day strings. */
    public String getDate() {
        // Calendar.MONTH counts from 0, hence the + 1 below: March gives 2, printed as 03.
        Calendar c = Calendar.getInstance();
        return String.format(Locale.US, "%d%s%02d%s%02d%s", c.get(Calendar.YEAR), getString(R.string.year),
                c.get(Calendar.MONTH) + 1, getString(R.string.month), c.get(Calendar.DAY_OF_MONTH), getString(R.string.day));
    }

    public boolean isSoundis() {
        // False whenever no tabs exist, i.e. before a connection or after a disconnect.
        return setupFragment != null && setupFragment.isSound();
    }

    public boolean isVibrateis() {
        return setupFragment != null && setupFragment.isVibrate();
    }

    /**
     * onCreate reloads these fields from the preferences, so a value set only here is gone once
     * the activity is created again.
     */
    public void setreportname(String reportname) {
        this.reportname = reportname;
    }

    public String getreportname() {
        return reportname;
    }

    public void setcompanyname(String companyname) {
        this.companyname = companyname;
    }

    public String getcompanyname() {
        return companyname;
    }

    public void setmeasureperson(String measureperson) {
        this.measureperson = measureperson;
    }

    public String getmeasureperson() {
        return measureperson;
    }

    public void setphonenum(String phonenum) {
        this.phonenum = phonenum;
    }

    public String getphonenum() {
        return phonenum;
    }

    public void openPDFFiles(String url) {
        // The url is passed on unchanged.
        openPDFInBrowser(this, url);
    }

    public void openPDFInBrowser(Context context, String url) {
        try {
            // The url goes to whatever app handles ACTION_VIEW for it; if none does, the
            // ActivityNotFoundException is caught and a toast tells the user.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "没有可以打开此文件的应用", Toast.LENGTH_SHORT).show();
        }
    }
}
