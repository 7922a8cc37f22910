package com.eg.jtm.learning;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementWrapper;

/*
 * This is child class to write list of MethodInfo to the LearningFile
 * while in learning mode
 * 
 */

@XmlAccessorType(XmlAccessType.FIELD)
public class Methods {
	/**
	 * Each list is written inside a MethodList wrapper element. With field access, the inner
	 * element name comes from the field name, List.
	 */
	@XmlElementWrapper(name = "MethodList")
	private List<Method> List;

	public List<Method> getList() {
		return List;
	}

	public void setList(List<Method> list) {
		List = list;
	}
}
