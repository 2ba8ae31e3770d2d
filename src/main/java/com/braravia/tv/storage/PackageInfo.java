/*
 * Holds one package table row; expiry is the server's text, or "-" for null, which DatabaseHelper
 * uses to split active from inactive packages.
 */
package com.braravia.tv.storage;

/**
 * Package
 */
public class PackageInfo {
	private long id;
	private String name;
	private String packageId;
	private String expiry;
	public String getPackageId() {
		return packageId;
	}
	public void setId(long id) {
		this.id = id;
	}

	public void setPackageId(String packageId) {
		this.packageId = packageId;
	}

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}

	public String getExpiry() {
		return expiry;
	}
	public void setExpiry(String expiry) {
		this.expiry = expiry;
	}

}
