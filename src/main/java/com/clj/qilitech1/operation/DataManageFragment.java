package com.clj.qilitech1.operation;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.clj.fastble.data.BleDevice;
import com.clj.qilitech1.GlossData;
import com.clj.qilitech1.R;
import com.clj.qilitech1.adapter.DataAdaper;
import com.clj.qilitech1.myprinter.WorkService;
import com.clj.qilitech1.myprinter.WorkThread;
import com.clj.qilitech1.utils.DataUtils;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.List;

import org.litepal.crud.DataSupport;

@SuppressWarnings("deprecation")
public class DataManageFragment extends Fragment {
	public  static TextView list_geometry20;
	public  TextView list_geometry85;
	public  TextView list_geometry60;
	private TextView data20_detail_value;
	private TextView data20_detail_maxvalue;
	private TextView data20_detail_minvalue;
	private TextView data20_detail_avgvalue;
	private TextView data20_detail_stdvalue;
	private TextView data20_detail_range;
	private TextView data60_detail_value;
	private TextView data60_detail_maxvalue;
	private TextView data60_detail_minvalue;
	private TextView data60_detail_avgvalue;
	private TextView data60_detail_stdvalue;
	private TextView data60_detail_range;
	private TextView data85_detail_value;
	private TextView data85_detail_maxvalue;
	private TextView data85_detail_minvalue;
	private TextView data85_detail_avgvalue;
	private TextView data85_detail_stdvalue;
	private TextView data85_detail_range;
	/**
	 * Shared by readDataList and the delete handlers. dataAdapter displays this
	 * same list.
	 */
	public static List<GlossData> glossvalue_list;
	private TextView list_glossvalue_time;
	private TextView list_glossvalue_value;
	private TextView list_glossvalue_groupname;
	private ImageView quicksearch;
	private ImageView sortbydatatime;
	private ImageView sortbydata;
	private ImageView sortbydatagroupname;
	private ImageView readdata;
	public static ListView listView;
	private TextView data_detail_date;
	private TextView data_detail_time;
	private TextView data_detail_group;
	private TextView data_detail_name;
	private TextView data_detail_1stGeo;
	private TextView data_detail_2ndGeo;
	private TextView data_detail_3rdGeo;
	private TextView data_detail_countnum;

	private static Handler mHandler = null;

	public static DataAdaper adapter;
	public static  DataAdaper dataAdapter;
	public BleDevice bleDevice;

	private TextView tv_startdate;
	private TextView tv_enddate;


	private int mYear;
	private int mMonth;
	private int mDay;
    private Calendar ca;

    SimpleAdapter listItemAdapter;
	boolean GroupNameSortFlag=true;
	boolean ValueSortFlag=true;
	boolean TimeSortFlag=true;


    /**
     * Each time the fragment is shown, all rows are reloaded and a new adapter is attached. Any
     * sort or search result shown before is replaced.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
	    if (!hidden) {
		    glossvalue_list = DataSupport.findAll(GlossData.class);
            dataAdapter = new DataAdaper(getActivity(), R.layout.list_data, glossvalue_list);
            listView.setAdapter(dataAdapter);
	    }
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View v=inflater.inflate(R.layout.fragment_data_manage, null);
		initView(v);
		showData();
		return v;
	}

	private void showData(){
		// The read button is hidden on this screen.
		readdata.setVisibility(View.INVISIBLE);
		// Not attached here: onHiddenChanged attaches a new adapter each time the list is shown.
		dataAdapter = new DataAdaper(getActivity(), R.layout.list_data, glossvalue_list);
		Calendar ca = Calendar.getInstance();
		mYear = ca.get(Calendar.YEAR);
		mMonth = ca.get(Calendar.MONTH);
		mDay = ca.get(Calendar.DAY_OF_MONTH);
		// A new handler is registered with WorkService each time the view is created. It holds the
		// fragment only weakly.
		mHandler = new MHandler(this);
		WorkService.addHandler(mHandler);
		bleDevice = ((NavigatorActivity)getActivity()).getBleDevice();
		// The item detail dialog is only installed when CurrentConnModel is 3. Otherwise tapping a
		// row does nothing.
		if (NavigatorActivity.CurrentConnModel == 3) {
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@SuppressLint("SetTextI18n")
				@Override
			    public void onItemClick(AdapterView<?> parent,View view, int position,long id) {
				     View dataview = getLayoutInflater().inflate(R.layout.data_detail, null);
					 data_detail_date = dataview.findViewById(R.id.data_detail_date);
					 data_detail_time = dataview.findViewById(R.id.data_detail_time);
					 data_detail_group = dataview.findViewById(R.id.data_detail_group);
					 data_detail_name = dataview.findViewById(R.id.data_detail_name);
					 data_detail_countnum = dataview.findViewById(R.id.data_detail_countnum);
					 data_detail_1stGeo = dataview.findViewById(R.id.disGeo_1st);
					 data_detail_2ndGeo = dataview.findViewById(R.id.disGeo_2nd);
					 data_detail_3rdGeo = dataview.findViewById(R.id.disGeo_3rd);
					 data20_detail_value = dataview.findViewById(R.id.data20_detail_value);
					 data20_detail_maxvalue = dataview.findViewById(R.id.data20_detail_maxvalue);
					 data20_detail_minvalue = dataview.findViewById(R.id.data20_detail_minvalue);
					 data20_detail_range = dataview.findViewById(R.id.data20_detail_range);
					 data20_detail_avgvalue = dataview.findViewById(R.id.data20_detail_avgvalue);
					 data20_detail_stdvalue = dataview.findViewById(R.id.data20_detail_stdvalue);
					 data60_detail_value = dataview.findViewById(R.id.data60_detail_value);
					 data60_detail_maxvalue = dataview.findViewById(R.id.data60_detail_maxvalue);
					 data60_detail_minvalue = dataview.findViewById(R.id.data60_detail_minvalue);
					 data60_detail_range = dataview.findViewById(R.id.data60_detail_range);
					 data60_detail_avgvalue = dataview.findViewById(R.id.data60_detail_avgvalue);
					 data60_detail_stdvalue = dataview.findViewById(R.id.data60_detail_stdvalue);
					 data85_detail_value = dataview.findViewById(R.id.data85_detail_value);
					 data85_detail_maxvalue = dataview.findViewById(R.id.data85_detail_maxvalue);
					 data85_detail_minvalue = dataview.findViewById(R.id.data85_detail_minvalue);
					 data85_detail_range = dataview.findViewById(R.id.data85_detail_range);
					 data85_detail_avgvalue = dataview.findViewById(R.id.data85_detail_avgvalue);
					 data85_detail_stdvalue = dataview.findViewById(R.id.data85_detail_stdvalue);

					 // position indexes the list the list view currently shows (sorted or searched).
					 GlossData value = (GlossData) parent.getItemAtPosition(position);
					 data_detail_date.setText(value.getDate());
					 data_detail_time.setText(value.getTime());
					 data_detail_group.setText(value.getGroupid());
					 data_detail_name.setText(value.getValuename());
					 data_detail_countnum.setText(String.valueOf(value.getCountnum()));
					 // Codes 0 to 6 map to angle sets: 0 is 20°, 1 is 60°, 2 is 85°, 3 is 20°+60°,
					 // 4 is 60°+85°, 5 is 20°+85°, and 6 is all three. Any other code sets none of
					 // the angle fields, so they keep the layout's defaults.
					 switch (value.getGeoInfo()) {
						 case 0:
							 show20value(value);
							 noshow60value();
							 noshow85value();
							 break;
						 case 1:
							 show60value(value);
							 noshow20value();
							 noshow85value();
							 break;
						 case 2:
							 show85value(value);
							 noshow20value();
							 noshow60value();
							 break;
						 case 3:
							 show20value(value);
							 show60value(value);
							 noshow85value();
							 break;
						 case 4:
							 show60value(value);
							 show85value(value);
							 noshow20value();
							 break;
						 case 5:
							 show20value(value);
							 show85value(value);
							 noshow60value();
							 break;
						 case 6:
							 show20value(value);
							 show60value(value);
							 show85value(value);
							 break;
					 }
					 AlertDialog dialog=new AlertDialog.Builder(getActivity())
							 .setTitle(R.string.data_detail)
							 .setView(dataview)
							 .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
								 @Override
								 public void onClick(DialogInterface dialog, int which) {
									 dialog.dismiss();
								 }
							 }).create();
					 dialog.show();
				}

				private void show85value(GlossData value) {
					data_detail_3rdGeo.setText("85°");
					// The mean is written to both the value and the average field.
					data85_detail_value.setText(String.valueOf(value.getGlossvalue85Mean()));
					data85_detail_maxvalue.setText(String.valueOf(value.getGlossvalue85Max()));
					data85_detail_minvalue.setText(String.valueOf(value.getGlossvalue85Min()));
					data85_detail_stdvalue.setText(String.valueOf(value.getGlossvalue85Stdv()));
					// Range is derived as max minus min, e.g. 92.4 − 90.1 gives 2.3. The float
					// subtraction can print extra digits.
					data85_detail_range.setText(String.valueOf(value.getGlossvalue85Max()-value.getGlossvalue85Min()));
					data85_detail_avgvalue.setText(String.valueOf(value.getGlossvalue85Mean()));
				}

				private void noshow20value() {
					data_detail_1stGeo.setText("");
					data20_detail_value.setText("-");
					data20_detail_maxvalue.setText("-");
					data20_detail_minvalue.setText("-");
					data20_detail_stdvalue.setText("-");
					data20_detail_range.setText("-");
					data20_detail_avgvalue.setText("-");
				}

				private void show60value(GlossData value) {
					data_detail_2ndGeo.setText("60°");
					data60_detail_value.setText(String.valueOf(value.getGlossvalue60Mean()));
					data60_detail_maxvalue.setText(String.valueOf(value.getGlossvalue60Max()));
					data60_detail_minvalue.setText(String.valueOf(value.getGlossvalue60Min()));
					data60_detail_stdvalue.setText(String.valueOf(value.getGlossvalue60Stdv()));
					data60_detail_range.setText(String.valueOf(value.getGlossvalue60Max()-value.getGlossvalue60Min()));
					data60_detail_avgvalue.setText(String.valueOf(value.getGlossvalue60Mean()));
				}

				private void noshow85value() {
					data_detail_3rdGeo.setText("");
					data85_detail_value.setText("-");
					data85_detail_maxvalue.setText("-");
					data85_detail_minvalue.setText("-");
					data85_detail_stdvalue.setText("-");
					data85_detail_range.setText("-");
					data85_detail_avgvalue.setText("-");
				}

				private void noshow60value() {
					data_detail_2ndGeo.setText("");
					data60_detail_value.setText("-");
					data60_detail_maxvalue.setText("-");
					data60_detail_minvalue.setText("-");
					data60_detail_stdvalue.setText("-");
					data60_detail_range.setText("-");
					data60_detail_avgvalue.setText("-");
				}

				private void show20value(GlossData value) {
					data_detail_1stGeo.setText("20°");
					data20_detail_value.setText(String.valueOf(value.getGlossvalue20Mean()));
					data20_detail_maxvalue.setText(String.valueOf(value.getGlossvalue20Max()));
					data20_detail_minvalue.setText(String.valueOf(value.getGlossvalue20Min()));
					data20_detail_stdvalue.setText(String.valueOf(value.getGlossvalue20Stdv()));
					data20_detail_range.setText(String.valueOf(value.getGlossvalue20Max()-value.getGlossvalue20Min()));
					data20_detail_avgvalue.setText(String.valueOf(value.getGlossvalue20Mean()));
				}
			});
		}

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(final AdapterView<?> parent, View view, final int position, long id) {
					AlertDialog dialog=new AlertDialog.Builder(getActivity())
							.setTitle(getString(R.string.delete_curretn_data))
							.setMessage(getString(R.string.confirm_delete_current_data))
							.setIcon(android.R.drawable.ic_dialog_info)
							.setNegativeButton("取消",new DialogInterface.OnClickListener(){

								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();

								}

							}).setPositiveButton("确定",new DialogInterface.OnClickListener() {
								@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Delete the database row by id first, then drop the same
									// record from the adapter the list view shows (sorted or
									// searched), which removes the row on screen.
									GlossData value=(GlossData) parent.getItemAtPosition(position);
									int id =value.getId();
									DataSupport.delete(GlossData.class,id);
									((DataAdaper) parent.getAdapter()).remove(value);
									dataAdapter.notifyDataSetChanged();
								}
							}).create();
					dialog.show();
					return true;
			}
		});

		list_glossvalue_time.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sortbydatatime.setVisibility(View.VISIBLE);
				sortbydata.setVisibility(View.INVISIBLE);
				sortbydatagroupname.setVisibility(View.INVISIBLE);
				List<GlossData> glossData;
				// Each header keeps its own toggle. The first tap sorts ascending and shows the up
				// arrow, the next tap descending.
				if(TimeSortFlag){
					// Date and Time are stored as zero-padded text, so string order is calendar
					// order.
					glossData= DataSupport.order("Date,Time").find(GlossData.class);
					sortbydatatime.setImageResource(R.mipmap.arrow_up);
					TimeSortFlag=false;
				}else{
					glossData= DataSupport.order("Date desc,Time desc").find(GlossData.class);
					sortbydatatime.setImageResource(R.mipmap.arrow_down);
					TimeSortFlag=true;
				}
				// Sorted results go to a fresh adapter. glossvalue_list and dataAdapter are left
				// unchanged.
				adapter =new DataAdaper(getActivity(),R.layout.list_data,glossData);
				listView.setAdapter(adapter);
			}
		});
		list_glossvalue_value.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sortbydatatime.setVisibility(View.INVISIBLE);
				sortbydata.setVisibility(View.VISIBLE);
				sortbydatagroupname.setVisibility(View.INVISIBLE);
				List<GlossData> glossData;
				if(ValueSortFlag){
					glossData= DataSupport.order("glossvalue60Mean").find(GlossData.class);
					sortbydata.setImageResource(R.mipmap.arrow_up);
					ValueSortFlag=false;
				}else{
					glossData= DataSupport.order("glossvalue60Mean desc").find(GlossData.class);
					sortbydata.setImageResource(R.mipmap.arrow_down);
					ValueSortFlag=true;
				}
				adapter =new DataAdaper(getActivity(),R.layout.list_data,glossData);
				listView.setAdapter(adapter);
			}
		});
		list_glossvalue_groupname.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sortbydatatime.setVisibility(View.INVISIBLE);
				sortbydata.setVisibility(View.INVISIBLE);
				sortbydatagroupname.setVisibility(View.VISIBLE);
				List<GlossData> glossData;
				if(GroupNameSortFlag){
					glossData= DataSupport.order("groupid").find(GlossData.class);
					sortbydatagroupname.setImageResource(R.mipmap.arrow_up);
					GroupNameSortFlag=false;
				}else{
					glossData= DataSupport.order("groupid desc").find(GlossData.class);
					sortbydatagroupname.setImageResource(R.mipmap.arrow_down);
					GroupNameSortFlag=true;
				}
				adapter =new DataAdaper(getActivity(),R.layout.list_data,glossData);
				listView.setAdapter(adapter);
			}
		});
		quicksearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				View view=getLayoutInflater().inflate(R.layout.query_layout, null);

				final EditText groupname = view.findViewById(R.id.et_groupname);
				final EditText valuedownlimit = view.findViewById(R.id.valuedownlimit);
				final EditText valueuplimit = view.findViewById(R.id.valueuplimit);
				final Button startdate = view.findViewById(R.id.startdate);
				final Button enddate = view.findViewById(R.id.enddate);

				tv_startdate = view.findViewById(R.id.tv_startdate);
				tv_enddate = view.findViewById(R.id.tv_enddate);
				startdate.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						new DatePickerDialog(getActivity(), start_onDateSetListener,
								mYear,mMonth,mDay).show();
					}
				});
				enddate.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						new DatePickerDialog(getActivity(), end_onDateSetListener,
								mYear,mMonth,mDay).show();
					}
				});
				AlertDialog dialog=new AlertDialog.Builder(getActivity())
						.setView(view)
						.setPositiveButton(R.string.search_print, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								String reportname = ((NavigatorActivity) getActivity()).getreportname();
								String comname = ((NavigatorActivity) getActivity()).getcompanyname();
								String measurename = ((NavigatorActivity) getActivity()).getmeasureperson();
								String phonenum = ((NavigatorActivity) getActivity()).getphonenum();
								String getTime = ((NavigatorActivity) getActivity()).getTime();
								String getDate = ((NavigatorActivity) getActivity()).getDate();

								String strcompanyheader = comname + "\r\n\r\n光泽度检测报告\r\n\r\n";
								// getBytes() encodes with the platform default charset.
								byte[] companyheaderbuf = strcompanyheader.getBytes();
								byte[] companyheaderbufall = DataUtils.byteArraysToBytes(
										new byte[][]{
												new byte[]{0x1b, 0x40, 0x1d, 0x21, 0x11, 0x1c, 0x26, 0x1b, 0x39, 0x01},
												companyheaderbuf
										});
								// The bundle carries the buffer plus start offset 0 and byte
								// count. Both print jobs use command CMD_WRITE on
								// WorkService.workThread.
								Bundle companyheaderdata = new Bundle();
								companyheaderdata.putByteArray("bytespara1", companyheaderbufall);
								companyheaderdata.putInt("intpara1", 0);
								companyheaderdata.putInt("intpara2", companyheaderbufall.length);
								WorkService.workThread.handleCmd(WorkThread.CMD_WRITE, companyheaderdata);

								byte[] header = {0x1b, 0x40, 0x1d, 0x21, 0x44, 0x1c, 0x26, 0x1b, 0x39, 0x01};
								String stringbufall = reportname + "\r\n********************************************\r\n" +
										getString(R.string.id) + "       " + getString(R.string.inspetor_date) + "       " + getString(R.string.glossvalue) + "  " + getString(R.string.groupname) + "\r\n";
								String endstring = "********************************************\r\n"+"      "
										+ getString(R.string.print_date) + "          " + getString(R.string.measure_person) + "     " + getString(R.string.contact_phone) + "\r\n"
										+ getDate + getTime + "   " + measurename + "   " + phonenum + "\r\n" + "\r\n" + "\r\n" + "\r\n" + "\r\n";

								String name = groupname.getText().toString();
								String downlimit = valuedownlimit.getText().toString();
								String uplimit = valueuplimit.getText().toString();
								String startdate = tv_startdate.getText().toString();
								String enddate = tv_enddate.getText().toString();

								// Empty fields fall back to wide bounds so the query still runs.
								// The value bounds are exclusive, so a reading of exactly 0.0 or
								// 1000.0 is never matched.
								if (startdate.isEmpty()) {
									startdate = "1900年1月1日";
								}
								if (enddate.isEmpty()) {
									enddate = "2100年1月1日";
								}
								if (downlimit.isEmpty()) {
									downlimit = "0.0";
								}
								if (uplimit.isEmpty()) {
									uplimit = "1000.0";
								}

								List<GlossData> glossData;
								if (name.isEmpty()) {
									// Date >= ? and Date <= ? compare the stored text with the
									// picker text, character by character.
									glossData = DataSupport.where("glossvalue60Mean > ? and glossvalue60Mean < ? and Date >= ? and Date <= ?", downlimit, uplimit, startdate, enddate).find(GlossData.class);
								} else {
									glossData = DataSupport.where("groupid = ? and glossvalue60Mean > ? and glossvalue60Mean < ?" + "and Date >= ? and Date <= ?",
											name, downlimit, uplimit, startdate, enddate).find(GlossData.class);
								}
								for (int i = 0; i < glossData.size(); i++) {
									String id = Integer.toString(glossData.get(i).getId());
									// The printed report lists only the 60° mean, rounded to one
									// decimal, e.g. 85.66 becomes "85.7".
									String value = String.format("%.1f", glossData.get(i).getGlossvalue60Mean());
									String datetime = glossData.get(i).getDate() + glossData.get(i).getTime();
									String group = glossData.get(i).getGroupid();
									String stringbuf = id + "   " +
											datetime + "     " + value +
											"    " + group + "\r\n\r\n";
									stringbufall = stringbufall + stringbuf;
								}
								byte[] strbuf = stringbufall.getBytes();
								byte[] end = endstring.getBytes();
								// Control bytes go first, then the header and rows, then the
								// footer, all in one buffer and one job.
								byte[] buffer = DataUtils.byteArraysToBytes(
										new byte[][]{
												header,
												strbuf,
												end
										});
								Bundle data = new Bundle();
								data.putByteArray("bytespara1", buffer);
								data.putInt("intpara1", 0);
								data.putInt("intpara2", buffer.length);
								WorkService.workThread.handleCmd(WorkThread.CMD_WRITE, data);
								dialog.dismiss();
								// After printing, the list view shows the same filtered rows that
								// were printed.
								adapter = new DataAdaper(getActivity(), R.layout.list_data, glossData);
								listView.setAdapter(adapter);
							}
						})
						.setNegativeButton(R.string.search,new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int which) {
								String name = groupname.getText().toString();
								String downlimit = valuedownlimit.getText().toString();
								String uplimit = valueuplimit.getText().toString();
								String startdate = tv_startdate.getText().toString();
								String enddate = tv_enddate.getText().toString();
								// The search-only button applies the same defaults and query as
								// search-and-print, but sends nothing to the printer.
								if (startdate.isEmpty()) {
									startdate = "1900年1月1日";
								}
								if (enddate.isEmpty()) {
									enddate = "2100年1月1日";
								}
								if (downlimit.isEmpty()) {
									downlimit = "0.0";
								}
								if (uplimit.isEmpty()) {
									uplimit = "1000.0";
								}
								List<GlossData> glossData;
								if (name.isEmpty()) {
									glossData = DataSupport.where("glossvalue60Mean > ? and glossvalue60Mean < ? and Date >= ? and Date <= ?",
											downlimit, uplimit, startdate, enddate).find(GlossData.class);
								} else {
									glossData = DataSupport.where("groupid = ? and glossvalue60Mean > ? and glossvalue60Mean < ?" + "and Date >= ? and Date <= ?",
											name, downlimit, uplimit, startdate, enddate).find(GlossData.class);
								}
								dialog.dismiss();
								adapter = new DataAdaper(getActivity(), R.layout.list_data, glossData);
								listView.setAdapter(adapter);
							}
						}).create();
				dialog.show();
			}
		});
	}

	private void initView(View v){
		listView = (ListView)v.findViewById(R.id.listviewdata);
		list_glossvalue_time = (TextView) v.findViewById(R.id.list_glossvalue_time);
		list_glossvalue_value = (TextView) v.findViewById(R.id.list_glossvalue_value);
		list_glossvalue_groupname = (TextView) v.findViewById(R.id.list_glossvalue_groupname);
		quicksearch = (ImageView) v.findViewById(R.id.quicksearch);
		readdata = (ImageView) v.findViewById(R.id.readdata);
		sortbydatatime =(ImageView) v.findViewById(R.id.sortbydatatime);
		sortbydata = (ImageView) v.findViewById(R.id.sortbydata);
		sortbydatagroupname = (ImageView) v.findViewById(R.id.sortbydatagroupname);

		// All sort arrows start hidden. A header tap shows only its own arrow.
		sortbydatatime.setVisibility(View.INVISIBLE);
		sortbydata.setVisibility(View.INVISIBLE);
		sortbydatagroupname.setVisibility(View.INVISIBLE);
	}

	private final DatePickerDialog.OnDateSetListener start_onDateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
			// The picked date is stored in mYear, mMonth and mDay, which both pickers use as their
			// start value. The next picker therefore opens on the last date chosen by either one.
			mYear=year;
			mMonth=month;
			mDay=dayOfMonth;
			String days;
			// DatePicker months are 0-based, hence the +1. Month and day are padded to two digits,
			// e.g. 2026, month index 2 and day 5 give "2026年03月05日" (year, month, day strings).
			if (mMonth + 1 < 10)
			{
				if (mDay < 10)
				{
					days = new StringBuffer().append(mYear).append(getString(R.string.year)).append("0")
							.append(mMonth + 1).append(getString(R.string.month)).append("0").append(mDay).append(getString(R.string.day)).toString();
				} else
				{
					days = new StringBuffer().append(mYear).append(getString(R.string.year)).append("0")
							.append(mMonth + 1).append(getString(R.string.month)).append(mDay).append(getString(R.string.day)).toString();
				}
			} else
			{
				if (mDay < 10)
				{
					days = new StringBuffer().append(mYear).append(getString(R.string.year)).append(mMonth + 1)
							.append(getString(R.string.month)).append("0").append(mDay).append(getString(R.string.day)).toString();
				} else
				{
					days = new StringBuffer().append(mYear).append(getString(R.string.year)).append(mMonth + 1)
							.append(getString(R.string.month)).append(mDay).append(getString(R.string.day)).toString();
				}
			}
			tv_startdate.setText(days);
		}

	};

	private final DatePickerDialog.OnDateSetListener end_onDateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
			mYear=year;
			mMonth=month;
			mDay=dayOfMonth;
			String days;
			// Same padding and the same year, month and day strings as the start date, the form the
			// stored dates use.
			if (mMonth + 1 < 10)
			{
				if (mDay < 10)
				{
					days = new StringBuffer().append(mYear).append(getString(R.string.year)).append("0")
							.append(mMonth + 1).append(getString(R.string.month)).append("0").append(mDay).append(getString(R.string.day)).toString();
				} else
				{
					days = new StringBuffer().append(mYear).append(getString(R.string.year)).append("0")
							.append(mMonth + 1).append(getString(R.string.month)).append(mDay).append(getString(R.string.day)).toString();
				}
			} else
			{
				if (mDay < 10)
				{
					days = new StringBuffer().append(mYear).append(getString(R.string.year)).append(mMonth + 1)
							.append(getString(R.string.month)).append("0").append(mDay).append(getString(R.string.day)).toString();
				} else
				{
					days = new StringBuffer().append(mYear).append(getString(R.string.year)).append(mMonth + 1)
							.append(getString(R.string.month)).append(mDay).append(getString(R.string.day)).toString();
				}
			}
			tv_enddate.setText(days);
		}

	};

	View.OnCreateContextMenuListener listviewLongPress = new View.OnCreateContextMenuListener() {

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {


			final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			new AlertDialog.Builder(getActivity())
					.setTitle(getString(R.string.delete_curretn_data))
					.setIcon(android.R.drawable.ic_dialog_info)
					.setMessage(getString(R.string.confirm_delete_current_data))
					.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							int  mListPos = info.position;
							GlossData value=glossvalue_list.get(mListPos);
							int id =value.getId();
							DataSupport.delete(GlossData.class,id);
							glossvalue_list.remove(mListPos);
							dataAdapter.notifyDataSetChanged();
						}
					}).setNegativeButton(getString(R.string.cancel),new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialoginterface, int i) {
				}
			}).show();
		}
	};

	@SuppressLint("DefaultLocale")
	public static  void readDataList(byte[] data){
		// Layout of a record, by byte offset: 0 is the year minus 2000, 1 the month, 2 the day, 3
		// to 5 hour, minute and second. 6 to 17 hold the value name. 19 to 42 hold twelve two-byte
		// readings. 43 to 50 hold the group name, 53 the count and 54 the geometry code. The array
		// must therefore hold at least 55 bytes.
		int year = data[0] + 2000;
		int month = data[1];
		int day = data[2];
		int hour = data[3];
		int minute = data[4];
		int second = data[5];
		StringBuilder getValuename = new StringBuilder();
		StringBuilder getGroupname = new StringBuilder("");
		String getDate ;
		String getTime ;

		// Month and day are zero-padded, the one form every stored and picked date takes, so the
		// search's text comparison follows calendar order.
		getDate = String.valueOf(year) + "年" + String.format("%02d", month) + "月" + String.format("%02d", day) + "日";
		// Each time part is padded to two digits, e.g. 9, 5, 3 gives "09:05:03".
		getTime = String.format("%02d", hour) + ":" +
				String.format("%02d", minute) + ":" +
				String.format("%02d", second);
		// Bytes 6..17 hold the value name; negative bytes start a two-byte GBK character
		for (int i = 6; i <= 17; i++)
		{
			// A lead byte at 17 also consumes byte 18, which lies before the readings at 19. The
			// trailing pad spaces and zero bytes are dropped after the loop.
			if (data[i] < 0)
			{
				byte[] b = {data[i],
						data[i + 1]};
				try
				{
					getValuename.append(new String(b, "GBK"));
				} catch (UnsupportedEncodingException e)
				{
					e.printStackTrace();
				}
				i++;
			}else
			{
				getValuename.append(String.valueOf((char) data[i]));
			}
		}

		String valuename = getValuename.toString().replaceAll("[ \\u0000]+$", "");
		// This reload runs whether or not the record is new, so glossvalue_list always reflects
		// the database after a read.
		glossvalue_list=DataSupport.findAll(GlossData.class);
		boolean repeatable = false;
		for(GlossData glossData : glossvalue_list){
			// Duplicates are detected by value name alone. A record whose name is already stored
			// is dropped without saving, even if its readings differ.
			if(valuename.equals(glossData.getValuename())){
				repeatable = true;
				break;
			}
		}
		if(!repeatable){
			// Each reading is scaled down by 10, so a raw 857 becomes 85.7. The four readings of
			// each angle are mean, max, min and standard deviation, two bytes apart.
			float getValue20Mean =(float)(SetupFragment.byte2ToUnsignedShort(data,19)/10.0);
			float getValue20Max = (float)(SetupFragment.byte2ToUnsignedShort(data,21)/10.0);
			float getValue20Min = (float)(SetupFragment.byte2ToUnsignedShort(data,23)/10.0);
			float getValue20Stdv = (float)(SetupFragment.byte2ToUnsignedShort(data,25)/10.0);

			float getValue60Mean = (float)(SetupFragment.byte2ToUnsignedShort(data,27)/10.0);
			float getValue60Max = (float)(SetupFragment.byte2ToUnsignedShort(data,29)/10.0);
			float getValue60Min = (float)(SetupFragment.byte2ToUnsignedShort(data,31)/10.0);
			float getValue60Stdv = (float)(SetupFragment.byte2ToUnsignedShort(data,33)/10.0);
			float getValue85Mean = (float)(SetupFragment.byte2ToUnsignedShort(data,35)/10.0);
			float getValue85Max =(float)(SetupFragment.byte2ToUnsignedShort(data,37)/10.0);
			float getValue85Min = (float)(SetupFragment.byte2ToUnsignedShort(data,39)/10.0);
			float getValue85Stdv = (float)(SetupFragment.byte2ToUnsignedShort(data,41)/10.0);

			for (int i = 43; i <= 50; i++)
			{
				// Same two-byte GBK handling as the value name. A lead byte at 50 reads byte 51,
				// still before the count at 53.
				if (data[i] < 0)
				{
					byte[] b = {data[i],
							data[i + 1]};
					try
					{
						getGroupname.append(new String(b, "GBK"));
					} catch (UnsupportedEncodingException e)
					{
						e.printStackTrace();
					}
					i++;
				} else
				{
					getGroupname.append(String.valueOf((char) data[i]));
				}
			}
			int getCountNum = data[53];
			int getMemtype = data[54];

			GlossData record = new GlossData();

			record.setDate(getDate);
			record.setTime(getTime);

			record.setGlossvalue20Mean(getValue20Mean);
			record.setGlossvalue20Max(getValue20Max);
			record.setGlossvalue20Min(getValue20Min);
			record.setGlossvalue20Stdv(getValue20Stdv);

			record.setGlossvalue60Mean(getValue60Mean);
			record.setGlossvalue60Max(getValue60Max);
			record.setGlossvalue60Min(getValue60Min);
			record.setGlossvalue60Stdv(getValue60Stdv);

			record.setGlossvalue85Mean(getValue85Mean);
			record.setGlossvalue85Max(getValue85Max);
			record.setGlossvalue85Min(getValue85Min);
			record.setGlossvalue85Stdv(getValue85Stdv);

			record.setGroupid(getGroupname.toString().replaceAll("[ \\u0000]+$", ""));
			record.setCountnum(getCountNum);
			record.setValuename(valuename);
			// The geometry code decides which angle blocks the detail dialog fills in, see the
			// switch in showData.
			record.setGeoInfo(getMemtype);
			record.save();

			// Reloaded after save so the static list includes the new row. The list view is not
			// refreshed here; that happens in onHiddenChanged.
			glossvalue_list=DataSupport.findAll(GlossData.class);
		}
	}

	/**
	 * Drops the runnable when the fragment is detached, instead of calling into a null activity.
	 */
	public void runOnUiThread(Runnable runnable) {
		if (isAdded() && getActivity() != null)
		{
			getActivity().runOnUiThread(runnable);
		}
	}

	/**
	 * The weak reference lets the fragment be collected while WorkService still holds this
	 * handler. No handleMessage override is present, so messages get Handler's default handling.
	 */
	static class MHandler extends Handler {
		WeakReference<DataManageFragment> mFragment;
		MHandler(DataManageFragment fragment) {
			mFragment = new WeakReference<>(fragment);
		}
	}
}
