/*
 * Holds one phone number of a contact (number text, numeric type, optional label and owning client
 * contact id) and decides when two numbers match. One static check compares the number text
 * ignoring case and another compares the type and label; equals requires both. compareTo orders by
 * number text.
 */
package it.ixdevex.timphonebook.contact.objects;

public class ContactPhone implements Comparable<ContactPhone> {

	private String value;
	private int type;
	/*Se type è 0 (personalizzato) la label determina il tipo di numero*/
	private String label;
	private String clientContactId;

	public ContactPhone(){

	}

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
	 * Method to handle phone number type if the current type is Custom
	 * @param phoneTo
	 * @param phoneFrom
	 */

	public static boolean checkIfIsEqual (ContactPhone phoneTo, ContactPhone phoneFrom){
		boolean returnValue = false;
			// Unequal types fail, and equal non-zero types pass. Type 0 passes only with two null
			// labels or two labels equal ignoring case, so "Casa" and "casa" pass while "Casa" and
			// null fail.
			if (phoneTo.getType() == phoneFrom.getType()){
				if (phoneTo.getType() == 0) { 
					/*Type is CUSTOM!*/
					if (phoneTo.getLabel() == null && phoneFrom.getLabel() == null) {
						returnValue = true;
					} else if (phoneTo.getLabel() != null && phoneFrom.getLabel() != null && phoneTo.getLabel().equalsIgnoreCase(phoneFrom.getLabel())){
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
	 * Method to compare two phone numbers
	 * @param phoneTo
	 * @param phoneFrom
	 */
	public static boolean checkIfPhoneNumberIsEqual (ContactPhone phoneTo, ContactPhone phoneFrom) {
		boolean returnValue = false;
			// A null number on either side gives false, so two entries without a number never
			// match.
			if (phoneTo.getValue() != null && phoneFrom.getValue() != null && phoneTo.getValue().equalsIgnoreCase(phoneFrom.getValue())){
				returnValue = true;
			} else {
				returnValue = false;
			}
		return returnValue;
	}
	
	@Override
	public boolean equals(Object phoneTo) {
		// The argument is cast without a type check, and both the number and the type and label
		// must match.
		return checkIfPhoneNumberIsEqual(this, (ContactPhone) phoneTo) && checkIfIsEqual(this, (ContactPhone) phoneTo);
	}

	@Override
	public int compareTo(ContactPhone another) {
		// This entry's value must be non-null; ordering ignores case.
		return this.value.compareToIgnoreCase(another.getValue());
	};
	
}
