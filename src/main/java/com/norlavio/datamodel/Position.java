/*
 * One location sample holding visibility, coordinates, generation time and speed. Gson names come
 * from the annotations, and toString builds the same JSON text by hand.
 */
package com.norlavio.datamodel;

import com.google.gson.annotations.SerializedName;

public class Position {
    @SerializedName("visibility")
    public String visibility;

    @SerializedName("lat")
    public double latitude;

    @SerializedName("lng")
    public double longitude;

    @SerializedName("generated")
    public long generated;

    @SerializedName("speed")
    public int speed;

    /**
     * transient keeps this flag out of Gson output. It becomes false only through the full
     * constructor or setPosition with a non-null argument, so the no-arg constructor leaves it
     * true.
     */
    public transient boolean isEmpty = true;

    public Position() {}

    public Position(String visibility, double latitude, double longitude, long generated, int speed) {
        this.visibility = visibility;
        this.latitude = latitude;
        this.longitude = longitude;
        this.generated = generated;
        this.speed = speed;

        isEmpty = false;
    }

    @Override
    public String toString() {
        // Uses the same keys as the annotations, with visibility quoted and the numbers bare;
        // Positions joins these strings into JSON arrays.
        return "{" +
                "\"visibility\":\"" + visibility +'\"' +
                ",\"lat\":" + latitude +
                ",\"lng\":" + longitude +
                ",\"generated\":" + generated +
                ",\"speed\":" + speed +
                "}";
    }

    /**
     * Copies every field from another sample; a null argument leaves this object and its isEmpty
     * flag unchanged.
     */
    public void setPosition(Position position) {
        if (position != null) {
            visibility = position.visibility;
            latitude = position.latitude;
            longitude = position.longitude;
            generated = position.generated;
            speed = position.speed;

            isEmpty = false;
        }
    }
}
