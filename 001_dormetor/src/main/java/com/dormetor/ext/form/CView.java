/*
 * Declares CView as a plain JavaFX VBox that adds nothing of its own.
 */
package com.dormetor.ext.form;

import javafx.scene.layout.VBox;

public class CView extends VBox
{}
