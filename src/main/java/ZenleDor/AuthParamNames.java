/*
 * Gathers the lowercase parameter names used to pass authentication input and results, such as the
 * user, roles, token, allow flag and error details.
 */
package ZenleDor;

class AuthParamNames {
    /**
     * The fields are static but not final, so assigning one changes the name seen by every reader
     * of it.
     */
    public static String userParam = "user";
    public static String passwordParam = "password";
    public static String authMethodParam = "authmethod";
    public static String rolesParam = "roles";
    public static String authTokenParam = "authtoken";
    /**
     * A token can arrive under three header-style names as well as under the plain authtoken name.
     */
    public static String cdataAuthTokenParam = "x-cdata-authtoken";
    public static String rssbusAuthTokenParam = "x-rssbus-authtoken";
    public static String arcesbAuthTokenParam = "x-arcesb-authtoken";
    public static String scriptParam = "script";
    public static String methodParam = "method";
    public static String ipAddressParam = "ipaddress";
    public static String authTokenFromUrlParam = "authtokenfromurl";
    public static String allowedUsersParam = "allowedusers";
    public static String allowedRolesParam = "allowedroles";
    public static String allowedMethodsParam = "allowedmethods";
    public static String isWebServerUserParam = "iswebserveruser";
    public static String allowParam = "allow";
    public static String errorMessageParam = "errormessage";
    public static String errorCodeParam = "errorcode";
}
