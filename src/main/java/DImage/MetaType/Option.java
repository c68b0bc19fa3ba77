/*
 * Holds one named property as a pair of strings; each constructor keeps the name and turns its
 * typed value into text by string concatenation.
 */
package DImage.MetaType;

public class Option {
	public String propName;
	public String propValue;

	public Option(String propName, String propValue) {
		this.propName = propName;
		this.propValue = propValue;
	}

	public Option(String propName, double propValue) {
		this.propName = propName;
		// Doubles keep Java's default text form, so 2 becomes "2.0" here, while the int
		// constructor gives "2".
		this.propValue = propValue + "";
	}

	public Option(String propName, int propValue) {
		this.propName = propName;
		this.propValue = propValue + "";
	}

	public Option(String propName, float propValue) {
		this.propName = propName;
		this.propValue = propValue + "";
	}

	public Option(String propName, boolean propValue) {
		this.propName = propName;
		this.propValue = propValue + "";
	}
}
