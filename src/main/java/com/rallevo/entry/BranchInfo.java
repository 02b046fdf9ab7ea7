package com.rallevo.entry;

import java.io.Serializable;

/**
 * A restaurant branch. Branches of the app's own server carry id and the can* flags; DianPing
 * branches have dianPingData set, a full picture URL as avatar, and take neither orders nor
 * bookings. branchId is the id under which a promotion lists a branch.
 */
public class BranchInfo implements Serializable {
	private int id;
	private int branchId;
	private String name;
	private String type;
	private String address;
	private String tel;
	private String businessHours;
	private int averageConsumption;
	private String hotDishes;
	private String avatar;
	private String bookTimes;
	private int distance;
	private boolean dianPingData;
	public boolean canMBill;
	public boolean canBook;
	public boolean canPayment;
	private ResponseBean<Promotion> activityList;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getBranchId() {
		return branchId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getTel() {
		return tel;
	}

	public void setTel(String tel) {
		this.tel = tel;
	}

	public String getBusinessHours() {
		return businessHours;
	}

	public int getAverageConsumption() {
		return averageConsumption;
	}

	public void setAverageConsumption(int averageConsumption) {
		this.averageConsumption = averageConsumption;
	}

	public String getHotDishes() {
		return hotDishes;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getBookTimes() {
		return bookTimes;
	}

	public int getDistance() {
		return distance;
	}

	public boolean getDianPingData() {
		return dianPingData;
	}

	public void setDianPingData(boolean dianPingData) {
		this.dianPingData = dianPingData;
	}

	public boolean getCanPayment() {
		return canPayment;
	}

	public ResponseBean<Promotion> getActivityList() {
		return activityList;
	}
}
