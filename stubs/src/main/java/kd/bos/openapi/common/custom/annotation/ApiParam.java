/*
 * Stands in for the host platform: describes a parameter of an open-API endpoint (its caption and
 * whether the request must carry it); the body field it is bound to is the parameter's name.
 */
package kd.bos.openapi.common.custom.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface ApiParam {
    String value();

    boolean required() default false;
}
