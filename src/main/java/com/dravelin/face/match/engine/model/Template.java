/*
 * A plain holder for a feature with an id and two integer weights.
 */
package com.dravelin.face.match.engine.model;

public class Template {
	public int id;
	public byte[] feat;
	public int weight;
    public int rejectWeight;
	
	public Template() {
		
	}
}
