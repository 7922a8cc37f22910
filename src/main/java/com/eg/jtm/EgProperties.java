package com.eg.jtm;

import java.util.Properties;

/**
 * The Properties that PropsManager loads, merges and stores back into the BTM props files.
 */
public class EgProperties extends Properties {
	private static final long serialVersionUID = 1L;
}
