/* Stands in for the host platform's licence service: only the licence mode it reports. */
package kd.bos.license.api;

public interface ILicenseService {
    int getModeType();
}
