package com.eg.jtm;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Constants shared by the logging and the business-context measure code.
 */
public final class BTMConstants {

	/**
	 * Joins EG_LOG_HOME to the BTM log sub-folders: /var/log/eg + btmLogFolderName + eGBTM_.../
	 */
	public static final String btmLogFolderName = File.separator;

	/**
	 * The reserved words of the Java language, which no class or method name may be.
	 */
	public static final Set<String> javaKeywords = new HashSet<String>(Arrays.asList(
			"abstract", "assert", "boolean", "break", "byte", "case", "catch", "char", "class", "const",
			"continue", "default", "do", "double", "else", "enum", "extends", "final", "finally", "float",
			"for", "goto", "if", "implements", "import", "instanceof", "int", "interface", "long", "native",
			"new", "package", "private", "protected", "public", "return", "short", "static", "strictfp",
			"super", "switch", "synchronized", "this", "throw", "throws", "transient", "try", "void",
			"volatile", "while", "true", "false", "null"));

	private BTMConstants() {
	}
}
