package com.dormetor.kit.template.html.field;

import com.dormetor.kit.model.CEntity;
import com.dormetor.kit.model.CException;
import com.dormetor.kit.model.CField;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.template.html.view.HtmlField;
import com.dormetor.kit.template.style.CStyle;
import com.dormetor.util.XmlWriter;
import com.dormetor.util.XmlWriter.Attribute;
import com.dormetor.util.XmlWriter.Attributes;

/**
 * Classe de base pour une cellule de champ.
 */
public class CHtmlFieldCell<T extends CField> {

	/** Champ affiché */
	protected T field;
    /** Libellé affiché */
    private String label;
    /** Le style appliqué à ce champ */
    protected CStyle style;
    /** Indique si ce champ est modifiable */
    protected boolean editable = true;
    /** La vue correspondant à ce champ */
    protected HtmlField view;
    /** Indique si ce champ peut avoir une valeur nulle */
    protected boolean nullable = false;
    /** Chemin du champ dans l'arbre objet */
    protected String path;

    /**
     * Constructeur.
     */
	public CHtmlFieldCell(T field) {
		this.field = field;
    }

	public T getField() {
		return field;
	}

	/**
	 * Subclasses override this to hide the value. Returning null leaves the value attribute off
	 * the wrapper div.
	 */
	protected String getObjectValue(CObject object) {
		return object.getValueAsString(field);
    }

	/**
	 * Enregistre un élément HTML correspondant à ce field.
	 * @param xml
	 * @param object
	 */
	public void writeField(XmlWriter xml, CObject object) {
        // Every cell is wrapped in a div with class "hbox field-box". It carries the raw string
        // value, apart from any formatted value the editor shows.
        Attributes atts = new Attributes();
        atts.add("class", "hbox field-box");
        if (object != null) {
            String svalue = getObjectValue(object);
            if(svalue!=null){
            	atts.add("value", svalue);
	        }
        }
        xml.open("div", atts);
        // The label is always written before the editor. Subclasses change either part by
        // overriding writeLabel or writeFieldImpl.
        writeLabel(xml);
        writeFieldImpl(xml, object);
        xml.close("div");
	}

	protected void writeLabel(XmlWriter xml) {
        // The display name is cached in label on first use, so a later setLabel is needed to
        // change it.
        if (label == null && field != null) {
            label = field.getDisplayName();
        }
        // NO_LABEL wins even over a label given through setLabel.
        if (field != null && field.hasTag(CEntity.Tag.NO_LABEL)) {
        	label = null;
        }
		if (label != null) {
			xml.add("label", label);
		}
	}

    public void setStyle(CStyle style) {
    	this.style = style;
    }

    public void setLabel(String label) {
        this.label = label;
    }

	public void setNullable(boolean nullable) {
		this.nullable = nullable;
	}

	/**
	 * Fait la partie spécifique du champ, pour la valeur dans l'objet fourni.
	 * @param xml
	 * @param object
	 * @throws CException
	 */
    protected void writeFieldImpl(XmlWriter xml, CObject object) throws CException {
        Attributes atts = getAttributes();
        if (object != null) {
            atts.add("value",  object.getFormattedValue(field));
        }
        xml.addEmpty("input", atts);
    }

	/**
	 * Indique si ce champ est éditable ou non.
	 */
	public boolean isEditable() {
		return editable;
	}

	/**
	 * Indique si ce champ est éditable ou non.
	 */
	public void setEditable(boolean editable) {
		this.editable = editable;
	}

    /**
     * Obtient les attributs de cet élément
     */
    protected Attributes getAttributes() {
        Attributes atts = new Attributes();
        atts.add("type", "text");
        // path, when set, replaces the field id. The same value goes into both field and name. The
        // field must not be null here.
        String id = path != null ? path : field.getId();
        atts.add("field", id);
        atts.add("name", id);
        atts.add(getFieldEditorAttribute());
        return atts;
    }

    /**
     * Retourne l'attribut d'éditeur à utiliser.
     */
    public Attribute getFieldEditorAttribute() {
        // A field tagged EXPAND_HORIZONTAL, or a style width of -1, adds " fill". With field name
        // "x" that gives "type:x editable field-editor fill".
        boolean fill = field.hasTag(CEntity.Tag.EXPAND_HORIZONTAL);
        if (style != null && style.get("width") != null) {
        	// The style's width entry must be a CStyle.Size, or the cast throws.
        	CStyle.Size size = (CStyle.Size) style.get("width");
        	if (size.value == -1) {
        		fill = true;
        	}
        }
        return new Attribute("class", "type:" + field.getFieldName() + " editable field-editor" + (fill ? " fill" : ""));
    }

    /**
     * Retourne ce chemin dans l'arbre d'objet/template.
     */
    protected String getFieldPath() {
    	// With no view set, this prints a notice to stdout and falls back to the bare field id.
    	if (view != null) {
    		return view.getPath();
    	}
    	System.out.println("pas de vue pour " + field + ", retourne l'id seul");
    	return field.getId();
    }

	/**
	 * Retourne la vue générée pour ce champ.
	 * @return
	 */
	public HtmlField getView() {
		return view;
	}

	/**
	 * Indique la vue générée pour ce champ.
	 * @param view
	 */
	public void setView(HtmlField view) {
		this.view = view;
	}

	/**
	 * Indique le chemin de la propriété dans la hiérarchie de l'objet. Par défaut, prend le nom du champ de l'objet.
	 */
	public void setPath(String path) {
		this.path = path;
	}

}
