/*
 * Holds the settings bound from properties prefixed "oauth": the upstream authorize, token and
 * profile endpoints, this relay's client credentials and default redirect, and how missing teacher
 * emails are filled in.
 */
package com.jd.easywalk.casrelay;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "oauth")
public class OAuthRelayProperties {

    /**
     * The primitive flags and expiresIn default to false and 0 when the property is absent.
     */
    private boolean enabled;
    private String authorizationUri;
    private String tokenUri;
    private String userInfoUri;
    private String clientId;
    /**
     * The tests set a secret containing + and expect it to reach the token endpoint intact, yet
     * never to appear percent-encoded in the log.
     */
    private String clientSecret;
    /**
     * Used as redirect_uri when an authorize request carries none, as the authorize test shows.
     */
    private String redirectUri;
    private int expiresIn;
    private boolean synthesizeEmail;
    private String emailDomain;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getAuthorizationUri() {
        return authorizationUri;
    }

    public void setAuthorizationUri(String authorizationUri) {
        this.authorizationUri = authorizationUri;
    }

    public String getTokenUri() {
        return tokenUri;
    }

    public void setTokenUri(String tokenUri) {
        this.tokenUri = tokenUri;
    }

    public String getUserInfoUri() {
        return userInfoUri;
    }

    public void setUserInfoUri(String userInfoUri) {
        this.userInfoUri = userInfoUri;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public String getRedirectUri() {
        return redirectUri;
    }

    public void setRedirectUri(String redirectUri) {
        this.redirectUri = redirectUri;
    }

    public int getExpiresIn() {
        return expiresIn;
    }

    public void setExpiresIn(int expiresIn) {
        this.expiresIn = expiresIn;
    }

    public boolean isSynthesizeEmail() {
        return synthesizeEmail;
    }

    public void setSynthesizeEmail(boolean synthesizeEmail) {
        this.synthesizeEmail = synthesizeEmail;
    }

    public String getEmailDomain() {
        return emailDomain;
    }

    public void setEmailDomain(String emailDomain) {
        this.emailDomain = emailDomain;
    }
}
