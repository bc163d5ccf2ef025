package com.dormetor.kit.model;

/**
 * A check run on a field value when an object is checked. Constraints are declared on fields in
 * the model XML ("constraint" and "constraints" attributes) and built with a no-argument
 * constructor.
 */
public interface CConstraint {

	/**
	 * Adds an error to the context when the value of the field on the object breaks the
	 * constraint.
	 */
	public void check(CObject object, CField field, CErrorContext error);
}
