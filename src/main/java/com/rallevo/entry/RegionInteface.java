/*
 * Contract for anything whose name can be read and set.
 */
package com.rallevo.entry;

public interface RegionInteface {

	public abstract String getName();

	public abstract void setName(String name);

}
