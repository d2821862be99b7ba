/*
 * Reads CSV records that may span several physical lines: readLine keeps appending the next line
 * while the text so far holds an odd number of double quotes.
 */
package de.braretro.coto.CotoGps.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

/**
 * CSVReader is a specialized BufferedReader that handles quotation in CSV files.
 *
 */
public class CSVReader extends BufferedReader {

	public CSVReader(Reader in) {
		super(in);
	}
	
	/* (non-Javadoc)
	 * @see java.io.BufferedReader#readLine()
	 */
	public String readLine() throws IOException {
		String s=super.readLine();
		while(s!=null && CSVReader.countCharacter(s,'\"')%2>0) {
			String next=super.readLine();
			// The lines are joined without a line break, so 'a,"b' and 'c",d' become 'a,"bc",d'.
			if(next==null) break;
			s+=next;
		}
		return s;
	}
	
	public static int countCharacter(String s,char c) {
		if(s==null)return 0;
		int counter=0;
		int l=s.length();
		for(int i=0;i<l;i++) if(s.charAt(i)==c) counter++;
		return counter;
	}
}
