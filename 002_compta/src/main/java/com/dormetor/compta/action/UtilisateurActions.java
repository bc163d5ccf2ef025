/*
 * Refuses to delete users when doing so would leave at least one user but no administrator. It
 * removes the selected users from the full list of queried users, checks what remains with
 * UtilisateurListener.hasAdmin, and only then hands over to the standard delete.
 */
package com.dormetor.compta.action;

import com.dormetor.compta.listener.UtilisateurListener;
import com.dormetor.kit.action.CDeleteAction;
import com.dormetor.kit.model.CActionContext;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CSession;
import com.dormetor.ui.Dialogs;

import java.util.Iterator;
import java.util.List;

public class UtilisateurActions {
    public static class DeleteUtilisateurAction extends CDeleteAction {
        @Override
        public void doAction(CActionContext context) {
            List<CObject> allUsers = CSession.getInstance().query("Utilisateur").toList();
            for (Iterator iter = context.getContext().iterator(); iter.hasNext();) {
                CObject user = (CObject) iter.next();
                // Removal relies on CObject equality. When every user is selected, the list ends
                // up empty and the check below lets the deletion go ahead.
                allUsers.remove(user);
            }
            boolean hasAdmin = UtilisateurListener.hasAdmin(allUsers);
            if (allUsers.size() > 0 && !hasAdmin) {
                Dialogs.toaster(context.getView(),"Au moins l'un des utilisateurs restant doit être administrateur");
                return;
            }
            super.doAction(context);
        }
    }
}
