package com.lornevo.mysteriesneverville;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
