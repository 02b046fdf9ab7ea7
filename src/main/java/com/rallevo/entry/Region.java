/*
 * The middle level of the place tree: a district holds its malls and, like Mall, gives
 * RegionAdapter a name to list.
 */
package com.rallevo.entry;

import java.util.List;

/**
 * A district of a city and its malls.
 */
public class Region implements RegionInteface {
	private String name;
	private List<Mall> children;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<Mall> getChildren() {
		return children;
	}

	public void setChildren(List<Mall> children) {
		this.children = children;
	}
}
