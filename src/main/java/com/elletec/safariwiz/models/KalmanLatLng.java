package com.elletec.safariwiz.models;

/**
 * One-state Kalman filter over latitude and longitude. The estimate's variance, in square metres,
 * grows with the time since the last fix and the speed, and each fix is blended in by the ratio of
 * that variance to the fix's own accuracy.
 */
public class KalmanLatLng
{
    private static final float MIN_ACCURACY = 1.0f;

    private final float qMetresPerSecond;
    private long timeStampMilliseconds;
    private double lat;
    private double lng;
    /**
     * Negative until the first fix is taken.
     */
    private float variance = -1;
    public int consecutiveRejectCount = 0;

    public KalmanLatLng(float qMetresPerSecond)
    {
        this.qMetresPerSecond = qMetresPerSecond;
    }

    public double get_lat() {
        return lat;
    }

    public double get_lng() {
        return lng;
    }

    public void Process(double latMeasurement, double lngMeasurement, float accuracy, long timeStampMilliseconds, float speedMetresPerSecond)
    {
        if (accuracy < MIN_ACCURACY)
            accuracy = MIN_ACCURACY;

        if (variance < 0) {
            // The first fix is taken as it is.
            this.timeStampMilliseconds = timeStampMilliseconds;
            lat = latMeasurement;
            lng = lngMeasurement;
            variance = accuracy * accuracy;
            return;
        }

        long timeIncMilliseconds = timeStampMilliseconds - this.timeStampMilliseconds;
        if (timeIncMilliseconds > 0) {
            float q = Math.max(qMetresPerSecond, speedMetresPerSecond);
            variance += timeIncMilliseconds * q * q / 1000;
            this.timeStampMilliseconds = timeStampMilliseconds;
        }

        float k = variance / (variance + accuracy * accuracy);
        lat += k * (latMeasurement - lat);
        lng += k * (lngMeasurement - lng);
        variance = (1 - k) * variance;
    }
}
