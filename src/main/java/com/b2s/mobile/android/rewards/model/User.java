package com.b2s.mobile.android.rewards.model;

import com.b2s.mobile.android.util.JSONHelper;

import org.json.JSONObject;

/**
 * The logged-in member: login, points balance, profile and address, the login flags, the earn
 * deal and the order being checked out. Filled from the login (auth.mu) or user call, and saved
 * by PersistenceManager through toJSON/fromJSON.
 */
public class User implements HasJSON {
	private static final String LOGIN = "login";
	private static final String POINTS = "points";
	private static final String FIRST_NAME = "fn";
	private static final String LAST_NAME = "ln";
	private static final String PHONE = "ph";
	private static final String ADDRESS_ONE = "addr1";
	private static final String ADDRESS_TWO = "addr2";
	private static final String CITY = "city";
	private static final String STATE = "st";
	private static final String ZIP_FIVE = "z5";
	private static final String EMAIL = "email";
	private static final String USER_IMAGE = "img";
	private static final String VALID_EMAIL = "ve";
	private static final String EARN_ENABLED = "ee";
	private static final String ELECTRONIC_DELIVERY_ENABLED = "ecertenabled";
	private static final String EARN_INFO = "eauth";
	private static final String ORDER_INFO = "oi";

	private static final String NEWLINE = "\n";

	private String login;
	private long balance;
	private String firstName;
	private String lastName;
	private String phone;
	private String addressOne;
	private String addressTwo;
	private String city;
	private String state;
	private String zipFive;
	private String email;
	private String userImage;
	/**
	 * The email counts as valid until the login says otherwise ("ie").
	 */
	private boolean validEmail = true;
	private boolean earnEnabled = false;
	private boolean electronicDeliveryEnabled = false;
	private Earn earnInfo;
	private OrderInfo orderInfo;

	public User() {
	}

	/**
	 * Writes everything fromJSON reads. The earn deal and the order are written only when set.
	 */
	public JSONObject toJSON() {
		JSONObject obj = new JSONObject();
		JSONHelper helper = new JSONHelper(obj);

		helper.put(LOGIN, this.login);
		helper.put(POINTS, this.balance);
		helper.put(FIRST_NAME, this.firstName);
		helper.put(LAST_NAME, this.lastName);
		helper.put(PHONE, this.phone);
		helper.put(ADDRESS_ONE, this.addressOne);
		helper.put(ADDRESS_TWO, this.addressTwo);
		helper.put(CITY, this.city);
		helper.put(STATE, this.state);
		helper.put(ZIP_FIVE, this.zipFive);
		helper.put(EMAIL, this.email);
		helper.put(USER_IMAGE, this.userImage);
		helper.put(VALID_EMAIL, this.validEmail);
		helper.put(EARN_ENABLED, this.earnEnabled);
		helper.put(ELECTRONIC_DELIVERY_ENABLED, this.electronicDeliveryEnabled);
		if (this.earnInfo != null) {
			helper.put(EARN_INFO, this.earnInfo.toJSON());
		}
		if (this.orderInfo != null) {
			helper.put(ORDER_INFO, this.orderInfo.toJSON());
		}

		return obj;
	}

	/**
	 * Every field keeps its current value when its key is absent, so flags set before a login's
	 * user object is read survive it.
	 */
	public void fromJSON(final JSONObject json) {
		JSONHelper helper = new JSONHelper(json);

		this.login = helper.getString(LOGIN, this.login);
		this.balance = helper.getLong(POINTS, this.balance);
		this.firstName = helper.getString(FIRST_NAME, this.firstName);
		this.lastName = helper.getString(LAST_NAME, this.lastName);
		this.phone = helper.getString(PHONE, this.phone);
		this.addressOne = helper.getString(ADDRESS_ONE, this.addressOne);
		this.addressTwo = helper.getString(ADDRESS_TWO, this.addressTwo);
		this.city = helper.getString(CITY, this.city);
		this.state = helper.getString(STATE, this.state);
		this.zipFive = helper.getString(ZIP_FIVE, this.zipFive);
		this.email = helper.getString(EMAIL, this.email);
		this.userImage = helper.getString(USER_IMAGE, this.userImage);
		this.validEmail = helper.getBoolean(VALID_EMAIL, this.validEmail);
		this.earnEnabled = helper.getBoolean(EARN_ENABLED, this.earnEnabled);
		this.electronicDeliveryEnabled = helper.getBoolean(ELECTRONIC_DELIVERY_ENABLED,
				this.electronicDeliveryEnabled);

		JSONObject jsonEarnInfo = helper.getJSONObject(EARN_INFO);
		if (jsonEarnInfo != null) {
			this.earnInfo = new Earn(jsonEarnInfo);
		}
		JSONObject jsonOrderInfo = helper.getJSONObject(ORDER_INFO);
		if (jsonOrderInfo != null) {
			this.orderInfo = new OrderInfo(jsonOrderInfo);
		}
	}

	/**
	 * Start a new order for checkout, filled with this user's name, address, contact and balance.
	 * It becomes the user's current order.
	 * 
	 * @return the new order
	 */
	public OrderInfo createOrder() {
		OrderInfo order = new OrderInfo();
		order.setFirstName(this.firstName);
		order.setLastName(this.lastName);
		order.setAddressOne(this.addressOne);
		order.setAddressTwo(this.addressTwo);
		order.setCity(this.city);
		order.setState(this.state);
		order.setZipFive(this.zipFive);
		order.setPhone(this.phone);
		order.setEmail(this.email);
		order.setBalance(this.balance);
		this.orderInfo = order;
		return order;
	}

	/**
	 * The address is valid when it has what the address form requires: a street, city, state
	 * and a five-digit zip.
	 * 
	 * @return true if the profile address is complete
	 */
	public boolean isValidAddress() {
		return isFilled(this.addressOne) && isFilled(this.city) && isFilled(this.state)
				&& this.zipFive != null && this.zipFive.trim().matches("\\d{5}");
	}

	/**
	 * The address form accepts any non-empty phone, and so does this check.
	 * 
	 * @return true if the profile has a phone number
	 */
	public boolean isValidPhoneNumber() {
		return isFilled(this.phone);
	}

	private static boolean isFilled(final String value) {
		return value != null && value.trim().length() > 0;
	}

	/**
	 * Display formatted name. A null name part shows as the text null.
	 */
	public String getNameDisplay() {
		return this.firstName + " " + this.lastName;
	}

	/**
	 * Display formatted address: address one, then address two when present, then city, state and
	 * five-digit zip.
	 */
	public String getAddressDisplay() {
		StringBuilder sb = new StringBuilder();
		sb.append(this.addressOne);
		if (this.addressTwo != null && this.addressTwo.length() > 0) {
			sb.append(NEWLINE).append(this.addressTwo);
		}
		sb.append(NEWLINE).append(this.city).append(", ").append(this.state).append(" ").append(this.zipFive);
		return sb.toString();
	}

	/**
	 * @return the login, from which the saved files are named
	 */
	public String getLogin() {
		return this.login;
	}

	public void setLogin(final String login) {
		this.login = login;
	}

	/**
	 * @return the points balance
	 */
	public long getBalance() {
		return this.balance;
	}

	public void setBalance(final long balance) {
		this.balance = balance;
	}

	public String getFirstName() {
		return this.firstName;
	}

	public String getLastName() {
		return this.lastName;
	}

	public String getPhone() {
		return this.phone;
	}

	public String getAddressOne() {
		return this.addressOne;
	}

	public String getAddressTwo() {
		return this.addressTwo;
	}

	public String getCity() {
		return this.city;
	}

	/**
	 * @return the two-letter state
	 */
	public String getState() {
		return this.state;
	}

	public String getZipFive() {
		return this.zipFive;
	}

	public String getEmail() {
		return this.email;
	}

	/**
	 * @return the user's image URL, or null if the user has none
	 */
	public String getUserImage() {
		return this.userImage;
	}

	public boolean isValidEmail() {
		return this.validEmail;
	}

	public void setValidEmail(final boolean validEmail) {
		this.validEmail = validEmail;
	}

	public boolean isEarnEnabled() {
		return this.earnEnabled;
	}

	public void setEarnEnabled(final boolean earnEnabled) {
		this.earnEnabled = earnEnabled;
	}

	public boolean isElectronicDeliveryEnabled() {
		return this.electronicDeliveryEnabled;
	}

	public void setElectronicDeliveryEnabled(final boolean electronicDeliveryEnabled) {
		this.electronicDeliveryEnabled = electronicDeliveryEnabled;
	}

	/**
	 * @return the featured earn deal, or null if the login sent none
	 */
	public Earn getEarnInfo() {
		return this.earnInfo;
	}

	public void setEarnInfo(final Earn earnInfo) {
		this.earnInfo = earnInfo;
	}

	/**
	 * @return the order being checked out, or null when there is none
	 */
	public OrderInfo getOrderInfo() {
		return this.orderInfo;
	}

	/**
	 * @param orderInfo the order being checked out; null ends it
	 */
	public void setOrderInfo(final OrderInfo orderInfo) {
		this.orderInfo = orderInfo;
	}
}
