/*
 * Returns the fixed session key the servlets use to find the account.
 */
package com.velrivel.ads.platform.backend.servlet;

/**
 * 表明身份标识工具类
 * 
 */
public class IdentityUtil {
	private static String Identity = "username";
	
	/**
	 * 获取身份标识
	 * 
	 * @return
	 */
	public static String getIdentity() {
		return Identity;
	}
}
