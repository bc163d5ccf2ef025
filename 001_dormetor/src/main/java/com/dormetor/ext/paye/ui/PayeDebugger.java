/*
 * Debugger window for a computation. It holds a variables navigator, the list of rubriques with a
 * marker on the next one to compute, the selected rubrique's formula, and a console that collects
 * engine log output in color. run installs the console logger, loads the rubriques, switches the
 * provider to debug and starts compute. After that, step advances the engine one rubrique through
 * provider.next, and runTo repeats step up to the selected row. nextRubrique is shared by the list
 * renderer, step and runTo, and the navigator is rebuilt with the current rubrique after each
 * step.
 */
package com.dormetor.ext.paye.ui;

import com.dormetor.ext.paye.PayeEngineException;
import com.dormetor.ext.paye.util.PayeEngineProvider;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.view.CListView;
import com.dormetor.ui.ActionPanel;
import com.dormetor.ui.CListModel;
import com.dormetor.ui.Graphe;
import com.dormetor.ui.UIUtilities;
import com.dormetor.util.Log;
import com.dormetor.util.Resources;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.jdesktop.swingx.icon.EmptyIcon;

public class PayeDebugger extends JFrame
{
	private ActionPanel actionPanel;
	private EngineObjectsNavigator objectsView;
	private CListView rubriquesList;
	private ScriptEditor scriptEditor;
	private JTextPane console;
	
	private PayeEngineProvider provider;
	
	/**
	 * Index in rubriques of the rubrique the engine computes next; it starts at 0 and only step
	 * advances it, when provider.next reports another rubrique.
	 */
	private int nextRubrique = 0;
	
	/**
	 * Null until run is called, which the selection listener checks before reading it.
	 */
	private List<CObject> rubriques;
	
	private static Icon stepIcon = Resources.getIcon("img/step-small.png");
	private static Icon emptyIcon = new EmptyIcon(12, 16);

	public PayeDebugger(PayeEngineProvider provider, String rubriqueClass, String parametresField, String idParametresField)
	{
		this.provider = provider;
		
		objectsView = new EngineObjectsNavigator(provider.getClass(), rubriqueClass, parametresField, idParametresField);
		// Passing the live provider gives the navigator its value column and lets it read the
		// engine as it steps.
		objectsView.setPayeProvider(provider);
		rubriquesList = new CListView();
		rubriquesList.setSortable(false);
		scriptEditor = new ScriptEditor();
		scriptEditor.setBorder(Graphe.BIG_SHADOW_BORDER);
		console = new JTextPane();
		JScrollPane sconsole = new JScrollPane(console);
		sconsole.setBorder(Graphe.BIG_SHADOW_BORDER);
		
		this.actionPanel = new ActionPanel(true);
		AbstractAction stepAction = new AbstractAction("", Resources.getIcon("img/step.png")) {
			@Override public void actionPerformed(ActionEvent e)
			{
				step();
			}
		};
		stepAction.putValue(Action.SHORT_DESCRIPTION, "Calculer la rubrique suivante (N)");
		stepAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke("N"));
		actionPanel.addTopAction(stepAction);
		
		AbstractAction runToAction = new AbstractAction("", Resources.getIcon("img/runTo.png")) {
			@Override public void actionPerformed(ActionEvent e)
			{
				runTo();
			}
		};
		runToAction.putValue(Action.SHORT_DESCRIPTION, "Calculer jusqu'à la rubrique sélectionnée (R)");
		runToAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke("R"));
		actionPanel.addTopAction(runToAction);
		
		Action clearAction = new AbstractAction("", Resources.getIcon("img/trash.png")) {
			@Override public void actionPerformed(ActionEvent e)
			{
				console.setText("");
			}
		};
		clearAction.putValue(Action.SHORT_DESCRIPTION, "Effacer la console");
		actionPanel.addTopAction(clearAction);
		
		rubriquesList.addListSelectionListener(new ListSelectionListener() {
			@Override public void valueChanged(ListSelectionEvent e) 
			{
				// Skips intermediate selection events, so only the settled selection loads a
				// formula.
				if(e.getValueIsAdjusting())
				        return;
				
				System.out.println("sel");
				
				int i = rubriquesList.getSelectedIndex();
				// A selection made before run, or a cleared selection, does nothing.
				if (i < 0 || rubriques == null)
					return;
				CObject rubrique = rubriques.get(i);
				scriptEditor.setText(rubrique.getString("formule"));			}
		});
		
		JSplitPane rightSplit = new JSplitPane();
		rightSplit.setBorder(null);
		rightSplit.setDividerSize(1);
		rightSplit.setLeftComponent(rubriquesList);
		rightSplit.setRightComponent(scriptEditor);
		rightSplit.setContinuousLayout(true);
		
		JSplitPane split = new JSplitPane();
		split.setBorder(null);
		split.setDividerSize(1);
		split.setLeftComponent(objectsView);
		split.setContinuousLayout(true);
		split.setRightComponent(rightSplit);
		
		actionPanel.add(split, BorderLayout.CENTER);
		
		JSplitPane main = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		main.setBorder(null);
		main.setResizeWeight(1.0);
		main.setDividerSize(1);
		main.setContinuousLayout(true);
		main.setOpaque(false);
		main.add(actionPanel);
		main.add(sconsole);
		
		main.getActionMap().put("step", stepAction);
		// Binding N in the WHEN_IN_FOCUSED_WINDOW map lets stepping work whichever component of
		// the window has focus.
		main.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("N"), "step");
		
		setContentPane(main);
		
		UIUtilities.registerFrameSwitcher(this);
		setTitle("Debug paye");
		pack();
		setSize(900, 500);
		rightSplit.setDividerLocation(170);
		split.setDividerLocation(170);
		main.setDividerLocation(370);
		UIUtilities.centerOnScreen(this);
	}
	
	
	public void run(final CObject paye, final CObject salarie, final List<CObject> rubriques)
	{
		provider.getEngine().setLog(new Log.LogObject("paye-logger") {
			@Override 
			protected synchronized void trace(int type, String str, Throwable e)
			{
				// Errors use the error color, warnings dark yellow, LOG and USER messages dark
				// green, and any other level black.
				Color col = type == Log.ERROR ? Graphe.ERROR_COLOR : 
					type == Log.WARNING ? Color.yellow.darker() : 
						(type == Log.LOG || type == Log.USER) ? Color.green.darker() : Color.black;
				
				String text = Log.getStringForLevel(type) + " " + str + "\n";
				try
				{
					SimpleAttributeSet sas = new SimpleAttributeSet();
					StyledDocument doc = (StyledDocument) console.getDocument();
					int len = doc.getLength();
					
					StyleConstants.setForeground(sas, col);
					doc.insertString(len, text, sas);
					
					// Scrolls to the end of the document after each append so the newest message
					// stays visible; a null rectangle skips the scroll.
					Rectangle r = console.modelToView(doc.getLength());
					if (r != null)
						console.scrollRectToVisible(r);
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}

		});
		
		
		// The navigator starts with the first rubrique, so an empty list throws here before the
		// window is shown.
		objectsView.updateLabels(rubriques.get(0));
		this.rubriques = rubriques;
		final CListModel model = new CListModel() {
			@Override public Component prepareRenderer(TableCellRenderer renderer, int row, int column, boolean selected)
			{
				// Each row shows its rubrique's name; the step icon marks the nextRubrique row and
				// other rows get an empty 12 by 16 icon.
				super.prepareRenderer(renderer, row, column, selected);
				((JLabel) renderer).setText(rubriques.get(row).getName());
				((JLabel) renderer).setIcon(row == nextRubrique ? stepIcon : emptyIcon);
				return (Component) renderer;
			}
		};
		model.addColumn("Rubrique", 20);
		model.setContent(rubriques);
		rubriquesList.setModel(model);
		rubriquesList.select(0);
		nextRubrique = 0;
		setVisible(true);		
		// Debug mode is turned on before compute starts; step then advances the computation
		// through provider.next.
		provider.setDebug(true);
		provider.compute(paye, salarie, rubriques);
	}
	
	private void step()
	{
		try
		{
			// When next reports no further rubrique, the index and the marker stay where they are,
			// which runTo uses to stop.
			boolean hasNext = provider.next();
			if (hasNext)
			{
				nextRubrique++;
				rubriquesList.select(nextRubrique);
				objectsView.repaint();
				objectsView.updateLabels(rubriques.get(nextRubrique));
			}
		}
		catch (PayeEngineException e)
		{
			// An engine error is appended to the console as plain text instead of propagating, and
			// the index is not advanced.
			console.setText(console.getText() + e.getMessage() + "\n");
		}
	}
	
	private void runTo()
	{
		int index = rubriquesList.getSelectedIndex();
		// Only runs forward: a selection at or before the next rubrique does nothing.
		if (index <= nextRubrique)
			return;
		
		while (nextRubrique < index)
		{
			int before = nextRubrique;
			step();
			// Stops when a step did not advance, for example after the last rubrique or an engine
			// error; with nextRubrique at 2 and row 5 selected, it otherwise steps three times.
			if (nextRubrique == before)
				break;
		}
		
		// Repaints so the step icon moves to the new nextRubrique row.
		rubriquesList.repaint();
	}
	
}
