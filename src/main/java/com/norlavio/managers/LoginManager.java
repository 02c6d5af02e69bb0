/*
 * Runs the phone-number sign-in: confirmPhone sends the number to request an SMS code, then
 * confirmCode turns the typed code into auth and integrity keys and fetches driver details. All
 * state passes through DataCache keys such as phoneNumber, id, auth, integrityKey, smsSent and
 * registered. As a result, confirmCode depends on the phoneNumber and id saved by a successful
 * confirmPhone. Each confirm method delegates to a proceed method that builds the request, then
 * maps the reply's error code to cache updates, dialogs and the caller's callback. logout clears
 * the session keys, and getIsLoggedIn reads registered.
 */
package com.norlavio.managers;

import android.content.Context;
import android.os.Build;

import com.norlavio.R;
import com.norlavio.common.ApiSettings;
import com.norlavio.common.Constants;
import com.norlavio.common.Dialogs;
import com.norlavio.core.AppContext;
import com.norlavio.datamodel.VerificationIntegrityData;
import com.norlavio.datamodel.requestData.VerificationDataModel;
import com.norlavio.datamodel.responseData.ResponseDataModel;
import com.norlavio.interfaces.Callback;
import com.norlavio.interfaces.ErrorCode;
import com.norlavio.lib.DataCache;
import com.norlavio.lib.DataHelper;
import com.norlavio.lib.EncryptionUtil;

import java.util.UUID;

public class LoginManager {

    private static LoginManager _instance;
    private static final int KEY_LENGTH =  32;

    private String code = UUID.randomUUID().toString().substring(0, 5);

    private LoginManager(){}

    /**
     * Lazily creates the single instance; synchronized so concurrent first calls cannot create
     * two.
     */
    public static synchronized LoginManager getInstance(){
        if (_instance == null){
            _instance = new LoginManager();
        }
        return _instance;
    }




    /**
     * The number is expected without a country code, since both proceedPhone and the
     * unknown-number request add "+1". Error codes other than the three handled leave the cache as
     * is and never reach completion.
     */
    public void confirmPhone(Context ctx, String phoneNumber, Callback<ResponseDataModel> completion){

        getInstance().proceedPhone(phoneNumber, new Callback<ResponseDataModel>() {
            @Override
            public void call(ResponseDataModel result) {

                System.out.println("--------- : " + result.toString());

                switch (result.result.errorCode) {

                    case ErrorCode.OK:
                        // The returned id is what proceedCode later sends along with the code.
                        DataCache.setData("id", result.id);
                        DataCache.setData("smsSent", "smsSent");

                        if (completion != null) {
                            completion.call(result);
                        }
                        break;

                    case ErrorCode.UNKNOWN_PHONE_NUMBER:
                        DataCache.setData("id", null);
                        DataCache.setData("smsSent", null);

                        // Handed to the error dialog with the TRIGGER_CONTACT_PROCESS method,
                        // while completion receives only the dialog title.
                        VerificationDataModel dataModel = new VerificationDataModel("+1" + phoneNumber, LoginManager.this.getDeviceInfo(), ApiSettings.Methods.TRIGGER_CONTACT_PROCESS, Constants.getDeviceId());

                        Dialogs.createInstance(AppContext.getLoadedInstance().getCurrentActivity()).showPhoneErrorDialog(ctx.getResources().getString(R.string.str_unknown_phone_title),
                                ctx.getResources().getString(R.string.str_unknown_phone_body), dataModel, null);

                        if (completion != null) {
                            completion.callError(ctx.getResources().getString(R.string.str_unknown_phone_title));
                        }
                        break;

                    case ErrorCode.UNSUPPORTABLE_VERSION:
                        DataCache.setData("id", null);
                        DataCache.setData("smsSent", null);

                        if (completion != null){
                            completion.callError("Unsuppordted version");
                        }
                        break;
                }
            }

            @Override
            public void callError(String message) {

                System.out.println("----- eeeee ---- : ");

                // On failure only id is cleared; smsSent and phoneNumber from earlier calls
                // remain.
                DataCache.setData("id", null);

                if (completion != null){
                    completion.callError(message);
                }

            }
        });
    }

    public void confirmCode(Context ctx, String code, Callback<ResponseDataModel> completion){

        getInstance().proceedCode(code, new Callback<ResponseDataModel>() {
            @Override
            public void call(ResponseDataModel result) {

                System.out.println("--------- : " + result.toString());

                switch (result.result.errorCode) {

                    case ErrorCode.OK:

                        DataCache.setData("driverName", result.result.driverName);
                        DataCache.setData("companyName", result.result.companyName);
                        DataCache.setData("tractorUnitNo", result.result.tractorUnitNo);
                        // registered takes the stored phone number, which includes the "+1"
                        // prefix; getIsLoggedIn treats any non-empty value as signed in.
                        DataCache.setData("registered", DataCache.getString("phoneNumber"));

                        if (completion != null){
                            completion.call(result);
                        }

                        break;

                    case ErrorCode.UNKNOWN_PHONE_NUMBER:
                    case ErrorCode.MISSING_AUTH:
                    case ErrorCode.INVALID_AUTH:
                    case ErrorCode.MISSING_INTEGRITY:

                        // Drops the keys derived from the code and the sent flag. completion is
                        // called only once the dialog invokes its callback.
                        DataCache.setData("auth", null);
                        DataCache.setData("integrityKey", null);
                        DataCache.setData("smsSent", null);

                        Dialogs dialog = Dialogs.createInstance(ctx);

                        dialog.showCodeErrorDialog(ctx.getResources().getString(R.string.str_error_auth_integrity_title),
                                ctx.getResources().getString(R.string.str_error_auth_integrity_body), () -> {

                            if (completion != null){
                                completion.callError(ctx.getResources().getString(R.string.str_error_auth_integrity_title));
                            }

                        });


                        break;

                }
            }

            @Override
            public void callError(String message) {

                // Unlike the error-code branch, this path leaves the cache unchanged.
                Dialogs dialog = Dialogs.createInstance(ctx);

                dialog.showCodeErrorDialog(ctx.getResources().getString(R.string.str_error_auth_integrity_title),
                        message, () -> {

                    if (completion != null){
                        completion.callError(message);
                    }
                });
            }
        });
    }

    public void proceedPhone(String phoneNumber, final Callback<ResponseDataModel> completion) {

        // Adds the "+1" prefix before caching, so the phoneNumber stored here carries it.
        phoneNumber = "+1".concat(phoneNumber);

        DataCache.setData("phoneNumber", phoneNumber);

        VerificationDataModel phoneNumberObject = new VerificationDataModel(phoneNumber, getDeviceInfo(), "requestSmsCode", Constants.getDeviceId());

        DataHelper.sendPhoneNumber(AppContext.getLoadedInstance(), phoneNumberObject, completion, true );

    }

    public void proceedCode(String code, final Callback<ResponseDataModel> completion){

        // Needs the phoneNumber cached by proceedPhone. The device id plus phone number is signed
        // with hmacSha256, using the code as the first argument, just as the integrity key is used
        // at the signing step below.
        String message = Constants.getDeviceId() + DataCache.getString("phoneNumber");
        String signedData = EncryptionUtil.hmacSha256(code, message);
        // first part is the auth token, the rest is the integrity key
        String auth = signedData.substring(0, KEY_LENGTH);
        String integrityKey = signedData.substring(KEY_LENGTH, signedData.length());

        DataCache.setData("auth", auth);
        DataCache.setData("integrityKey", integrityKey);

        VerificationDataModel dataModel = new VerificationDataModel(DataCache.getString("id"), DataCache.getString("phoneNumber"), getDeviceInfo(), "getDriverInfo", Constants.getDeviceId(), auth, integrityKey);

        // The integrity payload covers appVersion, auth, phoneNumber and uuid from the request
        // parameters.
        VerificationIntegrityData integrityData = new VerificationIntegrityData(dataModel.params.appVersion, dataModel.params.auth, dataModel.params.phoneNumber, dataModel.params.uuid);

        String jsonInfo = integrityData.toJsonString();
        String key = dataModel.params.integrity;

        // The raw integrity key read from params.integrity is replaced by the HMAC of that JSON
        // under the key, so the request carries the signature in that field.
        dataModel.params.integrity = EncryptionUtil.hmacSha256(key, jsonInfo);

        DataHelper.getDriverInfo(AppContext.getLoadedInstance(), dataModel, completion, true);
    }

    /**
     * Every request model built in this class takes its device-info argument from here, and the
     * value returned is the fixed string "android 1.0".
     */
    public String getDeviceInfo() {

        String temp = "Device: " + Build.DEVICE + ", Model: " + Build.MODEL;

        if (!Build.MANUFACTURER.equals("") && !Build.MANUFACTURER.equals("unknown"))
            temp += ", Manufacturer: " + Build.MANUFACTURER;

        return "android 1.0";

    }

    /**
     * phoneNumber and id are not cleared, so they survive logout.
     */
    public void logout(){

        DataCache.setData("driverName", null);
        DataCache.setData("companyName", null);
        DataCache.setData("tractorUnitNo", null);
        DataCache.setData("registered", null);
        DataCache.setData("auth", null);
        DataCache.setData("integrityKey", null);
        DataCache.setData("smsSent", null);

    }

    public void cacheUserTokenData(){

    }

    /**
     * True only for a non-null, non-empty registered value, which confirmCode sets and logout
     * clears.
     */
    public boolean getIsLoggedIn(){
        String registered = DataCache.getString("registered");
        if (registered == null || registered.isEmpty()){
            return false;
        }
        return true;
    }

    public String getUserToken(){
        return "";
    }

}
