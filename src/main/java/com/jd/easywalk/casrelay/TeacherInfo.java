/*
 * Immutable value for one directory teacher; CasRelayService looks one up by work number and
 * copies its name, email and mobile into CAS attributes, with blank values allowed.
 */
package com.jd.easywalk.casrelay;

public class TeacherInfo {

    private final String workNo;
    private final String name;
    private final String email;
    private final String mobile;

    public TeacherInfo(String workNo, String name, String email, String mobile) {
        this.workNo = workNo;
        this.name = name;
        this.email = email;
        this.mobile = mobile;
    }

    public String getWorkNo() {
        return workNo;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getMobile() {
        return mobile;
    }
}
