/*
 * Stand-in for Google Play Services' exception for a Play Services the user could repair, which no
 * registry serves. Nothing here throws it, as Play Services is missing rather than broken.
 */
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
