/*
 * Numeric server error codes compared with ResponseResultDataModel.errorCode; the three negative
 * ones are exactly those needLogout checks.
 */
package com.norlavio.interfaces;

public @interface ErrorCode {
    int OK = 0;
    int MISSING_AUTH = - 32651;
    int INVALID_AUTH = - 32652;
    int MISSING_INTEGRITY = - 32653;
    int UNKNOWN_PHONE_NUMBER = 2;
    int UNSUPPORTABLE_VERSION = 3;
    int PARAMETER_MISSING = 1;
    int EMPTY_POSITIONS = 4;
    int POSITION_IS_MALFORMED = 5;
}
