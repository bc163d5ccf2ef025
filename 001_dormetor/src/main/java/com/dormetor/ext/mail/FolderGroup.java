/*
 * Group-pane item for one stored mail folder that always reports a view and shows a badge with its
 * message count. The count is queried once, on the first badge request, and a failed query leaves
 * it at -1.
 */
package com.dormetor.ext.mail;

import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CObjectSet;
import com.dormetor.ui.grouppane.Badge;
import com.dormetor.ui.grouppane.CItem;
import com.dormetor.util.Resources;

import javax.swing.Icon;

public class FolderGroup extends CItem {

	private CObject folder;
	private MessagesView messagesView;
	private int messageCount = -1;
	private Badge badge;
	
	public FolderGroup(CObject folder) {
		super(folder.getName(), Resources.getIcon("img/files/folder-16.png"), (Class)null);
		this.folder = folder;
	}

	public CObject getFolder() {
		return folder;
	}

	@Override
	public boolean hasView() {
		return true;
	}

	@Override
	public Badge getBadge() {
		if(badge == null) {
			
			try {
				messageCount = MailboxHandler.getMessages(folder).size();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// toString reads the field on each call, but the field is only set above, so the badge
			// keeps the count from the first call.
			badge = new Badge() {
				@Override
				public Icon getIcon() {
					return null;
				}
				@Override
				public String toString() {	
					return String.valueOf(messageCount);
				}
			};
		}
				
		return badge;
	}
	
	public CObjectSet getMessages() {	
		return MailboxHandler.getMessages(folder);
	}

}
