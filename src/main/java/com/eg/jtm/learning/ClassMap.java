package com.eg.jtm.learning;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/*
 * This root class to write data to XML file while in Learning Mode
 * 
 */

@XmlRootElement(name = "learning")
@XmlAccessorType(XmlAccessType.FIELD)
public class ClassMap {
	/**
	 * With field access JAXB writes this map directly under the "learning" root, keyed by string,
	 * with one Methods entry per key.
	 */
	private Map<String, Methods> map = new HashMap<String, Methods>();

	public Map<String, Methods> getMap() {
		return map;
	}

	public void SetMap(Map<String, Methods> map) {
		this.map = map;
	}
}
