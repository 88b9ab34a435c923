package de.bellero.adept2.model.timemodel.defaultimplementation;

import de.bellero.adept2.util.Tuple;

/**
 * A Triangle is a pair of a Path and a vertex. It contains three elements:
 * one vertex directly in the constructor and two as the vertices of the
 * Path.
 * 
 * 
 */
public class Triangle<N> extends Tuple<Path<N>, N> {

	/**
	 * Creates a new Triangle.
	 */
	public Triangle(N start, N middle, N end) {
		// The path runs from start to end; middle is kept apart as the second element.
		super(new Path<N>(start, end), middle);
	}

	public Triangle(Path<N> first, N second) {
		super(first, second);
	}

}
