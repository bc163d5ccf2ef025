/*
 * Dashboard widget that draws a JavaFX bar chart of monthly totals for at most the first two
 * journals over the exercice that contains today. The constructor posts init to the Swing event
 * thread, which embeds a JFXPanel and posts createScene to the JavaFX thread. There the nested
 * Model queries all journals, builds a JournalDesEcrituresModel recap for the exercice, and
 * produces one series per journal with twelve month values. getView returns the same panel whether
 * or not the chart has been built yet.
 */
package com.dormetor.compta.ui.dashboard.widget;

import com.dormetor.compta.M;
import com.dormetor.compta.etat.generale.model.JournalDesEcrituresModel;
import com.dormetor.compta.misc.ComptaUtils;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CSession;
import com.dormetor.ui.dashboard.DashBoard;
import com.dormetor.ui.dashboard.DashBoardWidget;
import com.dormetor.util.progress.ProgressHandler;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.chart.BarChart;
import javafx.scene.chart.CategoryAxis;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class RecettesDepensesWidget implements DashBoardWidget {

    private BarChart chart;
    private JFXPanel fxPanel;
    /**
     * Preferred size is fixed at 500 by 200 pixels, whatever the chart holds.
     */
    private JPanel panel = new JPanel(new BorderLayout()) {

        @Override
        public Dimension getPreferredSize() {
            return new Dimension(500, 200);
        }

    };

    private class Model {
        /**
         * Month labels in calendar order, January first. They name both the chart's categories and
         * each data point, so each bar lines up with its calendar month.
         */
        String mois[] = {"Janvier", "Février", "Mars", "Avril", "Mai", "Juin", "Juillet", "Août", "Septembre", "Octobre", "Novembre", "Décembre"};
        ObservableList<XYChart.Series> data;

        public Model() {
            List<CObject> allJournaux = CSession.getInstance().query("Journal").toList();

            CObject exercice = ComptaUtils.getExercice(new Date());
            Date debutExercice = exercice.getDate("dateDebut");
            Date finExercice = exercice.getDate("dateFin");
            // The recap covers every journal for the whole exercice, in detailed mode; only its
            // per-journal totals are read below.
            JournalDesEcrituresModel recap = new JournalDesEcrituresModel(allJournaux, debutExercice, finExercice, M.JournalDesEcritures.ENUM_DETAILLEE, new ProgressHandler(-1));

            // Only the first two journals, in query order, are charted, or fewer when the query
            // returns fewer.
            List<CObject> journaux = new ArrayList<CObject>();
            journaux.addAll(allJournaux.subList(0, Math.min(2, allJournaux.size())));

            data = FXCollections.observableArrayList();
            for (CObject journal : journaux) {
                ObservableList<XYChart.Data> series = FXCollections.observableArrayList();
                XYChart.Series s = new XYChart.Series(series);
                s.setName(journal.getName());
                data.add(s);
                for (int i = 0; i < 12; i++) {
                    Calendar cal = GregorianCalendar.getInstance();
                    cal.setTime(debutExercice);
                    // Sets the first day of calendar month i within the exercice, with months
                    // before the exercice's start month falling in the following year. For an
                    // exercice starting in July of year Y (month index 6), i = 0 to 5 give January
                    // to June of Y+1, and i = 6 to 11 give July to December of Y. A new calendar
                    // reset to debutExercice on each pass keeps the start month unchanged between
                    // iterations.
                    cal.set(cal.get(Calendar.YEAR) + (i < cal.get(Calendar.MONTH) ? 1 : 0), i, 1);
                    Date debut = cal.getTime();
                    // Moving to the month's last day gives the period end, for example 28 or 29 in
                    // February depending on the year.
                    cal.set(GregorianCalendar.DATE, cal.getActualMaximum(GregorianCalendar.DATE));
                    Date fin = cal.getTime();
                    double total = recap.getRecap(journal).getTotal(debut, fin);
                    System.out.println("total=" + total);
                    XYChart.Data d = new XYChart.Data(mois[i], total);
                    series.add(d);
                }
            }

        }
    }

    public RecettesDepensesWidget() {
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                init();
            }
        });
    }

    @Override
    public boolean isStandalone() {
        return false;
    }

    private void init() {

        fxPanel = new JFXPanel();
        panel.add(fxPanel);
        // JavaFX nodes are built on the JavaFX thread, so createScene is posted there after the
        // panel is in place.
        Platform.runLater(new Runnable() {

            public void run() {
                createScene();
            }
        });

    }

    private void createScene() {
        chart = createBarChart();
        Scene scene = new Scene(chart);
        scene.getStylesheets().add("fx.css");
        fxPanel.setScene(scene);
    }

    private BarChart createBarChart() {
        Model model = new Model();
        final CategoryAxis xAxis = new CategoryAxis();
        xAxis.setCategories(FXCollections.observableArrayList(model.mois));
        xAxis.setLabel("Mois");
        double tickUnit = 100;

        final NumberAxis yAxis = new NumberAxis();
        yAxis.setTickUnit(tickUnit);
        yAxis.setLabel("Euros");
        final BarChart chart = new BarChart(xAxis, yAxis, model.data);
        // The id lets the fx.css stylesheet added in createScene target this chart.
        chart.setId("chart");
        return chart;
    }

    @Override
    public String getName() {
        return "Recettes / Dépenses";
    }

    @Override
    public String getIcon() {
        return "img/recettes-depenses-widget.png";
    }

    @Override
    public JComponent getView(DashBoard dashboard) {
        if (panel == null) {
            panel = new JPanel(new BorderLayout()) {

                @Override
                public Dimension getPreferredSize() {
                    return new Dimension(500, 200);
                }

            };

        }
        return panel;
    }

    @Override
    public JComponent getConfigView() {
        return null;
    }

    @Override
    public String getConfigViewDescription() {
        return null;
    }

    @Override
    public void configViewClosed() {

    }

    @Override
    public HashMap<String, String> getProperties() {
        return null;
    }

    @Override
    public void setProperties(HashMap<String, String> props) {

    }

}
