package com.evdevel.apctools.locker;

/**
 * The parent account's login name (e-mail) and password.
 */
public class Credentials {
	private final String loginName;
	private final String password;

	public Credentials(String loginName, String password) {
		this.loginName = loginName;
		this.password = password;
	}

	public String getLoginName() {
		return loginName;
	}

	public String getPassword() {
		return password;
	}
}
