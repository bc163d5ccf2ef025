/*
 * Keeps a CObjectSet's filter in step with a search field's text and an optional quick filter
 * view. Text edits arrive through textChanged and setSearchText, which rebuild the model's filter
 * and start or restart a one-second Swing timer that calls handleEndSearch once typing pauses.
 * setModel saves the model's current filter as the base filter, and that filter is put back on the
 * model when it is replaced or on dispose. setModel must come before any search text, because text
 * is ignored while no model is set. A listener, when set, supplies the whole filter instead of the
 * default combination.
 */
package com.dormetor.kit.view;

import com.dormetor.kit.model.CObjectSet;
import com.dormetor.kit.model.filter.CFilter;
import com.dormetor.kit.model.filter.CFullTextFilter;
import com.dormetor.ui.SearchField;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

public class CSearchFieldHandler implements SearchField.SearchFieldListener,
        QuickFilterView.QuickFilterViewListener {

    private SearchField searchField;

    private CObjectSet model;

    private String searchText;

    private CFilter baseFilter;

    private QuickFilterView quickFilterView;

    private CSearchFieldHandlerListener listener;

    private Timer timer;

    public CSearchFieldHandler(SearchField searchField) {
        this();
        setSearchField(searchField);
    }

    public CSearchFieldHandler() {
    }

    /**
     * @param searchField the searchField to set
     */
    public void setSearchField(SearchField searchField) {
        // Detach from the previous field first, or its edits would keep driving this handler.
        if (this.searchField != null) {
            this.searchField.removeSearchFieldListener(this);
        }
        this.searchField = searchField;

        if (this.searchField != null) {
            searchField.addSearchFieldListener(this);
        }
    }

    public void textChanged(SearchField searchField) {
        setSearchText(searchField.getText());
    }

    /**
     * The model must not be null, since its filter is read below; the outgoing model gets its base
     * filter back before the switch.
     */
    public void setModel(CObjectSet model) {
        if (this.model != null) {
            this.model.setFilter(baseFilter);
        }
        baseFilter = model.getFilter();
        searchText = null;
        if (quickFilterView != null) {
            quickFilterView.reset();
        }
        this.model = model;
    }

    public void setSearchText(String text) {
        setSearchText(text, false);
    }

    public CFilter getBaseFilter() {
        return baseFilter;
    }

    public String getSearchText() {
        return searchText;
    }

    public QuickFilterView getQuickSearchView() {
        return quickFilterView;
    }

    public void setSearchText(String text, boolean force) {
        if (model == null) {
            return;
        }
        // Unchanged text is skipped, with null matching null; force bypasses this so setBaseFilter
        // can rebuild with the same text.
        if (!force && (text == null ? searchText == null
                : text.equals(searchText))) {
            return;
        }
        searchText = text;
        updateModelFilter();
        // Created once and reused; the 1000 ms delay restarts on every change, so keystrokes at
        // 0.0 s, 0.5 s and 0.8 s give one call near 1.8 s.
        if (timer == null) {
            timer = new Timer(1000, new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // An empty result skips handleEndSearch, and the timer always stops itself so
                    // it fires once per pause.
                    if (model.size() > 0) {
                        handleEndSearch(model);
                    }
                    timer.stop();
                }
            });
        }

        if (timer.isRunning()) {
            timer.restart();
        } else {
            timer.start();
        }
    }

    public void updateModelFilter() {
        CFilter filter = createFilter();
        if (model != null) {
            model.setFilter(filter);
        }
    }

    /**
     * A listener replaces the whole composition; otherwise the base filter, a full-text filter for
     * non-empty text and the quick filter's own filter are added in that order.
     */
    protected CFilter createFilter() {
        if (listener != null) {
            return listener.createFilter(this);
        }
        CFilter filter = new CFilter();
        if (baseFilter != null) {
            filter.add(baseFilter);
        }
        if (searchText != null && searchText.length() > 0) {
            filter.add(new CFullTextFilter(searchText));
        }
        if (quickFilterView != null) {
            CFilter qsf = quickFilterView.getFilter();
            if (qsf != null) {
                filter.add(qsf);
            }
        }
        return filter;
    }

    /**
     * Empty hook, run from the timer after a search settles on a non-empty set; subclasses
     * override it.
     */
    public void handleEndSearch(CObjectSet m) {

    }

    public void dispose() {
        if (model != null) {
            model.setFilter(baseFilter);
        }
        if (searchField != null) {
            searchField.removeSearchFieldListener(this);
        }
        if (quickFilterView != null) {
            quickFilterView.setQuickSearchViewListener(null);
        }
    }

    /**
     * @param baseFilter the baseFilter to set
     */
    public void setBaseFilter(CFilter baseFilter) {
        // With no model set, the forced update does nothing.
        this.baseFilter = baseFilter;
        setSearchText(searchText, true);
    }

    public void setQuickFilterView(QuickFilterView quickSearchView) {
        // Unregister only if the old view still points at this handler, so another handler's
        // registration is left alone.
        if (this.quickFilterView != null &&
                this.quickFilterView.getQuickSearchViewListener() == this) {
            this.quickFilterView.setQuickSearchViewListener(null);
        }
        this.quickFilterView = quickSearchView;
        // The new view must not be null.
        quickSearchView.setQuickSearchViewListener(this);
    }

    public void quickFilterViewChanged(QuickFilterView qsv) {
        updateModelFilter();
    }

    /**
     * @return the listener
     */
    public CSearchFieldHandlerListener getListener() {
        return listener;
    }

    /**
     * @param listener the listener to set
     */
    public void setListener(CSearchFieldHandlerListener listener) {
        this.listener = listener;
    }

    public interface CSearchFieldHandlerListener {
        CFilter createFilter(CSearchFieldHandler h);
    }
}
