/*
 * Splits a search string into a ZIP code and the remaining keywords, returned together in Tokens.
 */
package com.galsavik.redeem.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SearchTokenizer {
	
	public static Tokens decodeUserSearchInput(String searchValue){
		Tokens theTokens=new Tokens();
		try	{
			// five-digit ZIP code with optional four-digit extension
			Pattern p=Pattern.compile("(?<!\\d)\\d{5}([-+]?\\d{4})?(?!\\d)");
			Matcher m=p.matcher(searchValue);
			final String zipCode=m.find() ? m.group() : null;
			// Only the first ZIP is kept, but every match is removed, so "pizza 12345-6789" gives
			// zip "12345-6789" and keywords "pizza".
			final String keywords=m.replaceAll("");
			theTokens.zipCode=zipCode;
			theTokens.keywords=keywords.trim();
		} catch(Exception e){}
		return theTokens;
	}
	
	public static class Tokens{
		public String zipCode;
		public String keywords;
	}
}
