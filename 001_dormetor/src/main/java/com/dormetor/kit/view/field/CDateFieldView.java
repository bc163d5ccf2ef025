/*
 * Edits a CDateField with a DatePicker, a TimePicker or both, chosen by the field's DateType and
 * laid out horizontally. getValue merges the editors into one Date, setValue pushes a Date into
 * them, and picker actions write the merged value straight into the bound object. The settingValue
 * flag keeps setValue from causing that write-back.
 */
package com.dormetor.kit.view.field;

import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.field.CDateField;
import com.dormetor.kit.view.CFieldView;
import com.dormetor.kit.view.CStatable;
import com.dormetor.kit.view.ui.CLabel;
import com.dormetor.ui.Baseline;
import com.dormetor.ui.DatePicker;
import com.dormetor.ui.JLayout;
import com.dormetor.ui.TimePicker;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;

public class CDateFieldView extends JPanel implements CFieldView,Baseline,ActionListener,CStatable {

	private DatePicker picker;
	private TimePicker time;
	private CObject object;
	private CDateField field;
	private int baseline;
	private boolean settingValue=false;

	public void setObject(CObject obj) {
		object=obj;
	}

	/**
	 * Preferred size and baseline come from the date editor when there is one, otherwise from the
	 * time spinner's text field.
	 */
	public CDateFieldView(CDateField field) {
		this.field=field;
		CDateField.DateType format=field.getDateType();
		if (format==CDateField.DateType.DATE || format==CDateField.DateType.DATE_TIME) {
			picker=new DatePicker();
			picker.addActionListener(this);
		}
		if (format==CDateField.DateType.TIME || format==CDateField.DateType.DATE_TIME) 
			time=new TimePicker();
		
		setOpaque(false);
		JLayout layout=new JLayout(JLayout.HORIZONTAL);
		setLayout(layout);
		if (picker!=null) add(picker);
		if (time!=null) add(time);
		if (picker!=null) {
			setEditorSize(picker.getEditor());
			layout.setFill(picker,false);
		} else {
			setEditorSize(((JSpinner.DateEditor)time.getEditor()).getTextField());
		}
		
	}
	
	public int getBaseline() {
		return baseline;
	}
	
	public void requestFocus() {
		if (picker!=null)
			picker.requestFocus();
		else
			time.requestFocus();
	}
	
	/**
	 * Only a formatted text field gets a width, that of "00/00/0000" plus both side insets. The
	 * baseline is the font's maximum ascent plus the top inset, e.g. ascent 12 and inset 3 give
	 * 15.
	 */
	private void setEditorSize(JComponent tf) {
		FontMetrics fm=Toolkit.getDefaultToolkit().getFontMetrics(tf.getFont());
		Insets ins=tf.getInsets();
		if (tf instanceof JFormattedTextField)
			tf.setPreferredSize(new Dimension(fm.stringWidth("00/00/0000")+ins.left+ins.right,tf.getPreferredSize().height));
		baseline=fm.getMaxAscent()+ins.top;
	}
	
	public void setEditable(boolean editable) {
		if (picker!=null) picker.setEditable(editable);		
		if (time!=null) time.setEditable(editable);		
	}

	public void setState(CLabel.CLabelState state) {
		if (picker!=null) picker.setState(state);		
		if (time!=null) time.setState(state);		
	}

	/**
	 * With both editors, an empty one gives null; otherwise the date's day is kept and its hour
	 * and minute replaced, so a time of 14:30 yields that day at 14:30 while the seconds come from
	 * the date.
	 */
	public Object getValue() {
		if (picker!=null && time!=null) {
			Date date=picker.getDate();
			Date t=(Date)time.getValue();
			if (date==null || t==null) return null;
			Calendar cal=GregorianCalendar.getInstance();
			Calendar calt=GregorianCalendar.getInstance();
			if (date!=null) {
				cal.setTime(date);
			}
			if (t!=null) {
				calt.setTime(t);
				cal.set(GregorianCalendar.HOUR_OF_DAY,calt.get(GregorianCalendar.HOUR_OF_DAY));
				cal.set(GregorianCalendar.MINUTE,calt.get(GregorianCalendar.MINUTE));
			}
			return cal.getTime();
		} else if (picker!=null) {
			return picker.getDate();
		} else {
			// Time only: the spinner value is returned unchanged, date part included.
			Object val=time.getValue();
			System.out.println("getValTime="+val);
			return val;
		}
	}

	/**
	 * A null value empties the date picker but sets the time spinner to the current moment, as
	 * SpinnerDateModel rejects null.
	 */
	public void setValue(Object value) {
		settingValue=true;
		if (picker!=null && time!=null) { 
			picker.setDate((Date)value);
			((SpinnerDateModel)time.getModel()).setValue(value==null?new Date():value);
		}
		if (picker!=null) picker.setDate((Date)value);
		else {
			((SpinnerDateModel)time.getModel()).setValue(value==null?new Date():value);
		}
		settingValue=false;
	}

	public DatePicker getDatePicker() {
		return picker;
	}
	
	public TimePicker getTimePicker() {
		return time;
	}
	
	/**
	 * Only the date picker registers this listener, so time edits alone trigger no write;
	 * settingValue suppresses writes caused by setValue.
	 */
	public void actionPerformed(ActionEvent e) {
	    if (e.getSource()==picker && object!=null && !settingValue) 
	    	object.setValue(field,getValue());
	}
	
}
