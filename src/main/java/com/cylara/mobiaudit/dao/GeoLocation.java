/*
 * Holds one location fix for a question and renders it as a record with fields split by ";" and
 * closed by "|", so records can be joined end to end.
 */
package com.cylara.mobiaudit.dao;

public class GeoLocation {
	public String instance;
	public String question;
	public Float lat;
	public Float lon;
	public Integer acc;
	public Long time;
	
	/**
	 * For example, question "q1", lat 1.5, lon null, acc 10 and time 99 give "q1;1.5;;10;99|", so
	 * a null fix value leaves its slot empty.
	 */
	public String getGeoString(){
		String ret = "";
		ret += question + ";";
		
		if(lat != null && !lat.equals("")){
			ret += lat + ";";
		}else{
			ret += ";";
		}
		
		if(lon != null && !lon.equals("")){
			ret += lon + ";";
		}else{
			ret += ";";
		}
		
		if(acc != null && !acc.equals("")){
			ret += acc + ";";
		}else{
			ret += ";";
		}
		
		ret += time + "|";
		
		return ret;
	}
	
}
