/*
 * Converts whole-degree temperatures between Celsius and Fahrenheit, rounding to the nearest int.
 */
package com.evsavo.project.utils;

public class TemperatureUtils {

	public static void main(String arg[]) {
		
		System.out.println(TemperatureUtils.centigradeToFahrenheit(71));

	}
	/**
	 * 摄氏度转换成华氏度
	 * @return
	 */
	public static int centigradeToFahrenheit(int centigrade){
		//F（华氏度）=9/5*C（摄氏度）+32
		float fahrenheit = 9f/5*centigrade + 32;	
		// For 71, 9/5×71+32 = 159.8, which rounds to 160; the 9f keeps the division in float.
		return Math.round(fahrenheit);
	}
	
	/**
	 * 华氏度转换成摄氏度
	 * F（华氏度）=9/5*C（摄氏度）+32。
	 * @return
	 */
	public static int fahrenheitToCentigrade(int fahrenheit){
		//C（摄氏度）＝5/9*(F（华氏度）-32)；
		return Math.round(5f*(fahrenheit - 32)/9);
	}
	
}
