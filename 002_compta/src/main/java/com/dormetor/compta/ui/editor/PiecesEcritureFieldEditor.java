/*
 * Edits a field holding several images, where each element object stores a name ("nom"), the full
 * image bytes ("image") and thumbnail bytes ("thumb"). The base view asks createImageLabel for
 * every label it builds, and this class always answers with a ThumbedImageLabel.
 * updateObjectForImage and addImage rely on that when they cast, so they can copy the three values
 * between labels and element objects in both directions.
 */
package com.dormetor.compta.ui.editor;

import com.dormetor.kit.model.CField;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.view.field.CMultipleDataFieldView;
import com.dormetor.ui.ImageLabel;

@SuppressWarnings("serial")
public class PiecesEcritureFieldEditor extends CMultipleDataFieldView
{
	public PiecesEcritureFieldEditor(CField field)
	{
		super(field);
		setMaxImageSize(1600);
	}

	@Override
	protected void updateObjectForImage(CObject object, ImageLabel.ImageModel image, int index)
	{
		// The cast relies on the image belonging to a label made by createImageLabel below.
		ThumbedImageModel model = (ThumbedImageModel) image;
		object.setValue("nom", model.getName());
		object.setValue("image", model.getData());
		object.setValue("thumb", model.getThumbData());
	}

	@Override
	protected void addImage(CObject object)
	{
		ThumbedImageLabel label = (ThumbedImageLabel) addImage(object.getString("nom"), (byte[])object.getValue("image"));
		// An element with no stored thumbnail leaves the label's thumbnail as the label itself set
		// it.
		if (object.getValue("thumb") != null) label.setThumb(object.getData("thumb"));
	}

	@Override
	protected ImageLabel createImageLabel(String caption, byte[] image)
	{
		return new ThumbedImageLabel(caption, image);
	}
	
	/**
	 * Writes the thumbSize field that the base view declares.
	 */
	public void setThumbSize(int thumbSize)
	{
		this.thumbSize = thumbSize;
	}
}
