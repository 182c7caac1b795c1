package com.dravelin.face.match.engine.model;

import java.io.Serializable;

/**
 * A serializable record that links a feature id to a person id, along with a count and a best
 * score.
 */
public class PersonFeatId implements Serializable{
	/**
	 * 特征id
	 */
	public int id;
	/**
	 * 人员id
	 */
	public int personId;
	/**
	 * 当Mode为1V1时，记录一条记录的匹配成功的次数 
	 */
	public int count;
	/**
	 * 最大相似度
	 */
	public float score;
	
	public PersonFeatId() {
		
	}

	/**
	 * count and score start at zero.
	 */
	public PersonFeatId(int id, int personId) {
		super();
		this.id = id;
		this.personId = personId;
	}
}
