/*
 * Holds the id of one action, which TTemplate writes as an empty action element inside its actions
 * block.
 */
package com.dormetor.kit.model.template;

public class TAction {
	private String id;
    public TAction(String id) {
    	this.id = id;
    }
    public String getId() {
    	return id;
    }
}
