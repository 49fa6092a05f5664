/*
 * Holds an image's path and time strings plus a boolean type flag.
 */
package com.priderel.app.infox.bean;

public class ImageItem  {
	public String path;
	public String time;
	public boolean type;

	public ImageItem(){
		super();
	}
	public ImageItem(String path,String time) {
		super();
		this.path = path;
		this.time=time;
	}
}
