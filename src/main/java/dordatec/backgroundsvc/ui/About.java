package dordatec.backgroundsvc.ui;

import accu911.backgroundsvc.R;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.location.Logger;

import java.util.Locale;

import dordatec.backgroundsvc.ApiClient;
import app.data.WebResponse;

import org.json.JSONObject;

/**
 * About
 */
public class About extends AppCompatActivity
{
	/**
	 * Progress dialog shown while the text loads; null once dismissed, which dismissDialog checks
	 * so it never dismisses twice.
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
		setContentView(R.layout.activity_about);
	
		WebView terms = (WebView) findViewById(R.id.webviewterms);
		terms.setBackgroundColor(0x00000000);
		terms.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
		
		String versionname= "\n";
		PackageManager pm= getPackageManager();
		PackageInfo info;
		try
		{
			info = pm.getPackageInfo(getPackageName(), 0);
			versionname+= info.versionName+" / "+info.versionCode;
		} catch (Exception e) {}
		
		TextView version= (TextView)findViewById(R.id.copy);
		version.setText(getString(R.string.copy)+versionname);
		
		showProgress();
		loadText();
	}
	
	void dismissDialog()
	{
		// Posted to the UI thread because it is also reached from the loader's callbacks.
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				if (dialog!=null)
				{
					try { dialog.dismiss(); } catch (Exception e) {}
					dialog= null;
				}
			}
		});
	}
	
	void showProgress()
	{
		dialog = ProgressDialog.show(this, null, getString(R.string.pleasewait), true);
	}
	
	void loadText ()
	{
		new Thread()
		{
			public void run()
			{
				Looper.prepare();
				try
				{		
					JSONObject payload= new JSONObject();
					// The request carries the API credentials, the device language code (for
					// example "en") and the text type "about".
					ApiClient.addApiCredentials(About.this, payload);
					payload.put("id", Locale.getDefault().getLanguage());
					payload.put("text_type", "about");
					WebResponse rr= ApiClient.postScript("dordatec_get_text/", payload.toString());
					
					// Only an HTTP 200 with a non-null body is parsed. Any other status, a body
					// without a "text" field, or an exception during the request or parsing all
					// end in showLoadError.
					if (200==rr.getHttpResponseCode()&& null!=rr.getResult())
					{
						JSONObject data= new JSONObject(rr.getResult());
						if (data.has("text"))
							showHtml(data.getString("text"));
						else
							showLoadError();
					}
					else
						showLoadError();
				}
				catch (Exception e)
				{
					showLoadError();
					Logger.logException( "ABOUT", e );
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
					WebView terms = (WebView) findViewById(R.id.webviewterms);
					terms.setBackgroundColor(0x00000000);
					terms.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
					// The HTML string is loaded directly as page data with the given MIME type and
					// encoding.
					terms.loadData(text, "text/html", "US-ASCII");
					dismissDialog();
				}
				catch (Exception e) {}
				// runOnUiThread runs at once when already on the UI thread, so dismissDialog above
				// has already run; this line still clears the field when loading threw before
				// reaching it.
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
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(About.this);
					alertDialog.setCancelable(true);
					alertDialog.setTitle(getString(R.string.comerror));
					alertDialog.setMessage(R.string.dataerror);
					alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{ 
							// Pressing OK on the error dialog also closes the activity.
							try { finish(); } catch (Exception e) {}
						}
					});
					alertDialog.show();
					dismissDialog();
				} catch (Exception e) {}
				dialog= null;
			}
		});
		
	}
}
