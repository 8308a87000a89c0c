package com.valdaza.boot.logos.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valdaza.download.util.NetworkUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Needs the stand-in server (README: sh stubs/servers mvn -B test). */
@RunWith(RobolectricTestRunner.class)
public class BootLogoManifestReaderTest {

	@Test
	public void aManifestThatCannotBeReadGivesNoLogos() {
		String missing = "http://logos.example/boot-logo-changer/manifests/missing-logos.js";
		assertEquals("", NetworkUtil.readFromUrl(missing));
		assertTrue(BootLogoManifestReader.getBootLogos(missing).isEmpty());
		assertTrue(BootLogoManifestReader.getBootLogos("http://127.0.0.1:1/logos.js").isEmpty());
	}
}
