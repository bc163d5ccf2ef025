package com.dormetor.kit.view;

import com.dormetor.kit.misc.CGroupParser;
import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CGroup;
import com.dormetor.ui.EmptyPanel;
import com.dormetor.ui.Graphe;
import com.dormetor.ui.NavigationPanel;
import com.dormetor.ui.UIUtilities;
import com.dormetor.ui.groupedlist.GroupedList;
import com.dormetor.ui.grouppane.Badge;
import com.dormetor.ui.grouppane.CGroupPane;
import com.dormetor.ui.grouppane.CGroupPaneView;
import com.dormetor.ui.look.SmartSplitPaneUI;
import com.dormetor.util.Log;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.util.HashMap;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

import org.jdesktop.swingx.icon.EmptyIcon;
import org.xml.sax.Attributes;

/**
 * Vue pemettant de gérer des objets de plusieurs classes à la fois.
 * Par défaut, elle créée une liste d'objets CListDetailView en fonction de la configuration dans un fichier XML
 * 
 */
public class CMultipleCClassView extends JSplitPane implements CGroupPaneView {

	/**
	 * Parsed from the "type" attribute after upper-casing, e.g. "standalone" gives STANDALONE. An
	 * unknown value makes valueOf throw IllegalArgumentException.
	 */
	public enum ViewType {
		NORMAL,				// vue normal (liste d'objets)
		STANDALONE,			// vue standalone (au lieu d'avoir une liste d'objets)
		SINGLETON			// même que standalone, mais est toujours membre unique (pas de boutons +/-)
	}
	
	/**
	 * Vue des groupes/niveaux
	 */
	protected CNavigableGroupView groupsView;
	
	/**
	 * Vue pour gérer un groupe (la vue "standard" pour gérer un groupe multiple)
	 */
	protected CListDetailView listView;
	
	private EmptyPanel contentView;
	
	private CGroup selectedGroup;
	
	/**
	 * A value starts as a class name (String) or a ViewType read from the configuration. On the
	 * first final selection it is replaced by the built component, so later selections reuse that
	 * component.
	 */
	protected HashMap<CGroup, Object> customViews = new HashMap<CGroup, Object>();
	
	private Component currentView;
	
	/**
	 * Groupe à la racine des préférences
	 */
	protected CGroup root;
	
	private BadgeWrapper badge;
	
	
	/**
	 * Construit une nouvelle instance de CMultipleCClassView à partir d'un fichier de configuration stockant l'arbre hiérarchique des preferences
	 */
	public CMultipleCClassView(String path) {
		
		CGroupParser parser = null;
		try {
			parser = new CGroupParser(path) {

				
				@Override
				protected boolean prepareGroup(CGroup group, Attributes atts) {
					// The subclass hook runs first, and its result is returned to the parser
					// unchanged.
					boolean ret = CMultipleCClassView.this.prepareGroup(group, atts);
					// "view" takes precedence over "type". A group with neither uses the standard
					// list view.
					if ( atts.getValue("view") != null ) {
						customViews.put(group, atts.getValue("view"));
					} else {
						if ( atts.getValue("type")!= null ) {
							customViews.put(group, ViewType.valueOf(atts.getValue("type").toUpperCase()));
						}
					}
					return ret;
				}
			};
		} catch (Exception e) {
			Log.error("pb chargement preferences", e);
		}
		
		root = parser.getRoot();
		
		badge = new BadgeWrapper();
		
		// Called after the configuration is read, but before groupsView, listView and contentView
		// are created.
		postInstall();
		
		groupsView = new CNavigableGroupView(root) {
			
			@Override
			protected void didPop(NavigationPanel navigationPanel) {
				clear();
			}
			
			@Override
			public void groupSelected(CGroup group, boolean isFinal) {
				
				if ( isFinal ) {
					selectedGroup = group;
					
					// pour une vue particulière
					if ( customViews.get(group) != null && customViews.get(group) != ViewType.NORMAL ) {
						
						// pour une CListDetailView standalone (avec colonne de gauche)
						if ( customViews.get(group) instanceof ViewType ) {
							// A SINGLETON keeps only the edit view, with no list column, so there
							// are no add or remove controls.
							if ( customViews.get(group) == ViewType.SINGLETON) {
								CListDetailView v = createListDetailView(group.getCClass());
								v.setModel(group.getContent());
								v.getEditView().setOpaque(true);
								if ( Graphe.FLAT) v.getEditView().setFlat();
								customViews.put(group, v.getEditView());
							} else if ( customViews.get(group) == ViewType.STANDALONE) {
								CListDetailView v = createListDetailView(group.getCClass());
								v.setModel(group.getContent());
								postCreateStandalone(group.getCClass(), v);
								customViews.put(group, v);
							}
						} else if ( customViews.get(group) instanceof String ) {
							try {
								// The named class needs an accessible no-argument constructor and
								// must be a Component, because of the cast below. On failure the
								// String stays cached, so the next selection retries.
								Class clazz = Class.forName((String) customViews.get(group));
								customViews.put(group, clazz.newInstance());
							} catch (Exception e) {
								UIUtilities.showErrorDialog(this, "Impossible de créer la vue pour " + group, e);
								return;
							}
						}
						
						currentView = (Component) customViews.get(group);
						contentView.removeAll();
						contentView.add(currentView);
						updateCurrentView();
					} else { // vue standard
						
						// The shared list view is re-added only after a custom view or clear() has
						// detached it. Consecutive standard groups just swap the model.
						if ( listView.getParent() == null ) {
							contentView.removeAll();
							contentView.add(listView);
							currentView = listView;
							updateCurrentView();
						}
						
						listView.setModel(group.getContent());
						listView.getEditView().getObjectView().getContentPanel().setOpaque(true);
						listView.setFlat();
						// When a tab panel exists, the content panel goes back to transparent
						// after being made opaque above.
						if ( listView.getEditView().getObjectView().getTabPanel() != null) {
							listView.getEditView().getObjectView().getTabPanel().setOpaque(false);
							listView.getEditView().getObjectView().getContentPanel().setOpaque(false);
						}

					}
				} else {
					// A group with subgroups only pushes a new level, so nothing is shown on the
					// right.
					clear();
				}
				
			}

			
			/**
			 * Met à jour la vue courante 
			 */
			private void updateCurrentView() {
				
				// The wrapper follows the current view's badge, or shows nothing when the view has
				// none.
				if ( currentView instanceof CGroupPaneView) {
					badge.setBadge(((CGroupPaneView) currentView).getBadge());
				} else {
					badge.setBadge(null);
				}
				
				// met à jour la barre d'outil
				CGroupPane groupPane = (CGroupPane) SwingUtilities.getAncestorOfClass(CGroupPane.class, contentView);
				groupPane.updateToolbar();
				
				// repaint
				contentView.revalidate();
				contentView.repaint();
			}
			
			
			/**
			 * Pas de groupe sélectionné
			 */
			private void clear() {
				
				currentView = null;
				contentView.removeAll();
				
				contentView.revalidate();
				contentView.repaint();
				
				updateCurrentView();
			}
			
			/**
			 * Redéfini pour initialiser le rendu
			 */
			@Override
			protected void prepareRenderer(GroupedList l, JLabel label, CGroup group, boolean isSelected) {
				CMultipleCClassView.this.prepareRenderer(l, label, group, isSelected);
			}
			
			@Override
			public Dimension getMinimumSize() {
				Dimension d = super.getMinimumSize();
				// A fixed 200 px minimum stops the divider from squeezing the group list narrower.
				d.width = 200;
				return d;
			}
			
		};
		
		groupsView.setBorder(Graphe.FLAT ? null : Graphe.BIG_SHADOW_BORDER);
		
		// By default getBaseCClass returns null, so subclasses supply the class for the standard
		// list.
		listView = createListDetailView(getBaseCClass());
		currentView = listView;
		
		contentView = new EmptyPanel("Sélectionnez les paramètres souhaités", 20f);
		
		setContinuousLayout(true);
		setOpaque(false);
		setBorder(new EmptyBorder(0, 0, 0, 0));
		setLeftComponent(groupsView);
		setRightComponent(contentView);
		// The divider is placed at 15 times the table font size, e.g. a 12 pt font gives 180 px.
		setDividerLocation(Graphe.TABLE_TEXT_FONT.getSize() * 15);
		
		if ( Graphe.FLAT ) {
			// This assumes the installed split pane UI is a SmartSplitPaneUI.
			setDividerSize(1);
			((SmartSplitPaneUI)getUI()).getDivider().setBorder(new MatteBorder(1, 1, 1, 1, Color.lightGray));
		}
	}

	
	/**
	 * Callback appelée après la création d'une vue autonome
	 * Ne devrait être redéfini que si un traitement particulier est à prévoir sur la liste d'objets
	 */
	protected void postCreateStandalone(CClass cclass, CListDetailView v) {}

	/**
	 * Appelée après la lecture du fichier de configuration
	 */
	protected void postInstall() {}

	/**
	 * Appelée à chaque nouveau groupe chargée depuis le fichier de configuration
	 */
	protected boolean prepareGroup(CGroup group, Attributes atts) {
		return true;
	}

	/**
	 * Retourne la classe CClass servant pour la liste d'objets du groupe
	 */
	protected CClass getBaseCClass() {
		return null;
	}
	
	/**
	 * Appelée à chaque dessin d'un groupe
	 * Devrait être redéfini pour modifier la couleur de fond (JLabel label) en fonction d'un paramètre du groupe (group)
	 */
	protected void prepareRenderer(GroupedList<CGroup> l, JLabel label, CGroup group, boolean isSelected ) {
	}
	
	/**
	 * Retourne un vue de liste d'objet adaptée aux préférences des fiches
	 */
	protected CListDetailView createListDetailView(CClass cclass) {
		CListDetailView view = new CListDetailView(cclass, 1);
		view.getListView().setMultipleSelectionEnabled(true);
		view.setSearchEnabled(false);
		view.getEditView().setOpaque(false);
		view.getEditView().getObjectView().getContentPanel().setBackground(Color.white);
		view.getEditView().getObjectView().getContentPanel().setOpaque(true);
		return view;
	}
	

	/**
	 * Filtre les données de la liste par la chaine spécifiée
	 */
	public void setSearchText( String text) {
		listView.setSearchText(text);
	}

	public Component getLeftPanel() {
		if ( currentView instanceof CGroupPaneView) {
			return ((CGroupPaneView) currentView).getLeftPanel();
		} 
		return null;
	}

	public Component getRightPanel() {
		if ( currentView instanceof CGroupPaneView) {
			return ((CGroupPaneView) currentView).getRightPanel();
		} 
		return null;
	}
	
	public Badge getBadge() {
		return badge;
	}

	/**
	 * The container always receives this same badge object. The badge it wraps changes with the
	 * current view, and change events are forwarded.
	 */
	private class BadgeWrapper extends Badge implements Badge.BadgeListener {
		
		private Badge wrapped;
		private EmptyIcon emptyIcon = new EmptyIcon();
		
		@Override
		public String toString() {
			return wrapped != null ? wrapped.toString() : null;
		}

		@Override
		public Icon getIcon() {
			// The empty icon keeps the icon non-null when no badge is wrapped.
			return wrapped != null ? wrapped.getIcon() : emptyIcon;
		}
		
		public void setBadge( Badge badge) {
			// Detaching the old badge stops its changes from reaching this wrapper.
			if ( wrapped != null ) wrapped.setBadgeListener(null);
			wrapped = badge;
			if ( badge != null ) badge.setBadgeListener(this);
			fireBadgeChanged();
		}

		@Override
		public void badgeChanged(Badge badge) {
			fireBadgeChanged();
		}
	}

	/**
	 * Retourne le groupe actuellement sélectionné 
	 */
	public CGroup getSelectedGroup() {
		return selectedGroup;
	}
	
	
	
}
