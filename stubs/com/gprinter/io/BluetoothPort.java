// Stand-in for the Gprinter SDK (com.gprinter, not served by Maven Central): a printer reached over
// Bluetooth, an RFCOMM socket to its Serial Port Profile service.
package com.gprinter.io;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.gprinter.bean.PrinterDevices;

import java.io.IOException;
import java.util.UUID;

public class BluetoothPort {
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final PrinterDevices printerDevices;
    private BluetoothSocket socket;

    public BluetoothPort(PrinterDevices printerDevices) {
        this.printerDevices = printerDevices;
    }

    public PrinterDevices getPrinterDevices() {
        return printerDevices;
    }

    /** Connects, blocking; true when the socket is open. */
    public boolean openPort() {
        printerDevices.getCallbackListener().onConnecting();
        try {
            BluetoothAdapter adapter = ((BluetoothManager) printerDevices.getContext()
                    .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
            adapter.cancelDiscovery();
            socket = adapter.getRemoteDevice(printerDevices.getMacAddress()).createRfcommSocketToServiceRecord(SPP_UUID);
            socket.connect();
        } catch (IOException | RuntimeException e) {
            closePort();
            printerDevices.getCallbackListener().onFailure();
            return false;
        }
        printerDevices.getCallbackListener().onSuccess(printerDevices);
        return true;
    }

    public void closePort() {
        if (socket != null) {
            boolean connected = socket.isConnected();
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            socket = null;
            if (connected) {
                printerDevices.getCallbackListener().onDisconnect();
            }
        }
    }

    public boolean getConnectStatus() {
        return socket != null && socket.isConnected();
    }

    /** Writes the bytes now; a failed write closes the port. */
    public void writeDataImmediately(byte[] data) throws IOException {
        if (!getConnectStatus()) {
            throw new IOException("Printer not connected");
        }
        try {
            socket.getOutputStream().write(data);
            socket.getOutputStream().flush();
        } catch (IOException e) {
            closePort();
            throw e;
        }
    }
}
