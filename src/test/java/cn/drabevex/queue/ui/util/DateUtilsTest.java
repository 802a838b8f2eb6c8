/*
 * Pins DateUtils.isWithinDays(first, second, days): the two times may come in either order, and a
 * null time, a date without a time of day or a negative day count each give false.
 */
package cn.drabevex.queue.ui.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The 7-day rule that decides whether a deduction can still be cancelled. */
public class DateUtilsTest {

    @Test
    public void countsCalendarDaysInEitherOrder() {
        // Seven calendar days apart but only six days and one second elapsed counts as within 7,
        // in both argument orders; eight days apart does not.
        assertTrue(DateUtils.isWithinDays("2024-03-01 23:59:59", "2024-03-08 00:00:00", 7));
        assertTrue(DateUtils.isWithinDays("2024-03-08 00:00:00", "2024-03-01 23:59:59", 7));
        assertFalse(DateUtils.isWithinDays("2024-03-01 00:00:00", "2024-03-09 00:00:00", 7));
    }

    @Test
    public void refusesMissingOrUnparseableTimes() {
        assertFalse(DateUtils.isWithinDays(null, "2024-03-01 00:00:00", 7));
        assertFalse(DateUtils.isWithinDays("2024-03-01", "2024-03-01 00:00:00", 7));
        assertFalse(DateUtils.isWithinDays("2024-03-01 00:00:00", "2024-03-01 00:00:00", -1));
    }
}
