/*
 * Starts the client from a jar that carries its dependencies as nested jars. main registers a
 * handler for rsrc: URLs and builds a class loader over the jar root plus the SWT, JOGL and
 * GlueGen jars for the current platform. It then loads KxUserStationClient through that loader and
 * calls its main by reflection.
 */
package com.cydavik.kxusgui;

import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;

import nn.pp.text.Platform;

import org.eclipse.jdt.internal.jarinjarloader.RsrcURLStreamHandlerFactory;

public class KxUserStationClientLoader {
	
	/**
	 * A name ending in a slash becomes a plain rsrc: directory URL, and any other name becomes a
	 * nested jar URL, so jogl-all.jar yields jar:rsrc:jogl-all.jar!/.
	 */
	private final static URL toResourceUrl(final String rsrc) throws MalformedURLException {
		if (rsrc.endsWith("/")) {
			return new URL("rsrc:" + rsrc);
		} else {
			return new URL("jar:rsrc:" + rsrc +"!/");
		}
	}
	
	private static String getPlatformName() {
		final String platformName;
		
		if (Platform.isWindows()) {
			platformName = "windows";
		} else if (Platform.isLinux()) {
			platformName = "linux";
		} else if (Platform.isMacOsX()) {
			platformName = "macosx";
		} else {
			throw new UnsupportedOperationException();
		}
		
		return platformName;
	}

	/**
	 * Fills a pattern with platform and architecture. On 64-bit Linux, jogl-all-natives-%s-%s.jar
	 * becomes jogl-all-natives-linux-amd64.jar, while the SWT jar name in main uses x64 instead.
	 */
	private final static String formatNativeName(final String format) {
		final String platformName = getPlatformName();
		final String archName;
		
		if (Platform.isAmd64()) {
			archName = "amd64";
		} else {
			throw new UnsupportedOperationException();
		}
		
		return String.format(format, platformName, archName);
	}
	
	public static void main(final String[] args) {
		try {
			final ClassLoader parentClassLoader = Thread.currentThread().getContextClassLoader();
			
			// A JVM accepts a URL stream handler factory only once, so this main can run only once
			// per process.
			URL.setURLStreamHandlerFactory(new RsrcURLStreamHandlerFactory(parentClassLoader));
			final ArrayList<URL> urls = new ArrayList<URL>();
			urls.add(toResourceUrl("./"));
			
			{
				final String platformName = getPlatformName();
				final String archName;
				
				if (Platform.isAmd64()) {
					archName = "x64";
				} else {
					throw new UnsupportedOperationException();
				}
				
				urls.add(toResourceUrl(String.format("swt-%s-%s.jar", platformName, archName)));
			}

			urls.add(toResourceUrl("jogl-all.jar"));			
			urls.add(toResourceUrl("gluegen-rt.jar"));

			urls.add(toResourceUrl(formatNativeName("jogl-all-natives-%s-%s.jar")));
			urls.add(toResourceUrl(formatNativeName("gluegen-rt-natives-%s-%s.jar")));

			// With a null parent, classes resolve only from these URLs and the bootstrap loader.
			final URLClassLoader classLoader = new URLClassLoader(
					urls.toArray(new URL[0]), null);

			Thread.currentThread().setContextClassLoader(classLoader);

			final Class<?> kxUserStationClientClazz = Class.forName("com.cydavik.kxusgui.KxUserStationClient", true, classLoader);
			final Method mainMethod = kxUserStationClientClazz.getMethod("main",
					args.getClass());
			// The array is wrapped so invoke passes it as the single String[] argument rather than
			// spreading it.
			mainMethod.invoke(null, new Object[] { args });
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}
}
