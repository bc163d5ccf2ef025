package com.dormetor.ui;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;

import javax.swing.JFormattedTextField;
import javax.swing.SwingUtilities;

import com.dormetor.util.Resources;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Enter in the date field commits what parses and always moves on. Needs a display.
 */
class DatePickerTest {

	@BeforeAll
	static void resources() {
		Resources.addResourceFile("calm");
	}

	@Test
	void enterOnAMistypedYearLeavesTheDateEmpty() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
		DatePicker[] picker = new DatePicker[1];
		SwingUtilities.invokeAndWait(() -> {
			picker[0] = new DatePicker();
			JFormattedTextField tf = picker[0].getTextField();
			// a letter o typed for the zero of the year
			tf.setText("12/03/2o26");
			tf.getActionMap().get("focusNextOnEnter").actionPerformed(new ActionEvent(tf, ActionEvent.ACTION_PERFORMED, ""));
		});
		assertNull(picker[0].getDate());
	}
}
