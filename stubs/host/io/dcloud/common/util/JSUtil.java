// Stand-in for the host SDK's JS helper, which is not served by any reachable registry.
package io.dcloud.common.util;

import org.json.JSONObject;

public class JSUtil {
    /**
     * Gives the value back as JS source: a quoted JS string when isString is true, else as it is.
     */
    public static String wrapJsVar(String value, boolean isString) {
        return isString ? JSONObject.quote(value) : value;
    }
}
