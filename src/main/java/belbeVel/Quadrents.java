package belbeVel;

/**
 * The corners of a rectangular region: qI top-right, qII top-left, qIII bottom-left, qIV
 * bottom-right; qUnk for no corner.
 */
public enum Quadrents {
	/**
	 * Numbered anticlockwise from the top right, as mathematical quadrants are.
	 */
	qI, qII, qIII, qIV, qUnk
}
