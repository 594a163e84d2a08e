/*
 * Translates Android ContactsContract type codes for phones, emails, postal addresses and websites
 * into lowercase words, and translates those words back into codes. Each kind has a pair of
 * methods: the AsString one switches on the int code, and the AsInt one walks an equals chain over
 * the same words. Unknown codes, unmatched words and null all fall back to "other" or TYPE_OTHER.
 * The words "custom", "home", "work" and "other" are single fields shared across kinds, and
 * "mobile" is shared by phone and email. Because of that sharing, a word alone does not tell which
 * kind it came from.
 */
package it.ixdevex.timphonebook.contact;

import android.provider.ContactsContract;

public class Mappings {

	//address
	private static String STR_CUSTOM = "custom";
	// Home
	private static String STR_HOME = "home";
	// Work
	private static String STR_WORK = "work";
	// Other
	private static String STR_OTHER = "other";
			
	//phone
	// Mobile
	private static String STR_MOBILE= "mobile";
	// Fax Work
	private static String STR_FAX_WORK = "fax_work";
	// Fax Home
	private static String STR_FAX_HOME = "fax_home";
	// Pager
	private static String STR_PAGER = "pager";
	// Phone type 'callback'
	private static String STR_CALLBACK = "callback";
	// Car
	private static String STR_CAR = "car";
	// Company main
	private static String STR_COMPANY_MAIN = "company_main";
	// ISDN
	private static String STR_ISDN = "isdn";
	// Main
	private static String STR_MAIN = "main";
	// Other fax
	private static String STR_OTHER_FAX = "other_fax";
	// Radio
	private static String STR_RADIO = "radio";
	// Telex
	private static String STR_TELEX = "telex";
	// TTY TDD
	private static String STR_TTY_TDD = "tty_tdd";
	// Work mobile
	private static String STR_WORK_MOBILE = "work_mobile";
	// Work pager
	private static String STR_WORK_PAGER = "work_pager";
	// Assistant
	private static String STR_ASSISTANT = "assistant";
	// MMS
	private static String STR_MMS = "mms";

	//url
	// Home page
	private static String STR_HOMEPAGE = "homepage";
	// Blog
	private static String STR_BLOG = "blog";
	// Profile
	private static String STR_PROFILE = "profile";
	// FTP
	private static String STR_FTP = "ftp";

	/**
	 * Maps each of the 21 listed Phone codes to its own distinct word. Any code not listed, for
	 * example -1, falls into the default and reads "other".
	 */
	public static String getPhoneTypeAsString(int itemType) {
		switch (itemType) {
		// Only the word "custom" is produced here; the user's custom label is not part of the
		// result, so callers must carry it themselves, as JsonUtils does for addresses.
		case ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM:
			return STR_CUSTOM;
		case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
			return STR_HOME;
		case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
			return STR_MOBILE;
		case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
			return STR_WORK;
		case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
			return STR_FAX_WORK;
		case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
			return STR_FAX_HOME;
		case ContactsContract.CommonDataKinds.Phone.TYPE_PAGER:
			return STR_PAGER;
		case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER:
			// Both TYPE_OTHER and the default return "other", so the word cannot tell an explicit
			// "other" apart from an unknown code.
			return STR_OTHER;
		case ContactsContract.CommonDataKinds.Phone.TYPE_CALLBACK:
			return STR_CALLBACK;
		case ContactsContract.CommonDataKinds.Phone.TYPE_CAR:
			return STR_CAR;
		case ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN:
			return STR_COMPANY_MAIN;
		case ContactsContract.CommonDataKinds.Phone.TYPE_ISDN:
			return STR_ISDN;
		case ContactsContract.CommonDataKinds.Phone.TYPE_MAIN:
			return STR_MAIN;
		case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX:
			return STR_OTHER_FAX;
		case ContactsContract.CommonDataKinds.Phone.TYPE_RADIO:
			return STR_RADIO;
		case ContactsContract.CommonDataKinds.Phone.TYPE_TELEX:
			return STR_TELEX;
		case ContactsContract.CommonDataKinds.Phone.TYPE_TTY_TDD:
			return STR_TTY_TDD;
		case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE:
			return STR_WORK_MOBILE;
		case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_PAGER:
			return STR_WORK_PAGER;
		case ContactsContract.CommonDataKinds.Phone.TYPE_ASSISTANT:
			return STR_ASSISTANT;
		case ContactsContract.CommonDataKinds.Phone.TYPE_MMS:
			return STR_MMS;
		default:
			return STR_OTHER;
		}
	}

	/**
	 * Inverse of getPhoneTypeAsString. The 21 words are distinct and all are checked here, so
	 * getPhoneTypeAsInt(getPhoneTypeAsString(t)) returns t for each listed code. Matching is exact
	 * and case sensitive, so "Mobile" or " mobile" falls through to TYPE_OTHER.
	 */
	public static int getPhoneTypeAsInt(String itemType) {
		// This brace-less if has the whole else-if chain as its single statement, so a null input
		// skips every equals call and reaches the final return.
		if (itemType != null)
			if (itemType.equals(STR_CUSTOM))
				return ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM;
			else if (itemType.equals(STR_HOME))
				return ContactsContract.CommonDataKinds.Phone.TYPE_HOME;
			else if (itemType.equals(STR_MOBILE))
				return ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
			else if (itemType.equals(STR_WORK))
				return ContactsContract.CommonDataKinds.Phone.TYPE_WORK;
			else if (itemType.equals(STR_FAX_WORK))
				return ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK;
			else if (itemType.equals(STR_FAX_HOME))
				return ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME;
			else if (itemType.equals(STR_PAGER))
				return ContactsContract.CommonDataKinds.Phone.TYPE_PAGER;
			else if (itemType.equals(STR_OTHER))
				return ContactsContract.CommonDataKinds.Phone.TYPE_OTHER;
			else if (itemType.equals(STR_CALLBACK))
				return ContactsContract.CommonDataKinds.Phone.TYPE_CALLBACK;
			else if (itemType.equals(STR_CAR))
				return ContactsContract.CommonDataKinds.Phone.TYPE_CAR;
			else if (itemType.equals(STR_COMPANY_MAIN))
				return ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN;
			else if (itemType.equals(STR_ISDN))
				return ContactsContract.CommonDataKinds.Phone.TYPE_ISDN;
			else if (itemType.equals(STR_MAIN))
				return ContactsContract.CommonDataKinds.Phone.TYPE_MAIN;
			else if (itemType.equals(STR_OTHER_FAX))
				return ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX;
			else if (itemType.equals(STR_RADIO))
				return ContactsContract.CommonDataKinds.Phone.TYPE_RADIO;
			else if (itemType.equals(STR_TELEX))
				return ContactsContract.CommonDataKinds.Phone.TYPE_TELEX;
			else if (itemType.equals(STR_TTY_TDD))
				return ContactsContract.CommonDataKinds.Phone.TYPE_TTY_TDD;
			else if (itemType.equals(STR_WORK_MOBILE))
				return ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE;
			else if (itemType.equals(STR_WORK_PAGER))
				return ContactsContract.CommonDataKinds.Phone.TYPE_WORK_PAGER;
			else if (itemType.equals(STR_ASSISTANT))
				return ContactsContract.CommonDataKinds.Phone.TYPE_ASSISTANT;
			else if (itemType.equals(STR_MMS))
				return ContactsContract.CommonDataKinds.Phone.TYPE_MMS;
		// Fallback for null and for any word not matched above; for example "fax" yields
		// TYPE_OTHER.
		return ContactsContract.CommonDataKinds.Phone.TYPE_OTHER;
	}

	/**
	 * Only five Email codes are mapped; every other value reads "other".
	 */
	public static String getEmailTypeAsString(int itemType) {
		switch (itemType) {
		case ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM:
			return STR_CUSTOM;
		case ContactsContract.CommonDataKinds.Email.TYPE_HOME:
			return STR_HOME;
		case ContactsContract.CommonDataKinds.Email.TYPE_WORK:
			return STR_WORK;
		case ContactsContract.CommonDataKinds.Email.TYPE_OTHER:
			return STR_OTHER;
		case ContactsContract.CommonDataKinds.Email.TYPE_MOBILE:
			// Email TYPE_MOBILE produces the same "mobile" word as the phone mapping, so the
			// caller must choose the method that matches the data kind.
			return STR_MOBILE;
		default:
			return STR_OTHER;
		}
	}

	/**
	 * Accepts only the five email words. A phone-only word such as "fax_work" returns TYPE_OTHER
	 * instead of failing.
	 */
	public static int getEmailTypeAsInt(String itemType) {
		if (itemType != null)
			if (itemType.equals(STR_CUSTOM))
				return ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM;
			else if (itemType.equals(STR_HOME))
				return ContactsContract.CommonDataKinds.Email.TYPE_HOME;
			else if (itemType.equals(STR_WORK))
				return ContactsContract.CommonDataKinds.Email.TYPE_WORK;
			else if (itemType.equals(STR_OTHER))
				return ContactsContract.CommonDataKinds.Email.TYPE_OTHER;
			else if (itemType.equals(STR_MOBILE))
				return ContactsContract.CommonDataKinds.Email.TYPE_MOBILE;
		// Null or any unmatched word ends here.
		return ContactsContract.CommonDataKinds.Email.TYPE_OTHER;
	}

	/**
	 * Addresses have four mapped codes. For TYPE_CUSTOM the real name lives in a separate label,
	 * which JsonUtils adds only for that type.
	 */
	public static String getAddressTypeAsString(int itemType) {
		switch (itemType) {
		case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_CUSTOM:
			return STR_CUSTOM;
		case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME:
			return STR_HOME;
		case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK:
			return STR_WORK;
		case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER:
			return STR_OTHER;
		default:
			return STR_OTHER;
		}
	}

	/**
	 * Mirrors getAddressTypeAsString for its four words, so the round trip returns the original
	 * code for each of them. Any other word, including phone-only ones like "mobile", gives
	 * TYPE_OTHER.
	 */
	public static int getAddressTypeAsInt(String itemType) {
		if (itemType != null)
			if (itemType.equals(STR_CUSTOM))
				return ContactsContract.CommonDataKinds.StructuredPostal.TYPE_CUSTOM;
			else if (itemType.equals(STR_HOME))
				return ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME;
			else if (itemType.equals(STR_WORK))
				return ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK;
			else if (itemType.equals(STR_OTHER))
				return ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER;
		// Reached for null and for every unmatched word.
		return ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER;
	}

	/**
	 * "homepage", "blog", "profile" and "ftp" belong only to websites. "home" and "work" reuse the
	 * same fields as the other kinds.
	 */
	public static String getUrlTypeAsString(int itemType) {
		switch (itemType) {
		case ContactsContract.CommonDataKinds.Website.TYPE_CUSTOM:
			return STR_CUSTOM;
		case ContactsContract.CommonDataKinds.Website.TYPE_HOMEPAGE:
			return STR_HOMEPAGE;
		case ContactsContract.CommonDataKinds.Website.TYPE_BLOG:
			return STR_BLOG;
		case ContactsContract.CommonDataKinds.Website.TYPE_PROFILE:
			return STR_PROFILE;
		// Website TYPE_HOME and TYPE_WORK give the same words as the address codes of those names,
		// but the int values returned by the inverse methods come from different classes, so the
		// words must be converted back with the matching method.
		case ContactsContract.CommonDataKinds.Website.TYPE_HOME:
			return STR_HOME;
		case ContactsContract.CommonDataKinds.Website.TYPE_WORK:
			return STR_WORK;
		case ContactsContract.CommonDataKinds.Website.TYPE_FTP:
			return STR_FTP;
		case ContactsContract.CommonDataKinds.Website.TYPE_OTHER:
			return STR_OTHER;
		default:
			return STR_OTHER;
		}
	}

	/**
	 * The eight website words are distinct and all are checked, so
	 * getUrlTypeAsInt(getUrlTypeAsString(t)) returns t for each listed code. An unlisted code
	 * comes back as TYPE_OTHER.
	 */
	public static int getUrlTypeAsInt(String itemType) {
		if (itemType != null)
			if (itemType.equals(STR_CUSTOM))
				return ContactsContract.CommonDataKinds.Website.TYPE_CUSTOM;
			else if (itemType.equals(STR_HOMEPAGE))
				return ContactsContract.CommonDataKinds.Website.TYPE_HOMEPAGE;
			else if (itemType.equals(STR_BLOG))
				return ContactsContract.CommonDataKinds.Website.TYPE_BLOG;
			else if (itemType.equals(STR_PROFILE))
				return ContactsContract.CommonDataKinds.Website.TYPE_PROFILE;
			else if (itemType.equals(STR_HOME))
				return ContactsContract.CommonDataKinds.Website.TYPE_HOME;
			else if (itemType.equals(STR_WORK))
				return ContactsContract.CommonDataKinds.Website.TYPE_WORK;
			else if (itemType.equals(STR_FTP))
				return ContactsContract.CommonDataKinds.Website.TYPE_FTP;
			else if (itemType.equals(STR_OTHER))
				return ContactsContract.CommonDataKinds.Website.TYPE_OTHER;
		// Fallback for null and for any unrecognised word, matching the default branch of
		// getUrlTypeAsString.
		return ContactsContract.CommonDataKinds.Website.TYPE_OTHER;
	}
}
