/*
 * Result payload of a server reply, with predicates that classify errorCode against the ErrorCode
 * constants.
 */
package com.norlavio.datamodel.responseData;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.norlavio.interfaces.ErrorCode;

import java.util.List;

public class ResponseResultDataModel {
    @SerializedName("error_message")
    public String errorMessage;

    @SerializedName("error_code")
    public int errorCode = 0;

    @SerializedName("message_to_user")
    public String messageToUser;

    @SerializedName("sms_status")
    public String smsStatus;

    @SerializedName("driver_name")
    public String driverName;

    @SerializedName("company_name")
    public String companyName;

    @SerializedName("tractor_unit_no")
    public String tractorUnitNo;

    private List<Integer> errors;

    public boolean isSuccessful() {
        // Success needs all three: code OK, an error message that is null or empty, and no listed
        // errors. errorCode 0 with error_message "x" still fails.
        if (errorCode != ErrorCode.OK || !TextUtils.isEmpty(errorMessage) || (errors != null && !errors.isEmpty())) {
            return false;
        }

        return true;
    }

    public boolean isPhoneNumberUnknown() {
        return errorCode == ErrorCode.UNKNOWN_PHONE_NUMBER;
    }

    public boolean needLogout() {
        // Any of the three auth or integrity codes, all negative, means logout.
        return (errorCode == ErrorCode.INVALID_AUTH || errorCode == ErrorCode.MISSING_INTEGRITY || errorCode == ErrorCode.MISSING_AUTH);
    }

    public boolean isAppOutdated() {
        return errorCode == ErrorCode.UNSUPPORTABLE_VERSION;
    }
}
