/*
 * Swing panel for building a multi-criteria search, made of a combo box of target classes, a
 * CFilterEditor holding the criteria, and a search button. Choosing a class resets the editor
 * through setSearchTarget. setFilter loads a saved SearchFilter into the editor, and
 * getUpdatedFilter writes the editor's state back into that same SearchFilter object. The button
 * action goes through runSearch to displayResult, which is empty here and can be overridden.
 */
package com.dormetor.kit.misc;

import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.filter.CFilter;
import com.dormetor.kit.view.CViewFactory;
import com.dormetor.kit.view.filter.CFilterEditor;
import com.dormetor.kit.view.ui.CLabel;
import com.dormetor.ui.BasicScrollable;
import com.dormetor.ui.Graphe;
import com.dormetor.ui.JLayout;
import com.dormetor.ui.NavigationView;
import com.dormetor.ui.UIUtilities;
import com.dormetor.ui.look.TitlePanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;

/** Vue de recherches multicrit√®res.
 */
class SearchView
    extends JPanel
    implements ActionListener
{
    /**
     * Its items follow the order of the spec array, so the selected index also indexes that array.
     */
    private  JComboBox type;
    private CFilterEditor filterEditor;
    private SearchFilter filter;
    JButton searchButton;
    private CClass cclass;

    public SearchView(final SearchSpec[] classes)
    {
        type=CViewFactory.createCClassComboBox(SearchSpec.toClasses(classes));
        // The array must hold at least one spec; the first spec gives the initial class.
        cclass=CClass.get(classes[0].clazz);
        type.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                setSearchTarget(classes[type.getSelectedIndex()]);
            }
        });
        filter=new SearchFilter();
        filter.setCClass(cclass);
        // The editor starts out editing the shared SearchFilter object itself, which
        // getUpdatedFilter has to allow for.
        filterEditor=new CFilterEditor(filter,true);
        filterEditor.setResizeAll(false);
        filterEditor.setFilter(filter);
        JPanel top=new JPanel(new JLayout(JLayout.HORIZONTAL, JLayout.CENTER, 5));
        top.setOpaque(false);
        top.add(new CLabel("Rechercher les"));
        top.add(type);
        top.add(new CLabel("r\u00e9pondant \u00e0"));
        top.add(filterEditor.getFilterPanel().getTypeComboBox());
        top.add(new CLabel("crit\u00e8res suivants :"));
        filterEditor.getFilterPanel().setTopPanel(top);

        searchButton=UIUtilities.createNiceButton("Rechercher");
        searchButton.putClientProperty("dark",Boolean.TRUE);
        searchButton.setForeground(Color.white);
        searchButton.setBorder(NavigationView.BUTTON_BORDER);
        searchButton.addActionListener(this);

        filterEditor.setBorder(new EmptyBorder(5,5,5,5));
        filterEditor.setOpaque(false);
        filterEditor.setBackground(Color.white);

        TitlePanel titlePanel=new TitlePanel(null,TitlePanel.TitlePanelStyle.ROUNDED);
        titlePanel.setTitleVisible(false);
        titlePanel.setOpaque(true);
        titlePanel.setBackground(Color.white);
        titlePanel.setRounded(true);
        titlePanel.setContentComponent(filterEditor);

        JPanel p=new BasicScrollable(new BorderLayout());
        p.setOpaque(false);
        p.setBorder(new EmptyBorder(10,10,10,10));
        p.add(titlePanel);

        setOpaque(false);
        setLayout(new BorderLayout());

        JScrollPane scroll=new JScrollPane(p);
        scroll.setOpaque(false);
        scroll.setBorder(null);
        scroll.getViewport().setOpaque(false);

        add(scroll,"Center");

        // In the flat look, the white background moves from the rounded panel to the scrolled
        // panel.
        if (Graphe.FLAT)
        {
            titlePanel.setOpaque(false);
            p.setOpaque(true);
            p.setBackground(Color.white);
        }
    }

    public void setSearchTarget(SearchSpec spec)
    {
        // The join field is stored on the SearchFilter, while the editor's filter is reset below.
        filter.setJoinField(spec.joinField);
        CFilter f=filterEditor.getFilter();
        // Previous criteria are discarded, and the filter restarts as an AND filter on the chosen
        // class.
        f.clear();
        f.setType(CFilter.CFilterType.AND_FILTER);
        f.setCClass(CClass.get(spec.clazz));
        filterEditor.setFilter(f);
        // A second filter on the join class is shown only for specs that define one; otherwise any
        // second filter is removed.
        if (spec.joinClass!=null)
        {
            CFilter secondFilter=new CFilter();
            secondFilter.setCClass(CClass.get(spec.joinClass));
            filterEditor.setSecondFilter(secondFilter);
        }
        else
            filterEditor.setSecondFilter(null);
    }

    public void setFilter(SearchFilter filter)
    {
         CClass cclass=null;
         CFilter firstFilter=null, secondFilter=null;
        // A null class marks the two-part form, whose base class and parts come from its children.
        if (filter.getCClass() == null) {
            cclass=filter.getBaseCClass();
            firstFilter=(CFilter) filter.getElement(0);
            if (filter.getElementCount()==2)
            secondFilter=(CFilter) filter.getElement(1);
        }
        else
        {
            cclass=filter.getCClass();
            firstFilter=filter;
            secondFilter=null;
        }
        type.setSelectedItem(cclass);
        this.filter=filter;
        filterEditor.setFilter(firstFilter);
        filterEditor.setSecondFilter(secondFilter);
        filterEditor.setOnJoin(filter.isOnJoin());

    }

    public SearchFilter getUpdatedFilter()
    {
        CFilter newFilter=filterEditor.getFilter();
        CFilter secondFilter=filterEditor.getSecondFilter();
        // When the editor still edits this SearchFilter itself, its content is copied first,
        // because filter.clear() next would otherwise wipe the criteria before they are copied
        // back.
        if (newFilter==filter)
        {
            CFilter copy=new CFilter();
            copy.setType(newFilter.getType());
            copy.setCClass(newFilter.getCClass());
            copy.addAll(newFilter);
            newFilter=copy;
        }
        // The same object is refilled, not replaced, so lists already holding it, such as
        // SearchesManager, see the update.
        filter.clear();
        if (secondFilter==null)
        {
            filter.setType(newFilter.getType());
            filter.setCClass(newFilter.getCClass());
            filter.addAll(newFilter);
        }
        else
        {
            // A null class with the two filters as children builds the two-part form that
            // SearchFilter's methods check for.
            filter.setCClass(null);
            filter.add(newFilter);
            filter.add(secondFilter);
        }
        filter.setOnJoin(filterEditor.isOnJoin());
        // The name comes from the filter name field in the editor.
        filter.setName(getTitle());
        return filter;
    }

    public void actionPerformed(ActionEvent e)
    {
        runSearch();
    }

    public void runSearch()
    {
        displayResult();
    }

    public void displayResult()
    {
    }

    public void setTitle(String title)
    {
        filterEditor.setFilterName(title);
    }

    public String getTitle()
    {
        return filterEditor.getFilterName();
    }
}
