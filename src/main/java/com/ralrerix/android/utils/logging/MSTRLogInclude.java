package com.ralrerix.android.utils.logging;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

// define our own log include annotation to retrieve it from method
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD, ElementType.CONSTRUCTOR})
public @interface MSTRLogInclude {
    // Because of @Inherited and RUNTIME retention, subclasses carry a class-level tag and it can
    // be read by reflection; InitValue means no tag was given.
    MSTRLogFeature tag() default MSTRLogFeature.InitValue;
    MSTRLogDetailFeature detailTag() default MSTRLogDetailFeature.InitValue;
}
