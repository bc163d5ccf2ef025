/*
 * Shows a CClass's actions as buttons: primary actions become top buttons, and the rest are
 * gathered into one menu button that is built when the first of them is met. updateActions filters
 * a class's actions through isActionAvailable and passes them to setActions, which clears and
 * rebuilds both the buttons and the map from each CAction to its Swing Action. The view, parent
 * object and context list given to setTargetView, setObject and setContext are packed into a new
 * CActionContext each time refreshActions checks enablement or launchAction runs an action, so
 * they should be set before those calls. A click re-checks the authenticator before the action
 * runs.
 */
package com.dormetor.kit.view;

import com.dormetor.kit.model.CAction;
import com.dormetor.kit.model.CActionContext;
import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CSession;
import com.dormetor.ui.ActionPanel;
import com.dormetor.ui.JLayout;
import com.dormetor.ui.MenuButton;
import com.dormetor.ui.UIUtilities;
import com.dormetor.util.Resources;

import java.awt.Color;
import java.awt.Component;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.border.EmptyBorder;

public class CActionPanel extends ActionPanel
{
	/**
	 * Insertion-ordered, so refreshActions, disableActions and an icon-style rebuild visit actions
	 * in the order they were given to setActions.
	 */
	private LinkedHashMap<CAction,Action> actions;

	/**
	 * Holds the non-primary actions; setActions resets it to null, and addCAction creates it when
	 * the first non-primary action arrives.
	 */
	private MenuButton menuButton;

	protected CClass  cclass;
	private boolean         full;
	protected Component     view;
	private CObject        parent;

	/**
	 * May hold several objects for a table selection, and stays null until setContext is called.
	 */
	private List<CObject>  context;

	public CActionPanel (Component view)
	{
		super (true);
		this.view = view;
    setOpaque (false);
		actions = new LinkedHashMap<CAction,Action> (); 
	}

	/**
	 * Set icon style and rebuild the action buttons
	 * @param iconStyle
	 */
	@Override
	public void setIconStyle (IconStyle iconStyle)
	{
		// Setting the same style again is skipped, because a change recreates every button.
		if (this.iconStyle == iconStyle)
			return;

		this.iconStyle = iconStyle;
		// The keys are copied because setActions clears the map first, which would also empty a
		// live key set passed straight in.
		List<CAction> acts = new ArrayList<CAction> ();
		acts.addAll (actions.keySet ());
		setActions (acts);
		// Rebuilt Swing actions start enabled, so enablement must be worked out again against the
		// current context.
		refreshActions ();
	}

	public void setTargetView (Component view)
	{
		this.view = view;
	}

	public void setObject (CObject obj)
	{
		this.parent = obj;
	}

	public CObject getObject ()
	{
		return parent;
	}

	/**
	 * Set context(s) (CObjects) for action buttons
	 * @param object
	 */
	public void setContext (CObject object)
	{
		// A single object becomes a one-element list; a null argument gives a list holding one
		// null.
		List<CObject> list = new ArrayList<CObject> ();
		list.add (object);
		setContext (list);
	}

	/**
	 * Set context(s) (CObjects) for action buttons
	 * (lists can have several elements, for tables selections)
	 * 
	 * @param context
	 */
	public void setContext (List<CObject> context)
	{
		this.context = context;
	}

	public LinkedHashMap<CAction,Action> getActions ()
	{
		return actions;
	}

	public void launchAction (CAction action)
	{
		// check action is really available
		CClass cc = action.getCClass (); 
		// The right is checked again at launch because the button may have been enabled earlier;
		// when the action is not enabled, nothing happens.
		if (CSession.getInstance ().getAuthenticator ().isActionEnabled (cc, action))
		{
			try
			{
				action.doAction (new CActionContext (view, parent, context));
			}
			catch (Throwable t)
			{
				// Any Throwable, errors included, ends in an error dialog placed on the target
				// view and does not reach the event thread.
				UIUtilities.showErrorDialog (view, "Erreur dans l'action : "+t.getMessage (), t);
			}
		}
	}

	// enable / disable actions according to the current context
	public void refreshActions ()
	{
		Set<CAction> keys = actions.keySet ();
		// One context object serves every action's isEnabled test.
		CActionContext ac = new CActionContext (view, parent, context);
		for (CAction action : keys)
    	actions.get (action).setEnabled (action.isEnabled (ac));
	}

	// disable all actions
	public void disableActions ()
	{
		Set<CAction> keys = actions.keySet ();
		for (CAction action : keys)
    	actions.get (action).setEnabled (false);
	}

	public void setActions (final CAction... actions)   
	{
		ArrayList<CAction> l = new ArrayList<CAction> ();
		for (CAction a : actions)
			l.add (a);
		setActions (l);
	}
   
	public void setActions (List<CAction> actionList)  
  {  
  	this.actions.clear ();

  	removeCActions ();
  	// Cleared so that the first non-primary action in the new list builds a fresh menu button.
  	menuButton = null;
  	if (iconStyle == IconStyle.BRIGHT)
  		((JLayout) getTopButtonsPanel ().getLayout ()).setGap (6);

    for (int i = 0; i < actionList.size (); i++) 
    {
    	CAction action = actionList.get (i);
      addCAction (action);
    }

    // The menu button is added once, after the loop, and only when at least one non-primary action
    // exists.
    if (menuButton != null) 
      addTopComponent (menuButton);
           
    topButtons.revalidate ();
  }
      
	/**
	 * Getter for button attached to action
	 * 
	 * @param action
	 * @return the button
	 */
	public AbstractButton getButtonForAction (CAction action)
	{
		// Buttons are matched by the identity of their Swing action. The result is null for an
		// unknown action and for an action that lives inside the menu button.
		Action a = actions.get (action);
		if (a != null)
			for (Component c : topButtons.getComponents ())
				if (c instanceof AbstractButton && ((AbstractButton) c).getAction () == a)
					return (AbstractButton) c;
		return null;
	}
	
	protected void addCAction (final CAction action)
	{
    // Any style other than NORMAL picks the "-contrast" menu image.
    boolean isContrast = iconStyle != IconStyle.NORMAL;
		AbstractAction uiAction = new AbstractAction (action.getId ())
		{
			public void actionPerformed (ActionEvent e)
			{
				launchAction (action);
			}
		};
  	uiAction.putValue (Action.SMALL_ICON, Resources.getIcon (action.getIcon ()));
  	uiAction.putValue ("iconName", action.getIcon ());
    if (! action.isPrimary ())
    	uiAction.putValue("auxAction", Boolean.TRUE);          
  	// Top buttons show only the icon, with the tip as tooltip; menu entries get the action name
  	// back below.
  	uiAction.putValue (Action.NAME, "");
  	uiAction.putValue (Action.SHORT_DESCRIPTION, action.getTip ());
		
  	actions.put (action, uiAction);
  	if (action.isPrimary ())
  		addTopAction (uiAction);
  	else
  	{
  		if (menuButton == null)
  		{
  			// The arrow colour follows the style: white for BRIGHT, black otherwise.
  			menuButton = new MenuButton (iconStyle == IconStyle.BRIGHT ? Color.white : Color.black);
  			menuButton.setUseArrow (false);      
  			
  			Image actionImage = Resources.getImage ("img/actions"+(isContrast ? "-contrast" : "")+".png");
      	UIUtilities.configureButton (menuButton.getButton ());
  			if (actionImage != null)
  			{
       		// The DARK style grays the contrast image at a factor of 0.5.
       		if (iconStyle == IconStyle.DARK)
       			actionImage = UIUtilities.createGrayImage (actionImage, .5f);
       		menuButton.setIcon (new ImageIcon (actionImage));
      		// Only BRIGHT has a rollover image; for other styles null is passed, so no rollover
      		// icon is set.
      		Image actionRollover = iconStyle == IconStyle.BRIGHT ? Resources.getImage ("img/actions-rollover.png") : null; 
       		menuButton.setRolloverIcon (actionRollover != null ? new ImageIcon (actionRollover) : null); 

       		menuButton.setBorder (new EmptyBorder (0,5,0,0));
  			}
  			menuButton.setToolTipText ("Effectuer des actions suppl\u00e9mentaires");
  		}
  		uiAction.putValue (Action.NAME, action.getName ());
  		menuButton.addAction (uiAction);	
  	}
  }
      
  /**
   * Change class accorded to focus 
   * @param cclass   class targeted
   * @param full              full class or specialization
   */
  public void updateActions (CClass cclass, boolean full)
  {
  	this.cclass = cclass;
  	this.full = full;
  	// A null class is stored, but the buttons already shown stay as they are.
  	if (cclass == null)
  		return;
  		
  	List<CAction> actionList = new ArrayList<CAction> ();
    for (int i = 0; i < cclass.getActionCount (); i++) 
    {
    	CAction a = cclass.getAction (i);
      // For example, with full true an action flagged locale-only is dropped before it reaches
      // setActions.
      if (isActionAvailable (a, cclass, full))
      	actionList.add (a);
    }    
    setActions (actionList);
  }
      
  /**
   * Test action availability
   * @param action
   * @param cClass
   * @param full
   * @return true if action available
   */
  protected boolean isActionAvailable (CAction action, CClass cClass, boolean full)
  {
  	// test static property
  	if (! action.isAvailable ())
  		return false;
  	
  	// check context on static properties
  	if (full && action.isLocaleOnly ())
  		return false;
  	
  	// check user rights
    if (! CSession.getInstance ().getAuthenticator ().isActionVisible (cClass, action))
    	return false;
    
    // Reached only when the action is available, fits the full/locale rule and is visible to the
    // user.
    return true;
  }

	@Override
	protected JButton createBasicButton ()
	{
		return new UnDoubleClickableButton ("");
	}
}
