/*
 * Each field is set only when the row has a key of the same name, so a key the server leaves out
 * leaves it null; it is not Serializable and is kept in Session's static field.
 */
package com.ny33333.sdprice.bean;

/**
 * The signed-in user, filled from the checkLogin row by Common.ListToBean.
 */
public class UserInfo {
	private String cpid;
	private String account;
	private String nickname;
	private String cpName;
	private String phonenum;
	private String lastLoginTime;
	private String loginCount;

	public String getCpid() {
		return cpid;
	}
	public String getAccount() {
		return account;
	}
	public String getNickname() {
		return nickname;
	}
	public String getCpName() {
		return cpName;
	}
	public String getPhonenum() {
		return phonenum;
	}
	public String getLastLoginTime() {
		return lastLoginTime;
	}
	public String getLoginCount() {
		return loginCount;
	}
}
