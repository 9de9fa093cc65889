/*
 * Reports whether a given artifact is switched on in an artifact code. Each public check passes
 * one Artifact type to a shared helper that reads that bit position from the code.
 */
package com.mironia.ss.app.utils;

import com.mironia.ss.app.domain.Artifact;

public class ArtifactUtil {

	public static boolean isExtraShoutEnabled(long artifactCode) {
		return isArtifactActive(artifactCode, Artifact.EXTRA_SHOUT.getType());
	}

	public static boolean isUltimateReplyEnabled(long artifacts) {
		return isArtifactActive(artifacts, Artifact.QUANTUM_REPLY.getType());
	}
	
	public static boolean isTardisEnabled(long artifacts) {
		return isArtifactActive(artifacts, Artifact.TARDIS.getType());
	}
	
	public static boolean isUssEnabled(long artifacts) {
		return isArtifactActive(artifacts, Artifact.ULTRASONIC_SCREWDRIVER.getType());
	}
	
	public static boolean isOrbitalEchoEnabled(long artifacts) {
		return isArtifactActive(artifacts, Artifact.ORBITAL_ECHO.getType());
	}
	
	// Each artifact is one bit of the code, counted from the least significant bit.
	private static boolean isArtifactActive(long artifactCode, int artifactType) {
		// The long is parsed as an int, so a code outside the int range makes parseInt throw
		// NumberFormatException.
		String bitString = Integer.toBinaryString(Integer.parseInt(String.valueOf(artifactCode)));
		// The nine leading zeros let positions past the highest set bit read as 0. For example, 5
		// gives "101", padded and reversed "101000000000", so types 0 and 2 are active and type 1
		// is not.
		bitString = "000000000" + bitString;
		String reversedBitString = new StringBuilder(bitString).reverse().toString();		
		// A type past the end of the padded string makes charAt throw rather than return false.
		return String.valueOf(reversedBitString.charAt(artifactType)).equals("1");
	}
	
	public static boolean isRangeFinderEnabled(long artifacts) {
		return isArtifactActive(artifacts, Artifact.RANGEFINDER.getType());
	}

}
