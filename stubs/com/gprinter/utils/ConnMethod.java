// Stand-in for the Gprinter SDK (com.gprinter, not served by Maven Central): how a device is reached.
package com.gprinter.utils;

public enum ConnMethod {
    BLUETOOTH
}
