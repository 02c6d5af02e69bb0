package com.norlavio.datamodel.responseData;

/**
 * BaseResponseDataModel object, contains basic info. Used for parsing server response
 */
public class BaseResponseDataModel {
    public String jsonrpc = "2.0";      // JSON RPC Version
    /**
     * Stays null if the server omits the id.
     */
    public String id;                   // id of the JSON RPC call
}
