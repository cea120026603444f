/*
 * Holds one video's file name and file path as public fields.
 */
package com.MibeVik;

public class Movie {
	
	public String filename;
	public String filepath;

}
