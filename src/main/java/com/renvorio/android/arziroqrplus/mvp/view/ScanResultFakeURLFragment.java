/*
 * Shows a warning screen for a link taken from the scan result saved in the hosting MainActivity,
 * and lets the user report that link. onCreate reads the saved result and its scanned message.
 * onCreateView inflates either the report layout or an empty layout, sets up the toolbar and logs
 * an analytics event. onResume hides the activity toolbar, trims the scan history and hooks the
 * back key. Tapping report rewrites the result's code data to the fixed fakeUrl, sends it through
 * HttpHelper, then opens a survey page built from analyticsParams, the map that onCreate and
 * collectAnalyticsParams fill and that the logger and openTypeform read.
 */
package com.renvorio.android.arziroqrplus.mvp.view;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.ContentLoadingProgressBar;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.renvorio.android.arziroqrplus.R;
import com.renvorio.android.arziroqrplus.mvp.models.LocationData;
import com.renvorio.android.arziroqrplus.network.HttpHelper;
import com.renvorio.android.arziroqrplus.network.MyCallback;
import com.renvorio.android.arziroqrplus.network.NetworkLimitedCallbackListener;
import com.renvorio.android.arziroqrplus.storage.DBHelper;
import com.renvorio.android.arziroqrplus.storage.DBHistoryRecordBean;
import com.renvorio.android.arziroqrplus.ui.activity.MainActivity;
import com.renvorio.android.arziroqrplus.ui.fragments.BaseFragment;
import com.renvorio.android.arziroqrplus.ui.views.MyMaterialDialogBuilderFactory;
import com.renvorio.android.arziroqrplus.ui.views.MyToast;
import com.renvorio.android.arziroqrplus.util.Logger;
import com.amplitude.api.Amplitude;
import com.melletra.mobile.android_api.model.auth.AuthResult;
import com.melletra.mobile.android_sdk.core.CodeData2D;
import com.melletra.mobile.android_sdk.def.MatcherResultBase;
import com.melletra.mobile.android_sdk.util.ContentMatcher;
import com.melletra.mobile.android_sdk.util.FileUtils;
import com.melletra.mobile.android_sdk.util.SharedPreferencesHelper;
import com.melletra.mobile.android_sdk.util.STMatcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class ScanResultFakeURLFragment extends BaseFragment {
    public static final String TAG = ScanResultFakeURLFragment.class.getSimpleName();

    private View rootView;
    private Toolbar toolbar;
    private DBHistoryRecordBean scanResultBean;
    /**
     * Keys are lowercase except "URL", which only onCreate sets; a key that was never filled reads
     * back as null.
     */
    private final Map<String, String> analyticsParams = new HashMap<>();
    /**
     * Static value that replaces the scanned message in the result sent from the report button.
     */
    private static String fakeUrl = "https://codes.example/q/C947v4tEzEi2";
    private ContentLoadingProgressBar progressBar = null;
    /**
     * Starts empty, so openTypeform encodes an empty link if onCreate never read a message.
     */
    private String scannedUrl = "";

    /**
     * Fills analyticsParams, then copies it into an event whose property names differ in case from
     * the map keys, for example "latitude" becomes "Latitude".
     */
    private void logNonStCodeEvent() {
        try {
            setProgressVisible(true);
            collectAnalyticsParams();
            Logger.d("uploaded amplitue json");
            Logger.json(analyticsParams);
            JSONObject nonStCodeEventProperties = new JSONObject();
            // JSONObject.put with a null value stores nothing for that name, so without saved
            // location data the event carries only URL and Language.
            nonStCodeEventProperties
                    .put("URL", analyticsParams.get("URL"))
                    .put("Latitude", analyticsParams.get("latitude"))
                    .put("Longitude", analyticsParams.get("longitude"))
                    .put("Country", analyticsParams.get("country"))
                    .put("Source", analyticsParams.get("source"))
                    .put("Language",analyticsParams.get("language"));
            Amplitude.getInstance().logEvent("Non ST Code", nonStCodeEventProperties);
            setProgressVisible(false);
        } catch (JSONException exception) {
            System.err.println("Invalid JSON");
            exception.printStackTrace();
        }
    }

    /**
     * 进度条展示控制方法
     *
     * @param visible 是否显示
     */
    private void setProgressVisible(boolean visible) {
        // Stays null when the empty layout was inflated, so calls on that screen do nothing.
        if (progressBar != null) {
            progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
    private void collectAnalyticsParams() {
        // Called both on view creation and again on each report tap, so later calls overwrite
        // earlier values with fresh ones. Without a saved result only the language is set.
        if (scanResultBean != null && scanResultBean.getLocalResultBean() != null) {
            if (scanResultBean.getLocalResultBean().getLocalData() != null) {
                LocationData data = scanResultBean.getLocalResultBean().getLocalData();
                // Concatenating with "" turns the double into text, so 48.85 becomes "48.85".
                analyticsParams.put("latitude", data.latitude + "");
                analyticsParams.put("longitude", data.longitude + "");
                analyticsParams.put("source", data.positioningMethod);

                String countryCode = "";
                // Upper-casing with Locale.ROOT makes "ip" and "Ip" also take the stored country
                // name; any other method is reverse-geocoded instead.
                if (data.positioningMethod.toUpperCase(Locale.ROOT).equals("IP") ) {
                    countryCode = data.countryName;
                } else {
                    Geocoder geocoder= new Geocoder(getContext(), Locale.getDefault());
                    Logger.d("current geocoder");
                    Logger.json(geocoder);
                    try {
                        // Asks for at most one address; an exception or an empty list leaves
                        // countryCode as "".
                        List<Address> addresses = geocoder.getFromLocation(data.getLatitude(), data.getLongitude(), 1);
                        if (addresses.size() > 0)
                            countryCode = addresses.get(0).getCountryName();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Stored even when empty, so the key exists whenever location data exists, unlike
                // the missing-data case above.
                analyticsParams.put("country", countryCode);
                analyticsParams.put("device", Build.MODEL);
                analyticsParams.put("app_version", "1.14.5(1030)");
            }
        }
        // Only the language code is kept, for example "fr" for a French locale.
        analyticsParams.put("language", Locale.getDefault().getLanguage());
    }
    /**
     * 初始化toolbar
     * 展示返回箭头
     */
    private void setupToolbar() {
        // Needs rootView from onCreateView and a MainActivity host, because of the cast on the
        // next line.
        toolbar = rootView.findViewById(R.id.scanResult_toolbar);
        toolbar.setTitle(R.string.string_attention);
        ((MainActivity) getActivity()).setSupportActionBar(toolbar);
        //设置一个箭头图标给左侧的一个按钮
        toolbar.setNavigationIcon(R.drawable.black_arrow_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //点击箭头的逻辑，直接回到首页
                scanAgain();
            }
        });

    }

    /**
     * 添加回退监听
     *
     * @param v       View
     * @param keyCode 键码
     * @param event   事件
     * @return boolean
     */
    private boolean handleBackKey(View v, int keyCode, KeyEvent event) {
        //如果点击界面后退键，则重新回到首页
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
            //返回键是直接返回首页
            scanAgain();
            // Only the key-down half is acted on, so one press calls scanAgain once instead of
            // once for down and once for up.
            return true;
        }
        // Other keys and the key-up event are left to the view's default handling.
        return false;
    }

    /**
     * 拼接参数并打开typeform反馈页面
     */
    private void openTypeform(AuthResult result) {
        // StringBuilder.append writes a null map value as the text "null", so the survey sees
        // "country=null" when no location data was saved.
        StringBuilder typeFormStringUrl = new StringBuilder();
        // Values go after "#", so they form the URL fragment and are not sent in the HTTP request
        // itself; they are appended without URL encoding, except the scanned link, which may
        // hold "&", "#" or spaces.
        typeFormStringUrl.append("https://survey.example/to/");
        typeFormStringUrl.append("TYPEFORM_FORM_ID");
        typeFormStringUrl.append("#country=").append(analyticsParams.get("country"));
        typeFormStringUrl.append("&lang=").append(analyticsParams.get("language"));
        typeFormStringUrl.append("&latitude=").append(analyticsParams.get("latitude"));
        typeFormStringUrl.append("&longitude=").append(analyticsParams.get("longitude"));
        typeFormStringUrl.append("&device=").append(Build.MODEL);
        typeFormStringUrl.append("&os_version=").append(Build.VERSION.RELEASE);
        typeFormStringUrl.append("&os=").append("Android");
        typeFormStringUrl.append("&app_version=").append(analyticsParams.get("app_version"));
        typeFormStringUrl.append("&app_name=").append("st-auth");
        typeFormStringUrl.append("&url=").append(Uri.encode(scannedUrl, ":/"));
        typeFormStringUrl.append("&source=").append(analyticsParams.get("source"));
        String userId = SharedPreferencesHelper.getUuid(getContext());
        typeFormStringUrl.append("&userid=").append(userId);
        typeFormStringUrl.append("&scanid=");
        // The error callback passes null, so its survey gets "no_scanId"; a success result with an
        // empty uuid gets the same value.
        if (result != null && !TextUtils.isEmpty(result.getUuid())) {
            typeFormStringUrl.append(result.getUuid());
        } else
            typeFormStringUrl.append("no_scanId");

        Logger.d("will open typeform in:" +  typeFormStringUrl.toString());
        // In the success callback this call runs inside a try, so a failure to start the browser
        // is only printed there.
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(typeFormStringUrl.toString()));
        startActivity(i);
    }


    /**
     * Removes at most one record per call: at 52 records one call deletes only the oldest record
     * and its two image files, leaving 51. Runs on each onResume.
     */
    public void checkHistoryCount() {
        long total = DBHelper.count(getContext());
        if (total >= 50) {
            //remove oldest one
            DBHistoryRecordBean oldest = DBHelper.oldest(getContext());
            FileUtils.deleteFile(oldest.getBaseImg());
            FileUtils.deleteFile(oldest.getCropImg());
            DBHelper.delete(getContext(), oldest);
            // The dialog is not cancelable and is shown only while the stored preference allows
            // it.
            if (SharedPreferencesHelper.showMaxHistoryAlert(getActivity())) {
                MyMaterialDialogBuilderFactory.get(getActivity()).cancelable(false).title(R.string.hist_max_size).content(R.string.hist_max_size_text)
                        .items(Objects.requireNonNull(getActivity()).getResources().getString(R.string.do_not_show_again))
                        .itemsCallbackMultiChoice(null, new MaterialDialog.ListCallbackMultiChoice() {
                            @Override
                            public boolean onSelection(MaterialDialog dialog, Integer[] which, CharSequence[] text) {
                                // text holds the checked items, so checking "do not show again"
                                // gives length 1 and stores false, which stops later alerts.
                                SharedPreferencesHelper.setShowMaxHistoryAlert(getActivity(), text.length <= 0);
                                return true;
                            }
                        }).positiveText(R.string.string_ok).show();
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        Logger.d("in result fake URL fragment onCreate()");
        try {
            // The cast and the call chain below sit in the try, so a failure is only printed.
            if (getActivity() != null && ((MainActivity) getActivity()).getSavedScanResult() != null) {
                scanResultBean = ((MainActivity) getActivity()).getSavedScanResult();
                Logger.d("you have fake url data::");
                Logger.json(scanResultBean);
                // If any link in this chain is null, scanResultBean is already set, so the report
                // layout still appears but scannedUrl stays "" and "URL" is never put.
                scannedUrl = scanResultBean.getLocalResultBean().getQrCodeData().getMessage();
                analyticsParams.put("URL", scannedUrl);
            } else {
                MyToast.shortShow(getContext(), "ERROR::no result data passed");
                // scanResultBean stays null here, which makes onCreateView inflate the empty
                // layout.
                scanAgain();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Logger.d("current data::");
        Logger.json(analyticsParams);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Logger.d("in result fake URL fragment onCreateView()");
        if (scanResultBean != null) {
            rootView = inflater.inflate(R.layout.scanresult_fake_url_layout, container, false);
            setHasOptionsMenu(true);
            // Keeps this fragment's menu items hidden even though it declared an options menu.
            setMenuVisibility(false);
            progressBar = rootView.findViewById(R.id.fake_url_view_progressbar);
            Button btn = rootView.findViewById(R.id.scan_result_fake_url_report_button);
            btn.setBackgroundColor(getResources().getColor(R.color.pomegranateapprox));
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The visible progress bar doubles as a busy flag, so taps made while a
                    // request is pending are ignored until a callback hides it.
                    if (progressBar.getVisibility() != View.VISIBLE) {
                        Logger.d("start to update fake url scan");
                        //create temp scan result
                        setProgressVisible(true);
                        collectAnalyticsParams();
                        // Changes the bean returned by getSavedScanResult; the originally scanned
                        // link remains in scannedUrl, which openTypeform uses.
                        scanResultBean.getLocalResultBean().getQrCodeData().setMessage(fakeUrl);
                        CodeData2D codeData = scanResultBean.getLocalResultBean().getQrCodeData();
                        // The matcher is built with a single STMatcher, and its result for fakeUrl
                        // is attached to the code data before sending.
                        ContentMatcher matcher = new ContentMatcher(new ArrayList<>(Arrays.asList(new STMatcher())));
                        MatcherResultBase matcherResult = matcher.matchContent(fakeUrl);
                        Logger.d("created temp fake matcher::");
                        Logger.json(matcherResult);
                        codeData.setMatcherResult(matcherResult);
                        scanResultBean.getLocalResultBean().setQrCodeData(codeData);
                        Logger.d("created temp fake scanResult::");
                        Logger.json(scanResultBean);
                        // Three outcomes follow: a network limit shows the offline dialog, success
                        // opens the survey with the server's uuid, and an error opens it without
                        // one.
                        HttpHelper.sendUnsupportedRequest(getContext(), scanResultBean, new NetworkLimitedCallbackListener() {
                            @Override
                            public void onLimited() {
                                showOffLineWarningDialog();
                            }
                        }, new MyCallback<AuthResult>() {
                            @Override
                            public void onMySuccess(Call<AuthResult> call, Response<AuthResult> response) {
                                // Hiding the bar first makes the button respond to taps again once
                                // the survey has been launched.
                                setProgressVisible(false);
                            AuthResult result = response.body();
                                try {
                                    Logger.d("get special request::");
                                    Logger.json(result);
                                    openTypeform(result);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onMyErrorResponse(int statusCode, String message, String errorResponse) {
                                setProgressVisible(false);
                                openTypeform(null);
                            }
                        });
                    }
                }
            });
        } else {
            // No progress bar or button is looked up here, so progressBar stays null on this
            // screen.
            rootView = inflater.inflate(R.layout.error_emputy_layout, container, false);
        }

        // Runs for both layouts, after rootView has been set.
        setupToolbar();
        // Runs for the empty layout too, where the event carries only the language.
        logNonStCodeEvent();
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Shows again the activity toolbar that onResume hid.
        super.onDestroy();
        ((MainActivity) getActivity()).hideToolbar(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).hideToolbar(true);
        // History is trimmed on every resume, not only after a new scan is saved.
        checkHistoryCount();
        try {
            // The view must be focusable and focused for the key listener to receive the back key;
            // a null view throws and is caught below.
            this.getView().setFocusableInTouchMode(true);
            this.getView().requestFocus();
            this.getView().setOnKeyListener((v, keyCode, event) -> {
                //monitor back button press event
                return handleBackKey(v, keyCode, event);
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Its only button returns to the camera, and the request's callbacks do not hide the progress
     * bar on this path.
     */
    public void showOffLineWarningDialog() {
        MyMaterialDialogBuilderFactory.get(getContext())
                .title(R.string.network_not_available)
                .content(R.string.scans_will_auth_later)
                .positiveText(R.string.string_ok).onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        scanAgain();
                    }
                }).show();
    }

    private void scanAgain() {
        MainActivity activity = (MainActivity) getActivity();
        // Throws if the fragment is no longer attached, before any fragment switch is attempted.
        Objects.requireNonNull(activity);
        // Replaces this fragment with the camera fragment; the navigation arrow, the back key, the
        // offline dialog and missing result data all arrive here.
        activity.switchFragment(ScanResultFakeURLFragment.TAG, MainActivity.CAMERA_TAG, "");
    }

}
