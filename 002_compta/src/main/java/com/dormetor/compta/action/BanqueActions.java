/*
 * Empty class with no members or behavior.
 */
package com.dormetor.compta.action;

public class BanqueActions {

 
}
