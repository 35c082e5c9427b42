/*
 * Holds the settings one mobile application runs with: program identity, image source, login field
 * layout, registration code and debug options. toJSON and fromJSON convert it to and from a
 * JSONObject through JSONHelper, using short key strings. fromJSON passes each field's current
 * value as the fallback, so keys absent from the JSON leave the field defaults in place. Only the
 * JSONObject constructor checks anything: it rejects settings with no image URL, program id or var
 * id. The no-arg constructor and the setters accept any value.
 */
package com.b2s.mobile.android.rewards.model;

import com.b2s.mobile.android.rewards.model.exception.InvalidApplicationSettingException;
import com.b2s.mobile.android.util.JSONHelper;

import org.json.JSONObject;

/**
 * Application Settings data model class.  It holds data relevant to the context of this mobile
 * application.  These include values such as the authentication element settings, program id,
 * program name, and registration code.
 *
 */
public class ApplicationSettings implements HasJSON {
    /**
     * These keys are the JSON field names for both reading and writing. Renaming one means JSON
     * written under the old name no longer reads back into that field.
     */
    private static final String IMAGE_URL = "pru";
    private static final String PROGRAM_ID = "pid";
    private static final String VAR_ID = "vid";
    private static final String PROGRAM_NAME = "prn";
    private static final String PROGRAM_POINTS_NAME = "ppn";
    private static final String NUM_AUTH_ELEMENTS = "na";
    private static final String FIRST_ELEMENT_TEXT = "t1";
    private static final String SECOND_ELEMENT_TEXT = "t2";
    private static final String HIDE_FIRST = "h1";
    private static final String HIDE_SECOND = "h2";
    private static final String REGISTRATION_CODE = "reg";

    /**
     * Debug keys use full words rather than short codes, but they live in the same JSON object as
     * the other settings.
     */
    private static final String DEBUG_DOMAIN = "debug_domain";
    private static final String DEBUG_DIRECTORY = "debug_directory";
    private static final String DEBUG_LOGGING = "debug_logging";
    private static final String DEBUG_VALIDATION = "debug_validation";

    private String imageURL;
    private String programId;
    private String varId;
    private String programName;
    private String programPointsName;
    private String registrationCode;

    /**
     * Starts at -1 until setImageResource is called. Neither toJSON nor fromJSON touches it, so it
     * never travels through JSON.
     */
    private int imageResource = -1;

    /**
     * These defaults survive any fromJSON that lacks their keys. For example, JSON holding only
     * "pru", "pid" and "vid" gives two elements labelled "username" and "password", with only the
     * second hidden.
     */
    private int numAuthenicationElements = 2;
    private String firstElementText = "username";
    private String secondElementText = "password";
    private boolean firstHidden = false;
    private boolean secondHidden = true;

    /**
     * domain and directory stay null unless JSON or a setter supplies them. Logging starts on and
     * validation off.
     */
    private String domain;
    private String directory;
    private boolean logging = true;
    private boolean validation = false;

    /**
     * Builds an object with only the field defaults and performs no required-field check.
     */
    public ApplicationSettings() {}

    /**
     * Create ApplicationSettings object from JSONObject.
     *
     * @throws InvalidApplicationSettingException if the image URL, program id or var id is missing
     */
    public ApplicationSettings(JSONObject json) throws InvalidApplicationSettingException {
        // fromJSON runs before the check so that defaults and parsed values are both in place. If
        // any of the three is null, the exception receives all three values and the object is not
        // returned.
        fromJSON(json);
        if (this.imageURL == null || this.programId == null || this.varId == null) {
            throw new InvalidApplicationSettingException(imageURL, programId, varId);
        }
    }

    @Override
    public JSONObject toJSON() {
        // Writes the same keys that fromJSON reads, so the output can be fed back into the JSON
        // constructor. imageResource is not included.
        JSONObject json = new JSONObject();
        JSONHelper help = new JSONHelper(json);

        help.put(IMAGE_URL, imageURL);
        help.put(PROGRAM_ID, programId);
        help.put(VAR_ID, varId);
        help.put(PROGRAM_NAME, programName);
        help.put(PROGRAM_POINTS_NAME, programPointsName);

        help.put(NUM_AUTH_ELEMENTS, numAuthenicationElements);
        help.put(FIRST_ELEMENT_TEXT, firstElementText);
        help.put(SECOND_ELEMENT_TEXT, secondElementText);
        help.put(HIDE_FIRST, firstHidden);
        help.put(HIDE_SECOND, secondHidden);

        help.put(REGISTRATION_CODE, registrationCode);

        // The debug values are read through their getters; the other fields are read directly.
        // Both give the same value here.
        help.put(DEBUG_DOMAIN, getDomain());
        help.put(DEBUG_DIRECTORY, getDirectory());
        help.put(DEBUG_LOGGING, isLogging());
        help.put(DEBUG_VALIDATION, isValidation());

        return json;
    }

    @Override
    public void fromJSON(JSONObject json) {
        // Because each read falls back to the current field, calling this on an existing object
        // merges. For example, JSON containing only "reg" replaces registrationCode and leaves
        // every other field unchanged.
        JSONHelper helper = new JSONHelper(json);

        this.imageURL = helper.getString(IMAGE_URL, this.imageURL);
        this.programId = helper.getString(PROGRAM_ID, this.programId);
        this.varId = helper.getString(VAR_ID, this.varId);
        this.programName = helper.getString(PROGRAM_NAME, this.programName);
        this.programPointsName = helper.getString(PROGRAM_POINTS_NAME, this.programPointsName);

        // The value is stored as given, with no range check against the two text and hidden pairs.
        this.numAuthenicationElements = helper.getInt(NUM_AUTH_ELEMENTS, this.numAuthenicationElements);
        this.firstElementText = helper.getString(FIRST_ELEMENT_TEXT, this.firstElementText);
        this.secondElementText = helper.getString(SECOND_ELEMENT_TEXT, this.secondElementText);
        this.firstHidden = helper.getBoolean(HIDE_FIRST, this.firstHidden);
        this.secondHidden = helper.getBoolean(HIDE_SECOND, this.secondHidden);

        this.registrationCode = helper.getString(REGISTRATION_CODE, this.registrationCode);

        // The debug values go through their setters, so any setter override also applies when
        // reading JSON.
        this.setDomain(helper.getString(DEBUG_DOMAIN, this.getDomain()));
        this.setDirectory(helper.getString(DEBUG_DIRECTORY, this.getDirectory()));
        this.setLogging(helper.getBoolean(DEBUG_LOGGING, isLogging()));
        this.setValidation(helper.getBoolean(DEBUG_VALIDATION, isValidation()));
    }

    
    /**
     * Get the registration code used for registration.
     */
    public String getRegistrationCode() {
        return registrationCode;
    }

    /**
     * Get the var_id for this application.
     */
    public String getVarId() {
        return varId;
    }

    /**
     * Get the program_id for this application.
     */
    public String getProgramId() {
        return programId;
    }

    /**
     * Get the program name (also known as the site name) to be used as a display value for this
     * application.
     */
    public String getProgramName() {
        return programName;
    }

    public String getProgramPointsName() {
        return programPointsName;
    }

    /**
     * Get the URL from where to fetch the image to use for display.
     */
    public String getImageURL() {
        return imageURL;
    }

    /**
     * Returns the stored count unchanged. The value is 2 unless JSON or
     * setNumAuthenicationElements changed it.
     */
    public int getNumAuthenicationElements() {
        return numAuthenicationElements;
    }

    public String getFirstElementText() {
        return firstElementText;
    }

    public String getSecondElementText() {
        return secondElementText;
    }

    public boolean isFirstHidden() {
        return firstHidden;
    }

    public boolean isSecondHidden() {
        return secondHidden;
    }

    public void setRegistrationCode(String registrationCode) {
        this.registrationCode = registrationCode;
    }

    public void setVarId(String varId) {
        this.varId = varId;
    }

    public void setProgramId(String programId) {
        this.programId = programId;
    }

    public void setProgramName(String programName) {
        this.programName = programName;
    }

    public void setProgramPointsName(String programPointsName) {
        this.programPointsName = programPointsName;
    }

    public void setImageURL(String imageURL) {
        this.imageURL = imageURL;
    }

    public void setNumAuthenicationElements(int numAuthenicationElements) {
        this.numAuthenicationElements = numAuthenicationElements;
    }

    public void setFirstElementText(String firstElementText) {
        this.firstElementText = firstElementText;
    }

    public void setSecondElementText(String secondElementText) {
        this.secondElementText = secondElementText;
    }

    public void setFirstHidden(boolean firstHidden) {
        this.firstHidden = firstHidden;
    }

    public void setSecondHidden(boolean secondHidden) {
        this.secondHidden = secondHidden;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getDirectory() {
        return directory;
    }

    public void setDirectory(String directory) {
        this.directory = directory;
    }

    public boolean isLogging() {
        return logging;
    }

    public void setLogging(boolean logging) {
        this.logging = logging;
    }

    public boolean isValidation() {
        return validation;
    }

    public void setValidation(boolean validation) {
        this.validation = validation;
    }

    /**
     * Returns -1 unless setImageResource has been called on this instance.
     */
    public int getImageResource() {
        return imageResource;
    }

    public void setImageResource(int imageResource) {
        this.imageResource = imageResource;
    }
}
