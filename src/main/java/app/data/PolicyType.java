/*
 * Kinds of device-management policy; DeviceUtils always reports Default.
 */
package app.data;

public enum PolicyType {
    Default,
    AirWatch
}
