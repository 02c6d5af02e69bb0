/*
 * Tracking states whose values are string resource ids, so a state can be shown directly as its
 * message text.
 */
package com.norlavio.interfaces;

import com.norlavio.R;

public @interface TrackingState {
    int ENABLED = R.string.str_location_enabled;
    int DISABLED = R.string.str_location_disabled;
    int INVISIBLE = R.string.str_location_hidden;
    int OUTDATED = R.string.str_error_app_too_old_body;
    int NOLOCATION = R.string.str_location_is_turned_off;
    int OFFLINE = R.string.str_location_offline;
}
