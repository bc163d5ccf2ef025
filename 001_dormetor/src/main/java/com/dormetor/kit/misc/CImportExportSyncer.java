/*
 * Holds import and export settings per CClass and syncs them with an "import-export" XML section.
 * The settings are the list of field ids and, for imports, the skipFirstLine and isUpdate flags.
 * While reading, an "import" or "export" element opens a spec held in current, and each later
 * "field" element appends to that spec. Specs sit in insertion-ordered maps keyed by class id, so
 * write gives them back in the order they were added, with imports before exports.
 * createAndRegisterSyncer hands one instance to both the import and the export action.
 */
package com.dormetor.kit.misc;

import com.dormetor.kit.action.CExportAction;
import com.dormetor.kit.action.CImportAction;
import com.dormetor.kit.model.CClass;
import com.dormetor.util.Log;
import com.dormetor.util.XmlSyncer;
import com.dormetor.util.XmlWriter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class CImportExportSyncer extends XmlSyncer
{
    /**
     * Both maps are created on the first add; null means none were defined, which write and the
     * getters test.
     */
    private LinkedHashMap<String,ImportSpec> importSpecs;
    private LinkedHashMap<String,ExportSpec> exportSpecs;
    /**
     * Spec opened by the latest import or export element; field elements are appended to it.
     */
    private ImportExportSpec current;

    public static final String IMPORT_EXPORT ="import-export";

    public String getElementName() {
        return IMPORT_EXPORT;
    }

    public void write(XmlWriter xml)
    {
        // With no spec of either kind, no section is written at all.
        if (importSpecs==null && exportSpecs==null)
            return;
        xml.open(IMPORT_EXPORT);
        if (importSpecs!=null)
        for (ImportSpec s:importSpecs.values())
        {
            s.write(xml);
        }
        if (exportSpecs!=null)
        for (ExportSpec s:exportSpecs.values())
        {
            s.write(xml);
        }
        xml.close(IMPORT_EXPORT);
    }

    public void startElement(String uri,String localName,String qName,Attributes attributes) throws SAXException
    {
        if (qName.equals("import"))
        {
            current = new ImportSpec(CClass.get(attributes.getValue("cclass")));
            // Flags whose attribute is absent keep their default of false.
            if (attributes.getValue("skipFirstLine")!=null)
            ((ImportSpec)current).skipFirstLine=Boolean.parseBoolean(attributes.getValue("skipFirstLine"));
            if (attributes.getValue("isUpdate")!=null)
            ((ImportSpec)current).isUpdate =Boolean.parseBoolean(attributes.getValue("isUpdate"));
            addImportSpec((ImportSpec)current);
        }
        else if (qName.equals("export"))
        {
            current = new ExportSpec(CClass.get(attributes.getValue("cclass")));
            addExportSpec((ExportSpec)current);
        }
        else if (qName.equals("field"))
        {
            current.addField(attributes.getValue("id"));
        }
    }

    public void addImportSpec(ImportSpec spec)
    {
        if (importSpecs==null) importSpecs=new LinkedHashMap<String,ImportSpec>();
        // Keyed by class id, so a second spec for the same class replaces the first while keeping
        // the first one's place in the order.
        importSpecs.put(spec.cclass,spec);
    }

    public void addExportSpec(ExportSpec spec)
    {
        if (exportSpecs==null) exportSpecs=new LinkedHashMap<String,ExportSpec>();
        exportSpecs.put(spec.cclass,spec);
    }

    public ImportSpec getImportSpec(CClass cclass)
    {
        if (importSpecs==null) return null;
        // Looked up by id, matching the key used by addImportSpec.
        return importSpecs.get(cclass.getId());
    }

    public ExportSpec getExportSpec(CClass cclass)
    {
        if (exportSpecs==null) return null;
        return exportSpecs.get(cclass.getId());
    }

    /**
     * Shared base that stores the class as its id, plus the ordered field ids; write emits one
     * element named by getName with the attributes from getAttributes, and one empty "field" child
     * per id.
     */
    public static abstract class ImportExportSpec
    {
        String cclass;
        List<String> fields;
        String path;

        public ImportExportSpec(CClass cclass)
        {
            this.cclass=cclass.getId();
            fields= new ArrayList<String>();
        }

        public void write(XmlWriter xml)
        {
            xml.open(getName(),getAttributes());
            for (String s:fields)
            {
                xml.addEmpty("field",new XmlWriter.Attribute("id",s));
            }
            xml.close(getName());
        }

        protected XmlWriter.Attribute[] getAttributes()
        {
            return new XmlWriter.Attribute[]{new XmlWriter.Attribute("cclass",cclass)};
        }

        public List<String> getFields()
        {
            return fields;
        }

        public void addField(String s)
        {
            // Reading uses this method: a failure is logged with the field and the class id, and
            // that field is skipped instead of the whole read stopping.
            try {
            fields.add(s);}
            catch (Exception ex) {
            Log.warning("error restoring import/export, skip field "+s + " on cclass " + cclass);}
        }

        public void add(String s)
        {
           fields.add(s);
        }

        protected abstract String getName();
    }

    public static class ImportSpec extends ImportExportSpec
    {
        public boolean skipFirstLine;
        public boolean isUpdate;

        public ImportSpec(CClass cclass)
        {
            super(cclass);

        }

        protected String getName()
        {
            return "import";
        }

        /**
         * Also writes both flags, so reading the section back restores them.
         */
        protected XmlWriter.Attribute[] getAttributes()
        {
           return new XmlWriter.Attribute[]{new XmlWriter.Attribute("cclass",cclass),new XmlWriter.Attribute("skipFirstLine",String.valueOf(skipFirstLine)),new XmlWriter.Attribute("isUpdate",String.valueOf(isUpdate))};
        }
    }

    public static class ExportSpec extends ImportExportSpec
    {
        public ExportSpec(CClass cclass)
        {
            super(cclass);
        }

        protected String getName()
        {
            return "export";
        }
    }

    /**
     * Both actions get the same instance, so specs recorded by one are visible to the other and
     * are written together.
     */
    public static CImportExportSyncer createAndRegisterSyncer()
    {
        CImportExportSyncer importExportSyncer=new CImportExportSyncer();
        CImportAction.setSyncer(importExportSyncer);
        CExportAction.setSyncer(importExportSyncer);
        return importExportSyncer;
    }
}
