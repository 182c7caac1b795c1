/*
 * Negative integer status codes. The values are not contiguous, so they are not array indexes.
 */
package com.dravelin.face.match.engine.support;

public class ErrorCodes {
	/**
	 * 无效的参数
	 */
	public static final int ERR_INVALID_PARAM = -4;
	/**
	 * 内存分配失败
	 */
	public static final int ERR_NO_MEMORY = -5;
	/**
	 * 操作超时
	 */
	public static final int ERR_TIMEOUT = -6;
	/**
	 * 操作未初始化
	 */
	public static final int ERR_NOT_INITIALIZED = -9;
}
