/*
 * Shows a fixed, plain-font HTML label describing the dashboard's purpose. The widget is its own
 * view, and it has no configuration view and no saved properties: getConfigView,
 * getConfigViewDescription and getProperties return null, and setProperties ignores its input.
 */
package com.dormetor.ui.dashboard.widget;

import com.dormetor.ui.dashboard.DashBoard;
import com.dormetor.ui.dashboard.DashBoardWidget;

import java.awt.Font;
import java.util.HashMap;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class InfoWidget extends JPanel implements DashBoardWidget {

	public InfoWidget() {

		setOpaque(false);
		String text = "<html>Le tableau de bord est destiné à contenir des vues pratiques<br/>permettant de vous aider dans votre travail quotidien.<br/>Suggérez-nous vos besoins !</html>";
		
		JLabel label = new JLabel(text);
		label.setFont(label.getFont().deriveFont(Font.PLAIN));
		
		add(label);
	}
	
	public String getName() {
		return "Infos tableau de bord";
	}

	public String getIcon() {
		return "img/help.png";
	}

	public JComponent getView(DashBoard dashboard) {
		// The same panel instance is returned on every call.
		return this;
	}

	public boolean isStandalone() {
		return false;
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
		return null;
	}

	public void setProperties(HashMap<String, String> props) {
	}

}
