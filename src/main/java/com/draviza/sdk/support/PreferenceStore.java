/*
 * Keeps the SDK's device-side state in Android SharedPreferences, using two storage styles. Most
 * settings live each in its own preference file whose name equals its key, and are stored as a
 * boolean, a string, or a Gson JSON string. The current login user, the SDK config, the region
 * codes, the per-user popup-ad dates and the protocol-user list go through saveObject and
 * loadObject instead. Those methods Java-serialize the value, encode the bytes with ObjectCodec
 * and store the result in the default preferences, where the version code also lives. The
 * remembered-user and payment-result lists are read whole, changed in memory and written back
 * whole with apply().
 */
package com.draviza.sdk.support;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.draviza.sdk.api.model.MAPIUser;
import com.draviza.sdk.api.model.RegisterVerify;
import com.draviza.sdk.api.model.RoleInfo;
import com.draviza.sdk.api.model.SDKConfig;
import com.draviza.sdk.api.model.SaveUser;
import com.draviza.sdk.log.DebugLog;
import com.draviza.sdk.pay.PaymentResult;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class PreferenceStore {

    private static final String ACCOUNT_UUID = "sp_account_uuid";
    public static final String AGREEMENT_KEY = "sp_agreement_key";
    /**
     * Preference file and key of one JSON object that maps each account to its remaining count for
     * consumeVerify.
     */
    private static final String VERIFY_CONSUME = "sp_verify_consume";
    /**
     * Joined with an open id to make one default-preferences key per user, so each user gets their
     * own stored date.
     */
    private static final String POPUP_AD_TODAY_PREFIX = "sp_popup_ad_today_";
    private static final String IS_PUSH_AT_NIGHT = "sp_is_push_at_night";
    private static final String IS_COLLECT_ADVERTISE = "sp_is_collect_advertise";
    /**
     * Default-preferences key of a serialized ArrayList<String> of user ids, which
     * checkProtocolUser and removeProtocolUser read and write.
     */
    private static final String SHOW_PROTOCOL_DIALOG = "sp_show_protocol_dialog";
    /**
     * Name of the preference file that holds the credential bundle's entries, each under its own
     * bundle key.
     */
    private static final String CURRENT_FACEBOOK_USER = "sp_current_facebook_user";
    /**
     * Unlike most keys, this one is read and written in the default preferences, not in a file of
     * its own name.
     */
    public static final String VERSION_KEY = "sp_version_key";// 版本号
    private static final String REGISTER_VERIFY = "register_verify";

    /**
     * One shared Gson with default settings, used for all JSON values here: register verify, role
     * info and both lists.
     */
    private static final Gson GSON = new GsonBuilder().create();

    /**
     * 存放当前用户登陆的账号信息
     */
    public static final String CURRENT_LOGIN_USER = "sp_current_login_user";

    /**
     * BBG SDK Agreement Agree Key
     */
    public static final String AGREEMENT_AGREE = "sp_agreement_agree";

    /**
     * 存放sdk服务返回的参数信息
     */
    public static final String SDK_CONFIG = "sp_sdk_config";

    /**
     * 常见问题URL
     */
    public static final String FAQ_URL = "sp_faq_url";

    /**
     * 存放国别码
     */
    public static final String REGION_CODE = "sp_region_code";

    /**
     * 存放CAPTCHA是否可用
     */
    public static final String CAPTCHA_ENABLE = "sp_captcha_enable";

    /**
     * 存放角色信息
     */
    public static final String ROLE_INFO = "sp_role_info";

    /**
     * 存放支付发起后，SDK返回的订单号等支付信息
     */
    public static final String PAYMENT_RESULT_LIST = "sp_payment_result_list";

    /**
     * 存放当前是否启用记住帐号功能
     */
    public static final String REMEMBER_USER_ENABLE = "sp_remember_user_enable";

    /**
     * 存放所有登陆过的账号信息，最多记住5个
     */
    public static final String REMEMBER_USER_LIST = "sp_remember_user_list_1.0.1";

    /**
     * Overwrites any earlier value; getRegisterVerify reads the same file and key back.
     */
    public static void saveRegisterVerify(Context context, RegisterVerify registerVerify) {
        SharedPreferences preferences = context.getSharedPreferences(REGISTER_VERIFY, Context.MODE_PRIVATE);
        preferences.edit().putString(REGISTER_VERIFY, GSON.toJson(registerVerify)).apply();
    }

    /**
     * Counts down from 3 per account and returns true on the fourth call. Trace: absent→3, stores
     * 2, false; 2→1 false; 1→0 false; 0 → entry removed, true. The next call starts again from 3.
     */
    public static boolean consumeVerify(Context context, String account) {
        SharedPreferences preferences = context.getSharedPreferences(VERIFY_CONSUME, Context.MODE_PRIVATE);
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(preferences.getString(VERIFY_CONSUME, "{}"));
            int count = jsonObject.optInt(account, 3);
            // Removing the entry instead of storing 0 is what restarts the cycle for that account.
            if (count == 0) {
                jsonObject.remove(account);
                preferences.edit().putString(VERIFY_CONSUME, jsonObject.toString()).apply();
                return true;
            } else {
                jsonObject.put(account, count - 1);
                preferences.edit().putString(VERIFY_CONSUME, jsonObject.toString()).apply();
                return false;
            }
        } catch (JSONException e) {
            // If the stored text is not valid JSON, nothing is written and the caller gets true.
            return true;
        }
    }

    public static void setCollectAdvertise(Context context, boolean collectAdvertise) {
        SharedPreferences preferences = context.getSharedPreferences(IS_COLLECT_ADVERTISE, Context.MODE_PRIVATE);
        preferences.edit().putBoolean(IS_COLLECT_ADVERTISE, collectAdvertise).apply();
    }

    /**
     * Creates the id once and persists it, so later calls return the same value; apply() updates
     * the in-memory copy at once, so an immediate second call does not generate again.
     */
    public static String getAccountUuid(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(ACCOUNT_UUID, Context.MODE_PRIVATE);
        String accountUuid = preferences.getString(ACCOUNT_UUID, null);
        if (accountUuid == null) {
            accountUuid = DeviceUtil.generateUuid();
            preferences.edit().putString(ACCOUNT_UUID, accountUuid).apply();
        }
        return accountUuid;
    }

    /**
     * Defaults to true until setCaptchaEnabled stores a value.
     */
    public static boolean isCaptchaEnabled(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(CAPTCHA_ENABLE, Context.MODE_PRIVATE);
        return preferences.getBoolean(CAPTCHA_ENABLE, true);
    }

    public static void setFaqUrl(Context context, String faqUrl) {
        SharedPreferences preferences = context.getSharedPreferences(FAQ_URL, Context.MODE_PRIVATE);
        preferences.edit().putString(FAQ_URL, faqUrl).apply();
    }

    public static String getFaqUrl(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(FAQ_URL, Context.MODE_PRIVATE);
        return preferences.getString(FAQ_URL, "");
    }

    /**
     * Returns null, not an empty list, when nothing was ever stored; after removals have emptied
     * the list, "[]" is stored and an empty list comes back instead.
     */
    public static ArrayList<PaymentResult> getPaymentResults(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PAYMENT_RESULT_LIST, Context.MODE_PRIVATE);

        String str = preferences.getString(PAYMENT_RESULT_LIST, "");
        if ("".equals(str)) {
            return null;
        } else {
            return GSON.fromJson(str, new TypeToken<ArrayList<PaymentResult>>() {
            }.getType());
        }
    }

    /**
     * Null when the key is absent or cannot be read back; the cast throws if a different type was
     * stored under this key.
     */
    public static String[] getRegionCode(Context context) {
        return (String[]) loadObject(context, REGION_CODE);
    }

    public static RegisterVerify getRegisterVerify(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(REGISTER_VERIFY, Context.MODE_PRIVATE);

        String str = preferences.getString(REGISTER_VERIFY, null);
        if (str != null) {
            return GSON.fromJson(str, RegisterVerify.class);
        } else {
            return null;
        }
    }

    /**
     * Same null-versus-empty rule as getPaymentResults; entries are ordered oldest first, since
     * addRememberUser appends the newest at the end.
     */
    public static ArrayList<SaveUser> getRememberUsers(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(REMEMBER_USER_LIST, Context.MODE_PRIVATE);

        String str = preferences.getString(REMEMBER_USER_LIST, "");
        if ("".equals(str)) {
            return null;
        } else {
            return GSON.fromJson(str, new TypeToken<ArrayList<SaveUser>>() {
            }.getType());
        }
    }

    /**
     * clearRoleInfo stores an empty string, so after it this returns null.
     */
    public static RoleInfo getRoleInfo(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(ROLE_INFO, Context.MODE_PRIVATE);

        String str = preferences.getString(ROLE_INFO, "");
        if ("".equals(str)) {
            return null;
        } else {
            return GSON.fromJson(str, RoleInfo.class);
        }
    }

    public static SDKConfig getSdkConfig(Context context) {
        return (SDKConfig) loadObject(context, SDK_CONFIG);
    }

    public static boolean isCollectAdvertise(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(IS_COLLECT_ADVERTISE, Context.MODE_PRIVATE);
        return preferences.getBoolean(IS_COLLECT_ADVERTISE, false);

    }

    /**
     * Compares the installed versionCode with the one stored by saveVersionCode, and that stored
     * value defaults to 0. Example: installed 12, nothing saved → true; after saveVersionCode, 12
     * > 12 is false. If the package lookup fails, the result is false.
     */
    public static boolean isVersionUpdated(Context context) {
        PackageInfo packageInfo;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
            return false;
        }
        return packageInfo.versionCode > PreferenceManager.getDefaultSharedPreferences(context).getInt(VERSION_KEY, 0);
    }

    /**
     * True until setFirstProtocolDialogShown writes false to the same file and key.
     */
    public static boolean isFirstProtocolDialog(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("sp_is_first_protocol_dialog", Context.MODE_PRIVATE);
        return preferences.getBoolean("sp_is_first_protocol_dialog", true);
    }

    public static boolean isPushAtNight(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(IS_PUSH_AT_NIGHT, Context.MODE_PRIVATE);
        return preferences.getBoolean(IS_PUSH_AT_NIGHT, false);
    }

    public static void setFirstProtocolDialogShown(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("sp_is_first_protocol_dialog", Context.MODE_PRIVATE);
        preferences.edit().putBoolean("sp_is_first_protocol_dialog", false).apply();

    }

    /**
     * Remembering is on by default.
     */
    public static boolean isRememberUserEnabled(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(REMEMBER_USER_ENABLE, Context.MODE_PRIVATE);
        return preferences.getBoolean(REMEMBER_USER_ENABLE, true);
    }

    /**
     * Meant to be called after isVersionUpdated has been acted on, so the next check compares
     * against this version.
     */
    public static void saveVersionCode(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        PackageInfo packageInfo;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
            return;
        }
        int versionCode = packageInfo.versionCode;
        preferences.edit().putInt(VERSION_KEY, versionCode).apply();
    }

    /**
     * Null or empty accounts are ignored before any read.
     */
    public static void removeRememberUser(Context context, String account) {
        if(account == null || "".equals(account)) {
            return;
        }

        SharedPreferences preferences = context.getSharedPreferences(REMEMBER_USER_LIST, Context.MODE_PRIVATE);

        String str = preferences.getString(REMEMBER_USER_LIST, "");
        if ("".equals(str)) {
            return;
        } else {
            ArrayList<SaveUser> list = GSON.fromJson(str, new TypeToken<ArrayList<SaveUser>>() {
            }.getType());
            if(list != null && list.size() > 0) {
                // Walking backwards lets remove(i) shift only entries already visited, so every
                // match is removed. Matching is exact, with no trim.
                for(int i = list.size() - 1; i >= 0; i--) {
                    if(account.equals(list.get(i).getAccount())) {
                        list.remove(i);
                    }
                }

                // Writes back even if nothing matched; if every entry went, "[]" is stored.
                preferences.edit().putString(REMEMBER_USER_LIST, GSON.toJson(list)).apply();
            }
        }
    }

    /**
     * Stores the current time; shouldShowPopupAdToday later compares it by calendar day.
     */
    public static void setPopupAdToday(Context context, String currentOpenId) {
        saveObject(context, POPUP_AD_TODAY_PREFIX + currentOpenId, new Date());
    }

    public static void setRegionCode(Context context, String[] countryCodes) {
        saveObject(context, REGION_CODE, countryCodes);
    }

    /**
     * Writes an empty string rather than removing the key; getRoleInfo treats both as no value.
     */
    public static void clearRoleInfo(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(ROLE_INFO, Context.MODE_PRIVATE);
        preferences.edit().putString(ROLE_INFO, "").apply();
    }

    public static MAPIUser getCurrentLoginUser(Context context) {
        return (MAPIUser) loadObject(context, CURRENT_LOGIN_USER);
    }

    /**
     * True while the logged-in user is still in the list of users who must see the terms.
     */
    public static boolean shouldShowProtocol(Context context) {
        // Type 0 makes checkProtocolUser a pure lookup, so this never changes the stored list;
        // with no login user it is false.
        MAPIUser user = getCurrentLoginUser(context);
        return user != null && checkProtocolUser(context, user.getId(), 0);
    }

    public static void setSdkConfig(Context context, SDKConfig sdkConfig) {
        saveObject(context, SDK_CONFIG, sdkConfig);
    }

    /**
     * Appends the user as most recent, keeping at most one entry per account. Example with
     * [A,B,C,D,E] and adding C: oldest dropped → [B,C,D,E], old C removed → [B,D,E], C appended →
     * [B,D,E,C].
     */
    public static void addRememberUser(Context context, SaveUser saveUser) {
        ArrayList<SaveUser> list = new ArrayList<>();

        SharedPreferences preferences = context.getSharedPreferences(REMEMBER_USER_LIST, Context.MODE_PRIVATE);

        String str = preferences.getString(REMEMBER_USER_LIST, "");
        // With nothing stored, the new user is the whole list.
        if ("".equals(str)) {
            list.add(saveUser);
            preferences.edit().putString(REMEMBER_USER_LIST, GSON.toJson(list)).apply();
            return;
        } else {
            list.addAll(GSON.<Collection<? extends SaveUser>>fromJson(str, new TypeToken<ArrayList<SaveUser>>() {
            }.getType()));

            // The oldest entry is dropped before duplicates are removed, so a full list re-adding
            // an existing account ends with four entries, as in the example above.
            if (list.size() >= 5) {
                list.remove(0);
            }

            if (list.size() > 0) {
                for (int i = list.size() - 1; i >= 0; i--) {
                    // Stored accounts are trimmed before comparing, but the new account is not.
                    if (saveUser.getAccount().equals(list.get(i).getAccount().trim())) {
                        list.remove(i);
                    }
                }
            }
            list.add(saveUser);
            preferences.edit().putString(REMEMBER_USER_LIST, GSON.toJson(list)).apply();
        }
    }

    /**
     * True when no date is stored or the stored date falls on an earlier calendar day in the
     * default time zone. Example: stored day-of-year 200, today 200 of the same year → false;
     * today 201 → true; a later year wins whatever its day. A stored date in the future gives
     * false.
     */
    public static boolean shouldShowPopupAdToday(Context context, String currentOpenId) {
        Date date = (Date) loadObject(context, POPUP_AD_TODAY_PREFIX + currentOpenId);
        if (date == null) {
            return true;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int dateYear = calendar.get(Calendar.YEAR);
        int dateDay = calendar.get(Calendar.DAY_OF_YEAR);
        Calendar today = Calendar.getInstance();
        int todayYear = today.get(Calendar.YEAR);
        int todayDay = today.get(Calendar.DAY_OF_YEAR);
        return todayYear > dateYear || (todayYear == dateYear && todayDay > dateDay);
    }

    public static void setPushAtNight(Context context, boolean pushAtNight) {
        SharedPreferences preferences = context.getSharedPreferences(IS_PUSH_AT_NIGHT, Context.MODE_PRIVATE);
        preferences.edit().putBoolean(IS_PUSH_AT_NIGHT, pushAtNight).apply();
    }

    //get Object from SharedPreference
    public static Object loadObject(Context context, String key) {
        // Returns null when the key is absent, its value is empty, or decoding or deserialization
        // throws; those exceptions are printed and swallowed.
        Object object = null;
        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            // Only the default preferences are read here, so values kept in named files are never
            // seen by this method.
            if (preferences.contains(key)) {
                String encoded = preferences.getString(key, "");
                if (TextUtils.isEmpty(encoded)) return null;
                byte[] byteString = ObjectCodec.decode(encoded);
                ByteArrayInputStream bis = new ByteArrayInputStream(byteString);
                ObjectInputStream is = new ObjectInputStream(bis);
                object = is.readObject();
            }
        } catch (StreamCorruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return object;
    }

    public static void setCaptchaEnabled(Context context, boolean captcha_enable) {
        SharedPreferences preferences = context.getSharedPreferences(CAPTCHA_ENABLE, Context.MODE_PRIVATE);
        preferences.edit().putBoolean(CAPTCHA_ENABLE, captcha_enable).apply();
    }

    /**
     * Removes the current user's id only when the stored list is non-empty and a user is logged
     * in. List.remove(Object) drops the first matching entry only.
     */
    public static void removeProtocolUser(Context context) {
        ArrayList<String> list = (ArrayList<String>) loadObject(context, SHOW_PROTOCOL_DIALOG);
        if (list != null && list.size() > 0) {
            MAPIUser user = getCurrentLoginUser(context);
            if (user != null) {
                list.remove(user.getId());
                saveObject(context, SHOW_PROTOCOL_DIALOG, list);
            }
        }

    }

    /**
     * Appends with no duplicate check and no cap; removePaymentResult is the only way entries
     * leave.
     */
    public static void addPaymentResult(Context context, PaymentResult payment) {
        ArrayList<PaymentResult> list = new ArrayList<>();
        SharedPreferences preferences = context.getSharedPreferences(PAYMENT_RESULT_LIST, Context.MODE_PRIVATE);

        String str = preferences.getString(PAYMENT_RESULT_LIST, "");
        if ("".equals(str)) {
            list.add(payment);
            preferences.edit().putString(PAYMENT_RESULT_LIST, GSON.toJson(list)).apply();
            return;
        } else {
            // The stored JSON is parsed into the list before the new result goes at its end,
            // keeping insertion order.
            list.addAll(GSON.<Collection<? extends PaymentResult>>fromJson(str, new TypeToken<ArrayList<PaymentResult>>() {
            }.getType()));

            list.add(payment);
            preferences.edit().putString(PAYMENT_RESULT_LIST, GSON.toJson(list)).apply();
        }
    }

    public static void setRememberUserEnabled(Context context, boolean enabled) {
        SharedPreferences preferences = context.getSharedPreferences(REMEMBER_USER_ENABLE, Context.MODE_PRIVATE);
        preferences.edit().putBoolean(REMEMBER_USER_ENABLE, enabled).apply();
    }

    /**
     * With type 1 the id is appended, even if already present, and the list is saved; any other
     * type only reads. Returns whether the id is in the list, and an empty list stands in when
     * nothing is stored.
     */
    public static boolean checkProtocolUser(Context context, String openId, int type) {
        ArrayList<String> list = (ArrayList<String>) loadObject(context, SHOW_PROTOCOL_DIALOG);
        if (list == null) {
            list = new ArrayList<>();
        }

        if (type == 1) {
            list.add(openId);
            saveObject(context, SHOW_PROTOCOL_DIALOG, list);
        }

        return list.contains(openId);
    }

    /**
     * Copies each bundle entry as a string under its own key; keys from an earlier bundle that are
     * absent now are not cleared.
     */
    public static void saveFacebookUser(Context context, Bundle credential) {
        SharedPreferences preferences = context.getSharedPreferences(CURRENT_FACEBOOK_USER, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        for (String key : credential.keySet()) {
            editor.putString(key, credential.getString(key));
        }
        editor.apply();
    }

    /**
     * The file name is AGREEMENT_KEY while the key inside it is AGREEMENT_AGREE; isAgreementAgreed
     * must use the same pair.
     */
    public static void setAgreementAgreed(Context context, boolean agreed) {
        SharedPreferences preferences = context.getSharedPreferences(AGREEMENT_KEY, Context.MODE_PRIVATE);
        preferences.edit().putBoolean(AGREEMENT_AGREE, agreed).apply();
    }

    /**
     * False until setAgreementAgreed(true) is called.
     */
    public static boolean isAgreementAgreed(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(AGREEMENT_KEY, Context.MODE_PRIVATE);
        return preferences.getBoolean(AGREEMENT_AGREE, false);
    }

    public static void setCurrentLoginUser(Context context, MAPIUser currentLoginUser) {
        saveObject(context, CURRENT_LOGIN_USER, currentLoginUser);
    }

    public static void saveRoleInfo(Context context, RoleInfo roleInfo) {
        SharedPreferences preferences = context.getSharedPreferences(ROLE_INFO, Context.MODE_PRIVATE);
        preferences.edit().putString(ROLE_INFO, GSON.toJson(roleInfo)).apply();
    }

    //remove Object from SharedPreference
    public static void removeObject(Context context, String key) {
        // Affects only the default preferences, that is, values from saveObject and the version
        // code.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.remove(key);
        editor.apply();
    }

    //save Object to SharedPreference
    public static void saveObject(Context context, String key, Object object) {
        // The object and everything it references must be serializable; otherwise the IOException
        // is caught, logged, and the old stored value stays. A null object is stored and later
        // loads back as null.
        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = preferences.edit();

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream os = new ObjectOutputStream(bos);
            os.writeObject(object);
            String byteString = ObjectCodec.encode(bos.toByteArray());
            editor.putString(key, byteString);
            editor.apply();
        } catch (IOException e) {
            e.printStackTrace();
            DebugLog.log("BBGSDK Repository save obj fail");
        }
    }

    /**
     * A null payment is ignored.
     */
    public static void removePaymentResult(Context context, PaymentResult payment) {
        if(payment == null) {
            return;
        }

        SharedPreferences preferences = context.getSharedPreferences(PAYMENT_RESULT_LIST, Context.MODE_PRIVATE);

        String str = preferences.getString(PAYMENT_RESULT_LIST, "");
        if ("".equals(str)) {
            return;
        } else {
            ArrayList<PaymentResult> list = GSON.fromJson(str, new TypeToken<ArrayList<PaymentResult>>() {
            }.getType());
            if(list != null && list.size() > 0) {
                // Removes every stored entry with the same order number, walking backwards so
                // removals do not skip entries.
                for(int i = list.size() - 1; i >= 0; i--) {
                    if(payment.getOrderNum().equals(list.get(i).getOrderNum())) {
                        list.remove(i);
                    }
                }

                preferences.edit().putString(PAYMENT_RESULT_LIST, GSON.toJson(list)).apply();
            }
        }
    }
}
