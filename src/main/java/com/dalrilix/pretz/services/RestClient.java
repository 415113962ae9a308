/*
 * Static wrappers over AsyncHttpClient, one per server call. Each builds a fresh client, may
 * attach the stored token as basic-auth credentials, and sends a GET or POST with the caller's
 * parameters and handler. The call returns at once, and the handler receives the result later.
 * Most paths sit under BASE_URL_WITH_VERSION through getAbsoluteUrl. The payment gateway calls use
 * API_URL without the version segment, and checkVersion uses a separate update host. login,
 * signup, sendRegisterSms, resetPassword and sendForgetPasswordSms send no credentials; every
 * other call sends Token, which stays empty until setToken runs.
 */
package com.dalrilix.pretz.services;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class RestClient {

    /**
     * Every authenticated call uses this value, and only setToken changes it. A new token affects
     * requests made after the change, not requests already sent.
     */
    private static String Token = "";

    /**
     * Read once, when the class loads, from the pretz.api system property, with a built-in
     * default. Setting the property later has no effect.
     */
    private static final String API_URL = System.getProperty("pretz.api", "https://api.invest.example");
    /**
     * Every getAbsoluteUrl path is appended to this value, so it ends with a slash and relative
     * paths must not start with one.
     */
    private static final String BASE_URL_WITH_VERSION = API_URL + "/v1/";

    /**
     * 登录
     * POST /v1/login
     */
    public static void login(RequestParams params, JsonHttpResponseHandler responseHandler) {
        // A new client per call means no settings or credentials carry over between requests.
        AsyncHttpClient client = new AsyncHttpClient();
        client.post(getAbsoluteUrl("login"), params, responseHandler);
    }

    /**
     * 注册
     * POST /v1/signup
     */
    public static void signup(RequestParams params, JsonHttpResponseHandler responseHandler) {
        AsyncHttpClient client = new AsyncHttpClient();
        client.post(getAbsoluteUrl("signup"), params, responseHandler);
    }

    /**
     * 注册—发送验证码
     * POST /v1/sms/send-register-code
     */
    public static void sendRegisterSms(RequestParams params, JsonHttpResponseHandler responseHandler){
        AsyncHttpClient client = new AsyncHttpClient();
        client.post(getAbsoluteUrl("sms/send-register-code"), params, responseHandler);
    }

    /**
     * 获取项目列表
     * GET /v1/projects
     */
    public static void projectList(RequestParams params, JsonHttpResponseHandler responseHandler){
        AsyncHttpClient client = new AsyncHttpClient();
        // The token is sent as the basic-auth user name with an empty password, using whatever
        // Token holds at this moment.
        client.setBasicAuth(Token, "");
        client.get(getAbsoluteUrl("projects"), params, responseHandler);
    }

    /**
     * 获取项目详情
     * GET /v1/project/{slug}
     */
    public static void projectDetail(int slug, RequestParams params,
                                     JsonHttpResponseHandler responseHandler){
        AsyncHttpClient client = new AsyncHttpClient();
        client.setBasicAuth(Token, "");
        // The slug is appended as decimal text, so slug 42 requests project/42 under the versioned
        // base.
        client.get(getAbsoluteUrl("project/" + slug), params, responseHandler);
    }

    /**
     * 获取用户个人信息
     * GET /v1/user/info
     */
    public static void getUserInfo(RequestParams params, JsonHttpResponseHandler responseHandler){
        AsyncHttpClient client = new AsyncHttpClient();
        client.setBasicAuth(Token, "");
        client.get(getAbsoluteUrl("user/info"), params, responseHandler);
    }

    public static void userFundInfo(RequestParams params, JsonHttpResponseHandler responseHandler){
        AsyncHttpClient client = new AsyncHttpClient();
        client.setBasicAuth(Token, "");
        client.get(getAbsoluteUrl("user/fund/info"), params, responseHandler);
    }

    /**
     * Requests user/project/info/all. UserProjectListFragment reads collection_projects or
     * pre_pledge_projects from the data object of the response.
     */
    public static void userProjectInfo(RequestParams params, JsonHttpResponseHandler responseHandler){
        AsyncHttpClient client = new AsyncHttpClient();
        client.setBasicAuth(Token, "");
        client.get(getAbsoluteUrl("user/project/info/all"), params, responseHandler);
    }

    public static void userModifyAvatar(RequestParams params, JsonHttpResponseHandler
            responseHandler){
        AsyncHttpClient client = new AsyncHttpClient();
        client.setBasicAuth(Token, "");
        client.post(getAbsoluteUrl("user/modify-avatar"), params, responseHandler);
    }

    /**
     * 忘记密码
     * POST /v1/forget
     */
    public static void resetPassword(RequestParams params, JsonHttpResponseHandler
            responseHandler){
        AsyncHttpClient client = new AsyncHttpClient();
        client.post(getAbsoluteUrl("forget"), params, responseHandler);
    }

    /**
     * 修改密码
     * POST /v1/user/modify-password
     */
    public static void changePassword(RequestParams params, JsonHttpResponseHandler
            responseHandler){
        AsyncHttpClient client = new AsyncHttpClient();
        client.setBasicAuth(Token, "");
        client.post(getAbsoluteUrl("user/modify-password"), params, responseHandler);
    }

    /**
     * 申请认证—发送验证码
     * POST /v1/sms/send-investor-certification-code
     */
    public static void sendInvestorApplySms(RequestParams params, JsonHttpResponseHandler
            responseHandler){
        AsyncHttpClient client = new AsyncHttpClient();
        client.setBasicAuth(Token, "");
        client.post(getAbsoluteUrl("sms/send-investor-certification-code"), params, responseHandler);
    }

    /**
     * 申请认证—申请
     * POST /v1/user/investor-certification
     */
    public static void investorApply(RequestParams params, JsonHttpResponseHandler responseHandler){
        AsyncHttpClient client = new AsyncHttpClient();
        client.setBasicAuth(Token, "");
        client.post(getAbsoluteUrl("user/investor-certification"), params, responseHandler);
    }

    /**
     * 获取认证信息
     * GET /v1/user/investor/info
     */
    public static void investorInfo(RequestParams params, JsonHttpResponseHandler responseHandler){
        AsyncHttpClient client = new AsyncHttpClient();
        client.setBasicAuth(Token, "");
        client.get(getAbsoluteUrl("user/investor/info"), params, responseHandler);
    }

    /**
     * 忘记密码发送验证码
     * POST /v1/sms/send-forget-code
     */
    public static void sendForgetPasswordSms(RequestParams params, JsonHttpResponseHandler responseHandler){
        AsyncHttpClient client = new AsyncHttpClient();
        client.post(getAbsoluteUrl("sms/send-forget-code"), params, responseHandler);
    }

    /**
     * 易宝注册
     * GET /yeepay/gateway/register
     */
    public static void yeepayRegister(RequestParams params, JsonHttpResponseHandler responseHandler){
        AsyncHttpClient client = new AsyncHttpClient();
        client.setBasicAuth(Token, "");
        // Built on API_URL directly, so the request goes to API_URL followed by
        // /yeepay/gateway/register, with no /v1 segment.
        client.get(API_URL + "/yeepay/gateway/register", params, responseHandler);
    }

    /**
     * 易宝授权自动划款
     * GET /yeepay/gateway/authorize-auto-transfer
     */
    public static void yeepayAutoTransfer(RequestParams params, JsonHttpResponseHandler responseHandler){
        AsyncHttpClient client = new AsyncHttpClient();
        client.setBasicAuth(Token, "");
        client.get(API_URL + "/yeepay/gateway/authorize-auto-transfer", params, responseHandler);
    }

    public static void sendPledgeSms(RequestParams params, JsonHttpResponseHandler responseHandler){
        AsyncHttpClient client = new AsyncHttpClient();
        client.setBasicAuth(Token, "");
        client.post(getAbsoluteUrl("sms/send-pledge-code"), params, responseHandler);
    }

    public static void projectPledge(int slug, RequestParams params, JsonHttpResponseHandler responseHandler){
        AsyncHttpClient client = new AsyncHttpClient();
        client.setBasicAuth(Token, "");
        // Slug 42 posts to project/42/pledge. projectPrePledge and the collection add and remove
        // calls follow the same project/{slug}/... pattern.
        client.post(getAbsoluteUrl("project/" + slug + "/pledge"), params, responseHandler);
    }

    public static void projectPrePledge(int slug, RequestParams params, JsonHttpResponseHandler responseHandler){
        AsyncHttpClient client = new AsyncHttpClient();
        client.setBasicAuth(Token, "");
        client.post(getAbsoluteUrl("project/" + slug + "/pre-pledge"), params, responseHandler);
    }

    public static void projectStarAdd(int slug, RequestParams params, JsonHttpResponseHandler responseHandler){
        AsyncHttpClient client = new AsyncHttpClient();
        client.setBasicAuth(Token, "");
        client.post(getAbsoluteUrl("project/" + slug + "/collection/add"), params, responseHandler);
    }

    public static void projectStarRemove(int slug, RequestParams params, JsonHttpResponseHandler responseHandler){
        AsyncHttpClient client = new AsyncHttpClient();
        client.setBasicAuth(Token, "");
        client.post(getAbsoluteUrl("project/" + slug + "/collection/remove"), params, responseHandler);
    }

    public static void checkVersion(String versionName, JsonHttpResponseHandler responseHandler){
        AsyncHttpClient client = new AsyncHttpClient();
        client.setBasicAuth(Token, "");
        // The update host comes from the pretz.update system property, read on each call. The
        // version name is appended as the last path segment, and no request parameters are sent.
        client.get(System.getProperty("pretz.update", "https://app-update.example")
                + "/api/v1/update/pretz/version/" + versionName,
                responseHandler);
    }

    /**
     * Stores the value as given, including null or empty, for all later authenticated calls.
     */
    public static void setToken(String Token){
        RestClient.Token = Token;
    }

    /**
     * Joins without adding a separator, so "user/info" becomes BASE_URL_WITH_VERSION followed by
     * user/info.
     */
    private static String getAbsoluteUrl(String relativeUrl) {
        return BASE_URL_WITH_VERSION + relativeUrl;
    }

}
