/*
 * JavaFX split pane with a message list on the left, about 30% wide, and a MessageView on the
 * right that shows the selected message. setFolder loads all stored messages of a folder and
 * exposes them through a read-only observable list whose size is fixed when the folder is set.
 */
package com.dormetor.ext.mail;

import com.dormetor.kit.model.CObject;
import com.dormetor.ui.EmptyPanel;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.collections.ObservableListBase;
import javafx.event.EventHandler;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.SplitPane;
import javafx.scene.input.SwipeEvent;
import javafx.util.Callback;

import javax.mail.Message;
import javax.mail.MessagingException;

public class MessagesView extends SplitPane {

	List<CObject> messages = new ArrayList<>();
	private ListView<CObject> list = new ListView<>();
	private EmptyPanel emptyPanel;
	private MessageView messageView;
	private CObject folder;
	
	public MessagesView() {
		list.setOnSwipeRight(new EventHandler<SwipeEvent>() {
			
			@Override
			public void handle(SwipeEvent event) {
				System.out.println("Rectangle: Swipe right event");
				
				event.consume();
			}
		});
		// Each cell is an FXMessageCellRenderer showing sender and subject.
		list.setCellFactory(new Callback<ListView<CObject>, ListCell<CObject>>() {
			public ListCell<CObject> call(ListView<CObject> list) {
				return new FXMessageCellRenderer();
			}});
		messageView = new MessageView();
		getItems().add(list);
		getItems().add(messageView);
		
		// Each selection change reloads the message view with the new item; on a first view that
		// means a server fetch.
		list.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<CObject>(){
			@Override
			public void changed(ObservableValue<? extends CObject> observable,
					CObject oldValue, CObject newValue) {
				updateMessageView(newValue);
			}});
        // The list keeps its width when the window resizes, so only the message side grows or
        // shrinks.
        SplitPane.setResizableWithParent(list, Boolean.FALSE);
        setDividerPosition(0, 0.3);

	}


	/**
	 * Casts each value to a JavaMail Message; a value of any other type throws ClassCastException.
	 */
	protected List<Message> toMessages(Object[] values) {
		List<Message> messages = new ArrayList<>();
		for(Object o : values) {
			messages.add((Message) o);
		}		
		return messages;
	}


	protected void updateMessageView(CObject message) {
		messageView.setMessage(message);
	}

	private void maybeLoad(int row) throws MessagingException {
	
		
	}
	
	
	int messageCount;
	public void setFolder(FolderGroup g) throws Exception  {
		folder = g.getFolder();
		messages = g.getMessages().toList();
		messageCount = messages.size();
		System.out.println("size="+messageCount);
		// get and size read the messages and messageCount fields that setFolder has just set. This
		// list fires no change events, so the ListView sees new contents only because each call
		// installs a new list.
		ObservableList<CObject> items = new ObservableListBase<CObject>() {

			@Override
			public CObject get(int row) {
				System.out.println("get at "+row);
				try {
					maybeLoad(row);
				} catch (MessagingException e) {
					e.printStackTrace();
				}
				return messages.get(row);
			}

			@Override
			public int size() {
				return messageCount;
			}};
	    list.setItems(items);
	}


}
