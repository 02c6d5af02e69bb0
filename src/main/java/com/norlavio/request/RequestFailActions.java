/*
 * Single-method callback interface that receives an activity Context when called.
 */
package com.norlavio.request;

import android.content.Context;

public interface RequestFailActions {
    void OnRefreshLoginFailed(Context activityContext);
}
