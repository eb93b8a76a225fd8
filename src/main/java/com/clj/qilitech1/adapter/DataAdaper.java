/*
 * Binds each GlossData item of a list to one row, showing the row number, date, time, group and up
 * to three gloss values with their geometry labels. getView inflates the row layout only when the
 * list offers no view to reuse, caches its text views in a ViewHolder stored as the view's tag,
 * and on later calls reads the holder back. Which value columns show depends on each item's own
 * geometry code. Single-geometry rows are the exception: their label comes from the shared
 * MainFragment.CurrentGeoStr rather than from the item.
 */
package com.clj.qilitech1.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.clj.qilitech1.GlossData;
import com.clj.qilitech1.R;
import com.clj.qilitech1.operation.MainFragment;

import java.util.List;

public class DataAdaper extends ArrayAdapter<GlossData> {
    /**
     * Row layout resource, stored from the constructor, which also hands the same id to
     * ArrayAdapter; getView inflates it as the whole row.
     */
    private int resourceID;
    public DataAdaper(@NonNull Context context, int textViewResourceId, @NonNull List<GlossData> objects) {
        super(context, textViewResourceId, objects);
        resourceID = textViewResourceId;
    }
    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        GlossData glossData = getItem(position);
        View view;
        ViewHolder viewholder;
        // A null convertView means no row is available for reuse, so the layout is inflated and
        // its ten text views are looked up once; attachToRoot false lets the list add the row
        // itself while still using the parent's layout parameters.
        if(convertView==null){
            view = LayoutInflater.from(getContext()).inflate(resourceID,parent,false);
            viewholder = new ViewHolder();
            viewholder.list_count = (TextView)view.findViewById(R.id.list_count);
            viewholder.list_date = (TextView)view.findViewById(R.id.list_date);
            viewholder.list_time = (TextView)view.findViewById(R.id.list_time);
            viewholder.list_glossvalue20 = (TextView)view.findViewById(R.id.list_glossvalue20);
            viewholder.list_glossvalue60 = (TextView)view.findViewById(R.id.list_glossvalue60);
            viewholder.list_glossvalue85 = (TextView)view.findViewById(R.id.list_glossvalue85);
            viewholder.list_geometry20ico = (TextView)view.findViewById(R.id.list_geometry20_icon);
            viewholder.list_geometry60ico = (TextView)view.findViewById(R.id.list_geometry60_icon);
            viewholder.list_geometry85ico = (TextView)view.findViewById(R.id.list_geometry85_icon);
            viewholder.list_group = (TextView)view.findViewById(R.id.list_group);
            view.setTag(viewholder);
        }
        else{
            // Recycled rows return the holder tagged on them at inflation, so no lookups repeat;
            // the fields below are rewritten because they may still show an earlier item.
            view=convertView;
            viewholder = (ViewHolder) view.getTag();
        }

        // Row numbers are one-based: position 0 shows "1".
        viewholder.list_count.setText(String.valueOf(position+1));
        // The geometry code decides which value columns are shown: 0 to 2 use one column, 3 is
        // 20°/60°, 4 is 60°/85°, 5 is 20°/85° and 6 is all three. A reused row shows all columns
        // again first; the unused column of two is emptied. Other codes change no value column.
        viewholder.list_glossvalue20.setVisibility(View.VISIBLE);
        viewholder.list_glossvalue60.setVisibility(View.VISIBLE);
        viewholder.list_glossvalue85.setVisibility(View.VISIBLE);
        viewholder.list_geometry20ico.setVisibility(View.VISIBLE);
        viewholder.list_geometry60ico.setVisibility(View.VISIBLE);
        viewholder.list_geometry85ico.setVisibility(View.VISIBLE);
        // The code is read per item, so rows with different geometries can appear in one list.
        switch (glossData.getGeoInfo()){
            case 0:
            case 1:
            case 2:
                // Single geometry: only the middle column is shown, labelled with the current geometry
                viewholder.list_glossvalue20.setVisibility(View.GONE);
                viewholder.list_glossvalue85.setVisibility(View.GONE);
                viewholder.list_geometry20ico.setVisibility(View.GONE);
                viewholder.list_geometry85ico.setVisibility(View.GONE);
                // "%.1f" rounds the mean to one decimal using the default locale's separator, so a
                // mean of 12.34 shows as "12.3".
                viewholder.list_glossvalue60.setText(String.format("%.1f", glossData.getGlossvalue60Mean()));
                viewholder.list_geometry60ico.setText(MainFragment.CurrentGeoStr);
                break;
            case 3:
                viewholder.list_glossvalue20.setText(String.format("%.1f", glossData.getGlossvalue20Mean()));
                viewholder.list_glossvalue60.setText(String.format("%.1f", glossData.getGlossvalue60Mean()));
                viewholder.list_geometry20ico.setText("20°");
                viewholder.list_geometry60ico.setText("60°");
                // The unused 85° column is emptied but left visible, unlike the single-geometry
                // case, which hides its unused columns.
                viewholder.list_glossvalue85.setText("");
                viewholder.list_geometry85ico.setText("");
                break;
            case 4:
                viewholder.list_glossvalue60.setText(String.format("%.1f", glossData.getGlossvalue60Mean()));
                viewholder.list_glossvalue85.setText(String.format("%.1f", glossData.getGlossvalue85Mean()));
                viewholder.list_geometry60ico.setText("60°");
                viewholder.list_geometry85ico.setText("85°");
                viewholder.list_glossvalue20.setText("");
                viewholder.list_geometry20ico.setText("");
                break;
            case 5:
                viewholder.list_glossvalue20.setText(String.format("%.1f", glossData.getGlossvalue20Mean()));
                viewholder.list_glossvalue85.setText(String.format("%.1f", glossData.getGlossvalue85Mean()));
                viewholder.list_geometry20ico.setText("20°");
                viewholder.list_geometry85ico.setText("85°");
                viewholder.list_glossvalue60.setText("");
                viewholder.list_geometry60ico.setText("");
                break;
            case 6:
                // All three geometries are filled, so nothing needs clearing.
                viewholder.list_glossvalue20.setText(String.format("%.1f", glossData.getGlossvalue20Mean()));
                viewholder.list_glossvalue60.setText(String.format("%.1f", glossData.getGlossvalue60Mean()));
                viewholder.list_glossvalue85.setText(String.format("%.1f", glossData.getGlossvalue85Mean()));
                viewholder.list_geometry20ico.setText("20°");
                viewholder.list_geometry60ico.setText("60°");
                viewholder.list_geometry85ico.setText("85°");
                break;
            default:
                break;
        }

        // Date, time and group are set for every code, including codes the switch ignores.
        viewholder.list_date.setText(glossData.getDate());
        viewholder.list_time.setText(glossData.getTime());
        viewholder.list_group.setText(glossData.getGroupid());

        return view;
    }
    /**
     * Holds the row's text views, found once at inflation, so rebinding a recycled row needs no
     * view lookups.
     */
    class ViewHolder{
        TextView list_count;
        TextView list_date;
        TextView list_time;
        TextView list_glossvalue20;
        TextView list_glossvalue60;
        TextView list_glossvalue85;
        TextView list_geometry20ico;
        TextView list_geometry60ico;
        TextView list_geometry85ico;
        TextView list_group;
    }
}
