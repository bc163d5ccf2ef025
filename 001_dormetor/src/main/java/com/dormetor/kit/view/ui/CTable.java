/*
 * Builds a single-selection Swing table with the application's fonts and colors, with F2 editing
 * turned off and, on macOS, Cmd+A bound to select all. Each cell passes through prepareRenderer,
 * which hands styling to CClassTableModel or CListModel, then adds the link underline, the
 * selection and drop colors, and a tooltip when the text is cut off. Link support shares the
 * hovered cell (linkRow, linkColumn) between the mouse adapters that set it and prepareRenderer,
 * which reads it, while registered CTableLinkListeners decide which cells are links. An optional
 * CTableSelectionValidator can veto mouse presses, and a custom header component can replace the
 * standard one in the enclosing scroll pane.
 */
package com.dormetor.kit.view.ui;

import com.dormetor.kit.view.CClassTableModel;
import com.dormetor.kit.view.event.CTableLinkListener;
import com.dormetor.ui.CListModel;
import com.dormetor.ui.Graphe;
import com.dormetor.ui.UnDoubleClickable;
import com.dormetor.ui.look.SmartTableCellRenderer;
import com.dormetor.util.Log;
import com.dormetor.util.Utilities;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolTip;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.plaf.TableUI;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

public class CTable extends JTable implements UnDoubleClickable {
	private JToolTip tooltip;
	private boolean useCustomTooltip = false;
	private StringBuffer toolTipText = new StringBuffer();
	/**
	 * Consulted on every mouse press; when it refuses, the press is consumed before JTable can
	 * change the selection.
	 */
	private CTableSelectionValidator selectionValidator;
	protected Component customTableHeader;
	
	public CTable( ) {
		super();
		int h = Graphe.TABLE_TEXT_FONT.getSize();
		setFont(Graphe.TABLE_TEXT_FONT);
		getTableHeader( ).setReorderingAllowed( false );
		final SmartTableCellRenderer headerRenderer = new SmartTableCellRenderer( );
		setHeaderRenderer(headerRenderer);
		getTableHeader( ).setFont(Graphe.TITLE_FONT);
		setRowHeight(h + 6);
		setShowGrid(false);
		setIntercellSpacing(new Dimension(0, 0));
		setGridColor(Graphe.TITLE_BACKGROUND);
		setSelectionMode( ListSelectionModel.SINGLE_SELECTION);

		// The Aqua table UI is loaded by reflection because its package name depends on the Java
		// version; if loading fails, a warning is logged and the default UI and key bindings stay
		// in place.
		if (Utilities.isMac()) {
			try {
				Utilities.getJavaVersion();
				String uiClass = "apple.laf.AquaTableUI";
				boolean isJava17or18 = Utilities.isJava17or18();
				if (isJava17or18)
					uiClass = "com.apple.laf.AquaTableUI";
				TableUI ui = (TableUI) Class.forName(uiClass).newInstance();

				setUI(ui);

				getInputMap( JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_A, KeyEvent.META_DOWN_MASK), "selectAll");
				getInputMap( JTable.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_A, KeyEvent.META_DOWN_MASK), "selectAll");
			} catch (Exception e) {
				Log.warning("we are on mac but unable to install table shortcuts, apple.laf.AquaTableUI not found");
			}
		}

		// JTable binds F2 to start editing; remapping F2 to "none" and backing that with an
		// always-disabled action makes the key do nothing in both focus conditions.
		Action disabled = new AbstractAction() {
			public boolean isEnabled() {
				return false;
			}

			public void actionPerformed(ActionEvent e) {
				// do nothing here, F2 is disabled
			}
		};

		// bind the start editing accelerator to nothing
		getInputMap( JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke("F2"), "none");
		getInputMap( JTable.WHEN_FOCUSED).put(KeyStroke.getKeyStroke("F2"), "none");
		// bind the none action to a dummy that does nothing
		getActionMap( ).put("none", disabled);

		// Unselected cells get a white background no matter what the look and feel supplies.
		setDefaultRenderer( Object.class, new DefaultTableCellRenderer( ){
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
				JLabel label = (JLabel)super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
				
				if ( !isSelected )
					label.setBackground( Color.white );

				return label;
			}			
		});
	}

	protected void processKeyEvent(KeyEvent e) {
		super.processKeyEvent(e);
	}

	public void setUseCustomToolTip( boolean custom ) {
		this.useCustomTooltip = custom;
	}

	/**
	 * When the custom flag is off, the tooltip is anchored at the top-left of the hovered cell so
	 * it sits over the clipped text; outside any cell no location is given.
	 */
	public Point getToolTipLocation(MouseEvent event) {
		if ( useCustomTooltip ) {
			return super.getToolTipLocation( event );
		}
		
		String text = getToolTipText( event );
		if (text == null) {
			return null;
		}
		
		int r = rowAtPoint( event.getPoint( ));
		int c = columnAtPoint( event.getPoint( ));
		
		if ( r != -1 && c != -1 ) {
			return getCellRect( r,c, false).getLocation( );			
		}
		
		return null;
	}

	public JToolTip createToolTip() {
		tooltip = super.createToolTip();

		tooltip.setFont(getFont( ));
		return tooltip;
	}
	public void disableAllEvents( ) {
		enableEvents( 0 );
	}
	/**
	 * Only presses are filtered; releases and clicks still reach JTable even after a press was
	 * vetoed.
	 */
	protected void processMouseEvent( MouseEvent event ) {
		int id = event.getID( );
		if ( id == MouseEvent.MOUSE_PRESSED ) {
			if ( selectionValidator != null ) {
				if ( !selectionValidator.isSelectionAllowed( event )) {
					event.consume( );
					return;
				}
			}
		}
		super.processMouseEvent(event);
	}
	/**
	 * The order matters: model styling runs first, and the selection and drop colors run
	 * afterwards so they override whatever the model set. A composite-mode CClassTableModel
	 * returns early, which skips the underline, selection colors and tooltip.
	 */
	public Component prepareRenderer( TableCellRenderer renderer, int r, int c ) {
		final boolean selected = getSelectionModel( ).isSelectedIndex( r );

		JComponent label = (JComponent) super.prepareRenderer( renderer, r, c );
		label.setForeground( Graphe.TABLE_TEXT_COLOR );

		TableModel m = getModel( );
		
		if ( m instanceof CClassTableModel ) {
			if ( ( (CClassTableModel)m ).getMode( ) == CClassTableModel.CClassTableModelMode.COMPOSITE ) {
				return label;
			}
			label = (JComponent) ((CClassTableModel) getModel( )).prepareRenderer( renderer, r, c, selected );			
		} else if ( m instanceof CListModel ) {
			label = (JComponent) ((CListModel) getModel( )).prepareRenderer( renderer, r, c, selected );
		}

		// The underline appears only on the cell under the mouse, because the motion adapter in
		// addLinkListener stores that cell and repaints.
		if ( linkRow == r && linkColumn == c ) {
			if ( isLink( r, c ) && label instanceof JLabel ) {
				( (JLabel) label).setText( "<html><u>" + ( (JLabel) label).getText( ) + "</u></html>" );
			}			
		}

		if ( selected ) {
			label.setBackground(Graphe.SELECTED_COLOR);
			label.setForeground(Graphe.SELECTED_TEXT_COLOR);
		}

		if ( isDropRow(r) ) {
			label.setBackground(Graphe.SELECTED_COLOR);
		}

		// The buffer is shared and reused for every cell, so it is cleared before each fill.
		toolTipText.setLength( 0 );

		if ( getModel( ) instanceof CClassTableModel ) {
			// The model's answer also overwrites useCustomTooltip, which in turn changes how
			// getToolTipLocation places the tooltip.
			useCustomTooltip = ((CClassTableModel) getModel( )).prepareToolTipAt( r, c, toolTipText );			
			if ( useCustomTooltip ) {				
				label.setToolTipText( toolTipText.toString( ));
			} else if ( toolTipText.length( ) > 0 && (label.getPreferredSize( ).width > getCellRect( r, c, false).width )) {
				label.setToolTipText( toolTipText.toString( ));
			} else {
				label.setToolTipText( null );
			}
		} else {
			Object val = getValueAt( r,  c );
			if ( val != null ) {
				toolTipText.append( val.toString( ));
			}
			if ( toolTipText.length( ) > 0 && (label.getPreferredSize( ).width > getCellRect( r, c, false).width )) {
				label.setToolTipText( toolTipText.toString( ));
			} else {
				label.setToolTipText( null );
			}
		}

		return label;
	}
	private int linkRow = -1;
	private int linkColumn = -1;
	public void setModel( TableModel model ) {
		// The hovered cell is reset because its coordinates may not exist in the new model.
		linkRow = linkColumn = -1;
		if ( model instanceof CClassTableModel ) {
			int rowHeight = -1;
			if ( ( (CClassTableModel) model).getCClass( ) != null ) {
				rowHeight =  ((CClassTableModel) model).getCClass( ).getRowHeight( );
			}
			// The row height is applied before super.setModel; -1, or a null CClass, keeps the
			// current height.
			if ( rowHeight != -1 ) {
				setRowHeight( rowHeight );
			}
		}
		super.setModel( model );
	}
	private boolean isDropRow( int row ) {
		// This uses Swing's drag-and-drop location, which is separate from the dropRow field
		// painted in paintComponent.
		DropLocation location = getDropLocation( );
		
		if ( location != null && location.getRow( ) == row ) {
			return true;
		}
		
		return false;
	}
	private boolean linkAdaptersInstalled = false;
	/**
	 * The first call adds a pair of mouse adapters shared by all link listeners. removeLinkListener
	 * only removes l from the listener list.
	 */
	public void addLinkListener( final CTableLinkListener l ) {
		listenerList.add( CTableLinkListener.class, l );
		if ( linkAdaptersInstalled ) {
			return;
		}
		linkAdaptersInstalled = true;
		addMouseMotionListener( new MouseMotionAdapter( ) {
			public void mouseMoved(MouseEvent event) {
				// rowAtPoint and columnAtPoint return -1 outside the cells; the repaint lets
				// prepareRenderer move the underline.
				linkRow = rowAtPoint( event.getPoint( ));
				linkColumn = columnAtPoint( event.getPoint( ));
				boolean isLink = isLink( linkRow, linkColumn );
				setCursor( isLink ?  Cursor.getPredefinedCursor(Cursor.HAND_CURSOR ) : Cursor.getDefaultCursor( ));
				repaint( );
			}
		});
		addMouseListener(new MouseAdapter( ) {
			public void mouseClicked(MouseEvent e) {
				// The click acts on the last hovered cell recorded by mouseMoved, not on the click
				// point itself.
				if ( isLink( linkRow, linkColumn ) ) {
					fireLinkEvent( linkRow, linkColumn );
				}
			}
		});
	}
	public void removeLinkListener( CTableLinkListener l ) {
		listenerList.remove( CTableLinkListener.class, l );
	}
	private boolean isLink( int row, int col ) {
		// A cell counts as a link as soon as any single listener says so.
		for ( CTableLinkListener l : listenerList.getListeners( CTableLinkListener.class )) {
			if ( l.isLink( this, row, col ) ) {
				return true;
			}
		}
		return false;
	}
	private void fireLinkEvent( int r, int c ) {
		for ( CTableLinkListener l : listenerList.getListeners( CTableLinkListener.class )) {
			l.linkClicked( this, r, c );
		}
	}
	public JScrollPane createScroll( ) {
		JScrollPane scroll = new JScrollPane( this ) {
			public void setColumnHeaderView(Component view) {
				super.setColumnHeaderView(view);
			}
		};		
		// Horizontal scrolling is disabled, and the upper-right corner above the vertical
		// scrollbar is filled with a header renderer so it matches the header strip.
		scroll.getViewport( ).setBackground( Color.white );
		scroll.setHorizontalScrollBarPolicy( JScrollPane.HORIZONTAL_SCROLLBAR_NEVER );
		scroll.setOpaque( false );
		scroll.setBackground( Color.white );
		scroll.setBackground( Color.white );
		scroll.setCorner(JScrollPane.UPPER_RIGHT_CORNER, new SmartTableCellRenderer( ));
		scroll.setBorder( Graphe.SHADOW_BORDER );

		return scroll;		
	}
	/**
	 * The height is the sum of the first rowCount row heights while the width is kept; for
	 * example, 5 rows of 18 px give 90 px.
	 */
	public void setVisibleRowCount( int rowCount ) {
		int height = 0;
		for ( int row = 0; row < rowCount; row++ ) {
			height += getRowHeight(row);
		}
		
		setPreferredScrollableViewportSize( new Dimension( getPreferredScrollableViewportSize( ).width, height ) );
	}
	public void setSelectionValidator(CTableSelectionValidator selectionValidator) {
		this.selectionValidator = selectionValidator;
	}
	public CTableSelectionValidator getSelectionValidator( ) {
		return selectionValidator;
	}
	/**
	 * Each call adds another hover listener to the header, which toggles the renderer's mouse-over
	 * flag and repaints the header.
	 */
	public void setHeaderRenderer( final SmartTableCellRenderer headerRenderer ) {
		getTableHeader( ).setDefaultRenderer( headerRenderer );
		getTableHeader( ).addMouseListener( new MouseAdapter( ) {
			public void mouseEntered(MouseEvent event) {
				headerRenderer.setMouseOver( true );
				getTableHeader( ).repaint( );
			}
			public void mouseExited(MouseEvent event) {
				headerRenderer.setMouseOver( false );
				getTableHeader( ).repaint( );
			}
		});
	}
	private int dropRow = -1;
	public void setDropRow( int dropRow ) {
		this.dropRow = dropRow;
		repaint( );
	}
	public int getDropRow( ) {
		return dropRow;
	}
	/**
	 * After normal painting, the dropRow band is filled across the full table width with 5 px
	 * rounded corners; -1 means no band.
	 */
	public void paintComponent( Graphics g ) {
		super.paintComponent(g);
		if ( dropRow != -1 ) {	 
			Rectangle rect = getCellRect( dropRow, -1, false );
			rect.width = getWidth( );			
			g.setColor( Graphe.SELECTED_LIGHT_COLOR );
			g.fillRoundRect( rect.x, rect.y, rect.width, rect.height, 5,5 );
		}
	}
	/**
	 * Bonne chance pour comprendre...
	 * cette methode deconnect le scrollPane et donc les CTableHeader
	 * on rappelle donc configure pour toute les reconnecter.
	 * 
	 * Dans ton implem, fait ta CTableHeader et appelle setCustomTableHeader
	 */
	protected void unconfigureEnclosingScrollPane() { }
	/**
	 * The superclass installs the standard header first, and this then swaps in customTableHeader.
	 * setCustomTableHeader does not reconfigure anything, so a header set later takes effect only
	 * the next time this method runs.
	 */
	protected void configureEnclosingScrollPane() {
		super.configureEnclosingScrollPane();

		if ( customTableHeader != null ) {
			Container p = getParent();
			if (p instanceof JViewport) {
				Container gp = p.getParent();
				if (gp instanceof JScrollPane) {
					JScrollPane scrollPane = (JScrollPane)gp;
					scrollPane.setColumnHeaderView( customTableHeader );
				}
			}
		}
	}
	public void setCustomTableHeader(Component customTableHeader) {
		this.customTableHeader = customTableHeader;
	}
}
