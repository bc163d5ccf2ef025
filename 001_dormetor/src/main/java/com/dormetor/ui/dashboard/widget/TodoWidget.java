/*
 * Builds a dashboard to-do widget: getView creates a panel painted with a background image,
 * holding a close button, an entry field and a scrolling list of TaskView rows. Each row is a
 * checkbox, a text pane that is editable in place and a small toolbar with a delete button.
 * Pressing Enter in the field inserts a new row at the top, and checking a row strikes its text
 * through. getProperties and setProperties turn the rows into task-i-text and task-i-done pairs
 * and back. Both read the task list created in getView, so getView has to run first.
 */
package com.dormetor.ui.dashboard.widget;

import com.dormetor.ui.Dragger;
import com.dormetor.ui.Graphe;
import com.dormetor.ui.JLayout;
import com.dormetor.ui.RoundIcon;
import com.dormetor.ui.TinyToolBar;
import com.dormetor.ui.UIUtilities;
import com.dormetor.ui.dashboard.DashBoard;
import com.dormetor.ui.dashboard.DashBoardWidget;
import com.dormetor.ui.look.MinimalScrollBarUI;
import com.dormetor.ui.look.SmartTextField;
import com.dormetor.util.Resources;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

public class TodoWidget implements DashBoardWidget
{
	/**
	 * Root panel returned by getView; task rows revalidate it after a change, and as a validate
	 * root it bounds those layout passes.
	 */
	private JPanel panel;	
	private SmartTextField newTask;
	/**
	 * Holds only TaskView rows, top to bottom, which is what lets getProperties cast every child
	 * to TaskView.
	 */
	private JPanel taskList;

	public TodoWidget()
	{
	}
	
	@Override
	public String getIcon()
	{
		return "img/todo-icon.png";
	}

	@Override
	public String getName()
	{
		return "Liste de tâches";
	}

	@Override
	public JComponent getView(final DashBoard dashboard)
	{		
		final Image bg = Resources.getImage("img/todo-background.png");		
		this.panel = new JPanel()
		{			
			@Override
			public void paintComponent(Graphics g)
			{
				// Only the background image is drawn and super.paintComponent is not called; the
				// panel is non-opaque, so the dashboard shows around the image.
				g.drawImage(bg, 0, 0, null);
			}
			
			@Override
			public boolean isValidateRoot()
			{
				// Marks the panel as a validate root, so revalidate calls from inside the widget
				// stop here instead of climbing into the dashboard.
				return true;
			}
			
			@Override
			public Dimension getPreferredSize()
			{
				// Preferred size is the background image size, and the panel is sized to it right
				// after creation.
				return new Dimension(bg.getWidth(null),bg.getHeight(null));
			}
		};
		this.panel.setSize(this.panel.getPreferredSize());
		this.panel.setOpaque(false);
		this.panel.setLayout(new JLayout(JLayout.VERTICAL, JLayout.CENTER, 5));
		
		JButton close = new JButton(Resources.getIcon("img/todo-close.png"));
		close.setToolTipText("Supprimer");
		UIUtilities.configureButton(close);
		close.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				dashboard.removeWidget(TodoWidget.this);
			}
		});
		this.panel.add(close,Integer.valueOf(JLayout.RIGHT));
		
		this.newTask = new SmartTextField(19,100);
		this.newTask.setFont(Graphe.LABEL_FONT.deriveFont(Font.PLAIN,12));
		this.newTask.setPlaceHolder("Saisissez une nouvelle tâche");
		this.newTask.setBorder(new CompoundBorder(new EmptyBorder(10, 28, 0, 0), this.newTask.getBorder()));
		this.newTask.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// New tasks go in at index 0, so the newest is on top and gets property index 0 on
				// the next save; a row is added even when the field is empty.
				TodoWidget.this.taskList.add(new TaskView(newTask.getText()),0);
				// Clearing and refocusing the field lets several tasks be typed one after another.
				TodoWidget.this.newTask.setText(null); 
				TodoWidget.this.newTask.requestFocus();
				// The panel is the validate root, so revalidating it lays out the new row inside
				// the scroll pane.
				panel.revalidate();
				panel.repaint();
			}
		});
		this.panel.add(this.newTask,Integer.valueOf(JLayout.EXPAND));
		
		this.taskList = new JPanel();
		this.taskList.setOpaque(false);
		this.taskList.setLayout(new JLayout(JLayout.VERTICAL, JLayout.EXPAND, 5));
		
		JScrollPane scroll = new JScrollPane(this.taskList);
		scroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scroll.setOpaque(false);
		scroll.setBorder(new EmptyBorder(0, 0, 5, 0));
		scroll.getViewport().setOpaque(false);
		scroll.getVerticalScrollBar().setUI(new MinimalScrollBarUI());
		scroll.getVerticalScrollBar().setOpaque(false);
		this.panel.add(scroll,new JLayout.Constraints(JLayout.EXPAND, 100.0F));
		
		this.panel.setBorder(new EmptyBorder(3, 2, 10, 5));
		
		Dragger.setDraggable(panel);
		return this.panel;
	}
	
	@Override
	public boolean isStandalone()
	{
		return true;
	}
	
	@Override
	public JComponent getConfigView()
	{	
		return null;
	}

	@Override
	public String getConfigViewDescription()
	{
		return null;
	}
	
	@Override
	public void configViewClosed()
	{
	}

	@Override
	public HashMap<String, String> getProperties()
	{
		HashMap<String,String> props = new HashMap<String,String>();
		for (int i=0;i<this.taskList.getComponentCount();i++)
		{
			// The cast relies on taskList holding nothing but TaskView rows.
			TaskView taskView = (TaskView)this.taskList.getComponent(i);
			// line breaks are escaped so each task fits in a single property value
			String text = taskView.getBaseText().replace("\n", "\\n");
			String selected = String.valueOf(taskView.isSelected());
			// Keys are numbered by position: two rows give task-0-text, task-0-done, task-1-text
			// and task-1-done.
			props.put("task-"+i+"-text",text);
			props.put("task-"+i+"-done",selected);
		}
		return props;
	}

	@Override
	public void setProperties(HashMap<String, String> props)
	{
		// The task count is taken as half the number of entries, so the map must hold exactly the
		// two keys per task written by getProperties, with indices 0 to n-1; for example 6 entries
		// load tasks 0, 1 and 2.
		int size = props.size()/2;
		for (int i=0;i<size;i++)
		{
			// Reverses the line-break escaping done in getProperties.
			String text = props.get("task-"+i+"-text").replace("\\n", "\n");
			boolean done = Boolean.valueOf(props.get("task-"+i+"-done"));
			TaskView taskView = new TaskView(text);
			taskView.setSelected(done);
			// Rows are appended, so index 0 lands on top again and the saved order is kept.
			this.taskList.add(taskView);
 
		}
	}

	/**
	 * One task row: a checkbox for the done state, a text pane that stays read-only until
	 * double-clicked, and a toolbar whose button deletes the row.
	 */
	private class TaskView extends JPanel
	{
		private String baseText;
		private JCheckBox checkBox;
		private JTextPane textArea;
		private TinyToolBar toolbar;
	
		@SuppressWarnings("serial")
		public TaskView(String text)
		{
			this.baseText = text;
			this.checkBox = new JCheckBox();
			this.checkBox.setFont(getFont().deriveFont(Font.PLAIN,12));
			this.checkBox.setIcon(new RoundIcon(20,2,new Color(196,82,0)));
			this.checkBox.setForeground(Color.black);
			this.checkBox.setSelectedIcon(
					UIUtilities.createLayeredIcon(
							new RoundIcon(20,2,new Color(196,82,0)),
							Resources.getIcon("img/check2.png")));			
			this.checkBox.setBorder(new EmptyBorder(2, 2, 2, 2));
			this.checkBox.setIconTextGap(6);
			this.checkBox.setVerticalTextPosition(SwingUtilities.CENTER);
			this.checkBox.setHorizontalAlignment(SwingUtilities.LEFT);
			setOpaque(false);
			
			this.checkBox.addItemListener(new ItemListener()
			{
				public void itemStateChanged(ItemEvent e)
				{
					// Routes checkbox clicks through setSelected so the strike-through follows the
					// checkbox state.
					setSelected(checkBox.isSelected());
				}
			});

			
			this.textArea = new JTextPane()
			{
				public Dimension getPreferredSize()
				{
					Dimension d =  super.getPreferredSize();
					// A fixed preferred width of 150 keeps long text from widening the row; the
					// height stays what the text pane computes.
					d.width = 150;
					return d;
				};
				
				public void paintComponent(Graphics g)
				{
					// A translucent rounded highlight marks the pane while it is being edited.
					if (textArea.hasFocus())
					{
						g.setColor(UIUtilities.getAlphaColor(Graphe.SELECTED_COLOR, 40));
						g.fillRoundRect(2, 0, getWidth()-2, getHeight(), 4, 4);
						g.setColor(Color.black);
					}
					super.paintComponent(g);
				}
			};
			this.textArea.setBorder(new EmptyBorder(2, 4, 2, 2));
			this.textArea.addMouseListener(new MouseAdapter()
			{				
				public void mouseClicked(MouseEvent e)
				{
					// Editing starts only on a double click; a single click leaves the pane
					// disabled.
					if (e.getClickCount() == 2)
					{
						textArea.setEnabled(true);
						textArea.requestFocus();
					}
				}
			});
			this.textArea.addFocusListener(new FocusAdapter()
			{
				public void focusLost(FocusEvent e)
				{
					// Leaving the pane ends editing by disabling it again.
					textArea.setEnabled(false);
				};
				
				public void focusGained(FocusEvent e)
				{
					// Repainting at once makes the focus highlight appear as soon as editing
					// starts.
					textArea.repaint();
				}
			});			
			this.textArea.setSelectionColor(Graphe.SELECTED_COLOR);
			this.textArea.setEnabled(false);
			// Disabled text keeps a black colour, so read-only rows look like normal text.
			this.textArea.setDisabledTextColor(Color.black);
			this.textArea.setOpaque(false);
			UIUtilities.registerEditionPopupMenu(this.textArea);
			
			this.toolbar = new TinyToolBar();
			this.toolbar.addButton("img/postit-remove.png","img/postit-remove-selected.png","Supprimer",new ActionListener()
			{	
				public void actionPerformed(ActionEvent e)
				{
					// The parent is taskList; the row removes itself and the root panel is laid
					// out again.
					getParent().remove(TaskView.this);		
					panel.revalidate();
					panel.repaint();
				}
			});
			// The toolbar also receives mouse events from the checkbox and the text pane, not only
			// its own.
			this.checkBox.addMouseListener(this.toolbar);
			this.textArea.addMouseListener(this.toolbar);
			
			setOpaque(false);
			setLayout(new JLayout(JLayout.HORIZONTAL, JLayout.CENTER));
			add(this.checkBox);			
			add(this.textArea,new JLayout.Constraints(JLayout.FILL));			
			add(this.toolbar);			
			
			// The text is set last, after the pane has been created and styled.
			setText(text);
		}
		
		/**
		 * Returns the current text pane contents, so in-place edits are what getProperties saves.
		 */
		public String getBaseText()
		{			
			return this.textArea.getText();
		}
		
		public void setSelected(boolean selected)
		{
			this.checkBox.setSelected(selected);
			SimpleAttributeSet sas = new SimpleAttributeSet();
			// With replace set to true, an empty attribute set clears any earlier strike-through,
			// so unchecking restores plain text.
			if (selected) StyleConstants.setStrikeThrough (sas, true);
	        StyledDocument doc = (StyledDocument)this.textArea.getDocument();
	        doc.setCharacterAttributes (0,doc.getLength(), sas, true);
	        
		}
		
		public boolean isSelected()
		{
			return this.checkBox.isSelected();
		}
		
		public void setText(String text)
		{
			this.textArea.setText(text);
		}
		
	}
}
