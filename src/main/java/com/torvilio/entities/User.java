package com.torvilio.entities;

/**
 * The logged-in user and the session the app sends with its requests. MainApplication keeps one
 * and updates it in place when a new login replaces the session.
 */
public class User {
	private int userId;
	private String userName;
	private String passWord;
	private String sessionId;
	private int isBind;

	public User(int userId, String userName, String passWord, String sessionId, int isBind) {
		this.userId = userId;
		this.userName = userName;
		this.passWord = passWord;
		this.sessionId = sessionId;
		this.isBind = isBind;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassWord() {
		return passWord;
	}

	public void setPassWord(String passWord) {
		this.passWord = passWord;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public int getIsBind() {
		return isBind;
	}

	public void setIsBind(int isBind) {
		this.isBind = isBind;
	}
}
