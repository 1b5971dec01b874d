/*
 * Builds a Date from a fixed millisecond count and prints it.
 */
package junk;

import java.util.Date;

public class TestClass {
	
	public static void main(String[] argv){
		Date date = new Date(Long.parseLong("1333025495755"));
		System.out.println("date :" + date);
		
	}

}
