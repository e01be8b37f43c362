package com.syrira.syriraSDK.network.request;

import android.os.Build;
import android.util.Base64;

import com.syrira.syriraSDK.Syrira;
import com.syrira.syriraSDK.data.network.request.http.HttpMethod;
import com.syrira.syriraSDK.data.network.request.http.NetworkTask;
import com.syrira.syriraSDK.data.network.request.http.RequestParams;
import com.syrira.syriraSDK.data.network.request.http.RequestType;
import com.syrira.syriraSDK.data.network.request.http.ResponseCallback;
import com.syrira.syriraSDK.api.ApiCallback;
import com.syrira.syriraSDK.api.BaseListener;
import com.syrira.syriraSDK.api.EventListener;
import com.syrira.syriraSDK.api.JSONEventListener;
import com.syrira.syriraSDK.api.NotificationCallback;
import com.syrira.syriraSDK.api.RedemptionCompleteFlowListener;
import com.syrira.syriraSDK.api.RedemptionStartFlowListener;
import com.syrira.syriraSDK.api.StringListener;
import com.syrira.syriraSDK.loyalty.LoyaltyManager;
import com.syrira.syriraSDK.session.SessionManager;
import com.syrira.syriraSDK.storage.UserInfo;
import com.syrira.syriraSDK.storage.AppInfo;
import com.syrira.syriraSDK.utils.log.Logger2;
import com.syrira.syriraSDK.utils.json.JsonMapper;
import com.syrira.syriraSDK.utils.json.ModelParseException;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared base for the endpoint classes. It holds a single RequestParams that every sendRequest
 * call overwrites until its NetworkTask is built; sendRequest is synchronized, so calls from the
 * API thread and the main thread at once do not mix their endpoint, headers, body and callback.
 */
public class ApiRequest {

    private final RequestParams request;
    private final AppInfo appConfig;
    public UserInfo userInfo;

    /**
     * Initialize needed config to create a new Request
     *
     * @param baseUrl    Base Url to perform the request
     * @param userInfo   Saved user config
     * @param appConfig  Saved app config
     */
    public ApiRequest(final String baseUrl, final UserInfo userInfo, final AppInfo appConfig) {
        this.appConfig = appConfig;

        final RequestParams requestParams = new RequestParams();
        requestParams.baseUrl = baseUrl;
        request = requestParams;

        this.userInfo = userInfo;
    }


    /**
     * Builds the request with its headers and callback and executes it on a NetworkTask.
     *
     * @param endpoint     Endpoint path appended to the base url
     * @param body         Body to send with the request
     * @param urlParams    HashMap of custom parameters to send
     * @param listener     Listener notified with the result, may be null
     * @param type         HttpType(GET, POST) to be established to the request
     * @param responseType Model the response is parsed into, or null
     */
    protected final synchronized <T> void sendRequest(final Class<T> responseType, final String endpoint, final Object body, final HashMap<String, String> urlParams, final HttpMethod type, final EventListener<?> listener) {
        Logger2.log("Request : EndPoint /" + endpoint + " with Params " + urlParams);
        Logger2.log("Request : Body : " + body);

        // The request is assigned once in the constructor and never cleared, so this early return
        // only guards against it being absent.
        if (request == null)
            return;
        request.endpoint = endpoint;
        request.method = type;
        request.params = urlParams;

        request.type = RequestType.DEFAULT;

        request.body = body;

        final HashMap<String, String> headers = new HashMap<>();
        // Headers are added only when both configs are present. Without them the request goes out
        // with an empty header map and no Authorization.
        if (userInfo != null && appConfig != null) {
            // The Basic credential is the Base64 of appConfig.appToken alone, with no "user:password"
            // pairing; NO_WRAP keeps a line break out of the header value.
            final String base64auth = "Basic " + new String(Base64.encode(appConfig.appToken.getBytes(), Base64.NO_WRAP));
            headers.put("X-Syrira-App", String.format("%s/%s/%s/%s", appConfig.packageName, appConfig.appVersion, "Syrira-SDK", appConfig.sdkVersion));
            headers.put("X-Syrira-ID", userInfo.syriraId);
            // CR, LF and commas are stripped from the model name because a line break would break
            // the header and a comma would split it into list items. A device "Pixel,\n7" is sent
            // as "Pixel7".
            headers.put("X-Syrira-Device", String.format("%s/%s/%s", Build.BRAND, Build.MODEL.replaceAll("[\\r\\n,]", ""), Build.VERSION.RELEASE));
            headers.put("User-Agent", appConfig.userAgent);
            // Dots are removed from appConfig.sdkVersion, so "2.4.1" is sent as "241".
            headers.put("X-Syrira-SDK-Version", appConfig.sdkVersion.replaceAll("\\.", ""));
            headers.put("X-Device-ID", userInfo.deviceId);
            headers.put("Authorization", base64auth);
        }
        request.headers = headers;
        // The callback captures endpoint, listener and responseType from this call, so the shared
        // request being rewritten later does not change how this response is routed.
        request.callback = new ResponseCallback() {
            @Override
            public void onSuccess(NetworkResponse response) {
                Logger2.log("Response : Response /" + endpoint + " " + response.response);

                if (listener == null) return;
                try {

                    // The instanceof checks run in a fixed order and the first match returns. A
                    // listener implementing several interfaces is served only by the earliest one,
                    // so reordering these branches changes who gets notified.
                    if (listener instanceof JSONEventListener) {
                        final JSONObject responseJson = new JSONObject(response.response);
                        ((JSONEventListener) listener).onSuccess(responseJson);
                        return;
                    }
                    if (listener instanceof StringListener) {
                        ((StringListener) listener).onSuccess(response.response);
                        return;
                    }

                    // Base listeners get no success result
                    if (listener instanceof BaseListener) {
                        return;
                    }

                    // A notification response must carry a "notifications" object. That object is
                    // parsed into LoyaltyManager before the count is read, so the count reflects
                    // this response. A missing key is logged and the callback is not called.
                    if (listener instanceof NotificationCallback) {
                        try {
                            final JSONObject responseJson = new JSONObject(response.response);
                            final JSONObject notificationsJson = responseJson.getJSONObject("notifications");
                            LoyaltyManager.getInstance().parseNotifications(notificationsJson);
                            ((NotificationCallback) listener).notificationCount(LoyaltyManager.getInstance().notifications.getTotal());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        return;
                    }

                    if (listener instanceof ApiCallback) {
                        // With no model class, ApiCallback receives a null result together with
                        // the raw response.
                        if (responseType == null) {
                            ((ApiCallback<?>) listener).onSucceed(null, response);
                        } else {
                            try {
                                final JSONObject responseJson = new JSONObject(response.response);
                                // A body that does not map to responseType goes to onError.
                                final T json = JsonMapper.fromJson(responseType, responseJson);
                                ((ApiCallback) listener).onSucceed(json, response);
                            } catch (ModelParseException | JSONException e) {
                                e.printStackTrace();
                                ((ApiCallback<?>) listener).onError(response);
                            }
                        }
                        return;
                    }

                    if (listener instanceof RedemptionStartFlowListener) {
                        ((RedemptionStartFlowListener) listener).onSucceed(response.response);
                        return;
                    }

                    if (listener instanceof RedemptionCompleteFlowListener) {
                        ((RedemptionCompleteFlowListener) listener).onSucceed(response.response);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(final NetworkResponse response) {
                Logger2.log("Response : Error  /" + endpoint + " " + response.toString());
                if (listener != null) {
                    // BaseListener and StringListener get no error callback. Only ApiCallback sees
                    // the full response, and the redemption listeners get a reduced JSON string.
                    if (listener instanceof ApiCallback) {
                        ((ApiCallback<?>) listener).onError(response);
                    } else if (!(listener instanceof BaseListener)) {
                        if (listener instanceof RedemptionStartFlowListener) {
                            ((RedemptionStartFlowListener) listener).onError(extractErrorJson(response.getError()));
                        } else if (listener instanceof RedemptionCompleteFlowListener) {
                            ((RedemptionCompleteFlowListener) listener).onError(extractErrorJson(response.getError()));
                        }
                    }
                }
                // Code 555 restarts the session whether or not a listener exists or was notified.
                if (response.code == 555) {
                    final SessionManager sessionManager = Syrira.getInstance().getStartConfigCallback();
                    if (sessionManager != null)
                        sessionManager.startSession();
                }
            }
        };

        final NetworkTask task = new NetworkTask(request.baseUrl, request.endpoint, request.method, request.type, request.params, request.headers, request.body);
        task.options = request.options;
        task.callback = request.callback;
        task.execute();
    }


    /**
     * Reduces a server error body to its "message" and "code" fields, e.g.
     * {"message":"x","code":"E1"}. A missing field or a non-JSON body, including the empty string
     * getError returns for null, yields the fixed text instead.
     */
    static String extractErrorJson(String errorResponse) {
        try {
            final JSONObject response = new JSONObject(errorResponse);
            return String.valueOf(
                    new JSONObject()
                            .put("message", response.getString("message"))
                            .put("code", response.getString("code")));
        } catch (JSONException e) {
            return "Error on parsing JSON from network";
        }
    }

}
