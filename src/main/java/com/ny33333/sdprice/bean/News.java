/*
 * Has no setters: the private fields are written by reflection, so their names must match the row
 * keys exactly, and a renamed one stays null.
 */
package com.ny33333.sdprice.bean;

import java.io.Serializable;

/**
 * One news item, filled from a News row by Common.MapToBean and handed on in an Intent.
 */
public class News implements Serializable {
	private static final long serialVersionUID = 1L;
	private String title;
	private String created;
	private String image;
	private String content;

	public String getTitle() {
		return title;
	}
	public String getCreated() {
		return created;
	}
	public String getImage() {
		return image;
	}
	public String getContent() {
		return content;
	}
}
