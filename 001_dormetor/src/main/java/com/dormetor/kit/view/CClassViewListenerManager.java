/*
 * Process-wide registry of CClassViewListener lists keyed by CClass. View code uses it to let
 * per-class hooks configure object views, field views, table cells, templates and tooltips. Every
 * fire method first recurses up the superclass chain, so listeners of the most general class run
 * before those of more specific classes. Within one class, listeners run in reverse order of
 * registration. Classes without listeners are skipped, and a subclass's listeners never run when a
 * fire starts from its superclass.
 */
package com.dormetor.kit.view;

import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CField;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.template.CWriter;
import com.dormetor.kit.view.event.CClassViewListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.JLabel;

public class CClassViewListenerManager {
	/**
	 * Created on the first getInstance call and kept for the life of the process.
	 */
	private static CClassViewListenerManager instance;

	/**
	 * A class's list is created on its first registration; adding the same listener twice makes it
	 * run twice per event.
	 */
	private HashMap<CClass, List<CClassViewListener>> allListeners = new HashMap<CClass, List<CClassViewListener>>();

	private CClassViewListenerManager() {
	}

	public static CClassViewListenerManager getInstance() {
		if (instance==null) {
			instance = new CClassViewListenerManager();
		}
		return instance;
	}

	public static void addViewListener(CClass cclass, CClassViewListener listener) {
		getInstance().addCClassViewListener(cclass, listener);
	}

	public void addCClassViewListener(CClass cclass, CClassViewListener listener) {
		if (!allListeners.containsKey(cclass)) {
			allListeners.put(cclass, new ArrayList<CClassViewListener>());
		}
		allListeners.get(cclass).add(listener);
	}

	void fireConfigureView(CClass cclass, CObject obj, CObjectView view) {
		if (cclass.getSuperClass()!=null) {
			fireConfigureView(cclass.getSuperClass(), obj, view);
		}
		List<CClassViewListener> listeners = allListeners.get(cclass);
		if (listeners!=null) {
			// With A then B registered on a class and C on its superclass, the calls run C, then
			// B, then A.
			for (int i = listeners.size()-1 ; i >= 0 ; i--) {
				listeners.get(i).configureView(obj, view);
			}
		}
	}

	void fireUnconfigureView(CClass cclass, CObject obj, CObjectView view) {
		if (cclass.getSuperClass()!=null) {
			fireUnconfigureView(cclass.getSuperClass(), obj, view);
		}
		List<CClassViewListener> listeners = allListeners.get(cclass);
		if (listeners!=null) {
			for (int i = listeners.size()-1 ; i >= 0 ; i--) {
				listeners.get(i).unconfigureView(obj, view);
			}
		}
	}

	void fireConfigureFieldView(CClass cclass, CObject obj, CField field, CFieldView view) {
		if (cclass.getSuperClass()!=null) {
			fireConfigureFieldView(cclass.getSuperClass(), obj, field, view);
		}
		List<CClassViewListener> listeners = allListeners.get(cclass);
		if (listeners!=null) {
			for (int i = listeners.size()-1 ; i >= 0 ; i--) {
				listeners.get(i).configureFieldView(obj, field, view);
			}
		}
	}

	void fireViewUpdated(CClass cclass, CObject obj, CField field, CFieldView view) {
		if (cclass.getSuperClass()!=null) {
			fireViewUpdated(cclass.getSuperClass(), obj, field, view);
		}
		List<CClassViewListener> listeners = allListeners.get(cclass);
		if (listeners!=null) {
			for (int i = listeners.size()-1 ; i >= 0 ; i--) {
				listeners.get(i).viewUpdated(obj, field, view);
			}
		}
	}

	void firePrepareCell(CClass cclass, CObject obj, CField field, JLabel renderer, boolean composite) {
		if (cclass.getSuperClass()!=null) {
			firePrepareCell(cclass.getSuperClass(), obj, field, renderer, composite);
		}
		List<CClassViewListener> listeners = allListeners.get(cclass);
		if (listeners!=null) {
			for (int i = listeners.size()-1 ; i >= 0 ; i--) {
				listeners.get(i).prepareCell(obj, field, renderer, composite);
			}
		}
	}

	void firePrepareTemplate(CClass cclass, CObject obj, CWriter writer) {
		if (cclass.getSuperClass()!=null) {
			firePrepareTemplate(cclass.getSuperClass(), obj, writer);
		}
		List<CClassViewListener> listeners = allListeners.get(cclass);
		if (listeners!=null) {
			for (int i = listeners.size()-1 ; i >= 0 ; i--) {
				listeners.get(i).prepareTemplate(obj, writer);
			}
		}
	}

	/**
	 * One buffer is shared along the whole chain and each listener may append to it;
	 * CClassTableModel treats any non-empty result as a tooltip supplied by listeners.
	 */
	void prepareToolTip(CClass cclass, CObject obj, CField field, boolean useCurrent, StringBuffer tooltip) {
		if (cclass.getSuperClass()!=null) {
			prepareToolTip(cclass.getSuperClass(), obj, field, useCurrent, tooltip);
		}
		List<CClassViewListener> listeners = allListeners.get(cclass);
		if (listeners!=null) {
			for (int i = listeners.size()-1 ; i >= 0 ; i--) {
				listeners.get(i).prepareToolTip(obj, field, useCurrent, tooltip);
			}
		}
	}
}
