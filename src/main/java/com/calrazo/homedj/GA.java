/*
 * Reports a screen view tagged with the package name and the Pro or Free edition, unless Disabled.
 */
package com.calrazo.homedj;

public class GA extends com.calrazo.analytics.GA {
	public synchronized static void sendView(String viewName) {
		if(!Disabled) {
			String cView = String.format("%s (%s [%s])", viewName, MyApp.PackageName, MyApp.IsPro() ? "Pro" : "Free");
			sendViewBase(cView);
		}
	}
}
