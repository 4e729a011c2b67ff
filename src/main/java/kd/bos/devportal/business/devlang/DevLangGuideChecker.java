package kd.bos.devportal.business.devlang;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.param.AppParam;
import kd.bos.param.service.IParameterHelperService;
import kd.bos.service.ServiceSvcFactory;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * The development base language: the "devlang" app parameter of the development platform app
 * (83bfebc800003dac) at the parameter root organization, view type "15" - the same place the guide
 * dialog saves the chosen language.
 */
public class DevLangGuideChecker {
    private static final String DEV_PLATFORM_APP_ID = "83bfebc800003dac";
    private static final String DEVLANG = "devlang";

    private DevLangGuideChecker() {
    }

    private static AppParam appParam() {
        IParameterHelperService service = (IParameterHelperService) ServiceSvcFactory.getService(IParameterHelperService.class);
        AppParam appParam = new AppParam();
        appParam.setAppId(DEV_PLATFORM_APP_ID);
        appParam.setOrgId(service.getParamRootOrgId());
        appParam.setViewType("15");
        return appParam;
    }

    /** Saves zh_CN as the development base language. */
    public static void saveDevLangAsZhCN() {
        Map<String, Object> params = new HashMap<>(4);
        params.put(DEVLANG, "zh_CN");
        SystemParamServiceHelper.saveAppParameter(appParam(), params);
    }

    /** The saved development base language as stored, or null when none is saved. */
    public static String getDevLangRawParam() {
        Object value = SystemParamServiceHelper.loadAppParameterFromCache(appParam(), DEVLANG);
        return value == null ? null : value.toString();
    }
}
