/*
 * A JavaFX DatePicker subclass with no added behaviour or state.
 */
package com.dormetor.ext.form.editor;

import javafx.scene.control.DatePicker;

public class CDateEditor extends DatePicker {

}
