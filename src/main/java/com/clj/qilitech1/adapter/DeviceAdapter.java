/*
 * Backs the scan result list: the caller adds each device as it is found and clears the list
 * before a new scan, and each call redraws the list through notifyDataSetChanged. getView fills
 * Android's built-in two-line row with the name on top and the MAC address below, inflating a row
 * only when no recycled one is offered.
 */
package com.clj.qilitech1.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.clj.fastble.data.BleDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter for the meters found by a scan, each row showing the advertised name and the MAC
 * address. Rows are reused through a ViewHolder kept in the view tag.
 */
public class DeviceAdapter extends BaseAdapter {
    private Context context;
    /**
     * Rows appear in the order addDevice was called; repeats are kept as given, so any filtering
     * is up to the caller.
     */
    private List<BleDevice> bleDeviceList = new ArrayList<>();

    public DeviceAdapter(Context context) {
        this.context = context;
    }

    public void addDevice(BleDevice bleDevice) {
        bleDeviceList.add(bleDevice);
        notifyDataSetChanged();
    }

    public void clear() {
        bleDeviceList.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return bleDeviceList.size();
    }

    @Override
    public BleDevice getItem(int position) {
        return bleDeviceList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids shift after clear and are not stable across scans.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BleDevice bleDevice = getItem(position);
        View view;
        ViewHolder viewholder;
        // A recycled row already carries its ViewHolder in the tag, so only a fresh row needs
        // inflating and its two TextViews looked up.
        if(convertView==null){
            view = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2,parent,false);
            viewholder = new ViewHolder();
            viewholder.device_name = (TextView)view.findViewById(android.R.id.text1);
            viewholder.device_mac = (TextView)view.findViewById(android.R.id.text2);
            view.setTag(viewholder);
        }
        else{
            view=convertView;
            viewholder = (ViewHolder) view.getTag();
        }
        // Both texts are set on every call, so a reused row never shows the previous device's name
        // or address.
        viewholder.device_name.setText(bleDevice.getName());
        viewholder.device_mac.setText(bleDevice.getMac());
        return view;
    }
    class ViewHolder{
        TextView device_name;
        TextView device_mac;
    }
}
