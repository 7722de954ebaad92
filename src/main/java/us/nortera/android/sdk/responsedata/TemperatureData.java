package us.nortera.android.sdk.responsedata;

/**
 * The die's temperature in degrees Celsius.
 */
public class TemperatureData {
    public long timestamp;
    public float temperature;
}
