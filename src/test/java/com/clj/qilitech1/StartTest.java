package com.clj.qilitech1;

import com.clj.qilitech1.host.Host;
import com.clj.qilitech1.host.MeterStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class StartTest {
    @Test
    public void scanConnectAndMeasure() {
        MeterStandIn meter = new MeterStandIn(3);
        meter.setSample(45.2, 88.1, 93.0);
        Host host = Host.start(meter);
        String out = host.exec("show", "tapitem device_list 0", "tap glossvalue60", "show");
        System.out.println(out);
        assertTrue(out, out.contains("88.1"));
    }
}
