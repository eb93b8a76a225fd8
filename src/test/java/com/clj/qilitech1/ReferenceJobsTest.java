package com.clj.qilitech1;

import com.clj.qilitech1.host.Host;
import com.clj.qilitech1.host.MeterStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class ReferenceJobsTest {
    @Test public void ref() {
        Host host = Host.start(new MeterStandIn(3));
        System.out.println(host.exec("tapitem device_list 0", "tap passfail_mode", "tap adddiff", "button positive", "tap adddiff", "type input_diffvalue60 60.0", "button positive",
           "tap adddiff", "type input_diff_name 基准01", "button positive",
           "tap difflist", "show", "tapitem difflistview 1", "show"));
        host.activity().finish();
        Host again = Host.start(new MeterStandIn(3));
        System.out.println(again.exec("tapitem device_list 0", "tap passfail_mode", "show", "tap difflist", "longtapitem difflistview 1", "show", "tapitem select_dialog_listview 1", "button positive", "show",
          "type input_diff_name 基准X", "type input_diffvalue60 61.5", "button positive", "show", "tap difflist", "show", "longtapitem difflistview 0", "button positive", "show", "button positive", "show"));
    }
}
