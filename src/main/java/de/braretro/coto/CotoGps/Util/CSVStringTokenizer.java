package de.braretro.coto.CotoGps.Util;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * CSVStringTokenizer is a specialized StringTokenizer that handles quotation in CSV files.
 *
 */
public class CSVStringTokenizer extends StringTokenizer {
	
	String delim;
	boolean is_delim=false;
	
	public CSVStringTokenizer(String s,String delim) {
		// Delimiters are returned as tokens so that two adjacent delimiters can be told apart from
		// one, which marks an empty field.
		super(s,delim,true);
		this.delim=delim;
	}
	
	/* (non-Javadoc)
	 * @see java.util.StringTokenizer#nextToken()
	 */
	public String nextToken() throws NoSuchElementException {
		String s;
		if(!hasMoreTokens())
			return null;
		s=super.nextToken();
		// A quoted field that contains a delimiter was split by the tokenizer, so the pieces are
		// glued back until the quotes balance.
		while(CSVReader.countCharacter(s,'\"')%2>0) {
			s+=super.nextToken();
		}
		boolean quoted=s.charAt(0)=='\"';
		if(quoted)s=s.substring(1,s.length()-1);
		// A delimiter token that follows another delimiter yields null, which marks an empty
		// field. A single delimiter is skipped; a quoted field is never a delimiter.
		if(!quoted && s.length()>0 && delim.indexOf(s.charAt(0))!=-1) {
			if(is_delim)
				return null;
			is_delim=true;
			return nextToken();
		}
		is_delim=false;
		return s;
	}
}
