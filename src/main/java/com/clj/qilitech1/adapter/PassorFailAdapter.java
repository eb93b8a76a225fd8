/*
 * Binds each PassorFailData item to a list row. For each of the 20°, 60° and 85° geometries the
 * row gives the current value, a difference value, a qualified or unqualified verdict with a
 * matching icon, and a pass percentage. Rows are inflated only when no view is offered for reuse,
 * and their views are cached in a ViewHolder stored as the tag. Which geometry columns appear is
 * not taken from the item. It comes from static state shared with other screens
 * (NavigatorActivity.CurrentConnModel, MainFragment.MuiltyGeo and MainFragment.CurrentGeoInfo),
 * read afresh on each bind, so a change there shows on rows bound afterwards.
 */
package com.clj.qilitech1.adapter;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.icu.text.DecimalFormat;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.clj.qilitech1.PassorFailData;
import com.clj.qilitech1.R;
import com.clj.qilitech1.operation.MainFragment;
import com.clj.qilitech1.operation.NavigatorActivity;

import java.util.List;

public class PassorFailAdapter extends ArrayAdapter<PassorFailData> {
    private int resourceID;
    public PassorFailAdapter(@NonNull Context context, int textViewResourceId, @NonNull List<PassorFailData> objects) {
        super(context, textViewResourceId, objects);
        resourceID = textViewResourceId;
    }
    /**
     * The android.icu DecimalFormat used here exists only from API 24, hence the API annotations;
     * this method must not be reached on older releases.
     */
    @SuppressLint("DefaultLocale")
    @TargetApi(Build.VERSION_CODES.N)
    @RequiresApi(api = Build.VERSION_CODES.N)
    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView,@NonNull ViewGroup parent) {
        PassorFailData passorFailData = getItem(position);
        View view;
        ViewHolder viewholder;
        // The pattern multiplies by 100 and keeps at least three integer digits and one decimal,
        // so 0.5 formats as "050.0%" and 0.123 as "012.3%". A new formatter is built on every
        // bind.
        DecimalFormat df = new DecimalFormat("000.0%");
        if(convertView==null){
            view = LayoutInflater.from(getContext()).inflate(resourceID,parent,false);
            viewholder = new ViewHolder();
            viewholder.diffid = (TextView)view.findViewById(R.id.passorfail_list_id);

            // Index 0, 1 and 2 are the 20°, 60° and 85° columns in every holder array.
            viewholder.diffgeoinfolayout[0] = (LinearLayout)view.findViewById(R.id.passfail_layout20);
            viewholder.diffgeoinfolayout[1] = (LinearLayout)view.findViewById(R.id.passfail_layout60);
            viewholder.diffgeoinfolayout[2] = (LinearLayout)view.findViewById(R.id.passfail_layout85);

            viewholder.geoinfo[0] = (TextView)view.findViewById(R.id.passorfail_geoinfo20);
            viewholder.geoinfo[1] = (TextView)view.findViewById(R.id.passorfail_geoinfo60);
            viewholder.geoinfo[2] = (TextView)view.findViewById(R.id.passorfail_geoinfo85);
            viewholder.value[0] = (TextView)view.findViewById(R.id.passorfail_currentvalue20);
            viewholder.value[1] = (TextView)view.findViewById(R.id.passorfail_currentvalue60);
            viewholder.value[2] = (TextView)view.findViewById(R.id.passorfail_currentvalue85);
            viewholder.diffvalue[0] = (TextView)view.findViewById(R.id.passorfail_diffvalue20);
            viewholder.diffvalue[1] = (TextView)view.findViewById(R.id.passorfail_diffvalue60);
            viewholder.diffvalue[2] = (TextView)view.findViewById(R.id.passorfail_diffvalue85);
            viewholder.passorfail[0] = (TextView)view.findViewById(R.id.passorfail_passorfail20);
            viewholder.passorfail[1] = (TextView)view.findViewById(R.id.passorfail_passorfail60);
            viewholder.passorfail[2] = (TextView)view.findViewById(R.id.passorfail_passorfail85);
            viewholder.img_passorfail[0]=(ImageView)view.findViewById(R.id.passorfail_image20);
            viewholder.img_passorfail[1]=(ImageView)view.findViewById(R.id.passorfail_image60);
            viewholder.img_passorfail[2]=(ImageView)view.findViewById(R.id.passorfail_image85);
            viewholder.percentofpass[0] = (TextView)view.findViewById(R.id.passorfail_percentofpass20);
            viewholder.percentofpass[1] = (TextView)view.findViewById(R.id.passorfail_percentofpass60);
            viewholder.percentofpass[2] = (TextView)view.findViewById(R.id.passorfail_percentofpass85);

            view.setTag(viewholder);
        }
        else{
            view=convertView;
            viewholder = (ViewHolder) view.getTag();
        }
        // Column visibility is set on every bind from the global model and geometry state, as a
        // reused row may have been hidden for another mode or angle: all three are shown first.
        for (LinearLayout layout : viewholder.diffgeoinfolayout) {
            layout.setVisibility(View.VISIBLE);
        }
        // Hide the geometry columns that the connected device model does not measure
        if(NavigatorActivity.CurrentConnModel == 1 || (NavigatorActivity.CurrentConnModel == 3 && !MainFragment.MuiltyGeo)){
            viewholder.diffgeoinfolayout[0].setVisibility(View.GONE);
            viewholder.diffgeoinfolayout[2].setVisibility(View.GONE);
        }else{
            // In multi-geometry mode on model 3, the current geometry code picks the columns: 0, 1
            // and 2 keep only 20°, 60° or 85°; 3 keeps 20°/60°; 4 keeps 60°/85°; 5 keeps 20°/85°.
            // Any other code, such as 6, keeps all three. Any model other than 1 and 3 also shows
            // all three.
            if(NavigatorActivity.CurrentConnModel == 3 && MainFragment.MuiltyGeo){
                switch(MainFragment.CurrentGeoInfo){
                    case 0:
                        viewholder.diffgeoinfolayout[1].setVisibility(View.GONE);
                        viewholder.diffgeoinfolayout[2].setVisibility(View.GONE);
                        break;
                    case 1:
                        viewholder.diffgeoinfolayout[0].setVisibility(View.GONE);
                        viewholder.diffgeoinfolayout[2].setVisibility(View.GONE);
                        break;
                    case 2:
                        viewholder.diffgeoinfolayout[0].setVisibility(View.GONE);
                        viewholder.diffgeoinfolayout[1].setVisibility(View.GONE);
                        break;
                    case 3:
                        viewholder.diffgeoinfolayout[2].setVisibility(View.GONE);
                        break;
                    case 4:
                        viewholder.diffgeoinfolayout[0].setVisibility(View.GONE);
                        break;
                    case 5:
                        viewholder.diffgeoinfolayout[1].setVisibility(View.GONE);
                        break;
                    default:
                        break;
                }
            }
        }
        // Text is written for all three geometries whether or not their column is hidden; hiding
        // affects only what is displayed.
        viewholder.diffid.setText(String.valueOf(position+1));
        viewholder.geoinfo[0].setText("20°");
        viewholder.geoinfo[1].setText("60°");
        viewholder.geoinfo[2].setText("85°");
        // "%.1f" formats with the default locale; for example, 45.67 becomes "45.7".
        viewholder.value[0].setText(String.format("%.1f",passorFailData.getPassorfailvalue20()));
        viewholder.value[1].setText(String.format("%.1f",passorFailData.getPassorfailvalue60()));
        viewholder.value[2].setText(String.format("%.1f",passorFailData.getPassorfailvalue85()));
        viewholder.diffvalue[0].setText(String.format("%.1f",passorFailData.getPassorfaildiffvalue20()));
        viewholder.diffvalue[1].setText(String.format("%.1f",passorFailData.getPassorfaildiffvalue60()));
        viewholder.diffvalue[2].setText(String.format("%.1f",passorFailData.getPassorfaildiffvalue85()));
        // Each verdict branch sets both the text and the icon, so a recycled row never pairs the
        // previous item's icon with a new label.
        if(passorFailData.isHappyorsad20()){
            viewholder.passorfail[0].setText(R.string.qualified);
            viewholder.img_passorfail[0].setImageResource(R.mipmap.happy_48px);
        }else{
            viewholder.passorfail[0].setText(R.string.unqualified);
            viewholder.img_passorfail[0].setImageResource(R.mipmap.sad_48px);
        }
        if(passorFailData.isHappyorsad60()){
            viewholder.passorfail[1].setText(R.string.qualified);
            viewholder.img_passorfail[1].setImageResource(R.mipmap.happy_48px);
        }else{
            viewholder.passorfail[1].setText(R.string.unqualified);
            viewholder.img_passorfail[1].setImageResource(R.mipmap.sad_48px);
        }
        if(passorFailData.isHappyorsad85()){
            viewholder.passorfail[2].setText(R.string.qualified);
            viewholder.img_passorfail[2].setImageResource(R.mipmap.happy_48px);
        }else{
            viewholder.passorfail[2].setText(R.string.unqualified);
            viewholder.img_passorfail[2].setImageResource(R.mipmap.sad_48px);
        }
        // Values are shown scaled by 100: a stored 0.875 appears as "087.5%", and a stored 87.5 as
        // "8750.0%".
        viewholder.percentofpass[0].setText(df.format(passorFailData.getPercentofpassvalue20()));
        viewholder.percentofpass[1].setText(df.format(passorFailData.getPercentofpassvalue60()));
        viewholder.percentofpass[2].setText(df.format(passorFailData.getPercentofpassvalue85()));

        return view;
    }
    /**
     * Holds the row's views. It is created once per inflated row, and each array is allocated with
     * the holder and filled during inflation.
     */
    class ViewHolder{
        TextView diffid;
        /**
         * Containers toggled by the visibility logic; the other arrays are only given text or
         * images.
         */
        LinearLayout[] diffgeoinfolayout=new LinearLayout[3];
        TextView[] geoinfo = new TextView[3];
        TextView[] value = new TextView[3];
        TextView[] diffvalue= new TextView[3];
        TextView[] passorfail = new TextView[3];
        ImageView[] img_passorfail = new ImageView[3];
        TextView[] percentofpass = new TextView[3];
    }
}
