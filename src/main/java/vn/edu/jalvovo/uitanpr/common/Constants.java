/*
 * Shared numeric constants: two text sizes, a default speed limit of 80, and multipliers of 3600
 * and 0.001.
 */
package vn.edu.jalvovo.uitanpr.common;

public interface Constants {
    public static final int TEXT_SIZE_LARGE = 80;
    public static final int TEXT_SIZE_SMALL = 15;
    public static final int DEFAULT_SPEED_LIMIT = 80;
    public static final int HOUR_MULTIPLIER = 3600;
    public static final double UNIT_MULTIPLIERS = .001;
}
