/*
 * Builds a CTemplate tree from template XML, acting as its own SAX handler and entity resolver.
 * parse resets the shared state and pushes the template as the root of the stack. The SAX reader
 * then calls startElement, characters and endElement. An opening container tag creates its element
 * and pushes it, so that its children and common attributes land on the stack top. The matching
 * closing tag pops the element and adds it to the new top. A <styles> section passes events to a
 * CTheme layered on the current one, and text gathered in a buffer becomes a PText at </text>.
 */
package com.dormetor.kit.template.element;

import com.dormetor.kit.model.CException;
import com.dormetor.kit.template.CTemplateListener;
import com.dormetor.kit.template.CWriter;
import com.dormetor.kit.template.style.CAlign;
import com.dormetor.kit.template.style.CInsets;
import com.dormetor.kit.template.style.CPoint;
import com.dormetor.kit.template.style.CStyle;
import com.dormetor.kit.template.style.CTheme;
import com.dormetor.util.Log;
import com.dormetor.util.Resources;
import com.dormetor.util.Utilities;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Stack;
import java.util.StringTokenizer;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.DefaultHandler2;
import org.xml.sax.ext.EntityResolver2;
import org.xml.sax.helpers.LocatorImpl;

/**
 * Parser state lives in fields, so an instance runs one parse at a time; each parse call replaces
 * the template, stack and theme.
 */
public class CTemplateParser extends DefaultHandler2 implements EntityResolver2
{
    /**
     * Template being built
     */
    private CTemplate template;
    /**
     * Stack of the elements being built, the top one is the current element
     */
    private Stack<PElement> stack;
    /**
     * Text of a <text> tag
     */
    private StringBuffer text;
    /**
     * XML reader used to parse the template
     */
    private XMLReader xmlReader;
    /**
     * current xml stylesheet (style section)
     */
    CTheme styles;
    /**
     * True while parsing the <actions> section
     */
    private boolean inActions=false;
    /**
     * Parse the template located in file, using the default theme
     */
    public CTemplate parse(String file)
    {
        // The theme from CWriter.getDefaultTheme is the base that any <styles> section extends.
        return parse(file,CWriter.getDefaultTheme());
    }
    public CTemplate parse(String file, CTheme baseTheme) throws CException
    {
        try {
            // Opens the file through Resources and decodes it as UTF-8. The template name is set
            // only after parsing succeeds, from the base name of the file's last path element.
            InputStream input=Resources.getInputStream(file);
            CTemplate template=parse(new InputStreamReader(input,"utf8"),baseTheme);
            String name= Utilities.getFileBasename(new File(file).getName());
            template.setName(name);
            input.close();
            return template;
        } catch (Exception e) {
            // A CException from the nested parse passes through unchanged; any other exception,
            // such as an I/O or decoding failure, is wrapped with the file path.
            if (e instanceof CException) throw (CException)e;
            throw new CException("error parsing template "+file,e);
        }
    }
    public CTemplate parse(Reader reader) throws CException
    {
        return parse(reader, CWriter.getDefaultTheme());
    }

    /**
     * parse a template read from a reader, starting from the given base theme
     * @param reader
     * @param baseTheme
     * @return
     * @throws CException
     */
    public CTemplate parse(Reader reader, CTheme baseTheme) throws CException
    {
        Locator locator=new LocatorImpl();
        try
        {
            // Fresh state for each call. The template is the bottom entry of the stack, so
            // top-level elements are added to it when their closing tags pop them.
            stack=new Stack<PElement>();
            template=new CTemplate();
            styles=baseTheme;
            stack.push(template);
            SAXParserFactory spf = SAXParserFactory.newInstance();

            SAXParser parser = spf.newSAXParser();
            xmlReader = parser.getXMLReader();

            setDocumentLocator(locator);
            // This object receives content, error and entity events; inside <styles> the theme
            // replaces it as content handler.
            xmlReader.setContentHandler(this);
            xmlReader.setErrorHandler(this);
            xmlReader.setEntityResolver(this);

            // Events arrive synchronously during this call, so the template is complete when it
            // returns.
            xmlReader.parse(new InputSource(reader));
            return template;
        } catch (Exception e) {
            if (e instanceof CException) throw (CException)e;
            throw new CException("error parsing template, line "+locator.getLineNumber(),e);
        }
    }

    @Override
    public void error(SAXParseException exception) 
    {
        // Reports the line to standard output and returns normally, leaving it to the SAX reader
        // whether parsing goes on.
        System.out.println("error line "+exception.getLineNumber());
    }

    @Override
    public void warning(SAXParseException exception) 
    {
        System.out.println("warning line "+exception.getLineNumber());
    }

    @Override
    public void fatalError(SAXParseException exception) 
    {
        // Only prints the line; any exception the reader raises afterwards ends up in the catch of
        // parse.
        System.out.println("fatalError line "+exception.getLineNumber());
    }

    /**
     * Dispatches on the tag name, then applies common attributes (source, position, colours,
     * borders, sizes, style and so on) to whatever element is on top of the stack. For tags that
     * push nothing, such as <ctemplate>, <page-break>, <action> inside <actions> or inline <b>,
     * that top is the enclosing element.
     */
    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) 
    {

        if (qName.equals("styles"))
        {
            // A <styles> block gets a new theme built on the current one and receives the SAX
            // events from here on. styles keeps pointing at it, so later titleStyle, labelStyle
            // and style lookups see its definitions.
            styles=new CTheme(styles);
            styles.install(xmlReader,this);
            xmlReader.setContentHandler(styles);
        }
        // Root tag: sets page options on the template, which is still the stack top. Its common
        // attributes, margin included, are therefore also stored below as style properties of the
        // template.
        if (qName.equals("ctemplate"))
        {
            // Only the value paysage, in any case, changes the orientation; any other value keeps
            // the template's default.
            if (atts.getValue("orientation")!=null && atts.getValue("orientation").equalsIgnoreCase("paysage"))
                template.setOrientation(CWriter.CTemplateOrientation.PAYSAGE);
            if (atts.getValue("pageSize")!=null)
                template.setPageSize(atts.getValue("pageSize"));
            if (atts.getValue("margin")!=null)
            {
                // margin takes exactly four integers split on spaces, commas or slashes, for
                // example "10,20/10 20" gives CInsets(10,20,10,20). Fewer tokens throw
                // NoSuchElementException and non-numbers throw NumberFormatException.
                StringTokenizer st=new StringTokenizer(atts.getValue("margin")," ,/");
                template.setMargin(new CInsets(Integer.parseInt(st.nextToken()),
                        Integer.parseInt(st.nextToken()),
                        Integer.parseInt(st.nextToken()),
                        Integer.parseInt(st.nextToken())
                        ));
            }
            if (atts.getValue("helper")!=null)
            {
                try
                {
                    // helper must name a class with a public no-argument constructor that
                    // implements CTemplateListener. A lookup, construction or cast failure is only
                    // logged, and parsing continues without the helper.
                    Class clazz=Class.forName(atts.getValue("helper"));
                    CTemplateListener helper=(CTemplateListener)clazz.newInstance();
                    template.addHelper(helper);
                }
                catch (Exception e)
                {
                    Log.warning("helper class "+atts.getValue("helper") +" cannot be instancied",e);
                }
            }
            // Set even when absent, as null; each <action> copies this value when it starts.
            template.setCClass(atts.getValue("cclass"));
        }
        else if (qName.equals("page-header"))
        {
            // A page header is attached to its parent at once and pushed; its closing tag only
            // pops it.
            PPageHeader ph=new PPageHeader();
            stack.peek().add(ph);
            stack.push(ph);
        }
        else if (qName.equals("header"))
        {
            // Header and footer collect children in a throwaway container; the closing tag keeps
            // only the first child for the template.
            stack.push(new PElement());
        }
        else if (qName.equals("footer"))
        {
            stack.push(new PElement());
        }
        else if (qName.equals("group"))
        {
            // type is required here, because a missing attribute makes equals throw. The value
            // parent builds the group from type and cclass, custom builds it from keys, and any
            // other value groups by the field attribute.
            if (atts.getValue("type").equals("parent"))
            {
                PGroup group=new PGroup(atts.getValue("type"),atts.getValue("cclass"));
                stack.push(group);
            }
            else if (atts.getValue("type").equals("custom"))
            {
                PGroup group=new PGroup(PGroup.PGroupType.CUSTOM,atts.getValue("keys"));
                stack.push(group);
            }
            else
            {
                PGroup group=new PGroup(atts.getValue("field"));
                stack.push(group);
            }
            updateCondition(stack.peek(), atts);
        }
        else if (qName.equals("op"))
        {
            // type must match an OpType constant name exactly, since valueOf is case-sensitive.
            POperation op=new POperation(POperation.OpType.valueOf(atts.getValue("type")));
            op.setValue(atts.getValue("value"));
            stack.push(op);
        }
        else if (qName.equals("box") || qName.equals("hbox"))
        {
            // -1 marks an unset column count, and widths stays null when absent.
            int cols=-1;
            if (atts.getValue("cols")!=null)
                cols=Integer.parseInt(atts.getValue("cols"));
            CStyle.Size[] widths=parseWidths(atts.getValue("widths"));
            PHBox box=new PHBox(
                    atts.getValue("title"),
                    atts.getValue("subtitle"),
                    cols,widths);
            if (atts.getValue("titleStyle")!=null)
                box.setTitleStyle(styles.getStyle(atts.getValue("titleStyle")));
            if (atts.getValue("content-align")!=null)
                box.putStyleProperty("content-align", CAlign.valueOf(atts.getValue("content-align").toUpperCase()));
            if (atts.getValue("content-justification")!=null)
                box.putStyleProperty("content-justification", CAlign.valueOf(atts.getValue("content-justification").toUpperCase()));
            if (atts.getValue("gap")!=null)
                box.putStyleProperty("gap", Integer.parseInt(atts.getValue("gap")));
            updateCondition(box, atts);
            stack.push(box);
        }
        else if (qName.equals("section"))
        {
            PSection section=new PSection(atts.getValue("title"),atts.getValue("subtitle"));
            if (atts.getValue("titleStyle")!=null)
                section.setTitleStyle(styles.getStyle(atts.getValue("titleStyle")));
            updateCondition(section, atts);
            if (atts.getValue("keepTogether")!=null)
                section.setKeepTogether(Boolean.parseBoolean(atts.getValue("keepTogether")));
            stack.push(section);
        }
        else if (qName.equals("pager"))
        {
            PPager pager=new PPager();
            updateCondition(pager, atts);
            stack.push(pager);
        }
        else if (qName.equals("page"))
        {
            // A page must sit directly inside <pager>, otherwise the cast fails. It is attached to
            // the pager here, and its closing tag only pops it.
            PPagerPage page=new PPagerPage(atts.getValue("title"),atts.getValue("icon"),atts.getValue("parent"));
            ((PPager)(stack.peek())).addPage(page);
            updateCondition(page, atts);
            stack.push(page);
        }
        else if (qName.equals("p") || qName.equals("vbox"))
        {
            PVBox p=new PVBox(atts.getValue("title"),atts.getValue("subtitle"));
            if (atts.getValue("titleStyle")!=null)
                p.setTitleStyle(styles.getStyle(atts.getValue("titleStyle")));
            if (atts.getValue("content-align")!=null)
                p.putStyleProperty("content-align", CAlign.valueOf(atts.getValue("content-align").toUpperCase()));
            if (atts.getValue("content-justification")!=null)
                p.putStyleProperty("content-justification", CAlign.valueOf(atts.getValue("content-justification").toUpperCase()));
            if (atts.getValue("gap")!=null)
                p.putStyleProperty("gap", Integer.parseInt(atts.getValue("gap")));
            updateCondition(p, atts);
            if (atts.getValue("keepTogether")!=null)
                p.setKeepTogether(Boolean.parseBoolean(atts.getValue("keepTogether")));
            stack.push(p);
        }
        else if (qName.equals("page-break"))
        {
            // Not pushed, only added to the current container, so any common attribute on
            // <page-break> (color, margin, style and so on) lands on that container instead.
            PPageBreak p=new PPageBreak(); 
            updateCondition(p, atts);
            stack.peek().add(p);
        }
        else if (qName.equals("field"))
        {
            boolean skippable=false;
            if (atts.getValue("skippable")!=null)
                skippable=Boolean.parseBoolean(atts.getValue("skippable"));
            PField field=new PField(atts.getValue("id"),skippable);
            if (atts.getValue("labelStyle")!=null)
                field.setLabelStyle(styles.getStyle(atts.getValue("labelStyle")));
            if (atts.getValue("labelProportion")!=null)
                field.setLabelProportion(Integer.parseInt(atts.getValue("labelProportion")));
            field.setLabel(atts.getValue("label"));
            field.setValue(atts.getValue("value"));

            updateCondition(field, atts);

            // align sets the field's own alignment, LEFT when absent, and also, below, the common
            // align style property.
            field.setAlign(getAlign(atts.getValue("align")));
            field.setEditor(atts.getValue("editor"));
            stack.push(field);
        }
        else if (qName.equals("table"))
        {
            // source goes to the table constructor, which is why the common source handling skips
            // tables.
            PTable table=new PTable(atts.getValue("source"));
            if (atts.getValue("widths")!=null)
                table.setWidths(CStyle.Size.toArray(parseWidths(atts.getValue("widths"))));
            table.setAligns(parseAligns(atts.getValue("aligns")));
            if (atts.getValue("fields")!=null)
            {
                String fields=atts.getValue("fields");
                // A literal backslash-n pair becomes a <br/> line break before the comma split,
                // for example Total\nHT,Qty gives Total<br/>HT and Qty.
                fields=fields.replace("\\n", "<br/>");
                table.setFields(Utilities.splitString(fields, ","));
            }
            if (atts.getValue("columns")!=null)
            {
                String columns=atts.getValue("columns");
                columns=columns.replace("\\n", "<br/>");
                table.setColumns(Utilities.splitString(columns, ","));
            }
            if (atts.getValue("headerStyle")!=null)
                table.setHeaderStyle(styles.getStyle(atts.getValue("headerStyle")));
            if (atts.getValue("noHeader")!=null)
                table.setNoHeader(Boolean.parseBoolean(atts.getValue("noHeader")));
            if (atts.getValue("footerRowCount")!=null)
                table.setFooterRowCount(atts.getValue("footerRowCount"));
            updateCondition(table, atts);
            stack.push(table);
        }
        else if (qName.equals("table-header-group"))
        {
            ((PTable)stack.peek()).addGroup(atts.getValue("name"),Utilities.splitString(atts.getValue("indexes"), ", "));
        }
        else if (qName.equals("text"))
        {
            // Starts a text run: the buffer collects character data and inline markup until
            // </text>.
            PText t=new PText();
            updateCondition(t, atts);
            stack.push(t);
            text=new StringBuffer();
        }
        else if (qName.equals("image"))
        {
            PImage img=new PImage(atts.getValue("id"),atts.getValue("src"));
            if (atts.getValue("size")!=null)
                img.setSize(Integer.parseInt(atts.getValue("size")));
            if (atts.getValue("type")!=null)
                img.setType(PImage.PImageType.valueOf(atts.getValue("type").toUpperCase()));
            updateCondition(img, atts);

            img.setDefaultImage(atts.getValue("default"));
            stack.push(img);
        }
        else if (qName.equals("actions"))
        {
            // While this flag is set, <action> tags go to the template's action list instead of
            // the element tree.
            inActions=true;
        }
        else if (qName.equals("action"))
        {
            String id=atts.getValue("id");
            PAction action=new PAction(id);
            action.setName(atts.getValue("name"));
            action.setDescription(atts.getValue("description"));
            action.setCClass(template.getCClass());
            action.setIcon(atts.getValue("icon"));
            if (atts.getValue("primary")!=null)
                action.setPrimary(Boolean.parseBoolean(atts.getValue("primary")));

            updateCondition(action, atts);

            // Inside <actions> the action is not pushed, so the common attributes below land on
            // the current stack top. Elsewhere it is pushed, and its closing tag adds it to the
            // parent.
            if (inActions) template.addAction(action);
            else stack.push(action);
        }
        else if (qName.equals("b") || qName.equals("u") || qName.equals("i") || qName.equals("s") || qName.equals("font"))
        {
            // Only valid inside <text>, where the buffer exists. The inline tag is rebuilt as
            // markup with its attributes, for example <font size="9"> appends <font size="9">. The
            // common handling below still runs with the PText on top, so a color on <font> also
            // becomes the text element's colour.
            StringBuffer tatts=new StringBuffer();
            for (int i=0;i<atts.getLength();i++)
            {
                tatts.append(" "+atts.getQName(i)+"=\""+atts.getValue(i)+"\"");
            }
            text.append("<"+qName+tatts.toString()+">");//can have some attributes
        }

        // Common attributes apply to the stack top: either the element just pushed or, for tags
        // that push nothing, the enclosing one.
        if (atts.getValue("source")!=null && !qName.equals("table"))
            stack.peek().setSource(atts.getValue("source"));
        if (atts.getValue("position")!=null && stack.peek() instanceof PElement)
            stack.peek().putStyleProperty("absolute-position",new CPoint(atts.getValue("position")));
        if (atts.getValue("color")!=null && stack.peek() instanceof PElement)
            stack.peek().putStyleProperty("color",CStyle.CColor.parse(atts.getValue("color")));
        if (atts.getValue("background")!=null && stack.peek() instanceof PElement)
            stack.peek().putStyleProperty("background",CStyle.CBackground.valueOf(atts.getValue("background")));
        if (atts.getValue("backgroundColor")!=null && stack.peek() instanceof PElement)
            stack.peek().putStyleProperty("backgroundColor",CStyle.CColor.parse(atts.getValue("backgroundColor")));
        if (atts.getValue("borderColor")!=null && stack.peek() instanceof PElement)
            stack.peek().putStyleProperty("borderColor",CStyle.CColor.parse(atts.getValue("borderColor")));
        if (atts.getValue("borderStyle")!=null && stack.peek() instanceof PElement)
            stack.peek().putStyleProperty("borderStyle",new CTheme.CBorderStyle(atts.getValue("borderStyle")));
        if (atts.getValue("border")!=null && stack.peek() instanceof PElement)
            stack.peek().putStyleProperty("border",CInsets.stringToInsets(atts.getValue("border")));
        if (atts.getValue("margin")!=null && stack.peek() instanceof PElement)
            stack.peek().putStyleProperty("margin",CInsets.stringToInsets(atts.getValue("margin")));
        if (atts.getValue("padding")!=null && stack.peek() instanceof PElement)
            stack.peek().putStyleProperty("padding",CInsets.stringToInsets(atts.getValue("padding")));
        if (atts.getValue("extent")!=null && stack.peek() instanceof PElement)
            stack.peek().putStyleProperty("extent",CStyle.Extent.valueOf(atts.getValue("extent").toUpperCase()));
        if (atts.getValue("justification")!=null && stack.peek() instanceof PElement)
            stack.peek().putStyleProperty("justification",CAlign.valueOf(atts.getValue("justification").toUpperCase()));
        if (atts.getValue("fontSize")!=null && stack.peek() instanceof PElement)
            stack.peek().putStyleProperty("fontSize",Float.parseFloat(atts.getValue("fontSize")));
        if (atts.getValue("characterSpacing")!=null && stack.peek() instanceof PElement)
            stack.peek().putStyleProperty("characterSpacing",Float.parseFloat(atts.getValue("characterSpacing")));
        if (atts.getValue("align")!=null && stack.peek() instanceof PElement)
            stack.peek().putStyleProperty("align",CAlign.valueOf(atts.getValue("align").toUpperCase()));
        if (atts.getValue("vertical-align")!=null && stack.peek() instanceof PElement)
            stack.peek().putStyleProperty("vertical-align",CAlign.valueOf(atts.getValue("vertical-align").toUpperCase()));
        if (atts.getValue("width")!=null)
            stack.peek().putStyleProperty("width",CStyle.Size.valueOf(atts.getValue("width")));
        if (atts.getValue("height")!=null)
            stack.peek().putStyleProperty("height",CStyle.Size.valueOf(atts.getValue("height")));
        if (atts.getValue("uid")!=null)
        {
            System.out.println("uid="+atts.getValue("uid"));
            // uid becomes the element id and is also echoed to standard output.
            stack.peek().setId(atts.getValue("uid"));
        }
        if (atts.getValue("help")!=null)
            stack.peek().putStyleProperty("help",atts.getValue("help"));
        if (atts.getValue("style")!=null)
        {
            // A style name unknown to the current theme creates a new CStyle with that name, based
            // on the theme's default style.
            CStyle style=styles.getStyle(atts.getValue("style"));
            if (style==null) style=new CStyle(styles,styles.getStyle("default"),atts.getValue("style"));
            stack.peek().setBaseStyle(style);
        }
    }

    /**
     * if takes precedence over cond. With neither, the condition is set to null, replacing any
     * earlier one.
     */
    private void updateCondition(PElement element, Attributes atts)
    {
        if (atts.getValue("if")!=null) element.setCondition(atts.getValue("if"));
        else element.setCondition(atts.getValue("cond"));
    }

    /**
     * Closing tags pop their element and add it to the new top, so nesting follows the XML. Tags
     * with no branch here, such as ctemplate, table-header-group and page-break, leave the stack
     * untouched.
     */
    @Override
    public void endElement(String uri, String localName, String qName) 
    {
        if (qName.equals("header"))
        {
            template.setHeader(stack.pop().get(0));
        }
        else if (qName.equals("footer"))
        {
            PElement footer=stack.pop();
            // An empty footer sets the template's footer to null.
            template.setFooter(footer.size()==0 ? null :  footer.get(0));
        }
        else if (qName.equals("page-header"))
        {
            stack.pop();
        }
        else if (qName.equals("actions"))
        {
            inActions=false;
        }
        else if (qName.equals("group-header"))
        {
            // group-header pushes nothing, so the top is still the enclosing group, and its header
            // is the group's first child so far.
            System.out.println("group-header, stack top="+stack.peek());
            ((PGroup)stack.peek()).setHeader(stack.peek().get(0));
        }
        else if (qName.equals("group-content"))
        {
            // The content is the group's most recent child, that is, the element closed just
            // before </group-content>.
            System.out.println("set group-content, size="+stack.peek().size());
            ((PGroup)stack.peek()).setContent(stack.peek().last());
        }
        else if (qName.equals("section"))
        {
            PElement p=stack.pop();
            stack.peek().add(p);
        }
        else if (qName.equals("group"))
        {
            PElement p=stack.pop();
            stack.peek().add(p);
        }
        else if (qName.equals("box") || qName.equals("hbox"))
        {
            PHBox p=(PHBox)stack.pop();
            stack.peek().add(p);
        }
        else if (qName.equals("table"))
        {
            PElement p=stack.pop();
            stack.peek().add(p);
        }
        else if (qName.equals("p") || qName.equals("vbox"))
        {
            PElement p=stack.pop();
            stack.peek().add(p);
        }
        else if (qName.equals("field"))
        {
            PElement p=stack.pop();
            stack.peek().add(p);
        }
        else if (qName.equals("image"))
        {
            PElement p=stack.pop();
            stack.peek().add(p);
        }
        else if (qName.equals("op"))
        {
            PElement p=stack.pop();
            stack.peek().add(p);
        }
        else if (qName.equals("pager"))
        {
            PElement p=stack.pop();
            stack.peek().add(p);
        }
        else if (qName.equals("page"))
        {
            // pages are already attached to their pager in startElement
            stack.pop();
        }
        else if (qName.equals("action"))
        {
            // Actions inside <actions> were never pushed, so there is nothing to pop.
            if (!inActions)
            {
                PElement action=stack.pop();
                stack.peek().add(action);
            }
        }
        else if (qName.equals("b") || qName.equals("u") || qName.equals("i") || qName.equals("s") || qName.equals("font"))
        {
            // Closes the inline tag in the buffer, matching the opening markup added in
            // startElement.
            text.append("</"+qName+">");
        }		
        else if (qName.equals("text"))
        {
            PText ptext=(PText)stack.pop();
            // The buffered text, inline markup included, becomes the content of the PText, and the
            // buffer is then released.
            ptext.setText(text.toString());
            stack.peek().add(ptext);
            text=null;
        }
    }
    /**
     * Convert a string align to a CAlign, LEFT when null
     * @param salign
     * @return
     */
    private CAlign getAlign(String salign)
    {
        // Upper-cases before valueOf, so right gives RIGHT; an unknown name throws.
        if (salign==null) return CAlign.LEFT;
        else return CAlign.valueOf(salign.toUpperCase());
    }

    /**
     * External entities are loaded from resources under templates/, keeping only the part of
     * systemId after its last templates/.
     */
    @Override
    public InputSource resolveEntity(String name,String publicId, String baseURI, String systemId)
    {
        String prefix="templates/";
        // For example, file:/app/templates/common/head.xml gives common/head.xml, which is opened
        // as templates/common/head.xml.
        String xml=systemId.substring(systemId.lastIndexOf(prefix)+prefix.length());
        System.out.println("file ="+xml+" origin="+systemId);
        InputStream input=Resources.getInputStream(prefix+xml);
        return new InputSource(input);
    }


    /**
     * Splits on spaces, commas or slashes and parses each token with CStyle.Size.valueOf, so 30,70
     * gives two sizes; null in gives null out.
     */
    private CStyle.Size[] parseWidths(String widths) 
    {
        if (widths==null) return null;
        StringTokenizer st=new StringTokenizer(widths," ,/");
        CStyle.Size[] sizes=new CStyle.Size[st.countTokens()];
        for (int i=0;i<sizes.length;i++)
        {
            String w=st.nextToken();
            sizes[i]=CStyle.Size.valueOf(w);
        }
        return sizes;
    }
    /**
     * Only exact lowercase left and right are recognised, and every other token gives CENTER. For
     * example, left,Right,x gives LEFT, CENTER, CENTER.
     */
    private CAlign[] parseAligns(String aligns) 
    {
        if (aligns==null) return null;
        StringTokenizer st=new StringTokenizer(aligns," ,/");
        CAlign[] al=new CAlign[st.countTokens()];
        for (int i=0;i<al.length;i++)
        {
            String alignName=st.nextToken();
            al[i]=alignName.equals("left") ? CAlign.LEFT : alignName.equals("right") ? CAlign.RIGHT : CAlign.CENTER;
        }
        return al;
    }
    /**
     * Whitespace-only chunks are dropped. This keeps indentation out of text but also drops a lone
     * space between two inline tags. A literal \%20 becomes a space, and the remaining data goes
     * into the text buffer, so non-blank data is only expected inside <text>.
     */
    @Override
    public void characters(char[] ch, int start, int length) 
    {
        String str=new String(ch,start,length);
        if (str.trim().length()==0) return;
        str=str.replace("\\%20", " ");
        text.append(str);
    }
    /**
     * Delegates to DefaultHandler2, which returns null, so no external DTD subset is supplied.
     */
    @Override
    public InputSource getExternalSubset(String name, String baseURI)
    throws SAXException, IOException {
        return super.getExternalSubset(name, baseURI);
    }

}
