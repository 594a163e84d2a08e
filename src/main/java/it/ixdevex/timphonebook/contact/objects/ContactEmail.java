/*
 * Holds one e-mail entry of a contact (address, numeric type, optional label and owning client
 * contact id) and decides when two entries match. Matching is split into two static checks, one on
 * the address and one on the type and label pair, and equals requires both. hashCode folds case so
 * that it agrees with the case-insensitive address check, and compareTo orders entries by address,
 * ignoring case.
 */
package it.ixdevex.timphonebook.contact.objects;

public class ContactEmail implements Comparable<ContactEmail>{

	private String value;
	private int type;
	/*Se type è 0 (personalizzato) la label determina il tipo di email*/
	private String label;
	private String clientContactId;

	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public String getLabel() {
		return label;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	public String getClientContactId() {
		return clientContactId;
	}
	public void setClientContactId(String clientContactId) {
		this.clientContactId = clientContactId;
	}

	/**
	 * Method check for email type
	 * @param emailTo
	 * @param emailFrom
	 */
	public static boolean checkIfIsEqual (ContactEmail emailTo, ContactEmail emailFrom) {
		// Different types never match, and equal non-zero types match whatever the labels. Type 0
		// matches only when both labels are null or equal ignoring case, so "Work" and "WORK"
		// match, while "Work" and null do not.
		boolean flag = false;
		if (emailTo.getType() == emailFrom.getType()){
			if (emailTo.getType() == 0) { /*Type is CUSTOM!*/
				if (emailTo.getLabel() == null && emailFrom.getLabel() == null) {
					flag = true;
				} else if (emailTo.getLabel() != null && emailFrom.getLabel() != null  
						&& emailTo.getLabel().equalsIgnoreCase(emailFrom.getLabel())){
					flag = true;
				} else {
					flag = false;
				}
			} else {
				flag = true;
			}
		} else {
			flag = false;
		}
		return flag;
	}

	/**
	 * Method check for email address
	 * @param emailTo
	 * @param emailFrom
	 */
	public static boolean checkIfEmailAddressIsEqual (ContactEmail emailTo, ContactEmail emailFrom) {
		boolean flag = false;
		// A null address on either side gives false, so two entries without an address are never
		// equal.
		if (emailTo.getValue() != null && emailFrom.getValue() != null && emailTo.getValue().equalsIgnoreCase(emailFrom.getValue())){
			flag = true;
		} else {
			flag = false;
		}
		return flag;
	}

	@Override
	public int compareTo(ContactEmail another) {
		// Sorts by address ignoring case; this entry's value must be non-null because the method
		// is called on it.
		return this.value.compareToIgnoreCase(another.getValue());
	}

	@Override 
	public boolean equals(Object emailTo) {
		// Both the address and the type and label must match. The argument is cast directly, so it
		// is expected to be a ContactEmail.
		return checkIfEmailAddressIsEqual(this, (ContactEmail) emailTo) && checkIfIsEqual(this, (ContactEmail) emailTo); 
	}

	@Override
	public int hashCode() {
		int hash = type;
		if (value != null) {
			for (int i = 0; i < value.length(); i++) {
				hash = 31 * hash + Character.toLowerCase(Character.toUpperCase(value.charAt(i)));
			}
		}
		return hash;
	}


}
