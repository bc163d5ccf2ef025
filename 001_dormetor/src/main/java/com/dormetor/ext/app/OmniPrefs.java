package com.dormetor.ext.app;

import com.dormetor.kit.misc.CImportExportSyncer;
import com.dormetor.kit.misc.SearchesManager;
import com.dormetor.kit.view.CImportView;
import com.dormetor.ui.Graphe;
import com.dormetor.util.Prefs;
import com.dormetor.util.XmlSyncer;
import com.dormetor.util.XmlWriter;

import java.awt.Color;
import java.awt.Rectangle;

import org.xml.sax.Attributes;

/**
 * Prefs of a DormeTor program, in ~/name/name.prefs: window (bounds, maximized), version of the
 * last run, appearance (tint, text size, background), saved searches, import bindings and UI
 * state. The directory also holds the local bases of the companies, whose list DormeTor adds
 * (the ConnectionManager syncer).
 */
public class OmniPrefs extends Prefs {

	private SearchesManager searchesManager;

	public OmniPrefs(String name) {
		super(name, name);

		addSyncer(new UISyncer());
		// Saved searches name objects of the company (a journal...), so DormeTor loads them once
		// its session is open.
		searchesManager = new SearchesManager();
		addExtraSyncer(searchesManager);
		addSyncer(CImportView.getSyncer());
		addSyncer(CImportExportSyncer.createAndRegisterSyncer());

		// A null bounds means a first run: DormeTor then centres a default window.
		addKey("bounds", Rectangle.class, null);
		addKey("maximized", Boolean.class, false);
		addKey("lastVersion", Integer.class, null);
		addKey("updateUrl", String.class, null);
		addKey(DormeTor.TINT_COLOR, Color.class, null);
		addKey(DormeTor.BACKGROUND, String.class, null);
		// The default is the current text size, so restoring it changes nothing.
		addKey(DormeTor.FONT_SIZE, Integer.class, Graphe.TEXT_FONT.getSize() - Graphe.FONT_OFFSET);
	}

	/**
	 * The version of the last run, saved on quit; null before the first one.
	 */
	public Integer getLastVersion() {
		return getInteger("lastVersion");
	}

	public SearchesManager getSearchesManager() {
		return searchesManager;
	}

	/**
	 * Keeps the group selected in the window, written as &lt;ui-state selectedGroup="n"/&gt;.
	 */
	public static class UISyncer extends XmlSyncer {
		public static final String ELEMENT = "ui-state";
		private int selectedGroup = -1;

		/**
		 * The row saved on the last quit, -1 when none is saved.
		 */
		public int getSelectedGroup() {
			return selectedGroup;
		}

		@Override
		public String getElementName() {
			return ELEMENT;
		}

		@Override
		public void startElement(String namespaceURI, String localName, String qName, Attributes atts) {
			if (qName.equals(ELEMENT) && atts.getValue("selectedGroup") != null)
				selectedGroup = Integer.parseInt(atts.getValue("selectedGroup"));
		}

		@Override
		public void write(XmlWriter xml) {
			// The selection is read from the window when the prefs are saved.
			DormeTor app = DormeTor.getInstance();
			if (app != null && app.getFrame() != null)
				selectedGroup = app.getGroupPane().getGroupView().getSelectedIndex();
			xml.addEmpty(ELEMENT, "selectedGroup", String.valueOf(selectedGroup));
		}
	}
}
