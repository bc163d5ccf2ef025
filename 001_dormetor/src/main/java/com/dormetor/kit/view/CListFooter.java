/*
 * Displays a footer bar of labels, each showing the sum of a numeric field over the objects of a
 * CObjectSet, with optional prefix text and suffix. setObjects attaches a listener to the set, so
 * every added, removed or changed object, and every whole-set change, recomputes all labels
 * through updateFooter. Each FooterField owns its JLabel, and the panel keeps the fields in a map
 * keyed by that label, in the order they were added.
 */
package com.dormetor.kit.view;

import com.dormetor.kit.model.CField;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CObjectSet;
import com.dormetor.kit.model.CUtilities;
import com.dormetor.kit.model.event.CObjectSetAdapter;
import com.dormetor.kit.model.event.CObjectSetEvent;
import com.dormetor.kit.model.event.CObjectSetListener;
import com.dormetor.ui.Graphe;
import com.dormetor.ui.JLayout;
import com.dormetor.util.Resources;
import com.dormetor.util.Utilities;

import java.awt.Color;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

public class CListFooter extends JPanel {
	

	private CObjectSet objects; // liste des objets à afficher
	
	
	/**
	 * Every kind of set event triggers a full recompute of all footer fields; there is no
	 * incremental update.
	 */
	private CObjectSetListener setListener = new CObjectSetAdapter() {

		@Override
		public void objectAdded(CObjectSetEvent e) {
			updateFooter(); 
		}

		@Override
		public void objectRemoved(CObjectSetEvent e) {
			updateFooter(); 
		}

		@Override
		public void objectChanged(CObjectSetEvent e) {
			updateFooter(); 
		}

		@Override
		public void setChanged(CObjectSetEvent e) {
			updateFooter();
		}
	};
	
	
	/**
	 * Classe représentant un champ  de la barre de pied
	 */
	public static class FooterField {
		
		private CField field;
		
		private String relationField;
		
		protected JLabel label;
		
		protected String text;
		
		private String suffix;
		
		
		
		/**
		 * Construit une nouvelle instance de FooterField
		 */
		public FooterField( CField field1, String relationField1, String text1, String suffix1, String icon) {
			field = field1;
			suffix = suffix1;
			text = text1;
			relationField = relationField1;
			label = new JLabel(text1);
			if ( icon != null) label.setIcon(Resources.getIcon(icon));
		}
		public Icon getIcon() {
			return label.getIcon();
		}
	
		public void update( List<CObject> list ) {
			double val = sum(list); 
			// With text "Total" the label reads "Total : ", then Utilities.format2 of the sum,
			// then the suffix if there is one.
			String prefix = text != null ? text + " : "  : "";  
			label.setText(prefix + Utilities.format2(val) + (suffix != null ? suffix : ""));
		}
		
		public double sum( List<CObject> set ) {
			// A field with no CField, or a null list, yields 0, so labels show a formatted zero
			// until objects are set.
			if ( field == null || set == null ) return 0;
			if ( relationField == null ) return CUtilities.sum(set, field.getId());
			else {
				double sum = 0;
				// With a relation field, each object's related set is summed on the field and
				// those sums are added: two objects whose related sets sum to 3 and 4 give 7.
				for ( CObject o : set) {
					sum += o.getCObjectSet(relationField).sum(field.getId());
				}
				return sum;
			}
		}

		public JComponent getComponent() {
			return label;
		}
		
		public JLabel getLabel() {
			return label;
		}
	} 

	
	
	/** 
	 * la liste contenant les composants de pieds de page ( mappés vers leur définition) */
	protected LinkedHashMap<JComponent, FooterField> labels;
	

	/**
	 * Construit une nouvelle instance de CListFooter
	 */
	public CListFooter() {
		
		super();
		
		setLayout(new JLayout(JLayout.HORIZONTAL, JLayout.BASELINE));
		
		// These two glue components bracket the field labels, which are always inserted between
		// them.
		add(Box.createHorizontalGlue(), Float.valueOf(JLayout.FILL));
		add(Box.createHorizontalGlue(), Float.valueOf(JLayout.FILL));
		
		setBorder(new CompoundBorder(new MatteBorder(1, 0, 0, 0, Color.lightGray), new EmptyBorder(2, 0 ,2, 0)));
		
		setBackground(Graphe.LIGHT_GRAY_COLOR);
		
		labels = new LinkedHashMap<JComponent, FooterField>();
	}
	
	
	/**
	 * Ajoute un champ à la barre de pied
	 */
	public FooterField addField (CField field, String text, String suffix, String icon ) {
		return addField(field, null, text, suffix, icon);
	}
	
	public FooterField addField (CField field, String relationField, String text, String suffix, String icon ) {
		FooterField f = new FooterField(field, relationField, text, suffix, icon);
		addFooterField(f);
		return f;
	}
	
	public void addFooterField(FooterField f) {
		JComponent c = f.getComponent();
		// Every field after the first gets a 20-pixel left inset, separating it from the previous
		// label.
		if ( labels.size() > 0 ) {
			c.setBorder(new EmptyBorder(0, 20, 0, 0));
		}
		labels.put(c, f);
		// Inserting at count minus one places the label just before the trailing glue, so labels
		// appear left to right in the order they were added.
		add(c, getComponentCount() - 1);
	}
	
	
	
	
	public void setObjects(CObjectSet set) {
		// The previous set is detached so its events no longer refresh this footer.
		if ( objects != null ) objects.removeListener(setListener);
		objects = set;
		// The set must be non-null, since a null here fails on addListener.
		objects.addListener(setListener);
		updateFooter();
	}
	
	public Object getObjects() {
		return objects;
	}
	
	
	
	/**
	 * Met à jour la barre de pied
	 * Le recalcul se fait à partir de la liste d'objets courante
	 */
	public void updateFooter() {
		// With no set attached, a null list is passed and every field shows zero.
		updateFooter(objects != null ? objects.toList() : null);
	}
	
	
	/**
	 * Met à jour la barre de pied
	 * Le recalcul se fait à partir d'une liste d'objets 
	 */
	protected void updateFooter(List<CObject> list) {
		// The LinkedHashMap iterates fields in the order they were added.
		Iterator<JComponent> it = labels.keySet().iterator();
		
		while ( it.hasNext()) {
			JComponent c = it.next();
			FooterField f = labels.get(c);
			f.update(list);
		}
		
	}
	
	
	
	
	

}
