/*
 * Shows the account's own price plans and the plans it is offered as an expandable list split into
 * a prepaid and a postpaid tab. PricePlanServiceHelper answers through callbacks with a
 * TariffInfo. handleTariffInfo filters and sorts it into realObjects and builds one Item per row
 * into listItems, and TariffAdapter renders those. Each row draws itself into a recycled view
 * holder, and headers are added by wrapping a row. expandedGroups and the pending recurring change
 * (lastAction, lastPlan, lastRecurring) survive recreation through the saved-state Bundle.
 * onCreateView must run before onActivityCreated, which creates the adapter that every later load
 * depends on.
 */
package lv.tele2.manazz.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnGroupCollapseListener;
import android.widget.ExpandableListView.OnGroupExpandListener;
import android.widget.LinearLayout;
import android.widget.SimpleExpandableListAdapter;
import android.widget.Toast;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lv.tele2.manazz.Constants;
import lv.tele2.manazz.MainActivity;
import lv.tele2.manazz.ManaZZApplication;
import lv.tele2.manazz.R;
import lv.tele2.manazz.dto.GetPricePlanList;
import lv.tele2.manazz.dto.OfferedPricePlan;
import lv.tele2.manazz.dto.OfferedPricePlanListResponse;
import lv.tele2.manazz.dto.PricePlanInList;
import lv.tele2.manazz.servicehelper.MessageServiceHelper;
import lv.tele2.manazz.servicehelper.PricePlanServiceHelper;
import lv.tele2.manazz.servicehelper.ServiceCallback;
import lv.tele2.manazz.servicehelper.TariffInfo;
import lv.tele2.manazz.serviceimpl.ServiceError;
import lv.tele2.manazz.util.GAUtils;
import lv.tele2.manazz.util.Json;
import lv.tele2.manazz.util.LogUtil;
import lv.tele2.manazz.util.ProgressBarUtils;
import lv.tele2.manazz.view.Button;
import lv.tele2.manazz.view.CheckBox;
import lv.tele2.manazz.view.TextView;

public class TariffsFragment extends Fragment {
	private static final String KEY_IS_PREPAID_SELECTED = "lv.tele2.manazz.IS_PREPAID_SELECTED";
	/**
	 * Header titles are string resource ids, shown through HeaderDecoration with setTextRes.
	 */
	private static final int OFFERED_ADD_ON_HEADER = R.string.orderaddon_header_label;
	private static final int OFFERED_PLAN_HEADER = R.string.orderpp_header_label;
	private static final int PRICE_PLAN_HEADER = R.string.mypp_header_label;

	/**
	 * Matched against OfferedPricePlan.getCategory(). They rank offers in PlanOffersComparator and
	 * decide where addHeaderIfNeeded starts a new section.
	 */
	private static final String CATEGORY_PRICEPLAN = "priceplan";
	private static final String CATEGORY_ADD_ON = "add-on";

	/**
	 * Saved-state keys for a recurring change that was sent but not yet answered; they are written
	 * only while lastAction is recurring.
	 */
	public static final String KEY_LAST_ACTION = "lv.tele2.manazz.KEY_LAST_ACTION";
	public static final String KEY_LAST_RECURRING = "lv.tele2.manazz.KEY_LAST_RECURRING";
	public static final String KEY_LAST_PLAN = "lv.tele2.manazz.KEY_LAST_PLAN";

	/**
	 * Tags under which the dialog and the order fragment are looked up, so a recreated fragment
	 * reuses instances that are already attached.
	 */
	public static final String TAG_TARIFF_DIALOG = "lv.tele2.manazz.TAG_TARIFF_DIALOG";
	public static final String TAG_ORDER_DIALOG = "lv.tele2.manazz.TAG_ORDER_DIALOG";

	private ExpandableListView expandableListView;
	private TariffAdapter tariffAdapter;
	/**
	 * Kept parallel: listItems.get(i) is built from realObjects.get(i), and each sub-item stores i
	 * as its id so click handlers can fetch the source object. Both lists are rebuilt together in
	 * handleTariffInfo.
	 */
	private List<Object> realObjects = new LinkedList<Object>();
	private List<Item> listItems = new LinkedList<Item>();

	private ProgressBarUtils progressBar;

	/**
	 * Last non-null response. Tab clicks re-filter it without a new request.
	 */
	public TariffInfo tariffInfo;

	private TextView mPrePaidTab, mPostPaidTab;

	/**
	 * Positions of open groups, kept up to date by the expand and collapse listeners and reapplied
	 * after each rebuild.
	 */
	private Set<Integer> expandedGroups = new HashSet<Integer>();
	/**
	 * Set by sendChangeRecurrent before the request and reset to none when the response arrives,
	 * so a change in flight can be saved and resent after recreation.
	 */
	private Action lastAction = Action.none;
	private boolean isRefreshing = false;

	private PricePlanInList lastPlan;
	private Boolean lastRecurring;

	private TariffsDialog dialog;
	private OrderNewPlanFragment orderFragment;

	/**
	 * False means the postpaid tab is shown.
	 */
	private boolean isPrepaidSelected = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_tariffs, null);
		expandableListView = (ExpandableListView) view.findViewById(R.id.tariffListView);
		// As a footer the divider follows the last group and is not counted by the adapter.
		expandableListView.addFooterView(inflater.inflate(R.layout.listrow_divider, null));

		mPrePaidTab = (TextView) view.findViewById(R.id.prepaid);
		mPrePaidTab.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The flag is set before the tabs are restyled and the cached info is re-filtered.
				// With no cached info yet, only the tab styling changes until a load arrives.
				isPrepaidSelected = true;
				renewInnerTabsViewState();
				if (tariffInfo != null)
					handleTariffInfo(tariffInfo);
			}
		});

		mPostPaidTab = (TextView) view.findViewById(R.id.postpaid);
		mPostPaidTab.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				isPrepaidSelected = false;
				renewInnerTabsViewState();
				if (tariffInfo != null)
					handleTariffInfo(tariffInfo);
			}
		});

		progressBar = new ProgressBarUtils(view);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		restoreStateIfNeeded(savedInstanceState);
		renewInnerTabsViewState();

		tariffAdapter = new TariffAdapter();

		expandableListView.setAdapter(tariffAdapter);
		expandableListView.setOnGroupExpandListener(new OnGroupExpandListener() {

			@Override
			public void onGroupExpand(int groupPosition) {
				expandedGroups.add(groupPosition);
			}
		});

		expandableListView.setOnGroupCollapseListener(new OnGroupCollapseListener() {

			@Override
			public void onGroupCollapse(int groupPosition) {
				expandedGroups.remove(groupPosition);
			}
		});

		dialog = getTariffsDialogInstance();
		orderFragment = getOrderDialog();
		// A logged-in user always gets a load, and on a fresh start the progress bar is shown
		// first. Otherwise a recurring change that was pending at save time is sent again with row
		// id 0.
		if (ManaZZApplication.getAccountManager().isUserLoggedIn() && savedInstanceState != null) {
			loadTariffInfoPeriodically();
		} else if (ManaZZApplication.getAccountManager().isUserLoggedIn() && savedInstanceState == null) {
			showProgressBar();
			loadTariffInfoPeriodically();
		} else if (lastAction == Action.recurring) {
			sendChangeRecurrent(lastPlan, lastRecurring, 0);
		}
	}

	private void renewInnerTabsViewState() {
		mPrePaidTab.setSelected(isPrepaidSelected);
		mPostPaidTab.setSelected(!isPrepaidSelected);
	}

	/**
	 * Reads exactly what onSaveInstanceState writes. The list key is the list view's id as a
	 * string, so expandableListView must already exist. The action comes back by ordinal, so
	 * reordering the Action constants changes what saved values mean. A plan that fails to parse
	 * ends in IllegalStateException.
	 */
	private void restoreStateIfNeeded(Bundle savedState) {
		if (savedState != null) {
			ArrayList<Integer> list = savedState.getIntegerArrayList("" + expandableListView.getId());
			expandedGroups.addAll(list);

			lastAction = Action.values()[savedState.getInt(KEY_LAST_ACTION)];
			if (!lastAction.equals(Action.none)) {
				try {
					lastPlan = Json.toObject(savedState.getString(KEY_LAST_PLAN), PricePlanInList.class);
				} catch (IOException e) {
					throw new IllegalStateException("can't restore plan");
				}
				lastRecurring = savedState.getBoolean(KEY_LAST_RECURRING);
			}
			isPrepaidSelected = savedState.getBoolean(KEY_IS_PREPAID_SELECTED);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		ArrayList<Integer> list = new ArrayList<Integer>();
		// The set is copied into an ArrayList because that is the type Bundle.putIntegerArrayList
		// takes.
		list.addAll(Arrays.asList(expandedGroups.toArray(new Integer[] {})));
		outState.putIntegerArrayList("" + expandableListView.getId(), list);

		outState.putInt(KEY_LAST_ACTION, lastAction.ordinal());
		if (!lastAction.equals(Action.none)) {
			// lastRecurring is unboxed here. It is non-null whenever the action is recurring,
			// because sendChangeRecurrent sets both together.
			outState.putBoolean(KEY_LAST_RECURRING, lastRecurring);
			try {
				outState.putString(KEY_LAST_PLAN, Json.fromObject(lastPlan));
			} catch (IOException e) {
				throw new IllegalStateException("can't save plan");
			}
		}

		outState.putBoolean(KEY_IS_PREPAID_SELECTED, isPrepaidSelected);

		super.onSaveInstanceState(outState);
	}

	/**
	 * Returns the dialog already registered under TAG_TARIFF_DIALOG, or a new one. Either way it
	 * gets the current fragment manager.
	 */
	public TariffsDialog getTariffsDialogInstance() {
		TariffsDialog dialog = (TariffsDialog) getFragmentManager().findFragmentByTag(TAG_TARIFF_DIALOG);
		if (dialog == null) {
			dialog = new TariffsDialog();
		}
		dialog.setFragmentManager(getFragmentManager());
		return dialog;
	}

	public void loadTariffInfoForLogin() {
		loadTariffInfo(null);
	}

	/**
	 * Expires the cached list and fetches again. On an error while logged in, it shows the error
	 * and falls back to the database copy.
	 */
	public void loadTariffInfoForRefresh() {
		Log.e("loadTariffInfo", "loadTariffInfoForRefresh");
		// isRefreshing stops overlapping refreshes. It is set only when a load starts, so a call
		// made while detached blocks no later refresh.
		if (!isRefreshing) {
			if (isAdded()) {
				isRefreshing = true;
				progressBar.show();
				// Holds the start time until the response, where it is replaced by the elapsed
				// time: a start at 1000 ms and a response at 1350 ms store 350.
				LogUtil.loadTariffInfo = System.currentTimeMillis();
				PricePlanServiceHelper.expirePricePlanList();
				PricePlanServiceHelper.getPricePlanList(new ServiceCallback<TariffInfo>() {

					@Override
					public void onResponseReceived(TariffInfo tariffInfo, ServiceError error) {
						progressBar.hide();
						isRefreshing = false;
						// When the user is not logged in, an error is ignored and whatever arrived
						// is handled. A null TariffInfo is then skipped by handleTariffInfo.
						if (error == null || !ManaZZApplication.getAccountManager().isUserLoggedIn()) {
							// The rebuilt list may order its rows differently, so the old open
							// positions are dropped.
							expandedGroups.clear();
							handleTariffInfo(tariffInfo);
						} else {
							MainActivity.getInstance().showErrorDialog(error);
							Log.e("loadTariffInfo", "loadTariffInfoFromDB");
							loadTariffInfoFromDB();
						}
						LogUtil.loadTariffInfo = System.currentTimeMillis() - LogUtil.loadTariffInfo;
						LogUtil.saveTariffs();
					}
				});
			}
		}
	}

	/**
	 * Like loadTariffInfoForRefresh but without its guard or database fallback, though it still
	 * clears isRefreshing. A non-null planId then refreshes the order window with that offer.
	 */
	public void loadTariffInfo(final 	 Integer planId) {
		if (isAdded()) {
			progressBar.show();
			PricePlanServiceHelper.expirePricePlanList();
			PricePlanServiceHelper.getPricePlanList(new ServiceCallback<TariffInfo>() {

				@Override
				public void onResponseReceived(TariffInfo tariffInfo, ServiceError error) {
					progressBar.hide();
					isRefreshing = false;
					if (error == null || !ManaZZApplication.getAccountManager().isUserLoggedIn()) {
						expandedGroups.clear();
						handleTariffInfo(tariffInfo);
					} else {
						MainActivity.getInstance().showErrorDialog(error);
					}
					
					// This runs on error too, so it searches whatever realObjects still holds from
					// the last successful handling.
					if(planId != null){
						refreshNewPlanWindow(planId);
					}
				}
					
			});
		}
	}
	
	/**
	 * Scans the offers of the current tab only, and the last one with a matching id wins. With no
	 * match, null is passed on. applyData runs only if the order fragment is attached.
	 */
	private void refreshNewPlanWindow(int planId) {
		OfferedPricePlan opp = null;
		for (Object row : realObjects) {
			if (row instanceof OfferedPricePlan) {
				OfferedPricePlan offeredPlan = (OfferedPricePlan) row;
				if (offeredPlan.getId() == planId)
					opp = offeredPlan;
			}
		}
		orderFragment.setOrderingPlan(opp);
		if (orderFragment.isAdded())
			orderFragment.applyData();
	}

	/**
	 * Unlike the two loaders above, it neither expires the cached list nor clears expandedGroups,
	 * so groups restored from saved state open again. Any error falls back to the database without
	 * an error dialog.
	 */
	public void loadTariffInfoPeriodically() {
		progressBar.show();
		PricePlanServiceHelper.getPricePlanList(new ServiceCallback<TariffInfo>() {

			@Override
			public void onResponseReceived(TariffInfo tariffInfo, ServiceError error) {
				progressBar.hide();
				if (error == null) {
					handleTariffInfo(tariffInfo);
				} else {
					Log.e("loadTariffInfo", "loadTariffInfoFromDB");
					loadTariffInfoFromDB();
				}
			}
		});
	}

	private void loadTariffInfoFromDB() {
		// The error argument is ignored, and handleTariffInfo skips a null result.
		PricePlanServiceHelper.getPricePlanListFromDB(new ServiceCallback<TariffInfo>() {

			@Override
			public void onResponseReceived(TariffInfo tariffInfo, ServiceError error) {
				handleTariffInfo(tariffInfo);
			}
		});
	}

	/**
	 * A null TariffInfo leaves the current list untouched. The prepaid tab shows own plans
	 * followed by non-postpaid offers, and the postpaid tab shows only postpaid offers. Example:
	 * plans [A] and offers [P postpaid, X priceplan, Y add-on] give A, X, Y on prepaid and P on
	 * postpaid.
	 */
	private void handleTariffInfo(TariffInfo tariffInfo) {

		Log.e("loadTariffInfo", "" + tariffInfo);
		if (tariffInfo != null) {
			this.tariffInfo = tariffInfo;
			GetPricePlanList pricePlans = tariffInfo.getPricePlanInList();
			OfferedPricePlanListResponse offers = tariffInfo.getOfferedPricePlans();

			// Sorts the offer list held by tariffInfo in place, so later tab switches re-sort an
			// already sorted list.
			Collections.sort(offers, new PlanOffersComparator());

			realObjects.clear();

			if (isPrepaidSelected) {
				realObjects.addAll(pricePlans);
				for (OfferedPricePlan offer : offers) {
					if (!offer.getType().equals("postpaid")) {
						realObjects.add(offer);
					}
				}
			} else {
				for (OfferedPricePlan offer : offers) {
					if (offer.getType().equals("postpaid")) {
						realObjects.add(offer);
					}
				}
			}

			// Items are built only after realObjects is complete, because building a row looks at
			// the previous row and at every offer.
			listItems.clear();
			for (int i = 0; i < realObjects.size(); i++) {
				listItems.add(buildItem(i));
			}

			// The adapter is notified before groups are re-expanded. The loop bound skips saved
			// positions beyond the new group count.
			tariffAdapter.notifyDataSetChanged();
			if (expandedGroups != null) {
				for (int i = 0; i < tariffAdapter.getGroupCount(); i++)
					if (expandedGroups.contains(i))
						expandableListView.expandGroup(i);
			}
		}

	}

	/**
	 * Only opens the dialog; this sends no request.
	 */
	private void clickChangeRecurrent(PricePlanInList item, boolean recurrent, int id) {
		dialog.show(id, recurrent, item);
	}

	/**
	 * The pending state is recorded before the call so it can be saved and resent if the fragment
	 * is recreated meanwhile. On error the dialog reopens with the same values; on success the
	 * list reloads.
	 */
	public void sendChangeRecurrent(final PricePlanInList item, final boolean recurrent, final int id) {
		progressBar.show();
		lastAction = Action.recurring;
		lastRecurring = recurrent;
		lastPlan = item;

		PricePlanServiceHelper.changePricePlanRecurring(item.getId(), recurrent, new ServiceCallback<Void>() {

			@Override
			public void onResponseReceived(Void response, ServiceError error) {
				lastAction = Action.none;
				progressBar.hide();
				lastRecurring = null;
				lastPlan = null;
				if (error != null) {
					dialog.show(id, recurrent, item);
					MainActivity.getInstance().showErrorDialog(error);
				} else {
					MainActivity.getInstance().showSuccessMessage(R.string.changerecurrent_successmsg);

					loadTariffInfo(null);
				}
			}
		});
	}

	private void orderPlan(OfferedPricePlan item) {
		GAUtils.sendUIEvent(GAUtils.Action.button_press, GAUtils.Label.order_, item.getId());
		// Postpaid offers open their URL in an external viewer, and any failure, such as a bad URL
		// or no app to open it, shows a toast. Other offers go to the order fragment.
		if (item.getType().equals("postpaid")) {
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse((item.getPostpaidPlanURL())));
				startActivity(intent);
			} catch (Exception ex) {
				Toast.makeText(getActivity(), R.string.general_errormsg, Toast.LENGTH_LONG).show();
				ex.printStackTrace();
			}
		} else {
			orderFragment.setOrderingPlan(item);
			MainActivity.getInstance().showFragment(orderFragment, TAG_ORDER_DIALOG);
		}
	}

	public void reloadOrderingPlan(int id) {

	}

	public void resetItems() {
		loadTariffInfo(null);
	}

	/**
	 * realObjects only ever receives these two types in handleTariffInfo.
	 */
	private Item buildItem(int i) {
		Object object = realObjects.get(i);
		if (object instanceof PricePlanInList) {
			return buildPricePlanItem((PricePlanInList) object, i);
		} else if (object instanceof OfferedPricePlan) {
			return buildOfferedPlanItem((OfferedPricePlan) object, i);
		} else {
			return null;
		}
	}

	/**
	 * Own plans come first on the prepaid tab, so index 0 carries their header. A date row is
	 * added if there is an expiry date, then a switch.
	 */
	private Item buildPricePlanItem(PricePlanInList plan, int i) {
		Item listItem = new GroupItem(plan.getName());
		if (i == 0) {
			listItem = new HeaderDecoration(listItem, PRICE_PLAN_HEADER);
		}
		String expiresLabel = MessageServiceHelper.getMessage(R.string.ppexpiration_label);
		String recurrentlabel = MessageServiceHelper.getMessage(R.string.recurrent_label);
		if (plan.getValidUntil() != null) {
			listItem.add(new DateItem(i, expiresLabel, plan.getValidUntil()));
		}
		// A plan that is not recurring gets a switch only if an offer has the same id. It is
		// enabled when that offer is recurring or in category priceplan. Example: plan 7 not
		// recurring with offer 7 in category priceplan gives an enabled switch set to off.
		if (plan.getIsRecurring()) {
			listItem.add(new SwitchItem(i, recurrentlabel, true, true));
		} else {
			for (Object offered : realObjects) {
				if (offered instanceof OfferedPricePlan) {
					OfferedPricePlan offeredPlan = ((OfferedPricePlan) offered);
					if (offeredPlan.getId() == plan.getId()) {
						if (offeredPlan.getIsRecurring() || CATEGORY_PRICEPLAN.equals(offeredPlan.getCategory())) {
							listItem.add(new SwitchItem(i, recurrentlabel, true, false));
						} else {
							listItem.add(new SwitchItem(i, recurrentlabel, false, false));
						}
						Log.e("SwitchStatus", "My price plan is: " + plan.getIsRecurring() + "\nPlan can be recuring: "
								+ offeredPlan.getIsRecurring() + "\nPlan is \"price plan\": "
								+ CATEGORY_PRICEPLAN.equals(offeredPlan.getCategory()));
					}
				}
			}

		}
		return listItem;

	}

	/**
	 * Offers start the postpaid tab, so index 0 gets the offered-plan header only there. Later
	 * headers come from addHeaderIfNeeded.
	 */
	private Item buildOfferedPlanItem(OfferedPricePlan offer, int i) {
		Item listItem = new GroupPriceItem(offer.getName(), offer.getPrice(), offer.getPriceSecondCurrency());
		if (i == 0 && !isPrepaidSelected) {
			listItem = new HeaderDecoration(listItem, OFFERED_PLAN_HEADER);
		}
		listItem = addHeaderIfNeeded(listItem, offer, i);

		SubItem item = new ButtonItem(i, offer.getDescription());
		listItem.add(item);

		return listItem;
	}

	/**
	 * Adds a header where the sorted sequence changes: own plan to offer, priceplan to add-on,
	 * add-on to no category. Example: [A plan, X priceplan, Y add-on, Z null] puts headers on X, Y
	 * and Z. A priceplan followed directly by a null category gets none.
	 */
	private Item addHeaderIfNeeded(Item listItem, OfferedPricePlan offer, int i) {
		if (i >= 1) {
			Object previousObject = realObjects.get(i - 1);
			if (previousObject instanceof PricePlanInList) {
				listItem = new HeaderDecoration(listItem, OFFERED_PLAN_HEADER);
			} else {
				if (CATEGORY_PRICEPLAN.equals(((OfferedPricePlan) previousObject).getCategory())
						&& CATEGORY_ADD_ON.equals(offer.getCategory())) {
					// new subtype.
					listItem = new HeaderDecoration(listItem, OFFERED_ADD_ON_HEADER);
				} else {
					if (CATEGORY_ADD_ON.equals(((OfferedPricePlan) previousObject).getCategory())
							&& offer.getCategory() == null) {
						listItem = new HeaderDecoration(listItem, R.string.mock_header_other);
					}
				}
			}
		}
		return listItem;
	}

	/**
	 * A group row draws itself into a recycled holder; isExpanded drives the indicator and the
	 * selection state.
	 */
	private interface BaseItem {
		public GroupHolder decorate(GroupHolder holder, boolean isExpanded);
	}

	private interface BaseSubItem {
		public ChildHolder decorate(ChildHolder holder);
	}

	/**
	 * The item is its own list of child rows. The base decorate leaves the holder unchanged.
	 */
	private class Item extends LinkedList<BaseSubItem> implements BaseItem {
		@Override
		public GroupHolder decorate(GroupHolder holder, boolean isExpanded) {
			return holder;
		}
	}

	/**
	 * Wraps another item and copies its children, so counts and child positions stay the same.
	 * Children added after wrapping go to the wrapper, which is what the adapter reads.
	 */
	private class HeaderDecoration extends Item {
		protected BaseItem item;
		protected int titleRes;

		private HeaderDecoration(Item item, int titleRes) {
			this.item = item;
			this.titleRes = titleRes;
			addAll(item);
		}

		@Override
		public GroupHolder decorate(GroupHolder holder, boolean isExpanded) {
			// The inner item draws first because GroupItem clean() hides the header; the reverse
			// order would leave it hidden.
			holder = item.decorate(holder, isExpanded);
			holder.header.setVisibility(View.VISIBLE);
			holder.headerTitle.setTextRes(titleRes);

			return holder;
		}
	}

	private class GroupItem extends Item {
		String title;

		private GroupItem(String title) {
			this.title = title;
		}

		@Override
		public GroupHolder decorate(GroupHolder holder, boolean isExpanded) {
			// Resets a recycled view (hides header and prices) before the fields are set.
			holder.clean();
			holder.groupTitle.setText(title);
			holder.groupTitleIndicator.setChecked(isExpanded);
			holder.group.setSelected(isExpanded);
			return holder;
		}
	}

	/**
	 * Shows the price with a euro sign and the second price with "Ls". A null price is still
	 * formatted but its view is hidden. Example: 9.5 becomes "€ 9.50", with the locale's decimal
	 * separator.
	 */
	private class GroupPriceItem extends GroupItem {
		Float price;
		Float price2;

		private GroupPriceItem(String title, Float price, Float price2) {
			super(title);
			this.price = price;
			this.price2 = price2;
		}

		@Override
		public GroupHolder decorate(GroupHolder holder, boolean isExpanded) {
			holder = super.decorate(holder, isExpanded);
			holder.price.setVisibility(price != null ? View.VISIBLE : View.GONE);
			holder.price.setText("\u20ac " + String.format("%.2f", price));
			holder.price2.setVisibility(price2 != null ? View.VISIBLE : View.GONE);
			holder.price2.setText("Ls " + String.format("%.2f", price2));
			return holder;
		}
	}

	/**
	 * id is the parent row's index into realObjects, used by the click handlers.
	 */
	private class SubItem implements BaseSubItem {
		String text;
		public final int id;

		private SubItem(int id, String text) {
			this.id = id;
			this.text = text;
		}

		@Override
		public ChildHolder decorate(ChildHolder holder) {
			holder.clean();
			holder.title.setText(text);

			return holder;
		}
	}

	/**
	 * The date is formatted with Constants.DATETIME_FORMAT on each bind. Its bold 14dip style is
	 * undone by clean() when the view is recycled.
	 */
	private class DateItem extends SubItem {
		Date date;

		private DateItem(int id, String title, Date date) {
			super(id, title);
			this.date = date;
		}

		@Override
		public ChildHolder decorate(ChildHolder holder) {
			holder = super.decorate(holder);
			holder.date.setVisibility(View.VISIBLE);
			holder.date.setTextRes((new SimpleDateFormat(Constants.DATETIME_FORMAT)).format(date));
			holder.date.setTypeface(null, Typeface.BOLD);
			holder.date.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
			holder.setTitlePaddingLeft(0);
			return holder;
		}
	}

	/**
	 * The constructor values act only as defaults for the preference lookups. The looked-up values
	 * overwrite the fields and become the defaults at the next bind.
	 */
	private class SwitchItem extends SubItem {
		boolean enabled;
		boolean recurrent;

		private SwitchItem(int id, String title, boolean enabled, boolean recurrent) {
			super(id, title);
			this.enabled = enabled;
			this.recurrent = recurrent;
		}

		@Override
		public ChildHolder decorate(ChildHolder holder) {
			holder = super.decorate(holder);
			holder.recurrent.setVisibility(View.VISIBLE);
			// Both preference lookups are keyed by the row id.
			enabled = ManaZZApplication.getPreferences().isEnabled(id, enabled);
			recurrent = ManaZZApplication.getPreferences().isRecurrent(id, recurrent);
			holder.recurrent.setEnabled(enabled);
			holder.recurrent.setChecked(recurrent);
			holder.recurrent.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Disabled switches ignore clicks. The checked state is read after the toggle
					// and passed to the dialog. Only plan rows get a switch, so the cast holds.
					if (v.isEnabled()) {
						CompoundButton compoundButton = (CompoundButton) v;
						boolean checked = compoundButton.isChecked();
						GAUtils.sendUIEvent(GAUtils.Action.check_change, checked ? GAUtils.Label.on_recurrent_
								: GAUtils.Label.off_recurrent_, id);
						clickChangeRecurrent((PricePlanInList) realObjects.get(id), checked, id);
					}
				}
			});
			holder.setTitlePaddingLeft(0);
			return holder;
		}
	}

	private class ButtonItem extends SubItem {

		private ButtonItem(int id, String title) {
			super(id, title);
		}

		@Override
		public ChildHolder decorate(ChildHolder holder) {
			holder = super.decorate(holder);
			holder.order.setVisibility(View.VISIBLE);
			holder.order.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					orderPlan((OfferedPricePlan) realObjects.get(id));
				}
			});
			// The text was set by super.decorate, so an empty description hides the title and
			// leaves only the order button.
			holder.title.setVisibility(holder.title.getText().toString().isEmpty() ? View.GONE
					: View.VISIBLE);
			return holder;
		}
	}

	/**
	 * On a new view, the holder is kept as the view's tag. On a recycled view, the tag's holder
	 * replaces the one just made. All child rows share one layout, so any recycled child view
	 * fits.
	 */
	static class ChildHolder {
		public TextView title, date;
		public CompoundButton recurrent;
		public Button order;
		public View convertView;

		public static ChildHolder create(View convertView, Context context) {
			ChildHolder childHolder = new ChildHolder();
			if (convertView == null) {
				convertView = View.inflate(context, R.layout.listrow_tariff_child, null);
				childHolder.title = (TextView) convertView.findViewById(R.id.tariffChildTitle);
				childHolder.date = (TextView) convertView.findViewById(R.id.tariffChildDate);
				childHolder.recurrent = (CompoundButton) convertView.findViewById(R.id.item_recurrent);
				childHolder.order = (Button) convertView.findViewById(R.id.tariffChildOrder);
				convertView.setTag(childHolder);
			} else {
				childHolder = (ChildHolder) convertView.getTag();
			}
			childHolder.convertView = convertView;
			return childHolder;
		}

		public void clean() {
			title.setVisibility(View.VISIBLE);
			setTitlePaddingLeft(0);
			date.setVisibility(View.GONE);
			recurrent.setVisibility(View.GONE);
			order.setVisibility(View.GONE);
			date.setTypeface(null, Typeface.NORMAL);
			date.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		}

		public void setTitlePaddingLeft(int padding) {
			title.setPadding(padding, 0, 0, 0);
		}
	}

	/**
	 * Same pattern as ChildHolder, for the group row layout.
	 */
	static class GroupHolder {
		public TextView groupTitle, headerTitle;
		public TextView price, price2;
		public CheckBox groupTitleIndicator;
		public LinearLayout group;
		public LinearLayout header;
		public View convertView;

		public static GroupHolder create(View convertView, Context context) {
			GroupHolder groupHolder;
			if (convertView == null) {
				convertView = View.inflate(context, R.layout.listrow_tariff_title, null);

				groupHolder = new GroupHolder();
				groupHolder.header = (LinearLayout) convertView.findViewById(R.id.tariffHeader);
				groupHolder.headerTitle = (TextView) convertView.findViewById(R.id.tariffHeaderTitle);
				groupHolder.group = (LinearLayout) convertView.findViewById(R.id.tariffGroup);
				groupHolder.groupTitle = (TextView) convertView.findViewById(R.id.tariffGroupTitle);
				groupHolder.groupTitleIndicator = (CheckBox) convertView.findViewById(R.id.tariffGroupIndicator);
				groupHolder.price = (TextView) convertView.findViewById(R.id.tariffGroupCurrency);
				groupHolder.price2 = (TextView) convertView.findViewById(R.id.tariffGroupCurrencyAlternate);
				convertView.setTag(groupHolder);
			} else {
				groupHolder = (GroupHolder) convertView.getTag();
			}

			groupHolder.convertView = convertView;
			return groupHolder;
		}

		public void clean() {
			header.setVisibility(View.GONE);
			price.setVisibility(View.GONE);
			price2.setVisibility(View.GONE);
		}
	}

	/**
	 * The superclass gets only nulls because every count and view method is overridden to read
	 * listItems.
	 */
	class TariffAdapter extends SimpleExpandableListAdapter {

		public TariffAdapter() {
			super(getActivity(), null, 0, null, null, null, 0, null, null);
		}

		@Override
		public int getGroupCount() {
			return listItems.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return listItems.get(groupPosition).size();
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			GroupHolder holder = GroupHolder.create(convertView, getActivity());
			return listItems.get(groupPosition).decorate(holder, isExpanded).convertView;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
				ViewGroup parent) {
			ChildHolder holder = ChildHolder.create(convertView, getActivity());
			return listItems.get(groupPosition).get(childPosition).decorate(holder).convertView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			// Child rows can't be selected; they act through their own switch and order button.
			return false;
		}
	}

	/**
	 * Prefers the cached field, then a fragment registered under TAG_ORDER_DIALOG, then a new
	 * instance.
	 */
	public OrderNewPlanFragment getOrderDialog() {
		if (orderFragment == null) {
			orderFragment = (OrderNewPlanFragment) getFragmentManager().findFragmentByTag(TAG_ORDER_DIALOG);
		}
		if (orderFragment == null) {
			orderFragment = new OrderNewPlanFragment();
		}

		return orderFragment;
	}

	/**
	 * Expires the cached list and empties the rows, and forgets the loaded plans, so the tabs have
	 * nothing of the last account to show.
	 */
	public void logout() {
		PricePlanServiceHelper.expirePricePlanList();
		tariffInfo = null;
		realObjects.clear();
		listItems.clear();
		tariffAdapter.notifyDataSetChanged();
	}

	public void showProgressBar() {
		progressBar.show();
	}

	private static enum Action {
		none, recurring;
	}

	/**
	 * Ranks priceplan, then add-on, then no category, and within a rank orders by ascending
	 * orderNr with nulls last. Example: (add-on,1), (priceplan,5), (priceplan,null) sorts to
	 * (priceplan,5), (priceplan,null), (add-on,1).
	 */
	static class PlanOffersComparator implements Comparator<OfferedPricePlan> {
		Map<String, Integer> categoryRanks = new HashMap<String, Integer>();

		PlanOffersComparator() {
			categoryRanks.put(CATEGORY_PRICEPLAN, 0);
			categoryRanks.put(CATEGORY_ADD_ON, 1);
			// HashMap accepts a null key, which gives offers with no category the last rank.
			categoryRanks.put(null, 2);
		}

		@Override
		public int compare(OfferedPricePlan opp1, OfferedPricePlan opp2) {
			int result = compareCategory(opp1.getCategory(), opp2.getCategory());
			if (result == 0)
				result = compareOrder(opp1.getOrderNr(), opp2.getOrderNr());
			return result;
		}

		public int compareCategory(String cat1, String cat2) {
			// The ranks are unboxed and compared directly, so the result is exactly -1, 0 or 1.
			return categoryRanks.get(cat1) > categoryRanks.get(cat2) ? 1 : categoryRanks.get(cat1) < categoryRanks.get(cat2) ? -1 : 0;
		}

		public int compareOrder(Integer orderNr1, Integer orderNr2) {
			// A null orderNr becomes Integer.MAX_VALUE so it sorts last. Comparing instead of
			// subtracting avoids overflow with MAX_VALUE.
			orderNr1 = orderNr1 != null ? orderNr1 : Integer.MAX_VALUE;
			orderNr2 = orderNr2 != null ? orderNr2 : Integer.MAX_VALUE;
			return orderNr1 > orderNr2 ? 1 : orderNr1 < orderNr2 ? -1 : 0;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Screen tracking starts here and is ended by the matching call in onStop.
		GAUtils.setScreenStart(TariffsFragment.class);
	}

	@Override
	public void onStop() {
		super.onStop();
		GAUtils.setScreenStop();
	}
}
