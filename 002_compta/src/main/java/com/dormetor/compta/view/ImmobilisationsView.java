/*
 * Shows fixed assets from a session query in a flat list-detail view. Search is off and the editor
 * uses the immobilisation template.
 */
package com.dormetor.compta.view;

import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CSession;
import com.dormetor.kit.view.CListDetailView;

public class ImmobilisationsView extends CListDetailView
{
    public ImmobilisationsView()
    {
        super(CClass.get("Immobilisation"));

        setSearchEnabled(false);
        getEditView().setTemplate("templates/ui/immobilisation.xml");
        setFlat();
        setModel(CSession.getInstance().query("Immobilisation"));
    }
}
