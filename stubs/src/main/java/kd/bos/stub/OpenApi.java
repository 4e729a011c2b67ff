/*
 * Host stand-in: the platform's open API. A POST to <controller>/<endpoint> with a JSON body goes
 * to the @ApiController class whose value is <controller>, to its @ApiPostMapping method of that
 * endpoint; the body's fields are bound to the method's parameters by name.
 */
package kd.bos.stub;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;

public final class OpenApi {
    /** The controller classes the platform serves. */
    static final List<String> CONTROLLERS = List.of(
            "kd.bos.devportal.service.javacode.JavaCodeGPTProcess");

    private OpenApi() {
    }

    /** Posts a JSON body to a path, as a client of the open API does; returns the endpoint's answer. */
    public static Object post(String path, String body) {
        String[] parts = path.replaceAll("^/+", "").split("/", 2);
        JSONObject fields = body == null || body.isBlank() ? new JSONObject() : JSON.parseObject(body);
        for (String name : CONTROLLERS) {
            Class<?> type;
            try {
                type = Class.forName(name);
            } catch (ClassNotFoundException e) {
                continue;
            }
            ApiController controller = type.getAnnotation(ApiController.class);
            if (controller == null || !controller.value().equals(parts[0])) {
                continue;
            }
            for (Method m : type.getMethods()) {
                ApiPostMapping mapping = m.getAnnotation(ApiPostMapping.class);
                if (mapping != null && parts.length > 1 && mapping.value().equals(parts[1])) {
                    return invoke(type, m, fields);
                }
            }
        }
        throw new IllegalArgumentException("no open API at " + path);
    }

    private static Object invoke(Class<?> type, Method m, JSONObject fields) {
        Parameter[] params = m.getParameters();
        Object[] args = new Object[params.length];
        for (int i = 0; i < params.length; i++) {
            ApiParam api = params[i].getAnnotation(ApiParam.class);
            Object v = fields.get(params[i].getName());
            if (v == null && api != null && api.required()) {
                throw new IllegalArgumentException("missing required parameter " + params[i].getName());
            }
            args[i] = v == null ? null : fields.getObject(params[i].getName(), params[i].getParameterizedType());
        }
        try {
            return m.invoke(type.getDeclaredConstructor().newInstance(), args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("open API " + type.getName() + "." + m.getName(), e);
        }
    }
}
