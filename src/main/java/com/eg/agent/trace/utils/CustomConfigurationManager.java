/*
 * Turns "CPC" entries from a properties file into per-name rule arrays, then uses them to build a
 * grouped pattern string for an HTTP request. Parsing fills two static map/list pairs: one for
 * business entries and one for key-business entries. Each list keeps the match order, and each map
 * holds the rule arrays for the same names. At request time getGroupedURLPattern finds the first
 * name in a list whose pattern matches the URL, and getDynamicPattern appends "/"-prefixed
 * segments taken from parameters, URL path segments, headers or cookies. Lookups return nothing
 * until getCustomConfiguredPatternMap has filled the maps and lists.
 */
package com.eg.agent.trace.utils;

import com.eg.jtm.BTMLog;
import com.eg.jtm.BTMUtils;
import com.eg.jtm.PropsManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CustomConfigurationManager {


	/**
	 * Only property keys that start with this prefix are parsed; a "#KB" or "#B" suffix on the key
	 * chooses the key-business or business set.
	 */
	private final static String CPC_PREFIX = "CPC"; 
	/**
	 * Separates the rules in the rule part of a value. It is passed to StringTokenizer, which
	 * splits on each '~' and each '|' character on its own, not on the three-character sequence.
	 */
	private final static String fieldSeparator = "~|~";
	/**
	 * Separates the name from an optional description before the URL separator; the description is
	 * dropped.
	 */
	private final static String urlDescSeparator = "~#~";
	/**
	 * Separates "name[~#~description]" from the rule list, e.g. "shop~!~US=2~|~HP=id" gives the
	 * name "shop" and the rules "US=2~|~HP=id".
	 */
	private final static String urlSeparator = "~!~";
	private final static int URL_SEP_LENGTH = urlSeparator.length();
	
	/**
	 * Rule key prefixes: HP reads a request parameter, HD a header, CK a cookie and US a URL path
	 * segment. In the underscore forms a regex follows the prefix, and the code cuts it off with
	 * substring(3), which relies on these prefixes being three characters long.
	 */
	private static final String HP_STRING = "HP";
	private static final String HP_STRING_ = "HP_";
	private static final String HD_STRING = "HD";
	private static final String HD_STRING_ = "HD_";
	private static final String CK_STRING = "CK";
	private static final String CK_STRING_ = "CK_";
	private static final String US_STRING = "US";

	/**
	 * Every appended segment starts with this, so a result looks like "/cart/7".
	 */
	private final static String CUSTOM_SEGMENT_BUILDER = "/";
	/**
	 * Key suffixes after '#', compared case-insensitively: KB sends an entry to the key-business
	 * set and B to the business set.
	 */
	private final static String KB = "KB";
	private final static String B = "B";
	
	/**
	 * The source of a rule's value; slot i of the type array says how slot i of the keyword array
	 * is read.
	 */
	private static enum CPCType {
		HP, US, CK, HD
	};

	public final static String CPC_PROPS_FILE_NAME = "custom.props";
	/**
	 * Business rule arrays keyed by entry name. Each name is also in orderedCPCList, which sets
	 * the lookup order.
	 */
	private final static HashMap<String, Object[][]> customURLpatternMap =new HashMap<String, Object[][]>();
	private final static ArrayList<String> orderedCPCList = new ArrayList<String>();
	
	/**
	 * The same pair for key-business entries, read only by the five-argument getGroupedURLPattern.
	 */
	private final static HashMap<String, Object[][]> KBcustomURLpatternMap =new HashMap<String, Object[][]>();
	private final static ArrayList<String> KBorderedCPCList = new ArrayList<String>();
	
	/**
	 * Set by the no-argument readCPCProps and read by isValid.
	 */
	private static File cpcPropsFile = null;
	/**
	 * Stays -1 until isValid first succeeds.
	 */
	private static long lastModifiedTime = -1;



	/**
	 * Empties both sets. Only the one-argument getCustomConfiguredPatternMap calls this, so the
	 * four-argument overload adds to whatever is already loaded.
	 */
	private static final void clearConfig() {
		customURLpatternMap.clear();
		orderedCPCList.clear();
		KBcustomURLpatternMap.clear();
		KBorderedCPCList.clear();
		BTMLog.logger.info("[CPC Manager] - Clearing all the CPC configuration ");
	}
	
	/**
	 * Reads cpcPropsFile, so readCPCProps() must have run first. On success it records the file's
	 * current modification time for getLastModifiedTime.
	 */
	public static boolean isValid(){
		boolean valudFile=PropsManager.isPropsFileValid(cpcPropsFile);
		if(valudFile){
			lastModifiedTime = cpcPropsFile.lastModified();
		}
		return valudFile;
	}
	
	public static final long getLastModifiedTime() {
		return lastModifiedTime;
	}

	/**
	 * Loads the CPC properties from the agent home directory.
	 * @return Properties
	 */
	public static Properties readCPCProps() {
		Properties props = new Properties();
		String cpcConfigFileName = PropsManager.EG_BTM_HOME + "/" + CPC_PROPS_FILE_NAME;
		// Recorded before the read, so isValid checks this path even when loading fails.
		cpcPropsFile = new File(cpcConfigFileName);		
		// A missing or unreadable file is only logged and props stays empty, so callers always get
		// a non-null object.
		try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(cpcConfigFileName))) {
			props.load(in);
		} catch (FileNotFoundException fne) {
			BTMLog.logger.warn("[PROPERTIES] {}  is not available ", cpcConfigFileName);
		} catch (IOException ie) {
			BTMLog.logger.warn( "[PROPERTIES]  {}  is not available", cpcConfigFileName);
		}

		return props;
	}


	/**
	 * Loads the CPC properties from the given file.
	 * @return Properties
	 */
	public static Properties readCPCProps(String fileName ) {
		// Works like the no-argument form but for any path. It does not set cpcPropsFile, so
		// isValid and lastModifiedTime ignore this file.
		Properties props = new Properties();
		File file  = new File(fileName);
		try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(fileName))) {
			props.load(in);
		} catch (FileNotFoundException fne) {
			BTMLog.logger.warn("[PROPERTIES] {}  is not available ", fileName);
		} catch (IOException ie) {
			BTMLog.logger.warn( "[PROPERTIES]  {}  is not available", fileName);
		}

		return props;
	}
	
	

	/**
	 * Rebuilds both sets from props: it clears them, lets PropsManager process the common GUID
	 * file, then parses every key that starts with "CPC". A value must look like
	 * "name[~#~desc]~!~rules". An entry is skipped when its name before "~!~" is empty, when its
	 * rule part is empty, or when its key suffix is neither KB nor B.
	 */
	public static final void getCustomConfiguredPatternMap(final Properties props) {

		clearConfig();
		
		// Runs after clearConfig, so anything it registers is not wiped. Because duplicate names
		// are rejected below, any name it registers takes precedence over the same name in props.
		if(PropsManager.isCommonGuidPropsFileAvailable()) {
			PropsManager.processCpcConfigsFromGuidPropsFile();
		}
		
		if (props != null && props.size() > 0) {
			// Properties iterates in hash order, not file order. When two keys give the same name,
			// which one is kept, and the list order, do not follow their order in the file.
			for (Iterator<Object> itr = props.keySet().iterator(); itr.hasNext();) {
				final String property = (String) itr.next(); 
				if (property != null && property.startsWith(CPC_PREFIX)) {
					boolean isKeybusiness = false;
					String value = props.getProperty(property);
					BTMLog.logger.debug("[CPC Manager] - Property & Value {} : {} ", property, value);
					// Key "CPC1#KB" selects key business, "CPC1#B" business, and "CPC1#X" is
					// skipped; a key without '#' counts as business.
					int indexOf = property.indexOf("#");
					if (indexOf > 0) {
						String substring = property.substring(indexOf + 1);
						if( substring != null) {
							if(KB.equalsIgnoreCase(substring)){
								isKeybusiness=true;
							}else if(! B.equalsIgnoreCase(substring)){
								continue;
							}
						}
					}
							
					// Requiring indexOf > 0 also rejects a value that starts with the separator,
					// since its name would be empty.
					indexOf = value.indexOf(urlSeparator);
					if (indexOf > 0) {
						String customApplicationName = value.substring(0, indexOf);
						// For "orders~#~Order pages~!~US=2" the name becomes "orders".
						int lastIndexOf2 = customApplicationName.indexOf(urlDescSeparator);
						if( lastIndexOf2 > 0) {
							customApplicationName = customApplicationName.substring(0, lastIndexOf2);
						}
						
						// The first entry for a name wins; later duplicates are logged and
						// dropped, which keeps each map and list in step.
						if(isKeybusiness){
							if(KBorderedCPCList.contains(customApplicationName)){
								BTMLog.logger.warn("[CPC Manager] - Already {} is exists in the Key Business CPC List {} ", customApplicationName, KBorderedCPCList);
								continue;
							}
						} else {
							if (orderedCPCList.contains(customApplicationName)) {
								BTMLog.logger.warn("[CPC Manager] - Already {} is exists in the CPC List {} ", customApplicationName, orderedCPCList);
								continue;
							}
						}
						String pattern = value.substring(indexOf + URL_SEP_LENGTH);

						if (pattern != null && pattern.length() > 0) {
							Object[][] configuredPatternArray = getCustomConfiguredPatternArray(pattern);
							if (configuredPatternArray != null) {
								// The map and list are updated together; getDynamicPattern relies
								// on this when it fetches the array for a matched name.
								if(isKeybusiness){
									KBcustomURLpatternMap.put(customApplicationName, configuredPatternArray);
									KBorderedCPCList.add(customApplicationName);
								} else {
									customURLpatternMap.put(customApplicationName, configuredPatternArray);
									orderedCPCList.add(customApplicationName);
								}
							}
						}
					}
				}
			}
		}
		BTMLog.logger.info("[CPC Manager] - Configured URL List for Businees : {} ", orderedCPCList);
		BTMLog.logger.info("[CPC Manager] - Configured URL List for Businees  & its Values : {} ", customURLpatternMap);
		BTMLog.logger.info("[CPC Manager] - Configured URL List for KeyBusiness : {} ", KBorderedCPCList);
		BTMLog.logger.info("[CPC Manager] - Configured URL List for KeyBusiness & its Values : {} ", KBcustomURLpatternMap);
	}
	
	/**
	 * Adds entries from a shared properties set without clearing the existing ones.
	 * cpcCommonPropKey holds measure IDs joined by "~|~", and each ID appended to eachLineFormat
	 * gives the key of a value in the same "name[~#~desc]~!~rules" form. keyBusiness picks the
	 * target set for every entry, so no '#' suffix is read here. IDs whose key is missing are
	 * skipped.
	 */
	public static final void getCustomConfiguredPatternMap(final Properties props, final String cpcCommonPropKey, final String eachLineFormat, boolean keyBusiness) {
		
		if (props != null && props.size() > 0) {
			String propertyValue = props.getProperty(cpcCommonPropKey, null);
			if(propertyValue == null) return;
				
			// String.split takes a regex, so the escapes match the literal three-character
			// sequence, unlike the tokenizer used for rules: "m1~|~m2" gives [m1, m2].
			String[] cpcMeasurementNames = propertyValue.split("\\~\\|\\~"); //Splitting the CPCs based on the separator ~|~
			if(cpcMeasurementNames == null)
				cpcMeasurementNames = new String[]{propertyValue};

			int lengthOfCpcMeasures = cpcMeasurementNames.length;

			if(BTMLog.logger.isDebugEnabled())
				BTMLog.logger.debug("[CPC Manager] Common Props - CPC Measure IDs: " + Arrays.toString(cpcMeasurementNames));

			for(int i=0; i < lengthOfCpcMeasures; i++) {
				
				final String eachPropertyToProcess = cpcMeasurementNames[i];

				// For example, eachLineFormat "X_" and ID "m1" give the key "X_m1".
				final String commonPropertyKey = eachLineFormat + eachPropertyToProcess; //Appending the custom props PREFIX to the measurement id
				String value = props.getProperty(commonPropertyKey, null);

				BTMLog.logger.debug("[CPC Manager] - Property & Value {} : {} ", commonPropertyKey, value);

				if(value == null) continue; 
								
				int indexOf = value.indexOf(urlSeparator);
				if (indexOf > 0) {

					String customApplicationName = value.substring(0, indexOf);

					int lastIndexOf2 = customApplicationName.indexOf(urlDescSeparator);
					if( lastIndexOf2 > 0) {
						customApplicationName = customApplicationName.substring(0, lastIndexOf2);
					}
					if(keyBusiness){
						if(KBorderedCPCList.contains(customApplicationName)){
							BTMLog.logger.warn("[CPC Manager] - Already {} is exists in the Key Business CPC List {} ", customApplicationName, KBorderedCPCList);
						} else {
							String pattern = value.substring(indexOf + URL_SEP_LENGTH);

							if (pattern != null && pattern.length() > 0) {
								Object[][] configuredPatternArray = getCustomConfiguredPatternArray(pattern);
								if (configuredPatternArray != null) {
									KBcustomURLpatternMap.put(customApplicationName, configuredPatternArray);
									KBorderedCPCList.add(customApplicationName);							
								}
							}
						}
					} else {
						if (orderedCPCList.contains(customApplicationName)) {
							BTMLog.logger.warn("[CPC Manager] - Already {} is exists in the CPC List {} ", customApplicationName, orderedCPCList);							
						} else {
							String pattern = value.substring(indexOf + URL_SEP_LENGTH);

							if (pattern != null && pattern.length() > 0) {
								Object[][] configuredPatternArray = getCustomConfiguredPatternArray(pattern);
								if (configuredPatternArray != null) {
									customURLpatternMap.put(customApplicationName, configuredPatternArray);
									orderedCPCList.add(customApplicationName);										
								}
							}
						}
					}
				}			
			}	//For CPCMeasurementsID List

		}	

		if( !keyBusiness) {
			BTMLog.logger.info("[CPC Manager] - Common Props - Configured URL List for Businees : {} ", orderedCPCList);
			BTMLog.logger.info("[CPC Manager] - Common Props - Configured URL List for Businees  & its Values : {} ", customURLpatternMap);
		} else {
			BTMLog.logger.info("[CPC Manager] - Common Props - Configured URL List for KeyBusiness : {} ", KBorderedCPCList);
			BTMLog.logger.info("[CPC Manager] - Common Props - Configured URL List for KeyBusiness & its Values : {} ", KBcustomURLpatternMap);
		}

	}

	/**
	 * Turns rules such as "US=2~|~HP_id-(\\d+)=ref" into {CPCType[], keywords[], regexes[]}, all
	 * indexed by rule position. A token with no '=' after its first character, or with an unknown
	 * key, leaves a null type at its index, and getDynamicPattern skips it. The regex array stays
	 * null unless at least one rule carries a regex. Since the tokenizer splits on each '~' and
	 * '|', neither character can appear in a regex or keyword.
	 */
	private static Object[][] getCustomConfiguredPatternArray(final String pattern) {
		if (pattern.length() > 0) {
			final StringTokenizer st = new StringTokenizer(pattern, fieldSeparator);

			final int countTokens = st.countTokens();
			final CPCType[] keyTypeArray = new CPCType[countTokens];
			final String[] keyWordArray = new String[countTokens];

			String[] paramStringArray = null;

			String actualKeyword;
			for (int i = 0; i < countTokens; i++) {
				String value = st.nextToken();
				// Splitting at the last '=' lets a regex in the key contain '=', but the keyword
				// after it cannot.
				final int lastIndexOf = value.lastIndexOf("=");
				if (lastIndexOf > 0) {
					final String key = value.substring(0, lastIndexOf);
					value = value.substring(lastIndexOf + 1);
					if (key.startsWith(HP_STRING)) {
						actualKeyword = value;
						if (key.startsWith(HP_STRING_)) {
							// For "HP_id-(\\d+)" this leaves "id-(\\d+)"; a bare "HP" leaves no
							// regex, and the raw value is used.
							String remaining = key.substring(3);
							if (remaining != null && remaining.length() > 0) {
								if (paramStringArray == null) {
									paramStringArray = new String[countTokens];
								}
								paramStringArray[i] = remaining;
							}
						}
						keyWordArray[i] = actualKeyword;
						keyTypeArray[i] = CPCType.HP;
					} else if (key.equals(US_STRING)) {
						keyWordArray[i] = value;
						keyTypeArray[i] = CPCType.US;
					} else if (key.startsWith(HD_STRING)) {
						actualKeyword = value;
						if (key.startsWith(HD_STRING_)) {
							String remaining = key.substring(3);
							if (remaining != null && remaining.length() > 0) {
								if (paramStringArray == null) {
									paramStringArray = new String[countTokens];
								}
								paramStringArray[i] = remaining;
							}
						}
						keyWordArray[i] = actualKeyword;
						keyTypeArray[i] = CPCType.HD;
					} else if (key.startsWith(CK_STRING)) {
						actualKeyword = value;
						if (key.startsWith(CK_STRING_)) {
							String remaining = key.substring(3);
							if (remaining != null && remaining.length() > 0) {
								if (paramStringArray == null) {
									paramStringArray = new String[countTokens];
								}
								paramStringArray[i] = remaining;
							}
						}
						keyWordArray[i] = actualKeyword;
						keyTypeArray[i] = CPCType.CK;
					}

				}
			}

			// getDynamicPattern reads these by position: types at 0, keywords at 1, regexes
			// (possibly null) at 2.
			final Object[][] result = new Object[][] { keyTypeArray, keyWordArray, paramStringArray };

			BTMLog.logger.info("[CPC Manager] - Configured Datas : {} QueryParam Array : {} Matcher Array : {} Regex.Pattern Array : {} ", pattern, keyWordArray != null ? Arrays.asList(keyWordArray)
					: null, keyTypeArray != null ? Arrays.asList(keyTypeArray) : null, paramStringArray != null ? Arrays.asList(paramStringArray) : null);
			return result;
		}
		return  (Object[][]) null;
	}

	/**
	 * Returns the first name, in list order, whose pattern matches the URL under
	 * BTMUtils.patternMatch, or null if none does. An earlier entry shadows any later one that
	 * also matches.
	 */
	private final static String getCPCPattern(final String requestUrl, final ArrayList cpcList) {
		String configuredPattern = null;
		for (int i = 0; i < cpcList.size(); i++) {
			final String configurationPattern = (String) cpcList.get(i);
			if (BTMUtils.patternMatch(requestUrl, configurationPattern)) {
				BTMLog.logger.debug("[CPC Manager] CPC Pattern matches for the URL : {} & Pattern is : {} ", requestUrl, configurationPattern);
				configuredPattern = configurationPattern;
				break;
			}
		}

		return configuredPattern;

	}
	/**
	 * Key-business lookup: returns null when no key-business name matches. When a name matches but
	 * no rule produces a segment, it returns defPattern instead.
	 */
	public static final String getGroupedURLPattern(final String requestUrl, final String queryString, final Map parameterValues, final Hashtable headers, String defPattern) {
		String pattern = null;
		final String configuredPattern = getCPCPattern(requestUrl, KBorderedCPCList);
		if (configuredPattern == null){
			return pattern;
		}
		final Object[][] customArray = KBcustomURLpatternMap.get(configuredPattern);
		pattern = getDynamicPattern(customArray, configuredPattern, requestUrl, queryString, parameterValues, headers);
		if(pattern == null || pattern.length() == 0)
			pattern = defPattern;
		return pattern;
	}
	/**
	 * Business lookup: returns null both when no name matches and when a name matches but none of
	 * its rules yields a segment.
	 */
	public static final String getGroupedURLPattern(final String requestUrl, final String queryString, final Map parameterValues, final Hashtable headers) {
		String pattern = null;
		final String configuredPattern = getCPCPattern(requestUrl, orderedCPCList);
		if (configuredPattern == null){
			return pattern;
		}
		final Object[][] customArray = customURLpatternMap.get(configuredPattern);
		pattern = getDynamicPattern(customArray, configuredPattern, requestUrl, queryString, parameterValues, headers);
		return pattern;
	}

	/**
	 * Runs each rule in order and appends "/" plus a segment for every rule whose source has a
	 * value. Rules with no value add nothing, and an empty result becomes null. For example, URL
	 * "/shop/cart/view" with rules US=2 and HP=id, where id=7, gives "/cart/7".
	 */
	private static String getDynamicPattern(final Object[][] customArray, final String configuredPattern, final String requestURL, final String queryString, final Map parameterValues, final Hashtable headers) {
		String pattern = null;

		final CPCType[] keyTypes = (CPCType[]) customArray[0];
		final StringBuilder builder = new StringBuilder();
		if (keyTypes != null && keyTypes.length > 0) {
			final String[] keyWords = (String[]) customArray[1];
			final String[] paramStringArray = (String[]) customArray[2];
			StringBuilder regexResult;

			// The URL split and the cookie parse are done lazily, at most once per call, and
			// shared by all rules of that kind.
			HashMap requestCookiesMap = null;
			String[] requestURLSplit = null;

			boolean urlSplitDone = false;
			boolean cookiesDone = false;

			for (int i = 0; i < keyTypes.length; i++) {
				String keyWord = keyWords[i];
				String paramString = null;
				if (paramStringArray != null) {
					paramString = paramStringArray[i];
				}
				CPCType cpcType = keyTypes[i];
				if (cpcType == null) {
					continue;
				}
				switch (cpcType) {
					case HP:
						if (parameterValues != null) {
							// Parameter values are expected as String arrays; only the first value
							// is used.
							String[] value = (String[]) parameterValues.get(keyWord);
							if (value != null && value.length > 0) {
								String string = value[0];
								if (paramString != null) {
									regexResult = getRegexResult(paramString, string, keyTypes[i]);
									builder.append(regexResult);
								} else {
									builder.append(CUSTOM_SEGMENT_BUILDER).append(string);
								}
							}
						}
						break;
					case US:
						if (!urlSplitDone) {
							requestURLSplit = splitURL(requestURL);
							urlSplitDone = true;
						}
						int index = -1;
						try {
							// The index is 1-based: "US=2" on [shop, cart, view] gives "cart". An
							// index of 0, or one past the end, raises
							// ArrayIndexOutOfBoundsException and the rule is skipped; a
							// non-numeric keyword is logged as a parsing error.
							index = Integer.parseInt(keyWord);
							try {
								String string = requestURLSplit[index - 1];
								builder.append(CUSTOM_SEGMENT_BUILDER).append(string);
							} catch (ArrayIndexOutOfBoundsException aie) {
								// segment index beyond the URL: skip it
							}
						} catch (Exception e) {
							BTMLog.logger.error("[CPC Manager] - Parsing Error", e);
						}
						break;
					case HD:
						if (headers != null) {
							// The header lookup is an exact, case-sensitive key match on the
							// Hashtable.
							String value = (String) headers.get(keyWord);
							if (value != null) {
								if (paramString != null) {
									regexResult = getRegexResult(paramString, value, keyTypes[i]);
									builder.append(regexResult);
								} else {
									builder.append(CUSTOM_SEGMENT_BUILDER).append(value);
								}
							}
						}
						break;
					case CK:
						if (!cookiesDone) {
							// Cookies come only from a header stored under the lowercase key
							// "cookie".
							requestCookiesMap = splitCookies(headers);
							cookiesDone = true;
						}
						if (requestCookiesMap != null) {
							String value = (String) requestCookiesMap.get(keyWord);
							if (value != null) {
								if (paramString != null) {
									regexResult = getRegexResult(paramString, value, keyTypes[i]);
									builder.append(regexResult);
								} else {
									builder.append(CUSTOM_SEGMENT_BUILDER).append(value);
								}
							}
						}

						break;
				}
			}
		}

		if (builder.length() > 0) {
			pattern = builder.toString();
			BTMLog.logger.info("[CPC Manager] - Found CPC Pattern for the URL : {} & it's result : {} ", requestURL, pattern);
		}

		return pattern;
	}
	private static String[] splitURL(final String requestURL) {
		// StringTokenizer drops empty tokens, so "/a//b/" gives [a, b], and a leading slash does
		// not shift the indexes.
		final StringTokenizer st = new StringTokenizer(requestURL, "/");
		final int countTokens = st.countTokens();
		final String[] result = new String[countTokens];
		for (int i = 0; i < countTokens; i++) {
			result[i] = st.nextToken();
		}
		return result;
	}
	/**
	 * Parses "name=value" pairs separated by ';'. Names are not trimmed, so "a=1; b=2" gives the
	 * keys "a" and " b". For "t=x=y" the value is "x", and pairs with no value are skipped.
	 * Returns null when there are no headers or no cookie header.
	 */
	private static HashMap splitCookies(Hashtable requestHeaders) {
		HashMap requestCookies = null;
		if (requestHeaders != null) {
			String requestCookiesString = (String) requestHeaders.get("cookie");
			if (requestCookiesString != null) {
				requestCookies = new HashMap();
				String[] elems = requestCookiesString.split(";");
				for (int i = 0; i < elems.length; i++) {
					String[] eles_ = elems[i].split("=");
					if (eles_ != null && eles_.length >= 2) {
						requestCookies.put(eles_[0], eles_[1]);
					}
				}
			}
		}
		return requestCookies;
	}


	/**
	 * Applies a rule's regex with find() and appends "/" plus capture group 1 of the first match;
	 * with no match, the whole input is appended. A regex that fails to compile, or has no group
	 * 1, throws; this is logged and also falls back to the whole input. For example, "id-(\\d+)"
	 * on "id-42x" gives "/42". The regex is compiled on every call.
	 */
	private static StringBuilder getRegexResult(final String paramString, final String requestUrl, final CPCType cpcType) {
        StringBuilder builder = new StringBuilder();
        try {			       			        
        	Pattern regexPattern =  Pattern.compile(paramString);
        	Matcher matcher = regexPattern.matcher(requestUrl);
			if(matcher.find()){
				String extractedString =  matcher.group(1); 
            	builder.append(CUSTOM_SEGMENT_BUILDER).append(extractedString);
			}else{
 				builder.append(CUSTOM_SEGMENT_BUILDER).append(requestUrl);
			}
        } catch (Exception e) {
			BTMLog.logger.error("[CPC Manager] - Exception occured during RegEx.apply on {} of {} & Regex.Pattern {} ", requestUrl, cpcType, paramString, e);
            builder.append(CUSTOM_SEGMENT_BUILDER).append(requestUrl);
		}

		return builder;
	}

	private static Map<String, String> splitQuery(final String query, final String reqUrl) throws UnsupportedEncodingException {
		final Map<String, String> query_pairs = new HashMap<String, String>();
		final String[] pairs = query.split("&");
		try {
			for (final String pair : pairs) {
				final int idx = pair.indexOf("=");
				query_pairs.put(URLDecoder.decode(pair.substring(0, idx), "UTF-8"), URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
			}
		} catch (Exception e) {
			BTMLog.logger.warn("[CPC Manager] - Unable to parse the QueryString {} : for the URL {} ", query, reqUrl);

		}
		return query_pairs;
	}

	/**
	 * True when at least one key-business entry is loaded.
	 */
	static final boolean isKeyConfigurationExists() {
		boolean exists = false;
		if(KBorderedCPCList.size() > 0){
			exists = true;
		}
		return exists;
	}
	
	/**
	 * True when at least one business entry is loaded.
	 */
	static final boolean isConfigurationExists() {
		boolean exists = false;
		if(orderedCPCList.size() > 0){
			exists = true;
		}
		return exists;
	}

}
