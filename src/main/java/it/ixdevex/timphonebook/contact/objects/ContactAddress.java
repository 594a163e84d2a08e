/*
 * Holds one postal address of a contact, with a case-insensitive field-by-field equality test and
 * a natural order by street. Contact relies on these to sort address lists and pair them by index.
 */
package it.ixdevex.timphonebook.contact.objects;

public class ContactAddress implements Comparable<ContactAddress>{
	private String clientContactId;
	private int type;
	private String street;
	private String city;
	private String country;
	private String region;
	private String postcode;
	private String label; // only compared when type is 0

	public ContactAddress() {
	}

    public int getType() {
        return type;
    }

    public void setType(int type1) {
        type = type1;
    }

	public String getStreet() {
		return street;
	}

	public void setStreet(String street1) {
		street = street1;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city1) {
		city = city1;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country1) {
		country = country1;
	}

	public String getRegion() {
		return region;
	}

	public void setRegion(String region1) {
		region = region1;
	}

	public String getPostcode() {
		return postcode;
	}

	public void setPostcode(String postcode1) {
		postcode = postcode1;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label1) {
		label = label1;
	}

	public String getClientContactId() {
		return clientContactId;
	}

	public void setClientContactId(String clientContactId1) {
		this.clientContactId = clientContactId1;
	}
	
	/**
	 * Street, city, country, region and postcode each match when both refer to the same object,
	 * which covers both null, or when the first is non-null and equals the second ignoring case. A
	 * null against a value fails, since equalsIgnoreCase(null) is false. Type must be identical,
	 * and label is checked only for type 0: labels "Home" and "Work" match under type 2 but not
	 * under type 0.
	 */
	public static boolean checkIfAddressesAreEqual(ContactAddress address1, ContactAddress address2){
		
		String street1   = address1.getStreet();
        String street2   = address2.getStreet();
        String city1     = address1.getCity();
        String city2  	 = address2.getCity();
        String country1  = address1.getCountry();
        String country2  = address2.getCountry();
        String region1   = address1.getRegion();
        String region2   = address2.getRegion();
        String postcode1 = address1.getPostcode();
        String postcode2 = address2.getPostcode();
        int type1  		 = address1.getType();
        int type2 		 = address2.getType();
        String label1 	 = address1.getLabel();
        String label2  	 = address2.getLabel();
        Boolean result = false;
        
        if (  (street1  ==  street2  || (street1  != null && street1.equalsIgnoreCase(street2)))
        	&&(city1 	==  city2  	 || (city1    != null && city1.equalsIgnoreCase(city2)))
        	&&(country1 ==  country2 || (country1 != null && country1.equalsIgnoreCase(country2)))
        	&&(region1  ==  region2  || (region1  != null && region1.equalsIgnoreCase(region2)))
        	&&(postcode1== postcode2 || (postcode1!= null && postcode1.equalsIgnoreCase(postcode2)))
        	&&(type1 	==  type2  ))
        {
        	if(type1 == 0)
        	{
        		if (label1 == label2 || (label1 != null && label1.equalsIgnoreCase(label2)))
        		{
        			result = true;
        		}
        	}else
        	{
        		result = true;
        	}
        }
				
		return result;
	}

	@Override
	public int compareTo(
			ContactAddress another) {
		
		// Orders by street alone, ignoring case. Both streets must be non-null, since
		// compareToIgnoreCase is called on this street with the other as argument.
		return street.compareToIgnoreCase(another.getStreet());
	}
}
