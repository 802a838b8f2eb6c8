package cn.drabevex.queue.ui.bluetooth;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Parcel;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.Charset;
import java.util.Set;
import java.util.UUID;

/**
 * A ticket printer paired with the phone for each test of the class that holds it as a rule
 * (Robolectric's Bluetooth shadows), with Bluetooth on and its permissions granted. What the app
 * writes to the printer's socket lands on the paper, read back as the ticket's text: ESC/POS
 * commands left out, a raster image shown as "[image]".
 */
public class BondedPrinter extends ExternalResource {
    public static final String MAC = "DC:0D:30:12:34:56";
    public BluetoothSocket socket;
    private final PipedInputStream paper = new PipedInputStream(1 << 20);

    @Override
    protected void before() throws IOException {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(MAC);
        shadowOf(device).setName("GP-58 Printer");
        Parcel imaging = Parcel.obtain();
        imaging.writeInt(BluetoothClass.Device.Major.IMAGING | 0x80);
        imaging.setDataPosition(0);
        shadowOf(device).setBluetoothClass(BluetoothClass.CREATOR.createFromParcel(imaging));
        shadowOf(adapter).setBondedDevices(Set.of(device));
        socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        shadowOf(socket).setOutputStream(new PipedOutputStream(paper));
    }

    /** Closes the app's open printer connections, which outlive a test in static fields. */
    @Override
    protected void after() {
        BluetoothPrinterUtils.closeSocket("ticket");
        BluetoothPrinterUtils.closeSocket("label");
    }

    /** The text printed since the last call. */
    public String printed() throws IOException {
        byte[] b = new byte[paper.available()];
        paper.read(b, 0, b.length);
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        for (int i = 0; i < b.length; i++) {
            if (b[i] == 0x1B && b[i + 1] == 0x40) {
                i += 1;
            } else if (b[i] == 0x1B && b[i + 1] == 0x61 || b[i] == 0x1D && b[i + 1] == 0x21) {
                i += 2;
            } else if (b[i] == 0x1D && b[i + 1] == 0x76) {
                i += 7 + ((b[i + 4] & 0xFF) + (b[i + 5] & 0xFF) * 256) * ((b[i + 6] & 0xFF) + (b[i + 7] & 0xFF) * 256);
                text.writeBytes("[image]".getBytes());
            } else {
                text.write(b[i]);
            }
        }
        return new String(text.toByteArray(), Charset.forName("GB18030"));
    }
}
