package com.dormetor.compta.view;

import com.dormetor.compta.ui.dashboard.widget.FacturesWidget;
import com.dormetor.compta.ui.dashboard.widget.RecettesDepensesWidget;
import com.dormetor.compta.ui.dashboard.widget.SoldesPieWidget;
import com.dormetor.compta.ui.dashboard.widget.SoldesWidget;
import com.dormetor.compta.ui.dashboard.widget.TVAWidget;
import com.dormetor.ui.dashboard.DashBoardView;
import com.dormetor.ui.dashboard.widget.PostitWidget;
import com.dormetor.ui.dashboard.widget.TodoWidget;

public class TableauDeBordView extends DashBoardView {

    /**
     * restore() runs only after every widget has been added.
     */
    public TableauDeBordView() {
        addWidget(new TVAWidget(), true);
        addWidget(new SoldesWidget());
        addWidget(new SoldesPieWidget());
        addWidget(new RecettesDepensesWidget(), true);
        addWidget(new PostitWidget());
        addWidget(new TodoWidget());
        addWidget(new FacturesWidget());

        restore();
    }

}
