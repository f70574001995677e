/*
 * Source-only field annotation that holds a string array; it is dropped at compile time, so
 * reflection cannot read it.
 */
package com.netease.cc.apt;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.SOURCE)
@Target(ElementType.FIELD)
public @interface SimpleCGI {
    String []value();
}
