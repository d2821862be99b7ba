/*
 * Mutable holder for one marker with public fields: name, description, category id and
 * coordinates.
 */
package de.braretro.coto.CotoGps.Marker;

public class MarkerPoint {
    public String name;
    public String descr;
    public double lat;
    public double lon;
    public int category_id;

    public MarkerPoint(String lname,String ldescr,int lcategory_id,double llat,double llon) {
      name = lname;
      descr = ldescr;
      category_id = lcategory_id;
      lat = llat;
      lon = llon;
    }

    /**
     * Null returns false. Equality compares coordinates with == plus name and description, but
     * ignores category, and needs name and descr to be non-null.
     */
    public boolean equals(Object mo) {
      MarkerPoint lmo = (MarkerPoint)mo;
      if(lmo == null) { return false; }
      if(lmo.lat == this.lat &&
         lmo.lon == this.lon &&
         lmo.name.equals(this.name) &&
         lmo.descr.equals(this.descr)
         ) {
           return true;
         }
      return false;
    }

    public String toString() {
      return name+"  cat: "+category_id+"  lat: "+lat+" lon: "+lon;
    }
  }
