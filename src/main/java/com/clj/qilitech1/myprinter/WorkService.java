package com.clj.qilitech1.myprinter;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the printer's work thread for the whole app. NavigatorActivity starts it, so
 * workThread exists before the settings connect a printer or a page prints. The results of
 * the work thread go to every handler added with addHandler.
 */
public class WorkService extends Service {
    public static WorkThread workThread;
    private static final List<Handler> targetHandlers = new CopyOnWriteArrayList<Handler>();

    @Override
    public void onCreate() {
        super.onCreate();
        workThread = new WorkThread();
        workThread.start();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        workThread.disconnectBt();
        workThread.quitSafely();
        targetHandlers.clear();
        super.onDestroy();
    }

    public static void addHandler(Handler handler) {
        if (!targetHandlers.contains(handler)) {
            targetHandlers.add(handler);
        }
    }

    /**
     * Sends what/arg1 to every added handler; each gets it on its own looper.
     */
    static void notifyHandlers(int what, int arg1) {
        for (Handler handler : targetHandlers) {
            handler.obtainMessage(what, arg1, 0).sendToTarget();
        }
    }
}
