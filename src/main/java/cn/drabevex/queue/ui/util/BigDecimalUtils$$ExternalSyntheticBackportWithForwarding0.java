/*
 * Declares an empty final class with no fields or methods.
 */
package cn.drabevex.queue.ui.util;

public final class BigDecimalUtils$$ExternalSyntheticBackportWithForwarding0 {
}
