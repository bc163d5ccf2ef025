package com.dormetor.kit.view.chart;

import com.dormetor.kit.model.CObjectSet;
import com.dormetor.kit.model.event.CObjectSetEvent;
import com.dormetor.kit.model.event.CObjectSetListener;
import com.dormetor.ui.Graphe;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JPanel;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;

/**
 * Composant visuel graphique basé sur JFreeChart. Ce composant définit les
 * contour et les méthodes d'enregistrement.
 * il profite d'un provider qui s'occupe de la création et maj du graphique en lui même
 * @see CChartBuilder
 */
public class CChart extends JPanel {

	protected CObjectSet set;
	protected CChartProvider provider;
	protected JFreeChart chart;
	protected ChartPanel chartPanel;

	/**
	 * The order matters: createChart runs first because the pie provider builds the dataset that
	 * update then fills. The ChartPanel can only wrap the chart once it exists.
	 */
	public CChart(CObjectSet set, CChartProvider provider) {
		this.set = set;
		this.provider = provider;

		// création du composant
		chart = provider.createChart(this);
		// maj des valeurs du graphique
		provider.update(this);

		chartPanel = new ChartPanel(chart);
		chartPanel.setPreferredSize(new Dimension(180, 130));
		// A null popup menu removes the JFreeChart context menu, so the chart offers no
		// right-click actions.
		chartPanel.setPopupMenu(null);
		chartPanel.setOpaque(false);
		chartPanel.setBorder(Graphe.SHADOW_BORDER);

		setLayout(new BorderLayout());
		setOpaque(false);
		add(chartPanel, BorderLayout.CENTER);

		// Every add, change, removal or full change of the set calls provider.update on this chart
		// again.
		set.addListener(new CObjectSetListener() {
			@Override
			public void objectAdded(CObjectSetEvent e) {
				updateValues();
			}

			@Override
			public void objectChanged(CObjectSetEvent e) {
				updateValues();
			}

			@Override
			public void objectRemoved(CObjectSetEvent e) {
				updateValues();
			}

			@Override
			public void setChanged(CObjectSetEvent e) {
				updateValues();
			}
		});

	}

	public CObjectSet getCObjectSet() {
		return set;
	}

	private void updateValues() {
		provider.update(this);
	}

	/**
	 * Enregistre l'image du graphisme sous forme de fichier png.
	 * 
	 * @param file
	 * @throws IOException
	 */
	public void saveImage(File file) throws IOException {
		// The image takes the panel's current on-screen width and height in pixels.
		BufferedImage img = chart.createBufferedImage(chartPanel.getWidth(), chartPanel.getHeight());
		ImageIO.write(img, "png", file);
	}

}
