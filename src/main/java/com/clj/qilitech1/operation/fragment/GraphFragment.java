/*
 * Plots gloss readings as a rolling three-line chart and prints that chart on a printer run by
 * WorkService. Each showData call, made from onCreateView, reads one reading from the parent
 * MainFragment and stores it as a GraphData. It then appends one point per series at a shared X
 * index, so the three series stay aligned. The print path starts from a confirm dialog: it writes
 * a header, saves the chart view to 123.png in the app files directory, prints that file as a
 * bitmap and then writes a footer, all as commands to WorkService.workThread. Write results come
 * back through a static handler that WorkService holds.
 */
package com.clj.qilitech1.operation.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.clj.qilitech1.GraphData;
import com.clj.qilitech1.R;
import com.clj.qilitech1.myprinter.Global;
import com.clj.qilitech1.myprinter.WorkService;
import com.clj.qilitech1.myprinter.WorkThread;
import com.clj.qilitech1.operation.MainFragment;
import com.clj.qilitech1.operation.NavigatorActivity;
import com.clj.qilitech1.utils.DataUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import lecho.lib.hellocharts.formatter.LineChartValueFormatter;
import lecho.lib.hellocharts.formatter.SimpleLineChartValueFormatter;
import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.view.LineChartView;

public class GraphFragment extends Fragment {

    /**
     * Static, so all instances share one slot, which each initView overwrites with the views of
     * the most recently created layout.
     */
    public static TextView tvgeo20;
    public static TextView tvgeo60;
    public static TextView tvgeo85;

    private ImageView imageViewPicture;
    public static LinearLayout geo20layout;  //20层
    public static LinearLayout geo60layout;  //60层
    public static LinearLayout geo85layout;  //85层

    private LineChartView lineChartView; //中部图线显示
    /**
     * One GraphData is added per showData call that finds CHAR6. Entries are never removed, and
     * pointIndex always points one past the newest entry.
     */
    private List<GraphData> listgraphdata= new ArrayList<GraphData>();
    private List<Integer> colors = new ArrayList<>();
    /**
     * Per-series chart points. Each call appends one point and then trims the oldest, so that no
     * list exceeds MaxValue - 1 entries after a call.
     */
    private List<PointValue> values20 = new ArrayList<>();
    private List<PointValue> values60 = new ArrayList<>();
    private List<PointValue> values85 = new ArrayList<>();
    private LineChartData data; //统计图的数据

    private TextView emptyData;
    private TextView printGraph;

    /**
     * The X coordinate of the next point and the index of the matching GraphData. It is
     * incremented once per drawn reading, after all three series have used it.
     */
    private int pointIndex=0;
    /**
     * Fields, not locals: each showData call appends 20 X and 100 Y entries to these lists.
     */
    private ArrayList<AxisValue> axisValuesX = new ArrayList<>();
    private ArrayList<AxisValue> axisValuesY = new ArrayList<>();
    /**
     * Trim threshold. With 7 points, an 8th is appended, the size equals 8, and the oldest is
     * removed, leaving 7.
     */
    private int MaxValue=8;

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Order matters: initView binds the views and colours, and handlebutton and showData both
        // use them. So each creation of the view also adds a new reading to the chart.
        View v = inflater.inflate(R.layout.fragment_graph,null);
        initView(v);
        handlebutton();
        showData();
        return v;
    }

    private void handlebutton() {

        emptyData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setEmptydata();
            }
        });

        //监听printGraph
        printGraph.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs only when the user confirms the dialog. It sends, in this order, the
                // header, an empty write, the chart bitmap and the footer, each as a Bundle with
                // the bytes, offset 0 and the byte length.
                DialogInterface.OnClickListener listener=new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The report header and the print date are read when the print is
                        // confirmed, as the data and statistics prints do.
                        final String comname = ((NavigatorActivity) getActivity()).getcompanyname();
                        final String measurename = ((NavigatorActivity) getActivity()).getmeasureperson();
                        final String phonenum = ((NavigatorActivity) getActivity()).getphonenum();
                        final String getTime = ((NavigatorActivity) getActivity()).getTime();
                        final String getDate = ((NavigatorActivity) getActivity()).getDate();
                        // Must come before printImage, which reads back this same 123.png from the
                        // files directory.
                        saveScreenImage(lineChartView, new File(getActivity().getFilesDir(), "123.png").getPath());
                        // The static mHandler is replaced and registered with WorkService again
                        // here, in printImage and before the footer, so that write results reach a
                        // handler tied to this fragment.
                        mHandler = new MHandler(GraphFragment.this);

                        WorkService.addHandler(mHandler);

                        // write raw bytes to the printer
                        String strcompanyheader=comname+"";
                        // Encoded with the platform default charset, so the bytes sent depend on
                        // the device's charset setting.
                        byte[] companyheaderbuf = strcompanyheader.getBytes();
                        byte[] companyheaderbufall = DataUtils.byteArraysToBytes(new byte[][]{companyheaderbuf});
                        Bundle companyheaderdata = new Bundle();
                        companyheaderdata.putByteArray("bytespara1", companyheaderbufall);
                        companyheaderdata.putInt("intpara1", 0);
                        companyheaderdata.putInt("intpara2", companyheaderbufall.length);
                        WorkService.workThread.handleCmd(WorkThread.CMD_WRITE, companyheaderdata);

                        byte[] cutterall = DataUtils.byteArraysToBytes(new byte[][]{});
                        Bundle printcutterall = new Bundle();
                        printcutterall.putByteArray("bytespara1", cutterall);
                        printcutterall.putInt("intpara1",0);
                        printcutterall.putInt("intpara2",cutterall.length);
                        WorkService.workThread.handleCmd(WorkThread.CMD_WRITE, printcutterall);

                        printImage();


                        mHandler = new MHandler(GraphFragment.this);
                        WorkService.addHandler(mHandler);
                        // Two lines joined by CRLF: translated labels for date, person and phone,
                        // then the date and time, the measuring person and the phone number under
                        // them.
                        final String endstring = ""+getString(R.string.print_date) + "          "+getString(R.string.measure_person) + "     " +getString(R.string.contact_phone)+"\r\n"+ getDate + getTime + "   "+  measurename +   "   "+phonenum+"";
                        byte[] end = endstring.getBytes();
                        byte[] buffer = DataUtils.byteArraysToBytes(new byte[][]{end});
                        Bundle data = new Bundle();
                        data.putByteArray("bytespara1", buffer);
                        data.putInt("intpara1", 0);
                        data.putInt("intpara2", buffer.length);
                        WorkService.workThread.handleCmd(WorkThread.CMD_WRITE, data);


                    }
                };
                // Cancel has an empty listener, so nothing is sent and no handler is registered
                // unless OK is chosen.
                new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.print_current_graph)).setMessage(getString(R.string.confirm_print_graph)).setPositiveButton(getString(R.string.ok),listener).setNegativeButton(getString(R.string.cancel),new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(android.content.DialogInterface dialoginterface, int i) {

                    }
                }).show();
            }
        });
    }

    /**
     * Loads 123.png through MediaStore using a file URI, then queues it as a bitmap print with
     * width 576 in intpara1 and mode 0 in intpara2. If loading throws, bm stays null and nothing
     * is printed or shown beyond the stack trace.
     */
    private void printImage() {
        Bitmap bm = null;
        int nPrintWidth= 576;
        Uri uri = Uri.fromFile(new File(getActivity().getFilesDir(), "123.png"));

        try {
            bm = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), uri);
        } catch (IOException e) {
            e.printStackTrace();
        }
        mHandler = new MHandler(GraphFragment.this);


        WorkService.addHandler(mHandler);
        if (null != bm) {
            int mode = 0;

            // The bitmap is only queued when the printer link is up; otherwise the user gets the
            // not-connected toast and the bitmap is dropped.
            if ( WorkService.workThread.isConnected()) {
                // print bitmap
                Bundle data = new Bundle();
                data.putParcelable("parce1", bm);
                data.putInt("intpara1", nPrintWidth);
                data.putInt("intpara2", mode);

                WorkService.workThread.handleCmd(WorkThread.CMD_PRINT_BITMAP, data);
            } else {
                Toast.makeText(getActivity(), Global.toast_notconnect, Toast.LENGTH_SHORT).show();
            }
        }
    }
    /**
     * Static, so it outlives the fragment. MHandler keeps only a weak reference, so the handler
     * held by WorkService does not keep a destroyed fragment in memory.
     */
    private static Handler mHandler = null;
    static class MHandler extends Handler {
        WeakReference<GraphFragment> mFragment;

        MHandler(GraphFragment fragment) {
            mFragment = new WeakReference<GraphFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            GraphFragment theFragment = mFragment.get();
            // result of a printer write, arg1 == 1 means sent. WorkService keeps
            // this handler after the fragment is gone, so a gone or detached one shows nothing.
            if (msg.what == WorkThread.MSG_WRITE_RESULT && theFragment != null && theFragment.isAdded()) {
                // Default text asks the user to connect the printer first. It switches to the
                // connected text only when arg1 is 1, so any other result shows the hint.
                int resourceId = R.string.hint_connect_btprint_first;
                int result = msg.arg1;
                if (result == 1) {
                    resourceId = R.string.connected;
                }
                Toast.makeText(theFragment.getActivity(), theFragment.getString(resourceId), Toast.LENGTH_SHORT).show();
            }
        }
    }


    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void initView(View v) {
        geo20layout = (LinearLayout)v.findViewById(R.id.graph_geo20layout);
        geo60layout = (LinearLayout)v.findViewById(R.id.graph_geo60layout);
        geo85layout = (LinearLayout)v.findViewById(R.id.graph_geo85layout);

        tvgeo20 = (TextView) v.findViewById(R.id.graph_geo20);
        tvgeo60 = (TextView) v.findViewById(R.id.graph_geo60);
        tvgeo85 = (TextView) v.findViewById(R.id.graph_geo85);

        emptyData = v.findViewById(R.id.empty_data);

        printGraph = v.findViewById(R.id.print_graph);

        lineChartView = (LineChartView) v.findViewById(R.id.chartView);

        // Line colours in series order: showData reads indices 0, 1 and 2 for the 20, 60 and 85
        // lines. These colours are appended each time initView runs.
        colors.add(0xFFBF0815);
        colors.add(0xFF088B05);
        colors.add(0xFF0862D8);

    }

    /**
     * Empties the three series and shows an empty chart. listgraphdata and pointIndex are kept, so
     * the next reading continues at the following X value instead of restarting at 0.
     */
    private void setEmptydata() {
        values20.clear();
        values60.clear();
        values85.clear();
        LineChartData data = new LineChartData();
        lineChartView.setLineChartData(data);
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void showData() { //图表

        List<Line> lines = new ArrayList<Line>();

        Integer CurValue[]={0,0,0};
        BigDecimal floatvalue[]={BigDecimal.valueOf(0),BigDecimal.valueOf(0),BigDecimal.valueOf(0)};

        if (((NavigatorActivity) getActivity()).getBluetoothGattCharacteristic1st_CHAR6() != null) {
            if (NavigatorActivity.CurrentConnModel != 3 || !MainFragment.MuiltyGeo) {
                CurValue[1] = NavigatorActivity.CurrentConnModel == 3 ? 10 * ((MainFragment) getParentFragment()).getSMNglossvalue(1) : ((MainFragment) getParentFragment()).getglossvalue();
                floatvalue[1] = BigDecimal.valueOf(CurValue[1] / 100.0f);    //float
            } else {
                // In this branch the model is already 3 and MuiltyGeo is on, so this check always
                // holds. Each raw value is divided by 10, so 823 becomes 82.3.
                if (NavigatorActivity.CurrentConnModel == 3) {
                    CurValue[0] = ((MainFragment) getParentFragment()).getSMNglossvalue(0);
                    CurValue[1] = ((MainFragment) getParentFragment()).getSMNglossvalue(1);
                    CurValue[2] = ((MainFragment) getParentFragment()).getSMNglossvalue(2);
                    floatvalue[0] = BigDecimal.valueOf((float) CurValue[0] / 10.0);    //float
                    floatvalue[1] = BigDecimal.valueOf((float) CurValue[1] / 10.0);
                    floatvalue[2] = BigDecimal.valueOf((float) CurValue[2] / 10.0);
                }
            }

            // Rounds each value half-up to one decimal so that chart labels match the formatter's
            // single digit: 45.67 becomes 45.7.
            float value[]={floatvalue[0].setScale(1, BigDecimal.ROUND_HALF_UP).floatValue(),floatvalue[1].setScale(1, BigDecimal.ROUND_HALF_UP).floatValue(),floatvalue[2].setScale(1, BigDecimal.ROUND_HALF_UP).floatValue()};

            // The new GraphData lands at index pointIndex, which the loop below reads back.
            listgraphdata.add(new GraphData(value[0],value[1],value[2]));

            Line line20= new Line();
            Line line60= new Line();
            Line line85= new Line();

            LineChartValueFormatter chartValueFormatter = new SimpleLineChartValueFormatter(1);  //Simple LineChart ValueFormatter

            // For each series: append the point at the current X, attach the list to its line with
            // the shared styling, trim to the cap, and add the line in order 20, 60, 85.
            for (int i = 0; i < 3; ++i) {   //3条线
                if(i==0) {
                    values20.add(new PointValue(pointIndex, listgraphdata.get(pointIndex).getGraphvalue20()));  //X, Y 值
                    line20.setValues(values20);
                    line20.setColor(colors.get(i)).setCubic(false).setFilled(true).setStrokeWidth(4).setAreaTransparency(5).setFormatter(chartValueFormatter).setHasLabels(true).setHasLines(true).setPointColor(Color.RED).setPointRadius(2).setHasPoints(true);
                    if (values20.size()==MaxValue) {
                        values20.remove(0);
                    }
                    lines.add(line20);

                }
                else if(i==1){
                    values60.add(new PointValue(pointIndex, listgraphdata.get(pointIndex).getGraphvalue60()));  //X, Y 值
                    line60.setValues(values60);
                    line60.setColor(colors.get(i)).setCubic(false).setFilled(true).setStrokeWidth(4).setAreaTransparency(5).setFormatter(chartValueFormatter).setHasLabels(true).setHasLines(true).setPointColor(Color.RED).setPointRadius(2).setHasPoints(true);
                    if (values60.size()==MaxValue) {
                        values60.remove(0);
                    }
                    lines.add(line60);

                }else if(i==2){
                    values85.add(new PointValue(pointIndex, listgraphdata.get(pointIndex).getGraphvalue85()));  //X, Y 值
                    line85.setValues(values85);
                    line85.setColor(colors.get(i)).setCubic(false).setFilled(true).setStrokeWidth(4).setAreaTransparency(5).setFormatter(chartValueFormatter).setHasLabels(true).setHasLines(true).setPointColor(Color.RED).setPointRadius(2).setHasPoints(true);
                    if (values85.size()==MaxValue) {
                        values85.remove(0);
                    }
                    lines.add(line85);

                }

            }
            // Incremented only after all three series are appended, so the three points of one
            // reading share an X value.
            ++pointIndex;

            // A new LineChartData is built on each call, so axis and label settings are applied
            // again each time.
            data = new LineChartData(lines);
            //axisX轴
            Axis axisX = new Axis();
            axisX.setHasLines(true);
            axisX.setLineColor(Color.RED); //设置X轴颜色
            //设置x轴坐标点颜色
            axisX.setTextColor(Color.BLACK)
                    .setName(getResources().getString(R.string.measCount));  //x轴的名称
            // X axis labels 0 to 19, independent of how many points are shown.
            for(int k=0;k<20;k++){
                axisValuesX.add(new AxisValue(k).setLabel(String.valueOf(k)));//设置坐标点对应的X值label
            }
            axisX.setValues(axisValuesX);//填充X轴的坐标名称


            //axisy轴
            Axis axisY = new Axis();

            axisY.setHasLines(true);
            axisY.setLineColor(Color.BLUE); //设置Y轴颜色
            //设置Y轴坐标点颜色
            axisY.setTextColor(Color.BLACK)
                    .setName(getResources().getString(R.string.gloss_unit));  //y轴的名称
            for(int k=0;k<100;k++){
                axisValuesY.add(new AxisValue(k).setValue(k));//设置坐标点对应的Y值
            }
            axisY.setValues(axisValuesY);//填充Y轴的坐标

            data.setAxisXBottom(axisX); //x 轴在底部
            data.setAxisYLeft(axisY);  //y 轴在左边

            data.setValueLabelBackgroundEnabled(false);
            data.setValueLabelsTextColor(Color.RED);
            data.setValueLabelTextSize(12);
            data.setValueLabelBackgroundColor(Color.BLACK);

            data.setLines(lines);//为LineChartData设置数据集合

            // Zooming is enabled before the data is set, so the new data is shown with zoom
            // available.
            lineChartView.setZoomEnabled(true);  //支持缩放
            lineChartView.setLineChartData(data); //设置图表的数据

        }
    }

    /**
     *
     * @param view  需要截屏的view
     * @param filePath  图片要保存到本地的路径
     */
    private void saveScreenImage(View view, String filePath) {

        // Makes a blank bitmap the size of the view, copies it to a mutable one, fills it white so
        // transparent areas print white, then draws the view onto it and writes a PNG. Any
        // exception, such as zero width before layout, is swallowed, and then no new file is
        // written.
        try {
            //这个位图的长宽与view一致
            Bitmap originBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            Bitmap outB = originBitmap.copy(Bitmap.Config.ARGB_8888, true);

            Canvas canvas = new Canvas(outB);

            canvas.drawColor(Color.WHITE);// /note  防止保存的图片背景为透明

            canvas.drawBitmap(originBitmap, 0, 0, null);//在 0，0坐标开始画入原图片

            view.draw(canvas);//把view 画到画布上。



            // 自定义文件存储路径
            File dirFile = new File(filePath);
            // 将bitmap图片保存到本地
            FileOutputStream fos = new FileOutputStream(dirFile);
            // Quality 100 has no effect for PNG, which is lossless.
            outB.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            fos.close();
        } catch (Exception e) {
        }
    }



    /**
     * Flattens any bitmap onto a white background and writes it as a JPEG at quality 100. The
     * stream is flushed and closed only when compress reports success.
     */
    public static void convertBitmap2Jpg(Bitmap bitmap,
                                         String newImgpath) {
        Bitmap originBitmap = bitmap;

        Bitmap outB = originBitmap.copy(Bitmap.Config.ARGB_8888, true);

        Canvas canvas = new Canvas(outB);

        canvas.drawColor(Color.WHITE);// /note  防止保存的图片背景为透明

        canvas.drawBitmap(originBitmap, 0, 0, null);//在 0，0坐标开始画入原图片

        // 自定义文件存储路径
        File dirFile = new File(newImgpath);
        FileOutputStream out;
        // 将bitmap图片保存到本地中
        try {
            out = new FileOutputStream(dirFile);
            if (outB.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
                out.flush();
                out.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();

        } catch (IOException e) {
            e.printStackTrace();
        }

    }


    /**
     * Returns null when the asset cannot be opened, after printing the stack trace. decodeStream
     * may also return null for data it cannot decode.
     */
    private Bitmap getImageFromAssetsFile(String fileName) {
        Bitmap image = null;
        AssetManager am = getResources().getAssets();
        try {
            InputStream is = am.open(fileName);
            image = BitmapFactory.decodeStream(is);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return image;

    }



}
