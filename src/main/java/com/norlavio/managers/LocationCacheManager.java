/*
 * Records device locations as one JSON line per sample in files under a locations directory and
 * periodically condenses them. cacheLocation and cachePosition append to a file. analyzeLocations
 * reads the raw "cacheTemp" file, then either thins moving samples by an interval or builds
 * stationary ones from the last known position, appends the outcome to "cache", and drops the
 * lines it consumed from "cacheTemp". File work is guarded by synchronized(this), and
 * mLastPosition carries the last known position from one analysis to the next.
 */
package com.norlavio.managers;

import android.location.Location;

import com.google.gson.Gson;
import com.norlavio.R;
import com.norlavio.common.Constants;
import com.norlavio.datamodel.Position;
import com.norlavio.datamodel.Positions;
import com.norlavio.lib.DataCache;
import com.norlavio.lib.FileTools;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class LocationCacheManager {

    private static final long INTERVAL = 60;
    /**
     * Share of zero-speed samples, in percent, at or above which a batch is treated as stationary.
     */
    private static final int PERCENT = 90;

    /**
     * Never reassigned: setLastPosition passes the new position to setPosition on this instance,
     * so getLastPosition keeps returning the same object.
     */
    private Position mLastPosition = new Position();

    public LocationCacheManager() {
        FileTools.createDirectory(Constants.LOCATION_DIRECTORY_NAME);
    }

    public void setLastPosition(Position position){
        mLastPosition.setPosition(position);
    }

    public Position getLastPosition(){
        return mLastPosition;
    }

    public void analyzeLocations(){

        String cached = readFromCache("cacheTemp");

        System.out.println(cached);

        // one JSON object per line -> JSON array, dropping the trailing separator
        cached = "[" + cached.replace("\n",",").replaceAll(".$","");
        // For example "{a}\n{b}\n" becomes "{a},{b}," then "{a},{b}" and finally "[{a},{b}]".
        cached += "]";

        Gson gson = new Gson();

        Positions positions = gson.fromJson(cached, Positions.class);
        Positions result = new Positions();

        // Nothing read, such as no sample since the last run, leaves nothing to analyse.
        if (positions == null || positions.isEmpty()){
            return;
        }

        int perc = positions.getZeroSpeedPositionsPercent();
        // Counted before zero-speed samples are removed, so every line that was read is later
        // deleted. Deleting by count leaves in place any lines appended after the read.
        int toDeleteNumber = positions.size();

        if (perc < PERCENT){
            positions.removeZeroSpeedPositions();
            result = positions.getSubPositionsByInterval(INTERVAL);
            // The newest thinned sample becomes the starting point for a later stationary batch.
            setLastPosition(result.get(result.size() - 1));
        } else {
            if (mLastPosition.isEmpty){
                setLastPosition(positions.get(0));
            }

            // Stationary batch: fills the span from the first to the last sample time with
            // positions built from the last known position, using the first sample's visibility.
            result = positions.createPositionsFromOnePosition(mLastPosition,
                    positions.get(0).visibility,
                    positions.get(0).generated,
                    positions.get(positions.size() - 1).generated,
                    INTERVAL);
        }

        for (Position position : result){
            cachePosition(position, "cache");

        }

        removeFromCache(toDeleteNumber, "cacheTemp");

    }

    public void cacheLocation(Location location, String fileName) {
        synchronized (this) {

            Position position = new Position();

            // Rounds to at most 7 decimals by formatting and parsing back, with the point that
            // parseDouble reads whatever the device's locale.
            DecimalFormat decimalFormat = new DecimalFormat(".#######", DecimalFormatSymbols.getInstance(Locale.US));
            position.latitude = Double.parseDouble(decimalFormat.format(location.getLatitude()));
            position.longitude = Double.parseDouble(decimalFormat.format(location.getLongitude()));
            // Location time is in milliseconds; dividing gives whole seconds, so 12345678 becomes
            // 12345.
            position.generated = location.getTime() / 1000;
            // The cast truncates, so 3.9 becomes 3.
            position.speed = ((int) location.getSpeed());

            // A missing locationState counts as enabled. Only the hidden state yields "invisible";
            // any other value gives "visible".
            int locationState = DataCache.getInt("locationState") != null ? DataCache.getInt("locationState") : R.string.str_location_enabled;

            if (locationState == R.string.str_location_enabled) {
                position.visibility = "visible";

            } else if (locationState == R.string.str_location_hidden) {
                position.visibility = "invisible";

            } else {
                position.visibility = "visible";
            }
            cachePosition(position,fileName);
        }
    }

    public void cachePosition(Position position, String fileName){


        synchronized (this) {
            String text = position.toString();

            String filePath = FileTools.getExternalFilesDir() + "/locations/" + fileName;

            // Every entry ends with a newline so readers can split the file into lines.
            if (!FileTools.exists(filePath)){

                FileTools.writeToFile(text + "\n", filePath);
            }else {

                FileTools.appendToFile(filePath, text + "\n");
            }

        }
    }

    //#############################################################
    //#_____________________Sorting with Quicksort________________#
    //#############################################################

    int partition(int arr[], int left, int right)
    {
        // Lomuto partition around the last element: for [3,1,2] the pivot 2 ends at index 1,
        // giving [1,2,3], and 1 is returned.
        int pivot = arr[right];
        int i = left - 1;
        int tmp;

        for (int j = left; j <= right - 1; j++) {
            if (arr[j] < pivot) {
                i++;
                tmp = arr[i];
                arr[i] = arr[j];
                arr[j] = tmp;
            }
        }

        i++;
        tmp = arr[i];
        arr[i] = arr[right];
        arr[right] = tmp;

        return i;
    }

    void quickSort(int array[], int left, int right) {
        // Bounds are inclusive, so a whole array is sorted with left 0 and right length - 1.
        if (left < right) {
            int index = partition(array, left, right);
            quickSort(array, left, index - 1);
            quickSort(array, index + 1, right);
        }
    }

    //#################################################
    //_______________________Cache work____________________#
    //#################################################

    public String readFromCache(String fileName){

        synchronized (this) {

            String filePath = FileTools.getExternalFilesDir() + "/locations/" + fileName;

            return FileTools.getFileText(filePath);
        }
    }

    /**
     *
     * @param count defines the number of first deleting lines
     */
    public void removeFromCache( int count, String fileName){

        synchronized (this) {
            int i = 0;
            int deleteCount = 0;

            String text = readFromCache(fileName);
            String[] lines = text.split("\n");

            for (String line : lines){

                if (i >= count){
                    break;
                }

                // The +1 counts the newline removed by split; for "ab\ncd\nef\n" and count 2 the
                // offset is 6 and "ef\n" remains.
                deleteCount += line.length() + 1;
                i++;

            }

            // A count of zero leaves the file untouched.
            if (deleteCount > 0){
                FileTools.writeToFile(text.substring(deleteCount), FileTools.getExternalFilesDir() + "/locations/" + fileName);
            }
        }
    }
}
