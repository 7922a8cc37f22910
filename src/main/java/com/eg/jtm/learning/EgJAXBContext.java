package com.eg.jtm.learning;

import com.eg.jtm.BTMLog;
import com.eg.jtm.BTMOffLoadConfig;
import com.eg.jtm.PropsManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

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
	/** The learned methods of each class, as kept in the learning file. */
	private static ClassMap learned = new ClassMap();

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

	/**
	 * Reads the learning file into the learned methods, and returns them by class name (an empty
	 * map when there is no file yet).
	 */
	public static synchronized HashMap loadLearnedMethods() {
		try {
			JAXBContext context = getContext();
			File file = new File(logFolder, xmFileName);
			if (context != null && file.isFile()) {
				learned = (ClassMap) context.createUnmarshaller().unmarshal(file);
				BTMLog.logger.info("Learned methods read from {} for {} classes", file, learned.getMap().size());
			}
		} catch (Exception e) {
			BTMLog.logger.error("Exception while reading the learned methods {}", e);
		}
		return new HashMap(learned.getMap());
	}

	/**
	 * Adds a method learned at run time; saveLearnedMethods writes it to the learning file.
	 */
	public static synchronized void addLearnedMethod(String className, String methodName, String desc) {
		Methods methods = learned.getMap().get(className);
		if (methods == null) {
			methods = new Methods();
			methods.setList(new ArrayList<Method>());
			learned.getMap().put(className, methods);
		}
		List<Method> list = methods.getList();
		Method method = null;
		for (Method known : list) {
			if (known.getMethod().equals(methodName)) {
				method = known;
			}
		}
		if (method == null) {
			method = new Method(methodName);
			list.add(method);
		}
		if (!method.getSignature().contains(desc)) {
			method.getSignature().add(desc);
		}
	}

	/**
	 * Writes the learned methods to the learning file.
	 */
	public static synchronized void saveLearnedMethods() {
		try {
			JAXBContext context = getContext();
			if (context != null) {
				File file = new File(logFolder, xmFileName);
				file.getParentFile().mkdirs();
				context.createMarshaller().marshal(learned, file);
			}
		} catch (Exception e) {
			BTMLog.logger.error("Exception while writing the learned methods {}", e);
		}
	}
}
