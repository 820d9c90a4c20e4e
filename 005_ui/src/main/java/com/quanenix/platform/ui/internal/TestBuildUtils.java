package com.quanenix.platform.ui.internal;

import java.util.Map;

/**
 * A test build is a tool whose feature declares build.type=test; no other property makes one.
 */
public class TestBuildUtils {

	public static boolean isTestBuild(Map<String, String> properties) {
		return properties != null && "test".equals(properties.get("build.type"));
	}
}
