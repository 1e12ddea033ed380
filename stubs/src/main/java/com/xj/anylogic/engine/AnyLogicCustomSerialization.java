/* Stand-in of the host simulation engine (stubs/): not the real engine, only what the road traffic library calls. */
package com.xj.anylogic.engine;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Marks fields that the host serializes by its own means. */
@Retention(RetentionPolicy.RUNTIME)
public @interface AnyLogicCustomSerialization {
	AnyLogicCustomSerializationMode value() default AnyLogicCustomSerializationMode.REFERENCE;
}
