/*
 * Status codes for a page's extension state, stored on tree rows as their string value.
 * getExtendType maps a code back and rejects unknown codes with IllegalArgumentException.
 */
package kd.bos.devportal.plugin.inherit;

public enum ExtendType {
	DISABLE("0"),
	ENABLED("1"),
	NONE_EXTEND("2");

	private final String value;

	ExtendType(String value){
		this.value = value;
	}

	public String getValue(){
		return value;
	}

	public static ExtendType getExtendType(String value){
			for (ExtendType extendType : ExtendType.values()) {
				if (extendType.getValue().equals(value)){
					return extendType;
				}
			}
			throw new IllegalArgumentException("not support value");
	}
}
