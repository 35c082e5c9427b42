package com.b2s.mobile.android.rewards.model;

import com.b2s.mobile.android.rewards.MobileRewards;
import com.b2s.mobile.android.util.JSONHelper;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Order information data model class.  Holds the address, contact and delivery details of an
 * order.
 *
 */
public final class OrderInfo implements Serializable, HasJSON {

    /**
     * toJSON, fromJSON and getShortJSON share these keys. If one is renamed, JSON written with the
     * old key is no longer read back into that field.
     */
    private static final String BUSINESS_NAME = "bn";
    private static final String ADDRESS_ONE = "addr1";
    private static final String ADDRESS_TWO = "addr2";
    private static final String CITY = "city";
    private static final String STATE = "st";
    private static final String ZIP_FOUR = "z4";
    private static final String ZIP_FIVE = "z5";
    private static final String COUNTRY = "country";
    private static final String FIRST_NAME = "fn";
    private static final String MIDDLE_NAME = "mn";
    private static final String LAST_NAME = "ln";
    private static final String PHONE = "ph";
    private static final String EMAIL = "email";
    private static final String ERROR_CODE = "ec";
    
    private static final String FIX = "fix";
    private static final String VAL = "val";

    private static final String NEWLINE = "\n";
    private static final String TOTAL = "tot";
    
    private static final String DISCOUNT = "dis";
    private static final String AUTH_TOKEN = "at";
    private static final String ITEMS = "itms";
    private static final String IN_STORE_PICKUP = "isp";
    private static final String SBILL = "sbill";
    private static final String SID = "sid";

    private String businessName;
    private String addressOne;
    private String addressTwo;
    private String city;
    private String state;
    private String zipFour;
    private String zipFive;
    /**
     * country is the only address field that has a value before fromJSON or a setter runs.
     */
    private String country = "us";
    private String firstName;
    private String middleName;
    private String lastName;
    private String phone;
    private String email;
    private long total = (long) 0;
    private int discount = 0;
    private String authToken;
    private boolean shipToBilling = false;
    private String fix;
    private String val;
    private boolean inStorePickup = false;
    private boolean shippingOptionsSet = false;
    private boolean shippingSet = false;
    private boolean pickupAddressSet = false;
    private boolean storeSelected = false;
    @Deprecated
    private Store storeAddress = null;
    private String storeNumber;
    private int errorCode = 0;
    private long balance;

    public OrderInfo() {
    }

    public OrderInfo(JSONObject json) {
        fromJSON(json);
    }

    /**
     * Only part of the state is written. val, balance, storeNumber, the store and the delivery
     * flags are left out, so they do not survive a toJSON/fromJSON round trip. fromJSON reads val,
     * but this method never writes it.
     */
    public JSONObject toJSON() {
        JSONObject obj = new JSONObject();
        JSONHelper help = new JSONHelper(obj);

        help.put(BUSINESS_NAME, businessName);
        help.put(ADDRESS_ONE, addressOne);
        help.put(ADDRESS_TWO, addressTwo);
        help.put(CITY, city);
        help.put(STATE, state);
        help.put(ZIP_FOUR, zipFour);
        help.put(ZIP_FIVE, zipFive);
        help.put(COUNTRY, country);
        help.put(FIRST_NAME, firstName);
        help.put(MIDDLE_NAME, middleName);
        help.put(LAST_NAME, lastName);
        help.put(PHONE, phone);
        help.put(EMAIL, email);
        help.put(ERROR_CODE, errorCode);

        help.put(FIX, fix);
        help.put(TOTAL, total);
        help.put(DISCOUNT, discount);
        help.put(AUTH_TOKEN, authToken);
        help.put(SBILL, shipToBilling);

        return obj;
    }

    public void fromJSON(JSONObject json) {
        JSONHelper help = new JSONHelper(json);

        this.businessName = help.getString(BUSINESS_NAME, this.businessName);
        this.addressOne = help.getString(ADDRESS_ONE, this.addressOne);
        this.addressTwo = help.getString(ADDRESS_TWO, this.addressTwo);
        this.city = help.getString(CITY, this.city);
        this.state = help.getString(STATE, this.state);
        this.zipFour = help.getString(ZIP_FOUR, this.zipFour);
        this.zipFive = help.getString(ZIP_FIVE, this.zipFive);
        this.country = help.getString(COUNTRY, this.country);
        this.firstName = help.getString(FIRST_NAME, this.firstName);
        this.middleName = help.getString(MIDDLE_NAME, this.middleName);
        this.lastName = help.getString(LAST_NAME, this.lastName);
        this.phone = help.getString(PHONE, this.phone);
        this.email = help.getString(EMAIL, this.email);
        this.errorCode = help.getInt(ERROR_CODE, this.errorCode);

        this.fix = help.getString(FIX, this.fix);
        this.val = help.getString(VAL, this.val);
        this.total = help.getLong(TOTAL, this.total);

        // Unlike the other reads, the fallback here is 0 rather than the current value, so JSON
        // without this key resets discount to 0.
        this.discount = help.getInt(DISCOUNT, 0);
        this.authToken = help.getString(AUTH_TOKEN, this.authToken);
        this.shipToBilling = help.getBoolean(SBILL, this.shipToBilling);

    }

    /**
     * Display formatted address summary (for display or debugging purposes).
     * @return formatted order address
     */
    public String getAddressDisplay() {
        // The lines are address one, then address two when present, then city, state and
        // five-digit zip, with "-" and zipFour appended only when zipFour is non-empty. A null
        // addressOne, city, state or zipFive prints as the text null.
        StringBuffer sb = new StringBuffer();
        sb.append(addressOne);
        if (addressTwo != null && addressTwo.length() > 0) {
            sb.append(NEWLINE).append(addressTwo);
        }
        sb.append(NEWLINE).append(city).append(", ").append(state).append(" ").append(zipFive);
        if (zipFour != null && zipFour.length() > 0) {
            sb.append("-").append(zipFour);
        }

        return sb.toString();
    }

    /**
     * Build a compact JSON form of the order, including the current cart items.
     * @return short JSONObject containing the name, address, contact, token, items and total
     */
    public JSONObject getShortJSON() {
        // This is smaller than toJSON: it has no business name, middle name, zip four, error code,
        // fix or discount. It adds the current cart's short item array. total is the stored value
        // and is not recomputed from the cart.
        JSONObject json = new JSONObject();
        JSONHelper help = new JSONHelper(json);

        help.put(FIRST_NAME, firstName);
        help.put(LAST_NAME, lastName);
        help.put(ADDRESS_ONE, addressOne);
        help.put(ADDRESS_TWO, addressTwo);
        help.put(CITY, city);
        help.put(STATE, state);
        help.put(ZIP_FIVE, zipFive);
        help.put(COUNTRY, country);
        help.put(EMAIL, email);
        help.put(PHONE, phone);

        help.put(AUTH_TOKEN, authToken);
        help.put(ITEMS, MobileRewards.currentCart.toShortJSON());
        help.put(SBILL, shipToBilling);
        help.put(TOTAL, total);
        
        return json;
    }
    
    /**
     * Display formatted order name, address information and email (for display or debugging
     * purposes). Phone number excluded 
     * @return formatted order info
     */
    public String getNameProfileAddressEmailDisplay() {
        return getNameDisplay() + NEWLINE + email + NEWLINE + getAddressDisplay();
    }

    /**
     * Get current cart smart points
     * @return total cost of cart using deliverySet, inStore, and shipping information
     */
    public int getCartPointsSmart() {
        // This reads the global current cart, not anything held by this object. Only orderTotal is
        // returned, where products set for in-store pickup count at inStorePrice.
        Cart.CartTotals cartTotals;
        cartTotals = MobileRewards.currentCart.getCartPointsSmart();
        return cartTotals.orderTotal;
    }

    /**
     * Check whether every product has its delivery set or is delivered electronically.
     * @return true if all delivery is set.  False if not, or if the cart is empty.
     */
    public boolean isAllDeliverySet() {

        // Electronic products count as set even without deliverySet, and an empty cart gives
        // false. getCartProductList builds a new list on each call, so the cart is copied twice
        // here.
        Boolean isAllSet = true;

        if (false == (MobileRewards.currentCart.getCartProductList().size() > 0)) {
            return false;
        }

        for (Product product : MobileRewards.currentCart.getCartProductList()) {
            isAllSet = isAllSet && ( product.deliverySet || product.availableElectronic);
        }
        return isAllSet;
    }

    /**
     * Find a product set for in-store pickup that has no store selected.
     * @return null if all stores are set.  The first product found with no store selection if not.
     */
    public Product anyUnSetStores() {

        // The first match follows HashMap iteration order, so when several products lack a store,
        // which one is returned is not fixed.
        if (MobileRewards.currentCart.getCartProductList().size() > 0) {
            for (Product product : MobileRewards.currentCart.getCartProductList()) {
                if (product.deliverySet &&  product.willbePickedUpInStore && (product.willbePickedUpAtStore == null)) {
                    return product;
                }
            }
        }
        return null;
    }

    /**
     * Check whether a shipping address is still needed.
     * @return true if no shipping address is set and any product is to be shipped.  False if not.
     */
    public boolean anyUnSetShippingAddresses() {

        // Only products whose delivery is set to shipping count. A product with deliverySet false
        // never makes this true.
        Boolean isAllSet = false;

        // shipping address already set
        if (isShippingSet()) {
            return false;
        }

        if (false == (MobileRewards.currentCart.getCartProductList().size() > 0)) {
            return false;
        }

        for (Product product : MobileRewards.currentCart.getCartProductList()) {
            if (product.deliverySet && ! product.willbePickedUpInStore && !product.availableElectronic) {
                isAllSet = true;
            }
        }
        return isAllSet;
    }


    /**
     * @return the fix
     */
    public String getFix() {
        return fix;
    }

    /**
     * @param fix the fix to set
     */
    public void setFix(String fix) {
        this.fix = fix;
    }

    /**
     * @return the val
     */
    public String getVal() {
        return val;
    }

    /**
     * @param val the val to set
     */
    public void setVal(String val) {
        this.val = val;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * @return the storeSelected
     */
    public boolean isStoreSelected() {
        return storeSelected;
    }

    public void setStoreSelected(boolean storeSelected) {
        this.storeSelected = storeSelected;
    }

    /**
     * @return the shippingSet
     */
    public boolean isShippingSet() {
        return shippingSet;
    }
    
    /**
     * @return the shippingSet if any product is to be shipped, false otherwise
     */
    public boolean isShippingSetAndItemsAreShipped() {

        // This uses the same product test as anyUnSetShippingAddresses. shippingSet is reported
        // only when at least one product ships.
        for (Product product : MobileRewards.currentCart.getCartProductList()) {
            if (product.deliverySet && ! product.willbePickedUpInStore && !product.availableElectronic) {
               return shippingSet;
            }
        }

        return false;
    }    
    

    /**
     * @param shippingSet the shippingSet to set
     */
    public void setShippingSet(boolean shippingSet) {
        this.shippingSet = shippingSet;
    }

    /**
     * @return the pickupAddressSet
     */
    public boolean isPickupAddressSet() {
        return pickupAddressSet;
    }

    /**
     * @param pickupAddressSet the pickupAddressSet to set
     */
    public void setPickupAddressSet(boolean pickupAddressSet) {
        this.pickupAddressSet = pickupAddressSet;
    }

    /**
     * @return the shippingOptionsSet
     */
    public boolean isShippingOptionsSet() {
        return shippingOptionsSet;
    }

    /**
     * @param shippingOptionsSet the shippingsOptionsSet to set
     */
    public void setShippingOptionsSet(boolean shippingOptionsSet) {
        this.shippingOptionsSet = shippingOptionsSet;
    }

    /**
     * @return the storeAddress
     */
    @Deprecated
    public Store getStoreAddress() {
        return storeAddress;
    }

    /**
     * @param storeAddress the storeAddress to set
     */
    public void setStoreAddress(Store storeAddress) {
        // A null store throws NullPointerException here, before anything changes. Every
        // non-electronic product in the current cart is then set for pickup at this store,
        // replacing any earlier per-product choice, while electronic products are left alone.
        // These are direct field changes on cart products, so Cart's saving overrides are not
        // called.
        this.storeNumber = storeAddress.getStoreId();
        this.storeAddress = storeAddress;

        for (Product product : MobileRewards.currentCart.getCartProductList()) {
            if (!product.availableElectronic) {
                product.willbePickedUpInStore = true;
                product.deliverySet = true;
                product.willbePickedUpAtStore = storeAddress;

            }
        }
    }
    /**
     * Mark all non-electronic products to be shipped.
     */
    public void setAllShipped() {
        // This undoes setStoreAddress for non-electronic products: it clears each product's store
        // and marks its delivery as set for shipping. storeNumber and storeAddress on this object
        // are not cleared.
        for (Product product : MobileRewards.currentCart.getCartProductList()) {
            if (!product.availableElectronic) {
                product.willbePickedUpInStore = false;
                product.willbePickedUpAtStore = null;
                product.deliverySet = true;
            }
        }
    }    

    /**
     * @return the shipToBilling
     */
    public boolean isShipToBilling() {
        return shipToBilling;
    }

    /**
     * @param shipToBilling the shipToBilling to set
     */
    public void setShipToBilling(boolean shipToBilling) {
        this.shipToBilling = shipToBilling;
    }
    
    
    public boolean isAnyInStorePickup() {

        Boolean isAllSet = false;

        // The non-short-circuit | covers all products and ignores deliverySet and electronic
        // delivery. An empty cart gives false.
        for (Product product : MobileRewards.currentCart.getCartProductList()) {
            isAllSet = isAllSet | product.willbePickedUpInStore;
        }
        return isAllSet;
    }    
    
    

    /**
     * @param inStorePickup the inStorePickup to set
     */
    @Deprecated
    public void setInStorePickup(boolean inStorePickup) {
        this.inStorePickup = inStorePickup;
        // Only false changes products, sending all non-electronic ones to shipping. true just
        // records the flag and leaves products as they are.
        if (! inStorePickup) {
            setAllShipped();
        }
    }

    /**
     * @return the inStorePickup
     */
    @Deprecated
    public boolean isInStorePickup() {
        return inStorePickup;
    }

    public long getTotal() {
        return total;
    }

    public void setTotal(long total) {
        this.total = total;
    }

    public String getNameDisplay() {
        // A null name part shows as the text null.
        return getFirstName() + " " + getLastName();
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getMiddleName() {
        return middleName;
    }

    public void setMiddleName(String middleName) {
        this.middleName = middleName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getAddressOne() {
        return addressOne;
    }

    public void setAddressOne(String addressOne) {
        this.addressOne = addressOne;
    }

    public String getAddressTwo() {
        return addressTwo;
    }

    public void setAddressTwo(String addressTwo) {
        this.addressTwo = addressTwo;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getZipFour() {
        return zipFour;
    }

    public void setZipFour(String zipFour) {
        this.zipFour = zipFour;
    }

    public String getZipFive() {
        return zipFive;
    }

    public void setZipFive(String zipFive) {
        this.zipFive = zipFive;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getBusinessName() {
        return businessName;
    }

    public void setBusinessName(String businessName) {
        this.businessName = businessName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    /**
     * @return the balance
     */
    public long getBalance() {
        return balance;
    }

    /**
     * @param balance the balance to set
     */
    public void setBalance(long balance) {
        this.balance = balance;
    }

    /**
     * @return the auth_token
     */
    public String getAuthToken() {
        return authToken;
    }

    /**
     * @param authToken the auth_token to set
     */
    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public int getDiscount() {
        return discount;
    }

    /**
     * @param discount the discount to set
     */
    public void setDiscount(int discount) {
        this.discount = discount;
    }

}
