/*
 * Contract for a bill record: its id, name, state, start time, payment state and flag, a detail
 * text that can be set or appended to, and week and month labels.
 */
package com.rallevo.entry;

public interface BaseBill {
	public int getState() ;
	public String getName() ;
	 public int getId();
	 public String getStartTime() ;
	 public String appendDetail(String name) ;
	 public String getDetail();
	 public void setDetail(String str) ;
	 public int getPayState();
	 public boolean getCanPayment();
	 public String getWeek() ;
	 public  String getMonth()  ;
	 public void setMonth(String month)  ;
	 public void setWeek(String week);
}
