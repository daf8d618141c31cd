package belbeVel;

/**
 * Where a point lies on a rectangular region: an edge, a corner, the centre, or eUnk when outside.
 */
public enum Edges {
	eTop, eBottom, eLeft, eRight, eTopLeft, eBottomLeft, eTopRight, eBottomRight, eCentre, eUnk
}
