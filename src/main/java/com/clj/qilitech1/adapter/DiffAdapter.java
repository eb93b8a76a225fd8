/*
 * Binds each DiffData item to a list row. Each row shows its one-based index and name, and for
 * each of the 20°, 60° and 85° geometries a value, a maximum and a minimum. Row views are inflated
 * only when none is offered for reuse, and their text views are cached in a ViewHolder kept as the
 * view's tag. Every row shows all three geometries; no column is hidden or cleared.
 */
package com.clj.qilitech1.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.clj.qilitech1.DiffData;
import com.clj.qilitech1.R;

import java.util.List;

public class DiffAdapter extends ArrayAdapter<DiffData> {
    /**
     * Row layout id, stored from the constructor and inflated in getView.
     */
    private int resourceID;
    public DiffAdapter(@NonNull Context context, int textViewResourceId, @NonNull List<DiffData> objects) {
        super(context, textViewResourceId, objects);
        resourceID = textViewResourceId;
    }

    /**
     * The lint suppression covers the String.format calls below. These use the device's default
     * locale, so the decimal separator may be a comma.
     */
    @SuppressLint("DefaultLocale")
    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView,@NonNull ViewGroup parent) {
        DiffData diffData = getItem(position);
        View view;
        ViewHolder viewholder;
        if(convertView==null){
            view = LayoutInflater.from(getContext()).inflate(resourceID,parent,false);
            viewholder = new ViewHolder();
            viewholder.diff_id = (TextView)view.findViewById(R.id.difflist_id);
            viewholder.diff_name = (TextView)view.findViewById(R.id.difflist_name);
            // Holder arrays are indexed 0, 1 and 2 for the 20°, 60° and 85° views of the layout.
            // The arrays exist as soon as the holder is created, so only their slots are filled
            // here.
            viewholder.diff_geoinfo[0] = (TextView)view.findViewById(R.id.difflist_geo20);
            viewholder.diff_geoinfo[1] = (TextView)view.findViewById(R.id.difflist_geo60);
            viewholder.diff_geoinfo[2] = (TextView)view.findViewById(R.id.difflist_geo85);
            viewholder.diff_value[0] = (TextView)view.findViewById(R.id.difflist_value20);
            viewholder.diff_value[1] = (TextView)view.findViewById(R.id.difflist_value60);
            viewholder.diff_value[2] = (TextView)view.findViewById(R.id.difflist_value85);
            viewholder.diff_maxvalue[0] = (TextView)view.findViewById(R.id.difflist_maxvalue20);
            viewholder.diff_maxvalue[1] = (TextView)view.findViewById(R.id.difflist_maxvalue60);
            viewholder.diff_maxvalue[2] = (TextView)view.findViewById(R.id.difflist_maxvalue85);
            viewholder.diff_minvalue[0] = (TextView)view.findViewById(R.id.difflist_minvalue20);
            viewholder.diff_minvalue[1] = (TextView)view.findViewById(R.id.difflist_minvalue60);
            viewholder.diff_minvalue[2] = (TextView)view.findViewById(R.id.difflist_minvalue85);
            view.setTag(viewholder);
        }
        else{
            view=convertView;
            viewholder = (DiffAdapter.ViewHolder) view.getTag();
        }
        // Every field is rewritten on each bind, so a recycled row keeps nothing from its earlier
        // item; the geometry labels are fixed text.
        viewholder.diff_id.setText(String.valueOf(position+1));
        viewholder.diff_name.setText(diffData.getDiffname());
        viewholder.diff_geoinfo[0].setText("20°");
        viewholder.diff_geoinfo[1].setText("60°");
        viewholder.diff_geoinfo[2].setText("85°");
        // Each value is rounded to one decimal; for example, 3.27 shows as "3.3".
        viewholder.diff_value[0].setText(String.format("%.1f", diffData.getDiffvalue20()));
        viewholder.diff_value[1].setText(String.format("%.1f", diffData.getDiffvalue60()));
        viewholder.diff_value[2].setText(String.format("%.1f", diffData.getDiffvalue85()));
        viewholder.diff_maxvalue[0].setText(String.format("%.1f", diffData.getDiffmaxvalue20()));
        viewholder.diff_maxvalue[1].setText(String.format("%.1f", diffData.getDiffmaxvalue60()));
        viewholder.diff_maxvalue[2].setText(String.format("%.1f", diffData.getDiffmaxvalue85()));
        viewholder.diff_minvalue[0].setText(String.format("%.1f", diffData.getDiffminvalue20()));
        viewholder.diff_minvalue[1].setText(String.format("%.1f", diffData.getDiffminvalue60()));
        viewholder.diff_minvalue[2].setText(String.format("%.1f", diffData.getDiffminvalue85()));

        return view;
    }
    /**
     * Caches the row's views; the three-element arrays group the per-geometry views so the binding
     * above can address them by index.
     */
    class ViewHolder{
        TextView diff_id;
        TextView diff_name;
        TextView[] diff_geoinfo = new TextView[3];
        TextView[] diff_value = new TextView[3];
        TextView[] diff_maxvalue = new TextView[3];
        TextView[] diff_minvalue = new TextView[3];
    }
}
