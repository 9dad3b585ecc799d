/*
 * Holds the ten fields of one card as a mutable value with no logic: a no-argument constructor
 * keeping the defaults, a constructor setting all ten, and a getter and setter for each field.
 */
package unnamed;

/**
 * A card as CardForm shows it; CardItem stores the fields in constructor order. Month and year
 * are -1 when unknown.
 */
public final class CardData {
	/**
	 * The string fields start empty rather than null, so an object built with the no-argument
	 * constructor gives empty text from every getter.
	 */
	private String name = "";

	private String type = "";

	private String holderName = "";

	private String number = "";

	private String pin = "";

	private int month = -1;

	private int year = -1;

	private String cvv = "";

	private String address = "";

	private String comment = "";

	public CardData() {
	}

	/**
	 * Stores each argument as passed, so a null here replaces the empty default with null.
	 */
	public CardData(String name, String type, String holderName, String number, String pin,
			int month, int year, String cvv, String address, String comment) {
		this.name = name;
		this.type = type;
		this.holderName = holderName;
		this.number = number;
		this.pin = pin;
		this.month = month;
		this.year = year;
		this.cvv = cvv;
		this.address = address;
		this.comment = comment;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String value) {
		this.name = value;
	}

	public String getType() {
		return this.type;
	}

	public void setType(String value) {
		this.type = value;
	}

	public String getHolderName() {
		return this.holderName;
	}

	public void setHolderName(String value) {
		this.holderName = value;
	}

	public String getNumber() {
		return this.number;
	}

	public void setNumber(String value) {
		this.number = value;
	}

	public String getPin() {
		return this.pin;
	}

	public void setPin(String value) {
		this.pin = value;
	}

	public int getMonth() {
		return this.month;
	}

	/**
	 * No range check is made; any int is kept, as in setYear.
	 */
	public void setMonth(int value) {
		this.month = value;
	}

	public int getYear() {
		return this.year;
	}

	public void setYear(int value) {
		this.year = value;
	}

	public String getCvv() {
		return this.cvv;
	}

	public void setCvv(String value) {
		this.cvv = value;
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
