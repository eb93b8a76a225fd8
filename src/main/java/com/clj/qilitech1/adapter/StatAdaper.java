/*
 * Binds a list of StatData items to rows that show a 1-based row number and, for each of three
 * angle blocks, a label plus current, max, min, average, range and std values to one decimal
 * place. getView inflates a new row only when none is handed in for reuse. It looks up every child
 * view once into a ViewHolder, stores that holder as the row's tag, and reads it back for reused
 * rows. Which angle blocks are visible is decided on every bind from static state:
 * NavigatorActivity.CurrentConnModel, MainFragment.MuiltyGeo and MainFragment.CurrentGeoInfo.
 */
package com.clj.qilitech1.adapter;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.clj.qilitech1.R;
import com.clj.qilitech1.StatData;
import com.clj.qilitech1.operation.MainFragment;
import com.clj.qilitech1.operation.NavigatorActivity;

import java.util.List;

/**
 * The adapter uses the raw ArrayAdapter type, so getItem returns Object and getView casts it. The
 * backing list must hold only StatData, or binding throws ClassCastException.
 */
public class StatAdaper extends ArrayAdapter {
    /**
     * The id passed as textViewResourceId is inflated as a whole row. It must be a layout that
     * contains every view id looked up in getView.
     */
    private int resourceID;

    TextView[] geoinfo = new TextView[3];

    /**
     * The list is handed to ArrayAdapter, which backs getItem and the row count. The id is kept
     * for inflating rows.
     */
    public StatAdaper( @NonNull Context context, int textViewResourceId,  @NonNull List objects)
    {
        super(context, textViewResourceId, objects);
        resourceID  = textViewResourceId;
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public  @NonNull
    View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent)
    {
            // The cast happens before the convertView check, so a wrong item type fails even for
            // reused rows.
            StatData statData = (StatData)getItem(position);
            View view;
            ViewHolder viewholder;

            // Only a fresh row pays for inflation and the eighteen-plus findViewById lookups.
            // inflate gets the parent for layout params, but attachToRoot is false because the
            // list attaches the returned row itself.
            if(convertView == null)
            {
                view = LayoutInflater.from(getContext()).inflate(resourceID, parent, false);
                viewholder = new ViewHolder();

                viewholder.geoinfolayout20 = (LinearLayout)view.findViewById(R.id.stat_layout20);
                viewholder.geoinfolayout60 = (LinearLayout)view.findViewById(R.id.stat_layout60);
                viewholder.geoinfolayout85 = (LinearLayout)view.findViewById(R.id.stat_layout85);

                viewholder.id = (TextView) view.findViewById(R.id.stat_list_id);
                viewholder.geoinfo[0] = (TextView) view.findViewById(R.id.stat_geoinfo20);
                viewholder.geoinfo[1] = (TextView)view.findViewById(R.id.stat_geoinfo60);
                viewholder.geoinfo[2] = (TextView) view.findViewById(R.id.stat_geoinfo85);

                viewholder.currentvalue[0] = (TextView)view.findViewById(R.id.current_value20);
                viewholder.currentvalue[1] = (TextView)view.findViewById(R.id.current_value60);
                viewholder.currentvalue[2] = (TextView)view.findViewById(R.id.current_value85);

                viewholder.maxvalue[0] = (TextView) view.findViewById(R.id.stat_list_maxvalue20);
                viewholder.maxvalue[1] = (TextView) view.findViewById(R.id.stat_list_maxvalue60);
                viewholder.maxvalue[2] = (TextView) view.findViewById(R.id.stat_list_maxvalue85);

                viewholder.minvalue[0] = (TextView) view.findViewById(R.id.stat_list_minvalue20);
                viewholder.minvalue[1] = (TextView) view.findViewById(R.id.stat_list_minvalue60);
                viewholder.minvalue[2] = (TextView) view.findViewById(R.id.stat_list_minvalue85);

                viewholder.averagevalue[0] = (TextView) view.findViewById(R.id.stat_list_averagevslue20);
                viewholder.averagevalue[1] = (TextView) view.findViewById(R.id.stat_list_averagevslue60);
                viewholder.averagevalue[2] = (TextView) view.findViewById(R.id.stat_list_averagevslue85);

                viewholder.rangevalue[0] = (TextView) view.findViewById(R.id.stat_list_rangevalue20);
                viewholder.rangevalue[1] = (TextView) view.findViewById(R.id.stat_list_rangevalue60);
                viewholder.rangevalue[2] = (TextView) view.findViewById(R.id.stat_list_rangevalue85);

                viewholder.stdvalue[0] = (TextView) view.findViewById(R.id.stat_list_statvalue20);
                viewholder.stdvalue[1] = (TextView) view.findViewById(R.id.stat_list_statvalue60);
                viewholder.stdvalue[2] = (TextView) view.findViewById(R.id.stat_list_statvalue85);

                // Storing the holder as the tag is what lets the reuse branch below skip every
                // lookup.
                view.setTag(viewholder);
        }else
            {
                view = convertView;
                // The row is assumed to be one this adapter inflated, since the tag is cast
                // straight to ViewHolder.
                viewholder = (ViewHolder)view.getTag();
            }

            // Visibility is decided on every bind, as a recycled row may have been hidden for
            // another mode or angle: all three layouts are shown first. In mode 1, or mode 3
            // without MuiltyGeo, only the 60 layout stays visible.
            viewholder.geoinfolayout20.setVisibility(LinearLayout.VISIBLE);
            viewholder.geoinfolayout60.setVisibility(LinearLayout.VISIBLE);
            viewholder.geoinfolayout85.setVisibility(LinearLayout.VISIBLE);
            // If CurrentConnModel is 1, only the 60 block shows whatever MuiltyGeo holds. Any mode
            // other than 1 or 3 leaves all three blocks visible.
            if(NavigatorActivity.CurrentConnModel ==1 || ( NavigatorActivity.CurrentConnModel ==3 && !MainFragment.MuiltyGeo) )
            {
                viewholder.geoinfolayout20.setVisibility(LinearLayout.GONE);
                viewholder.geoinfolayout85.setVisibility(LinearLayout.GONE);
           }else if (NavigatorActivity.CurrentConnModel ==3 &&  MainFragment.MuiltyGeo)
            {
                // Values 0 to 2 keep a single block (0 keeps 20, 1 keeps 60, 2 keeps 85). Values 3
                // to 5 hide one block (3 keeps 20 and 60, 4 keeps 60 and 85, 5 keeps 20 and 85).
                // Any other value keeps all three. These static fields are read only here, so a
                // change shows only after the rows are bound again.
                switch (MainFragment.CurrentGeoInfo)
                {
                    case 0:
                        viewholder.geoinfolayout60.setVisibility(LinearLayout.GONE);
                        viewholder.geoinfolayout85.setVisibility(LinearLayout.GONE);

                        break;

                    case 1:
                        viewholder.geoinfolayout20.setVisibility(LinearLayout.GONE);
                        viewholder.geoinfolayout85.setVisibility(LinearLayout.GONE);

                        break;

                    case 2:
                        viewholder.geoinfolayout20.setVisibility(LinearLayout.GONE);
                        viewholder.geoinfolayout60.setVisibility(LinearLayout.GONE);

                        break;

                    case 3:
                        viewholder.geoinfolayout85.setVisibility(LinearLayout.GONE);
                        break;

                    case 4:
                        viewholder.geoinfolayout20.setVisibility(LinearLayout.GONE);
                        break;

                    case 5:
                        viewholder.geoinfolayout60.setVisibility(LinearLayout.GONE);
                        break;

                    default:
                        break;
                }
            }

            // The number is the position plus one, so position 0 shows "1". This follows list
            // order rather than any field of the item.
            viewholder.id.setText(String.valueOf(position+1));

            // All three blocks get their text even when some are hidden, so a later visibility
            // change needs no extra data.
            viewholder.geoinfo[0].setText(statData.getGeoinfo20());
            viewholder.geoinfo[1].setText(statData.getGeoinfo60());
            viewholder.geoinfo[2].setText(statData.getGeoinfo85());

            // "%.1f" rounds to one decimal, so 23.46 shows "23.5". It uses the default locale, so
            // the separator may be a comma. The getters must return a floating-point type, or
            // format throws IllegalFormatConversionException.
            viewholder.currentvalue[0].setText(String.format("%.1f",statData.getCurrentvalue20()));
            viewholder.currentvalue[1].setText(String.format("%.1f",statData.getCurrentvalue60()));
            viewholder.currentvalue[2].setText(String.format("%.1f",statData.getCurrentvalue85()));

            viewholder.maxvalue[0].setText(String.format("%.1f",statData.getMaxvalue20()));
            viewholder.maxvalue[1].setText(String.format("%.1f",statData.getMaxvalue60()));
            viewholder.maxvalue[2].setText(String.format("%.1f",statData.getMaxvalue85()));

            viewholder.minvalue[0].setText(String.format("%.1f",statData.getMinvalue20()));
            viewholder.minvalue[1].setText(String.format("%.1f",statData.getMinvalue60()));
            viewholder.minvalue[2].setText(String.format("%.1f",statData.getMinvalue85()));

            viewholder.averagevalue[0].setText(String.format("%.1f",statData.getAveragevalue20()));
            viewholder.averagevalue[1].setText(String.format("%.1f",statData.getAveragevalue60()));
            viewholder.averagevalue[2].setText(String.format("%.1f",statData.getAveragevalue85()));

            viewholder.rangevalue[0].setText(String.format("%.1f",statData.getRangevalue20()));
            viewholder.rangevalue[1].setText(String.format("%.1f",statData.getRangevalue60()));
            viewholder.rangevalue[2].setText(String.format("%.1f",statData.getRangevalue85()));

            viewholder.stdvalue[0].setText(String.format("%.1f",statData.getStdvalue20()));
            viewholder.stdvalue[1].setText(String.format("%.1f",statData.getStdvalue60()));
            viewholder.stdvalue[2].setText(String.format("%.1f",statData.getStdvalue85()));

            return view;
   }

    /**
     * Caches one row's views. Each array has one slot per angle (20°, 60°, 85°), filled when the
     * row is inflated.
     */
    class ViewHolder
    {
        /**
         * This TextView shows the 1-based row number.
         */
        TextView id;
        TextView[] geoinfo;
        TextView[] currentvalue;
        TextView[] maxvalue;
        TextView[] minvalue;
        TextView[] averagevalue;
        TextView[] rangevalue;
        TextView[] stdvalue;
        /**
         * These are the per-angle containers whose visibility getView toggles. The TextViews
         * inside them hold that angle's values.
         */
        LinearLayout geoinfolayout20,geoinfolayout60,geoinfolayout85;

        /**
         * Three-slot arrays are allocated here so getView can fill indices 0 to 2 right away. A
         * null array would fail on the first store.
         */
        ViewHolder(){
            geoinfo = new TextView[3];
            currentvalue = new TextView[3];
            maxvalue = new TextView[3];
            minvalue = new TextView[3];
            averagevalue = new TextView[3];
            rangevalue = new TextView[3];
            stdvalue = new TextView[3];
        }
    }
}
