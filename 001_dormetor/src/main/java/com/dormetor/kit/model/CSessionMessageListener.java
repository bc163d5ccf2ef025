/*
 * Applies change messages arriving on the session's topic to locally held data, reading the class,
 * change type, id and old id from message properties. REMOVED and CHANGED messages refresh an
 * object already cached under its old id, then update the object sets and fire the class's
 * object-updated event. Any other type queries the object by id and, on a single match, updates
 * the sets with no origin id. shouldProcess is the filter subclasses can narrow; here it accepts
 * everything.
 */
package com.dormetor.kit.model;

import com.dormetor.kit.model.event.CObjectSetEvent;
import com.dormetor.kit.model.filter.CFilter;
import com.dormetor.kit.model.message.Message;
import com.dormetor.kit.model.message.MessageListener;
import com.dormetor.util.Log;

public class CSessionMessageListener implements MessageListener
{
	protected CSession session;
	protected CCache cache;
	
	protected CSessionMessageListener(CSession session)
	{
		this.session = session;
		// The session's cache is captured once here, so later messages use the cache that existed
		// at construction.
		cache = session.getCache();
	}
	
	public void messageReceived(Message msg)
	{		
		if(msg == null) return;

		// Messages for other topics, or naming a class CClass.get does not return, are dropped
		// without any log.
		if(msg.getTopic().equals(session.getTopic()))
		{
			CClass cclass = CClass.get(msg.getProperty("cclass"));
			if(cclass == null) return;
			
			// A missing or non-numeric type property makes parseInt throw NumberFormatException.
			int type = Integer.parseInt(msg.getProperty("type"));
			// Ids are interned so equal id strings share one instance; absent ids stay null.
			String id = msg.getProperty("id") == null ? null : msg.getProperty("id").intern();
			String oldId = msg.getProperty("oldId") == null ? null : msg.getProperty("oldId").intern();
			
			if (!shouldProcess(cclass, id, oldId)) return;
				
			Log.trace("<MSG> CSession.messageReceived: " + msg.toString());	

			// fetch missing datas
			if(type == CObjectSetEvent.REMOVED || type == CObjectSetEvent.CHANGED)
			{
				// REMOVED and CHANGED act only on objects already cached under oldId. The query reloads
				// the object into the cache, so "after" is read again once it returns.
				if(cache.contains(cclass, oldId))
				{
					CObject before = cache.get(cclass, id);
					CFilter filter = cclass.buildFilterForId(id);
					CObjectSet obj = session.queryImpl(new CQuery(cclass, filter), null);
					CObject after = cache.get(cclass, id);
					
					System.out.println("message, query, size=" + obj.size() + " object before=" + before + " now=" + after);
					
					CObjectSet.updateSets(cclass, type, after, oldId);
					cclass.fireObjectUpdated(after, type);
					// REMOVED drops the object from the cache only after sets and listeners have
					// been notified.
					if(type == CObjectSetEvent.REMOVED) cache.remove(after);
				}
			}
			else
			{
				CFilter filter = cclass.buildFilterForId(id);
				CObjectSet set = session.queryImpl(new CQuery(cclass, filter), null);
				
				set.dispose();

				// Sets are updated only when the id query returns exactly one object; zero or
				// several matches change nothing.
				if(set.size() == 1)
				{
					if(set.get(0).getId().startsWith("TempId"))
					Log.warning("Recup avec un tempId ! values="+set.get(0).getValues().getSize()+" newValues="+set.get(0).getNewValues().getSize());
					CObjectSet.updateSets(cclass, type, set.get(0), null);
				}
			}
		}
	}

	/**
	 * Hook called after the properties are parsed and before any query; returning false drops the
	 * message.
	 */
	protected boolean shouldProcess(CClass cclass, String id, String oldId)
	{
		return true;
	}
}
