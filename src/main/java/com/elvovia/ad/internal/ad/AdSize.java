/*
 * Describes ad dimensions and classifies them into a SizeType. The constructor derives sizeType
 * from width and height through fromSize, and toAdSize goes back from a fixed SizeType to an
 * AdSize by parsing the constant's name.
 */
package com.elvovia.ad.internal.ad;

public class AdSize {

    public enum SizeType {
        W320_H180(1),
        W640_H360(2),
        W300_H250(3),
        W600_H500(4),
        W180_H320(5),
        W360_H640(6),
        W250_H300(7),
        W500_H600(8),
        FREE_SIZE(9);

        SizeType(int value) {}
    }

    public final int width;
    public final int height;
    public final SizeType sizeType;

    /**
     * Only an exact pair matches a fixed type, and order matters: 300x250 gives W300_H250, 250x300
     * gives W250_H300, and 301x250 falls to FREE_SIZE.
     */
    public static SizeType fromSize(int width, int height) {
        if (width == 320 && height == 180) {
            return SizeType.W320_H180;
        } else if (width == 640 && height == 360) {
            return SizeType.W640_H360;
        } else if (width == 300 && height == 250) {
            return SizeType.W300_H250;
        } else if (width == 600 && height == 500) {
            return SizeType.W600_H500;
        } else if (width == 180 && height == 320) {
            return SizeType.W180_H320;
        } else if (width == 360 && height == 640) {
            return SizeType.W360_H640;
        } else if (width == 250 && height == 300) {
            return SizeType.W250_H300;
        } else if (width == 500 && height == 600) {
            return SizeType.W500_H600;
        } else {
            return SizeType.FREE_SIZE;
        }
    }

    public static AdSize toAdSize(SizeType sizeType) {
        if (sizeType == SizeType.FREE_SIZE) {
            throw new IllegalArgumentException("Require non-FREE_SIZE");
        } else {
            try {
                // Relies on the format of the constant name: "W640_H360" splits into "W640" and
                // "H360", and dropping the first letter gives 640 and 360. Renaming a constant
                // breaks this, and any parse failure becomes an IllegalArgumentException.
                int width = Integer.parseInt(sizeType.toString().split("_")[0].substring(1));
                int height = Integer.parseInt(sizeType.toString().split("_")[1].substring(1));
                return new AdSize(width, height);
            } catch (Throwable ex) {
                throw new IllegalArgumentException("Unexpected SizeType");
            }
        }
    }

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
        this.sizeType = AdSize.fromSize(width, height);
    }
}
