/*
 * A package-private holder pairing a cached frame with a feature.
 */
package com.dravelin.face.match.engine.model;

public class NvTempData {

	HSFECacheFrame cacheFrame;
	HsfeFeature featData;

}
