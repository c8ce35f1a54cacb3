/*
 * Shows the terms page in a web view with accept and decline buttons, and each button first sends
 * a view event. Accepting records acceptance in the preferences and opens the wall screen, while
 * declining exits the app.
 */
package com.calrazo.homedj.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.calrazo.homedj.GA;
import com.calrazo.homedj.MyApp;
import com.calrazo.homedj.Preferences;
import com.calrazo.homedjlib.R;

public class UserAgreementActivity extends Activity
{
    private WebView webView;

    /**
     * Starts the agreement screen from any context through an explicit intent aimed at this class.
     */
    public static void show(Context ctx)
    {
        Intent myIntent = new Intent(ctx, UserAgreementActivity.class);
        ctx.startActivity(myIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_agreement);

        webView = (WebView) findViewById(R.id._webview);
        webView.getSettings().setJavaScriptEnabled(false);
        webView.loadUrl("http://www.media-player.example/mobile/AdTerms.aspx");

        findViewById(R.id._accept).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                GA.sendView("EULA_Accepted");
                // Acceptance is stored before the wall screen opens; the string passed along tags
                // where the navigation came from.
                Preferences.Current().TermsAccepted();
                TheWallActivity.Open(UserAgreementActivity.this, "UserAgreementActivity:OnClick");
            }
        });
        findViewById(R.id._decline).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                GA.sendView("EULA_Declined");
                // Declining leaves the app through MyApp.Exit with the reason "Decline" rather
                // than just finishing this screen.
                MyApp.Exit(UserAgreementActivity.this, "Decline", false);
            }
        });
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		try
		{
			// webView stays null if onCreate never reached the lookup; anything thrown while
			// destroying it is caught so teardown continues.
			if(webView != null)
				webView.destroy();
		}
		catch(Throwable th)
		{
			
		}
	}
}
