package com.dormetor.kit.model;

import com.dormetor.util.Utilities;
import com.dormetor.util.XmlWriter;

import java.util.EnumSet;

/**
 * Common part of the model entities (CClass and CField): id, name, help, description, gender and
 * tags. The name goes through the model localization once the entity belongs to a model.
 */
public abstract class CEntity extends CBase {

	/**
	 * Grammatical gender of the entity name, used to build French messages ("le"/"la", "-e").
	 */
	public enum Gender {
		MASCULINE,
		FEMININE
	}

	/**
	 * Flags set on classes and fields, from the model XML "tags" attribute or from code.
	 */
	public enum Tag {
		PRIMARY_KEY,
		NOT_NULL,
		UNIQUE,
		NAME,
		DETAIL_NAME,
		NO_DETAIL_NAME_LABEL,
		HIDDEN,
		TABLE,
		FULL_TABLE,
		NO_TABLE,
		DISPLAYABLE,
		FIXED_COLUMN_WIDTH,
		COMPOSITE_SORT,
		CONSULT,
		CREATE_ONLY,
		LAZY_LOAD,
		NO_LABEL,
		NO_TITLE,
		TAB_TITLE,
		NO_SEARCH,
		NO_FULLTEXT_SEARCH,
		SEARCH_RELATION,
		QUICK_FILTER,
		NO_IMPORT,
		EXPAND_HORIZONTAL
	}

	private String id;
	/**
	 * Null until set: getName then falls back to the id.
	 */
	protected String name;
	private String help;
	private String description;
	private Gender gender = Gender.MASCULINE;
	private EnumSet<Tag> tags = EnumSet.noneOf(Tag.class);
	protected CModel model;

	public CEntity(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	/**
	 * The name set on the entity, or its id, translated by the model when a locale is set.
	 */
	public String getName() {
		String n = name != null ? name : id;
		CModel m = getModel();
		return m != null ? m.getLocalizedString(this, "name", n) : n;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getHelp() {
		return help;
	}

	public void setHelp(String help) {
		this.help = help;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * May be null (a relation field leaves it to its target class).
	 */
	public Gender getGender() {
		return gender;
	}

	public void setGender(Gender gender) {
		this.gender = gender;
	}

	public void addTag(Tag tag) {
		tags.add(tag);
	}

	public void addTags(Tag... tags) {
		for (Tag tag : tags) {
			addTag(tag);
		}
	}

	public void removeTag(Tag tag) {
		tags.remove(tag);
	}

	public boolean hasTag(Tag tag) {
		return tags.contains(tag);
	}

	public CModel getModel() {
		return model;
	}

	public void setModel(CModel model) {
		this.model = model;
	}

	/**
	 * Attributes shared by classes and fields, named as CModelParser reads them.
	 */
	XmlWriter.Attributes getXmlAttributes() {
		XmlWriter.Attributes atts = new XmlWriter.Attributes();
		atts.add("id", id);
		atts.add("name", name);
		atts.add("help", help);
		atts.add("description", description);
		if (gender == Gender.FEMININE) {
			atts.add("gender", gender.toString());
		}
		if (!tags.isEmpty()) {
			StringBuilder sb = new StringBuilder();
			for (Tag tag : tags) {
				sb.append(sb.length() > 0 ? " " : "").append(tag);
			}
			atts.add("tags", sb.toString());
		}
		if (stringVariants != null) {
			for (CStringVariant variant : stringVariants.keySet()) {
				atts.add(Utilities.lowerCaseFirstLetter(variant.name().substring(1)), stringVariants.get(variant));
			}
		}
		return atts;
	}
}
