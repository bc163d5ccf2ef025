/*
 * Declares an empty public class with no fields or methods.
 */
package com.dormetor.ext.form;

public class FormTemplate
{

}
