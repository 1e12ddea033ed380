/*
 * Declares a public class with no members, marked with the AnyLogicInternalCodegenAPI annotation.
 */
package com.xj.anylogic.libraries.roadtraffic;

import com.xj.anylogic.engine.AnyLogicInternalCodegenAPI;

@AnyLogicInternalCodegenAPI
public class HyperArrays {}
