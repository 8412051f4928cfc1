/*
 * Checks that a mail batch swaps out-of-range start hours, minutes and frequency, and a null name,
 * for fallback values, while in-range values and a given name are kept as passed.
 */
package com.obmerix.mail;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The range rules of a mail batch's settings.
 */
public class BioMate_EmailBatchTest {

    @Test
    public void outOfRangeSettingsFallBack() {
        // Hour 24 and minute 75 lie just past 23 and 59, which the second batch uses to show that
        // the upper edges are still kept.
        BioMate_EmailBatch theBad = new BioMate_EmailBatch(null, "q", "t.txt", "t.html", "s", "x",
                                                           null, 24, 75, -5, false);

        assertEquals(6, theBad.getStartTimeHrs());
        assertEquals(0, theBad.getStartTimeMins());
        assertEquals(0, theBad.getFrequency());
        assertEquals("", theBad.getName());

        BioMate_EmailBatch theGood = new BioMate_EmailBatch("daily", "q", "t.txt", "t.html", "s",
                                                            "x", null, 23, 59, 1, true);

        assertEquals(23, theGood.getStartTimeHrs());
        assertEquals(59, theGood.getStartTimeMins());
        assertEquals(1, theGood.getFrequency());
        assertEquals("daily", theGood.getName());
    }
}
