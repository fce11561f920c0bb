/*
 * Holds two separate helpers. One returns the installed package's version code, or 0 when the
 * package manager cannot find the app's own package. The other makes a fresh namespace-aware SAX
 * parser on each call.
 */
package com.prilelia.android.foundation;

import android.content.Context;
import android.content.pm.PackageManager;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

/**
 * The installed build and the XML parser the CalDAV responses are read with.
 */
public class AppBuildInfo {

	/** The version code of the installed package, 0 if it cannot be read. */
	public static int getBuildNumber(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	/** A namespace-aware SAX parser: the handlers match on namespace uri and local name. */
	public static SAXParser createSaxParser() throws ParserConfigurationException, SAXException {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// Without this setting, startElement gets an empty namespace uri and local name, so
		// handlers matching on them would find nothing.
		factory.setNamespaceAware(true);
		return factory.newSAXParser();
	}
}
