/*
 * Lists the user's services, each with an activate or deactivate control, plus a trailing row with
 * a billing-language spinner. Loading goes through ServiceServiceHelper callbacks, which fall back
 * to a database copy on errors and feed onServicesInfoReceived. That method merges the result into
 * servicesInfo and refreshes the adapter, which reads everything through lazily creating getters.
 * The row buttons open ServiceDialog, whose approval calls activate or deactivate here; on success
 * these reload with the cache expired. Callbacks reach the fragment through the static instance
 * set in onCreateView.
 */
package lv.tele2.manazz.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lv.tele2.manazz.MainActivity;
import lv.tele2.manazz.ManaZZApplication;
import lv.tele2.manazz.R;
import lv.tele2.manazz.adapter.SpinnerAdapter;
import lv.tele2.manazz.dto.BillingLanguage;
import lv.tele2.manazz.dto.ServiceItem;
import lv.tele2.manazz.dto.ServiceList;
import lv.tele2.manazz.dto.ServicesInfo;
import lv.tele2.manazz.servicehelper.MessageServiceHelper;
import lv.tele2.manazz.servicehelper.ServiceCallback;
import lv.tele2.manazz.servicehelper.ServiceServiceHelper;
import lv.tele2.manazz.serviceimpl.ServiceError;
import lv.tele2.manazz.util.GAUtils;
import lv.tele2.manazz.util.Json;
import lv.tele2.manazz.util.ProgressBarUtils;
import lv.tele2.manazz.view.Button;
import lv.tele2.manazz.view.TextView;

import org.json.JSONObject;

public class ServicesFragment extends Fragment {
	/**
	 * Tag looked up in onActivityCreated to reuse a dialog that the fragment manager already
	 * holds.
	 */
	private final static String TAG_CONFIRM_DIALOG = "lv.tele2.manazz.fragment";

	private final static String TAG = ServicesFragment.class.getSimpleName();

	private ListView servicesListView;
	private ServicesListAdapter adapter;

	// data
	private static ServicesFragment instance;
	/**
	 * Kept from onCreateView so the adapter can inflate rows later.
	 */
	private LayoutInflater inflater;
	private ProgressBarUtils progressBar;
	/**
	 * Blocks overlapping loadServicesForRefresh calls; the callbacks of both the refresh and the
	 * login load clear it.
	 */
	private boolean isRefreshing = false;
	/**
	 * Null until the first response arrives or a getter creates it; logout sets it back to null.
	 */
	private ServicesInfo servicesInfo;
	private ServiceDialog serviceDialog;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Callbacks deliver results through this static reference, so they reach whichever
		// fragment last created its view.
		instance = this;
		this.inflater = inflater;

		View view = inflater.inflate(R.layout.fragment_services, null);

		this.progressBar = new ProgressBarUtils(view);

		servicesListView = (ListView) view.findViewById(R.id.servicesListView);

		adapter = new ServicesListAdapter();
		servicesListView.setAdapter(adapter);
		return view;
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Nothing is loaded when logged out. When logged in, both a fresh start and a recreation
		// load the list.
		if (ManaZZApplication.getAccountManager().isUserLoggedIn() && savedInstanceState != null) {
			// load periodically from inet
			Log.e(TAG, "ManaZZApplication.getAccountManager().isUserLoggedIn() && savedInstanceState != null");
			loadServicesPeriodically();
		} else if (ManaZZApplication.getAccountManager().isUserLoggedIn() && savedInstanceState == null) {
			Log.e(TAG, "ManaZZApplication.getAccountManager().isUserLoggedIn() && savedInstanceState == null");

			showProgressBar();
			loadServicesPeriodically();
		}

		// A dialog restored by the fragment manager keeps its saved service id and state, so it is
		// reused. Only when none exists is a new one created and given the manager.
		serviceDialog = (ServiceDialog) getFragmentManager().findFragmentByTag(TAG_CONFIRM_DIALOG);
		if (serviceDialog == null) {
			serviceDialog = new ServiceDialog();
			serviceDialog.setFragmentManager(getFragmentManager());
		}
	}

	/**
	 * Expiring first makes getServicesInfoPeriodically fetch fresh data rather than a cached copy.
	 * Errors are shown only while the user is still logged in. The result is forwarded even when
	 * null, which onServicesInfoReceived ignores.
	 */
	public void loadServicesForLogin() {
		if (isAdded()) {
			progressBar.show();

			ServiceServiceHelper.expireServicesInfo();
			ServiceServiceHelper.getServicesInfoPeriodically(new ServiceCallback<ServicesInfo>() {
				@Override
				public void onResponseReceived(ServicesInfo serviceInfo, ServiceError serviceError) {
					progressBar.hide();

					isRefreshing = false;
					if (serviceError != null && ManaZZApplication.getAccountManager().isUserLoggedIn()) {
						MainActivity.getInstance().showErrorDialog(serviceError);
					}
					instance.onServicesInfoReceived(serviceInfo);
				}
			});
		}
	}

	/**
	 * While a refresh is running, further calls do nothing. On error the error dialog is shown and
	 * the database copy is loaded as well; the possibly null network result is still forwarded.
	 */
	public void loadServicesForRefresh() {
		if (!isRefreshing) {
			isRefreshing = true;
			progressBar.show();

			ServiceServiceHelper.expireServicesInfo();
			ServiceServiceHelper.getServicesInfoPeriodically(new ServiceCallback<ServicesInfo>() {
				@Override
				public void onResponseReceived(ServicesInfo serviceInfo, ServiceError serviceError) {
					progressBar.hide();
					isRefreshing = false;

					if (serviceError != null && ManaZZApplication.getAccountManager().isUserLoggedIn()) {
						MainActivity.getInstance().showErrorDialog(serviceError);
						loadServicesFromDB();
					}
					instance.onServicesInfoReceived(serviceInfo);
				}
			});
		}
	}

	/**
	 * Without expiring, the helper may answer from its cache. Any error switches to the database
	 * copy instead of the network result.
	 */
	public void loadServicesPeriodically() {
		progressBar.show();

		ServiceServiceHelper.getServicesInfoPeriodically(new ServiceCallback<ServicesInfo>() {
			@Override
			public void onResponseReceived(ServicesInfo serviceInfo, ServiceError serviceError) {
				progressBar.hide();

				if (serviceError != null) {
					loadServicesFromDB();
				} else {
					instance.onServicesInfoReceived(serviceInfo);
				}
				Log.e(TAG,
						"\\/\nserviceError: " + (serviceError == null ? null : serviceError.getMessage())
								+ "\nserviceInfo: " + serviceInfo);
			}
		});
	}

	/**
	 * Logs the error and then delivers whatever the database returns, null included.
	 */
	private void loadServicesFromDB() {
		Log.e(TAG, "loadServicesFromDB");
		ServiceServiceHelper.getServicesInfoFromDB(new ServiceCallback<ServicesInfo>() {
			@Override
			public void onResponseReceived(ServicesInfo serviceInfo, ServiceError serviceError) {
				try {
					Log.e(TAG, "onResponseReceived from db: \n"
							+ new JSONObject(Json.fromObject(serviceError)).toString(4), serviceError);
					serviceError.printStackTrace();
				} catch (Exception e) {
					Log.e(TAG, "onResponseReceived from db: " + serviceError);
				}
				instance.onServicesInfoReceived(serviceInfo);
			}
		});
	}

	/**
	 * After a successful change the list is reloaded with the cache expired so the new state
	 * appears. On error the progress bar is hidden and the error shown.
	 */
	public void activate(int serviceId) {
		progressBar.show();
		// true asks for activation. On success the success message appears and
		// loadServicesForLogin reloads; that reload hides the progress bar when its own response
		// arrives.
		ServiceServiceHelper.changeServiceState(serviceId, true, new ServiceCallback<Void>() {
			@Override
			public void onResponseReceived(Void data, ServiceError error) {
				if (error == null) {
					onStatusChangeSuccess();
					loadServicesForLogin();
				} else {
					progressBar.hide();
					MainActivity.getInstance().showErrorDialog(error);
				}
			}
		});
	}

	public void deactivate(int serviceId) {
		progressBar.show();
		// Same flow as activate, with false asking for deactivation.
		ServiceServiceHelper.changeServiceState(serviceId, false, new ServiceCallback<Void>() {
			@Override
			public void onResponseReceived(Void data, ServiceError error) {
				if (error == null) {
					onStatusChangeSuccess();
					Log.e("MAinActivity", "deactivate(int serviceId)@loadServicesForLogin();");
					loadServicesForLogin();
				} else {
					progressBar.hide();
					MainActivity.getInstance().showErrorDialog(error);
				}
			}
		});
	}

	private void onStatusChangeSuccess() {
		MainActivity.getInstance().showSuccessMessage(R.string.servicestatuschange_successmsg);
	}

	private void onLanguageChangeSuccess() {
		// The language name comes from the stored billing language, which the spinner callback
		// updates before calling this.
		GAUtils.sendUIEvent(GAUtils.Action.select_change,
				GAUtils.Label.info_language_selected_,
				getServiceBillingLanguage().getBillingLanguage().name());
		Toast.makeText(getActivity(), MessageServiceHelper.getMessage(R.string.servicelanguagechange_successmsg),
				Toast.LENGTH_LONG).show();
	}

	/**
	 * The list holds lv and ru labels, and en only when English is already the current language.
	 * Example: current en gives three entries with en at position 2; otherwise there are two and
	 * en cannot be picked. Positions are read back as Language.values()[position] and selected by
	 * ordinal(), so the label order has to match the enum order.
	 */
	private void updateLanguageSpinner(Spinner languageSpinner) {
		if (servicesInfo != null && servicesInfo.getBillingLanguage() != null) {
			List<String> languages = new ArrayList<String>(
					Arrays.asList(
							getActivity().getResources().getString(R.string.serviceslanguagelv_label),
							getActivity().getResources().getString(R.string.serviceslanguageru_label)
					)
			);

			if (BillingLanguage.Language.en.equals(servicesInfo.getBillingLanguage().getBillingLanguage())) {
				languages.add(getActivity().getResources().getString(R.string.serviceslanguageen_label));
			}

			SpinnerAdapter spinnerAdapter = new SpinnerAdapter(getActivity(), languages);
			languageSpinner.setAdapter(spinnerAdapter);
			languageSpinner.setSelection(servicesInfo.getBillingLanguage().getBillingLanguage().ordinal());
		}
	}

	/**
	 * A null response changes nothing and does not refresh. The first non-null response is taken
	 * whole. Later ones replace only their non-null parts: e.g. a response with a service list but
	 * no billing language keeps the old language row.
	 */
	private void onServicesInfoReceived(ServicesInfo servicesInfo) {
		try {
			Log.e(TAG, "onServicesInfoReceived: " + Json.fromObject(servicesInfo));
		} catch (IOException e) {
			Log.e(TAG, "onServicesInfoReceived: null");
		}
		if (servicesInfo != null) {
			if (this.servicesInfo == null) {
				this.servicesInfo = servicesInfo;
			} else {
				if (servicesInfo.getServiceList() != null) {
					this.servicesInfo.setServiceList(servicesInfo.getServiceList());
				}

				if (servicesInfo.getBillingLanguage() != null) {
					this.servicesInfo.setBillingLanguage(servicesInfo.getBillingLanguage());
				}
			}
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * These getters never return null; they create empty objects on demand so the adapter can read
	 * counts safely.
	 */
	ServicesInfo getServiceInfo() {
		if (this.servicesInfo == null) {
			this.servicesInfo = new ServicesInfo();
		}
		return this.servicesInfo;
	}

	ServiceList getServiceList() {
		if (getServiceInfo().getServiceList() == null) {
			getServiceInfo().setServiceList(new ServiceList());
		}
		return getServiceInfo().getServiceList();
	}

	BillingLanguage getServiceBillingLanguage() {
		if (getServiceInfo().getBillingLanguage() == null) {
			getServiceInfo().setBillingLanguage(new BillingLanguage());
		}
		return getServiceInfo().getBillingLanguage();
	}

	/**
	 * Ordinals 0 and 1 are used as the adapter's view type ids, matching getViewTypeCount.
	 */
	enum ViewType {
		languageView, serviceView,
	}

	class ServicesListAdapter extends ArrayAdapter<ServiceItem> {
		private List<View> views = new ArrayList<View>();
		private int statusHeight;
		private int statusWidth;
		/**
		 * The spinner most recently bound in getLanguageView; notifyDataSetChanged refreshes its
		 * adapter too.
		 */
		private Spinner languageSpinner;

		public ServicesListAdapter() {
			// The row count and contents come from servicesInfo through getCount and getView, not
			// from items added to this ArrayAdapter.
			super(getActivity(), R.layout.listrow_services);
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			// The last position is the language row only when a billing language is known.
			// Example: 3 services plus a language give a count of 4, and position 3 is the
			// language row.
			return position == getCount() - 1
					&& getServiceBillingLanguage().getBillingLanguage() != null ?
							ViewType.languageView.ordinal() : ViewType.serviceView.ordinal();
		}

		@Override
		public int getCount() {
			// The second term calls getServiceBillingLanguage, which creates a ServicesInfo if
			// none exists. So servicesInfo is non-null after the first count, and later responses
			// go through the merge branch.
			return (servicesInfo != null ? getServiceList().size() : 0)
					+ (getServiceBillingLanguage().getBillingLanguage() != null ? 1 : 0);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;

			if (getItemViewType(position) == ViewType.languageView.ordinal()) {
				view = getLanguageView(convertView);
			} else {
				// A recycled convertView always has the service layout, because the list only
				// reuses views of the same type.
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.listrow_services, null);
				}

				// The position can index the service list directly, because the language row is
				// always last.
				final ServiceItem service = getServiceList().get(position);

				TextView serviceName = (TextView) convertView.findViewById(R.id.serviceName);
				serviceName.setText(service.getName());

				TextView serviceDescription = (TextView) convertView.findViewById(R.id.serviceDescription);
				serviceDescription.setText(service.getDescription());
				if (service.getDescription() != null && !service.getDescription().isEmpty()) {
					serviceDescription.setVisibility(View.VISIBLE);
				} else {
					serviceDescription.setVisibility(View.GONE);
				}

				final Button active = (Button) convertView.findViewById(R.id.active),
						notActive = (Button) convertView.findViewById(R.id.notActive),
						deactivate = (Button) convertView.findViewById(R.id.deactivate),
						activate = (Button) convertView.findViewById((R.id.activate));

				// All four are hidden first because a recycled row may still show the buttons of
				// the service it held before.
				active.setVisibility(View.GONE);
				notActive.setVisibility(View.GONE);
				deactivate.setVisibility(View.GONE);
				activate.setVisibility(View.GONE);

				// Non-editable services only show their status. Editable ones get a button that
				// opens the confirmation dialog.
				if (!service.getIsEditable()) {
					if (service.getIsActive()) {
						active.setVisibility(View.VISIBLE);
					} else {
						notActive.setVisibility(View.VISIBLE);
					}
				} else if (service.getIsActive()) {
					deactivate.setVisibility(View.VISIBLE);
					deactivate.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							GAUtils.sendUIEvent(
									GAUtils.Action.button_press,
									GAUtils.Label.deactivate_, service.getServiceId());
							// The current state is passed so ServiceDialog picks the deactivate
							// texts; the activate branch below passes false and gets the activate
							// texts.
							serviceDialog.show(
									service.getServiceId(),
									service.getIsActive());
						}
					});
				} else {
					activate.setVisibility(View.VISIBLE);
					activate.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							GAUtils.sendUIEvent(
									GAUtils.Action.button_press,
									GAUtils.Label.activate_, service.getServiceId());
							serviceDialog.show(
									service.getServiceId(),
									service.getIsActive());
						}
					});
				}
				view = convertView;
			}

			return view;
		}

		private View getLanguageView(View convertView) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.listrow_services_language, null);
			}

			// The listener is attached again on every bind, so it always uses the current
			// callbacks.
			languageSpinner = (Spinner) convertView.findViewById(R.id.languageSpinner);
			languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// The check against the stored language means choosing the current language
					// sends no request, including the selection that updateLanguageSpinner makes
					// itself.
					final BillingLanguage.Language newLanguage = BillingLanguage.Language.values()[position];

					if (!newLanguage.equals(getServiceBillingLanguage().getBillingLanguage())) {
						ServiceServiceHelper.setBillingLanguage(newLanguage,
								new ServiceCallback<BillingLanguage.Language>() {
							@Override
							public void onResponseReceived(BillingLanguage.Language data, ServiceError error) {
								if (error == null) {
									// The stored language takes the value the server returned. On
									// error the spinner is rebuilt anyway, so it snaps back to the
									// stored language.
									getServiceBillingLanguage().setBillingLanguage(data);
									onLanguageChangeSuccess();
								}
								updateLanguageSpinner(languageSpinner);
							}
						});
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});

			updateLanguageSpinner(languageSpinner);
			return convertView;
		}

		public void notifyDataSetChanged() {
			// These fields are reset on every data change before the list redraws.
			statusHeight = statusWidth = 0;
			views.clear();

			super.notifyDataSetChanged();

			// The spinner's own adapter is refreshed too, so its entries follow the new data.
			if (languageSpinner != null && languageSpinner.getAdapter() != null) {
				((SpinnerAdapter) languageSpinner.getAdapter()).notifyDataSetChanged();
			}
		}
	}

	/**
	 * Clears the loaded data. The next getCount sees null when counting services, so no service
	 * rows remain.
	 */
	public void logout() {
		servicesInfo = null;
		adapter.notifyDataSetChanged();
	}

	public void showProgressBar(){
		progressBar.show();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Starts screen tracking here, paired with the stop call in onStop.
		GAUtils.setScreenStart(ServicesFragment.class);
	}

	@Override
	public void onStop() {
		super.onStop();
		GAUtils.setScreenStop();
	}
}
