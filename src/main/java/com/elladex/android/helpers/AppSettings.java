package com.elladex.android.helpers;

import com.elladex.android.R;
import com.elladex.android.EllaDexRunner;
import com.elladex.android.entities.Setting;

import java.util.List;

/**
 * Typed accessors with defaults over the key/value settings list sent by the server.
 */
public class AppSettings {
	
	
	// Keys for settings retrieved from server
	private static final String SHOW_LOGIN_AT_LAUNCH_KEY = "ShowLoginAtLaunch";  // Show login screen as initial view
	private static final String ASK_CONSENT_PHOTO_KEY = "AskConsentPhoto";  //Ask users for consent to photography
	private static final String MARKETING_CONSENT_SHOW_KEY = "MarketingConsentShow"; 
	private static final String MARKETING_CONSENT_TEXT_KEY = "MarketingConsentText"; 
	private static final String MARKETING_CONSENT_PRE_CHECKED_KEY = "MarketingConsentPreChecked";
	private static final String TERMS_AGREE_UI_SHOW_KEY = "TermsAgreeShow";
	private static final String TERMS_AGREE_SECTION_ID_KEY = "TermsAgreeSectionId";
	private static final String FB_CHECKIN_MESSAGE_REQUIRED_KEY = "FBCheckinMessageRequired";
	private static final String FB_CAN_READ_STREAM_KEY = "FBCanReadStream";
	
	/**
	 * Whether or not to display the login screen at initial launch.
	 */
	public static boolean getShowLoginAtLaunch() {
		// Overloads without a list read the global EllaDexRunner settings; the list overloads
		// read whatever list is passed in.
		return getShowLoginAtLaunch(EllaDexRunner.getInstance().getSettings());
	}
	public static boolean getShowLoginAtLaunch(List<Setting> settings) {
		return getSettingBoolean(SHOW_LOGIN_AT_LAUNCH_KEY, settings);
	}
	
	/**
	 * Whether or not to ask users for consent to be photographed
	 */
	public static boolean getAskConsentPhoto() {
		return getAskConsentPhoto(EllaDexRunner.getInstance().getSettings());
	}
	public static boolean getAskConsentPhoto(List<Setting> settings) {
		return getSettingBoolean(ASK_CONSENT_PHOTO_KEY, settings);
	}
	
	
	/** 
	 * Whether or not to show the marketing consent option
	 */
	public static boolean getMarketingConsentShow() {
		return getMarketingConsentShow(EllaDexRunner.getInstance().getSettings());
	}
	public static boolean getMarketingConsentShow(List<Setting> settings) {
		return getSettingBoolean(MARKETING_CONSENT_SHOW_KEY, settings);
	}
	
	public static String getMarketingConsentText() {
		return getMarketingConsentText(EllaDexRunner.getInstance().getSettings());
	}
	public static String getMarketingConsentText(List<Setting> settings) {
		return getSettingString(MARKETING_CONSENT_TEXT_KEY, settings);
	}
	
	public static boolean getMarketingConsentPreChecked() {
		return getMarketingConsentPreChecked(EllaDexRunner.getInstance().getSettings());
	}
	public static boolean getMarketingConsentPreChecked(List<Setting> settings) {
		return getSettingBoolean(MARKETING_CONSENT_PRE_CHECKED_KEY, settings);
	}
	
	/**
	 * Whether or not to show the terms agreement option
	 */
	public static boolean getTermsAgreeShow() {
		return getTermsAgreeShow(EllaDexRunner.getInstance().getSettings());
	}
	public static boolean getTermsAgreeShow(List<Setting> settings) {
		return getSettingBoolean(TERMS_AGREE_UI_SHOW_KEY, settings);
	}
	
	/**
	 * Id of the section that users are required to agree to as part of the "Terms Agree" step. Returns 0 if not set.
	 */
	public static int getTermsAgreeSectionId() {
		return getTermsAgreeSectionId(EllaDexRunner.getInstance().getSettings());
	}
	public static int getTermsAgreeSectionId(List<Setting> settings) {
		return getSettingInt(TERMS_AGREE_SECTION_ID_KEY, settings);
	}
	
	/**
	 * Whether the Facebook read stream capability is enabled. Defaults to false.
	 */
	public static boolean getFBCanReadStream() {
		return getFBCanReadStream(EllaDexRunner.getInstance().getSettings());
	}
	public static boolean getFBCanReadStream(List<Setting> settings) {
		return getSettingBoolean(FB_CAN_READ_STREAM_KEY,settings, false);
	}
	
	
	/**
	 * Whether a message is required prior to a Facebook check-in share. Defaults to true.
	 */
	public static boolean getFBCheckinMessageRequired() {
		return getFBCheckinMessageRequired(EllaDexRunner.getInstance().getSettings());
	}
	public static boolean getFBCheckinMessageRequired(List<Setting> settings) {
		// Unlike the other flags, an absent key means true here.
		return getSettingBoolean(FB_CHECKIN_MESSAGE_REQUIRED_KEY, settings, true);
	}
	
	public static String getSettingString(String key, List<Setting> settings)
	{

		// A missing key yields an empty string; a found setting returns its Value unchanged.
		String result = "";
		Setting set = getSetting(key, settings);
		if (set != null) result = set.Value;
		return result;
	}
	

	public static boolean getSettingBoolean(String key, List<Setting> settings)
	{
		return getSettingBoolean(key, settings, false);
	}
	
	public static boolean getSettingBoolean(String key, List<Setting> settings, boolean defaultValue)
	{

		// Only an absent key uses defaultValue; a present key relies entirely on
		// Setting.getBoolean().
		boolean result = defaultValue;
		Setting set = getSetting(key, settings);
		if (set != null) result = set.getBoolean();
		return result;
	}
	

	public static int getSettingInt(String key, List<Setting> settings)
	{
		// A missing key and a null getInteger() both give 0, so 0 cannot be told apart from unset.
		int result = 0;
		Setting set = getSetting(key, settings);
		if (set != null)
		{
			Integer tmp = set.getInteger();
			if (tmp != null) result = tmp;
		}
		return result;
	}
	
	/**
	 * The settings list must be non-null, and each entry needs a non-null Key before a match is
	 * reached. Returns null when nothing matches.
	 */
	public static Setting getSetting(String key, List<Setting> settings)
	{

		Setting result = null;
		for(Setting set : settings) {
			// Matching ignores case, so "showloginatlaunch" also matches. With duplicate keys, the
			// first entry wins.
			if (set.Key.equalsIgnoreCase(key))
			{
				result = set;
				break;
			}
		}
		return result;
	}
	
	
	public static class Colours {
		
		/**
		 * Returns a colour resource id, not a colour value; resolve it through Resources before
		 * use.
		 */
		public static int getNavigationBarTintColour()
		{
			// Default
			return R.color.navigationBarTintColour;
		}
		
		
	}

}
