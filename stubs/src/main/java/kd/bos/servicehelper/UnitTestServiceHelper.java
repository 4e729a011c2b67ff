/*
 * Stands in for the host platform: the unit-test gate of a check-in. A form's unit tests are rows of
 * t_stub_unittest (fformid, fpassed 1/0, fmsg); a form whose tests have a failed row may not be
 * checked in. The answer is JSON {code: "0" (may) | "1" (may not), msg}.
 */
package kd.bos.servicehelper;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.Database;

public final class UnitTestServiceHelper {
    private UnitTestServiceHelper() {
    }

    public static String canCheckIn(String formId) {
        List<Map<String, Object>> failed = Database.rows("select fmsg from t_stub_unittest where fformid = ? and fpassed = '0'", formId);
        JSONObject answer = new JSONObject();
        answer.put("code", failed.isEmpty() ? "0" : "1");
        answer.put("msg", failed.isEmpty() ? "" : String.valueOf(failed.get(0).get("fmsg")));
        return answer.toJSONString();
    }
}
