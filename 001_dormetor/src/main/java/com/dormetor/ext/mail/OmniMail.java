/*
 * Builds a JavaFX window that shows the folder tree of the first mail account beside a message
 * list. addAccount swaps in a new root group named after the account and fills it depth-first,
 * asking MailboxHandler for the top-level folders with a null parent and then for each folder's
 * children. Each folder is wrapped in a FolderGroup. GroupTreeItem mirrors that group hierarchy as
 * tree nodes, and picking a FolderGroup node hands it to the MessagesView on the right.
 */
package com.dormetor.ext.mail;

import com.dormetor.kit.model.CGroup;
import com.dormetor.kit.model.CObject;
import com.dormetor.util.Resources;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Application;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.stage.Stage;

import javax.mail.MessagingException;

public class OmniMail extends Application {

	private List<MailAccount> accounts;
	private CGroup root;

	/**
	 * Builds the whole subtree at construction time, one nested item per child group, with every
	 * node expanded; a group whose child list is null becomes a leaf.
	 */
	private class GroupTreeItem extends TreeItem<CGroup> {
		public GroupTreeItem(CGroup group) {
			super(group);
			setExpanded(true);
			if (group.getGroups() != null) {
				for (CGroup c : group.getGroups()) {
					GroupTreeItem item = new GroupTreeItem(c);
					getChildren().add(item);
				}
			}
		}

	}

	private final Node rootIcon = new ImageView(new Image(Resources.getInputStream("img/folder-thin.png")));

	public OmniMail() {
		accounts = new ArrayList<MailAccount>();
		root = new CGroup("gnii");
	}

	public void addAccount(CObject account) {

		try {
			// root is replaced on each call, so only the last account added stays in the tree. If
			// folder loading fails, the exception is printed and the new root keeps whatever
			// folders were added before the failure.
			root = new CGroup(account.getName());
			List<CObject> folders = MailboxHandler.getFolders(account, null);
			updateFolders(root, account, folders);
			System.out.println("dd");
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Makes one getFolders call per folder, passing that folder as parent. The recursion stops at
	 * folders whose child list is empty, and a MessagingException ends the walk and reaches
	 * addAccount.
	 */
	private void updateFolders(CGroup group, CObject account, List<CObject> folders) throws MessagingException{
		for (CObject f : folders) {
			FolderGroup fg = new FolderGroup(f);
			group.addGroup(fg);
			updateFolders(fg, account, MailboxHandler.getFolders(account, f));
		}
	}

	@Override
	public void start(Stage primaryStage) {
		primaryStage.setTitle("Tree View Sample");

		// The tree is built from the root of this second OmniMail instance, not from this object's
		// root field.
		OmniMail mail = new OmniMail();
		MailboxHandler mailbox = new MailboxHandler();
		mail.addAccount(mailbox.getAccounts().get(0));
		SplitPane split = new SplitPane();
		final TreeView<CGroup> tree = new TreeView<CGroup>(new GroupTreeItem(mail.root));

		split.getItems().add(tree);
		// Keeps the tree pane's width fixed when the window resizes; the divider starts at 20% of
		// the width.
		SplitPane.setResizableWithParent(tree, false);
		split.setDividerPosition(0, 0.2);

		final MessagesView messagesView = new MessagesView();

		split.getItems().add(messagesView);
		tree.getSelectionModel().selectedItemProperty()
		.addListener(new ChangeListener<TreeItem<CGroup>>() {

			@Override
			public void changed(ObservableValue<? extends TreeItem<CGroup>> observable, TreeItem<CGroup> old_val, TreeItem<CGroup> selectedItem) {
				CGroup g = selectedItem.getValue();
				try {
					// Only FolderGroup nodes load messages, and a failure is printed so the
					// listener stays attached.
					if (g instanceof FolderGroup) {
						messagesView.setFolder((FolderGroup) g);
					}				
				} catch (Exception e) {
					e.printStackTrace();
				}
				System.out.println("Selected Text : " + selectedItem.getValue());
			}
		});

		Scene scene = new Scene(split, 1000, 650);
		scene.getStylesheets().add(Resources.getURL("fx.css").toExternalForm());
		primaryStage.setScene(scene);
		primaryStage.show();
	}

	public static void main(String[] args) {
		launch(args);
	}

}
