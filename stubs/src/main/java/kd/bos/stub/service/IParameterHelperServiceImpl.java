/* Stands in for the host platform: the parameter helper service; the root organization is the setting "org.root" (100000). */
package kd.bos.stub.service;

import kd.bos.param.service.IParameterHelperService;

public class IParameterHelperServiceImpl implements IParameterHelperService {
    @Override
    public long getParamRootOrgId() {
        return Long.parseLong(System.getProperty("org.root", "100000"));
    }
}
