/*
 * Holds one camera found during a search: its UID and LAN flag come from the caller, while its
 * password, name and web flag come from an optional database row, with empty or false defaults.
 */
package com.norbero.cloud;

import android.database.Cursor;

import com.norbero.utils.DB;

public class FoundCamera {
	private String UID;
	private String password;
	private String name;
	private boolean onLan;
	private boolean onWebDb;
	
	
	public FoundCamera(String UID, boolean onLan, Cursor selectOnDb) {
		this.UID = UID;
		this.onLan = onLan;

		if (selectOnDb != null) {
			// A fresh cursor is moved to its first row; each column is read on its own, so one
			// failing read leaves the others intact.
			if (selectOnDb.isBeforeFirst()) 
				selectOnDb.moveToNext();
			
	    	try{
	    		this.password = DB.getPasswordLan(selectOnDb);
	    	}
	    	catch (Exception e){
	    		this.password = "";
	    	}
	    	try {
	    		this.onWebDb = DB.getOnWeb(selectOnDb);
	    	}
	    	catch (Exception e) {
	    		this.onWebDb = false;
	    	}
	    	try {
	    		this.name = DB.getName(selectOnDb);
	    	}
	    	catch (Exception e) {
	    		this.name = "";
	    	}
		}	
		else {
			this.password = "";
			this.onWebDb = false;
			this.name = "";
		}
	}
	
	public String getUID() {
		return UID != null ? UID : "";
	}
	
	public String getPassword() {
		return password != null ? password : "";
	}
	
	public String getName() {
		return name != null ? name : "";
	}
	
	public boolean isOnLan() {
		return onLan;
	}
	
	public boolean isOnWebDb() {
		return onWebDb;
	}
 }
