/*
 * Manages named reference records, each holding a reference value with upper and lower limits for
 * three channels (20, 60 and 85), and checks incoming readings against the selected record.
 * Records are added, listed, modified and deleted through dialogs and stored as DiffData rows with
 * LitePal's DataSupport. The chosen record is copied into on-screen text views and into the "diff"
 * SharedPreferences, from which readLastdiff restores it when the view is next created. The public
 * showData takes one reading per call from the parent MainFragment and averages a batch of up to
 * five readings. It then judges each channel's average against the displayed limits, saves a
 * PassorFailData row with the running pass ratio, and redraws the result list. initView must run
 * before handleButton and readLastdiff, since both use the views it binds.
 */
package com.clj.qilitech1.operation.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.clj.qilitech1.DiffData;
import com.clj.qilitech1.PassorFailData;
import com.clj.qilitech1.R;
import com.clj.qilitech1.adapter.DiffAdapter;
import com.clj.qilitech1.adapter.PassorFailAdapter;
import com.clj.qilitech1.operation.MainFragment;
import com.clj.qilitech1.operation.NavigatorActivity;

import java.util.List;
import java.util.Locale;

import org.litepal.crud.DataSupport;

public class DiffFragment extends Fragment {

    /**
     * Snapshot of all reference rows, reloaded whenever a dialog opens or a row changes; positions
     * handed to the list dialog's listeners index into it, so it must be reloaded together with
     * the adapter to keep the two in step.
     */
    private List<DiffData> diffDataList ;
    /**
     * Rows behind the result list; the long-press delete looks up a row here by list position, so
     * showDataase reloads it together with a new adapter.
     */
    private List<PassorFailData> passorFailDataList ;
    private Button addDiff,diffList, averageMeasure,emptyDiff;
    /**
     * Static, so it holds the view bound by the most recently created instance of this fragment,
     * which other classes can reach without a reference to it.
     */
    public static TextView tVdiff_geo60;
    private TextView curdiff_diffname,id,diffgeo, currentValue,diffValue,passOrfail,curMeasure_point,measure_points;
    /**
     * Index 0, 1 and 2 of this and the next two arrays match the views whose ids end in 20, 60 and
     * 85, and the preference keys with the same endings.
     */
    private final TextView[] curdiff_diffcurrentvalue = new TextView[3] ;
    private final TextView[] curdiff_diffmaxvalue = new TextView[3] ;
    private final TextView[] curdiff_diffminvalue = new TextView[3] ;
    private ListView listView,listview,passorfailListview;
    private DiffAdapter adapter;
    private PassorFailAdapter passorFailAdapter;
    private Integer difflist_id;
    private ImageView happyOrsad,imgHappyorSad;
    /**
     * Row position of the last long press in the reference list, read later by delete_diff and
     * modify_diff.
     */
    private int itemposition;
    private long itemid;
    /**
     * Holds the choice of whichever single-choice dialog is open; both the delete-or-modify dialog
     * and the averaging dialog share it and reset it to 0 before they show.
     */
    private int chnum = 0;
    /**
     * Two-digit suffix for the next suggested record name; starts at 1, so the first suggestion
     * ends in "01".
     */
    int diffnamenum = 1;
    /**
     * Static and shared by every instance; initView fills it with the three per-channel rows of
     * the current reference display.
     */
    public static final LinearLayout[] curdiff_layout = new LinearLayout[3];
    /**
     * Per-channel counts since the last clear; every judged average adds one to either the pass or
     * the fail count and one to the measure count, so pass plus fail always equals measure.
     */
    private final int[] passQuantity = new int[3];
    private final int[] failQuantity = new int[3];
    private final int[] measureQuantity = new int[3];
    /**
     * Running sum of the current batch per channel; as an Integer array it starts with null
     * elements, so onCreateView sets it to 0 before showData first adds to it.
     */
    private final Integer[] countCurvalue = new Integer[3];
    /**
     * Readings per average, from 1 to 5, set by the averaging dialog.
     */
    private Integer setcountnumber = 1;
    /**
     * One-based position of the next reading within the current batch; showData resets it to 1
     * after each average.
     */
    private Integer curcountnumber = 1;


    //BLE:
    static BluetoothGattCharacteristic mBluetoothGattCharacteristic = null;


    /**
     * Builds the view, zeroes the batch sums, binds the views, wires every listener, restores the
     * last selected reference and empties the stored results, in that order.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without a parent; the fragment manager attaches the returned view itself.
        View v = inflater.inflate(R.layout.fragment_diff,null);
        countCurvalue[0] = countCurvalue[1] = countCurvalue[2] = 0;
        // Must come first: handleButton sets listeners on the buttons bound here, and readLastdiff
        // writes into the text views bound here.
        initView(v);
        handleButton();
        // readLastdiff is marked for KitKat and later, so on older versions the reference fields
        // stay empty and showData uses 0 for every reference and limit.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            readLastdiff();
        }
        // The result list view gets no adapter here; the first adapter is set by showDataase after
        // a completed batch, or by the clear and long-press handlers.
        DataSupport.deleteAll(PassorFailData.class);
        return v;
    }

   /**
    * Reloads every result row, replaces the adapter with a fresh one and moves the selection to
    * the last row, so the newest result is in view.
    */
   private void showDataase(){
       passorFailDataList = DataSupport.findAll(PassorFailData.class);
       passorFailAdapter = new PassorFailAdapter(getActivity(),R.layout.passorfail_list_item,passorFailDataList);
       passorfailListview.setAdapter(passorFailAdapter);
       passorfailListview.setSelection(passorFailDataList.size() - 1);//底端
   }

    /**
     * Copies the last selected reference from the "diff" preferences into the display; a missing
     * key yields an empty string, which showData then reads as 0 for that field.
     */
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private void readLastdiff(){
         SharedPreferences pref = getActivity().getSharedPreferences("diff", Context.MODE_PRIVATE);
         curdiff_diffname.setText(pref.getString("diffname",""));
         curdiff_diffcurrentvalue[0].setText(pref.getString("diffcurrentvalue20",""));
         curdiff_diffcurrentvalue[1].setText(pref.getString("diffcurrentvalue60",""));
         curdiff_diffcurrentvalue[2].setText(pref.getString("diffcurrentvalue85",""));
         curdiff_diffmaxvalue[0].setText(pref.getString("diffmaxvalue20",""));
         curdiff_diffmaxvalue[1].setText(pref.getString("diffmaxvalue60",""));
         curdiff_diffmaxvalue[2].setText(pref.getString("diffmaxvalue85",""));
         curdiff_diffminvalue[0].setText(pref.getString("diffminvalue20",""));
         curdiff_diffminvalue[1].setText(pref.getString("diffminvalue60",""));
         curdiff_diffminvalue[2].setText(pref.getString("diffminvalue85",""));
    }
    //add new diff
    private void handleButton() {
        // Opens a form prefilled with a suggested name and default numbers, and saves a new record
        // when the name is unused and every field parses.
        addDiff.setOnClickListener(new View.OnClickListener() {
            @SuppressLint({"SetTextI18n", "DefaultLocale"})
            @Override
            public void onClick(View v) {
                final LinearLayout[] layouts = new LinearLayout[3];
                final EditText[] diff_value = new EditText[3];
                final EditText[] diff_maxvalue = new EditText[3];
                final EditText[] diff_minvalue = new EditText[3];
                // The duplicate check on confirm compares against this snapshot, taken when the
                // button is pressed.
                diffDataList = DataSupport.findAll(DiffData.class);
                // The same form layout is used by modify_diff, so both dialogs read the same field
                // ids.
                @SuppressLint("InflateParams") final View view_addDiff = getLayoutInflater().inflate(R.layout.add_diff_group,null);
                layouts[0] = view_addDiff.findViewById(R.id.layoutdiff20);
                layouts[1] = view_addDiff.findViewById(R.id.layoutdiff60);
                layouts[2] = view_addDiff.findViewById(R.id.layoutdiff85);

                final EditText diff_name = view_addDiff.findViewById(R.id.input_diff_name);
                diff_value[0] = view_addDiff.findViewById(R.id.input_diffvalue20);
                diff_value[1] = view_addDiff.findViewById(R.id.input_diffvalue60);
                diff_value[2] = view_addDiff.findViewById(R.id.input_diffvalue85);

                diff_maxvalue[0] = view_addDiff.findViewById(R.id.input_diffmaxvalue20);
                diff_maxvalue[1] = view_addDiff.findViewById(R.id.input_diffmaxvalue60);
                diff_maxvalue[2] = view_addDiff.findViewById(R.id.input_diffmaxvalue85);

                diff_minvalue[0] = view_addDiff.findViewById(R.id.input_diffminvalue20);
                diff_minvalue[1] = view_addDiff.findViewById(R.id.input_diffminvalue60);
                diff_minvalue[2] = view_addDiff.findViewById(R.id.input_diffminvalue85);

                // Defaults for every channel: reference 50.0, upper limit 100.0, lower limit 10.0.
                for(int i=0;i<3;i++) {
                    diff_value[i].setText("50.0");
                    diff_maxvalue[i].setText("100.0");
                    diff_minvalue[i].setText("10.0");
                }
                // The prefix is followed by the counter padded to two digits; with diffnamenum at
                // 3 the suggestion ends in "03", and at 100 it grows to three digits.
                diff_name.setText("基准" + String.format("%02d",diffnamenum));
                new AlertDialog.Builder(getActivity()).setTitle(R.string.newdiff)
                        .setView(view_addDiff)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Case-sensitive exact match on the name; the loop stops at the
                                // first hit, and an empty list leaves the flag false, so the first
                                // record is always accepted.
                                boolean repeatable = false;
                                for (DiffData diffData : diffDataList){
                                    if(diff_name.getText().toString().equals(diffData.getDiffname())){
                                        repeatable = true;
                                        break;
                                        }
                                    else repeatable = false;
                                }
                                // A rejected name only shows a hint; the dialog still closes
                                // because it is the positive button of an AlertDialog, so the
                                // user's edits are lost.
                                if(repeatable){
                                   Toast.makeText(getActivity(),R.string.no_duplicate_diffname,Toast.LENGTH_SHORT).show();
                                  }
                                else { float[] value = new float[3];
                                       float[] maxvalue = new float[3];
                                       float[] minvalue = new float[3];
                                       // Every field must hold a number; empty or non-numeric
                                       // text is refused with a hint and nothing is saved.
                                       try {
                                           for(int i=0;i<3;i++){
                                               value[i] = Float.parseFloat(diff_value[i].getText().toString());
                                               maxvalue[i] = Float.parseFloat(diff_maxvalue[i].getText().toString());
                                               minvalue[i] = Float.parseFloat(diff_minvalue[i].getText().toString());
                                           }
                                       } catch (NumberFormatException e) {
                                           Toast.makeText(getActivity(),R.string.range_hint,Toast.LENGTH_SHORT).show();
                                           return;
                                       }

                                       //Save to the database

                                       DiffData diffData = new DiffData();
                                       // LitePal's save() inserts a new row; nothing here compares
                                       // the three numbers of a channel with one another.
                                       diffData.setDiffname(diff_name.getText().toString());
                                       diffData.setDiffvalue20(value[0]);
                                       diffData.setDiffvalue60(value[1]);
                                       diffData.setDiffvalue85(value[2]);

                                       diffData.setDiffmaxvalue20(maxvalue[0]);
                                       diffData.setDiffmaxvalue60(maxvalue[1]);
                                       diffData.setDiffmaxvalue85(maxvalue[2]);

                                       diffData.setDiffminvalue20(minvalue[0]);
                                       diffData.setDiffminvalue60(minvalue[1]);
                                       diffData.setDiffminvalue85(minvalue[2]);
                                       diffData.save();
                                     }
                                    // The counter moves on after every confirm with numbers in
                                    // its fields, including a rejected duplicate.
                                    diffnamenum++;

                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create().show();
            }
        });

       // List differential data Click answer
        diffList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                @SuppressLint("InflateParams") View view_difflist = getLayoutInflater().inflate(R.layout.popup_difflist,null);
                listView = view_difflist.findViewById(R.id.difflistview);
                // The adapter is built from this same list, so the position given to the item
                // listeners points to the matching element here.
                diffDataList = DataSupport.findAll(DiffData.class);

                adapter = new DiffAdapter(getActivity(),R.layout.diff_list_item,diffDataList);
                listView.setAdapter(adapter);
                // Kept in a final local so the item-click listener below can close it after a
                // selection.
                final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.difflist)
                        .setView(view_difflist)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .create();
                dialog.show();

                // Makes the tapped record the current reference: shows its name and numbers,
                // closes the list and stores the same text in the preferences.
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @SuppressLint("DefaultLocale")
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        final DiffData diffData = diffDataList.get(position);
                        curdiff_diffname.setText(diffData.getDiffname());
                        // Values are shown with one decimal place and a point (Locale.US), which
                        // showData's Float.parseFloat reads back. The same format is written to
                        // the preferences below, so a later restore shows the same text.
                        curdiff_diffcurrentvalue[0].setText(String.format(Locale.US, "%.1f",diffData.getDiffvalue20()));
                        curdiff_diffcurrentvalue[1].setText(String.format(Locale.US, "%.1f",diffData.getDiffvalue60()));
                        curdiff_diffcurrentvalue[2].setText(String.format(Locale.US, "%.1f",diffData.getDiffvalue85()));

                        curdiff_diffmaxvalue[0].setText(String.format(Locale.US, "%.1f",diffData.getDiffmaxvalue20()));
                        curdiff_diffmaxvalue[1].setText(String.format(Locale.US, "%.1f",diffData.getDiffmaxvalue60()));
                        curdiff_diffmaxvalue[2].setText(String.format(Locale.US, "%.1f",diffData.getDiffmaxvalue85()));

                        curdiff_diffminvalue[0].setText(String.format(Locale.US, "%.1f",diffData.getDiffminvalue20()));
                        curdiff_diffminvalue[1].setText(String.format(Locale.US, "%.1f",diffData.getDiffminvalue60()));
                        curdiff_diffminvalue[2].setText(String.format(Locale.US, "%.1f",diffData.getDiffminvalue85()));
                        dialog.dismiss();

                        //Save the selected difference value to the local
                        SharedPreferences.Editor editor = getActivity().getSharedPreferences("diff",Context.MODE_PRIVATE).edit();
                        editor.putString("diffname",diffData.getDiffname());
                        editor.putString("diffcurrentvalue20", String.format(Locale.US, "%.1f",diffData.getDiffvalue20()));
                        editor.putString("diffcurrentvalue60", String.format(Locale.US, "%.1f",diffData.getDiffvalue60()));
                        editor.putString("diffcurrentvalue85", String.format(Locale.US, "%.1f",diffData.getDiffvalue85()));
                        editor.putString("diffmaxvalue20",String.format(Locale.US, "%.1f",diffData.getDiffmaxvalue20()));
                        editor.putString("diffmaxvalue60",String.format(Locale.US, "%.1f",diffData.getDiffmaxvalue60()));
                        editor.putString("diffmaxvalue85",String.format(Locale.US, "%.1f",diffData.getDiffmaxvalue85()));
                        editor.putString("diffminvalue20",String.format(Locale.US, "%.1f",diffData.getDiffminvalue20()));
                        editor.putString("diffminvalue60",String.format(Locale.US, "%.1f",diffData.getDiffminvalue60()));
                        editor.putString("diffminvalue85",String.format(Locale.US, "%.1f",diffData.getDiffminvalue85()));
                        editor.apply();

                    }
                });


                // Remembers the pressed row and opens a dialog that chooses between delete and
                // modify.
                listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                        // The position is kept in a field because the delete and modify dialogs
                        // read it later, after this handler has returned.
                        itemposition = position;
                        itemid = id;
                        LongClickService();
                        // Returning true consumes the long press, so no item click follows it.
                        return true;
                    }
                    // Index 0 of the choices deletes and index 1 modifies; the OK handler switches
                    // on chnum with those two cases.
                    private void LongClickService(){
                        @SuppressLint("DefaultLocale") String[] mItems = {getActivity().getString(R.string.delete_diff),getActivity().getString(R.string.modify_diff)};
                        // Item 0 is preselected, but the choice listener fires only when the user
                        // taps; without this reset, OK would act on a choice left by an earlier
                        // dialog.
                        chnum = 0 ;
                        AlertDialog dialog =new AlertDialog.Builder(getActivity())
                                .setTitle(getActivity().getString(R.string.operate_diff))
                                .setSingleChoiceItems(mItems, 0, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        chnum = which;
                                    }
                                })
                                .setNegativeButton(getActivity().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .setPositiveButton(getActivity().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Any chnum other than 0 or 1 falls through the switch,
                                        // and the dialog just closes.
                                        switch (chnum) {
                                            case 0:
                                                delete_diff();
                                                break;
                                            case 1:
                                                modify_diff();
                                                break;
                                        }
                                        dialog.dismiss(); }}).create();
                        dialog.show();
                    }

                    // Asks for confirmation, then deletes the chosen record and clears the
                    // reference display.
                    private void delete_diff(){
                        // Copied to a final local so the confirm listener can read it; the row is
                        // looked up only when OK is pressed.
                        final int position = itemposition;
                        new AlertDialog.Builder(getActivity())
                                .setTitle(getString(R.string.delete_current_diff))
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .setMessage(getString(R.string.confirm_delete_current_diff))
                                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        final DiffData diffData = diffDataList.get(position);
                                        // Deletes by name rather than by id; the add and modify
                                        // dialogs refuse names already in use, so the name picks
                                        // out the chosen row.
                                        DataSupport.deleteAll(DiffData.class, "diffname = ?", diffData.getDiffname());
                                        // Reloading the list and setting a new adapter keeps later
                                        // positions in step with what the dialog shows.
                                        diffDataList = DataSupport.findAll(DiffData.class);
                                        adapter = new DiffAdapter(getActivity(),R.layout.diff_list_item,diffDataList);
                                        listView.setAdapter(adapter);

                                        // The display is emptied whichever row was deleted, so
                                        // until another record is selected showData uses 0 for
                                        // every reference and limit.
                                        curdiff_diffname.setText("");
                                        curdiff_diffcurrentvalue[0].setText("");
                                        curdiff_diffcurrentvalue[1].setText("");
                                        curdiff_diffcurrentvalue[2].setText("");

                                        curdiff_diffmaxvalue[0].setText("");
                                        curdiff_diffmaxvalue[1].setText("");
                                        curdiff_diffmaxvalue[2].setText("");

                                        curdiff_diffminvalue[0].setText("");
                                        curdiff_diffminvalue[1].setText("");
                                        curdiff_diffminvalue[2].setText("");
                                    }
                                })
                                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                }).show();
                    }


                    // Fills the shared form with the chosen record, then on OK checks the numbers
                    // and the name and rewrites the row found by its old name.
                    @SuppressLint("DefaultLocale")
                    private void modify_diff(){
                        final View view_modifydiff;
                        final int position = itemposition;

                        final EditText[] diff_value = new EditText[3];
                        final EditText[] diff_maxvalue = new EditText[3];
                        final EditText[] diff_minvalue = new EditText[3];
                        // The row is read when the dialog opens, and its name at that moment is
                        // the key for the later update.
                        final DiffData diffData = diffDataList.get(position);
                        view_modifydiff = getLayoutInflater().inflate(R.layout.add_diff_group,null);
                        final EditText diff_name = view_modifydiff.findViewById(R.id.input_diff_name);

                        diff_value[0] = view_modifydiff.findViewById(R.id.input_diffvalue20);
                        diff_value[1] = view_modifydiff.findViewById(R.id.input_diffvalue60);
                        diff_value[2] = view_modifydiff.findViewById(R.id.input_diffvalue85);

                        diff_maxvalue[0] = view_modifydiff.findViewById(R.id.input_diffmaxvalue20);
                        diff_maxvalue[1] = view_modifydiff.findViewById(R.id.input_diffmaxvalue60);
                        diff_maxvalue[2] = view_modifydiff.findViewById(R.id.input_diffmaxvalue85);


                        diff_minvalue[0] = view_modifydiff.findViewById(R.id.input_diffminvalue20);
                        diff_minvalue[1] = view_modifydiff.findViewById(R.id.input_diffminvalue60);
                        diff_minvalue[2] = view_modifydiff.findViewById(R.id.input_diffminvalue85);
                        // Held apart from the editable field so the update still finds the row
                        // after the name is changed, and so keeping the same name is not taken for
                        // a duplicate.
                        final String beforename = String.valueOf(diffData.getDiffname());
                        diff_name.setText(diffData.getDiffname());
                        diff_value[0].setText(String.format(Locale.US, "%.1f",diffData.getDiffvalue20()));
                        diff_value[1].setText(String.format(Locale.US, "%.1f",diffData.getDiffvalue60()));
                        diff_value[2].setText(String.format(Locale.US, "%.1f",diffData.getDiffvalue85()));

                        diff_maxvalue[0].setText(String.format(Locale.US, "%.1f",diffData.getDiffmaxvalue20()));
                        diff_maxvalue[1].setText(String.format(Locale.US, "%.1f",diffData.getDiffmaxvalue60()));
                        diff_maxvalue[2].setText(String.format(Locale.US, "%.1f",diffData.getDiffmaxvalue85()));

                        diff_minvalue[0].setText(String.format(Locale.US, "%.1f",diffData.getDiffminvalue20()));
                        diff_minvalue[1].setText(String.format(Locale.US, "%.1f",diffData.getDiffminvalue60()));
                        diff_minvalue[2].setText(String.format(Locale.US, "%.1f",diffData.getDiffminvalue85()));

                        new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.modify_diff)
                                .setView(view_modifydiff)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        float[] value = new float[3];
                                        float[] maxvalue = new float[3];
                                        float[] minvalue = new float[3];
                                        // Any empty or non-numeric field stops the update with a
                                        // hint and leaves the row unchanged.
                                        try {
                                            value[0] = Float.parseFloat(diff_value[0].getText().toString());
                                            value[1] = Float.parseFloat(diff_value[1].getText().toString());
                                            value[2] = Float.parseFloat(diff_value[2].getText().toString());

                                            maxvalue[0] = Float.parseFloat(diff_maxvalue[0].getText().toString());
                                            maxvalue[1] = Float.parseFloat(diff_maxvalue[1].getText().toString());
                                            maxvalue[2] = Float.parseFloat(diff_maxvalue[2].getText().toString());

                                            minvalue[0] = Float.parseFloat(diff_minvalue[0].getText().toString());
                                            minvalue[1]=  Float.parseFloat(diff_minvalue[1].getText().toString());
                                            minvalue[2] = Float.parseFloat(diff_minvalue[2].getText().toString());
                                        } catch (NumberFormatException e) {
                                            Toast.makeText(getActivity(),R.string.range_hint,Toast.LENGTH_SHORT).show();
                                            return;
                                        }
                                        String name = diff_name.getText().toString();
                                        // Example: renaming "A" to "B" while a "B" exists is
                                        // refused; leaving the name as "A" skips the lookup, since
                                        // the row itself would match.
                                        if (!name.equals(beforename) && !DataSupport.where("diffname = ?", name).find(DiffData.class).isEmpty()) {
                                            Toast.makeText(getActivity(),R.string.no_duplicate_diffname,Toast.LENGTH_SHORT).show();
                                            return;
                                        }

                                        // The keys are the column names updateAll writes; all nine
                                        // numbers and the name are written, even those left
                                        // unchanged.
                                        ContentValues content = new ContentValues();
                                        content.put("diffvalue20",value[0]);
                                        content.put("diffvalue60",value[1]);
                                        content.put("diffvalue85",value[2]);

                                        content.put("diffmaxvalue20",maxvalue[0]);
                                        content.put("diffmaxvalue60",maxvalue[1]);
                                        content.put("diffmaxvalue85",maxvalue[2]);

                                        content.put("diffminvalue20",minvalue[0]);
                                        content.put("diffminvalue60",minvalue[1]);
                                        content.put("diffminvalue85",minvalue[2]);

                                        content.put("diffname", name);
                                        // Every row with the old name is updated; because names
                                        // are kept unique, that is the edited row.
                                        DataSupport.updateAll(DiffData.class,content,"diffname = ?", beforename);
                                        diffDataList = DataSupport.findAll(DiffData.class);
                                        adapter = new DiffAdapter(getActivity(),R.layout.diff_list_item,diffDataList);
                                        listView.setAdapter(adapter);

                                        // The edited record becomes the displayed reference, with
                                        // the numbers shown in the same one-decimal form as a
                                        // selection.
                                        curdiff_diffname.setText(name);
                                        curdiff_diffcurrentvalue[0].setText(String.format(Locale.US, "%.1f",value[0]));
                                        curdiff_diffcurrentvalue[1].setText(String.format(Locale.US, "%.1f",value[1]));
                                        curdiff_diffcurrentvalue[2].setText(String.format(Locale.US, "%.1f",value[2]));

                                        curdiff_diffmaxvalue[0].setText(String.format(Locale.US, "%.1f",maxvalue[0]));
                                        curdiff_diffmaxvalue[1].setText(String.format(Locale.US, "%.1f",maxvalue[1]));
                                        curdiff_diffmaxvalue[2].setText(String.format(Locale.US, "%.1f",maxvalue[2]));

                                        curdiff_diffminvalue[0].setText(String.format(Locale.US, "%.1f",minvalue[0]));
                                        curdiff_diffminvalue[1].setText(String.format(Locale.US, "%.1f",minvalue[1]));
                                        curdiff_diffminvalue[2].setText(String.format(Locale.US, "%.1f",minvalue[2]));
                                    }
                                })
                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .create().show();
                    }
                });
            }
        });

        // Lets the user choose how many readings make up one average, from 1 to 5.
        averageMeasure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String[] mItems = {"1","2","3","4","5"};
                chnum=0;
                AlertDialog dialog =new AlertDialog.Builder(getActivity())
                        .setTitle(getActivity().getString(R.string.set_average_diff_count))
                        .setSingleChoiceItems(mItems, 0, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                chnum = which;
                            }
                        })
                        .setNegativeButton(getActivity().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton(getActivity().getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The choice index is one less than the count. Example: picking
                                // "3" gives which = 2, so the label shows "3" and setcountnumber
                                // becomes 3.
                                switch (chnum) {
                                    case 0:
                                        measure_points.setText("1");
                                        setcountnumber = 1;
                                        break;
                                    case 1:
                                        measure_points.setText("2");
                                        setcountnumber = 2;
                                        break;
                                    case 2:
                                        measure_points.setText("3");
                                        setcountnumber = 3;
                                        break;
                                    case 3:
                                        measure_points.setText("4");
                                        setcountnumber = 4;
                                        break;
                                    case 4:
                                        measure_points.setText("5");
                                        setcountnumber = 5;
                                        break;
                                }
                                dialog.dismiss(); }}).create();
                dialog.show();
            }
        });

        // After confirmation, deletes every result row, shows the empty list and zeroes the pass,
        // fail and measure counts.
        emptyDiff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.delete_current_listdata))
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setMessage(getString(R.string.confirm_delete_current_listdata))
                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                DataSupport.deleteAll(PassorFailData.class);
                                passorFailDataList = DataSupport.findAll(PassorFailData.class);
                                passorFailAdapter = new PassorFailAdapter(getActivity(),R.layout.passorfail_list_item,passorFailDataList);
                                passorfailListview.setAdapter(passorFailAdapter);
                                // Zeroing all three counts together keeps pass plus fail equal to
                                // measure, and the ratios start over with the next average.
                                passQuantity[0] = passQuantity[1] = passQuantity[2] = 0;
                                failQuantity[0] = failQuantity[1] = failQuantity[2] = 0;
                                measureQuantity[0] = measureQuantity[1] = measureQuantity[2] = 0;
                            }
                        })
                        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).show();
                }
            });

        // After confirmation, deletes one result row, found by the id of the pressed row.
        passorfailListview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                new AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.delete_current_listdata))
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setMessage(getString(R.string.confirm_delete_current_listdata))
                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The row is read from the list as it is when OK is pressed, then
                                // deleted by its database id, so rows with equal values are told
                                // apart.
                                final PassorFailData passorFailData = passorFailDataList.get(position);
                                DataSupport.deleteAll(PassorFailData.class,"id = ?",String.valueOf(passorFailData.getId()));
                                showDataase();
                            }
                        })
                        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).show();
                // Unlike the reference list above, this handler returns false, so the long press
                // is not consumed.
                return false;
            }
        });
    }

    /**
     * Takes one reading per call; when the batch is full it averages, judges and stores a result
     * row.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void showData(){
        final Integer[] curvalue = new Integer[3];
        curvalue[0] = curvalue[1] = curvalue[2] = 0;
        final float[] average = new float[3];
        // Assumes the host activity is a NavigatorActivity; the characteristic is fetched again on
        // every call.
        mBluetoothGattCharacteristic=((NavigatorActivity) getActivity()).getBluetoothGattCharacteristic1st_CHAR6();
        //for SGM data
        if(mBluetoothGattCharacteristic==null) return;
        // In connection model 3, readings come from getSMNglossvalue scaled by 10: only channel 1
        // when MuiltyGeo is false, all three when it is true. Any other model fills only channel 1
        // from getglossvalue, unscaled. Channels not filled add 0.
        if (NavigatorActivity.CurrentConnModel==3 &&!MainFragment.MuiltyGeo){curvalue[1] = ((MainFragment) getParentFragment()).getSMNglossvalue(1) * 10;}
        else if (NavigatorActivity.CurrentConnModel==3 && MainFragment.MuiltyGeo) {
        curvalue[0] = ((MainFragment) getParentFragment()).getSMNglossvalue(0) * 10;
        curvalue[1] = ((MainFragment) getParentFragment()).getSMNglossvalue(1) * 10;
        curvalue[2] = ((MainFragment) getParentFragment()).getSMNglossvalue(2) * 10;
        }
        else {
            curvalue[1] = ((MainFragment) getParentFragment()).getglossvalue();
        }

        // Accumulate readings until the set count is reached, then store the average
        if(curcountnumber < setcountnumber){
            countCurvalue[0] += curvalue[0];
            countCurvalue[1] += curvalue[1];
            countCurvalue[2] += curvalue[2];
            curMeasure_point.setText(String.valueOf(curcountnumber));
            curcountnumber++;
        }
        else {
            countCurvalue[0] += curvalue[0];
            countCurvalue[1] += curvalue[1];
            countCurvalue[2] += curvalue[2];
            curMeasure_point.setText(String.valueOf(curcountnumber));

            // The average divides by the readings summed (curcountnumber, more than setcountnumber
            // when the count was lowered mid-batch) times 100, and the sum is cast to float first
            // so the fraction is kept. Example: 3 readings and a sum of 1830 give 1830 / 300 = 6.1.
            average[0] = (float)countCurvalue[0] / (curcountnumber*100);
            average[1] = (float)countCurvalue[1] / (curcountnumber*100);
            average[2] = (float)countCurvalue[2] / (curcountnumber*100);
            // Clear the sums and the position at once so the next batch starts from zero.
            countCurvalue[0] = countCurvalue[1] = countCurvalue[2] = 0;
            curcountnumber = 1;

            // The new row takes the three averages, their differences from the references and the
            // per-channel pass flags and ratios.
            final PassorFailData passorFailData = new PassorFailData();
            final float currentdiffvalue[] = new float[3];
            final float diffmaxvalue[] = new float[3];
            final float diffminvalue[] = new float[3];

            passorFailData.setGeoinfo20("20°");

            passorFailData.setPassorfailvalue20(average[0]);
            passorFailData.setPassorfailvalue60(average[1]);
            passorFailData.setPassorfailvalue85(average[2]);

            // An empty field leaves its value at the array default of 0, so with no reference
            // selected every limit is 0 and a channel passes only if its average is exactly 0.
            if (!TextUtils.isEmpty(curdiff_diffcurrentvalue[0].getText())) {
                currentdiffvalue[0] = Float.parseFloat(curdiff_diffcurrentvalue[0].getText().toString());}

            if (!TextUtils.isEmpty(curdiff_diffcurrentvalue[1].getText())) {
                currentdiffvalue[1] = Float.parseFloat(curdiff_diffcurrentvalue[1].getText().toString());}

            if (!TextUtils.isEmpty(curdiff_diffcurrentvalue[2].getText())) {
                currentdiffvalue[2] = Float.parseFloat(curdiff_diffcurrentvalue[2].getText().toString());}

            if (!TextUtils.isEmpty(curdiff_diffmaxvalue[0].getText())) {
                diffmaxvalue[0] = Float.parseFloat(curdiff_diffmaxvalue[0].getText().toString());}

            if (!TextUtils.isEmpty(curdiff_diffmaxvalue[1].getText())) {
                diffmaxvalue[1] = Float.parseFloat(curdiff_diffmaxvalue[1].getText().toString());}

            if (!TextUtils.isEmpty(curdiff_diffmaxvalue[2].getText())) {
                diffmaxvalue[2] = Float.parseFloat(curdiff_diffmaxvalue[2].getText().toString());}

            if (!TextUtils.isEmpty(curdiff_diffminvalue[0].getText())) {
                diffminvalue[0] = Float.parseFloat(curdiff_diffminvalue[0].getText().toString());}

            if (!TextUtils.isEmpty(curdiff_diffminvalue[1].getText())) {
                diffminvalue[1] = Float.parseFloat(curdiff_diffminvalue[1].getText().toString());}

            if (!TextUtils.isEmpty(curdiff_diffminvalue[2].getText())) {
                diffminvalue[2] = Float.parseFloat(curdiff_diffminvalue[2].getText().toString());}

            // Difference is reference minus average. Example: a reference of 50.0 and an average
            // of 6.1 give 43.9; an average above the reference gives a negative difference.
            float[] diffvalue = {(currentdiffvalue[0]-average[0]),(currentdiffvalue[1]-average[1]),(currentdiffvalue[2]-average[2])};
            passorFailData.setPassorfaildiffvalue20(diffvalue[0]);
            passorFailData.setPassorfaildiffvalue60(diffvalue[1]);
            passorFailData.setPassorfaildiffvalue85(diffvalue[2]);


            // Both limits are inclusive. Example: with limits 10.0 to 100.0, an average of 10.0
            // passes and 6.1 fails.
            if(average[0]<=diffmaxvalue[0]&&average[0]>=diffminvalue[0]){
                passorFailData.setHappyorsad20(true);
                passQuantity[0]++;
                measureQuantity[0]++;
            }
            else {
                passorFailData.setHappyorsad20(false);
                failQuantity[0]++;
                measureQuantity[0]++;
            }

            if(average[1]<=diffmaxvalue[1]&&average[1]>=diffminvalue[1]){
                passorFailData.setHappyorsad60(true);
                passQuantity[1]++;
                measureQuantity[1]++;
            }
            else {
                passorFailData.setHappyorsad60(false);
                failQuantity[1]++;
                measureQuantity[1]++;
            }
            if(average[2]<=diffmaxvalue[2]&&average[2]>=diffminvalue[2]){
                passorFailData.setHappyorsad85(true);
                passQuantity[2]++;
                measureQuantity[2]++;
            }
            else {
                passorFailData.setHappyorsad85(false);
                failQuantity[2]++;
                measureQuantity[2]++;
            }

            // Each measure count was raised just above, so no division here is by zero. The ratio
            // is a fraction, not a percentage: 2 passes in 3 measures give about 0.667.
            float[] passRatio = new float[]{(float)passQuantity[0]/measureQuantity[0], (float)passQuantity[1]/measureQuantity[1],(float) passQuantity[2]/measureQuantity[2]};

            passorFailData.setPercentofpassvalue20(passRatio[0]);
            passorFailData.setPercentofpassvalue60(passRatio[1]);
            passorFailData.setPercentofpassvalue85(passRatio[2]);

            // The row is saved before the list is redrawn, so the new result is already in the
            // table that showDataase reloads.
            passorFailData.save();
            showDataase();
        }
}

    /**
     * Binds every view this fragment uses, including the two static fields, which then point to
     * this instance's views.
     */
    private void initView(View v){
        addDiff = v.findViewById(R.id.adddiff);
        diffList = v.findViewById(R.id.difflist);
        averageMeasure = v.findViewById(R.id.averagemeasure);
        emptyDiff =v.findViewById(R.id.emptydiff);
        // Static, so this assignment replaces any view bound by an earlier instance.
        tVdiff_geo60 = v.findViewById(R.id.diff_geo60);

        // Static array: these rows replace those bound by any earlier instance.
        curdiff_layout[0] = v.findViewById(R.id.layoutCurrentdiff20);
        curdiff_layout[1] = v.findViewById(R.id.layoutCurrentdiff60);
        curdiff_layout[2] = v.findViewById(R.id.layoutCurrentdiff85);

        curdiff_diffcurrentvalue[0] =v.findViewById(R.id.curdiff_diffcurrentvalue20);
        curdiff_diffcurrentvalue[1] =v.findViewById(R.id.curdiff_diffcurrentvalue60);
        curdiff_diffcurrentvalue[2] =v.findViewById(R.id.curdiff_diffcurrentvalue85);

        curdiff_diffmaxvalue[0] =v.findViewById(R.id.curdiff_diffmaxvalue20);
        curdiff_diffmaxvalue[1] =v.findViewById(R.id.curdiff_diffmaxvalue60);
        curdiff_diffmaxvalue[2] =v.findViewById(R.id.curdiff_diffmaxvalue85);

        curdiff_diffminvalue[0] =v.findViewById(R.id.curdiff_diffminvalue20);
        curdiff_diffminvalue[1] =v.findViewById(R.id.curdiff_diffminvalue60);
        curdiff_diffminvalue[2] =v.findViewById(R.id.curdiff_diffminvalue85);

        curdiff_diffname =v.findViewById(R.id.curdiff_diffname);
        id =v.findViewById(R.id.id);
        diffgeo =v.findViewById(R.id.diff_geo);

        currentValue =v.findViewById(R.id.currentvalue);
        diffValue =v.findViewById(R.id.diffvalue);
        passOrfail =v.findViewById(R.id.passorfail);

        // This list comes from the fragment layout; the list dialog's listView comes from the
        // popup layout and is a separate view.
        listview =v.findViewById(R.id.difflistview);
        curMeasure_point = v.findViewById(R.id.cur_measure_point);
        measure_points = v.findViewById(R.id.measure_point);
        // Result list that showDataase, the clear button and the long-press delete all refill with
        // a fresh adapter.
        passorfailListview = v.findViewById(R.id.passorfaillistview);
    }
}
