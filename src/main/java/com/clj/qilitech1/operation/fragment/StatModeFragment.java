/*
 * Keeps running statistics of gloss readings taken from the parent MainFragment in up to three
 * angle slots, lists one row per reading and can send the rows to a printer. Each showData call
 * appends one value per slot to lists20, lists60 and lists85 and adds it to the sums in AddResult
 * and SqtResult. It then builds a StatData row of current, maximum, minimum, mean, range and
 * standard deviation, and rebuilds the list adapter over statDataList. The Clear button and the
 * 100-reading cap both reset the lists and sums. The print button asks for confirmation before
 * printStatData formats statDataList as text and hands it to WorkService.workThread.
 */
package com.clj.qilitech1.operation.fragment;

import android.app.AlertDialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.clj.qilitech1.R;
import com.clj.qilitech1.StatData;
import com.clj.qilitech1.adapter.StatAdaper;
import com.clj.qilitech1.myprinter.WorkService;
import com.clj.qilitech1.myprinter.WorkThread;
import com.clj.qilitech1.operation.MainFragment;
import com.clj.qilitech1.operation.NavigatorActivity;
import com.clj.qilitech1.utils.DataUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StatModeFragment extends Fragment {
    private TextView statid;
    private ListView listView;
    private Button setempty, printData;
    /**
     * Per-slot arrays use index 0 for 20°, 1 for 60° and 2 for 85°, the same order as the reading
     * lists and sums.
     */
    private TextView[] geoinfo=new TextView[3];
    private TextView[] currentvalue=new TextView[3];
    private TextView[] maxvalue=new TextView[3];
    private TextView[] minvalue=new TextView[3];
    private TextView[] rangevalue=new TextView[3];
    private TextView[] averagevalue=new TextView[3];
    private TextView[] stdvalue=new TextView[3];
    private BluetoothGattCharacteristic mBluetoothGattCharacteristic;
    private LinearLayout statlayout20,statlayout60,statlayout85;

    private StatAdaper adapter;
    private List<StatData> statDataList = new ArrayList<StatData>();
    /**
     * Raw readings in hundredths, one entry per showData call, with 0 in slots the angle mode does
     * not measure. A single-angle reading of any angle goes into lists60, whose size is also the
     * reading count and the row id.
     */
    private List<Integer> lists20 = new ArrayList<Integer>();
    private List<Integer> lists60 = new ArrayList<Integer>();
    private List<Integer> lists85 = new ArrayList<Integer>();
    /**
     * Running sum and sum of squares per slot, so the mean and standard deviation need no pass
     * over the lists. They must be reset together with the lists, or the statistics mix old and
     * new readings.
     */
    private long[] AddResult = new long[3];
    private long[] SqtResult = new long[3];




    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //使用inflate函数载入碎片布局
        View v = inflater.inflate(R.layout.fragment_stat_list,null);
        initView(v);
        handleButton();
        return v;
    }

    private void handleButton() {
        final View.OnClickListener setemptyListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets the lists and sums together. The adapter check covers a press before the
                // first reading, when no adapter has been created yet.
                lists20.clear();
                lists60.clear();
                lists85.clear();

                for (int i=0;i<3;i++){
                    AddResult[i] = 0;
                    SqtResult[i] = 0;
                }

                if (adapter!=null) {
                    adapter.clear();
                    adapter.notifyDataSetChanged();
                }
            }
        };
        setempty.setOnClickListener(setemptyListener);

        printData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // printStatData runs only on OK; Cancel just closes the dialog.
                new AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.print_stat_data))
                        .setMessage(getString(R.string.confirm_print_data))
                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                printStatData();
                            }
                        }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }

                }).show();
            }
        });


    }

    /**
     * Prints the statistics table like DataManageFragment prints its report: the company header
     * in large type, then the report name, one line per measured angle of each row and the
     * footer, as ESC/POS text through WorkService.
     */
    private void printStatData(){
        // All report fields come from the hosting activity through this cast, so the fragment must
        // be hosted by a NavigatorActivity.
        String reportname = ((NavigatorActivity) getActivity()).getreportname();
        String comname = ((NavigatorActivity) getActivity()).getcompanyname();
        String measurename = ((NavigatorActivity) getActivity()).getmeasureperson();
        String phonenum = ((NavigatorActivity) getActivity()).getphonenum();
        String getTime = ((NavigatorActivity) getActivity()).getTime();
        String getDate = ((NavigatorActivity) getActivity()).getDate();

        String strcompanyheader = comname + "\r\n\r\n光泽度统计报告\r\n\r\n";
        byte[] companyheaderbufall = DataUtils.byteArraysToBytes(
                new byte[][]{
                        new byte[]{0x1b, 0x40, 0x1d, 0x21, 0x11, 0x1c, 0x26, 0x1b, 0x39, 0x01},
                        strcompanyheader.getBytes()
                });
        Bundle companyheaderdata = new Bundle();
        companyheaderdata.putByteArray("bytespara1", companyheaderbufall);
        companyheaderdata.putInt("intpara1", 0);
        companyheaderdata.putInt("intpara2", companyheaderbufall.length);
        // The company header goes out as a write command of its own, before the body and footer
        // are sent together below.
        WorkService.workThread.handleCmd(WorkThread.CMD_WRITE, companyheaderdata);

        // Normal size, so that a row of seven values fits on one line.
        byte[] header = {0x1b, 0x40, 0x1d, 0x21, 0x00, 0x1c, 0x26, 0x1b, 0x39, 0x01};
        String stringbufall = reportname + "\r\n********************************************\r\n" +
                getString(R.string.id) + "  角度  当前  最大  最小  平均  极差  标准差\r\n";
        String endstring = "********************************************\r\n" + "      "
                + getString(R.string.print_date) + "          " + getString(R.string.measure_person) + "     " + getString(R.string.contact_phone) + "\r\n"
                + getDate + getTime + "   " + measurename + "   " + phonenum + "\r\n" + "\r\n" + "\r\n" + "\r\n" + "\r\n";
        // Each StatData row gives one printed line per labelled angle, all with the same id. For
        // example, a 20+60 row prints a 20° line and a 60° line.
        for (StatData statData : statDataList) {
            // Only the angles that were measured have a label; the other slots hold 0.
            String[] geoinfo = {statData.getGeoinfo20(), statData.getGeoinfo60(), statData.getGeoinfo85()};
            float[][] values = {
                    {statData.getCurrentvalue20(), statData.getMaxvalue20(), statData.getMinvalue20(),
                            statData.getAveragevalue20(), statData.getRangevalue20(), statData.getStdvalue20()},
                    {statData.getCurrentvalue60(), statData.getMaxvalue60(), statData.getMinvalue60(),
                            statData.getAveragevalue60(), statData.getRangevalue60(), statData.getStdvalue60()},
                    {statData.getCurrentvalue85(), statData.getMaxvalue85(), statData.getMinvalue85(),
                            statData.getAveragevalue85(), statData.getRangevalue85(), statData.getStdvalue85()}};
            for (int i = 0; i < 3; i++) {
                if (geoinfo[i] != null) {
                    // %.1f prints each value with one decimal, so 52.34 is printed as 52.3.
                    stringbufall = stringbufall + String.format("%d  %s  %.1f  %.1f  %.1f  %.1f  %.1f  %.1f\r\n",
                            statData.getStatId(), geoinfo[i], values[i][0], values[i][1], values[i][2],
                            values[i][3], values[i][4], values[i][5]);
                }
            }
        }
        byte[] buffer = DataUtils.byteArraysToBytes(
                new byte[][]{
                        header,
                        stringbufall.getBytes(),
                        endstring.getBytes()
                });
        Bundle data = new Bundle();
        data.putByteArray("bytespara1", buffer);
        data.putInt("intpara1", 0);
        data.putInt("intpara2", buffer.length);
        WorkService.workThread.handleCmd(WorkThread.CMD_WRITE, data);
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            return;
        }

    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void showData() {
        float[] curv = new float[3], maxv = new float[3], minv = new float[3], avgv = new float[3],
                range = new float[3], std = new float[3];
        String[] geoif = new String[3];

        Integer[] curvalue = new Integer[3];
        curvalue[0] = 0;
        curvalue[1] = 0;
        curvalue[2] = 0;

        // In connection model 3 the per-angle values come from getSMNglossvalue, times 10 before
        // the shared division by 100, so 523 is shown as 52.3. Without MuiltyGeo only slot 1 is
        // filled, and other models put getglossvalue straight into slot 1.
        if (NavigatorActivity.CurrentConnModel == 3
                && !MainFragment.MuiltyGeo) {
            //从碎片里面获取显示的数据
            curvalue[1] = 10*((MainFragment) getParentFragment()).getSMNglossvalue(1);
        }else if (NavigatorActivity.CurrentConnModel == 3
                && MainFragment.MuiltyGeo) {
            //从碎片里面获取显示的数据
            curvalue[0] = 10*((MainFragment) getParentFragment()).getSMNglossvalue(0);
            curvalue[1] = 10*((MainFragment) getParentFragment()).getSMNglossvalue(1);
            curvalue[2] = 10*((MainFragment) getParentFragment()).getSMNglossvalue(2);
        }
        else{
            //从碎片里面获取显示的数据
            curvalue[1] = ((MainFragment) getParentFragment()).getglossvalue();
        }

        //达到100个就清除数据
        if (lists60.size() ==100)
        {
            lists20.clear();
            lists60.clear();
            lists85.clear();
            AddResult[0]=AddResult[1]=AddResult[2] =0;
            SqtResult[0]=SqtResult[1]=SqtResult[2] =0;
            // The adapter is already set here, because every earlier call created one. The new
            // reading is added after this reset, so the lists restart with one entry.
            adapter.clear();
            adapter.notifyDataSetChanged();
        }

        lists20.add(curvalue[0]);
        lists60.add(curvalue[1]);
        lists85.add(curvalue[2]);

        AddResult[0] = AddResult[0] + curvalue[0];
        AddResult[1] = AddResult[1] + curvalue[1];
        AddResult[2] = AddResult[2] + curvalue[2];

        // Casting to long before multiplying keeps the square from overflowing int; for example
        // 50000 squared is 2,500,000,000, above the int maximum.
        SqtResult[0]= SqtResult[0] + (long) curvalue[0] * curvalue[0];
        SqtResult[1]= SqtResult[1] + (long) curvalue[1] * curvalue[1];
        SqtResult[2]= SqtResult[2] + (long) curvalue[2] * curvalue[2];

        // Labels only the slots the current angle mode measures. The other geoif entries stay
        // null, and printStatData skips those slots. Every single-angle mode labels slot 1.
        switch (MainFragment.CurrentGeoInfo) {
            case 0: //20
                geoif[1] = "20\u00B0";
                break;
            case 1: //60
                geoif[1] = "60\u00B0";
                break;
            case 2: //85
                geoif[1] = "85\u00B0";
                break;
            case 3: //20+60
                geoif[0] = "20\u00B0";
                geoif[1] = "60\u00B0";
                break;
            case 4: //60+85
                geoif[1] = "60\u00B0";
                geoif[2] = "85\u00B0";
                break;
            case 5: //20+85
                geoif[0] = "20\u00B0";
                geoif[2] = "85\u00B0";
                break;
            case 6: //20+60+85
                geoif[0] = "20\u00B0";
                geoif[1] = "60\u00B0";
                geoif[2] = "85\u00B0";
                break;
            case 7: //0+45
                geoif[1] = "0/45\u00B0";
                break;
            case 8: //45
                geoif[1] = "45\u00B0";
                break;
            case 9: //75
                geoif[1] = "75\u00B0";
            default:
                break;
        }
        //当前值
        curv[0] = (float)curvalue[0]/100;
        curv[1] = (float)curvalue[1]/100;
        curv[2] = (float)curvalue[2]/100;

        //最大值
        maxv[0] = (float)Collections.max(lists20)/100; //20
        // None of the lists is empty here, since a value was just added to each, so max and min
        // cannot throw.
        maxv[1] = (float)Collections.max(lists60)/100; //60
        maxv[2] = (float)Collections.max(lists85)/100; //85
        //最小值
        minv[0] = (float)Collections.min(lists20)/100; //20
        minv[1] = (float)Collections.min(lists60)/100; //60
        minv[2] = (float)Collections.min(lists85)/100; //85
        //平均值
        avgv[0] = ((float)AddResult[0]/lists20.size())/100; //20
        avgv[1] = ((float)AddResult[1]/lists60.size())/100; //60
        avgv[2] = ((float)AddResult[2]/lists85.size())/100; //85
        //极差
        range[0] = (float)(Collections.max(lists20) - Collections.min(lists20))/100;
        range[1] = (float)(Collections.max(lists60) - Collections.min(lists60))/100;
        range[2] = (float)(Collections.max(lists85) - Collections.min(lists85))/100;

        //标准差
        std[0] = Math.round(Math.sqrt((double)SqtResult[0]/lists20.size() - Math.pow((double)AddResult[0]/lists20.size(), 2)))*100/100/(float)100;
        std[1] = Math.round(Math.sqrt((double)SqtResult[1]/lists60.size() - Math.pow((double)AddResult[1]/lists60.size(), 2)))*100/100/(float)100;
        std[2] = Math.round(Math.sqrt((double)SqtResult[2]/lists85.size() - Math.pow((double)AddResult[2]/lists85.size(), 2)))*100/100/(float)100;

        // The row id is the reading count in lists60, so ids start again at 1 after each reset.
        statDataList.add(new StatData(lists60.size(), geoif[0],geoif[1],geoif[2],curv[0],curv[1],curv[2],
                maxv[0],maxv[1],maxv[2],minv[0],minv[1],minv[2],avgv[0],avgv[1],avgv[2],
                range[0],range[1],range[2],std[0],std[1],std[2]));

        // A new adapter is built over statDataList on every reading. This is what gives the Clear
        // button and the 100-reading reset a non-null adapter.
        adapter = new StatAdaper(getActivity(), R.layout.stat_list_item, statDataList);
        listView.setAdapter(adapter);
        //自动滚动到最底部
        listView.setSelection(statDataList.size() - 1);
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    private void initView(View v){
        statid = (TextView) v.findViewById(R.id.stat_list_id);

        listView = (ListView) v.findViewById(R.id.stat_list);

        setempty = (Button) v.findViewById(R.id.setempty);

        printData = (Button) v.findViewById(R.id.printdata);


    }

}
