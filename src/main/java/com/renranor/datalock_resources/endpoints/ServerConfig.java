/*
 * Holds the account server's URLs, client code, operation names and request tags as mutable static
 * strings that request code reads directly. `setBaseUrls` assigns all of them except
 * `securityVersion`. It must run before any is read, since until then they are null. Each call
 * re-reads every resource, so the whole set always matches the latest call.
 */
package com.renranor.datalock_resources.endpoints;

import android.content.Context;

import com.renranor.datalock_resources.StringResourceIds;
import com.renranor.datalock_resources.ble.BleActivity;

/**
 * The account server's endpoints. Every URL comes from the service base and the sign-in page;
 * their defaults, the endpoint paths and the client settings are string resources shipped with
 * the app.
 */
public final class ServerConfig {

    public static String baseDomainUrl;
    public static String ssoLoginUrl;
    public static String checkUserUrl;
    public static String refreshTokenUrl;
    public static String resetUrl;
    public static String checkDriveStatusUrl;
    public static String operationLogUrl;
    public static String requestIpUrl;
    public static String changePasswordUrl;

    public static String clientAppCode;
    /**
     * The only field with an initial value, and the only one `setBaseUrls` never changes.
     */
    public static String securityVersion = "1";
    public static String operationUnlock;
    public static String operationUnlockAdmin;
    public static String operationAuthenticate;
    public static String operationReset;
    public static String loginTag;
    public static String checkDriveStatusTag;
    public static String changePasswordTag;

    /**
     * Points every endpoint at the given service base and sign-in page; null restores the
     * defaults.
     */
    public static void setBaseUrls(String serviceBaseUrl, String signInUrl) {
        // Uses the app context from `BleActivity`, so calling this with no context available there
        // fails on the first `getString`.
        Context context = BleActivity.getAppContext();
        // Each argument falls back to its resource on its own. For example, `setBaseUrls(null,
        // custom)` keeps the default service base but uses the custom sign-in page.
        baseDomainUrl = serviceBaseUrl != null ? serviceBaseUrl : context.getString(StringResourceIds.BASE_URL);
        ssoLoginUrl = signInUrl != null ? signInUrl : context.getString(StringResourceIds.SSO_URL);
        // Every endpoint is the base followed directly by its path, with nothing inserted, so any
        // separator must come from the base or the path.
        checkUserUrl = baseDomainUrl + context.getString(StringResourceIds.LOGIN_URL);
        refreshTokenUrl = baseDomainUrl + context.getString(StringResourceIds.REFRESH_TOKEN_URL);
        resetUrl = baseDomainUrl + context.getString(StringResourceIds.RESET_URL);
        checkDriveStatusUrl = baseDomainUrl + context.getString(StringResourceIds.CHECK_DRIVE_STATUS_URL);
        // The only endpoint whose path is a literal here rather than a resource.
        operationLogUrl = baseDomainUrl + "OperationLog?";
        requestIpUrl = baseDomainUrl + context.getString(StringResourceIds.REQUEST_IP_URL);
        changePasswordUrl = baseDomainUrl + context.getString(StringResourceIds.CHANGE_PASSWORD_URL);
        // The client code, operation names and tags come from resources on every call and do not
        // depend on the two arguments.
        clientAppCode = context.getString(StringResourceIds.CLIENTCODE);
        operationUnlock = context.getString(StringResourceIds.OPERATION_UNLOCK);
        operationUnlockAdmin = context.getString(StringResourceIds.OPERATION_UNLOCK_ADMIN);
        operationAuthenticate = context.getString(StringResourceIds.OPERATION_AUTHENTICATE);
        operationReset = context.getString(StringResourceIds.OPERATION_RESET);
        loginTag = context.getString(StringResourceIds.login_tag_req);
        checkDriveStatusTag = context.getString(StringResourceIds.check_drive_status_tag_req);
        changePasswordTag = context.getString(StringResourceIds.change_password_tag_req);
    }
}
