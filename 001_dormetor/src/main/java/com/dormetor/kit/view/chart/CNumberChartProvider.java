package com.dormetor.kit.view.chart;

import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CObjectSet;
import com.dormetor.kit.model.field.CNumberField;
import com.dormetor.kit.model.field.CRelationField;

import java.awt.Color;
import java.awt.GradientPaint;
import java.util.ArrayList;
import java.util.List;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;

/**
 * Builds a horizontal bar chart counting objects per numeric range.
 */
public class CNumberChartProvider implements CChartProvider {

	// info sur la création des categories
	// numTranches tranches prises entre le min (au plus 0) et moyenne + ecart type / 2
	int numTranches = 8;

	private CNumberField field;
	private CRelationField rel = null;

	/**
	 * This holds the ranges built by the last createDataset, in display order.
	 */
	private List<Category> categories;

	public CNumberChartProvider(CNumberField field) {
		this.field = field;
	}

	@Override
	public JFreeChart createChart(CChart cchart) {
		CategoryDataset dataset = createDataset(cchart.getCObjectSet(), field);
		JFreeChart chart = ChartFactory.createBarChart("", "", "", dataset, PlotOrientation.HORIZONTAL, false, false, false);
		chart.removeLegend();

		CategoryPlot plot = (CategoryPlot) chart.getPlot();
		plot.setOutlineVisible(false);
		plot.setBackgroundPaint(Color.white);

		BarRenderer renderer = (BarRenderer) plot.getRenderer();
		renderer.setDrawBarOutline(false);

		GradientPaint paint = new GradientPaint(0.0f, 0.0f, Color.blue, 0.0f, 0.0f, new Color(0, 0, 64));
		renderer.setSeriesPaint(0, paint, true);
		renderer.setShadowXOffset(2);
		renderer.setShadowYOffset(2);

		return chart;
	}

	@Override
	public void update(CChart cchart) {

	}

	/**
	 * Creation du dataset et des bonnes categories.
	 */
	private CategoryDataset createDataset(CObjectSet set, CNumberField field) {

		// The set must not be empty, because its first object decides the base class and thus
		// whether values go through rel.
		if (field.getCClass() != set.get(0).getCClass().getBaseClass())
			rel = set.get(0).getCClass().getBaseClass().getRelationField(field.getCClass());

		// on cree la dataset
		DefaultCategoryDataset dataset = new DefaultCategoryDataset();

		// creations des categories
		categories = createCategories(set);

		// on boucle sur les categories
		for (int i = 0; i < categories.size(); i++) {
			Category category = categories.get(i);
			// There is one series, keyed "", and one column per range label.
			dataset.addValue(countValues(set, category), "", category.getLabel());
		}

		return dataset;
	}

	/**
	 * créations des categories en fonction des valeurs donné.
	 */
	private List<Category> createCategories(CObjectSet set) {

		// calcul de la moyenne et de l'ecart type
		double somme = 0.0;
		double q = 0.0;
		int num = 0;
		for (int i = set.size() - 1; i >= 0; i--) {
			Number val = getNumber(set.get(i), field);
			if (val != null) {
				num++;
				somme = somme + val.doubleValue();
				q = q + (val.doubleValue() * val.doubleValue());
			}
		}

		// Only non-null values count. With none, num is 0 and the mean is NaN.
		double moyenne = somme / num;
		// This is the population variance, mean of squares minus square of mean. For example,
		// values 2, 4, 6 give a mean of 4, a variance of about 2.667 and a sigma of about 1.633.
		double variance = q / num - moyenne * moyenne;
		double ecartType = Math.sqrt(variance);

		System.out.println("nb elements=" + num + ", moyenne=" + moyenne + ", variance=" + variance + " , ecart type=" + ecartType);

		// 1er alg : min à moyenne + sigma / 2
		double max = moyenne + (ecartType / 2);
		// getMin starts at 0, so the ranges start at 0 or below. With 2, 4, 6, the upper bound is
		// about 4.816 and each slice about 0.602.
		Number min = getMin(set, field);

		// creation de numtranche categories
		double current = min.doubleValue();
		double tranche = (max - min.doubleValue()) / numTranches;

		List<Category> categories = new ArrayList<Category>();
		// This makes numTranches equal slices [start, end), then one last open slice from max up
		// to Double.MAX_VALUE for larger values.
		for (int i = 0; i < numTranches; i++) {
			Category category = new Category();
			category.start = current;

			current = current + tranche;
			category.end = current;
			categories.add(category);
		}

		// la derniere categorie regroupe les valeurs au dela de la derniere tranche
		Category cat = new Category();
		cat.start = current;
		cat.end = Double.MAX_VALUE;
		categories.add(cat);
		return categories;

	}

	/**
	 * recupere la valeur la plus petite de l'ensemble (au plus 0).
	 * 
	 * @return
	 */
	private Number getMin(CObjectSet set, CNumberField field) {
		if (set.size() == 0)
			return null;

		// The result is never above 0, even when every value is positive.
		Number num = 0;
		for (int i = 0; i < set.size(); i++) {
			Number d = getNumber(set.get(i), field);
			if (d != null)
				num = Math.min(num.doubleValue(), d.doubleValue());
		}
		return num;
	}

	/**
	 * recupere la valeur la plus grande de l'ensemble (au moins 0)
	 * 
	 * @return
	 */
	private Number getMax(CObjectSet set, CNumberField field) {
		if (set.size() == 0)
			return null;

		Number num = 0;
		for (int i = 0; i < set.size(); i++) {
			Number d = getNumber(set.get(i), field);
			if (d != null)
				num = Math.max(num.doubleValue(), d.doubleValue());
		}
		return num;
	}

	/**
	 * compte le nombre d'objets dont la valeur est dans la categorie
	 * 
	 * @param category
	 * @return
	 */
	private int countValues(CObjectSet set, Category category) {
		int count = 0;
		// Null values are skipped. Because ranges are half-open, each value falls in exactly one
		// category.
		for (int i = set.size() - 1; i >= 0; i--) {
			Number d = getNumber(set.get(i), field);
			if (d != null)
				if (category.contains(d))
					count++;
		}
		return count;
	}

	/**
	 * recupere la valeur en fonction de la relation.
	 * 
	 * @param obj
	 * @param field
	 * @return
	 */
	private Number getNumber(CObject obj, CNumberField field) {
		Number d = null;
		if (rel == null)
			d = (Number) obj.getValue(field.getId());
		else
			d = (Number) obj.getCObject(rel).getValue(field.getId());
		return d;
	}

	// --------------
	// CLASSE interne
	// --------------
	private class Category {

		private Number start;
		private Number end;

		public String getLabel() {
			// Bounds are cut to int for display, so 0.602 to 1.204 shows as "de 0 à 1".
			String sl = start.intValue() + "";
			String el = end.intValue() + "";
			String unit = field.getUnit() != null ? " " + field.getUnit() : "";

			// The last open category is recognised by its end being Double.MAX_VALUE.
			if (end.doubleValue() == Double.MAX_VALUE)
				return "au delà de " + sl + unit;

			return "de " + sl + " à " + el + unit;
		}

		public boolean contains(Number val) {
			if (val.doubleValue() >= start.doubleValue() && val.doubleValue() < end.doubleValue())
				return true;
			return false;
		}

	}

}
