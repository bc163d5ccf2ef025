/*
 * Wraps a Postit note as a standalone dashboard widget whose text and colour are saved as
 * properties. getView lazily builds the note and registers this widget as its listener; when the
 * note reports it was destroyed, the widget removes itself from the dashboard.
 */
package com.dormetor.ui.dashboard.widget;

import com.dormetor.ui.Postit;
import com.dormetor.ui.UIUtilities;
import com.dormetor.ui.dashboard.DashBoard;
import com.dormetor.ui.dashboard.DashBoardWidget;

import java.util.HashMap;

import javax.swing.JComponent;

public class PostitWidget implements DashBoardWidget, Postit.PostitListener {
	
	public static final String TEXT_PROPERTY = "text", COLOR_PROPERTY = "color";
	
	protected DashBoard dashboard;
	protected Postit postit;
	
	public String getName() {
		return "Post-It";
	}

	public String getIcon() {
		return "img/postit-widget.png";
	}
	
	public JComponent getView(DashBoard dashboard) {
		if (postit == null) {
			this.dashboard = dashboard;
			// The note is built only once; later calls reuse it, so its state survives repeated
			// getView calls.
			postit = new Postit(dashboard);
			postit.setPostitListener(this);
		}
		
		return postit;
	}
		
	public boolean isStandalone() {
		return true;
	}

	public JComponent getConfigView() {
		return null;
	}

	public String getConfigViewDescription() {
		return null;
	}

	public void configViewClosed() {
	}

	public HashMap<String, String> getProperties() {
		// The colour key is written only when the note has a colour, so a saved map may hold the
		// text alone.
		HashMap<String, String> props = new HashMap<String, String>();
		props.put(TEXT_PROPERTY, postit.getText());
		if (postit.getColor() != null)
			props.put(COLOR_PROPERTY, UIUtilities.colorToString(postit.getColor()));
		return props;
	}
	
	/**
	 * Relies on getView having created the note; keys missing from the map leave the current value
	 * unchanged.
	 */
	public void setProperties(HashMap<String, String> props) {
		if (props.containsKey(TEXT_PROPERTY))
			postit.setText(props.get(TEXT_PROPERTY));
		if (props.containsKey(COLOR_PROPERTY))
			postit.setColor(UIUtilities.stringToColor(props.get(COLOR_PROPERTY)));
	}

	public void postitChanged(Postit postit) {
	}

	public void postitDestroyed(Postit postit) {
		dashboard.removeWidget(this);
	}
	
}
