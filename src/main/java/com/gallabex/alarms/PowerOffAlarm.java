/*
 * Empty class with no fields or methods.
 */
package com.gallabex.alarms;

public class PowerOffAlarm {
}
