/*
 * Report panel offering four analytical reports (account statement, balance, cumulative totals and
 * cumulative summary), with its description label centred in a 20-point font.
 */
package com.dormetor.compta.view;

import com.dormetor.compta.etat.analytique.BalanceAnalytique;
import com.dormetor.compta.etat.analytique.CumulsAnalytique;
import com.dormetor.compta.etat.analytique.ExtraitDeCompteAnalytique;
import com.dormetor.compta.etat.analytique.SyntheseCumulsAnalytique;
import com.dormetor.kit.misc.report.ReportsView;

import javax.swing.JLabel;

public class EtatsAnalytiquesView extends ReportsView
{
	public EtatsAnalytiquesView() 
	{
		super("Etats analytiques");
		
		addDocHelper(new ExtraitDeCompteAnalytique());
		addDocHelper(new BalanceAnalytique());
		addDocHelper(new CumulsAnalytique());
		addDocHelper(new SyntheseCumulsAnalytique());
		
		JLabel label = getDescriptionLabel();
		label.setHorizontalAlignment(JLabel.CENTER);
		label.setFont(label.getFont().deriveFont(20.0f));
	}
}
