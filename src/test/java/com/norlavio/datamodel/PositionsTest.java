/*
 * Exercises Positions, a list of Position, through interval thinning, the zero-speed share and
 * removal, filling a span from one position, truncation and JSON text. The at helper builds
 * visible samples at one point with the given generated times and speed time % 7, so a time
 * divisible by 7 has speed 0; times reads the generated values back in order.
 */
package com.norlavio.datamodel;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class PositionsTest {
    private static Positions at(long... times) {
        Positions positions = new Positions();
        for (long time : times) {
            positions.add(new Position("visible", 41.5, -87.25, time, (int) (time % 7)));
        }
        return positions;
    }

    private static List<Long> times(Positions positions) {
        List<Long> times = new ArrayList<>();
        for (Position position : positions) {
            times.add(position.generated);
        }
        return times;
    }

    @Test
    public void intervalThinningKeepsSamplesWithinThreeSecondsOfEachSlot() {
        // With 60 s slots from 1000: 1058 is within 3 s of 1060 and 1118 is within 3 s of the next
        // slot, while 1030 and 1090 fall between slots; 1200 arrives after the next slot has
        // passed and is still kept.
        assertEquals(List.of(1000L, 1058L, 1118L, 1200L), times(at(1000, 1030, 1058, 1090, 1118, 1200).getSubPositionsByInterval(60)));
        // After a gap the slots follow the first late sample.
        assertEquals(List.of(1000L, 1200L, 1258L), times(at(1000, 1200, 1205, 1210, 1250, 1258).getSubPositionsByInterval(60)));
    }

    @Test
    public void zeroSpeedShareIsRoundedDownAndZeroSpeedSamplesAreRemoved() {
        // The speeds are 0, 0, 0, 1, 2, 3, 4; three of seven is 42.86 percent, which is reported
        // as 42.
        Positions positions = at(7, 14, 21, 1, 2, 3, 4);
        assertEquals(42, positions.getZeroSpeedPositionsPercent());
        positions.removeZeroSpeedPositions();
        assertEquals(List.of(1L, 2L, 3L, 4L), times(positions));
    }

    @Test
    public void onePositionFillsTheSpanWithStandingCopies() {
        Position position = new Position("visible", 41.5, -87.25, 5, 9);
        // From 0 to 100 in 30 s steps gives 0, 30 and 60; each copy takes the visibility passed
        // in, speed 0 and the original coordinates.
        Positions filled = new Positions().createPositionsFromOnePosition(position, "invisible", 0, 100, 30);
        assertEquals(List.of(0L, 30L, 60L), times(filled));
        for (Position copy : filled) {
            assertEquals("invisible", copy.visibility);
            assertEquals(0, copy.speed);
            assertEquals(41.5, copy.latitude, 0);
        }
        // An interval of 0 gives a single copy at the start time, 40.
        assertEquals(List.of(40L), times(new Positions().createPositionsFromOnePosition(position, "visible", 40, 100, 0)));
    }

    @Test
    public void truncationKeepsTheFirstSamplesAndIgnoresLargerSizes() {
        Positions positions = at(1, 2, 3);
        // A size larger than the list leaves the list as it is; a smaller size keeps the first
        // samples.
        positions.truncateToFirstNSize(5);
        assertEquals(3, positions.size());
        positions.truncateToFirstNSize(2);
        assertEquals(List.of(1L, 2L), times(positions));
    }

    @Test
    public void jsonArrayMatchesWhatGsonReadsBack() {
        Positions positions = at(1, 2);
        Positions read = new Gson().fromJson(positions.getStringArrayOfObject(), Positions.class);
        assertEquals(times(positions), times(read));
        assertEquals("visible", read.get(1).visibility);
        assertEquals(2, read.get(1).speed);
        assertEquals("[]", new Positions().getStringArrayOfObject());
        // Asking for one position gives the first position's text in brackets; asking for more
        // positions than the list holds gives "".
        assertEquals("[" + positions.get(0) + "]", positions.getStringArrayObjectBySize(1));
        assertEquals("", positions.getStringArrayObjectBySize(3));
    }
}
