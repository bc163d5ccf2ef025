/*
 * Engine object whose fields are dragged out of the navigator under the "temp." prefix.
 */
package com.dormetor.ext.paye.object;

import com.dormetor.ext.paye.EngineObject;

public class VariablesTemporaires extends EngineObject
{
	@Override
	public String getPrefix()
	{
		return "temp.";
	}
}
