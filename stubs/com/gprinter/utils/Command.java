// Stand-in for the Gprinter SDK (com.gprinter, not served by Maven Central): the printer command language of a device.
package com.gprinter.utils;

public enum Command {
    ESC
}
