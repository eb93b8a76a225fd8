/*
 * Sends start and stop commands for continuous mode to a connected BLE device through the FastBle
 * BleManager. onCreateView inflates the layout and binds the two buttons. onActivityCreated then
 * fetches the device and the CHAR1 characteristic from the host NavigatorActivity and wires each
 * button to vibrate and write a one-byte command to that characteristic. Write callbacks go
 * through runOnUiThread, which drops them once the fragment is detached.
 */
package com.clj.qilitech1.operation.fragment;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.utils.HexUtil;
import com.clj.qilitech1.R;
import com.clj.qilitech1.operation.NavigatorActivity;

public class ContinueModeFragment extends Fragment {
    private Vibrator vibrator;
    private Button btn_start;
    private Button btn_stop;
    private BleDevice bleDevice;
    private TextView txt;
    private Button set_seq;

    /**
     * Hex text is turned into bytes by HexUtil.hexStringToBytes on each click; each two-character
     * string gives a single byte, so "12" is sent as 0x12.
     */
    private String StartContinueMode="12";
    private String StopContinueMode="13";
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so no layout parameters are generated for the root here; the
        // fragment manager attaches the returned view itself.
        View v = inflater.inflate(R.layout.fragment_continue_mode,null);
        // This binding has to happen before onActivityCreated, because that method sets click
        // listeners on the buttons found here.
        initView(v);

        return v;

    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast needs the host to be NavigatorActivity. The device and characteristic are read
        // once here and captured by both listeners, so later changes in the host are not seen by
        // these buttons.
        final BleDevice bleDevice = ((NavigatorActivity) getActivity()).getBleDevice();
        // If the host returns null here, each click ends in a NullPointerException at
        // getService().
        final BluetoothGattCharacteristic mBluetoothGattCharacteristic_CHAR1 = ((NavigatorActivity) getActivity()).getBluetoothGattCharacteristic1st_CHAR1();
        vibrator = (Vibrator)getActivity().getSystemService(Context.VIBRATOR_SERVICE);
        btn_start.setOnClickListener(new View.OnClickListener() {
            @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
            @Override
            public void onClick(View v) {   //start
                // 100 ms of vibration as click feedback, given before the write is queued.
                vibrator.vibrate(100);
                // The service UUID comes from the characteristic itself, so the write always
                // targets the service that owns CHAR1.
                BleManager.getInstance().write(
                        bleDevice,
                        mBluetoothGattCharacteristic_CHAR1.getService().getUuid().toString()
                        , mBluetoothGattCharacteristic_CHAR1.getUuid().toString()
                        , HexUtil.hexStringToBytes(StartContinueMode)
                        , new BleWriteCallback() {
                            @Override
                            public void onWriteSuccess(final int current, final int total, final byte[] justWrite) {
                                // A successful write needs no UI change, so this runnable is
                                // empty.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                    }
                                });
                            }

                            @Override
                            public void onWriteFailure(final BleException exception) {
                                // A failed write shows a short retry toast, posted through the
                                // guarded runOnUiThread below.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(getActivity(), "写入失败，请重试", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        });
            }
        });


        btn_stop.setOnClickListener(new View.OnClickListener() {
            @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
            @Override
            public void onClick(View v) {   //stop
                vibrator.vibrate(100);
                // Same write path as start; only the command byte differs.
                BleManager.getInstance().write(
                        bleDevice,
                        mBluetoothGattCharacteristic_CHAR1.getService().getUuid().toString()
                        , mBluetoothGattCharacteristic_CHAR1.getUuid().toString()
                        , HexUtil.hexStringToBytes(StopContinueMode)
                        , new BleWriteCallback() {
                            @Override
                            public void onWriteSuccess(final int current, final int total, final byte[] justWrite) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                    }
                                });
                            }

                            @Override
                            public void onWriteFailure(final BleException exception) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(getActivity(), "写入失败，请重试", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        });
            }
        });
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void initView(View v) {
        btn_start = v.findViewById(R.id.bt_start);
        btn_stop = v.findViewById(R.id.bt_stop);

    }

    /**
     * BLE callbacks may arrive after the fragment has left its activity. The isAdded and null
     * checks drop the runnable in that case instead of calling into a missing activity.
     */
    private void runOnUiThread(Runnable runnable){
        if(isAdded() && getActivity() != null){
            getActivity().runOnUiThread(runnable);
        }
    }
}
