/*
 * Orders any two objects by their toString text, using the default locale's collator at tertiary
 * strength so that case and accent differences still tell strings apart.
 */
package de.braretro.coto.CotoGps.Util;

import java.text.Collator;
import java.util.Comparator;

public class StringComparator implements Comparator
	{
		Collator coll = Collator.getInstance();
		
		public StringComparator()
		{
			super();
			coll.setStrength(Collator.TERTIARY);
		}
		
    // comparison test: if s1=s2 return 0, if s1<s2 return -1, else 1

		public int compare(Object o1, Object o2)
		{
			String s1 =o1.toString();
			String s2 =o2.toString();
			return coll.compare(s1,s2);
		}
	}
