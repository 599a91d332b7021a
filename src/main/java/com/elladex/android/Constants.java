/*
 * Holds the app's fixed values in one class that cannot be instantiated: numeric type codes, the
 * locale, date pattern and photo size limit, key names for settings and section data, markers and
 * keys for URL templates, and the web service base address with its method paths. It also holds an
 * enum of section codes. Every member is static and final, so the values are shared read-only
 * across the app and change only by editing this file.
 */
package com.elladex.android;

import java.util.Locale;

public class Constants {
	/**
	 * The private constructor stops instantiation, so the class acts only as a namespace for its
	 * static members.
	 */
	private Constants() {
	}

	public static final int APP_TYPE = 2;
	public static final int DEVICE_TYPE = 2;

	/**
	 * METADATA_SETTINGS_KEY and SETTINGS_ROOT below both hold the string "Settings". Changing one
	 * without the other makes code that uses them look up different keys.
	 */
	public static final String METADATA_SECTIONS_KEY = "Sections";
	public static final String METADATA_SETTINGS_KEY = "Settings";

	public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";

	/**
	 * This is a fixed locale rather than the device default. Formatting or parsing done with it
	 * gives the same text on every device, such as English month names.
	 */
	public static final Locale CURRENT_LOCALE = Locale.US;

	public static final String DEVICE_OS_NAME = "Android";
	/**
	 * This is a SimpleDateFormat-style pattern: a two-digit day, an abbreviated month name and a
	 * four-digit year, joined by hyphens. The month text depends on the locale the formatter is
	 * built with.
	 */
	public static final String DATE_FORMAT = "dd-MMM-yyyy";
	public static final int MAX_PHOTO_DIMENSION = 1000;

	/**
	 * These are literal key names for single settings values. The constant names do not always
	 * match their text, for example SETTINGS_APPKEY is "AppKey", so search by value when tracing a
	 * key.
	 */
	public static final String SETTINGS_APP_STORE_URL = "AppStoreUrl";
	public static final String SETTINGS_ASK_CONSENT_PHOTO = "AskConsentPhoto";
	public static final String SETTINGS_MARKETING_CONSENT_SHOW = "MarketingConsentShow";
	public static final String SETTINGS_MARKETING_CONSENT_PRE_CHECKED = "MarketingConsentPreChecked";
	public static final String SETTINGS_MARKETING_CONSENT_TEXT = "MarketingConsentText";
	public static final String SETTINGS_TERMS_AGREE_SHOW = "TermsAgreeShow";
	public static final String SETTINGS_TERMS_AGREE_SECTION_ID = "TermsAgreeSectionId";
	public static final String SETTINGS_COLOUR_PALETTE = "ColourPalette";
	public static final String SETTINGS_SHOW_LOGIN_AT_LAUNCH = "ShowLoginAtLaunch";
	public static final String SETTINGS_APP_NAME = "AppName";
	public static final String SETTINGS_APP_TYPE = "AppType";
	public static final String SETTINGS_DEVICE_TYPE = "DeviceType";
	public static final String SETTINGS_RESET_FACEBOOK = "ResetFacebook";
	public static final String SETTINGS_FB_APP_ID = "FBAppId";
	public static final String SETTINGS_FB_PLACE_ID = "FBPlaceId";
	public static final String SETTINGS_FB_LOCAL_APP_ID = "FBLocalAppId";
	public static final String SETTINGS_FB_CHECKIN_MESSAGE_REQUIRED = "FBCheckinMessageRequired";
	public static final String SETTINGS_FB_CAN_READ_STREAM = "FBCanReadStream";
	public static final String SETTINGS_APPKEY = "AppKey";

	/**
	 * This group of key names is kept apart from the flat SETTINGS_* keys above: two ROOT keys
	 * plus the COLOURS_* entry names.
	 */
	public static final String SETTINGS_ROOT = "Settings";
	public static final String SETTINGS_COLOURS_ROOT = "Colours";
	public static final String SETTINGS_COLOURS_PULL_TO_REFRESH_ARROW_IMAGE_NAME = "PullToRefreshArrowImageName";
	public static final String SETTINGS_COLOURS_TABLE_VIEW_SECTION_HEADER_TEXT_COLOUR = "TableViewSectionHeaderTextColour";
	public static final String SETTINGS_COLOURS_TABLE_VIEW_SECTION_HEADER_BACKGROUND_COLOUR = "TableViewSectionHeaderBackgroundColour";
	public static final String SETTINGS_COLOURS_TABLE_VIEW_SECTION_HEADER_GROUPED_TEXT_COLOUR = "TableViewSectionHeaderGroupedTextColour";
	public static final String SETTINGS_COLOURS_NAVIGATION_BAR_TINT_COLOUR = "NavigationBarTintColour";
	public static final String SETTINGS_COLOURS_VIEW_BACKGROUND_COLOUR = "ViewBackgroundColour";
	public static final String SETTINGS_COLOURS_VIEW_BACKGROUND_LIGHT_COLOUR = "ViewBackgroundLightColour";
	public static final String SETTINGS_COLOURS_VIEW_BODY_TEXT_COLOUR = "ViewBodyTextColour";
	public static final String SETTINGS_COLOURS_BUTTON_BACKGROUND_COLOUR = "ButtonBackgroundColour";
	public static final String SETTINGS_COLOURS_BUTTON_TEXT_COLOUR = "ButtonTextColour";

	/**
	 * These are attribute names for section data. The STYLE* keys carry layout values such as row
	 * height, maximum title and subtitle lines, and image width and height.
	 */
	public static final String SECTION_ATTRIBUTE_NAME_URL = "Url";
	public static final String SECTION_ATTRIBUTE_NAME_APPSHAREDSECTIONID = "AppSharedSectionId";
	public static final String SECTION_ATTRIBUTE_NAME_SUBJECT = "Subject";
	public static final String SECTION_ATTRIBUTE_NAME_TOEMAIL = "ToEmail";
	public static final String SECTION_ATTRIBUTE_NAME_STYLEID = "StyleId";
	public static final String SECTION_ATTRIBUTE_NAME_STYLEROWHEIGHT = "StyleRowHeight";
	public static final String SECTION_ATTRIBUTE_NAME_STYLETITLEMAXLINES = "StyleTitleMaxLines";
	public static final String SECTION_ATTRIBUTE_NAME_STYLESUBTITLEMAXLINES = "StyleSubtitleMaxLines";
	public static final String SECTION_ATTRIBUTE_NAME_STYLEIMAGEWIDTH = "StyleImageWidth";
	public static final String SECTION_ATTRIBUTE_NAME_STYLEIMAGEHEIGHT = "StyleImageHeight";
	public static final String SECTION_ATTRIBUTE_NAME_HEADERIMAGEURL = "HeaderImageUrl";
	public static final String SECTION_ATTRIBUTE_NAME_HEADERIMAGESCROLLABLE = "HeaderImageScrollable";
	public static final String SECTION_ATTRIBUTE_NAME_PURCHASEVALUELABEL = "PurchaseValueLabel";

	/**
	 * There are only two submenu codes, 0 and 1; no other integer has a constant here.
	 */
	public static final int SUBMENU_TYPE_ORIGINAL = 0;
	public static final int SUBMENU_TYPE_IMAGETEXT = 1;

	public static final int WEBSERVICE_MAX_SESSION_RETRIES = 2;

	/**
	 * These are the regex-escaped forms of the two-character markers *| and |*. Because of the
	 * backslashes they work only as regular-expression text; a plain substring search or replace
	 * would look for literal backslashes and not match.
	 */
	public static final String URL_KEY_IDENTIFIER_START = "\\*\\|";
	public static final String URL_KEY_IDENTIFIER_END = "\\|\\*";

	/**
	 * All of these URL template keys are upper case except URL_KEY_APPKEY, whose value is lower
	 * case, so a case-sensitive match needs that exact spelling.
	 */
	public static final String URL_KEY_SESSIONKEY = "SESSIONKEY";
	public static final String URL_KEY_USERID = "USERID";
	public static final String URL_KEY_FIRSTNAME = "FIRSTNAME";
	public static final String URL_KEY_LASTNAME = "LASTNAME";
	public static final String URL_KEY_GENDER = "GENDER";
	public static final String URL_KEY_AUTHTOKEN = "AUTHTOKEN";
	public static final String URL_KEY_APPKEY = "appkey";

	/**
	 * The base address has no trailing slash and every method path below starts with one, so plain
	 * concatenation gives a single separator. For example, WEBSERVICE_URL +
	 * WEBSERVICE_METHOD_GET_USER ends in "/json/.../GetUser" with exactly one slash before
	 * GetUser.
	 */
	public static final String WEBSERVICE_URL = "https://wcf.venueservice.example/EllaDexService.svc/json/2012/09";

	public static final String WEBSERVICE_METHOD_AUTHENTICATE_USER = "/ValidateUser";
	public static final String WEBSERVICE_METHOD_GET_USER = "/GetUser";
	public static final String WEBSERVICE_METHOD_ADD_USER = "/AddUser";
	public static final String WEBSERVICE_METHOD_UPDATE_USER = "/UpdateUser";
	public static final String WEBSERVICE_METHOD_GET_METADATA = "/GetMetadata";
	public static final String WEBSERVICE_METHOD_GET_SECTIONS = "/GetSections";
	public static final String WEBSERVICE_METHOD_GET_VENUES = "/GetVenues";
	public static final String WEBSERVICE_METHOD_GET_GUESTLISTS = "/GetGuestlists";
	public static final String WEBSERVICE_METHOD_GET_EVENTS = "/GetEvents";
	public static final String WEBSERVICE_METHOD_GET_ADVERTS = "/GetAdvertisements";
	public static final String WEBSERVICE_METHOD_GET_SECTION_CONTENT = "/GetSectionContentBySectionId";
	public static final String WEBSERVICE_METHOD_GET_GALLERIES = "/GetGalleries";
	public static final String WEBSERVICE_METHOD_GET_PHOTOS = "/GetPhotosByGalleryId";
	public static final String WEBSERVICE_METHOD_POST_PHOTO = "/AddPhoto";
	public static final String WEBSERVICE_METHOD_POST_PURCHASE = "/AddPurchase";
	public static final String WEBSERVICE_METHOD_POST_CHECKIN = "/AddCheckin";
	public static final String WEBSERVICE_METHOD_POST_INVITATION = "/AddInvitation";
	public static final String WEBSERVICE_METHOD_POST_GUESTLIST_REQUEST = "/AddGuestlistRequest";
	public static final String WEBSERVICE_METHOD_LOG_ACTIONS = "/LogEvents";
	public static final String WEBSERVICE_METHOD_DEVICE_HANDSHAKE = "/DeviceHandshake";
	public static final String WEBSERVICE_METHOD_GET_LOYALTY_USER_POINTS = "/GetLoyaltyUserPoints";
	public static final String WEBSERVICE_METHOD_GET_LOYALTY_VOUCHERS = "/GetLoyaltyVouchers";
	public static final String WEBSERVICE_METHOD_GET_LOYALTY_ACTIONS = "/GetLoyaltyActions";
	public static final String WEBSERVICE_METHOD_POST_LOYALTY_USER_REDEMPTION = "/AddLoyaltyUserRedemption";
	public static final String WEBSERVICE_METHOD_POST_APP_SHARE = "/AddAppShare";
	public static final String WEBSERVICE_METHOD_POST_REGISTER_REMOTE_NOTIFICATIONS_DEVICE_TOKEN = "/RegisterRemoteNotificationsDeviceToken";

	/**
	 * Each section code is stored as an explicit int rather than taken from ordinal(), so
	 * reordering the constants does not change a code. The codes now run 0 to 5 in declaration
	 * order, and a new constant needs a code not already used.
	 */
	public enum SectionId {
		GuestListPolicy(0), PrivacyPolicy(1), TermsOfUse(2), AboutUs(3), ContactUs(
				4), Copyright(5);

		private SectionId(int c) {
			code = c;
		}

		private int code;

		public int getCode() {
			return code;
		}
	}

}
