/*
 * Placeholder fragment with a String argument. Every override is empty, returns null, or returns
 * layout id 0.
 */
package com.calrazo.homedj.ui.fragments;

public class WallMainFragment extends ServiceBoundFragment<String> {

	@Override
	public String get_Title() {
		return null;
	}

	@Override
	protected void OnShow(String arg) {
	}

	@Override
	protected void OnEnsureControls() {
	}

	@Override
	protected int getViewLayoutId() {
		return 0;
	}

	@Override
	protected void dispose()
	{
	}

}
