package com.dormetor.kit.view.chart;

import org.jfree.chart.JFreeChart;

/**
 * CChart calls createChart once, then update right after it and again on every change of the set.
 */
public interface CChartProvider {

	/**
	 * cree pour la premiere fois le composant jfreechart.
	 * 
	 * @param cchart
	 */
	public JFreeChart createChart(CChart cchart);

	/**
	 * met à jour le composant.
	 * 
	 * @param cchart
	 */
	public void update(CChart cchart);

}
