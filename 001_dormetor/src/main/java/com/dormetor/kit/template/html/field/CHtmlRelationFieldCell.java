/*
 * Renders a relation field in one of four forms. An association becomes a select filled by a
 * session query. A multiple LINKED or STANDALONE composition becomes a sub-table. Any other
 * multiple composition becomes an editable list with a blank template row, one row per object and
 * an add button. A single composition renders its object inline. writeCObject renders nested
 * objects with a writer whose close reattaches them under this cell's view. The asComposition flag
 * then changes what getFieldPath returns.
 */
package com.dormetor.kit.template.html.field;

import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CEntity;
import com.dormetor.kit.model.CEntity.Gender;
import com.dormetor.kit.model.CEntity.Tag;
import com.dormetor.kit.model.CException;
import com.dormetor.kit.model.CField;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CObjectSet;
import com.dormetor.kit.model.CSession;
import com.dormetor.kit.model.CUtilities;
import com.dormetor.kit.model.field.CRelationField;
import com.dormetor.kit.model.field.CRelationField.CompositionType;
import com.dormetor.kit.model.filter.CFilter;
import com.dormetor.kit.template.CClassTemplate;
import com.dormetor.kit.template.element.CTemplate;
import com.dormetor.kit.template.element.table.CClassTableProvider;
import com.dormetor.kit.template.html.CHtmlWriter;
import com.dormetor.kit.template.html.view.HtmlTable;
import com.dormetor.util.XmlWriter;
import com.dormetor.util.XmlWriter.Attribute;
import com.dormetor.util.XmlWriter.Attributes;

import java.util.ArrayList;
import java.util.List;

public class CHtmlRelationFieldCell extends CHtmlFieldCell<CRelationField> {

    /**
     * This is set to true in the multiple object-composition branch. getFieldPath reads it to
     * return the field id instead of the view path.
     */
    private boolean asComposition = false;

	public CHtmlRelationFieldCell(CRelationField field) {
		super(field);
	}

    @Override
	protected void writeFieldImpl(XmlWriter xml, CObject object) throws CException {
        Attributes atts = getAttributes();
        if (field.getRelationType() == CRelationField.RelationType.ASSOCIATION) {
            CClass cclass = field.getTargetClass();
            CFilter filter = field.getFilter();
            // The options are every target-class object matching the field's filter. The query
            // runs each time this cell is written.
            CObjectSet values = CSession.getInstance().query(cclass, filter);
            xml.open("select", atts);
            // This uses the same rule as enum selects: the empty option appears unless the field
            // is NOT_NULL and the cell is not nullable.
            if (!field.hasTag(CEntity.Tag.NOT_NULL) || nullable) {
                xml.add("option", "(aucune sélection)", new XmlWriter.Attribute("value", ""));
            }
            // The selection is by reference, so an option is marked only when the queried instance
            // is the same object held in the field.
            CObject current = (object != null ? (CObject) object.getValue(field) : null);
            for (CObject value : values) {
                xml.add("option", value.getName(), new XmlWriter.Attribute("value", value.getId()), current == value ? new XmlWriter.Attribute("selected", "selected") : null);
            }
            xml.close("select");
        } else {
            //
            // composition
            //
            CClass cclass = field.getTargetClass();
            if (field.isMultiple()) {
                //
                // composition multiple
                // 
                if (field.getCompositionType() == CompositionType.LINKED || field.getCompositionType() == CompositionType.STANDALONE) {
                	//
                	// objets liés : on les affiche dans une sous-table
                	//
                	List<CField> fields = cclass.getFieldsWithTag(Tag.TABLE);
                	// This branch needs a non-null object, since getCObjectSet is called on it
                	// directly. The table columns are the target-class fields tagged TABLE.
                	CClassTableProvider provider = new CClassTableProvider(cclass, CUtilities.toFieldIds(fields), null, object.getCObjectSet(field).toList());
                	xml.open("div", atts);
                	HtmlTable table = new HtmlTable(provider, false);
                	table.write(xml);
                	xml.close("div");
                } else {
                	//
                	// composition objet (avec champs)
                	//
                	asComposition = true;
	                // The "object" template may be null, in which case writeCObject falls back to
	                // a CClassTemplate.
	                String template = cclass.getTemplate("object");
	                xml.open("div", new Attribute[] {
	                		new Attribute("class", "composition multiple field-editor"),
	                		new Attribute("targetClass",	field.getTargetClass().getId()),
	                		new Attribute("field",	field.getId()),
	                });
	                // on prend tous les objets de la composition
	                List<CObject> objects = object.getCObjectSet(field).toList();
	                // modèle vide servant à créer de nouveaux éléments
	                xml.open("div", new Attribute[] {
	                		new Attribute("class", "cobject template hbox"),
	                });
	                // The template row has a remove button and a blank target-class object,
	                // rendered with the same template as the real rows.
	                writeButtons(xml);
	                writeCObject(xml, new CObject(field.getTargetClass()), template);
	                xml.close("div");
	                // Each existing object becomes a row carrying its id in the objectid
	                // attribute.
	                for (CObject obj : objects) {
	                    xml.open("div", new Attribute[] {
	                    		new Attribute("class", "cobject hbox"),
	                    		new Attribute("objectid", obj.getId())
	                    });
	                    writeButtons(xml);
	                    writeCObject(xml, obj, template);
	                    xml.close("div");
	                }
	                // le bouton permettant d'ajouter d'autres éléments dans cette composition
	                xml.open("span");
	                xml.addEmpty("input", new Attribute("type", "button"), new Attribute("class", "add"), new Attribute("value", "+"));
	        		// For a feminine class named "Adresse" this writes "Ajouter une adresse".
	        		// Otherwise it writes, for example, "Ajouter un contact".
	        		xml.write("Ajouter un" + (cclass.getGender() == Gender.FEMININE ? "e " : " ") + cclass.getName().toLowerCase());
	                xml.close("span");
	                xml.close("div");
                }
            } else {
                //
                // composition simple
                //
                String template = cclass.getTemplate("object");
                // A single composition is written only when the target class has an "object"
                // template. Without one, nothing is emitted, with no fallback. A non-null object
                // is also needed here.
                if (template != null) {
                    xml.open("div", new Attribute[] {
                    		new Attribute("class", "composition"),
                    		new Attribute("targetClass", field.getTargetClass().getId()),
                    		new Attribute("field", field.getId()),
                    });
                    writeCObject(xml, object.getCObject(field), template);
                    xml.close("div");
                }
            }
        }
    }

	private void writeButtons(XmlWriter xml) {
        xml.addEmpty("input", new Attribute("type", "button"), new Attribute("class", "remove"), new Attribute("value", "-"));
    }

    private void writeCObject(XmlWriter xml, CObject obj, String template) {
        // Before closing, the first element on the writer's stack is given this cell's view as
        // parent. This attaches the nested object's views under this field.
        CHtmlWriter writer = new CHtmlWriter(xml.getWriter(), false) {
            @Override
            public void close() {
                stack.firstElement().setParent(CHtmlRelationFieldCell.this.getView());
                super.close();
            }
        };
        writer.setRoot(false);
        // sans template, on utilise le template par défaut de la classe
        List<CObject> l = new ArrayList<>();
        // writeTemplate takes a list, so the single object is wrapped in one.
        l.add(obj);
        if (template != null) {
            writer.writeTemplate(template, null, l);
        } else {
            CTemplate dt = new CClassTemplate(obj.getCClass());
            writer.writeTemplate(dt, null, l);
        }
    }

    @Override
    protected String getFieldPath() {
		// Outside the composition case this needs setView to have been called, since view is used
		// without the base class's null check.
		return asComposition ? field.getId() : view.getPath();
    }

}
