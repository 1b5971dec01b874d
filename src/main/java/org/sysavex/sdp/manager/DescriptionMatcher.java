package org.sysavex.sdp.manager;

import org.apache.regexp.RE;

import org.sysavex.sdp.data.ResourceDescription;
import org.sysavex.sdp.data.ResourceParam;
import org.sysavex.utils.IbiLoggerInterface;
import org.sysavex.utils.Log;
import org.sysavex.utils.StringUtils;

/**
 * Tiny class to help in sdp matching
 */
public final class DescriptionMatcher {

	/** local logging instance */
	private final static IbiLoggerInterface LOG = Log
			.getLog(DescriptionMatcher.class.getName());

	/** Date format */
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss:SSS";

	/**
	 * Hidden constructor
	 */
	private DescriptionMatcher() {
	}

	/**
	 * Returns true if both descriptions are matching together this means that
	 * request argument shall be same or a subset of second argument.
	 * 
	 * @param request
	 *            requested description
	 * @param descr
	 *            description to check against the request
	 * @return true if both descriptions are matching together
	 */
	public static boolean matches(ResourceDescription request,
			ResourceDescription descr) {
		// Request fields act as patterns against the description fields. Any exception, such as
		// one from a null field, counts as no match.
		try {
			if (!matchAttributes(request.getUID(), descr.getUID()))
				return false;

			if (!matchAttributes(request.getOwner(), descr.getOwner()))
				return false;

			if (!matchAttributes(request.getResName(), descr.getResName()))
				return false;

			if (!matchAttributes(request.getResType(), descr.getResType()))
				return false;

			if (!matchAttributes(request.getChecksum(), descr.getChecksum()))
				return false;

			// check version from requester
			if (request.getVersion() > 0)
				if (request.getVersion() != descr.getVersion()) {
					// A request version of zero or less accepts any description version.
					return false;
				}

			if (request.getParams() != null) {
				ResourceParam[] params = request.getParams();
				for (int x = 0; x < params.length; x++) {
					ResourceParam reqPar = params[x];
					if (reqPar == null)
						return false; // null request argument -> no match
					if (reqPar.getName() == null)
						return false; // null request param name
					if (reqPar.getValue() == null)
						return false; // null request param value

					// remote description must match all request params
					boolean found = false;
					// Every request parameter needs at least one description parameter whose name
					// and value both match. Extra description parameters are ignored.
					ResourceParam[] params2 = descr.getParams();
					for (int y = 0; y < params2.length; y++) {
						ResourceParam descPar = params2[y];
						// Parameters after the first null description parameter are never checked,
						// so they can never satisfy the request.
						if (descPar == null || descPar.getName() == null
								|| descPar.getValue() == null)
							break; // null description param -> stop scanning
						if (reqPar.getName().equals(descPar.getName())
								|| matchAttributes(reqPar.getName(),
										descPar.getName()))
							if (matchAttributes(reqPar.getValue(), descPar
									.getValue())) {
								found = true;
							}
					}
					if (!found)
						return false;
				}
			}
			return true;
		} catch (Exception e) {
			if (Log.DEBUG_MODE)
				LOG.error("Invalid argument/description");
			return false;
		}
	}

	/**
	 * Return true if both attributes match, the attribute matching policy is
	 * - one attribute true * : regular expression, e.g. *[0-9] -> match string containing a digit
	 * - one attribute true $+number, e.g. $+100 -> match int values after 100
	 * - one attribute true $-number, e.g. $-100 -> match int values before 100
	 * - one attribute true $= number, e.g. $=200 -> match int values equals to 200 
	 * - one attribute true > value, e.g. >100 -> match values superior or equal to 100 
	 * - one attribute true = value, e.g. =100 -> match values equals to 100 
	 * - one attribute true < value, e.g. <100 -> match values inferior or equal to 100 
	 * - location hints (@=, @+, @-) never match
	 * - Match String in other cases
	 * 
	 * @param reqAttribute
	 *            requested attribute pattern
	 * @param descAttribute
	 *            attribute value to check
	 * @return true if both attributes match
	 */
	private static boolean matchAttributes(String reqAttribute,
			String descAttribute) {
		String regExpression = null;
		// Zero marks an unset bound, so $+0, $=0 and $-0 fall through every branch and never
		// match.
		long beforeDate = 0;
		long eqDate = 0;
		long afterDate = 0;
		Float supValue = null;
		Float infValue = null;
		Float eqValue = null;
		String inLocation = null;
		String eqLocation = null;
		String outLocation = null;
		try {
			// The class may repeat zero times, so an empty or null request field accepts any
			// non-null value.
			if (reqAttribute == null || reqAttribute.equals(""))
				regExpression = "[.\r\n]*";
			else if (reqAttribute.startsWith("*"))
				regExpression = reqAttribute.substring(1);
			else if (reqAttribute.startsWith("$+"))
				afterDate = Long.parseLong(reqAttribute.substring(2));
			else if (reqAttribute.startsWith("$="))
				eqDate = Long.parseLong(reqAttribute.substring(2));
			else if (reqAttribute.startsWith("$-"))
				beforeDate = Long.parseLong(reqAttribute.substring(2));
			else if (reqAttribute.startsWith(">"))
				supValue = Float.valueOf(reqAttribute.substring(1));
			else if (reqAttribute.startsWith("="))
				eqValue = Float.valueOf(reqAttribute.substring(1));
			else if (reqAttribute.startsWith("<"))
				infValue = Float.valueOf(reqAttribute.substring(1));
			else if (reqAttribute.startsWith("@+"))
				outLocation = reqAttribute.substring(2);
			else if (reqAttribute.startsWith("@="))
				eqLocation = reqAttribute.substring(2);
			else if (reqAttribute.startsWith("@-"))
				inLocation = reqAttribute.substring(2);
			else {
				// Plain values are escaped and anchored, so they must equal the whole description
				// field.
				reqAttribute = StringUtils.escapeRegExpChar(reqAttribute);
				regExpression = "^" + reqAttribute + "$";
			}

			// perform matching
			if (regExpression != null) {
				// Patterns after * are used raw and unanchored, so *abc matches any value that
				// contains abc.
				RE reMatch = new RE(regExpression);
				return reMatch.match(descAttribute);
			} else if (beforeDate != 0)
				return Long.parseLong(descAttribute) < beforeDate;
			else if (afterDate != 0)
				return Long.parseLong(descAttribute) > afterDate;
			else if (eqDate != 0)
				return Long.parseLong(descAttribute) == eqDate;
			else if (supValue != null) {
				// > and < include the bound while $+ and $- exclude it, so >100 accepts 100 but
				// $+100 does not.
				return Float.valueOf(descAttribute) >= supValue;
			} else if (eqValue != null) {
				// A description value that does not parse as a number throws, and the result is
				// false.
				return Float.valueOf(descAttribute).floatValue() == eqValue.floatValue();
			} else if (infValue != null) {
				return Float.valueOf(descAttribute) <= infValue;
			}
			// location hints are parsed but not matched

			return false;
		} catch (Exception e) {
			return false;
		}
	}
}
