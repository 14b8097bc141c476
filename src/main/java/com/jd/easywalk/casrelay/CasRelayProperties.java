/*
 * Holds the settings bound from properties prefixed "cas" as a plain mutable bean. CasRelayService
 * joins the server URL prefix with the validate path to reach the ticket validation endpoint, and
 * the tests point the prefix at their loopback stub.
 */
package com.jd.easywalk.casrelay;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "cas")
public class CasRelayProperties {

    /**
     * Base URL; the tests expect the login, logout and ticket validation requests all to go under
     * it.
     */
    private String serverUrlPrefix;
    private String loginPath;
    private String logoutPath;
    private String validatePath;

    public String getServerUrlPrefix() {
        return serverUrlPrefix;
    }

    public void setServerUrlPrefix(String serverUrlPrefix) {
        this.serverUrlPrefix = serverUrlPrefix;
    }

    public String getLoginPath() {
        return loginPath;
    }

    public void setLoginPath(String loginPath) {
        this.loginPath = loginPath;
    }

    public String getLogoutPath() {
        return logoutPath;
    }

    public void setLogoutPath(String logoutPath) {
        this.logoutPath = logoutPath;
    }

    public String getValidatePath() {
        return validatePath;
    }

    public void setValidatePath(String validatePath) {
        this.validatePath = validatePath;
    }
}
