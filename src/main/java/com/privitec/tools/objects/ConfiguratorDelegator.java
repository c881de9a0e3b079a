/*
 * Implements Configurator by forwarding every call unchanged to the configurator passed to the
 * constructor; it holds no other state, so each result and exception, including
 * ClassNotFoundException from getJavaClassesToPersist, is the wrapped object's own.
 */
package com.privitec.tools.objects;

import java.util.Collection;

public class ConfiguratorDelegator implements Configurator {
	/**
	 * Never reassigned after construction; a null argument makes every method throw
	 * NullPointerException.
	 */
	private Configurator mConfigurator;

	public ConfiguratorDelegator(Configurator configurator) {
		mConfigurator = configurator;
	}

	public boolean enableOptimisticConcurrency() {
		return mConfigurator.enableOptimisticConcurrency();
	}

	public boolean generateForGettersOnly() {
		return mConfigurator.generateForGettersOnly();
	}

	public int getDefaultAccessLevel() {
		return mConfigurator.getDefaultAccessLevel();
	}

	public int getDefaultAccessType() {
		return mConfigurator.getDefaultAccessType();
	}

	public String getDefaultJavaProjectionPackage() {
		return mConfigurator.getDefaultJavaProjectionPackage();
	}

	public Collection getExclusions() {
		return mConfigurator.getExclusions();
	}

	public Collection getJavaClassesToPersist() throws ClassNotFoundException {
		return mConfigurator.getJavaClassesToPersist();
	}

	public String getJavaSourceDir() {
		return mConfigurator.getJavaSourceDir();
	}

	public ClassLoader getLoader() {
		return mConfigurator.getLoader();
	}

	public String getDollarReplacement() {
		return mConfigurator.getDollarReplacement();
	}

	public String getUnderscoreReplacement() {
		return mConfigurator.getUnderscoreReplacement();
	}

	public boolean rebuildIndices() {
		return mConfigurator.rebuildIndices();
	}
}
