/*
 * Holds H.264 4x4 and 8x8 scaling lists as public arrays.
 */
package org.jcodec.codecs.h264.io.model;

public class ScalingMatrix {
	
	public ScalingList[] scalingList4x4;
	public ScalingList[] scalingList8x8;
	
}
