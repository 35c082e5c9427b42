/*
 * Holds the fixed search filter names and their descriptions, built once when the class loads.
 */
package com.b2s.mobile.android.rewards.control;

import java.util.ArrayList;
import java.util.List;

public class ProductFilterController {
	/**
	 * Parallel lists: the description at an index belongs to the name at the same index.
	 */
	private static List<String> filterNames = new ArrayList<String>(3);
	private static List<String> filterDescriptions = new ArrayList<String>(3);
	
	static {
		filterNames.add("All");
		filterNames.add("In-Store");
		filterNames.add("Electronic");
		
		filterDescriptions.add("Search all items");
		filterDescriptions.add("Search items that are available for in-store pickup");
		filterDescriptions.add("Search items that can be delivered electronically");
	}
	
	public static List<String> getFilterNames() {
		return filterNames;
	}
	
	public static List<String> getFilterDescriptions() {
		return filterDescriptions;
	}
}
