/*
 * Holds one login's four text fields as a mutable value: a no-argument constructor leaving them
 * empty, a constructor setting all four, and an unchecked getter and setter for each.
 */
package unnamed;

/**
 * A login as LoginInfoForm shows it; LoginRecord stores the fields in constructor order.
 */
public final class Login {
	private String user = "";

	private String password = "";

	private String resource = "";

	private String comment = "";

	public Login() {
	}

	/**
	 * Arguments are stored as passed, so a null replaces the empty default.
	 */
	public Login(String user, String password, String resource, String comment) {
		this.user = user;
		this.password = password;
		this.resource = resource;
		this.comment = comment;
	}

	public String getUser() {
		return this.user;
	}

	public void setUser(String value) {
		this.user = value;
	}

	public String getPassword() {
		return this.password;
	}

	public void setPassword(String value) {
		this.password = value;
	}

	public String getResource() {
		return this.resource;
	}

	public void setResource(String value) {
		this.resource = value;
	}

	public String getComment() {
		return this.comment;
	}

	public void setComment(String value) {
		this.comment = value;
	}
}
