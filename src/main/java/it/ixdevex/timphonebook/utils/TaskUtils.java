/*
 * Brings the device's contacts in line with a phonebook server by parsing the server's multipart
 * and JSON replies, reconciling server-side changes with local adds, edits and deletes, and
 * writing the outcome into the Android contacts provider and the app's own contact database.
 * handleContactChangesFromSync is the main entry. It parses the change log with
 * parseContactChangesJson, drops server adds already on the phone via checkForExistingContacts,
 * and sorts the rest with manageDeletsGeneration and manageEditsGeneration. It then calls
 * applySynchOnPhoneAndAppDb once for the basic flow and, when conflicts exist, again for contacts
 * built by createMergedContact, and finally builds the JSON to send back. State shared between
 * calls lives in the singleton (the conflicts list, calledForConflict, and a ContactDbAdapter that
 * is opened and closed around each use), in the static errorMessage, and in SharedPrefs keys such
 * as deviceSyncTag, conflict and the last-sync counters.
 */
package it.ixdevex.timphonebook.utils;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import it.ixdevex.downloader.DownloadManager;
import it.ixdevex.timcloud.exceptions.TIMCloudException;
import it.ixdevex.timcloud.util.Utils;
import it.ixdevex.timphonebook.PhonebookManager;
import it.ixdevex.timphonebook.contact.ContactDbAdapter;
import it.ixdevex.timphonebook.contact.LocalDatabaseContacts;
import it.ixdevex.timphonebook.contact.LocalDatabaseHandler;
import it.ixdevex.timphonebook.contact.LocalDatabaseSyncHandler;
import it.ixdevex.timphonebook.contact.Mappings;
import it.ixdevex.timphonebook.contact.objects.Contact;
import it.ixdevex.timphonebook.contact.objects.ContactAddress;
import it.ixdevex.timphonebook.contact.objects.ContactEmail;
import it.ixdevex.timphonebook.contact.objects.ContactOrganization;
import it.ixdevex.timphonebook.contact.objects.ContactPhone;
import it.ixdevex.timphonebook.contact.objects.ContactUrl;
import it.ixdevex.timphonebook.exception.InternalServerErrorException;
import it.ixdevex.timphonebook.exception.ServerLockedException;
import it.ixdevex.timphonebook.exception.SessionExpiredException;
import it.ixdevex.timphonebook.exception.TokenExpiredException;
import it.ixdevex.timphonebook.task.GetThumbnail;
import it.ixdevex.timphonebook.utils.io.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.apache.james.mime4j.MimeException;
import org.apache.james.mime4j.parser.MimeTokenStream;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Obtained only through getInstance. The constructor reads the application context and the account
 * name and type once, so an existing instance keeps using the account values captured when it was
 * first built.
 */
public class TaskUtils {

	/**
	 * Lazily created by the synchronized getInstance and never reset here.
	 */
	private static TaskUtils sInstance;
	/**
	 * One-element header array passed to every GetThumbnail.getThumbnailFromId call as the
	 * form-encoded POST content type; it is filled by the static initializer below before any
	 * instance exists.
	 */
	public final static Header[] POST_CONTENT_TYPE_HEADER = new Header[1];
	static {
		POST_CONTENT_TYPE_HEADER[0] = new BasicHeader("Content-Type",
				"application/x-www-form-urlencoded");
	}

	// Last response description returned by the server
	private static String errorMessage;
	/**
	 * Fixed strings handed out by getClientErrorMessage and getServerErrorMessage; nothing in this
	 * class reassigns them.
	 */
	private static String clientError = "client";
	private static String serverError = "server";
	/**
	 * Null until handleContactChangesFromSync reaches its reconciliation branch, then replaced on
	 * every such run with the list from manageEditsGeneration; each map holds the keys
	 * conflictClientContact and conflictServerContact, and getConflicts returns this same
	 * reference.
	 */
	private ArrayList<Map<String, Contact>> conflicts = null;
	/**
	 * Shared helper used for phone lookups in checkForExistingContacts and the lost-thumbnail
	 * recovery, for storing client-server id mappings, and for resetting the export column after
	 * local deletes.
	 */
	private LocalDatabaseContacts ldc = new LocalDatabaseContacts();
	/**
	 * Set to false before the basic apply pass and to true before the merged-conflict pass, then
	 * handed to applySynchOnPhoneAndAppDb, which uses it to skip merged contacts without
	 * multi-value data and to add to, rather than replace, the stored edit counter.
	 */
	private boolean calledForConflict = false;

	private Context mContext;
	private String mAccountName;
	private String mAccountType;
	/**
	 * One adapter reused by every method; most methods open it only when isDbOpen is false and
	 * close it right after use, so no method can rely on it staying open across another method's
	 * call.
	 */
	private ContactDbAdapter mDbAdapter;

	/**
	 * Needs SharedApplication and PhonebookManager to be ready before the first getInstance call,
	 * because their context and account values are copied here.
	 */
	protected TaskUtils() {
		super();
		mContext = SharedApplication.INSTANCE.getApplicationContext();
		mAccountName = PhonebookManager.getInstance().getAccountName();
		mAccountType = PhonebookManager.getInstance().getAccountType();
		mDbAdapter = new ContactDbAdapter(mContext);
	}

	/**
	 * Synchronized so that two threads making the first call cannot create two instances.
	 */
	public synchronized static TaskUtils getInstance() {
		if (sInstance == null) {
			sInstance = new TaskUtils();
		}

		return sInstance;
	}

	/**
	 * Returns the live list from the latest sync, or null if no reconciliation has run yet.
	 */
	public ArrayList<Map<String, Contact>> getConflicts() {
		return conflicts;
	}

	/**
	 * Takes the multipart stream received from the phonebook server and
	 * extracts the response, contactList and thumbnail. These values are split
	 * and stored into a Map<String, byte[]>.
	 * 
	 * @param inputStream
	 *            - The InputStream containing the multipart.
	 * @param contentType
	 *            - The Content-Type header of the multipart.
	 * @return A Map containing the extracted values, null if parsing fails.
	 */
	public static Map<String, byte[]> getValuesFromParsedMultipart(InputStream inputStream,
			Header contentType) {

		// Filled with one entry per MIME body, keyed by the part name found in its
		// Content-Disposition: "response", "contactList" or "thumbnail".
		Map<String, byte[]> parsedValuesFromMultipart = new HashMap<String, byte[]>();

		MimeTokenStream parser = new MimeTokenStream();
		try {

			// Starts empty, so a body seen before any recognised Content-Disposition is stored
			// under the empty key; it is never reset, so a later part whose disposition matches
			// none of the three names is stored under the previous part's key and overwrites it.
			String bodyType = "";

			// Parse the InputStream
			parser.parseHeadless(inputStream, contentType.getValue());
			// MimeTokenStream is a pull parser: each next() call moves to a new token such as a
			// header field or a body, and the loop ends at T_END_OF_STREAM.
			int state = parser.getState();
			while (state != MimeTokenStream.T_END_OF_STREAM) {
				switch (state) {
				case MimeTokenStream.T_BODY:

					// The whole part body is read into memory, so a large thumbnail is held in
					// full as a byte array in the map.
					byte[] parserBody = IOUtils.toByteArray(parser
							.getInputStream());
					parsedValuesFromMultipart.put(bodyType, parserBody);
					break;
				case MimeTokenStream.T_FIELD:

					// Only Content-Disposition headers decide which key the next body goes under;
					// all other header fields are ignored.
					if (parser
							.getField()
							.getName()
							.equalsIgnoreCase(
									"Content-Disposition")) {

						// Plain substring tests checked in this order, so the first name found in
						// the header wins; for example a disposition carrying name="contactList"
						// matches none of the earlier tests and selects "contactList".
						if (parser.getField().getBody().contains("response")) {
							bodyType = "response";
						} else if (parser.getField().getBody()
								.contains("contactList")) {
							bodyType = "contactList";
						} else if (parser.getField().getBody()
								.contains("thumbnail")) {
							bodyType = "thumbnail";
						}
					}
					break;
				}
				// Advances the parser after each token; a token that is neither a body nor a field
				// is passed over.
				state = parser.next();
			}
		} catch (IOException e) {
			e.printStackTrace();
			// Any I/O or MIME error discards the whole map, including parts already read, so
			// callers get null and must handle it.
			parsedValuesFromMultipart = null;
		} catch (MimeException e) {
			e.printStackTrace();
			parsedValuesFromMultipart = null;
		}

		return parsedValuesFromMultipart;
	}

	/**
	 * Takes the response and parses the JSONArray contained inside the
	 * phonebook. The JSONArray refers to a log of changes (with respect to the
	 * last synchronization) occurred on the server side.
	 * 
	 * @param jsonString
	 *            - The string containing the JSON.
	 * @param fromWhere
	 *            - "fromSync" or "fromBackup", the flow the response belongs
	 *            to.
	 * @return The array "contact-list" contained inside the phonebook in the
	 *         JSON; null if the array does not exist or the response is
	 *         empty.
	 * @throws TokenExpiredException
	 *             - Thrown in the backup flow when the response code means the
	 *             token is expired.
	 * @throws SessionExpiredException
	 *             - Thrown when the response code is -26.
	 * @throws InternalServerErrorException
	 *             - Thrown when the response code is -50.
	 * @throws ServerLockedException
	 *             - Thrown when the response code is -25.
	 * @throws TIMCloudException
	 *             - Thrown for any other error code.
	 */
	public JSONArray parseJSONResponseWithSyncTag(String jsonString,
			String fromWhere, String token,
			Header[] typeHeader) throws Exception {
		// A null or empty string returns null without touching errorMessage, the stored sync tag
		// or the stored response code.
		if (jsonString != null && !jsonString.equals("")) {
			// Get the contact-list array from the JSONObject
			JSONObject getBackupResponseJSON = new JSONObject(jsonString);

			// optString gives "" for absent keys, so a missing syncTag or responseDesc is treated
			// as empty rather than null.
			String responseCode = getBackupResponseJSON
					.optString("responseCode");
			String responseDesc = getBackupResponseJSON
					.optString("responseDesc");
			String syncTag = getBackupResponseJSON
					.optString("syncTag");
			Utils.logPB("syncTag = " + syncTag);
			// A missing responseCode yields "" and makes parseInt throw NumberFormatException,
			// which leaves through the method's throws clause before any prefs are written.
			int code = Integer.parseInt(responseCode);

			// Updated for every non-empty response, including successful ones, so
			// getSyncErrorMessageUpdateContacts always reflects the latest server description.
			errorMessage = responseDesc;

			// Checked before the sync tag is saved, so a backup response reporting an expired
			// token never overwrites the stored deviceSyncTag.
			if (fromWhere.equals("fromBackup")
					&& DownloadManager.isAppCodeForTokenExpired(code)) {
				Utils.logPB("BackupTask - Token expired");
				throw new TokenExpiredException();
			}

			// An empty tag keeps the previously stored deviceSyncTag; any non-empty tag is stored
			// whatever the response code.
			if (!syncTag.equals("")) {
				SharedPrefs.getInstance().setString(
						"deviceSyncTag", syncTag);
			}

			// Only the sync flow records failures in prefs; a zero code leaves the previously
			// stored responseCode and responseDescription untouched.
			if (fromWhere.equals("fromSync")) {
				if (code != 0) {
					SharedPrefs.getInstance().setString(
							"responseCode", responseCode);
					SharedPrefs.getInstance().setString(
							"responseDescription", responseDesc);
				}
			}

			// On success returns phonebook.contact-list; if phonebook is absent the code falls
			// through to return null, and if the array is absent optJSONArray itself returns null.
			if (code == 0) {

				JSONObject phonebookMapping = getBackupResponseJSON
						.optJSONObject("phonebook");
				if (phonebookMapping != null) {
					return phonebookMapping
							.optJSONArray("contact-list");
				}
			} else if (fromWhere.equals("fromSync")
					|| fromWhere
							.equals("fromBackup")) {
				// Error codes map to typed exceptions: -26 session expired, -50 internal server
				// error, -25 server locked, -120 a TIMCloudException built with the extra argument
				// 7, and any other non-zero code a plain TIMCloudException; for a fromWhere other
				// than the two flows a non-zero code returns null instead.
				if (code == -26) {
					throw new SessionExpiredException(responseDesc);
				} else if (code == -50) {
					throw new InternalServerErrorException(responseDesc);
				} else if (code == -25) {
					throw new ServerLockedException(responseDesc);
				} else if (code == -120) {
					throw new TIMCloudException(responseDesc, 7);
				} else {

					throw new TIMCloudException(responseDesc);
				}
			}
		}
		return null;
	}

	/**
	 * 
	 * This method extracts the contacts to be restored from the
	 * <code>JSONObject</code> to a <code>Map</code>
	 * 
	 * @param phonebook
	 *            - the <code>JSONObject</code> contains the user contacts list.
	 * @return <code>Map</code> with the parsed contacts ("arrayOfContact") and
	 *         the server IDs of contacts with a thumbnail ("thumbnail"),
	 *         <tt>null</tt> on a JSON error.
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> parseRestoreContactsJson(
			JSONObject phonebook, String restoreType) {
		// Result keys are "arrayOfContact" for parsed contacts and "thumbnail" for the server ids
		// of contacts that carry a thumbnail hash.
		Map<String, Object> restoreMaps = new HashMap<String, Object>();
		ArrayList<Contact> contactsListFromJson = new ArrayList<Contact>();
		ArrayList<String> contactsPhotoId = new ArrayList<String>();

		try {

			// A missing phonebook object or contact-list array is not an error: the method still
			// returns the map, holding two empty lists.
			if (phonebook.has("phonebook")) {
				JSONObject jsonPhonebook = phonebook
						.getJSONObject("phonebook");

				if (jsonPhonebook.has("contact-list")) {
					JSONArray contactsArray = (JSONArray) jsonPhonebook
							.get("contact-list");
					int contactsLength = contactsArray.length();
					for (int i = 0; i < contactsLength; i++) {
						Contact contact = new Contact();

						JSONObject json_contact = contactsArray
								.getJSONObject(i);

						// Contacts with hidden equal to "y" are skipped entirely; any other value,
						// or no value, keeps the contact.
						String hidden = json_contact.optString(
								"hidden", null);

						if (hidden == null || !hidden.equals("y")) {
							String contactId = json_contact.optString(
									"clt-id", null);
							String serverContactId = json_contact.optString(
									"srv-id", null);

							// When both ids are missing no field is filled, yet the empty Contact
							// is still added to the list below, because the add sits outside this
							// check.
							if (contactId != null || serverContactId != null) {
								contact.setContactIdClient(contactId);
								contact.setContactIdServer(serverContactId);

								String source = json_contact.optString(
										"src", "");

								// SIM entries use flat keys, a single "name" and a single "value"
								// number, instead of the structured fields, and are tagged with
								// sync state 0 and src "SIM".
								if (source.equals("SIM")) {
									if (json_contact.has("name")) {
										contact.setFirstName(json_contact
												.getString("name"));
									}

									if (json_contact.has("value")) {
										ArrayList<ContactPhone> phonesOfContact = new ArrayList<ContactPhone>();
										ContactPhone contactPhone = new ContactPhone();

										contactPhone.setValue(json_contact
												.getString("value"));

										phonesOfContact.add(contactPhone);
										contact.setPhones(phonesOfContact);
									}

									// The boxed Integer built from "0" is simply the value 0.
									contact.setSyncState(new Integer("0"));
									contact.setSrc("SIM");

								} else {
									if (json_contact.has("first-name")) {
										contact.setFirstName(json_contact
												.getString("first-name"));
									}

									if (json_contact.has("last-name")) {
										contact.setLastName(json_contact
												.getString("last-name"));
									}

									if (json_contact.has("middle-name")) {
										contact.setMiddleName(json_contact
												.getString("middle-name"));
									}

									if (json_contact.has("prefix")) {
										contact.setPrefix(json_contact
												.getString("prefix"));
									}

									if (json_contact.has("nickname")) {
										contact.setNickName(json_contact
												.getString("nickname"));
									}

									if (json_contact.has("birthday")) {
										contact.setBirthday(json_contact
												.getString("birthday"));
									}

									if (json_contact.has("note")) {
										contact.setNote(json_contact
												.getString("note"));
									}

									// The hash is kept on the contact and the server id is queued
									// for a thumbnail download; if srv-id was absent a null id is
									// queued.
									if (json_contact.has("thumbnail")) {
										contact.setPhotoHash(json_contact
												.getString("thumbnail"));
										contactsPhotoId.add(serverContactId);
									}

									// getJSONArray throws JSONException when the value is not an
									// array, which aborts the whole parse and makes the method
									// return null.
									if (json_contact
											.has("organization")) {

										ArrayList<ContactOrganization> organizationsOfContact = new ArrayList<ContactOrganization>();

										JSONArray json_organizationsArray = json_contact
												.getJSONArray("organization");

										int organizationsArrayLength = json_organizationsArray
												.length();

										for (int j = 0; j < organizationsArrayLength; j++) {

											JSONObject json_organization = json_organizationsArray
													.getJSONObject(j);
											ContactOrganization contactOrganization = new ContactOrganization();

											if (json_organization
													.has("name")) {
												contactOrganization
														.setName(json_organization
																.getString("name"));
											}

											if (json_organization
													.has("title")) {
												contactOrganization
														.setTitle(json_organization
																.getString("title"));
											}

											organizationsOfContact
													.add(contactOrganization);
										}
										contact.setOrganizations(organizationsOfContact);
									}

									if (json_contact.has("phone")) {
										ArrayList<ContactPhone> phonesOfContact = new ArrayList<ContactPhone>();

										JSONArray json_phonesArray = json_contact
												.getJSONArray("phone");

										int phonesArrayLength = json_phonesArray
												.length();
										for (int j = 0; j < phonesArrayLength; j++) {

											JSONObject json_phone = json_phonesArray
													.getJSONObject(j);
											ContactPhone contactPhone = new ContactPhone();

											if (json_phone.has("value")) {
												contactPhone.setValue(json_phone
														.getString("value"));
											}

											// Type strings are turned into integer type codes
											// through Mappings before being stored; label is
											// copied as given.
											if (json_phone.has("type")) {
												String phoneType = json_phone
														.getString("type");
												contactPhone
														.setType(Mappings
																.getPhoneTypeAsInt(phoneType));
											}

											if (json_phone.has("label")) {
												contactPhone.setLabel(json_phone
														.getString("label"));
											}

											phonesOfContact.add(contactPhone);
										}

										contact.setPhones(phonesOfContact);
									}

									if (json_contact.has("email")) {
										ArrayList<ContactEmail> emailsOfContact = new ArrayList<ContactEmail>();

										JSONArray json_emailsArray = json_contact
												.getJSONArray("email");

										int emailsArrayLength = json_emailsArray
												.length();
										for (int j = 0; j < emailsArrayLength; j++) {

											JSONObject json_email = json_emailsArray
													.getJSONObject(j);
											ContactEmail contactEmail = new ContactEmail();

											if (json_email.has("value")) {
												contactEmail.setValue(json_email
														.getString("value"));
											}

											if (json_email.has("type")) {
												String emailType = json_email
														.getString("type");
												contactEmail
														.setType(Mappings
																.getEmailTypeAsInt(emailType));
											}

											if (json_email.has("label")) {
												contactEmail.setLabel(json_email
														.getString("label"));
											}

											emailsOfContact.add(contactEmail);
										}
										contact.setEmails(emailsOfContact);
									}

									if (json_contact.has("url")) {
										ArrayList<ContactUrl> urlsOfContact = new ArrayList<ContactUrl>();

										JSONArray json_urlsArray = json_contact
												.getJSONArray("url");

										int urlsArrayLength = json_urlsArray
												.length();
										for (int j = 0; j < urlsArrayLength; j++) {

											JSONObject json_url = json_urlsArray
													.getJSONObject(j);
											ContactUrl contactUrl = new ContactUrl();

											if (json_url.has("value")) {
												contactUrl.setValue(json_url
														.getString("value"));
											}

											if (json_url.has("type")) {
												String urlType = json_url
														.getString("type");
												contactUrl.setType(Mappings
														.getUrlTypeAsInt(urlType));
											}

											if (json_url.has("label")) {
												contactUrl.setLabel(json_url
														.getString("label"));
											}

											urlsOfContact.add(contactUrl);
										}
										contact.setUrls(urlsOfContact);
									}

									if (json_contact.has("address")) {
										ArrayList<ContactAddress> addressesOfContact = new ArrayList<ContactAddress>();

										JSONArray json_addressesArray = json_contact
												.getJSONArray("address");

										int addressesArrayLength = json_addressesArray
												.length();
										for (int j = 0; j < addressesArrayLength; j++) {

											JSONObject json_address = json_addressesArray
													.getJSONObject(j);
											ContactAddress contactAddress = new ContactAddress();

											// Unlike phones, emails and urls, every address field
											// is set only when present and non-empty, so an empty
											// string leaves that field at the ContactAddress
											// default.
											if (json_address.has("type")
													&& !json_address.getString(
															"type")
															.equals("")) {
												String addressType = json_address
														.getString("type");
												contactAddress
														.setType(Mappings
																.getAddressTypeAsInt(addressType));
											}

											if (json_address.has("label")
													&& !json_address.getString(
															"label")
															.equals("")) {
												contactAddress.setLabel(json_address
														.getString("label"));
											}

											if (json_address.has("street")
													&& !json_address
															.getString(
																	"street")
															.equals("")) {
												contactAddress.setStreet(json_address
														.getString("street"));
											}

											if (json_address.has("city")
													&& !json_address.getString(
															"city")
															.equals("")) {
												contactAddress.setCity(json_address
														.getString("city"));
											}

											if (json_address.has("state")
													&& !json_address
															.getString(
																	"state")
															.equals("")) {
												contactAddress
														.setRegion(json_address
																.getString("state"));
											}

											if (json_address
													.has("country")
													&& !json_address
															.getString(
																	"country")
															.equals("")) {
												contactAddress
														.setCountry(json_address
																.getString("country"));
											}

											if (json_address
													.has("postcode")
													&& !json_address
															.getString(
																	"postcode")
															.equals("")) {
												contactAddress
														.setPostcode(json_address
																.getString("postcode"));
											}

											addressesOfContact
													.add(contactAddress);
										}

										contact.setAddresses(addressesOfContact);

									}

								}

							}
							// Added for every non-hidden entry, including SIM contacts and the
							// id-less case noted above.
							contactsListFromJson.add(contact);
						}

					}
				}
			}

		} catch (JSONException e) {
			// Any malformed value discards the partial results and returns null instead of a map.
			e.printStackTrace();
			return null;
		}
		restoreMaps.put("arrayOfContact", contactsListFromJson);
		restoreMaps.put("thumbnail", contactsPhotoId);

		return restoreMaps;
	}

	/**
	 * This method takes the <code>ArrayList<Contact></code> of edited contacts
	 * on client side and return an <code>ArrayList<String></code> containing
	 * only IDs of edited contacts
	 * 
	 * @param editedContactsClientSide
	 * @return <code>ArrayList<String></code> containing the only ID related at
	 *         contacts edited on client side
	 */
	private ArrayList<String> getIdFromArrayListOfContacts(
			ArrayList<Contact> editedContactsClientSide) {

		// A null input yields an empty list; each element is the contact's server id, which may
		// itself be null.
		ArrayList<String> editedContactsClientSideIdsOnly = new ArrayList<String>();

		if (editedContactsClientSide != null) {

			for (int i = 0; i < editedContactsClientSide.size(); i++) {

				String id = editedContactsClientSide.get(i)
						.getContactIdServer();

				editedContactsClientSideIdsOnly.add(id);
			}
		}

		return editedContactsClientSideIdsOnly;
	}

	/**
	 * This method is responsible for handling the changes received from the
	 * server after a synchronization has been made. With the new changes the
	 * application contact list is updated. The method is responsible for
	 * resolving conflicts, compute merged contacts (if needed), delete
	 * locally/server side, calling the <code>applySynchOnPhoneAndAppDb</code>
	 * for applying changes locally.
	 * 
	 * @param contactsChangesList
	 *            - the <code>JSONObject</code> containing the contacts
	 *            changes.
	 * @param token
	 *            - the token needed by the <code>GetThumbnail</code>
	 * @param sessionId
	 *            - the session ID needed by the <code>GetThumbnail</code>
	 * @param addedContactsClientSide
	 *            - the IDs of contacts added locally.
	 * @param deletedContactsClientSide
	 *            - the IDs of contacts deleted locally.
	 * @param editedContactsClientSide
	 *            - the contacts edited locally.
	 * @param originalContactsClientSide
	 *            - the contacts edited locally, as they were before the edit.
	 * @return <code>Map</code> containing a <code>boolean</code> declaring the
	 *         effectively changed state, a<code>ArrayList<String></code>
	 *         obtained by the <code>ContactDBAdapter.getContactIdsWithImage()
	 *         </code> method and a <code>JSONObject</code> to be sent.
	 */
	public Map<String, Object> handleContactChangesFromSync(JSONObject contactsChangesList,
			String token, String sessionId,
			ArrayList<String> addedContactsClientSide,
			ArrayList<String> deletedContactsClientSide,
			ArrayList<Contact> editedContactsClientSide,
			ArrayList<Contact> originalContactsClientSide,
			ArrayList<String> idsNotAddInJSONObject) {

		// Always returned with three keys: "isChanged" (Boolean), "json" (the JSONObject to send)
		// and "ids" (the list from getContactIdsWithImage).
		Map<String, Object> result = new HashMap<String, Object>();
		JSONObject toSend = new JSONObject();

		ArrayList<String> idsContactsWithImages = new ArrayList<String>();
		// Builds the outgoing JSON through generateJSONToBeSentInSyncTask in both branches below.
		LocalDatabaseSyncHandler ldsh = new LocalDatabaseSyncHandler(mContext);
		// Set to false when there is nothing to send to the server
		Boolean isChanged = true;

		// forceReset "y" means server changes are normally not applied and only local adds are
		// sent; the default "n" keeps the full reconciliation.
		String checkIfNotEditAndDeleteFromDb = SharedPrefs.getInstance()
				.getString("forceReset", "n");
		Utils.logPB("IS FORCE RESTORE NEEDED: ---------- "
				+ checkIfNotEditAndDeleteFromDb);
		if (!mDbAdapter.isDbOpen()) {
			mDbAdapter.open();
		}

		// Computed before the branch, but only the else branch below uses these ids.
		ArrayList<String> editedContactsClientSideIdsOnly = getIdFromArrayListOfContacts(editedContactsClientSide);
		// Client ids of contacts whose thumbnail download failed in an earlier sync; they are
		// retried here even when there are no server changes.
		ArrayList<String> contactIdsLostThumbnails = mDbAdapter
				.fetchAllContactIdsLostThumbnails();

		// Reconciliation runs when server changes exist and no forced reset is pending, or
		// whenever lost thumbnails are waiting; for example with forceReset "y", a non-null change
		// list and one lost thumbnail, it still runs and also parses the server changes.
		if (((contactsChangesList != null) && ((checkIfNotEditAndDeleteFromDb == null) || checkIfNotEditAndDeleteFromDb
				.equals("n"))) || (contactIdsLostThumbnails.size() > 0)) {

			ArrayList<Map<String, Contact>> conflictingContacts = new ArrayList<Map<String, Contact>>();
			ArrayList<String> allTheIds = new ArrayList<String>();
			ArrayList<Contact> singleValueConflictToAddClientSide = new ArrayList<Contact>();

			Map<String, Object> generatedList = new HashMap<String, Object>();

			ArrayList<String> deletedContactsServerSide = new ArrayList<String>();
			ArrayList<Contact> addedContactsServerSide = new ArrayList<Contact>();
			ArrayList<Contact> editedContactsServerSide = new ArrayList<Contact>();

			// With no change list the three server-side lists stay empty and only lost-thumbnail
			// contacts feed the edit list.
			if (contactsChangesList != null) {

				// Retrieves the server side changes from the received JSON
				Map<String, Object> changesFromServer = parseContactChangesJson(contactsChangesList);
				deletedContactsServerSide = (ArrayList<String>) changesFromServer
						.get("contactsDeleted");
				addedContactsServerSide = (ArrayList<Contact>) changesFromServer
						.get("contactsAddedFromServer");
				editedContactsServerSide = (ArrayList<Contact>) changesFromServer
						.get("contactsEdited");

			}

			// Contacts whose thumbnail could not be downloaded are handled
			// again as edited server side
			ArrayList<Contact> editedContactsServerSideLostThumbnails = new ArrayList<Contact>();

			// Each lost-thumbnail contact is rebuilt from the phone, given its server id, and
			// given back its original hash as both photo hash and photo id so that the edit pass
			// downloads the thumbnail again.
			if (contactIdsLostThumbnails != null
					&& contactIdsLostThumbnails.size() != 0) {
				for (int i = 0; i < contactIdsLostThumbnails.size(); i++) {
					Contact aContact = ldc
							.getContactFromPhone(contactIdsLostThumbnails
									.get(i));

					if (!mDbAdapter.isDbOpen()) {
						mDbAdapter.open();
					}

					aContact.setContactIdServer(mDbAdapter
							.fetchServerIdFromClientId(contactIdsLostThumbnails
									.get(i)));
					String photoHash = mDbAdapter
							.fetchPhotoHashOfContact(contactIdsLostThumbnails
									.get(i));
					// Strips the four-character "lost" suffix appended after a failed download;
					// for example a stored "h1lost" becomes "h1".
					aContact.setPhotoHash(photoHash.substring(0, photoHash
							.length() - "lost".length()));
					aContact.setPhotoId(photoHash.substring(0, photoHash
							.length() - "lost".length()));

					// The rebuilt contact is added once if at least one server-edited contact maps
					// to a client id outside the lost list; if every server edit is itself a
					// lost-thumbnail contact, the rebuilt one is not added.
					if ((editedContactsServerSide.size() != 0)) {
						for (int c = 0; c < editedContactsServerSide.size(); c++) {
							if (!contactIdsLostThumbnails
									.contains(mDbAdapter
											.fetchClientIdByServerId(editedContactsServerSide
													.get(c)
													.getContactIdServer()))) {

								editedContactsServerSideLostThumbnails
										.add(aContact);
								break;
							}
						}
					} else {

						editedContactsServerSideLostThumbnails.add(aContact);

					}
				}
			}

			// From here on the recovered contacts are treated exactly like contacts edited on the
			// server.
			editedContactsServerSide
					.addAll(editedContactsServerSideLostThumbnails);

			// Server adds that match an existing phone contact are mapped to it instead of being
			// inserted again, so only unmatched ones remain.
			addedContactsServerSide = checkForExistingContacts(addedContactsServerSide);

			// Compares the client side deletes with the server side ones and
			// returns a map with contacts to be deleted (client side, server
			// side) and added (client side, server side).
			allTheIds = new ArrayList<String>();
			// Runs on the enlarged server edit list, so a locally deleted contact whose thumbnail
			// is being recovered counts as edited on the server and is re-added locally.
			Map<String, ArrayList<String>> contactsToBeDeleted = manageDeletsGeneration(
					deletedContactsClientSide, deletedContactsServerSide,
					editedContactsClientSide, editedContactsServerSide);

			/**
			 * Gets the array list of IDs (server side) of contacts to be
			 * deleted on client side.
			 **/
			ArrayList<String> contactsServerIdsToBeDeletedClientSide = contactsToBeDeleted
					.get("contactsDeleted");
			/**
			 * Gets the array list of IDs (server side) of contacts to be
			 * deleted on server side.
			 **/
			ArrayList<String> contactServerIdsToBeDeletedServerSide = contactsToBeDeleted
					.get("deleteServerSide");
			/**
			 * Gets the array list of IDs (client side) of contacts deleted on
			 * server side but edited on client side, to be added server side.
			 **/
			ArrayList<String> contactServerIdsToBeAddedServerSide = contactsToBeDeleted
					.get("contactsAddedFromClient");

			// Mutates the caller's list: client ids of contacts deleted on the server but edited
			// locally are added, so they are sent as new contacts.
			addedContactsClientSide.addAll(contactServerIdsToBeAddedServerSide);

			/**
			 * Gets the array list of IDs (server side) of contacts deleted on
			 * client side but edited on server side, to be added client side.
			 **/
			ArrayList<String> contactsToBeAddedClientSide_EditedServerSide = contactsToBeDeleted
					.get("contactsAddedFromServer");

			ArrayList<Contact> contactsToBeEditedClientSide;

			// Contacts deleted locally but edited on the server are taken out of the edit list
			// because the apply step recreates them as new contacts.
			if (contactsToBeAddedClientSide_EditedServerSide.size() != 0) {
				contactsToBeEditedClientSide = removeFromEditedContactsServerSide(
						editedContactsServerSide,
						contactsToBeAddedClientSide_EditedServerSide);
			} else {
				contactsToBeEditedClientSide = editedContactsServerSide;
			}

			/**
			 * Compares the client side changes with the server side and returns
			 * a map with contacts to be updated (client side, server side) and
			 * conflicting list (client side, server side).
			 **/
			generatedList = manageEditsGeneration(deletedContactsClientSide,
					deletedContactsServerSide, editedContactsClientSide,
					editedContactsServerSide, originalContactsClientSide);
			// manageEditsGeneration may replace entries of editedContactsClientSide with merged
			// server contacts, so later uses of that list see the merged data.
			ArrayList<String> contactServerIdsToBeEditedClientSide = (ArrayList<String>) generatedList
					.get("contactsEdited");

			ArrayList<String> contactServerIdsToBeEditedServerSide = (ArrayList<String>) generatedList
					.get("editServerSide");

			ArrayList<String> contactServerIdsToBeEditedClientSideMultivalue = (ArrayList<String>) generatedList
					.get("conflictMultivalue");

			// Replaces the field exposed by getConflicts with this run's conflicts.
			conflicts = (ArrayList<Map<String, Contact>>) generatedList
					.get("editConflicts");

			/**
			 * Conflicting contacts are stored in the conflicts table and are
			 * not edited client side in the basic flow.
			 **/
			if (conflicts != null && conflicts.size() != 0) {
				// The conflict flag is written twice under the same key, once as a boolean and
				// once as the string "true".
				SharedPrefs.getInstance().setBoolean("conflict", true);
				SharedPrefs.getInstance().setString("conflict", "true");
				// Conflicting server contacts are stored in the app database with flag 1 and
				// removed from the basic edit list, so the first apply pass leaves them alone.
				contactServerIdsToBeEditedClientSide = removeFromContactServerIdsToBeEditedClientSide(
						contactServerIdsToBeEditedClientSide, conflicts,
						mDbAdapter);

			}

			// Applies the server side changes locally (basic flow, not for
			// conflicts)
			calledForConflict = false;

			// Basic pass: inserts new contacts, edits non-conflicting ones and deletes
			// server-deleted ones, returning client ids of contacts added from the single-value
			// conflict list.
			ArrayList<String> idsClientSideConflictSingleValue = applySynchOnPhoneAndAppDb(
					contactsToBeAddedClientSide_EditedServerSide,
					contactServerIdsToBeEditedClientSide,
					contactsServerIdsToBeDeletedClientSide,
					addedContactsServerSide,
					editedContactsServerSide,
					contactsToBeEditedClientSide,
					token,
					sessionId,
					contactServerIdsToBeEditedClientSideMultivalue,
					singleValueConflictToAddClientSide,
					calledForConflict);

			// Conflicting contacts are merged and applied locally
			if (conflicts != null && conflicts.size() != 0) {

				// Conflicts are applied as edits only, so their server ids also act as the
				// allow-list the edit loop checks.
				ArrayList<String> idsServerMergedContacts = new ArrayList<String>();
				ArrayList<Contact> mergedContacts = new ArrayList<Contact>();
				for (int t = 0; t < conflicts.size(); t++) {
					Contact mergedContact = createMergedContact(conflicts.get(t)
							.get("conflictClientContact"),
							conflicts.get(t).get(
									"conflictServerContact"));

					// Add the merged object to the list
					mergedContacts.add(mergedContact);
					idsServerMergedContacts.add(mergedContact
							.getContactIdServer());
				}
				// Second pass with only the merged contacts; every other list is empty so nothing
				// is inserted or deleted.
				calledForConflict = true;
				applySynchOnPhoneAndAppDb(new ArrayList<String>(),
						idsServerMergedContacts, new ArrayList<String>(),
						new ArrayList<Contact>(), new ArrayList<Contact>(),
						mergedContacts, token, sessionId,
						new ArrayList<String>(), new ArrayList<Contact>(),
						calledForConflict);

			}

			// Client ids returned by the basic pass are sent to the server as added contacts.
			for (int i = 0; i < idsClientSideConflictSingleValue.size(); i++) {
				addedContactsClientSide
						.add(idsClientSideConflictSingleValue.get(i));
			}
			if (!mDbAdapter.isDbOpen()) {
				mDbAdapter.open();
			}

			// Nothing to delete, add or edit on the server means the caller can skip sending.
			if ((contactServerIdsToBeDeletedServerSide.size() == 0)
					&& (addedContactsClientSide.size() == 0 && contactServerIdsToBeEditedServerSide
							.size() == 0)) {
				isChanged = false;
			}

			// With a null id list the empty JSONObject created at the top is returned unchanged.
			if (idsNotAddInJSONObject != null) {

				toSend = ldsh.generateJSONToBeSentInSyncTask(
						contactServerIdsToBeDeletedServerSide,
						addedContactsClientSide,
						contactServerIdsToBeEditedServerSide,
						idsNotAddInJSONObject);
			}
			// Collects ids of contacts whose images need handling, based on the final add and edit
			// lists.
			idsContactsWithImages = mDbAdapter.getContactIdsWithImage(
					addedContactsClientSide,
					contactServerIdsToBeEditedServerSide,
					editedContactsClientSide, originalContactsClientSide);

			// Removes local deletes from the app database; those being re-added because the server
			// edited them take the flagged delete path.
			applySynchOnAppDbForDeletingLocally(
					deletedContactsClientSide,
					contactsToBeAddedClientSide_EditedServerSide);

		} else {
			// Without reconciliation isChanged turns false only when all three local lists are
			// non-null and empty; a null list keeps it true.
			if ((deletedContactsClientSide != null
					&& deletedContactsClientSide.size() == 0)
					&& (addedContactsClientSide != null && addedContactsClientSide
							.size() == 0)
					&& (editedContactsClientSideIdsOnly != null && editedContactsClientSideIdsOnly
							.size() == 0)) {
				isChanged = false;
			}

			if (idsNotAddInJSONObject != null) {

				// A forced reset sends only local adds; local deletes and edits are passed as null
				// and dropped.
				if (checkIfNotEditAndDeleteFromDb.equals("y")) {
					toSend = ldsh.generateJSONToBeSentInSyncTask(null,
							addedContactsClientSide, null,
							idsNotAddInJSONObject);
				}

				else {
					toSend = ldsh.generateJSONToBeSentInSyncTask(
							deletedContactsClientSide,
							addedContactsClientSide,
							editedContactsClientSideIdsOnly,
							idsNotAddInJSONObject);
				}

			}
			idsContactsWithImages = mDbAdapter.getContactIdsWithImage(
					addedContactsClientSide, editedContactsClientSideIdsOnly,
					editedContactsClientSide, originalContactsClientSide);
			// A null second argument means every local delete is removed from the app database by
			// its server id.
			applySynchOnAppDbForDeletingLocally(deletedContactsClientSide, null);
		}

		if (mDbAdapter.isDbOpen()) {
			mDbAdapter.close();
		}
		// The adapter is closed just before this point whatever branch was taken.
		result.put("isChanged", isChanged);
		result.put("json", toSend);
		result.put("ids", idsContactsWithImages);

		return result;

	}

	/**
	 * For each server-added contact, phone contacts sharing its first name are compared with
	 * equals; the first match records a srv-id to clt-id mapping and the contact is dropped, while
	 * unmatched contacts are returned in their original order.
	 */
	private ArrayList<Contact> checkForExistingContacts(
			ArrayList<Contact> addedContactsServerSide) {
		ArrayList<Contact> returnArray = new ArrayList<Contact>();
		ArrayList<Map<String, String>> updatedClientServerMapping = new ArrayList<Map<String, String>>();
		for (int i = 0; i < addedContactsServerSide.size(); i++) {
			boolean found = false;

			// Candidates come only from first-name matches, so a duplicate with a different first
			// name is inserted as new.
			ArrayList<String> idsOfContactsToBeCompared = ldc
					.getIdsOfContactsToCompare(addedContactsServerSide.get(i)
							.getFirstName());
			for (int j = 0; j < idsOfContactsToBeCompared.size(); j++) {
				if (ldc.getContactFromPhone(idsOfContactsToBeCompared.get(j))
						.equals(addedContactsServerSide.get(i))) {
					Map<String, String> tmpMapping = new HashMap<String, String>();
					tmpMapping.put("srv-id",
							addedContactsServerSide.get(i).getContactIdServer());
					tmpMapping.put("clt-id",
							idsOfContactsToBeCompared.get(j));
					updatedClientServerMapping.add(tmpMapping);
					found = true;
					break;
				}
			}

			// Contacts with no matching phone contact are kept for insertion.
			if (!found) {
				returnArray.add(addedContactsServerSide.get(i));
			}

		}

		// Mappings are stored in one call and only when at least one match was found.
		if (updatedClientServerMapping != null
				&& updatedClientServerMapping.size() != 0) {
			ldc.insertClientServerMapping(updatedClientServerMapping);
		}

		return returnArray;
	}

	/**
	 * It stores the server side contacts involved in a conflict and removes
	 * their IDs from the list of server IDs to be edited client side (so those
	 * contacts will not be updated).
	 * 
	 * @param contactServerIdsToBeEditedClientSide
	 *            - the list of contacts id to be edited client-side
	 * @param conflictList
	 *            - the list of conflict detected of type Map containing the key
	 *            "conflictClientContact" which value is a clientSide Contact
	 *            and "conflictServerContact" and value is a serverSide Contact
	 * @return the <code>Arraylist<String></code> of IDs to be edited client
	 *         side, without the IDs of the contacts involved in a conflict.
	 */
	private ArrayList<String> removeFromContactServerIdsToBeEditedClientSide(
			ArrayList<String> contactServerIdsToBeEditedClientSide,
			ArrayList<Map<String, Contact>> conflictList,
			ContactDbAdapter dbAdapter) {

		// Server ids of all conflicting contacts; used to filter the edit list after each conflict
		// has been stored.
		ArrayList<String> serverConflictId = new ArrayList<String>();
		ArrayList<String> result = new ArrayList<String>();
		for (int i = 0; i < conflictList.size(); i++) {
			String serverId = conflictList.get(i)
					.get("conflictServerContact")
					.getContactIdServer();
			serverConflictId.add(serverId);
			if (!dbAdapter.isDbOpen()) {
				dbAdapter.open();
			}

			// Stores the server version of the contact with flag 1, opening the adapter first
			// because the previous iteration closed it.
			dbAdapter.insertContactIntoDb(
					conflictList.get(i).get("conflictServerContact"),
					1);
			// Closes the shared adapter on every iteration, so callers find it closed afterwards
			// and must reopen it.
			dbAdapter.close();
		}

		// Keeps order and drops every id that belongs to a conflict; for example edits [S1,S2,S3]
		// with conflicts [S2] give [S1,S3].
		for (int i = 0; i < contactServerIdsToBeEditedClientSide.size(); i++) {
			if (!serverConflictId.contains(contactServerIdsToBeEditedClientSide
					.get(i))) {
				result.add(contactServerIdsToBeEditedClientSide.get(i));
			}
		}

		return result;

	}

	private ArrayList<Contact> removeFromEditedContactsServerSide(
			ArrayList<Contact> editedContactsServerSide,
			ArrayList<String> contactsToBeAddedClientSide_EditedServerSide) {

		// Keeps server-edited contacts whose server id is not being re-added client side,
		// preserving order.
		ArrayList<Contact> result = new ArrayList<Contact>();

		for (int i = 0; i < editedContactsServerSide.size(); i++) {
			String serverId = editedContactsServerSide.get(i)
					.getContactIdServer();

			if (!contactsToBeAddedClientSide_EditedServerSide
					.contains(serverId)) {
				result.add(editedContactsServerSide.get(i));
			}
		}

		return result;
	}

	/**
	 * Manages the generation of contacts to be edited in client side and server
	 * side. A contact is to be edited on client side if it is edited on server
	 * side and not deleted on client side AND if no single value conflict
	 * occurred. A contact is to be edited server side if exists in client
	 * edited list and not deleted server side.
	 * 
	 * @param deletedContactsClientSide
	 *            - The list of contacts that are deleted in client side
	 * @param deletedContactsServerSide
	 *            - The list of contacts that are deleted in server side
	 * @param editedContactsClientSide
	 *            - The list of edited contacts in client side
	 * @param editedContactsServerSide
	 *            - The list of edited contacts in server side
	 * @param originalContactsClientSide
	 *            - The client side edited contacts before the edit
	 * @return <tt>map</tt> of edits in client and server side.
	 */
	private Map<String, Object> manageEditsGeneration(
			ArrayList<String> deletedContactsClientSide,
			ArrayList<String> deletedContactsServerSide,
			ArrayList<Contact> editedContactsClientSide,
			ArrayList<Contact> editedContactsServerSide,
			ArrayList<Contact> originalContactsClientSide) {

		// Result keys: contactsEdited, editServerSide, conflictMultivalue, conflictSinglevalue and
		// editConflicts.
		Map<String, Object> contactsToEdit = new HashMap<String, Object>();
		ArrayList<String> editClientSide = new ArrayList<String>();
		ArrayList<String> editServerSide = new ArrayList<String>();
		ArrayList<String> editClientSideMultiValue = new ArrayList<String>();
		// Local list that shadows the conflicts field; the caller copies it into the field from
		// the returned map.
		ArrayList<Map<String, Contact>> conflicts = new ArrayList<Map<String, Contact>>();

		/**
		 * For each contact edited server side that is also edited client side
		 * the single value fields are compared: a conflict is recorded, the
		 * contact is marked for a multi value update, or the client side
		 * changes are merged into the server side contact.
		 **/

		for (Contact aModifiedContactServerSide : editedContactsServerSide) {
			// Each server edit is matched by server id against local edits; the first match
			// decides conflict, multi-value update or merge.
			String editedServerSideContactId = aModifiedContactServerSide
					.getContactIdServer();
			Boolean conflict = false;

			// check if conflict
			for (int k = 0; k < editedContactsClientSide.size(); k++) {

				Contact aModifiedContactClientSide = editedContactsClientSide
						.get(k);
				String editedClientSideContactId = aModifiedContactClientSide
						.getContactIdServer();

				if (editedServerSideContactId.equals(editedClientSideContactId)) {

					// Reads the contact's current phone state through its server id; this, not the
					// edited copy, is stored as the client side of a conflict.
					LocalDatabaseHandler lh = new LocalDatabaseHandler(mContext);
					Contact localContact = lh
							.getContactFromServerId(editedClientSideContactId);

					// Let's take the original contact, for the current contact
					// so that it can be used for singlevalue changes for
					// merging
					Contact originalContact = null;

					// Looks up the pre-edit copy with the same server id; it stays null when no
					// original was captured.
					for (Contact aOriginalContact : originalContactsClientSide) {
						if (aOriginalContact.getContactIdServer().equals(
								editedClientSideContactId)) {
							originalContact = aOriginalContact;
							break;
						}

					}

					// Only the results "conflict", "noConflict" and "toBeUpdated" have effects;
					// any other result just ends the search with the contact still counted as a
					// client-side edit.
					String isConflict = Contact
							.compareSingleValueFields(localContact,
									aModifiedContactServerSide,
									aModifiedContactClientSide, originalContact);
					// A conflict is recorded and keeps the contact out of editClientSide below.
					if (isConflict.equals("conflict")) {
						conflict = true;

						Map<String, Contact> aConflict = new HashMap<String, Contact>();
						aConflict
								.put("conflictClientContact",
										localContact);

						// Gives the server contact the local client id so that the merge and later
						// writes can address the phone contact.
						aModifiedContactServerSide
								.setContactIdClient(localContact
										.getContactIdClient());

						aConflict
								.put("conflictServerContact",
										aModifiedContactServerSide);
						conflicts.add(aConflict);
						break;
					} else {

						if (isConflict.equals("noConflict")) {

							// The contact is edited client side in multi-value mode: the apply
							// step then only adds missing phones, emails, addresses, organizations
							// and urls instead of replacing them.
							editClientSideMultiValue
									.add(editedServerSideContactId);
							break;
						}

						else if (isConflict.equals("toBeUpdated")) {

							// Merge: each non-null client single-value field overrides the server
							// value, then each multi-value list becomes the server list plus
							// original and client entries not already on it.
							if (aModifiedContactClientSide.getFirstName() != null) {
								aModifiedContactServerSide
										.setFirstName(aModifiedContactClientSide
												.getFirstName());
							}

							if (aModifiedContactClientSide.getLastName() != null) {
								aModifiedContactServerSide
										.setLastName(aModifiedContactClientSide
												.getLastName());
							}

							if (aModifiedContactClientSide.getMiddleName() != null) {
								aModifiedContactServerSide
										.setMiddleName(aModifiedContactClientSide
												.getMiddleName());
							}
							if (aModifiedContactClientSide.getPrefix() != null) {
								aModifiedContactServerSide
										.setPrefix(aModifiedContactClientSide
												.getPrefix());
							}
							if (aModifiedContactClientSide.getBirthday() != null) {
								aModifiedContactServerSide
										.setBirthday(aModifiedContactClientSide
												.getBirthday());
							}
							if (aModifiedContactClientSide.getNote() != null) {
								aModifiedContactServerSide
										.setNote(aModifiedContactClientSide
												.getNote());
							}
							if (aModifiedContactClientSide.getNickName() != null) {
								aModifiedContactServerSide
										.setNickName(aModifiedContactClientSide
												.getNickName());
							}
							if (aModifiedContactClientSide.getPhotoHash() != null) {
								aModifiedContactServerSide
										.setPhotoHash(aModifiedContactClientSide
												.getPhotoHash());
							}
							// Example for phones: server [A], original [A,B], client [A,C] give
							// tmpPhones [B,C] and a final list [A,B,C].
							if (((aModifiedContactClientSide.getPhones() != null && aModifiedContactClientSide
									.getPhones().size() != 0) || (originalContact
									.getPhones() != null && originalContact
									.getPhones().size() != 0))) {

								// The server contact's own list is extended in place rather than
								// copied.
								ArrayList<ContactPhone> phones = aModifiedContactServerSide
										.getPhones();
								ArrayList<ContactPhone> tmpPhones = new ArrayList<ContactPhone>();

								// Original entries are compared by number and by the other fields;
								// only those absent from the server list are kept.
								if (originalContact.getPhones() != null) {
									for (int p = 0; p < originalContact
											.getPhones().size(); p++) {
										ContactPhone tmpOriginalPhone = originalContact
												.getPhones().get(p);
										boolean found = false;
										if (phones != null) {
											for (int p1 = 0; p1 < phones.size(); p1++) {

												if (ContactPhone
														.checkIfPhoneNumberIsEqual(
																tmpOriginalPhone,
																phones.get(p1))
														&& ContactPhone
																.checkIfIsEqual(
																		tmpOriginalPhone,
																		phones.get(p1))) {
													found = true;
													break;
												}
											}
										}

										if (!found) {
											tmpPhones.add(tmpOriginalPhone);
										}

									}

								}

								// Client entries absent from the server list are appended after
								// the original ones.
								if (aModifiedContactClientSide.getPhones() != null) {
									for (int p = 0; p < aModifiedContactClientSide
											.getPhones().size(); p++) {
										ContactPhone tmpModifiedPhone = aModifiedContactClientSide
												.getPhones().get(p);
										boolean found = false;
										if (phones != null) {
											for (int p1 = 0; p1 < phones.size(); p1++) {
												if (ContactPhone
														.checkIfPhoneNumberIsEqual(
																tmpModifiedPhone,
																phones.get(p1))
														&& ContactPhone
																.checkIfIsEqual(
																		tmpModifiedPhone,
																		phones.get(p1))) {
													found = true;
													break;
												}
											}
										}
										if (!found) {
											tmpPhones.add(tmpModifiedPhone);
										}
									}
								}

								// A server contact with no phones gets a new list so the collected
								// entries can be added.
								if (phones == null) {
									phones = new ArrayList<ContactPhone>();
								}
								phones.addAll(tmpPhones);

								aModifiedContactServerSide.setPhones(phones);
							}
							// Organizations, emails, urls and addresses follow the same union as
							// phones, using their own equality helpers.
							if (((aModifiedContactClientSide
									.getOrganizations() != null && aModifiedContactClientSide
									.getOrganizations().size() != 0) || (originalContact
									.getOrganizations() != null && originalContact
									.getOrganizations().size() != 0))) {

								ArrayList<ContactOrganization> organizations = aModifiedContactServerSide
										.getOrganizations();
								ArrayList<ContactOrganization> tmpOrganizations = new ArrayList<ContactOrganization>();

								if (originalContact.getOrganizations() != null) {
									for (int p = 0; p < originalContact
											.getOrganizations().size(); p++) {
										ContactOrganization tmpOriginalOrganization = originalContact
												.getOrganizations().get(p);
										boolean found = false;
										if (organizations != null) {
											for (int p1 = 0; p1 < organizations
													.size(); p1++) {

												if (ContactOrganization
														.checkIfOrganizationIsEqual(
																tmpOriginalOrganization,
																organizations
																		.get(p1))) {

													found = true;
													break;
												}
											}
										}

										if (!found) {
											tmpOrganizations
													.add(tmpOriginalOrganization);
										}
									}

								}

								if (aModifiedContactClientSide
										.getOrganizations() != null) {
									for (int p = 0; p < aModifiedContactClientSide
											.getOrganizations().size(); p++) {
										ContactOrganization tmpModifiedOrganization = aModifiedContactClientSide
												.getOrganizations().get(p);
										boolean found = false;

										if (organizations != null) {
											for (int p1 = 0; p1 < organizations
													.size(); p1++) {
												if (ContactOrganization
														.checkIfOrganizationIsEqual(
																tmpModifiedOrganization,
																organizations
																		.get(p1))) {
													found = true;
													break;
												}

											}
										}
										if (!found) {
											tmpOrganizations
													.add(tmpModifiedOrganization);
										}
									}
								}

								if (organizations == null) {
									organizations = new ArrayList<ContactOrganization>();
								}
								organizations.addAll(tmpOrganizations);
								aModifiedContactServerSide
										.setOrganizations(organizations);
							}
							if (((aModifiedContactClientSide.getEmails() != null && aModifiedContactClientSide
									.getEmails().size() != 0) || (originalContact
									.getEmails() != null && originalContact
									.getEmails().size() != 0))) {

								ArrayList<ContactEmail> emails = aModifiedContactServerSide
										.getEmails();
								ArrayList<ContactEmail> tmpEmails = new ArrayList<ContactEmail>();

								if (originalContact.getEmails() != null) {
									for (int p = 0; p < originalContact
											.getEmails().size(); p++) {
										ContactEmail tmpOriginalEmail = originalContact
												.getEmails().get(p);
										boolean found = false;

										if (emails != null) {
											for (int p1 = 0; p1 < emails.size(); p1++) {
												if (ContactEmail
														.checkIfEmailAddressIsEqual(
																tmpOriginalEmail,
																emails.get(p1))
														&& ContactEmail
																.checkIfIsEqual(
																		tmpOriginalEmail,
																		emails.get(p1))) {
													found = true;
													break;
												}
											}
										}

										if (!found) {
											tmpEmails.add(tmpOriginalEmail);
										}
									}

								}

								if (aModifiedContactClientSide.getEmails() != null) {
									for (int p = 0; p < aModifiedContactClientSide
											.getEmails().size(); p++) {
										ContactEmail tmpModifiedEmail = aModifiedContactClientSide
												.getEmails().get(p);
										boolean found = false;
										if (emails != null) {
											for (int p1 = 0; p1 < emails.size(); p1++) {
												if (ContactEmail
														.checkIfEmailAddressIsEqual(
																tmpModifiedEmail,
																emails.get(p1))
														&& ContactEmail
																.checkIfIsEqual(
																		tmpModifiedEmail,
																		emails.get(p1))) {

													found = true;
													break;
												}
											}
										}
										if (!found) {
											tmpModifiedEmail
													.setType(tmpModifiedEmail
															.getType());
											tmpEmails.add(tmpModifiedEmail);
										}
									}
								}
								if (emails == null) {
									emails = new ArrayList<ContactEmail>();
								}
								emails.addAll(tmpEmails);

								aModifiedContactServerSide.setEmails(emails);
							}
							if (((aModifiedContactClientSide.getUrls() != null && aModifiedContactClientSide
									.getUrls().size() != 0) || (originalContact
									.getUrls() != null && originalContact
									.getUrls().size() != 0))) {

								ArrayList<ContactUrl> urls = aModifiedContactServerSide
										.getUrls();
								ArrayList<ContactUrl> tmpUrls = new ArrayList<ContactUrl>();

								if (originalContact.getUrls() != null) {
									for (int p = 0; p < originalContact
											.getUrls().size(); p++) {
										ContactUrl tmpOriginalUrl = originalContact
												.getUrls().get(p);
										boolean found = false;
										if (urls != null) {
											for (int p1 = 0; p1 < urls.size(); p1++) {
												if (ContactUrl
														.checkIfUrlIsEqual(
																tmpOriginalUrl,
																urls.get(p1))
														&& ContactUrl
																.checkIfIsEqual(
																		tmpOriginalUrl,
																		urls.get(p1))) {

													found = true;
													break;
												}
											}
										}

										if (!found) {
											tmpUrls.add(tmpOriginalUrl);
										}
									}

								}

								if (aModifiedContactClientSide.getUrls() != null) {
									for (int p = 0; p < aModifiedContactClientSide
											.getUrls().size(); p++) {
										ContactUrl tmpModifiedUrl = aModifiedContactClientSide
												.getUrls().get(p);
										boolean found = false;
										if (urls != null) {
											for (int p1 = 0; p1 < urls.size(); p1++) {
												if (ContactUrl
														.checkIfUrlIsEqual(
																tmpModifiedUrl,
																urls.get(p1))
														&& ContactUrl
																.checkIfIsEqual(
																		tmpModifiedUrl,
																		urls.get(p1))) {
													found = true;
													break;
												}
											}
										}
										if (!found) {
											tmpUrls.add(tmpModifiedUrl);
										}
									}
								}
								if (urls == null) {
									urls = new ArrayList<ContactUrl>();
								}
								urls.addAll(tmpUrls);
								aModifiedContactServerSide.setUrls(urls);
							}
							if (((aModifiedContactClientSide.getAddresses() != null && aModifiedContactClientSide
									.getAddresses().size() != 0) || (originalContact
									.getAddresses() != null && originalContact
									.getAddresses().size() != 0))) {

								ArrayList<ContactAddress> addresses = aModifiedContactServerSide
										.getAddresses();
								ArrayList<ContactAddress> tmpAddresses = new ArrayList<ContactAddress>();

								if (originalContact.getAddresses() != null) {
									for (int p = 0; p < originalContact
											.getAddresses().size(); p++) {
										ContactAddress tmpOriginalAddress = originalContact
												.getAddresses().get(p);
										boolean found = false;

										if (addresses != null) {
											for (int p1 = 0; p1 < addresses
													.size(); p1++) {
												if (ContactAddress
														.checkIfAddressesAreEqual(
																tmpOriginalAddress,
																addresses
																		.get(p1))) {
													found = true;
													break;
												}
											}
										}

										if (!found) {
											tmpAddresses.add(tmpOriginalAddress);
										}
									}

								}

								if (aModifiedContactClientSide.getAddresses() != null) {
									for (int p = 0; p < aModifiedContactClientSide
											.getAddresses().size(); p++) {
										ContactAddress tmpModifiedaAddress = aModifiedContactClientSide
												.getAddresses().get(p);
										boolean found = false;
										if (addresses != null) {
											for (int p1 = 0; p1 < addresses
													.size(); p1++) {
												if (ContactAddress
														.checkIfAddressesAreEqual(
																tmpModifiedaAddress,
																addresses
																		.get(p1))) {
													found = true;
													break;
												}
											}
										}

										if (!found) {
											tmpModifiedaAddress
													.setType(tmpModifiedaAddress
															.getType());
											tmpAddresses
													.add(tmpModifiedaAddress);
										}
									}
								}
								if (addresses == null) {
									addresses = new ArrayList<ContactAddress>();
								}
								addresses.addAll(tmpAddresses);

								aModifiedContactServerSide
										.setAddresses(addresses);
							}
							// The caller's client edit entry becomes the merged server contact, so
							// the data sent back carries the merge.
							editedContactsClientSide.set(k,
									aModifiedContactServerSide);

						}
						// Only the first local edit with a matching server id is considered.
						break;
					}

				}
			}

			// A server edit is applied locally unless the contact was deleted locally or is in
			// conflict.
			if (!deletedContactsClientSide.contains(editedServerSideContactId)
					&& !conflict) {
				editClientSide.add(editedServerSideContactId);

			}
		}

		// Every local edit whose contact was not deleted on the server is sent as a server-side
		// edit.
		for (Contact contact : editedContactsClientSide) {
			String editedClientSideContactId = contact.getContactIdServer();
			for (Contact contact1 : editedContactsServerSide) {
				String editedServerSideContactId = contact1
						.getContactIdServer();
				if (editedClientSideContactId.equals(editedServerSideContactId)) {
					break;
				}
			}
			if (!deletedContactsServerSide.contains(editedClientSideContactId)) {
				editServerSide.add(editedClientSideContactId);
			}
		}

		// The returned lists reference the same objects the caller passed, including the rewritten
		// client edit list under conflictSinglevalue.
		contactsToEdit.put("contactsEdited", editClientSide);
		contactsToEdit.put("editServerSide", editServerSide);
		contactsToEdit.put("conflictMultivalue",
				editClientSideMultiValue);
		contactsToEdit.put("conflictSinglevalue",
				editedContactsClientSide);
		contactsToEdit.put("editConflicts", conflicts);

		return contactsToEdit;
	}

	/**
	 * Manages the generation of contacts to be deleted in client side and
	 * server side.
	 * 
	 * @param deletedContactsClientSide
	 *            - The list of contacts that are deleted in client side.
	 * @param deletedContactsServerSide
	 *            - The list of contacts that are deleted in server side.
	 * @param editedContactsClientSide
	 *            - The list of edited contacts in client side.
	 * @param editedContactsServerSide
	 *            - The list of edited contacts in server side.
	 * @return <tt>map</tt> of deletes in client and server side.
	 */
	private Map<String, ArrayList<String>> manageDeletsGeneration(
			ArrayList<String> deletedContactsClientSide,
			ArrayList<String> deletedContactsServerSide,
			ArrayList<Contact> editedContactsClientSide,
			ArrayList<Contact> editedContactsServerSide) {

		// Keys in the result: contactsDeleted (delete locally, server ids), deleteServerSide
		// (server ids), contactsAddedFromClient (client ids to add on the server) and
		// contactsAddedFromServer (server ids to recreate locally).
		Map<String, ArrayList<String>> contactsToDelete = new HashMap<String, ArrayList<String>>();
		ArrayList<String> deleteClientSide = new ArrayList<String>();
		ArrayList<String> deleteServerSide = new ArrayList<String>();
		ArrayList<String> addClientSide = new ArrayList<String>();
		ArrayList<String> addServerSide = new ArrayList<String>();

		int clientSideSize = deletedContactsClientSide.size();
		int serverSideSize = deletedContactsServerSide.size();

		/**
		 * Contacts contained in deletedContactsServerSide and NOT contained in
		 * deletedContactsClientSide
		 **/
		for (int i = 0; i < serverSideSize; i++) {
			// Ids deleted on both sides land in no list, since nothing remains to do.
			if (!deletedContactsClientSide
					.contains(deletedContactsServerSide.get(i))) {
				// Example: server deletes S1 and S2 while S2 was edited locally, giving
				// deleteClientSide [S1] and addServerSide [client id of S2].
				String serverSideId = deletedContactsServerSide.get(i);
				// check if no conflict
				if (!deleteConflict(serverSideId, editedContactsClientSide)) {
					// add contact in contacts to be deleted in client side
					deleteClientSide.add(serverSideId);
				} else {
					if (!mDbAdapter.isDbOpen()) {
						mDbAdapter.open();
					}
					// The contact is re-added server side by its client id, looked up through the
					// id mapping.
					String clientId = mDbAdapter
							.fetchClientIdByServerId(serverSideId);
					// add contact in contacts to be added in server side
					addServerSide.add(clientId);
					if (mDbAdapter.isDbOpen()) {
						mDbAdapter.close();
					}
				}

			}
		}

		/**
		 * Contacts contained in deletedContactsClientSide and NOT contained in
		 * deletedContactsServerSide
		 **/
		for (int i = 0; i < clientSideSize; i++) {
			// Mirror case: a local delete is sent to the server unless the server edited the
			// contact, in which case it is recreated locally.
			if (!deletedContactsServerSide
					.contains(deletedContactsClientSide.get(i))) {
				String serverSideId = deletedContactsClientSide.get(i);
				// check if not a conflict
				if (!deleteConflict(serverSideId, editedContactsServerSide)) {
					// add contact in contacts to be deleted in server side
					deleteServerSide.add(serverSideId);
				} else {
					// The id stored here is the server id, which the apply step resolves against
					// the server edit list.
					addClientSide.add(serverSideId);
				}
			}
		}

		// Note the cross-naming: contactsAddedFromClient holds the addServerSide list and
		// contactsAddedFromServer holds addClientSide.
		contactsToDelete.put("contactsDeleted", deleteClientSide);
		contactsToDelete.put("deleteServerSide", deleteServerSide);
		contactsToDelete.put("contactsAddedFromClient",
				addServerSide);
		contactsToDelete.put("contactsAddedFromServer",
				addClientSide);
		return contactsToDelete;
	}

	/**
	 * Checks if a deleted contact is present in a list of edited contacts. It
	 * is used to check conflict state.
	 * 
	 * @param serverSideId
	 *            - The server ID of the deleted contact.
	 * @param editedContactsArray
	 *            - The list of edited contacts on the other side.
	 * @return <tt>boolean</tt> true if the contact is edited in the
	 *         editedContactsArray otherwise false.
	 */
	private boolean deleteConflict(String serverSideId,
			ArrayList<Contact> editedContactsArray) {
		// Linear scan by server id; true means the same contact was edited on the other side.
		for (Contact aEditedContact : editedContactsArray) {
			if (aEditedContact.getContactIdServer().equals(serverSideId)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Gets the very first JSONObject content and parse its content.
	 * 
	 * @param phonebook
	 *            - JSON Object content id list of map.
	 * @return Map containing the following couples <String, ArrayList>:
	 *         - ["contactsDeleted", server IDs of hidden contacts]; -
	 *         ["contactsAddedFromServer", contacts not yet known locally]; -
	 *         ["contactsEdited", contacts already known locally]; null on a
	 *         JSON error.
	 */
	public Map<String, Object> parseContactChangesJson(JSONObject phonebook) {
		// Splits the change log into deletions, unknown contacts and known contacts; missing
		// sections yield empty lists.
		Map<String, Object> contactsChangesMaps = new HashMap<String, Object>();

		ArrayList<String> deletedFromServer = new ArrayList<String>();
		ArrayList<Contact> editedFromServer = new ArrayList<Contact>();
		ArrayList<Contact> addedFromServer = new ArrayList<Contact>();

		try {
			if (phonebook.has("phonebook")) {
				JSONObject jsonPhonebook = phonebook
						.getJSONObject("phonebook");
				if (jsonPhonebook.has("contact-list")) {

					JSONArray contactsArray = (JSONArray) jsonPhonebook
							.get("contact-list");

					for (int i = 0; i < contactsArray.length(); i++) {
						JSONObject json_contact = contactsArray
								.getJSONObject(i);

						// Hidden entries are server-side deletions; only their server id is kept.
						String hidden = json_contact.optString(
								"hidden", null);
						// check if the contact is marked as hidden
						if (hidden != null
								&& hidden.equals("y")) {
							// optString without a fallback yields "" when srv-id is absent.
							String serverId = json_contact
									.optString("srv-id");

							deletedFromServer.add(serverId);

						} else {
							Contact contact = new Contact();

							// Missing single-value fields become null here, which the apply step
							// reads as absent: it inserts nothing for them and, on edit, deletes
							// the existing nickname, birthday or note rows.
							contact.setContactIdClient(json_contact.optString(
									"clt-id", null));
							contact.setContactIdServer(json_contact.optString(
									"srv-id", null));
							contact.setSrc(json_contact.optString(
									"src", null));
							contact.setFirstName(json_contact.optString(
									"first-name",
									null));
							contact.setLastName(json_contact.optString(
									"last-name", null));
							contact.setMiddleName(json_contact.optString(
									"middle-name",
									null));
							contact.setPrefix(json_contact.optString(
									"prefix", null));
							contact.setNickName(json_contact.optString(
									"nickname", null));
							// The thumbnail value serves both as photo id for downloading and as
							// photo hash for comparison.
							contact.setPhotoId(json_contact.optString(
									"thumbnail", null));
							contact.setPhotoHash(json_contact.optString(
									"thumbnail", null));
							contact.setBirthday(json_contact.optString(
									"birthday", null));
							contact.setNote(json_contact.optString(
									"note", null));

							if (json_contact.has("organization")) {
								JSONArray json_organizationsArray = json_contact
										.getJSONArray("organization");
								ArrayList<ContactOrganization> contactOrganizationsArraylist = new ArrayList<ContactOrganization>();

								for (int j = 0; j < json_organizationsArray
										.length(); j++) {
									ContactOrganization organization = new ContactOrganization();

									JSONObject json_organization = json_organizationsArray
											.getJSONObject(j);
									organization
											.setName(json_organization
													.optString("name", null));
									organization
											.setTitle(json_organization
													.optString("title", null));
									contactOrganizationsArraylist
											.add(organization);
								}

								contact.setOrganizations(contactOrganizationsArraylist);

							}

							if (json_contact.has("phone")) {

								JSONArray json_phonesArray = json_contact
										.getJSONArray("phone");
								ArrayList<ContactPhone> contactPhonesArraylist = new ArrayList<ContactPhone>();
								for (int j = 0; j < json_phonesArray.length(); j++) {

									ContactPhone phone = new ContactPhone();
									JSONObject json_phone = json_phonesArray
											.getJSONObject(j);
									phone.setValue(json_phone.optString(
											"value", null));
									String type = json_phone
											.optString("type", null);
									// A label is read only for the "custom" type; other types keep
									// the default label.
									if ("custom".equals(type)) {
										phone.setLabel(json_phone
												.optString("label", null));
									}
									// A missing type passes null to Mappings, whose result is
									// stored as given.
									int typeAsInt = Mappings
											.getPhoneTypeAsInt(type);
									phone.setType(typeAsInt);

									contactPhonesArraylist.add(phone);

								}
								contact.setPhones(contactPhonesArraylist);

							}

							if (json_contact.has("email")) {

								JSONArray json_emailsArray = json_contact
										.getJSONArray("email");
								ArrayList<ContactEmail> contactEmailsArraylist = new ArrayList<ContactEmail>();

								for (int j = 0; j < json_emailsArray.length(); j++) {
									ContactEmail email = new ContactEmail();

									JSONObject json_email = json_emailsArray
											.getJSONObject(j);
									email.setValue(json_email.optString(
											"value", null));
									String type = json_email
											.optString("type", null);
									if ("custom".equals(type)) {
										email.setLabel(json_email
												.optString("label", null));
									}
									email.setType(Mappings
											.getEmailTypeAsInt(type));

									contactEmailsArraylist.add(email);

								}

								contact.setEmails(contactEmailsArraylist);
							}

							if (json_contact.has("url")) {
								JSONArray json_urlsArray = json_contact
										.getJSONArray("url");
								ArrayList<ContactUrl> contactUrlsArraylist = new ArrayList<ContactUrl>();
								for (int j = 0; j < json_urlsArray.length(); j++) {
									ContactUrl url = new ContactUrl();
									JSONObject json_url = json_urlsArray
											.getJSONObject(j);
									url.setValue(json_url.optString(
											"value", null));
									String type = json_url
											.optString("type", null);
									if ("custom".equals(type)) {
										url.setLabel(json_url
												.optString("label", null));
									}
									url.setType(Mappings.getUrlTypeAsInt(type));

									contactUrlsArraylist.add(url);

								}

								contact.setUrls(contactUrlsArraylist);
							}

							if (json_contact.has("address")) {

								JSONArray json_addressesArray = json_contact
										.getJSONArray("address");

								ArrayList<ContactAddress> contactAddressesArraylist = new ArrayList<ContactAddress>();

								for (int j = 0; j < json_addressesArray.length(); j++) {
									ContactAddress address = new ContactAddress();

									JSONObject json_address = json_addressesArray
											.getJSONObject(j);

									String city = json_address
											.optString("city", null);
									String country = json_address
											.optString("country", null);
									String postcode = json_address
											.optString("postcode", null);
									String region = json_address
											.optString("state", null);
									String street = json_address
											.optString("street", null);
									String type = json_address
											.optString("type", null);
									String label = null;
									if ("custom".equals(type)) {
										label = json_address
												.optString("label", null);
									}

									// Empty address parts are not set, matching how
									// parseRestoreContactsJson treats them.
									if (city != null && !city.equals("")) {
										address.setCity(city);
									}

									if (country != null && !country.equals("")) {
										address.setCountry(country);
									}
									if (postcode != null
											&& !postcode.equals("")) {
										address.setPostcode(postcode);
									}
									if (region != null && !region.equals("")) {
										address.setRegion(region);
									}
									if (street != null && !street.equals("")) {
										address.setStreet(street);
									}
									if (type != null && !type.equals("")) {
										address.setType(Mappings
												.getAddressTypeAsInt(type));
									}
									if (label != null && !label.equals("")) {
										address.setLabel(label);
									}
									contactAddressesArraylist.add(address);
								}

								contact.setAddresses(contactAddressesArraylist);

							}
							// Whether the server id is already mapped locally decides add or edit;
							// the adapter is opened and closed around each contact.
							if (!mDbAdapter.isDbOpen()) {
								mDbAdapter.open();
							}
							// A contact whose server ID is already known
							// locally is an edit, otherwise it is an add
							if (!mDbAdapter.isServerId(contact
									.getContactIdServer())) {
								// Unknown server ids become adds; checkForExistingContacts may
								// still match them to phone contacts later.
								addedFromServer.add(contact);
							}

							else {
								editedFromServer.add(contact);
							}
							mDbAdapter.close();

						}

					}

				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// A JSON error discards everything parsed so far.
			return null;
		}
		contactsChangesMaps.put("contactsDeleted",
				deletedFromServer);
		contactsChangesMaps.put("contactsAddedFromServer",
				addedFromServer);
		contactsChangesMaps.put("contactsEdited",
				editedFromServer);

		return contactsChangesMaps;
	}

	private ArrayList<String> applySynchOnPhoneAndAppDb(
			ArrayList<String> contactsToBeAddedClientSide_EditedServerSide,
			ArrayList<String> contactServerIdsToBeEditedClientSide,
			ArrayList<String> contactsServerIdsToBeDeletedClientSide,
			ArrayList<Contact> addedContactsServerSide,
			ArrayList<Contact> editedContactsServerSide,
			ArrayList<Contact> contactsToBeEditedClientSide, String token,
			String sessionId, ArrayList<String> contactServerIdsToBeEditedClientSideMultivalue,
			ArrayList<Contact> singleValueConflictToAddClientSide,
			boolean calledFromConflict) {

		// Client ids created for contacts from the single-value conflict list, returned to the
		// caller.
		ArrayList<String> result = new ArrayList<String>();
		ArrayList<Contact> addedContactsList = new ArrayList<Contact>();
		// Thumbnails that could not be downloaded
		ArrayList<String> contactIdsLostThumbnails = new ArrayList<String>();
		// Pairs of srv-id and thumbnail for edits whose thumbnail download failed; passed on to
		// writeContactToApplicationDb.
		ArrayList<Map<String, String>> contactMapLostThumbnails = new ArrayList<Map<String, String>>();

		// Insert operations for the current batch; reset after each flush.
		ArrayList<ContentProviderOperation> opsAddContacts = new ArrayList<ContentProviderOperation>();
		
		// These operation counters are only logged.
		int insertingOperations = 0;
		// Set when an insert batch is rejected, so no new client IDs are read back and mapped.
		boolean insertFailed = false;
		// Counts every contact the loop handles, stored below as addedLastSync.
		int addedContacts = 0;
		
		// Loop over the list of contacts to be added client side.
		for (int i = 0; i < addedContactsServerSide.size()
				+ contactsToBeAddedClientSide_EditedServerSide.size()
				+ singleValueConflictToAddClientSide.size(); i++) {
			
			// The loop index runs over three lists joined end to end: server adds, then re-added
			// server-edited ids, then single-value conflict contacts; with sizes 2, 1 and 1,
			// indexes 0-1 read the first list, 2 reads the second at 0, 3 reads the third at 0.
			addedContacts++;

			Contact aContact = null;
			if (i < addedContactsServerSide.size()) {
				aContact = addedContactsServerSide.get(i);
			} else if ((i >= addedContactsServerSide.size())
					&& (i < (addedContactsServerSide.size() + contactsToBeAddedClientSide_EditedServerSide
							.size()))) {
				// A re-added id is resolved by searching the server edit list for the contact with
				// that server id.
				for (Contact contact : editedContactsServerSide) {
					if (contact.getContactIdServer().equals(
							contactsToBeAddedClientSide_EditedServerSide
									.get(i - addedContactsServerSide.size()))) {
						aContact = contact;
						break;
					}
				}
			} else {
				aContact = singleValueConflictToAddClientSide
						.get(i
								- (addedContactsServerSide.size() + contactsToBeAddedClientSide_EditedServerSide
										.size()));
			}

			// Insertion order is kept here and is used later to match client ids back to contacts.
			addedContactsList.add(aContact);

			String firstName, lastName, middleName, prefix, birthday, note, nickname, serverContactId, photoId;

			serverContactId = aContact.getContactIdServer();
			firstName = aContact.getFirstName();
			lastName = aContact.getLastName();
			middleName = aContact.getMiddleName();
			prefix = aContact.getPrefix();
			nickname = aContact.getNickName();
			birthday = aContact.getBirthday();
			note = aContact.getNote();
			photoId = aContact.getPhotoId();
			// Index of the raw contact insert inside the current batch; every data row below
			// back-references it so the provider fills in the raw contact id created by the same
			// applyBatch.
			int newLocalContactId = opsAddContacts.size();

			// With no account name the literal string "null" is stored as account type and name.
			if (mAccountName != null) {

				opsAddContacts.add(ContentProviderOperation
						.newInsert(RawContacts.CONTENT_URI)
						.withValue(RawContacts.ACCOUNT_TYPE, mAccountType)
						.withValue(RawContacts.ACCOUNT_NAME, mAccountName)
						.withValue(RawContacts.AGGREGATION_MODE,
								RawContacts.AGGREGATION_MODE_DEFAULT).build());

			} else {

				opsAddContacts.add(ContentProviderOperation
						.newInsert(RawContacts.CONTENT_URI)
						.withValue(RawContacts.ACCOUNT_TYPE, "null")
						.withValue(RawContacts.ACCOUNT_NAME, "null")
						.withValue(RawContacts.AGGREGATION_MODE,
								RawContacts.AGGREGATION_MODE_DEFAULT).build());

			}

			// Insert contact name
			opsAddContacts
					.add(ContentProviderOperation
							.newInsert(ContactsContract.Data.CONTENT_URI)
							.withValueBackReference(Data.RAW_CONTACT_ID,
									newLocalContactId)
							.withValue(
									Data.MIMETYPE,
									StructuredName.CONTENT_ITEM_TYPE)
							.withValue(StructuredName.GIVEN_NAME, firstName)
							.withValue(StructuredName.FAMILY_NAME, lastName)
							.withValue(StructuredName.MIDDLE_NAME, middleName)
							.withValue(StructuredName.PREFIX, prefix).build());

			// Insert nickname into contact
			if (nickname != null) {

				// Each optional single-value row is inserted only when its value is non-null.
				ArrayList<ContentProviderOperation> opsAddNick = new ArrayList<ContentProviderOperation>();
				opsAddNick.add(ContentProviderOperation
						.newInsert(ContactsContract.Data.CONTENT_URI)
						.withValueBackReference(RawContacts.Data.RAW_CONTACT_ID,
								newLocalContactId)
						.withValue(Data.MIMETYPE,
								Nickname.CONTENT_ITEM_TYPE)
						.withValue(Nickname.NAME, nickname).build());

				opsAddContacts.addAll(opsAddNick);
			}

			// Insert birthday.
			if (birthday != null) {
				// Birthdays are stored as Event rows of TYPE_BIRTHDAY with the server's string as
				// start date.
				ArrayList<ContentProviderOperation> opsAddEvent = new ArrayList<ContentProviderOperation>();
				opsAddEvent.add(ContentProviderOperation
						.newInsert(ContactsContract.Data.CONTENT_URI)
						.withValueBackReference(RawContacts.Data.RAW_CONTACT_ID,
								newLocalContactId)
						.withValue(Data.MIMETYPE,
								Event.CONTENT_ITEM_TYPE)
						.withValue(Event.START_DATE, birthday)
						.withValue(Event.TYPE, Event.TYPE_BIRTHDAY).build());

				opsAddContacts.addAll(opsAddEvent);

			}

			// Insert note into contact.
			if (note != null) {
				ArrayList<ContentProviderOperation> opsAddNote = new ArrayList<ContentProviderOperation>();
				opsAddNote.add(ContentProviderOperation
						.newInsert(ContactsContract.Data.CONTENT_URI)
						.withValueBackReference(RawContacts.Data.RAW_CONTACT_ID,
								newLocalContactId)
						.withValue(Data.MIMETYPE,
								Note.CONTENT_ITEM_TYPE)
						.withValue(Note.NOTE, note).build());
				opsAddContacts.addAll(opsAddNote);

			}

			// Add thumbnail
			if ((photoId != null) && !photoId.equals("")) {
				// Thumbnails are downloaded synchronously, one request per contact, while the
				// batch is being built.
				GetThumbnail getThumbnail = new GetThumbnail(mContext);
				Map<String, Object> resultMap = new HashMap<String, Object>();
				// The download result map carries the bytes under "photo"; getResponseCode is read
				// afterwards on failure.
				resultMap = getThumbnail.getThumbnailFromId(photoId, token,
						sessionId, false, POST_CONTENT_TYPE_HEADER);
				byte[] photo = (byte[]) resultMap
						.get("photo");

				if (photo != null && photo.length != 0) {
					Utils.logPB("Starting saving image");
					// Copies through a 1024-byte buffer, which yields exactly the downloaded
					// bytes.
					InputStream photoInputStream = new ByteArrayInputStream(photo);
					ByteArrayOutputStream stream = new ByteArrayOutputStream();

					byte[] temp = new byte[1024];
					try {
						for (int read = photoInputStream.read(temp); read > 0; read = photoInputStream
								.read(temp)) {
							stream.write(temp, 0, read);
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
					Utils.logPB("Finishing decoding");

					// The stream is never null here; only the size check has an effect.
					if (stream != null && stream.size() > 0) {

						ArrayList<ContentProviderOperation> opsPhoto = new ArrayList<ContentProviderOperation>();
						// The photo row is marked super primary so it becomes the contact's
						// default photo.
						opsPhoto.add(ContentProviderOperation
								.newInsert(ContactsContract.Data.CONTENT_URI)
								.withValueBackReference(Data.RAW_CONTACT_ID,
										newLocalContactId)
								.withValue(ContactsContract.Data.IS_SUPER_PRIMARY, 1)
								.withValue(Data.MIMETYPE,
										Photo.CONTENT_ITEM_TYPE)
								.withValue(Photo.PHOTO, stream.toByteArray())
								.build());

						opsAddContacts.addAll(opsPhoto);
					}
				} else {

					// The thumbnail could not be downloaded: remember it so
					// that it is marked as lost
					if (getThumbnail.getResponseCode() >= 0) {
						// Failures with a non-negative response code are remembered so the
						// contact's hash gets the "lost" suffix and is retried next sync; negative
						// codes are not recorded.
						contactIdsLostThumbnails.add(serverContactId);
					}
				}
			}

			ArrayList<ContactPhone> phones;
			ArrayList<ContentProviderOperation> opsPhoneNumbers = new ArrayList<ContentProviderOperation>();
			phones = aContact.getPhones();

			// Null lists add nothing; each entry becomes one Data row back-referencing the new raw
			// contact.
			if (phones != null) {
				for (int j = 0; j < phones.size(); j++) {
					ContactPhone aPhone = phones.get(j);

					// Type, label and value are copied as stored on the contact, without
					// conversion.
					int type = aPhone.getType();
					String number = aPhone.getValue();
					String label = aPhone.getLabel();

					opsPhoneNumbers
							.add(ContentProviderOperation
									.newInsert(
											ContactsContract.Data.CONTENT_URI)
									.withValueBackReference(
											ContactsContract.Data.RAW_CONTACT_ID,
											newLocalContactId)
									.withValue(
											ContactsContract.Data.MIMETYPE,
											ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
									.withValue(Phone.TYPE, type)
									.withValue(Phone.LABEL, label)
									.withValue(Phone.NUMBER, number).build());
				}
				opsAddContacts.addAll(opsPhoneNumbers);
			}

			ArrayList<ContactEmail> emails;
			ArrayList<ContentProviderOperation> opsEmails = new ArrayList<ContentProviderOperation>();
			emails = aContact.getEmails();
			if (emails != null) {
				for (int j = 0; j < emails.size(); j++) {
					ContactEmail aEmail = emails.get(j);

					int type = aEmail.getType();
					String address = aEmail.getValue();
					String label = aEmail.getLabel();

					opsEmails
							.add(ContentProviderOperation
									.newInsert(
											ContactsContract.Data.CONTENT_URI)
									.withValueBackReference(
											ContactsContract.Data.RAW_CONTACT_ID,
											newLocalContactId)
									.withValue(
											ContactsContract.Data.MIMETYPE,
											ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
									.withValue(
											ContactsContract.CommonDataKinds.Email.TYPE,
											type)
									.withValue(
											ContactsContract.CommonDataKinds.Email.LABEL,
											label)
									.withValue(
											ContactsContract.CommonDataKinds.Email.ADDRESS,
											address).build());
				}
				opsAddContacts.addAll(opsEmails);
			}

			ArrayList<ContactAddress> addresses;
			ArrayList<ContentProviderOperation> opsAddresses = new ArrayList<ContentProviderOperation>();
			addresses = aContact.getAddresses();

			if (addresses != null) {
				for (int j = 0; j < addresses.size(); j++) {
					ContactAddress aAddress = addresses.get(j);

					int type = aAddress.getType();
					String street = aAddress.getStreet();
					String city = aAddress.getCity();
					String region = aAddress.getRegion();
					String country = aAddress.getCountry();
					String postcode = aAddress.getPostcode();
					String label = aAddress.getLabel();

					opsAddresses
							.add(ContentProviderOperation
									.newInsert(
											ContactsContract.Data.CONTENT_URI)
									.withValueBackReference(
											ContactsContract.Data.RAW_CONTACT_ID,
											newLocalContactId)
									.withValue(
											ContactsContract.Data.MIMETYPE,
											ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
									.withValue(
											ContactsContract.CommonDataKinds.StructuredPostal.TYPE,
											type)
									.withValue(
											ContactsContract.CommonDataKinds.StructuredPostal.STREET,
											street)
									.withValue(
											ContactsContract.CommonDataKinds.StructuredPostal.CITY,
											city)
									.withValue(
											ContactsContract.CommonDataKinds.StructuredPostal.REGION,
											region)
									.withValue(
											ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY,
											country)
									.withValue(
											ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE,
											postcode)
									.withValue(
											ContactsContract.CommonDataKinds.StructuredPostal.LABEL,
											label).build());
				}
				opsAddContacts.addAll(opsAddresses);
			}

			ArrayList<ContactOrganization> organizations;
			ArrayList<ContentProviderOperation> opsOrganizations = new ArrayList<ContentProviderOperation>();
			organizations = aContact.getOrganizations();
			if (organizations != null) {
				for (int j = 0; j < organizations.size(); j++) {
					ContactOrganization aOrganization = organizations.get(j);

					String name = aOrganization.getName();
					String title = aOrganization.getTitle();

					opsOrganizations
							.add(ContentProviderOperation
									.newInsert(
											ContactsContract.Data.CONTENT_URI)
									.withValueBackReference(
											ContactsContract.Data.RAW_CONTACT_ID,
											newLocalContactId)
									.withValue(
											ContactsContract.Data.MIMETYPE,
											ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
									.withValue(
											ContactsContract.CommonDataKinds.Organization.COMPANY,
											name)
									.withValue(
											ContactsContract.CommonDataKinds.Organization.TITLE,
											title).build());
				}
				opsAddContacts.addAll(opsOrganizations);
			}

			ArrayList<ContactUrl> urls;
			ArrayList<ContentProviderOperation> opsUrls = new ArrayList<ContentProviderOperation>();
			urls = aContact.getUrls();

			if (urls != null) {
				for (int j = 0; j < urls.size(); j++) {
					ContactUrl aUrl = urls.get(j);
					int type = aUrl.getType();
					String address = aUrl.getValue();
					String label = aUrl.getLabel();

					opsUrls.add(ContentProviderOperation
							.newInsert(ContactsContract.Data.CONTENT_URI)
							.withValueBackReference(
									ContactsContract.Data.RAW_CONTACT_ID,
									newLocalContactId)
							.withValue(
									ContactsContract.Data.MIMETYPE,
									ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)
							.withValue(
									ContactsContract.CommonDataKinds.Website.TYPE,
									type)
							.withValue(
									ContactsContract.CommonDataKinds.Website.LABEL,
									label)
							.withValue(
									ContactsContract.CommonDataKinds.Website.URL,
									address).build());
				}
				opsAddContacts.addAll(opsUrls);
			}

			// Flushes once the batch exceeds 200 operations; the check runs only after a whole
			// contact, so back-references never cross a batch, for example 190 pending plus a
			// 15-operation contact flush 205 together.
			if (opsAddContacts.size() > 200) {
				try {
					insertingOperations += opsAddContacts.size();
					Utils.logPB("opsAddContacts.size(): " + opsAddContacts.size());
					// applyBatch runs the batch through the contacts provider, which resolves the
					// back-references within it.
					mContext.getContentResolver().applyBatch(
							ContactsContract.AUTHORITY, opsAddContacts);
				} catch (RemoteException e) {
					e.printStackTrace();
					// A failed batch is dropped and marks insertFailed, which later prevents
					// reading back client ids; the loop carries on with the next contacts.
					insertFailed = true;
				} catch (OperationApplicationException e) {
					e.printStackTrace();
					insertFailed = true;
				}
				// A new list is needed because the back-reference indexes restart at zero for the
				// next batch.
				opsAddContacts = new ArrayList<ContentProviderOperation>();
			}
		}

		try {
			// Applies whatever remains after the loop, with the same failure handling.
			if (opsAddContacts.size() != 0) {
				insertingOperations += opsAddContacts.size();
				Utils.logPB("opsAddContacts.size() AT THE END OF THE FOR: " + opsAddContacts.size());
				Utils.logPB("INSERTING OPERATIONS: " + insertingOperations);
				mContext.getContentResolver().applyBatch(
						ContactsContract.AUTHORITY, opsAddContacts);
			}

		} catch (RemoteException e) {
			e.printStackTrace();
			insertFailed = true;
		} catch (OperationApplicationException e) {
			e.printStackTrace();
			insertFailed = true;
		}

		// #############################################################################################
		// #############################################################################################
		ArrayList<ContentProviderOperation> opsEditContacts = new ArrayList<ContentProviderOperation>();
		
		// The edit pass builds update, delete and insert operations against existing raw contacts
		// by their numeric client id.
		int editingOperations = 0;
		int editedContacts = 0;
		
		// Loop over the list of contacts edited in server side.
		for (int i = 0; i < contactsToBeEditedClientSide.size(); i++) {
			
			// Counts edited contacts; decremented again for every skipped one.
			editedContacts++;

			// Contacts are looked up by server id; only ids on the allow-list below are edited.
			String serverId = contactsToBeEditedClientSide.get(i)
					.getContactIdServer();
			// Conflicting contacts were removed from the allow-list earlier, so they are skipped
			// in the basic pass.
			if (!contactServerIdsToBeEditedClientSide.contains(serverId)) {
				editedContacts--;
				continue;
			}

			// A merged contact without any multi value field is not edited
			if (calledFromConflict) {
				// In the conflict pass a merged contact without any multi-value data is skipped
				// entirely, so its single-value fields are not written either.
				if (((contactsToBeEditedClientSide.get(i).getPhones() == null || contactsToBeEditedClientSide
						.get(i).getPhones().size() == 0)
						&& (contactsToBeEditedClientSide.get(i).getEmails() == null || contactsToBeEditedClientSide
								.get(i).getEmails().size() == 0)
						&& (contactsToBeEditedClientSide.get(i).getUrls() == null || contactsToBeEditedClientSide
								.get(i).getUrls().size() == 0)
						&& (contactsToBeEditedClientSide.get(i)
								.getOrganizations() == null || contactsToBeEditedClientSide
								.get(i).getOrganizations().size() == 0) && (contactsToBeEditedClientSide
						.get(i).getAddresses() == null || contactsToBeEditedClientSide
						.get(i).getAddresses().size() == 0))) {
					editedContacts--;
					continue;
				}
			}

			if (!mDbAdapter.isDbOpen()) {
				mDbAdapter.open();
			}

			// The id mapping must hold a numeric raw contact id for every edited server id.
			String clientId = mDbAdapter.fetchClientIdByServerId(serverId);
			mDbAdapter.close();

			// Inserts in the edit pass set RAW_CONTACT_ID directly, so the id must be an int
			// rather than a back-reference.
			int clientIdInt = Integer.parseInt(clientId);
			String serverContactId;

			String firstName, lastName, middleName, prefix, birthday, note, nickname, photoId;

			Utils.logPB(clientId);
			serverContactId = contactsToBeEditedClientSide.get(i)
					.getContactIdServer();

			// Null values are written as null, clearing those name parts.
			firstName = contactsToBeEditedClientSide.get(i).getFirstName();
			lastName = contactsToBeEditedClientSide.get(i).getLastName();
			middleName = contactsToBeEditedClientSide.get(i).getMiddleName();
			prefix = contactsToBeEditedClientSide.get(i).getPrefix();
			nickname = contactsToBeEditedClientSide.get(i).getNickName();
			birthday = contactsToBeEditedClientSide.get(i).getBirthday();
			note = contactsToBeEditedClientSide.get(i).getNote();
			photoId = contactsToBeEditedClientSide.get(i).getPhotoId();

			// Update contact name
			opsEditContacts
					.add(ContentProviderOperation
							.newUpdate(ContactsContract.Data.CONTENT_URI)
							.withSelection(
									ContactsContract.Data.RAW_CONTACT_ID
											+ "=? AND "
											+ ContactsContract.Data.MIMETYPE
											+ "=?",
									new String[] {
											clientId,
											ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE })
							.withValue(StructuredName.GIVEN_NAME, firstName)
							.withValue(StructuredName.FAMILY_NAME, lastName)
							.withValue(StructuredName.MIDDLE_NAME, middleName)
							.withValue(StructuredName.PREFIX, prefix).build());

			// Nickname, birthday and note are each replaced by deleting all existing rows of that
			// kind and inserting the new value, so one row remains; a null value only deletes.
			ArrayList<ContentProviderOperation> opsDeleteNickname = new ArrayList<ContentProviderOperation>();
			if (nickname != null) {

				// Delete is queued before insert in the same batch, so the new row survives.
				opsDeleteNickname.add(ContentProviderOperation
						.newDelete(ContactsContract.Data.CONTENT_URI)
						.withSelection(
								ContactsContract.Data.RAW_CONTACT_ID + " =? AND "
										+ ContactsContract.Data.MIMETYPE
										+ " =? ",
								new String[] {
										clientId,
										ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE })
						.build());

				opsEditContacts.addAll(opsDeleteNickname);

				ArrayList<ContentProviderOperation> opsAddNickname = new ArrayList<ContentProviderOperation>();
				// The new row targets the existing raw contact through its numeric id.
				opsAddNickname
						.add(ContentProviderOperation
								.newInsert(
										ContactsContract.Data.CONTENT_URI)
								.withValue(RawContacts.Data.RAW_CONTACT_ID,
										clientIdInt)
								.withValue(
										ContactsContract.Data.MIMETYPE,
										ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE)
								.withValue(
										ContactsContract.CommonDataKinds.Nickname.NAME,
										nickname).build());

				opsEditContacts.addAll(opsAddNickname);

			} else {
				// A null nickname clears the existing one.
				opsDeleteNickname
						.add(ContentProviderOperation
								.newDelete(
										ContactsContract.Data.CONTENT_URI)
								.withSelection(
										ContactsContract.Data.RAW_CONTACT_ID
												+ " =? AND "
												+ ContactsContract.Data.MIMETYPE
												+ " =? ",
										new String[] {
												clientId,
												ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE })
								.build());

				opsEditContacts.addAll(opsDeleteNickname);
			}

			// Only birthday events are deleted; the TYPE_BIRTHDAY value is joined into the
			// selection while the raw id and mimetype are bound as arguments.
			ArrayList<ContentProviderOperation> opsDeleteEvent = new ArrayList<ContentProviderOperation>();
			if (birthday != null) {

				opsDeleteEvent
						.add(ContentProviderOperation
								.newDelete(
										ContactsContract.Data.CONTENT_URI)
								.withSelection(
										ContactsContract.Data.RAW_CONTACT_ID
												+ " =? AND "
												+ ContactsContract.Data.MIMETYPE
												+ " =? AND "
												+ ContactsContract.CommonDataKinds.Event.TYPE
												+ " = "
												+ new Integer(
														ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY)
														.toString(),
										new String[] {
												clientId,
												ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE })
								.build());

				opsEditContacts.addAll(opsDeleteEvent);

				ArrayList<ContentProviderOperation> opsAddEvent = new ArrayList<ContentProviderOperation>();
				opsAddEvent
						.add(ContentProviderOperation
								.newInsert(
										ContactsContract.Data.CONTENT_URI)
								.withValue(RawContacts.Data.RAW_CONTACT_ID,
										clientIdInt)
								.withValue(
										ContactsContract.Data.MIMETYPE,
										ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE)
								.withValue(
										ContactsContract.CommonDataKinds.Event.START_DATE,
										birthday)
								.withValue(
										ContactsContract.CommonDataKinds.Event.TYPE,
										ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY)
								.build());

				opsEditContacts.addAll(opsAddEvent);
			} else {
				opsDeleteEvent
						.add(ContentProviderOperation
								.newDelete(
										ContactsContract.Data.CONTENT_URI)
								.withSelection(
										ContactsContract.Data.RAW_CONTACT_ID
												+ " =? AND "
												+ ContactsContract.Data.MIMETYPE
												+ " =? AND "
												+ ContactsContract.CommonDataKinds.Event.TYPE
												+ " = "
												+ new Integer(
														ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY)
														.toString(),
										new String[] {
												clientId,
												ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE })
								.build());

				opsEditContacts.addAll(opsDeleteEvent);
			}

			ArrayList<ContentProviderOperation> opsDeleteNote = new ArrayList<ContentProviderOperation>();
			if (note != null) {

				// Same delete-then-insert pattern as nickname, for notes.
				opsDeleteNote
						.add(ContentProviderOperation
								.newDelete(
										ContactsContract.Data.CONTENT_URI)
								.withSelection(
										ContactsContract.Data.RAW_CONTACT_ID
												+ " =? AND "
												+ ContactsContract.Data.MIMETYPE
												+ " =? ",
										new String[] {
												clientId,
												ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE })
								.build());

				opsEditContacts.addAll(opsDeleteNote);

				ArrayList<ContentProviderOperation> opsAddNote = new ArrayList<ContentProviderOperation>();
				opsAddNote
						.add(ContentProviderOperation
								.newInsert(
										ContactsContract.Data.CONTENT_URI)
								.withValue(RawContacts.Data.RAW_CONTACT_ID,
										clientIdInt)
								.withValue(
										ContactsContract.Data.MIMETYPE,
										ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)
								.withValue(
										ContactsContract.CommonDataKinds.Note.NOTE,
										note).build());

				opsEditContacts.addAll(opsAddNote);

			} else {
				opsDeleteNote
						.add(ContentProviderOperation
								.newDelete(
										ContactsContract.Data.CONTENT_URI)
								.withSelection(
										ContactsContract.Data.RAW_CONTACT_ID
												+ " =? AND "
												+ ContactsContract.Data.MIMETYPE
												+ " =? ",
										new String[] {
												clientId,
												ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE })
								.build());

				opsEditContacts.addAll(opsDeleteNote);
			}

			// Update thumbnail
			if ((photoId != null)) {

				// The adapter is reopened because the id lookup above closed it.
				if (!mDbAdapter.isDbOpen()) {
					mDbAdapter.open();
				}

				// The stored photo hash is compared with the server photo id; equal values skip
				// the download.
				boolean samePhoto = mDbAdapter.fetchPhotoHashOfContact(clientId)
						.equals(photoId);

				if (mDbAdapter.isDbOpen()) {
					mDbAdapter.close();
				}

				// Only a changed photo id triggers a download and a new photo row.
				if (!samePhoto) {

					// Same synchronous thumbnail download as in the insert pass.
					GetThumbnail getThumbnail = new GetThumbnail(mContext);
					Map<String, Object> resultMap = new HashMap<String, Object>();
					resultMap = getThumbnail.getThumbnailFromId(photoId, token,
							sessionId, false, POST_CONTENT_TYPE_HEADER);
					byte[] photo = (byte[]) resultMap
							.get("photo");

					// Any non-null byte array is used here, unlike the insert pass, which also
					// requires a non-zero length.
					if (photo != null) {
						Utils.logPB("Starting saving image");
						InputStream photoInputStream = new ByteArrayInputStream(
								photo);
						ByteArrayOutputStream stream = new ByteArrayOutputStream();

						byte[] temp = new byte[1024];
						try {
							for (int read = photoInputStream.read(temp); read > 0; read = photoInputStream
									.read(temp)) {
								stream.write(temp, 0, read);
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
						Utils.logPB("Finishing decoding");
						if (stream != null && stream.size() > 0) {

							ArrayList<ContentProviderOperation> opsPhoto = new ArrayList<ContentProviderOperation>();
							// Inserted for the existing raw contact by numeric id; this row
							// carries no super-primary flag.
							opsPhoto.add(ContentProviderOperation
									.newInsert(
											ContactsContract.Data.CONTENT_URI)
									.withValue(
											ContactsContract.Data.MIMETYPE,
											ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
									.withValue(
											RawContacts.Data.RAW_CONTACT_ID,
											clientIdInt)
									.withValue(
											ContactsContract.CommonDataKinds.Photo.PHOTO,
											stream.toByteArray()).build());

							opsEditContacts.addAll(opsPhoto);
						}
					} else {
						// A failed download records srv-id and thumbnail so the app database can
						// note the lost thumbnail.
						Map<String, String> aMap = new HashMap<String, String>();
						aMap.put("srv-id", serverContactId);
						aMap.put("thumbnail", photoId);
						contactMapLostThumbnails.add(aMap);
					}

				}
			}

			// Multi-value fields follow one rule: null deletes all rows of that kind, a list
			// marked multi-value adds only missing entries, and otherwise all rows are deleted and
			// the list is inserted.
			ArrayList<ContentProviderOperation> opsDeletePhoneNumbers = new ArrayList<ContentProviderOperation>();
			ArrayList<ContentProviderOperation> opsAddPhoneNumbers = new ArrayList<ContentProviderOperation>();
			ArrayList<ContactPhone> phones;

			phones = contactsToBeEditedClientSide.get(i).getPhones();

			// An empty, non-null list outside multi-value mode deletes every phone and inserts
			// none.
			if (phones != null) {

				// Contacts not marked multi-value get their phones fully replaced.
				if (!contactServerIdsToBeEditedClientSideMultivalue
						.contains(serverId)) {

					opsDeletePhoneNumbers
							.add(ContentProviderOperation
									.newDelete(
											ContactsContract.Data.CONTENT_URI)
									.withSelection(
											RawContacts.Data.RAW_CONTACT_ID
													+ " =? AND "
													+ ContactsContract.Data.MIMETYPE
													+ " =? ",
											new String[] {
													clientId,
													ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE })
									.build());

					// Every phone in the list is inserted after the queued delete.
					for (int j = 0; j < phones.size(); j++) {
						ContactPhone aPhone = phones.get(j);
						int type = aPhone.getType();
						String number = aPhone.getValue();
						String label = aPhone.getLabel();

						opsAddPhoneNumbers
								.add(ContentProviderOperation
										.newInsert(
												ContactsContract.Data.CONTENT_URI)
										.withValue(
												RawContacts.Data.RAW_CONTACT_ID,
												clientIdInt)
										.withValue(
												ContactsContract.Data.MIMETYPE,
												ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
										.withValue(
												ContactsContract.CommonDataKinds.Phone.TYPE,
												type)
										.withValue(
												ContactsContract.CommonDataKinds.Phone.LABEL,
												label)
										.withValue(
												ContactsContract.CommonDataKinds.Phone.NUMBER,
												number).build());
					}
					opsEditContacts.addAll(opsDeletePhoneNumbers);
					opsEditContacts.addAll(opsAddPhoneNumbers);

				} else {
					// Multi-value mode keeps existing phones and adds only numbers not already on
					// the phone.
					for (int j = 0; j < phones.size(); j++) {
						ContactPhone aPhone = phones.get(j);
						int type = aPhone.getType();
						String number = aPhone.getValue();
						String label = aPhone.getLabel();

						// Reads the provider's current rows for each entry; rows queued in this
						// batch are not yet visible to the query.
						ArrayList<ContactPhone> phonesOnPhone = getPhoneNumbersFromPhone(clientId);

						Boolean isPresent = false;

						for (int k = 0; k < phonesOnPhone.size(); k++) {

							if (ContactPhone.checkIfPhoneNumberIsEqual(aPhone,
									phonesOnPhone.get(k))
									&& ContactPhone.checkIfIsEqual(aPhone,
											phonesOnPhone.get(k))) {
								isPresent = true;
								break;
							}
						}

						if (!isPresent) {
							opsAddPhoneNumbers
									.add(ContentProviderOperation
											.newInsert(
													ContactsContract.Data.CONTENT_URI)
											.withValue(
													RawContacts.Data.RAW_CONTACT_ID,
													clientIdInt)
											.withValue(
													ContactsContract.Data.MIMETYPE,
													ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
											.withValue(
													ContactsContract.CommonDataKinds.Phone.TYPE,
													type)
											.withValue(
													ContactsContract.CommonDataKinds.Phone.LABEL,
													label)
											.withValue(
													ContactsContract.CommonDataKinds.Phone.NUMBER,
													number).build());
						}
					}

					// The delete list is empty in this branch, so only inserts are added.
					opsEditContacts.addAll(opsDeletePhoneNumbers);
					opsEditContacts.addAll(opsAddPhoneNumbers);
				}

			} else {
				// A null phone list removes all phone rows of the contact.
				opsDeletePhoneNumbers
						.add(ContentProviderOperation
								.newDelete(
										ContactsContract.Data.CONTENT_URI)
								.withSelection(
										RawContacts.Data.RAW_CONTACT_ID
												+ " =? AND "
												+ ContactsContract.Data.MIMETYPE
												+ " =? ",
										new String[] {
												clientId,
												ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE })
								.build());

				opsEditContacts.addAll(opsDeletePhoneNumbers);
			}

			ArrayList<ContentProviderOperation> opsDeleteEmails = new ArrayList<ContentProviderOperation>();
			ArrayList<ContentProviderOperation> opsAddEmails = new ArrayList<ContentProviderOperation>();
			ArrayList<ContactEmail> emails;
			emails = contactsToBeEditedClientSide.get(i).getEmails();

			// Emails use the same three cases as phones, matching on address and other fields.
			if (emails != null) {
				if (!contactServerIdsToBeEditedClientSideMultivalue
						.contains(serverId)) {

					opsDeleteEmails
							.add(ContentProviderOperation
									.newDelete(
											ContactsContract.Data.CONTENT_URI)
									.withSelection(
											RawContacts.Data.RAW_CONTACT_ID
													+ " =? AND "
													+ ContactsContract.Data.MIMETYPE
													+ " =? ",
											new String[] {
													clientId,
													ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE })
									.build());

					for (int j = 0; j < emails.size(); j++) {

						ContactEmail aEmail = emails.get(j);
						int type = aEmail.getType();
						String address = aEmail.getValue();
						String label = aEmail.getLabel();

						opsAddEmails
								.add(ContentProviderOperation
										.newInsert(
												ContactsContract.Data.CONTENT_URI)
										.withValue(
												RawContacts.Data.RAW_CONTACT_ID,
												clientIdInt)
										.withValue(
												ContactsContract.Data.MIMETYPE,
												ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
										.withValue(
												ContactsContract.CommonDataKinds.Email.TYPE,
												type)
										.withValue(
												ContactsContract.CommonDataKinds.Email.DATA,
												address)
										.withValue(
												ContactsContract.CommonDataKinds.Email.LABEL,
												label).build());
					}

					opsEditContacts.addAll(opsDeleteEmails);
					opsEditContacts.addAll(opsAddEmails);

				} else {

					for (int j = 0; j < emails.size(); j++) {
						ContactEmail aEmail = emails.get(j);
						int type = aEmail.getType();
						String address = aEmail.getValue();
						String label = aEmail.getLabel();

						// Existing emails are read from the provider for each entry to decide
						// whether it is missing.
						ArrayList<ContactEmail> emailsOnPhone = getEmailsFromPhone(clientId);

						Boolean isPresent = false;

						for (int k = 0; k < emailsOnPhone.size(); k++) {

							if (ContactEmail.checkIfEmailAddressIsEqual(aEmail,
									emailsOnPhone.get(k))
									&& ContactEmail.checkIfIsEqual(aEmail,
											emailsOnPhone.get(k))) {
								isPresent = true;
								break;
							}
						}

						if (!isPresent) {
							opsAddEmails
									.add(ContentProviderOperation
											.newInsert(
													ContactsContract.Data.CONTENT_URI)
											.withValue(
													RawContacts.Data.RAW_CONTACT_ID,
													clientIdInt)
											.withValue(
													ContactsContract.Data.MIMETYPE,
													ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
											.withValue(
													ContactsContract.CommonDataKinds.Email.TYPE,
													type)
											.withValue(
													ContactsContract.CommonDataKinds.Email.DATA,
													address)
											.withValue(
													ContactsContract.CommonDataKinds.Email.LABEL,
													label).build());
						}
					}

					opsEditContacts.addAll(opsDeleteEmails);
					opsEditContacts.addAll(opsAddEmails);

				}

			} else {
				opsDeleteEmails
						.add(ContentProviderOperation
								.newDelete(
										ContactsContract.Data.CONTENT_URI)
								.withSelection(
										RawContacts.Data.RAW_CONTACT_ID
												+ " =? AND "
												+ ContactsContract.Data.MIMETYPE
												+ " =? ",
										new String[] {
												clientId,
												ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE })
								.build());

				opsEditContacts.addAll(opsDeleteEmails);
			}

			ArrayList<ContentProviderOperation> opsDeleteAddresses = new ArrayList<ContentProviderOperation>();
			ArrayList<ContentProviderOperation> opsAddAddresses = new ArrayList<ContentProviderOperation>();
			ArrayList<ContactAddress> addresses;
			addresses = contactsToBeEditedClientSide.get(i).getAddresses();

			if (addresses != null) {

				// Addresses follow the same replace-or-add rule.
				if (!contactServerIdsToBeEditedClientSideMultivalue
						.contains(serverId)) {

					opsDeleteAddresses
							.add(ContentProviderOperation
									.newDelete(
											ContactsContract.Data.CONTENT_URI)
									.withSelection(
											RawContacts.Data.RAW_CONTACT_ID
													+ " =? AND "
													+ ContactsContract.Data.MIMETYPE
													+ " =? ",
											new String[] {
													clientId,
													ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE })
									.build());

					for (int j = 0; j < addresses.size(); j++) {

						ContactAddress aAddress = addresses.get(j);
						int type = aAddress.getType();
						String street = aAddress.getStreet();
						String city = aAddress.getCity();
						String region = aAddress.getRegion();
						String country = aAddress.getCountry();
						String postcode = aAddress.getPostcode();
						String label = aAddress.getLabel();

						opsAddAddresses
								.add(ContentProviderOperation
										.newInsert(
												ContactsContract.Data.CONTENT_URI)
										.withValue(
												RawContacts.Data.RAW_CONTACT_ID,
												clientIdInt)
										.withValue(
												ContactsContract.Data.MIMETYPE,
												ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
										.withValue(
												ContactsContract.CommonDataKinds.StructuredPostal.TYPE,
												type)
										.withValue(
												ContactsContract.CommonDataKinds.StructuredPostal.STREET,
												street)
										.withValue(
												ContactsContract.CommonDataKinds.StructuredPostal.CITY,
												city)
										.withValue(
												ContactsContract.CommonDataKinds.StructuredPostal.REGION,
												region)
										.withValue(
												ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY,
												country)
										.withValue(
												ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE,
												postcode)
										.withValue(
												ContactsContract.CommonDataKinds.StructuredPostal.LABEL,
												label).build());
					}

					opsEditContacts.addAll(opsDeleteAddresses);
					opsEditContacts.addAll(opsAddAddresses);

				} else {

					for (int j = 0; j < addresses.size(); j++) {

						ContactAddress aAddress = addresses.get(j);
						int type = aAddress.getType();
						String street = aAddress.getStreet();
						String city = aAddress.getCity();
						String region = aAddress.getRegion();
						String country = aAddress.getCountry();
						String postcode = aAddress.getPostcode();
						String label = aAddress.getLabel();

						// Address equality is decided by ContactAddress.checkIfAddressesAreEqual
						// alone.
						ArrayList<ContactAddress> addressesOnPhone = getAddressesFromPhone(clientId);

						Boolean isPresent = false;

						for (int k = 0; k < addressesOnPhone.size(); k++) {

							if (ContactAddress.checkIfAddressesAreEqual(
									aAddress, addressesOnPhone.get(k))) {
								isPresent = true;
								break;
							}
						}

						if (!isPresent) {
							opsAddAddresses
									.add(ContentProviderOperation
											.newInsert(
													ContactsContract.Data.CONTENT_URI)
											.withValue(
													RawContacts.Data.RAW_CONTACT_ID,
													clientIdInt)
											.withValue(
													ContactsContract.Data.MIMETYPE,
													ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
											.withValue(
													ContactsContract.CommonDataKinds.StructuredPostal.TYPE,
													type)
											.withValue(
													ContactsContract.CommonDataKinds.StructuredPostal.LABEL,
													label)
											.withValue(
													ContactsContract.CommonDataKinds.StructuredPostal.STREET,
													street)
											.withValue(
													ContactsContract.CommonDataKinds.StructuredPostal.CITY,
													city)
											.withValue(
													ContactsContract.CommonDataKinds.StructuredPostal.REGION,
													region)
											.withValue(
													ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY,
													country)
											.withValue(
													ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE,
													postcode).build());
						}
					}

					// In multi-value mode only the missing addresses are inserted.
					opsEditContacts.addAll(opsAddAddresses);

				}
			} else {
				opsDeleteAddresses
						.add(ContentProviderOperation
								.newDelete(
										ContactsContract.Data.CONTENT_URI)
								.withSelection(
										RawContacts.Data.RAW_CONTACT_ID
												+ " =? AND "
												+ ContactsContract.Data.MIMETYPE
												+ " =? ",
										new String[] {
												clientId,
												ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE })
								.build());

				opsEditContacts.addAll(opsDeleteAddresses);
			}

			ArrayList<ContentProviderOperation> opsDeleteOrganizations = new ArrayList<ContentProviderOperation>();
			ArrayList<ContentProviderOperation> opsAddOrganizations = new ArrayList<ContentProviderOperation>();
			ArrayList<ContactOrganization> organizations;
			organizations = contactsToBeEditedClientSide.get(i)
					.getOrganizations();

			// Organizations follow the same replace-or-add rule, compared by
			// ContactOrganization.checkIfOrganizationIsEqual.
			if (organizations != null) {

				if (!contactServerIdsToBeEditedClientSideMultivalue
						.contains(serverId)) {

					opsDeleteOrganizations
							.add(ContentProviderOperation
									.newDelete(
											ContactsContract.Data.CONTENT_URI)
									.withSelection(
											RawContacts.Data.RAW_CONTACT_ID
													+ " =? AND "
													+ ContactsContract.Data.MIMETYPE
													+ " =? ",
											new String[] {
													clientId,
													ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE })
									.build());

					for (int j = 0; j < organizations.size(); j++) {

						ContactOrganization aOrganization = organizations
								.get(j);
						String name = aOrganization.getName();
						String title = aOrganization.getTitle();

						opsAddOrganizations
								.add(ContentProviderOperation
										.newInsert(
												ContactsContract.Data.CONTENT_URI)
										.withValue(
												RawContacts.Data.RAW_CONTACT_ID,
												clientIdInt)
										.withValue(
												ContactsContract.Data.MIMETYPE,
												ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
										.withValue(
												ContactsContract.CommonDataKinds.Organization.COMPANY,
												name)
										.withValue(
												ContactsContract.CommonDataKinds.Organization.TITLE,
												title).build());
					}

					opsEditContacts.addAll(opsDeleteOrganizations);
					opsEditContacts.addAll(opsAddOrganizations);

				} else {
					for (int j = 0; j < organizations.size(); j++) {
						ContactOrganization aOrganization = organizations
								.get(j);
						String name = aOrganization.getName();
						String title = aOrganization.getTitle();

						// Existing organizations are fetched per entry from the provider.
						ArrayList<ContactOrganization> organizationsOnPhone = getOrganizationsFromPhone(clientId);

						Boolean isPresent = false;

						for (int k = 0; k < organizationsOnPhone.size(); k++) {

							if (ContactOrganization.checkIfOrganizationIsEqual(
									aOrganization, organizationsOnPhone.get(k))) {
								isPresent = true;
								break;
							}
						}

						if (!isPresent) {
							opsAddOrganizations
									.add(ContentProviderOperation
											.newInsert(
													ContactsContract.Data.CONTENT_URI)
											.withValue(
													RawContacts.Data.RAW_CONTACT_ID,
													clientIdInt)
											.withValue(
													ContactsContract.Data.MIMETYPE,
													ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
											.withValue(
													ContactsContract.CommonDataKinds.Organization.COMPANY,
													name)
											.withValue(
													ContactsContract.CommonDataKinds.Organization.TITLE,
													title).build());
						}
					}

					opsEditContacts.addAll(opsDeleteOrganizations);
					opsEditContacts.addAll(opsAddOrganizations);
				}

			} else {
				opsDeleteOrganizations
						.add(ContentProviderOperation
								.newDelete(
										ContactsContract.Data.CONTENT_URI)
								.withSelection(
										RawContacts.Data.RAW_CONTACT_ID
												+ " =? AND "
												+ ContactsContract.Data.MIMETYPE
												+ " =? ",
										new String[] {
												clientId,
												ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE })
								.build());

				opsEditContacts.addAll(opsDeleteOrganizations);
			}

			ArrayList<ContentProviderOperation> opsDeleteUrls = new ArrayList<ContentProviderOperation>();
			ArrayList<ContentProviderOperation> opsAddUrls = new ArrayList<ContentProviderOperation>();
			ArrayList<ContactUrl> urls;
			urls = contactsToBeEditedClientSide.get(i).getUrls();

			// Urls follow the same replace-or-add rule, matched on url and other fields.
			if (urls != null) {
				if (!contactServerIdsToBeEditedClientSideMultivalue
						.contains(serverId))

				{
					opsDeleteUrls
							.add(ContentProviderOperation
									.newDelete(
											ContactsContract.Data.CONTENT_URI)
									.withSelection(
											RawContacts.Data.RAW_CONTACT_ID
													+ " =? AND "
													+ ContactsContract.Data.MIMETYPE
													+ " =? ",
											new String[] {
													clientId,
													ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE })
									.build());

					for (int j = 0; j < urls.size(); j++) {

						ContactUrl aUrl = urls.get(j);
						int type = aUrl.getType();
						String address = aUrl.getValue();
						String label = aUrl.getLabel();

						opsAddUrls
								.add(ContentProviderOperation
										.newInsert(
												ContactsContract.Data.CONTENT_URI)
										.withValue(
												RawContacts.Data.RAW_CONTACT_ID,
												clientIdInt)
										.withValue(
												ContactsContract.Data.MIMETYPE,
												ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)
										.withValue(
												ContactsContract.CommonDataKinds.Website.TYPE,
												type)
										.withValue(
												ContactsContract.CommonDataKinds.Website.LABEL,
												label)
										.withValue(
												ContactsContract.CommonDataKinds.Website.URL,
												address).build());
					}

					opsEditContacts.addAll(opsDeleteUrls);
					opsEditContacts.addAll(opsAddUrls);
				} else {

					for (int j = 0; j < urls.size(); j++) {

						ContactUrl aUrl = urls.get(j);
						int type = aUrl.getType();
						String address = aUrl.getValue();
						String label = aUrl.getLabel();

						ArrayList<ContactUrl> urlsOnPhone = getUrlsFromPhone(clientId);

						Boolean isPresent = false;

						for (int k = 0; k < urlsOnPhone.size(); k++) {

							if (ContactUrl.checkIfUrlIsEqual(aUrl,
									urlsOnPhone.get(k))
									&& ContactUrl.checkIfIsEqual(aUrl,
											urlsOnPhone.get(k))) {
								isPresent = true;
								break;
							}
						}

						if (!isPresent) {
							opsAddUrls
									.add(ContentProviderOperation
											.newInsert(
													ContactsContract.Data.CONTENT_URI)
											.withValue(
													RawContacts.Data.RAW_CONTACT_ID,
													clientIdInt)
											.withValue(
													ContactsContract.Data.MIMETYPE,
													ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)
											.withValue(
													ContactsContract.CommonDataKinds.Website.TYPE,
													type)
											.withValue(
													ContactsContract.CommonDataKinds.Website.LABEL,
													label)
											.withValue(
													ContactsContract.CommonDataKinds.Website.URL,
													address).build());
						}
					}

					// In multi-value mode only missing urls are inserted.
					opsEditContacts.addAll(opsAddUrls);

				}

			} else {
				opsDeleteUrls
						.add(ContentProviderOperation
								.newDelete(
										ContactsContract.Data.CONTENT_URI)
								.withSelection(
										RawContacts.Data.RAW_CONTACT_ID
												+ " =? AND "
												+ ContactsContract.Data.MIMETYPE
												+ " =? ",
										new String[] {
												clientId,
												ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE })
								.build());
				opsEditContacts.addAll(opsDeleteUrls);
			}

			// Flushes after a whole contact once more than 200 edit operations are pending;
			// failures are only logged and the batch is dropped.
			if (opsEditContacts.size() > 200) {
				try {
					editingOperations += opsEditContacts.size();
					Utils.logPB("opsEditContacts.size(): " + opsEditContacts.size());
					mContext.getContentResolver().applyBatch(
							ContactsContract.AUTHORITY, opsEditContacts);
				} catch (RemoteException e) {
					e.printStackTrace();
				} catch (OperationApplicationException e) {
					e.printStackTrace();
				}
				// A fresh list starts the next batch.
				opsEditContacts = new ArrayList<ContentProviderOperation>();
			}

		}
		
		try {
			// Applies remaining edit operations; errors are logged without any flag.
			if (opsEditContacts.size() != 0) {
				editingOperations += opsEditContacts.size();
				Utils.logPB("opsEditContacts.size() AT THE END OF THE FOR: " + opsEditContacts.size());
				Utils.logPB("EDITING OPERATIONS: " + editingOperations);
				mContext.getContentResolver().applyBatch(
						ContactsContract.AUTHORITY, opsEditContacts);
			}

		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (OperationApplicationException e) {
			e.printStackTrace();
		}

		// #############################################################################################
		// #############################################################################################
		if (!mDbAdapter.isDbOpen()) {
			// The delete pass needs the adapter open for its id lookups.
			mDbAdapter.open();
		}

		// Delete operations for the current batch of raw contacts.
		ArrayList<ContentProviderOperation> opsDeleteContacts = new ArrayList<ContentProviderOperation>();
		
		int deleteOperations = 0;
		int deletedContacts = 0;

		// Each server-deleted contact is removed from the phone by its mapped client id.
		for (int i = 0; i < contactsServerIdsToBeDeletedClientSide.size(); i++) {
			String clientId;
			String serverId = contactsServerIdsToBeDeletedClientSide.get(i);
			// Looks up the phone's raw contact id for the server id.
			clientId = mDbAdapter.fetchClientIdByServerId(serverId);
			
			// Server ids without a local mapping are skipped and not counted.
			if (clientId != null) {

				Utils.logPB(clientId);
				deletedContacts++;
				
				// CALLER_IS_SYNCADAPTER set to true makes the provider remove the raw contact
				// outright instead of only flagging it as deleted.
				Uri deleteContactsUri = RawContacts.CONTENT_URI
						.buildUpon()
						.appendQueryParameter(
								ContactsContract.CALLER_IS_SYNCADAPTER, "true")
						.build();

				// Deletes by raw contact _ID bound as an argument.
				opsDeleteContacts.add(ContentProviderOperation
						.newDelete(deleteContactsUri)
						.withSelection(
								RawContacts._ID + "=?",
								new String[] { clientId}).build());

				// Flushes deletes once more than 200 are pending; errors are only logged.
				if (opsDeleteContacts.size() > 200) {
					try {
						deleteOperations += opsDeleteContacts.size();
						Utils.logPB("opsDeleteContacts.size(): " + opsDeleteContacts.size());
						mContext.getContentResolver().applyBatch(
								ContactsContract.AUTHORITY, opsDeleteContacts);
					} catch (RemoteException e) {
						e.printStackTrace();
					} catch (OperationApplicationException e) {
						e.printStackTrace();
					}
					opsDeleteContacts = new ArrayList<ContentProviderOperation>();
				}
			}

		}

		try {
			// Applies the remaining deletes with the same error handling.
			if (opsDeleteContacts.size() != 0) {
				deleteOperations += opsDeleteContacts.size();
				Utils.logPB("opsDeleteContacts.size() AT THE END OF THE FOR: " + opsDeleteContacts.size());
				Utils.logPB("DELETING OPERATIONS: " + deleteOperations);
				mContext.getContentResolver().applyBatch(
						ContactsContract.AUTHORITY, opsDeleteContacts);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (OperationApplicationException e) {
			e.printStackTrace();
		}
		
		// The basic pass stores all three counters; the conflict pass adds its edit count to the
		// stored value, since it only ever runs right after a basic pass.
		if(!calledFromConflict){
			SharedPrefs.getInstance().setString("addedLastSync", new Integer(addedContacts).toString());
			SharedPrefs.getInstance().setString("deletedLastSync", new Integer(deletedContacts).toString());
			SharedPrefs.getInstance().setString("editedLastSync", new Integer(editedContacts).toString());
		} else {
			// Reads back the edit count written by the basic pass in this same sync.
			int alreadyEdited = SharedPrefs.getInstance().getInt("editedLastSync", 0);
			editedContacts = editedContacts + alreadyEdited;
			SharedPrefs.getInstance().setString("editedLastSync", new Integer(editedContacts).toString());			
		}

		if (mDbAdapter.isDbOpen()) {
			mDbAdapter.close();
		}

		// Local instances shadow the fields, so the id read-back and mapping use fresh helpers.
		LocalDatabaseContacts ldc = new LocalDatabaseContacts();

		LocalDatabaseSyncHandler ldsh = new LocalDatabaseSyncHandler(mContext);

		// One srv-id and clt-id map per newly inserted contact, stored via
		// insertClientServerMapping.
		ArrayList<Map<String, String>> clientServerMapping = new ArrayList<Map<String, String>>();

		// Asks for as many new client ids as contacts were queued, for example 2 + 1 + 1 = 4;
		// after any failed insert batch no ids are read and nothing is mapped.
		String[] clientId = insertFailed ? new String[0] : ldc
				.getClientIdsOfNewlyAddedContacts(addedContactsServerSide.size()
						+ contactsToBeAddedClientSide_EditedServerSide.size()
						+ singleValueConflictToAddClientSide.size());

		// Ids are paired by position: the first indexes go to the single-value conflict list, then
		// to server adds, then to re-added server-edited contacts.
		for (int i = 0; i < clientId.length; i++) {
			Map<String, String> clientServerMap = new HashMap<String, String>();
			// Client ids paired with single-value conflict contacts are also returned to the
			// caller.
			if (i < singleValueConflictToAddClientSide.size()) {
				result.add(clientId[i]);
				clientServerMap.put("srv-id",
						singleValueConflictToAddClientSide.get(i)
								.getContactIdServer());
			}
			clientServerMap.put("clt-id", clientId[i]);

			// The empty branch leaves conflict entries as set above; the next branches fill srv-id
			// for the other two lists.
			if (i < singleValueConflictToAddClientSide.size()) {
			} else if ((i >= singleValueConflictToAddClientSide.size())
					&& (i < (addedContactsServerSide.size() + singleValueConflictToAddClientSide
							.size()))) {
				clientServerMap.put("srv-id",
						addedContactsServerSide.get(
								i
										- singleValueConflictToAddClientSide
												.size()).getContactIdServer());
			} else if (i >= (addedContactsServerSide.size() + singleValueConflictToAddClientSide
					.size())) {
				// Re-added contacts take the server id of the matching entry in the server edit
				// list.
				for (Contact contact : editedContactsServerSide) {
					if (contact
							.getContactIdServer()
							.equals(contactsToBeAddedClientSide_EditedServerSide
									.get(i
											- (addedContactsServerSide.size() + singleValueConflictToAddClientSide
													.size())))) {
						clientServerMap.put("srv-id",
								contact.getContactIdServer());
						break;
					}
				}
			}
			clientServerMapping.add(clientServerMap);
		}

		ArrayList<Contact> addContacts = new ArrayList<Contact>();

		// Size of the mapping list, fixed before the matching loop.
		int sizeClientServer = clientServerMapping.size();

		// For each inserted contact, the mapping with its server id supplies the client id and the
		// photo hash to store.
		for (int i = 0; i < clientId.length; i++) {

			// Uses the insertion-order list built in the insert loop.
			Contact aAddedContact = addedContactsList.get(i);
			String serverIdAddedContact = aAddedContact.getContactIdServer();

			for (int j = 0; j < sizeClientServer; j++) {
				if (clientServerMapping.get(j)
						.get("srv-id")
						.equals(serverIdAddedContact)) {
					// Matching is by server id rather than position, so the first mapping with
					// that server id wins.
					aAddedContact.setContactIdClient(clientServerMapping.get(j)
							.get("clt-id"));

					// A lost thumbnail is marked by the "lost" suffix
					if (!contactIdsLostThumbnails
							.contains(serverIdAddedContact)) {
						// Successful thumbnails store the hash read back through the new client
						// id.
						aAddedContact.setPhotoHash(ldc.getPhotoHash(clientServerMapping.get(j)
										.get("clt-id")));

					} else {
						// Failed thumbnails keep the server hash plus the "lost" suffix, for
						// example "h1" becomes "h1lost", which the next sync strips to retry the
						// download.
						aAddedContact.setPhotoHash(aAddedContact.getPhotoHash()
								+ "lost");

					}
					break;
				}
			}

			addContacts.add(aAddedContact);
		}

		if (!mDbAdapter.isDbOpen()) {
			mDbAdapter.open();
		}

		// Writes the newly added contacts into the app database; the adapter is closed right
		// after.
		mDbAdapter.restoreLocalDbMaps(addContacts, false);
		mDbAdapter.close();
		// Stores the client-server id pairs for the new contacts.
		ldc.insertClientServerMapping(clientServerMapping);

		if (!mDbAdapter.isDbOpen()) {
			mDbAdapter.open();
		}

		// Each edited contact is rewritten in the app database from the phone, with "0" and the
		// lost-thumbnail list passed along.
		for (int i = 0; i < contactServerIdsToBeEditedClientSide.size(); i++) {

			String clientIdForEdit;
			clientIdForEdit = mDbAdapter
					.fetchClientIdByServerId(contactServerIdsToBeEditedClientSide
							.get(i));

			// Lost-thumbnail entries for these edits were collected in the edit pass.
			ldsh.writeContactToApplicationDb(clientIdForEdit, "0",
					contactMapLostThumbnails);
		}
		if (mDbAdapter.isDbOpen()) {
			mDbAdapter.close();
		}
		// Server-deleted contacts are removed from the app database by server id.
		for (int i = 0; i < contactsServerIdsToBeDeletedClientSide.size(); i++) {
			ldsh.deleteContactFromApplicationDbUsingServerId(contactsServerIdsToBeDeletedClientSide
					.get(i));
		}

		return result;

	}

	/**
	 * Cleans the app database after local deletes, then resets the export column for all contacts
	 * with "0".
	 */
	private void applySynchOnAppDbForDeletingLocally(
			ArrayList<String> deletedContactsClientSide,
			ArrayList<String> contactsToBeAddedClientSide_EditedServerSide) {

		// Handler that performs the actual app-database deletes.
		LocalDatabaseSyncHandler ldsh = new LocalDatabaseSyncHandler(mContext);

		if (!mDbAdapter.isDbOpen()) {
			mDbAdapter.open();
		}

		// A null delete list skips straight to closing the adapter and resetting exports.
		if (deletedContactsClientSide != null) {
			for (int i = 0; i < deletedContactsClientSide.size(); i++) {
				// When some deletes are being re-added from the server, only those are removed,
				// with the flagged variant; the remaining local deletes are left in place here.
				if ((contactsToBeAddedClientSide_EditedServerSide != null)
						&& (contactsToBeAddedClientSide_EditedServerSide.size() != 0)) {
					if (contactsToBeAddedClientSide_EditedServerSide
							.contains(deletedContactsClientSide.get(i))) {

						ldsh.deleteContactFromApplicationDbUsingServerIdAndFlag(deletedContactsClientSide
								.get(i));
					}
				} else {
					// With no re-added contacts every local delete is removed by its server id.
					ldsh.deleteContactFromApplicationDbUsingServerId(deletedContactsClientSide
							.get(i));

				}
			}

		}

		// The adapter is closed unconditionally at the end.
		mDbAdapter.close();
		// Runs whatever the input, including a null delete list.
		ldc.updateExportColumn("0");
	}

	/**
	 * Gets the last response description received from the server
	 * 
	 * @return sync error message in plain text after a sync
	 */
	public static String getSyncErrorMessageUpdateContacts() {
		// Holds the responseDesc of the latest non-empty response passed to
		// parseJSONResponseWithSyncTag, or null before any.
		return errorMessage;
	}

	/**
	 * Gets the error message relates to a client error
	 * 
	 * @return client error in plain text after a sync
	 */
	public static String getClientErrorMessage() {
		// Returns the fixed client error string.
		return clientError;
	}

	/**
	 * Gets the error message relates to a server error
	 * 
	 * @return server error in plain text after a sync
	 */
	public static String getServerErrorMessage() {
		// Returns the fixed server error string.
		return serverError;
	}

	/**
	 * Reads the current phone rows of one raw contact from the provider; used by multi-value edits
	 * to detect missing entries.
	 */
	private ArrayList<ContactPhone> getPhoneNumbersFromPhone(String clientId) {
		ArrayList<ContactPhone> phones = new ArrayList<ContactPhone>();
		Cursor phonesCursor = null;
		try {

			ContentResolver cr = mContext.getContentResolver();
			// With an account name the query also filters on it; otherwise only the raw contact id
			// and mimetype constrain the rows.
			if (mAccountName != null) {
				String where = RawContacts.ACCOUNT_NAME + " =? AND "
						+ Data.RAW_CONTACT_ID + " =?  AND "
						+ Data.MIMETYPE + "='"
						+ Phone.CONTENT_ITEM_TYPE + "'";

				phonesCursor = cr.query(
						Data.CONTENT_URI,
						new String[] { Phone.TYPE, Phone.NUMBER,
								Phone.LABEL }, where,
						new String[] { mAccountName, clientId }, null);
			} else {

				String where = Data.RAW_CONTACT_ID
						+ " =?  AND " + Data.MIMETYPE + "='"
						+ Phone.CONTENT_ITEM_TYPE + "'";
				phonesCursor = cr.query(
						Data.CONTENT_URI,
						new String[] { Phone.TYPE, Phone.NUMBER,
								Phone.LABEL }, where,
						new String[] { clientId }, null);
			}

			// Each row becomes a ContactPhone with type, number and label; no rows gives an empty
			// list.
			while (phonesCursor.moveToNext()) {
				ContactPhone aPhone = new ContactPhone();
				// Column indexes are looked up by name in the projection.
				int type = phonesCursor.getInt(phonesCursor
						.getColumnIndex(Phone.TYPE));
				String number = phonesCursor.getString(phonesCursor
						.getColumnIndex(Phone.NUMBER));
				String label = phonesCursor.getString(phonesCursor
						.getColumnIndex(Phone.LABEL));

				aPhone.setType(type);
				aPhone.setValue(number);
				aPhone.setLabel(label);

				phones.add(aPhone);
			}

		} finally {
			// The cursor is closed in finally, even when row reading throws.
			if (phonesCursor != null) {
				phonesCursor.close();
			}
		}
		return phones;
	}

	// method to get emails from the phone
	private ArrayList<ContactEmail> getEmailsFromPhone(String clientId) {
		// Same query pattern as phones, reading the email address from Email.DATA.
		ArrayList<ContactEmail> emails = new ArrayList<ContactEmail>();

		Cursor emailsCursor = null;
		try {

			ContentResolver cr = mContext.getContentResolver();
			if (mAccountName != null) {
				String where = RawContacts.ACCOUNT_NAME + " =? AND "
						+ Data.RAW_CONTACT_ID + " =?  AND "
						+ Data.MIMETYPE + "='"
						+ Email.CONTENT_ITEM_TYPE + "'";

				emailsCursor = cr.query(Data.CONTENT_URI, new String[] {
						Data.RAW_CONTACT_ID, Email.TYPE, Email.DATA,
						Email.LABEL }, where, new String[] { mAccountName, clientId }, null);
			} else {
				String where = Data.RAW_CONTACT_ID
						+ " =?  AND " + Data.MIMETYPE + "='"
						+ Email.CONTENT_ITEM_TYPE + "'";
				emailsCursor = cr.query(Data.CONTENT_URI, new String[] {
						Data.RAW_CONTACT_ID, Email.TYPE, Email.DATA,
						Email.LABEL }, where, new String[] { clientId }, null);
			}

			while (emailsCursor.moveToNext()) {
				ContactEmail aEmail = new ContactEmail();

				int type = emailsCursor.getInt(emailsCursor
						.getColumnIndex(Email.TYPE));
				String address = emailsCursor.getString(emailsCursor
						.getColumnIndex(Email.DATA));
				String label = emailsCursor.getString(emailsCursor
						.getColumnIndex(Email.LABEL));

				aEmail.setType(type);
				aEmail.setValue(address);
				aEmail.setLabel(label);

				emails.add(aEmail);
			}
		} finally {
			if (emailsCursor != null) {
				emailsCursor.close();
			}
		}
		return emails;
	}

	/**
	 * Same query pattern, reading all address parts and the label for one raw contact.
	 */
	private ArrayList<ContactAddress> getAddressesFromPhone(String clientId) {
		ArrayList<ContactAddress> addresses = new ArrayList<ContactAddress>();

		Cursor addressesCursor = null;
		try {
			ContentResolver cr = mContext.getContentResolver();
			// The account filter is applied only when an account name is known.
			if (mAccountName != null) {
				String where = RawContacts.ACCOUNT_NAME + " =? AND "
						+ Data.RAW_CONTACT_ID + " =?  AND "
						+ Data.MIMETYPE + "='"
						+ StructuredPostal.CONTENT_ITEM_TYPE + "'";

				addressesCursor = cr.query(Data.CONTENT_URI, new String[] {
						Data.RAW_CONTACT_ID, StructuredPostal.TYPE,
						StructuredPostal.STREET, StructuredPostal.CITY,
						StructuredPostal.COUNTRY, StructuredPostal.REGION,
						StructuredPostal.POSTCODE, StructuredPostal.LABEL },
						where, new String[] { mAccountName, clientId }, null);
			} else {
				String where = Data.RAW_CONTACT_ID
						+ " =?  AND " + Data.MIMETYPE + "='"
						+ StructuredPostal.CONTENT_ITEM_TYPE + "'";

				addressesCursor = cr.query(Data.CONTENT_URI, new String[] {
						Data.RAW_CONTACT_ID, StructuredPostal.TYPE,
						StructuredPostal.STREET, StructuredPostal.CITY,
						StructuredPostal.COUNTRY, StructuredPostal.REGION,
						StructuredPostal.POSTCODE, StructuredPostal.LABEL },
						where, new String[] { clientId }, null);

			}

			// Each row becomes a ContactAddress; null columns stay null.
			while (addressesCursor.moveToNext()) {
				ContactAddress aAddress = new ContactAddress();

				int type = addressesCursor.getInt(addressesCursor
						.getColumnIndex(StructuredPostal.TYPE));
				String street = addressesCursor.getString(addressesCursor
						.getColumnIndex(StructuredPostal.STREET));
				String city = addressesCursor.getString(addressesCursor
						.getColumnIndex(StructuredPostal.CITY));
				String country = addressesCursor.getString(addressesCursor
						.getColumnIndex(StructuredPostal.COUNTRY));
				String region = addressesCursor.getString(addressesCursor
						.getColumnIndex(StructuredPostal.REGION));
				String postcode = addressesCursor.getString(addressesCursor
						.getColumnIndex(StructuredPostal.POSTCODE));
				String label = addressesCursor.getString(addressesCursor
						.getColumnIndex(StructuredPostal.LABEL));

				aAddress.setType(type);
				aAddress.setLabel(label);
				aAddress.setStreet(street);
				aAddress.setCity(city);
				aAddress.setCountry(country);
				aAddress.setRegion(region);
				aAddress.setPostcode(postcode);

				addresses.add(aAddress);
			}
		} finally {
			if (addressesCursor != null) {
				addressesCursor.close();
			}
		}
		return addresses;
	}

	/**
	 * Same query pattern for organizations, reading company and title.
	 */
	private ArrayList<ContactOrganization> getOrganizationsFromPhone(String clientId) {
		ArrayList<ContactOrganization> organizations = new ArrayList<ContactOrganization>();

		Cursor organizationsCursor = null;
		try {

			ContentResolver cr = mContext.getContentResolver();
			if (mAccountName != null) {
				String where = RawContacts.ACCOUNT_NAME + " =? AND "
						+ Data.RAW_CONTACT_ID + " =?  AND "
						+ Data.MIMETYPE + "='"
						+ Organization.CONTENT_ITEM_TYPE + "'";

				organizationsCursor = cr.query(
						Data.CONTENT_URI,
						new String[] { Organization.COMPANY,
								Organization.TITLE }, where,
						new String[] { mAccountName, clientId }, null);
			} else {
				String where = Data.RAW_CONTACT_ID
						+ " =?  AND " + Data.MIMETYPE + "='"
						+ Organization.CONTENT_ITEM_TYPE + "'";

				organizationsCursor = cr.query(
						Data.CONTENT_URI,
						new String[] { Organization.COMPANY,
								Organization.TITLE }, where,
						new String[] { clientId }, null);
			}

			// Walks with moveToFirst and isAfterLast; an empty cursor is already after the last
			// row, so the loop is skipped.
			organizationsCursor.moveToFirst();
			while (!organizationsCursor.isAfterLast()) {
				ContactOrganization anOrganization = new ContactOrganization();
				String orgName = organizationsCursor
						.getString(organizationsCursor
								.getColumnIndex(Organization.COMPANY));
				String jobTitle = organizationsCursor
						.getString(organizationsCursor
								.getColumnIndex(Organization.TITLE));
				anOrganization.setName(orgName);
				anOrganization.setTitle(jobTitle);

				organizations.add(anOrganization);
				organizationsCursor.moveToNext();
			}

		} finally {
			if (organizationsCursor != null) {
				organizationsCursor.close();
			}
		}
		return organizations;
	}

	/**
	 * Same query pattern for websites, reading url, type and label.
	 */
	private ArrayList<ContactUrl> getUrlsFromPhone(String clientId) {
		ArrayList<ContactUrl> urls = new ArrayList<ContactUrl>();

		Cursor urlsCursor = null;
		try {

			ContentResolver cr = mContext.getContentResolver();
			if (mAccountName != null) {
				String where = RawContacts.ACCOUNT_NAME + " =? AND "
						+ Data.RAW_CONTACT_ID + " =?  AND "
						+ Data.MIMETYPE + "='"
						+ Website.CONTENT_ITEM_TYPE + "'";

				urlsCursor = cr.query(Data.CONTENT_URI, new String[] {
						Data.RAW_CONTACT_ID, Website.TYPE, Website.URL,
						Website.LABEL },
						where, new String[] { mAccountName, clientId },
						null);
			} else {
				String where = Data.RAW_CONTACT_ID
						+ " =?  AND " + Data.MIMETYPE + "='"
						+ Website.CONTENT_ITEM_TYPE + "'";

				urlsCursor = cr.query(Data.CONTENT_URI, new String[] {
						Data.RAW_CONTACT_ID, Website.TYPE, Website.URL,
						Website.LABEL },
						where, new String[] { clientId },
						null);
			}

			// Each row becomes a ContactUrl.
			while (urlsCursor.moveToNext()) {
				ContactUrl anUrl = new ContactUrl();
				int type = urlsCursor.getInt(urlsCursor
						.getColumnIndex(Website.TYPE));
				String url = urlsCursor.getString(urlsCursor
						.getColumnIndex(Website.URL));
				String label = urlsCursor.getString(urlsCursor
						.getColumnIndex(Website.LABEL));

				anUrl.setType(type);
				anUrl.setLabel(label);
				anUrl.setValue(url);

				urls.add(anUrl);
			}

		} finally {
			if (urlsCursor != null) {
				urlsCursor.close();
			}
		}
		return urls;
	}

	/**
	 * Builds the contact applied in the conflict pass: ids come from the server contact, whose
	 * client id was set in manageEditsGeneration.
	 */
	private Contact createMergedContact(Contact conflictClientSideContact,
			Contact conflictServerSideContact) {

		Contact mergedContact = new Contact();

		// Carries the local client id so the edit pass can find the phone contact.
		mergedContact.setContactIdClient(conflictServerSideContact
				.getContactIdClient());
		mergedContact.setContactIdServer(conflictServerSideContact
				.getContactIdServer());

		// Single value fields: the client side value is kept when set

		if (conflictClientSideContact.getFirstName() != null) {

			// Each single-value field takes the client value when non-null, otherwise the server
			// value; for example client first name null and server "Ann" gives "Ann".
			mergedContact.setFirstName(conflictClientSideContact.getFirstName());
		} else {
			mergedContact.setFirstName(conflictServerSideContact.getFirstName());
		}

		if (conflictClientSideContact.getLastName() != null) {

			mergedContact.setLastName(conflictClientSideContact.getLastName());
		} else {
			mergedContact.setLastName(conflictServerSideContact.getLastName());
		}

		if (conflictClientSideContact.getMiddleName() != null) {

			mergedContact.setMiddleName(conflictClientSideContact
					.getMiddleName());
		} else {
			mergedContact
					.setMiddleName(conflictServerSideContact.getMiddleName());
		}

		if (conflictClientSideContact.getPrefix() != null) {

			mergedContact.setPrefix(conflictClientSideContact.getPrefix());
		} else {
			mergedContact.setPrefix(conflictServerSideContact.getPrefix());
		}

		if (conflictClientSideContact.getBirthday() != null) {

			mergedContact.setBirthday(conflictClientSideContact.getBirthday());
		} else {
			mergedContact.setBirthday(conflictServerSideContact.getBirthday());
		}

		if (conflictClientSideContact.getNote() != null) {

			mergedContact.setNote(conflictClientSideContact.getNote());
		} else {
			mergedContact.setNote(conflictServerSideContact.getNote());
		}

		if (conflictClientSideContact.getNickName() != null) {

			mergedContact.setNickName(conflictClientSideContact.getNickName());
		} else {
			mergedContact
					.setNickName(conflictServerSideContact.getNickName());
		}

		// Multi-value fields start from the server list and gain client entries not found there;
		// unlike the merge in manageEditsGeneration, original entries are not consulted.
		ArrayList<ContactPhone> phones;
		ArrayList<ContactPhone> tmpPhones = new ArrayList<ContactPhone>();
		// Multi value fields: the client side values missing server side are
		// added to the server side ones

		phones = conflictServerSideContact.getPhones();

		// With no client phones the server list is used unchanged, possibly null.
		if (((conflictClientSideContact.getPhones() != null && conflictClientSideContact
				.getPhones().size() != 0))) {

			for (int p = 0; p < conflictClientSideContact.getPhones().size(); p++) {

				ContactPhone tmpModifiedPhone = conflictClientSideContact
						.getPhones().get(p);

				boolean found = false;
				if (phones != null) {
					for (int p1 = 0; p1 < phones.size(); p1++) {

						if (ContactPhone.checkIfPhoneNumberIsEqual(
								tmpModifiedPhone, phones.get(p1))
								&& ContactPhone.checkIfIsEqual(
										tmpModifiedPhone, phones.get(p1))) {

							found = true;
							break;
						}
					}
				}

				if (!found) {
					tmpPhones.add(tmpModifiedPhone);

				}

			}
			// A server contact with no phones gets a new list to hold the client ones.
			if (phones == null) {
				phones = new ArrayList<ContactPhone>();
			}
			// Extends the server contact's own list in place; for example server [A] and client
			// [A,C] give [A,C].
			phones.addAll(tmpPhones);

		}

		// The merged contact shares this list object with the server contact.
		mergedContact.setPhones(phones);

		ArrayList<ContactOrganization> organizations;
		ArrayList<ContactOrganization> tmpOrganizations = new ArrayList<ContactOrganization>();

		organizations = conflictServerSideContact.getOrganizations();

		if (((conflictClientSideContact.getOrganizations() != null && conflictClientSideContact
				.getOrganizations().size() != 0))) {

			for (int p = 0; p < conflictClientSideContact.getOrganizations()
					.size(); p++) {

				ContactOrganization tmpModifiedOrganization = conflictClientSideContact
						.getOrganizations().get(p);

				boolean found = false;
				if (organizations != null) {
					for (int p1 = 0; p1 < organizations.size(); p1++) {

						if (ContactOrganization.checkIfOrganizationIsEqual(
								tmpModifiedOrganization, organizations.get(p1))) {

							found = true;
							break;
						}
					}
				}

				if (!found) {
					tmpOrganizations.add(tmpModifiedOrganization);

				}

			}

			if (organizations == null) {
				organizations = new ArrayList<ContactOrganization>();
			}
			organizations.addAll(tmpOrganizations);

		}

		mergedContact.setOrganizations(organizations);

		ArrayList<ContactEmail> emails;
		ArrayList<ContactEmail> tmpEmails = new ArrayList<ContactEmail>();
		// Emails follow the same union, compared by address and other fields.
		emails = conflictServerSideContact.getEmails();

		if (((conflictClientSideContact.getEmails() != null && conflictClientSideContact
				.getEmails().size() != 0))) {

			for (int p = 0; p < conflictClientSideContact.getEmails().size(); p++) {

				ContactEmail tmpModifiedEmail = conflictClientSideContact
						.getEmails().get(p);

				boolean found = false;
				if (emails != null) {
					for (int p1 = 0; p1 < emails.size(); p1++) {
						if (ContactEmail.checkIfEmailAddressIsEqual(
								tmpModifiedEmail, emails.get(p1))
								&& ContactEmail.checkIfIsEqual(
										tmpModifiedEmail, emails.get(p1))) {

							found = true;
							break;
						}
					}
				}
				// Client emails missing on the server are appended with their own type.
				if (!found) {
					tmpModifiedEmail.setType(tmpModifiedEmail.getType());
					tmpEmails.add(tmpModifiedEmail);

				}

			}

			if (emails == null) {
				emails = new ArrayList<ContactEmail>();
			}
			emails.addAll(tmpEmails);

		}

		mergedContact.setEmails(emails);

		ArrayList<ContactUrl> urls;
		ArrayList<ContactUrl> tmpUrls = new ArrayList<ContactUrl>();

		urls = conflictServerSideContact.getUrls();

		if (((conflictClientSideContact.getUrls() != null && conflictClientSideContact
				.getUrls().size() != 0))) {

			for (int p = 0; p < conflictClientSideContact.getUrls().size(); p++) {

				ContactUrl tmpModifiedUrl = conflictClientSideContact.getUrls()
						.get(p);

				boolean found = false;
				if (urls != null) {

					for (int p1 = 0; p1 < urls.size(); p1++) {

						if (ContactUrl.checkIfUrlIsEqual(tmpModifiedUrl,
								urls.get(p1))
								&& ContactUrl.checkIfIsEqual(tmpModifiedUrl,
										urls.get(p1))) {

							found = true;
							break;
						}
					}
				}

				if (!found) {
					tmpUrls.add(tmpModifiedUrl);

				}

			}
			if (urls == null) {
				urls = new ArrayList<ContactUrl>();
			}
			urls.addAll(tmpUrls);

		}

		mergedContact.setUrls(urls);

		ArrayList<ContactAddress> addresses;
		ArrayList<ContactAddress> tmpAddresses = new ArrayList<ContactAddress>();

		// Addresses follow the same union, compared with checkIfAddressesAreEqual.
		addresses = conflictServerSideContact.getAddresses();

		if (((conflictClientSideContact.getAddresses() != null && conflictClientSideContact
				.getAddresses().size() != 0))) {

			for (int p = 0; p < conflictClientSideContact.getAddresses().size(); p++) {

				ContactAddress tmpModifiedaAddress = conflictClientSideContact
						.getAddresses().get(p);

				boolean found = false;
				if (addresses != null) {
					for (int p1 = 0; p1 < addresses.size(); p1++) {
						if (ContactAddress.checkIfAddressesAreEqual(
								tmpModifiedaAddress, addresses.get(p1))) {

							found = true;
							break;
						}
					}
				}

				if (!found) {
					tmpModifiedaAddress
							.setType(tmpModifiedaAddress.getType());
					tmpAddresses.add(tmpModifiedaAddress);

				}

			}
			if (addresses == null) {
				addresses = new ArrayList<ContactAddress>();
			}
			addresses.addAll(tmpAddresses);

		}

		mergedContact.setAddresses(addresses);

		// Returned to handleContactChangesFromSync, which collects the merged contacts and their
		// server ids for the conflict pass.
		return mergedContact;

	}
}
