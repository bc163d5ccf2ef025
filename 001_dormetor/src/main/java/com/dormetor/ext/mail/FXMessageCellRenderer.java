/*
 * JavaFX list cell that shows a stored message as two stacked labels, sender over subject, each
 * cut with an ellipsis when too long. The cell builds one box and reuses it as its item changes.
 */
package com.dormetor.ext.mail;

import com.dormetor.kit.model.CObject;

import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.OverrunStyle;
import javafx.scene.layout.VBox;

public class FXMessageCellRenderer extends ListCell<CObject> {

	private VBox box;
	private Label from = new Label();
	private Label subject;

	public FXMessageCellRenderer() {
		from.setTextOverrun(OverrunStyle.ELLIPSIS);
		subject = new Label();
		subject.setTextOverrun(OverrunStyle.ELLIPSIS);
		box = new VBox();
		box.getChildren().add(from);
		box.getChildren().add(subject);
		box.setMinWidth(0);
		box.setPrefWidth(1);
	}

	@Override public void updateItem(CObject item, boolean empty) {
		super.updateItem(item, empty);
		if(!empty) {
			from.setText(item.getString("sender"));
			subject.setText(item.getString("subject"));
			setGraphic(box);
		} else {
			// Empty cells drop the graphic, so a reused cell shows no stale sender or subject.
			setGraphic(null);
		}
	}

}
