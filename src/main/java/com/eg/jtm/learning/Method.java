package com.eg.jtm.learning;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/*
 * One learned method of a class in the LearningFile: its name and the descriptors of its
 * overloads that are learned.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Method {
	private String method;
	private ArrayList<String> signature = new ArrayList<String>();

	public Method() {
	}

	public Method(String method) {
		this.method = method;
	}

	public String getMethod() {
		return method;
	}

	public ArrayList<String> getSignature() {
		return signature;
	}
}
