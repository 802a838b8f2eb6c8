/*
 * Declares an empty final class with no fields or methods.
 */
package cn.drabevex.queue.ui.bluetooth;

public final class BluetoothPrinterSettingContentActivity$2$$ExternalSyntheticBackport0 {}
