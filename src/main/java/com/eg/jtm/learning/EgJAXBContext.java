package com.eg.jtm.learning;

import com.eg.jtm.BTMLog;
import com.eg.jtm.BTMOffLoadConfig;
import com.eg.jtm.PropsManager;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

/*
 * This class is utility class to get singleton JAXB Context in a 
 * thread-safe and efficient way.
 * 
 */

public class EgJAXBContext {
	private static JAXBContext jaxbContext = null;
	private static String logFolder = null;
	private final static String xmFileName = "learning.xml";

	private EgJAXBContext() {
	}

	private static JAXBContext getContext() {
		try {
			// The context is built once, for ClassMap only, and the learning folder path is fixed
			// alongside it. If creation fails, null is returned and the next call tries again.
			if (jaxbContext == null) {
				synchronized (EgJAXBContext.class) {
					if (jaxbContext == null) {
						jaxbContext = JAXBContext.newInstance(ClassMap.class);
						logFolder = PropsManager.EG_BTM_HOME + BTMOffLoadConfig.getBtmLogFolderName();
					}
				}
			}
		} catch (JAXBException e) {
			BTMLog.logger.error("Exception while getting JAXBContext {}", e);
		}
		return jaxbContext;
	}
}
