/*
 * Collects create, update and delete units against objects and runs them in order through a
 * session, then replays the object-set and object refreshes recorded while they ran. exec builds
 * fresh lists for set updates, object updates and units added during the run; runUpdates consumes
 * the first two and nulls them, so it must follow exec. Each unit calls the matching session
 * method and then notifies the optional listener. A cancel flag stops exec before the next unit,
 * and the queued units can be validated, cleared or written as XML.
 */
package com.dormetor.kit.model;

import com.dormetor.kit.model.event.CDataProviderListener;
import com.dormetor.kit.model.event.CObjectSetEvent;
import com.dormetor.util.XmlWriter;

import java.util.ArrayList;
import java.util.List;

public class CTransaction
{
	/**
	 * Units queued before exec; they stay here after it runs, so check, write and writeResult
	 * still see them.
	 */
	private List<TransactionUnit> units;
	/**
	 * Non-null only while exec runs; units added then land here and run after all units in the
	 * main list.
	 */
	private List<TransactionUnit> addedUnits;
	/**
	 * Set changes and modified objects collected during exec; both lists are created by exec and
	 * discarded by runUpdates.
	 */
	private List<CObjectSetUpdate> updates;
	private List<CObject> objectUpdates;
	private CDataProviderListener listener;
	/**
	 * When false, runUpdates still drops its records and clears new values but skips the session
	 * calls.
	 */
	private boolean updatesEnabled = true;
	private boolean cancelled = false;
	
	public CTransaction()
	{
		units = new ArrayList<CTransaction.TransactionUnit>();
	}
	
	public void addCreateAt(CObject object, int index)
	{
		// The index applies to whichever list addImpl currently targets, the main list or the one
		// for units added during exec.
		addImpl(new CreateTransactionUnit(object, true), index).setTransaction(this);
	}
	
	public int getSize()
	{
		return units.size();
	}
	
	public void addCreate(CObject object) { addCreate(object, true); }
	
	public void addCreate(CObject object, boolean notify)
	{
		addImpl(new CreateTransactionUnit(object, notify)).setTransaction(this);
	}
	
	public void addUpdate(CObject object)
	{
		addUpdate(object, true);
	}
	
	public void addUpdate(CObject object, boolean updateRelations)
	{
		addImpl(new UpdateTransactionUnit(object, updateRelations)).setTransaction(this);
	}
	
	public void addDelete(CObject object)
	{
		addImpl(new DeleteTransactionUnit(object)).setTransaction(this);
	}
	
	public TransactionUnit getTransactionUnit(int index)
	{
		return units.get(index);
	}
	
	public void cancel() { this.cancelled = true; }
	
	public boolean isCancelled() { return cancelled; }
	
	public void addTransactionUnit(TransactionUnit unit)
	{		
		addImpl(unit);
	}
	
	private TransactionUnit addImpl(TransactionUnit unit)
	{
		return addImpl(unit, -1);
	}
	
	public void check(CErrorContext error) {
		// Only units in the main list are validated, each object once per unit, into the shared
		// error context.
		for (TransactionUnit unit: units) {
			CObject obj = unit.object;
			// deleted objects are not checked
			if (!(unit instanceof DeleteTransactionUnit)) {
				obj.checkValues(error);
			}
		}
	}

	private TransactionUnit addImpl(TransactionUnit unit, int index)
	{
		// During exec new units go to addedUnits, so the main list being iterated is not changed;
		// an index of -1 appends.
		List<TransactionUnit> list = addedUnits == null ? units : addedUnits;		
		if(index == -1)
			list.add(unit);
		else
			list.add(index, unit);
		return unit;
	}
	
	/**
	 * Valid only between exec and runUpdates, while updates is not null.
	 */
	void addObjectSetUpdate(CClass cclass, int type, CObject object, String originId)
	{
		CObjectSetUpdate update = new CObjectSetUpdate(cclass, type, object, originId);
		updates.add(update);
	}
	
	void addObjectUpdate(CObject object)
	{
		objectUpdates.add(object);
	}	
	
	public void clear() 
	{
		// Drops the pending new values of every queued object before forgetting the units,
		// including units queued during a run.
		for(int i=0; i<units.size(); i++)
		{
			TransactionUnit unit = units.get(i);
			unit.object.getNewValues().clear();
		}
		
		units.clear();

		if(addedUnits != null)
		{
			for(int i=0; i<addedUnits.size(); i++)
			{
				TransactionUnit unit = addedUnits.get(i);
				unit.object.getNewValues().clear();
			}

			addedUnits.clear();
			addedUnits = null;
		}
	}
	
	void exec(CSession session) throws CException
	{
		addedUnits = new ArrayList<CTransaction.TransactionUnit>();
		updates = new ArrayList<CTransaction.CObjectSetUpdate>();
		objectUpdates = new ArrayList<CObject>();
			
		try
		{
			for(int i=0; i<units.size(); i++)
			{
				// Cancellation takes effect before the next unit; units already run are not undone
				// here, and the exception passes through the finally block.
				if(cancelled) throw new CException("transaction cancelled");
				TransactionUnit unit = units.get(i);
				unit.run(session);
			}
	
			// The size is reread each pass, so units queued while these added units run also
			// execute.
			for(int i=0; i<addedUnits.size(); i++)
			{
				if(cancelled) throw new CException("transaction cancelled");
				TransactionUnit unit = addedUnits.get(i);
				unit.run(session);
			}
		}
		finally
		{
			// Reset in finally, so units added after exec, even after a failure, go to the main
			// list again.
			addedUnits = null;
		}
	}
	
	public void setUpdatesEnabled(boolean updatesEnabled)
	{
		this.updatesEnabled = updatesEnabled;
	}
	
	/**
	 * Reads both lists built by exec and sets them to null, so each call needs an exec before it.
	 */
	void runUpdates(CSession session)
	{
		// first the updates of type 1
		for(int i=updates.size()-1; i>=0; i--)
		{
			CObjectSetUpdate update = updates.get(i);
			
			if(update.type == CObjectSetEvent.REMOVED)
			{
				if(updatesEnabled)
					session.updateSetsImpl(update.cclass, update.type, update.object, update.originId);
				updates.remove(update);
			}
		}
		
		// then the remaining updates
		for(int i=updates.size()-1; i>=0; i--)
		{
			CObjectSetUpdate update = updates.get(i);

			// Pending new values are cleared even when updatesEnabled is false.
			update.object.getNewValues().clear();

			if(updatesEnabled)
				session.updateSetsImpl(update.cclass, update.type, update.object, update.originId);
		}
				
		updates = null;

		// now refresh modified objects: the modified object, then its parents up to the root parent
		List<CObject> flatten = new ArrayList<CObject>();
		for(CObject obj : objectUpdates)
		{
			if(!flatten.contains(obj)) flatten.add(obj);
			
			for(CObject parent = obj.getParent(); parent != null; parent = parent.getParent())
			{
				if(!flatten.contains(parent)) flatten.add(parent);
			}
		}
		
		if(updatesEnabled)
			for(CObject obj : flatten)
			{
				session.updateObjectImpl(obj, false);
			}

		objectUpdates = null;
	}
	
	public void write(XmlWriter xml)
	{
		xml.open("transaction");
		
		for(TransactionUnit unit : units)
		{
			unit.write(xml);
		}
		
		xml.close("transaction");
	}
	
	public void writeResult(XmlWriter xml)
	{
		// Writes each main-list unit's object in its current state, with no per-unit element
		// around it.
		xml.open("transaction-result");
		
		for(TransactionUnit unit : units)
		{
			CUtilities.write(unit.object, xml, -1);
		}
				
		xml.close("transaction-result");
	}
	
	public void setTransactionListener(CDataProviderListener listener)
	{
		this.listener = listener;
	}
	
	public CDataProviderListener getTransactionListener()
	{
		return listener;
	}
	
	public static abstract class TransactionUnit
	{
		protected CObject object;
		protected CTransaction transaction;
		
		TransactionUnit(CObject object)
		{
			this.object = object;
		}
		void setTransaction(CTransaction transaction) { this.transaction = transaction; }
		public CObject getObject() { return object; }
		abstract void run(CSession session);
		abstract void write(XmlWriter xml);
	}
	
	public static class UpdateTransactionUnit extends TransactionUnit
	{
		private boolean updateRelations;

		public UpdateTransactionUnit(CObject object, boolean updateRelations)
		{
			super(object);
			
			this.updateRelations = updateRelations;
		}
		
		void run(CSession session)
		{
			session.updateImpl(object, updateRelations);
			
			if(transaction.listener != null)
				transaction.listener.update(object.getCClass(), object);
		}
		
		void write(XmlWriter xml)
		{
			xml.open("update", false, new XmlWriter.Attribute[]{new XmlWriter.Attribute("cclass", object.getCClass().getId()), new XmlWriter.Attribute("id", object.getId())});
			CUtilities.write(object, xml, -1);
			xml.close("update");
		}
	}
	
	public static class CreateTransactionUnit extends TransactionUnit
	{
		private boolean notify;
		
		public CreateTransactionUnit(CObject object, boolean notify)
		{
			super(object);
	
			this.notify = notify;
		}

		public void run(CSession session)
		{	
			session.createImpl(object, notify);
			
			if(transaction.listener != null)
				transaction.listener.create(object.getCClass(), object);
		}
		
		void write(XmlWriter xml)
		{
			// Unlike update and delete, a create element has no id attribute.
			xml.open("create", false, new XmlWriter.Attribute[]{new XmlWriter.Attribute("cclass", object.getCClass().getId())});
			CUtilities.write(object, xml, -1);
			xml.close("create");
		}
	}
	
	public static class DeleteTransactionUnit extends TransactionUnit
	{
		public DeleteTransactionUnit(CObject object)
		{
			super(object);
		}
		
		public void run(CSession session)
		{
			session.deleteImpl(object);
			
			if(transaction.listener != null)
				transaction.listener.delete(object.getCClass(), object);
		}
		
		void write(XmlWriter xml)
		{
			// A delete carries only class and id; no object values are written.
			xml.open("delete", false, new XmlWriter.Attribute[]{new XmlWriter.Attribute("cclass", object.getCClass().getId()), new XmlWriter.Attribute("id", object.getId())});
			xml.close("delete");
		}
	}
	
	/**
	 * One recorded set change, applied later by runUpdates through the session.
	 */
	private static class CObjectSetUpdate
	{
		private CClass cclass;
		private int type;
		private CObject object;
		private String originId;
		
		private CObjectSetUpdate(CClass cclass, int type, CObject object, String originId)
		{
			this.cclass = cclass;
			this.type = type;
			this.object = object;
			this.originId = originId;
		}
	}
}
