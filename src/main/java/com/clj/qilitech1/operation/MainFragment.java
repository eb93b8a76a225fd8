package com.clj.qilitech1.operation;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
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
import com.clj.qilitech1.adapter.DataAdaper;
import com.clj.qilitech1.adapter.GroupAdapter;
import com.clj.qilitech1.operation.fragment.CustomCoinNameFilter;
import com.clj.qilitech1.operation.fragment.DiffFragment;
import com.clj.qilitech1.operation.fragment.GraphFragment;
import com.clj.qilitech1.operation.fragment.SimpleModeFragment;
import com.clj.qilitech1.operation.fragment.StatModeFragment;
import com.hanks.htextview.typer.TyperTextView;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import lecho.lib.hellocharts.model.PointValue;

import org.litepal.crud.DataSupport;

@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
public class MainFragment extends Fragment implements View.OnClickListener {
    /**
     * The only message code in use: TimeThread posts it each second and the handler's single case
     * refreshes the clock on it; any other code is ignored.
     */
    private static final int msgKey1 = 1;
    /**
     * Device addressed by every BleManager read, write and notify in this class; filled from
     * NavigatorActivity at the start of showData, which onCreateView runs after initview has
     * attached the listeners.
     */
    public BleDevice bleDevice;
    private RadioButton msimple_mode, mgraph_mode, mstat_mode, mtrueorfalse_mode;
    private RadioGroup mRG;
    /**
     * Reading views by slot: index 0 is the 20° view, 1 the 60° view and 2 the 85° view, the same
     * indices as firstRangeValue, secondRangeValue and the three readings in an SMNshowValue
     * frame. A text size of 0 is how a slot is hidden.
     */
    private TyperTextView[] GlossValue = new TyperTextView[3];
    private Integer CurValue;
    public TextView showdate, showtime;
    private long AddResult, SqtResult;
    public TextView glossunit, geometryinfo1, geometryinfo2, geometryinfo3;
    private Vibrator vibrator;
    private Button emptydata;
    /**
     * Public and static; here showValue and SMNshowValue read isChecked to decide whether a
     * reading is saved or a sample name is asked for.
     */
    public static Switch autosave;
    private String str;
    private String LastValue = "0";
    /**
     * Static so that the static disCurrentGeo can show and tick them; every onCreateView replaces
     * them with the boxes of the newly inflated view.
     */
    private static CheckBox geo20Switch, geo60Switch, geo85Switch;
    public static String PERCENTUNIT = "%";
    /**
     * Row holding the three angle boxes; initview hides it, and only model 3 codes 28 to 31 from
     * CHAR1 byte 20 make it visible.
     */
    private static LinearLayout geoselectLayout;
    private TyperTextView GlossValue20, GlossValue60, GlossValue85;
    /**
     * Display thresholds per slot, where index 0 = 20°, 1 = 60° and 2 = 85°. A reading below
     * firstRangeValue shows one decimal. A reading from firstRangeValue up to secondRangeValue
     * shows a rounded whole number. Anything else shows OverLoad. Static so that disCurrentGeo can
     * set them.
     */
    private static float[] firstRangeValue = new float[3];
    /**
     * Zero until a connection model sets it. With both thresholds of a slot at 0, every reading
     * shows OverLoad, because no value is below 0 and none lies in the empty band from 0 up to 0.
     */
    private static float[] secondRangeValue = new float[3];
    /**
     * Saved readings; loaded in showData and read again by the name dialog right before its
     * duplicate check, so names saved in the meantime are seen.
     */
    private List<GlossData> glossData_list;
    private String newValueName;

    /**
     * Children in fixed order: 0 simple mode, 1 graph, 2 statistics, 3 difference. The indices
     * equal SAMPLE_MODE to PASSFAIL_MODE for updateFragment and are hard-cast in onHiddenChanged,
     * showData, showValue, SMNshowValue and the save methods, so prepareFragment must keep this
     * order.
     */
    public List<Fragment> fragments = new ArrayList<>();
    public List<Integer> lists = new ArrayList<>();

    /**
     * Angle label of a single-angle model 3 meter, set from CHAR1 byte 20 in showData and copied
     * into the middle labels of GraphFragment and DiffFragment.
     */
    public static String GeoInformation;
    /**
     * Mirror the three angle boxes; each box's listener updates its own flag and reads the other
     * two to build CurrentGeoInfo.
     */
    private boolean geo20 = false;
    private boolean geo60 = false;
    private boolean geo85 = false;

    /**
     * Passed to updateFragment and used there as indices into fragments. CURVE_MODE equals the
     * number of fragments, so updateFragment returns without change for it.
     */
    private static final int SAMPLE_MODE = 0;
    private static final int GRAPH_MODE = 1;
    private static final int STAT_MODE = 2;
    private static final int PASSFAIL_MODE = 3;
    private static final int CURVE_MODE = 4;

    /**
     * Unit text chosen while decoding CHAR1 byte 20 and then written to glossunit; static so that
     * disCurrentGeo can set it too.
     */
    private static String UNITS;
    /**
     * Set when a reading view is tapped in model 1 or 3; SMNshowValue clears it at the end of
     * every frame, so only the first frame after such a tap can open the name dialog.
     */
    private boolean CentralClickMea = false;
    /**
     * True while code rather than the user ticks the angle boxes (disCurrentGeo from showData,
     * SetGeoSwitch from SMNshowValue). The checkbox listeners then skip SendGeoInfo, so an angle
     * state the meter itself reported is not written back to it.
     */
    private boolean PeriUploadGeoInfo = false;
    private List<PointValue> pointvalues = new ArrayList<PointValue>();
    /**
     * Whether the meter measures at several angles. showData resets it to false and CHAR1 decoding
     * may set it; it chooses between the single-view and three-view paths in showValue and
     * SMNshowValue and which means SaveSMNData stores.
     */
    public static boolean MuiltyGeo;
    /**
     * First 21 bytes of the last CHAR1 read. Byte 20 selects the configuration in showData and
     * disCurrentGeo, and byte 18 says which angles to tick in disCurrentGeo.
     */
    public static byte[] char1value = new byte[21];

    /**
     * Characteristic the tap in onClick writes its one-byte request to: CHAR2 in models 1 and 3,
     * CHAR1 in model 0.
     */
    private BluetoothGattCharacteristic mBluetoothGattCharacteristic1stTemp = null;
    /**
     * Characteristic readings arrive on. showData subscribes to it in models 0 and 1, and
     * getglossvalue and getSMNglossvalue read its last cached value.
     */
    public static BluetoothGattCharacteristic mBluetoothGattCharacteristic1st_CHAR6 = null;
    /**
     * Code for the enabled angles, as the checkbox listeners and SMNshowValue use it: 0 = 20°, 1 =
     * 60°, 2 = 85°, 3 = 20°+60°, 4 = 60°+85°, 5 = 20°+85°, 6 = all three. Model 1 decoding also
     * sets 7, 8 and 9 alongside the labels 0/45°, 45° and 75°. It is sent as byte 0 of an angle
     * frame and stored with each saved reading.
     */
    public static int CurrentGeoInfo;

    private SoundPool sp;
    /**
     * Clock thread; a new one is started in each onCreateView and interrupted in onDestroyView.
     */
    private TimeThread thread;
    /**
     * Maps the sound numbers 1 to 5 that playSound takes to the ids SoundPool.load returned.
     */
    private HashMap<Integer, Integer> spMap;
    /**
     * Byte 7 of the last SMNshowValue frame. Value 2 shows readings without the typing animation,
     * and value 1 makes saving depend on the frame's save flag.
     */
    private int MeasureMode;
    /**
     * Angle label set by model 1 CHAR1 decoding together with CurrentGeoInfo, e.g. "75°" with code
     * 9.
     */
    public static String CurrentGeoStr;

    /**
     * Built with the no-argument constructor, so it runs on the Looper of the thread that
     * constructs the fragment; TimeThread posts here so that the TextViews are touched on that
     * thread and not on the clock thread.
     */
    private final Handler mHandler = new Handler() {
        @SuppressLint("HandlerLeak")
        @Override
        public void handleMessage(Message msg) {
            // Time and date strings come from NavigatorActivity. While the fragment is detached
            // getActivity() is null, both stay null, and the msgKey1 case writes those nulls into
            // the views.
            String getTime = null, getDate = null;
            if (getActivity() != null) {
                getTime = ((NavigatorActivity) getActivity()).getTime();
                getDate = ((NavigatorActivity) getActivity()).getDate();
            }
            super.handleMessage(msg);
            switch (msg.what) {
                case msgKey1:
                    showtime.setText(getTime);
                    showdate.setText(getDate);
                    break;
            }
        }
    };

    public void setAddResult(short addResult) {
        this.AddResult = addResult;
    }


    public void setSqtResult(long sqtResult) {
        this.SqtResult = sqtResult;
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_main, null);
        // Order matters: initview finds the views that showData writes to, and prepareFragment
        // must fill fragments before updateFragment shows index 0 and before showData's
        // asynchronous callbacks cast fragments by index.
        initview(v);
        InitSound();
        showData();
        prepareFragment();
        updateFragment(SAMPLE_MODE);
        // A fresh TimeThread per created view; onDestroyView interrupts it, so a destroyed view
        // leaves no clock thread running.
        thread = new TimeThread();
        thread.start();

        return v;
    }

    /** Stops this view's clock thread and releases its sounds; onCreateView makes both again. */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        thread.interrupt();
        // A released SoundPool plays nothing, so playSound must not run again until the next
        // onCreateView calls InitSound.
        sp.release();
    }

    private void InitSound() {
        // Up to 5 simultaneous streams on the music stream. load is asynchronous, so a sound
        // requested right after onCreateView may not play until loading has finished.
        sp = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
        spMap = new HashMap<>();
        spMap.put(1, sp.load(getActivity(), R.raw.flapping, 1));
        spMap.put(2, sp.load(getActivity(), R.raw.warning, 1));
        spMap.put(3, sp.load(getActivity(), R.raw.navigator, 1));
        spMap.put(4, sp.load(getActivity(), R.raw.success, 1));
        spMap.put(5, sp.load(getActivity(), R.raw.fail, 1));
    }

    /**
     * Plays spMap entry sound (1 to 5) on both channels at the music stream's current volume
     * fraction, e.g. volume 6 of 15 gives 0.4. number is SoundPool's loop count: 0 plays once,
     * which every call here uses. Needs an attached activity for the AudioManager.
     */
    public void playSound(int sound, int number) {
        AudioManager am = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        float audioMaxVolumn = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        float volumnCurrent = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        float volumnRatio = volumnCurrent / audioMaxVolumn;
        sp.play(spMap.get(sound), volumnRatio, volumnRatio, 1, number, 1);
    }

    /**
     * When the fragment becomes visible again, SimpleModeFragment's own group list is refilled
     * with all GroupData rows in the database, so groups changed while hidden appear and a tap on
     * its rows selects them. Relies on fragments[0] being SimpleModeFragment.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            return;
        } else {

            ListView listView = ((SimpleModeFragment) fragments.get(0)).getGroupMemlistView();
            GroupAdapter adapter = ((SimpleModeFragment) fragments.get(0)).getAdapter();
            List<GroupData> groupData_list = ((SimpleModeFragment) fragments.get(0)).getGroupData_list();
            //    显示所有分组数据
            List<GroupData> groupData_list1 = DataSupport.findAll(GroupData.class);
            // Refills the existing list object in place rather than replacing it, so
            // SimpleModeFragment's field keeps pointing at the same list; setAdapter then makes
            // the ListView request its rows again.
            groupData_list.clear();
            groupData_list.addAll(groupData_list1);
            listView.setAdapter(adapter);
        }
    }

    private void initview(View v) {
        msimple_mode = (RadioButton) v.findViewById(R.id.simple_mode);
        mgraph_mode = (RadioButton) v.findViewById(R.id.graph_mode);
        mstat_mode = (RadioButton) v.findViewById(R.id.stat_mode);
        mtrueorfalse_mode = (RadioButton) v.findViewById(R.id.passfail_mode);

        mRG = (RadioGroup) v.findViewById(R.id.RG);
        // Checked before the listener below is attached, so selecting the first mode here neither
        // plays a sound nor calls updateFragment; onCreateView shows that fragment itself.
        mRG.check(R.id.simple_mode);

        GlossValue[0] = (TyperTextView) v.findViewById(R.id.glossvalue20);
        GlossValue[1] = (TyperTextView) v.findViewById(R.id.glossvalue60);
        GlossValue[2] = (TyperTextView) v.findViewById(R.id.glossvalue85);
        // All three reading views share onClick, where a tap requests one measurement.
        GlossValue[0].setOnClickListener(this);
        GlossValue[1].setOnClickListener(this);
        GlossValue[2].setOnClickListener(this);
        showdate = (TextView) v.findViewById(R.id.showDate);
        showtime = (TextView) v.findViewById(R.id.showTime);
        autosave = (Switch) v.findViewById(R.id.auto_save);
        glossunit = (TextView) v.findViewById(R.id.unit);
        geometryinfo1 = (TextView) v.findViewById(R.id.geometryinfo1);
        geometryinfo2 = (TextView) v.findViewById(R.id.geometryinfo2);
        geometryinfo3 = (TextView) v.findViewById(R.id.geometryinfo3);

        geoselectLayout = (LinearLayout) v.findViewById(R.id.geoselectLayout);
        // Hidden until model 3 decoding of CHAR1 byte 20 finds a multi-angle meter.
        geoselectLayout.setVisibility(View.GONE);
        geo20Switch = (CheckBox) v.findViewById(R.id.geo20Switch);
        geo60Switch = (CheckBox) v.findViewById(R.id.geo60Switch);
        geo85Switch = (CheckBox) v.findViewById(R.id.geo85Switch);


        // Every mode change plays sound 3 (the navigator clip) when sound is on.
        mRG.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Each radio id maps to one mode constant; the host activity must be
                // NavigatorActivity, whose isSoundis gates the sound. An id not listed does
                // nothing.
                if (R.id.simple_mode == checkedId) {
                    if (((NavigatorActivity) getActivity()).isSoundis()) {
                        playSound(3, 0);
                    }
                    updateFragment(SAMPLE_MODE);
                } else if (R.id.graph_mode == checkedId) {
                    if (((NavigatorActivity) getActivity()).isSoundis()) {
                        playSound(3, 0);
                    }
                    updateFragment(GRAPH_MODE);
                } else if (R.id.stat_mode == checkedId) {
                    if (((NavigatorActivity) getActivity()).isSoundis()) {
                        playSound(3, 0);
                    }
                    updateFragment(STAT_MODE);
                } else if (R.id.passfail_mode == checkedId) {
                    if (((NavigatorActivity) getActivity()).isSoundis()) {
                        playSound(3, 0);
                    }
                    updateFragment(PASSFAIL_MODE);
                }
            }
        });


        // Used for the 100 ms pulse on a tap in onClick when the activity's vibrate setting is on.
        vibrator = (Vibrator) getActivity().getSystemService(getActivity().VIBRATOR_SERVICE);

        // Recomputes CurrentGeoInfo from the new 20° state and the other two flags, e.g. ticking
        // 20° while 85° alone is on gives 5. Turning off the last enabled angle is refused: the
        // box is re-ticked, which re-enters this listener with isChecked true, sets code 0 and
        // sends it unless PeriUploadGeoInfo is set; the outer call then returns without sending
        // again.
        geo20Switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {
                    geo20 = true;
                    if (geo60 && geo85) {
                        CurrentGeoInfo = 6;
                    }
                    if (geo60 && !geo85) {
                        CurrentGeoInfo = 3;
                    }
                    if (!geo60 && geo85) {
                        CurrentGeoInfo = 5;
                    }
                    if (!geo60 && !geo85) {
                        CurrentGeoInfo = 0;
                    }
                } else {
                    geo20 = false;
                    if (geo60 && geo85) {
                        CurrentGeoInfo = 4;
                    }
                    if (geo60 && !geo85) {
                        CurrentGeoInfo = 1;
                    }
                    if (!geo60 && geo85) {
                        CurrentGeoInfo = 2;
                    }
                    if (!geo60 && !geo85) {
                        Toast.makeText(getActivity(), "至少打开一个角度", Toast.LENGTH_SHORT).show();
                        geo20 = true;
                        CurrentGeoInfo = 0;
                        geo20Switch.setChecked(true);
                        return;
                    }
                }
                // Only user changes reach the meter; while code ticks the boxes PeriUploadGeoInfo
                // is true and the listener only updates local state.
                if (!PeriUploadGeoInfo) {
                    SendGeoInfo();
                }
            }
        });

        // Same scheme for 60°: ticking it while only 85° is on gives 4, unticking it with 20° and
        // 85° on gives 5. When 60° was the only angle, the re-tick re-enters this listener, which
        // sets code 1 and sends it before the outer call returns.
        geo60Switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {
                    geo60 = true;
                    if (geo20 && geo85) {
                        CurrentGeoInfo = 6;
                    }
                    if (geo20 && !geo85) {
                        CurrentGeoInfo = 3;
                    }
                    if (!geo20 && geo85) {
                        CurrentGeoInfo = 4;
                    }
                    if (!geo20 && !geo85) {
                        CurrentGeoInfo = 1;
                    }
                } else {
                    geo60 = false;
                    if (geo20 && geo85) {
                        CurrentGeoInfo = 5;
                    }
                    if (geo20 && !geo85) {
                        CurrentGeoInfo = 0;
                    }
                    if (!geo20 && geo85) {
                        CurrentGeoInfo = 2;
                    }
                    if (!geo20 && !geo85) {
                        Toast.makeText(getActivity(), "至少打开一个角度", Toast.LENGTH_SHORT).show();
                        geo60 = true;
                        geo60Switch.setChecked(true);
                        return;
                    }
                }
                if (!PeriUploadGeoInfo) {
                    SendGeoInfo();
                }
            }
        });

        // Same scheme for 85°: ticking it with 20° alone on gives 5, with 60° alone 4, with
        // neither 2; unticking it leaves 3, 0 or 1 for 20°+60°, 20° or 60°. When 85° was the only
        // angle, the box is re-ticked with code 2.
        geo85Switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {
                    geo85 = true;
                    if (geo20 && geo60) {
                        CurrentGeoInfo = 6;
                    }
                    if (geo20 && !geo60) {
                        CurrentGeoInfo = 5;
                    }
                    if (!geo20 && geo60) {
                        CurrentGeoInfo = 4;
                    }
                    if (!geo20 && !geo60) {
                        CurrentGeoInfo = 2;
                    }
                } else {
                    geo85 = false;
                    if (geo20 && geo60) {
                        CurrentGeoInfo = 3;
                    }
                    if (geo20 && !geo60) {
                        CurrentGeoInfo = 0;
                    }
                    if (!geo20 && geo60) {
                        CurrentGeoInfo = 1;
                    }
                    if (!geo20 && !geo60) {
                        Toast.makeText(getActivity(), "至少打开一个角度", Toast.LENGTH_SHORT).show();
                        geo85 = true;
                        CurrentGeoInfo = 2;
                        geo85Switch.setChecked(true);
                        return;
                    }
                }
                if (!PeriUploadGeoInfo) {
                    SendGeoInfo();
                }
            }
        });

        // Only bytes 0 and 55 are ever written, so one array is reused across toggles. Byte 0 is 1
        // when auto-save is on and 0 when off; byte 55 is Char3Flag_SaveOnOff. The frame is sent
        // only in connection model 3, and write results are ignored.
        autosave.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            final byte[] data = new byte[56];

            @Override
            @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                data[55] = SimpleModeFragment.Char3Flag_SaveOnOff;
                if (isChecked) {
                    data[0] = 1;
                } else {
                    data[0] = 0;
                }
                if (NavigatorActivity.CurrentConnModel == 3) {
                    if (NavigatorActivity.mBluetoothGattCharacteristic1st_CHAR3 != null) {
                        BleManager.getInstance().writelong(bleDevice, NavigatorActivity.mBluetoothGattCharacteristic1st_CHAR3.getService()
                                .getUuid().toString(), NavigatorActivity.mBluetoothGattCharacteristic1st_CHAR3.getUuid().toString(), data,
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
            }
        });
    }

    /**
     * Sends the enabled-angle code in a 56-byte frame: byte 0 holds CurrentGeoInfo and byte 55 is
     * Char3Flag_ModiGeoInfo, the same layout onClick resends. Nothing is written while CHAR3 is
     * null, and write results are ignored.
     */
    private void SendGeoInfo() {
        if (NavigatorActivity.mBluetoothGattCharacteristic1st_CHAR3 != null) {
            byte[] data = new byte[56];
            data[55] = SimpleModeFragment.Char3Flag_ModiGeoInfo;
            // CurrentGeoInfo comes either from the constants 0 to 9 set in this class or from
            // SMNshowValue's unsigned byte, so the cast keeps the bit pattern the meter uses.
            data[0] = (byte) CurrentGeoInfo;
            BleManager.getInstance().writelong(bleDevice, NavigatorActivity.mBluetoothGattCharacteristic1st_CHAR3.getService()
                    .getUuid().toString(), NavigatorActivity.mBluetoothGattCharacteristic1st_CHAR3.getUuid().toString(), data, new BleWriteCallback() {
                @Override
                public void onWriteSuccess(int current, int total, byte[] justWrite) {

                }

                @Override
                public void onWriteFailure(BleException exception) {

                }
            });
        }
    }

    private boolean geoSwitchFlag;

    @SuppressLint("NonConstantResourceId")
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void onClick(View v) {
        // A tap on any reading view asks the meter for one measurement. Models 1 and 3 write the
        // hex string "11", one byte, to CHAR2 and set CentralClickMea so the reply may lead to the
        // name dialog; model 0 writes the same byte to CHAR1; model 2 writes nothing. Vibration
        // and sound 1 follow the activity's settings in every model. Write results are ignored, so
        // the display changes only when a CHAR6 value arrives.
        switch (v.getId()) {
            case R.id.glossvalue20:
            case R.id.glossvalue60:
            case R.id.glossvalue85:
                if (geoSwitchFlag) {
                    byte[] data = new byte[56];
                    data[55] = SimpleModeFragment.Char3Flag_ModiGeoInfo;
                    data[0] = (byte) CurrentGeoInfo;
                    if (NavigatorActivity.mBluetoothGattCharacteristic1st_CHAR3 != null) {
                        BleManager.getInstance().writelong(bleDevice, NavigatorActivity.mBluetoothGattCharacteristic1st_CHAR3.getService()
                                .getUuid().toString(), NavigatorActivity.mBluetoothGattCharacteristic1st_CHAR3.getUuid().toString(),
                                data, new BleWriteCallback() {
                                    @Override
                                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                        geoSwitchFlag = false;
                                    }

                                    @Override
                                    public void onWriteFailure(BleException exception) {

                                    }
                                });
                    }
                }

                if (NavigatorActivity.CurrentConnModel == 1 || NavigatorActivity.CurrentConnModel == 3) {
                    mBluetoothGattCharacteristic1stTemp = NavigatorActivity.mBluetoothGattCharacteristic1st_CHAR2;

                    // Raised whether or not CHAR2 is present; only SMNshowValue lowers it again.
                    CentralClickMea = true;
                    if (mBluetoothGattCharacteristic1stTemp != null) {
                        String calibrationOnce = "11";
                        BleManager.getInstance().write(bleDevice, mBluetoothGattCharacteristic1stTemp.getService()
                                        .getUuid().toString(),
                                mBluetoothGattCharacteristic1stTemp.getUuid().toString(), HexUtil.hexStringToBytes(calibrationOnce),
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
                if (((NavigatorActivity) getActivity()).isVibrateis()) {
                    vibrator.vibrate(100);
                }
                if (((NavigatorActivity) getActivity()).isSoundis()) {
                    playSound(1, 0);
                }
                if (NavigatorActivity.CurrentConnModel == 0) {
                    mBluetoothGattCharacteristic1stTemp = NavigatorActivity.mBluetoothGattCharacteristic1st_CHAR1;
                    if (mBluetoothGattCharacteristic1stTemp != null) {
                        String calibrationOnce = "11";
                        BleManager.getInstance().write(bleDevice, mBluetoothGattCharacteristic1stTemp.getService()
                                        .getUuid().toString(),
                                mBluetoothGattCharacteristic1stTemp.getUuid().toString(), HexUtil.hexStringToBytes(calibrationOnce),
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
                break;
            default:
                break;
        }
    }


    /**
     * Takes the device and CHAR6 from NavigatorActivity and loads the saved readings into
     * glossData_list. Then it configures the screen by connection model.
     * Model 0 subscribes at once. Models 1 and 3 first read CHAR1 and set ranges, unit and layout
     * from its byte 20. Model 2 only reads CHAR1 into char1value, for SetupFragment's product
     * info; it has no measuring path here.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void showData() {
        bleDevice = ((NavigatorActivity) getActivity()).getBleDevice();
        mBluetoothGattCharacteristic1st_CHAR6
                = ((NavigatorActivity) getActivity()).getBluetoothGattCharacteristic1st_CHAR6();
        glossData_list = DataSupport.findAll(GlossData.class);
        // Reset before decoding so that a single-angle code starts from the one-view layout; only
        // model 1 codes 14 to 17 and model 3 codes 28 to 31 set it again.
        MuiltyGeo = false;
        switch (NavigatorActivity.CurrentConnModel) {
            case 0:
                // Model 0 has fixed 60° thresholds: readings below 200 show one decimal, 200 up to
                // 1000 show a whole number. The 60° view shows a tap prompt, and every CHAR6
                // notification is rendered through showValue.
                firstRangeValue[1] = 200;
                secondRangeValue[1] = 1000;
                glossunit.setText(getResources().getString(R.string.glossunit));
                GlossValue[1].setTextSize(40);
                GlossValue[1].setText(R.string.click2meas);
                GlossValue[1].setClickable(true);
                if (mBluetoothGattCharacteristic1st_CHAR6 != null) {
                    BleManager.getInstance().notify(bleDevice, mBluetoothGattCharacteristic1st_CHAR6.getService().getUuid().toString(), mBluetoothGattCharacteristic1st_CHAR6.getUuid().toString(), new BleNotifyCallback() {
                        @Override
                        public void onNotifySuccess() {

                        }

                        @Override
                        public void onNotifyFailure(BleException exception) {

                        }

                        @Override
                        public void onCharacteristicChanged(byte[] data) {
                            // showValue reads the reading through CHAR6's getIntValue and
                            // getValue, not through the data argument.
                            showValue(mBluetoothGattCharacteristic1st_CHAR6);
                        }
                    });
                }
                break;
            case 1:
                // The CHAR6 subscription is made only inside the successful CHAR1 read, so
                // readings are always formatted with the thresholds byte 20 chose; if the read
                // fails, nothing is subscribed.
                if (NavigatorActivity.mBluetoothGattCharacteristic1st_CHAR1 != null) {
                    BleManager.getInstance().read(bleDevice, NavigatorActivity.mBluetoothGattCharacteristic1st_CHAR1.getService().getUuid().toString(),
                            NavigatorActivity.mBluetoothGattCharacteristic1st_CHAR1.getUuid().toString(), new BleReadCallback() {
                                @Override
                                public void onReadSuccess(byte[] data) {

                                    // CHAR1 must return at least 21 bytes or arraycopy throws; the
                                    // copy goes into the static buffer disCurrentGeo also reads.
                                    System.arraycopy(data, 0, char1value, 0, 21);
                                    // Model 1 uses byte 20 values 0–17. Each case sets the
                                    // unit; except 14–17 it also sets the 60° thresholds,
                                    // CurrentGeoInfo and the angle text. Values 10–13 switch the
                                    // unit to percent.
                                    // Values not listed leave the previous settings in place.
                                    switch (char1value[20]) {
                                        case 0:
                                            CurrentGeoInfo = 0;                               //设置当前角度20度
                                            firstRangeValue[1] = 200;
                                            secondRangeValue[1] = 2000;
                                            CurrentGeoStr = "20°";
                                            UNITS = getResources().getString(R.string.glossunit);
                                            break;
                                        case 10:
                                        case 11:
                                        case 12:
                                        case 13:
                                            firstRangeValue[1] = 200;
                                            secondRangeValue[1] = 500;
                                            CurrentGeoInfo = 7;
                                            CurrentGeoStr = "0/45°";
                                            UNITS = PERCENTUNIT;
                                            MuiltyGeo = false;
                                            break;
                                        case 2:
                                        case 6:
                                            firstRangeValue[1] = 200;
                                            // With both thresholds at 200 the whole-number band is
                                            // empty: readings below 200 show one decimal and any
                                            // reading of 200 or more shows OverLoad.
                                            secondRangeValue[1] = 200;
                                            CurrentGeoInfo = 1;
                                            CurrentGeoStr = "60°";
                                            UNITS = getResources().getString(R.string.glossunit);
                                            break;
                                        case 7:
                                        case 9:
                                            firstRangeValue[1] = 200;
                                            secondRangeValue[1] = 2000;
                                            CurrentGeoInfo = 1;
                                            CurrentGeoStr = "60°";
                                            UNITS = getResources().getString(R.string.glossunit);
                                            break;
                                        case 8:
                                            // A lower threshold of 0 means no reading shows a
                                            // decimal: everything below 2000 is rounded, e.g.
                                            // 12.34 becomes (int)(12.84) = 12.
                                            firstRangeValue[1] = 0;
                                            secondRangeValue[1] = 2000;
                                            CurrentGeoInfo = 1;
                                            CurrentGeoStr = "60°";
                                            UNITS = getResources().getString(R.string.glossunit);
                                            break;
                                        case 3:
                                            firstRangeValue[1] = 200;
                                            secondRangeValue[1] = 200;
                                            CurrentGeoInfo = 9;
                                            CurrentGeoStr = "75°";
                                            UNITS = getResources().getString(R.string.glossunit);
                                            break;
                                        case 1:
                                            firstRangeValue[1] = 200;
                                            secondRangeValue[1] = 200;
                                            CurrentGeoInfo = 8;
                                            CurrentGeoStr = "45°";
                                            UNITS = getResources().getString(R.string.glossunit);
                                            break;
                                        case 5:
                                            // Same as code 8 but the upper threshold is 200, so
                                            // 199.4 shows 199 and 200.0 shows OverLoad.
                                            firstRangeValue[1] = 0;
                                            secondRangeValue[1] = 200;
                                            CurrentGeoInfo = 1;
                                            CurrentGeoStr = "60°";
                                            UNITS = getResources().getString(R.string.glossunit);
                                            break;
                                        case 4:
                                            firstRangeValue[1] = 160;
                                            CurrentGeoInfo = 2;
                                            CurrentGeoStr = "85°";
                                            UNITS = getResources().getString(R.string.glossunit);
                                            break;
                                        case 14:
                                        case 15:
                                        case 16:
                                        case 17:
                                            MuiltyGeo = true;
                                            UNITS = getResources().getString(R.string.glossunit);
                                            break;
                                    }
                                    glossunit.setText(UNITS);
                                    if (mBluetoothGattCharacteristic1st_CHAR6 != null) {
                                        BleManager.getInstance().notify(bleDevice,
                                                mBluetoothGattCharacteristic1st_CHAR6.getService().getUuid().toString(), mBluetoothGattCharacteristic1st_CHAR6.getUuid().toString(), new BleNotifyCallback() {
                                                    @Override
                                                    public void onNotifySuccess() {

                                                    }

                                                    @Override
                                                    public void onNotifyFailure(BleException exception) {

                                                    }

                                                    @Override
                                                    public void onCharacteristicChanged(byte[] data) {
                                                        showValue(mBluetoothGattCharacteristic1st_CHAR6);
                                                    }
                                                });
                                    }
                                }

                                @Override
                                public void onReadFailure(BleException exception) {

                                }
                            });
                }
                break;
            case 2:
                if (NavigatorActivity.mBluetoothGattCharacteristic1st_CHAR1 != null) {
                    BleManager.getInstance().read(bleDevice, NavigatorActivity.mBluetoothGattCharacteristic1st_CHAR1.getService().getUuid().toString(),
                            NavigatorActivity.mBluetoothGattCharacteristic1st_CHAR1.getUuid().toString(), new BleReadCallback() {
                                @Override
                                public void onReadSuccess(byte[] data) {
                                    System.arraycopy(data, 0, char1value, 0, 21);
                                }

                                @Override
                                public void onReadFailure(BleException exception) {

                                }
                            });
                }
                break;
            case 3:
                if (NavigatorActivity.mBluetoothGattCharacteristic1st_CHAR1 != null) {
                    BleManager.getInstance().read(bleDevice, NavigatorActivity.mBluetoothGattCharacteristic1st_CHAR1.getService().getUuid().toString(),
                            NavigatorActivity.mBluetoothGattCharacteristic1st_CHAR1.getUuid().toString(), new BleReadCallback() {
                                @SuppressLint("SetTextI18n")
                                @Override
                                public void onReadSuccess(byte[] data) {
                                    // Same 21-byte precondition as in model 1; disCurrentGeo reads
                                    // bytes 18 and 20 of this copy, so the copy must come first.
                                    System.arraycopy(data, 0, char1value, 0, 21);
                                    // Shows and ticks the angle boxes by bytes 20 and 18, which
                                    // the meter already holds, so nothing is sent back to it; the
                                    // switch below then sets the unit and the ranges.
                                    PeriUploadGeoInfo = true;
                                    disCurrentGeo();
                                    PeriUploadGeoInfo = false;
                                    // Codes 18 to 27 are single-angle meters: each sets the label
                                    // and the 60° slot thresholds, e.g. code 22 shows decimals
                                    // below 100 and whole numbers up to 160. Codes 28 to 31 repeat
                                    // most of what disCurrentGeo set; for 29 to 31 they lower the
                                    // 85° first threshold from 160 to 100 and add the upper one at
                                    // 160. Codes not listed leave ranges and UNITS as they were.
                                    switch (char1value[20]) {
                                        case 18:
                                            GeoInformation = "20°";
                                            geometryinfo1.setText("20°");
                                            firstRangeValue[1] = 200;
                                            secondRangeValue[1] = 2000;
                                            UNITS = getResources().getString(R.string.glossunit);
                                            break;
                                        case 19:
                                            GeoInformation = "45°";
                                            geometryinfo1.setText("45°");
                                            firstRangeValue[1] = 200;
                                            secondRangeValue[1] = 1000;
                                            UNITS = getResources().getString(R.string.glossunit);
                                            break;
                                        case 20:
                                        case 23:
                                            GeoInformation = "60°";
                                            geometryinfo1.setText("60°");
                                            firstRangeValue[1] = 200;
                                            secondRangeValue[1] = 1000;
                                            UNITS = getResources().getString(R.string.glossunit);
                                            break;
                                        case 21:
                                            GeoInformation = "75°";
                                            geometryinfo1.setText("75°");
                                            firstRangeValue[1] = 200;
                                            secondRangeValue[1] = 1000;
                                            UNITS = getResources().getString(R.string.glossunit);
                                            break;
                                        case 22:
                                            GeoInformation = "85°";
                                            geometryinfo1.setText("85°");
                                            firstRangeValue[1] = 100;
                                            secondRangeValue[1] = 160;
                                            UNITS = getResources().getString(R.string.glossunit);
                                            break;
                                        case 24:
                                        case 25:
                                        case 26:
                                        case 27:
                                            GeoInformation = "0/45°";
                                            geometryinfo1.setText("0/45°");
                                            firstRangeValue[1] = 200;
                                            secondRangeValue[1] = 500;
                                            UNITS = getResources().getString(R.string.glossunit);
                                            break;
                                        case 28:
                                            geoselectLayout.setVisibility(View.VISIBLE);
                                            MuiltyGeo = true;
                                            firstRangeValue[0] = 200;
                                            firstRangeValue[1] = 200;
                                            secondRangeValue[0] = 2000;
                                            secondRangeValue[1] = 1000;
                                            UNITS = getResources().getString(R.string.glossunit);
                                            geo20Switch.setVisibility(View.VISIBLE);
                                            geo60Switch.setVisibility(View.VISIBLE);
                                            break;
                                        case 29:
                                            geoselectLayout.setVisibility(View.VISIBLE);
                                            MuiltyGeo = true;
                                            firstRangeValue[0] = 200;
                                            firstRangeValue[2] = 100;
                                            secondRangeValue[0] = 2000;
                                            secondRangeValue[2] = 160;
                                            UNITS = getResources().getString(R.string.glossunit);
                                            break;
                                        case 30:
                                            geoselectLayout.setVisibility(View.VISIBLE);
                                            MuiltyGeo = true;
                                            firstRangeValue[1] = 200;
                                            firstRangeValue[2] = 100;
                                            secondRangeValue[1] = 1000;
                                            secondRangeValue[2] = 160;
                                            UNITS = getResources().getString(R.string.glossunit);
                                            break;
                                        case 31:
                                            geoselectLayout.setVisibility(View.VISIBLE);
                                            geo20Switch.setVisibility(View.VISIBLE);
                                            geo60Switch.setVisibility(View.VISIBLE);
                                            geo85Switch.setVisibility(View.VISIBLE);
                                            MuiltyGeo = true;
                                            firstRangeValue[0] = 200;
                                            firstRangeValue[1] = 200;
                                            firstRangeValue[2] = 100;
                                            secondRangeValue[0] = 2000;
                                            secondRangeValue[1] = 1000;
                                            secondRangeValue[2] = 160;
                                            UNITS = getResources().getString(R.string.glossunit);
                                            break;
                                    }
                                    // For a single-angle meter the graph and difference screens
                                    // keep only their middle column, labelled with GeoInformation.
                                    // These are static views of those fragments, so those views
                                    // must already exist when this read completes.
                                    if (!MuiltyGeo) {
                                        GraphFragment.geo20layout.setVisibility(View.INVISIBLE);
                                        GraphFragment.geo85layout.setVisibility(View.INVISIBLE);
                                        GraphFragment.tvgeo60.setText(GeoInformation);
                                        DiffFragment.curdiff_layout[0].setVisibility(View.GONE);
                                        DiffFragment.curdiff_layout[2].setVisibility(View.GONE);
                                        DiffFragment.tVdiff_geo60.setText(GeoInformation);
                                    }
                                    // Size 0 hides the 20° view and the 60° view shows the tap
                                    // prompt; the 85° view's size is not changed here.
                                    GlossValue[0].setTextSize(0);
                                    GlossValue[1].setTextSize(50);
                                    GlossValue[1].setText(R.string.click2meas);
                                    GlossValue[1].setClickable(true);
                                    // The last call casts fragments.get(0). It relies on this read
                                    // completing after prepareFragment has run in onCreateView.
                                    glossunit.setText(UNITS);
                                    ((SimpleModeFragment) fragments.get(0)).StartChar3Pro();
                                }

                                @Override
                                public void onReadFailure(BleException exception) {

                                }
                            });
                }
                break;
        }
    }

    /**
     * Adds all four children to one container, each hidden in its own committed transaction, so
     * updateFragment only toggles visibility and switching modes does not recreate them.
     */
    private void prepareFragment() {
        fragments.add(new SimpleModeFragment());
        fragments.add(new GraphFragment());
        fragments.add(new StatModeFragment());
        fragments.add(new DiffFragment());

        for (Fragment fragment : fragments) {
            getChildFragmentManager().beginTransaction().add(R.id.simple_mode_fragment, fragment).hide(fragment).commit();
        }
    }

    /**
     * Shows the fragment at position and hides the rest, one transaction per fragment; e.g.
     * STAT_MODE (2) shows StatModeFragment and hides indices 0, 1 and 3. A position past the last
     * index, such as CURVE_MODE, is ignored. Showing index 0 again fires its onHiddenChanged.
     */
    private void updateFragment(int position) {
        if (position > fragments.size() - 1) {
            return;
        }
        for (int i = 0; i < fragments.size(); i++) {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            Fragment fragment = fragments.get(i);
            if (i == position) {
                transaction.show(fragment);
            } else {
                transaction.hide(fragment);
            }
            transaction.commit();
        }
    }


    /**
     * Writes text straight into the 60° view, bypassing the threshold formatting.
     */
    public void setData(String text) {
        GlossValue[1].setText(text);
    }

    /**
     * Raw unsigned 16-bit little-endian field at offset 0 of CHAR6's cached value, unscaled
     * (showValue divides the same field by 100), or 0 while no value is cached. CHAR6 must be
     * non-null.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public Integer getglossvalue() {
        return mBluetoothGattCharacteristic1st_CHAR6.getValue() != null ?
                mBluetoothGattCharacteristic1st_CHAR6.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0) : 0;
    }

    /**
     * Raw 16-bit field for slot geoinfo at byte offset 2 × geoinfo, e.g. 2 reads bytes 4 and 5,
     * the 85° field in SMNshowValue's layout, which divides it by 10.
     */
    public Integer getSMNglossvalue(int geoinfo) {
        return mBluetoothGattCharacteristic1st_CHAR6.getValue() != null ?
                mBluetoothGattCharacteristic1st_CHAR6.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16,
                        2 * geoinfo) : 0;
    }

    /**
     * Renders one CHAR6 notification for models 0 and 1 from the 16-bit field at offset 0 divided
     * by 100: raw 1234 gives 12.34, below 200, shown as 12.3; raw 25050 gives 250.5, shown as
     * (int)(251.0) = 251; at or above the upper threshold OverLoad appears at size 60. Model 0
     * uses the typing animation, model 1 sets the text directly. The graph, statistics and
     * difference fragments are refreshed afterwards.
     */
    @SuppressLint({"DefaultLocale", "SetTextI18n"})
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void showValue(BluetoothGattCharacteristic mBluetoothGattCharacteristic_CHAR6) {    //showvalue

        int[] CurValue = new int[3];
        byte[] CurGeoInfo = {};
        float[] tempValue = new float[3];
        if (NavigatorActivity.CurrentConnModel == 1 || NavigatorActivity.CurrentConnModel == 0) {
            // An unsigned 16-bit field divided by 100 spans 0 to 655.35.
            CurValue[1] = mBluetoothGattCharacteristic_CHAR6.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
            tempValue[1] = CurValue[1] / 100.0f;
            CurGeoInfo = mBluetoothGattCharacteristic_CHAR6.getValue();
        }
        if (NavigatorActivity.CurrentConnModel == 1) {
            // In model 1 with several angles, byte 4 of the value names the angle just measured (0
            // = 20°, 1 = 60°, 2 = 85°), resets that slot's thresholds and the reading is compared
            // with them. The value must then be at least 5 bytes long. The reading itself still
            // goes to the 60° view.
            int slot = 1;
            if (MuiltyGeo) {
                switch (CurGeoInfo[4]) {
                    case 0:
                        geometryinfo1.setText("20°");
                        firstRangeValue[0] = 200;
                        secondRangeValue[0] = 2000;
                        slot = 0;
                        break;
                    case 1:
                        geometryinfo1.setText("60°");
                        firstRangeValue[1] = 200;
                        secondRangeValue[1] = 1000;
                        break;
                    case 2:
                        geometryinfo1.setText("85°");
                        firstRangeValue[2] = 160;
                        secondRangeValue[2] = 160;
                        slot = 2;
                        break;
                }
            }
            GlossValue[0].setTextSize(0);
            GlossValue[1].setTextSize(80);
            GlossValue[0].setTextSize(0);
            // With slot 2 both thresholds are 160, so 159.9 shows one decimal and 160.0 or more
            // shows OverLoad.
            if (tempValue[1] < firstRangeValue[slot]) {
                GlossValue[1].setText(String.format("%.1f", tempValue[1]));
            } else if ((tempValue[1] >= firstRangeValue[slot]) && (tempValue[1] < secondRangeValue[slot])) {
                GlossValue[1].setText(String.format("%d", (int) (tempValue[1] + 0.5)));
            } else {
                GlossValue[1].setTextSize(60);
                GlossValue[1].setText(R.string.OverLoad);
            }
        }
        if (NavigatorActivity.CurrentConnModel == 0) {
            GlossValue[0].setTextSize(0);
            GlossValue[1].setTextSize(80);
            GlossValue[0].setTextSize(0);
            if (tempValue[1] < firstRangeValue[1]) {
                GlossValue[1].animateText(String.format("%.1f", tempValue[1]));
            } else if ((tempValue[1] >= firstRangeValue[1]) && (tempValue[1] < secondRangeValue[1])) {
                GlossValue[1].animateText(String.format("%d", (int) (tempValue[1] + 0.5)));
            } else {
                GlossValue[1].setTextSize(60);
                GlossValue[1].setText(R.string.OverLoad);
            }

        }

        // Only model 1 saves here, and only with auto-save on. It passes the raw 60° integer,
        // which SaveMNData divides by 100, and 0 for the other two slots.
        if (NavigatorActivity.CurrentConnModel == 1 && autosave.isChecked())
            SaveMNData(CurValue[0], CurValue[1], CurValue[2]);

        ((GraphFragment) fragments.get(1)).showData();
        ((StatModeFragment) fragments.get(2)).showData();
        ((DiffFragment) fragments.get(3)).showData();
    }


    /**
     * Decodes a frame of at least 9 bytes: three unsigned little-endian 16-bit readings at offsets
     * 0, 2 and 4 (20°, 60°, 85°) in tenths, the angle code at 6, the measure mode at 7 and a save
     * flag at 8. Raw 5000 gives 500.0, which with 60° thresholds 200 and 1000 shows 500; raw 1234
     * gives 123.4, shown with its decimal. It overwrites CurrentGeoInfo and MeasureMode with the
     * meter's values.
     */
    @SuppressLint("DefaultLocale")
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void SMNshowValue(BluetoothGattCharacteristic mBluetoothGattCharacteristic_CHAR6) {    //showSMNvalue
        int[] CurValue = new int[3];
        float[] tempValue = new float[3];
        for (int i = 0; i < 3; i++) {
            // Tenths here against hundredths in showValue, so raw 65535 is 6553.5 in this frame.
            CurValue[i] = mBluetoothGattCharacteristic_CHAR6.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 2 * i);
            tempValue[i] = CurValue[i] / 10.0f;
        }

        CurrentGeoInfo = mBluetoothGattCharacteristic_CHAR6.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 6);
        MeasureMode = mBluetoothGattCharacteristic_CHAR6.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 7);
        int SaveFlag = mBluetoothGattCharacteristic_CHAR6.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 8);

        //判断单个、多角度
        if (!MuiltyGeo) {
            GlossValue[1].setTextSize(80);
            if (tempValue[1] < firstRangeValue[1]) {
                if (MeasureMode == 2) {
                    GlossValue[1].setText(String.format("%.1f", tempValue[1]));
                } else
                    GlossValue[1].animateText(String.format("%.1f", tempValue[1]));
            } else if ((tempValue[1] >= firstRangeValue[1]) && (tempValue[1] < secondRangeValue[1])) {
                if (MeasureMode == 2) {
                    GlossValue[1].setText(String.format("%d", (int) (tempValue[1] + 0.5)));
                } else
                    GlossValue[1].animateText(String.format("%d", (int) (tempValue[1] + 0.5)));
            } else {
                GlossValue[1].setTextSize(60);
                GlossValue[1].setText(R.string.OverLoad);
            }
        } else {
            // Guards SetGeoSwitch below: its setChecked calls run the checkbox listeners, which
            // still update the geo flags and CurrentGeoInfo but send nothing while this is true.
            PeriUploadGeoInfo = true;

            int startRange = 0, endRange = 0, step = 0;
            // Each angle code picks the view sizes (80 for one angle, 30 each for several) and the
            // slots the loop fills: code 5 (20°+85°) runs i = 0, then 2 with step 2, skipping 60°.
            // A code outside 0 to 6 leaves start and end at 0, so no view is updated.
            switch (CurrentGeoInfo) {
                case 0:
                    SetGlossValueSize(80, 0, 0);
                    SetGeoSwitch(true, false, false);
                    startRange = 0;
                    endRange = 1;
                    step = 1;
                    break;
                case 1:
                    SetGlossValueSize(0, 80, 0);
                    SetGeoSwitch(false, true, false);
                    startRange = 1;
                    endRange = 2;
                    step = 1;
                    break;
                case 2:
                    SetGlossValueSize(0, 0, 80);
                    SetGeoSwitch(false, false, true);
                    startRange = 2;
                    endRange = 3;
                    step = 1;
                    break;
                case 3:
                    SetGlossValueSize(30, 30, 30);
                    SetGeoSwitch(true, true, false);
                    startRange = 0;
                    endRange = 2;
                    step = 1;
                    break;
                case 4:
                    SetGlossValueSize(30, 30, 30);
                    SetGeoSwitch(false, true, true);
                    startRange = 1;
                    endRange = 3;
                    step = 1;
                    break;
                case 5:
                    SetGlossValueSize(30, 30, 30);
                    SetGeoSwitch(true, false, true);
                    startRange = 0;
                    endRange = 3;
                    step = 2;
                    break;
                case 6:
                    SetGlossValueSize(30, 30, 30);
                    SetGeoSwitch(true, true, true);
                    startRange = 0;
                    endRange = 3;
                    step = 1;
                    break;
            }

            for (int i = startRange; i < endRange; i += step) {
                if (tempValue[i] < firstRangeValue[i]) {
                    if (MeasureMode == 2) {
                        GlossValue[i].setText(String.format("%.1f", tempValue[i]));
                    } else
                        GlossValue[i].animateText(String.format("%.1f", tempValue[i]));
                } else if ((tempValue[i] >= firstRangeValue[i]) && (tempValue[i] < secondRangeValue[i])) {
                    if (MeasureMode == 2) {
                        GlossValue[i].setText(String.format("%d", (int) (tempValue[i] + 0.5)));
                    } else
                        GlossValue[i].animateText(String.format("%d", (int) (tempValue[i] + 0.5)));
                } else {
                    // Unlike the single-angle path, OverLoad here keeps the slot's current text
                    // size.
                    GlossValue[i].setText(R.string.OverLoad);
                }
            }
            PeriUploadGeoInfo = false;
        }
        // A name is asked for only when auto-save is on and onClick raised CentralClickMea. In
        // measure mode 1 the frame's save flag must also be 1; in any other mode each such frame
        // opens the dialog.
        if (autosave.isChecked() && CentralClickMea) {
            if (MeasureMode == 1) {
                if (SaveFlag == 1) {
                    InputValueName(tempValue[0], tempValue[1], tempValue[2]);
                }
            } else {
                InputValueName(tempValue[0], tempValue[1], tempValue[2]);
            }
        }
        // Lowered after every frame, so frames that arrive without a preceding tap neither prompt
        // nor save.
        CentralClickMea = false;


        ((GraphFragment) fragments.get(1)).showData();
        ((StatModeFragment) fragments.get(2)).showData();
        ((DiffFragment) fragments.get(3)).showData();
    }


    /**
     * Asks for a sample name and sends it to the device. An empty name, or one already among the
     * saved readings (reloaded when OK is pressed), is refused with a toast and cancels the dialog,
     * as OK closes it anyway. Cancel and cancelling the dialog both send
     * SimpleModeFragment.cancelInputName through CHAR2.
     */
    private void InputValueName(float glossvalue20, float glossvalue60, float glossvalue85) {
        View view = getLayoutInflater().inflate(R.layout.new_samplename, null);
        final EditText editText = (EditText) view.findViewById(R.id.newSampleName);
        // The name filter keeps the name within 10 GBK bytes, the slot it is sent in.
        editText.setFilters(new InputFilter[]{new CustomCoinNameFilter(10)});
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.newSample)
                .setMessage(R.string.inputSampleName)
                .setView(view)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The check compares the typed text exactly, case included, with every
                        // saved valuename from a fresh database read.
                        boolean IsSameName = false;
                        glossData_list = DataSupport.findAll(GlossData.class);
                        for (GlossData glossdata : glossData_list) {
                            if (editText.getText().toString().equals(glossdata.getValuename())) {
                                IsSameName = true;
                                break;
                            }
                        }
                        if (TextUtils.isEmpty(editText.getText())) {
                            Toast.makeText(getActivity(), R.string.no_empty_valuename, Toast.LENGTH_SHORT).show();
                            dialog.cancel();
                        } else if (IsSameName) {
                            Toast.makeText(getActivity(), R.string.no_duplicate_valuename, Toast.LENGTH_SHORT).show();
                            dialog.cancel();
                        } else {
                            // Taken before padding, so newValueName holds the text as typed while
                            // the frame carries the space-padded form.
                            newValueName = String.valueOf(editText.getText());
                            dialog.dismiss();
                            // Same 56-byte frame layout as the angle and auto-save writes; with a
                            // name of 10 bytes or fewer, bytes 6 to 15 hold it, byte 55 the flag
                            // and every other byte stays zero.
                            byte[] data = new byte[56];
                            byte[] valuenametmp = {};
                            // Pads with spaces to 10 characters, e.g. "abc" (3) gets 7 spaces. The
                            // loop does nothing at 10 or more characters. The name filter drops
                            // any space past 10 GBK bytes.
                            for (int i = editText.getText().length() + 1; i <= 10; i++)
                                editText.getText().append(" ");
                            try {
                                // GBK takes 1 byte per ASCII character and 2 per Chinese
                                // character; the filter keeps the name within 10 bytes. If encoding
                                // throws, valuenametmp stays empty and the frame carries only byte
                                // 55.
                                valuenametmp = editText.getText().toString().getBytes("GBK");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            if (NavigatorActivity.mBluetoothGattCharacteristic1st_CHAR3 != null) {
                                // The name starts at byte offset 6; byte 55 is set to
                                // Char3Flag_AddValueName for this frame.
                                System.arraycopy(valuenametmp, 0, data, 6, valuenametmp.length);
                                data[55] = SimpleModeFragment.Char3Flag_AddValueName;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                                    BleManager.getInstance().writelong(bleDevice, NavigatorActivity.mBluetoothGattCharacteristic1st_CHAR3
                                                    .getService().getUuid().toString(),
                                            NavigatorActivity.mBluetoothGattCharacteristic1st_CHAR3.getUuid().toString(), data,
                                            new BleWriteCallback() {

                                                @RequiresApi(api = Build.VERSION_CODES.KITKAT)
                                                @Override
                                                public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                                }


                                                @Override
                                                public void onWriteFailure(BleException exception) {

                                                }
                                            });
                                }
                            }
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    // Dialog buttons dismiss rather than cancel, so the OnCancelListener does not
                    // also run and cancelInputName goes out once from here.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (NavigatorActivity.mBluetoothGattCharacteristic1st_CHAR2 != null) {
                            BleManager.getInstance().write(bleDevice, NavigatorActivity.mBluetoothGattCharacteristic1st_CHAR2.getService()
                                            .getUuid().toString(),
                                    NavigatorActivity.mBluetoothGattCharacteristic1st_CHAR2.getUuid().toString(), HexUtil.hexStringToBytes(SimpleModeFragment.cancelInputName),
                                    new BleWriteCallback() {
                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                        }

                                        @Override
                                        public void onWriteFailure(BleException exception) {
                                        }
                                    });
                        }
                        dialog.dismiss();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // Runs on a back press and on the OK handler's cancel calls, sending the same
                    // cancel bytes through CHAR2 as the negative button.
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (NavigatorActivity.mBluetoothGattCharacteristic1st_CHAR2 != null) {
                            BleManager.getInstance().write(bleDevice, NavigatorActivity.mBluetoothGattCharacteristic1st_CHAR2.getService()
                                            .getUuid().toString(),
                                    NavigatorActivity.mBluetoothGattCharacteristic1st_CHAR2.getUuid().toString(), HexUtil.hexStringToBytes(SimpleModeFragment.cancelInputName),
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
                })
                .create();
        dialog.show();
    }

    /**
     * Sets the three reading views' text sizes in slot order; 0 hides a slot, which SMNshowValue
     * uses for angles that are off.
     */
    private void SetGlossValueSize(int glossval20, int glossval60, int glossval85) {
        GlossValue[0].setTextSize(glossval20);
        GlossValue[1].setTextSize(glossval60);
        GlossValue[2].setTextSize(glossval85);
    }

    /**
     * Ticks the boxes in 20°, 60°, 85° order. Each actual change runs that box's listener, so
     * callers set PeriUploadGeoInfo first to keep the change from being sent to the meter.
     */
    private void SetGeoSwitch(boolean booleanswitch20, boolean booleanswitch60, boolean booleanswitch85) {
        geo20Switch.setChecked(booleanswitch20);
        geo60Switch.setChecked(booleanswitch60);
        geo85Switch.setChecked(booleanswitch85);
    }

    /**
     * Stores one reading: date and time from NavigatorActivity, the current angle code, the 60°
     * value divided by 100 (raw 25050 is saved as 250.5) and SimpleModeFragment's group name. It
     * then reloads every GlossData row into DataManageFragment's static list, gives its list view
     * a new adapter and selects the last row; DataManageFragment's listView must already exist.
     */
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private void SaveMNData(float glossvalue20, float glossvalue60, float glossvalue85) {
        String getTime = ((NavigatorActivity) getActivity()).getTime();
        String getDate = ((NavigatorActivity) getActivity()).getDate();
        String groupname = ((SimpleModeFragment) fragments.get(0)).getGroupName();

        GlossData glossdata = new GlossData();
        glossdata.setDate(getDate);
        glossdata.setTime(getTime);
        glossdata.setGeoInfo(CurrentGeoInfo);
        glossdata.setGlossvalue60Mean(glossvalue60 / 100);
        glossdata.setGroupid(groupname);
        glossdata.save();


        DataManageFragment.glossvalue_list = DataSupport.findAll(GlossData.class);
        DataManageFragment.dataAdapter = new DataAdaper(getActivity(), R.layout.list_data, DataManageFragment.glossvalue_list);
        DataManageFragment.listView.setAdapter(DataManageFragment.dataAdapter);
        DataManageFragment.listView.setSelection(DataManageFragment.glossvalue_list.size() - 1);

    }

    /**
     * Like SaveMNData but with the entered sample name and values already in display units; a
     * multi-angle meter stores all three means, a single-angle one only the 60° mean. The list
     * refresh is the same.
     */
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private void SaveSMNData(float glossvalue20, float glossvalue60, float glossvalue85, String newvaluename) {
        String getTime = ((NavigatorActivity) getActivity()).getTime();
        String getDate = ((NavigatorActivity) getActivity()).getDate();
        String groupname = ((SimpleModeFragment) fragments.get(0)).getGroupName();
        GlossData glossdata = new GlossData();
        glossdata.setDate(getDate);
        glossdata.setTime(getTime);
        glossdata.setGroupid(groupname);
        glossdata.setValuename(newvaluename);
        glossdata.setGeoInfo(CurrentGeoInfo);
        if (MuiltyGeo) {
            glossdata.setGlossvalue20Mean(glossvalue20);
            glossdata.setGlossvalue60Mean(glossvalue60);
            glossdata.setGlossvalue85Mean(glossvalue85);
        } else {
            glossdata.setGlossvalue60Mean(glossvalue60);
        }
        glossdata.save();


        DataManageFragment.glossvalue_list = DataSupport.findAll(GlossData.class);
        DataManageFragment.dataAdapter = new DataAdaper(getActivity(), R.layout.list_data, DataManageFragment.glossvalue_list);
        DataManageFragment.listView.setAdapter(DataManageFragment.dataAdapter);
        DataManageFragment.listView.setSelection(DataManageFragment.glossvalue_list.size() - 1);

    }


    /**
     * Applies CHAR1 byte 20 codes 28 to 31 to the angle row: it sets MuiltyGeo and the unit, shows
     * the boxes for that code's angles and ticks them from byte 18, read with the CurrentGeoInfo
     * codes (e.g. 5 ticks 20° and 85°). A byte-18 value not listed for a code leaves the boxes as
     * they were; other byte-20 codes change nothing. It works on the static views of the last
     * created view, and each tick change runs a listener that sends SendGeoInfo unless
     * PeriUploadGeoInfo is set.
     */
    public static void disCurrentGeo() {
        switch (char1value[20]) {
            case 28:
                MuiltyGeo = true;
                UNITS = geo20Switch.getContext().getString(R.string.glossunit);
                geo20Switch.setVisibility(View.VISIBLE);
                geo60Switch.setVisibility(View.VISIBLE);
                // INVISIBLE hides the 85° box but keeps its space in the row.
                geo85Switch.setVisibility(View.INVISIBLE);
                switch ((char1value[18])) {
                    case 0:
                        geo20Switch.setChecked(true);
                        geo60Switch.setChecked(false);
                        break;
                    case 1:
                        geo20Switch.setChecked(false);
                        geo60Switch.setChecked(true);
                        break;
                    case 3:
                        geo20Switch.setChecked(true);
                        geo60Switch.setChecked(true);
                        break;
                }
                firstRangeValue[0] = 200;
                secondRangeValue[0] = 2000;
                firstRangeValue[1] = 200;
                secondRangeValue[1] = 1000;
                break;
            case 29:
                MuiltyGeo = true;
                UNITS = geo20Switch.getContext().getString(R.string.glossunit);
                geo20Switch.setVisibility(View.VISIBLE);
                geo60Switch.setVisibility(View.INVISIBLE);
                geo85Switch.setVisibility(View.VISIBLE);
                switch (char1value[18]) {
                    case 0:
                        geo20Switch.setChecked(true);
                        geo85Switch.setChecked(false);
                        break;
                    case 5:
                        geo20Switch.setChecked(true);
                        geo85Switch.setChecked(true);
                        break;
                    case 2:
                        geo20Switch.setChecked(false);
                        geo85Switch.setChecked(true);
                        break;
                }
                firstRangeValue[0] = 200;
                secondRangeValue[0] = 2000;
                // Only the 85° lower threshold is set here; in model 3 showData's switch runs
                // after this call, changes it to 100 and sets the upper threshold.
                firstRangeValue[2] = 160;
                break;
            case 30:
                MuiltyGeo = true;
                UNITS = geo20Switch.getContext().getString(R.string.glossunit);
                geo20Switch.setVisibility(View.INVISIBLE);
                geo60Switch.setVisibility(View.VISIBLE);
                geo85Switch.setVisibility(View.VISIBLE);
                switch (char1value[18]) {
                    case 1:
                        geo60Switch.setChecked(true);
                        geo85Switch.setChecked(false);
                        break;
                    case 2:
                        geo60Switch.setChecked(false);
                        geo85Switch.setChecked(true);
                        break;
                    case 4:
                        geo60Switch.setChecked(true);
                        geo85Switch.setChecked(true);
                        break;
                }
                firstRangeValue[1] = 200;
                secondRangeValue[1] = 1000;
                firstRangeValue[2] = 160;
                break;
            case 31:
                MuiltyGeo = true;
                UNITS = geo20Switch.getContext().getString(R.string.glossunit);
                // Code 31 also shows the row itself; for 28 to 30 showData's switch makes it
                // visible.
                geoselectLayout.setVisibility(View.VISIBLE);
                switch (char1value[18]) {
                    case 0:
                        geo20Switch.setChecked(true);
                        geo60Switch.setChecked(false);
                        geo85Switch.setChecked(false);
                        break;
                    case 3:
                        geo20Switch.setChecked(true);
                        geo60Switch.setChecked(true);
                        geo85Switch.setChecked(false);
                        break;
                    case 1:
                        geo20Switch.setChecked(false);
                        geo60Switch.setChecked(true);
                        geo85Switch.setChecked(false);
                        break;
                    case 2:
                        geo20Switch.setChecked(false);
                        geo60Switch.setChecked(false);
                        geo85Switch.setChecked(true);
                        break;
                    case 5:
                        geo20Switch.setChecked(true);
                        geo60Switch.setChecked(false);
                        geo85Switch.setChecked(true);
                        break;
                    case 6:
                        geo20Switch.setChecked(true);
                        geo60Switch.setChecked(true);
                        geo85Switch.setChecked(true);
                        break;
                    case 4:
                        geo20Switch.setChecked(false);
                        geo60Switch.setChecked(true);
                        geo85Switch.setChecked(true);
                        break;
                }
                firstRangeValue[0] = 200;
                secondRangeValue[0] = 2000;
                firstRangeValue[1] = 200;
                secondRangeValue[1] = 1000;
                firstRangeValue[2] = 160;
                break;
        }
    }

    /**
     * Posts msgKey1 about once per second so that the handler refreshes the clock, until it is
     * interrupted.
     */
    public class TimeThread extends Thread {
        @Override
        public void run() {
            do {
                try {
                    Thread.sleep(1000);   //设置暂停的时间
                    Message msg = new Message();
                    msg.what = msgKey1;
                    mHandler.sendMessage(msg);
                } catch (InterruptedException e) {
                    // The interrupt from onDestroyView usually lands in sleep. One that arrives
                    // while a message is being sent leaves the interrupt flag set, so the next
                    // sleep throws at once and the loop still ends.
                    return;
                }
            } while (true);
        }
    }

}
