/*
 * Holds the dympath and xmlpath attribute values of an application description XML; either stays
 * null when its attribute is absent.
 */
package kd.bos.devportal.git.datamodel;

public class DataModel {
	
	private String dymPath;

	private String xmlPath;
	
	public String getDymPath() {
		return dymPath;
	}

	public void setDymPath(String dymPath) {
		this.dymPath = dymPath;
	}

	public String getXmlPath() {
		return xmlPath;
	}

	public void setXmlPath(String xmlPath) {
		this.xmlPath = xmlPath;
	}

	
}
