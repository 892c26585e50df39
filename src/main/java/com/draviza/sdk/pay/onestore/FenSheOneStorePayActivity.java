package com.draviza.sdk.pay.onestore;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.appsflyer.AppsFlyerLib;
import com.draviza.sdk.R;
import com.draviza.sdk.api.model.ResultModel;
import com.draviza.sdk.api.model.RoleInfo;
import com.draviza.sdk.common.callback.CreateOrderCallback;
import com.draviza.sdk.common.callback.VerifyPayCallback;
import com.draviza.sdk.core.GameSdkManager;
import com.draviza.sdk.event.EventPublisher;
import com.draviza.sdk.event.SDKEventKey;
import com.draviza.sdk.log.DebugLog;
import com.draviza.sdk.support.DateUtil;
import com.draviza.sdk.support.LoadingManager;
import com.draviza.sdk.support.PreferenceStore;
import com.draviza.sdk.param.SDKParams;
import com.facebook.appevents.AppEventsLogger;
import com.onestore.iap.api.IapEnum;
import com.onestore.iap.api.IapResult;
import com.onestore.iap.api.ProductDetail;
import com.onestore.iap.api.PurchaseClient;
import com.onestore.iap.api.PurchaseData;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FenSheOneStorePayActivity extends Activity {
  private static final String TAG = "FenSheOneStorePayActivity";

  //원스토어 인앱서비스 결제 요청시 사용되는 리퀘스트 코드
  private static final int PURCHASE_REQUEST_CODE = 2001; //Purchase Flow Callback request code
  private static final int LOGIN_REQUEST_CODE = 1001; //Login Flow Callback request code

  private PurchaseClient mPurchaseClient;

  private String payWay;
  private String mCpOrderId;
  private String mProductId;
  private String notifyUrl;
  private String orderNum;
  private String mCallbackInfo;
  private String oneStorePublicKey;
  private String roleId;
  private String roleName;
  private String serverId;
  private String serverName;
  private String mPrice = "";
  private boolean isPurchaseFix = false;


  //결제 가능 상품 유형
  String productType = IapEnum.ProductType.IN_APP.getType();

  //원스토어 인앱서비스 결제 API 버전(스펙)
  int IAP_API_VERSION = 5;

  PurchaseClient.ServiceConnectionListener mServiceConnectionListener = new PurchaseClient.ServiceConnectionListener() {
    @Override
    public void onConnected() {
      // 원스토어 인앱결제 초기화 성공. 원스토어에 로그인한 사용자인지, 인앱결제 가능한 서비스인지 확인합니다.
      mPurchaseClient.isBillingSupportedAsync(IAP_API_VERSION, mBillingSupportedListener);
    }

    @Override
    public void onDisconnected() {
      //원스토어 인앱결제 초기화가 필요합니다.
      Log.e(TAG, "Service disconnected");
      payParamError("Service disconnected");
    }

    @Override
    public void onErrorNeedUpdateException() {
      // 원스토어 서비스앱의 업데이트가 필요합니다.
      Log.e(TAG, "connect onError, Need update OneStore App");
      // 원스토어 서비스앱 설치/업데이트 플로우 호출
      PurchaseClient.launchUpdateOrInstallFlow(FenSheOneStorePayActivity.this);
    }
  };

  PurchaseClient.BillingSupportedListener mBillingSupportedListener = new PurchaseClient.BillingSupportedListener() {
    @Override
    public void onSuccess() {
      // 인앱 결제 서비스가 가능한 상태입니다.

      // 결제완료되었지만 상품이 지급되지 않았던 아이템이 있는지 조회하여 복구를 진행합니다.
      mPurchaseClient.queryPurchasesAsync(IAP_API_VERSION, productType, mQueryPurchaseListener);

    }

    @Override
    public void onError(IapResult result) {
      // 인앱 결제 서비스를 사용할 수 없습니다.
      Log.e(TAG, "isBillingSupportedAsync onError, " + result.toString());
      if(IapResult.RESULT_NEED_LOGIN == result){
        //로그인 상태를 확인한다
        loadLoginFlow();
      }else {
        payParamError(result.toString());
      }
    }

    @Override
    public void onErrorRemoteException() {
      // Remote 예외가 발생하여 원스토어 서비스에 접속할 수 없습니다.
      // 원스토어 설치 상태 및 원격 서비스 연결 여부를 확인해주세요.
      Log.e(TAG, "isBillingSupportedAsync onError, 원스토어 서비스와 연결을 할 수 없습니다");
      payParamError("isBillingSupportedAsync onError, 원스토어 서비스와 연결을 할 수 없습니다");
    }

    @Override
    public void onErrorSecurityException() {
      // 비정상 앱에서 결제가 요청되었습니다.
      // 비정상 서명 또는 비정상 셧다운(미지급결제 발생) 등이 발생하는 경우입니다.
      Log.e(TAG, "isBillingSupportedAsync onError, 비정상 앱에서 결제가 요청되었습니다");
      payParamError("isBillingSupportedAsync onError, 비정상 앱에서 결제가 요청되었습니다");
    }

    @Override
    public void onErrorNeedUpdateException() {
      // 원스토어 서비스앱의 업데이트가 필요합니다.
      Log.e(TAG, "isBillingSupportedAsync onError, 원스토어 서비스앱의 업데이트가 필요합니다");
      // 원스토어 서비스앱 설치/업데이트 플로우 호출
      PurchaseClient.launchUpdateOrInstallFlow(FenSheOneStorePayActivity.this);
    }
  };

  private List<PurchaseData> purchaseList = new ArrayList<>();

  PurchaseClient.QueryPurchaseListener mQueryPurchaseListener = new PurchaseClient.QueryPurchaseListener() {
    @Override
    public void onSuccess(List<PurchaseData> purchases, String type) {
      // 상품 구매내역 조회 성공
      Log.d(TAG, "queryPurchasesAsync onSuccess, " + purchases.toString());

      ArrayList<String> productIds = new ArrayList<String>();

      if (isPurchaseFix && IapEnum.ProductType.IN_APP.getType().equalsIgnoreCase(type)) {
        // 앱 재시작 후 미지급건이 있으면 복구 플로우
        // 단건 상품의 경우만 복구한다.

        if (purchases.size() > 0) {
          for (PurchaseData p : purchases) {
            productIds.add(p.getProductId());
          }

          purchaseList.addAll(purchases);

          mPurchaseClient.queryProductsAsync(IAP_API_VERSION, productIds, type, mQueryProductsListener);
        } else {

          new AlertDialog.Builder(FenSheOneStorePayActivity.this)
              .setMessage("알림\n\n복원할 주문이 없습니다.")
              .setCancelable(false)
              .setPositiveButton("확인", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                  finish();
                }
              }).show();

        }
      } else {

        productIds.add(mProductId);
        mPurchaseClient.queryProductsAsync(IAP_API_VERSION, productIds, type, mQueryProductsListener);
      }
    }

    @Override
    public void onError(IapResult result) {
      // 상품 구매내역 조회 오류
      Log.e(TAG, "queryPurchasesAsync onError, " + result.toString());
      payErrorOneStore(result.getDescription());
    }

    @Override
    public void onErrorRemoteException() {
      // Remote 예외가 발생하여 원스토어 서비스에 접속할 수 없습니다.
      // 원스토어 설치 상태 및 원격 서비스 연결 여부를 확인해주세요.
      Log.e(TAG, "queryPurchasesAsync onError, 원스토어 서비스와 연결을 할 수 없습니다");
      payErrorOneStore("원스토어 서비스와 연결을 할 수 없습니다");
    }

    @Override
    public void onErrorSecurityException() {
      // 비정상 앱에서 결제가 요청되었습니다.
      // 비정상 서명 또는 비정상 셧다운(미지급결제 발생) 등이 발생하는 경우입니다.
      Log.e(TAG, "queryPurchasesAsync onError, 비정상 앱에서 결제가 요청되었습니다");
      payErrorOneStore("비정상 앱에서 결제가 요청되었습니다");
    }

    @Override
    public void onErrorNeedUpdateException() {
      // 원스토어 서비스앱의 업데이트가 필요합니다.
      Log.e(TAG, "queryPurchasesAsync onError, 원스토어 서비스앱의 업데이트가 필요합니다");
      // 원스토어 서비스앱 설치/업데이트 플로우 호출
      PurchaseClient.launchUpdateOrInstallFlow(FenSheOneStorePayActivity.this);
    }
  };

  PurchaseClient.QueryProductsListener mQueryProductsListener = new PurchaseClient.QueryProductsListener() {
    @Override
    public void onSuccess(List<ProductDetail> productDetails) {
      // 상품 정보 조회 성공

      Log.d(TAG, "queryProductsAsync onSuccess, " + productDetails.toString());
      if (isPurchaseFix) { //미지급 보완 복구 결제
        showDialogPurchaseFix(productDetails);
      } else {
        if (productDetails.size() > 0) {
          // 주문 정보 생성, 결제요청
          for (ProductDetail d : productDetails) {
            mPrice = d.getPrice();
            createOrder(d);
          }

        } else {
          payErrorOneStore("queryProductsAsync onError:ProductDetail is null");
        }
      }
    }

    @Override
    public void onError(IapResult result) {
      // 상품 정보 조회 오류
      Log.e(TAG, "queryProductsAsync onError, " + result.toString());
      payErrorOneStore(result.getDescription());

    }

    @Override
    public void onErrorRemoteException() {
      // Remote 예외가 발생하여 원스토어 서비스에 접속할 수 없습니다.
      // 원스토어 설치 상태 및 원격 서비스 연결 여부를 확인해주세요.
      Log.e(TAG, "queryProductsAsync onError, 원스토어 서비스와 연결을 할 수 없습니다");
      payErrorOneStore("원스토어 서비스와 연결을 할 수 없습니다");
    }

    @Override
    public void onErrorSecurityException() {
      // 비정상 앱에서 결제가 요청되었습니다.
      // 비정상 서명 또는 비정상 셧다운(미지급결제 발생) 등이 발생하는 경우입니다.
      Log.e(TAG, "queryProductsAsync onError, 비정상 앱에서 결제가 요청되었습니다");
      payErrorOneStore("비정상 앱에서 결제가 요청되었습니다");
    }

    @Override
    public void onErrorNeedUpdateException() {
      // 원스토어 서비스앱의 업데이트가 필요합니다.
      Log.e(TAG, "queryProductsAsync onError, 원스토어 서비스앱의 업데이트가 필요합니다");
      // 원스토어 서비스앱 설치/업데이트 플로우 호출
      PurchaseClient.launchUpdateOrInstallFlow(FenSheOneStorePayActivity.this);
    }
  };

  PurchaseClient.PurchaseFlowListener mPurchaseFlowListener = new PurchaseClient.PurchaseFlowListener() {
    @Override
    public void onSuccess(PurchaseData purchaseData) {
      // 인앱 결제 성공
      Log.d(TAG, "launchPurchaseFlowAsync onSuccess, " + purchaseData.toString());

      boolean verifyPurchase = AppSecurity.verifyPurchase(purchaseData.getPurchaseData(),
              purchaseData.getSignature());
      Log.d(TAG, "onSuccess() :: verifyPurchase " + verifyPurchase);
      if (verifyPurchase) {
        verifyOneStorePayResult(purchaseData);
        uploadAppFlyer(purchaseData);
      } else {
        payErrorOneStore(
                "Signature 정보가 유효하지 않습니다.\\n\\nSignature information is invalid.");
      }
    }

    @Override
    public void onError(IapResult result) {
      // 인앱 결제 오류
      Log.e(TAG, "launchPurchaseFlowAsync onError, " + result.toString());
      payErrorOneStore(result.getDescription());
    }

    @Override
    public void onErrorRemoteException() {
      // Remote 예외가 발생하여 원스토어 서비스에 접속할 수 없습니다.
      // 원스토어 설치 상태 및 원격 서비스 연결 여부를 확인해주세요.
      Log.e(TAG, "launchPurchaseFlowAsync onError, 원스토어 서비스와 연결을 할 수 없습니다");
      payErrorOneStore("원스토어 서비스와 연결을 할 수 없습니다");
    }

    @Override
    public void onErrorSecurityException() {
      // 비정상 앱에서 결제가 요청되었습니다.
      // 비정상 서명 또는 비정상 셧다운(미지급결제 발생) 등이 발생하는 경우입니다.
      Log.e(TAG, "launchPurchaseFlowAsync onError, 비정상 앱에서 결제가 요청되었습니다");
      payErrorOneStore("비정상 앱에서 결제가 요청되었습니다");
    }

    @Override
    public void onErrorNeedUpdateException() {
      // 원스토어 서비스앱의 업데이트가 필요합니다.
      Log.e(TAG, "launchPurchaseFlowAsync onError, 원스토어 서비스앱의 업데이트가 필요합니다");
      // 원스토어 서비스앱 설치/업데이트 플로우 호출
      PurchaseClient.launchUpdateOrInstallFlow(FenSheOneStorePayActivity.this);
    }
  };

  PurchaseClient.ConsumeListener mConsumeListener = new PurchaseClient.ConsumeListener() {
    @Override
    public void onSuccess(PurchaseData purchaseData) {
      // 아이템의 지급 완료 후, consumeItem 응답이 성공이면 해당 아이템을 삭제합니다.
      // 보관함에서 삭제하는 기능임으로 반드시 응답을 처리해야합니다.
      // (ex. 주유권, 쿠폰등과 같이 사용 후 삭제해야하는 아이템인 경우 응답처리를 하지 않아
      // 게임에서 임의로 삭제해도 보관함에서는 삭제 되지 않습니다.)
      Log.d(TAG, "consumeAsync onSuccess, " + purchaseData.toString());

      if (isPurchaseFix) {
        new AlertDialog.Builder(FenSheOneStorePayActivity.this)
            .setMessage("복원이 완료되었습니다.\n게임으로 이동하여 확인부탁드립니다.")
            .setCancelable(true)
            .setPositiveButton("확인", new DialogInterface.OnClickListener() {

              @Override
              public void onClick(DialogInterface dialog, int which) {


                purchaseList.remove(purchaseData);

                LoadingManager.getInstance().dismiss();

                if (purchaseList.size() == 0) {
                  finish();
                }
              }
            }).show();
      } else {
        paySuccessOneStore();
      }
    }

    @Override
    public void onError(IapResult result) {
      // 해당 아이템에 대한 지급 완료 후, 삭제요청을 실패했을때 실패 message를 확인하여
      // 처리해야 합니다. 삭제에 성공하지 않은 경우 반드시 consumeItem을 재시도 해야합니다.
      showToast(getString(R.string.bbg_tips_order_exception) + ":" + result.toString());

      Log.e(TAG, "consumeAsync onError, " + result.toString());
      payErrorOneStore(result.getDescription());
    }

    @Override
    public void onErrorRemoteException() {
      // 해당 아이템에 대한 지급 완료 후, 삭제요청을 실패했을때 실패 message를 확인하여
      // 처리해야 합니다. 삭제에 성공하지 않은 경우 반드시 consumeItem을 재시도 해야합니다.
      // Remote 예외가 발생하여 원스토어 서비스에 접속할 수 없습니다.
      // 원스토어 설치 상태 및 원격 서비스 연결 여부를 확인해주세요.
      showToast(getString(R.string.bbg_tips_order_exception) + ":원스토어 서비스와 연결을 할 수 없습니다");

      Log.e(TAG, "consumeAsync onError, 원스토어 서비스와 연결을 할 수 없습니다");
      payErrorOneStore("원스토어 서비스와 연결을 할 수 없습니다");
    }

    @Override
    public void onErrorSecurityException() {
      // 해당 아이템에 대한 지급 완료 후, 삭제요청을 실패했을때 실패 message를 확인하여
      // 처리해야 합니다. 삭제에 성공하지 않은 경우 반드시 consumeItem을 재시도 해야합니다.
      // 비정상 앱에서 결제가 요청되었습니다.
      // 비정상 서명 또는 비정상 셧다운(미지급결제 발생) 등이 발생하는 경우입니다.
      showToast(getString(R.string.bbg_tips_order_exception) + ":비정상 앱에서 결제가 요청되었습니다");

      Log.e(TAG, "consumeAsync onError, 비정상 앱에서 결제가 요청되었습니다");
      payErrorOneStore("비정상 앱에서 결제가 요청되었습니다");
    }

    @Override
    public void onErrorNeedUpdateException() {
      // 해당 아이템에 대한 지급 완료 후, 삭제요청을 실패했을때 실패 message를 확인하여
      // 처리해야 합니다. 삭제에 성공하지 않은 경우 반드시 consumeItem을 재시도 해야합니다.
      // 원스토어 서비스앱의 업데이트가 필요합니다.
      showToast(getString(R.string.bbg_tips_order_exception) + ":원스토어 서비스앱의 업데이트가 필요합니다");

      Log.e(TAG, "consumeAsync onError, 원스토어 서비스앱의 업데이트가 필요합니다");
      // 원스토어 서비스앱 설치/업데이트 플로우 호출
      PurchaseClient.launchUpdateOrInstallFlow(FenSheOneStorePayActivity.this);
    }
  };

  PurchaseClient.LoginFlowListener mLoginFlowListener = new PurchaseClient.LoginFlowListener() {
    @Override
    public void onSuccess() {
      Log.d(TAG, "launchLoginFlowAsync onSuccess");

      // 로그인 후 구매내역 조회부터 다시 진행합니다.
      mPurchaseClient.queryPurchasesAsync(IAP_API_VERSION, productType,
          mQueryPurchaseListener);
    }

    @Override
    public void onError(IapResult result) {
      // 로그인 오류
      Log.e(TAG, "launchLoginFlowAsync onError, " + result.toString());
      payErrorOneStore(result.getDescription());
    }

    @Override
    public void onErrorRemoteException() {
      // Remote 예외가 발생하여 원스토어 서비스에 접속할 수 없습니다.
      // 원스토어 설치 상태 및 원격 서비스 연결 여부를 확인해주세요.
      Log.e(TAG, "launchLoginFlowAsync onError, 원스토어 서비스와 연결을 할 수 없습니다");
      payErrorOneStore("원스토어 서비스와 연결을 할 수 없습니다");
    }

    @Override
    public void onErrorSecurityException() {
      // 비정상 앱에서 결제가 요청되었습니다.
      // 비정상 서명 또는 비정상 셧다운(미지급결제 발생) 등이 발생하는 경우입니다.
      Log.e(TAG, "launchLoginFlowAsync onError, 비정상 앱에서 결제가 요청되었습니다");
      payErrorOneStore("비정상 앱에서 결제가 요청되었습니다");
    }

    @Override
    public void onErrorNeedUpdateException() {
      // 원스토어 서비스앱의 업데이트가 필요합니다.
      Log.e(TAG, "launchLoginFlowAsync onError, 원스토어 서비스앱의 업데이트가 필요합니다");
      // 원스토어 서비스앱 설치/업데이트 플로우 호출
      PurchaseClient.launchUpdateOrInstallFlow(FenSheOneStorePayActivity.this);
    }
  };

  /**
   * OneStore 인앱서비스 초기화
   */
  private void connectOneStore() {
    mPurchaseClient = new PurchaseClient(this, AppSecurity.getPublicKey());
    mPurchaseClient.connect(mServiceConnectionListener);
  }

  private void consumeItem(PurchaseData purchaseData) {
    Log.e(TAG,
        "consumeItem() :: getProductId - " + purchaseData.getProductId() + " getPurchaseId -"
            + purchaseData
            .getPurchaseId());
    //원스토어 서버에 결제 성공 후 결제결과를 전달 후 아이템 지급 완료를 전달합니다.
    //아이템 지급 완료 후, consumeItemAsync 응답이 성공이면 해당 아이템을 삭제합니다.
    //보관함에서 삭제하는 기능임으로 반드시 응답을 처리해야합니다.
    //(ex. 주유권, 쿠폰등과 같이 사용 후 삭제해야하는 아이템인 경우 응답처리를 하지 않아
    //게임에서 임의로 삭제해도 보관함에서는 삭제 되지 않습니다.
    if (mPurchaseClient == null) {
      Log.d(TAG, "PurchaseClient is not initialized");
      return;
    }
    mPurchaseClient.consumeAsync(IAP_API_VERSION, purchaseData, mConsumeListener);
  }

  private void createOrder(ProductDetail details) {
    LoadingManager.getInstance().show(FenSheOneStorePayActivity.this,
        getString(R.string.bbg_tips_order_creating));
    Map<String, String> params = new HashMap<>();
    params.put("attach", mCallbackInfo);
    params.put("cpOrderNum", mCpOrderId);
    params.put("notifyUrl", notifyUrl);
    params.put("productId", details.getProductId());
    params.put("productType", details.getType());
    params.put("outCreateTime", DateUtil.format(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"));
    params.put("payCurrency", "KRW");
    params.put("payMoney", details.getPrice());
    if (!"".equals(roleId) && !"".equals(serverId)) {
      params.put("roleId", roleId);
      params.put("roleName", roleName);
      params.put("serverId", serverId);
      params.put("serverName", serverName);
    }else {
      RoleInfo roleInfo = PreferenceStore.getRoleInfo(this);
      if (roleInfo != null) {
        params.put("roleId", roleInfo.getRoleId());
        params.put("roleName", roleInfo.getRoleName());
        params.put("serverId", roleInfo.getZoneId());
        params.put("serverName", roleInfo.getZoneName());
      }
    }

    GameSdkManager.getInstance().createOrder(FenSheOneStorePayActivity.this, params,
        new CreateOrderCallback() {
          @Override
          public void CreateOrderFail(int returnCode, String returnMes) {
            payError(returnCode, returnMes);
          }

          @Override
          public void CreateOrderSuccess(String orderNum) {
            FenSheOneStorePayActivity.this.orderNum = orderNum;
            if (FenSheOneStorePayActivity.this.orderNum == null
                || "".equals(FenSheOneStorePayActivity.this.orderNum)) {
              payError(510024, "Create Order Exception");
            } else {
              startOneStorePay(details.getTitle());
            }
          }
        });

  }

  private void initPay(SDKParams sdkParams) {
    payWay = sdkParams.get("pay_way", "");
    String cpOrderId = sdkParams.get("cp_order_id", "");
    String productId = sdkParams.get("product_id", "");
    notifyUrl = sdkParams.get("notify_url", "");
    mCallbackInfo = sdkParams.get("callback_info", "");
    roleId = sdkParams.get("role_id", "");
    roleName = sdkParams.get("role_name", "");
    serverId = sdkParams.get("zone_id", "");
    serverName = sdkParams.get("zone_name", "");
    String oneStoreAppId = sdkParams.get("onestore_app_id", "");
    String oneStorePK = sdkParams.get("onestore_public_key", "");

    isPurchaseFix = sdkParams.get("purchase_fix", false);

    if (!isPurchaseFix) {// 미지급처리시에는 파라미터를 신경쓰지않는다(주문이력조회에서 처리)
      if ("".equals(payWay)) {
        DebugLog.log("SDKParamKey.PAY_WAY can't be null");

        payParamError("SDKParamKey.PAY_WAY can't be null");
        finish();
        return;
      }

      if ("".equals(cpOrderId)) {
        DebugLog.log("SDKParamKey.CP_ORDER_ID can't be null");

        payParamError("SDKParamKey.CP_ORDER_ID can't be null");
        finish();
        return;
      }

      if ("".equals(productId)) {
        DebugLog.log("SDKParamKey.PRODUCT_ID can't be null");

        payParamError("SDKParamKey.PRODUCT_ID can't be null");
        finish();
        return;
      }

    }

    if ("".equals(oneStoreAppId) && "".equals(oneStorePK)) {
      DebugLog.log("SDKParamKey.ONESTORE_PUBLIC_KEY can't be null");

      payParamError("SDKParamKey.ONESTORE_PUBLIC_KEY can't be null");
      return;
    }

    if (!"".equals(oneStoreAppId)) {
      oneStorePublicKey = oneStoreAppId;
    }

    if (!"".equals(oneStorePK)) {
      oneStorePublicKey = oneStorePK;
    }

    AppSecurity.setPublicKey(oneStorePublicKey);

    mCpOrderId = cpOrderId;
    mProductId = productId;

    connectOneStore();

  }

  private void loadLoginFlow() {
    Log.d(TAG, "loadLoginFlow()");
    if (mPurchaseClient == null) {
      Log.d(TAG, "PurchaseClient is not initialized");
      return;
    }

    mPurchaseClient.launchLoginFlowAsync(IAP_API_VERSION, this, LOGIN_REQUEST_CODE, mLoginFlowListener);

  }

  private void payCancle(int code, String msg) {
    LoadingManager.getInstance().dismiss();

    Log.d("BBGSDK", "OneStore app billing cancel: " + msg);
    ResultModel resultModel = new ResultModel();
    resultModel.setStatusCode(code);
    resultModel.setMsg(msg);
    EventPublisher.instance().publish(SDKEventKey.ON_PAY_USER_EXIT, resultModel);

    finish();
  }

  private void payError(int errorCode, String msg) {
    LoadingManager.getInstance().dismiss();

    Log.d("BBGSDK", "OneStore app billing Error: " + msg);
    ResultModel resultModel = new ResultModel();
    resultModel.setStatusCode(errorCode);
    resultModel.setMsg(msg);
    EventPublisher.instance().publish(SDKEventKey.ON_PAY_USER_EXIT, resultModel);

    finish();
  }

  private void payErrorOneStore(String msg) {
    LoadingManager.getInstance().dismiss();

    Log.d("BBGSDK", "OneStore app billing payErrorOneStore: " + msg);

    ResultModel resultModel = new ResultModel();
    resultModel.setFailCode();
    resultModel.setMsg(msg);
    EventPublisher.instance().publish(SDKEventKey.ON_PAY_USER_EXIT, resultModel);

    finish();
  }

  private void payParamError(String msg) {
    LoadingManager.getInstance().dismiss();

    Log.d("BBGSDK", "OneStore app billing payParamError: " + msg);
    ResultModel resultModel = new ResultModel();
    resultModel.setStatusCode(50001);
    resultModel.setMsg(msg);
    EventPublisher.instance().publish(SDKEventKey.ON_PAY_USER_EXIT, resultModel);

    finish();

  }

  private void paySuccessOneStore() {
    LoadingManager.getInstance().dismiss();

    ResultModel resultModel = new ResultModel();
    resultModel.setStatusCode(0);
    resultModel.setMsg("OneStore Pay success");
    EventPublisher.instance().publish(SDKEventKey.ON_ORDER_PAY_SUCC, resultModel);

    finish();
  }

  private void showDialogPurchaseFix(List<ProductDetail> productDetails) {

    // 미지급 구매건마다 복구 확인 다이얼로그를 띄운다
    for (final PurchaseData p : purchaseList) {

      String productName = "";
      String price = "";

      for (ProductDetail d : productDetails) {
        if (p.getProductId().equals(d.getProductId())) {
          productName = d.getTitle();
          price = d.getPrice();
          break;
        }
      }

      new AlertDialog.Builder(FenSheOneStorePayActivity.this)
          .setMessage(productName
              + " 미지급건이 있습니다.주문정보는 다음과 같습니다.\n\n"
              + "아이템명: " + productName + "\n"
              + "구매금액: " + price + "\n"
              + "구매시간: " + DateUtil.format(p.getPurchaseTime(), "yyyy.MM.dd HH:mm") + "\n\n"
              + "복구 진행하겠습니까?")
          .setCancelable(false)
          .setPositiveButton("네", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
              verifyOneStorePayResult(p);
            }
          }).show();
    }
  }

  private void showToast(final String msg) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        Toast.makeText(FenSheOneStorePayActivity.this, msg, Toast.LENGTH_LONG).show();
      }
    });
  }

  private void startOneStorePay(String productName) {
    LoadingManager.getInstance().dismiss();
    //결제 요청
    mPurchaseClient.launchPurchaseFlowAsync(IAP_API_VERSION, this, PURCHASE_REQUEST_CODE,
            mProductId, productName, productType, orderNum, roleId, false, mPurchaseFlowListener);
  }

  private void uploadAppFlyer(PurchaseData purchaseData) {
    Map<String, Object> map = new HashMap<>();
    map.put("price", mPrice);
    map.put("af_revenue", mPrice);
    map.put("af_currency", "KRW");
    map.put("af_content_type", purchaseData.getPackageName());
    map.put("af_content_id", purchaseData.getProductId());

    StringBuilder builder = new StringBuilder();
    builder.append("price=" + mPrice + "\n");
    builder.append("title=" + purchaseData.getProductId() + "\n");
    builder.append("description=" + purchaseData.getPackageName() + "\n");
    builder.append("priceCurrencyCode=KRW" + "\n");
    builder.append("type=inapp");
    DebugLog.log(builder.toString());

    AppEventsLogger logger = AppEventsLogger.newLogger(this);
    logger.logPurchase(new BigDecimal(mPrice), Currency.getInstance("KRW"));

    map.put("title", purchaseData.getPackageName());
    map.put("description", purchaseData.getPackageName());
    map.put("priceCurrencyCode", "KRW");
    map.put("type", purchaseData.getPurchaseState());
    map.put("payChannel", "iapOneStore");
    map.put("productId", purchaseData.getProductId());
    map.put("orderId", purchaseData.getOrderId());
    map.put("orderNum", purchaseData.getDeveloperPayload());

    AppsFlyerLib.getInstance().trackEvent(this, "af_purchase", map);
  }

  private void verifyOneStorePayResult(final PurchaseData purchaseData) {
    LoadingManager.getInstance()
        .show(FenSheOneStorePayActivity.this, getString(R.string.bbg_tips_order_verify));
    HashMap<String, String> params = new HashMap<>();
    params.put("orderNum", purchaseData.getDeveloperPayload());
    params.put("channelOrderNum", purchaseData.getOrderId());
    params.put("purchaseId", purchaseData.getPurchaseId());
    params.put("payResult", purchaseData.getPurchaseData());
    params.put("oneStoreVersion", "17");

    GameSdkManager.getInstance()
        .verifyPayment(FenSheOneStorePayActivity.this, purchaseData.getDeveloperPayload(), params,
            new VerifyPayCallback() {
              @Override
              public void VerifyPayFail(int returnCode, String returnMes) {
                if (PreferenceStore.consumeVerify(FenSheOneStorePayActivity.this,
                    purchaseData.getDeveloperPayload())) {
                  consumeItem(purchaseData);
                } else {
                  showToast(getString(R.string.bbg_tips_order_exception) + ":" + returnCode);

                  payErrorOneStore("Error while consuming: returnOrderNum is null");
                }
              }

              @Override
              public void VerifyPaySuccess(String returnOrderNum) {
                if (returnOrderNum != null) {
                  consumeItem(purchaseData);
                } else {
                  if (PreferenceStore.consumeVerify(FenSheOneStorePayActivity.this,
                      purchaseData.getDeveloperPayload())) {
                    consumeItem(purchaseData);
                  } else {
                    showToast(
                        getString(R.string.bbg_tips_order_exception) + ":" + "returnOrderNum is null");
                    payErrorOneStore("Error while consuming: returnOrderNum is null");
                  }
                }
              }

            });
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    Log.e(TAG, "onActivityResult resultCode " + resultCode);
    switch (requestCode) {
      case LOGIN_REQUEST_CODE:
        if (resultCode == Activity.RESULT_OK) {
          boolean result = mPurchaseClient.handleLoginData(data);
          if (!result) {
            Log.e(TAG, "onActivityResult handleLoginData false ");

            payErrorOneStore("onActivityResult handleLoginData false ");
          }
        } else {
          Log.e(TAG, "onActivityResult user canceled");
          payCancle(LOGIN_REQUEST_CODE, "onActivityResult user canceled");

        }
        break;
      case PURCHASE_REQUEST_CODE:
        if (resultCode == Activity.RESULT_OK) {
          boolean result = mPurchaseClient.handlePurchaseData(data);
          if (!result) {
            Log.e(TAG, "onActivityResult handlePurchaseData false ");

            payErrorOneStore("onActivityResult handlePurchaseData false ");
          }
        } else {
          Log.e(TAG, "onActivityResult user canceled");

          payCancle(PURCHASE_REQUEST_CODE, "onActivityResult user canceled");
        }

        break;

    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Intent intent = getIntent();
    SDKParams sdkParams = (SDKParams) intent.getSerializableExtra("sdk_params");
    if (sdkParams != null) {
      initPay(sdkParams);

    } else {
      payParamError("pay params error");

    }

  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (mPurchaseClient == null) {
      DebugLog.log("PurchaseClient is not initialized");
      return;
    }

    mPurchaseClient.terminate();
  }
}
