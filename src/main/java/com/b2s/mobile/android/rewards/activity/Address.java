/*
 * Collects and checks a shipping or in-store pickup address before checkout continues.
 * handleIntent picks the mode from the intent action, switches the phone fields to match and
 * pre-fills the form from the order info or the user profile. onProceed runs validateInput, then
 * checkAddress copies the form into the current user's order info and starts FetchFromNetwork,
 * which calls MobileRewards.data.fetchValidateAddress off the UI thread. Depending on the reply,
 * the activity finishes with RESULT_OK, shows an AddressResolution dialog whose dismissal decides
 * the outcome in onDismiss, or reports an authentication or network error. The verified reply is
 * kept in orderInfoFromVerify and survives recreation through the saved-instance bundle.
 */
package com.b2s.mobile.android.rewards.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Spinner;
import android.widget.TextView;

import com.b2s.mobile.android.analytics.Analytics;
import com.b2s.mobile.android.rewards.MobileRewards;
import com.b2s.mobile.android.rewards.R;
import com.b2s.mobile.android.rewards.control.FooterController;
import com.b2s.mobile.android.rewards.dialog.AddressResolution;
import com.b2s.mobile.android.rewards.model.OrderInfo;
import com.b2s.mobile.android.rewards.model.User;
import com.b2s.mobile.android.rewards.network.AuthenticationException;
import com.b2s.mobile.android.rewards.network.NetworkException;

/**
 * Implements OnDismissListener so the AddressResolution dialog reports the user's choice back
 * through onDismiss.
 */
public class Address extends AuthenticatedActivity implements DialogInterface.OnDismissListener
{
    /**
     * Action strings compared in handleIntent; each is the toString of Search's class plus a
     * suffix, so a caller must build its intent with these exact constants.
     */
    public static final String INTENT_INSTORE_ACTION = String.valueOf(Search.class) + ".INSTORE";
    public static final String INTENT_SHIP_ACTION = String.valueOf(Search.class) + ".SHIP";
    /**
     * Id handled by onCreateDialog and released by removeDialog at the end of every onDismiss.
     */
    private static final int DIALOG_ADDRESS_RESOLUTION = 0;

    /**
     * Address returned by the verification call; the dialog displays it, onDismiss copies from it,
     * and onSaveInstanceState keeps it across recreation.
     */
    private OrderInfo orderInfoFromVerify = null;
    /**
     * True for in-store pickup, false for shipping; set only from the intent action, and it
     * decides which phone field is shown, validated and stored.
     */
    private boolean inStore = false;
    /**
     * Taken from MobileRewards.currentUser when the activity is instantiated; the dialogs and
     * onDismiss read its order info, which checkAddress has already filled from the form.
     */
    private User currentUser = MobileRewards.currentUser;
    // set when address verification reports the address as unusable.
    private boolean garbageAddress = false;
    /**
     * Created in onCreate around the cart footer view and refreshed in CART mode.
     */
    private FooterController footerController = null;

    // these private variables are used for validation in validateInput.

    private TextView firstName;
    private TextView lastName;
    private TextView phone;
    private TextView phoneTwo;
    private TextView addressOne;
    private TextView addressCity;
    private TextView zip;
    private TextView emailOne;
    private TextView emailTwo;

    /**
     * Each error view pairs with the input field of the same name; hideAllValidations hides all of
     * them and showValidationError reveals one with its message.
     */
    private TextView firstName_error;
    private TextView lastName_error;
    private TextView phone_error;
    private TextView phoneTwo_error;
    private TextView addressOne_error;
    private TextView addressCity_error;
    private TextView zip_error;
    private TextView emailOne_error;
    private TextView emailTwo_error;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Setup runs only when the activity is not already finishing after the super call, so no
        // layout is set and no views are looked up in that case.
        super.onCreate(savedInstanceState);
        if(!this.isFinishing())
        {
            setContentView(R.layout.shipping_address);

            // look up the fields used for validation.
            firstName       = (TextView) findViewById(R.id.address_first_name);
            lastName        = (TextView) findViewById(R.id.address_last_name);
            addressOne      = (TextView) findViewById(R.id.address_address_one);
            addressCity     = (TextView) findViewById(R.id.address_city);
            zip             = (TextView) findViewById(R.id.address_zip);
            emailOne        = (TextView) findViewById(R.id.address_email);
            emailTwo        = (TextView) findViewById(R.id.address_email_retype);
            phone           = (TextView) findViewById(R.id.address_phone_number);
            phoneTwo        = (TextView) findViewById(R.id.address_phone_number_two);
            firstName_error     = (TextView) findViewById(R.id.address_first_name_error);
            lastName_error      = (TextView) findViewById(R.id.address_last_name_error);
            addressOne_error    = (TextView) findViewById(R.id.address_address_one_error);
            addressCity_error   = (TextView) findViewById(R.id.address_city_error);
            zip_error           = (TextView) findViewById(R.id.address_zip_error);
            emailOne_error      = (TextView) findViewById(R.id.address_email_error);
            emailTwo_error      = (TextView) findViewById(R.id.address_email_retype_error);
            phone_error         = (TextView) findViewById(R.id.address_phone_number_error);
            phoneTwo_error      = (TextView) findViewById(R.id.address_phone_number_two_error);

            footerController = new FooterController(findViewById(R.id.cart_footer));
            // The verified address is restored before handleIntent, because handleIntent can
            // finish the activity right away.
            if(savedInstanceState != null)
            {
                orderInfoFromVerify = (OrderInfo) savedInstanceState.getSerializable("OrderInfo");
            }

            // Must follow the view lookups above, since handleIntent toggles, fills and may read
            // the form fields.
            this.handleIntent(this.getIntent());
            footerController.refreshFooter(FooterController.FooterMode.CART);

            // If validation mode
            if(MobileRewards.getAppSettings().isValidation())
            {
                // In validation mode the contact fields are pre-filled with values that pass
                // validateInput's email, email match and phone checks.
                TextView emailOne = (TextView) findViewById(R.id.address_email);
                TextView emailTwo = (TextView) findViewById(R.id.address_email_retype);
                TextView phone    = (TextView) findViewById(R.id.address_phone_number);
                TextView phoneTwo = (TextView) findViewById(R.id.address_phone_number_two);

                emailOne.setText("tester@example.com");
                emailTwo.setText("tester@example.com");
                phone.setText("5555550100");
                phoneTwo.setText("5555550100");

            }

            // Each of these Account helpers receives this activity and decides on its own whether
            // to show its warning.
            Account.showAddressErrorIfNeeded(this);
            Account.showPhoneErrorIfNeeded(this);
            Account.showECertWarningIfNeeded(this);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        //update the page views.
        if (!this.isFinishing())
        {
            // Counted on every resume, not only on creation, unless the activity is finishing.
            queueAnalytics(Analytics.addressPageView());
        }
        //make sure progress bar is not show
        this.setAddressProgressBar(false);
    }

    /**
     * Click handler: nothing is sent unless validateInput passes; the soft keyboard is hidden
     * before checkAddress swaps the form for the progress view.
     */
    public void onProceed(View v)
    {
        if (validateInput())
        {
            InputMethodManager imm;
            View view = getCurrentFocus();

            if (view != null)
            {
                imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }

            this.checkAddress();
        }
    }

    public void onAddressError(View v)
    {
        Account.manageCellExpantion(this, R.id.account_profile_address_error_text, R.id.row_tick_address);
    }

    public void onEmailError(View v)
    {
    	Account.manageCellExpantion(this, R.id.account_profile_email_error_text, R.id.row_tick_email);
    }

    public void onECertWarning(View v)
    {
    	Account.manageCellExpantion(this, R.id.account_ecert_warning_text, R.id.row_tick_ecert_warning);
    }

    //
    // all of the hide, show, and validate methods for validation.
    //
    private void showValidationError(String errorMsg, TextView errorView)
    {
        // The view's text is replaced and it is made visible, so a repeated call for the same
        // field shows only the latest message.
        errorView.setText(errorMsg);
        errorView.setVisibility(View.VISIBLE);
    }

    /**
     * Clears old errors first, then checks the fields top to bottom and marks every failure so all
     * problems show at once, while focus goes to the first failing field in that order. Returns
     * true only when no check failed.
     */
    private boolean validateInput()
    {
        boolean validationSucceed = true;

        View setFocusToFirstError = null;
        hideAllValidations();

        if (firstName.getText().toString().length() < 1)
        {
            showValidationError("Please enter a value for First Name.", firstName_error);
            
            if (setFocusToFirstError == null)
            {
                setFocusToFirstError = firstName;
            }

            validationSucceed = false;
        }

        if (lastName.getText().toString().length() < 1)
        {
            showValidationError("Please enter a value for Last Name.", lastName_error);
            if (setFocusToFirstError == null)
            {
                setFocusToFirstError = lastName;
            }
            validationSucceed = false;
        }

        // check the street address
        if (addressOne.getText().toString().length() < 1)
        {
            showValidationError("Please enter a value for Address.", addressOne_error);
            if (setFocusToFirstError == null)
            {
                setFocusToFirstError = addressOne;
            }
            validationSucceed = false;
        }

        if (addressCity.getText().toString().length() < 1)
        {
            showValidationError("Please enter a value for City.", addressCity_error);
            if (setFocusToFirstError == null)
            {
                setFocusToFirstError = addressCity;
            }
            validationSucceed = false;
        }

        // check the zip code
        if (zip.getText().toString().length() != 5 && zip.getText().toString().replaceAll("-", "").length() != 9)
        {
            // Reached when the text is neither 5 characters long nor 9 characters after removing
            // hyphens: "12345" and "12345-6789" pass, "1234" fails, and "12-345" fails because it
            // is 6 long and 5 without hyphens.
            showValidationError("Please enter a valid zip code.", zip_error);
            if (setFocusToFirstError == null)
            {
                setFocusToFirstError = zip;
            }
            validationSucceed = false;
        }

        // only check email field if it's visible
        if (emailOne != null && emailOne.getVisibility() == View.VISIBLE)
        {
            // Email is checked only when its field is visible, and the only test is that the text
            // contains an '@'.
            if (emailOne.getText().toString().contains("@") == false)
            {
                showValidationError(this.getString(R.string.email_address_not_valid), emailOne_error);
                if (setFocusToFirstError == null)
                {
                    setFocusToFirstError = emailOne;
                }
                validationSucceed = false;
            }
        }

        if(emailTwo != null && emailTwo.getVisibility() == View.VISIBLE)
        {
            if (!(emailTwo.getText().toString().equalsIgnoreCase(emailOne.getText().toString())))
            {
                showValidationError(this.getString(R.string.email_address_not_match), emailTwo_error);
                if (setFocusToFirstError == null)
                {
                    setFocusToFirstError = emailTwo;
                }
                validationSucceed = false;
            }
        }

        // Only the phone field shown for the current mode is required, matching
        // changeDisplayForShippingSelected.
        if (inStore)
        {
            if (phone.getText().toString().length() < 1)
            {
                showValidationError("Please enter a valid phone number.", phone_error);
                if (setFocusToFirstError == null)
                {
                    setFocusToFirstError = phone;
                }
                validationSucceed = false;
            }
        }
        else
        {
            if (phoneTwo.getText().toString().length() < 1)
            {
                showValidationError("Please enter a valid phone number.", phoneTwo_error);
                if (setFocusToFirstError == null)
                {
                    setFocusToFirstError = phoneTwo;
                }
                validationSucceed = false;
            }
        }

        if (setFocusToFirstError != null)
        {
            setFocusToFirstError.requestFocus();
        }

        return validationSucceed;
    }

    private void hideAllValidations()
    {
        firstName_error.setVisibility(View.GONE);
        lastName_error.setVisibility(View.GONE);
        addressOne_error.setVisibility(View.GONE);
        addressCity_error.setVisibility(View.GONE);
        zip_error.setVisibility(View.GONE);
        emailOne_error.setVisibility(View.GONE);
        emailTwo_error.setVisibility(View.GONE);
        phone_error.setVisibility(View.GONE);
        phoneTwo_error.setVisibility(View.GONE);
    }

    /**
     * Shows one of the two phone inputs with its label and sets the title; the SMS view is hidden
     * for shipping but not touched for pickup, so there it keeps its layout visibility.
     */
    private void changeDisplayForShippingSelected()
    {
        if (inStore)
        {
            TextView tv = (TextView) findViewById(R.id.address_phone_number);
            tv.setVisibility(View.VISIBLE);

            tv = (TextView) findViewById(R.id.address_phone_number_label);
            tv.setVisibility(View.VISIBLE);

            tv = (TextView) findViewById(R.id.address_phone_number_two);
            tv.setVisibility(View.GONE);

            tv = (TextView) findViewById(R.id.address_phone_number_label_two);
            tv.setVisibility(View.GONE);

            tv = (TextView) findViewById(R.id.address_title);
            tv.setText(R.string.pickup_information_title);

        }
        else
        {
            TextView tv = (TextView) findViewById(R.id.address_phone_number);
            tv.setVisibility(View.GONE);

            tv = (TextView) findViewById(R.id.address_phone_number_label);
            tv.setVisibility(View.GONE);

            tv = (TextView) findViewById(R.id.address_phone_number_two);
            tv.setVisibility(View.VISIBLE);

            tv = (TextView) findViewById(R.id.address_phone_number_label_two);
            tv.setVisibility(View.VISIBLE);

            View vgv = findViewById(R.id.address_sms);
            vgv.setVisibility(View.GONE);

            tv = (TextView) findViewById(R.id.address_title);
            tv.setText("Shipping Address");

        }

    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        this.setIntent(intent);
        this.handleIntent(intent);
    }

    /**
     * Called from onCreate and again from onNewIntent, so the mode and the form contents are reset
     * for each new intent.
     */
    private void handleIntent(Intent intent)
    {
        // An action matching neither constant leaves inStore unchanged, which is false unless an
        // earlier intent set it.
        if (INTENT_INSTORE_ACTION.equals(intent.getAction()))
        {
            inStore = true;
        }

        if (INTENT_SHIP_ACTION.equals(intent.getAction()))
        {
            inStore = false;
        }

        this.changeDisplayForShippingSelected();

        // An address already stored in the order takes precedence over the profile values.
        if (currentUser.getOrderInfo().isShippingSet())
        {
            this.populateScreenOrderAddress(currentUser.getOrderInfo());
        }
        else
        {
            this.populateScreen(currentUser);

            // When pickup addresses cannot be edited, the profile values just shown are copied
            // into the order info and the activity returns at once, skipping validation and
            // verification.
            if (inStore && !MobileRewards.globalApplicationConfig.AllowCustomPickUpAddress())
            {
                OrderInfo orderInfo = MobileRewards.currentUser.getOrderInfo();
                this.consumeScreen(orderInfo);
                this.returnAddress();
            }
        }
    }

    /**
     * Both phone inputs receive the same number so whichever one the mode shows is filled; only
     * the five-digit zip is displayed.
     */
    private void populateScreenOrderAddress(OrderInfo orderInfo)
    {
        // populate form data into fields
        TextView tv = (TextView) findViewById(R.id.address_first_name);
        tv.setText(orderInfo.getFirstName());

        tv = (TextView) findViewById(R.id.address_last_name);
        tv.setText(orderInfo.getLastName());

        tv = (TextView) findViewById(R.id.address_phone_number);
        tv.setText(orderInfo.getPhone());

        tv = (TextView) findViewById(R.id.address_address_one);
        tv.setText(orderInfo.getAddressOne());

        tv = (TextView) findViewById(R.id.address_address_two);
        tv.setText(orderInfo.getAddressTwo());

        Spinner spined = (Spinner) findViewById(R.id.address_state);
        spined.setSelection(this.stateSpinnerPosition(orderInfo.getState()));

        tv = (TextView) findViewById(R.id.address_city);
        tv.setText(orderInfo.getCity());

        TextView emailTv = (TextView) findViewById(R.id.address_email);
        emailTv.setText(orderInfo.getEmail());

        tv = (TextView) findViewById(R.id.address_zip);
        tv.setText(orderInfo.getZipFive());

        tv = (TextView) findViewById(R.id.address_phone_number_two);
        tv.setText(orderInfo.getPhone());
    }

    /**
     * Same field mapping as populateScreenOrderAddress, reading from the user profile instead of
     * the order.
     */
    private void populateScreen(User cUser)
    {
        // populate form data into fields
        TextView tv = (TextView) findViewById(R.id.address_first_name);
        tv.setText(cUser.getFirstName());

        tv = (TextView) findViewById(R.id.address_last_name);
        tv.setText(cUser.getLastName());

        tv = (TextView) findViewById(R.id.address_phone_number);
        tv.setText(cUser.getPhone());

        tv = (TextView) findViewById(R.id.address_address_one);
        tv.setText(cUser.getAddressOne());

        tv = (TextView) findViewById(R.id.address_address_two);
        tv.setText(cUser.getAddressTwo());

        Spinner spined = (Spinner) findViewById(R.id.address_state);
        spined.setSelection(this.stateSpinnerPosition(cUser.getState()));

        tv = (TextView) findViewById(R.id.address_city);
        tv.setText(cUser.getCity());

        TextView emailTv = (TextView) findViewById(R.id.address_email);
        emailTv.setText(cUser.getEmail());

        tv = (TextView) findViewById(R.id.address_zip);
        tv.setText(cUser.getZipFive());

        tv = (TextView) findViewById(R.id.address_phone_number_two);
        tv.setText(cUser.getPhone());
    }

    /**
     * Writes the form into the object passed in and returns that same object; the phone number
     * comes from whichever phone input the current mode shows.
     */
    private OrderInfo consumeScreen(OrderInfo info)
    {
        // read form fields into the order info
        TextView tv = (TextView) findViewById(R.id.address_first_name);
        info.setFirstName(tv.getText().toString());

        tv = (TextView) findViewById(R.id.address_last_name);
        info.setLastName(tv.getText().toString());

        tv = (TextView) findViewById(R.id.address_address_one);
        info.setAddressOne(tv.getText().toString());

        tv = (TextView) findViewById(R.id.address_address_two);
        info.setAddressTwo(tv.getText().toString());

        tv = (TextView) findViewById(R.id.address_city);
        info.setCity(tv.getText().toString());

        Spinner spined = (Spinner) findViewById(R.id.address_state);
        // The spinner position indexes the abbreviation array, the reverse of
        // stateSpinnerPosition, so the spinner's entries must follow that array's order.
        String selectedVal = this.getResources().getStringArray(R.array.states_abbreviation)[spined.getSelectedItemPosition()];
        info.setState(selectedVal);

        TextView emailTv = (TextView) findViewById(R.id.address_email);
        info.setEmail(emailTv.getText().toString());

        tv = (TextView) findViewById(R.id.address_zip);
        // The whole zip text, including any hyphen and extra four digits, is stored as zipFive.
        info.setZipFive(tv.getText().toString());

        // set phone nubmer
        if (inStore)
        {
            tv = (TextView) findViewById(R.id.address_phone_number);
            info.setPhone(tv.getText().toString());
        }
        else
        {
            tv = (TextView) findViewById(R.id.address_phone_number_two);
            info.setPhone(tv.getText().toString());
        }

        return info;
    }

    /**
     * Hides the form behind the progress view, then sends the entered address for verification in
     * the background.
     */
    private void checkAddress()
    {
        setAddressProgressBar(true);
        ValidateAddressParams p = new ValidateAddressParams();

        OrderInfo orderInfo = MobileRewards.currentUser.getOrderInfo();
        // This changes the current user's order info before the network call, so the entered
        // values stay there even when verification fails or is cancelled.
        orderInfo = this.consumeScreen(orderInfo);
        p.orderInfo = orderInfo;

        FetchFromNetwork fetch = new FetchFromNetwork();
        // The task is registered through watchAsyncTask before execute starts it.
        this.watchAsyncTask(fetch);
        fetch.execute(p);
    }

    /**
     * Shows exactly one of the scrolling form and the progress layout.
     */
    private void setAddressProgressBar(Boolean visisble)
    {
        View order = findViewById(R.id.address_scroll);
        View progress = findViewById(R.id.progress_layout);

        if (visisble)
        {
            order.setVisibility(View.GONE);
            progress.setVisibility(View.VISIBLE);
        }
        else
        {
            order.setVisibility(View.VISIBLE);
            progress.setVisibility(View.GONE);
        }
    }


    /**
     * Sets result to 1 with the verified address, 0 on an authentication failure, or -1 on a
     * network failure or a null reply; onPostExecute branches on these codes.
     */
    private class FetchFromNetwork extends AsyncTask<ValidateAddressParams, Void, ValidateAddressResults>
    {
        /**
         * Compared with the reply's getVal(); any of these three marks the address unusable.
         */
        final private static String UNKNOWN_STREET = "Unknown street name.";
        final private static String UNKNOWN_NUMBER = "Your street number is out of range.";
        final private static String INVALID_ZIP = "Invalid Zip code";

        @Override
        protected ValidateAddressResults doInBackground(ValidateAddressParams... params)
        {
            ValidateAddressResults result = new ValidateAddressResults();

            // Starts at -1 so a null reply is handled like a network failure.
            result.result = -1;

            try
            {
                OrderInfo fetched = MobileRewards.data.fetchValidateAddress(params[0].orderInfo);

                if (fetched != null)
                {
                    result.result = 1;
                    result.orderInfo = fetched;
                }

            }
            catch (NetworkException e)
            {
                if(MobileRewards.globalBuildConfig.isDeveloperMode())
                {
                    // The stack trace is printed only in developer mode; either way the result
                    // stays -1.
                    e.printStackTrace();
                }
                result.result = -1;
            }
            catch (AuthenticationException e)
            {
                result.result = 0;
            }

            return result;
        }

        @Override
        protected void onPostExecute(ValidateAddressResults result)
        {
            // Runs on the UI thread; the three checks on result are independent, and only one code
            // can match.
            if(result.result == 1)
            {
                Address.this.orderInfoFromVerify = result.orderInfo;
                String mellisaFixedAddress = Address.this.orderInfoFromVerify.getFix();
                String mellisaErrorCode = Address.this.orderInfoFromVerify.getVal();
                // An unusable address still shows the dialog, with garbageAddress set so the
                // dialog is told of it.
                if(UNKNOWN_STREET.equals(mellisaErrorCode) || UNKNOWN_NUMBER.equals(mellisaErrorCode) || INVALID_ZIP.equals(mellisaErrorCode))
                {
                    Address.this.garbageAddress = true;
                    Address.this.setAddressProgressBar(false);
                    Dialog dialog = this.getAddressDialog();
                    dialog.show();
                }
                else
                {
                    Address.this.garbageAddress = false;
                    // A correction to street, city, state or zip needs the user's choice;
                    // otherwise the entered address is accepted and the activity returns.
                    if(this.didMellisaFixedSomething(mellisaFixedAddress))
                    {
                        Address.this.setAddressProgressBar(false);
                        Dialog dialog = this.getAddressDialog();
                        dialog.show();
                    }
                    else
                    {
                        Address.this.returnAddress();
                    }
                }
            }
            // On an authentication failure the activity finishes after onAuthenitcationError,
            // without calling setResult here.
            if(result.result == 0)
            {
                Address.this.onAuthenitcationError();
                Address.this.finish();
            }
            if(result.result == -1)
            {
                Address.this.setAddressProgressBar(false);
                Address.this.networkErrorNotice();
            }
        }

        /**
         * Builds the dialog directly rather than through showDialog; garbageAddress and
         * orderInfoFromVerify are read now, so both must be set before this call.
         */
        private Dialog getAddressDialog()
        {

            Dialog dialog = new AddressResolution(Address.this);
            dialog.setOnDismissListener(Address.this);
            final AddressResolution ar = (AddressResolution)dialog;

            ar.setGarbageAddress(Address.this.garbageAddress);
            ar.setMelAddress(Address.this.orderInfoFromVerify.getAddressDisplay().toString());
            // The user's address comes from currentUser's order info, which checkAddress filled
            // from the form.
            ar.setUserAddress(currentUser.getOrderInfo().getAddressDisplay().toString());

            ar.setOnKeyListener(new DialogInterface.OnKeyListener()
            {
                // Returns true, consuming the event, only for the first search key press; repeats
                // and every other key fall through to default handling.
                public boolean onKey( DialogInterface dialog, int keyCode, KeyEvent event )
                {
                  // Disable search button on dialog box
                  return ( keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0 );
                }
              });

            return dialog;
        }

        /**
         * Substring test on the fix text: a value containing "city" returns true, while null or
         * text naming none of addr1, city, state or zip5 returns false.
         */
        private boolean didMellisaFixedSomething(String mellisaFixedAddress)
        {
            if(mellisaFixedAddress != null)
            {

                // check for all values that may have changed
                if(mellisaFixedAddress.contains("addr1") ||
                   mellisaFixedAddress.contains("city") ||
                   mellisaFixedAddress.contains("state") ||
                   mellisaFixedAddress.contains("zip5"))
                {
                    return true;
                }
                else
                {
                    return false;
                }
            }
            else
            {
                return false;
            }
        }
    }

    /**
     * Builds the same dialog as getAddressDialog for DIALOG_ADDRESS_RESOLUTION and needs
     * orderInfoFromVerify to be non-null; any other id returns null.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch(id)
        {
            case DIALOG_ADDRESS_RESOLUTION:
                dialog = new AddressResolution(this);
                dialog.setOnDismissListener(this);
                AddressResolution ar = (AddressResolution) dialog;
                ar.setGarbageAddress(this.garbageAddress);
                ar.setMelAddress(this.orderInfoFromVerify.getAddressDisplay().toString());
                ar.setUserAddress(currentUser.getOrderInfo().getAddressDisplay().toString());

                ar.setOnKeyListener(new DialogInterface.OnKeyListener()
                {
                    public boolean onKey( DialogInterface dialog, int keyCode, KeyEvent event )
                    {
                      // Disable search button on dialog box
                      return ( keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0 );
                    }
                  });

                return dialog;
        }
        return null;
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        // Status 1 takes the verified address, 2 keeps the entered one, and anything else is
        // treated as cancel.
        final AddressResolution ar = (AddressResolution) dialog;
        switch (ar.getStatus())
        {

            // zipFour is copied too, although the form itself never sets it.
            case 1: // continue - mel address;
                OrderInfo userInfo = currentUser.getOrderInfo();
                userInfo.setAddressOne(orderInfoFromVerify.getAddressOne());
                userInfo.setAddressTwo(orderInfoFromVerify.getAddressTwo());
                userInfo.setCity(orderInfoFromVerify.getCity());
                userInfo.setState(orderInfoFromVerify.getState());
                userInfo.setZipFive(orderInfoFromVerify.getZipFive());
                userInfo.setZipFour(orderInfoFromVerify.getZipFour());
                this.returnAddress();
                break;
            case 2:
                this.returnAddress();
                break;
            // Cancel keeps the activity open on the form, which was made visible before the dialog
            // was shown.
            default: // cancel
                break;
        }
        // Always released so a later onCreateDialog builds a fresh dialog with current values.
        removeDialog(DIALOG_ADDRESS_RESOLUTION);
    }

    /**
     * Saves the user if MobileRewards allows it, then finishes with RESULT_OK; the result intent
     * has no extras, and the address stays in the current user's order info.
     */
    private void returnAddress()
    {

        MobileRewards.saveCurrentUserIfAllowed();

        Intent resultIntent = new Intent();

        this.setResult(Activity.RESULT_OK, resultIntent);

        finish();

    }

    /**
     * Linear search returning the index of the first equal abbreviation; no match, including a
     * null argument, gives 0, the first entry.
     */
    private int stateSpinnerPosition(String abbrevState)
    {
        int returnVal = 0;

        String[] states = this.getResources().getStringArray(R.array.states_abbreviation);

        for (int i = 0; i < states.length; i++)
        {
            if (states[i].equals(abbrevState))
            {
                returnVal = i;
                break;
            }
        }

        return returnVal;
    }

    /**
     * Holder passed to doInBackground, which reads only params[0].
     */
    private class ValidateAddressParams
    {
        OrderInfo orderInfo = null;
    }

    /**
     * result holds FetchFromNetwork's codes; orderInfo is set only when result is 1.
     */
    private class ValidateAddressResults
    {
        OrderInfo orderInfo = null;
        long result = -1;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // Stores null when no verification has finished yet, and onCreate then restores null.
        outState.putSerializable("OrderInfo", orderInfoFromVerify);

        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	// Returning false keeps the options menu from being shown.
    	return false;
    }

    @Override
    public boolean onSearchRequested()
    {
        // Returning false declines every search request from this screen.
        return false;
    }
}
