/*
 * Implemented by list items that may carry an Android package name.
 */
package ru.pelnetia.app4pda.items;

public interface PackageOwner {
	
	public String getPackageName();
	public boolean hasPackageName();

}
