/*
 * Runtime-retained annotation on a type or method that gives its hash-index priority; when omitted
 * it defaults to NotHashable, which HashIndexCandidateList.add ignores.
 */
package com.evtania.client.caching.query;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation that allows to specify 'hashability' class property.
 *
 */
@Target(value = {ElementType.METHOD, ElementType.TYPE})
@Retention(value = RetentionPolicy.RUNTIME)
public @interface CacheObjectAttribute
{
    HashIndexPriority value() default HashIndexPriority.NotHashable;
}
