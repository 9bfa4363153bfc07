/*
 * Hosts the game, whose engine is the native library loaded when the class is first initialised,
 * and owns one FacebookManager. The manager is created in onCreate and gets each later lifecycle
 * call right after the platform has handled it, except destruction, where the manager is torn down
 * first. Two helpers show a short toast or an alert with an OK button.
 */
package com.lornevo.mysteriesneverville;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.daltevex.social.FacebookManager;

/**
 * The game's start. The engine lives in the native library; this activity hosts FacebookManager
 * and forwards its lifecycle to it.
 */
public class GameActivity extends Activity
{
	static
	{
		// Runs once per class load, so the native code is in place before any activity instance
		// exists.
		System.loadLibrary("game");
	}

	private FacebookManager m_pFacebookManager = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		m_pFacebookManager = new FacebookManager(this);
		m_pFacebookManager.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		m_pFacebookManager.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		m_pFacebookManager.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		m_pFacebookManager.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		m_pFacebookManager.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy()
	{
		m_pFacebookManager.onDestory();
		super.onDestroy();
	}

	public void showToastMessage(String szMessage)
	{
		Toast.makeText(this, szMessage, Toast.LENGTH_SHORT).show();
	}

	public void showAlertMessage(String szMessage)
	{
		new AlertDialog.Builder(this).setMessage(szMessage).setPositiveButton(android.R.string.ok, null).show();
	}
}
