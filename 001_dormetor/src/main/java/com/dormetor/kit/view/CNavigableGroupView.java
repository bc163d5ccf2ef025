package com.dormetor.kit.view;

import com.dormetor.kit.model.CGroup;
import com.dormetor.kit.model.event.CGroupListener;
import com.dormetor.ui.Graphe;
import com.dormetor.ui.NavigationPanel;
import com.dormetor.ui.NavigationView;
import com.dormetor.ui.groupedlist.GroupedList;
import com.dormetor.ui.groupedlist.GroupedListListener;
import com.dormetor.ui.groupedlist.GroupedListModel;
import com.dormetor.ui.groupedlist.GroupedListRenderer;
import com.dormetor.util.Resources;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

/**
 * Vue permettant la navigation dans un arbre CGroup
 * Pour l'utiliser, on ajout la vue dans sa propre interface, ex : 
 * <code>
 * view = new CNavigableGroupView(preferencesRoot){
 * 		protected void groupSelected(CGroup group, boolean isFinal) {
 * 			groupPane.setContentView(...);
 * 		}
 * };
 * </code>
 * 
 * Le mécanisme de navigation gère 2 cas :
 * 1. le groupe sélectionné est un groupe terminal (getGroupCount == 0)
 * 2. le groupe sélectionné contient lui même d'autres groupes
 * Dans le second cas, l'utilisateur est contraint de sélectionner un groupe, avant de pouvoir l'afficher dans la vue de droite.
 * Si aucun sous-groupe du groupe ne contient lui-même de sous-groupes (mode flat), la liste est affichée classiquement
 * Dans le cas contraire, les sections sont créées, le titre de la section est celui du groupe
 * 
 * Dans le second cas, nous empilons une nouvelle GroupedList, avec son propre modèle basé sur le groupe sélectionné.
 */
public class CNavigableGroupView extends JPanel {

	/**
	 * Modèle de liste groupée, basé sur un CGroup
	 *  
	 * Ce modèle ne contient pas d'objets mais seulement des groupes
	 */
	public static class CGroupGroupedListModel implements GroupedListModel<CGroup>{

		// root des préférences
		private CGroup root;
		
		private List<GroupedListModel.GroupedListModelListener<CGroup>> listeners;
		
		
		/**
		 * Construit une nouvelle instance de CGroupGroupedListModel
		 */
		public CGroupGroupedListModel(CGroup p) {
			root = p;
			// The listener is never removed, so the model stays registered on the root.
			root.addGroupListener(new CGroupListener() {
				
				@Override
				public void groupChanged(CGroup group) {
					fireModelChanged();
				}
			});
		}
		
		
		/**
		 * Retourne true si un groupe est à plat, c'est à dire qu'aucun de ses sous groupes ne contient lui-même de sous groupes
		 */
		public boolean isFlat(CGroup group ) {
			// A group with no subgroups at all also counts as flat.
			for (CGroup g : group.getGroups() ) {
				if ( g.getGroupCount() > 0 ) return false;
			}
			return true;
		}
		
		
		/** 
		 * {@inheritDoc}
		 */
		public int getSectionCount() {
			// A flat root gives one untitled section listing its children. Otherwise each child is
			// a section whose rows are its own children. For example, a root with A(a1, a2) and
			// B(b1) gives 2 sections with 2 and 1 rows; if A and B had no children, it would give
			// 1 section with 2 rows.
			return isFlat(root) ? 1 : root.getGroupCount();
		}

		/** 
		 * {@inheritDoc}
		 */
		public String getSectionTitle(int section) {
			return isFlat(root) ? "" : root.getGroup(section).getName();
		}

		/** 
		 * {@inheritDoc}
		 */
		public int getRowCount(int section) {
			return isFlat(root) ? root.getGroupCount() : root.getGroup(section).getGroupCount();
		}

		/** 
		 * {@inheritDoc}
		 */
		public CGroup getValueAt(int section, int row) {
			return isFlat(root) ? root.getGroup(row) : root.getGroup(section).getGroup(row);
		}


		public void addListener(GroupedListModel.GroupedListModelListener<CGroup> listener) {
			if ( listeners == null ) listeners = new ArrayList<GroupedListModel.GroupedListModelListener<CGroup>>(); 
			listeners.add(listener);
		}
		final void fireModelChanged() {
			if ( listeners != null ) {
				for (GroupedListModel.GroupedListModelListener<CGroup> l : listeners) {
					l.groupedListChanged(this);
				}
			}
		}

		
	}

	/**
	 * Loaded once and shared by every list's renderer.
	 */
	private static Icon disclosureIcon = Resources.getIcon("img/disclosure.png");
	
	
	NavigationView navigationView;
	
	GroupedList<CGroup> groupedList;
	
	
	/**
	 * Construit une nouvelle instance de CNavigableGroupView
	 */
	public CNavigableGroupView(final CGroup root) {

		super();
		groupedList = createGroupedList(root);
		NavigationPanel p = new NavigationPanel(groupedList);
		p.setTitle("Paramètres");
		navigationView = new NavigationView();
		navigationView.setTopBorderType(NavigationView.TopBorderType.Underline);
		navigationView.getBackButton().setBorder(new EmptyBorder(1, 10, 1, 2));
		navigationView.push(p);
		navigationView.setNavigationListener(new NavigationView.NavigationListener() {
			
			public void didPop(NavigationPanel panel) {
				CNavigableGroupView.this.didPop(panel);
			}
			
			public void didPush(NavigationPanel panel) {}
		});
		setOpaque(false);
		setLayout(new BorderLayout());
		add(navigationView, BorderLayout.CENTER);
		setFont(Graphe.TEXT_FONT);
	}

	/**
	 * Redéfinie pour supporter le changement de thème
	 */
	@Override
	public void updateUI() {
		super.updateUI();
		// Re-applied because updateUI can reset the font after a theme change.
		setFont(Graphe.TEXT_FONT);
	}

	/**
	 * Factory des groupes
	 */
	private GroupedList<CGroup> createGroupedList(final CGroup root) {
		
		GroupedList<CGroup> list = new GroupedList<CGroup>();
		final CGroupGroupedListModel model = createModel(root);
		list.setModel(model);
		list.setGroupedListListener(new GroupedListListener() {
			
			
			public void itemSelected(GroupedList.IndexPath indexPath) {
				
				boolean isFlat = model.isFlat(root);
				// This must use the same section and row mapping as getValueAt. Flatness is
				// re-evaluated at click time, since the tree can change.
				CGroup sel = isFlat ? root.getGroup(indexPath.row) : root.getGroup(indexPath.section).getGroup(indexPath.row);
				// A group with subgroups pushes a new level and reports isFinal false. A leaf
				// reports isFinal true.
				if ( sel.getGroupCount() > 0 ) {
					GroupedList<CGroup> l = createGroupedList(sel);
					NavigationPanel p = new NavigationPanel(l);
					p.setTitle(sel.getName());
					navigationView.push(p);
					groupSelected(sel, false);
				} else {
					groupSelected(sel, true);
				}
			}
		});
		
		list.setRenderer(new GroupedListRenderer<CGroup>() {

			public Component getSectionRenderer( GroupedList<CGroup> list, int section, Component oldComponent) {
				JLabel label = new JLabel(list.getModel().getSectionTitle(section));
				label.setBorder(new CompoundBorder(new EmptyBorder(2, 2, 2, 2), new MatteBorder(0, 0, 2, 0, Graphe.MENU_COLOR)));
				label.setFont(Graphe.TITLE_FONT.deriveFont(Graphe.TITLE_FONT.getSize2D() + 1.5F));
				return label;
			}

			public Component getRenderer( GroupedList<CGroup> l, GroupedList.IndexPath path, boolean isSelected, Component oldComponent) {
				
				CGroup group = l.getModel().getValueAt(path.section, path.row);
				
				JLabel label = new JLabel(group.toString());
				// Groups with children use the panel font and get a disclosure arrow on the right.
				// Leaves get no icon.
				label.setFont( group.getGroupCount() > 0 ? getFont() : Graphe.TEXT_FONT);
				if ( group.getGroupCount() > 0 ){
					label.setLayout(new BorderLayout());
					JLabel iconLabel = new JLabel(disclosureIcon);
					iconLabel.setBorder(new EmptyBorder(0, 0, 0, 5));
					label.add(iconLabel, BorderLayout.EAST);
				} else label.setIcon(null);
				label.setBorder(new EmptyBorder(5, 2, 5, 2));
				label.setOpaque(true);
				label.setBackground(isSelected ? Graphe.SELECTED_COLOR : Color.white);
				// The hook runs last, so overrides can change the background set above.
				prepareRenderer(l, label, group, isSelected);
				return label;
			}
		});
		
		return list;
	}

	/**
	 * Callback appelée lorsqu'un panneau de navigation est dépilé
	 */
	protected void didPop( NavigationPanel navigationPanel ) {
		
	}

	/**
	 * Appelée à chaque dessin d'un groupe
	 * Devrait être redéfini pour modifier la couleur de fond (JLabel label) en fonction d'un paramètre du groupe (group)
	 */
	protected void prepareRenderer(GroupedList<CGroup> l, JLabel label, CGroup group, boolean isSelected ) {
		
	}

	/**
	 * Callback appelée lorsqu'un élément est sélectionné
	 */
	protected void groupSelected(CGroup group, boolean isFinal) {

	}

	/**
	 * factory du modèle
	 */
	private CGroupGroupedListModel createModel(CGroup root) {
		return new CGroupGroupedListModel(root);
	}

	/**
	 * Masque la navigation bar
	 */
	public void setNavigationBarVisible(boolean visible) {
		if ( !visible && navigationView.getNavigationToolbar().getParent() != null ) {
			// Removal is one-way: passing true leaves the bar as it is and never re-adds it.
			navigationView.getNavigationToolbar().getParent().remove(navigationView.getNavigationToolbar());
		}
	}

	/**
	 * Retourne la groupedlist interne
	 */
	public GroupedList<CGroup> getGroupedList() {
		return groupedList;
	}
}
