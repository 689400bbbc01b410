package com.renvorio.android.arziroqrplus.ui.activity;

import com.renvorio.android.arziroqrplus.mvp.models.LocationData;
import com.renvorio.android.arziroqrplus.network.FreeIPApiBean;
import com.renvorio.android.arziroqrplus.util.Logger;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Callback for the ip geolocation request
 */
class SurveyActivity$1  implements Callback<FreeIPApiBean> {
    public final SurveyActivity surveyActivity;

    public SurveyActivity$1(SurveyActivity surveyActivity){
        this.surveyActivity = surveyActivity;
    }

    /**
     * The WebView is set up again whether or not the lookup succeeded. Only the location fields
     * depend on a successful response with a body.
     */
    public final void onResponse(Call<FreeIPApiBean> call, Response<FreeIPApiBean> response) {
        okhttp3.Response rawResponse = response.raw();
        FreeIPApiBean freeIPApiBean = response.body();
        if (rawResponse.isSuccessful()) {
            if (freeIPApiBean != null) {
                try {
                    String countryName = freeIPApiBean.getCountryName();
                    // This writes into the shared location object in place. It does not replace
                    // it, so any reference that getFormUrl reads sees the updated values.
                    LocationData locationData = surveyActivity.location;
                    locationData.countryName = countryName;
                    surveyActivity.location.latitude = freeIPApiBean.getLatitude();
                    surveyActivity.location.longitude = freeIPApiBean.getLongitude();
                    surveyActivity.location.positioningMethod = "IP";
                    Logger.log("start to send request to get location and show UI ok::");
                    Logger.logObject(surveyActivity.location);
                } catch(Exception e){
                    e.printStackTrace();
                }
            }
        }
        surveyActivity.setupWebView();
        // The page read the form link before the lookup ended, so it is loaded again to read it
        // with the result.
        surveyActivity.webView.reload();
    }

    /**
     * On failure the location stays at its default or at the value passed in, and the WebView
     * setup runs anyway.
     */
    public final void onFailure(Call<FreeIPApiBean> call, Throwable t) {
        Logger.logFailure("Failed to get ip info and won't show open chrome dialog");
        surveyActivity.setupWebView();
    }
}
