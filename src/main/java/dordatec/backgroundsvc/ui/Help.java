/*
 * Shows the help screen, whose HTML text comes from the server. onCreate clears the WebView
 * background, shows a progress dialog and starts loadHelp on a background thread. loadHelp posts
 * the language code and text type through Sdk.postRequest and unwraps the reply's "summary" and
 * "data" objects. It then calls either showHtml or showLoadError, and both run on the UI thread
 * and dismiss the dialog. The dialog field is shared with dismissDialog and onBackPressed and is
 * set to null after dismissal.
 */
package dordatec.backgroundsvc.ui;

import accu911.backgroundsvc.R;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.data.WebResponse;
import app.location.Logger;
import app.location.Sdk;

import java.util.Locale;

import org.json.JSONObject;

public class Help extends AppCompatActivity
{
	/**
	 * Progress dialog shown during loading; null once dismissed, which dismissDialog checks before
	 * dismissing.
	 */
	ProgressDialog dialog;

	@Override
	public void onBackPressed()
	{
		if (dialog!=null)
			dismissDialog();
		
		super.onBackPressed();
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
	
		WebView terms= (WebView) findViewById(R.id.webviewterms);
		terms.setBackgroundColor(0x00000000);
		terms.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
		
		showProgress();
		loadHelp();
	}
	
	void dismissDialog()
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				// Runs on the UI thread so calls from the loader's callbacks and from
				// onBackPressed both touch the dialog on one thread.
				if (null!=dialog)
				{
					try {
						dialog.dismiss();
					}
					catch (Exception e) {}
					dialog= null;
				}
			}
		});
	}
	
	void showProgress()
	{
		dialog = ProgressDialog.show(this, null, getString(R.string.pleasewait), true);
	}
	
	void loadHelp ()
	{
		new Thread()
		{
			public void run()
			{
				Looper.prepare();
				try
				{		
					JSONObject payload= new JSONObject();
					// Sends the device language code (for example "en") with text type "help" so
					// the server returns the help text in that language.
					payload.put("id", Locale.getDefault().getLanguage());
					payload.put("text_type", "help");

					WebResponse rr= Sdk.postRequest("dordatec_OEM_SL_get_text/", null, payload);
					// A null response, a non-200 code or a null body shows the error dialog.
					if (null!=rr && 200==rr.getCode()&& null!=rr.getResult())
					{
						JSONObject temp, data;
						data= new JSONObject(rr.getResult());
						
						// Only an explicit "success": false inside "summary" stops with an error;
						// a missing summary or success field lets parsing go on.
						if (data.has("summary"))
						{
							temp= data.getJSONObject("summary");
							if (temp.has("success"))
							{
								if (false==temp.getBoolean("success"))
								{
									showLoadError();
									return;
								}
							}
						}
						// The HTML must be at data.text_body; if "data" or "text_body" is missing,
						// the error dialog is shown.
						if (data.has("data"))
						{
							temp= data.getJSONObject("data");
							if (temp.has("text_body"))
							{
								Logger.logError("HELP", "Help: " + temp.getString("text_body"));
								showHtml(temp.getString("text_body"));
							}
							else
								showLoadError();
						}
						else
							showLoadError();
					}
					else
						showLoadError();
				}
				catch ( Exception e )
				{
					// A JSON or network exception shows the error dialog and is logged under the
					// "HELP" tag.
					showLoadError();
					Logger.logException( "HELP", e );
				}
			}
		}.start();
	}
	
	void showHtml (final String text)
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				try
				{
					WebView terms= (WebView) findViewById(R.id.webviewterms);
					terms.setBackgroundColor(0x00000000);
					terms.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
					// Loads the HTML string as page data; the dismissDialog call after it runs at
					// once, since this code is already on the UI thread.
					terms.loadData(text, "text/html", "US-ASCII");
					dismissDialog();
				}
				catch ( Exception e )
				{
					
				}
				// Clears the field even when loading threw before dismissDialog was reached.
				dialog= null;
			}
		});
	}

	void showLoadError()
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				try
				{
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(Help.this);
					alertDialog.setCancelable(true);
					alertDialog.setTitle(getString(R.string.comerror));
					alertDialog.setMessage(R.string.dataerror);
					alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{ 
							// Pressing OK on the error dialog closes the activity as well.
							try { finish(); } catch (Exception e) {}
						}
					});
					alertDialog.show();
					
					// Also removes the progress dialog, so only the error dialog stays on screen.
					dismissDialog();
				}
				catch (Exception e) {}
				dialog= null;
			}
		});
	}
}
