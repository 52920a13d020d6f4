package lv.tele2.manazz.fragment;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;

import lv.tele2.manazz.MainActivity;
import lv.tele2.manazz.R;
import lv.tele2.manazz.dto.OfferedPricePlan;
import lv.tele2.manazz.dto.OrderPricePlanResponse;
import lv.tele2.manazz.servicehelper.MessageServiceHelper;
import lv.tele2.manazz.servicehelper.PricePlanServiceHelper;
import lv.tele2.manazz.servicehelper.ServiceCallback;
import lv.tele2.manazz.serviceimpl.ServiceError;
import lv.tele2.manazz.util.GAUtils;
import lv.tele2.manazz.util.Json;
import lv.tele2.manazz.util.ProgressBarUtils;
import lv.tele2.manazz.view.Button;
import lv.tele2.manazz.view.TextView;

/**
 * Fragment class that handles orders of price plan (or other items) by loading previously
 * set {@link #orderingPlan} and presenting it to the user, allowing to order or
 * recurrent order of priceplan.
 */
public class OrderNewPlanFragment extends WindowFragment implements View.OnClickListener {

    /** Category string value indicating the item as a priceplan. **/
    private static final String CATEGORY_PRICE_PLAN = "priceplan";

    /** Key how to save ordering plan. **/
    private static final String KEY_ORDERING_PLAN = "lv.tele2.manazz.KEY_ORDERING_PLAN";

    /**
     * Infor message.
     */
    private TextView planConfirmation;

    /**
     * Plan description.
     */
    private TextView planDescription;

    /**
     * Info of recurring priceplan.
     */
    private TextView recurringInfo;

    /**
     * Order priceplan normal button.
     */
    private Button orderNormal;

    /**
     * Order priceplan recrruent button.
     */
    private Button orderRecurrent;

    /** ProgressBar. **/
    private ProgressBarUtils progressBar;

    /** Priceplan that user will order. **/
    private OfferedPricePlan orderingPlan;

    /** Root view. **/
    private View root;

    /** Flag indicating whether data are being loaded. **/
    private boolean isRefreshing = false;

    /**
     * Create view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Create the view
        root = inflater.inflate(R.layout.fragment_order_price_plan, container, false);

        planConfirmation = (TextView) root.findViewById(R.id.orderNewPlanTop);
        planDescription = (TextView) root.findViewById(R.id.orderNewPlanDescription);
        recurringInfo = (TextView) root.findViewById(R.id.orderNewPlanBottom);
        orderNormal = (Button) root.findViewById(R.id.orderNewPlanNormal);
        orderRecurrent = (Button) root.findViewById(R.id.orderNewPlanRecurrent);

        progressBar = new ProgressBarUtils(root);

        return root;
    }

    /**
     * Put all custom content.
     */
    @Override
    public void onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);

        if (savedState != null) {
            try {
                // Restores the plan from JSON after the fragment is recreated. Without a saved
                // state, orderingPlan must have been set through setOrderingPlan before this runs,
                // or applyData throws.
                orderingPlan = Json.toObject(savedState.getString(KEY_ORDERING_PLAN), OfferedPricePlan.class);
            }
            catch (IOException e) {
                // A saved plan that cannot be parsed stops the app here rather than showing an
                // empty order screen.
                throw new IllegalStateException("plan is not valid, can't restore it");
            }
        }

        applyData();
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        actionBar.setTitle(MessageServiceHelper.getMessage(R.string.orderpp_window_label));
        // Standard navigation mode
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
    }

    /**
     * Sets data from {@link #orderingPlan} to {@link #planConfirmation},
     * depending on various states, it can have various unused fields,
     * but this method hides all views which are not used, or gone out of sight.
     */
    public void applyData() {
        progressBar.hide();
        isRefreshing = false;

        planConfirmation.setText(MessageServiceHelper.getMessage(R.string.pleaseconfirmorder_label) + "\n" +
                orderingPlan.getName() + "\n" +
                (orderingPlan.getOrderDescription() == null ? "" : orderingPlan.getOrderDescription()));

        orderNormal.setVisibility(View.GONE);
        orderRecurrent.setVisibility(View.GONE);

        // Items that are not price plans get the plain order button, recurring ones the recurrent
        // button as well.
        if (!CATEGORY_PRICE_PLAN.equals(orderingPlan.getCategory())) {
            orderNormal.setVisibility(View.VISIBLE);
        }

        // Price plans and recurring items show the recurrent button and its info text; an offer
        // may have no category.
        if (!orderingPlan.getIsRecurring() && !CATEGORY_PRICE_PLAN.equals(orderingPlan.getCategory())) {
            recurringInfo.setVisibility(View.GONE);
        }
        else {
            // For a price plan this shows the recurrent button, but onClick sends the order as
            // non-recurrent.
            orderRecurrent.setVisibility(View.VISIBLE);
            recurringInfo.setVisibility(View.VISIBLE);
        }

        orderNormal.setOnClickListener(this);
        orderRecurrent.setOnClickListener(this);

        planDescription.setVisibility(View.GONE);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        try {
            // Saves the plan as JSON so onActivityCreated can rebuild it; a plan that cannot be
            // written throws rather than being lost quietly.
            outState.putString(KEY_ORDERING_PLAN, Json.fromObject(orderingPlan));
        } catch (IOException e) {
            throw new IllegalStateException("plan is not valid, can't save it");
        }
        super.onSaveInstanceState(outState);
    }

    /** GETTERS and SETTERS. **/

    /**
     * Get priceplan that user will order.
     * @return Price plan that user will order.
     */
    public OfferedPricePlan getOrderingPlan() {
        return orderingPlan;
    }

    /**
     * Sets priceplan that user will order.
     * @param orderingPlan Price plan that user will order.
     */
    public void setOrderingPlan(OfferedPricePlan orderingPlan) {
        this.orderingPlan = orderingPlan;
    }

    @Override
    public void onClick(View view) {
        boolean isRecurrent = R.id.orderNewPlanRecurrent == view.getId();

        if (isRecurrent) {
            // Price plans are always ordered with isRecurrent false, even from the recurrent
            // button.
            isRecurrent = !CATEGORY_PRICE_PLAN.equals(orderingPlan.getCategory());
        }

        orderPricePlan(isRecurrent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Handle button click and start refresh
        if (menuItem.getItemId() == R.id.action_refresh) {
            reloadData();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    private void reloadData() {
        // The progress bar is shown on every press, but a load starts only when none is running.
        // isRefreshing is cleared only in applyData.
        progressBar.show();
        if (!isRefreshing) {
            isRefreshing = true;
            // Reloads through the tariffs fragment, which is expected to refresh this plan and
            // lead back to applyData.
            MainActivity.getInstance().getTariffsFragment().loadTariffInfo(orderingPlan.getId());
        }
    }

    /**
     * Orders the price plan.
     * @param isRecurrent If true then priceplan will be ordered in recrrent mode.
     */
    private void orderPricePlan(boolean isRecurrent){
        GAUtils.sendUIEvent(GAUtils.Action.button_press, isRecurrent
                ? GAUtils.Label.order_recurrent_
                : GAUtils.Label.order_standard_,
                orderingPlan.getId());

        progressBar.show();

        ServiceCallback<OrderPricePlanResponse> listener = new ServiceCallback<OrderPricePlanResponse>() {
            @Override
            public void onResponseReceived(OrderPricePlanResponse result, ServiceError error) {
                progressBar.hide();

                if (error != null) {
                    MainActivity.getInstance().showErrorDialog(error);
                }
                else {
                    MainActivity.getInstance().showSuccessMessage(R.string.pporder_successmsg);
                    GAUtils.sendECommerce(orderingPlan);
                    // Resets the tariffs list so it does not show the plan state from before the
                    // order, then leaves this screen.
                    MainActivity.getInstance().getTariffsFragment().resetItems();
                    getFragmentManager().popBackStack();
                }
            }
        };

        PricePlanServiceHelper.orderPricePlan(orderingPlan.getId(), isRecurrent, listener);
    }

    @Override
    public void onStart() {
        super.onStart();
        GAUtils.setScreenStart(OrderNewPlanFragment.class);
    }

    @Override
    public void onStop() {
        super.onStop();
        GAUtils.setScreenStop();
    }
}
