package com.dormetor.compta.listener;

import com.dormetor.kit.model.event.CClassAdapter;

/**
 * Listener for analytic entries that adds nothing beyond CClassAdapter.
 */
public class EcritureAnalytiqueListener extends CClassAdapter{
	
	
}
