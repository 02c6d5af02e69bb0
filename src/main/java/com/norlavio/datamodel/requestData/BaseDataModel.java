/*
 * JSON-RPC 2.0 request envelope whose constructors assign a random UUID id and, optionally, the
 * method name.
 */
package com.norlavio.datamodel.requestData;

import java.util.UUID;

public class BaseDataModel {
    public String jsonrpc = "2.0"; // JSON RPC version
    public String id = "";
    public String method;

    public BaseDataModel() {
        id = UUID.randomUUID().toString();
    }

    public BaseDataModel(String method) {
        this();
        this.method = method;
    }
}
