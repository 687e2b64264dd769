/*
 * Declares an empty utility class with no fields or methods.
 */
package com.tallerex.mobile.utils;

public class AlertsUtil {
}
