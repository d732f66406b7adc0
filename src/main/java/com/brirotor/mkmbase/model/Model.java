package com.brirotor.mkmbase.model;

import com.brirotor.mkmbase.model.base.User;

/**
 * The session the delegate holds: the signed-in user, the service token and the branding state.
 */
public class Model {

	/** Bearer token of the web service; null before login. */
	public String token;
	/** Set by Delegate.checkTint when the branding colour is dark. */
	public boolean darkBranding;
	/** Name and id of the branding logo, from the branding reply. */
	public String logoName;
	public String logoID;

	private User user;

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}
}
