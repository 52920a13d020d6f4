/*
 * Shows the account summary screen: a header with the phone number, the last-update time, a
 * voucher refill form and four service bars, above an expandable list of groups built from a
 * SummaryInfo. Results from BalanceServiceHelper callbacks reach onSummaryInfoReceived, which
 * rebuilds the GroupList, notifies SummaryListAdapter and re-expands the group positions kept in
 * expandedGroups. Each Group holds Items, and the adapter inflates a new row for every call and
 * lets the Group or Item fill it. onCreateView must run before onActivityCreated and every load
 * method, since they use the views it looks up. Expanded positions and the refill form state are
 * saved to the Bundle under view-id keys and restored in onActivityCreated.
 */
package lv.tele2.manazz.fragment;

import android.accounts.Account;
import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lv.tele2.manazz.Constants;
import lv.tele2.manazz.MainActivity;
import lv.tele2.manazz.ManaZZApplication;
import lv.tele2.manazz.R;
import lv.tele2.manazz.dto.BalanceBucket;
import lv.tele2.manazz.dto.GetSummaryInfo;
import lv.tele2.manazz.dto.MultipleBalanceBucketsResponse;
import lv.tele2.manazz.dto.PricePlan;
import lv.tele2.manazz.servicehelper.BalanceServiceHelper;
import lv.tele2.manazz.servicehelper.MessageServiceHelper;
import lv.tele2.manazz.servicehelper.ServiceCallback;
import lv.tele2.manazz.servicehelper.SummaryInfo;
import lv.tele2.manazz.serviceimpl.ServiceError;
import lv.tele2.manazz.util.DateUtil;
import lv.tele2.manazz.util.GAUtils;
import lv.tele2.manazz.util.Json;
import lv.tele2.manazz.util.LogUtil;
import lv.tele2.manazz.util.ProgressBarUtils;
import lv.tele2.manazz.util.ViewUtils;
import lv.tele2.manazz.view.Button;
import lv.tele2.manazz.view.CheckBox;
import lv.tele2.manazz.view.EditText;
import lv.tele2.manazz.view.ServiceBar;
import lv.tele2.manazz.view.TextView;
import lv.tele2.manazz.widget.WidgetUpdateService;

/**
 * The fragment is itself the click listener for the prolong button that BalanceItem.fill wires up,
 * so onClick below serves only that button.
 */
public class SummaryFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = "SummaryFragmentFSleep";
    /**
     * Used both to look up a dialog the FragmentManager kept across recreation and to show it, so
     * a recreated fragment finds the same dialog again.
     */
    private static final String TAG_PROLONG_CONFIRM = "lv.tele2.manazz.fragment.TAG_PROLONG_CONFIRM";
    /**
     * Set on every onCreateView; all summary callbacks go through it, so a late result lands on
     * the most recently created fragment, not necessarily the one that made the request.
     */
    private static SummaryFragment instance;
    /**
     * Backing list for the adapter; it is cleared and refilled on each summary, and its add drops
     * empty SimInfo and OtherBalanceGroup groups.
     */
    private GroupList groups = new GroupList();
    private SummaryListAdapter adapter;
    /**
     * Holds list indexes, not group identities, so after a rebuild a stored index refers to
     * whatever group now sits at that position.
     */
    private Set<Integer> expandedGroups = new HashSet<Integer>();
    private LayoutInflater inflater;
    private LinearLayout refillButtonLayout;
    private android.widget.TextView phoneNo;
    private Button refillButton;
    private LinearLayout refillCodeTextLayout;
    private EditText refillCodeText;
    private Button submitRefillButton;
    private Button cancelRefillButton;
    private ExpandableListView summaryListView;
    private ProgressBarUtils progressBar;
    /**
     * Stops loadSummaryInfoForRefresh from starting a second request while one is pending; the
     * callbacks of loadSummaryInfo and loadSummaryInfoForRefresh clear it.
     */
    private boolean isRefreshing = false;
    private ServiceBar barMonetary;
    private ServiceBar barCalls;
    private ServiceBar barSMS;
    private ServiceBar barData;
    private DialogFragment prolongConfirmDialog;
    private TextView lastUpdate;
    /**
     * Set by showBars from the first price plan's type. When true, the tariff and balance groups
     * are left out, so showBars must run before the groups are built.
     */
    private boolean isMBBUser = false;

    public void onAttach(Activity activity) {
        super.onAttach(activity);

    }

    /**
     * Builds the header as a separate view and adds it to the list, so the header scrolls together
     * with the groups. It also records this fragment as the static instance.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        instance = this;

        // Inflated without a parent and added as a list header here, before setAdapter runs in
        // onActivityCreated, because older ListView versions require headers and footers to be
        // added before the adapter.
        View header = inflater.inflate(R.layout.fragment_summary_header, null);

        View view = inflater.inflate(R.layout.fragment_summary, container, false);
        summaryListView = (ExpandableListView) view.findViewById(R.id.summaryListView);

        progressBar = new ProgressBarUtils(view);

        //Header.
        phoneNo = (android.widget.TextView) header.findViewById(R.id.phoneNo);
        lastUpdate = (TextView) header.findViewById(R.id.lastUpdate);
        refillButtonLayout = (LinearLayout) header.findViewById(R.id.refillButtonLayout);
        refillButton = (Button) header.findViewById(R.id.refillButton);
        refillCodeTextLayout = (LinearLayout) header.findViewById(R.id.refillCodeTextLayout);
        refillCodeText = (EditText) header.findViewById(R.id.refillCodeText);
        submitRefillButton = (Button) header.findViewById(R.id.submitRefillButton);
        cancelRefillButton = (Button) header.findViewById(R.id.cancelRefillButton);

        //Service bars.
        barMonetary = (ServiceBar) header.findViewById(R.id.summaryMonetaryBar);
        barCalls = (ServiceBar) header.findViewById(R.id.summaryCallsBar);
        barSMS = (ServiceBar) header.findViewById(R.id.summarySMSBar);
        barData = (ServiceBar) header.findViewById(R.id.summaryDataBar);

        summaryListView.addHeaderView(header);
        summaryListView.addFooterView(inflater.inflate(R.layout.listrow_divider, null));

        // The bars stay gone until showBars decides which ones a summary needs.
        hideBars();

        return view;
    }

    private void hideBars() {
        barMonetary.setVisibility(View.GONE);
        barCalls.setVisibility(View.GONE);
        barSMS.setVisibility(View.GONE);
        barData.setVisibility(View.GONE);
    }

    /**
     * Wires the refill form, the list adapter and the prolong dialog, then starts loading only
     * when a user is logged in. It relies on the views that onCreateView looked up, including for
     * restoreStateIfNeeded.
     */
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        restoreStateIfNeeded(savedInstanceState);

        // Submit is enabled only at exactly 13 characters: 12 disables it, 13 enables it, and 14
        // disables it again.
        refillCodeText.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                submitRefillButton.setEnabled(s.length() == 13);
                refillCodeText.requestFocus();
            }

            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
        });

        // Swaps the refill button row for the code form, clearing any earlier code and disabling
        // submit until the watcher sees 13 characters.
        refillButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                GAUtils.sendUIEvent(GAUtils.Action.button_press, GAUtils.Label.refill);
                refillButtonLayout.setVisibility(View.GONE);
                refillCodeText.setText("");
                submitRefillButton.setEnabled(false);
                refillCodeTextLayout.setVisibility(View.VISIBLE);
                refillCodeText.requestFocus();
            }
        });

        // Sends the typed code. On success the form closes and both a success message and a toast
        // appear; on error the form stays open with the code kept. The keyboard is hidden in both
        // cases.
        submitRefillButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View button) {
                GAUtils.sendUIEvent(GAUtils.Action.button_press, GAUtils.Label.refill_submit);
                progressBar.show();
                BalanceServiceHelper.refillWithVoucher(refillCodeText.getText().toString(), new ServiceCallback<Void>() {
                    public void onResponseReceived(Void result, ServiceError error) {
                        progressBar.hide();

                        if (error != null) {
                            MainActivity.getInstance().showErrorDialog(error);
                        } else {
                            MainActivity.getInstance().showSuccessMessage(R.string.refill_successmsg);

                            refillCodeTextLayout.setVisibility(View.GONE);
                            refillButtonLayout.setVisibility(View.VISIBLE);
                            refillButtonLayout.requestFocus();

                            Toast.makeText(getActivity(), MessageServiceHelper.getMessage(R.string.refill_successmsg), Toast.LENGTH_SHORT).show();
                        }

                        ViewUtils.hideKeyboard((ViewGroup) getView());
                    }
                });
            }
        });

        // Closes the form without clearing the typed text; the next refill press clears it.
        cancelRefillButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                GAUtils.sendUIEvent(GAUtils.Action.button_press, GAUtils.Label.refill_cancel);
                refillCodeTextLayout.setVisibility(View.GONE);
                refillButtonLayout.setVisibility(View.VISIBLE);
                refillButtonLayout.requestFocus();

                ViewUtils.hideKeyboard((ViewGroup) getView());
            }
        });

        refillButtonLayout.requestFocus();

        adapter = new SummaryListAdapter();

        // expandGroup in onSummaryInfoReceived also fires this, and the set ignores re-adding the
        // same position.
        summaryListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            public void onGroupExpand(int groupPosition) {
                expandedGroups.add(groupPosition);
            }
        });

        summaryListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            public void onGroupCollapse(int groupPosition) {
                // Set.remove takes an Object, so the int is boxed and the matching Integer
                // position is removed.
                expandedGroups.remove(groupPosition);
            }
        });

        summaryListView.setAdapter(adapter);

        // Reuses a dialog the FragmentManager kept under the tag, or creates one. The positive
        // action is set on both paths, so either dialog calls this fragment's prolong.
        prolongConfirmDialog = (DialogFragment) getFragmentManager().findFragmentByTag(TAG_PROLONG_CONFIRM);
        if (prolongConfirmDialog == null) {
            prolongConfirmDialog = DialogFragment.newInstance(getActivity(), R.string.prolongdialogtitle_label, R.string.prolongdialogmessage_label, 0, R.string.prolongdialogok_button);
        }

        prolongConfirmDialog.setPositiveButtonAction(new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                prolong();
            }
        });

        // Both logged-in branches start periodic loading; a fresh start with no saved state also
        // shows the progress bar first. When no one is logged in, nothing is loaded.
        if (ManaZZApplication.getAccountManager().isUserLoggedIn() && savedInstanceState != null) {
            Log.e(TAG, "ManaZZApplication.getAccountManager().isUserLoggedIn() && savedInstanceState != null");
            loadSummaryInfoPeriodically();
        } else if (ManaZZApplication.getAccountManager().isUserLoggedIn() && savedInstanceState == null) {
            Log.e(TAG, "ManaZZApplication.getAccountManager().isUserLoggedIn() && savedInstanceState == null");
            showProgressBar();
            loadSummaryInfoPeriodically();
        }
        setPhoneNo();
    }

    /**
     * Restores the expanded positions, plus the refill form only when both visibility keys exist.
     * The keys are view ids turned into strings, matching onSaveInstanceState, and the list key is
     * read unconditionally.
     */
    private void restoreStateIfNeeded(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            ArrayList<Integer> array = savedInstanceState.getIntegerArrayList("" + summaryListView.getId());
            expandedGroups.addAll(array);

            if (savedInstanceState.containsKey("" + refillCodeTextLayout.getId()) && savedInstanceState.containsKey("" + refillButtonLayout.getId())) {
                refillCodeTextLayout.setVisibility(savedInstanceState.getInt("" + refillCodeTextLayout.getId()));
                refillButtonLayout.setVisibility(savedInstanceState.getInt("" + refillButtonLayout.getId()));
                refillCodeText.setText(savedInstanceState.getString("" + refillCodeText.getId()));
                submitRefillButton.setEnabled(savedInstanceState.getBoolean("" + submitRefillButton.getId()));
            }
        }
    }

    /**
     * Runs after the dialog's positive button. On success it reloads the summary, whose
     * prolongation flag then decides whether BalanceItem enables the prolong button.
     */
    private void prolong() {
        progressBar.show();
        BalanceServiceHelper.prolongBalance(new ServiceCallback<Void>() {
            public void onResponseReceived(Void result, ServiceError error) {
                progressBar.hide();
                if (error == null) {
                    MainActivity.getInstance().showSuccessMessage(R.string.summary_after_prolong_okmsg);
                    disableProlongButton();
                } else {
                    MainActivity.getInstance().showErrorDialog(error);
                }
            }
        });
    }

    /**
     * It disables nothing directly: the forced refresh rebuilds BalanceGroup, which uses the new
     * applicable-for-prolongation flag for the button.
     */
    private void disableProlongButton() {
        loadSummaryInfoForRefresh();
    }

    /**
     * Shows the account name, or an empty string when there is no account. The null check on
     * phoneNo covers calls made before onCreateView.
     */
    public void setPhoneNo() {
        Account account = ManaZZApplication.getAccountManager().getAccount();
        String name = "";
        if (account != null) {
            name = account.name;
        }
        if (phoneNo != null) {
            phoneNo.setText(name);
        }
    }

    public void loadSummaryInfoForLogin() {
        loadSummaryInfo();
    }

    /**
     * Expires the cached summary first, so the helper has to fetch a new one. The progress bar is
     * hidden and isRefreshing is cleared whatever the outcome.
     */
    private void loadSummaryInfo() {
        progressBar.show();
        BalanceServiceHelper.expireSummaryInfo();
        setPhoneNo();

        ServiceCallback serviceCallback = new ServiceCallback<SummaryInfo>() {
            public void onResponseReceived(SummaryInfo result, ServiceError error) {
                progressBar.hide();
                isRefreshing = false;
                try {
                    Log.e(TAG, "error: " + Json.fromObject(error));
                } catch (IOException e) {
                    Log.e(TAG, "error: null");
                }
                // An error while logged out falls to the else branch with a result that
                // onSummaryInfoReceived ignores when it is null.
                if (error != null && ManaZZApplication.getAccountManager().isUserLoggedIn()) {
                    MainActivity.getInstance().showErrorDialog(error);
                } else {
                    instance.onSummaryInfoReceived(result);
                }
            }
        };

        BalanceServiceHelper.getSummaryInfoPeriodically(serviceCallback);
    }

    /**
     * Guarded by isRefreshing. LogUtil.loadSummaryInfo first holds the start time and is then
     * replaced by the elapsed milliseconds, so a start at 1000 and a callback at 1250 store 250.
     */
    public void loadSummaryInfoForRefresh() {
        if (!isRefreshing) {
            isRefreshing = true;
            LogUtil.loadSummaryInfo = System.currentTimeMillis();
            BalanceServiceHelper.expireSummaryInfo();
            progressBar.show();

            BalanceServiceHelper.expireSummaryInfo();
            setPhoneNo();

            ServiceCallback serviceCallback = new ServiceCallback<SummaryInfo>() {
                public void onResponseReceived(SummaryInfo result, ServiceError error) {
                    progressBar.hide();
                    isRefreshing = false;
                    try {
                        Log.e(TAG, "error: " + Json.fromObject(error));
                    } catch (IOException e) {
                        Log.e(TAG, "error: null");
                    }
                    // On a logged-in error it shows the dialog and then falls back to the last
                    // stored summary, so the screen still shows data.
                    if (error != null && ManaZZApplication.getAccountManager().isUserLoggedIn()) {
                        MainActivity.getInstance().showErrorDialog(error);
                        loadDataFromDB();
                    } else {
                        instance.onSummaryInfoReceived(result);
                    }

                    LogUtil.loadSummaryInfo = System.currentTimeMillis() - LogUtil.loadSummaryInfo;
                    LogUtil.saveSummary();
                }
            };

            BalanceServiceHelper.getSummaryInfoPeriodically(serviceCallback);
        }
    }

    /**
     * Unlike the other loaders, it does not expire the cache and does not touch isRefreshing. On
     * error it falls back to the stored summary without showing an error dialog.
     */
    public void loadSummaryInfoPeriodically() {
        setPhoneNo();
        progressBar.show();
        ServiceCallback serviceCallback = new ServiceCallback<SummaryInfo>() {
            public void onResponseReceived(SummaryInfo result, ServiceError error) {
                progressBar.hide();
                try {
                    Log.e(TAG, "error: " + Json.fromObject(error));
                } catch (IOException e) {
                    Log.e(TAG, "error: null");
                }
                if (error != null) {
                    loadDataFromDB();
                }
                if (error == null) {
                    instance.onSummaryInfoReceived(result);
                }
            }
        };

        BalanceServiceHelper.getSummaryInfoPeriodically(serviceCallback);
    }

    /**
     * Passes along whatever the stored lookup returns, even alongside an error; a null summary
     * leaves the screen unchanged.
     */
    private void loadDataFromDB() {
        BalanceServiceHelper.getLastSummaryInfo(new ServiceCallback<SummaryInfo>() {
            @Override
            public void onResponseReceived(SummaryInfo summaryInfo, ServiceError error) {
                Log.e(TAG, "summaryInfo:  " + summaryInfo);
                if (error != null) {
                    Log.e(TAG, "serviceError: " + error, error);
                    error.printStackTrace();
                } else {
                    Log.e(TAG, "error: null");
                }
                instance.onSummaryInfoReceived(summaryInfo);
            }
        });
    }

    /**
     * Does nothing for a null summary. Otherwise the order matters: showBars sets isMBBUser before
     * the groups are built, the adapter is notified before groups are re-expanded, and the bar
     * values come last.
     */
    private void onSummaryInfoReceived(SummaryInfo summaryInfo) {
        try {
            Log.e(TAG, "summaryInfo: " + Json.fromObject(summaryInfo));
        } catch (IOException e1) {
            Log.e(TAG, "summaryInfo: null");
        }
        if (summaryInfo != null) {
            if (getActivity() != null) {
                WidgetUpdateService.updateWidgets(getActivity());
            }

            showBars(summaryInfo);

            groups.clear();

            lastUpdate.setTextRes(R.string.lastupdated_lebel);
            lastUpdate.append(" " + new SimpleDateFormat(Constants.SUMMARY_UPDATED).format(summaryInfo.getLastUpdated()));

            List<PricePlan> pricePlanList = summaryInfo.getGetSummaryInfo().getPricePlanList();

            // Non-MBB users get tariff, balance, data used today, buckets, then SIM. GroupList
            // drops empty groups, so a given group's position can change between summaries.
            if (!isMBBUser) {
                groups.add(new PricePlanGroup(pricePlanList));
                groups.add(new BalanceGroup(summaryInfo));
            }

            groups.add(new DataUsedTodayBalanceGroup(summaryInfo));

            groups.add(new MultipleBucketsGroup(summaryInfo));

            groups.add(new SimInfo(summaryInfo));

            // Notifying first makes getGroupCount reflect the rebuilt list before the saved
            // positions are expanded.
            adapter.notifyDataSetChanged();

            if (expandedGroups != null) {
                for (int i = 0; i < adapter.getGroupCount(); i++) {
                    if (expandedGroups.contains(i)) {
                        summaryListView.expandGroup(i);
                    }
                }
            }

            barMonetary.setValue(summaryInfo.getBalanceThresholdsResponse().getMonetary());
            barCalls.setValue(summaryInfo.getBalanceThresholdsResponse().getCalls());
            barSMS.setValue(summaryInfo.getBalanceThresholdsResponse().getSms());
            barData.setValue(summaryInfo.getBalanceThresholdsResponse().getData());
        }
    }

    /**
     * Only ever makes bars visible; only hideBars hides them, during create and logout. A first
     * plan of type "data" reveals just the data bar. A missing list, an empty list or a null type
     * throws and is caught here, which reveals all four bars.
     */
    private void showBars(SummaryInfo summaryInfo) {
        try {
            PricePlan pricePlan = summaryInfo.getGetSummaryInfo().getPricePlanList().get(0);
            if (pricePlan.getType().equals("data")) {
                isMBBUser = true;
                barData.setVisibility(View.VISIBLE);
            } else {
                isMBBUser = false;
                barCalls.setVisibility(View.VISIBLE);
                barSMS.setVisibility(View.VISIBLE);
                barMonetary.setVisibility(View.VISIBLE);
                barData.setVisibility(View.VISIBLE);
            }
        } catch (NullPointerException | IndexOutOfBoundsException e) {
            Log.e("SummaryFragment", "price plan can not be identified as 'data' plan", e);

            //if price plan type not resolved - show all bars
            isMBBUser = false;
            barCalls.setVisibility(View.VISIBLE);
            barSMS.setVisibility(View.VISIBLE);
            barMonetary.setVisibility(View.VISIBLE);
            barData.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reached only from the prolong button wired in BalanceItem.fill; it asks for confirmation
     * before prolong runs.
     */
    public void onClick(View v) {
        GAUtils.sendUIEvent(GAUtils.Action.button_press, GAUtils.Label.prolong);
        prolongConfirmDialog.show(getFragmentManager(), TAG_PROLONG_CONFIRM);
    }

    /**
     * Resets the screen to its logged-out state: the cached summary is expired, the groups, bar
     * values and expanded positions are cleared, the refill form is closed and the bars are
     * hidden.
     */
    public void logout() {
        BalanceServiceHelper.expireSummaryInfo();
        phoneNo.setText("");

        groups.clear();
        barMonetary.setValue(ServiceBar.Value.empty);
        barCalls.setValue(ServiceBar.Value.empty);
        barSMS.setValue(ServiceBar.Value.empty);
        barData.setValue(ServiceBar.Value.empty);
        expandedGroups.clear();
        refillCodeTextLayout.setVisibility(View.GONE);
        refillButtonLayout.setVisibility(View.VISIBLE);
        refillCodeText.setText("");
        adapter.notifyDataSetChanged();
        hideBars();
        isMBBUser = false;
    }

    /**
     * The set is copied into an ArrayList because Bundle stores only ArrayList<Integer>. Every key
     * is a view id turned into a string, read back by restoreStateIfNeeded.
     */
    public void onSaveInstanceState(Bundle outState) {
        ArrayList<Integer> list = new ArrayList<Integer>();
        list.addAll(Arrays.asList(expandedGroups.toArray(new Integer[]{})));
        outState.putIntegerArrayList("" + summaryListView.getId(), list);
        outState.putInt("" + refillCodeTextLayout.getId(), refillCodeTextLayout.getVisibility());
        outState.putInt("" + refillButtonLayout.getId(), refillButtonLayout.getVisibility());
        outState.putString("" + refillCodeText.getId(), refillCodeText.getText().toString());
        outState.putBoolean("" + submitRefillButton.getId(), submitRefillButton.isEnabled());
        super.onSaveInstanceState(outState);
    }

    public void showProgressBar() {
        progressBar.show();
    }

    /**
     * Reports the screen start and stop to the analytics helper, matching the visible lifetime.
     */
    @Override
    public void onStart() {
        super.onStart();
        GAUtils.setScreenStart(SummaryFragment.class);
    }

    @Override
    public void onStop() {
        super.onStop();
        GAUtils.setScreenStop();
    }

    /**
     * Reads groups directly, so every change to the list needs notifyDataSetChanged. All ids are 0
     * with no stable ids, and convertView is ignored, so each row is inflated anew and no recycled
     * state carries over.
     */
    class SummaryListAdapter extends BaseExpandableListAdapter {
        public int getGroupCount() {
            return groups.size();
        }

        public int getChildrenCount(int groupPosition) {
            return groups.get(groupPosition).getItems().size();
        }

        public Object getGroup(int groupPosition) {
            return groups.get(groupPosition);
        }

        public Object getChild(int groupPosition, int childPosition) {
            return groups.get(groupPosition).getItems().get(childPosition);
        }

        public long getGroupId(int groupPosition) {
            return 0;
        }

        public long getChildId(int groupPosition, int childPosition) {
            return 0;
        }

        public boolean hasStableIds() {
            return false;
        }

        /**
         * Each call inflates a new summary row, and the Group writes its name, expand indicator
         * and optional value into it.
         */
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            View groupView = inflater.inflate(R.layout.listrow_summary, null);
            Group group = (Group) getGroup(groupPosition);
            group.fill(groupView, isExpanded);
            return groupView;
        }

        /**
         * The Item picks its own layout through inflate, so fill must look only for views that
         * exist in that layout.
         */
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            Item item = (Item) getChild(groupPosition, childPosition);
            View childView = item.inflate();
            item.fill(childView);
            return childView;
        }

        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return false;
        }

        /**
         * Only acts when the view's layout params support margins; otherwise the view is left as
         * it is.
         */
        public void setMargins(View v, int l, int t, int r, int b) {
            if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
                p.setMargins(l, t, r, b);
                v.requestLayout();
            }
        }
    }

    /**
     * Has two forms: a name with a text value, or a name with a Currency. With showProlong set, it
     * uses the prolong layout, puts the value in dateValue instead of value, and shows a button
     * that is enabled per canProlong.
     */
    class BalanceItem extends SummaryFragment.Item {
        private String name;
        private String value;
        private Currency currency;
        private boolean showProlong;
        private boolean canProlong;

        BalanceItem(String _name, String _value) {
            name = _name;
            value = _value;
        }

        BalanceItem(String _name, Currency _currency) {
            name = _name;
            currency = _currency;
        }

        public String getName() {
            return name;
        }

        public void setShowProlong(boolean _showProlong) {
            showProlong = _showProlong;
        }

        public void setCanProlong(boolean _canProlong) {
            canProlong = _canProlong;
        }

        View inflate() {
            return showProlong ? inflater.inflate(R.layout.listrow_summary_prolong, null) : super.inflate();
        }

        void fill(View v) {
            super.fill(v);

            // The value view is used only in the normal layout; in prolong mode the same text goes
            // to dateValue further down.
            if (value != null && !showProlong) {
                android.widget.TextView valueView = (android.widget.TextView) v.findViewById(R.id.value);
                valueView.setText(value);
                valueView.setVisibility(View.VISIBLE);
            }
            if (currency != null) {
                currency.fill(v, true);
            }
            if (showProlong) {
                android.widget.TextView dateValueView = (android.widget.TextView) v.findViewById(R.id.dateValue);

                dateValueView.setText(value);
                dateValueView.setVisibility(View.VISIBLE);

                Button prolongButton = (Button) v.findViewById(R.id.prolongButton);
                prolongButton.setVisibility(View.VISIBLE);
                prolongButton.setEnabled(canProlong);
                // Clicks go to the fragment's onClick, which opens the confirmation dialog.
                prolongButton.setOnClickListener(SummaryFragment.this);
            }
        }
    }

    /**
     * Wraps one price plan, taking the row name from the plan and showing its valid-until time,
     * formatted by DateUtil, in dateValue.
     */
    class PricePlanItem extends SummaryFragment.Item {
        private PricePlan pricePlan;

        PricePlanItem(PricePlan pricePlan) {
            this.pricePlan = pricePlan;
        }

        @Override
        public String getName() {
            return pricePlan.getName();
        }

        public PricePlan getPricePlan() {
            return pricePlan;
        }

        @Override
        void fill(View v) {
            super.fill(v);
            android.widget.TextView exp = (android.widget.TextView) v.findViewById(R.id.dateValue);
            exp.setText(DateUtil.formatDateTime(pricePlan.getValidUntil()));
            exp.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Makes the value view visible even when the value is null, whereas NameValueItem shows it
     * only for a non-null value.
     */
    class NameValueItemDateStyle extends NameValueItem {

        NameValueItemDateStyle(String _name, String _value) {
            super(_name, _value);
        }

        public String getName() {
            return super.getName();
        }

        void fill(View v) {
            super.fill(v);

            android.widget.TextView valueView = (android.widget.TextView) v.findViewById(R.id.value);
            valueView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A plain name and value row in the default details layout; the value view becomes visible
     * only when a value exists.
     */
    class NameValueItem extends SummaryFragment.Item {
        private String name;
        private String value;

        NameValueItem(String _name, String _value) {
            name = _name;
            value = _value;
        }

        public String getName() {
            return name;
        }

        void fill(View v) {
            super.fill(v);

            if (value != null) {
                android.widget.TextView valueView = (android.widget.TextView) v.findViewById(R.id.value);
                valueView.setText(value);
                valueView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Base row: the default layout is listrow_summary_details, and fill writes the name. Every
     * subclass calls super.fill before adding its own views.
     */
    abstract class Item {
        public abstract String getName();

        void fill(View v) {
            android.widget.TextView nameView = (android.widget.TextView) v.findViewById(R.id.itemName);
            nameView.setText(getName());
        }

        View inflate() {
            return inflater.inflate(R.layout.listrow_summary_details, null);
        }
    }

    /**
     * Adds a single activation-date row when the date exists; otherwise the group stays empty and
     * GroupList.add rejects it.
     */
    class SimInfo extends Group {
        SimInfo(lv.tele2.manazz.servicehelper.SummaryInfo summaryInfo) {
            if (summaryInfo.getGetSummaryInfo().getSimActivationDate() != null) {
                NameValueItemDateStyle item = new NameValueItemDateStyle(
                        MessageServiceHelper.getMessage(R.string.simactivationdate_label),
                        DateUtil.formatDateTime(summaryInfo.getGetSummaryInfo().getSimActivationDate()));
                getItems().add(item);
            }
        }

        @Override
        public String getName() {
            return MessageServiceHelper.getMessage(R.string.SIMInfo_Label);
        }
    }

    /**
     * Adds a row only when data used today is above zero and at least one price plan has type
     * "voice". The group value is never set here, so without the row GroupList drops the group.
     */
    class DataUsedTodayBalanceGroup extends OtherBalanceGroup {
        DataUsedTodayBalanceGroup(lv.tele2.manazz.servicehelper.SummaryInfo summaryInfo) {
            GetSummaryInfo getSummaryInfo = summaryInfo.getGetSummaryInfo();

            String dataUsedToday = formatBalance(getSummaryInfo.getDataUsedToday());

            if (dataUsedToday != null && hasVoicePricePlan(summaryInfo)
                    && getSummaryInfo.getDataUsedToday().compareTo(BigInteger.ZERO) > 0) {
                NameValueItem item = new NameValueItem(
                        MessageServiceHelper.getMessage(R.string.usedDailyData_Label), dataUsedToday);
                getItems().add(item);
            }
        }

        /**
         * Matches the plan type text against PlanType.voice, whose value is its own name, "voice".
         */
        private boolean hasVoicePricePlan(lv.tele2.manazz.servicehelper.SummaryInfo summaryInfo) {
            for (PricePlan pricePlan : summaryInfo.getGetSummaryInfo().getPricePlanList()) {
                if (PlanType.voice.getValue().equals(pricePlan.getType())) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Picks the unit by byte thresholds and divides through float with up to two decimals,
         * dropping trailing zeros. For example, 1572864 is at least 1048576, giving "1.5" and the
         * MB label; 512 gives "0.5" and the KB label; 3221225472 gives "3" and the GB label. A
         * null value gives null.
         */
        private String formatBalance(BigInteger balance) {
            DecimalFormat df = new DecimalFormat("0.##");
            return balance == null ? null :
                    balance.compareTo(new BigInteger(1073741824L + "")) >= 0 ? //GB
                            String.format("%s %s", df.format(balance.floatValue() / 1024 / 1024 / 1024),
                                    MessageServiceHelper.getMessage(R.string.dataGB_Label)) :
                            balance.compareTo(new BigInteger(1048576L + "")) >= 0 ? //MB
                                    String.format("%s %s", df.format(balance.floatValue() / 1024 / 1024),
                                            MessageServiceHelper.getMessage(R.string.data_label)) :
                                    String.format("%s %s", df.format(balance.floatValue() / 1024),
                                            MessageServiceHelper.getMessage(R.string.dataKB_Label));
        }

        public String getName() {
            return MessageServiceHelper.getMessage(R.string.todayuseddata_label);
        }

    }

    /**
     * Adds one row per balance bucket, with its name and a balance formatted by type. A null
     * bucket list leaves the group empty, and GroupList then drops it.
     */
    class MultipleBucketsGroup extends OtherBalanceGroup {
        MultipleBucketsGroup(lv.tele2.manazz.servicehelper.SummaryInfo summaryInfo) {
            MultipleBalanceBucketsResponse multipleBalanceBucketsResponse = summaryInfo.getMultipleBalanceBucketsResponse();
            if (multipleBalanceBucketsResponse.getBalanceBuckets() != null) {
                for (BalanceBucket balanceBucket : multipleBalanceBucketsResponse.getBalanceBuckets()) {
                    NameValueItem item = new NameValueItem(
                            balanceBucket.getBucketName(), formatByType(balanceBucket));
                    getItems().add(item);
                }
            }
        }

        private String formatByType(BalanceBucket item) {
            // Each branch formats by bucket type. SMS and MMS are rounded to whole numbers.
            // SECONDS is divided by 60 into minutes using the balance's own scale with half-up
            // rounding, so 150 at scale 0 gives "3 min". MB keeps two decimals. Any other type
            // keeps two decimals with a euro sign.
            return item.getBucketType().equals("SMS") ? item.getBucketBalance().setScale(0, BigDecimal.ROUND_HALF_UP).toString() + " SMS" :
                    item.getBucketType().equals("MMS") ? item.getBucketBalance().setScale(0, BigDecimal.ROUND_HALF_UP).toString() + " MMS" :
                            item.getBucketType().equals("SECONDS") ? item.getBucketBalance().divide(new BigDecimal(60), BigDecimal.ROUND_HALF_UP).setScale(0, BigDecimal.ROUND_HALF_UP).toString() + " min" :
                                    item.getBucketType().equals("MB") ? item.getBucketBalance().setScale(2, BigDecimal.ROUND_HALF_UP).toString() + " MB" :
                                            item.getBucketBalance().setScale(2, BigDecimal.ROUND_HALF_UP).toString() + " €";
        }

        public String getName() {
            return MessageServiceHelper.getMessage(R.string.multiple_buckets_label);
        }
    }

    /**
     * Adds an optional value text shown in the group row. GroupList.add rejects any such group
     * whose value is null and whose item list is empty.
     */
    abstract class OtherBalanceGroup extends Group<NameValueItem> {
        private String value;

        public String getValue() {
            return value;
        }

        public void setValue(String _value) {
            value = _value;
        }

        void fill(View v, boolean isExpanded) {
            super.fill(v, isExpanded);

            if (value != null) {
                android.widget.TextView valueView = (android.widget.TextView) v.findViewById(R.id.summaryGroupValue);
                valueView.setText(value);
                valueView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Shows the balance in the group row through a Currency in group mode, plus one expiry row
     * with a prolong button that is enabled when the summary marks the balance applicable for
     * prolongation.
     */
    class BalanceGroup extends Group<BalanceItem> {
        private Currency currency;

        BalanceGroup(lv.tele2.manazz.servicehelper.SummaryInfo summaryInfo) {
            currency = new Currency(summaryInfo.getGetSummaryInfo().getBalance(), summaryInfo.getGetSummaryInfo().getBalanceSecondCurrency(), true);

            BalanceItem item = new BalanceItem(MessageServiceHelper.getMessage(R.string.balanceexpiry_label),
                DateUtil.formatDate(summaryInfo.getGetSummaryInfo().getBalanceExpirationDate()));
            item.setShowProlong(true);
            item.setCanProlong(summaryInfo.getBalanceProlongation().getApplicableForProlongation());

            getItems().add(item);
        }

        public String getName() {
            return MessageServiceHelper.getMessage(R.string.balance_label);
        }

        /**
         * The secondary amount appears only while the group is collapsed, because includeSecondary
         * is !isExpanded.
         */
        void fill(View v, boolean isExpanded) {
            super.fill(v, isExpanded);
            currency.fill(v, !isExpanded);
        }
    }

    /**
     * The first plan with category "priceplan" becomes the parent, whose name appears on the group
     * row; every other plan becomes an item. Items are sorted by PlanType order (voice 0, data 1,
     * special-offer 2, unknown -1), and then the parent is put first. For example, [data add-on,
     * voice priceplan, unknown add-on] becomes voice, unknown, data. A null list counts as empty.
     */
    class PricePlanGroup extends Group<PricePlanItem> {
        private PricePlanItem parent;

        PricePlanGroup(List<PricePlan> pricePlanList) {

            for (PricePlan pricePlan : pricePlanList != null ? pricePlanList : Collections.<PricePlan>emptyList()) {
                Log.e("SummaryFragment", "parent == null -> " + (parent == null) + " pricePlan -> " + (PlanCategory.pricePlan.equals(pricePlan.getCategory())));
                // A second plan in the "priceplan" category fails the parent == null test and
                // becomes an ordinary sorted item.
                if (parent == null && PlanCategory.pricePlan.equals(pricePlan.getCategory())) {
                    Log.e("SummaryFragment", "pricePlan " + pricePlan.getName());
                    parent = new PricePlanItem(pricePlan);
                } else {
                    getItems().add(new PricePlanItem(pricePlan));
                }
            }

            Collections.sort(getItems(), new Comparator<PricePlanItem>() {
                public int compare(PricePlanItem item, PricePlanItem item1) {
                    return PlanType.getOrder(item.getPricePlan().getType()) - PlanType.getOrder(item1.getPricePlan().getType());
                }
            });

            if (parent != null) {
                Log.e("SummaryFragment", "parent " + parent.getName());
                getItems().add(0, parent);
            }
        }

        public String getName() {
            return MessageServiceHelper.getMessage(R.string.tariff_label);
        }

        /**
         * Shows the parent plan's name in tariffName; the view is made visible even without a
         * parent, keeping whatever text the layout holds.
         */
        void fill(View v, boolean isExpanded) {
            super.fill(v, isExpanded);

            android.widget.TextView tariffName = (android.widget.TextView) v.findViewById(R.id.tariffName);
            if (parent != null) {
                tariffName.setText(parent.getName());
            }
            tariffName.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each group owns a live item list that the subclass constructors fill through getItems. fill
     * sets the name, the expand indicator and the selected state from isExpanded.
     */
    abstract class Group<T extends SummaryFragment.Item> {
        private List<T> items = new ArrayList<T>();

        public abstract String getName();

        public List<T> getItems() {
            return items;
        }

        void fill(View v, boolean isExpanded) {
            android.widget.TextView groupName = (android.widget.TextView) v.findViewById(R.id.groupName);
            groupName.setText(getName());

            CheckBox indicator = (CheckBox) v.findViewById(R.id.summaryGroupIndicator);
            indicator.setChecked(isExpanded);

            v.findViewById(R.id.summaryGroup).setSelected(isExpanded);
        }
    }

    /**
     * Formats one primary amount and an optional secondary amount. In group mode it writes to the
     * group row's value views; otherwise it writes one combined text to the item's value view.
     */
    class Currency {
        private Float value;
        private Float secondaryValue;
        private boolean group;
        private DecimalFormat decimalFormat = new DecimalFormat("0.00");

        Currency(Float _value, Float _secondaryValue, boolean _group) {
            value = _value;
            secondaryValue = _secondaryValue;
            group = _group;
        }

        void fill(View v, boolean includeSecondary) {
            // The primary view ends up as the value with two decimals after a euro sign, visible
            // only for a non-null value. The secondary view is visible only when includeSecondary
            // is true and the secondary value exists.
            if (group) {
                android.widget.TextView primaryValueTextView = (android.widget.TextView) v.findViewById(R.id.summaryGroupValue);
                android.widget.TextView secondaryValueTextView = (android.widget.TextView) v.findViewById(R.id.summaryGroupCurrencyAlternate);

                primaryValueTextView.setText(" " + formatCurrency(value));
                primaryValueTextView.setVisibility(value != null ? View.VISIBLE : View.GONE);

                primaryValueTextView.setText("€ " + String.format("%.2f", value));


                secondaryValueTextView.setVisibility(includeSecondary && secondaryValue != null ? View.VISIBLE : View.GONE);
                secondaryValueTextView.setText("Ls " + String.format("%.2f", secondaryValue));
            } else {
                // Outside group mode, the secondary amount is appended in parentheses only when it
                // is above zero.
                String text = String.format("%s %s", MessageServiceHelper.getMessage(R.string.eur_label), formatCurrency(value));
                if (secondaryValue != null && secondaryValue > 0) {
                    text += String.format(" (%s %s)", MessageServiceHelper.getMessage(R.string.ls_label), formatCurrency(secondaryValue));
                }

                android.widget.TextView valueView = (android.widget.TextView) v.findViewById(R.id.value);
                valueView.setText(text);
            }
        }

        /**
         * Uses "0.00", so 5.5 becomes "5.50"; a null amount becomes an empty string.
         */
        String formatCurrency(Float amount) {
            return amount != null ? decimalFormat.format(amount) : "";
        }
    }

    /**
     * Rejects an empty SimInfo, or an OtherBalanceGroup with no value and no items, returning
     * false; every other group is always added. Only add(Group) is overridden.
     */
    class GroupList extends ArrayList<Group> {
        public boolean add(Group group) {
            if (group instanceof OtherBalanceGroup) {
                OtherBalanceGroup otherBalanceGroup = (OtherBalanceGroup) group;
                if (otherBalanceGroup.getValue() == null && otherBalanceGroup.getItems().isEmpty()) {
                    return false;
                }
            }
            if (group instanceof SimInfo) {
                SimInfo simInfoGroup = (SimInfo) group;
                if (simInfoGroup.getItems().size() == 0) {
                    return false;
                }
            }

            return super.add(group);
        }
    }

    /**
     * Each constant's value is the plan type text it matches, and specialOffer maps to
     * "special-offer". The declaration order gives the sort order used by PricePlanGroup.
     */
    enum PlanType {
        voice, data, specialOffer("special-offer");

        private String value;

        PlanType() {
            this.value = name();
        }

        PlanType(String value) {
            this.value = value;
        }

        /**
         * Returns the ordinal of the matching type, or -1 for an unknown or null type, which sorts
         * such plans before voice.
         */
        public static int getOrder(String value) {
            for (PlanType type : PlanType.values()) {
                if (type.value.equals(value)) {
                    return type.ordinal();
                }
            }
            return -1;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Category texts matched against a plan's category. The equals(String) here is an overload,
     * not an override of Object.equals, and it logs each comparison.
     */
    enum PlanCategory {
        pricePlan("priceplan"), addOn("add-on");

        private String value;

        PlanCategory(String value) {
            this.value = value;
        }

        public boolean equals(String value) {
            Log.e("SummaryFragment", this.value + " == " + value);
            return this.value.equals(value);
        }


    }
}
