package org.sysavex.parser;

/**
 * A class with int, float and boolean fields for XmlParserGeneratorTest.
 */
public class Reading {
	private int count;
	private float ratio;
	private boolean valid;

	public int getCount() { return count; }
	public void setCount(int count) { this.count = count; }
	public float getRatio() { return ratio; }
	public void setRatio(float ratio) { this.ratio = ratio; }
	public boolean getValid() { return valid; }
	public void setValid(boolean valid) { this.valid = valid; }
}
