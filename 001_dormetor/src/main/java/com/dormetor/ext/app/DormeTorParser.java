package com.dormetor.ext.app;

import com.dormetor.ui.grouppane.CGroupPane;
import com.dormetor.ui.grouppane.CItem;
import com.dormetor.util.Log;
import com.dormetor.util.Resources;

import javax.swing.Action;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that reads the application descriptor into a DormeTor. The root element "app" gives
 * the settings and creates the group pane, "session" the parameters of a direct connection, each
 * "group" a menu section, each "tab" an item of the enclosing section and each "action" an entry of
 * the misc menu.
 */
class DormeTorParser extends DefaultHandler {

	private DormeTor app;
	private CItem section;

	public DormeTorParser(DormeTor app) {
		this.app = app;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
		if ( qName.equals("app") ) {
			app.appId = atts.getValue("id");
			app.appName = atts.getValue("name");
			app.modelName = atts.getValue("model");
			app.appPackage = atts.getValue("package");
			app.managedServers = Boolean.parseBoolean(atts.getValue("managedServers"));
			app.filesPathVisible = Boolean.parseBoolean(atts.getValue("filesPathVisible"));
			// Without iconStyle the pane keeps its own default, colour icons.
			String iconStyle = atts.getValue("iconStyle");
			app.iconStyle = iconStyle != null ? CGroupPane.IconStyle.valueOf(iconStyle.toUpperCase()) : CGroupPane.IconStyle.COLOR;
			if ( atts.getValue("tintColor") != null )
				app.tintColor = Resources.parseColor(atts.getValue("tintColor"));
			// DormeTor never creates the pane itself: it must exist before the first section.
			app.groupPane = new CGroupPane();
		} else if ( qName.equals("session") ) {
			DormeTor.SessionParams params = app.new SessionParams();
			params.host = atts.getValue("host");
			params.base = atts.getValue("base");
			params.user = atts.getValue("user");
			params.password = atts.getValue("password");
			params.ssh = Boolean.parseBoolean(atts.getValue("ssh"));
			app.sessionParams = params;
		} else if ( qName.equals("group") ) {
			section = app.groupPane.createGroup(atts.getValue("name"), Boolean.parseBoolean(atts.getValue("expandable")), null);
		} else if ( qName.equals("tab") ) {
			// An item whose class cannot be found is left out, and the rest of the menu is still read.
			try {
				section.addGroup(createItem(atts));
			} catch (Exception e) {
				Log.error("menu item " + atts.getValue("name") + " ignored", e);
			}
		} else if ( qName.equals("action") ) {
			try {
				Action action = (Action)app.locateClass("misc", atts.getValue("class")).newInstance();
				// The type lets getMiscAction find the action, e.g. "preferences" for postInit.
				if ( atts.getValue(DormeTor.TYPE_KEY) != null )
					action.putValue(DormeTor.TYPE_KEY, atts.getValue(DormeTor.TYPE_KEY));
				app.groupPane.addMiscAction(action);
			} catch (Exception e) {
				Log.error("misc action " + atts.getValue("class") + " ignored", e);
			}
		}
	}

	/**
	 * A tab with a view attribute shows that view class, built on first selection. Otherwise it is
	 * a generic view (AppView) of type list_detail or singleton on the model class cclass.
	 */
	private CItem createItem(Attributes atts) throws Exception {
		String name = atts.getValue("name");
		if ( atts.getValue("view") != null )
			return app.groupPane.createItem(name, atts.getValue("icon"), app.locateClass("view", atts.getValue("view")));
		DormeTor.AppView view = new DormeTor.AppView();
		view.id = atts.getValue("id");
		view.cclass = atts.getValue("cclass");
		view.objectId = atts.getValue("objectId");
		view.type = DormeTor.AppView.AppViewType.valueOf(atts.getValue("type").toUpperCase());
		CItem item = view.createItem();
		// Without a name, the item shows the name of its class.
		item.setName(name);
		item.setIcon(atts.getValue("icon"));
		return item;
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if ( qName.equals("group") )
			section = null;
	}
}
