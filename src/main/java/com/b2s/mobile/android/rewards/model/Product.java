/*
 * Models a catalog product and its variations, and reads and writes it as JSON with short keys.
 * fromJSON fills fields from either of two key sets for id, name and price. It then decodes the
 * variation metadata, the variation this product stands for, and the child variation products.
 * Each child is built from a copy of the parent JSON with its own delta laid over it. toJSON
 * writes one key set back and toShortJSON writes only the order-line fields, while the static and
 * instance helpers filter, count and price variation products.
 */
package com.b2s.mobile.android.rewards.model;

import com.b2s.mobile.android.util.DataUtil;
import com.b2s.mobile.android.util.JSONHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Product implements Cloneable, Serializable, HasJSON {
	private static final String SAMPLE_SLIGHTLY_LONGER_DESCRIPTION_ABOUT = "Sample slightly longer description about ";
	
	/**
	 * Order-line delivery method codes written by toShortJSON; ECARD wins over INSTORE, which wins
	 * over STANDARD.
	 */
	private static final String ECARD_DELIVERY_METHOD = "ECARD";
	private static final String INSTORE_DELIVERY_METHOD = "INSTORE";
	private static final String STANDARD_DELIVERY_METHOD = "STANDARD";
	
	private static final String SHARE_URL = "idu";
	private static final String RATING = "ar";
	private static final String BRAND = "br";
	private static final String MANUFACTURER = "mn";
	private static final String DESCRIPTION = "spd";
	private static final String PARENT_ID = "ppid";
	private static final String VARIATIONS_PRODUCT_LIST = "var_matrix";
	private static final String VARIATIONS_METADATA = "var_meta";
	private static final String VARIATIONS_METADATA_OPTIONS = "opt_meta";
	private static final String VARIATION_SUPPORTED = "opts";
	private static final String AVAILABILITY = "av";
	private static final String HAS_ACCESSORIES = "hac";
	private static final String HAS_ATTRIBUTES = "hat";
	private static final String HAS_FEATURES = "hf";
	private static final String HAS_REVIEWS = "hr";
	private static final String HAS_OFFERS = "ho";
	private static final String HAS_PRODUCT_IMAGES = "hpi";
	private static final String HAS_VARIATIONS = "hv";
	private static final String IN_STORE_PRICE = "ispip";

	private static final String SUPPLIER_ID = "sid";
	private static final String SUPPLIER_CATEGORY_ID = "scat";
	
	/**
	 * Two key sets name the id, name and price: fromJSON reads both and prefers the RAW_ key,
	 * toJSON writes only the RAW_ keys, and toShortJSON uses RETURN_PRODUCT_ID.
	 */
	private static final String RETURN_PRODUCT_ID = "pid";
	private static final String RAW_PRODUCT_ID = "id";
	private static final String RETURN_NAME = "name";
	private static final String RAW_NAME = "nm";
	private static final String RETURN_PRICE = "pts";
	private static final String RAW_PRICE = "pip";
	
	private static final String MERCHANT_NAME = "mnm";
	private static final String MERCHANT_SKU = "msku";
	private static final String IMAGE_URL = "iu";
	private static final String SUPPLIER_NAME = "snm";
	private static final String MERCHANT_ID = "mid";
	
	public String imageURL;
	public String merchantName;
	public String merchantSku;
	public String supplierName;
	public String merchantId;
	
	private static final String PICKED_UP_IN_STORE = "pis";
	private static final String PICKED_UP_AT_STORE = "stid";
	
	private static final String DELIVERY_SET = "dest";
	
	private static final String REVIEW_LIST = "rlist";
	private static final String QTY = "qty";
	private static final String STORE = "str";
	private static final String AVAILABLE_IN_STORE = "ais";
	private static final String AVAILABLE_TO_SHIP = "ats";
	private static final String AVAILABLE_ELECTRONIC = "aem";
	private static final String ORDER_LINE_DELIVERY_METHOD = "shpmd";
	
	public String productId;
	public String name;
	/**
	 * Effective price: fromJSON sets it to rawPrice when that is non-zero, otherwise to
	 * confirmedPrice.
	 */
	public int price;
	public int rawPrice;
	public int confirmedPrice;
	public boolean availableInStore = false;
	public boolean availableToShip = false;
	public boolean availableElectronic = false;
	public boolean priceChanged = false;
	public boolean willbePickedUpInStore = false;
	public boolean willbeElectronicDelivery = false;
	
	//piece related to variation
	private Map<String, String> variationSupported = new HashMap<String, String>();
	/**
	 * Name/value pair used only to move one variationSupported entry through JSON as an object
	 * with name and value keys.
	 */
	private class Variation implements HasJSON, Serializable {
		
		private static final String VARIATION_NAME = "name";
		private static final String VARIATION_VALUE = "value";
		private String name;
		private String value;
		
		public Variation(JSONObject json) {
			fromJSON(json);
		}
		public Variation(String name, String value) {
			this.name = name;
			this.value = value;
		}
		
		@Override
		public JSONObject toJSON() {
			JSONObject obj = new JSONObject();
			JSONHelper helper = new JSONHelper(obj);
			
			helper.put(VARIATION_NAME, this.name);
			helper.put(VARIATION_VALUE, this.value);
			
			return obj;
		}
		@Override
		public void fromJSON(JSONObject json) {
			JSONHelper helper = new JSONHelper(json);
			this.name = helper.getString(VARIATION_NAME, this.name);
			this.value = helper.getString(VARIATION_VALUE, this.value);
								
		}

	}
	/**
	 * One variation type from var_meta, holding its name and the list of values it offers;
	 * getVariationTypes and getVariationTypeValues read it.
	 */
	private class VariationDefinition implements HasJSON, Serializable {

		private static final String VARIATIONS_METADATA_NAME = "name";
		private static final String VARIATIONS_METADATA_VALUES = "values";
		
		private String name;
		private List<String> values;
		public VariationDefinition(JSONObject json) {
			this.fromJSON(json);
		}
		
		@Override
		public JSONObject toJSON() {
			return null;
		}

		@Override
		public void fromJSON(JSONObject json) {
			JSONHelper helper = new JSONHelper(json);
			this.name = helper.getString(VARIATIONS_METADATA_NAME, this.name);
			this.values = helper.getStringList(VARIATIONS_METADATA_VALUES);
		}
	}

	
	/**
	 * Filled from var_meta.opt_meta; a non-empty list is what isGenericParentProductWithVariations
	 * reports.
	 */
	private List<VariationDefinition> variationMetaData = new ArrayList<VariationDefinition>();
	/**
	 * Child products decoded from var_matrix, each a full Product built from the parent's JSON
	 * plus its own delta.
	 */
	private List<Product> variationProductList = new ArrayList<Product>();
	/**
	 * Null until a child is chosen; getSelectedSubProduct falls back to this product while it is
	 * null.
	 */
	private Product selectedSubProduct = null;
	/**
	 * Choices keyed by variation type; setting the same type again overwrites the earlier value.
	 */
	private Map<String, String> variationSelected = new HashMap<String, String>();
	
	// end of piece related to variation
	
	public String availability;
	public String brand;
	public String description;
	
	public List<Review> reviewList = new ArrayList<Review>();
	
	public String manufacturer;
	public String parentId;
	public float rating;
	public String shareURL;
	public String supplierCategory;
	public String supplierId;
	/**
	 * Written to JSON only when positive.
	 */
	public int quantity = 0;
	public boolean hasAccessories;
	public boolean hasAttributes;
	public boolean hasFeatures;
	public boolean hasReviews;
	public boolean hasOffers;
	public boolean hasProductImages;
	public boolean hasVariations;
	
	public int inStorePrice;	
	public Store closeStore;
	public Store willbePickedUpAtStore;
	public boolean deliverySet = false; 
	
	public Product(final String productId, final int price) {
		this.productId = productId;
		this.price = price;
	}
	
	/**
	 * The description is built from a fixed sample prefix plus the name, so name must be assigned
	 * first, as it is here.
	 */
	public Product(final String productId, final String name, final int price, final float rating, String shareURL) {
		this.productId = productId;
		this.name = name;
		this.description = SAMPLE_SLIGHTLY_LONGER_DESCRIPTION_ABOUT + this.name;
		this.price = price;
		this.rating = rating;
		this.shareURL = shareURL;
	}
	
	public Product(final JSONObject json) {
		this.fromJSON(json);
	}
	
	/**
	 * Object.clone copies fields shallowly, so the copy shares reviewList, the variation maps and
	 * lists, and the Store references with the original; the catch cannot run because the class
	 * implements Cloneable.
	 */
	public Product clone() {
		Product aCopy = null;
		try {
			aCopy = (Product) super.clone();
		} catch (CloneNotSupportedException cnse) {
		}
		return aCopy;
	}
	
	/**
	 * Writes id, name and price under the RAW_ keys that fromJSON prefers, plus the variation this
	 * product represents, but not variationMetaData, variationProductList, rawPrice or
	 * confirmedPrice.
	 */
	public JSONObject toJSON() {
		JSONObject obj = new JSONObject();
		JSONHelper helper = new JSONHelper(obj);
		helper.put(IN_STORE_PRICE, this.inStorePrice);
		helper.put(RATING, this.rating);
		helper.put(BRAND, this.brand);
		helper.put(MANUFACTURER,this.manufacturer);
		helper.put(DESCRIPTION, this.description);
		helper.put(PARENT_ID, this.parentId);
		helper.put(HAS_ACCESSORIES, this.hasAccessories);
		helper.put(HAS_ATTRIBUTES, this.hasAttributes);
		helper.put(HAS_FEATURES, this.hasFeatures);
		helper.put(HAS_REVIEWS, this.hasReviews);
		helper.put(HAS_OFFERS, this.hasOffers);
		helper.put(HAS_PRODUCT_IMAGES, this.hasProductImages);
		helper.put(HAS_VARIATIONS, this.hasVariations);
		helper.put(IMAGE_URL,this.imageURL);
		helper.put(SHARE_URL, this.shareURL);
		helper.put(SUPPLIER_CATEGORY_ID, this.supplierCategory);
		helper.put(SUPPLIER_ID, this.supplierId);
		helper.put(AVAILABILITY, this.availability);
		// closeStore is nested as its own JSON object only when set.
		if(this.closeStore != null)
			helper.put(STORE, closeStore.toJSON());

		helper.put(AVAILABLE_IN_STORE, this.availableInStore);
		helper.put(AVAILABLE_TO_SHIP, this.availableToShip);
		helper.put(AVAILABLE_ELECTRONIC, this.availableElectronic);

		helper.put(RAW_PRODUCT_ID, this.productId);
		helper.put(RAW_NAME, this.name);
		helper.put(RAW_PRICE, this.price);

		helper.put(MERCHANT_NAME, this.merchantName);
		helper.put(MERCHANT_SKU, this.merchantSku);
		helper.put(SUPPLIER_NAME, this.supplierName);
		helper.put(MERCHANT_ID, this.merchantId);
				
		helper.put(PICKED_UP_IN_STORE, this.willbePickedUpInStore);
		// Only the store id is written, not the whole Store.
		if(this.willbePickedUpAtStore != null) {
			helper.put(PICKED_UP_AT_STORE, this.willbePickedUpAtStore.getStoreId());
		}
		
		helper.put(DELIVERY_SET, this.deliverySet);

		// Reviews are written only when the list is non-empty.
		if (this.reviewList != null && this.reviewList.size() > 0) {
			helper.put(REVIEW_LIST, this.reviewList);
		}
		
		if (this.quantity > 0) {
			helper.put(QTY, this.quantity);
		}
		
		// Each entry becomes a name/value object under opts, in HashMap iteration order, and
		// fromJSON reads these back into the map.
		if (this.variationSupported.size() > 0) {
		
			JSONArray array = new JSONArray();
			Iterator it = this.variationSupported.keySet().iterator();
				
			while (it.hasNext()) {
					
				String key = (String)it.next();
				String value = this.variationSupported.get(key);
				Variation variation = new Variation(key, value);
				array.put(variation.toJSON());
			}
				
			helper.put(VARIATION_SUPPORTED, array);
		}	
		
		return obj;
	}
	
	/**
	 * Each plain field is read with its current value passed as the fallback, which lets
	 * decodeVariationSubProducts call this again to lay a variation delta over a product built
	 * from the parent.
	 */
	public void fromJSON(final JSONObject json) {
		JSONHelper helper = new JSONHelper(json);
	
		this.inStorePrice = helper.getInt(IN_STORE_PRICE, this.inStorePrice);
		this.rating = helper.getFloat(RATING, this.rating);
		this.brand = helper.getString(BRAND, this.brand);
		this.manufacturer = helper.getString(MANUFACTURER, this.manufacturer);
		this.description = helper.getString(DESCRIPTION, this.description);
		this.parentId = helper.getString(PARENT_ID, this.parentId);
				
		this.hasAccessories = helper.getBoolean(HAS_ACCESSORIES, this.hasAccessories);
		this.hasAttributes = helper.getBoolean(HAS_ATTRIBUTES, this.hasAttributes);
		this.hasFeatures = helper.getBoolean(HAS_FEATURES, this.hasFeatures);
		this.hasOffers = helper.getBoolean(HAS_OFFERS, this.hasOffers);
		this.hasProductImages = helper.getBoolean(HAS_PRODUCT_IMAGES, this.hasProductImages);
		this.hasReviews = helper.getBoolean(HAS_REVIEWS, this.hasReviews);
		this.hasVariations = helper.getBoolean(HAS_VARIATIONS, this.hasVariations);
		// A blank or whitespace-only image URL does not replace the current one; a non-blank one
		// is stored trimmed.
		String rawImageURL = helper.getString(IMAGE_URL, this.imageURL);
		if(rawImageURL != null && rawImageURL.trim().length() > 0) {
			this.imageURL = rawImageURL.trim();
		}
		this.shareURL = helper.getString(SHARE_URL, this.shareURL);
		this.supplierCategory = helper.getString(SUPPLIER_CATEGORY_ID, this.supplierCategory);
		this.supplierId = helper.getString(SUPPLIER_ID, this.supplierId);
		this.availability = helper.getString(AVAILABILITY, this.availability);

		this.merchantName = helper.getString(MERCHANT_NAME, this.merchantName);
		this.merchantSku = helper.getString(MERCHANT_SKU, this.merchantSku);
		this.supplierName = helper.getString(SUPPLIER_NAME, this.supplierName);
		this.merchantId = helper.getString(MERCHANT_ID, this.merchantId);
		this.deliverySet = helper.getBoolean(DELIVERY_SET, this.deliverySet);

		// closeStore is replaced only when the key holds a non-null value; a JSONException leaves
		// it unchanged.
		if (!json.isNull(STORE)) {
			try {
				this.closeStore = new Store(json.getJSONObject(STORE));
			} catch (JSONException jsone) {
				
			}
		}

		this.availableInStore = helper.getBoolean(AVAILABLE_IN_STORE, this.availableInStore);
		this.availableToShip = helper.getBoolean(AVAILABLE_TO_SHIP, this.availableToShip);
		this.availableElectronic = helper.getBoolean(AVAILABLE_ELECTRONIC, this.availableElectronic);

		// The RAW_ key wins; the RETURN_ key is used only when the first lookup gives null.
		String rawProductId = helper.getString(RAW_PRODUCT_ID, this.productId);
		String returnProductId = helper.getString(RETURN_PRODUCT_ID, this.productId);
		rawProductId = (rawProductId == null ? returnProductId : rawProductId);
		this.productId = rawProductId;

		String rawName = helper.getString(RAW_NAME, this.name);
		String returnName = helper.getString(RETURN_NAME, this.name);
		rawName = (rawName == null ? returnName : rawName);
		this.name = rawName;

		// Example: {"pip": 0, "pts": 500} gives rawPrice 0, confirmedPrice 500 and price 500,
		// while {"pip": 450, "pts": 500} gives price 450.
		this.rawPrice = helper.getInt(RAW_PRICE, this.price);
		this.confirmedPrice = helper.getInt(RETURN_PRICE, this.price);
		this.price = (this.rawPrice != 0 ? this.rawPrice : this.confirmedPrice);

		this.quantity = helper.getInt(QTY, this.quantity);
		
		// Meta Data of Variation
		if (!json.isNull(Product.VARIATIONS_METADATA)) {

			try {
				JSONObject actualOptionsNestedInside = json.getJSONObject(
						Product.VARIATIONS_METADATA);
				// Metadata is replaced only when var_meta holds opt_meta; the new list is assigned
				// after the loop, so a JSONException on any element keeps the previous list.
				if(!actualOptionsNestedInside.isNull(Product.VARIATIONS_METADATA_OPTIONS)) {
						JSONArray array = JSONHelper.JSONArrayFix(
								actualOptionsNestedInside, 
								Product.VARIATIONS_METADATA_OPTIONS);
						List<VariationDefinition> variationList = 
								new ArrayList<VariationDefinition>();
						for (int i = 0; i < array.length(); i++) {
							JSONObject vD = array.getJSONObject(i);
							variationList.add(new VariationDefinition(vD));
						}
						this.variationMetaData = variationList;
					}
			} catch (JSONException e) {
			}
		}
		
		
		// Variation Supported
		if (!json.isNull(Product.VARIATION_SUPPORTED)) {
	
			try {
	
				JSONArray array = JSONHelper.JSONArrayFix(json, 
						Product.VARIATION_SUPPORTED);
				Map<String,String> variationMap = new HashMap<String,String>();
				for (int i = 0; i < array.length(); i ++) {
					JSONObject variation = array.getJSONObject(i);
					Variation tempVariation = new Variation(variation);
					// A repeated name keeps its last value, and the map is swapped in only after
					// every element parses.
					variationMap.put(tempVariation.name, tempVariation.value);
				}
				this.variationSupported = variationMap;
			} catch (JSONException e) {
			}
		}
		
		// Product list for available variations.
		if(!json.isNull(Product.VARIATIONS_PRODUCT_LIST)) {
			// Children are decoded from the incoming JSON, not from this object's fields.
			JSONArray array = JSONHelper.JSONArrayFix(json, 
					Product.VARIATIONS_PRODUCT_LIST);
			this.decodeVariationSubProducts(json, array);
		}
		
		
	}
	
	/**
	 * Appends without removing duplicates.
	 */
	public void addReviews(List<Review> newReviewList){
		this.reviewList.addAll(newReviewList);
	}
	
	/**
	 * Builds the order-line form from pid, qty, ppid when set, the delivery method and the pickup
	 * store id; a JSONException stops adding keys and returns what was put so far.
	 */
	public JSONObject toShortJSON() {
		JSONObject json = new JSONObject();
		
		try {
			// Be sure we clip down the sent products to take only what we need...
			json.put(Product.RETURN_PRODUCT_ID, this.productId);
			json.put(Product.QTY, this.quantity);
			if(this.parentId != null) {
				json.put(Product.PARENT_ID, this.parentId);
			}
			
			// Delivery method for this order line.
			if (this.availableElectronic) {
				json.put(Product.ORDER_LINE_DELIVERY_METHOD, ECARD_DELIVERY_METHOD);
			} else if (this.willbePickedUpInStore) {
				json.put(Product.ORDER_LINE_DELIVERY_METHOD, INSTORE_DELIVERY_METHOD);
			} else {
				json.put(Product.ORDER_LINE_DELIVERY_METHOD, STANDARD_DELIVERY_METHOD);
			}
			if(this.willbePickedUpAtStore != null) {
				json.put(Product.PICKED_UP_AT_STORE, this.willbePickedUpAtStore.getStoreId());
			}
		} catch (JSONException jsone) { /* NOP */ }
		
		return json;
	}
	
	/**
	 * Reads back only pid and qty; the delivery fields written by toShortJSON are not restored.
	 */
	public void fromShortJSON(final JSONObject json) {
		JSONHelper helper = new JSONHelper(json);
		
		this.productId = helper.getString(Product.RETURN_PRODUCT_ID, this.productId);
		this.quantity = helper.getInt(QTY, this.quantity);
	}

    /*
     * Return list of Products that match a particular variation.
     */
	public List<Product> filterProductsByVariation(Map<String,String> variationMap) {
        // Filters this product's own child list; the entries of the passed map are removed as they
        // are used.
        return filterProductsByVariation(variationMap, this.variationProductList);
    }
	
	/**
	 * Filters on one map entry per call and recurses: it keeps the products whose
	 * variationSupported holds an equal value, removes that key from the caller's map and repeats.
	 * It stops when the map or the list is empty and returns that list itself. Example:
	 * {color=red, size=M} over four children, two of them red and one of those M, gives two after
	 * the first pass and one after the second.
	 */
	public static List<Product> filterProductsByVariation(
				Map<String,String> variationMap, 
				List<Product> productList) {
		if (variationMap.size() == 0 || productList == null || productList.size() == 0) {
            return productList;
        }
        List<Product> matchingProducts = new ArrayList<Product>(productList.size());
        String variationName = null;
        String variationValue = null;
        Iterator iterator = variationMap.keySet().iterator();
        while(iterator.hasNext()) {
        	variationName = (String) iterator.next();
        	variationValue = variationMap.get(variationName);
        	// Only the first entry the iterator yields is used in this call.
        	break;
        }
       
        iterator = productList.iterator();
        Product p;
        while (iterator.hasNext()) {
            p = (Product) iterator.next();
            if (p.variationSupported.get(variationName) != null &&
            		p.variationSupported.get(variationName).equals(variationValue)) {
                matchingProducts.add(p);
            }
        }
       
        // This changes the caller's map, which ends empty unless the list empties first.
        variationMap.remove(variationName);
       
        // Call recursively until you find the matching product
        return filterProductsByVariation(variationMap, matchingProducts);	
    }
	
	/**
	 * Counts each product whose availableElectronic flag is false once, whatever its quantity; two
	 * shipped items and one e-card give 2.
	 */
	public static int physicalItemCount(List<Product> products) {
		Iterator<Product> iterator = products.iterator();
		Product thisProduct;
		int productCount = 0;
		while(iterator.hasNext()) {
			thisProduct = iterator.next();
			if(!thisProduct.availableElectronic) {
				productCount++;
			}
		}
		return productCount;
	}
	
	 /*
     * @param String: product id
     * @return Product: a specific variation product "child" matching this id. 
     * Return null if none was found
     */
	public Product findSpecificVariationProductById(final String productID) {
        // Linear scan over the children; the first id match is returned.
        Iterator<Product> iterator = this.variationProductList.iterator();
        while(iterator.hasNext()) {
        	Product product = iterator.next();
			if (product.productId.equals(productID)) { 
				return product;
			}
        }
        
		return null;
    }
	
	/**
	 * Returns the live map, not a copy, so changes made by the caller affect this product.
	 */
	public Map<String, String> getVariationForThisChild() {
		return this.variationSupported;
	}

	
	/**
	 * Drops var_matrix and var_meta from a copy of the parent JSON, so children carry neither
	 * child lists nor metadata. For each array element it builds a Product from that copy and
	 * overlays the element with fromJSON. Any JSONException discards the partial list and keeps
	 * the previous variationProductList.
	 */
	private void decodeVariationSubProducts(final JSONObject json, final JSONArray array) {
	
		final int length = array.length();
		try {
			// Reparsing the text gives an independent object, so the removals below leave the
			// caller's JSON intact.
			JSONObject productChildCopy = new JSONObject(json.toString());
			// No need to copy VARIATIONS_PRODUCT_LIST or VARIATIONS_METADATA into each "child product".
			productChildCopy.remove(VARIATIONS_PRODUCT_LIST);
			productChildCopy.remove(VARIATIONS_METADATA);
			List<Product> productList = new ArrayList<Product>(length);
			for (int i = 0; i < length; i++) {
				JSONObject variationDelta = array.getJSONObject(i);
				Product variationProduct = new Product(productChildCopy);
				variationProduct.fromJSON(variationDelta);
				productList.add(variationProduct);
			}
			this.variationProductList = productList;
		} catch (JSONException e) {
		} 
	}
	
	public Product getSelectedSubProduct() {
		return this.selectedSubProduct != null ? 
				this.selectedSubProduct : 
				this;
	}
	
	public boolean isPriceChanged() {
		return this.priceChanged;
	}
	
	public void setPriceChanged(final boolean priceChanged) {
		this.priceChanged = priceChanged;
	}
	
	public void setSelectedSubProduct(final Product theSelectedSubProduct) {
		this.selectedSubProduct = theSelectedSubProduct;
	}
	
	public void setSelectedVariation(final String selectedVariationType, 
			final String selectedVariationValue) {
		this.variationSelected.put(selectedVariationType, selectedVariationValue);
	}
	
	public Map<String, String> getVariationSelected() {
		return this.variationSelected;
	}
	
	public boolean isGenericParentProductWithVariations(){
		return this.variationMetaData.size() > 0; 
	}
	
	public boolean isVariation() {
		return this.variationSupported.size() > 0;
	}
	
	/**
	 * One line per supported variation: the key title-cased through DataUtil, then a colon, two
	 * spaces and the value, with lines joined by newlines. The order follows the HashMap, and an
	 * empty map gives an empty string.
	 */
	public String variationDisplay() {
		StringBuilder display = new StringBuilder(80);
		boolean moreThanOne = false;
		Iterator<String> iterator = this.variationSupported.keySet().iterator();
		while(iterator.hasNext()) {
			String key = iterator.next();
			String value = this.variationSupported.get(key);
			
			if (moreThanOne) {
				display.append("\n");
			}
			
			display.append(DataUtil.toTitleCase(key));
			display.append(":  ");
			display.append(value);
			
			moreThanOne = true;
		}
		return display.toString();
	}
	
	public List<String> getVariationTypes() {
		List<String> variationTypes =
				new ArrayList<String>(this.variationMetaData.size());
		Iterator<VariationDefinition> iterator = this.variationMetaData.iterator();
		while (iterator.hasNext()) {
			VariationDefinition vD = iterator.next();
			variationTypes.add(vD.name);
		}
		return variationTypes;
	}
	
	/**
	 * Returns the first matching definition's own list, or null when no type matches.
	 */
	public List<String> getVariationTypeValues(final String variationType) {
		List<String> valueList = null;
		Iterator<VariationDefinition> iterator = this.variationMetaData.iterator();
		while (iterator.hasNext()) {
			VariationDefinition vD = iterator.next();
			if (vD.name.equals(variationType)) {
				valueList = vD.values;
				break;
			}
		} 
		return valueList;
	}
	
	/**
	 * Without children this is the product's own price; otherwise it is the minimum child price,
	 * so children at 300 and 450 give 300.
	 */
	public int getLowestVariationPrice() {
		int price;
		if (this.variationProductList.size() < 1) {
			price = this.price;
		} else {
			price = Integer.MAX_VALUE;
			Iterator<Product> iterator = this.variationProductList.iterator();
			while (iterator.hasNext()) {
				Product p = iterator.next();
				if (p.price < price) {
					price = p.price;
				}
			}
		}
		return price;
	}
	
	/**
	 * Starts from 0, so with children the result is never below 0; children at 300 and 450 give
	 * 450.
	 */
	public int getHighestVariationPrice() {
		int price;
		if (this.variationProductList.size() < 1) {
			price = this.price;
		} else {
			price = 0;
			Iterator<Product> iterator = this.variationProductList.iterator();
			while (iterator.hasNext()) {
				Product p = iterator.next();
				if (p.price > price) {
					price = p.price;
				}
			}
		}
		return price;
	}
	
}
