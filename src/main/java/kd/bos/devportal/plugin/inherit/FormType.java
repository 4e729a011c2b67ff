/*
 * Page kinds shown in the hierarchy tree, each keyed by a string code. getFormType maps a code
 * back and falls back to BLANK for any unknown value.
 */
package kd.bos.devportal.plugin.inherit;

public enum FormType {
	EXTEND("2"),
	LAYOUT("3"),
	INHERIT("4"),BLANK("5");

	private final String value;

	FormType(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	public static FormType getFormType(String value) {
		for (FormType formType : FormType.values()) {
			if (formType.getValue().equals(value)) {
				return formType;
			}
		}
		return BLANK;
	}

}
