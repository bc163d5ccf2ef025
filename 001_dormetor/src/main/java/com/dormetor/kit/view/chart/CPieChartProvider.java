/*
 * Draws a 3D pie chart of how often each value of an enum or relation field occurs in a set.
 * update counts the occurrences by value in first-seen order and stores each value's share of the
 * whole set under a display name: the enum value's name, the related object's name or toString.
 * createChart builds the dataset and calls update before creating the plot. It then colours enum
 * slices and computes tooltips by counting again from the names. Values may be read through a
 * relation field, which update detects and stores in rel before any value is read.
 */
package com.dormetor.kit.view.chart;

import com.dormetor.kit.model.CField;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CObjectSet;
import com.dormetor.kit.model.field.CEnumField;
import com.dormetor.kit.model.field.CEnumValue;
import com.dormetor.kit.model.field.CRelationField;
import com.dormetor.kit.template.smart.CSmartWriter;

import java.awt.Color;
import java.text.AttributedString;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.labels.PieSectionLabelGenerator;
import org.jfree.chart.labels.PieToolTipGenerator;
import org.jfree.chart.plot.PiePlot3D;
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.data.general.PieDataset;
import org.jfree.ui.RectangleInsets;
import org.jfree.util.Rotation;
import org.jfree.util.UnitType;

/**
 * Creation de chart basé sur les enumerations
 */

public class CPieChartProvider implements CChartProvider {

	private DefaultPieDataset dataset;
	private CField field;
	private CRelationField rel = null;

	public CPieChartProvider(CField field) {
		this.field = field;
	}

	@Override
	public JFreeChart createChart(final CChart cchart) {
		dataset = new DefaultPieDataset();
		// The dataset must exist before update, which clears it; CChart's constructor then calls
		// update a second time with the same set.
		update(cchart);

		JFreeChart chart = ChartFactory.createPieChart3D(null, dataset, true, false, false);
		chart.setBorderVisible(false);
		chart.setBackgroundPaint(null);
		chart.setBorderVisible(false);

		PiePlot3D plot = (PiePlot3D) chart.getPlot();
		plot.setDirection(Rotation.CLOCKWISE);
		plot.setForegroundAlpha(0.7f);
		plot.clearSectionPaints(true);
		plot.setLabelGenerator(null); // on ne gere pas les labels de chaque
										// categorie
		plot.setLegendLabelGenerator(new PieSectionLabelGenerator() {
			
			public AttributedString generateAttributedSectionLabel(PieDataset dataset, Comparable key) {
				return null;
			}

			public String generateSectionLabel(PieDataset data, Comparable key) {
				data.getItemCount();
				Number val = data.getValue(key);
				// Legend values are fractions of the set, so a value held by 1 of 60 objects
				// (about 0.017) gets no legend label.
				if (val.doubleValue() > .02)
					return key.toString();
				else
					return null;
			}
		});

		plot.setToolTipGenerator(new PieToolTipGenerator() {
			public String generateToolTip(PieDataset dataset, Comparable value) {
				// The tooltip shows a raw count recomputed from the slice name, not the fraction
				// stored in the dataset.
				int count = countValues(cchart.getCObjectSet(), field, value);
				return value + " : " + count;
			}
		});

		plot.setInsets(new RectangleInsets(UnitType.ABSOLUTE, 0, 0, 1, 1));
		plot.setBackgroundPaint(Color.white);

		// cas des enums : on peint les morceaux du gateau avec les bonnes
		// couleurs
		if (field instanceof CEnumField) {
			// Slice keys are enum names, mapped back to values to fetch their colours; only keys
			// present when the chart is created get a colour here.
			List<Comparable> keys = dataset.getKeys();
			for (int i = 0; i < keys.size(); i++) {
				CEnumValue en = ((CEnumField) field).getValueFromName((String) keys.get(i));
				plot.setSectionPaint(keys.get(i), CSmartWriter.convertColor(en.getColor()));
			}
		}

		return chart;
	}

	@Override
	public void update(CChart chart) {
		CObjectSet set = chart.getCObjectSet();

		// If the field belongs to another class than the base class of the first object, rel
		// becomes the relation to follow, and getValue reads through it.
		if (field.getCClass() != set.get(0).getCClass().getBaseClass())
			rel = set.get(0).getCClass().getBaseClass().getRelationField(field.getCClass());

		// on determine les valeurs et les occurrences
		LinkedHashMap<Object, Integer> sums = new LinkedHashMap<Object, Integer>();
		for (int i = 0; i < set.size(); i++) {
			Object val = getValue(set.get(i), field);
			if (!sums.containsKey(val))
				sums.put(val, 1);
			else
				sums.put(val, sums.get(val) + 1);
		}

		// on ajoute les valeurs
		dataset.clear();
		Iterator it = sums.keySet().iterator();
		while (it.hasNext()) {
			Object val = it.next();
			// Null values are counted in sums but skipped here, yet the divisor is still the full
			// set size: with 10 objects, 3 "A", 5 "B" and 2 null, A gets 0.3 and B 0.5.
			if (val == null)
				continue;

			String key = val instanceof CEnumValue ? ((CEnumValue) val).getName() : val instanceof CObject ? ((CObject) val).getName() : val.toString();
			// Distinct values with the same display name share one key, and the later setValue
			// replaces the earlier share.
			dataset.setValue(key, (double) sums.get(val) / (double) set.size());
		}
	}

	/**
	 * compte le nombre d'objet ayant la valeur spécifiée.
	 * 
	 * @param field
	 * @param value
	 * @return
	 */
	private int countValues(CObjectSet set, CField field, Object value) {
		// value est le nom.
		if (field instanceof CEnumField)
			value = ((CEnumField) field).getValueFromName((String) value);

		int count = 0;
		for (int i = set.size() - 1; i >= 0; i--) {
			Object v = getValue(set.get(i), field);
			// Object values are compared by name and other non-enum values by toString, to match
			// the keys built in update; enum values stay as values because the name was converted
			// back above.
			if (v instanceof CObject)
				v = ((CObject) v).getName();
			else if (v != null && !(v instanceof CEnumValue))
				v = v.toString();

			if (v != null)
				if (v.equals(value))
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
	private Object getValue(CObject obj, CField field) {
		Object val = null;
		if (rel == null)
			val = obj.getValue(field.getId());
		else
			val = obj.getCObject(rel).getValue(field.getId());
		return val;
	}

}
