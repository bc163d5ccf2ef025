/*
 * Prints a client list as a PDF from the clients handed to the action. The action registers a
 * single template, and its helper supplies the company, a title and a table source built with one
 * row per client.
 */
package com.dormetor.compta.action;

import com.dormetor.compta.misc.ComptaUtils;
import com.dormetor.kit.action.CEditTemplateAction;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.template.CTemplateAdapter;
import com.dormetor.kit.template.CTemplateListener;
import com.dormetor.kit.template.element.table.CBasicTableSource;

import java.util.List;

public class ClientActions {

    public static class EditClientAction extends CEditTemplateAction {

        public EditClientAction() {
            super(new TemplateConfig[]{new TemplateConfig("Clients", "templates/pdf/client-list.xml")});
        }
        
        protected CTemplateListener createTemplateHelper(TemplateConfig template, List<CObject> objects) {
            CTemplateAdapter helper = new CTemplateAdapter();
            helper.setProperty("societe", ComptaUtils.getSociete());
            helper.setProperty("titre", "Liste des clients");
            helper.setProperty("clients", createClientsTableSource(objects));
            return helper;
        }
        
        /**
         * Each row has five cells filled through format placeholders: name, category, a two-line
         * address, mail above phone, and account. The "\n" splits a cell over two lines.
         */
        private Object createClientsTableSource(List<CObject> clients) {
            CBasicTableSource src = new CBasicTableSource();
            for(CObject client : clients) {
                src.addRow(new Object[]{
                        client.format("{nom}"),
                        client.format("{categorieClientId}"),
                        client.format("{adresse1} {adresse2}\n{cp} {ville}"),
                        client.format("{mail}\n{tel}"),
                        client.format("{compteId}")});
            }
            return src;
        }
        
    }
}
