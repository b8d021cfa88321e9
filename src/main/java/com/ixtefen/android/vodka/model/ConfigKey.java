/*
 * Names the server setting that fills a VodkaNetConfigs field; read by reflection at run time.
 */
package com.ixtefen.android.vodka.model;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ConfigKey {
    String value();
}
