package com.b2s.mobile.android.rewards.model;

import com.b2s.mobile.android.rewards.MobileRewards;
import com.b2s.mobile.android.util.JSONHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shopping cart data model class.  Is represented as HashMap of product id string keys to Product
 * values.  Inherits from HasJSON in order to marshal and unmarshall
 *
 */
public class Cart extends HashMap<String, Product> implements HasJSON {

    /** Constructor constructs shopping cart object. */
    public Cart() {
        super();
    }

    /** Constructor constructs shopping cart object from a specific JSONObject. */
    public Cart(JSONObject json) {
        super();
        fromJSON(json);
    }

    /** Obtain the JSONObject representation of this shopping cart object. */
    public JSONObject toJSON() {
        // put the cart into json
        JSONObject obj = new JSONObject();
        JSONHelper help = new JSONHelper(obj);
        Set<String> productList = keySet();

        for (String key : productList) {
            Product p = get(key);
            help.put(key, p.toJSON());
        }

        return obj;
    }

    /**
     * Obtain JSONArray of short JSON Object items in this cart.
     * Meant for ordering purposes as it is not the full json of a product.
     */
    public JSONArray toShortJSON() {
        // Array order follows HashMap iteration, and the product id keys are not included.
        JSONArray itemArray = new JSONArray();

        Collection<Product> productList = values();
        for (Product p : productList) {
            itemArray.put(p.toShortJSON());
        }

        return itemArray;
    }    
    
    /** Set this shopping cart object for a specific JSONObject. */
    public void fromJSON(JSONObject json) {
        // pull the cart out of json
        try {
            // names() is null for an empty object, which leaves the cart unchanged. A
            // JSONException from any entry ends the whole loop: entries added before it stay, and
            // later ones are dropped.
            JSONArray names = json.names();
            if (names != null) {
                int length = names.length();

                for (int i = 0; i < length; i++) {
                    String key = names.getString(i);
                    JSONObject obj = json.getJSONObject(key);

                    // super.put bypasses the overridden put, so loading does not call
                    // saveCurrentCart once per entry. Existing entries are kept, and an entry with
                    // the same key replaces the old one.
                    super.put(key, new Product(obj));
                }
            }
        } catch (JSONException x) {
            // malformed entries are ignored
        }
    }


    /**
     * put, putAll and remove each call MobileRewards.saveCurrentCart after the change, and putAll
     * saves once for the whole map. Changing fields of a Product already in the cart does not pass
     * through these overrides.
     */
    @Override
    public Product put(String key, Product value) {
        Product p = super.put(key, value);
        MobileRewards.saveCurrentCart();
        return p;
    }

    @Override
    public void putAll(Map<? extends String, ? extends Product> map) {
        super.putAll(map);
        MobileRewards.saveCurrentCart();
    }

    @Override
    public Product remove(Object key) {
        Product p = super.remove(key);
        MobileRewards.saveCurrentCart();
        return p;
    }

    public List<Product> getCartProductList() {
        List<Product> cartProductList = new ArrayList<Product>(values());
        return cartProductList;
    }

    public int getCartShippedPoints() {
        int priceTotal = 0;
        Collection<Product> productCollection = values();
        for (Product p : productCollection) {
            // This is the shipping price times quantity over all products. For example, price 500
            // and quantity 3 add 1500. The int sum wraps on overflow.
            priceTotal += p.price * p.quantity;
        }

        return priceTotal;
    }
    
    /**
     * if a product is   delivery is set and product to be picked up in store use in store price
     * otherwise use shipping price
     * 
     * @return smart calculation of price which uses the deliverySet and inStore/shipping selection
     */
    public CartTotals getCartPointsSmart() {
        CartTotals cartTotals = new CartTotals();

        Collection<Product> productCollection = values();
        for (Product p : productCollection) {
            // cartTotal always equals discount plus orderTotal. Example: price 1000, inStorePrice
            // 800, quantity 2, delivery set and picked up in store gives cartTotal 2000, discount
            // 400 and orderTotal 1600.
            cartTotals.cartTotal += p.price * p.quantity;
            if (p.deliverySet && p.willbePickedUpInStore) {
                cartTotals.discount += (p.price - p.inStorePrice) * p.quantity;
                cartTotals.orderTotal += p.inStorePrice * p.quantity;
            } else {
                cartTotals.orderTotal += p.price * p.quantity;
            }
        }

        return cartTotals;
    }

    @Deprecated
    public int getCartDiscountPoints() {
        int priceTotal = 0;
        Collection<Product> productCollection = values();
        for (Product p : productCollection) {
            // Unlike getCartPointsSmart, this does not check deliverySet.
            if (p.willbePickedUpInStore) {
                priceTotal += (p.price - p.inStorePrice) * p.quantity;
            }
        }

        return priceTotal;
    }

    public int getCartInStorePoints() {
        int priceTotal = 0;
        Collection<Product> productCollection = values();
        for (Product p : productCollection) {
            if (!p.availableElectronic) {
                priceTotal += p.inStorePrice * p.quantity;
            } else {
                priceTotal += p.price * p.quantity;
            }
        }

        return priceTotal;
    }
    
    /**
     * Determines if all products are available in store (except all electronics)
     */
    public boolean isAllAvailableInStore() {
        // Electronic products are skipped, and result becomes true only once a non-electronic
        // product passes. An empty or all-electronic cart therefore gives false.
        boolean result = false;
        if (size() == 0) {
            return false;
        }
        Collection<Product> productCollection = values();
        for (Product p : productCollection) {
            if (!p.availableElectronic) {
                if (!p.availableInStore) {
                    return false;
                }
                result = true;
            }
        }
        return result;
    }
    

    public boolean isAllAvailableToShip() {
        // This follows the same rule as isAllAvailableInStore, using availableToShip.
        boolean result = false;
        if (size() == 0) {
            return false;
        }
        Collection<Product> productCollection = values();
        for (Product p : productCollection) {
            if (!p.availableElectronic) {
                if (!p.availableToShip) {
                    return false;
                }
                result = true;
            }
        }
        return result;
    }

    public boolean isAllElectronicDelivery() {
        // An empty cart does not count as all-electronic.
        if (size() == 0) {
            return false;
        }

        Collection<Product> productCollection = values();
        for (Product p : productCollection) {
            if (!p.availableElectronic) {
                return false;
            }
        }
        return true;
    }

    /**
     * Does this cart have any electronic delivery products
     * This does not check for all electronic, if you want that use isAllElectronicDelivery()
     */
    public boolean hasAnyElectronicDelivery() {
        boolean result = false;
        if (size() == 0) {
            return false;
        }

        Collection<Product> productCollection = values();
        for (Product p : productCollection) {
            if (p.availableElectronic) {
                return true;
            }
        }
        return result;
    }

    /**
	* Counts the products available for electronic delivery.
	*/
	public int electronicDeliveryCount() {
		int electronicCount = 0;
		
        if (size() == 0) {
            electronicCount = 0;
        } else {
	        Collection<Product> productCollection = values();
	        for (Product p : productCollection) {
	            if (p.availableElectronic) {
	               electronicCount++;
	            }
	        }
        }
        return electronicCount;
	}    
    
    /**
     * Update cart with a List of Products
     * Matches on productId
     * 
     * @param newPrices List of Products to overwrite the current cart with
     * @param isInStorePrices if true, treat the Products coming in as inStore prices
     *          if false, treat the Products coming in as Shipping prices
     */
    public void updatePrices(List<Product> newPrices, boolean isInStorePrices) {
        if (newPrices != null) {
            Collection<Product> productList = values();
            for (Product c : productList) {
                for (Product n : newPrices) {
                    // Every incoming product with the same productId is applied, so with
                    // duplicates the last one in the list wins. A cart product with a null
                    // productId throws NullPointerException.
                    if (c.productId.equals(n.productId)) {
                        if (isInStorePrices == true) {
                            // In this branch the incoming price always goes into inStorePrice.
                            // Only availableInStore is copied; the shipping and electronic flags
                            // are not.
                            c.inStorePrice = n.price;
                            c.availableInStore = n.availableInStore;
                        } else {
                            c.price = n.price;
                            c.availableToShip = n.availableToShip;
                            c.availableElectronic = n.availableElectronic;
                        }
                    }
                }
            }
        }
    }
    
    public void updateAvailability(List<Product> newAvailability) {
        if (newAvailability != null) {
            Collection<Product> productList = values();
            for (Product c : productList) {
                for (Product n : newAvailability) {
                    if (c.productId.equals(n.productId)) {
                            // Only the three availability flags are copied; prices are left as
                            // they are.
                            c.availableInStore = n.availableInStore;
                            c.availableToShip = n.availableToShip;
                            c.availableElectronic = n.availableElectronic;
                    }
                }
            }
        }
    }    

    /**
     * returns a list of product ids not including electronic as a list
     * @return List of String physical product ids
     */
    public List<String> physicalProductIds() {
        ArrayList<String> physicalProdIds = new ArrayList<String>(this.size());

        for (Product p: values()) {
            if (!p.availableElectronic) {
                physicalProdIds.add(p.productId);
            }
        }
        return physicalProdIds;
    }

    static public class CartTotals {
        public int cartTotal = 0;
        public int discount = 0;
        public int orderTotal = 0;
    }     

}
