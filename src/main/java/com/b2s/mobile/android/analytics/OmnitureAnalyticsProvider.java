/*
 * Translates the app's screen views and user actions into Omniture AppMeasurement page-tag calls,
 * keeping all variable formatting in one class. One AppMeasurement instance is created in
 * initTracking, dropped in shutDown, and shared by every method. Nearly every public method clears
 * its variables, applies the channel defaults, fills the page name, events, props and eVars, then
 * sends one track call. Product screens go through setupTrackProduct and setupProductBase, which
 * pick a page name and hierarchy from the product source, and through productVariable, which
 * formats the products string. setupHierachy and expandHierachy turn hierarchy arrays into
 * colon-joined prefixes for prop1 to prop8.
 */
package com.b2s.mobile.android.analytics;

import android.app.Application;
import android.content.Context;

import com.b2s.mobile.android.rewards.MobileRewards;
import com.b2s.mobile.android.rewards.model.Cart;
import com.b2s.mobile.android.rewards.model.OrderInfo;
import com.b2s.mobile.android.rewards.model.Product;
import com.b2s.mobile.android.util.DataUtil;
import com.omniture.AppMeasurement;

import java.util.Hashtable;
import java.util.List;

/**
 * Omniture provider for control your pagetagging needs and avoiding specialized formatting in a central location.
 *
 */
public class OmnitureAnalyticsProvider implements AnalyticsProvider {

    /**
     * Shared by every method. It is null until initTracking runs and again after shutDown, and any
     * tracking call made while it is null throws NullPointerException.
     */
    private AppMeasurement tracker = null;

    /**
     * Sends a page view with a caller-supplied page name, channel and events. Unlike the other
     * page views it does not call setupDefaults, so the channel is exactly the argument.
     */
    @Override
    public void trackPage(String pageName, String channel, List<String> heirachy, String events,
            Hashtable<String, String> properties) {
        // Clearing first keeps variables from an earlier call out of this hit.
        tracker.clearVars();
        tracker.pageName = pageName;
        tracker.channel = channel;
        // A null events argument leaves events as clearVars left it.
        if (events != null) {
            tracker.events = events;
        }
        // A non-empty table is sent through track(properties); a null or empty table sends the
        // plain track.
        if (properties != null && properties.size() > 0) {
            tracker.track(properties);
        } else {
            tracker.track();
        }

    }

    @Override
    public void trackEvent(String category, String action) {
    }

    /**
     * Must run before any other method, because it creates the shared tracker. The Context must
     * really be an Application, or the cast throws ClassCastException.
     */
    @Override
    public void initTracking(Context c) {
        tracker = new AppMeasurement((Application) c);
        // The account and the debug flag come from the MobileRewards global configs, so those
        // configs must be loaded before this call.
        tracker.account = MobileRewards.globalApplicationConfig.getAnalyticsKey();
        tracker.trackingServer = CITI_TRACKING_SERVER;
        tracker.ssl = true;
        tracker.debugTracking = MobileRewards.globalBuildConfig.isDeveloperMode();
    }

    @Override
    public void shutDown() {
        // After this, every method except trackEvent throws NullPointerException until
        // initTracking runs again.
        tracker = null;
    }

    /**
     * Sends whatever variables are set at the moment without clearing them, so it reuses the state
     * left by the previous call.
     */
    @Override
    public void track() {
        tracker.track();
    }

    /**
     * Records a checkout share. eVar71 joins the share type to the checkout suffix, so "email"
     * gives "email:rewards checkout".
     */
    @Override
    public void share(String shareType) {
        tracker.clearVars();
        setupDefaults();
        tracker.pageName = CART_CHECKOUT_SHARE;
        tracker.events = EVENT45;
        tracker.eVar71 = shareType + REWARDS_CHECKOUT;
        tracker.track();
        // Clears again after sending, so the share values do not carry into a later bare track().
        tracker.clearVars();
    }

    @Override
    public void trackProduct(Product product, String productSource) {
        // Passes a null hierarchy down the overload chain.
        trackProduct(product, productSource, null);
    }

    @Override
    public void trackProduct(Product product, String productSource, String[] heirarchy) {
        // Passes a null scan code to the four-argument form.
        trackProduct(product, productSource, heirarchy, null);

    }

    /**
     * Product detail view. Events end up as "prodView, event1, event14", or as "prodView, event1,
     * event13, event15" for a scan source.
     */
    @Override
    public void trackProduct(Product product, String productSource, String[] heirarchy, String scanCode) {
        tracker.clearVars();
        setupDefaults();
        setupTrackProduct(product, productSource, heirarchy, scanCode);
        tracker.track();
    }

    /**
     * Sets the same variables as trackProduct, but events is then replaced wholesale by event54,
     * dropping the product-view events that setupTrackProduct built.
     */
    @Override
    public void trackProductStoreAvailability(Product product, String productSource, String[] heirarchy,
            String scanCode) {
        tracker.clearVars();
        setupDefaults();
        setupTrackProduct(product, productSource, heirarchy, scanCode);
        tracker.events = "event54";
        tracker.track();
    }

    /**
     * Fills the page name, events, eVar5, hierarchy props, prop16, prop19 and products for one
     * product; callers must clear vars and apply defaults first. Later steps overwrite earlier
     * ones: product.name replaces the hierarchy page name, the cart source replaces that, and
     * setupProductBase may replace it again for scan, browse or search.
     */
    private void setupTrackProduct(Product product, String productSource, String[] heirarchy, String scanCode) {
        tracker.events = "prodView, event1";
        // The hierarchy props are set here only when a hierarchy is given, because expandHierachy
        // reads the array's length.
        if (heirarchy != null) {
            setupHierachy(heirarchy, product);
            tracker.pageName = expandHierachy(heirarchy, 7, product.name);
        }
        tracker.pageName = product.name;
        // For the cart source, the page name is built from supplier category and name, and the
        // fixed cart item-detail hierarchy overwrites any props set above.
        if ("cart".equals(productSource)) {
            tracker.pageName = "TYR:Cart:View Item:" + product.supplierCategory + ":" + product.name;
            setupHierachy(itemDetailCartHierarchy);
        }
        // Events are appended to the prodView base. For example, a browse source gives "prodView,
        // event1, event14".
        if ("scan".equals(productSource)) {
            tracker.events = tracker.events + ", event13, event15";
            tracker.eVar5 = scanCode;
        } else {
            tracker.events = tracker.events + ", event14";
        }
        // Runs after the cart branch, so the source-specific page name and hierarchy win for scan,
        // browse and search.
        setupProductBase(product, productSource, heirarchy);
        // The hierarchy is handed on to productVariable, but the product entry's format does not
        // depend on it.
        tracker.products = productVariable(product, heirarchy);
    }

    private void setupProductBase(Product product, String productSource, String[] heirarchy) {
        // Convenience overload that adds no trailing hierarchy items.
        setupProductBase(product, productSource, heirarchy, null);

    }

    /**
     * Chooses the page name and hierarchy by product source, and records the source in prop16 and
     * the first path entry in prop19. Browse and search change the page name and hierarchy only
     * when the hierarchy is non-empty; any other source leaves the page name as it was. Each
     * hierarchy is the section's fixed prefix, then the caller's path, then the trailing items,
     * joined by DataUtil.concatAll.
     */
    private void setupProductBase(Product product, String productSource, String[] heirarchy, String[] preePendItems) {
        if ("scan".equals(productSource)) {
            tracker.pageName = "TYR:Scan Merchandise Rewards:Scan Results:" + product.name;
            setupHierachy(DataUtil.concatAll(scanHierarchy, heirarchy, preePendItems));
        }
        if ("browse".equals(productSource)) {
            String appendPageName = "TYR:Browse Merchandise Rewards";
            if (heirarchy != null && heirarchy.length > 0) {
                // For example, a heirarchy of {"Electronics","TVs"} with name "TV" gives
                // "TYR:Browse Merchandise Rewards:Electronics:TVs:TV".
                appendPageName = appendPageName + ":" + expandHierachy(heirarchy, 7, product.name);
                tracker.pageName = appendPageName;
                setupHierachy(DataUtil.concatAll(browseHierarchy, heirarchy, preePendItems));
            }
        }
        if ("search".equals(productSource)) {
            String appendPageName = "TYR:Search Merchandise Rewards:Search Results";
            if (heirarchy != null && heirarchy.length > 0) {
                appendPageName = appendPageName + ":" + expandHierachy(heirarchy, 7, product.name);
                tracker.pageName = appendPageName;
                setupHierachy(DataUtil.concatAll(searchHierarchy, heirarchy, preePendItems));
            }
        }

        // prop19 holds only the top level of the caller's path.
        if (heirarchy != null && heirarchy.length > 0) {
            tracker.prop19 = heirarchy[0];
        }
        // The raw source string is recorded even when it matched none of the branches above.
        tracker.prop16 = productSource;
    }

    /**
     * Item-detail add to cart. It is built like a product view, then events is cut down to scAdd
     * alone.
     */
    @Override
    public void trackProductAddToCartFromItemDetail(Product product, String productSource, String[] heirarchy) {
        tracker.clearVars();
        setupDefaults();
        setupTrackProduct(product, productSource, heirarchy, null);
        tracker.events = "scAdd";
        tracker.track();
    }

    /**
     * Mirrors the add-to-cart method, with events reduced to scRemove.
     */
    @Override
    public void trackProductRemoveFromCartFromItemDetail(Product product, String productSource, String[] heirarchy) {
        tracker.clearVars();
        setupDefaults();
        setupTrackProduct(product, productSource, heirarchy, null);
        tracker.events = "scRemove";
        tracker.track();
    }

    @Override
    public void cartPageView(Cart cart) {
        cartPageView(cart, false, false, false);
    }

    /**
     * When several flags are true, the last check wins: removeItem over addItem over
     * quantityUpdated. With none set, events is "scView, scOpen".
     */
    @Override
    public void cartPageView(Cart cart, boolean quantityUpdated, boolean addItem, boolean removeItem) {
        tracker.clearVars();
        setupDefaults();
        tracker.pageName = "TYR:Cart";
        tracker.events = "scView, scOpen";
        if (quantityUpdated) {
            tracker.events = "scView, event18, event19";
        }
        if (addItem) {
            tracker.events = "scView, scAdd";
        }
        if (removeItem) {
            tracker.events = "scView, scRemove";
        }
        String[] cartHiearchy = new String[] { "TY", "TYR Logged In", "Cart" };
        // Formats every cart line into the products string.
        tracker.products = productVariable(cart.getCartProductList());
        setupHierachy(cartHiearchy);
        tracker.track();
    }

    /**
     * Joins each product's entry with commas and puts no comma before the first. An empty list
     * gives an empty string, and entries are formatted with no hierarchy.
     */
    private String productVariable(List<Product> products) {
        String ret = "";
        boolean firstProduct = true;
        for (Product product : products) {
            if (!firstProduct) {
                ret = ret + ",";
            }
            firstProduct = false;
            ret = ret + productVariable(product, null);
        }
        return ret;
    }

    /**
     * Builds one products entry as category;name;quantity;price;;eVars. For example, category
     * "Home", name "Lamp", quantity 2 and price 150 give
     * "Home;Lamp;2;150;;eVar48=<brand>|eVar49=Home|eVar42=Lamp", followed by the optional merchant
     * parts and eVar75.
     */
    private String productVariable(Product product, String[] heirarchy) {
        String ret = product.supplierCategory + ";" + product.name + ";";
        // A quantity of zero or less leaves the quantity field empty, as in "Home;Lamp;;150".
        if (product.quantity > 0) {
            ret = ret + product.quantity;
        }
        ret = ret + ";" + product.price;

        String endingEvarPart = "eVar48=" + product.brand + "|eVar49=" + product.supplierCategory + "|eVar42="
                + product.name;
        // The merchant and SKU eVars are added only when those fields are non-null; eVar75 with
        // the product id always comes last.
        if (product.merchantName != null) {
            endingEvarPart = endingEvarPart + "|eVar73=" + product.merchantId + "-" + product.merchantName;
        }
        if (product.merchantSku != null) {
            endingEvarPart = endingEvarPart + "|eVar35=" + product.merchantSku;
        }
        endingEvarPart = endingEvarPart + "|eVar75=" + product.productId;

        ret = ret + ";;" + endingEvarPart;
        return ret;
    }

    private void setupHierachy(String[] hiearchy) {
        // Expands the hierarchy with no trailing product name.
        setupHierachy(hiearchy, null);
    }

    /**
     * Fills prop1 to prop8 with growing prefixes of the hierarchy: prop1 holds the first level,
     * prop2 the first two, and so on up to eight. When a product is given, its name is appended to
     * every one of them. The array must be non-null.
     */
    private void setupHierachy(String[] hiearchy, Product product) {
        // Both get the same fixed literal value, not a copy of the expanded path.
        tracker.hier1 = "D=c9";
        tracker.eVar14 = "D=c9";

        String lastItem = null;
        if (product != null) {
            lastItem = product.name;
        }
        tracker.prop1 = expandHierachy(hiearchy, 0, lastItem);
        tracker.prop2 = expandHierachy(hiearchy, 1, lastItem);
        tracker.prop3 = expandHierachy(hiearchy, 2, lastItem);
        tracker.prop4 = expandHierachy(hiearchy, 3, lastItem);
        tracker.prop5 = expandHierachy(hiearchy, 4, lastItem);
        tracker.prop6 = expandHierachy(hiearchy, 5, lastItem);
        tracker.prop7 = expandHierachy(hiearchy, 6, lastItem);
        tracker.prop8 = expandHierachy(hiearchy, 7, lastItem);
    }

    /**
     * Joins entries 0 through index with colons, stopping at the array end and skipping null or
     * empty entries, then appends ":" plus lastItem when it is non-null. For example, {"TY","TYR
     * Logged In","Cart"} gives "TY:TYR Logged In" at index 1, the whole path at index 7, and
     * "TY:Lamp" at index 0 with lastItem "Lamp".
     */
    private String expandHierachy(String[] hiearchy, int index, String lastItem) {
        String ret = "";
        boolean includeLastItem = false;
        // Capping at the array length lets large indexes such as 7 work on short arrays; every
        // prop past the end repeats the full path.
        int lastIndex = Math.min(hiearchy.length, index + 1);
        for (int i = 0; i < lastIndex; i++) {
            if (hiearchy[i] != null && hiearchy[i].length() > 0) {
                if (i > 0) {
                    ret = ret + ":";
                }
                ret = ret + hiearchy[i];
            }
        }
        if (!includeLastItem && lastItem != null) {
            ret = ret + ":" + lastItem;
        }
        return ret;
    }

    /**
     * Sets the fixed portal channel and the literal values in eVar13 and eVar1. Each hit calls it
     * after clearVars, which would otherwise erase them.
     */
    private void setupDefaults() {
        tracker.channel = "TY:Rewards Portal";
        tracker.eVar13 = "D=ch";
        tracker.eVar1 = "D=s.pageName";
    }

    // Omniture Things
    private static final String CITI_TRACKING_SERVER = "citinaconsumer.122.2o7.net";
    /**
     * The page name, event and eVar71 suffix that share uses.
     */
    private static final String CART_CHECKOUT_SHARE = "cart:checkout:share";
    private static final String EVENT45 = "event45";
    private static final String REWARDS_CHECKOUT = ":rewards checkout";

    // Splash Screen
    private static String[] splashHeirarchy = new String[] { "TY", "Load TYR App", "Loading Screen" };

    /**
     * Tags the splash view as not logged in through eVar2.
     */
    @Override
    public void splashPageView() {
        tracker.clearVars();
        setupDefaults();
        tracker.pageName = "TYR:Loading TYR App";
        tracker.events = "event67";
        // The splash view is the only one here that reports "Not Logged In"; successfulLogin sets
        // "Logged In".
        tracker.eVar2 = "Not Logged In";
        setupHierachy(splashHeirarchy);
        tracker.track();
    }

    // Login
    private static String[] loginHeirarchy = new String[] { "TY", "Load TYR App", "Login Screen" };
    private static String[] unSuccessfulLoginHeirarchy = new String[] { "TY", "Load TYR App", "Login Screen",
            "Incorrect Credentials" };
    private static String[] loginSuccessfulHeirarchy = new String[] { "TY", "Load TYR App", "Login Screen",
            "Login Successful" };
    private static final String LOGIN_SCREEN = "TYR:Login Screen";

    @Override
    public void loginPageView() {
        tracker.clearVars();
        setupDefaults();
        tracker.pageName = LOGIN_SCREEN;
        setupHierachy(loginHeirarchy);
        tracker.track();
    }

    /**
     * eVar4 holds cashPoints bucketed by DataUtil.roundBucket with a step of 500, not the exact
     * balance.
     */
    @Override
    public void successfulLogin(long cashPoints) {
        tracker.clearVars();
        setupDefaults();
        tracker.pageName = LOGIN_SCREEN + ":Login Successful";
        tracker.events = "event24";
        tracker.eVar30 = "TYM";
        tracker.eVar2 = "Logged In";
        tracker.eVar4 = String.valueOf(DataUtil.roundBucket(cashPoints, 500L));
        setupHierachy(loginSuccessfulHeirarchy);
        tracker.track();
    }

    /**
     * Puts the error text shown to the user into prop12.
     */
    @Override
    public void unSuccessfulLogin(String errorText) {
        tracker.clearVars();
        setupDefaults();
        tracker.pageName = LOGIN_SCREEN + ":Incorrect Credentials";
        tracker.events = "event72";
        tracker.prop12 = errorText;
        setupHierachy(unSuccessfulLoginHeirarchy);
        tracker.track();
    }

    // Terms and Conditions
    private static String[] TandCheirarchy = new String[] { "TY", "TYR Logged In", "Terms and Conditions" };
    private static String[] eulaHierarchy = new String[] { "TY", "Load TYR App", "Terms and Conditions" };

    @Override
    public void termsAndConditionsPageView() {
        tracker.clearVars();
        setupDefaults();
        tracker.pageName = "TYR:Terms and Conditions";
        setupHierachy(TandCheirarchy);
        tracker.track();
    }

    /**
     * Shares its page name with termsAndConditionsPageView; only the hierarchy tells the pre-login
     * view from the logged-in one.
     */
    @Override
    public void eulaPageView() {
        tracker.clearVars();
        setupDefaults();
        tracker.pageName = "TYR:Terms and Conditions";
        setupHierachy(eulaHierarchy);
        tracker.track();
    }

    /**
     * Sends event22 under the same pre-login hierarchy as eulaPageView.
     */
    @Override
    public void eulaAccepted() {
        tracker.clearVars();
        setupDefaults();
        tracker.pageName = "TYR:Terms and Conditions:Accept";
        tracker.events = "event22";
        setupHierachy(eulaHierarchy);
        tracker.track();
    }

    // Forget Password
    private static String[] forgetPasswordHierarchy = new String[] { "TY", "Load TYR App", "Forgot Credentials" };

    @Override
    public void forgotPasswordPageView() {
        tracker.clearVars();
        setupDefaults();
        tracker.pageName = "TYR:Forgot Password";
        tracker.events = "event30";
        setupHierachy(forgetPasswordHierarchy);
        tracker.track();

    }

    // Home
    private static String[] homePageHierarchy = new String[] { "TY", "TYR Logged In", "Home" };

    @Override
    public void homePageView() {
        tracker.clearVars();
        setupDefaults();
        tracker.pageName = "TYR:Home Screen";
        setupHierachy(homePageHierarchy);
        tracker.track();
    }

    /**
     * Uses a page name without the TYR prefix, plus event41, on the home hierarchy.
     */
    @Override
    public void homePageInvalidEmailEvent() {
        tracker.clearVars();
        setupDefaults();
        tracker.pageName = "Home Screen";
        tracker.events = "event41";
        setupHierachy(homePageHierarchy);
        tracker.track();
    }

    // Scan
    private static String[] scanHierarchy = new String[] { "TY", "TYR Logged In", "SR" };

    @Override
    public void scanPageView() {
        tracker.clearVars();
        setupDefaults();
        tracker.pageName = "TYR:Scan Merchandise Rewards:Launch Camera";
        setupHierachy(scanHierarchy);
        tracker.track();
    }

    /**
     * Logout sends no hierarchy props.
     */
    @Override
    public void navigateLogout() {
        tracker.clearVars();
        setupDefaults();
        tracker.pageName = "Logout";
        tracker.track();
    }

    /**
     * Keeps the unrecognised barcode in eVar5 and sets prop16 to "scan", matching the scan source
     * used by the product views.
     */
    @Override
    public void scanNotSuccessful(String invalidBarcode) {
        tracker.clearVars();
        setupDefaults();
        tracker.pageName = "TYR:Scan Merchandise Rewards";
        tracker.events = "event17";
        tracker.prop16 = "scan";
        tracker.eVar5 = invalidBarcode;
        setupHierachy(scanHierarchy);
        tracker.track();
    }

    /**
     * Uses searchHierarchy, declared further down. Static initialisers finish when the class
     * loads, so it is set by the time this runs.
     */
    @Override
    public void searchPageView() {
        tracker.clearVars();
        setupDefaults();
        tracker.prop16 = "search";
        tracker.pageName = "TYR:Search Merchandise Rewards:Landing Screen";
        setupHierachy(searchHierarchy);
        tracker.track();
    }

    // Browse
    private static String[] searchHierarchy = new String[] { "TY", "TYR Logged In", "SMR" };
    /**
     * These fixed prefixes are placed in front of the caller's path by setupProductBase and
     * browsePageView.
     */
    private static String[] browseHierarchy = new String[] { "TY", "TYR Logged In", "BMR" };

    /**
     * In this overload chain, -1 means no sort and any flag not given defaults to false.
     */
    @Override
    public void browsePageView(String productsWithDiscounts, String keywords, String[] heirarchy) {
        browsePageView(productsWithDiscounts, keywords, heirarchy, -1);
    }

    @Override
    public void browsePageView(String productsWithDiscounts, String keywords, String[] heirarchy, boolean scrollEvent) {
        browsePageView(productsWithDiscounts, keywords, heirarchy, -1, scrollEvent, false);
    }

    @Override
    public void browsePageView(String productsWithDiscounts, String keywords, String[] heirarchy, int sortValues) {
        browsePageView(productsWithDiscounts, keywords, heirarchy, sortValues, false, false);
    }

    @Override
    public void browsePageView(String productsWithDiscounts, String keywords, String[] heirarchy, int sortValues,
            boolean scrollEvent, boolean dropdownEvent) {
        browsePageView(productsWithDiscounts, keywords, heirarchy, sortValues, scrollEvent, dropdownEvent, false);
    }

    /**
     * Any source other than "browse" is treated as search: prop16 is forced to "search", keywords
     * go into eVar5, and events starts as event70. The event checks then run in a fixed order,
     * each overwriting the last: scroll, dropdown, invalid store name, sort. For example,
     * scrollEvent true with sortValues 2 ends with events "event48" and eVar58 "Sort Price Rank
     * Asc".
     */
    @Override
    public void browsePageView(String productsWithDiscounts, String keywords, String[] heirarchy, int sortValues,
            boolean scrollEvent, boolean dropdownEvent, boolean invalidStoreName) {
        tracker.clearVars();
        setupDefaults();
        tracker.prop16 = productsWithDiscounts;
        if ("browse".equals(productsWithDiscounts)) {
            String appendPageName = "TYR:Browse Merchandise Rewards";
            if (heirarchy != null && heirarchy.length > 0) {
                appendPageName = appendPageName + ":" + expandHierachy(heirarchy, 7, null);
            }
            tracker.pageName = appendPageName;
            // The caller's path goes to DataUtil.concatAll wrapped in a String[][], after the
            // browse prefix.
            setupHierachy(DataUtil.concatAll(browseHierarchy, new String[][] { heirarchy }));
        } else {
            String appendPageName = "TYR:Search Merchandise Rewards:Search Results";
            if (heirarchy != null && heirarchy.length > 0) {
                appendPageName = appendPageName + ":" + expandHierachy(heirarchy, 7, null);
            }
            tracker.pageName = appendPageName;
            tracker.eVar5 = keywords;
            tracker.prop16 = "search";
            tracker.events = "event70";
            setupHierachy(DataUtil.concatAll(searchHierarchy, new String[][] { heirarchy }));
        }
        if (heirarchy != null && heirarchy.length > 0) {
            tracker.prop19 = heirarchy[0];
        }
        if (scrollEvent) {
            tracker.events = "event73";
        }
        if (dropdownEvent) {
            tracker.events = "event42";
        }
        // An invalid store name keeps event42 only when the dropdown flag is also set.
        if (invalidStoreName) {
            if (dropdownEvent) {
                tracker.events = "event71, event42";
            } else {
                tracker.events = "event71";
            }
        }
        // Values outside 0 to 5 still send event48 but leave eVar58 unset.
        if (sortValues != -1) {
            tracker.events = "event48";
            switch (sortValues) {
            case 0:
                tracker.eVar58 = "Sort Sales Rank Asc";
                break;
            case 1:
                tracker.eVar58 = "Sort Sales Rank Desc";
                break;
            case 2:
                tracker.eVar58 = "Sort Price Rank Asc";
                break;
            case 3:
                tracker.eVar58 = "Sort Price Rank Desc";
                break;
            case 4:
                tracker.eVar58 = "Sort Name Rank Asc";
                break;
            case 5:
                tracker.eVar58 = "Sort Name Rank Desc";
                break;
            default:
                break;
            }
        }
        tracker.track();
    }

    // My Account
    private static String[] accountHierarchy = new String[] { "TY", "TYR Logged In", "Home", "My Account" };

    /**
     * clearEvent adds event53 to the account view.
     */
    @Override
    public void accountPageView(boolean clearEvent) {
        tracker.clearVars();
        setupDefaults();
        tracker.pageName = "TYR:My Account";
        if (clearEvent) {
            tracker.events = "event53";
        }
        setupHierachy(accountHierarchy);
        tracker.track();
    }

    // Store Details
    private static String[] reviewOrderHierarchy = new String[] { "TY", "TYR Logged In", "Cart", "Review Order" };
    private static String[] checkoutHierarchy = new String[] { "TY", "TYR Logged In", "Cart", "Checkout Start" };
    private static String[] confirmationHierarchy = new String[] { "TY", "TYR Logged In", "Cart", "Order Confirmation" };
    private static String[] storeListCartHierarchy = new String[] { "TY", "TYR Logged In", "Cart", "Checkout Start",
            "Select Store Location" };
    private static String[] itemDetailCartHierarchy = new String[] { "TY", "TYR Logged In", "Cart", "View Item" };
    private static String[] storeMapCartHierarchy = new String[] { "TY", "TYR Logged In", "Cart", "Checkout Start",
            "Select Store Location", "Store Map" };

    /**
     * A null product means the view came from the cart and gets fixed cart values. Otherwise
     * setupProductBase supplies the page name and hierarchy with "Store List" appended, and the
     * store-detail suffix is added to that page name.
     */
    @Override
    public void storeDetailesPageView(Product product, String productSource, String[] heirarchy, boolean storeDirection) {
        tracker.clearVars();
        setupDefaults();
        if (product == null) { // From Cart
            tracker.pageName = "TYR:Cart:Checkout Start:Select Store Location:View Store Details";
            tracker.events = "scView, event54";
            tracker.prop16 = "cart";
            String[] preePendItems = new String[] { "View Store Details" };
            setupHierachy(DataUtil.concatAll(storeListCartHierarchy, new String[][] { preePendItems }));
        } else { // From Item Detail
            String[] preePendItems = new String[] { "Store List" };
            setupProductBase(product, productSource, heirarchy, preePendItems);
            tracker.pageName = tracker.pageName + ":View Store List:View Store Detail";
        }
        // event56 is appended when events already has content and set alone otherwise, so the
        // check covers both the cart events and an empty item-detail events value.
        if (storeDirection) {
            if (tracker.events != null && tracker.events.length() > 0) {
                tracker.events = tracker.events + ", event56";
            } else {
                tracker.events = "event56";
            }
        }
        tracker.track();
    }

    /**
     * Events are set before setupShippingOrInStore so that event58 can be appended to them.
     */
    @Override
    public void reviewOrderPageView(OrderInfo orderInfo, Cart cart, boolean shippingInfoChanged) {
        tracker.clearVars();
        setupDefaults();
        tracker.pageName = "TYR:Cart:Review Order";
        if (shippingInfoChanged) {
            tracker.events = "scView, event55";
        }
        setupShippingOrInStore(orderInfo);
        tracker.products = productVariable(cart.getCartProductList());
        setupHierachy(reviewOrderHierarchy);
        tracker.track();
    }

    @Override
    public void checkoutPageView(Cart cart) {
        tracker.clearVars();
        setupDefaults();
        tracker.pageName = "TYR:Cart:Checkout Start";
        tracker.events = "scCheckout, scView";
        setupHierachy(checkoutHierarchy);
        tracker.track();
    }

    /**
     * purchaseID is sent both as the purchase id and in eVar57.
     */
    @Override
    public void checkoutFinal(OrderInfo orderInfo, Cart cart, String purchaseID) {
        tracker.clearVars();
        setupDefaults();
        tracker.pageName = "TYR:Cart:Order Confirmation";
        tracker.events = "scView, Purchase";

        tracker.eVar43 = "points";
        tracker.purchaseID = purchaseID;
        tracker.eVar57 = purchaseID;
        setupShippingOrInStore(orderInfo);
        tracker.products = productVariable(cart.getCartProductList());
        setupHierachy(confirmationHierarchy);
        tracker.track();
    }

    /**
     * Must run after events is set, because it appends event58 for in-store pickup; for example,
     * "scView, Purchase" becomes "scView, Purchase, event58". Shipped orders instead carry the
     * order's state and its getZipFive value.
     */
    private void setupShippingOrInStore(OrderInfo orderInfo) {
        if (orderInfo.isInStorePickup()) {
            if (tracker.events != null && tracker.events.length() > 0) {
                tracker.events = tracker.events + ", event58";
            } else {
                tracker.events = "event58";
            }
            tracker.eVar54 = "instore";
        } else {
            tracker.eVar54 = "shipped";
            tracker.state = orderInfo.getState();
            tracker.zip = orderInfo.getZipFive();
        }
    }

    /**
     * A null zip leaves tracker.zip as clearVars left it.
     */
    @Override
    public void storeListPageViewCart(String zipCode) {
        tracker.clearVars();
        setupDefaults();
        tracker.pageName = "TYR:Cart:Checkout Start:Select Store Location";
        tracker.events = "scView, event54, event40";
        tracker.prop16 = "cart";
        if (zipCode != null) {
            tracker.zip = zipCode;
        }
        setupHierachy(storeListCartHierarchy);
        tracker.track();
    }

    /**
     * Item-detail store list. The page name is whatever setupProductBase chose plus ":View Store
     * List", and no events are set.
     */
    @Override
    public void storeListPageViewItemDetail(String zipCode, Product product, String productSource, String[] heirarchy) {
        tracker.clearVars();
        setupDefaults();
        String[] preePendItems = new String[] { "Store List" };
        setupProductBase(product, productSource, heirarchy, preePendItems);
        tracker.pageName = tracker.pageName + ":View Store List";

        if (zipCode != null) {
            tracker.zip = zipCode;
        }
        tracker.track();
    }

    /**
     * Cart store map. Events is only scView, and the zip is applied after the hierarchy.
     */
    @Override
    public void storeMapPageViewCart(String zipCode) {
        tracker.clearVars();
        setupDefaults();
        tracker.pageName = "TYR:Cart:Checkout Start:Select Store Location:Store Map";
        tracker.events = "scView";
        tracker.prop16 = "cart";
        setupHierachy(storeMapCartHierarchy);
        if (zipCode != null) {
            tracker.zip = zipCode;
        }
        tracker.track();

    }

    /**
     * The two trailing items put "Store List" and "Store Map" after the caller's path in the
     * hierarchy.
     */
    @Override
    public void storeMapPageViewItemDetail(String zipCode, Product product, String productSource, String[] heirarchy) {
        tracker.clearVars();
        setupDefaults();
        String[] preePendItems = new String[] { "Store List", "Store Map" };
        setupProductBase(product, productSource, heirarchy, preePendItems);
        tracker.pageName = tracker.pageName + ":Select Store Location:View Store Map";

        if (zipCode != null) {
            tracker.zip = zipCode;
        }
        tracker.track();
    }

    /**
     * Starts with a "TYN" entry and a "Home" level instead of the "TY", "TYR Logged In" start the
     * other hierarchies use.
     */
    private static String[] availHierarchy = new String[] { "TYN", "Home", "Store List", "Store Availability" };

    @Override
    public void storeCartAvailability() {
        tracker.clearVars();
        setupDefaults();
        tracker.pageName = "Store Availability for Cart";
        setupHierachy(availHierarchy);
        tracker.track();
    }

    /**
     * addressHiearchy is a static field declared below; it is set when the class loads.
     */
    @Override
    public void addressPageView() {
        tracker.clearVars();
        setupDefaults();
        tracker.pageName = "TYR:Cart:Checkout Started:Edit Shipping Address";
        setupHierachy(addressHiearchy);
        tracker.track();
    }

    // Item Details
    private static String[] addressHiearchy = new String[] { "TY", "TYR Logged In", "Cart", "Checkout Start",
            "Edit Address" };

    /**
     * Detail subpages follow one pattern: the trailing hierarchy item and the page-name suffix use
     * the same label, added after setupProductBase.
     */
    @Override
    public void featuresPageView(Product product, String productSource, String[] heirarchy) {
        tracker.clearVars();
        setupDefaults();
        String[] preePendItems = new String[] { "Features" };
        setupProductBase(product, productSource, heirarchy, preePendItems);
        tracker.pageName = tracker.pageName + ":Features";
        tracker.track();
    }

    @Override
    public void attributesPageView(Product product, String productSource, String[] heirarchy) {
        tracker.clearVars();
        setupDefaults();
        String[] preePendItems = new String[] { "Attributes" };
        setupProductBase(product, productSource, heirarchy, preePendItems);
        tracker.pageName = tracker.pageName + ":Attributes";
        tracker.track();
    }

    @Override
    public void productDescPageView(Product product, String productSource, String[] heirarchy) {
        tracker.clearVars();
        setupDefaults();
        String[] preePendItems = new String[] { "Description" };
        setupProductBase(product, productSource, heirarchy, preePendItems);
        tracker.pageName = tracker.pageName + ":Description";

        tracker.track();
    }

    /**
     * pctViewed must be non-null, because switching on a null enum throws NullPointerException.
     * event36 is always sent; THIRTY_THREE, FIFTY and ONE_HUNDRED add event37, event38 or event39,
     * so FIFTY gives "event36, event38".
     */
    @Override
    public void imagesPageView(Product product, String productSource, String[] heirarchy,
            Analytics.GalleryPercentViewed pctViewed) {
        tracker.clearVars();
        setupDefaults();
        String[] preePendItems = new String[] { "Image Gallery" };
        setupProductBase(product, productSource, heirarchy, preePendItems);
        tracker.pageName = tracker.pageName + ":Image Gallery";
        tracker.events = "event36";

        switch (pctViewed) {
        case THIRTY_THREE:
            tracker.events = tracker.events + ", event37";
            break;
        case FIFTY:
            tracker.events = tracker.events + ", event38";
            break;
        case ONE_HUNDRED:
            tracker.events = tracker.events + ", event39";
            break;
        default:
            break;
        }

        tracker.track();
    }

}
