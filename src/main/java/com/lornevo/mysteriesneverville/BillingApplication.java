package com.lornevo.mysteriesneverville;

import android.app.Application;

/**
 * Application subclass whose onCreate only calls the framework super implementation.
 */
public class BillingApplication extends Application
{

	@Override
	public void onCreate()
	{
		super.onCreate();
	}
}
