/*
 * Holds one key and value row of the global table, as read back by DatabaseHelper.insertGlobal;
 * toString returns only the key.
 */
package com.braravia.tv.storage;

/**
 * GlobalProperty
 */
public class GlobalProperty {
	private long id;
	private String property;
	private String value;

	public void setId(long id) {
		this.id = id;
	}
	
	public void setProperty(String property) {
		this.property = property;
	}
	
	public void setValue(String value) {
		this.value = value;
	}
	
	  @Override
	  public String toString() {
	    return (property);
	  }
}
