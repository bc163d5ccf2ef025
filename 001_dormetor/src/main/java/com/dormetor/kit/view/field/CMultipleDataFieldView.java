/*
 * Shows the related objects of a relation field as images in an image viewer, and hands back a set
 * of objects built from those images. setValue fills the viewer through the abstract
 * addImage(CObject) and listens to the set, so any event on it reloads the whole view. Adding or
 * removing an image sets the changed flag. After that, getValue builds a new CSimpleObjectSet with
 * one new object per image, whose contents updateObjectForImage fills in. Files dropped onto the
 * view go to addFile.
 */
package com.dormetor.kit.view.field;

import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CField;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CObjectSet;
import com.dormetor.kit.model.CSimpleObjectSet;
import com.dormetor.kit.model.event.CObjectSetEvent;
import com.dormetor.kit.model.event.CObjectSetListener;
import com.dormetor.kit.model.field.CRelationField;
import com.dormetor.kit.view.CFieldView;
import com.dormetor.ui.ImageLabel;
import com.dormetor.ui.ImagesViewer;
import com.dormetor.ui.UIUtilities;

import java.awt.Image;
import java.awt.Toolkit;
import java.io.File;
import java.util.List;

import javax.swing.ImageIcon;

public abstract class CMultipleDataFieldView extends ImagesViewer implements CFieldView{

	private CRelationField field;
	protected CObject object;
	private CClass iclass;
	private CObjectSet value;
	private boolean changed;
	private CObjectSetListener listener;
	protected int thumbSize = -1;

	public CMultipleDataFieldView(CField field){
		// The cast requires a CRelationField; any other field type throws ClassCastException here.
		this.field = (CRelationField) field;
		iclass = this.field.getTargetClass();
		// A dropped file is added under its plain file name, without its directory.
		new CDataFieldView.DataDropTargetHelper(this,false) {
			@Override
			protected void fileDropped(File file)  {
				addFile(file.getName(), file);
			}
			@Override
			protected boolean isEnabled() {
				return CMultipleDataFieldView.this.isEnabled();
			}
		};

		// Each set event reloads the view from the same set, which also resets changed, so images
		// added or removed here are lost.
		listener = new CObjectSetListener() {

			@Override
			public void objectAdded(CObjectSetEvent e) {
				setValue(value);
			}

			@Override
			public void objectRemoved(CObjectSetEvent e) {
				setValue(value);
			}

			@Override
			public void objectChanged(CObjectSetEvent e) {
				setValue(value);
			}

			@Override
			public void setChanged(CObjectSetEvent e) {
				setValue(value);
			}
		};
	}
	
	@Override
	public Object getValue() {
		// While unchanged, the very set given to setValue is returned, or null if none was given.
		if(!changed) return value;

		CSimpleObjectSet set = new CSimpleObjectSet(iclass);

		List<ImageLabel.ImageModel> images = getImages();
		for (int i = 0; i < images.size(); i++) {
			ImageLabel.ImageModel image = images.get(i);
			// Each call creates new objects, each parented to the current object; i is the image
			// position, so the third image gets i = 2.
			CObject obj = new CObject(iclass);
			obj.setParent(object);
			updateObjectForImage(obj,image,i);
			set.addObject(obj);
		}
		return set;
	}
	
	/**
	 * Subclasses copy the image's data into obj.
	 */
	protected abstract void updateObjectForImage(CObject obj, ImageLabel.ImageModel image, int i);

	/**
	 * Called by setValue once for each non-null object in the set, to show it as an image.
	 */
	protected abstract void addImage(CObject obj);

	@Override
	public void setEditable(boolean isEditable) {
		super.setEnabled(isEditable);
	}
	
	@Override
	public void setObject(CObject object) {
		this.object = object;
	}

	@Override
	public String getBaseDir() {
		return null;
	}

	@Override
	public void setValue(Object value) {
		// Detaches from the old set so that its events stop reloading this view.
		if(this.value != null){
			this.value.removeListener(listener);
		}
		
		removeAllImages();
		
		this.value = (CObjectSet)value;
		if(value != null){
			for (CObject obj : (CObjectSet)value) {
				// Null entries in the set are skipped.
				if(obj != null) addImage(obj);	
			}
			this.value.addListener(listener);
		}
		// Reset after the loop, so a freshly loaded set counts as unchanged even if loading went
		// through addImage(String, byte[]).
		changed = false;
	}

	@Override
	public ImageLabel addImage(String name, byte[] data) {
		ImageLabel label = super.addImage(name, data);
		// Marks the view so getValue rebuilds the set from the images.
		changed = true;
		return label;
	}

	@Override
	protected void removeImage(ImageLabel c) {
		super.removeImage(c);
		changed = true;
	}

	protected class ThumbedImageLabel extends ImageLabel{

		public ThumbedImageLabel(String name, byte[] data) {
			// thumbSize is used for both width and height.
			super(name,data,thumbSize,thumbSize);
		}
		
		protected ImageModel createImageModel(String name, byte[] data){
			return new ThumbedImageModel(name, data);
		}
		
		public void setThumb(byte[] data) {
			Image thumb = Toolkit.getDefaultToolkit().createImage(data);
			// At the default of -1 the thumbnail is shown at full size.
			if(thumbSize != -1)
				thumb = UIUtilities.resize(thumb,thumbSize);
			setIcon(new ImageIcon(thumb));
		}
	}
	
	protected class ThumbedImageModel extends ImageLabel.ImageModel{

		public ThumbedImageModel(String name, byte[] data) {
			super(name,data);
		}
		
		public byte[] getThumbData(){
			return null;
		}
	}
}
