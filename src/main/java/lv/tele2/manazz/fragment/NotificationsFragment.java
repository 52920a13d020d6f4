/*
 * Shows the user's notifications, each followed by rows for the offers attached to it, in one
 * ListView. Loading, deleting and offer answers all go through NotificationServiceHelper, and each
 * callback rebuilds the shared listItems list through createList. createList also cancels the
 * matching system notifications. NotificationAdapter reads that same list and binds each row
 * through a Holder and the item's create method. A dismiss button edits listItems locally without
 * a server call, and isRefreshing stops a refresh from the menu while a load is still pending.
 */
package lv.tele2.manazz.fragment;

import android.app.ActionBar;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.LinkedList;
import java.util.List;

import lv.tele2.manazz.MainActivity;
import lv.tele2.manazz.ManaZZApplication;
import lv.tele2.manazz.R;
import lv.tele2.manazz.domain.Notification;
import lv.tele2.manazz.domain.Offer;
import lv.tele2.manazz.domain.OfferAction;
import lv.tele2.manazz.gcm.GCMExecutorService;
import lv.tele2.manazz.servicehelper.MessageServiceHelper;
import lv.tele2.manazz.servicehelper.NotificationServiceHelper;
import lv.tele2.manazz.servicehelper.ServiceCallback;
import lv.tele2.manazz.serviceimpl.ServiceError;
import lv.tele2.manazz.util.GAUtils;
import lv.tele2.manazz.util.ProgressBarUtils;
import lv.tele2.manazz.view.Button;
import lv.tele2.manazz.view.TextView;

/**
 * This fragment handles showing list of notifications.
 */
public class NotificationsFragment extends WindowFragment {

    /** Tag for logging. **/
    private static final String TAG = NotificationsFragment.class.getSimpleName();

    /** ListView. **/
    ListView list;

    /** ListView adapter. **/
    NotificationAdapter adapter;

    /** List items. **/
    LinkedList<ListItem> listItems = new LinkedList<ListItem>();

    /** ProgressBar. **/
    ProgressBarUtils progressBar;

    /** Flag indicating whether data are being loaded. **/
    private boolean isRefreshing = false;

    /**
     * Keeps the list and the progress bar in fields, because onActivityCreated and every service
     * callback use them after the view exists.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_notification, container, false);

        list = (ListView) root.findViewById(R.id.notifications);

        progressBar = new ProgressBarUtils(root);

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Makes the host rebuild its options menu, so that onCreateOptionsMenu here hides the
        // items this screen does not use.
        activity.supportInvalidateOptionsMenu();

        // The null check guards against an activity without an intent; once cleared, the intent no
        // longer carries its action.
        if (activity.getIntent() != null) {
            activity.getIntent().setAction(null);
        }

        // Blank footer that adds empty space below the last row; setMinimumHeight takes pixels,
        // not dp.
        View view = new View(getActivity());
        view.setMinimumHeight(14);

        adapter = new NotificationAdapter();

        // The footer is added before setAdapter because older ListView versions reject
        // addFooterView after an adapter is set.
        list.addFooterView(view);
        list.setAdapter(adapter);

        activity.supportInvalidateOptionsMenu();

        // Runs the first load; this path does not set isRefreshing, only the menu refresh does.
        loadNotifications();
    }

    /**
     * Executes a request to load notification data.
     */
    private void loadNotifications() {
        // The progress bar stays visible until the service callback hides it.
        progressBar.show();

        NotificationServiceHelper.getNotifications(new ServiceCallback<List<Notification>>() {
            @Override
            public void onResponseReceived(List<Notification> result, ServiceError error) {
                // Clears the flag set in onOptionsItemSelected so that a later refresh can start
                // again; the error argument is not checked and the result goes straight to
                // createList.
                isRefreshing = false;
                progressBar.hide();

                createList(result);
            }
        });
    }

    /**
     * Asks the service to delete the notification by id; the callback receives the notifications
     * that remain and rebuilds the whole list from them.
     */
    private void deleteNotification(int id) {
        progressBar.show();

        NotificationServiceHelper.deleteNotification(id, new ServiceCallback<List<Notification>>() {
            @Override
            public void onResponseReceived(List<Notification> result, ServiceError error) {
                progressBar.hide();
                isRefreshing = false;

                createList(result);
            }
        });
    }

    /**
     * Creates all notifications in one list.
     * @param notifications List of all notifications.
     */
    private void createList(List<Notification> notifications) {
        // The old items are cleared first so that a rebuild does not duplicate rows; the adapter
        // reads this same list.
        listItems.clear();

        NotificationManager manager = (NotificationManager)getActivity().getSystemService(Context.NOTIFICATION_SERVICE);

        // Flattens each notification into one row followed directly by its offer rows, e.g.
        // notification A with two offers and B with none gives [A, A-offer1, A-offer2, B].
        for (Notification notification : notifications) {
            NotificationItem item;
            Log.e("TEST", "type: " + notification.getType() + " lv.tele2.manazz.domain.REMINDER_TYPE");
            // A reminder row is chosen when the remote id equals Notification.REMINDER_TYPE;
            // reminder rows add skip and fill buttons.
            if (notification.getRemoteId().equals(Notification.REMINDER_TYPE)) {
                item = new ReminderNotificationItem(this, notification);
            }
            else {
                item = new NotificationItem(this, notification);
            }
            listItems.add(item);

            for (Offer offer : notification.getSpecialOfferings()) {
                // Each offer row keeps its parent's id so that an answered offer can delete its
                // notification. addRelated lets the parent's dismiss button remove these rows too.
                OfferItem sub = new OfferItem(this, offer, notification.getId());
                listItems.add(sub);
                item.addRelated(sub);
            }

            // Clear the shown system notification
            manager.cancel(notification.getId());
        }

        // Makes the ListView read getCount and the rows again from the rebuilt list.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater menuInflater) {
        // First hide the top bar icons but keep logout button which is hidden if tabbar exists
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);

            if (item.getItemId() != R.id.action_refresh
                && item.getItemId() != R.id.action_logout) {
                item.setVisible(false);
            }
        }

        super.onCreateOptionsMenu(menu, menuInflater);

        actionBar.setTitle(MessageServiceHelper.getMessage(R.string.notifications_header_label));
        // Standard navigation mode
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Handle button click and start refresh
        if (menuItem.getItemId() == R.id.action_refresh) {
            // Skips the load while a previous refresh is still pending; the load callback clears
            // the flag.
            if (!isRefreshing) {
                isRefreshing = true;
                loadNotifications();
            }
        }
        // The refresh item is passed on to the superclass as well, like every other item.
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Reports the button press, then sends the chosen action for the offer. If the request fails,
     * an error dialog is shown and the list is left as it is. If it succeeds, the parent
     * notification is deleted and the list is rebuilt from the service's reply.
     */
    private void onActionButtonClick(String action, String offerId, final int notificationId) {
        GAUtils.sendUIEvent(GAUtils.Action.button_press, GAUtils.Label.offer_action);

        progressBar.show();

        ServiceCallback<Void> callback = new ServiceCallback<Void>() {
            @Override
            public void onResponseReceived(Void result, ServiceError error) {
                progressBar.hide();

                if (error != null) {
                    MainActivity.getInstance().showErrorDialog(error);
                }
                else {
                    deleteNotification(notificationId);
                }
            }
        };

        // Arguments go in as offer id, then action, which is the reverse of this method's
        // parameter order.
        NotificationServiceHelper.respondToOffering(offerId, action, callback);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Analytics screen tracking starts here and is paired with setScreenStop in onStop.
        GAUtils.setScreenStart(NotificationsFragment.class);
    }

    @Override
    public void onStop() {
        super.onStop();
        GAUtils.setScreenStop();
    }

    /**
     * Changes fragment to settings.
     */
    private void switchToSettings() {
        // Pops this fragment off the back stack. executePendingTransactions makes the pop finish
        // synchronously before showSettings changes the fragments again.
        getFragmentManager().popBackStack();
        getFragmentManager().executePendingTransactions();
        MainActivity.getInstance().showSettings();
    }

    /**
     * This is class to store bundles for mock notifications.
     */
    public static abstract class MockNotification {
        /**
         * Static bundles keyed like a push payload. Only PricePlanChangeNotification gets entries,
         * in the static initializer below; the other four bundles stay empty.
         */
        public static final Bundle PricePlanChangeNotification = new Bundle();
        static {
            PricePlanChangeNotification.putString("NotificationId", "fa7cbcd8-54cd-4a56-abfe-223078fe58db");
            PricePlanChangeNotification.putString("NotificationType", "PricePlanChangeNotification");
            PricePlanChangeNotification.putString("NotificationTitle", "Price plan change notification title");
            PricePlanChangeNotification.putString("NotificationDescription", "PricePlanChangeNotification description");
            PricePlanChangeNotification.putString("NotificationGenerationTime", "\"2013-03-11T10:17:01.000+0000\"");
            PricePlanChangeNotification.putString("NotificationTimeToLive", "1440");
            // SpecialOfferings is a single JSON array string holding two offerings, the first with
            // two actions and the second with one.
            PricePlanChangeNotification.putString("SpecialOfferings", "[" +
                    "{" +
                    "\"OfferingId\":\"fa7cbcd8-54cd-4a56-abfe-223078fe58dc\"," +
                    "\"OfferingName\":\"Priceplan for special price\"," +
                    "\"OfferingDescription\":\"Limited time offering to order new priceplan for free\"," +
                    "\"OfferingActions\":[" +
                    "{" +
                    "\"OfferingActionId\":\"action1\"," +
                    "\"OfferingActionName\":\"Order priceplan\"" +
                    "},{" +
                    "\"OfferingActionId\":\"action2\"," +
                    "\"OfferingActionName\":\"Not interested\"" +
                    "}" +
                    "]" +
                    "},{" +
                    "\"OfferingId\":\"fa7cbcd8-54cd-4a56-abfe-223078fe58de\"," +
                    "\"OfferingName\":\"Free data\"," +
                    "\"OfferingDescription\":\"100MB was added to your data bucket. Activate it now!\"," +
                    "\"OfferingActions\":[" +
                    "{" +
                    "\"OfferingActionId\":\"action1\"," +
                    "\"OfferingActionName\":\"Activate data\"" +
                    "}" +
                    "]" +
                    "}" +
                    "]");
        }

        public static final Bundle BucketChangeNotification = new Bundle();

        public static final Bundle RefillNotification = new Bundle();

        public static final Bundle LowBalanceNotification = new Bundle();

        public static final Bundle NotificationToRelatedAccount = new Bundle();
    }

    /**
     * Base view holder for list rows.
     */
    private static abstract class Holder {

        /** Converter view. **/
        public View convertView;
    }

    /**
     * Holder for notifications. Creates standard holder out of convertView
     * or inflates holder with converter view.
     */
    private static class NotificationHolder extends Holder {

        /** Notification title. **/
        public TextView title;

        /**
         * Button that dismisses the notification row.
         */
        public ImageButton delete;

        /** Notification message. **/
        public TextView description;

        /**
         * Holds the skip and fill buttons; only reminder rows make it visible.
         */
        public LinearLayout buttonContainer;

        public Button skip;

        public Button fill;

        /**
         * Creates holder.
         *
         * If convertView is null inflates new view holder.
         * Otherwise fill literals
         * @param convertView View to inflate if it's not null.
         * @param context Nullable, context is used if convertView is null.
         * @return Filled holder.
         */
        public static NotificationHolder create(View convertView, Context context) {
            // A new row is inflated and its subviews are cached in the view's tag, so a recycled
            // row is bound without findViewById. Recycling is correct only because the adapter
            // reports view types, so a row inflated for notifications is only handed back for
            // notification positions.
            NotificationHolder holder = new NotificationHolder();

            if (convertView == null) {
                holder.convertView = View.inflate(context, R.layout.listrow_notifications_notification, null);
                holder.title = (TextView) holder.convertView.findViewById(R.id.notifTitle);

                holder.delete = (ImageButton) holder.convertView.findViewById(R.id.notificationClose);

                holder.description = (TextView) holder.convertView.findViewById(R.id.notifMessage);

                holder.buttonContainer = (LinearLayout) holder.convertView.findViewById(R.id.butonContainer);
                holder.skip = (Button) holder.convertView.findViewById(R.id.remindSkip);
                holder.fill = (Button) holder.convertView.findViewById(R.id.remindFill);

                holder.convertView.setTag(holder);
            }
            else {
                // On reuse, the holder stored in the tag replaces the one allocated above.
                holder = (NotificationHolder) convertView.getTag();
                holder.convertView = convertView;
            }


            return holder;
        }
    }

    /**
     * Holder for notification offers. Creates standard holder out of convertView
     * or inflates holder with converter view.
     */
    private static class OfferHolder extends Holder {

        /** Offer title. **/
        public TextView title;

        /** Offer message. **/
        public TextView description;

        /** Buttons left. **/
        public LinearLayout buttonsLeft;

        /** Buttons right. **/
        public LinearLayout buttonsRight;

        /**
         * Creates holder.
         *
         * If convertView is null inflates new view holder.
         * Otherwise fill literals
         * @param convertView View to inflate if it's not null.
         * @param context Nullable, context is used if convertView is null.
         * @return Filled holder.
         */
        public static OfferHolder create(View convertView, Context context) {
            // Follows the same inflate-or-reuse pattern as NotificationHolder, using the offer row
            // layout.
            OfferHolder holder = new OfferHolder();

            if (convertView == null) {
                holder.convertView = View.inflate(context, R.layout.listrow_notifications_offer, null);
                holder.title = (TextView) holder.convertView.findViewById(R.id.offerTitle);
                holder.description = (TextView) holder.convertView.findViewById(R.id.offerMessage);

                holder.buttonsLeft = (LinearLayout) holder.convertView.findViewById(R.id.offerContainerLeft);
                holder.buttonsRight = (LinearLayout) holder.convertView.findViewById(R.id.offerContainerRight);

                holder.convertView.setTag(holder);
            }
            else {
                holder = (OfferHolder) convertView.getTag();
                holder.convertView = convertView;
            }


            return holder;
        }
    }

    /**
     * Represents a list item.
     */
    private static abstract class ListItem {

        /** List item type. **/
        public enum Type {
            /**
             * The constant's ordinal is the adapter's view type: notification is 0 and offer is 1.
             * Adding a constant also raises getViewTypeCount.
             */
            notification, offer
        }

        /** Item type. **/
        public Type type;

        /** Fragment, which is linked to publical method for buttons action. **/
        public NotificationsFragment fragment;

        /**
         * Creates a new list item for notifications list.
         * @param type Type.
         */
        protected ListItem(Type type, NotificationsFragment fragment) {
            this.type = type;
            this.fragment = fragment;
        }

        /**
         * Creates list item.
         * @param holder Filled holder.
         */
        public abstract void create(Holder holder);
    }

    /**
     * Represents a notification list item.
     */
    private static class NotificationItem extends ListItem {

        /** Notification. **/
        Notification notification;

        /** Notification related list items. **/
        LinkedList<ListItem> listItems = new LinkedList<ListItem>();

        /**
         * Creates a new list item.
         * @param fragment NotificationsFragment, which is linked to publical method for buttons action.
         * @param notification related notification to represent.
         */
        private NotificationItem(NotificationsFragment fragment, Notification notification) {
            super(Type.notification, fragment);
            this.notification = notification;
        }

        /**
         * Adds list item to related items.
         * @param item Notification offer.
         */
        public void addRelated(OfferItem item) {
            // The stored offer rows are removed from the fragment's list together with this row
            // when it is dismissed.
            listItems.add(item);
        }

        @Override
        public void create(Holder rowHolder) {
            // This cast holds because getView builds a NotificationHolder for every position of
            // the notification type.
            NotificationHolder holder = (NotificationHolder) rowHolder;

            holder.title.setText(notification.getTitle());
            // Turns each two-character backslash-n sequence into a real line break, e.g. the text
            // "a\nb" with a literal backslash shows as two lines.
            holder.description.setText(notification.getDescription().replace("\\n", "\n"));

            // Dismissing reports the press and broadcasts the dismissal. It then cancels the
            // system notification and removes this row and its offer rows from the local list,
            // with no server call.
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GAUtils.sendUIEvent(GAUtils.Action.button_press, GAUtils.Label.discard_notification);

                    sendDismissBroadcast();

                    NotificationManager manager = (NotificationManager)ManaZZApplication.getContext()
                            .getSystemService(Context.NOTIFICATION_SERVICE);
                    manager.cancel(notification.getId());

                    fragment.listItems.remove(NotificationItem.this);
                    // ListItem does not override equals, so this removes exactly the offer row
                    // objects that were added through addRelated.
                    fragment.listItems.removeAll(listItems);
                    fragment.adapter.notifyDataSetChanged();
                }
            };

            holder.delete.setOnClickListener(listener);

            // A recycled row may still show buttons from an earlier reminder, so they are hidden
            // here and ReminderNotificationItem shows them again.
            holder.buttonContainer.setVisibility(View.GONE);
        }

        /**
         * The intent comes from GCMExecutorService.cancelNotification and is broadcast through the
         * application context, so the fragment does not need to be attached.
         */
        protected void sendDismissBroadcast() {
            Context context = ManaZZApplication.getContext();
            Intent intent = GCMExecutorService.cancelNotification(context, notification);
            context.sendBroadcast(intent);
        }
    }

    private static class ReminderNotificationItem extends NotificationItem {

        private ReminderNotificationItem(NotificationsFragment fragment, Notification notification) {
            super(fragment, notification);
        }

        @Override
        public void create(Holder rowHolder) {
            // super.create first sets the text and the delete listener and hides the buttons; this
            // method then makes them visible again.
            super.create(rowHolder);

            NotificationHolder holder = (NotificationHolder) rowHolder;

            holder.buttonContainer.setVisibility(View.VISIBLE);

            holder.skip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GAUtils.sendUIEvent(GAUtils.Action.button_press, GAUtils.Label.dont_fill_profile);
                    // Skipping removes only this row, not its related offers, and unlike the
                    // delete button it does not cancel the system notification.
                    fragment.listItems.remove(ReminderNotificationItem.this);
                    fragment.adapter.notifyDataSetChanged();

                    sendDismissBroadcast();
                }
            });

            holder.fill.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GAUtils.sendUIEvent(GAUtils.Action.button_press, GAUtils.Label.fill_profile);
                    // Leaves this screen for settings first, then sends the dismissal broadcast.
                    fragment.switchToSettings();

                    sendDismissBroadcast();
                }
            });
        }
    }

    /**
     * Represents a notification offer list item.
     */
    private static class OfferItem extends ListItem {

        /** Offer content to display. **/
        Offer offer;

        /** Notification id. **/
        int notificationId;

        /**
         * Creates a new list item.
         * @param fragment NotificationsFragment, which is linked to publical method for buttons action.
         * @param offer related offer to represent.
         */
        private OfferItem(NotificationsFragment fragment, Offer offer, int notificationId) {
            super(Type.offer, fragment);
            this.offer = offer;
            this.notificationId = notificationId;
        }

        @Override
        public void create(Holder rowHolder) {
            // This cast holds because getView builds an OfferHolder for every position of the
            // offer type.
            OfferHolder holder = (OfferHolder) rowHolder;

            holder.title.setText(offer.getName());
            holder.description.setText(offer.getDescription());

            createButtons(holder);
        }

        /**
         * Create offer buttons.
         * @param holder Notification item holder.
         */
        private void createButtons(OfferHolder holder) {
            // The row's own context is used to build the buttons.
            Context context = holder.convertView.getContext();

            // A recycled row still holds the buttons of the offer it showed before, so both
            // columns are emptied first.
            holder.buttonsLeft.removeAllViews();
            holder.buttonsRight.removeAllViews();

            List<OfferAction> actions = offer.getActions();
            for (int i = 0; i < actions.size(); i++) {
                final OfferAction action = actions.get(i);

                Button button = new Button(context);
                button.setLayoutParams(new LinearLayout.LayoutParams
                        (LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
                button.setText(action.getAction());

                // Converts 14 dp to pixels for the top and bottom padding, e.g. 28 px at density
                // 2.0; the left and right padding are kept.
                int size = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 14, context.getResources().getDisplayMetrics());
                button.setPadding(button.getPaddingLeft(), size, button.getPaddingRight(), size);

                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The action, offer and parent id are captured in final variables, so each
                        // button sends its own values.
                        fragment.onActionButtonClick(action.getActionId(), offer.getId(), notificationId);
                    }
                });

                // Actions alternate between two columns, so with three actions indexes 0 and 2 go
                // left and index 1 goes right.
                if (i % 2 == 1) {
                    holder.buttonsRight.addView(button);
                }
                else {
                    holder.buttonsLeft.addView(button);
                }
            }
        }
    }

    /**
     * Adapter to represent notification list. It has notification list items and
     * offer liste items.
     */
    private class NotificationAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // The footer is not counted here; ListView adds it on its own.
            return listItems.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            // Gives two view types, one for notification rows and one for offer rows.
            return ListItem.Type.values().length;
        }

        @Override
        public int getItemViewType(int position) {
            return listItems.get(position).type.ordinal();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder = null;
            // Turns the ordinal back into a Type to choose which holder to build.
            switch (ListItem.Type.values()[getItemViewType(position)]) {
                case notification:
                    holder = NotificationHolder.create(convertView, getActivity());
                    break;

                case offer:
                    holder = OfferHolder.create(convertView, getActivity());
                    break;
            }

            // The row is bound on every call, including reused views, so text, listeners and
            // buttons are always replaced.
            listItems.get(position).create(holder);
            return holder.convertView;
        }
    }

}
