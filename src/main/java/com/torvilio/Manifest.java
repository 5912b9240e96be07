/*
 * Holds the app's custom permission name as a string constant.
 */
package com.torvilio;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String PERMISSION="com.torvilio.UpdateAlertService.PERMISSION";
    }
}
