/*
 * Holds one URL of a contact (address, numeric type, optional label and owning client contact id)
 * and decides when two entries match. The address is compared ignoring case and the type and label
 * pair separately; equals requires both. compareTo orders by address ignoring case.
 */
package it.ixdevex.timphonebook.contact.objects;

public class ContactUrl implements Comparable<ContactUrl> {

	private String value;
	private int type;
	/*Se type è 0 (personalizzato) la label determina il tipo di URL*/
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
	 * Method check for Url type
	 * @param urlTo
	 * @param urlFrom
	 */
	public static boolean checkIfIsEqual (ContactUrl urlTo, ContactUrl urlFrom) {
		boolean returnValue = false;
		if (urlTo.getType() == urlFrom.getType()){
			// The Integer is unboxed for ==, so this is the plain numeric test for type 0. In that
			// case the labels must both be null or equal ignoring case, as with "Blog" and "BLOG".
			if (new Integer(urlTo.getType()) == 0) { /*Type is CUSTOM!*/
				if (urlTo.getLabel() == null && urlFrom.getLabel() == null) {
					returnValue = true;
				} else if (urlTo.getLabel() != null && urlFrom.getLabel() != null 
						&& urlTo.getLabel().equalsIgnoreCase(urlFrom.getLabel())){
					returnValue = true;
				} else {
					returnValue = false;
				}
			} else {
				returnValue = true;
			}
		} else {
			returnValue = false;
		}
		return returnValue;
	}

	/**
	 * Method check for Url address
	 * @param urlTo
	 * @param urlFrom
	 */
	public static boolean checkIfUrlIsEqual (ContactUrl urlTo, ContactUrl urlFrom) {
		boolean returnValue = false;
		// A null address on either side gives false.
		if (urlTo.getValue() != null && urlFrom.getValue() != null && urlTo.getValue().equalsIgnoreCase(urlFrom.getValue())){
			returnValue = true;
		} else {
			returnValue = false;
		}
		return returnValue;
	}

	
	@Override
	public int compareTo(ContactUrl another) {
		// Requires a non-null value on this entry.
		return this.value.compareToIgnoreCase(another.getValue());
	};

	@Override
	public boolean equals(Object urlTo) {
		// Casts the argument directly; the address and the type and label must both match.
		return checkIfUrlIsEqual(this, (ContactUrl) urlTo) && checkIfIsEqual(this, (ContactUrl) urlTo);
	}

}
