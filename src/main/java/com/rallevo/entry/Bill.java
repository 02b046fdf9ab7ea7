/*
 * Holds an order being built: a list of Food lines plus table, branch, member, guest count, memo
 * and timestamp. Both totals are recomputed from the list on every call. They therefore reflect
 * any edit made through the public list field, getBilList or setBilList.
 */
package com.rallevo.entry;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class Bill{
	public List<Food> bilList;
	private String memo;
	private int customerCount ;
	private long timestamp ;
	private int tableId ;
	private int branchId ;
	private int memberId ;
	private String tableName;
	
	public Bill(){

		// Starts with an empty list, so both totals work and return 0 before any line is added.
		bilList=new ArrayList<Food>();
	}
	/**
	 * Sums getCount over all lines, giving the number of items rather than the number of distinct
	 * lines.
	 */
	public int getBillCount(){
		int count=0;
		for(Food mdish:bilList){
			count+=mdish.getCount();
		}
		return count;
	}
	public float getBillPriceCount(){
		float count=0;
		for(Food mdish:bilList){
			 // Each addition runs in BigDecimal on the decimal strings of the two floats. For
			 // example, a running 0.1 plus a line of 0.2 is added as 0.1 and 0.2 to give 0.3. Only
			 // the count*price product itself is computed in float.
			 BigDecimal b1 = new BigDecimal(Float.toString(count));
			  BigDecimal b2 = new BigDecimal(Float.toString(mdish.getCount()*mdish.getPrice()));
			  count =b1.add(b2).floatValue();
		}
		return count;
	}
	public String getMemo() {
		return memo;
	}
	public void setMemo(String memo) {
		this.memo = memo;
	}
	public int getCustomerCount() {
		return customerCount;
	}
	public void setCustomerCount(int customerCount) {
		this.customerCount = customerCount;
	}
	public long getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	public int getTableId() {
		return tableId;
	}
	public void setTableId(int tableId) {
		this.tableId = tableId;
	}
	public int getBranchId() {
		return branchId;
	}
	public void setBranchId(int branchId) {
		this.branchId = branchId;
	}
	public int getMemberId() {
		return memberId;
	}
	public void setMemberId(int memberId) {
		this.memberId = memberId;
	}
	public List<Food> getBilList() {
		return bilList;
	}
	public void setBilList(List<Food> bilList) {
		this.bilList = bilList;
	}
	public String getTableName() {
		return tableName;
	}
	public void setTableName(String tableName) {
		this.tableName = tableName;
	}
}
