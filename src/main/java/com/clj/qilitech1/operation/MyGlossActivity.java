/*
 * An AppCompat activity whose onCreate only hands off to the superclass. It declares static slots
 * shared by every instance: a service UUID string, a characteristic UUID string and three GATT
 * characteristics, plus a bundle key constant. The strings start empty, the characteristics start
 * null, and onCreate leaves all of them as they are.
 */
package com.clj.qilitech1.operation;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AppCompatActivity;

public class MyGlossActivity extends AppCompatActivity {
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;

    public static String UUID_Service="";
    public static String UUID_CHAR6="";
    private BluetoothGattService mBluetoothGattService;
    static BluetoothGattCharacteristic gattCharacteristic_char1=null;
    static BluetoothGattCharacteristic gattCharacteristic_char5=null;
    static BluetoothGattCharacteristic gattCharacteristic_char6=null;
    public static final String KEY_DATA = "key_data";

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }
}
