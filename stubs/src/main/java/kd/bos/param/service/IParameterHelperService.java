/* Stands in for the host platform: the parameter helper service (kd.bos.stub.service.IParameterHelperServiceImpl). */
package kd.bos.param.service;

public interface IParameterHelperService {
    long getParamRootOrgId();
}
