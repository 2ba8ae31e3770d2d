package com.braravia.tv.packages;

/**
 * One package card: its name, its id and its expiry ("-" when not active).
 */
public class PackageItem {
	private String name;
	private String packageId;
	private String expiry;

	/**
	 * Values are stored as given; nothing here checks them or replaces null with a default.
	 */
	public PackageItem(String name, String packageId, String expiry) {
		this.name = name;
		this.packageId = packageId;
		this.expiry = expiry;
	}

	public String getName() {
		return name;
	}

	public String getPackageId() {
		return packageId;
	}

	public String getExpiry() {
		return expiry;
	}
}
