package mellano.core.vo;

/** A small value object for the tests: a child of {@link Person}. */
public class Address extends VoBase {
	public String getCity() {
		return getStringValue("City");
	}

	public void setCity(String city) {
		setStringValue("City", city);
	}
}
