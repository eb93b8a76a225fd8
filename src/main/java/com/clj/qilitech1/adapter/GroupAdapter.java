/*
 * Binds each GroupData item to a list row showing its one-based position, date, time and group
 * name. The row layout is inflated only when no recycled view is offered, and the four text views
 * are cached in a ViewHolder set as the view's tag.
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

import com.clj.qilitech1.GroupData;
import com.clj.qilitech1.R;

import java.util.List;

public class GroupAdapter extends ArrayAdapter<GroupData> {
    private int resourceID;
    public GroupAdapter(@NonNull Context context, int textViewResourceId, @NonNull List<GroupData> objects) {
        super(context, textViewResourceId, objects);
        resourceID = textViewResourceId;
    }
    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        GroupData groupData = getItem(position);
        View view;
        ViewHolder viewholder;
        // Only new rows are inflated and searched for views; recycled rows return their holder
        // from the tag.
        if(convertView==null){
            view = LayoutInflater.from(getContext()).inflate(resourceID,parent,false);
            viewholder = new ViewHolder();
            viewholder.group_id = (TextView)view.findViewById(R.id.list_group_id);
            viewholder.group_date = (TextView)view.findViewById(R.id.list_group_date);
            viewholder.group_time = (TextView)view.findViewById(R.id.list_group_time);
            viewholder.group_name = (TextView)view.findViewById(R.id.list_groupname);
            view.setTag(viewholder);
        }
        else{
            view=convertView;
            viewholder = (ViewHolder) view.getTag();
        }
        // The shown number is position plus one, so it follows list order rather than any id held
        // in the group data.
        viewholder.group_id.setText(String.valueOf(position+1));
        viewholder.group_date.setText(groupData.getDate());
        viewholder.group_time.setText(groupData.getTime());
        viewholder.group_name.setText(groupData.getGroupname());

        return view;
    }
    /**
     * Four cached text views, filled once per inflated row.
     */
    class ViewHolder{
        TextView group_id;
        TextView group_date;
        TextView group_time;
        TextView group_name;
    }
}
