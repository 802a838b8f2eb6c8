// Stand-in for the Gprinter SDK (com.gprinter, not served by Maven Central): connection events of a port.
package com.gprinter.utils;

import com.gprinter.bean.PrinterDevices;

public interface CallbackListener {
    void onConnecting();

    void onCheckCommand();

    void onSuccess(PrinterDevices printerDevices);

    void onReceive(byte[] bytes);

    void onFailure();

    void onDisconnect();
}
