/*
 * Each name check builds a request whose only set field is the name, and a description with that
 * name plus fixed other fields, then calls DescriptionMatcher.matches. The tests pin down the rule
 * for each kind of request value: plain text, a star, a dollar followed by +, - or =, and a bare
 * >, < or =. They also cover the rules for params and versions.
 */
package org.sysavex.sdp.manager;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.sysavex.sdp.data.ResourceDescription;
import org.sysavex.sdp.data.ResourceParam;

/**
 * The matching rules of discovery: a request field against a description field.
 */
public class DescriptionMatcherTest {

	private static boolean name(String request, String value) {
		return DescriptionMatcher.matches(DiscoveryManagerTest.res(request, "", "", ""),
				DiscoveryManagerTest.res(value, "t", "p", "v"));
	}

	@Test
	public void plainValuesMatchExactlyAndEmptyMatchesAll() {
		assertTrue(name("cam.1", "cam.1"));
		assertFalse(name("cam.1", "camX1"));
		// Plain values match neither a prefix nor a different case, and regex symbols are taken
		// literally.
		assertFalse(name("cam", "cam.1"));
		assertFalse(name("Cam.1", "cam.1"));
		assertTrue(name("a+b(c)", "a+b(c)"));
		assertTrue(name("", "anything"));
	}

	@Test
	public void starIntroducesAnUnanchoredRegularExpression() {
		// The text after the star is searched anywhere in the value, and ^ anchors it to the
		// start.
		assertTrue(name("*cam[0-9]", "front-cam7-hd"));
		assertFalse(name("*cam[0-9]", "front-camera"));
		assertTrue(name("*^front", "front-cam"));
		assertFalse(name("*^front", "the front"));
	}

	@Test
	public void datesAreStrictAndNumbersIncludeTheBound() {
		// Dates compare strictly, so 1001 is after 1000 but 1000 is not; a value that is not a
		// number never matches.
		assertTrue(name("$+1000", "1001"));
		assertFalse(name("$+1000", "1000"));
		assertTrue(name("$-1000", "999"));
		assertFalse(name("$-1000", "1000"));
		assertTrue(name("$=1000", "1000"));
		assertFalse(name("$=1000", "1001"));
		assertFalse(name("$+1000", "soon"));
		// Numbers include the bound and compare by value, so 2.50 equals 2.5.
		assertTrue(name(">2.5", "2.5"));
		assertFalse(name(">2.5", "2.4"));
		assertTrue(name("<2.5", "-3"));
		assertFalse(name("<2.5", "2.6"));
		assertTrue(name("=2.5", "2.50"));
		assertFalse(name("=2.5", "two"));
		assertFalse(name("@=here", "here"));
	}

	@Test
	public void everyRequestParamNeedsAMatchingParamAndAVersionMustBeEqual() {
		ResourceDescription descr = DiscoveryManagerTest.res("n", "t", "ppm", "12");
		descr.addParam(new ResourceParam("color", "yes"), false);
		// The fourth field, ">10", matches "12" as a number.
		ResourceDescription request = DiscoveryManagerTest.res("", "", "ppm", ">10");
		assertTrue(DescriptionMatcher.matches(request, descr));
		// A param name may itself be a starred pattern, so "*^col" finds color.
		request.addParam(new ResourceParam("*^col", "yes"), false);
		assertTrue(DescriptionMatcher.matches(request, descr));
		// Every request param needs a counterpart, and an empty value does not make it optional.
		request.addParam(new ResourceParam("duplex", ""), false);
		assertFalse(DescriptionMatcher.matches(request, descr));

		request = DiscoveryManagerTest.res("", "", "ppm", "12");
		// The int version must be equal on both sides.
		request.setVersion(2);
		assertFalse(DescriptionMatcher.matches(request, descr));
		descr.setVersion(2);
		assertTrue(DescriptionMatcher.matches(request, descr));
	}
}
