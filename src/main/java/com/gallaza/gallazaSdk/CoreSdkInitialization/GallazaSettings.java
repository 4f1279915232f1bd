/*
 * Holds the configuration for an identification run and carries it between Android components as a
 * Parcelable. Values come from GallazaBuilder through the builder constructor, from setters, or
 * straight from GallazaController, which keeps one instance and sets the result-delivery flags
 * before it launches. writeToParcel and the Parcel constructor must write and read the same fields
 * in the same order. The two typefaces are not written, so a copy rebuilt from a parcel has none,
 * and the font getters fall back to the FontEnum typeface.
 */
package com.gallaza.gallazaSdk.CoreSdkInitialization;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.gallaza.gallazaSdk.api.logging.GallazaSDKLoggingSettings;
import com.gallaza.gallazaSdk.api.ui.GallazaUISettingsV2;

/**
 * Settings used to configure the identification sequence.
 */
public class GallazaSettings implements Parcelable {
    /**
     * Required by Parcelable. It rebuilds an instance through the protected Parcel constructor, so
     * any field read there must also be written in writeToParcel.
     */
    public static final Creator<GallazaSettings> CREATOR = new Creator<GallazaSettings>() {
        @Override
        public GallazaSettings createFromParcel(Parcel in) {
            return new GallazaSettings(in);
        }

        @Override
        public GallazaSettings[] newArray(int size) {
            return new GallazaSettings[size];
        }
    };

    /**
     * Set to true by GallazaController.startActivityForResultV2 through setDesignV2FlowEnabled.
     */
    boolean designV2FlowEnabled = false;
    public boolean optionalResultsChecking = false;
    private boolean setupAgreementFragment = true;
    /**
     * Neither typeface goes into the parcel, because Typeface is not Parcelable, so both are null
     * after unparceling.
     */
    private Typeface customRegularFont;
    private Typeface customBoldTypeface;
    /**
     * Package-private: GallazaController.startActivityForResultV2 writes the auth token here
     * directly.
     */
    String token;
    @Nullable
    private Boolean handleResultsChecking = false;
    @Nullable
    private String customLocale = null;
    @Nullable
    private boolean withStaticListener = false;
    private String customFontPath;
    private String issuingCountry = null;
    /**
     * Defaults to -1, not null, so a default instance writes presence byte 1 and then -1 to the
     * parcel.
     */
    private Integer customBackgroundPath = -1;
    private Integer customResultsViewSpinner = null;
    private boolean actionBarEnabled = true;
    public boolean confirmationCompleted = false;
    private GallazaIdentificationResultsSettings identyIdentificationResultsSettings = new GallazaIdentificationResultsSettings();
    private GallazaUISettings gallazaUISettings = new GallazaUISettings();
    GallazaUISettingsV2 gallazaUISettingsV2 = new GallazaUISettingsV2();
    private boolean customIdentificationLayout = false;
    private boolean withActivityResults = false;

    public int value = 5;
    /**
     * Parceled by ordinal, so reordering the GallazaSDKLoggingEnum constants changes what stored
     * parcels decode to.
     */
    public GallazaSDKLoggingSettings.GallazaSDKLoggingEnum sdkLogging = GallazaSDKLoggingSettings.GallazaSDKLoggingEnum.NONE;

    /**
     * Keeps every field default: setup agreement on, action bar on, fresh UI and results settings,
     * no token.
     */
    public GallazaSettings() {}

    /**
     * The spinner, action bar flag and font path are copied from the builder's UI settings at this
     * moment. That same UI settings object is also stored, so later edits to it reach
     * gallazaUISettings but not these copies.
     */
    public GallazaSettings(GallazaBuilder builder) {
        this.customLocale = builder.customSelectedLocale;
        // Order matters: setIssuingCountry clears setupAgreementFragment for a non-null country,
        // then the next line overwrites it with presentInitialView, so the builder flag has the
        // final say. For example, withIssuingCountry followed by withPresentInitialView(true)
        // leaves the agreement fragment on.
        setIssuingCountry(builder.issuingCountry);
        this.setupAgreementFragment = builder.presentInitialView;
        this.token = builder.authToken;
        this.customIdentificationLayout = builder.customResultsView;
        this.customResultsViewSpinner = builder.uiSettings.getCustomResultsViewSpinner();
        this.actionBarEnabled = builder.uiSettings.isActionBarEnabled();
        this.customFontPath = builder.uiSettings.getCustomFontPath();
        this.gallazaUISettings = builder.uiSettings;
        // A null results setting from the builder keeps the fresh default instance instead of
        // storing null.
        if (builder.identificationResultsSettings != null) {
            this.identyIdentificationResultsSettings = builder.identificationResultsSettings;
        }
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, because one mismatch shifts
     * every later read.
     */
    protected GallazaSettings(Parcel in) {
        designV2FlowEnabled = in.readByte() != 0;
        optionalResultsChecking = in.readByte() != 0;
        setupAgreementFragment = in.readByte() != 0;
        token = in.readString();
        byte tmpHandleResultsChecking = in.readByte();
        // Decodes the tri-state byte: 0 gives null, 1 gives true, and any other value gives false
        // (writeToParcel writes 2 for false).
        handleResultsChecking = tmpHandleResultsChecking == 0 ? null : tmpHandleResultsChecking == 1;
        customLocale = in.readString();
        withStaticListener = in.readByte() != 0;
        customFontPath = in.readString();
        issuingCountry = in.readString();
        // Each nullable Integer comes after a presence byte, and its int follows only when that
        // byte is non-zero.
        if (in.readByte() == 0) {
            customBackgroundPath = null;
        } else {
            customBackgroundPath = in.readInt();
        }
        if (in.readByte() == 0) {
            customResultsViewSpinner = null;
        } else {
            customResultsViewSpinner = in.readInt();
        }
        actionBarEnabled = in.readByte() != 0;
        confirmationCompleted = in.readByte() != 0;
        // Each nested Parcelable is read with its own class's loader, which is used to find that
        // class's CREATOR.
        identyIdentificationResultsSettings = in.readParcelable(GallazaIdentificationResultsSettings.class.getClassLoader());
        gallazaUISettings = in.readParcelable(GallazaUISettings.class.getClassLoader());
        gallazaUISettingsV2 = in.readParcelable(GallazaUISettingsV2.class.getClassLoader());
        customIdentificationLayout = in.readByte() != 0;
        withActivityResults = in.readByte() != 0;
        value = in.readInt();
        // Looks up the constant by the ordinal that writeToParcel stored. A value outside the
        // range of the constants throws ArrayIndexOutOfBoundsException.
        sdkLogging = GallazaSDKLoggingSettings.GallazaSDKLoggingEnum.values()[in.readInt()];
    }

    /**
     * Creates new instance of class with specified authentication token.
     *
     * @param token   authentication token of a user.
     * @param context not used.
     */
    public GallazaSettings(@NonNull String token, @NonNull Context context) {
        // Only the token is set, and every other field keeps its default.
        this.token = token;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (designV2FlowEnabled ? 1 : 0));
        dest.writeByte((byte) (optionalResultsChecking ? 1 : 0));
        dest.writeByte((byte) (setupAgreementFragment ? 1 : 0));
        dest.writeString(token);
        // Example: null writes 0, true writes 1, false writes 2. The null check runs first, so the
        // Boolean is unboxed only when it is non-null.
        dest.writeByte((byte) (handleResultsChecking == null ? 0 : handleResultsChecking ? 1 : 2));
        dest.writeString(customLocale);
        dest.writeByte((byte) (withStaticListener ? 1 : 0));
        dest.writeString(customFontPath);
        dest.writeString(issuingCountry);
        if (customBackgroundPath == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(customBackgroundPath);
        }
        if (customResultsViewSpinner == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(customResultsViewSpinner);
        }
        dest.writeByte((byte) (actionBarEnabled ? 1 : 0));
        dest.writeByte((byte) (confirmationCompleted ? 1 : 0));
        dest.writeParcelable(identyIdentificationResultsSettings, flags);
        dest.writeParcelable(gallazaUISettings, flags);
        dest.writeParcelable(gallazaUISettingsV2, flags);
        dest.writeByte((byte) (customIdentificationLayout ? 1 : 0));
        dest.writeByte((byte) (withActivityResults ? 1 : 0));
        dest.writeInt(value);
        dest.writeInt(sdkLogging.ordinal());
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    public GallazaIdentificationResultsSettings getGallazaIdentificationResultsSettings() {
        return identyIdentificationResultsSettings;
    }

    public void setGallazaIdentificationResultsSettings(GallazaIdentificationResultsSettings settings) {
        identyIdentificationResultsSettings = settings;
    }

    public void setIsActionBarEnabled(boolean isActionBarEnabled) {
        actionBarEnabled = isActionBarEnabled;
    }

    public boolean getActionBarEnabled() {
        return actionBarEnabled;
    }

    public boolean isCustomIdentificationLayout() {
        return customIdentificationLayout;
    }

    public void setCustomIdentificationLayout(boolean customIdentificationLayout) {
        this.customIdentificationLayout = customIdentificationLayout;
    }

    public String getCustomFontPath() {
        return this.customFontPath;
    }

    @Nullable
    public boolean isWithStaticListener() {
        return withStaticListener;
    }

    public void setWithStaticListener(@Nullable boolean withStaticListener) {
        this.withStaticListener = withStaticListener;
    }

    public boolean isWithActivityResults() {
        return withActivityResults;
    }

    public void setWithActivityResults(boolean withActivityResults) {
        this.withActivityResults = withActivityResults;
    }

    /**
     * Returns the custom regular typeface, or the given font's typeface if none is set.
     */
    public Typeface getGallazaFont(FontEnum fontEnum) {
        return customRegularFont != null ? customRegularFont : fontEnum.getTypeface();
    }

    public Typeface getCustomRegularFont() {
        return customRegularFont;
    }

    public Typeface getCustomBoldTypeFace() {
        return this.customBoldTypeface;
    }

    public void setFont(String fontPath) {
        this.customFontPath = fontPath;
    }

    public void setIssuingCountry(String country) {
        // A null country is ignored and leaves setupAgreementFragment unchanged. A non-null
        // country also turns the setup agreement off.
        if (country != null) {
            this.issuingCountry = country;
            setupAgreementFragment = false;
        }
    }

    public String getIssuingCountry() {
        return this.issuingCountry;
    }

    @Nullable
    public Boolean getHandleResultsChecking() {
        return this.handleResultsChecking;
    }

    public String getToken() {
        return this.token;
    }

    public void setCustomLocale(@Nullable String customLocale) {
        this.customLocale = customLocale;
    }

    public String getCustomLocale() {
        return this.customLocale;
    }

    public boolean getSetupAgreementFragment() {
        return setupAgreementFragment;
    }

    /**
     * Package-private, so only this package can change it, for example GallazaController before it
     * launches.
     */
    void setHandleResultsChecking(boolean handleResultsChecking) {
        this.handleResultsChecking = handleResultsChecking;
    }

    @Override
    public String toString() {
        // Shows only the setup flag, the regular font, the token and handleResultsChecking.
        return "GallazaSettings{" + ", setupAgreementFragment='" + setupAgreementFragment + '\'' + ", font=" + this.customRegularFont + ", token='" + token + '\'' + ", handleResultsChecking=" + handleResultsChecking + '}';
    }

    @VisibleForTesting(otherwise = VisibleForTesting.NONE)
    public void setDesignV2FlowEnabled(boolean designV2FlowEnabled) {
        this.designV2FlowEnabled = designV2FlowEnabled;
    }

    /**
     * Sets the custom regular typeface; null is ignored.
     */
    public void setCustomTypeface(Typeface typeface) {
        if (typeface != null) this.customRegularFont = typeface;
    }

    /**
     * Sets custom typeface for bold text; null is ignored.
     *
     * @param typeface typeface for bold text styles.
     */
    public void setCustomTypefaceBold(Typeface typeface) {
        if (typeface != null) this.customBoldTypeface = typeface;
    }

    public Typeface getGallazaBold(FontEnum fontEnum) {
        // The custom bold typeface when one is set, otherwise the given font's typeface.
        if (this.customBoldTypeface != null) {
            return this.customBoldTypeface;
        } else {
            return fontEnum.getTypeface();
        }
    }

    @NonNull
    public GallazaUISettings getGallazaUISettings() {
        return this.gallazaUISettings;
    }

    public void setGallazaUISettings(GallazaUISettings gallazaUISettings) {
        this.gallazaUISettings = gallazaUISettings;
    }

    public Integer getCustomBackgroundPath() {
        return this.customBackgroundPath;
    }

    /**
     * May be null, unlike customBackgroundPath, whose default is -1.
     */
    public Integer getCustomResultsViewSpinner() {
        return this.customResultsViewSpinner;
    }

    public void setCustomResultsSpinner(int drawable) {
        customResultsViewSpinner = drawable;
    }

    public boolean isDesignV2FlowEnabled() {
        return designV2FlowEnabled;
    }

    @NonNull
    public GallazaUISettingsV2 getGallazaUISettingsV2() {
        return gallazaUISettingsV2;
    }

    /**
     * Builder class for {@link GallazaSettings}.
     */
    @SuppressWarnings("unused")
    public static class GallazaBuilder {

        /**
         * Defaults to true. withIssuingCountry clears it, and a later withPresentInitialView(true)
         * sets it again.
         */
        boolean presentInitialView = true;
        boolean customResultsView = false;
        @Nullable
        private String authToken;
        String customSelectedLocale = null;
        private String issuingCountry = null;
        /**
         * Replaced whole by withUISettings. The settings constructor reads the spinner, action bar
         * flag and font path from it.
         */
        GallazaUISettings uiSettings = new GallazaUISettings();
        /**
         * Stays null unless set, and in that case the settings constructor keeps its own default
         * instance.
         */
        private GallazaIdentificationResultsSettings identificationResultsSettings;


        /**
         * Sets the token used to authenticate the user identification session.
         *
         * @param initializationToken user initialization token.
         */
        public GallazaBuilder withAuthToken(String initializationToken) {
            this.authToken = initializationToken;
            return this;
        }

        /**
         * Sets identification results customization parameters.
         *
         * @param identificationResultsSettings customization parameters.
         */
        public GallazaBuilder withCustomIdentificationResultsSettings(GallazaIdentificationResultsSettings identificationResultsSettings) {
            this.identificationResultsSettings = identificationResultsSettings;
            return this;
        }

        /**
         * The custom locale used for text.
         *
         * @param locale custom locale.
         */
        public GallazaBuilder withCustomSelectedLocale(String locale) {
            this.customSelectedLocale = locale;
            return this;
        }

        /**
         * Flag to indicate that Agreement Fragment will be used.
         */
        public GallazaBuilder withPresentInitialView(boolean flag) {
            this.presentInitialView = flag;
            return this;
        }

        /**
         * Property used to provide custom results view.
         */
        public GallazaBuilder withCustomResultsView(boolean flag) {
            this.customResultsView = flag;
            return this;
        }

        /**
         * Sets the UI settings, including custom font path and results spinner.
         */
        public GallazaBuilder withUISettings(GallazaUISettings settings) {
            this.uiSettings = settings;
            return this;
        }

        /**
         * Sets the issuing country; this also disables the initial view.
         */
        public GallazaBuilder withIssuingCountry(String value) {
            this.issuingCountry = value;
            this.presentInitialView = false;
            return this;
        }

        /**
         * Builds settings.
         *
         * @return new instance of settings.
         */
        public GallazaSettings build() {
            // Each call makes a new GallazaSettings from the builder's current values, and all of
            // them share the builder's UI settings object.
            return new GallazaSettings(this);
        }
    }
}
