/*
 * Engine object type that adds nothing to what EngineObject already provides.
 */
package com.dormetor.ext.paye.object;

import com.dormetor.ext.paye.EngineObject;

public class Cumuls extends EngineObject
{
	
}
