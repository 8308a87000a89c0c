/*
 * Checks that a manifest URL that cannot be read gives an empty list, not null or an exception.
 */
package com.valdaza.boot.logos.util;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Needs the stand-in server (README: sh stubs/servers mvn -B test). */
@RunWith(RobolectricTestRunner.class)
public class BootLogoManifestReaderTest {

	@Test
	public void aManifestThatCannotBeReadGivesNoLogos() {
		assertTrue(BootLogoManifestReader.getBootLogos("https://logos.example/boot-logo-changer/manifests/missing-logos.js").isEmpty());
	}
}
