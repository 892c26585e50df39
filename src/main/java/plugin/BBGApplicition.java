/*
 * Starts AppsFlyer attribution tracking once, when the Android application process is created. It
 * registers a conversion listener whose callbacks all do nothing, and it also exposes a static
 * ONESTORE_KEY constant for other code to read.
 */
package plugin;

import android.app.Application;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;

import java.util.Map;

public class BBGApplicition extends Application {

    private final String AF_DEV_KEY = "YOUR_APPSFLYER_DEV_KEY";
    public static final String ONESTORE_KEY = "YOUR_ONESTORE_PUBLIC_KEY";

    @Override
    public void onCreate() {
        super.onCreate();

        // Every callback body is empty, so conversion data, attribution data and their failure
        // messages are received and then dropped.
        AppsFlyerConversionListener conversionDataListener =new  AppsFlyerConversionListener() {
            @Override
            public void onConversionDataSuccess(Map<String, Object> conversionData) {

            }

            @Override
            public void onConversionDataFail(String errorMessage) {

            }

            @Override
            public void onAppOpenAttribution(Map<String, String> attributionData) {

            }

            @Override
            public void onAttributionFailure(String errorMessage) {

            }
        };

        // Init must come before startTracking so that the dev key and listener are registered
        // before tracking begins.
        AppsFlyerLib.getInstance().init(AF_DEV_KEY, conversionDataListener, getApplicationContext());
        AppsFlyerLib.getInstance().startTracking(this);
    }


}
