package com.draviza.sdk.param;

/**
 * Keys of SDKParams. The values are the same literal keys other screens use directly.
 */
public class SDKParamKey {
    /** Intent extra that carries an SDKParams. */
    public static final String SDK_PARAMS = "sdk_params";

    public static final String PAY_WAY = "pay_way";
    public static final String CP_ORDER_ID = "cp_order_id";
    public static final String PRODUCT_ID = "product_id";
    public static final String NOTIFY_URL = "notify_url";
    public static final String CALLBACK_INFO = "callback_info";

    public static final String STRING_ROLE_ID = "role_id";
    public static final String STRING_ROLE_NAME = "role_name";
    public static final String STRING_ZONE_ID = "zone_id";
    public static final String STRING_ZONE_NAME = "zone_name";

    public static final String ONESTORE_APP_ID = "onestore_app_id";
    public static final String ONESTORE_PUBLIC_KEY = "onestore_public_key";
}
