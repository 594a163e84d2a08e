/* Stand-in for com.lanbetec.media.GridLayoutInterface, the layout of the 3-D gallery's grid. */
package com.lanbetec.media;

public class GridLayoutInterface {

	public GridLayoutInterface(int numRows) {
	}
}
