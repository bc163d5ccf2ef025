package com.dormetor.ui.look;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.text.ParseException;

import org.junit.jupiter.api.Test;

/**
 * The integer field's format turns typed text into the value that gets committed.
 */
class SmartNumberFieldTest {

	@Test
	void anIntegerBeyondTheIntRangeIsRefusedNotWrapped() throws Exception {
		SmartNumberField.IntegerFieldFormat format = new SmartNumberField.IntegerFieldFormat();

		assertEquals(Integer.valueOf(Integer.MAX_VALUE), format.parseObject("2147483647"));
		// commitOrRevert puts back the previous value on a ParseException
		assertThrows(ParseException.class, () -> format.parseObject("3000000000"));
	}
}
