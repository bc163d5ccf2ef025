package com.dormetor.ui.dashboard;

import com.dormetor.ui.BalloonMenu;
import com.dormetor.ui.SmartDialog;
import com.dormetor.ui.UIUtilities;
import com.dormetor.util.Log;
import com.dormetor.util.Resources;
import com.dormetor.util.XmlSyncer;
import com.dormetor.util.XmlWriter;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * <b>Classe destinée à accueillir des widget placés sur un panel.</b>
 */
public class DashBoard extends JPanel {

	
	/** nom d'un magic component de supprimer (placé dans un menu) */
	public final static String DELETE="Supprimer";
	/** nom magic component menu configurer */
	public final static String CONFIGURE="Configurer";
	/**
	 * One syncer is shared by every DashBoard. The constructor attaches each new dashboard to it,
	 * so the one built last is the one written.
	 */
	private static DashBoardSyncer syncer;
	/** liste des widgets disponibles */
	private List<BalloonMenu.BalloonMenuItem> widgets;
	
	private List<DashBoardWidget> defaultWidgets;
	/** liste des vues de widget affichées sur le dashboard, associées au widget */
	private LinkedHashMap<DashBoardWidget,JComponent> displayedWidgets;
	private boolean restoring=false;
	
	public DashBoard() {
		super();
		setOpaque(false);
		setLayout(null);
		this.displayedWidgets=new LinkedHashMap<DashBoardWidget,JComponent>();
		widgets=new ArrayList<BalloonMenu.BalloonMenuItem>();
		this.defaultWidgets=new ArrayList<DashBoardWidget>();
		// A dashboard built before getSyncer() is first called stays unattached, because getSyncer
		// does not set the dashboard.
		if(syncer!=null) syncer.dashboard=this;
	}
	
	/** renvoie vrai si il y a des widget à recharger */
	public boolean hasStoredWidgets() {
		if(syncer!=null && syncer.specs.size()>0) return true;
		return false;
	}
	
	public void restore() {
		// This is deferred to the event thread. Stored widgets take priority, and the startup
		// defaults appear only when nothing is stored.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if(!hasStoredWidgets()) {
					for(DashBoardWidget widget:defaultWidgets){
						displayWidget(widget);
					}
				} else {
					restoreWidgets();
				}
			}
		});
	}
	
	/** renvoie vrai si les composants sont en train d'êtres recréés */
	public boolean isRestoring() {return this.restoring;}
	
	private void restoreWidgets() {
		// Widgets can check isRestoring() during this loop to tell recreation apart from a user
		// adding them.
		this.restoring=true;
		if(syncer!=null){
			for(com.dormetor.ui.dashboard.DashBoard.WidgetSpec spec:syncer.specs) {
				try{
					// Stored class names under the first package prefix are rewritten to the
					// second before loading.
					if(spec.clazz.contains("com.calm.gensynd")) spec.clazz=spec.clazz.replace("com.calm.gensynd","com.dormetor.gensynd");
					// Each stored class needs a public no-argument constructor. A failing spec is
					// logged and skipped, and the rest still load.
					DashBoardWidget w=(DashBoardWidget)Class.forName(spec.clazz).newInstance();
					JComponent view=displayWidget(w);
					if(spec.properties!=null) w.setProperties(spec.properties);
					view.setBounds(spec.rect);
					// Packing keeps the stored position but resets the size to the preferred size;
					// for example, a stored 300x200 becomes whatever getPreferredSize returns.
					packWidget(w);
				}catch(Exception e){
					Log.error("unable to display stored widget : "+spec,e);
				}
			}
		}
		this.restoring=false;
	}
	
	/** renvoie la vue xml du dashboard */
	public static DashBoardSyncer getSyncer(){
		if(syncer==null) syncer=new DashBoardSyncer();
		return syncer;
	}
	
	/** Renvoie la liste des widget que l'on peut ajouter au dashboard (generalement affiché sur un widget balloon choose). */
	public List<BalloonMenu.BalloonMenuItem> getAvailableWidgets(){
		return this.widgets;}
	
	/** retire le widget du dashboard */
	public void removeWidget(DashBoardWidget widget) {
		// Widgets that are not displayed are ignored.
		if(displayedWidgets.containsKey(widget)){
			remove(displayedWidgets.get(widget));
			displayedWidgets.remove(widget);
			revalidate();
			repaint();
		}
	}
	
	/** ajoute un widget dans la liste des widgets disponibles */
	public void addWidget(DashBoardWidget widget){addWidget(widget,false);}
	
	/** ajoute un widget pour le dashboard d'un dashboard
	 * @param startup si ? vrai, le widget est cr?? a chaque lancement de l'application */
	public void addWidget(DashBoardWidget widget,boolean startup) {
		// The widget instance itself is the menu item; startup widgets are also displayed by
		// restore when nothing is stored.
		widgets.add(widget);
		if(startup) this.defaultWidgets.add(widget);
	}
	
	/** création d'un nouveau widget sur le dashboard (utiliser getAvailableWidgets pour lister les widgets possibles) */
	public JComponent displayWidget(DashBoardWidget widget) {
		// For a wrapped widget, WidgetView calls getView again, so getView must cope with being
		// called twice.
		JComponent view=widget.getView(this);
		//encapsule la vue dans un WidgetView sauf si le widget est autonome
		final JComponent container=widget.isStandalone()?view:new WidgetView(this,widget);
		// Validating the parent gives this null-layout panel current bounds before the container
		// is centered in it.
		if(!isValid() && getParent()!=null) getParent().validate();
		add(container);
		// Z order 0 puts the new widget in front of the others.
		setComponentZOrder(container,0);
		UIUtilities.centerOnParent(container);
		System.out.println("parent bounds="+getBounds()+" widget bounds="+container.getBounds());
		revalidate();
		repaint();
		// LinkedHashMap keeps display order, which is also the order write() saves.
		this.displayedWidgets.put(widget, container);
		//le widget prend le focus
			SwingUtilities.invokeLater(new Runnable(){
				public void run() {
					container.requestFocus();
				}
				
			});
		
		return container;
	}
	
	/** permet au container des widget, de mettre à jour la taille des composants
	 * lors d'un updateUI, sinon la taille des widget n'est pas correct */
	public void updateUI() {
		super.updateUI();
		// JPanel's constructor calls updateUI before this class's fields are set, so the map can
		// still be null here.
		if(this.displayedWidgets!=null){
			for(DashBoardWidget widget:displayedWidgets.keySet()) {
				packWidget(widget);
			}
		}
	}
	
	public static class DashBoardSyncer extends XmlSyncer {
		
		public static final String DASHBOARD="dashboard";
		private DashBoard dashboard;
		private List<WidgetSpec> specs;
		private Rectangle dashboardBounds;
		private WidgetSpec spec;
		
		private DashBoardSyncer() {super();specs=new ArrayList<WidgetSpec>();}
		
		public String getElementName() {return DASHBOARD;}
		
		public List<WidgetSpec> getSpecs(Class<? extends DashBoardWidget> clazz){
			List<WidgetSpec> list=new ArrayList<WidgetSpec>();
			for(WidgetSpec spec:specs){
				if(spec.clazz.equals(clazz.getName())){
					list.add(spec);
				}
			}
			return list;
		}
		
		public void addWidgetSpec(String clazz,Rectangle bounds,HashMap<String,String> props){
			WidgetSpec spec=new WidgetSpec();
			spec.clazz=clazz;
			spec.rect=bounds;
			spec.properties=props;
			specs.add(spec);
		}
		
		public void write(XmlWriter xml) {
			// With a dashboard attached, the live widgets are written. Otherwise the specs read in
			// are written back unchanged.
			if(dashboard!=null) {
				xml.open(getElementName(),new XmlWriter.Attribute[] {new XmlWriter.Attribute("bounds",UIUtilities.rectangleToString(dashboard.getBounds()))});
				Rectangle r;
				for(DashBoardWidget w:dashboard.displayedWidgets.keySet()) {
					r=dashboard.displayedWidgets.get(w).getBounds();
					// Bounds are written as "x,y,width,height", for example "10,20,256,192".
					xml.open("widget",new XmlWriter.Attribute[] {new XmlWriter.Attribute("class",w.getClass().getName()),new XmlWriter.Attribute("bounds",""+r.x+","+r.y+","+r.width+","+r.height)});
					HashMap<String,String> props=w.getProperties();
					if(props!=null) {
						for(String key:props.keySet()) {
							// Each property becomes an empty "key" element whose single attribute
							// is named by the property key, so keys must be valid XML attribute
							// names.
							xml.addEmpty("key",new XmlWriter.Attribute(key,props.get(key)));
						}
					}
					xml.close("widget");
				}
			} else {
				xml.open(getElementName(),new XmlWriter.Attribute[] {dashboardBounds!=null?new XmlWriter.Attribute("bounds",UIUtilities.rectangleToString(dashboardBounds)):null});
				for(WidgetSpec s:specs) {
					xml.open("widget",new XmlWriter.Attribute[] {new XmlWriter.Attribute("class",s.clazz),new XmlWriter.Attribute("bounds",UIUtilities.rectangleToString(s.rect))});
					if(s.properties!=null) {
						for(String p:s.properties.keySet()) {
							xml.addEmpty("key",new XmlWriter.Attribute(p,s.properties.get(p)));
						}
					}
					xml.close("widget");
				}
			}
			xml.close(getElementName());
		}
		
		public void startElement(String uri, String localName, String qName,Attributes attributes) throws SAXException {
			if(qName.equals("widget")) {
				// Specs are only ever appended, never cleared, so parsing twice duplicates them.
				spec=new WidgetSpec();
				spec.clazz=attributes.getValue("class");
				spec.rect=UIUtilities.stringToRectangle(attributes.getValue("bounds"));
				specs.add(spec);
			} else if(qName.equals("key")){
				// A "key" belongs to the most recent widget element and must come after one; it is
				// read back as that element's first attribute.
				spec.addProperty(attributes.getQName(0),attributes.getValue(0));
			} else if(qName.equals(getElementName()) && attributes.getValue("bounds")!=null){
				this.dashboardBounds=UIUtilities.stringToRectangle(attributes.getValue("bounds"));
			}
		}
		
		public DashBoard getDashBoard() {return dashboard;}
	}
	
	public static class WidgetSpec {
		
		private String clazz;
		Rectangle rect;
		HashMap<String,String> properties;
		
		public void addProperty(String key,String value){
			// properties stays null until the first property is added.
			if(properties==null) properties=new HashMap<String,String>();
			properties.put(key,value);
		}
		
		public String getProperty(String key){
			return properties!=null?properties.get(key):null; 
		}
		
	}
	
	/** affiche une boite de dialog avec le composant de configuration des widget */
	public void displayConfig(DashBoardWidget widget) {
		// Widgets without an icon use img/add.png.
		Icon icon=Resources.getIcon(widget.getIcon()!=null?widget.getIcon():"img/add.png");
		SmartDialog.showDialog(this,"Configuration",icon,"Configuration du widget",widget.getConfigViewDescription(),widget.getConfigView(),null,"Terminé");
		widget.configViewClosed();
	}
	
	/** redimentionne le widget */
	public void packWidget(DashBoardWidget widget) {
		if(this.displayedWidgets.containsKey(widget)){
			JComponent view=displayedWidgets.get(widget);
			// Only the size changes; the location is kept.
			view.setSize(view.getPreferredSize());
		}
	}
}
