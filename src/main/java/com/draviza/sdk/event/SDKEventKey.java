package com.draviza.sdk.event;

/**
 * Each event id is SDK_EVENT plus an offset. Offsets mix hex and decimal and are not contiguous:
 * 6, 10–12, 17 and 18 are unused, and ON_EXIT_SUCC is 15. Because publish carries only the int, a
 * new key must use an offset that is not already taken.
 */
public class SDKEventKey {

    public static final int SDK_EVENT = 0x000000;

    public static final int ON_INIT_SUCCESS = SDK_EVENT + 1;        //init success
    public static final int ON_INIT_FAILED = SDK_EVENT + 2;         //init failed
    public static final int ON_LOGIN_SUCCESS_USERID = SDK_EVENT + 3;    //login success deliver userid
    public static final int ON_LOGIN_SUCCESS = SDK_EVENT + 4;       // login success
    public static final int ON_LOGIN_FAILED = SDK_EVENT + 5;        // login failed
    public static final int ON_ORDER_PAY_SUCC = SDK_EVENT + 7;      //order pay success
    public static final int ON_PAY_USER_EXIT = SDK_EVENT + 8;       //user exit pay
    public static final int ON_ORDER_PAY_FAIL = SDK_EVENT + 9;      //order pay failed

    public static final int ON_LOGOUT_SUCCESS = SDK_EVENT + 13;      //logout success
    public static final int ON_LOGOUT_FAILED = SDK_EVENT + 14;       //logout failed

    public static final int ON_EXIT_SUCC = SDK_EVENT + 0xF;        //exit success
    public static final int ON_EXIT_CANCELED = SDK_EVENT + 0x10;    //user canceled exit action

    public static final int ON_ENTER_UI_FAILED = SDK_EVENT + 0x13;

    public static final int ON_EXECUTE_SUCC = SDK_EVENT + 0x14;   //execute success
    public static final int ON_EXECUTE_FAILED = SDK_EVENT + 0x15;   //execute failed

    // FB share
    public static final int ON_FACEBOOK_SHARE_SUCCESS = SDK_EVENT + 0x2A;  //FB share success
    public static final int ON_FACEBOOK_SHARE_FAILED  = SDK_EVENT + 0x2B;  //FB share failed

    /**
     * These are not in numeric order: 0x16 is 22, lower than the share keys at 42 and 43. The
     * float-window keys run from 0x20 to 0x22.
     */
    public static final int ON_BRIDGE_MESSAGE = SDK_EVENT + 0x16;   //bridge message
    public static final int ON_HIDDEN_FLOAT_WINDOW = SDK_EVENT + 0x21;   //Hide floatwindow
    public static final int ON_IN_APP_MESSAGE = SDK_EVENT + 0x23;   //in-app message
    public static final int ON_SHOW_FLOAT_WINDOW = SDK_EVENT + 0x20;   //show floatwindow
    public static final int ON_REMOVE_FLOAT_WINDOW = SDK_EVENT + 0x22;   //remove floatwindow

    // Config
    public static final int ON_SDK_CONFIG_INIT = SDK_EVENT + 0x1F;   //SDK config init done

    public static final int ON_DEVICE_BIND_SUCCESS = SDK_EVENT + 0x5B; //device bind success
    public static final int ON_DEVICE_BIND_FAIL = SDK_EVENT + 0x5C; //device bind failed

}
