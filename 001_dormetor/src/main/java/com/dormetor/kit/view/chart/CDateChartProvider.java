package com.dormetor.kit.view.chart;

import com.dormetor.kit.model.CField;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CObjectSet;
import com.dormetor.kit.model.CUtilities;
import com.dormetor.kit.model.field.CDateField;
import com.dormetor.kit.model.field.CRelationField;
import com.dormetor.util.Utilities;

import java.awt.Color;
import java.util.Calendar;
import java.util.Date;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.time.Month;
import org.jfree.data.time.RegularTimePeriod;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.time.TimeSeriesDataItem;
import org.jfree.data.xy.IntervalXYDataset;

/**
 * Builds a vertical bar chart counting objects per month for a date field.
 */
public class CDateChartProvider implements CChartProvider {

	private CDateField field;
	/**
	 * This is set only when the date field belongs to another class than the set's base class;
	 * dates are then read through this relation.
	 */
	private CRelationField rel = null;

	public CDateChartProvider(CDateField field) {
		this.field = field;
	}

	@Override
	public JFreeChart createChart(CChart cchart) {
		JFreeChart chart = ChartFactory.createXYBarChart("", "", true, "", createDataset(cchart.getCObjectSet(), field), PlotOrientation.VERTICAL, true, true, false);
		chart.removeLegend();
		XYPlot plot = (XYPlot) chart.getPlot();

		plot.setOutlineVisible(false);
		plot.setBackgroundPaint(Color.white);

		return chart;
	}

	/**
	 * cree le dataset associé au groupe
	 */
	@SuppressWarnings("deprecation")
	protected IntervalXYDataset createDataset(CObjectSet set, CDateField field) {

		// The set must not be empty, because its first object decides which class is the base
		// class.
		if (field.getCClass() != set.get(0).getCClass().getBaseClass())
			rel = set.get(0).getCClass().getBaseClass().getRelationField(field.getCClass());

		// on cree la dataset (regroupement par mois)
		Class periodClass = Month.class;

		// bornes
		Date start = getMin(set, field);
		Date end = getMax(set, field);

		Calendar cal = Calendar.getInstance();
		// If a bound is null (empty set, or no object has a date), that calendar keeps the current
		// time.
		if (start != null)
			cal.setTime(start);

		Calendar calEnd = Calendar.getInstance();
		if (end != null)
			calEnd.setTime(end);

		TimeSeries dataset = new TimeSeries("Executions", "Year", "Count");

		// boucle jour par jour entre les bornes
		while (!cal.after(calEnd) || Utilities.isSameDay(cal, calEnd)) {
			try {
				// count matches by calendar day, so a date counts on the step of the same day
				// whatever its time of day.
				int num = count(set, field, cal.getTime());
				// The period is built by reflection from periodClass. Any RegularTimePeriod with a
				// Date constructor can replace Month to change the grouping.
				RegularTimePeriod period = (RegularTimePeriod) periodClass.getConstructor(Date.class).newInstance(cal.getTime());

				TimeSeriesDataItem item = dataset.getDataItem(period);
				if (item == null)
					dataset.add(period, new Integer(num));
				else
					// getDataItem returns a copy, so the new total is written back with update.
					dataset.update(period, new Integer(((Integer) item.getValue()).intValue() + num));

				cal.add(Calendar.DATE, 1);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return new TimeSeriesCollection(dataset);
	}

	/**
	 * recupere la date la plus petite de l'ensemble
	 * 
	 * @return
	 */
	private Date getMin(CObjectSet set, CDateField field) {
		// Null dates are skipped. The result is null when the set is empty or when no object has a
		// date.
		if (set.size() == 0)
			return null;

		Date date = getDate(set.get(0), field);
		for (int i = 1; i < set.size(); i++) {
			Date d = getDate(set.get(i), field);
			if (date == null)
				date = d;
			else if (d != null)
				if (CUtilities.before(d, date))
					date = d;
		}
		return date;
	}

	/**
	 * recupere la date la plus grande de l'ensemble
	 * 
	 * @return
	 */
	private Date getMax(CObjectSet set, CDateField field) {
		if (set.size() == 0)
			return null;

		Date date = getDate(set.get(0), field);
		for (int i = 1; i < set.size(); i++) {
			Date d = getDate(set.get(i), field);
			if (date == null)
				date = d;
			else if (d != null)
				if (CUtilities.after(d, date))
					date = d;
		}
		return date;
	}

	/**
	 * compte le nombre d'objet à la date demandée
	 * 
	 * @param date
	 * @return
	 */
	private int count(CObjectSet set, CDateField field, Date date) {
		int count = 0;
		for (int i = set.size() - 1; i >= 0; i--) {
			Date d = getDate(set.get(i), field);
			if (Utilities.isSameDay(date, d))
				count++;
		}
		return count;
	}

	/**
	 * recupere la date en fonction de la relation.
	 * 
	 * @param obj
	 * @param field
	 * @return
	 */
	private Date getDate(CObject obj, CField field) {
		Date d = null;
		if (rel == null)
			d = (Date) obj.getValue(field.getId());
		else
			d = (Date) obj.getCObject(rel).getValue(field.getId());
		return d;
	}

	@Override
	public void update(CChart cchart) {
		// The data is built only in createChart, so set events do not change the bars here.
		cchart.getCObjectSet();
	}
}
