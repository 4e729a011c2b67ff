/* Stands in for the host platform's licence service: the plain licence mode (1), not the galaxy modes 2 and 4. */
package kd.bos.stub.service;

import kd.bos.license.api.ILicenseService;

public class ILicenseServiceImpl implements ILicenseService {
    @Override
    public int getModeType() {
        return 1;
    }
}
