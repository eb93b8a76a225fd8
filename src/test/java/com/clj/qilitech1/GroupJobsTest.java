package com.clj.qilitech1;

import com.clj.qilitech1.host.Host;
import com.clj.qilitech1.host.MeterStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.litepal.crud.DataSupport;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class GroupJobsTest {
    private void go(MeterStandIn meter) {
        meter.setSample(45.2, 50.0, 93.0);
        Host host = Host.start(meter);
        System.out.println(host.exec("tapitem device_list 0", "tap addgroup", "type et_addgroup A", "button positive", "tap addgroup", "type et_addgroup B", "button positive",
            "tap addgroup", "button positive", "tap addgroup", "type et_addgroup A", "button positive", "show", "button negative",
            "tapitem group_list 1", "tap glossvalue60", "show", "type newSampleName s1", "button positive", "show"));
        System.out.println("METER " + meter.getGroups() + " sel " + meter.getSelectedGroup());
        for (GlossData g : DataSupport.findAll(GlossData.class)) System.out.println("GLOSS [" + g.getGroupid() + "] " + g.getGlossvalue60Mean());
        System.out.println(host.exec("longtapitem group_list 0", "show", "button positive", "show", "type et_addgroup B", "button positive", "show",
            "longtapitem group_list 0", "tapitem select_dialog_listview 2", "button positive", "show", "type et_addgroup C", "button positive", "show"));
        System.out.println("METER " + meter.getGroups() + " sel " + meter.getSelectedGroup());
        for (GlossData g : DataSupport.findAll(GlossData.class)) System.out.println("GLOSS [" + g.getGroupid() + "] " + g.getGlossvalue60Mean());
        System.out.println(host.exec("longtapitem group_list 0", "tapitem select_dialog_listview 1", "button positive", "show", "button positive", "show"));
        System.out.println("METER " + meter.getGroups() + " sel " + meter.getSelectedGroup());
        for (GlossData g : DataSupport.findAll(GlossData.class)) System.out.println("GLOSS [" + g.getGroupid() + "] " + g.getGlossvalue60Mean());
        for (GroupData g : DataSupport.findAll(GroupData.class)) System.out.println("GROUP [" + g.getGroupname() + "]");
    }
    @Test public void m3() { go(new MeterStandIn(3)); }
    @Test public void m1() { go(new MeterStandIn(1)); }
}
