/*
 * Builds each server endpoint URL from one base address taken from GameInfo's server IP. A single
 * lazily created instance reads that base once, in its constructor, and each getter then joins it
 * with a fixed path. Getters whose path ends in "/" expect the caller to append an id or further
 * segments. The v2 getters cut the last two characters off the base before adding a "v2/..." path.
 */
package com.draviza.sdk.core;

import com.draviza.sdk.api.model.GameInfo;

public class ApiUrls {

  /**
   * Both are static but assigned only in the private constructor, so they are filled when Holder
   * first creates the instance through getInstance and are not reread afterwards.
   */
  private static GameInfo gameInfo;
  private static String baseUrl;

  private ApiUrls() {
    gameInfo = new GameInfo();
    baseUrl = gameInfo.getServerIp();
  }

  public static ApiUrls getInstance() {
    return Holder.INSTANCE;
  }

  public String getBaseUrl() {
    return baseUrl;
  }

  public String getFilesTokenUrl() {
    return baseUrl + "/system/client/filesToken";
  }

  public String getLoginUrl() {
    return baseUrl + "/users/login";
  }

  public String getMobilesUrl() {
    // Ends with a slash so that a caller can append a path segment.
    return baseUrl + "/users/mobiles/";
  }

  public String getV2ValidateBindEmailUrl() {
    // For a base of "host/api/v1" the substring drops "v1", which gives
    // "host/api/v2/users/validateBindEmail"; a base shorter than two characters makes substring
    // throw.
    return baseUrl.substring(0, baseUrl.length() - 2) + "v2/users/validateBindEmail";
  }

  public String getV2SendBindMobileCodeUrl() {
    return baseUrl.substring(0, baseUrl.length() - 2) + "v2/users/sendBindMobileValidateCode";
  }

  public String getV2ValidateBindMobileUrl() {
    return baseUrl.substring(0, baseUrl.length() - 2) + "v2/users/validateBindMobile";
  }

  public String getComplaintReplicationItemUrl() {
    return baseUrl + "/complaints/replications/";
  }

  public String getOrderDetailUrl() {
    // verifyPayment appends the order id and "/payments" to this.
    return baseUrl + "/orders/";
  }

  public String getComplaintReplicationsUrl() {
    return baseUrl + "/complaints/replications";
  }

  public String getComplaintsUrl() {
    return baseUrl + "/complaints";
  }

  public String getV2EmailsUrl() {
    return baseUrl.substring(0, baseUrl.length() - 2) + "v2/users/emails";
  }

  public String getV2MobilesUrl() {
    return baseUrl.substring(0, baseUrl.length() - 2) + "v2/users/mobiles/";
  }

  public String getAccountsUrl() {
    return baseUrl + "/users/accounts";
  }

  public String getV2SendBindEmailCodeUrl() {
    return baseUrl.substring(0, baseUrl.length() - 2) + "v2/users/sendBindEmailValidateCode";
  }

  public String getV2CipherCodesUrl() {
    return baseUrl.substring(0, baseUrl.length() - 2) + "v2/users/ciphercodes";
  }

  public String getComplaintDetailUrl() {
    return baseUrl + "/complaints/";
  }

  public String getRolesUrl() {
    return baseUrl + "/users/roles";
  }

  public String getOrdersUrl() {
    return baseUrl + "/orders";
  }

  public String getV2BindEmailStatusUrl() {
    return baseUrl.substring(0, baseUrl.length() - 2) + "v2/users/getBindEmailStatus";
  }

  public String getEmailsUrl() {
    return baseUrl + "/users/emails/";
  }

  public String getExpPackagesUrl() {
    return baseUrl + "/users/exppackages";
  }

  public String getExpPackageReportUrl() {
    return baseUrl + "/users/exppackages/report";
  }

  public String getPopUpWindowsUrl(String activityId) {
    return baseUrl + "/system/client/activity/" + activityId + "/pop_up_windows";
  }

  public GameInfo getGameInfo() {
    return gameInfo;
  }

  public String getSessionLoginUrl() {
    // Returns the same string as getLoginUrl; accountLogin posts here, while login uses
    // getLoginUrl.
    return baseUrl + "/users/login";
  }

  public String getV2BindPhoneStatusUrl() {
    return baseUrl.substring(0, baseUrl.length() - 2) + "v2/users/getBindPhoneStatus";
  }

  public String getComplaintListUrl() {
    // Returns the same string as getComplaintsUrl.
    return baseUrl + "/complaints";
  }

  public String getComplaintReplicationDetailUrl() {
    return baseUrl + "/complaints/replications/";
  }

  public String getRefreshTokenUrl() {
    return baseUrl + "/users/refresh_token";
  }

  public String getRegisterUrl() {
    return baseUrl + "/users/register";
  }

  public String getComplaintItemUrl() {
    return baseUrl + "/complaints/";
  }

  public String getCipherCodeRetrievesUrl() {
    return baseUrl + "/users/ciphercodes/retrieves";
  }

  public String getMobileRetrievesUrl() {
    return baseUrl + "/users/mobiles/retrieves";
  }

  public String getClientConfigureUrl() {
    return baseUrl + "/system/client/configure";
  }

  /**
   * INSTANCE is built by class initialization the first time getInstance touches Holder, and only
   * once.
   */
  private static class Holder {

    private static final ApiUrls INSTANCE = new ApiUrls();
  }
}
