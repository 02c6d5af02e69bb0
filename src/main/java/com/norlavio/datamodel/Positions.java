package com.norlavio.datamodel;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * List of samples with helpers for building the request array.
 */
public class Positions extends ArrayList<Position> {
    public String getStringArrayOfObject() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("[");

        for (Position position : this) {
            stringBuilder.append(position.toString());
            stringBuilder.append(",");
        }

        // drop the trailing comma, but never the opening bracket
        if (stringBuilder.length() > 1) {
            stringBuilder.deleteCharAt(stringBuilder.length() - 1);
        }

        stringBuilder.append("]");

        return stringBuilder.toString();
    }

    public String getStringArrayObjectBySize(int size) {
        // Asking for more items than the list holds returns "", not "[]".
        if(size > this.size()) {return "";}

        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("[");

        for (int i = 0; i < size; i++) {
            stringBuilder.append(this.get(i).toString());
            stringBuilder.append(",");
        }

        // drop the trailing comma, but never the opening bracket
        if (stringBuilder.length() > 1) {
            stringBuilder.deleteCharAt(stringBuilder.length() - 1);
        }

        stringBuilder.append("]");

        return stringBuilder.toString();
    }

    public int getZeroSpeedPositionsPercent() {
        int zeroCount = 0;

        for (Position position : this) {
            if (position.speed == 0) { zeroCount++; }
        }

        // Integer percentage rounded down, e.g. 3 of 7 gives 42; an empty list throws
        // ArithmeticException.
        return 100 * zeroCount / this.size();
    }

    public void removeZeroSpeedPositions() {
        Iterator<Position> it = iterator();

        while (it.hasNext()) {
            Position position = it.next();
            if (position.speed == 0) { it.remove();}
        }

        System.out.println("---- 0 speed positions removed");
    }

    /**
     * Keeps the first sample, then the first one whose time is no more than 3 before the next
     * expected slot, and counts the next slot from each kept sample. With interval 60 and first
     * time 1000, a sample at 1058 is kept and the slot moves to 1118; after a gap, the first sample
     * is kept and the slots follow it. A time of 0 on a sample makes the next sample restart the
     * sequence.
     */
    public Positions getSubPositionsByInterval(long interval) {
        Positions result = new Positions();
        long nextTime = 0;

        for (Position position : this) {

            if (nextTime == 0) {
                nextTime = position.generated + interval;
                result.add(position);
            } else if((nextTime - position.generated) <= 3) {
                nextTime = position.generated + interval;
                result.add(position);
            }
        }

        return result;
    }

    /**
     * Uses neither this list nor its contents; it returns a new list of copies at one spot with
     * speed 0.
     */
    public Positions createPositionsFromOnePosition(Position position, String visibility, long startTime, long finishTime, long interval) {
        Positions positions = new Positions();

        // A non-positive interval would loop forever, so a single sample at startTime is returned.
        if (interval <= 0) {
            positions.add(new Position(visibility, position.latitude, position.longitude, startTime, 0));
            return positions;
        }

        long time = startTime;
        // Stops once 30 or fewer remain, e.g. start 0, finish 100, interval 30 gives times 0, 30
        // and 60.
        while (((finishTime - time) > 30)) {
            positions.add(new Position(visibility, position.latitude, position.longitude, time, 0));

            time += interval;
        }

        return positions;
    }

    public void truncateToFirstNSize(int size) {
        // A size larger than the list leaves it unchanged.
        if(size > this.size()) {return ;}

        Positions newOne = new Positions();

        for (int i = 0; i < size; i++) {
            newOne.add(this.get(i));
        }

        this.clear();

        this.addAll(newOne);
    }

}
