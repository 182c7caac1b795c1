/*
 * A serializable pairing of a person id with one feature byte array; FeatureStore splits these
 * into its two parallel lists.
 */
package com.dravelin.face.match.engine.model;

import java.io.Serializable;

public class HsfeFeature implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * 人员id
	 */
	public int persionId;
	/**
	 * 注册库特征索引
	 */
	private int id;
	/**
	 * 特征数据
	 */
	public byte[] feat;
	
	
	public HsfeFeature() {
		
	}

	/**
	 * Leaves the private id at 0, and no code here reads or sets it.
	 */
	public HsfeFeature(int persionId, byte[] feat) {
		super();
		this.persionId = persionId;
		this.feat = feat;
	}

}
