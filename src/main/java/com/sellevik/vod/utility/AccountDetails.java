/*
 * Carries one account's email, phone, a count, a token and four yes/no flags as a plain mutable
 * bean, with one getter and one setter per field. Every field is a boxed type or a String, so a
 * field that was never set reads back as null rather than false or 0. Unboxing getCount or any
 * Boolean getter into a primitive then throws a NullPointerException. No value is checked or
 * converted on the way in or out.
 */
package com.sellevik.vod.utility;

public class AccountDetails {
    private String email;
    private String phone;
    private Integer count;
    private Boolean subscribed;
    private Boolean verified;
    private String token;
    private Boolean newsletter;
    private Boolean notified;

    public Boolean getSubscribed() {
        return subscribed;
    }

    public void setSubscribed(Boolean subscribed) {
        this.subscribed = subscribed;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public Integer getCount() {
        return count;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public Boolean getVerified() {
        return verified;
    }

    public void setVerified(Boolean verified) {
        this.verified = verified;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public Boolean getNewsletter() {
        return newsletter;
    }

    public void setNewsletter(Boolean newsletter) {
        this.newsletter = newsletter;
    }

    public Boolean getNotified() {
        return notified;
    }

    public void setNotified(Boolean notified) {
        this.notified = notified;
    }
}
