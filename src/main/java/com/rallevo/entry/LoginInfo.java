package com.rallevo.entry;

/**
 * A member, as the login answers give it: result 0 logged in, 1 refused, 2 a QQ/Weibo account not
 * bound to the phone given; token lets the next launch log in again.
 */
public class LoginInfo {
	private int result;
	private String msg;
	private int id;
	private String name;
	private String phone;
	private String birthDay;
	private int gender;
	private String token;

	public int getResult() {
		return result;
	}

	public String getMsg() {
		return msg;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getBirthDay() {
		return birthDay;
	}

	public void setBirthDay(String birthDay) {
		this.birthDay = birthDay;
	}

	public int getGender() {
		return gender;
	}

	public void setGender(int gender) {
		this.gender = gender;
	}

	public String getToken() {
		return token;
	}
}
