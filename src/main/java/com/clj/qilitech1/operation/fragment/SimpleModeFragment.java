package com.clj.qilitech1.operation.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.utils.HexUtil;
import com.clj.qilitech1.GlossData;
import com.clj.qilitech1.GroupData;
import com.clj.qilitech1.R;
import com.clj.qilitech1.adapter.GroupAdapter;
import com.clj.qilitech1.operation.DataManageFragment;
import com.clj.qilitech1.operation.MainFragment;
import com.clj.qilitech1.operation.NavigatorActivity;
import com.clj.qilitech1.operation.SetupFragment;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.litepal.crud.DataSupport;

import static com.clj.qilitech1.operation.MainFragment.char1value;
import static com.clj.qilitech1.operation.MainFragment.mBluetoothGattCharacteristic1st_CHAR6;
import static com.clj.qilitech1.operation.NavigatorActivity.mBluetoothGattCharacteristic1st_CHAR2;
import static com.clj.qilitech1.operation.NavigatorActivity.mBluetoothGattCharacteristic1st_CHAR3;
import static com.clj.qilitech1.operation.SetupFragment.*;

/*
 * 用途：分组模式界面Tab
 */
public class SimpleModeFragment extends Fragment {
    private List<GroupData> groupData_list;
    private ListView groupMemlistView;
    private GroupAdapter adapter;
    private ImageView addgroup;
    private long itemid;
    private TextView showtime;
    private BleDevice bleDevice;
    private TextView tv_groupid, tv_groupname, tv_grouptime;
    private int itemposition;
    public  String GroupName;
    private Button groupsetup;
    /**
     * Each value sits in byte 55, the last byte of every 56-byte CHAR3 frame, and selects how the
     * other bytes are read. Several flags are used both for device reports and for app writes.
     * Char3Flag_CurrentGeo and Char3Flag_WriteInfo hold the same value, so an incoming 0x0C frame
     * is always handled by the CurrentGeo case.
     */
    private static final int Char3Flag_AddGroup = 0x01;
    private static final int Char3Flag_DelGroup = 0x02;
    public static final int Char3Flag_SaveOnOff = 0x03;
    public static final int Char3Flag_SaveSel = 0x04;
    public static final int Char3Flag_DateTime = 0x05;
    public static final int Char3Flag_ModiGroup = 0x06;
    public static final int Char3Flag_AddValueName = 0x07;
    public static final int Char3Flag_ReadSample = 0x08;
    public static final int Char3Flag_ReadPara = 0x09;
    public static final int Char3Flag_ReadLinear = 0x0A;
    public static final int Char3Flag_CurrentGeo = 0x0C;
    public static final int Char3Flag_ModiGeoInfo = 0x0B;
    public static final int Char3Flag_ReadInfo = 0x0E;
    public static final int Char3Flag_CurReadSample = 0x0F;
    public static final int Char3Flag_WriteInfo = 0x0C;

    private Vibrator vibrator;
    private Button save;
    private int chnum = 0;
    /**
     * Three geometry rows of 42 bytes each. The array is static, so it is shared by every instance
     * and keeps its contents between openings of the linear editor.
     */
    public static byte [][] linear_data= new byte[3][42];
    private boolean idSortFlag,timeSortFlag,nameSortFlag;// 排序
    private TextView txt; //排序

    /**
     * Counts the 0x0A frames received so far. It runs 0..2 and is reset after the third frame.
     */
    private int linearCount = 0;
    public static String cancelInputName = "18";

    /**
     * Each string is turned by HexUtil.hexStringToBytes into a single byte and written to CHAR2.
     * For example "12" becomes 0x12.
     */
    private String readGroupOrder = "12";
    private String readSampleOrder = "13";
    private String getCurretnGeo = "16";

    public ListView getGroupMemlistView() {
        return groupMemlistView;
    }

    public GroupAdapter getAdapter() {
        return adapter;
    }

    public List<GroupData> getGroupData_list() {
        return groupData_list;
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_simplemode, null);
        initView(v);
        showData();
        return v;
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void showData() {
        bleDevice = ((NavigatorActivity) getActivity()).getBleDevice();
        // The add button is shown only while BluetoothStatus is true. Its visibility is set once,
        // when the view is built.
        if (NavigatorActivity.BluetoothStatus == true) {
            addgroup.setVisibility(View.VISIBLE);
        } else {
            addgroup.setVisibility(View.INVISIBLE);
        }
        // Loads every stored group. The other handlers rebuild the adapter from a fresh list in
        // the same way after each change.
        groupData_list = DataSupport.findAll(GroupData.class);
        adapter = new GroupAdapter(getActivity(), R.layout.list_group_data, groupData_list);
        groupMemlistView.setAdapter(adapter);
        groupMemlistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes groupData_list as currently loaded, which may be a search
                // result. The group's index in the full list goes to the device in byte 0 with the
                // select flag. Auto-save is switched on whether or not a device is connected.
                final GroupData groupData = groupData_list.get(position);
                GroupName = groupData.getGroupname();
                byte[] data = new byte[56];
                data[0] = (byte)meterIndex(groupData.getId());
                data[55] = Char3Flag_SaveSel;
                MainFragment.autosave.setChecked(true);
                if (NavigatorActivity.CurrentConnModel == 0x03) {
                    if (NavigatorActivity.mBluetoothGattCharacteristic1st_CHAR3 != null) {
                        BleManager.getInstance().writelong(bleDevice, NavigatorActivity.mBluetoothGattCharacteristic1st_CHAR3.getService().getUuid().toString(), NavigatorActivity.mBluetoothGattCharacteristic1st_CHAR3.getUuid().toString(), data, new BleWriteCallback() {
                            @Override
                            public void onWriteSuccess(int current, int total, byte[] justWrite) {

                            }

                            @Override
                            public void onWriteFailure(BleException exception) {

                            }
                        });
                    }
                }
                // The group label lives in the activity's layout, not in this fragment's view.
                TextView groupid = getActivity().findViewById(R.id.groupid);
                groupid.setText(GroupName);
            }
        });

        groupMemlistView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                // The position is kept in a field because the action dialogs that run later read
                // it from there.
                itemposition = position;
                itemid = id;
                LongClickService();
                return true;
            }
        });

        addgroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View view = getLayoutInflater().inflate(R.layout.add_group, null);
                final EditText et_addgroup = view.findViewById(R.id.et_addgroup);
                et_addgroup.setFilters(new InputFilter[]{new CustomCoinNameFilter(8)});
                // The name is capped at 8 GBK bytes by the filter before the dialog opens.
                AlertDialog builder = new AlertDialog.Builder(getActivity()).setTitle(R.string.newgroup).setMessage(R.string.inputgroupname).setView(view).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String getTime = ((NavigatorActivity) getActivity()).getTime();
                        String getDate = ((NavigatorActivity) getActivity()).getDate();
                        String DateTime = SetupFragment.getDateTime();
                        boolean repeatable = false;
                        // Duplicates are found by exact, case-sensitive equality against every
                        // stored group, not only the ones a search shows.
                        for (GroupData groupData : DataSupport.findAll(GroupData.class)) {
                            if (et_addgroup.getText().toString().equals(groupData.getGroupname())) {
                                repeatable = true;
                                break;
                            }
                        }
                        // An empty name is rejected even if a duplicate was also found, because
                        // this check comes first.
                        if (TextUtils.isEmpty(et_addgroup.getText())) {
                            Toast.makeText(getActivity(), R.string.no_empty_groupname, Toast.LENGTH_SHORT).show();
                            dialog.dismiss();
                        } else if (repeatable) {
                            Toast.makeText(getActivity(), R.string.no_duplicate_groupname, Toast.LENGTH_SHORT).show();
                        } else {
                            // The group is saved locally whatever the connection state. The device
                            // is told only when CurrentConnModel is 0x03. The local name is saved
                            // before padding, so it carries no trailing spaces.
                            GroupData group = new GroupData();
                            group.setDate(getDate);
                            group.setTime(getTime);
                            group.setGroupname(String.valueOf(et_addgroup.getText()));
                            group.save();
                            dialog.dismiss();
                            groupData_list = DataSupport.findAll(GroupData.class);
                            adapter = new GroupAdapter(getActivity(), R.layout.list_group_data, groupData_list);
                            groupMemlistView.setAdapter(adapter);
                            if (NavigatorActivity.CurrentConnModel == 0x03) {
                                byte[] data = new byte[56];
                                // Six two-digit pairs, taken from offset 2 of the date-time text,
                                // go into bytes 0..5. readGroupList reads byte 0 back as the year
                                // minus 2000 and bytes 3..5 as the time.
                                data[0] = (byte) Integer.parseInt(DateTime.substring(2, 4));
                                data[1] = (byte) Integer.parseInt(DateTime.substring(4, 6));
                                data[2] = (byte) Integer.parseInt(DateTime.substring(6, 8));
                                data[3] = (byte) Integer.parseInt(DateTime.substring(8, 10));
                                data[4] = (byte) Integer.parseInt(DateTime.substring(10, 12));
                                data[5] = (byte) Integer.parseInt(DateTime.substring(12, 14));
                                byte[] groupnametmp = new byte[0];
                                // Pads the text in the edit field itself with spaces up to 8
                                // characters. For "ab", i starts at 3 and runs to 8, so six spaces
                                // are appended, giving "ab      ". The name filter holds these
                                // spaces too, so none is kept past 8 GBK bytes. The padding also
                                // shows in the visible field.
                                int i = et_addgroup.getText().length() + 1;
                                for (; i <= 8; i++) {
                                    et_addgroup.getText().append(" ");
                                }
                                try {
                                    groupnametmp = et_addgroup.getText().toString().getBytes("GBK");
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                                if (NavigatorActivity.CurrentConnModel == 0x03) {
                                    if (NavigatorActivity.mBluetoothGattCharacteristic1st_CHAR3 != null) {
                                        // The name starts at byte 6, right after the six date-time
                                        // bytes. readGroupList reads it back from bytes 6..13.
                                        System.arraycopy(groupnametmp, 0, data, 6, groupnametmp.length);
                                        data[55] = Char3Flag_AddGroup;
                                        data[19] = 0x00;
                                        BleManager.getInstance().writelong(bleDevice, NavigatorActivity.mBluetoothGattCharacteristic1st_CHAR3.getService().getUuid().toString(), NavigatorActivity.mBluetoothGattCharacteristic1st_CHAR3.getUuid().toString(), data, new BleWriteCallback() {
                                            @Override
                                            public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                                Toast.makeText(getActivity(), "写入分组成功", Toast.LENGTH_SHORT).show();
                                            }

                                            @Override
                                            public void onWriteFailure(BleException exception) {
                                                Toast.makeText(getActivity(), "写入分组失败", Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }
                                }
                            }
                        }
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
                builder.show();
            }
        });
    }

    /**
     * Runs the start-up exchange in a fixed chain. It sends the date-time, subscribes to CHAR3,
     * sends the group read command, then the sample read command, and finally subscribes to CHAR6.
     * Each step starts only from the previous step's success callback. Only a failure of the first
     * write is reported. A later failure ends the chain silently.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void StartChar3Pro(){
        String current_datetime = SetupFragment.getDateTime();
        byte[] dtdata = new byte[56];
        dtdata[55] = Char3Flag_DateTime;
        // Seven two-digit pairs from the start of the date-time text go into bytes 9..15. For
        // example a text starting "12345678901234" gives 12, 34, 56, 78, 90, 12, 34. Each pair is
        // at most 99, so it fits in a byte.
        dtdata[9] = (byte)(Integer.parseInt(current_datetime.substring(0,2)));
        dtdata[10] = (byte)(Integer.parseInt(current_datetime.substring(2,4)));
        dtdata[11] = (byte)(Integer.parseInt(current_datetime.substring(4,6)));
        dtdata[12] = (byte)(Integer.parseInt(current_datetime.substring(6,8)));
        dtdata[13] = (byte)(Integer.parseInt(current_datetime.substring(8,10)));
        dtdata[14] = (byte)(Integer.parseInt(current_datetime.substring(10,12)));
        dtdata[15] = (byte)(Integer.parseInt(current_datetime.substring(12,14)));
        if (mBluetoothGattCharacteristic1st_CHAR3 != null) {
            BleManager.getInstance().writelong(bleDevice, mBluetoothGattCharacteristic1st_CHAR3.getService().getUuid().toString(), mBluetoothGattCharacteristic1st_CHAR3.getUuid().toString(), dtdata, new BleWriteCallback() {
                @Override
                public void onWriteSuccess(int current, int total, byte[] justWrite) {
                    if (mBluetoothGattCharacteristic1st_CHAR3 != null) {
                        // The CHAR3 subscription is set up before the read commands go out on
                        // CHAR2, so the replies that come back on CHAR3 already have this
                        // callback.
                        BleManager.getInstance().notify(bleDevice, mBluetoothGattCharacteristic1st_CHAR3.getService().getUuid().toString(), mBluetoothGattCharacteristic1st_CHAR3.getUuid().toString(), new BleNotifyCallback() {
                            @Override
                            public void onNotifySuccess() {
                                if (mBluetoothGattCharacteristic1st_CHAR2 != null) {
                                    BleManager.getInstance().write(bleDevice, mBluetoothGattCharacteristic1st_CHAR2.getService().getUuid().toString(), mBluetoothGattCharacteristic1st_CHAR2.getUuid().toString(), HexUtil.hexStringToBytes(readGroupOrder), new BleWriteCallback() {
                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                            if (mBluetoothGattCharacteristic1st_CHAR2 != null) {
                                                BleManager.getInstance().write(bleDevice, mBluetoothGattCharacteristic1st_CHAR2.getService().getUuid().toString(), mBluetoothGattCharacteristic1st_CHAR2.getUuid().toString(), HexUtil.hexStringToBytes(readSampleOrder), new BleWriteCallback() {
                                                    @Override
                                                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                                        // The CHAR6 handle is fetched from the activity
                                                        // again here. On each CHAR6 change the parent
                                                        // MainFragment re-reads the characteristic itself
                                                        // rather than using the notified bytes. The parent
                                                        // of this fragment must therefore be a MainFragment.
                                                        MainFragment.mBluetoothGattCharacteristic1st_CHAR6 = ((NavigatorActivity) getActivity()).getBluetoothGattCharacteristic1st_CHAR6();
                                                        if (MainFragment.mBluetoothGattCharacteristic1st_CHAR6 != null) {
                                                            BleManager.getInstance().notify(bleDevice, MainFragment.mBluetoothGattCharacteristic1st_CHAR6.getService().getUuid().toString(), MainFragment.mBluetoothGattCharacteristic1st_CHAR6.getUuid().toString(), new BleNotifyCallback() {
                                                                @Override
                                                                public void onNotifySuccess() {
                                                                }

                                                                @Override
                                                                public void onNotifyFailure(BleException exception) {
                                                                }

                                                                @Override
                                                                public void onCharacteristicChanged(byte[] data) {
                                                                    ((MainFragment) SimpleModeFragment.this.getParentFragment()).SMNshowValue(mBluetoothGattCharacteristic1st_CHAR6);
                                                                }
                                                            });
                                                        }
                                                    }

                                                    @Override
                                                    public void onWriteFailure(BleException exception) {

                                                    }
                                                });
                                            }
                                        }
                                        @Override
                                        public void onWriteFailure(BleException exception) {

                                        }
                                    });
                                }
                            }
                            @Override
                            public void onNotifyFailure(BleException exception) {
                            }

                            @RequiresApi(api = Build.VERSION_CODES.KITKAT)
                            @Override
                            public void onCharacteristicChanged(byte[] data) {
                                // Bytes 51 and 52 are checked on every CHAR3 frame, whatever its
                                // flag. A frame with byte 52 equal to 0x01 selects a group by the
                                // index in byte 51, its place among all stored groups whatever a
                                // search shows. An index outside them is ignored.
                                int selectedIndex = data[51];
                                List<GroupData> allGroups = DataSupport.findAll(GroupData.class);
                                if (data[52] == 0x01 && selectedIndex >= 0 && selectedIndex < allGroups.size()) {
                                    MainFragment.autosave.setChecked(true);
                                    GroupData groupData = allGroups.get(selectedIndex);
                                    GroupName = groupData.getGroupname();
                                    TextView groupid = getActivity().findViewById(R.id.groupid);
                                    groupid.setText(GroupName);
                                }
                                switch (data[55]) { //默认标志符在最后一位
                                    case Char3Flag_AddGroup:
                                        readGroupList(data);
                                        break;
                                    case Char3Flag_DelGroup:
                                        // A delete requested by the device uses the index in byte
                                        // 0, the group's place among all stored groups. An index
                                        // outside them is ignored. GlossData rows are matched by
                                        // the group's name, because their groupid column holds
                                        // the name.
                                        int position = data[0];
                                        if (position < 0 || position >= allGroups.size()) {
                                            break;
                                        }
                                        final GroupData groupData = allGroups.get(position);
                                        DataSupport.delete(GroupData.class, groupData.getId());
                                        DataSupport.deleteAll(GlossData.class,"groupid = ?",groupData.getGroupname());
                                        groupData_list = DataSupport.findAll(GroupData.class);
                                        adapter = new GroupAdapter(getActivity(), R.layout.list_group_data, groupData_list);
                                        groupMemlistView.setAdapter(adapter);
                                        break;
                                    case Char3Flag_SaveOnOff:
                                        // 0x01 turns auto-save on, 0x02 turns it off, and any
                                        // other value leaves it as it is.
                                        if(data[0] == 0x01){
                                            MainFragment.autosave.setChecked(true);
                                        }else if(data[0] == 0x02){
                                            MainFragment.autosave.setChecked(false);
                                        }
                                        break;
                                    case Char3Flag_ReadPara:
                                        View readParaview = getLayoutInflater().inflate(R.layout.add_calibrationvalue, null);
                                        initView_ModiPara(readParaview);
                                        DisPlayPara(data);
                                        WritePara(readParaview,data);
                                        break;
                                    case Char3Flag_ReadSample:// 读取历史数据列表
                                    case Char3Flag_CurReadSample: // 读取当前样本实时返回读取数据
                                        DataManageFragment.readDataList(data);
                                        break;
                                    case Char3Flag_ReadLinear:
                                        // Each 0x0A frame carries one geometry's 42 bytes. The
                                        // first frame fills row 0, the second row 1 and the third
                                        // row 2. These are the 20°, 60° and 85° rows used by
                                        // disPlayLinearValue. The editor opens only after the
                                        // third frame, and only then does the counter go back to
                                        // zero.
                                        System.arraycopy(data,0,linear_data[linearCount],0,42);
                                        linearCount++;
                                        if(linearCount == 3) {
                                            linearCount = 0;
                                            Toast.makeText(getActivity(),"线性读取成功",Toast.LENGTH_SHORT).show();
                                            View viewLinear = getLayoutInflater().inflate(R.layout.modi_linearfit, null);
                                            initView_Linear(viewLinear);
                                            writeLinearValue(viewLinear);
                                        }
                                        break;
                                    case Char3Flag_ReadInfo:
                                        View readInfoview = getLayoutInflater().inflate(R.layout.modi_info, null);
                                        initView_Info(readInfoview);
                                        DisPlayInfo(data,readInfoview);
                                        break;
                                    case Char3Flag_CurrentGeo:
                                        // Byte 20 of this frame is stored at index 18 of
                                        // char1value.
                                        char1value[18] = data[20];
                                        break;

                                }
                            }

                            private void initView_Linear(View view) {
                                linearfit_geo_choice = view.findViewById(R.id.linearfit_geochoice);
                                linearfit_geo_RG = view.findViewById(R.id.linearfitRG);
                                linearfit20geo = view.findViewById(R.id.geometry_20);
                                linearfit60geo = view.findViewById(R.id.geometry_60);
                                linearfit85geo = view.findViewById(R.id.geometry_85);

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
                                emptyvalue = view.findViewById(R.id.empty_fitvalue);

                                // The editor always opens on the 60° row, which is index 1.
                                disPlayLinearValue(1,"60°线性修改");
                                linearfit_geo_choice.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        final View geoView = getLayoutInflater().inflate(R.layout.linearfit_geo, null);
                                        linearfit_geo_RG = geoView.findViewById(R.id.linearfitRG);
                                        linearfit20geo = geoView.findViewById(R.id.geometry_20);
                                        linearfit60geo = geoView.findViewById(R.id.geometry_60);
                                        linearfit85geo = geoView.findViewById(R.id.geometry_85);
                                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                        builder.setTitle("角度选择");
                                        builder.setView(geoView);
                                        final AlertDialog geoDialog = builder.show();
                                        // The geometry dialog's radio views replace the fields
                                        // bound in initView_Linear. The dialog closes after one
                                        // choice.
                                        linearfit_geo_RG.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                                            @SuppressLint("NonConstantResourceId")
                                            @Override
                                            public void onCheckedChanged(RadioGroup group, int checkedId) {
                                                int id = linearfit_geo_RG.getCheckedRadioButtonId();
                                                saveCurData();
                                                switch (id) {
                                                    case R.id.geometry_20:
                                                        disPlayLinearValue(0, "20°线性修改");
                                                        break;
                                                    case R.id.geometry_60:
                                                        disPlayLinearValue(1, "60°线性修改");
                                                        break;
                                                    case R.id.geometry_85:
                                                        disPlayLinearValue(2, "85°线性修改");
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                geoDialog.dismiss();
                                            }

                                        });
                                    }

                                });

                                // finalI is captured so that each mode dialog writes the label of
                                // its own row.
                                for(int i = 0; i < 7; i++) {
                                    final int finalI = i;
                                    linearfitmode[i].setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            final View modeView = getLayoutInflater().inflate(R.layout.linearfit_mode, null);
                                            RG = modeView.findViewById(R.id.modeRG);
                                            NoneRB = modeView.findViewById(R.id.None);
                                            ProgressiveRB = modeView.findViewById(R.id.Progressive);
                                            DecrementRB = modeView.findViewById(R.id.Decrement);
                                            Progressive_zeroRB = modeView.findViewById(R.id.Progressive_zero);
                                            Decrement_zeroRB = modeView.findViewById(R.id.Decrement_zero);
                                            All_addRB = modeView.findViewById(R.id.All_add);
                                            ALL_subtractRB = modeView.findViewById(R.id.ALL_subtract);
                                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                            builder.setTitle("修改模式");
                                            builder.setView(modeView);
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
                                // This clears only the on-screen fields. linear_data changes only
                                // when saveCurData runs.
                                emptyvalue.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        for(int i = 0; i < 7; i++){
                                            startvalue[i].setText("");
                                            endvalue[i].setText("");
                                            linearfitvalue[i].setText("");
                                            linearfitmode[i].setText("");
                                        }
                                    }
                                });



                            }

                            // Records the geometry in curChoicedGeo so that saveCurData later
                            // writes back into the same row. Each geometry row is 7 entries of 6
                            // bytes: start (2 bytes), end (2 bytes), fit value (1 byte) and mode
                            // (1 byte).
                            private void disPlayLinearValue(int geometry, String lineartile) {
                                curChoicedGeo = geometry;
                                linearfit_geo_choice.setText(lineartile);
                                for(int j = 0; j < 7; j++) {
                                    // An all-zero pair means no entry and shows blank, so a value
                                    // saved as 0 reads back as blank. For example bytes 0x01, 0xF4
                                    // give 500, shown as "50.0".
                                    if ((linear_data[geometry][j * 6] == 0) && (linear_data[geometry][j * 6 + 1] == 0)) {
                                        startvalue[j].setText("");
                                    } else { //线性拟合第一个字节是高8位，第2个字节是低8位
                                        startvalue[j].setText(String.valueOf(byte2ToUnsignedShort(linear_data[geometry], j * 6) / 10.0f));
                                    }
                                    if ((linear_data[geometry][j * 6 + 2] == 0) && (linear_data[geometry][j * 6 + 3] == 0)) {
                                        endvalue[j].setText("");
                                    } else {
                                        endvalue[j].setText(String.valueOf(byte2ToUnsignedShort(linear_data[geometry], j * 6 + 2) / 10.0f));
                                    }
                                    // The fit value is one signed Java byte divided by 10. Only
                                    // -12.8..12.7 display as entered. A zero byte shows blank.
                                    if ((linear_data[geometry][j * 6 + 4] == 0)) {
                                        linearfitvalue[j].setText("");
                                    } else {
                                        linearfitvalue[j].setText(String.valueOf(linear_data[geometry][j * 6 + 4] / 10.0f));
                                    }
                                    // Mode codes 0..6 map to the same labels used by saveCurData
                                    // and the mode dialog. Any other code leaves the field's text
                                    // as it was.
                                    switch (linear_data[geometry][j * 6 + 5]) {
                                        case 0:
                                            linearfitmode[j].setText("");
                                            break;
                                        case 1:
                                            linearfitmode[j].setText("递增");
                                            break;
                                        case 2:
                                            linearfitmode[j].setText("递减");
                                            break;
                                        case 3:
                                            linearfitmode[j].setText("递加零");
                                            break;
                                        case 4:
                                            linearfitmode[j].setText("递减零");
                                            break;
                                        case 5:
                                            linearfitmode[j].setText("全部加");
                                            break;
                                        case 6:
                                            linearfitmode[j].setText("全部减");
                                            break;
                                    }
                                }
                            }

                            // The three geometry frames are sent one after another. Each write
                            // starts only after the previous one succeeds. A failure stops the
                            // remaining frames and shows a toast.
                            private void writeLinearValue(View view) {
                                AlertDialog builder = new AlertDialog.Builder(getActivity()).setTitle("线性修改").setView(view).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    // A single 56-byte buffer is reused for all three frames.
                                    // Bytes 42..54 therefore stay zero, and byte 55 is set again
                                    // before each write.
                                    byte[] data = new byte[56];
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Copies whatever is on screen for the current geometry
                                        // into linear_data first, so that last edit goes out in
                                        // the frames.
                                        saveCurData();
                                        System.arraycopy(linear_data[0],0,data,0,42);
                                        data[55] = Char3Flag_ReadLinear;
                                        if(mBluetoothGattCharacteristic1st_CHAR3 != null) {
                                            BleManager.getInstance().writelong(bleDevice, mBluetoothGattCharacteristic1st_CHAR3.getService().getUuid().toString(), mBluetoothGattCharacteristic1st_CHAR3.getUuid().toString(), data, new BleWriteCallback() {
                                                @Override
                                                public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                                    Toast.makeText(getActivity(),"线性修正参数写入成功",Toast.LENGTH_SHORT).show();
                                                    System.arraycopy(linear_data[1],0,data,0,42);
                                                    data[55] = Char3Flag_ReadLinear;
                                                    if(mBluetoothGattCharacteristic1st_CHAR3 != null) {
                                                        BleManager.getInstance().writelong(bleDevice, mBluetoothGattCharacteristic1st_CHAR3.getService().getUuid().toString(), mBluetoothGattCharacteristic1st_CHAR3.getUuid().toString(), data, new BleWriteCallback() {
                                                            @Override
                                                            public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                                                Toast.makeText(getActivity(),"线性修正参数写入成功",Toast.LENGTH_SHORT).show();
                                                                System.arraycopy(linear_data[2],0,data,0,42);
                                                                data[55] = Char3Flag_ReadLinear;
                                                                if(mBluetoothGattCharacteristic1st_CHAR3 != null) {
                                                                    BleManager.getInstance().writelong(bleDevice, mBluetoothGattCharacteristic1st_CHAR3.getService().getUuid().toString(), mBluetoothGattCharacteristic1st_CHAR3.getUuid().toString(), data, new BleWriteCallback() {
                                                                        @Override
                                                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                                                            Toast.makeText(getActivity(),"线性修正参数写入成功",Toast.LENGTH_SHORT).show();
                                                                        }

                                                                        @Override
                                                                        public void onWriteFailure(BleException exception) {
                                                                            Toast.makeText(getActivity(),"线性修正参数写入失败",Toast.LENGTH_SHORT).show();
                                                                        }
                                                                    });
                                                                }
                                                            }

                                                            @Override
                                                            public void onWriteFailure(BleException exception) {
                                                                Toast.makeText(getActivity(),"线性修正参数写入失败",Toast.LENGTH_SHORT).show();
                                                            }
                                                        });
                                                    }
                                                }

                                                @Override
                                                public void onWriteFailure(BleException exception) {
                                                    Toast.makeText(getActivity(),"线性修正参数写入失败",Toast.LENGTH_SHORT).show();
                                                }
                                            });
                                        }

                                    }
                                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).create();
                                builder.show();
                            }

                            // Writes every on-screen row back into linear_data[curChoicedGeo]. A
                            // blank field becomes zero bytes, which disPlayLinearValue shows as
                            // blank again.
                            private void saveCurData() {
                                String[] newstartvaluestr = new String[7];
                                String[] newendvaluestr = new String[7];
                                String[] newlinearfitvaluestr = new String[7];
                                int newstartvalue,newendvalue,newlinearfitvalue;
                                int newlinefitmode = 0;

                                for(int k = 0; k < 7; k++){
                                    if(!TextUtils.isEmpty(startvalue[k].getText())) {
                                        newstartvaluestr[k] = startvalue[k].getText().toString();
                                        // Scales by 10 and keeps only the low 16 bits, high byte
                                        // first. For example "50.0" becomes 500, stored as 0x01,
                                        // 0xF4. Values above 6553.5 wrap.
                                        newstartvalue = (int) (Float.parseFloat(newstartvaluestr[k]) * 10);
                                        linear_data[curChoicedGeo][k * 6] = (byte) ((newstartvalue >> 8) & 0xFF);
                                        linear_data[curChoicedGeo][k * 6 + 1] = (byte) (newstartvalue & 0xFF);
                                    }else{
                                        linear_data[curChoicedGeo][k * 6] = 0;
                                        linear_data[curChoicedGeo][k * 6 + 1] = 0x00;
                                    }

                                    if(!TextUtils.isEmpty(endvalue[k].getText())) {
                                        newendvaluestr[k] = endvalue[k].getText().toString();
                                        newendvalue = (int) (Float.parseFloat(newendvaluestr[k]) * 10);
                                        linear_data[curChoicedGeo][k * 6 + 2] = (byte) ((newendvalue >> 8) & 0xFF);
                                        linear_data[curChoicedGeo][k * 6 + 2 + 1] = (byte) (newendvalue & 0xFF);
                                    }else{
                                        linear_data[curChoicedGeo][k * 6 + 2] = 0x00;
                                        linear_data[curChoicedGeo][k * 6 + 2 + 1] = 0x00;
                                    }
                                    if(!TextUtils.isEmpty(linearfitvalue[k].getText())) {
                                        newlinearfitvaluestr[k] = linearfitvalue[k].getText().toString();
                                        newlinearfitvalue = (int)(Float.parseFloat(newlinearfitvaluestr[k]) * 10);
                                        // Only the low 8 bits are kept. For example "1.5" becomes
                                        // 15, stored as 0x0F.
                                        linear_data[curChoicedGeo][k * 6 + 4] = (byte) ((newlinearfitvalue) & 0xFF);
                                    }else{
                                        linear_data[curChoicedGeo][k * 6 + 4] = 0x00;
                                    }

                                    // These labels must match the texts set in disPlayLinearValue
                                    // and in the mode dialog character for character. Codes 0..6
                                    // are the values the device reads from byte 5 of each entry.
                                    switch(linearfitmode[k].getText().toString()){
                                        case "" : newlinefitmode = 0;break;
                                        case "递增" : newlinefitmode = 1;break;
                                        case "递减" : newlinefitmode = 2;break;
                                        case "递加零" : newlinefitmode = 3;break;
                                        case "递减零" : newlinefitmode = 4;break;
                                        case "全部加" : newlinefitmode = 5;break;
                                        case "全部减" : newlinefitmode = 6;break;
                                    }
                                    linear_data[curChoicedGeo][k * 6 + 5] = (byte)(newlinefitmode & 0xFF);
                                }
                            }

                            private void WritePara(View view,byte[] data) {
                                AlertDialog builder = new AlertDialog.Builder(getActivity()).setTitle(R.string.modi_para).setView(view).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The snapshot is taken before any field is touched, so a
                                        // blank field writes back exactly the bytes the device
                                        // reported. The received frame is edited in place and sent
                                        // back. Bytes 17..54 therefore go out as they came in.
                                        byte[] dataoriginal = new byte[56];
                                        System.arraycopy(data,0,dataoriginal,0,56);
                                        String newvalue_str20 = newCalvalue20.getText().toString();
                                        String newvalue_str60 = newCalvalue60.getText().toString();
                                        String newvalue_str85 = newCalvalue85.getText().toString();
                                        String newAmpfactor_str20 = newAmpFactor20.getText().toString();
                                        String newAmpfactor_str60 = newAmpFactor60.getText().toString();
                                        String newAmpfactor_str85 = newAmpFactor85.getText().toString();
                                        String newAutooffTime_str = newAutooffTime.getText().toString();
                                        String newBtAdvTime_str = newBtAdvTime.getText().toString();
                                        int newvaluetoint20,newvaluetoint60,newvaluetoint85,newampfactortoint20,newampfactortoint60,newampfactortoint85,newautoofftimetoint,newbtadvtimetoint;
                                        // One flag marks both the device's report and this write.
                                        data[55] = Char3Flag_ReadPara;//标志符
                                        // A calibration value carries one decimal and is sent as
                                        // 16 bits, high byte first. For example "85.3" becomes
                                        // 853, sent as 0x03, 0x55. The int cast truncates and does
                                        // not round.
                                        if(!TextUtils.isEmpty(newCalvalue20.getText())) {
                                            newvaluetoint20 = (int)(Float.parseFloat(newvalue_str20) * 10);
                                            data[0] = (byte)((newvaluetoint20 >> 8) & 0xFF);
                                            data[1] = (byte)(newvaluetoint20 & 0xFF);
                                        }else{
                                            data[0] = dataoriginal[0];
                                            data[1] = dataoriginal[1];
                                        }

                                        if(!TextUtils.isEmpty(newCalvalue60.getText())) {
                                            newvaluetoint60 = (int)(Float.parseFloat(newvalue_str60) * 10);
                                            data[2] = (byte)((newvaluetoint60>> 8) & 0xFF);
                                            data[3] = (byte)(newvaluetoint60 & 0xFF);
                                        }else{
                                            data[2] = dataoriginal[2];
                                            data[3] = dataoriginal[3];
                                        }

                                        if(!TextUtils.isEmpty(newCalvalue85.getText())) {
                                            newvaluetoint85 = (int)(Float.parseFloat(newvalue_str85) * 10);
                                            data[4] = (byte)((newvaluetoint85 >> 8) & 0xFF);
                                            data[5] = (byte)(newvaluetoint85 & 0xFF);
                                        }else{
                                            data[4] = dataoriginal[4];
                                            data[5] = dataoriginal[5];
                                        }

                                        // An amplification factor carries two decimals. For
                                        // example "1.25" becomes 125, sent as 0x00, 0x7D.
                                        if(!TextUtils.isEmpty(newAmpFactor20.getText())) {
                                            newampfactortoint20 = (int)(Float.parseFloat(newAmpfactor_str20) * 100);
                                            data[6] = (byte)((newampfactortoint20 >> 8) & 0xFF);
                                            data[7] = (byte)(newampfactortoint20 & 0xFF);
                                        }else{
                                            data[6] = dataoriginal[6];
                                            data[7] = dataoriginal[7];
                                        }

                                        if(!TextUtils.isEmpty(newAmpFactor60.getText())) {
                                            newampfactortoint60 = (int)(Float.parseFloat(newAmpfactor_str60) * 100);
                                            data[8] = (byte)((newampfactortoint60 >> 8) & 0xFF);
                                            data[9] = (byte)(newampfactortoint60 & 0xFF);
                                        }else{
                                            data[8] = dataoriginal[8];
                                            data[9] = dataoriginal[9];
                                        }

                                        if(!TextUtils.isEmpty(newAmpFactor85.getText())) {
                                            newampfactortoint85 = (int)(Float.parseFloat(newAmpfactor_str85) * 100);
                                            data[10] = (byte)((newampfactortoint85 >> 8) & 0xFF);
                                            data[11] = (byte)(newampfactortoint85 & 0xFF);
                                        }else{
                                            data[10] = dataoriginal[10];
                                            data[11] = dataoriginal[11];
                                        }

                                        // The auto-off time and the advertising time are whole
                                        // numbers sent as 16 bits, high byte first. For example
                                        // 300 is sent as 0x01, 0x2C.
                                        if(!TextUtils.isEmpty(newAutooffTime.getText())) {
                                            newautoofftimetoint = Integer.parseInt(newAutooffTime_str);
                                            data[12] = (byte)((newautoofftimetoint>> 8) & 0xFF);
                                            data[13] = (byte)(newautoofftimetoint & 0xFF);
                                        }else{
                                            data[12] = dataoriginal[12];
                                            data[13] = dataoriginal[13];
                                        }

                                        if(!TextUtils.isEmpty(newBtAdvTime.getText())) {
                                            newbtadvtimetoint = Integer.parseInt(newBtAdvTime_str);
                                            data[14] = (byte)((newbtadvtimetoint>> 8) & 0xFF);
                                            data[15] = (byte)(newbtadvtimetoint & 0xFF);
                                        }else{
                                            data[14] = dataoriginal[14];
                                            data[15] = dataoriginal[15];
                                        }
                                        // Byte 16 carries the debug switch. initView_ModiPara
                                        // always unchecks it, so the switch must be set again on
                                        // each opening or 0 is sent.
                                        if(debugonoff.isChecked() == true){
                                            data[16] = 0x01;
                                        }else{
                                            data[16] = 0x00;
                                        }

                                        if(mBluetoothGattCharacteristic1st_CHAR3 != null) {
                                            BleManager.getInstance().writelong(bleDevice, mBluetoothGattCharacteristic1st_CHAR3.getService().getUuid().toString(), mBluetoothGattCharacteristic1st_CHAR3.getUuid().toString(), data, new BleWriteCallback() {
                                                @Override
                                                public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                                }
                                                @Override
                                                public void onWriteFailure(BleException exception) {
                                                    Toast.makeText(getActivity(),"Para写入失败，请重试",Toast.LENGTH_SHORT).show();
                                                }
                                            });
                                        }
                                    }
                                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).create();
                                builder.show();
                            }

                            // These scales mirror WritePara: bytes 0..5 are divided by 10, bytes
                            // 6..11 by 100, and bytes 12..15 are shown as raw whole numbers.
                            private void DisPlayPara(byte[] data) {
                                curCalvalue20.setText(String.valueOf(byte2ToUnsignedShort(data,0) / 10.0f));
                                curCalvalue60.setText(String.valueOf(byte2ToUnsignedShort(data,2) / 10.0f));
                                curCalvalue85.setText(String.valueOf(byte2ToUnsignedShort(data,4) / 10.0f));
                                curAmpFactor20.setText(String.valueOf((float) byte2ToUnsignedShort(data,6) / 100.0));
                                curAmpFactor60.setText(String.valueOf((float) byte2ToUnsignedShort(data,8) / 100.0));
                                curAmpFactor85.setText(String.valueOf((float) byte2ToUnsignedShort(data,10) / 100.0));
                                curAutoOffTime.setText(String.valueOf(byte2ToUnsignedShort(data,12)));
                                curBtAdTime.setText(String.valueOf(byte2ToUnsignedShort(data,14)));
                            }

                            private void initView_ModiPara(View view) {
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
                                // The debug switch always starts unchecked, whatever the device
                                // reported in byte 16.
                                debugonoff.setChecked(false);
                                lanchoice_RG = view.findViewById(R.id.lanchoice_RG);
                                chnRB = view.findViewById(R.id.chn_RB);
                                engRB = view.findViewById(R.id.eng_RB);
                                // The language choice views are hidden in this dialog and are
                                // never read by WritePara.
                                lanchoice_RG.setVisibility(View.INVISIBLE);
                                chnRB.setVisibility(View.INVISIBLE);
                                engRB.setVisibility(View.INVISIBLE);

                            }

                            private void initView_Info(View view) {
                                curModel = view.findViewById(R.id.cur_model);
                                curSerialNo = view.findViewById(R.id.cur_serial_no);
                                curManufactureDate = view.findViewById(R.id.cur_manufacture_date);

                                newModel = view.findViewById(R.id.new_model);
                                newSerialNumber= view.findViewById(R.id.new_serial_No);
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
                            }

                            @SuppressLint("SetTextI18n")
                            private void DisPlayInfo(byte[] data,View view){
                                // From code 28 upward only the third model group is shown. Lower
                                // codes show the first two groups. The fourth group is always
                                // hidden.
                                if(data[20] >= 28) {
                                    Model_ChoiceRG1.setVisibility(View.INVISIBLE);
                                    Model_ChoiceRG2.setVisibility(View.INVISIBLE);
                                    Model_ChoiceRG3.setVisibility(View.VISIBLE);
                                    Model_ChoiceRG4.setVisibility(View.INVISIBLE);
                                }else{
                                    Model_ChoiceRG1.setVisibility(View.VISIBLE);
                                    Model_ChoiceRG2.setVisibility(View.VISIBLE);
                                    Model_ChoiceRG3.setVisibility(View.INVISIBLE);
                                    Model_ChoiceRG4.setVisibility(View.INVISIBLE);
                                }
                                MN20RB.setText("SMN20");
                                MN45RB.setText("SMN45");
                                MN60RB.setText("SMN60");
                                MN75RB.setText("SMN75");
                                MN85RB.setText("SMN85");

                                MN60DRB.setText("SMN60-C");
                                MN60LRB.setText("SMN_W");
                                MN60CHRB.setText("SMN_B");
                                MN60CRB.setText("SMN_B2");
                                MN60HRB.setText("SMN_R");

                                MNWRB.setText("SMN26");
                                MNBRB.setText("SMN28");
                                MNB2RB.setText("SMN68");
                                MNRRB.setText("SMN268");
                                Model_ChoiceRG4.setVisibility(View.INVISIBLE);

                                // 四个型号组之间互斥选择
                                class MyRadioGroupOnCheckedChangedListener implements
                                        RadioGroup.OnCheckedChangeListener
                                {
                                    @Override
                                    public void onCheckedChanged(RadioGroup group,
                                                                 int checkedId)
                                    {
                                        // Calling clearCheck on the other groups fires this same
                                        // listener once for each of them. The changeedGroup flag
                                        // makes those nested calls return at once, so they cannot
                                        // clear the group the user has just picked. Across all
                                        // four groups at most one model button stays checked.
                                        if (changeedGroup == false)
                                        {
                                            changeedGroup = true;
                                            if (group == Model_ChoiceRG1)
                                            {
                                                Model_ChoiceRG2.clearCheck();
                                                Model_ChoiceRG3.clearCheck();
                                                Model_ChoiceRG4.clearCheck();
                                            }else {
                                                if (group == Model_ChoiceRG2) {
                                                    Model_ChoiceRG1.clearCheck();
                                                    Model_ChoiceRG3.clearCheck();
                                                    Model_ChoiceRG4.clearCheck();
                                                }else{
                                                    if (group == Model_ChoiceRG3) {
                                                        Model_ChoiceRG1.clearCheck();
                                                        Model_ChoiceRG2.clearCheck();
                                                        Model_ChoiceRG4.clearCheck();
                                                    }else{
                                                        if (group == Model_ChoiceRG4) {
                                                            Model_ChoiceRG1.clearCheck();
                                                            Model_ChoiceRG2.clearCheck();
                                                            Model_ChoiceRG3.clearCheck();
                                                        }
                                                    }
                                                }
                                            }
                                            changeedGroup = false;
                                        }
                                    }
                                }

                                Model_ChoiceRG1.setOnCheckedChangeListener(new MyRadioGroupOnCheckedChangedListener());
                                Model_ChoiceRG2.setOnCheckedChangeListener(new MyRadioGroupOnCheckedChangedListener());
                                Model_ChoiceRG3.setOnCheckedChangeListener(new MyRadioGroupOnCheckedChangedListener());
                                Model_ChoiceRG4.setOnCheckedChangeListener(new MyRadioGroupOnCheckedChangedListener());

                                // These lengths match the byte slots written on OK: 8 for the
                                // model, 6 for the serial and 8 date characters for four bytes.
                                newModel.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});
                                newSerialNumber.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
                                newManufactureDate.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});
                                QiLi_LOGO.setChecked(false);
                                String current_date = SetupFragment.getDateTime();
                                // new String(data) decodes the whole 56-byte frame with the
                                // default charset. The substrings assume one character per byte,
                                // so characters 0..7 are the model and 8..13 the serial.
                                String dataStr = new String(data);
                                curModel.setText(dataStr.substring(0,8));
                                curSerialNo.setText(dataStr.substring(8,14));
                                // The current manufacture date comes from char1value[14..17], not
                                // from this frame. Each number is printed space-padded to width 2.
                                String buildCurDt = String.format("%2d%2d年%2d月%2d日",char1value[14],char1value[15],char1value[16],char1value[17]);
                                curManufactureDate.setText(buildCurDt);

                                // Maps byte 20 back to its radio button. Any code outside 18..31
                                // leaves every button unchecked.
                                switch(data[20]) {
                                    case SMN20:
                                        MN20RB.setChecked(true);
                                        break;
                                    case SMN45:
                                        MN45RB.setChecked(true);
                                        break;
                                    case SMN60:
                                        MN60RB.setChecked(true);
                                        break;
                                    case SMN75:
                                        MN75RB.setChecked(true);
                                        break;
                                    case SMN85:
                                        MN85RB.setChecked(true);
                                        break;
                                    case SMN60_C:
                                        MN60DRB.setChecked(true);
                                        break;
                                    case SMN_W:
                                        MN60LRB.setChecked(true);
                                        break;
                                    case SMN_B:
                                        MN60CHRB.setChecked(true);
                                        break;
                                    case SMN_B2:
                                        MN60CRB.setChecked(true);
                                        break;
                                    case SMN_R:
                                        MN60HRB.setChecked(true);
                                        break;
                                    case SMN26:
                                        MNWRB.setChecked(true);
                                        break;
                                    case SMN28:
                                        MNBRB.setChecked(true);
                                        break;
                                    case SMN68:
                                        MNB2RB.setChecked(true);
                                        break;
                                    case SMN268:
                                        MNRRB.setChecked(true);
                                        break;
                                    default:
                                        break;
                                }
                                // Byte 19 is the logo flag, and only the value 0x01 checks it. The
                                // OK handler writes the same byte back as 0x01 or 0x00.
                                QiLi_LOGO.setChecked((data[19] & 0xFF) == 0x01);
                                newModel.setText(dataStr.substring(0,8));
                                // Starts the new date from the first 8 characters of the current
                                // date-time. The OK handler reads this back as four two-digit
                                // numbers.
                                newManufactureDate.setText(current_date.substring(0,8));
                                AlertDialog builder = new AlertDialog.Builder(getActivity()).setTitle(R.string.modi_model).setView(view).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        StringBuilder newModelNo_str = new StringBuilder(newModel.getText().toString());
                                        StringBuilder newSerialNo_str = new StringBuilder(newSerialNumber.getText().toString());
                                        String newManufactorDate_str = newManufactureDate.getText().toString();
                                        byte[] data = new byte[56];
                                        // Pads the model to 8 characters. The input filter caps it
                                        // at 8, so with one byte per character it fills bytes 0..7
                                        // exactly.
                                        for(int i = 0; i <= 8;i++) {
                                            if(newModelNo_str.length() == 8){
                                                break;
                                            }
                                            newModelNo_str.append(" ");
                                        }
                                        // getBytes() uses the platform default charset. A
                                        // character that encodes to more than one byte shifts the
                                        // serial and date bytes that follow.
                                        byte[] newModelNo_byte = newModelNo_str.toString().getBytes();
                                        int i;
                                        // Pads the serial to 6 characters, which fills bytes 8..13
                                        // when each character is one byte.
                                        for(i = 0;i <= 6;i++){
                                            if(newSerialNo_str.length() == 6){
                                                break;
                                            }
                                            newSerialNo_str.append(" ");
                                        }
                                        byte[] newSerialNo_byte = newSerialNo_str.toString().getBytes();
                                        System.arraycopy(newModelNo_byte,0,data,0,newModelNo_byte.length);
                                        System.arraycopy(newSerialNo_byte,0,data,0+newModelNo_byte.length,newSerialNo_byte.length);
                                        // The date text is read as four two-digit pairs, placed
                                        // right after the model and serial bytes. With 8 model
                                        // bytes and 6 serial bytes they land at 14..17. For
                                        // example "12345678" gives 12, 34, 56, 78. The field takes
                                        // digits only; with fewer than 8 nothing is written.
                                        if (newManufactorDate_str.length() < 8) {
                                            Toast.makeText(getActivity(), "生产日期须为8位数字", Toast.LENGTH_SHORT).show();
                                            return;
                                        }
                                        for(i = 0;i < 4;i++) {
                                            data[newModelNo_byte.length + newSerialNo_byte.length + i] = (byte)Integer.parseInt(newManufactorDate_str.substring(i*2,i*2+2));
                                        }
                                        // The codes 18..31 here must stay in step with the switch
                                        // that checks the buttons from byte 20. If no button is
                                        // checked, byte 20 stays 0.
                                        if(MN20RB.isChecked()){
                                            data[20] = SMN20;
                                        }else{
                                            if(MN45RB.isChecked()){
                                                data[20] = SMN45;
                                            }else{
                                                if(MN60RB.isChecked()){
                                                    data[20] = SMN60;
                                                }else{
                                                    if(MN75RB.isChecked()){
                                                        data[20] = SMN75;
                                                    }else{
                                                        if(MN85RB.isChecked()){
                                                            data[20] = SMN85;
                                                        }else{
                                                            if(MN60DRB.isChecked()){
                                                                data[20] = SMN60_C;
                                                            }else{
                                                                if(MN60LRB.isChecked()){
                                                                    data[20] = SMN_W;
                                                                }else{
                                                                    if(MN60CHRB.isChecked()){
                                                                        data[20] = SMN_B;
                                                                    }else{
                                                                        if(MN60CRB.isChecked()){
                                                                            data[20] = SMN_B2;
                                                                        }else{
                                                                            if(MN60HRB.isChecked()){
                                                                                data[20] = SMN_R;
                                                                            }else{
                                                                                if(MNWRB.isChecked()){
                                                                                    data[20] = SMN26;
                                                                                }else{
                                                                                    if(MNBRB.isChecked()){
                                                                                        data[20] = SMN28;
                                                                                    }else{
                                                                                        if(MNB2RB.isChecked()){
                                                                                            data[20] = SMN68;
                                                                                        }else{
                                                                                            if(MNRRB.isChecked()){
                                                                                                data[20] = SMN268;
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        if(QiLi_LOGO.isChecked()) {
                                            data[19] = 0x01;
                                        }else{
                                            data[19] = 0x00;
                                        }

                                        data[55] = Char3Flag_WriteInfo;
                                        if(mBluetoothGattCharacteristic1st_CHAR3 != null) {
                                            BleManager.getInstance().writelong(bleDevice, mBluetoothGattCharacteristic1st_CHAR3.getService().getUuid().toString(), mBluetoothGattCharacteristic1st_CHAR3.getUuid().toString(), data, new BleWriteCallback() {
                                                @Override
                                                public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                                    Toast.makeText(getActivity(),"写入成功",Toast.LENGTH_SHORT).show();
                                                }
                                                @Override
                                                public void onWriteFailure(BleException exception) {
                                                    Toast.makeText(getActivity(),"写入失败，请重试",Toast.LENGTH_SHORT).show();
                                                }
                                            });

                                        }
                                    }
                                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).create();
                                builder.show();
                            }
                        });
                    }
                }
                // Only this first write in the start-up chain reports a failure to the user.
                @Override
                public void onWriteFailure(BleException exception) {
                    Toast.makeText(getActivity(),"写入char3失败",Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    private void LongClickService() {
        // The item order (search, delete, modify) must match the cases in the OK handler. chnum
        // starts at 0 to match the item the dialog highlights when it opens.
        chnum = 0;
        final String[] items = { getActivity().getString(R.string.search_group), getActivity().getString(R.string.delete_group), getActivity().getString(R.string.modify_group)};
        final AlertDialog builder = new AlertDialog.Builder(getActivity()).setTitle(getActivity().getString(R.string.operate_group)).setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                chnum = which;
            }
        }).setNegativeButton(getActivity().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).setPositiveButton(getActivity().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (chnum) {
                    case 0:
                        serach_group();
                        break;
                    case 1:
                        // The sound plays before the delete confirmation dialog opens.
                        if(((NavigatorActivity)getActivity()).isSoundis())
                            ((MainFragment) SimpleModeFragment.this.getParentFragment()).playSound(2,0);
                        delete_group();
                        break;
                    case 2:
                        modify_group();
                        break;
                }
                dialog.dismiss();
            }
        }).create();
        builder.show();
    }

    /**
     * The index of the group with this database id in the full list of groups, the index the
     * device knows it by, whatever list is shown.
     */
    private static int meterIndex(int id) {
        List<GroupData> all = DataSupport.findAll(GroupData.class);
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i).getId() == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The group is updated by its database id, not by its position. The device frame carries its
     * index in the full list.
     */
    private void modify_group() {
        final int position = itemposition;
        final GroupData groupData = groupData_list.get(position);
        final int thisid = groupData.getId();
        View view = getLayoutInflater().inflate(R.layout.add_group, null);
        final EditText et_addgroup = view.findViewById(R.id.et_addgroup);
        et_addgroup.setFilters(new InputFilter[]{new CustomCoinNameFilter(8)});
        final String beforename = String.valueOf(groupData.getGroupname());
        new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.current_group_name) + groupData.getGroupname()).setMessage(getString(R.string.input_group_name)).setView(view).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // An empty name or one that any group already has is rejected, as on adding.
                if (TextUtils.isEmpty(et_addgroup.getText())) {
                    Toast.makeText(getActivity(), R.string.no_empty_groupname, Toast.LENGTH_SHORT).show();
                    return;
                }
                for (GroupData other : DataSupport.findAll(GroupData.class)) {
                    if (et_addgroup.getText().toString().equals(other.getGroupname())) {
                        Toast.makeText(getActivity(), R.string.no_duplicate_groupname, Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                // Only the name is set on this new GroupData before update(thisid), so only that
                // column is changed.
                GroupData groupData = new GroupData();
                groupData.setGroupname(String.valueOf(et_addgroup.getText()));
                groupData.update(thisid);
                String name = String.valueOf(et_addgroup.getText());
                ContentValues values = new ContentValues();
                // Moves every GlossData row from the old name to the new one, so measurements stay
                // attached to the renamed group.
                values.put("groupid", name);
                DataSupport.updateAll(GlossData.class, values, "groupid = ?", beforename);
                dialog.dismiss();
                groupData_list = DataSupport.findAll(GroupData.class);//从而更新分组列表
                adapter = new GroupAdapter(getActivity(), R.layout.list_group_data, groupData_list);
                groupMemlistView.setAdapter(adapter);
                // Padding happens after the local save, so the database keeps the name without
                // spaces. Only the device frame gets the padded GBK bytes at offset 6 and the
                // group's index in the full list at byte 0.
                byte[] groupnametmp = new byte[0];
                int i = et_addgroup.getText().length() + 1;
                for(; i <= 8;i++){
                    et_addgroup.getText().append(" ");
                }
                try{
                    groupnametmp = et_addgroup.getText().toString().getBytes("GBK");
                }catch(UnsupportedEncodingException e){
                    e.printStackTrace();

                }
                byte[] data = new byte[56];
                data[0] = (byte)meterIndex(thisid);
                data[55] = Char3Flag_ModiGroup;
                System.arraycopy(groupnametmp,0,data,6,groupnametmp.length);
                if (NavigatorActivity.CurrentConnModel == 0x03){
                    if(NavigatorActivity.mBluetoothGattCharacteristic1st_CHAR3 != null){
                        BleManager.getInstance().writelong(bleDevice,NavigatorActivity.mBluetoothGattCharacteristic1st_CHAR3.getService().getUuid().toString(),NavigatorActivity.mBluetoothGattCharacteristic1st_CHAR3.getUuid().toString(), data, new BleWriteCallback() {
                            @Override
                            public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                Toast.makeText(getActivity(),"修改分组名称成功",Toast.LENGTH_SHORT).show();
                            }
                            @Override
                            public void onWriteFailure(BleException exception) {
                                Toast.makeText(getActivity(),"修改分组名称失败",Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                }
            }
        }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create().show();
    }

    private void delete_group() {
        final int position = itemposition;
        new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.delete_current_group)).setIcon(android.R.drawable.ic_dialog_info).setMessage(getString(R.string.confirm_delete_current_data)).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                   @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
                   @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The local record and its GlossData rows are removed first. The device
                        // then gets the index the entry had in the full list before removal.
                        final GroupData groupData = groupData_list.get(position);
                        final int index = meterIndex(groupData.getId());
                        DataSupport.delete(GroupData.class, groupData.getId());
                        DataSupport.deleteAll(GlossData.class,"groupid = ?",groupData.getGroupname());
                        groupData_list = DataSupport.findAll(GroupData.class);
                        adapter = new GroupAdapter(getActivity(), R.layout.list_group_data, groupData_list);
                        groupMemlistView.setAdapter(adapter);
                        byte[] data = new byte[56];
                        data[0] = (byte)index;
                        data[55] = Char3Flag_DelGroup;
                        if (NavigatorActivity.CurrentConnModel == 0x03){
                            if(NavigatorActivity.mBluetoothGattCharacteristic1st_CHAR3 != null){

                    BleManager.getInstance().writelong(bleDevice,NavigatorActivity.mBluetoothGattCharacteristic1st_CHAR3.getService().getUuid().toString(),NavigatorActivity.mBluetoothGattCharacteristic1st_CHAR3.getUuid().toString(), data, new BleWriteCallback() {
                        @Override
                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                            Toast.makeText(getActivity(),"删除分组成功",Toast.LENGTH_SHORT).show();
                        }
                        @Override
                        public void onWriteFailure(BleException exception) {
                            Toast.makeText(getActivity(),"删除分组失败",Toast.LENGTH_SHORT).show();
                        }
                    });
                            }

                        }

                    }
                }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                }).show();


    }

    private void serach_group() {
        View view = getLayoutInflater().inflate(R.layout.add_group, null);
        final EditText et_addgroup = view.findViewById(R.id.et_addgroup);
        AlertDialog dialog = new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.search_group)).setMessage(getString(R.string.input_group_name)).setView(view).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Matches the exact name only. The filtered result replaces groupData_list, so
                // later clicks, deletes and renames index into it until an add, delete or rename
                // reloads the full list.
                groupData_list = DataSupport.where("groupname = ?", String.valueOf(et_addgroup.getText())).find(GroupData.class);
                dialog.dismiss();
                adapter = new GroupAdapter(getActivity(), R.layout.list_group_data, groupData_list);
                groupMemlistView.setAdapter(adapter);
            }
        }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create();
        dialog.show();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Binds the list and the add button that showData wires up, plus the header text views.
     */
    private void initView(View v) {
        groupMemlistView =  v.findViewById(R.id.group_list);
        addgroup =  v.findViewById(R.id.addgroup);

        tv_groupid = v.findViewById(R.id.tv_groupid);
        tv_groupname = v.findViewById(R.id.tv_groupname);
        tv_grouptime = v.findViewById(R.id.tv_grouptime);
    }

    @SuppressLint("DefaultLocale")
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void readGroupList(byte[] data) {

        StringBuilder getGroupName = new StringBuilder("");
        String getTime;
        // One zero-padded year-month-day form with Chinese units, like every stored date. Byte 0
        // is the year minus 2000.
        String getDate = String.valueOf(data[0] + 2000) + "年" + String.format("%02d",data[1]) + "月" + String.format("%02d",data[2]) + "日";
        // %02d pads each time part to two digits, so 9 becomes "09".
        getTime = String.format("%02d",data[3]) + ":" + String.format("%02d",data[4]) + ":" + String.format("%02d",data[5]);
        // Bytes 6..13 hold the group name. A negative byte is a GBK lead byte, so it is decoded
        // together with the next byte as one character and the loop steps past both. Any other
        // byte is taken as a single ASCII character. A lead byte at index 13 pulls in byte 14.
        // The trailing pad spaces and zero bytes are dropped, as the app stores its own names.
        for (int i = 6; i <= 13; i++) {
            if (data[i] < 0) {
                byte[] bytes = new byte[]{data[i], data[i + 1]};
                try {
                    getGroupName.append(new String(bytes, "GBK"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                i++;
            } else {
                getGroupName.append(String.valueOf((char) data[i]));
            }
        }
        String groupName = getGroupName.toString().replaceAll("[ \\u0000]+$", "");

        // Only a name not already stored is saved, so a group reported twice is stored once.
        boolean repeatable = false;
        for (GroupData groupData : DataSupport.findAll(GroupData.class)) {
            if (groupName.equals(groupData.getGroupname())) {
                repeatable = true;
                break;
            }
        }
        if (!repeatable) {
            GroupData group = new GroupData();
            group.setDate(getDate);
            group.setTime(getTime);
            group.setGroupname(groupName);
            group.save();
            groupData_list = DataSupport.findAll(GroupData.class);
            adapter = new GroupAdapter(getActivity(), R.layout.list_group_data, groupData_list);
            groupMemlistView.setAdapter(adapter);
        }
    }

    public String getGroupName() {
        return GroupName;
    }

}
