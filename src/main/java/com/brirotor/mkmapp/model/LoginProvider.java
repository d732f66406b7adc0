/*
 * Holds one login button's text, redirect URL and provider type, with a fixed numeric code for
 * each type.
 */
package com.brirotor.mkmapp.model;

public class LoginProvider {

    public String buttonText;
    public String redirectUrl;

    public enum LOGIN_PROVIDER_TYPE {
        MyProgress(0), LDAP(1), Shibboleth(2), Google(3), Facebook(4), Office365(5), Twitter(6);

        private final int type;

        LOGIN_PROVIDER_TYPE(int type) {
            this.type = type;
        }

        public int type() { return type; }
    }

    /**
     * Linear lookup by numeric code: for example, 3 gives Google, and an unknown code gives null.
     */
    public static LOGIN_PROVIDER_TYPE fromType(int type) {

        for (LOGIN_PROVIDER_TYPE t : LOGIN_PROVIDER_TYPE.values()) {
            if (t.type == type)
                return t;
        }
        return null;
    }

    public LOGIN_PROVIDER_TYPE buttonType;
}
