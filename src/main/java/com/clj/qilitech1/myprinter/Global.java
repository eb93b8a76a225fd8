package com.clj.qilitech1.myprinter;

/**
 * Texts of the printer part shown to the user.
 */
public class Global {
    public static final String toast_notconnect = "打印机未连接，请先连接蓝牙打印机";
}
