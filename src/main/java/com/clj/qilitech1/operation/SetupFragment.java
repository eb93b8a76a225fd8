/*
 * Runs the settings screen of an app that talks to a measuring device over Bluetooth LE and to a
 * classic Bluetooth printer. onCreateView loads report details, an engineer flag and a model code
 * from the "data" shared preferences, binds the row views in initView, attaches a listener to
 * every row in showData, and passes the report details to the hosting NavigatorActivity. Most
 * handlers open an AlertDialog whose fields are filled by an asynchronous BleManager read or
 * notification on one of NavigatorActivity's static characteristics, and whose OK button packs the
 * edited fields into a byte array and writes it back. NavigatorActivity.CurrentConnModel selects
 * which characteristic and byte layout each handler uses, while printer connection runs through
 * WorkService's work thread, which reports back to the static MHandler. Dialog widgets sit in
 * static fields that each dialog rebinds when it opens, so callbacks that go through those fields
 * reach the most recently opened dialog.
 */
package com.clj.qilitech1.operation;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleReadCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.utils.HexUtil;
import com.clj.qilitech1.GlossData;
import com.clj.qilitech1.GroupData;
import com.clj.qilitech1.R;
import com.clj.qilitech1.adapter.DeviceAdapter;
import com.clj.qilitech1.myprinter.WorkService;
import com.clj.qilitech1.myprinter.WorkThread;
import cn.pedant.SweetAlert.SweetAlertDialog;
import com.suke.widget.SwitchButton;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.litepal.crud.DataSupport;

/**
 * 设置界面
 */
public class SetupFragment extends Fragment {
    /**
     * Set only by the sw_vibrate listener and read through isVibrate(). It is neither saved to nor
     * loaded from preferences in this class, so it starts false for each new fragment instance.
     */
    public boolean vibrate;               //是否开启震动
    /**
     * Set only by the sw_sound listener and read through isSound(); like vibrate it starts false
     * and is not persisted here.
     */
    public boolean sound;                 //是否有声音

    public boolean isVibrate() {
        return vibrate;
    }

    public boolean isSound() {
        return sound;
    }

    /**
     * Rows of the settings layout, bound once per onCreateView by initView. showData attaches a
     * click or change listener to each of them, so initView has to run first or those calls meet
     * null fields.
     */
    private SwitchButton sw_vibrate;
    private SwitchButton sw_sound;
    private TextView report_info;
    private TextView connect_btprint;
    private TextView empty_group_info;
    private TextView empty_alldata;
    private TextView userManual;
    private TextView APPmanual;
    private TextView productInfo;
    private TextView modiInfo;
    private TextView modiPara;
    private TextView modilinearfit;
    private TextView aboutAPP;
    private TextView quitApp;
    /**
     * Views inside the product-info dialog. They are reassigned each time that dialog is inflated,
     * so a notification that arrives after a second dialog has opened writes into the newer
     * dialog's views.
     */
    private TextView serialno;
    private TextView manufacturedate;
    private TextView productname;
    private TextView devName;
    private TextView devMacAddress;
    private TextView noConnection;
    /**
     * Name and MAC of the current BleDevice, copied only when the product-info dialog finds a
     * device; they stay null until then.
     */
    public String devicename;
    public String macaddress;
    /**
     * Report header fields. onCreateView loads them from the "data" preferences, giving an empty
     * string when never saved, and the report dialog's OK button rewrites them, the preferences
     * and NavigatorActivity's copies together.
     */
    public String reportname;
    public String comname;
    public String measurepersonname;
    public String phonenum;

    /**
     * EditTexts of the report dialog. They are static and rebound on every open, so the OK
     * listener reads from the dialog that was opened last.
     */
    public static EditText reportName, comName, measurepersonName, phoneNum;

    /**
     * Widgets of the engineering dialogs: parameters, model and serial info, model choice and
     * linear fit. Each field is assigned when its dialog is inflated, and the asynchronous BLE
     * callbacks write into whatever the field holds when they run. Until the matching dialog has
     * been opened once, these fields are null.
     */
    public static RadioGroup lanchoice_RG;
    public static CheckBox QiLi_LOGO;
    public static CheckBox debugonoff;
    public static TextView curCalvalue20, curCalvalue60, curCalvalue85, curAmpFactor20, curAmpFactor60, curAmpFactor85, curAutoOffTime, curBtAdTime;
    public static EditText newCalvalue20, newCalvalue60, newCalvalue85, newAmpFactor20, newAmpFactor60, newAmpFactor85, newAutooffTime, newBtAdvTime;
    public static TextView curModel, curSerialNo, curManufactureDate;
    public static EditText newModel, newSerialNumber, newManufactureDate;
    public static RadioGroup Model_ChoiceRG1, Model_ChoiceRG2, Model_ChoiceRG3, Model_ChoiceRG4;
    public static RadioButton MN20RB, MN45RB, MN60RB, MN75RB, MN85RB, MN60LRB, MN60CRB, MN60DRB, MN60HRB, MN60CHRB, MNRRB, MNBRB, MNWRB, MNB2RB, MN26RB, MN68RB, MN268RB, MN28RB;
    public static Button linearfit_geo_choice, emptyvalue;
    /**
     * Seven segment rows of the linear-fit dialog. Index i in each of the four arrays is the same
     * segment, and every reader and writer of the 42-byte, 80-byte and 126-byte blocks walks i
     * from 0 to 6 across all four arrays together.
     */
    public static EditText[] startvalue = new EditText[7];
    public static EditText[] endvalue = new EditText[7];
    public static EditText[] linearfitvalue = new EditText[7];
    public static Button[] linearfitmode = new Button[7];
    public static RadioGroup linearfit_geo_RG;
    public static RadioGroup RG;
    public static RadioButton NoneRB, ProgressiveRB, DecrementRB, Progressive_zeroRB, Decrement_zeroRB, All_addRB, ALL_subtractRB;
    public static RadioButton linearfit20geo, linearfit60geo, linearfit85geo;
    public static RadioButton chnRB, engRB;
    /**
     * Values of AppLanguage, chosen in showData from the locale's country. They only decide the
     * date pattern in the product-info dialog on the model 0 path.
     */
    private static final int Chinese = 0x00;
    private static final int English = 0x01;
    private int AppLanguage;
    /**
     * Loaded from the "EngineerMode" preference and set true by ten quick taps in the product-info
     * dialog. initView reads it to show the parameter, info and linear-fit rows; nothing in this
     * class sets it back to false.
     */
    private boolean EngineerMode = false;
    /**
     * True after MHandler receives a connect result whose arg1 is 1, false again after the
     * disconnect branch runs. The connect row's click handler chooses between listing printers and
     * disconnecting by this flag alone.
     */
    private boolean btPrintflag = false;
    /**
     * Taken from NavigatorActivity in showData and again in the product-info path; each BleManager
     * call in this class passes it as the target. It can be null when no device is connected.
     */
    public BleDevice bleDevice;
    /**
     * Map keys of each printer entry built by getBoundedPrinters. The SimpleAdapter binds them, in
     * this order, to the icon, name and MAC views of a list row, and the item click reads the name
     * and MAC back by the same keys.
     */
    public static final String ICON = "ICON";
    public static final String PRINTERNAME = "PRINTERNAME";
    public static final String PRINTERMAC = "PRINTERMAC";
    /**
     * Loaded from the "current_model" preference with MN60 as the default; this class reads it
     * into the static field but does not write it back.
     */
    public static int CurrentModel;
    /**
     * Model codes as stored in byte 20 of the 21-byte info block. The info dialog checks the radio
     * button whose code matches the byte it reads and, on OK, writes the code of the checked
     * button back. The codes run from 0x00 to 0x11 without gaps.
     */
    public static final int MN20 = 0x00;
    public static final int MN45 = 0x01;
    public static final int MN60 = 0x02;
    public static final int MN75 = 0x03;
    public static final int MN85 = 0x04;
    public static final int MN60_L = 0x05;
    public static final int MN60_C = 0X06;
    public static final int MN60_D = 0X07;
    public static final int MN60_H = 0X08;
    public static final int MN60_CH = 0X09;
    public static final int MN_W = 0X0A;
    public static final int MN_B = 0X0B;
    public static final int MN_B2 = 0X0C;
    public static final int MN_R = 0X0D;
    public static final int MN268 = 0X0E;
    public static final int MN26 = 0X0F;
    public static final int MN68 = 0X10;
    public static final int MN28 = 0X11;
    /**
     * Re-entry guard for MyRadioGroupOnCheckedChangedListener. clearCheck on the other groups
     * fires their own listeners; with the flag set they return at once, so one user choice clears
     * the other groups exactly once.
     */
    public static Boolean changeedGroup = false;
    public static boolean highRange = false;
    /**
     * Second run of codes, 0x12 to 0x1F, following directly after MN28. MULTIROLE shares the value
     * 0x12 with SMN20, and 0x12, which is 18, is also the model byte that makes the info dialog
     * hide all four model groups.
     */
    public static final int SMN20 = 0x12;
    public static final int SMN45 = 0x13;
    public static final int SMN60 = 0x14;
    public static final int SMN75 = 0x15;
    public static final int SMN85 = 0x16;
    public static final int SMN60_C = 0X17;
    public static final int SMN_W = 0X18;
    public static final int SMN_B = 0X19;
    public static final int SMN_B2 = 0X1A;
    public static final int SMN_R = 0X1B;
    public static final int SMN26 = 0X1C;
    public static final int SMN28 = 0X1D;
    public static final int SMN68 = 0X1E;
    public static final int SMN268 = 0X1F;
    public static final int MULTIROLE = 0X12;
    /**
     * Indices into the first dimension of the 3 x 42 char5value array and the values curChoicedGeo
     * takes: 0 for the 20° block, 1 for 60° and 2 for 85°. They match the order in which the
     * 126-byte block is split on read and joined on save.
     */
    private static int GEOMETRY20 = 0x00;
    private static int GEOMETRY60 = 0x01;
    private static int GEOMETRY85 = 0x02;
    /**
     * Which 42-byte block of char5value the fields currently show. saveCurGeoValue writes the
     * fields into this block, so it has to name the block on screen before any save; the read
     * callback and the geometry dialog both set it before refilling the fields.
     */
    public static int curChoicedGeo;
    /**
     * Hex strings that HexUtil.hexStringToBytes turns into a single command byte each. They are
     * written to CHAR2 when CurrentConnModel is 3, with write callbacks that ignore both outcomes.
     */
    private String readParameter = "14";
    private String readLinearFit = "15";
    private String readInfo = "17";
    /**
     * Handler that WorkService calls back on. It holds the fragment through a WeakReference, so
     * registering the handler with WorkService does not by itself keep a fragment alive after its
     * activity drops it.
     */
    static class MHandler extends Handler {
        WeakReference<SetupFragment> mFragment;

        MHandler(SetupFragment fragment) {
            mFragment = new WeakReference<SetupFragment>(fragment);
        }

        /**
         * A Handler built with the no-argument constructor uses the looper of the thread that made
         * it; this one is made in a click listener on the main thread, so this method may touch
         * views directly.
         */
        @Override
        public void handleMessage(Message msg) {
            SetupFragment theFragment = mFragment.get();
            // A result that comes after the fragment was collected or taken off its activity
            // has no view or context left to show it in.
            if (theFragment == null || !theFragment.isAdded()) {
                return;
            }
            // Only the connect result is handled; any other message WorkService delivers falls
            // through the switch and changes nothing.
            switch (msg.what) {
                // printer connection result, arg1 == 1 means connected
                case WorkThread.MSG_CONNECT_RESULT:
                    // Only arg1 == 1 changes the button text and the flag; any other value leaves
                    // both unchanged, so after a failed attempt the row still offers to connect.
                    switch (msg.arg1) {
                        case 1:
                            theFragment.connect_btprint.setText(R.string.disconnect_btprinter);
                            theFragment.btPrintflag = true;
                            break;
                    }
                    // The toast text uses the same arg1 test as the switch, so exactly one of the
                    // two messages shows for each result.
                    Toast.makeText(theFragment.getActivity(), theFragment.getString(msg.arg1 == 1 ? R.string.connected : R.string.connect_fail), Toast.LENGTH_SHORT).show();
                    Log.v("ContentValues", "Connect Result: " + msg.arg1);
                    // progressDialog is created in the connect click before connectBt runs. It is
                    // not cancelable, so it stays up until this message reaches the added fragment.
                    theFragment.progressDialog.cancel();
                    break;
            }
        }
    }

    /**
     * Printer list of the open connect dialog, rebuilt on every click. The item click looks up
     * entries by list position, which matches because the adapter shows this same list in the same
     * order.
     */
    private static List<Map<String, Object>> boundedPrinters;
    private static ListView listView;
    /**
     * Replaced by a new MHandler on every connect click and registered with WorkService each time.
     */
    private static Handler mHandler = null;
    /**
     * Created each time the printer list opens, shown when a printer is picked, and cancelled by
     * MHandler when the connect result arrives.
     */
    private ProgressDialog progressDialog;
    private DeviceAdapter mDeviceAdapter;

    /**
     * Fragments need a public constructor with no arguments so the framework can recreate them,
     * for example after a configuration change.
     */
    public SetupFragment() {

    }

    @SuppressLint("InflateParams")
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null parent ignores the root's layout parameters, which the
        // SuppressLint annotation acknowledges; the fragment manager attaches the returned view
        // itself.
        View v = inflater.inflate(R.layout.fragment_setup, null);
        // Every value read here has a default, so a first run gets empty report fields, engineer
        // mode off and model MN60.
        SharedPreferences sp = getActivity().getSharedPreferences("data", Context.MODE_PRIVATE);
        reportname = sp.getString("reportname", "");
        comname = sp.getString("comname", "");
        measurepersonname = sp.getString("measurepersonname", "");
        phonenum = sp.getString("phonenum", "");
        EngineerMode = sp.getBoolean("EngineerMode", false);
        CurrentModel = sp.getInt("current_model", MN60);
        // Order matters: EngineerMode is loaded above before initView decides the engineering
        // rows' visibility from it, and initView binds the rows before showData attaches listeners
        // to them.
        initView(v);
        showData();
        // Pushes the values just loaded to NavigatorActivity, so the activity holds the saved
        // report details even if the report dialog is never opened.
        readReportInfo();
        return v;
    }

    /**
     * Pushes the four report fields to NavigatorActivity. The cast means this fragment only works
     * inside a NavigatorActivity; any other host throws ClassCastException here.
     */
    private void readReportInfo() {
        ((NavigatorActivity) getActivity()).setreportname(reportname);
        ((NavigatorActivity) getActivity()).setcompanyname(comname);
        ((NavigatorActivity) getActivity()).setmeasureperson(measurepersonname);
        ((NavigatorActivity) getActivity()).setphonenum(phonenum);
    }

    /**
     * Picks the language, takes the current BLE device and attaches a listener to each settings
     * row. It runs once per onCreateView, so the listeners belong to the freshly inflated rows.
     */
    @SuppressLint("SetTextI18n")
    private void showData() {
        bleDevice = ((NavigatorActivity) getActivity()).getBleDevice();
        // getCountry returns the country code of the configuration's locale. Only "CN" gives
        // Chinese; every other code, including an empty one, gives English. A locale of zh_TW, for
        // example, yields "TW" and therefore English.
        String country = getResources().getConfiguration().locale.getCountry();
        if (country.equals("CN")) {
            AppLanguage = Chinese;
        } else {
            AppLanguage = English;
        }
        // The listener both updates the field and confirms with a toast, so the field stays false
        // until this listener runs with isChecked true.
        sw_vibrate.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                if (isChecked) {
                    vibrate = true;
                    Toast.makeText(getActivity(), R.string.vibration_on, Toast.LENGTH_SHORT).show();
                } else {
                    vibrate = false;
                    Toast.makeText(getActivity(), R.string.vrbration_off, Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Same pattern as the vibrate switch, driving the sound field and its two toasts.
        sw_sound.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                if (isChecked) {
                    sound = true;
                    Toast.makeText(getActivity(), R.string.sound_on, Toast.LENGTH_SHORT).show();

                } else {
                    sound = false;
                    Toast.makeText(getActivity(), R.string.sound_off, Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Opens a dialog with the four report fields filled from the current values; OK copies
        // them to this fragment, NavigatorActivity and the preferences, while Cancel changes
        // nothing.
        report_info.setOnClickListener(new View.OnClickListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onClick(View v) {
                // A new view and new EditTexts are made per click, so text typed into a cancelled
                // dialog is gone the next time it opens.
                View view = getLayoutInflater().inflate(R.layout.report_info, null);
                reportName = view.findViewById(R.id.report_name);
                comName = view.findViewById(R.id.company_name);
                measurepersonName = view.findViewById(R.id.measureperson_name);
                phoneNum = view.findViewById(R.id.phone_number);
                // Only non-empty values are put into the fields, so a never-saved value leaves the
                // field as inflated.
                if (!TextUtils.isEmpty(reportname))
                    reportName.setText(reportname);
                if (!TextUtils.isEmpty(comname))
                    comName.setText(comname);
                if (!TextUtils.isEmpty(measurepersonname))
                    measurepersonName.setText(measurepersonname);
                if (!TextUtils.isEmpty(phonenum))
                    phoneNum.setText(phonenum);
                // The OK listener reads the static EditTexts, which at that point still point at
                // this dialog's fields because no other report dialog can be open over it.
                AlertDialog reportNamedialog = new AlertDialog.Builder(getActivity()).setView(view)
                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Fields are read as they are, empty ones included, so clearing a
                                // field and pressing OK stores an empty string under that key.
                                reportname = reportName.getText().toString();
                                comname = comName.getText().toString();
                                measurepersonname = measurepersonName.getText().toString();
                                phonenum = phoneNum.getText().toString();
                                ((NavigatorActivity) getActivity()).setreportname(reportname);
                                ((NavigatorActivity) getActivity()).setcompanyname(comname);
                                ((NavigatorActivity) getActivity()).setmeasureperson(measurepersonname);
                                ((NavigatorActivity) getActivity()).setphonenum(phonenum);
                                // Same keys that onCreateView reads. apply() updates the in-memory
                                // preferences at once and writes to disk in the background without
                                // blocking this click.
                                SharedPreferences sp = getActivity().getSharedPreferences("data", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = sp.edit();
                                editor.putString("reportname", reportname);
                                editor.putString("comname", comname);
                                editor.putString("measurepersonname", measurepersonname);
                                editor.putString("phonenum", phonenum);
                                editor.apply();
                                dialog.dismiss();
                            }
                        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).create();
                reportNamedialog.show();
            }
        });
        // One row toggles the printer link. While btPrintflag is false a click lists the paired
        // devices; while it is true the click tears the connection down.
        connect_btprint.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (btPrintflag == false) {
                    // A fresh handler bound to this fragment is registered before any connection
                    // starts, so the result message has a receiver.
                    mHandler = new MHandler(SetupFragment.this);
                    WorkService.addHandler(mHandler);
                    // View.inflate with a null root gives a detached view that the AlertDialog
                    // below takes as its content.
                    View view = View.inflate(getActivity(), R.layout.btpaired, null);
                    listView = view.findViewById(R.id.listViewSettingConnect);
                    // The list comes from the adapter's bonded devices at click time, so a printer
                    // paired afterwards shows up only on the next click.
                    boundedPrinters = getBoundedPrinters();
                    // The from-keys and to-ids are matched by position: ICON to the icon view,
                    // PRINTERNAME to the name view, PRINTERMAC to the MAC view.
                    SimpleAdapter adapter = new SimpleAdapter(getActivity(), boundedPrinters,
                            R.layout.btpairedlist,
                            new String[]{ICON, PRINTERNAME, PRINTERMAC},
                            new int[]{R.id.btListItemPrinterIcon, R.id.tvListItemPrinterName, R.id.tvListItemPrinterMac});
                    listView.setAdapter(adapter);
                    // Created here, before any printer is picked, because both the item click
                    // below and MHandler use this field.
                    progressDialog = new ProgressDialog(getActivity());
                    final AlertDialog printerDialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.choose_btprinter)
                            .setView(view).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).create();
                    // Picking a row shows the progress dialog, starts the connection for that
                    // row's address and closes the list.
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // position indexes boundedPrinters directly; the adapter was built
                            // from the same list, so the row and the entry match.
                            String mac = (String) boundedPrinters.get(position).get(PRINTERMAC);
                            String name = (String) boundedPrinters.get(position).get(PRINTERNAME);
                            progressDialog.setMessage(getString(R.string.connecting) + " " + name);
                            progressDialog.setIndeterminate(true);
                            progressDialog.setCancelable(false);
                            progressDialog.show();
                            // The connection runs on WorkService's work thread. Its result comes
                            // back to MHandler as message MSG_CONNECT_RESULT, which updates the
                            // button and closes the progress dialog.
                            WorkService.workThread.connectBt(mac);
                            // The list dialog closes right after the connection is started; the
                            // progress dialog keeps the screen busy until the result arrives.
                            printerDialog.dismiss();
                        }
                    });
                    // Shown after the item listener is set, so no tap can reach the list before it
                    // has a handler.
                    printerDialog.show();
                } else {
                    // Disconnect calls go out for all four transports of the work thread, and the
                    // button and flag reset at once without waiting for any reply.
                    WorkService.workThread.disconnectBle();
                    WorkService.workThread.disconnectBt();
                    WorkService.workThread.disconnectNet();
                    WorkService.workThread.disconnectUsb();
                    connect_btprint.setText(R.string.connect_btprint);
                    btPrintflag = false;
                    // The toast reuses the text resource that the connected button shows.
                    Toast.makeText(getActivity(), R.string.disconnect_btprinter, Toast.LENGTH_SHORT).show();
                }
            }
        });
        // After confirmation every GroupData row is deleted through LitePal's
        // DataSupport.deleteAll, and the same alert turns into a success message.
        empty_group_info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE)
                        .setTitleText(getString(R.string.delete_group))
                        .setContentText(getString(R.string.confirm_delete_group))
                        .setConfirmText(getString(R.string.yes_delete))
                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {
                                DataSupport.deleteAll(GroupData.class);
                                // The confirm listener is cleared while switching to the success
                                // type, so a second press of the confirm button does not run the
                                // delete again.
                                sDialog.setTitleText(getString(R.string.deleted))
                                        .setContentText(getString(R.string.delete_all_data))
                                        .setConfirmText(getString(R.string.ok))
                                        .setConfirmClickListener(null)
                                        .changeAlertType(SweetAlertDialog.SUCCESS_TYPE);
                            }
                        })
                        .setCancelText(getString(R.string.cancel))
                        .show();

            }
        });
        // Same confirm-then-delete flow as the group row, but it removes every GlossData row.
        empty_alldata.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE)
                        .setTitleText(getString(R.string.delete_data))
                        .setContentText(getString(R.string.confirm_delete_data))
                        .setConfirmText(getString(R.string.yes_delete))
                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {
                                // deleteAll with only a class and no conditions removes all rows
                                // of that table.
                                DataSupport.deleteAll(GlossData.class);
                                sDialog.setTitleText(getString(R.string.deleted))
                                        .setContentText(getString(R.string.delete_all_data))
                                        .setConfirmText(getString(R.string.ok))
                                        .setConfirmClickListener(null)
                                        .changeAlertType(SweetAlertDialog.SUCCESS_TYPE);
                            }
                        })
                        .setCancelText(getString(R.string.cancel))
                        .show();
            }
        });
        // Hands a fixed document location to NavigatorActivity.openPDFFiles and then starts an
        // activity by action string; both run on every click, one after the other.
        APPmanual.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((NavigatorActivity) getActivity()).openPDFFiles("https://downloads.example/APP_Manual.pdf");
                // The activity is found by its action string rather than by class, so whatever
                // component declares that action receives this Intent.
                Intent sIntent = new Intent("com.clj.qilitech1.activity.ACTION_START");
                startActivity(sIntent);
            }
        });

        userManual.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Chooses a manual by connection model: 0, 1 and 3 each open their own document in
                // a browser through NavigatorActivity; any other value, 2 included, does nothing.
                switch (NavigatorActivity.CurrentConnModel) {
                    case 0:
                        ((NavigatorActivity) getActivity()).openPDFInBrowser(getContext(), "http://www.vendor.example/manuals/BGMUserManual.pdf");
                        break;
                    case 1:
                        ((NavigatorActivity) getActivity()).openPDFInBrowser(getContext(), "https://downloads.example/MN_BLE_UserManual.pdf");
                        break;
                    case 3:
                        ((NavigatorActivity) getActivity()).openPDFInBrowser(getContext(), "https://downloads.example/BTSMN_MANUAL.pdf");
                        break;
                    default:
                        break;
                }
            }
        });

        // Opens the product-info dialog. On the model 0 path the data arrives later through a
        // notification; on any other model it is taken at once from MainFragment.char1value. The
        // dialog also carries the ten-tap switch into engineer mode.
        productInfo.setOnClickListener(new View.OnClickListener() {
            @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
            @Override
            public void onClick(View v) {
                // Inflated per click, so the views bound below belong to this dialog only.
                final View view = getLayoutInflater().inflate(R.layout.productinfo_layout, null);
                // Local final because only the tap listener further down needs it.
                final TextView bondInfor = view.findViewById(R.id.bondinformation);
                productname = view.findViewById(R.id.productname);
                serialno = view.findViewById(R.id.serialno);
                manufacturedate = view.findViewById(R.id.manufacturedate);
                devName = view.findViewById(R.id.devname);
                devMacAddress = view.findViewById(R.id.devmacaddress);
                // Notification on CHAR4 is enabled first and only its success callback sends the
                // request on CHAR1, so the reply cannot arrive before this code is listening for
                // it.
                if (NavigatorActivity.CurrentConnModel == 0) {
                    // The static CHAR4 field is refreshed from the activity's getter before the
                    // null check, so the check sees the activity's current handle.
                    NavigatorActivity.mBluetoothGattCharacteristic1st_CHAR4 = ((NavigatorActivity) getActivity()).getBluetoothGattCharacteristic1st_CHAR4();
                    if (NavigatorActivity.mBluetoothGattCharacteristic1st_CHAR4 != null) {
                        BleManager.getInstance().notify(
                                bleDevice,
                                NavigatorActivity.mBluetoothGattCharacteristic1st_CHAR4.getService().getUuid().toString(),
                                NavigatorActivity.mBluetoothGattCharacteristic1st_CHAR4.getUuid().toString(),
                                new BleNotifyCallback() {
                                    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
                                    @Override
                                    public void onNotifySuccess() {
                                        // HexUtil.hexStringToBytes turns this two-character hex
                                        // string into a single command byte, written to CHAR1; the
                                        // write callbacks ignore both outcomes.
                                        String readLongdata = "13";
                                        // Without a CHAR1 handle no request goes out, so the
                                        // notification stays enabled but the dialog's fields
                                        // remain empty.
                                        if (NavigatorActivity.mBluetoothGattCharacteristic1st_CHAR1 != null) {
                                            BleManager.getInstance().write(
                                                    bleDevice,
                                                    NavigatorActivity.mBluetoothGattCharacteristic1st_CHAR1.getService().getUuid().toString(),
                                                    NavigatorActivity.mBluetoothGattCharacteristic1st_CHAR1.getUuid().toString(),
                                                    HexUtil.hexStringToBytes(readLongdata),
                                                    new BleWriteCallback() {
                                                        @Override
                                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                                        }

                                                        @Override
                                                        public void onWriteFailure(BleException exception) {
                                                        }
                                                    });
                                        }
                                    }

                                    @Override
                                    public void onNotifyFailure(final BleException exception) {
                                    }

                                    @Override
                                    public void onCharacteristicChanged(final byte[] data) {
                                        // runOnUiThread here is this class's helper, which only
                                        // posts while the fragment is added, so a reply after the
                                        // fragment is gone is dropped.
                                        runOnUiThread(new Runnable() {
                                            @SuppressLint("SetTextI18n")
                                            @Override
                                            public void run() {
                                                // Reply layout: bytes 0..7 are the model text, 8..13
                                                // the serial text, and 14..17 four small numbers,
                                                // the first two printed together as the year, then
                                                // month and day. new String uses the platform's
                                                // default charset. %2d pads with a space, not a
                                                // zero, so a month byte of 5 prints as " 5".
                                                String str = new String(data);
                                                String dateText, dateTextEn;
                                                // substring(0, 8) and (8, 14) need at least 14
                                                // decoded characters; a shorter reply throws
                                                // StringIndexOutOfBoundsException inside the posted
                                                // Runnable.
                                                productname.setText(str.substring(0, 8));
                                                serialno.setText(str.substring(8, 14));
                                                // Chinese puts the two year numbers first; English
                                                // prints month and day first, taking bytes 16, 17,
                                                // 14 and 15 in that order.
                                                switch (AppLanguage) {
                                                    case Chinese:
                                                        dateText = String.format("%2d%2d年%2d月%2d日", data[14], data[15], data[16], data[17]);
                                                        manufacturedate.setText(dateText);
                                                        break;
                                                    case English:
                                                        dateTextEn = String.format("%2d/%2d/%2d%2d", data[16], data[17], data[14], data[15]);
                                                        manufacturedate.setText(dateTextEn);
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                // With no device the name view shows the
                                                // no-connection text and the MAC view stays as
                                                // inflated.
                                                if (bleDevice != null) {
                                                    devicename = bleDevice.getName();
                                                    macaddress = bleDevice.getMac();
                                                    devName.setText(devicename);
                                                    devMacAddress.setText(macaddress);
                                                } else {
                                                    devName.setText(R.string.no_connection);
                                                }
                                            }
                                        });
                                    }
                                });
                    }
                } else {
                    // Other models read the same byte layout from MainFragment.char1value, which
                    // must already hold at least 20 bytes when this row is clicked. The Chinese
                    // date pattern is used here whatever AppLanguage says.
                    String str = new String(MainFragment.char1value);
                    String dateText;
                    productname.setText(str.substring(0, 8));
                    serialno.setText(str.substring(8, 14));
                    dateText = String.format("%2d%2d年%2d月%2d日", MainFragment.char1value[14], MainFragment.char1value[15], MainFragment.char1value[16], MainFragment.char1value[17], MainFragment.char1value[18], MainFragment.char1value[19]);
                    manufacturedate.setText(dateText);
                    // bleDevice is fetched again here, so the name and MAC come from the
                    // activity's device at the moment of the click.
                    bleDevice = ((NavigatorActivity) getActivity()).getBleDevice();
                    if (bleDevice != null) {
                        devicename = bleDevice.getName();
                        macaddress = bleDevice.getMac();
                        devName.setText(devicename);
                        devMacAddress.setText(macaddress);
                    } else {
                        devName.setText(R.string.no_connection);
                    }
                }
                // The positive listener is empty; AlertDialog closes itself after a button click,
                // so OK and Cancel both just close this dialog.
                final AlertDialog productInfoDialog = new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.Product_Info)
                        .setView(view)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                            }
                        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).create();
                // Shown before the tap listener is attached; the listener works from then on
                // because it lives on a view inside this dialog.
                productInfoDialog.show();
                // Ten-tap detector. mHits holds the times of the last ten taps: each tap shifts
                // the array left by one and stores the current uptime at the end. When the oldest
                // of the ten is within 3000 ms of now, ten taps fell inside three seconds. Taps at
                // 0, 300, ..., 2700 ms leave mHits[0] = 0, which is at least 2700 - 3000, so the
                // tenth tap triggers; an eleventh at 2900 ms triggers again.
                final long[] mHits = new long[10];
                bondInfor.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        System.arraycopy(mHits, 1, mHits, 0, mHits.length - 1);
                        mHits[mHits.length - 1] = SystemClock.uptimeMillis();
                        // uptimeMillis counts from boot, so the initial zeros only pass this test
                        // if the device has been up for less than three seconds.
                        if (mHits[0] >= (SystemClock.uptimeMillis() - 3000)) {
                            Toast.makeText(getActivity(), "点击了10次", Toast.LENGTH_SHORT).show();
                            // Shows the three engineering rows at once; the saved flag below makes
                            // initView show them again on the next onCreateView.
                            modiPara.setVisibility(View.VISIBLE);
                            modiInfo.setVisibility(View.VISIBLE);
                            modilinearfit.setVisibility(View.VISIBLE);
                            EngineerMode = true;
                            // Same "data" file and key that onCreateView reads back into
                            // EngineerMode.
                            SharedPreferences sp = getActivity().getSharedPreferences("data", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sp.edit();
                            editor.putBoolean("EngineerMode", true);
                            editor.apply();
                        }
                    }
                });
            }
        });

        // Shows a plain alert with a fixed text; nothing else happens on this row.
        aboutAPP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new SweetAlertDialog(getActivity())
                        .setTitleText(getString(R.string.about)).setContentText("My Gloss3.0")
                        .show();
            }
        });

        quitApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Confirming ends the process with System.exit(0), so no further lifecycle
                // callbacks of any activity or service in it run.
                new SweetAlertDialog(getActivity(), SweetAlertDialog.NORMAL_TYPE)
                        .setTitleText(getString(R.string.quitApp))
                        .setContentText(getString(R.string.confirm_delete_group))
                        .setConfirmText(getString(R.string.yes_quit))
                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sDialog) {
                                // Exit status 0 tells the runtime the process ended normally.
                                System.exit(0);
                            }
                        })
                        .setCancelText(getString(R.string.cancel))
                        .show();
            }
        });

        // Model 2 gets the MAC editor. Otherwise the parameter dialog is built: model 0 uses a
        // 10-byte block on CHAR3 written with write, model 3 only sends a command byte on CHAR2,
        // and every other model uses a 22-byte block on CHAR3 written with writelong.
        modiPara.setOnClickListener(new View.OnClickListener() {
            @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
            @Override
            public void onClick(View v) {
                // The model 2 path leaves this method after the MAC dialog; none of the views
                // below are inflated for it.
                if (NavigatorActivity.CurrentConnModel == 2) {
                    MultiRoleModiMac();
                } else {
                    final View view = getLayoutInflater().inflate(R.layout.add_calibrationvalue, null);
                    // Copy of the block last read from CHAR3. On OK, a field left blank sends the
                    // byte that was read, so the device keeps that value. Until the read completes
                    // it is all zero.
                    final byte[] datatemp = new byte[15];
                    curCalvalue20 = view.findViewById(R.id.cur_cal_value_20);
                    curCalvalue60 = view.findViewById(R.id.cur_cal_value_60);
                    curCalvalue85 = view.findViewById(R.id.cur_cal_value_85);
                    curAmpFactor20 = view.findViewById(R.id.cur_amp_factor_20);
                    curAmpFactor60 = view.findViewById(R.id.cur_amp_factor_60);
                    curAmpFactor85 = view.findViewById(R.id.cur_amp_factor_85);
                    curAutoOffTime = view.findViewById(R.id.cur_autooff_time);
                    curBtAdTime = view.findViewById(R.id.cur_bt_adtime);
                    newCalvalue20 = view.findViewById(R.id.new_cal_value_20);
                    newCalvalue60 = view.findViewById(R.id.new_cal_value_60);
                    newCalvalue85 = view.findViewById(R.id.new_cal_value_85);
                    newAmpFactor20 = view.findViewById(R.id.new_amp_factor_20);
                    newAmpFactor60 = view.findViewById(R.id.new_amp_factor_60);
                    newAmpFactor85 = view.findViewById(R.id.new_amp_factor_85);
                    newAutooffTime = view.findViewById(R.id.new_autooff_time);
                    debugonoff = view.findViewById(R.id.debug_ONOFF);
                    newBtAdvTime = view.findViewById(R.id.new_btadv_time);
                    // Unchecked on every open and not set from the read, so OK sends debug off
                    // unless the user ticks it each time.
                    debugonoff.setChecked(false);
                    lanchoice_RG = view.findViewById(R.id.lanchoice_RG);
                    chnRB = view.findViewById(R.id.chn_RB);
                    engRB = view.findViewById(R.id.eng_RB);
                    // The language choice is visible only for model 0, the only path whose block
                    // carries a language byte at index 9.
                    if (NavigatorActivity.CurrentConnModel == 0) {
                        lanchoice_RG.setVisibility(View.VISIBLE);
                        chnRB.setVisibility(View.VISIBLE);
                        engRB.setVisibility(View.VISIBLE);
                    } else {
                        lanchoice_RG.setVisibility(View.INVISIBLE);
                        chnRB.setVisibility(View.INVISIBLE);
                        engRB.setVisibility(View.INVISIBLE);
                    }
                    if (NavigatorActivity.CurrentConnModel == 0) {
                        // Without a CHAR3 handle no read is made and the dialog opens with empty
                        // current values, so blank fields send zeros on OK.
                        if (NavigatorActivity.mBluetoothGattCharacteristic1st_CHAR3 != null) {
                            // Model 0 block: bytes 0..1 the curCalvalue60 value in tenths,
                            // big-endian; byte 2 the factor in tenths; bytes 3..4 the auto-off
                            // time; bytes 6..7 the advertising time; byte 8 debug; byte 9
                            // language, 0 for Chinese. Bytes 0x01 0xC8 show as 45.6, and a factor
                            // byte of 25 as 2.5.
                            BleManager.getInstance().read(
                                    bleDevice,
                                    NavigatorActivity.mBluetoothGattCharacteristic1st_CHAR3.getService().getUuid().toString(),
                                    NavigatorActivity.mBluetoothGattCharacteristic1st_CHAR3.getUuid().toString(),
                                    new BleReadCallback() {
                                        @Override
                                        public void onReadSuccess(byte[] data) {
                                            // Only the first ten bytes are copied, which is all
                                            // this path sends back; indices 10..14 of datatemp
                                            // stay unused.
                                            datatemp[0] = data[0];
                                            datatemp[1] = data[1];
                                            datatemp[2] = data[2];
                                            datatemp[3] = data[3];
                                            datatemp[4] = data[4];
                                            datatemp[5] = data[5];
                                            datatemp[6] = data[6];
                                            datatemp[7] = data[7];
                                            datatemp[8] = data[8];
                                            datatemp[9] = data[9];
                                            // byte2ToUnsignedShort joins two bytes big-endian, and
                                            // the float division keeps one decimal, so 456 shows
                                            // as "45.6".
                                            curCalvalue60.setText(String.valueOf((float) byte2ToUnsignedShort(data, 0) / 10));
                                            curAmpFactor60.setText(String.valueOf((float) (data[2] & 0xff) / 10));
                                            curAutoOffTime.setText(String.valueOf(byte2ToUnsignedShort(data, 3)));
                                            // Any non-zero language byte checks English; only 0
                                            // checks Chinese.
                                            if (data[9] == 0) {
                                                chnRB.setChecked(true);
                                            } else {
                                                engRB.setChecked(true);
                                            }
                                            // Whole numbers, shown without scaling, unlike the
                                            // calibration and factor values.
                                            curBtAdTime.setText(String.valueOf(byte2ToUnsignedShort(data, 6)));
                                        }

                                        @Override
                                        public void onReadFailure(BleException exception) {
                                            // On a failed read the message goes into the
                                            // current-value field and datatemp stays zero, so
                                            // blank fields on OK send zeros.
                                            curCalvalue60.setText("读取失败，请重试");

                                        }
                                    });
                        }
                        // The dialog is shown right away; the read callback fills its fields
                        // whenever the reply comes, which may be after the user has started
                        // typing.
                        AlertDialog modi_parameter = new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.modi_para)
                                .setView(view)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        String newvalue_str, newAmpfactor_str, newAutooffTime_str, newBtAdvTime_str;
                                        int newvaluetoint, newampfactortoint, newautoofftimetoint, newbtadvtimetoint;
                                        // Ten bytes, one per field of the layout read above; every
                                        // index from 0 to 9 is set below.
                                        byte[] data = new byte[10];
                                        newvalue_str = newCalvalue60.getText().toString();
                                        newAmpfactor_str = newAmpFactor60.getText().toString();
                                        newAutooffTime_str = newAutooffTime.getText().toString();
                                        newBtAdvTime_str = newBtAdvTime.getText().toString();
                                        // Blank fields fall back to the bytes that were read.
                                        // Filled fields are parsed as a float, multiplied by 10
                                        // and truncated to int, then split big-endian: "45.6"
                                        // gives 456, sent as 0x01 and 0xC8. Text Float.parseFloat
                                        // cannot read throws NumberFormatException out of this
                                        // click handler.
                                        if (!TextUtils.isEmpty(newCalvalue60.getText())) {
                                            newvaluetoint = (int) (Float.parseFloat(newvalue_str) * 10);
                                            data[0] = (byte) ((newvaluetoint >> 8) & 0xff);
                                            data[1] = (byte) (newvaluetoint & 0xff);
                                        } else {
                                            data[0] = datatemp[0];
                                            data[1] = datatemp[1];
                                        }
                                        if (!TextUtils.isEmpty(newAmpFactor60.getText())) {
                                            // One byte only: the factor times ten is masked to 8
                                            // bits, so 0.0 to 25.5 round-trip and larger values
                                            // wrap, for example 30.0 gives 300, sent as 44.
                                            newampfactortoint = (int) (Float.parseFloat(newAmpfactor_str) * 10);
                                            data[2] = (byte) (newampfactortoint & 0xff);
                                        } else {
                                            data[2] = datatemp[2];
                                        }
                                        if (!TextUtils.isEmpty(newAutooffTime.getText())) {
                                            // Whole number split into two big-endian bytes; values
                                            // above 65535 keep only their low 16 bits.
                                            newautoofftimetoint = Integer.parseInt(newAutooffTime_str);
                                            data[3] = (byte) ((newautoofftimetoint >> 8) & 0xff);
                                            data[4] = (byte) (newautoofftimetoint & 0xff);
                                        } else {
                                            data[3] = datatemp[3];
                                            data[4] = datatemp[4];
                                        }
                                        // Byte 5 is set to 1 in this block whatever was read
                                        // there.
                                        data[5] = 1;
                                        if (!TextUtils.isEmpty(newBtAdvTime.getText())) {
                                            newbtadvtimetoint = Integer.parseInt(newBtAdvTime_str);
                                            data[6] = (byte) ((newbtadvtimetoint >> 8) & 0xff);
                                            data[7] = (byte) (newbtadvtimetoint & 0xff);
                                        } else {
                                            data[6] = datatemp[6];
                                            data[7] = datatemp[7];
                                        }
                                        // Debug goes out as 1 or 0 from the check box alone; the
                                        // read value of byte 8 is not kept.
                                        if (debugonoff.isChecked()) {
                                            data[8] = 1;
                                        } else {
                                            data[8] = 0;
                                        }
                                        // If neither button is checked, for example after a failed
                                        // read, byte 9 stays at its initial 0, the Chinese code.
                                        if (chnRB.isChecked()) {
                                            data[9] = 0;
                                        } else if (engRB.isChecked()) {
                                            data[9] = 1;
                                        }
                                        // The 10-byte block goes out in one write call; success
                                        // and failure each show a toast.
                                        if (NavigatorActivity.mBluetoothGattCharacteristic1st_CHAR3 != null) {
                                            BleManager.getInstance().write(
                                                    bleDevice,
                                                    NavigatorActivity.mBluetoothGattCharacteristic1st_CHAR3.getService().getUuid().toString(),
                                                    NavigatorActivity.mBluetoothGattCharacteristic1st_CHAR3.getUuid().toString(),
                                                    data,
                                                    new BleWriteCallback() {
                                                        @Override
                                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                                            Toast.makeText(getActivity(), "写入成功", Toast.LENGTH_SHORT).show();
                                                        }

                                                        @Override
                                                        public void onWriteFailure(BleException exception) {
                                                            Toast.makeText(getActivity(), "写入失败，请重试", Toast.LENGTH_SHORT).show();
                                                        }
                                                    });
                                        }
                                    }
                                })
                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .create();
                        modi_parameter.show();

                    } else if (NavigatorActivity.CurrentConnModel == 3) {
                        if (NavigatorActivity.mBluetoothGattCharacteristic1st_CHAR2 != null) {
                            BleManager.getInstance().write(
                                    bleDevice,
                                    NavigatorActivity.mBluetoothGattCharacteristic1st_CHAR2.getService().getUuid().toString(),
                                    NavigatorActivity.mBluetoothGattCharacteristic1st_CHAR2.getUuid().toString(),
                                    HexUtil.hexStringToBytes(readParameter),
                                    new BleWriteCallback() {
                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                        }

                                        @Override
                                        public void onWriteFailure(BleException exception) {
                                        }
                                    });
                        }
                    } else {
                        // Longer block: bytes 0..8 as in the model 0 block, bytes 16..17 the
                        // curCalvalue20 value, 18 its factor, 19..20 the curCalvalue85 value, 21
                        // its factor. datatemp packs bytes 0..8 and 16..21 into indices 0..14, so
                        // datatemp[9] stands for byte 16 and datatemp[14] for byte 21. The reply
                        // must hold at least 22 bytes.
                        if (NavigatorActivity.mBluetoothGattCharacteristic1st_CHAR3 != null) {
                            BleManager.getInstance().read(
                                    bleDevice,
                                    NavigatorActivity.mBluetoothGattCharacteristic1st_CHAR3.getService().getUuid().toString(),
                                    NavigatorActivity.mBluetoothGattCharacteristic1st_CHAR3.getUuid().toString(),
                                    new BleReadCallback() {
                                        @Override
                                        public void onReadSuccess(byte[] data) {
                                            // Bytes 9..15 of the reply are skipped; on write they
                                            // are either the phone's time or zeros, never the
                                            // values read.
                                            datatemp[0] = data[0];
                                            datatemp[1] = data[1];
                                            datatemp[2] = data[2];
                                            datatemp[3] = data[3];
                                            datatemp[4] = data[4];
                                            datatemp[5] = data[5];
                                            datatemp[6] = data[6];
                                            datatemp[7] = data[7];
                                            datatemp[8] = data[8];
                                            datatemp[9] = data[16];
                                            datatemp[10] = data[17];
                                            datatemp[11] = data[18];
                                            datatemp[12] = data[19];
                                            datatemp[13] = data[20];
                                            datatemp[14] = data[21];
                                            // Each pair or single byte is shown in tenths, the
                                            // same scaling the OK path reverses by multiplying by
                                            // 10.
                                            curCalvalue20.setText(String.valueOf((float) byte2ToUnsignedShort(data, 16) / 10));
                                            curAmpFactor20.setText(String.valueOf((float) (data[18] & 0xff) / 10));
                                            curCalvalue60.setText(String.valueOf((float) byte2ToUnsignedShort(data, 0) / 10));
                                            curAmpFactor60.setText(String.valueOf((float) (data[2] & 0xff) / 10));
                                            curCalvalue85.setText(String.valueOf((float) byte2ToUnsignedShort(data, 19) / 10));
                                            curAmpFactor85.setText(String.valueOf((float) (data[21] & 0xff) / 10));
                                            curAutoOffTime.setText(String.valueOf(byte2ToUnsignedShort(data, 3)));
                                            curBtAdTime.setText(String.valueOf(byte2ToUnsignedShort(data, 6)));
                                        }

                                        @Override
                                        public void onReadFailure(BleException exception) {
                                            // On a failed read the message goes into the 20 field
                                            // and datatemp stays zero.
                                            curCalvalue20.setText("读取失败，请重试");

                                        }
                                    });
                        }
                        // Shown immediately, like the model 0 dialog; the read fills it later.
                        AlertDialog modi_parameter = new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.modi_para)
                                .setView(view)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        String newvalue_str20, newvalue_str60, newvalue_str85, newAmpfactor_str20, newAmpfactor_str60, newAmpfactor_str85, newAutooffTime_str, newBtAdvTime_str;
                                        int newvaluetoint20, newvaluetoint60, newvaluetoint85, newampfactortoint20, newampfactortoint60, newampfactortoint85, newautoofftimetoint, newbtadvtimetoint;
                                        // Twenty-two bytes. Blank fields come back from datatemp
                                        // at their packed index, for example the 20 calibration
                                        // from datatemp[9] and [10] into bytes 16 and 17. Byte 5
                                        // is neither set nor copied here, so it goes out as 0.
                                        byte[] data = new byte[22];
                                        newvalue_str20 = newCalvalue20.getText().toString();
                                        newvalue_str60 = newCalvalue60.getText().toString();
                                        newvalue_str85 = newCalvalue85.getText().toString();
                                        newAmpfactor_str20 = newAmpFactor20.getText().toString();
                                        newAmpfactor_str60 = newAmpFactor60.getText().toString();
                                        newAmpfactor_str85 = newAmpFactor85.getText().toString();
                                        newAutooffTime_str = newAutooffTime.getText().toString();
                                        newBtAdvTime_str = newBtAdvTime.getText().toString();
                                        // Same parse, times ten and big-endian split as the model
                                        // 0 path, with only the target offsets differing.
                                        if (!TextUtils.isEmpty(newCalvalue20.getText())) {
                                            newvaluetoint20 = (int) (Float.parseFloat(newvalue_str20) * 10);
                                            data[16] = (byte) ((newvaluetoint20 >> 8) & 0xff);
                                            data[17] = (byte) (newvaluetoint20 & 0xff);
                                        } else {
                                            data[16] = datatemp[9];
                                            data[17] = datatemp[10];
                                        }
                                        if (!TextUtils.isEmpty(newCalvalue60.getText())) {
                                            newvaluetoint60 = (int) (Float.parseFloat(newvalue_str60) * 10);
                                            data[0] = (byte) ((newvaluetoint60 >> 8) & 0xff);
                                            data[1] = (byte) (newvaluetoint60 & 0xff);
                                        } else {
                                            data[0] = datatemp[0];
                                            data[1] = datatemp[1];
                                        }
                                        if (!TextUtils.isEmpty(newCalvalue85.getText())) {
                                            newvaluetoint85 = (int) (Float.parseFloat(newvalue_str85) * 10);
                                            data[19] = (byte) ((newvaluetoint85 >> 8) & 0xff);
                                            data[20] = (byte) (newvaluetoint85 & 0xff);
                                        } else {
                                            data[19] = datatemp[12];
                                            data[20] = datatemp[13];
                                        }
                                        // Factors are single bytes here as well, so values above
                                        // 25.5 wrap to their low 8 bits.
                                        if (!TextUtils.isEmpty(newAmpFactor20.getText())) {
                                            newampfactortoint20 = (int) (Float.parseFloat(newAmpfactor_str20) * 10);
                                            data[18] = (byte) (newampfactortoint20 & 0xff);
                                        } else {
                                            data[18] = datatemp[11];
                                        }
                                        if (!TextUtils.isEmpty(newAmpFactor60.getText())) {
                                            newampfactortoint60 = (int) (Float.parseFloat(newAmpfactor_str60) * 10);
                                            data[2] = (byte) (newampfactortoint60 & 0xff);
                                        } else {
                                            data[2] = datatemp[2];
                                        }
                                        if (!TextUtils.isEmpty(newAmpFactor85.getText())) {
                                            newampfactortoint85 = (int) (Float.parseFloat(newAmpfactor_str85) * 10);
                                            data[21] = (byte) (newampfactortoint85 & 0xff);
                                        } else {
                                            data[21] = datatemp[14];
                                        }
                                        // Auto-off and advertising times use the same offsets as
                                        // the model 0 block, 3..4 and 6..7.
                                        if (!TextUtils.isEmpty(newAutooffTime.getText())) {
                                            newautoofftimetoint = Integer.parseInt(newAutooffTime_str);
                                            data[3] = (byte) ((newautoofftimetoint >> 8) & 0xff);
                                            data[4] = (byte) (newautoofftimetoint & 0xff);
                                        } else {
                                            data[3] = datatemp[3];
                                            data[4] = datatemp[4];
                                        }
                                        if (!TextUtils.isEmpty(newBtAdvTime.getText())) {
                                            newbtadvtimetoint = Integer.parseInt(newBtAdvTime_str);
                                            data[6] = (byte) ((newbtadvtimetoint >> 8) & 0xff);
                                            data[7] = (byte) (newbtadvtimetoint & 0xff);
                                        } else {
                                            data[6] = datatemp[6];
                                            data[7] = datatemp[7];
                                        }
                                        // When debug is ticked, bytes 9..15 carry the phone's
                                        // local time: getDateTime's 14 digits are cut into seven
                                        // two-digit numbers, the first two forming the year, then
                                        // month, day, hour, minute and second. A time of 14:30:05
                                        // puts 14, 30 and 5 in bytes 13..15. With debug off those
                                        // bytes stay 0.
                                        if (debugonoff.isChecked()) {
                                            data[8] = 1;
                                            // If the fragment has been detached by the time OK is
                                            // pressed, the time bytes are skipped and stay 0 while
                                            // byte 8 still says debug on.
                                            if (getActivity() != null) {
                                                String current_datetime = getDateTime();
                                                // Each two-digit slice fits in a byte, since the
                                                // largest, 99, is below 128.
                                                data[9] = (byte) Integer.parseInt(current_datetime.substring(0, 2));
                                                data[10] = (byte) Integer.parseInt(current_datetime.substring(2, 4));
                                                data[11] = (byte) Integer.parseInt(current_datetime.substring(4, 6));
                                                data[12] = (byte) Integer.parseInt(current_datetime.substring(6, 8));
                                                data[13] = (byte) Integer.parseInt(current_datetime.substring(8, 10));
                                                data[14] = (byte) Integer.parseInt(current_datetime.substring(10, 12));
                                                data[15] = (byte) Integer.parseInt(current_datetime.substring(12, 14));
                                            }
                                        } else {
                                            data[8] = 0;
                                        }
                                        // Without a CHAR3 handle the block is built but not sent,
                                        // and no toast appears.
                                        if (NavigatorActivity.mBluetoothGattCharacteristic1st_CHAR3 != null) {
                                            BleManager.getInstance().writelong(
                                                    bleDevice,
                                                    NavigatorActivity.mBluetoothGattCharacteristic1st_CHAR3.getService().getUuid().toString(),
                                                    NavigatorActivity.mBluetoothGattCharacteristic1st_CHAR3.getUuid().toString(),
                                                    data,
                                                    new BleWriteCallback() {
                                                        @Override
                                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                                            Toast.makeText(getActivity(), "写入成功", Toast.LENGTH_SHORT).show();
                                                        }

                                                        @Override
                                                        public void onWriteFailure(BleException exception) {
                                                            Toast.makeText(getActivity(), "写入失败，请重试", Toast.LENGTH_SHORT).show();
                                                        }
                                                    });
                                        }
                                    }
                                })
                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .create();
                        modi_parameter.show();
                    }
                }
            }
        });
        // Opens the model and serial editor. Model 0 reads through a CHAR4 notification and writes
        // a 20-byte block to CHAR5; model 3 only sends the readInfo command on CHAR2; every other
        // model reads and writes a 21-byte block on CHAR1 with a model choice and a logo flag.
        modiInfo.setOnClickListener(new View.OnClickListener() {
            @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
            @Override
            public void onClick(View v) {
                final View view = getLayoutInflater().inflate(R.layout.modi_info, null);
                // Holds the last 21 bytes read from CHAR1; only the path for models other than 0
                // and 3 uses it.
                byte[] datatemp = new byte[21];
                curModel = view.findViewById(R.id.cur_model);
                curSerialNo = view.findViewById(R.id.cur_serial_no);
                curManufactureDate = view.findViewById(R.id.cur_manufacture_date);
                newModel = view.findViewById(R.id.new_model);
                newSerialNumber = view.findViewById(R.id.new_serial_No);
                newManufactureDate = view.findViewById(R.id.new_manufacture_date);
                QiLi_LOGO = view.findViewById(R.id.disQiLi_LOGO);
                Model_ChoiceRG1 = view.findViewById(R.id.Model_Choice_RG1);
                Model_ChoiceRG2 = view.findViewById(R.id.Model_Choice_RG2);
                Model_ChoiceRG3 = view.findViewById(R.id.Model_Choice_RG3);
                Model_ChoiceRG4 = view.findViewById(R.id.Model_Choice_RG4);
                MN20RB = view.findViewById(R.id.Model_MN20);
                MN45RB = view.findViewById(R.id.Model_MN45);
                MN60RB = view.findViewById(R.id.Model_MN60);
                MN75RB = view.findViewById(R.id.Model_MN75);
                MN85RB = view.findViewById(R.id.Model_MN85);
                MN60LRB = view.findViewById(R.id.Model_MN60_L);
                MN60CRB = view.findViewById(R.id.Model_MN60_C);
                MN60DRB = view.findViewById(R.id.Model_MN60_D);
                MN60HRB = view.findViewById(R.id.Model_MN60_H);
                MN60CHRB = view.findViewById(R.id.Model_MN60_CH);
                MNWRB = view.findViewById(R.id.Model_MN_W);
                MNBRB = view.findViewById(R.id.Model_MN_B);
                MNB2RB = view.findViewById(R.id.Model_MN_B2);
                MNRRB = view.findViewById(R.id.Model_MN_R);
                MN268RB = view.findViewById(R.id.Model_MN268);
                MN26RB = view.findViewById(R.id.Model_MN26);
                MN68RB = view.findViewById(R.id.Model_MN68);
                MN28RB = view.findViewById(R.id.Model_MN28);
                // Model 0's block has no model code or logo flag, so those controls are hidden.
                if (NavigatorActivity.CurrentConnModel == 0) {
                    Model_ChoiceRG1.setVisibility(View.INVISIBLE);
                    Model_ChoiceRG2.setVisibility(View.INVISIBLE);
                    Model_ChoiceRG3.setVisibility(View.INVISIBLE);
                    Model_ChoiceRG4.setVisibility(View.INVISIBLE);
                    QiLi_LOGO.setVisibility(View.INVISIBLE);
                    // The length filters of 8, 6 and 8 characters match the model, serial and date
                    // fields of the block built on OK.
                    newModel.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});
                    newSerialNumber.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
                    newManufactureDate.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});
                    // Refreshed from the activity before use, as in the product-info dialog.
                    NavigatorActivity.mBluetoothGattCharacteristic1st_CHAR4 = ((NavigatorActivity) getActivity()).getBluetoothGattCharacteristic1st_CHAR4();
                    if (NavigatorActivity.mBluetoothGattCharacteristic1st_CHAR4 != null) {
                        // Same notify-then-command sequence as the product-info dialog: the
                        // command byte goes to CHAR1 only after notification on CHAR4 is enabled.
                        BleManager.getInstance().notify(
                                bleDevice,
                                NavigatorActivity.mBluetoothGattCharacteristic1st_CHAR4.getService().getUuid().toString(),
                                NavigatorActivity.mBluetoothGattCharacteristic1st_CHAR4.getUuid().toString(),
                                new BleNotifyCallback() {
                                    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
                                    @Override
                                    public void onNotifySuccess() {
                                        String readLongdata = "13";
                                        if (NavigatorActivity.mBluetoothGattCharacteristic1st_CHAR1 != null) {
                                            BleManager.getInstance().write(
                                                    bleDevice,
                                                    NavigatorActivity.mBluetoothGattCharacteristic1st_CHAR1.getService().getUuid().toString(),
                                                    NavigatorActivity.mBluetoothGattCharacteristic1st_CHAR1.getUuid().toString(),
                                                    HexUtil.hexStringToBytes(readLongdata),
                                                    new BleWriteCallback() {
                                                        @Override
                                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                                        }

                                                        @Override
                                                        public void onWriteFailure(BleException exception) {

                                                        }
                                                    });
                                        }

                                    }

                                    @Override
                                    public void onNotifyFailure(final BleException exception) {
                                    }

                                    @Override
                                    public void onCharacteristicChanged(final byte[] data) {
                                        // The toast shows on every notification that reaches this
                                        // callback, before the fields are filled.
                                        Toast.makeText(getActivity(), "有数据", Toast.LENGTH_SHORT).show();
                                        runOnUiThread(new Runnable() {
                                            @SuppressLint("SetTextI18n")
                                            @Override
                                            public void run() {
                                                // Same 18-byte layout as the product-info reply. The
                                                // new-model field is prefilled with the current
                                                // model and the date field with today's yyyyMMdd,
                                                // while the serial field is left for the user.
                                                String str = new String(data);
                                                String dateText;
                                                curModel.setText(str.substring(0, 8));
                                                curSerialNo.setText(str.substring(8, 14));
                                                dateText = String.format("%2d%2d年%2d月%2d日", data[14], data[15], data[16], data[17]);
                                                curManufactureDate.setText(dateText);
                                                newModel.setText(str.substring(0, 8));
                                                // getDateTime gives yyyyMMddHHmmss, so its first
                                                // eight characters are the date part only.
                                                newManufactureDate.setText(getDateTime().substring(0, 8));
                                            }
                                        });
                                    }
                                });
                    }
                    // Shown at once; the notification fills the current values when it arrives.
                    AlertDialog modiinfoDialog = new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.modiInfo)
                            .setView(view)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Builds the 20-byte block: model text at 0..7, serial at
                                    // 8..13, four date numbers at 14..17, and byte 19 set to 1.
                                    String newModelNo_str, newSerialNo_str, newManufactorDate_str;
                                    newModelNo_str = newModel.getText().toString();
                                    newSerialNo_str = newSerialNumber.getText().toString();
                                    newManufactorDate_str = newManufactureDate.getText().toString();
                                    byte[] newModelNo_byte, newSerialNo_byte;
                                    // Twenty bytes; byte 18 is never set and goes out as 0.
                                    byte[] data = new byte[20];
                                    // Pads with spaces until the text is exactly eight characters;
                                    // the length filter keeps it from being longer. Nine passes
                                    // cover the empty case, which needs eight spaces. "AB12"
                                    // becomes "AB12" followed by four spaces.
                                    for (int i = 0; i <= 8; i++) {
                                        if (newModelNo_str.length() != 8) {
                                            newModelNo_str = newModelNo_str.concat(" ");
                                        } else {
                                            break;
                                        }
                                    }
                                    // getBytes uses the platform charset; the offsets below assume
                                    // one byte per character, which holds for ASCII text.
                                    newModelNo_byte = newModelNo_str.getBytes();
                                    // Same padding to six characters for the serial, for example
                                    // "123" becomes "123" followed by three spaces.
                                    for (int i = 0; i <= 6; i++) {
                                        if (newSerialNo_str.length() != 6) {
                                            newSerialNo_str = newSerialNo_str.concat(" ");
                                        } else {
                                            break;
                                        }
                                    }
                                    newSerialNo_byte = newSerialNo_str.getBytes();
                                    // The copy offsets follow the byte arrays' lengths, so with
                                    // ASCII input the serial starts at byte 8 and the date at byte
                                    // 14.
                                    System.arraycopy(newModelNo_byte, 0, data, 0, newModelNo_byte.length);
                                    System.arraycopy(newSerialNo_byte, 0, data, 0 + newModelNo_byte.length, newSerialNo_byte.length);
                                    // The date field must hold 8 digits, YYYYMMDD. They are cut
                                    // into four two-digit numbers for bytes 14..17: century, year,
                                    // month, day. The field takes digits only; with fewer than 8
                                    // nothing is written.
                                    if (newManufactorDate_str.length() < 8) {
                                        Toast.makeText(getActivity(), "生产日期须为8位数字", Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                    for (int i = 0; i < 4; i++) {
                                        data[i + newModelNo_byte.length + newSerialNo_byte.length] = (byte) Integer.parseInt(newManufactorDate_str.substring(i * 2, i * 2 + 2));
                                    }
                                    // Byte 19 is fixed to 1 in this block.
                                    data[19] = 1;
                                    // The block is written to CHAR5 in one call; the values it
                                    // replaced came in through the CHAR4 notification.
                                    if (NavigatorActivity.mBluetoothGattCharacteristic1st_CHAR5 != null) {
                                        BleManager.getInstance().write(
                                                bleDevice,
                                                NavigatorActivity.mBluetoothGattCharacteristic1st_CHAR5.getService().getUuid().toString(),
                                                NavigatorActivity.mBluetoothGattCharacteristic1st_CHAR5.getUuid().toString(),
                                                data,
                                                new BleWriteCallback() {
                                                    @Override
                                                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                                        Toast.makeText(getActivity(), "写入成功", Toast.LENGTH_SHORT).show();
                                                    }

                                                    @Override
                                                    public void onWriteFailure(BleException exception) {
                                                        Toast.makeText(getActivity(), "写入失败，请重试", Toast.LENGTH_SHORT).show();
                                                    }
                                                });

                                    }

                                }
                            })
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .create();
                    modiinfoDialog.show();
                } else if (NavigatorActivity.CurrentConnModel == 3) {
                    // Model 3 only writes the readInfo command byte; no dialog is opened on this
                    // path.
                    if (NavigatorActivity.mBluetoothGattCharacteristic1st_CHAR2 != null) {
                        BleManager.getInstance().write(
                                bleDevice,
                                NavigatorActivity.mBluetoothGattCharacteristic1st_CHAR2.getService().getUuid().toString(),
                                NavigatorActivity.mBluetoothGattCharacteristic1st_CHAR2.getUuid().toString(),
                                HexUtil.hexStringToBytes(readInfo),
                                new BleWriteCallback() {
                                    @Override
                                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                    }

                                    @Override
                                    public void onWriteFailure(BleException exception) {
                                    }
                                });
                    }
                } else {
                    // MainFragment.char1value[20] is the model code already read from the device.
                    // Codes 14 and above hide groups 1 to 3 and leave group 4, except 18, which
                    // hides all four; codes below 14 hide only group 4. Codes 14 to 17 are MN268,
                    // MN26, MN68 and MN28.
                    if (MainFragment.char1value[20] >= 14) {
                        if (MainFragment.char1value[20] == 18) {
                            Model_ChoiceRG1.setVisibility(View.INVISIBLE);
                            Model_ChoiceRG2.setVisibility(View.INVISIBLE);
                            Model_ChoiceRG3.setVisibility(View.INVISIBLE);
                            Model_ChoiceRG4.setVisibility(View.INVISIBLE);
                        } else {
                            Model_ChoiceRG1.setVisibility(View.INVISIBLE);
                            Model_ChoiceRG2.setVisibility(View.INVISIBLE);
                            Model_ChoiceRG3.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        Model_ChoiceRG4.setVisibility(View.INVISIBLE);
                    }
                    // One listener instance per group, all sharing the static changeedGroup guard,
                    // so the four groups act as a single choice.
                    Model_ChoiceRG1.setOnCheckedChangeListener(new MyRadioGroupOnCheckedChangedListener());
                    Model_ChoiceRG2.setOnCheckedChangeListener(new MyRadioGroupOnCheckedChangedListener());
                    Model_ChoiceRG3.setOnCheckedChangeListener(new MyRadioGroupOnCheckedChangedListener());
                    Model_ChoiceRG4.setOnCheckedChangeListener(new MyRadioGroupOnCheckedChangedListener());
                    // Same field lengths as on the model 0 path: 8 for model, 6 for serial, 8 for
                    // date.
                    newModel.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});
                    newSerialNumber.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
                    newManufactureDate.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});
                    // Cleared before the read, so a failed read leaves the logo flag off.
                    QiLi_LOGO.setChecked(false);
                    // Taken when the dialog opens and used by the read callback to prefill the new
                    // date with the first eight digits, yyyyMMdd.
                    String current_date =getDateTime();
                    // Without a CHAR1 handle nothing is read, the fields stay empty and datatemp
                    // stays zero.
                    if (NavigatorActivity.mBluetoothGattCharacteristic1st_CHAR1 != null) {
                        BleManager.getInstance().read(
                                bleDevice,
                                NavigatorActivity.mBluetoothGattCharacteristic1st_CHAR1.getService().getUuid().toString(),
                                NavigatorActivity.mBluetoothGattCharacteristic1st_CHAR1.getUuid().toString(),
                                new BleReadCallback() {
                                    @Override
                                    public void onReadSuccess(byte[] data) {
                                        // The reply must hold at least 21 bytes, or arraycopy
                                        // throws. Layout: 0..7 model, 8..13 serial, 14..17 date
                                        // numbers, 19 logo flag, 20 model code.
                                        System.arraycopy(data, 0, datatemp, 0, 21);
                                        String dateText;
                                        String str = new String(datatemp);
                                        curModel.setText(str.substring(0, 8));
                                        curSerialNo.setText(str.substring(8, 14));
                                        // The date numbers come from data itself rather than from
                                        // datatemp; both hold the same bytes 0..20.
                                        dateText = String.format("%2d%2d年%2d月%2d日", data[14], data[15], data[16], data[17]);
                                        curManufactureDate.setText(dateText);
                                        // The byte is compared with the int constants; a code
                                        // outside 0x00..0x11 checks no button, and OK then sends 0
                                        // for byte 20 unless the user picks one.
                                        switch (datatemp[20]) {
                                            case MN20:
                                                MN20RB.setChecked(true);
                                                break;
                                            case MN45:
                                                MN45RB.setChecked(true);
                                                break;
                                            case MN60:
                                                MN60RB.setChecked(true);
                                                break;
                                            case MN75:
                                                MN75RB.setChecked(true);
                                                break;
                                            case MN85:
                                                MN85RB.setChecked(true);
                                                break;
                                            case MN60_L:
                                                MN60LRB.setChecked(true);
                                                break;
                                            case MN60_C:
                                                MN60CRB.setChecked(true);
                                                break;
                                            case MN60_D:
                                                MN60DRB.setChecked(true);
                                                break;
                                            case MN60_H:
                                                MN60HRB.setChecked(true);
                                                break;
                                            case MN60_CH:
                                                MN60CHRB.setChecked(true);
                                                break;
                                            case MN_W:
                                                MNWRB.setChecked(true);
                                                break;
                                            case MN_B:
                                                MNBRB.setChecked(true);
                                                break;
                                            case MN_B2:
                                                MNB2RB.setChecked(true);
                                                break;
                                            case MN_R:
                                                MNRRB.setChecked(true);
                                                break;
                                            case MN268:
                                                MN268RB.setChecked(true);
                                                break;
                                            case MN26:
                                                MN26RB.setChecked(true);
                                                break;
                                            case MN68:
                                                MN68RB.setChecked(true);
                                                break;
                                            case MN28:
                                                MN28RB.setChecked(true);
                                                break;
                                            default:
                                                break;
                                        }

                                        // Only the exact value 1 ticks the box; any other byte
                                        // leaves it unchecked.
                                        QiLi_LOGO.setChecked((datatemp[19]&0xff) == 1);
                                        // Model and serial are prefilled with the current values
                                        // on this path, so pressing OK without edits sends them
                                        // back unchanged.
                                        newModel.setText(str.substring(0, 8));
                                        newSerialNumber.setText(str.substring(8, 14));
                                        newManufactureDate.setText(current_date.substring(0,8));
                                    }

                                    @Override
                                    public void onReadFailure(BleException exception) {
                                        Toast.makeText(getActivity(), "数据读取失败", Toast.LENGTH_SHORT).show();
                                    }
                                });
                    }
                    // Builds the 21-byte block the same way as the model 0 path, adds the model
                    // code at byte 20 and the logo flag at byte 19, and writes it back to CHAR1
                    // with writelong.
                    AlertDialog modiinfoDialog = new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.modi_para)
                            .setView(view)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    String newModelNo_str, newSerialNo_str, newManufactorDate_str;
                                    newModelNo_str = newModel.getText().toString();
                                    newSerialNo_str = newSerialNumber.getText().toString();
                                    newManufactorDate_str = newManufactureDate.getText().toString();
                                    byte[] newModelNo_byte, newSerialNo_byte;
                                    // Twenty-one bytes; byte 18 is never set and goes out as 0.
                                    byte[] data = new byte[21];
                                    for (int i = 0; i <= 8; i++) {
                                        if (newModelNo_str.length() != 8) {
                                            newModelNo_str = newModelNo_str.concat(" ");
                                        } else {
                                            break;
                                        }
                                    }
                                    newModelNo_byte = newModelNo_str.getBytes();
                                    for (int i = 0; i <= 6; i++) {
                                        if (newSerialNo_str.length() != 6) {
                                            newSerialNo_str = newSerialNo_str.concat(" ");
                                        } else {
                                            break;
                                        }
                                    }
                                    newSerialNo_byte = newSerialNo_str.getBytes();
                                    System.arraycopy(newModelNo_byte, 0, data, 0, newModelNo_byte.length);
                                    System.arraycopy(newSerialNo_byte, 0, data, 0 + newModelNo_byte.length, newSerialNo_byte.length);
                                    // Same rule: 8 digits cut into four two-digit numbers at bytes
                                    // 14..17; with fewer nothing is written.
                                    if (newManufactorDate_str.length() < 8) {
                                        Toast.makeText(getActivity(), "生产日期须为8位数字", Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                    for (int i = 0; i < 4; i++) {
                                        data[i + newModelNo_byte.length + newSerialNo_byte.length] = (byte) Integer.parseInt(newManufactorDate_str.substring(i * 2, i * 2 + 2));
                                    }
                                    // The first checked button in this order wins; if none is
                                    // checked byte 20 stays 0, the same value as MN20.
                                    if (MN20RB.isChecked()) {
                                        data[20] = MN20;
                                    } else if (MN45RB.isChecked()) {
                                        data[20] = MN45;
                                    } else if (MN60RB.isChecked()) {
                                        data[20] = MN60;
                                    } else if (MN75RB.isChecked()) {
                                        data[20] = MN75;
                                    } else if (MN85RB.isChecked()) {
                                        data[20] = MN85;
                                    } else if (MN60LRB.isChecked()) {
                                        data[20] = MN60_L;
                                    } else if (MN60CRB.isChecked()) {
                                        data[20] = MN60_C;
                                    } else if (MN60DRB.isChecked()) {
                                        data[20] = MN60_D;
                                    } else if (MN60HRB.isChecked()) {
                                        data[20] = MN60_H;
                                    } else if (MN60CHRB.isChecked()) {
                                        data[20] = MN60_CH;
                                    } else if (MNWRB.isChecked()) {
                                        data[20] = MN_W;
                                    } else if (MNBRB.isChecked()) {
                                        data[20] = MN_B;
                                    } else if (MNB2RB.isChecked()) {
                                        data[20] = MN_B2;
                                    } else if (MNRRB.isChecked()) {
                                        data[20] = MN_R;
                                    } else if (MN268RB.isChecked()) {
                                        data[20] = MN268;
                                    } else if (MN26RB.isChecked()) {
                                        data[20] = MN26;
                                    } else if (MN68RB.isChecked()) {
                                        data[20] = MN68;
                                    } else if (MN28RB.isChecked()) {
                                        data[20] = MN28;
                                    }
                                    // The check box maps to 1 or 0, the same values the read path
                                    // tests.
                                    if (QiLi_LOGO.isChecked()) {
                                        data[19] = 1;
                                    } else {
                                        data[19] = 0;
                                    }
                                    // The block returns to CHAR1, the characteristic it was read
                                    // from.
                                    if (NavigatorActivity.mBluetoothGattCharacteristic1st_CHAR1 != null) {
                                        BleManager.getInstance().writelong(
                                                bleDevice,
                                                NavigatorActivity.mBluetoothGattCharacteristic1st_CHAR1.getService().getUuid().toString(),
                                                NavigatorActivity.mBluetoothGattCharacteristic1st_CHAR1.getUuid().toString(),
                                                data,
                                                new BleWriteCallback() {
                                                    @Override
                                                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                                        Toast.makeText(getActivity(), "写入成功", Toast.LENGTH_SHORT).show();
                                                    }

                                                    @Override
                                                    public void onWriteFailure(BleException exception) {
                                                        Toast.makeText(getActivity(), "写入失败，请重试", Toast.LENGTH_SHORT).show();
                                                    }
                                                });

                                    }
                                }
                            })
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .create();
                    modiinfoDialog.show();
                }
            }

            // Makes four radio groups act as one: a check in any group clears the other three.
            class MyRadioGroupOnCheckedChangedListener implements RadioGroup.OnCheckedChangeListener {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // clearCheck on the other groups fires their listeners too; the flag makes
                    // those nested calls return without clearing anything. Checking a button in
                    // group 2 clears groups 1, 3 and 4, and their three nested callbacks see the
                    // flag and do nothing.
                    if (!changeedGroup) {
                        changeedGroup = true;
                        if (group == Model_ChoiceRG1) {
                            Model_ChoiceRG2.clearCheck();
                            Model_ChoiceRG3.clearCheck();
                            Model_ChoiceRG4.clearCheck();
                        } else if (group == Model_ChoiceRG2) {
                            Model_ChoiceRG1.clearCheck();
                            Model_ChoiceRG3.clearCheck();
                            Model_ChoiceRG4.clearCheck();
                        } else if (group == Model_ChoiceRG3) {
                            Model_ChoiceRG1.clearCheck();
                            Model_ChoiceRG2.clearCheck();
                            Model_ChoiceRG4.clearCheck();
                        } else if (group == Model_ChoiceRG4) {
                            Model_ChoiceRG1.clearCheck();
                            Model_ChoiceRG2.clearCheck();
                            Model_ChoiceRG3.clearCheck();
                        }
                        // Reset only after all three clears, so the guard covers every nested
                        // callback they cause.
                        changeedGroup = false;
                    }
                }
            }
        });

        // Opens the linear-fit editor. Model 0 goes through BGM_LinearFit, model 3 only sends
        // readLinearFit on CHAR2, and every other model reads CHAR5 as one or three 42-byte
        // blocks. This listener's fields live as long as the row's listener, so readLargeDateCount
        // and burstData carry over between opens.
        modilinearfit.setOnClickListener(new View.OnClickListener() {
            // Shared counter: while reading it picks which of four notification packets comes
            // next, and while saving through BGM_LinearFit it counts write callbacks. Both uses
            // reset it to 0 after the fourth step.
            int readLargeDateCount;
            // Copy of the latest 20-byte notification packet, read by showLinearData.
            final byte[] burstData = new byte[20];

            @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
            @Override
            public void onClick(View v) {
                // Inflated per click; all the static field arrays below are rebound to this view.
                final View view = getLayoutInflater().inflate(R.layout.modi_linearfit, null);
                // One 42-byte block per geometry, indexed by GEOMETRY20, 60 and 85. Each block is
                // seven 6-byte segments: start value and end value as big-endian tenths in two
                // bytes each, the fit value as one byte of tenths, then the mode code.
                final byte[][] char5value = new byte[3][42];
                linearfit_geo_choice = view.findViewById(R.id.linearfit_geochoice);
                // Without MuiltyGeo only one block exists, so the geometry button is disabled and
                // the 60° block is shown.
                if (!MainFragment.MuiltyGeo) {
                    linearfit_geo_choice.setEnabled(false);
                }
                // Segment i's widgets go to index i of each array; the reading and saving loops
                // rely on that pairing.
                startvalue[0] = view.findViewById(R.id.startvalue0);
                startvalue[1] = view.findViewById(R.id.startvalue1);
                startvalue[2] = view.findViewById(R.id.startvalue2);
                startvalue[3] = view.findViewById(R.id.startvalue3);
                startvalue[4] = view.findViewById(R.id.startvalue4);
                startvalue[5] = view.findViewById(R.id.startvalue5);
                startvalue[6] = view.findViewById(R.id.startvalue6);
                endvalue[0] = view.findViewById(R.id.endvalue0);
                endvalue[1] = view.findViewById(R.id.endvalue1);
                endvalue[2] = view.findViewById(R.id.endvalue2);
                endvalue[3] = view.findViewById(R.id.endvalue3);
                endvalue[4] = view.findViewById(R.id.endvalue4);
                endvalue[5] = view.findViewById(R.id.endvalue5);
                endvalue[6] = view.findViewById(R.id.endvalue6);
                linearfitvalue[0] = view.findViewById(R.id.linearfitvalue0);
                linearfitvalue[1] = view.findViewById(R.id.linearfitvalue1);
                linearfitvalue[2] = view.findViewById(R.id.linearfitvalue2);
                linearfitvalue[3] = view.findViewById(R.id.linearfitvalue3);
                linearfitvalue[4] = view.findViewById(R.id.linearfitvalue4);
                linearfitvalue[5] = view.findViewById(R.id.linearfitvalue5);
                linearfitvalue[6] = view.findViewById(R.id.linearfitvalue6);
                linearfitmode[0] = view.findViewById(R.id.linearfitmode0);
                linearfitmode[1] = view.findViewById(R.id.linearfitmode1);
                linearfitmode[2] = view.findViewById(R.id.linearfitmode2);
                linearfitmode[3] = view.findViewById(R.id.linearfitmode3);
                linearfitmode[4] = view.findViewById(R.id.linearfitmode4);
                linearfitmode[5] = view.findViewById(R.id.linearfitmode5);
                linearfitmode[6] = view.findViewById(R.id.linearfitmode6);
                // Clears all fields of the dialog; its real listener is set only on paths other
                // than 3, after the dialog is shown.
                emptyvalue = view.findViewById(R.id.empty_fitvalue);
                // Called after the seven field arrays are rebound to this dialog's views, so the
                // new watchers attach to the new fields only.
                InputRoleCheck();
                // Dispatch by connection model; model 0 builds and shows its own dialog inside
                // BGM_LinearFit.
                if (NavigatorActivity.CurrentConnModel == 0) {
                    BGM_LinearFit(view);
                } else if (NavigatorActivity.CurrentConnModel == 3) {
                    // Model 3 writes the readLinearFit command byte only; no dialog opens on this
                    // path.
                    if (NavigatorActivity.mBluetoothGattCharacteristic1st_CHAR2 != null) {
                        BleManager.getInstance().write(
                                bleDevice,
                                NavigatorActivity.mBluetoothGattCharacteristic1st_CHAR2.getService().getUuid().toString(),
                                NavigatorActivity.mBluetoothGattCharacteristic1st_CHAR2.getUuid().toString(),
                                HexUtil.hexStringToBytes(readLinearFit),
                                new BleWriteCallback() {
                                    @Override
                                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                    }

                                    @Override
                                    public void onWriteFailure(BleException exception) {
                                    }
                                });
                    }
                } else {
                    // The geometry button is wired before the read, so it works as soon as the
                    // blocks arrive.
                    GeoChoice(char5value);
                    // Without a CHAR5 handle nothing is read, but the dialog below still opens
                    // with empty fields.
                    if (NavigatorActivity.mBluetoothGattCharacteristic1st_CHAR5 != null) {
                        BleManager.getInstance().read(
                                bleDevice,
                                NavigatorActivity.mBluetoothGattCharacteristic1st_CHAR5.getService().getUuid().toString(),
                                NavigatorActivity.mBluetoothGattCharacteristic1st_CHAR5.getUuid().toString(),
                                new BleReadCallback() {
                                    @Override
                                    public void onReadSuccess(byte[] data) {
                                        // With MuiltyGeo the reply must hold 126 bytes, split into
                                        // three 42-byte blocks in 20°, 60°, 85° order, and the 20°
                                        // block is shown first with curChoicedGeo matching it.
                                        if (MainFragment.MuiltyGeo) {
                                            int i = 0;
                                            for (i = 0; i < 3; i++)
                                                System.arraycopy(data, i * 42, char5value[i], 0, 42);
                                            curChoicedGeo = GEOMETRY20;
                                            linearfit_geo_choice.setText("20°线性修改");
                                            for (i = 0; i < 7; i++) {
                                                // A two-byte value of 0 shows as an empty field,
                                                // which saving turns back into 0, so empty and zero
                                                // are the same on the device. Otherwise bytes 0x01
                                                // 0xF4 show as 50.0.
                                                if ((char5value[GEOMETRY20][i * 6] == 0) && (char5value[GEOMETRY20][i * 6 + 1] == 0)) {
                                                    startvalue[i].setText("");
                                                } else {
                                                    startvalue[i].setText(String.valueOf((float) byte2ToUnsignedShort(char5value[GEOMETRY20], i * 6) / 10));
                                                }
                                                if ((char5value[GEOMETRY20][i * 6 + 2] == 0) && (char5value[GEOMETRY20][i * 6 + 3] == 0)) {
                                                    endvalue[i].setText("");
                                                } else {
                                                    endvalue[i].setText(String.valueOf((float) byte2ToUnsignedShort(char5value[GEOMETRY20], i * 6 + 2) / 10));
                                                }
                                                // The fit byte is read signed, so 0xF6 shows as
                                                // -1.0; saving "-1.0" gives -10, masked to 0xF6, so
                                                // fit values round-trip between -12.8 and 12.7.
                                                // Larger inputs wrap, for example 20.0 gives 200 and
                                                // reads back as -5.6.
                                                if (char5value[GEOMETRY20][i * 6 + 4] == 0) {
                                                    linearfitvalue[i].setText("");
                                                } else {
                                                    linearfitvalue[i].setText(String.valueOf((float) char5value[GEOMETRY20][i * 6 + 4] / 10));
                                                }
                                                // Codes 1 to 6 map to six mode labels and 0 to an
                                                // empty label; the save paths map the same labels
                                                // back to the same codes. Any other code leaves the
                                                // label as it was.
                                                switch (char5value[GEOMETRY20][i * 6 + 5]) {
                                                    case 0:
                                                        linearfitmode[i].setText("");
                                                        break;
                                                    case 1:
                                                        linearfitmode[i].setText("递增");
                                                        break;
                                                    case 2:
                                                        linearfitmode[i].setText("递减");
                                                        break;
                                                    case 3:
                                                        linearfitmode[i].setText("递加零");
                                                        break;
                                                    case 4:
                                                        linearfitmode[i].setText("递减零");
                                                        break;
                                                    case 5:
                                                        linearfitmode[i].setText("全部加");
                                                        break;
                                                    case 6:
                                                        linearfitmode[i].setText("全部减");
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            }
                                        } else {
                                            // Without MuiltyGeo the reply is one 42-byte block
                                            // read straight from data with the same segment
                                            // layout, shown as the 60° block.
                                            curChoicedGeo = GEOMETRY60;
                                            linearfit_geo_choice.setText("60°线性修改");
                                            for (int i = 0; i < 7; i++) {
                                                if ((data[i * 6] == 0) && (data[i * 6 + 1] == 0)) {
                                                    startvalue[i].setText("");
                                                } else {
                                                    startvalue[i].setText(String.valueOf((float) byte2ToUnsignedShort(data, i * 6) / 10));
                                                }
                                                if ((data[i * 6 + 2] == 0) && (data[i * 6 + 3] == 0)) {
                                                    endvalue[i].setText("");
                                                } else {
                                                    endvalue[i].setText(String.valueOf((float) byte2ToUnsignedShort(data, i * 6 + 2) / 10));
                                                }
                                                if (data[i * 6 + 4] == 0) {
                                                    linearfitvalue[i].setText("");
                                                } else {
                                                    linearfitvalue[i].setText(String.valueOf((float) data[i * 6 + 4] / 10));
                                                }
                                                switch (data[i * 6 + 5]) {
                                                    case 0:
                                                        linearfitmode[i].setText("");
                                                        break;
                                                    case 1:
                                                        linearfitmode[i].setText("递增");
                                                        break;
                                                    case 2:
                                                        linearfitmode[i].setText("递减");
                                                        break;
                                                    case 3:
                                                        linearfitmode[i].setText("递加零");
                                                        break;
                                                    case 4:
                                                        linearfitmode[i].setText("递减零");
                                                        break;
                                                    case 5:
                                                        linearfitmode[i].setText("全部加");
                                                        break;
                                                    case 6:
                                                        linearfitmode[i].setText("全部减");
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            }
                                        }
                                    }

                                    @Override
                                    public void onReadFailure(BleException exception) {
                                        Toast.makeText(getActivity(), "数据读取失败", Toast.LENGTH_SHORT).show();
                                    }
                                });

                    }
                    // OK builds the block from the fields and writes it to CHAR5 with writelong;
                    // Cancel drops all edits, including those saved into char5value by geometry
                    // switches.
                    AlertDialog modilinearfitDialog = new AlertDialog.Builder(getActivity())
                            .setTitle("线性修改")
                            .setView(view)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // With several geometries the visible fields are first saved
                                    // into the current block, then all three blocks are joined
                                    // into 126 bytes in 20°, 60°, 85° order.
                                    if (MainFragment.MuiltyGeo) {
                                        // Fields reach char5value only when the geometry changes
                                        // or here, so without this call the edits on the geometry
                                        // still on screen would be lost.
                                        saveCurGeoValue(char5value);
                                        // 126 bytes is three blocks of 42, the same size the read
                                        // path splits.
                                        byte[] data = new byte[126];
                                        for (int i = 0; i < 3; i++) {
                                            System.arraycopy(char5value[i], 0, data, i * 42 + 0, 42);
                                        }
                                        if (NavigatorActivity.mBluetoothGattCharacteristic1st_CHAR5 != null) {
                                            BleManager.getInstance().writelong(
                                                    bleDevice,
                                                    NavigatorActivity.mBluetoothGattCharacteristic1st_CHAR5.getService().getUuid().toString(),
                                                    NavigatorActivity.mBluetoothGattCharacteristic1st_CHAR5.getUuid().toString(),
                                                    data,
                                                    new BleWriteCallback() {
                                                        @Override
                                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                                            Toast.makeText(getActivity(), "线性修正参数写入成功", Toast.LENGTH_SHORT).show();
                                                        }

                                                        @Override
                                                        public void onWriteFailure(BleException exception) {
                                                            Toast.makeText(getActivity(), "线性修正参数写入失败", Toast.LENGTH_SHORT).show();
                                                        }
                                                    });
                                        }
                                    } else {
                                        // Single geometry: one 42-byte block built straight from
                                        // the fields with the same segment layout as the read.
                                        String[] newstartvaluestr = new String[7];
                                        String[] newendvaluestr = new String[7];
                                        String[] newlinearfitvaluestr = new String[7];
                                        // newlinefitmode is declared once outside the loop, so a
                                        // label not in the switch keeps the code of the segment
                                        // before it, or 0 for the first segment.
                                        int newstartvalue, newendvalue, newlinearfitvalue, newlinefitmode = 0;
                                        byte[] data = new byte[42];
                                        for (int i = 0; i < 7; i++) {
                                            if (!TextUtils.isEmpty(startvalue[i].getText())) {
                                                newstartvaluestr[i] = startvalue[i].getText().toString();
                                                // "12.3" becomes 123, sent as 0x00 and 0x7B; the
                                                // segment base is i * 6, so segment 2's start sits
                                                // at bytes 12 and 13.
                                                newstartvalue = (int) (Float.parseFloat(newstartvaluestr[i]) * 10);
                                                data[i * 6] = (byte) ((newstartvalue >> 8) & 0xff);
                                                data[i * 6 + 1] = (byte) (newstartvalue & 0xff);
                                            } else {
                                                data[i * 6] = 0;
                                                data[i * 6 + 1] = 0;
                                            }
                                            if (!TextUtils.isEmpty(endvalue[i].getText())) {
                                                newendvaluestr[i] = endvalue[i].getText().toString();
                                                newendvalue = (int) (Float.parseFloat(newendvaluestr[i]) * 10);
                                                data[i * 6 + 2] = (byte) ((newendvalue >> 8) & 0xff);
                                                data[i * 6 + 2 + 1] = (byte) (newendvalue & 0xff);
                                            } else {
                                                data[i * 6 + 2] = 0;
                                                data[i * 6 + 2 + 1] = 0;
                                            }
                                            if (!TextUtils.isEmpty(linearfitvalue[i].getText())) {
                                                newlinearfitvaluestr[i] = linearfitvalue[i].getText().toString();
                                                newlinearfitvalue = (int) (Float.parseFloat(newlinearfitvaluestr[i]) * 10);
                                                // Only the low 8 bits of the fit value are kept,
                                                // matching the signed byte the read path shows.
                                                data[i * 6 + 4] = (byte) (newlinearfitvalue & 0xff);
                                            } else {
                                                data[i * 6 + 4] = 0;
                                            }
                                            // Switching on the label text means the labels here
                                            // must match, character for character, those the read
                                            // path and the mode dialog set.
                                            switch (linearfitmode[i].getText().toString()) {
                                                case "":
                                                    newlinefitmode = 0;
                                                    break;
                                                case "递增":
                                                    newlinefitmode = 1;
                                                    break;
                                                case "递减":
                                                    newlinefitmode = 2;
                                                    break;
                                                case "递加零":
                                                    newlinefitmode = 3;
                                                    break;
                                                case "递减零":
                                                    newlinefitmode = 4;
                                                    break;
                                                case "全部加":
                                                    newlinefitmode = 5;
                                                    break;
                                                case "全部减":
                                                    newlinefitmode = 6;
                                                    break;
                                                default:
                                                    break;
                                            }
                                            // Mode codes 0 to 6 fit in one byte without masking
                                            // changes.
                                            data[i * 6 + 5] = (byte) (newlinefitmode & 0xff);
                                        }
                                        // Without a CHAR5 handle the block is built but not sent,
                                        // and no toast appears.
                                        if (NavigatorActivity.mBluetoothGattCharacteristic1st_CHAR5 != null) {
                                            BleManager.getInstance().writelong(
                                                    bleDevice,
                                                    NavigatorActivity.mBluetoothGattCharacteristic1st_CHAR5.getService().getUuid().toString(),
                                                    NavigatorActivity.mBluetoothGattCharacteristic1st_CHAR5.getUuid().toString(),
                                                    data,
                                                    new BleWriteCallback() {
                                                        @Override
                                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                                            Toast.makeText(getActivity(), "线性修正参数写入成功", Toast.LENGTH_SHORT).show();
                                                        }

                                                        @Override
                                                        public void onWriteFailure(BleException exception) {
                                                            Toast.makeText(getActivity(), "线性修正参数写入失败", Toast.LENGTH_SHORT).show();
                                                        }
                                                    });
                                        }
                                    }
                                }
                            })
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .create();
                    // Shown before the mode and clear buttons get their listeners; the buttons
                    // live inside this dialog, so listeners set afterwards still apply.
                    modilinearfitDialog.show();
                    // This empty listener is replaced a few steps later, since setOnClickListener
                    // keeps only the last listener set.
                    emptyvalue.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                        }
                    });
                    // Each of the seven mode buttons opens a radio dialog; finalI fixes the
                    // segment index for its callback.
                    for (int i = 0; i < 7; i++) {
                        final int finalI = i;
                        linearfitmode[i].setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // A fresh mode dialog per click, so no radio button is checked
                                // when it opens and any pick fires the change listener.
                                final View view = getLayoutInflater().inflate(R.layout.linearfit_mode, null);
                                RG = view.findViewById(R.id.modeRG);
                                NoneRB = view.findViewById(R.id.None);
                                ProgressiveRB = view.findViewById(R.id.Progressive);
                                DecrementRB = view.findViewById(R.id.Decrement);
                                Progressive_zeroRB = view.findViewById(R.id.Progressive_zero);
                                Decrement_zeroRB = view.findViewById(R.id.Decrement_zero);
                                All_addRB = view.findViewById(R.id.All_add);
                                ALL_subtractRB = view.findViewById(R.id.ALL_subtract);
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setTitle("修改模式");
                                builder.setView(view);
                                // builder.show() creates and shows the dialog in one call,
                                // returning it so the change listener can dismiss it.
                                final AlertDialog modeDialog = builder.show();
                                RG.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                                    @SuppressLint("NonConstantResourceId")
                                    @Override
                                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                                        // Any check closes the dialog after setting the label; an
                                        // unknown id leaves the label unchanged but still closes.
                                        int id = RG.getCheckedRadioButtonId();
                                        switch (id) {
                                            case R.id.None:
                                                linearfitmode[finalI].setText("");
                                                break;
                                            case R.id.Progressive:
                                                linearfitmode[finalI].setText("递增");
                                                break;
                                            case R.id.Decrement:
                                                linearfitmode[finalI].setText("递减");
                                                break;
                                            case R.id.Progressive_zero:
                                                linearfitmode[finalI].setText("递加零");
                                                break;
                                            case R.id.Decrement_zero:
                                                linearfitmode[finalI].setText("递减零");
                                                break;
                                            case R.id.All_add:
                                                linearfitmode[finalI].setText("全部加");
                                                break;
                                            case R.id.ALL_subtract:
                                                linearfitmode[finalI].setText("全部减");
                                                break;
                                            default:
                                                break;
                                        }
                                        modeDialog.dismiss();
                                    }
                                });
                            }
                        });
                    }
                    // Clears all 28 fields of the dialog; nothing is sent until OK, where empty
                    // fields become zeros.
                    emptyvalue.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            for (int i = 0; i < 7; i++) {
                                startvalue[i].setText("");
                                endvalue[i].setText("");
                                linearfitvalue[i].setText("");
                                linearfitmode[i].setText("");
                            }
                        }
                    });
                }
            }


            // Wires the geometry button. Each click first saves the visible fields into the
            // current block, then lets the user pick 20°, 60° or 85° and fills the fields from
            // that block, so edits on several geometries collect in char5value until OK.
            private void GeoChoice(final byte[][] char5value) {
                linearfit_geo_choice.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Saving before the dialog opens keeps the edits even if the user picks
                        // the same geometry again.
                        saveCurGeoValue(char5value);
                        final View view = getLayoutInflater().inflate(R.layout.linearfit_geo, null);
                        linearfit_geo_RG = view.findViewById(R.id.linearfitRG);
                        linearfit20geo = view.findViewById(R.id.geometry_20);
                        linearfit60geo = view.findViewById(R.id.geometry_60);
                        linearfit85geo = view.findViewById(R.id.geometry_85);
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle("角度选择");
                        builder.setView(view);
                        // builder.show() returns the dialog so the change listener can close it
                        // after a pick.
                        final AlertDialog geoDialog = builder.show();
                        linearfit_geo_RG.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                            @SuppressLint("NonConstantResourceId")
                            @Override
                            public void onCheckedChanged(RadioGroup group, int checkedId) {
                                int id = linearfit_geo_RG.getCheckedRadioButtonId();
                                switch (id) {
                                    case R.id.geometry_20:
                                        // curChoicedGeo is set before the fields are refilled, so
                                        // the next save goes into the block now on screen.
                                        curChoicedGeo = GEOMETRY20;
                                        linearfit_geo_choice.setText("20°线性修改");
                                        for (int i = 0; i < 7; i++) {
                                            if ((char5value[GEOMETRY20][i * 6] == 0) && (char5value[GEOMETRY20][i * 6 + 1] == 0)) {
                                                startvalue[i].setText("");
                                            } else {
                                                startvalue[i].setText(String.valueOf((float) byte2ToUnsignedShort(char5value[GEOMETRY20], i * 6) / 10));
                                            }
                                            if ((char5value[GEOMETRY20][i * 6 + 2] == 0) && (char5value[GEOMETRY20][i * 6 + 3] == 0)) {
                                                endvalue[i].setText("");
                                            } else {
                                                endvalue[i].setText(String.valueOf((float) byte2ToUnsignedShort(char5value[GEOMETRY20], i * 6 + 2) / 10));
                                            }
                                            if (char5value[GEOMETRY20][i * 6 + 4] == 0) {
                                                linearfitvalue[i].setText("");
                                            } else {
                                                linearfitvalue[i].setText(String.valueOf((float) char5value[GEOMETRY20][i * 6 + 4] / 10));
                                            }
                                            switch (char5value[GEOMETRY20][i * 6 + 5]) {
                                                case 0:
                                                    linearfitmode[i].setText("");
                                                    break;
                                                case 1:
                                                    linearfitmode[i].setText("递增");
                                                    break;
                                                case 2:
                                                    linearfitmode[i].setText("递减");
                                                    break;
                                                case 3:
                                                    linearfitmode[i].setText("递加零");
                                                    break;
                                                case 4:
                                                    linearfitmode[i].setText("递减零");
                                                    break;
                                                case 5:
                                                    linearfitmode[i].setText("全部加");
                                                    break;
                                                case 6:
                                                    linearfitmode[i].setText("全部减");
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                        break;
                                    case R.id.geometry_60:
                                        curChoicedGeo = GEOMETRY60;
                                        linearfit_geo_choice.setText("60°线性修改");
                                        for (int i = 0; i < 7; i++) {
                                            if ((char5value[GEOMETRY60][i * 6] == 0) && (char5value[GEOMETRY60][i * 6 + 1] == 0)) {
                                                startvalue[i].setText("");
                                            } else {
                                                startvalue[i].setText(String.valueOf((float) byte2ToUnsignedShort(char5value[GEOMETRY60], i * 6) / 10));
                                            }
                                            if ((char5value[GEOMETRY60][i * 6 + 2] == 0) && (char5value[GEOMETRY60][i * 6 + 3] == 0)) {
                                                endvalue[i].setText("");
                                            } else {
                                                endvalue[i].setText(String.valueOf((float) byte2ToUnsignedShort(char5value[GEOMETRY60], i * 6 + 2) / 10));
                                            }
                                            if (char5value[GEOMETRY60][i * 6 + 4] == 0) {
                                                linearfitvalue[i].setText("");
                                            } else {
                                                linearfitvalue[i].setText(String.valueOf((float) char5value[GEOMETRY60][i * 6 + 4] / 10));
                                            }
                                            switch (char5value[GEOMETRY60][i * 6 + 5]) {
                                                case 0:
                                                    linearfitmode[i].setText("");
                                                    break;
                                                case 1:
                                                    linearfitmode[i].setText("递增");
                                                    break;
                                                case 2:
                                                    linearfitmode[i].setText("递减");
                                                    break;
                                                case 3:
                                                    linearfitmode[i].setText("递加零");
                                                    break;
                                                case 4:
                                                    linearfitmode[i].setText("递减零");
                                                    break;
                                                case 5:
                                                    linearfitmode[i].setText("全部加");
                                                    break;
                                                case 6:
                                                    linearfitmode[i].setText("全部减");
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                        break;
                                    case R.id.geometry_85:
                                        curChoicedGeo = GEOMETRY85;
                                        linearfit_geo_choice.setText("85°线性修改");
                                        for (int i = 0; i < 7; i++) {
                                            if ((char5value[GEOMETRY85][i * 6] == 0) && (char5value[GEOMETRY85][i * 6 + 1] == 0)) {
                                                startvalue[i].setText("");
                                            } else {
                                                startvalue[i].setText(String.valueOf((float) byte2ToUnsignedShort(char5value[GEOMETRY85], i * 6) / 10));
                                            }
                                            if ((char5value[GEOMETRY85][i * 6 + 2] == 0) && (char5value[GEOMETRY85][i * 6 + 3] == 0)) {
                                                endvalue[i].setText("");
                                            } else {
                                                endvalue[i].setText(String.valueOf((float) byte2ToUnsignedShort(char5value[GEOMETRY85], i * 6 + 2) / 10));
                                            }
                                            if (char5value[GEOMETRY85][i * 6 + 4] == 0) {
                                                linearfitvalue[i].setText("");
                                            } else {
                                                linearfitvalue[i].setText(String.valueOf((float) char5value[GEOMETRY85][i * 6 + 4] / 10));
                                            }
                                            switch (char5value[GEOMETRY85][i * 6 + 5]) {
                                                case 0:
                                                    linearfitmode[i].setText("");
                                                    break;
                                                case 1:
                                                    linearfitmode[i].setText("递增");
                                                    break;
                                                case 2:
                                                    linearfitmode[i].setText("递减");
                                                    break;
                                                case 3:
                                                    linearfitmode[i].setText("递加零");
                                                    break;
                                                case 4:
                                                    linearfitmode[i].setText("递减零");
                                                    break;
                                                case 5:
                                                    linearfitmode[i].setText("全部加");
                                                    break;
                                                case 6:
                                                    linearfitmode[i].setText("全部减");
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                // Closed after any pick; an unknown id changes neither the block
                                // nor the fields.
                                geoDialog.dismiss();
                            }
                        });
                    }
                });
            }

            // Model 0 linear fit. Notification on CHAR4 is enabled first and its success sends a
            // command byte on CHAR1, after which the device's packets fill the fields through
            // showLinearData. The dialog is built and shown at once, and OK sends an 80-byte block
            // to CHAR5.
            private void BGM_LinearFit(final View view) {
                NavigatorActivity.mBluetoothGattCharacteristic1st_CHAR4 = ((NavigatorActivity) getActivity()).getBluetoothGattCharacteristic1st_CHAR4();
                // The notify call is skipped below API 18, JELLY_BEAN_MR2; the dialog still opens,
                // with empty fields.
                if (NavigatorActivity.mBluetoothGattCharacteristic1st_CHAR4 != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    BleManager.getInstance().notify(
                            bleDevice,
                            NavigatorActivity.mBluetoothGattCharacteristic1st_CHAR4.getService().getUuid().toString(),
                            NavigatorActivity.mBluetoothGattCharacteristic1st_CHAR4.getUuid().toString(),
                            new BleNotifyCallback() {
                                @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
                                @Override
                                public void onNotifySuccess() {
                                    // Converted by HexUtil.hexStringToBytes into a single command
                                    // byte before writing; the write callbacks ignore both
                                    // outcomes.
                                    String readLongdata = "12";
                                    if (NavigatorActivity.mBluetoothGattCharacteristic1st_CHAR1 != null) {
                                        BleManager.getInstance().write(
                                                bleDevice,
                                                NavigatorActivity.mBluetoothGattCharacteristic1st_CHAR1.getService().getUuid().toString(),
                                                NavigatorActivity.mBluetoothGattCharacteristic1st_CHAR1.getUuid().toString(),
                                                HexUtil.hexStringToBytes(readLongdata),
                                                new BleWriteCallback() {
                                                    @Override
                                                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                                    }

                                                    @Override
                                                    public void onWriteFailure(BleException exception) {
                                                    }
                                                });
                                    }
                                }

                                @Override
                                public void onNotifyFailure(final BleException exception) {
                                }

                                @Override
                                public void onCharacteristicChanged(final byte[] data) {
                                    // The packet is copied and shown on the main thread through
                                    // this class's helper, which drops it if the fragment is no
                                    // longer added.
                                    runOnUiThread(new Runnable() {
                                        @SuppressLint("SetTextI18n")
                                        @Override
                                        public void run() {
                                            // Only the first 20 bytes are kept; a shorter packet
                                            // makes arraycopy throw.
                                            System.arraycopy(data, 0, burstData, 0, 20);
                                            showLinearData();
                                        }

                                        // the device sends start values, end values, fit values and modes in four packets
                                        private void showLinearData() {
                                            int i;
                                            // The counter alone decides what a packet means, so a
                                            // missing or extra packet shifts every later one; it
                                            // resets to 0 only after the fourth.
                                            switch (readLargeDateCount) {
                                                case 0:
                                                    for (i = 0; i < 7; i++) {
                                                        // Starts and ends use 14 bytes, two per segment as
                                                        // big-endian tenths, with zero meaning empty. Bytes
                                                        // 0x00 0x7B show as 12.3.
                                                        if ((burstData[i * 2] == 0) && (burstData[i * 2 + 1] == 0)) {
                                                            startvalue[i].setText("");
                                                        } else {
                                                            startvalue[i].setText(String.valueOf((float) byte2ToUnsignedShort(burstData, i * 2) / 10.0));
                                                        }
                                                    }
                                                    readLargeDateCount++;
                                                    break;
                                                case 1:
                                                    for (i = 0; i < 7; i++) {
                                                        if ((burstData[i * 2] == 0) && (burstData[i * 2 + 1] == 0)) {
                                                            endvalue[i].setText("");
                                                        } else {
                                                            endvalue[i].setText(String.valueOf((float) byte2ToUnsignedShort(burstData, i * 2) / 10.0));
                                                        }
                                                    }
                                                    readLargeDateCount++;
                                                    break;
                                                case 2:
                                                    for (i = 0; i < 7; i++) {
                                                        // Fit values and modes use one byte per segment at
                                                        // 0..6 of their packets; fit bytes are signed, so
                                                        // 0xF6 shows as -1.0.
                                                        if (burstData[i] == 0) {
                                                            linearfitvalue[i].setText("");
                                                        } else {
                                                            linearfitvalue[i].setText(String.valueOf((float) burstData[i] / 10.0));
                                                        }
                                                    }
                                                    readLargeDateCount++;
                                                    break;
                                                case 3:
                                                    for (i = 0; i < 7; i++) {
                                                        // Same code-to-label mapping as the other read
                                                        // paths; an unknown code leaves the label unchanged.
                                                        switch (burstData[i]) {
                                                            case 0:
                                                                linearfitmode[i].setText("");
                                                                break;
                                                            case 1:
                                                                linearfitmode[i].setText("递增");
                                                                break;
                                                            case 2:
                                                                linearfitmode[i].setText("递减");
                                                                break;
                                                            case 3:
                                                                linearfitmode[i].setText("递加零");
                                                                break;
                                                            case 4:
                                                                linearfitmode[i].setText("递减零");
                                                                break;
                                                            case 5:
                                                                linearfitmode[i].setText("全部加");
                                                                break;
                                                            case 6:
                                                                linearfitmode[i].setText("全部减");
                                                                break;
                                                            default:
                                                                break;
                                                        }
                                                    }
                                                    // Back to 0, so the next packet set starts again
                                                    // with start values.
                                                    readLargeDateCount = 0;
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                    });
                                }
                            });
                }
                // OK packs the fields into the four-frame layout and writes it to CHAR5; Cancel
                // only closes the dialog.
                AlertDialog modilinearfitDialog = new AlertDialog.Builder(getActivity())
                        .setTitle("线性修改")
                        .setView(view)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String[] newstartvaluestr = new String[7];
                                String[] newendvaluestr = new String[7];
                                String[] newlinearfitvaluestr = new String[7];
                                int newstartvalue, newendvalue, newlinearfitvalue, newlinefitmode = 0;
                                // The 80-byte buffer is four 20-byte frames. Start values go at
                                // 0..13 as big-endian tenths, end values at 20..33 in the same
                                // form, fit values one byte per segment at 40..46,
                                // and mode codes at 60..66. For example, a start value of 93.5 in
                                // segment 0 becomes 935, written as 0x03 at byte 0 and 0xA7 at
                                // byte 1.
                                byte[] data = new byte[80];
                                // Each segment's four fields are converted as on the other save
                                // paths: float times ten, truncated, then split big-endian or
                                // masked to one byte.
                                for (int i = 0; i < 7; i++) {
                                    if (!TextUtils.isEmpty(startvalue[i].getText())) {
                                        newstartvaluestr[i] = startvalue[i].getText().toString();
                                        newstartvalue = (int) (Float.parseFloat(newstartvaluestr[i]) * 10);
                                        data[i * 2] = (byte) ((newstartvalue >> 8) & 0xff);
                                        data[i * 2 + 1] = (byte) (newstartvalue & 0xff);
                                    } else {
                                        data[i * 2] = 0;
                                        data[i * 2 + 1] = 0;
                                    }
                                    if (!TextUtils.isEmpty(endvalue[i].getText())) {
                                        newendvaluestr[i] = endvalue[i].getText().toString();
                                        newendvalue = (int) (Float.parseFloat(newendvaluestr[i]) * 10);
                                        data[i * 2 + 20] = (byte) ((newendvalue >> 8) & 0xff);
                                        data[i * 2 + 20 + 1] = (byte) (newendvalue & 0xff);
                                    } else {
                                        data[i * 2 + 20] = 0;
                                        data[i * 2 + 20 + 1] = 0;
                                    }
                                    // Fit values go at 40 + i, one byte each, masked to their low
                                    // 8 bits.
                                    if (!TextUtils.isEmpty(linearfitvalue[i].getText())) {
                                        newlinearfitvaluestr[i] = linearfitvalue[i].getText().toString();
                                        newlinearfitvalue = (int) (Float.parseFloat(newlinearfitvaluestr[i]) * 10);
                                        data[i + 40] = (byte) (newlinearfitvalue & 0xff);
                                    } else {
                                        data[i + 40] = 0;
                                    }
                                    switch (linearfitmode[i].getText().toString()) {
                                        case "":
                                            newlinefitmode = 0;
                                            break;
                                        case "递增":
                                            newlinefitmode = 1;
                                            break;
                                        case "递减":
                                            newlinefitmode = 2;
                                            break;
                                        case "递加零":
                                            newlinefitmode = 3;
                                            break;
                                        case "递减零":
                                            newlinefitmode = 4;
                                            break;
                                        case "全部加":
                                            newlinefitmode = 5;
                                            break;
                                        case "全部减":
                                            newlinefitmode = 6;
                                            break;
                                        default:
                                            break;
                                    }
                                    // Modes take one byte per segment at 60..66, packed with no
                                    // gaps like the fit values at 40..46.
                                    data[i + 60] = (byte) newlinefitmode;
                                }
                                // The last byte of every 20-byte frame is forced to zero after the
                                // loop. The slots used above end at 13, 33, 46 and 66, so these
                                // four bytes never carry data and clearing them loses nothing.
                                data[19] = 0;
                                data[39] = 0;
                                data[59] = 0;
                                data[79] = 0;
                                if (NavigatorActivity.mBluetoothGattCharacteristic1st_CHAR5 != null) {
                                    // The 80 bytes go out through write, whose success callback is
                                    // counted below.
                                    BleManager.getInstance().write(
                                            bleDevice,
                                            NavigatorActivity.mBluetoothGattCharacteristic1st_CHAR5.getService().getUuid().toString(),
                                            NavigatorActivity.mBluetoothGattCharacteristic1st_CHAR5.getUuid().toString(),
                                            data,
                                            new BleWriteCallback() {
                                                @Override
                                                public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                                    // The first callback shows a please-wait toast and
                                                    // the fourth shows success and resets the counter.
                                                    // This is the same field the read packets step
                                                    // through, so its value when OK is pressed decides
                                                    // which toasts appear.
                                                    if (readLargeDateCount == 0) {
                                                        Toast.makeText(getActivity(), "正在写入请稍后", Toast.LENGTH_SHORT).show();
                                                    }
                                                    readLargeDateCount++;
                                                    if (readLargeDateCount == 4) {
                                                        Toast.makeText(getActivity(), "线性修正参数写入成功", Toast.LENGTH_SHORT).show();
                                                        readLargeDateCount = 0;
                                                    }
                                                }

                                                @Override
                                                public void onWriteFailure(BleException exception) {
                                                    Toast.makeText(getActivity(), "线性修正参数写入失败", Toast.LENGTH_SHORT).show();
                                                }
                                            });
                                }
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create();
                modilinearfitDialog.show();
                // Clears every field of the dialog; the device is unchanged until OK sends the
                // zeros.
                emptyvalue.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        for (int i = 0; i < 7; i++) {
                            startvalue[i].setText("");
                            endvalue[i].setText("");
                            linearfitvalue[i].setText("");
                            linearfitmode[i].setText("");
                        }
                    }
                });
                // Same mode-dialog wiring as the other linear-fit path, bound to this dialog's
                // seven buttons.
                for (int i = 0; i < 7; i++) {
                    final int finalI = i;
                    linearfitmode[i].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final View view = getLayoutInflater().inflate(R.layout.linearfit_mode, null);
                            RG = view.findViewById(R.id.modeRG);
                            NoneRB = view.findViewById(R.id.None);
                            ProgressiveRB = view.findViewById(R.id.Progressive);
                            DecrementRB = view.findViewById(R.id.Decrement);
                            Progressive_zeroRB = view.findViewById(R.id.Progressive_zero);
                            Decrement_zeroRB = view.findViewById(R.id.Decrement_zero);
                            All_addRB = view.findViewById(R.id.All_add);
                            ALL_subtractRB = view.findViewById(R.id.ALL_subtract);
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle("修改模式");
                            builder.setView(view);
                            final AlertDialog modeDialog = builder.show();
                            RG.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                                @SuppressLint("NonConstantResourceId")
                                @Override
                                public void onCheckedChanged(RadioGroup group, int checkedId) {
                                    int id = RG.getCheckedRadioButtonId();
                                    switch (id) {
                                        case R.id.None:
                                            linearfitmode[finalI].setText("");
                                            break;
                                        case R.id.Progressive:
                                            linearfitmode[finalI].setText("递增");
                                            break;
                                        case R.id.Decrement:
                                            linearfitmode[finalI].setText("递减");
                                            break;
                                        case R.id.Progressive_zero:
                                            linearfitmode[finalI].setText("递加零");
                                            break;
                                        case R.id.Decrement_zero:
                                            linearfitmode[finalI].setText("递减零");
                                            break;
                                        case R.id.All_add:
                                            linearfitmode[finalI].setText("全部加");
                                            break;
                                        case R.id.ALL_subtract:
                                            linearfitmode[finalI].setText("全部减");
                                            break;
                                        default:
                                            break;
                                    }
                                    modeDialog.dismiss();
                                }
                            });
                        }
                    });
                }
            }

            // Writes the visible fields into char5value[curChoicedGeo] using the read layout:
            // segment i at i * 6, two bytes start, two bytes end, one byte fit, one byte mode.
            // Empty fields become zeros.
            private void saveCurGeoValue(byte[][] char5value) {
                String[] newstartvaluestr = new String[7];
                String[] newendvaluestr = new String[7];
                String[] newlinearfitvaluestr = new String[7];
                int newstartvalue, newendvalue, newlinearfitvalue, newlinefitmode = 0;
                for (int i = 0; i < 7; i++) {
                    // A value that does not parse throws NumberFormatException, here also on a
                    // geometry switch, not only on OK.
                    if (!TextUtils.isEmpty(startvalue[i].getText())) {
                        newstartvaluestr[i] = startvalue[i].getText().toString();
                        newstartvalue = (int) (Float.parseFloat(newstartvaluestr[i]) * 10);
                        char5value[curChoicedGeo][i * 6] = (byte) ((newstartvalue >> 8) & 0xff);
                        char5value[curChoicedGeo][i * 6 + 1] = (byte) (newstartvalue & 0xff);
                    } else {
                        char5value[curChoicedGeo][i * 6] = 0;
                        char5value[curChoicedGeo][i * 6 + 1] = 0;
                    }
                    if (!TextUtils.isEmpty(endvalue[i].getText())) {
                        newendvaluestr[i] = endvalue[i].getText().toString();
                        newendvalue = (int) (Float.parseFloat(newendvaluestr[i]) * 10);
                        char5value[curChoicedGeo][i * 6 + 2] = (byte) ((newendvalue >> 8) & 0xff);
                        char5value[curChoicedGeo][i * 6 + 2 + 1] = (byte) (newendvalue & 0xff);
                    } else {
                        char5value[curChoicedGeo][i * 6 + 2] = 0;
                        char5value[curChoicedGeo][i * 6 + 2 + 1] = 0;
                    }
                    if (!TextUtils.isEmpty(linearfitvalue[i].getText())) {
                        newlinearfitvaluestr[i] = linearfitvalue[i].getText().toString();
                        newlinearfitvalue = (int) (Float.parseFloat(newlinearfitvaluestr[i]) * 10);
                        char5value[curChoicedGeo][i * 6 + 4] = (byte) (newlinearfitvalue & 0xff);
                    } else {
                        char5value[curChoicedGeo][i * 6 + 4] = 0;
                    }
                    // Labels map to codes 0 to 6 as on the other save paths.
                    switch (linearfitmode[i].getText().toString()) {
                        case "":
                            newlinefitmode = 0;
                            break;
                        case "递增":
                            newlinefitmode = 1;
                            break;
                        case "递减":
                            newlinefitmode = 2;
                            break;
                        case "递加零":
                            newlinefitmode = 3;
                            break;
                        case "递减零":
                            newlinefitmode = 4;
                            break;
                        case "全部加":
                            newlinefitmode = 5;
                            break;
                        case "全部减":
                            newlinefitmode = 6;
                            break;
                        default:
                            break;
                    }
                    // The mode code is stored for every segment, including 0 for an empty label.
                    char5value[curChoicedGeo][i * 6 + 5] = (byte) (newlinefitmode & 0xff);
                }
            }
        });
    }

    // limits the start, end and fit value inputs to one decimal place
    private void InputRoleCheck() {
        // One set of three watchers per segment row; count is copied into a final so each watcher
        // refers to its own row.
        for (int count = 0; count < 7; count++) {
            final int finalCount = count;
            // A watcher is added every time this method runs, but each run targets freshly
            // inflated fields, so one field never carries two.
            startvalue[count].addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // The framework passes a non-null Editable; the check only guards against a
                    // direct call with null.
                    if (editable == null)
                        return;
                    String temp = editable.toString();
                    // The check keeps at most one digit after the dot. In "12.34" the dot is at 2,
                    // the length is 5, and 5 - 2 > 2, so the character before the cursor is
                    // deleted. "12.3" passes, since 4 - 2 is not more than 2.
                    int posDot = temp.indexOf(".");
                    int index = startvalue[finalCount].getSelectionStart();
                    if (posDot >= 0) {
                        if (temp.length() - 2 > posDot) {
                            // Deleting triggers afterTextChanged again on the shortened text,
                            // which then passes. delete(index - 1, index) removes the character
                            // just typed only when the cursor sits right after it.
                            editable.delete(index - 1, index);
                            return;
                        }
                    }
                }
            });
            // Same one-decimal rule for the end value of this row.
            endvalue[finalCount].addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    if (editable == null)
                        return;
                    String temp = editable.toString();
                    int posDot = temp.indexOf(".");
                    int index = endvalue[finalCount].getSelectionStart();
                    if (posDot >= 0) {
                        if (temp.length() - 2 > posDot) {
                            editable.delete(index - 1, index);
                            return;
                        }
                    }
                }
            });
            // Same one-decimal rule for the fit value of this row.
            linearfitvalue[finalCount].addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    if (editable == null)
                        return;
                    String temp = editable.toString();
                    int posDot = temp.indexOf(".");
                    int index = linearfitvalue[finalCount].getSelectionStart();
                    if (posDot >= 0) {
                        if (temp.length() - 2 > posDot) {
                            editable.delete(index - 1, index);
                            return;
                        }
                    }
                }
            });
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void MultiRoleModiMac() {
        final View view = getLayoutInflater().inflate(R.layout.multirole_para, null);
        final TextView curMac01, curMac02, curMac03;
        // Six boxes per address, one per byte, in the order the bytes sit in the block.
        final EditText newMac01[] = new EditText[6];
        final EditText newMac02[] = new EditText[6];
        final EditText newMac03[] = new EditText[6];
        curMac01 = view.findViewById(R.id.current_mac01);
        curMac02 = view.findViewById(R.id.current_mac02);
        curMac03 = view.findViewById(R.id.current_mac03);
        newMac01[0] = view.findViewById(R.id.new_mac01_1);
        newMac01[1] = view.findViewById(R.id.new_mac01_2);
        newMac01[2] = view.findViewById(R.id.new_mac01_3);
        newMac01[3] = view.findViewById(R.id.new_mac01_4);
        newMac01[4] = view.findViewById(R.id.new_mac01_5);
        newMac01[5] = view.findViewById(R.id.new_mac01_6);
        newMac02[0] = view.findViewById(R.id.new_mac02_1);
        newMac02[1] = view.findViewById(R.id.new_mac02_2);
        newMac02[2] = view.findViewById(R.id.new_mac02_3);
        newMac02[3] = view.findViewById(R.id.new_mac02_4);
        newMac02[4] = view.findViewById(R.id.new_mac02_5);
        newMac02[5] = view.findViewById(R.id.new_mac02_6);
        newMac03[0] = view.findViewById(R.id.new_mac03_1);
        newMac03[1] = view.findViewById(R.id.new_mac03_2);
        newMac03[2] = view.findViewById(R.id.new_mac03_3);
        newMac03[3] = view.findViewById(R.id.new_mac03_4);
        newMac03[4] = view.findViewById(R.id.new_mac03_5);
        newMac03[5] = view.findViewById(R.id.new_mac03_6);
        // Copy of the block read, used for blank boxes; all zero until the read succeeds, and the
        // reply must hold at least 22 bytes.
        final byte datatemp[] = new byte[22];
        // Without a CHAR3 handle nothing is read, the current addresses stay empty and blank boxes
        // send zeros.
        if (NavigatorActivity.mBluetoothGattCharacteristic1st_CHAR3 != null) {
            BleManager.getInstance().read(
                    bleDevice,
                    NavigatorActivity.mBluetoothGattCharacteristic1st_CHAR3.getService().getUuid().toString(),
                    NavigatorActivity.mBluetoothGattCharacteristic1st_CHAR3.getUuid().toString(),
                    new BleReadCallback() {
                        @Override
                        public void onReadSuccess(byte[] data) {
                            System.arraycopy(data, 0, datatemp, 0, 22);
                            // %02x on a byte formats it as unsigned, so (byte) 0xA7 prints "a7",
                            // in lowercase.
                            curMac01.setText(String.format("%02x:%02x:%02x:%02x:%02x:%02x", data[0], data[1], data[2], data[3], data[4], data[5]));
                            curMac02.setText(String.format("%02x:%02x:%02x:%02x:%02x:%02x", data[6], data[7], data[8], data[9], data[10], data[11]));
                            curMac03.setText(String.format("%02x:%02x:%02x:%02x:%02x:%02x", data[12], data[13], data[14], data[15], data[16], data[17]));
                        }

                        @Override
                        public void onReadFailure(BleException exception) {

                        }
                    });
        }
        final AlertDialog modimacDialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.modi_para)
                .setView(view)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Built fresh on each OK, so nothing typed in an earlier dialog leaks in.
                        byte[] data = new byte[22];
                        for (int i = 0; i < 6; i++) {
                            if (TextUtils.isEmpty(newMac01[i].getText())) {
                                data[i] = datatemp[i];
                            } else {
                                // Each box is parsed in base 16 and cast to a byte, so "A7" gives
                                // 167, sent as 0xA7; "1FF" gives 511 and only its low byte 0xFF is
                                // kept. Non-hex text throws NumberFormatException.
                                data[i] = (byte) Integer.parseInt(newMac01[i].getText().toString(), 16);
                            }
                        }
                        for (int i = 0; i < 6; i++) {
                            if (TextUtils.isEmpty(newMac02[i].getText())) {
                                data[i + 6] = datatemp[i + 6];
                            } else {
                                data[i + 6] = (byte) Integer.parseInt(newMac02[i].getText().toString(), 16);
                            }
                        }
                        for (int i = 0; i < 6; i++) {
                            if (TextUtils.isEmpty(newMac03[i].getText())) {
                                data[i + 6 + 6] = datatemp[i + 6 + 6];
                            } else {
                                data[i + 6 + 6] = (byte) Integer.parseInt(newMac03[i].getText().toString(), 16);
                            }
                        }
                        // Bytes 18..21 are sent as zero whatever was read there.
                        for (int i = 0; i < 4; i++) {
                            data[i + 18] = 0;
                        }
                        // Without a CHAR3 handle the block is built but not sent, and no toast
                        // appears.
                        if (NavigatorActivity.mBluetoothGattCharacteristic1st_CHAR3 != null) {
                            BleManager.getInstance().writelong(
                                    bleDevice,
                                    NavigatorActivity.mBluetoothGattCharacteristic1st_CHAR3.getService().getUuid().toString(),
                                    NavigatorActivity.mBluetoothGattCharacteristic1st_CHAR3.getUuid().toString(),
                                    data,
                                    new BleWriteCallback() {
                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                            Toast.makeText(getActivity(), "写入成功", Toast.LENGTH_SHORT).show();
                                        }

                                        @Override
                                        public void onWriteFailure(BleException exception) {
                                            Toast.makeText(getActivity(), "写入失败，请重试", Toast.LENGTH_SHORT).show();
                                        }
                                    });

                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
        // Shown at once; the read callback fills the current addresses through the final local
        // views whenever the reply comes.
        modimacDialog.show();
    }

    /**
     * Posts the runnable to the main thread only while the fragment is added and has an activity;
     * otherwise it is dropped without running.
     */
    private void runOnUiThread(Runnable runnable) {
        if (isAdded() && getActivity() != null) {
            getActivity().runOnUiThread(runnable);
        }
    }

    /**
     * Binds the rows of the settings layout. The three engineering rows are set visible only when
     * EngineerMode is true; this method never hides them.
     */
    private void initView(View v) {
        sw_vibrate = v.findViewById(R.id.sw_vibrate);
        sw_sound = v.findViewById(R.id.sw_sound);
        report_info = v.findViewById(R.id.report_info);
        connect_btprint = v.findViewById(R.id.Connect_BTPRINT);
        empty_group_info = v.findViewById(R.id.empty_group_info);
        empty_alldata = v.findViewById(R.id.empty_alldata);
        userManual = v.findViewById(R.id.glossmeterusermanual);
        APPmanual = v.findViewById(R.id.usermanual);
        productInfo = v.findViewById(R.id.ProductInfo);
        aboutAPP = v.findViewById(R.id.aboutAPP);
        quitApp = v.findViewById(R.id.quitAPP);
        modiPara = v.findViewById(R.id.modiParameter);
        modiInfo = v.findViewById(R.id.modi_info);
        modilinearfit = v.findViewById(R.id.modi_linearfit);
        // EngineerMode must already be loaded from preferences here, which onCreateView does
        // before calling this method.
        if (EngineerMode) {
            modiPara.setVisibility(View.VISIBLE);
            modiInfo.setVisibility(View.VISIBLE);
            modilinearfit.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Lists the paired Bluetooth devices as maps keyed by ICON, PRINTERNAME and PRINTERMAC. With
     * no adapter, or no paired devices, the list is empty and the printer dialog shows no rows.
     */
    private List<Map<String, Object>> getBoundedPrinters() {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // getDefaultAdapter returns null on hardware without Bluetooth, and the empty list is
        // returned then.
        if (mBluetoothAdapter == null) {
            return list;
        } else {
            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
            // The size check only skips the loop; an empty set gives the same empty list.
            if (pairedDevices.size() > 0) {
                for (BluetoothDevice device : pairedDevices) {
                    Map<String, Object> map = new HashMap<String, Object>();
                    // Every entry gets the platform's Bluetooth status icon; getName can return
                    // null for a device that reported no name.
                    map.put(ICON, android.R.drawable.stat_sys_data_bluetooth);
                    map.put(PRINTERNAME, device.getName());
                    map.put(PRINTERMAC, device.getAddress());
                    list.add(map);
                }
            }
            return list;
        }
    }

    /**
     * Reads two bytes big-endian as an unsigned 16-bit value from 0 to 65535. For 0x01 and 0xC8,
     * the high 1 shifts to 0x100 and the low -56 masks to 0xC8, giving 0x1C8 = 456. off + 1 must
     * be inside the array.
     */
    public static int byte2ToUnsignedShort(byte[] bytes, int off) {
        int high = bytes[off];
        int low = bytes[off + 1];
        // The masks stop sign extension, so 0x80 0x00 gives 32768 rather than a negative number.
        return (high << 8 & 0xFF00) | (low & 0xFF);
    }

    /**
     * Inverse of byte2ToUnsignedShort: 456 gives 0x01 and 0xC8; values above 65535 keep only their
     * low 16 bits, so 70000, which is 0x11170, gives 0x11 and 0x70.
     */
    public static byte[] unsignedShortToByte2(int s) {
        byte[] targets = new byte[2];
        targets[0] = (byte) (s >> 8 & 0xFF);
        targets[1] = (byte) (s & 0xFF);
        return targets;
    }

    /**
     * Returns fourteen digits, yyyyMMddHHmmss, in the default time zone; callers cut it at fixed
     * two-character offsets, so the length has to stay 14.
     */
    @SuppressLint("SimpleDateFormat")
    public static String getDateTime() {
        Date date = new Date(System.currentTimeMillis());
        // A new formatter per call means no SimpleDateFormat instance is shared between the
        // threads that may call this static method.
        final SimpleDateFormat CNFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        return CNFormat.format(date);
    }
}
