/*
 * Holds the title, back-button text, left and right components, and content for one page, plus the
 * NavigationView it belongs to. It draws nothing and only stores these values for a NavigationView
 * to read.
 */
package com.dormetor.ui;

import java.awt.Component;

public class NavigationPanel
{
    private String title;
    private String backText;
    private Component rightComponent;
    private Component leftComponent;

    /**
     * Null until set through the package-private setter, so only code in this package can attach a
     * panel to a view.
     */
    protected NavigationView navigationView;
    protected Component content;

    public String getTitle()
    {
        return title;
    }

    public NavigationPanel()
    {
        
    }
    
    public NavigationPanel(Component content)
    {
        // Leaves the title null.
        this (null, content);
    }

    public NavigationPanel(String title, Component content)
    {
        this.title = title;
        this.content = content;
    }
    
    public Component getComponent()
    {
        return content;
    }
    
    public void setComponent(Component component)
    {
        this.content = component;
    }

    public Component getRightComponent()
    {
        return rightComponent;
    }

    public void setBackText(String backText)
    {
        this.backText = backText;
    }

    public String getBackText()
    {
        return backText;
    }
    
    public void setRightComponent(Component rightComponent)
    {
        this.rightComponent = rightComponent;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }
    
    public Component getLeftComponent()
    {
        return leftComponent;
    }
    
    public void setLeftComponent(Component leftComponent)
    {
        this.leftComponent = leftComponent;
    }

    void setNavigationView(NavigationView navigationView)
    {
        this.navigationView = navigationView;
    }
    
    public NavigationView getNavigationView()
    {
        return navigationView;
    }
}
