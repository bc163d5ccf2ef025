/*
 * Pie-chart variant of SoldesWidget that shows, for each account in the inherited comptes list,
 * the absolute balance over the inherited dateDebut to dateFin period. Slices and legend entries
 * are colored per account. getView builds the Swing panel and JFXPanel once, then on the JavaFX
 * thread creates the chart, a root pane and a floating caption label. updateModel runs its work on
 * the JavaFX thread. It rebuilds the slice data and, once the chart exists, restyles every slice
 * and legend entry and adds a click handler that shows the slice's value at the pointer.
 */
package com.dormetor.compta.ui.dashboard.widget;

import com.dormetor.compta.etat.generale.model.RecapCompte;
import com.dormetor.compta.misc.ComptaUtils;
import com.dormetor.kit.model.CObject;
import com.dormetor.ui.FXUtils;
import com.dormetor.ui.UIUtilities;
import com.dormetor.ui.dashboard.DashBoard;
import com.dormetor.util.Utilities;
import com.sun.javafx.charts.Legend;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.embed.swing.JFXPanel;
import javafx.event.EventHandler;
import javafx.geometry.HPos;
import javafx.geometry.Side;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.chart.PieChart;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class SoldesPieWidget extends SoldesWidget {
    private JFXPanel fxPanel;
    private PieChart chart;
    private ObservableList<PieChart.Data> pieModel;
    private Scene scene;

    private Pane root;
    /**
     * Shown over the chart at the last click point. root's layoutChildren places only the chart,
     * so the caption is positioned by its translation alone.
     */
    Label caption = new Label("");

    static {
        // Runs once when the class loads, before this widget creates any JFXPanel.
        FXUtils.init();
    }

    @Override
    public String getName() {
        return "Soldes (graphique)";
    }

    @Override
    public JComponent getView(DashBoard dashboard) {

        if (chart == null) {

            panel = new JPanel(new BorderLayout()) {

                @Override
                public Dimension getPreferredSize() {
                    return new Dimension(500, 200);
                }

            };
            panel.setOpaque(false);

            fxPanel = new JFXPanel();
            panel.add(fxPanel);

            Platform.runLater(new Runnable() {

                public void run() {
                    // updateModel only posts a job, which runs after this one finishes; by then
                    // chart is set, so that job also applies colors and click handlers.
                    updateModel();
                    chart = new PieChart(pieModel);

                    chart.setClockwise(false);
                    chart.setLegendSide(Side.RIGHT);
                    chart.setLabelsVisible(false);
                    chart.setLabelLineLength(10);
                    root = new Pane() {

                        protected void layoutChildren() {
                            layoutInArea(chart, 0, 0, getWidth(), getHeight(), 0, HPos.LEFT, VPos.TOP);
                        }

                    };

                    root.getChildren().add(chart);
                    root.getChildren().add(caption);

                    scene = new Scene(root);
                    scene.getStylesheets().add("fx.css");
                    fxPanel.setScene(scene);
                }

            });

        }

        return panel;
    }

    @Override
    protected void updateModel() {
        Platform.runLater(new Runnable() {

            public void run() {
                pieModel = FXCollections.observableArrayList();

                for (final CObject compte : comptes) {
                    RecapCompte recap = new RecapCompte(compte, dateDebut, dateFin);
                    // The absolute value is used so that a negative balance still gives a positive
                    // slice size.
                    PieChart.Data data = new PieChart.Data(compte.getName(), Math.abs(recap.getSolde()));

                    pieModel.add(data);
                }

                if (chart != null) {

                    chart.setData(pieModel);

                    // The legend is taken as the first node with the chart-legend style class; its
                    // children are read by index alongside the slices.
                    Legend legend = (Legend) chart.lookupAll(".chart-legend").iterator().next();
                    final ObservableList<Node> children = legend.getChildrenUnmodifiable();

                    // give each slice and its legend entry the account's color
                    for (int i = 0; i < chart.getData().size(); i++) {
                        final PieChart.Data data = chart.getData().get(i);

                        // Slice i matches comptes.get(i) because pieModel was filled in the order
                        // of comptes.
                        CObject compte = comptes.get(i);

                        final Color color = ComptaUtils.getCompteColor(compte);

                        data.getNode().addEventHandler(MouseEvent.MOUSE_PRESSED, new EventHandler<MouseEvent>() {

                            public void handle(MouseEvent e) {
                                caption.setTranslateX(e.getSceneX());
                                caption.setTranslateY(e.getSceneY());
                                caption.setText(Utilities.format2(data.getPieValue()) + " €");

                            }

                        });

                        data.getNode().setStyle("-fx-pie-color: rgb(" + UIUtilities.colorToString(color) + ");");

                        Label l = (Label) children.get(i);
                        System.out.println("label=" + l);

                        l.getGraphic().setStyle("-fx-pie-color: rgb(" + UIUtilities.colorToString(color) + ");");

                    }
                }

            }

        });

    }

}
