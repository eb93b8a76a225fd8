package com.clj.qilitech1.myprinter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;

import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Holds the Bluetooth serial-port (SPP) link to the printer. Connect, write and print jobs
 * run one after another on this thread's looper, never on the main thread.
 * Results: what=100005 after connectBt (arg1 1 = connected), what=100101 after a write
 * (arg1 1 = sent), to the handlers added with WorkService.addHandler.
 */
public class WorkThread extends HandlerThread {
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    public static final int CMD_WRITE = 100100;
    public static final int CMD_PRINT_BITMAP = 100108;
    public static final int MSG_CONNECT_RESULT = 100005;
    public static final int MSG_WRITE_RESULT = 100101;

    private Handler workHandler;
    private BluetoothSocket socket;
    private OutputStream os;
    private volatile boolean connected;

    WorkThread() {
        super("WorkThread");
    }

    private synchronized Handler workHandler() {
        if (workHandler == null) {
            workHandler = new Handler(getLooper());
        }
        return workHandler;
    }

    public void connectBt(final String mac) {
        workHandler().post(new Runnable() {
            @Override
            public void run() {
                close();
                int result = 0;
                try {
                    BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
                    socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                    socket.connect();
                    os = socket.getOutputStream();
                    connected = true;
                    result = 1;
                } catch (IOException | RuntimeException e) {
                    close();
                }
                WorkService.notifyHandlers(MSG_CONNECT_RESULT, result);
            }
        });
    }

    public void disconnectBt() {
        connected = false;
        workHandler().post(new Runnable() {
            @Override
            public void run() {
                close();
            }
        });
    }

    /**
     * The app opens only Bluetooth printer links, so there is no BLE, network or USB printer
     * link to close.
     */
    public void disconnectBle() {
    }

    public void disconnectNet() {
    }

    public void disconnectUsb() {
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * 100100: write bytes ("bytespara1", offset "intpara1", count "intpara2").
     * 100108: print the Bitmap "parce1" as a raster image, at most "intpara1" dots wide,
     * raster mode "intpara2" (0 normal).
     */
    public void handleCmd(int cmd, Bundle data) {
        switch (cmd) {
            case CMD_WRITE: {
                final byte[] buffer = data.getByteArray("bytespara1");
                final int offset = data.getInt("intpara1");
                final int count = data.getInt("intpara2");
                workHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        WorkService.notifyHandlers(MSG_WRITE_RESULT, write(buffer, offset, count) ? 1 : 0);
                    }
                });
                break;
            }
            case CMD_PRINT_BITMAP: {
                final Bitmap bitmap = data.getParcelable("parce1");
                final int width = data.getInt("intpara1");
                final int mode = data.getInt("intpara2");
                workHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        byte[] raster = rasterImage(bitmap, width, mode);
                        write(raster, 0, raster.length);
                    }
                });
                break;
            }
            default:
                break;
        }
    }

    private boolean write(byte[] buffer, int offset, int count) {
        if (!connected) {
            return false;
        }
        try {
            os.write(buffer, offset, count);
            os.flush();
            return true;
        } catch (IOException e) {
            close();
            return false;
        }
    }

    private void close() {
        connected = false;
        try {
            if (os != null) {
                os.close();
            }
        } catch (IOException e) {
        }
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
        }
        os = null;
        socket = null;
    }

    /**
     * ESC/POS raster image GS v 0: 1D 76 30 m xL xH yL yH, then xL + xH * 256 bytes per row,
     * the leftmost dot in the high bit, 1 = black. A bitmap wider than maxWidth dots is scaled
     * down to it; dark, opaque pixels print.
     */
    private static byte[] rasterImage(Bitmap bitmap, int maxWidth, int mode) {
        if (bitmap.getWidth() > maxWidth) {
            bitmap = Bitmap.createScaledBitmap(bitmap, maxWidth, bitmap.getHeight() * maxWidth / bitmap.getWidth(), true);
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int rowBytes = (width + 7) / 8;
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] raster = new byte[8 + rowBytes * height];
        raster[0] = 0x1d;
        raster[1] = 0x76;
        raster[2] = 0x30;
        raster[3] = (byte) mode;
        raster[4] = (byte) rowBytes;
        raster[5] = (byte) (rowBytes >> 8);
        raster[6] = (byte) height;
        raster[7] = (byte) (height >> 8);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = pixels[y * width + x];
                int gray = (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000;
                if (Color.alpha(c) >= 128 && gray < 128) {
                    raster[8 + y * rowBytes + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        return raster;
    }
}
