/*
 * Abstract callback receiving a reason string; subclasses define the handling.
 */
package com.pelvino.tritonsdk;

public abstract class MocaJavaCB
{
	public abstract void Callback( String reason );
}
