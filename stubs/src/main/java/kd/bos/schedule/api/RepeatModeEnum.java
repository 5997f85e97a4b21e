/*
 * Stand-in for the platform's plan repeat modes.
 */
package kd.bos.schedule.api;

public enum RepeatModeEnum {
    ByDays, ByWeeks, ByMonths
}
