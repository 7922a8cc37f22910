/*
 * Decides whether a response body is HTML by looking at its leading tags, and records the result
 * on the request identifier. checkTag first resolves the response content type while it is still
 * UNKNOWN, and stops if it is NOT_TEXT_HTML. It then strips a leading comment, XML declaration and
 * "<!>" marker, and checks the first real tag. printWriterHelper then assigns a TAGS value from
 * doctype, html or body markers. Text before the first '<' is dropped through recursion, and a
 * chunk with no '<' goes to the template builder when one exists.
 */
package com.eg.agent.trace.utils;

import com.eg.jtm.BTMLog;
import com.eg.jtm.RequestIdentifier;

public class HtmlTagChecker {

	public static void checkTag(final RequestIdentifier reqIdentifier, final String data) {
		String requestURL = reqIdentifier.getRequestURL();
		Object responseObj = reqIdentifier.getResponseObject();

		// The content type is looked up only while it is UNKNOWN, so later chunks of the same
		// response reuse the stored value.
		if (responseObj != null && reqIdentifier.getContentType() == RequestIdentifier.ContentType.UNKNOWN) {
			try {
				String contentType = TraceUtils.getResponseContentType(responseObj, requestURL);
				// With no content type the call returns before any tag checks and the type stays
				// UNKNOWN, so the next chunk tries again.
				if (contentType == null) {
					return;
				}

				BTMLog.logger.debug("Content-Type is : {}  for the URL {} ", contentType, requestURL);

				if (contentType != null) {
					if (contentType.indexOf("text/html") != -1) {
						reqIdentifier.setContentType(RequestIdentifier.ContentType.TEXT_HTML, contentType);
						BTMLog.logger.debug("Assiging TEXT_HTML, since content-type is : {} for the URL : {} ",
								contentType, requestURL);
					} else {
						reqIdentifier.setContentType(RequestIdentifier.ContentType.NOT_TEXT_HTML, contentType);
						BTMLog.logger.debug("Assiging NOT_TEXT_HTML, since content-type is : {} for the URL : {}",
								contentType, requestURL);
					}
				} else {
					reqIdentifier.setContentType(RequestIdentifier.ContentType.UNKNOWN, null);
					BTMLog.logger.debug("Assiging UNKNOWN, since content-type is : {} for the URL : {} ", contentType,
							requestURL);
				}
			} catch (Exception e) {
				// On failure the content type stays UNKNOWN and this chunk is not tag-checked.
				BTMLog.logger.warn("Exception occured while finding the Content-Type of the Response {}", e);
				return;
			}
		}

		// Only NOT_TEXT_HTML stops here; TEXT_HTML, and UNKNOWN when there is no response object,
		// go on to the tag checks.
		if (reqIdentifier.getContentType() == RequestIdentifier.ContentType.NOT_TEXT_HTML) {
			BTMLog.logger.debug("Content-Type is : {}  for the URL : {} So not checking the tags ",
					RequestIdentifier.ContentType.NOT_TEXT_HTML, requestURL);
			return;
		}

		if (data != null && data.length() > 0) {

			String tmpData = data.trim();

			if (tmpData.startsWith("<")) {
				// handle <!- for xml and html comment tag
				if (tmpData.startsWith("<!-")) {
					// For "<!-- a --><html>", "->" is at 8 and substring(10) leaves "<html>";
					// since the text starts with "<!-", a match can never be at 0.
					int index = tmpData.indexOf("->");
					if (index > 0) {
						tmpData = tmpData.substring(index + 2);
					} else { // parse error
						reqIdentifier.setTags(TAGS.PARSE_ERROR);
						BTMLog.logger.debug(
								"Assigned PARSE_ERROR for the URL : {} since html comment tag is not ended properly",
								requestURL);
						return;
					}
				}

				tmpData = tmpData.trim();
				// handle XML tag
				if (tmpData.startsWith("<?xml")) {
					// For `<?xml version="1.0"?><html>`, the text after "?>" is kept; without a
					// closing "?>" the whole response is marked PARSE_ERROR.
					int index = tmpData.indexOf("?>");
					if (index > 0) {
						tmpData = tmpData.substring(index + 2);
					} else { // parse error
						reqIdentifier.setTags(TAGS.PARSE_ERROR);
						BTMLog.logger.debug("Assigned PARSE_ERROR for the URL : {} since <?xml tag is not ended properly",
								requestURL);
						return;
					}
				}

				tmpData = tmpData.trim();
				// skip a leading <!> tag
				if (tmpData.startsWith("<!>")) {
					tmpData = tmpData.substring(3);
				}

				// Only markers so far: return without setting tags, so the next chunk is still
				// judged as the first.
				if (tmpData.length() == 0) {
					return;
				}

				// Lower-casing makes all later tag matches case-insensitive.
				tmpData = tmpData.toLowerCase().trim();
				String requestUri = (String) reqIdentifier.getRootMinfo().getProperties().get("RequestURI");
				// While no tag decision exists, the first real tag must be one of these six;
				// anything else, such as "<div", gives INITIAL_TAG_INVALID.
				if (reqIdentifier.getTags() == TAGS.UNKNOWN) { // check logic as per rule
					// check for as per initial
					if (tmpData.startsWith("<link") || tmpData.startsWith("<meta") || tmpData.startsWith("<script")
							|| tmpData.startsWith("<style") || tmpData.startsWith("<!doctype")
							|| tmpData.startsWith("<html")) {
						printWriterHelper(reqIdentifier, tmpData, requestUri);
					} else { // Illegal tag
						reqIdentifier.setTags(TAGS.INITIAL_TAG_INVALID);
						BTMLog.logger.debug("Assigned INITIAL_TAG_INVALID for the URL : {} since initial tag rule is violated",
								requestURL);
					}
				} else { // check for any tag
					printWriterHelper(reqIdentifier, tmpData, requestUri);
				}
			} else {
				// check for text before tag '<'
				// if found then ignore it and pass the rest to checkTag() recursively
				int index = tmpData.indexOf("<");
				// The text does not start with '<', so index is either -1 or above 0; for
				// "abc<html>" index is 3 and the call repeats on "<html>".
				if (index > 0) {
					checkTag(reqIdentifier, tmpData.substring(index));
				} else {
					// A chunk with no '<' at all is kept only if an earlier bare "<!doctype"
					// created the template builder.
					if (reqIdentifier.getTemplateBuilder() != null)
						reqIdentifier.getTemplateBuilder().append(tmpData);
				}
			}
		}
	}

	/**
	 * Searches the whole chunk, not just its start, in the order doctype, html, body; if none is
	 * present the tags stay unchanged.
	 */
	private static void printWriterHelper(final RequestIdentifier reqIdentifier, final String tmpDataLowerCase,
			final String requestUrl) {
		int index = tmpDataLowerCase.indexOf("<!doctype");
		if (index > -1) { // <!DOCTYPE>
			// "<!doctype html>" leaves "html>" and gives DOCTYPE_HTML. "<!doctype" at the chunk's
			// end leaves "", and the chunk is buffered for later. Any other text gives
			// DOCTYPE_NON_HTML.
			String data = tmpDataLowerCase.substring(index + "<!doctype".length()).trim();
			if (data.startsWith("html")) {
				reqIdentifier.setTags(TAGS.DOCTYPE_HTML);
				BTMLog.logger.debug("Assigned DOCTYPE_HTML for the URL : {} ", requestUrl);
			} else if (data.length() == 0) {
				// explicitly setting available data since we don't know what follows after
				// doctype
				if (reqIdentifier.getTemplateBuilder() == null)
					reqIdentifier.createNewTemplateBuilder(tmpDataLowerCase);
				else
					reqIdentifier.getTemplateBuilder().append(tmpDataLowerCase);
			} else if (data.length() > 0) {
				reqIdentifier.setTags(TAGS.DOCTYPE_NON_HTML);
				BTMLog.logger.debug("Assigned DOCTYPE_NON_HTML for the URL : {} ", requestUrl);
			}
		} else if (tmpDataLowerCase.indexOf("<html") > -1 || tmpDataLowerCase.indexOf("</html>") > -1) {
			reqIdentifier.setTags(TAGS.HTML);
			BTMLog.logger.debug("Assigned HTML for the URL : {} ", requestUrl);
		} else if (tmpDataLowerCase.indexOf("<body") > -1 || tmpDataLowerCase.indexOf("</body>") > -1) {
			reqIdentifier.setTags(TAGS.BODY);
			BTMLog.logger.debug("Assigned BODY for the URL : {} ", requestUrl);
		}
	}

	/**
	 * isTagFound is false only for UNKNOWN, and isInject is true only for HTML, BODY and
	 * DOCTYPE_HTML.
	 */
	public static enum TAGS {
		UNKNOWN {
			@Override
			public boolean isTagFound() {
				return false;
			}

			@Override
			public boolean isInject() {
				return false;
			}
		},
		HTML {
			@Override
			public boolean isTagFound() {
				return true;
			}

			@Override
			public boolean isInject() {
				return true;
			}
		},
		BODY {
			@Override
			public boolean isTagFound() {
				return true;
			}

			@Override
			public boolean isInject() {
				return true;
			}
		},
		DOCTYPE_HTML {
			@Override
			public boolean isTagFound() {
				return true;
			}

			@Override
			public boolean isInject() {
				return true;
			}
		},
		DOCTYPE_NON_HTML {
			@Override
			public boolean isTagFound() {
				return true;
			}

			@Override
			public boolean isInject() {
				return false;
			}
		},
		INITIAL_TAG_INVALID { // ILLEGAL TAG
			@Override
			public boolean isTagFound() {
				return true;
			}

			@Override
			public boolean isInject() {
				return false;
			}
		},
		PARSE_ERROR { // COMMENT OR XML TAG NOT ENDED PROPERLY
			@Override
			public boolean isTagFound() {
				return true;
			}

			@Override
			public boolean isInject() {
				return false;
			}
		},
		CHARSET_ERROR {
			@Override
			public boolean isTagFound() {
				return true;
			}

			@Override
			public boolean isInject() {
				return false;
			}
		};
		public abstract boolean isTagFound();

		public abstract boolean isInject();
	}

}
