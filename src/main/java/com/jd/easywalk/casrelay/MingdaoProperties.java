/*
 * Holds the settings bound from properties prefixed "mingdao": the worksheet endpoint and its
 * credentials, which worksheet and view to read, paging, and the column keys that map a worksheet
 * row onto a teacher's work number, name, email and mobile. The tests set page size 2 against
 * three stub rows, so the directory only reaches three teachers if more than one page is read.
 */
package com.jd.easywalk.casrelay;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "mingdao")
public class MingdaoProperties {

    /**
     * Both switches are primitives, so they are false when the property is absent.
     */
    private boolean enabled;
    private boolean refreshEnabled;
    private String apiUrl;
    private String appKey;
    /**
     * The tests' stub checks appKey in each request body and gives an unsuccessful reply on a
     * mismatch.
     */
    private String sign;
    private String worksheetId;
    private String viewId;
    /**
     * Rows requested per page; as an int it is 0 when unset.
     */
    private int pageSize;
    private int listType;
    /**
     * Column keys into each worksheet row; the tests use c_name, c_work_no, c_email and c_mobile.
     */
    private String nameField;
    private String workNoField;
    private String emailField;
    private String mobileField;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isRefreshEnabled() {
        return refreshEnabled;
    }

    public void setRefreshEnabled(boolean refreshEnabled) {
        this.refreshEnabled = refreshEnabled;
    }

    public String getApiUrl() {
        return apiUrl;
    }

    public void setApiUrl(String apiUrl) {
        this.apiUrl = apiUrl;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public String getWorksheetId() {
        return worksheetId;
    }

    public void setWorksheetId(String worksheetId) {
        this.worksheetId = worksheetId;
    }

    public String getViewId() {
        return viewId;
    }

    public void setViewId(String viewId) {
        this.viewId = viewId;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public int getListType() {
        return listType;
    }

    public void setListType(int listType) {
        this.listType = listType;
    }

    public String getNameField() {
        return nameField;
    }

    public void setNameField(String nameField) {
        this.nameField = nameField;
    }

    public String getWorkNoField() {
        return workNoField;
    }

    public void setWorkNoField(String workNoField) {
        this.workNoField = workNoField;
    }

    public String getEmailField() {
        return emailField;
    }

    public void setEmailField(String emailField) {
        this.emailField = emailField;
    }

    public String getMobileField() {
        return mobileField;
    }

    public void setMobileField(String mobileField) {
        this.mobileField = mobileField;
    }
}
