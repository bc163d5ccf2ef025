/*
 * Saves two invoices for one client, one on the helper's default date and one moved to 2 April
 * 2024. It then builds the date chart's dataset from a query of all invoices and reads its first
 * time series, expecting a count of one in each of the two months.
 */
package com.dormetor.kit.view.chart;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CSession;
import com.dormetor.kit.model.KitTestModel;
import com.dormetor.kit.model.field.CDateField;

import java.nio.file.Path;
import java.sql.Timestamp;

import org.jfree.data.time.Month;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The bar chart of a date field counts the objects of each month.
 */
class CDateChartProviderTest {

	@Test
	void theObjectsOfTheLatestDateAreCounted(@TempDir Path dir) {
		CSession session = KitTestModel.sqlite(dir.resolve("kit.db"));
		CObject client = KitTestModel.client(session, "Dupont");
		session.create(client);
		CObject mars = KitTestModel.facture(session, "F-001", client);
		session.create(mars); // 15 March 2024
		CObject avril = KitTestModel.facture(session, "F-002", client);
		avril.setValue("dateFacture", Timestamp.valueOf("2024-04-02 00:00:00"));
		session.create(avril);
		CClass factures = session.getModel().getCClass("Facture");
		CDateField date = (CDateField) factures.getField("dateFacture");

		// The dataset is cast to TimeSeriesCollection; series 0 holds one value per Month, so
		// March 2024 and April 2024 each count one invoice.
		TimeSeries months = ((TimeSeriesCollection) new CDateChartProvider(date).createDataset(session.query(factures), date)).getSeries(0);
		assertEquals(1, months.getValue(new Month(3, 2024)).intValue());
		assertEquals(1, months.getValue(new Month(4, 2024)).intValue());
		// The session is closed only when both counts match.
		session.close();
	}
}
