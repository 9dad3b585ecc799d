/*
 * Holds one contact's five text fields as a mutable value: a no-argument constructor leaving every
 * field empty, a constructor setting all five, and an unchecked getter and setter for each.
 */
package unnamed;

/**
 * A contact as ContactInfoForm shows it; ContactRecord stores the fields in constructor order.
 */
public final class Contact {
	/**
	 * Defaults are empty strings, not null.
	 */
	private String name = "";

	private String number = "";

	private String email = "";

	private String address = "";

	private String comment = "";

	public Contact() {
	}

	/**
	 * Arguments are stored as passed; a null replaces the empty default.
	 */
	public Contact(String name, String number, String email, String address, String comment) {
		this.name = name;
		this.number = number;
		this.email = email;
		this.address = address;
		this.comment = comment;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String value) {
		this.name = value;
	}

	public String getNumber() {
		return this.number;
	}

	public void setNumber(String value) {
		this.number = value;
	}

	public String getEmail() {
		return this.email;
	}

	public void setEmail(String value) {
		this.email = value;
	}

	public String getAddress() {
		return this.address;
	}

	public void setAddress(String value) {
		this.address = value;
	}

	public String getComment() {
		return this.comment;
	}

	public void setComment(String value) {
		this.comment = value;
	}
}
