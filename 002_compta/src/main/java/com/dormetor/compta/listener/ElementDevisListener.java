package com.dormetor.compta.listener;

/**
 * Quote elements reuse the invoice element listener's total recalculation unchanged.
 */
public class ElementDevisListener extends ElementFactureListener {

	
}
