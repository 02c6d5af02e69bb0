/*
 * Holds the server path and the method-name strings for requests, with the names grouped under
 * Methods.
 */
package com.norlavio.common;

public class ApiSettings {
    public static final String LX_PATH = "api/insert-driver-mobile-messages" ;

    /**
     * Methods is an inner class, but its fields are compile-time constants, so code reads them as
     * ApiSettings.Methods.NAME with no instance.
     */
    public class Methods {
        public static final String GET_DRIVER_INFO = "getDriverInfo";
        public static final String TRIGGER_CONTACT_PROCESS = "triggerContactProcess";
        public static final String REQUEST_SMS = "requestSmsCode";
        public static final String INSERT_DRIVER_POSITIONS = "insertDriverPositions";
        public static final String INSERT_DRIVER_POSITIONS_WITH_SPEED = "insertDriverPositionsWithSpeed";
    }

}
