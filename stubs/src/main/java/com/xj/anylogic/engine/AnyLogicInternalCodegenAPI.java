/* Stand-in of the host simulation engine (stubs/): not the real engine, only what the road traffic library calls. */
package com.xj.anylogic.engine;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Marks members that the host's code generator uses. */
@Retention(RetentionPolicy.CLASS)
public @interface AnyLogicInternalCodegenAPI {
}
