/*
 * Base dialog fragment for login and registration screens, holding the app preferences and two
 * buttons for subclasses to set up. Its shared click listener opens the postpaid self-care login
 * page in a browser, using the current app language.
 */
package lv.tele2.manazz.fragment.base;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;

import lv.tele2.manazz.ManaZZApplication;
import lv.tele2.manazz.util.Preferences;
import lv.tele2.manazz.view.Button;

public class BaseLoginRegistrationFragment extends DialogFragment {

	protected Preferences prefs;

	protected Button mButtonPostpaid;
	protected Button mButtonPrepaid;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// prefs is only set here, so the click listener depends on onCreate having run first.
		prefs = ManaZZApplication.getPreferences();
	}

	public BaseLoginRegistrationFragment() {

	}
	
	protected  View.OnClickListener mPostpaidClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			String url;
			// The comparison ignores case, so a language of "ru" or "RU" selects the Russian page
			// URL and any other value selects the Latvian one.
			if (prefs.getCurrentLanguage().equalsIgnoreCase("ru")) 
			{
				url = "https://selfcare.example/login/?portal_countlang=LV-RU&wc_zz_customer=true";
			} 
			else
			{
				url = "https://selfcare.example/login/?portal_countlang=LV-LV&wc_zz_customer=true";	
			}
			
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			// Any exception from startActivity, such as when no app can handle the URL, is printed
			// and otherwise ignored.
			try {

				startActivity(i);

			} catch (Exception ex) {

				ex.printStackTrace();

			}
		}
	};
	
	
}
