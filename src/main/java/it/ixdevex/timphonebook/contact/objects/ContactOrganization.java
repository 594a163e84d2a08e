/*
 * Holds a contact's organization as a name and a title, plus the owning client contact id. It
 * offers a static check that both fields match ignoring case, and orders entries by name.
 */
package it.ixdevex.timphonebook.contact.objects;

public class ContactOrganization implements Comparable<ContactOrganization> {

	private String name;
	private String title;
	private String clientContactId;

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getClientContactId() {
		return clientContactId;
	}
	public void setClientContactId(String clientContactId) {
		this.clientContactId = clientContactId;
	}
	
	public static boolean checkIfOrganizationIsEqual (ContactOrganization organizationTo, ContactOrganization organizationFrom) {
		String contactName = organizationTo.getName();
		String receivedContactName = organizationFrom.getName();
		String contactTitle = organizationTo.getTitle();
		String receivedContactTitle = organizationFrom.getTitle();
		Boolean checkIsEqual = false;
		
		// Names match when both are the same reference (both null included) or equal ignoring
		// case; a name that is null on only one side fails.
		if (contactName == receivedContactName || (contactName != null && contactName.equalsIgnoreCase(receivedContactName))){
			checkIsEqual = true;
		}
		// The title is tested only after the name matched, with the same null and case rules, so
		// the result is true only when both fields match.
		if (checkIsEqual && (contactTitle == receivedContactTitle || (contactTitle != null && contactTitle.equalsIgnoreCase(receivedContactTitle)))){
			checkIsEqual = true;
		} else {
			checkIsEqual = false;
		}
		return checkIsEqual;
	}
	
	/**
	 * Method to implement comparable interface
	 */
	@Override
	public int compareTo(ContactOrganization another) {
		// Orders by name ignoring case; this entry's name must be non-null.
		return this.name.compareToIgnoreCase(another.getName());
	}
	
}
