/*
 * Swing renderer that draws a JavaMail Message as a list row: an avatar, sender and subject
 * stacked, and the sent date on the right, over a zebra background. One panel is built once and
 * refilled for each row. A value that is not a Message keeps the text left by the previous row.
 */
package com.dormetor.ext.mail;

import com.dormetor.ui.Graphe;
import com.dormetor.ui.JLayout;
import com.dormetor.util.Resources;
import com.dormetor.util.Utilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.util.Calendar;
import java.util.Date;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.border.EmptyBorder;

@SuppressWarnings("serial")
public class MessageCellRenderer extends JPanel implements ListCellRenderer {

	private JLabel icon = new JLabel(Resources.getScaledIcon("img/mail/defaultUser.png", 40, 40));
	/**
	 * A zero minimum size lets the layout squeeze long names and subjects instead of widening the
	 * row.
	 */
	private JLabel from = new JLabel() {
		public Dimension getMinimumSize() {
			return new Dimension(0,0);
		}
	};
	private JLabel date = new JLabel();
	private JLabel title = new JLabel() {
		public Dimension getMinimumSize() {
			return new Dimension(0,0);
		}
	};
	private JLabel content = new JLabel();


	
	public MessageCellRenderer() {
		title.setFont(title.getFont().deriveFont(Font.PLAIN));
		date.setForeground(Color.blue.darker());
		date.setFont(date.getFont().deriveFont(Font.PLAIN));
		JPanel fromAndTitle = new JPanel(new JLayout(JLayout.VERTICAL, JLayout.LEFT));
		fromAndTitle.setOpaque(false);
		fromAndTitle.add(from);
		fromAndTitle.add(title);
		JPanel top = new JPanel(new JLayout(JLayout.HORIZONTAL, JLayout.TOP, 5));
		top.setOpaque(false);
		top.add(icon);
		top.add(fromAndTitle, -1f);
		top.add(date);
		setBorder(new EmptyBorder(5,5,5,5));
		setLayout(new BorderLayout());
		add(top, BorderLayout.NORTH);
		add(content, BorderLayout.CENTER);
	}
	
	@Override
	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
			boolean cellHasFocus) {
		if(value instanceof Message) {
			updateContent((Message)value);
		}
		if(isSelected) {
			setBackground(Graphe.SELECTED_LIGHT_COLOR);
		} else {
			// Unselected rows alternate: even indices get the table's alternate colour and odd
			// ones get white.
			if(index%2 == 0) {
				setBackground(Graphe.TABLE_ALTERNATE_BACKGROUND_COLOR);
			} else setBackground(Color.white);
		}
		
		return this;
	}

	private void updateContent(Message msg) {
		try {
			Address[] senders = msg.getFrom();
			// Only the first sender is shown. Its personal name is preferred, then its address
			// text, and an empty string when there is no sender.
			Address sender = senders != null && senders.length > 0 ? senders[0] : null;
			if(sender instanceof InternetAddress) {
				String personal = ((InternetAddress)sender).getPersonal();
				from.setText(personal != null ? personal : sender.toString());
			} else {
				from.setText(sender != null ? sender.toString() : "");
			}
			title.setText(msg.getSubject());
			date.setText(msg.getSentDate() != null ? formatDate(msg.getSentDate()) : "");
		} catch (MessagingException e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Picks the format by age: the same calendar day gives hours and minutes, such as 14h05; later
	 * than seven days back gives the weekday name; anything older gives day/month/two-digit year.
	 * The bound is now minus seven days to the millisecond. If it is Friday 10:00 now, a mail from
	 * last Friday 11:00 shows the weekday and one from 09:00 shows the date.
	 */
	private String formatDate(Date sentDate) {
		Calendar today = Calendar.getInstance();
		Calendar oneWeekAgo = Calendar.getInstance();
		oneWeekAgo.add(Calendar.DAY_OF_YEAR, -7);
		Calendar cal = Calendar.getInstance();
		cal.setTime(sentDate);
		if(Utilities.isSameDay(today, cal)) {
			return Utilities.format(sentDate, "HH'h'mm");
		} else if (cal.compareTo(oneWeekAgo) > 0) {
			return Utilities.format(sentDate, "EEEE");
		} else {
			return Utilities.format(sentDate, "dd/MM/yy");
		}
	}
	
	

}
