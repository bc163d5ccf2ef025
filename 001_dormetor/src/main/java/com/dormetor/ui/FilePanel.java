/*
 * Lets the user pick a file path, either typed into a text field or chosen through a dialog opened
 * by the adjacent "..." button. The button's handler calls chooseFile, which starts the dialog
 * from the field text or from dir, writes the chosen path back to the field, then fires the
 * field's action event. setEditable shows the button and unlocks the field together, and every
 * constructor leaves a new panel read-only.
 */
package com.dormetor.ui;

import com.dormetor.ui.look.SmartTextField;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.text.Document;

public class FilePanel extends JPanel {

	private SmartTextField field;
	private JButton button;
	private boolean editable = false;
    private String dir = null;
    /**
     * Chooser mode passed to UIUtilities.chooseFile; changing it with setFileChooserType affects
     * the next chooseFile call.
     */
    protected UIUtilities.FileChooserType type = UIUtilities.FileChooserType.LOAD;

    public void setFileChooserType(UIUtilities.FileChooserType type) {
        this.type = type;
    }
    
	public FilePanel() {
		this(40, UIUtilities.FileChooserType.LOAD);
	}

    public FilePanel(UIUtilities.FileChooserType type) {
        this(40, type);
    }
    
	public FilePanel(int columns) {
		this(columns, UIUtilities.FileChooserType.LOAD);
	}

    public FilePanel(int columns, UIUtilities.FileChooserType type) {
        this.type = type;
        this.field = new SmartTextField(columns);
		field.setMaxLength(Integer.MAX_VALUE);
        field.setLinkPrefix("file:///");
		this.button = UIUtilities.createNiceButton("...");
		button.setMargin(new Insets(0, 0, 0, 0));
		button.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				chooseFile();
			}

		});
		setOpaque(false);
		setLayout(new JLayout(JLayout.HORIZONTAL, JLayout.CENTER, 5));
		add(field);
		add(button);
		// forces setEditable(false) below to apply
		editable = true;
		setEditable(false);
	}

	protected void chooseFile() {
		String target = field.getText();
		// The chooser starts from the field text. dir is used only when getText() returns null or
		// empty text, so any other text is passed on as is.
		if((target == null || target.isEmpty()) && dir != null) {
			target = dir;
		}
		File file = UIUtilities.chooseFile(this, "Choix d'un fichier", target, type);
		if(file != null) {
			field.setText(file.getPath());
            // Notifies the field's action listeners as if Enter were pressed, so code listening on
            // the field learns of the new path.
            field.postActionEvent();
		}
	}

	public Document getDocument() {
		return field.getDocument();
	}

	@Override
	public int getBaseline(int width, int height) {
		return getTextField().getBaseline(width, height) + getInsets().top;
	}

	public void setEditable(boolean editable) {
		// Returns early when nothing changes, so button visibility and field editability are only
		// touched on a real switch.
		if(this.editable == editable) {
			return;
		}
		this.editable = editable;
		button.setVisible(editable);
		field.setEditable(editable);
		repaint();
	}

	public boolean isEditable() {
		return editable;
	}

	public void setFile(String file) {
		field.setText(file);
	}

	public void setDir(String dir) {
		this.dir = dir;
	}

	public File getFile() {
		// Empty text is not null, so it yields a File with an empty path rather than null.
		if(field.getText() != null) {
			return new File(field.getText());
		} else {
			return null;
		}
	}

	public SmartTextField getTextField() {
		return field;
	}
	
}
