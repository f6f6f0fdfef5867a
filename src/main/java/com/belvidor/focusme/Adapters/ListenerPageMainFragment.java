/*
 * Callbacks from a main-page list adapter to its fragment: open a summary, check a password,
 * reload.
 */
package com.belvidor.focusme.Adapters;

import android.content.Intent;

import com.belvidor.focusme.Listeners.MainListener;

interface ListenerPageMainFragment
{
	void callback(Intent intent);

	void checkPassword(Intent intent, MainListener.CHECK_CODE code);

	void reloadData(int pos);
}
