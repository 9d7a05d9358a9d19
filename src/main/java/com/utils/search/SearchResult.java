/*
 * Holds the fields of one search hit, which code in this package fills and others read through the
 * getters.
 */
package com.utils.search;

import android.graphics.Bitmap;

import org.json.JSONArray;

/**
 * One place of a places search, filled in by SearchUtils; the icon bitmap is loaded later from
 * the icon url.
 */
public class SearchResult {
	/**
	 * id, types and rating have no getter, so only code in this package reads them.
	 */
	long id;
	double lat;
	double lng;
	String icon;
	String name;
	String reference;
	String vicinity;
	JSONArray types;
	double rating;
	/**
	 * The only field with a setter; it stays null until setIconBitmap is called.
	 */
	private Bitmap iconBitmap;

	public double getLat() {
		return lat;
	}

	public double getLng() {
		return lng;
	}

	public String getIcon() {
		return icon;
	}

	public String getName() {
		return name;
	}

	public String getReference() {
		return reference;
	}

	public String getVicinity() {
		return vicinity;
	}

	public Bitmap getIconBitmap() {
		return iconBitmap;
	}

	public void setIconBitmap(Bitmap iconBitmap) {
		this.iconBitmap = iconBitmap;
	}
}
