/*
 * Builds a Swing component tree from the calls of a template walk. Each open call creates a box,
 * pager or page, attaches it to the container on top of a stack and pushes it, and the matching
 * close call pops it, so opens and closes must pair up. Leaf writers for fields, texts, images and
 * actions create components and place them through attach, which reads the widths stack of the
 * innermost HBox and the style's width, height, alignment, margin, padding and border. Field views
 * and their labels are kept in maps, and update later pushes a new object into those views and
 * re-renders the dynamic texts and images held in the inherited template mapping.
 */
package com.dormetor.kit.template.smart;

import com.dormetor.kit.model.CAction;
import com.dormetor.kit.model.CActionContext;
import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CException;
import com.dormetor.kit.model.CField;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.field.CEnumValue;
import com.dormetor.kit.template.CTemplateListener;
import com.dormetor.kit.template.CWriter;
import com.dormetor.kit.template.element.CTemplate;
import com.dormetor.kit.template.element.PAction;
import com.dormetor.kit.template.element.PElement;
import com.dormetor.kit.template.element.PImage;
import com.dormetor.kit.template.element.PText;
import com.dormetor.kit.template.element.table.CTableProvider;
import com.dormetor.kit.template.style.CAlign;
import com.dormetor.kit.template.style.CInsets;
import com.dormetor.kit.template.style.CStyle;
import com.dormetor.kit.template.style.CStyle.CBackground;
import com.dormetor.kit.template.style.CStyle.CBackground.CBackgroundType;
import com.dormetor.kit.template.style.CStyle.CColor;
import com.dormetor.kit.template.style.CStyle.Size;
import com.dormetor.kit.template.style.CTheme;
import com.dormetor.kit.view.CFieldView;
import com.dormetor.kit.view.CViewFactory;
import com.dormetor.kit.view.ui.CLabel;
import com.dormetor.kit.view.ui.CLabel.CLabelState;
import com.dormetor.kit.view.ui.CLabel.CLabelStyle;
import com.dormetor.ui.Graphe;
import com.dormetor.ui.JLayout;
import com.dormetor.ui.TabPanel;
import com.dormetor.ui.TabPanel2;
import com.dormetor.ui.UIUtilities;
import com.dormetor.ui.look.FlatButtonUI;
import com.dormetor.ui.look.TitlePanel;
import com.dormetor.ui.look.TitlePanel.TitlePanelStyle;
import com.dormetor.util.Log;
import com.dormetor.util.Resources;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Random;
import java.util.Stack;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

public class CSmartWriter extends CWriter {

	/**
	 * When true, every Box and every image label is made opaque with a random background color,
	 * which shows the bounds the layout gives them.
	 */
	public static boolean DEBUG = false;
	
	/**
	 * Containers that are open right now. The bottom element is the root VBox from the
	 * constructor, and attach always adds to whatever is on top.
	 */
	private Stack<JComponent> stack = new Stack<>();

	/**
	 * One Size array per open HBox, pushed and popped together with that box, so that peek gives
	 * the column sizes of the innermost HBox.
	 */
	private Stack<Size[]> widths = new Stack<>();

	/**
	 * The label writeField created for each field. A second write of the same field replaces the
	 * entry.
	 */
	private HashMap<CField, CLabel> labels = new HashMap<>();

	/**
	 * The raw template text of each component made by writeText, kept before formatting.
	 */
	private HashMap<JComponent, String> texts;

	/**
	 * Fonts derived from a "fontSize" style, kept so that update can put them back after it
	 * replaces a label's text.
	 */
	private HashMap<JComponent, Font> fonts = new HashMap<>();

	/**
	 * Insertion ordered, so update refreshes the views in the order their fields were written.
	 */
	private LinkedHashMap<CField, CFieldView> views = new LinkedHashMap<>();

	/**
	 * Converted once by writeActions; it stays null until that call.
	 */
	private List<CAction> actions;

	private IconsCache iconsCache;

	/**
	 * The objects given to writeTemplate, replaced by a one-element list in update, and handed to
	 * the action context when a button is clicked.
	 */
	private List<CObject> objects;

	/**
	 * The root VBox is pushed here so that content written before any open call still has a
	 * parent.
	 */
	public CSmartWriter() {
		texts = new HashMap<>();
		iconsCache = new IconsCache();
		VBox oPanel = new VBox();
		oPanel.setBackground(Color.green);
		stack.push(oPanel);
	}

	/**
	 * When the whole template produced a single TabPanel, that panel is returned without the root
	 * box around it.
	 */
	public JComponent getView() {
		JComponent ret = stack.firstElement();
		if (ret.getComponentCount() == 1 && ret.getComponent(0) instanceof TabPanel) {
			return (JComponent) ret.getComponent(0);
		}
		return ret;
	}

	public HashMap<CField, CLabel> getLabels() {
		return labels;
	}

	public LinkedHashMap<CField, CFieldView> getViews() {
		return views;
	}

	@Override
	public void writeTemplate(CTemplate template, CTemplateListener helper, List<CObject> objects) {
		// The base class handles the template first; the objects are stored afterwards for action
		// buttons.
		super.writeTemplate(template, helper, objects);
		this.objects = objects;
	}

	@Override
	public Object writeField(String labelHint, String value, CStyle style, CStyle labelStyle, int labelProportion) throws CException {
		// This value-only variant is not supported; any call throws IllegalArgumentException.
		throw new IllegalArgumentException("not implemented");
	}

	@Override
	public Object writeField(String labelhint, CObject object, String id, CStyle style, CStyle labelStyle, boolean skippable, int labelProportion)
			throws CException {

		CField field = object.getFieldAtPath(id);

		String help = field.getHelp();

		// A "help" entry in the style takes the place of the field's own help, both as the label
		// tooltip and as the view tooltip.
		if (style != null && style.get("help") != null) {
			help = (String) style.get("help");
		}

		// A null hint falls back to the field's display name, while an empty hint leaves the row
		// without a label.
		labelhint = labelhint != null ? labelhint : field.getDisplayName();

		// One row per field: the optional label first, then the view, with a 4 pixel gap between
		// them.
		HBox hbox = new HBox();
		hbox.setGap(4);

		CLabel label = null;

		if (labelhint.length() > 0) {
			label = new CLabel(labelhint);
			label.setField(field);
			if (Graphe.LEFT_ALIGN) {
				label.setHorizontalAlignment(SwingConstants.LEFT);
				label.setBorder(new EmptyBorder(0, 5, 0, 2));
			} else {
				label.setHorizontalAlignment(SwingConstants.RIGHT);
			}
			// The label is registered so that closeVBox can widen it to match its siblings and
			// callers can reach it through getLabels.
			labels.put(field, label);

			if (help != null) {
				label.setToolTipText(help);
			}

			hbox.add(label);
			
			// A proportion of -1 gives the label the MATCH fill, so it keeps its preferred width and
			// the view takes the rest of the row.
			if(labelProportion == -1){
				hbox.setFill(label, JLayout.MATCH);
			}
		}

		// The factory's result is used both as a Component and as a CFieldView. It is shown
		// read-only.
		Component component = (Component) CViewFactory.createView(field);
		((CFieldView) component).setEditable(false);

		// A tooltip the view already has is kept; the help text only fills a missing one.
		if (help != null && component instanceof JComponent) {
			if (((JComponent) component).getToolTipText() == null) {
				((JComponent) component).setToolTipText(help);
			}
		}

		hbox.add(component);

		// Here the style width sets the view's fill inside the row. attach applies the same width
		// again to the row within its parent.
		if (style != null && style.get("width") != null) {
			Size size = (Size) style.get("width");
			hbox.setFill(component, size.value);
		}

		if (style != null && style.get("height") != null) {
			Size size = (Size) style.get("height");
			// A height of -1 stretches the view vertically. EXPAND is the value that
			// convertAlign produces.
			if (size.value == -1) {
				hbox.setChildAlign(component, JLayout.EXPAND);
			}
		}

		// The whole row is placed in the parent, not the view alone.
		attach(hbox, style);

		forwardExtent(component, style);
		// Recorded so that update can push new values into this view later.
		views.put(field, (CFieldView) component);
		// Callers receive the view, not the row that holds it.
		return component;
	}

	@Override
	public void writeTable(CTableProvider tableProvider, CStyle cStyle, CStyle cStyle2, boolean noHeader) throws CException {
	}

	private void forwardExtent(Component fieldView, CStyle style) {
	}

	@Override
	public Object openVBox(String title, String subtitle, CStyle style, CStyle style2, boolean keepTogether) throws CException {
		VBox oPanel = new VBox();
		if (style != null && style.get("content-align") != null) {
			CAlign align = (CAlign) style.get("content-align");
			oPanel.setContentAlign(convertAlign(align));
		}
		if (style != null && style.get("content-justification") != null) {
			CAlign align = (CAlign) style.get("content-justification");
			oPanel.setJustification(convertAlign(align));
		}
		if (style != null) {
			CBackground background = (CBackground) style.get("background");
			// Only PLAIN backgrounds are painted on boxes; gradient types leave the box
			// transparent.
			if (background != null && background.type() == CBackgroundType.PLAIN) {
				oPanel.setOpaque(true);
				oPanel.setBackground(convertColor(background.color()));
			}
		}

		// The spacing ends up as the style's "gap", or 5 pixels without one.
		updateBoxSpacing(oPanel, style);

		oPanel.setBorder(new EmptyBorder(5, 5, 5, 5));

		// With a title, the TitlePanel that wraps the box is attached to the parent, but the inner
		// box is pushed, so the content that follows lands under the title.
		if (title != null) {
			TitlePanel titlePanel = new TitlePanel(title, TitlePanelStyle.UNDERLINE, oPanel) {
			};
			titlePanel.getTitleLabel().setBorder(new EmptyBorder(0, 0, 0, 0));
			attach(titlePanel, style);
			stack.push(oPanel);
		} else {
			attach(oPanel, style);
			stack.push(oPanel);
		}

		// The content box is returned even when a title panel wraps it.
		return oPanel;
	}

	private void updateBoxSpacing(Box oPanel, CStyle style) {
		if (style != null && style.get("gap") != null) {
			// The "gap" entry is read as an int, so the style must store it as an Integer.
			int spacing = (int) style.get("gap");
			oPanel.setSpacing(spacing);
		} else {
			oPanel.setSpacing(5);
		}
	}

	@Override
	public void closeVBox() {
		// After the pop, every field label anywhere in the closed subtree gets the widest
		// preferred width, so the values line up. For labels of 60, 85 and 72 pixels, all three
		// become 85. An outer box closed later does this again over the labels of its nested
		// boxes.
		JComponent component = stack.pop();

		List<CLabel> labels = getLabels(component, new ArrayList<>());
		int max = 0;
		for(CLabel label : labels){
			max = Math.max(max, label.getPreferredSize().width);
		}
		
		for(CLabel label : labels){
			Dimension d = label.getPreferredSize();
			d.width = max;
			label.setPreferredSize(d);
		}
	}

	/**
	 * Depth-first walk that collects only labels with a field set, which means labels made by
	 * writeField. Each component on the way is treated as a Container so that its children can be
	 * walked.
	 */
	private List<CLabel> getLabels(Component component, List<CLabel> list) {
		if(component instanceof CLabel && ((CLabel)component).getField() != null){
			list.add((CLabel)component);
		}
		for(int i = 0; i<((Container)component).getComponentCount(); i++){
			getLabels(((Container)component).getComponent(i), list);
		}
		return list;
	}

	@Override
	public Object openHBox(String title, String subtitle, CStyle style, CStyle style2, int numCells, Size[] widths) throws CException {
		// Without explicit widths, the cells share the row equally: numCells 4 gives four slots,
		// each holding the same Size(25f) object.
		if (widths == null) {
			widths = new Size[numCells];
			Arrays.fill(widths, new Size(100f / numCells));
		}
		HBox oPanel = new HBox();
		oPanel.setSpacing(10);
		if (style != null && style.get("content-align") != null) {
			CAlign align = (CAlign) style.get("content-align");
			oPanel.setContentAlign(convertAlign(align));
		}
		if (style != null && style.get("content-justification") != null) {
			CAlign align = (CAlign) style.get("content-justification");
			oPanel.setJustification(convertAlign(align));
		}
		if (style != null) {
			CBackground background = (CBackground) style.get("background");
			if (background != null && background.type() == CBackgroundType.PLAIN) {
				oPanel.setOpaque(true);
				oPanel.setBackground(convertColor(background.color()));
			}
		}
		// This replaces the spacing of 10 set above with the style gap, or 5.
		updateBoxSpacing(oPanel, style);
		attach(oPanel, style);
		// The widths are pushed alongside the box; closeHBox pops both, and only matched open and
		// close calls keep the two stacks aligned.
		this.widths.push(widths);
		stack.push(oPanel);

		return oPanel;
	}

	@Override
	public void closeHBox() {
		stack.pop();
		widths.pop();
	}

	@Override
	public Object writeText(String text, CObject object, CStyle style) throws CException {
		CLabel comp = createTextComponent(text, style);

		// With an object, the text is formatted against it and wrapped in no-wrap HTML. Without
		// one, the label keeps the plain HTML text from createTextComponent.
		if (object != null) {
			comp.setText("<html><body style=\"white-space:nowrap\">" + format(text, object) + "</body></html>");
		}

		texts.put(comp, text);

		attach(comp, style);
		forwardExtent(comp, style);
		return comp;
	}

	@Override
	public Object writeAction(PAction action) {
		// The action class is created by name from the action id.
		CAction caction = convert(action);
		JButton button = createButtonForAction(caction);
		CStyle style = action.getStyle();
		attach(button, style);
		forwardExtent(button, style);
		return button;
	}

	@SuppressWarnings("serial")
	private JButton createButtonForAction(final CAction action) {
		JButton button = new JButton(action.getName()) {
		};
		button.setUI(new FlatButtonUI());
		if (action.getIcon() != null) {
			button.setIcon(Resources.getIcon(action.getIcon()));
		}
		button.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// The context is built when the button is clicked, so it sees the current view and
				// the objects last set by update.
				CActionContext actionContext = new CActionContext(CSmartWriter.this.getView(), null, CSmartWriter.this.objects);
				action.doAction(actionContext);
			}
		});
		return button;
	}

	@Override
	public String format(String text, CObject object) {
		// Newlines become <br> because every formatted string ends up inside an HTML label.
		String ret = super.format(text, object);
		if (ret != null)
			ret = ret.replace("\n", "<br>");

		return ret;
	}

	@Override
	public Object writeImage(byte[] image, CStyle style, int size) {
		CLabel label = createTextComponent(null, style);
		if (DEBUG) {
			debug(label);
		}
		// A null image still yields an attached label, just with no icon. Only a positive size
		// triggers a resize.
		if (image != null) {
			Image img = UIUtilities.createImage(image);
			if (size > 0) {
				img = UIUtilities.resize(img, size);
			}
			label.setIcon(new ImageIcon(img));
		}
		attach(label, style);

		return label;
	}

	@Override
	public Object writeImage(PImage image, CObject object) {
		CLabel label = createTextComponent(null, image.getStyle());
		if (DEBUG) {
			debug(label);
		}

		updateImage(label, image, object);

		attach(label, image.getStyle());
		return label;
	}

	/**
	 * The icon comes from the first source that applies. A static src wins, resized for any size
	 * other than -1. Otherwise the field value at getFieldId is used: a byte[] is decoded, and a
	 * CEnumValue shows its icon. When that value is null, the default image is used, and positive
	 * sizes resize in each of these cases.
	 */
	private void updateImage(CLabel label, PImage image, CObject object) {

		if (image.getSrc() != null) {
			Image img = Resources.getImage(image.getSrc());

			if (image.getSize() != -1) {
				img = UIUtilities.resize(img, image.getSize());
			}

			label.setIcon(new ImageIcon(img));

		} else if (object != null) {
			Object content = object.getValueAtPath(image.getFieldId());
			if (content != null) {
				if (content instanceof byte[]) {
					Image img = UIUtilities.createImage((byte[]) content);

					if (image.getSize() > 0) {
						img = UIUtilities.resize(img, image.getSize());
					}

					label.setIcon(new ImageIcon(img));
				} else if (content instanceof CEnumValue) {
					// Enum icons are cached by value and size, so repeated updates do not load and
					// resize the same icon again.
					if (!iconsCache.containsKey((CEnumValue) content, image.getSize())) {
						String icon = ((CEnumValue) content).getIcon();
						try {
							Image img = Resources.getImage(icon);
							if (image.getSize() > 0) {
								img = UIUtilities.resize(img, image.getSize());
							}
							iconsCache.put((CEnumValue) content, image.getSize(), new ImageIcon(img));
						} catch (NullPointerException e) {
							System.out.println("h");
						}
					}
					label.setIcon(iconsCache.get((CEnumValue) content, image.getSize()));
				}
			} else if (image.getDefaultImage() != null) {
				Image img = Resources.getImage(image.getDefaultImage());

				if (image.getSize() > 0) {
					img = UIUtilities.resize(img, image.getSize());
				}

				label.setIcon(new ImageIcon(img));
			}
		}
	}

	public void update(CObject object) {
		// Refreshes the field views as well as the template elements.
		update(object, true);
	}

	public void update(CObject object, boolean updateFields) {

		// The prepare event fires before any view or element reads the object.
		firePrepareObject(object);

		// Action buttons built earlier read this list when they are clicked.
		this.objects = Arrays.asList(object);

		if (updateFields) {
			for (CField field : views.keySet()) {
				CFieldView view = views.get(field);
				view.setObject(object);
				Object value = object.getCurrentValue(field);
				view.setValue(value);
			}
		}

		// Without a template mapping, only the field views are refreshed.
		if(templateMapping == null){
			return;
		}
		
		for (PElement pelement : templateMapping.keySet()) {
			if (pelement instanceof PText) {
				PText text = (PText) pelement;
				// Static texts are skipped; their content was fixed when they were written.
				if(!text.isDynamic()){
					continue;
				}
				CLabel component = (CLabel) templateMapping.get(pelement);
				if (component != null) {

					// When an element should not print, its component stays in place but is
					// blanked: an empty text or a null icon.
					if (pelement.shouldPrint(this, object)) {
						component.setText("<html><body style=\"white-space:nowrap" + ";text-overflow:ellipsis;\">" + format(text.getText(), object)
								+ "</body></html>");
						// This puts back the font recorded by createTextComponent for this label,
						// or Graphe.TEXT_FONT when none was recorded.
						component.setRealFont(fonts.getOrDefault(component, Graphe.TEXT_FONT));

					} else {
						component.setText("");
					}

				}

			} else if (pelement instanceof PImage) {
				JLabel component = (JLabel) templateMapping.get(pelement);
				if (component != null) {

					if (pelement.shouldPrint(this, object)) {
						updateImage((CLabel) component, (PImage) pelement, object);
					} else {
						component.setIcon(null);
					}
				}
			}

			pelement.shouldPrint(this, object);

		}

	}

	protected CLabel createTextComponent(String text, CStyle cstyle) {

		CStyle style = null;

		// A null style falls back to the theme's default style. The code below reads the resulting
		// style without further null checks.
		if (cstyle == null) {
			style = theme.getDefaultStyle();
		} else {
			style = cstyle;
		}

		CAlign align = CAlign.LEFT;

		if (style != null && style.get("align") != null) {
			align = (CAlign) style.get("align");
		}

		// The anonymous label's getForeground always answers this style color, whatever
		// setForeground later stores, including the call further down.
		final Color cc = convertColor((CColor) style.get("color"));

		CBackground background = (CBackground) style.get("background");

		CLabel label = new CLabel(text != null ? "<html>" + text + "</html>" : null, CLabelStyle.VALUE) {
			Color foreground = cc;

			@Override
			public Color getForeground() {
				return cc;
			}

			@Override
			public void setForeground(Color color) {
				foreground = color;
				super.setForeground(color);
			}
		};

		label.setState(CLabelState.DEFAULT);
		// PLAIN fills with a solid color. HORIZONTAL_GRADIENT runs from x 0 to the label's width
		// and is rebuilt on every resize, because the width is still 0 at creation. Any other type
		// draws a vertical gradient over a fixed 30 pixels. Without a background object, the
		// style's plain background color is used.
		if (background != null) {
			if (background.type() == CBackgroundType.PLAIN) {
				label.setBackgroundPaint(convertColor(background.color()));
			} else if (background.type() == CBackgroundType.HORIZONTAL_GRADIENT) {
				GradientPaint gradientPaint = new GradientPaint(new Point2D.Double(0, 0), convertColor(background.color()), new Point2D.Double(
						label.getWidth(), 0), convertColor(background.secondColor()));

				label.setBackgroundPaint(gradientPaint);
				label.addComponentListener(new ComponentAdapter() {
					@Override
					public void componentResized(ComponentEvent e) {
						label.setBackgroundPaint(new GradientPaint(new Point2D.Double(0, 0), convertColor(background.color()),
								new Point2D.Double(label.getWidth(), 0), convertColor(background.secondColor())));
						label.repaint();
					}
				});
			} else {
				GradientPaint gradientPaint = new GradientPaint(new Point2D.Double(0, 0), convertColor(background.color()), new Point2D.Double(0,
						30), convertColor(background.secondColor()));
				label.setBackgroundPaint(gradientPaint);
			}
		} else if (style.getBackgroundColor() != null) {
			label.setBackgroundPaint(convertColor(style.getBackgroundColor()));
		}

		label.setStyle(null);
		label.setFont(Graphe.TEXT_FONT);
		label.setMinFontSize(6);
		label.setForeground(Color.red);

		// The font is the style size plus 2, so a fontSize of 10 gives 12 points. It is also kept
		// in fonts so that update can apply it again.
		if (style.get("fontSize") != null) {
			float fsize = (float) style.get("fontSize");
			Font font = label.getFont().deriveFont(fsize + 2);
			label.setRealFont(font);
			fonts.put(label, font);
		}

		// CENTER and LEFT map directly; every other alignment becomes right-aligned.
		label.setHorizontalAlignment(align == CAlign.CENTER ? SwingConstants.CENTER
				: align == CAlign.LEFT ? SwingConstants.LEFT : SwingConstants.RIGHT);

		return label;
	}

	private static void debug(JComponent comp) {
		comp.setOpaque(true);
		// Each channel is drawn from 0 to 254.
		comp.setBackground(new Color(new Random().nextInt(255), new Random().nextInt(255), new Random().nextInt(255)));
	}

	/**
	 * Inside an HBox, the n-th child added takes the n-th entry of the box's widths, and a "width"
	 * in the style overrides it. Pixel sizes fix the child's width, while other units become the
	 * child's fill proportion; a child with neither keeps its preferred width.
	 */
	private void attach(JComponent comp, CStyle style) {
		// The parent is the container on top of the stack.
		if (stack.peek() instanceof HBox) {
			Size size = null;
			if (widths.size() > 0) {
				try {
					Size[] boxWidths = widths.peek();
					JComponent parent = stack.peek();
					// The number of children already in the box is the index of the new child.
					// With widths [30, 70], the first child gets 30 and the second 70. A third
					// child's index is past the array, so the exception is caught and size stays
					// null.
					int index = parent.getComponentCount();
					size = boxWidths[index];
				} catch (Exception e) {
					Log.error("putain", e);
					JComponent parent = stack.peek();
					parent.getComponentCount();
					System.out.println(comp.getClass().getSuperclass().getName());
				}
			}
			if (style != null && style.get("width") != null) {
				size = (Size) style.get("width");
			}
			if (size == null) {
				// A child past the box's widths, with no width of its own, keeps its preferred width.
				stack.peek().add(comp);
			} else if (size.getUnit() == CStyle.SizeUnit.PIXELS) {
				// Only CLabel and Box take a fixed pixel width; any other component given a pixel
				// size is added at its preferred width.
				if (comp instanceof CLabel) {
					((CLabel) comp).setFixedWidth((int) size.value);
				} else if (comp instanceof Box) {
					((Box) comp).setFixedWidth((int) size.value);
				}
				stack.peek().add(comp);
			} else {
				// Units other than pixels are passed to the layout as the child's fill proportion.
				stack.peek().add(comp, Float.valueOf(size.value));
			}
		} else if (stack.peek() instanceof VBox) {
			stack.peek().add(comp);
			if (style != null && style.get("height") != null) {
				Size size = (Size) style.get("height");
				((Box) stack.peek()).setFill(comp, size.value);
			}
		}

		// "justification" sets this child's alignment within its parent box.
		if (style != null && style.get("justification") != null) {
			JComponent parent = stack.peek();
			if (parent instanceof Box) {
				((Box) parent).setChildAlign(comp, convertAlign((CAlign) style.get("justification")));
			}
		}

		if (style != null) {
			CInsets margin = (CInsets) style.get("margin");
			CInsets padding = (CInsets) style.get("padding");
			CInsets border = (CInsets) style.get("border");
			if (margin != null || padding != null || border != null) {
				// Margin and padding are added together into the empty inner border.
				CInsets inner = CInsets.sum(margin, padding);
				if (border != null) {
					// The border insets are copied before updateBorder zeroes the undrawn sides
					// and copied back after the matte border is built. This leaves the style's own
					// CInsets object as it was, for the next component that uses the style.
					Insets styleBorder = convert(border);
					updateBorder(border, inner, (CTheme.CBorderStyle) style.get("borderStyle"));
					MatteBorder matteBorder = new MatteBorder(convert(border), convertColor((CColor) style.get("borderColor")));
					border.top = styleBorder.top;
					border.left = styleBorder.left;
					border.bottom = styleBorder.bottom;
					border.right = styleBorder.right;
					comp.setBorder(new CompoundBorder(matteBorder, new EmptyBorder(convert(inner))));
				} else {
					comp.setBorder(new EmptyBorder(convert(inner)));
				}
				// A CLabel also receives the padding directly.
				if (padding != null && comp instanceof CLabel) {
					((CLabel) comp).setPadding(convert(padding));
				}
			}
		}
	}

	public static Insets convert(CInsets insets) {
		// A null input gives a null result; CInsets and AWT Insets use the same top, left, bottom,
		// right order.
		if (insets == null) {
			return null;
		}
		return new Insets(insets.top, insets.left, insets.bottom, insets.right);
	}

	// Sides the border style does not draw (bits: 1 top, 2 bottom, 4 left, 8 right)
	// hand their width over to the inner spacing.
	private void updateBorder(CInsets border, CInsets inner, CTheme.CBorderStyle borderStyle) {
		// For a border of 1 on every side with a style that draws only the bottom, the top, left
		// and right each add 1 to the inner spacing, and the matte border keeps only its bottom
		// line.
		int value = borderStyle.getValue();
		if ((value & CTheme.CBorderStyle.BOTTOM) == 0) {
			inner.bottom += border.bottom;
			border.bottom = 0;
		}
		if ((value & CTheme.CBorderStyle.TOP) == 0) {
			inner.top += border.top;
			border.top = 0;
		}
		if ((value & CTheme.CBorderStyle.LEFT) == 0) {
			inner.left += border.left;
			border.left = 0;
		}
		if ((value & CTheme.CBorderStyle.RIGHT) == 0) {
			inner.right += border.right;
			border.right = 0;
		}
	}
	
	/**
	 * Column container; attach applies a style "height" as the fill of its children.
	 */
	private class VBox extends Box{

		public VBox() {
			super(new JLayout(JLayout.VERTICAL, JLayout.EXPAND));
		}
	}

	/**
	 * Row container, built with a BASELINE layout; attach sizes its children from the widths
	 * stack.
	 */
	private class HBox extends Box{

		public HBox() {
			super(new JLayout(JLayout.HORIZONTAL, JLayout.BASELINE));
		}

	}

	/**
	 * Public and static, so that code outside the writer can use the sizing and alignment setters
	 * on the boxes it gets back.
	 */
	public static class Box extends JPanel{

		/**
		 * A value of -1 means unset; otherwise it replaces the layout's preferred width.
		 */
		private int fixedWidth = -1;
		private int fixedHeight = -1;

		protected Box(JLayout layout) {
			super(layout);
			setOpaque(false);
			if (DEBUG) {
				debug(this);
			}
		}
		
		public void setGap(int g) {
			((JLayout)getLayout()).setGap(g);
		}

		public void setFill(Component comp, Float fill) {
			((JLayout)getLayout()).setFill(comp, fill.floatValue());
		}

		@Override
		public Dimension getPreferredSize() {
			// With fixedWidth 120, the preferred width is 120 whatever the children need, while
			// the height still comes from the layout unless fixedHeight is set.
			Dimension d = super.getPreferredSize();
			if (fixedWidth != -1) {
				d.width = fixedWidth;
			}
			if (fixedHeight != -1) {
				d.height = fixedHeight;
			}
			return d;
		}

		public void setFixedWidth(int w) {
			fixedWidth = w;
		}

		public void setFixedHeight(int h) {
			fixedHeight = h;
		}

		public void setContentAlign(int align) {
			((JLayout)getLayout()).setAlign(align);
		}

		public void setChildAlign(Component component, int align) {
			((JLayout)getLayout()).setJustification(component, align);
		}

		public void setJustification(int align) {
			((JLayout)getLayout()).setJustification(align);
		}

		/**
		 * Same effect as setGap: both set the layout's gap.
		 */
		public void setSpacing(int spacing) {
			((JLayout)getLayout()).setGap(spacing);
		}
	}

	/**
	 * Icons for enum values, keyed by value and requested size.
	 */
	private class IconsCache {

		private HashMap<Object, ImageIcon> iconsCache = new HashMap<>();

		private long key(CEnumValue value, int size) {
			// The key is the value's hash code plus the size, widened to long.
			return value.hashCode() + size;
		}

		public boolean containsKey(CEnumValue object, int size) {
			return iconsCache.containsKey(key(object, size));
		}

		public void put(CEnumValue object, int size, ImageIcon image) {
			iconsCache.put(key(object, size), image);
		}

		public ImageIcon get(CEnumValue object, int size) {
			return iconsCache.get(key(object, size));
		}

	}

	@Override
	public void close() {
	}

	@Override
	public void openPager(CStyle style) {
		// The pager is attached in the current box and pushed, so that openPage finds it on top of
		// the stack.
		TabPanel2 tab = new TabPanel2();
		attach(tab, style);
		stack.push(tab);
	}

	@Override
	public void closePager() {
		stack.pop();
	}

	@Override
	public void openPage(String title, String icon, String parentPage, CStyle style) {

		VBox vbox = new VBox();
		// Only valid right inside openPager: the top of the stack must be a TabPanel2, or this
		// cast fails.
		TabPanel2 tab = (TabPanel2) stack.peek();
		
		// The page box is added as a tab here rather than through attach; parentPage is passed on
		// to the pager.
		tab.addTab(title, icon != null ? Resources.getIcon(icon) : null, parentPage, vbox);
		vbox.setBorder(new EmptyBorder(5, 5, 5, 5));
		vbox.setOpaque(false);
		stack.push(vbox);
	}

	@Override
	public void closePage() {
		// Unlike closeVBox, this pop does not equalize label widths.
		stack.pop();
	}

	@Override
	public void writeActions(List<PAction> pactions, List<CObject> objects){
		// Only the first call converts; later calls leave the stored actions as they are.
		if(actions == null){
			this.actions = convertActions(pactions);
		}
	}

	public static List<CAction> convertActions(List<PAction> pactions) {
		List<CAction> cactions = new ArrayList<>();
		// A null list yields an empty list, and actions whose conversion returned null are
		// dropped.
		if(pactions != null){
			for(PAction paction : pactions){
				CAction action = convert(paction);
				if(action != null){
					cactions.add(action);
				}
			}
			return cactions;
		}
		else{
			return cactions;
		}
	}

	/**
	 * The action id is used as a class name, which must have a no-argument constructor. Any
	 * failure while loading, creating or setting the class is logged and turns into null.
	 */
	private static CAction convert(PAction paction) {
		try{
			CAction caction = (CAction) Class.forName(paction.getActionId()).newInstance();
			caction.setCClass(CClass.get(paction.getCClass()));
			return caction;
		} catch (Exception e) {
			Log.error("bad action", e);
			return null;
		}
	}

	private void forwardFill(Component comp, int align, float fill) {
	}

	// Maps a style alignment to the layout's alignment constant.
	private static int convertAlign(CAlign align) {
		switch (align) {
		case LEFT:
			return JLayout.LEFT;
		case RIGHT:
			return JLayout.RIGHT;
		case CENTER:
			return JLayout.CENTER;
		case EXPAND:
			return JLayout.EXPAND;
		case BOTTOM:
			return JLayout.BOTTOM;
		case TOP:
			return JLayout.TOP;
		case BASELINE:
			return JLayout.BASELINE;
		default:
			// An alignment without a case here throws rather than falling back to a default.
			throw new IllegalArgumentException("cannot convert " + align + " to JustifiedLayout constant");
		}
	}

	public static Color convertColor(CColor color) {
		// Alpha is carried over; a null color stays null.
		return (color != null) ? new Color(color.r, color.g, color.b, color.a) : null;
	}
}
