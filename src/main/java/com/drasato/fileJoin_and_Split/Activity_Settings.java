package com.drasato.fileJoin_and_Split;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Defaults for new jobs (overwrite, notify, task count), read by SplitInfo() and JoinInfo().
 */
public class Activity_Settings extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Values land in the default shared preferences, where new jobs read them.
		addPreferencesFromResource(R.xml.preference);
	}
}
