/*
 * Serializable carrier of a topic, a sending host, a numeric id and string properties; host and id
 * can be set only within the package, and the id starts at -1.
 */
package com.dormetor.kit.model.message;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

public class Message implements Serializable {
	
	
	/**
	 * Hashtable rejects null keys and values, so setProperty with either null throws
	 * NullPointerException.
	 */
	private Hashtable<String,String> properties = new Hashtable<>();
	private String topic;
	private String host;
	private long id = -1;



	public void setTopic(String topic) {
		this.topic = topic;
	}
	void setHost(String host) {
		this.host = host;
	}
	public String getHost() {
		return host;
	}
	
	public void setProperty(String name,String value) {
		properties.put(name,value);
	}
	public boolean hasProperty(String name) {
		return properties.containsKey(name);
	}
	public String getProperty(String name) {
		// Returns null when the name is absent.
		if (properties.containsKey(name))	{
			return properties.get(name);
		}
		return null;
	}
	public Enumeration<String> keys() {
		return properties.keys();
	}
	
	public String getTopic() {
		return topic;	
	}
	
	@Override
	public String toString() {
		return "Msg, topic="+topic+" host="+host+" properties=["+properties.toString()+"]";
	}
	void setId(long id) {
		this.id = id;
	}
	long getId() {
		return id;
	}

	
}
