/*
 * Pairs a cached frame with a list of templates; a plain holder with no behavior.
 */
package com.dravelin.face.match.engine.model;

import java.util.List;

public class FrameTemplate {
	public HSFECacheFrame cacheFrame;
	public List<Template> templateList;

}
