/*
 * The field names are the keys MapToBean copies by, so pid, name and unit must match the row's
 * keys; a renamed field stays null.
 */
package com.ny33333.sdprice.bean;

import java.io.Serializable;

/**
 * One product of the monitoring point, handed to RecordsActivity in an Intent.
 */
public class Product implements Serializable {
	private static final long serialVersionUID = 1L;
	private String pid;
	private String name;
	private String unit;

	public String getPid() {
		return pid;
	}
	public String getName() {
		return name;
	}
	public String getUnit() {
		return unit;
	}
}
