/*
 * Callbacks a listener implements to hear that a login provider was chosen, that a login
 * succeeded, or that it failed.
 */
package com.brirotor.mkmapp.provider;

import com.brirotor.mkmapp.model.LoginProvider;

public interface ILoginProviderDatasourceDelegate {
    void loginProviderDidSelect(LoginProvider loginProvider);
    void loginProviderDidLogin();
    void loginProviderDidFail();
}
