package org.sysavex.platform.calendar.data;

/**
 * A color given by its red, green, blue and alpha components (0.0 to 1.0)
 */
public class Color {

	private float red;
	private float green;
	private float blue;
	private float alpha;

	/**
	 * @param red the red component
	 * @param green the green component
	 * @param blue the blue component
	 * @param alpha the alpha component
	 */
	public Color(float red, float green, float blue, float alpha) {
		this.red = red;
		this.green = green;
		this.blue = blue;
		this.alpha = alpha;
	}

	/**
	 * @return Returns the red component.
	 */
	public float getRed() {
		return this.red;
	}

	/**
	 * @return Returns the green component.
	 */
	public float getGreen() {
		return this.green;
	}

	/**
	 * @return Returns the blue component.
	 */
	public float getBlue() {
		return this.blue;
	}

	/**
	 * @return Returns the alpha component.
	 */
	public float getAlpha() {
		return this.alpha;
	}
}
