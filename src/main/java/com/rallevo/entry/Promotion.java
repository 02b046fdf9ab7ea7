package com.rallevo.entry;

import java.io.Serializable;
import java.util.List;

/**
 * A promotion: dates are "yyyy-MM-dd", image is a picture key of the server, branchList the
 * branches it applies to.
 */
public class Promotion implements Serializable {
	private int id;
	private String title;
	private String content;
	private String image;
	private String startTime;
	private String endTime;
	private List<BranchInfo> branchList;

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	public String getImage() {
		return image;
	}

	public String getStartTime() {
		return startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public List<BranchInfo> getBranchList() {
		return branchList;
	}
}
