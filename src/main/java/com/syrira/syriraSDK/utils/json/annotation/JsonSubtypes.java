package com.syrira.syriraSDK.utils.json.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * On a base model class: JsonMapper builds the subclass types[i] where the JSON value at key is
 * names[i], and the class itself otherwise.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface JsonSubtypes {
    String key();

    /**
     * names[i] pairs with types[i]; a matched name with no type at that index makes mapping fail.
     */
    String[] names();

    Class<?>[] types();
}
