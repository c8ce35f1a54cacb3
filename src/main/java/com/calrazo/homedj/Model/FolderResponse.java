/*
 * Folder list envelope; the accessors return the error message, type, stack trace, items and
 * count.
 */
package com.calrazo.homedj.Model;

public class FolderResponse	{
	   public String em;
	   public int c;
	   public String es;
	   public String et;
	   public FolderItem[] v;

	   public String ErrorMessage() { return this.em; }
	   public String ErrorType() { return this.et; }
	   public String StackTrace() { return this.es; }

	   public FolderItem[] Value() { return this.v; }
	   public int Count() {return this.c; }
	}
;
