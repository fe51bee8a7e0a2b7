package com.norlenia.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Base Activity of application.
 * Activities extend it and override its methods to customize it.
 */
public class BaseActivity extends AppCompatActivity {

	/**
	 * Adds no behaviour; subclass overrides must still call through to super.
	 */
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
