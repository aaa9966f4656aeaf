/*
 * Has only a reset method, which does nothing.
 */
package com.ralrerix.android.ui.controller;

public class PlaceholderController {
	public void reset(){
	}
}
