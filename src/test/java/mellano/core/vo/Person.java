package mellano.core.vo;

import java.util.Date;

/** A value object for the tests, with a simple field of each kind, two children and an array. */
public class Person extends VoBase {
	public String getName() {
		return getStringValue("Name");
	}

	public void setName(String name) {
		setStringValue("Name", name);
	}

	public int getAge() {
		return getIntValue("Age");
	}

	public void setAge(int age) {
		setIntValue("Age", age);
	}

	/** An Integer with a name of even length: its XML sample comes from the table's second half. */
	public Integer getKids() {
		return (Integer) getObjectValue("Kids");
	}

	public void setKids(Integer kids) {
		setObjectValue("Kids", kids);
	}

	public Date getBorn() {
		return getDateValue("Born");
	}

	public void setBorn(Date born) {
		setDateValue("Born", born);
	}

	public Address getHome() {
		return (Address) getObjectValue("Home");
	}

	public void setHome(Address home) {
		setObjectValue("Home", home);
	}

	public Address getWork() {
		return (Address) getObjectValue("Work");
	}

	public void setWork(Address work) {
		setObjectValue("Work", work);
	}

	public String[] getTags() {
		return (String[]) getObjectValue("Tags");
	}

	public void setTags(String[] tags) {
		setObjectValue("Tags", tags);
	}
}
