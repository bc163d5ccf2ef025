/*
 * Builds a CModel from its XML definition by reacting to SAX events. startElement creates the
 * model on the first "cmodel" element, makes each "cclass" the current class, and attaches child
 * elements to it or to the field being parsed: fields, actions, indexes, enum values, keys,
 * constraints and bindings. endElement applies deferred default values, completes superclass
 * bindings and clears the per-class and per-field state. Classes, fields and enum values are read
 * in document order, so a superclass or global enum must be declared before anything refers to it.
 * When "basic" is true, providers, actions, listeners, constraints, generators, formatters and
 * filters are not instantiated by reflection.
 */
package com.dormetor.kit.model;

import com.dormetor.kit.model.event.CClassListener;
import com.dormetor.kit.model.field.CComputedField;
import com.dormetor.kit.model.field.CDataField;
import com.dormetor.kit.model.field.CDateField;
import com.dormetor.kit.model.field.CEnumField;
import com.dormetor.kit.model.field.CEnumValue;
import com.dormetor.kit.model.field.CLinkField;
import com.dormetor.kit.model.field.CNumberField;
import com.dormetor.kit.model.field.CRelationField;
import com.dormetor.kit.model.field.CTextField;
import com.dormetor.kit.model.filter.CFilter;
import com.dormetor.kit.view.CClassViewListenerManager;
import com.dormetor.kit.view.event.CClassViewListener;
import com.dormetor.util.Log;
import com.dormetor.util.Resources;
import com.dormetor.util.Utilities;

import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * handle SAX events to build a model from its XML definition
 * 
 * 
 */
public class CModelParser extends DefaultHandler {

  /**
   * Created by the first "cmodel" element unless already set through setModel; every class and
   * global enum value parsed is added to it.
   */
  private CModel model;

  /**
   * Class whose element is open; set when a "cclass" starts and nulled when it ends, and child
   * elements such as actions, indexes and fields use it without a null check.
   */
  private CClass cclass;

  /**
   * Read from the "superclass" attribute when a class starts; consumed either by a "param" binding
   * element or at the end of the class.
   */
  private CClass superclass;

  /**
   * Set by a non-"param" binding element and passed with bindingField2 to setSuperClass when the
   * class element ends.
   */
  private String bindingField1;

  private String bindingField2;

  /**
   * Field that child elements (enum-value, key, constraint, filter) attach to; while it is null,
   * enum-value elements become global model enums.
   */
  private CField currentField;

  /**
   * Raw "defaultValue" attribute captured by updateField and converted in endElement, after the
   * field's child elements such as enum values have been parsed.
   */
  private String defaultValue;

  private Locator locator;

  /**
   * Kept so filter parsing can hand SAX events to a CFilter by replacing the reader's content
   * handler.
   */
  private XMLReader reader;

  /**
   * Filter built inside a field element; attached to the pending relation and cleared when that
   * relation ends.
   */
  CFilter filter;

  /**
   * Most recently started relation field, the one that receives the filter parsed inside it.
   */
  CRelationField relation;

  /**
   * When true, only the structure is read and every reflective instantiation of behaviour classes
   * is skipped.
   */
  private boolean basic;

  public CModelParser(XMLReader reader, boolean basic) {
    this.reader = reader;
    this.basic = basic;
  }

  public CModel getModel() {
    return model;
  }

  /**
   * Presetting a model makes "cmodel" elements add to it instead of creating a new one.
   */
  public void setModel(CModel model) {
    this.model = model;
  }

  @Override
  public void setDocumentLocator(Locator locator) {
    // cache the locator
    this.locator = locator;
  }

  public Locator getLocator() {
    return locator;
  }

  /**
   * parse model elements (classes, fields, enums...) and add them to the model
   * 
   */
  @Override
  public void startElement(String namespaceURI, String localName, String qName,
      Attributes atts) {

    // Only the first "cmodel" creates a model; later or nested "cmodel" elements, or a model
    // preset through setModel, leave the existing one in place.
    if (qName.equals("cmodel") && model == null) {
      model = new CModel(atts.getValue("id"));
    }

    if (qName.equals("cclass")) {
      if (atts.getValue("builder") != null) {
        try {
          // The "builder" attribute names a CClass subclass created with its no-arg constructor;
          // any failure aborts parsing with a CException, and the "id" attribute is not used on
          // this path.
          this.cclass = (CClass) Class.forName(atts.getValue("builder"))
              .newInstance();
        } catch (Throwable e) {
          throw new CException("Cannot build CClass based on builder", e);
        }
      } else {
        this.cclass = new CClass(atts.getValue("id"));
      }
      // The class joins the model before its attributes are applied.
      model.add(cclass);
      if (atts.getValue("table") != null) {
        cclass.setTable(atts.getValue("table"));
      }
      if (atts.getValue("name") != null) {
        cclass.setName(atts.getValue("name"));
      }
      if (atts.getValue("local") != null) {
        // The attribute's presence alone marks the class local; its value, even "false", is not
        // read.
        cclass.setLocal(true);
      }
      if (atts.getValue("help") != null) {
        cclass.setHelp(atts.getValue("help"));
      }
      if (atts.getValue("description") != null) {
        cclass.setDescription(atts.getValue("description"));
      }
      if (atts.getValue("superclass") != null) {
        // Looked up by id among classes already in the model, so the superclass must be declared
        // earlier in the document.
        superclass = model.getCClass(atts.getValue("superclass"));
      }

      if (atts.getValue("storable") != null) {
        cclass.setStorable(Boolean.parseBoolean(atts.getValue("storable")));
      }
      if (atts.getValue("gender") != null) {
        // Any value other than exactly "FEMININE" yields MASCULINE.
        cclass.setGender(atts.getValue("gender").equals("FEMININE") ? CEntity.Gender.FEMININE
            : CEntity.Gender.MASCULINE);
      }
      if (atts.getValue("nameSeparator") != null) {
        cclass.setNameSeparator(atts.getValue("nameSeparator"));
      }
      if (atts.getValue("loadPolicy") != null) {
        // Any value other than exactly "LAZY_LOAD" yields FULL_LOAD.
        cclass
            .setLoadPolicy(atts.getValue("loadPolicy").equals("LAZY_LOAD") ? CClass.LoadPolicy.LAZY_LOAD
                : CClass.LoadPolicy.FULL_LOAD);
      }
      if (atts.getValue("icon") != null) {
        cclass.setIcon(atts.getValue("icon"));
      }
      if (atts.getValue("sortField") != null) {
        // sortReverse is only read together with sortField and defaults to false.
        boolean sortReverse = false;
        if (atts.getValue("sortReverse") != null) {
          sortReverse = Boolean.parseBoolean(atts.getValue("sortReverse"));
        }
        cclass.setSortCriteria(atts.getValue("sortField"), sortReverse);
      }
      if (atts.getValue("namePattern") != null) {
        cclass.setNamePattern(atts.getValue("namePattern"));
      }
      if (atts.getValue("detailNamePattern") != null) {
        cclass.setDetailNamePattern(atts.getValue("detailNamePattern"));
      }

      if (atts.getValue("listener") != null) {
        addListener(cclass, atts.getValue("listener"));
      }

      // data provider is not processed for 'basic' model parsing
      if (!basic) {
        // A provider that cannot be loaded, created or cast is only logged, and the class is kept
        // without one.
        if (atts.getValue("provider") != null) {
          try {
            CDataProvider provider = (CDataProvider) Class.forName(
                atts.getValue("provider")).newInstance();
            cclass.setDataProvider(provider);
          } catch (Exception e) {
            // cannot install provider !
            Log.error("cannot install provider on cclass " + cclass, e);
          }
        }
      }

      // add listeners
      if (atts.getValue("listeners") != null) {
        // Several listener class names in one attribute, split with ", " as separator argument;
        // each goes through the same lookup as a single "listener".
        for (String listener : Utilities.splitString(atts
            .getValue("listeners"), ", ")) {
          addListener(cclass, listener);
        }
      }

      // tags & global stings (name, shortName, help, etc.)
      updateEntity(cclass, atts);
    }

    else if (qName.equals("action")) {
      // An id such as "Print(2)" carries arguments: "(" is at index 5, so args becomes "2" (up to
      // the last character) and actionId becomes "Print"; a "(" at index 0 is not treated as
      // arguments.
      String actionId = atts.getValue("id");
      String args = null;
      // look for parameter
      if (actionId.indexOf("(") > 0) {
        args = actionId.substring(actionId.indexOf("(") + 1,
            actionId.length() - 1);
        actionId = actionId.substring(0, actionId.indexOf("("));
      }

      if (!basic) {
        try {
          Class aclass = null;
          try {
            // A short name is first looked up in the com.dormetor.kit.action package; on failure
            // the id is retried as a fully qualified class name.
            aclass = Class.forName("com.dormetor.kit.action." + actionId);
          } catch (Exception e) {
            // the class cannot be found in action package, try by full qualified
            // class name
          }

          if (aclass == null) {
            aclass = Class.forName(actionId);
          }

          if (aclass != null) {
            // Any failure to load, create, cast or configure the action is caught below, logged
            // and the action skipped, so parsing goes on.
            CAction action = (CAction) aclass.newInstance();
            // apply args
            if (args != null) {
              Utilities.applyArgs(action, args);
            }

            cclass.addAction(action);
          } else {
            Log.warning("cannot register action " + actionId + " on CClass "
                + cclass);
          }
        } catch (Throwable e) {
          Log.error("cannot instanciate " + actionId + " action for class "
              + cclass + ", skipping");
          e.printStackTrace();
        }
      }
    }

    else if (qName.equals("index")) {
      String index = atts.getValue("name");
      // Field names of the index are split on commas.
      String[] fields = Utilities.splitString(atts.getValue("fields"), ",");
      cclass.addIndex(index, fields);
    }

    else if (qName.equals("template")) {
      cclass.addTemplate(atts.getValue("id"), atts.getValue("xml"));
    }

    else if (qName.equals("text")) {
      // updateField makes this the current field and captures its default value.
      CTextField field = new CTextField(atts.getValue("id"));
      updateField(field, atts);
      cclass.addField(field);

      if (atts.getValue("rows") != null) {
        field.setRows(Integer.parseInt(atts.getValue("rows")));
      }

      // type parameter
      if (atts.getValue("type") != null) {
        // Lower-cased type: anything starting with "text" gives TEXT, anything else VARCHAR;
        // "varchar(64)" yields length 64 from the text between the parentheses.
        String type = atts.getValue("type").toLowerCase();
        // TEXT type
        if (type.startsWith("text")) {
          field.setType(CTextField.TEXT);
        } else {
          // VARCHAR type
          field.setType(CTextField.VARCHAR);
          if (type.indexOf("(") != -1) {
            String len = type.substring(type.indexOf("(") + 1, type
                .indexOf(")"));
            field.setLength(Integer.parseInt(len));
          }
        }
      }

      // other text features
      if (atts.getValue("length") != null) {
        // An explicit "length" attribute is applied after the type, so it overrides a length given
        // inside the type.
        field.setLength(Integer.parseInt(atts.getValue("length")));
      }
      if (atts.getValue("fieldColumns") != null) {
        field.setFieldColumns(Integer.parseInt(atts.getValue("fieldColumns")));
      }

      if (atts.getValue("keyboardType") != null) {
        // Enum valueOf throws IllegalArgumentException for an unknown name, which is not caught
        // here and stops parsing.
        field.setKeyboardType(CTextField.KeyboardType.valueOf(atts
            .getValue("keyboardType")));
      }

      // keyboard feature for on-screen keyboard
      if (atts.getValue("autocorrect") != null) {
        field.setAutoCorrect(Boolean.parseBoolean(atts.getValue("autocorrect")));
      }
      if (atts.getValue("secure") != null) {
        field.setSecure(Boolean.parseBoolean(atts.getValue("secure")));
      }

      if (atts.getValue("textFormat") != null) {
        field.setTextStyle(CTextField.TextStyle.valueOf(atts
            .getValue("textFormat")));
      }

      // "textStyle" is applied after "textFormat" and wins when both are present.
      if (atts.getValue("textStyle") != null) {
        field.setTextStyle(CTextField.TextStyle.valueOf(atts
            .getValue("textStyle")));
      }

      if (atts.getValue("linkPrefix") != null) {
        field.setLinkPrefix(atts.getValue("linkPrefix"));
      }
    }

    else if (qName.equals("number")) {
      CNumberField field = new CNumberField(atts.getValue("id"));
      updateField(field, atts);

      String type = atts.getValue("type");
      if (type != null) {
        // Upper-cased type: "INTEGER", "LONG" and "DOUBLE" map to their constants and any other
        // value, e.g. "int", maps to FLOAT; without a type attribute the field keeps its own
        // default.
        type = type.toUpperCase();
        field
            .setType(type.equals("INTEGER") ? CNumberField.INTEGER : type
                .equals("LONG") ? CNumberField.LONG
                : type.equals("DOUBLE") ? CNumberField.DOUBLE
                    : CNumberField.FLOAT);
      }

      // Set even when the attribute is absent, passing null.
      field.setUnit(atts.getValue("unit"));

      if (atts.getValue("numDecimal") != null) {
        field.setNumDecimal(Integer.parseInt(atts.getValue("numDecimal")));
      }

      if (atts.getValue("length") != null) {
        field.setLength(Integer.parseInt(atts.getValue("length")));
      }
      cclass.addField(field);
    }

    else if (qName.equals("enum")) {
      CEnumField field = new CEnumField(atts.getValue("id"));
      // Set here as well as in updateField so enum-value children attach to this field.
      currentField = field;
      updateField(field, atts);

      if (atts.getValue("type") != null)
        field.setType(CEnumField.EnumType.valueOf(atts.getValue("type")));
      if (atts.getValue("length") != null)
        field.setLength(Integer.parseInt(atts.getValue("length")));

      // add enum values if defined as attribute
      // (refer to global enums)
      if (atts.getValue("values") != null) {
        // Each listed entry must reference an already declared global enum, e.g. "@yes, @no"; a
        // plain id raises CException and an unknown reference a NullPointerException, both ending
        // the parse.
        String[] ids = Utilities.splitString(atts.getValue("values"), ", ");
        for (String id : ids) {
          CEnumValue value = null;

          // refer to model global enum values
          if (id.startsWith("@")) {
            value = model.getEnum(id.substring(1));
            if (value == null) {
              throw new NullPointerException("cannot find global enum with id '"
                  + id.substring(1) + "'");
            }
          }

          else {
            throw new CException(
                "values on enum can only contain references @xxx to global model enums");
          }

          field.addValue(value);
        }
      }

      cclass.addField(field);
    }

    else if (qName.equals("relation")) {
      CRelationField field = new CRelationField(atts.getValue("id"));
      currentField = field;

      // Remembered separately so a filter parsed inside this element can be attached when it ends.
      relation = field;

      updateField(field, atts);
      field.setTargetClass(atts.getValue("targetClass"));
      if (atts.getValue("relationType") != null) {
        field.setRelationType(CRelationField.RelationType.valueOf(atts
            .getValue("relationType")));
      }
      if (atts.getValue("reverse") != null) {
        field.setReverse(Boolean.parseBoolean(atts.getValue("reverse")));
      }
      if (atts.getValue("strong") != null) {
        field.setStrong(Boolean.parseBoolean(atts.getValue("strong")));
      }
      if (atts.getValue("compositionType") != null) {
        field.setCompositionType(CRelationField.CompositionType.valueOf(atts
            .getValue("compositionType")));
      }
      if (atts.getValue("orientation") != null) {
        field.setOrientation(CRelationField.OrientationType.valueOf(atts
            .getValue("orientation")));
      }
      if (atts.getValue("multiple") != null) {
        field.setMultiple(Boolean.parseBoolean(atts.getValue("multiple")));
      }
      if (atts.getValue("rows") != null) {
        field.setRows(Integer.parseInt(atts.getValue("rows")));
      }
      if (atts.getValue("nullValue") != null) {
        field.setNullValue(atts.getValue("nullValue"));
      }
      if (atts.getValue("key") != null) {
        // "key" adds one key field and "keys" several; both add to the same list.
        field.addKeyField(atts.getValue("key"));
      }
      if (atts.getValue("keys") != null) {
        for (String key : Utilities.splitString(atts.getValue("keys"), ", ")) {
          field.addKeyField(key);
        }
      }
      cclass.addField(field);
    }

    else if (qName.equals("date")) {
      CDateField field = new CDateField(atts.getValue("id"));
      updateField(field, atts);

      if (atts.getValue("type") != null) {
        field.setDateType(CDateField.DateType.valueOf(atts.getValue("type")));
      }

      if (atts.getValue("format") != null) {
        field.setFormat(atts.getValue("format"));
      }

      cclass.addField(field);
    }

    else if (qName.equals("data")) {
      // Type-specific attributes are applied before updateField here, unlike the other field
      // kinds.
      CDataField field = new CDataField(atts.getValue("id"));

      if (atts.getValue("nameField") != null) {
        field.setNameField(atts.getValue("nameField"));
      }

      if (atts.getValue("dataType") != null) {
        field
            .setDataType(CDataField.DataType.valueOf(atts.getValue("dataType")));
      }
      if (atts.getValue("relativePath") != null) {
        field.setRelativePath(atts.getValue("relativePath"));
      }
      updateField(field, atts);
      cclass.addField(field);
    }

    else if (qName.equals("computed")) {
      // updateField is not called, so tags, string variants, constraints and default values are
      // not read for computed fields and currentField keeps its previous value; a missing "type"
      // makes valueOf throw NullPointerException.
      CComputedField field = new CComputedField(atts.getValue("id"));
      field.setType(CComputedField.ComputedType
          .valueOf(atts.getValue("type")));
      if (atts.getValue("targetField") != null) {
        field.setTargetField(atts.getValue("targetField"));
      }
      if (atts.getValue("sumField") != null) {
        field.setSumField(atts.getValue("sumField"));
      }
      cclass.addField(field);
    }

    else if (qName.equals("link")) {
      CLinkField field = new CLinkField(atts.getValue("id"));
      // "type" is required; the target is given by the class, relation and field attributes.
      field.setType(CLinkField.LinkType.valueOf(atts.getValue("type")));
      field.setTargetField(atts.getValue("cclass"), atts.getValue("relation"),
          atts.getValue("field"));
      updateField(field, atts);
      cclass.addField(field);
    }

    else if (qName.equals("virtual")) {
      // Created as an anonymous subclass; a missing or failing "valueHandler" is swallowed and
      // leaves the field without a handler.
      CVirtualField field = new CVirtualField(atts.getValue("id")) {
      };
      try {
        field
            .setValueHandler((CVirtualField.CVirtualFieldValueHandler) Class.forName(
                atts.getValue("valueHandler")).newInstance());
      } catch (Exception e) {
        // no value handler installed
      }
      updateField(field, atts);
      cclass.addField(field);
    }

    else if (qName.equals("binding")) {
      // The "type" attribute is required; "param" binds at once through a superclass field and
      // value, and superclass is nulled so the class end does not bind a second time.
      if (atts.getValue("type").equals("param")) {
        // this is binding for class extension
        cclass.setSuperClass(superclass, superclass.getField(atts
            .getValue("field")), atts.getValue("value"));
        superclass = null;
      } else {
        // Any other binding type stores the two field names for setSuperClass at the end of the
        // class.
        bindingField1 = atts.getValue("field1");
        bindingField2 = atts.getValue("field2");
      }
    }

    else if (qName.equals("constraint")) {
      // Attaches to whichever field is current, normally the enclosing field element.
      addConstraint(currentField, atts.getValue("id"));
    }

    /**
     * enum value can refer to global enums if id is preceeded by '@'
     */
    else if (qName.equals("enum-value")) {
      CEnumValue value = null;

      String id = atts.getValue("id");
      // refer to model global enum values
      if (id.startsWith("@")) {
        // "@id" reuses a global enum value already declared in the model; an unknown reference
        // stops the parse.
        value = model.getEnum(id.substring(1));
        if (value == null) {
          throw new NullPointerException("cannot find global enum with id '"
              + id.substring(1) + "'");
        }
      }

      else {
        value = new CEnumValue(id, atts.getValue("name"), atts
            .getValue("icon"));
        if (atts.getValue("value") != null) {
          value.setValue(atts.getValue("value"));
        }

        if (atts.getValue("help") != null) {
          value.setHelp(atts.getValue("help"));
        }

        // Only locally defined values get string variants and tags from their own attributes;
        // referenced global values are left as they are.
        updateBase(value, atts);
      }

      // enum values defined outside a field are registered as global model enums
      if (currentField == null) {
        // Outside a field the value becomes global; if a global value with the same id exists, the
        // first one is kept and this one dropped.
        if (model.getEnum(value.getId()) == null) {
          model.addEnum(value);
        }
      }

      else {
        ((CEnumField) currentField).addValue(value);
      }
    }

    else if (qName.equals("key")) {
      ((CRelationField) currentField).addKeyField(atts.getValue("id"));
    }

    else if (qName.equals("group")) {
      // "column" must be an integer; a missing or non-numeric value throws NumberFormatException.
      cclass.setGroupColumn(atts.getValue("name"), Integer.parseInt(atts
          .getValue("column")));
    }

    // listener declared as a child element of the class
    else if (qName.equals("listener")) {
      if (!basic) {
        // Uses the "class" attribute; a missing one is reported as a warning by addListener.
        addListener(cclass, atts.getValue("class"));
      }
    }

    else if (qName.equals("filter") && currentField != null) {
      // Only handled inside a field; the parser is installed on the filter together with the
      // reader before the reader's content handler is switched to it.
      if (!basic) {
        filter = new CFilter();
        filter.install(reader, this);

        // laisser le filter handler deleguer le traitement SAX à l'element Filter
        reader.setContentHandler(filter);
        // simuler l'appel dans le filter handler
        filter.startElement(namespaceURI, localName, qName, atts);
      }
    }

    else if (qName.equals("filter-element")) {
    }
  }

  /**
   * add a single constraint on class field
   * 
   * @param constraintId
   */
  private void addConstraint(CField field, String constraintId) {
    // Same lookup as actions: "Name(x)" gives constraintName "Name" and args "x", first searched
    // in com.dormetor.kit.constraint, then as a full class name; every failure is logged and the
    // constraint skipped.
    if (!basic) {
      try {
        String constraintName = constraintId;
        String args = null;
        // look for parameter
        if (constraintId.indexOf("(") > 0) {
          constraintName = constraintId
              .substring(0, constraintId.indexOf("("));
          args = constraintId.substring(constraintId.indexOf("(") + 1,
              constraintId.length() - 1);
        }

        Class aclass = null;
        try {
          aclass = Class.forName("com.dormetor.kit.constraint."
              + constraintName);
        } catch (Exception e) {
          // the class cannot be found in constraint package, try by full qualified
          // class name
        }
        if (aclass == null) {
          aclass = Class.forName(constraintName);
        }
        if (aclass != null) {
          // Arguments are applied by Utilities.applyArgs before the constraint is added to the
          // field.
          CConstraint constraint = (CConstraint) aclass.newInstance();
          // apply args
          if (args != null) {
            Utilities.applyArgs(constraint, args);
          }
          field.addConstraint(constraint);
        } else {
          Log.warning("cannot register constraint " + constraintId
              + " on CField " + currentField);
        }
      } catch (Throwable e) {
        Log.error("cannot instanciate " + constraintId
            + " constraint for CField " + currentField + ", skipping");
      }
    }
  }

  /**
   * Listener names are resolved first in com.dormetor.kit.action.listener, then as full class
   * names; any failure, including a null name, is only logged as a warning.
   */
  private void addListener(CClass cclass, String listenerClass) {
    if (basic)
      return;
    try {
      if (listenerClass == null) {
        throw new NullPointerException(
            "class attribute must be set on element 'listener'");
      }
      Class lclass = null;
      try {
        lclass = Class.forName("com.dormetor.kit.action.listener."
            + listenerClass);
      } catch (Exception e) {
        // the class cannot be found in action.listener package, try by full
        // qualified
        // class name
      }
      if (lclass == null) {
        lclass = Class.forName(listenerClass);
      }
      // One instance is registered as class listener, view listener, both or neither, depending on
      // the interfaces it implements; an instance implementing neither is dropped without notice.
      Object listener = lclass.newInstance();
      if (listener instanceof CClassListener) {
        cclass.addCClassListener((CClassListener) listener);
      }
      if (listener instanceof CClassViewListener) {
        CClassViewListenerManager.getInstance().addCClassViewListener(cclass,
            (CClassViewListener) listener);
      }
    } catch (Throwable e) {
      Log.warning("cannot instanciate listener " + listenerClass, e);
    }
  }

  /**
   * import field definitions into class instance
   * 
   * @param field
   * @param atts
   */
  private void updateField(CField field, Attributes atts) {
    // remember the field being parsed
    currentField = field;

    // other properties
    updateEntity(field, atts);

    // override the generic name if specified
    if (atts.getValue("name") != null) {
      // Applied after updateEntity, so an explicit "name" attribute overrides the string variant
      // of the same name.
      field.setName(atts.getValue("name"));
    }
    if (atts.getValue("shortName") != null) {
      field.setShortName(atts.getValue("shortName"));
    }
    if (atts.getValue("displayName") != null) {
      field.setDisplayName(atts.getValue("displayName"));
    }
    if (atts.getValue("placeHolder") != null) {
      field.setPlaceHolder(atts.getValue("placeHolder"));
    }
    if (atts.getValue("column") != null) {
      field.setColumn(atts.getValue("column"));
    }
    if (atts.getValue("tab") != null) {
      field.setTab(atts.getValue("tab"));
    }
    if (atts.getValue("group") != null) {
      field.setGroup(atts.getValue("group"));
    }

    if (atts.getValue("local") != null) {
      field.setLocal(Boolean.parseBoolean(atts.getValue("local")));
    }

    // applied on element end
    defaultValue = atts.getValue("defaultValue");

    if (atts.getValue("columns") != null) {
      field.setColumns(Integer.parseInt(atts.getValue("columns")));
    }

    if (atts.getValue("help") != null) {
      field.setHelp(atts.getValue("help"));
    }

    // "description" also sets the help text and, read after "help", wins when both are present.
    if (atts.getValue("description") != null) {
      field.setHelp(atts.getValue("description"));
    }

    if (atts.getValue("align") != null) {
      field.setAlign(CField.CFieldAlign.valueOf(atts.getValue("align")));
    }

    if (atts.getValue("columnAlign") != null) {
      field.setColumnAlign(CField.CFieldAlign.valueOf(atts
          .getValue("columnAlign")));
    }

    if (atts.getValue("viewClass") != null) {
      field.setViewClass(atts.getValue("viewClass"));
    }

    if (atts.getValue("editor") != null) {
      // "editor" also sets the view class and wins over "viewClass".
      field.setViewClass(atts.getValue("editor"));
    }

    if (atts.getValue("gender") != null) {
      field.setGender(atts.getValue("gender").equals("FEMININE") ? CEntity.Gender.FEMININE
          : CEntity.Gender.MASCULINE);
    }

    // add a single constraint
    if (atts.getValue("constraint") != null) {
      addConstraint(currentField, atts.getValue("constraint"));
    }

    // add a constraint (field can declare several constraints)
    if (atts.getValue("constraints") != null) {
      // Several constraints, split with " ," as separator argument and each resolved like a single
      // constraint.
      for (String c : Utilities.splitString(atts.getValue("constraints"), " ,")) {
        addConstraint(currentField, c);
      }
    }

    // instanciate default value generator
    if (atts.getValue("generator") != null) {
      if (!basic) {
        try {
          // The generator instance itself becomes the default value; a "defaultValue" attribute on
          // a text, number, enum, date or relation element replaces it when that element ends.
          Object generator = Class.forName(atts.getValue("generator"))
              .newInstance();
          field.setDefaultValue(generator);

        } catch (Exception e) {
          Log.warning("setting default value on field " + field + " with "
              + atts.getValue("generator") + " failed", e);
        }
      }
    }

    // formatter is instanciated using reflection
    if (atts.getValue("formatter") != null) {
      if (!basic) {
        try {
          // A formatter that cannot be loaded, created or cast is only logged.
          CFieldFormatter formatter = (CFieldFormatter) Class.forName(
              atts.getValue("formatter")).newInstance();
          field.setFieldFormatter(formatter);
        } catch (Exception e) {
          Log.warning("bad field formatter on field " + field + " : "
              + atts.getValue("formatter"), e);
        }
      }
    }

  }

  /**
   * Default values are only applied for text, number, enum, date and relation elements; for other
   * field elements the captured value is not used here.
   */
  @Override
  public void endElement(String namespaceURI, String localName, String qName) {
    // set default values on fields
    if ((qName.equals("text") || qName.equals("number")
        || qName.equals("enum") || qName.equals("date") || qName
        .equals("relation"))
        && defaultValue != null) {
      // The "__SEQUENCE" and "__AUTO_INCREMENT" markers are stored as the raw strings; any other
      // value goes through the field's convert.
      if (defaultValue.equals("__SEQUENCE")) {
        currentField.setDefaultValue("__SEQUENCE");
      } else if (defaultValue.equals("__AUTO_INCREMENT")) {
        currentField.setDefaultValue("__AUTO_INCREMENT");
      } else {
        // convert default string value according to the field type
        currentField.setDefaultValue(currentField.convert(defaultValue));
      }
      // Cleared so the value cannot be applied to the next field.
      defaultValue = null;
    }

    if (qName.equals("cclass")) {
      if (superclass != null) {
        // Binds with the stored field names only when no "param" binding has already consumed
        // superclass; then every piece of per-class state is reset.
        cclass.setSuperClass(superclass, bindingField1, bindingField2);
      }
      this.cclass = null;
      currentField = null;
      superclass = null;
      bindingField1 = null;
      bindingField2 = null;
    }

    else if (qName.equals("relation")) {
      // The filter is attached only when both a relation and a filter are pending; relation stays
      // set when no filter was parsed.
      if (relation != null) {
        if (filter != null) {
          // Add the filter to the relation field that has just been parsed.
          relation.setFilter(filter);
          // Clean up the references to the filter and the relation.
          relation = null;
          filter = null;
        }
      }
      // Cleared so later key or enum-value elements do not attach to this relation.
      currentField = null;
    }

    // following enum values are no longer attached to this field
    else if (qName.equals("enum")) {
      // Later enum-value elements outside a field are registered as global model enums again.
      currentField = null;
    }

    else if (qName.equals("filter") && !(currentField instanceof CRelationField)) {
      // clean up the references contained into the parser.
      currentField = null;
    }
  }

  /**
   * set the tags and the global strings
   * 
   * @param entity instance
   * @param atts xml attributes
   */
  private void updateEntity(CEntity entity, Attributes atts) {
    // Tags are split on spaces, commas and pipes, e.g. "A, B|C" gives A, B and C; valueOf throws
    // IllegalArgumentException for an unknown tag name.
    String tags = atts.getValue("tags");
    if (tags != null) {
      String stag = null;
      StringTokenizer st = new StringTokenizer(tags, " ,|");
      while (st.hasMoreTokens()) {
        stag = st.nextToken();
        CEntity.Tag tag = CEntity.Tag.valueOf(stag);
        if (tag == null) {
          throw new IllegalArgumentException("unknown '" + stag + "' tag");
        }
        entity.addTag(tag);
      }
    }

    updateBase(entity, atts);
  }

  /**
   * handle 'global' strings (one attribute per string variant)
   * 
   * @param base
   * @param atts
   */
  private void updateBase(CBase base, Attributes atts) {
    // Every variant is set, with null when its attribute is absent; the attribute name drops the
    // variant name's first character and lower-cases the next, so a variant named "XLabel" would
    // read attribute "label".
    for (CBase.CStringVariant variant : CBase.CStringVariant.values()) {
      // attribute name is the variant name without its first character
      String aname = Utilities.lowerCaseFirstLetter(variant.name()
          .substring(1));
      base.setStringVariant(variant, atts.getValue(aname));
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.xml.sax.helpers.DefaultHandler#resolveEntity(java.lang.String,
   * java.lang.String)
   */
  @Override
  public InputSource resolveEntity(String publicId, String systemId)
      throws SAXException, IOException {
    // Keeps only the part after the last "/", e.g. "a/b/model.dtd" gives "model.dtd", loaded
    // through Resources; an id without "/" is used whole because lastIndexOf returns -1.
    String prefix = "/";
    String xml = systemId.substring(systemId.lastIndexOf(prefix)
        + prefix.length());
    InputStream input = Resources.getInputStream(xml);
    return new InputSource(input);
  }

  public InputSource resolveEntity(String name, String publicId,
      String baseURI, String systemId) {
    String prefix = "/";
    String xml = systemId.substring(systemId.lastIndexOf(prefix)
        + prefix.length());
    // Unlike the two-argument overload, the extracted name is loaded with a leading "/", e.g.
    // "/model.dtd".
    InputStream input = Resources.getInputStream(prefix + xml);
    return new InputSource(input);
  }
}
