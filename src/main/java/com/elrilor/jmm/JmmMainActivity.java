/*
 * Launch activity that copies BuildConfig.DEBUG into MODEDEBUG before the base onCreate runs.
 */
package com.elrilor.jmm;

import android.os.Bundle;

import com.cyvavo.wplib.MainActivity;

public class JmmMainActivity extends MainActivity {
	public void onCreate(Bundle savedInstanceState) {
		MODEDEBUG=BuildConfig.DEBUG; 
		super.onCreate(savedInstanceState);
	}
}
