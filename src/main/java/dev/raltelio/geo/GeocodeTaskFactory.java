/*
 * Turns a place name typed by the user into a chosen Address and hands it to registered listeners.
 * geocode starts a GeocodeTask. Its background step tries the platform Geocoder, then up to three
 * web services in turn, and stops at the first source that yields entries. The result then picks
 * an outcome: an error message, a no-results message, a picker list, or, for a single match, no
 * dialog at all. Dialogs are built by buildDialog and shown either through a GeocodeDialog
 * fragment, which reaches the task through a static field, or through the activity's own managed
 * dialogs. A delayed handler message brings up a progress dialog only if the search runs longer
 * than half a second.
 */
package dev.raltelio.geo;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.bitmap.BitmapFetcher;
import app.bitmap.MiscUtils;
import app.ui.MessageDialogBuilder;
import dev.raltelio.BaseApplication;
import com.alrovik.moon.android.R;

public abstract class GeocodeTaskFactory {

    /**
     * Captures the config object referenced when the class loads; its enabled flag is read again
     * at each logging site.
     */
    private static final BaseApplication.LoggingConfig logConfig = BaseApplication.debugState;
    static BaseApplication.LoggingConfig getLogConfig(){
        return logConfig;
    }

    /**
     * Get a list of candidate locations that match a query entered by the user.
     * @param activity The activity to hold the progress dialog
     * @param query The name to search for
     * @param geocodeListener Whatever listens for the results
     * @return The background task doing the work
     */
    public static GeocodeTask geocode(Activity activity, String query, LocationUtils.GeocodeListener[] geocodeListener) {
        // The task keeps the activity for its dialogs and the Geocoder, and copies the listeners
        // into its own set.
        GeocodeTask geocodeTask = new GeocodeTask(activity, geocodeListener);
        // Only the first element of this array is ever searched.
        geocodeTask.execute(new String[]{query});
        return geocodeTask;
    }

    /**
     * Fragment hosting one of the geocoding dialogs, built by the pending task.
     */
    public static class GeocodeDialog extends DialogFragment {

        /**
         * Static, so every GeocodeDialog builds from the task passed to the latest newInstance
         * call; a second search replaces the task that the first search's dialogs read from.
         */
        static GeocodeTask pendingTask = null;

        public static GeocodeDialog newInstance(GeocodeTask task, int dialogId) {
            GeocodeDialog instance = new GeocodeDialog();
            pendingTask = task;
            Bundle bundle = new Bundle();
            // The id is one of the cases in GeocodeTask.buildDialog and picks which dialog that
            // method builds.
            bundle.putInt("id", dialogId);
            instance.setArguments(bundle);
            return instance;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            // The fragment owns the dialog's cancel listener, so the one the task gave the
            // builder is called from here.
            if (pendingTask != null && pendingTask.cancelListener != null)
                pendingTask.cancelListener.onCancel(dialog);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle arguments = getArguments();
            int id = arguments.getInt("id");
            // Only the id travels in the arguments; the dialog content always comes from whichever
            // task was stored last. A restarted process has no task, and the dialog closes.
            if (pendingTask == null) {
                dismissAllowingStateLoss();
                return super.onCreateDialog(savedInstanceState);
            }
            // buildDialog returns null for an unknown id or when no builder has been prepared.
            return pendingTask.buildDialog(id);
        }
    }

    /**
     * Geocode an entered location asynchronously.
     */
    public static class GeocodeTask extends MiscUtils.BackgroundTask {

        /**
         * Created with a callback on the constructing thread's looper, so the delayed progress
         * message runs handleProgressMessage on that thread.
         */
        final private Handler handler;
        /**
         * A HashSet, so a listener passed twice in the array is notified once; listeners that
         * throw are removed from it during broadcasts.
         */
        public Set listeners;
        public Activity activity;
        /**
         * Built in showResults just before showDialog and read by buildDialog. The failure,
         * no-results and picker dialogs all use this one field.
         */
        private AlertDialog.Builder dialogBuilder = null;
        /**
         * Set in showResults together with the builder so that GeocodeDialog.onCancel can call it,
         * because the fragment takes over the dialog's cancel listener.
         */
        private DialogInterface.OnCancelListener cancelListener = null;
        /**
         * Backs the picker list; buildDialog attaches the item click handler only when it is set.
         */
        private AddressAdapter adapter;

        public GeocodeTask(Activity activity, LocationUtils.GeocodeListener[] geocodeListeners) {
            super(activity);
            handler = new Handler(this::handleProgressMessage);
            if (getLogConfig().enabled) Log.d("Geocode",
                    "GeocodeTask constructor");
            this.activity = activity;
            listeners = new HashSet();
            listeners.addAll(Arrays.asList(geocodeListeners));
        }

        /**
         * Fragments are looked up by the same tag showDialog gives them, "geocode_dialog_" plus
         * the id, and nothing happens if none matches. A plain Activity uses its managed-dialog
         * removal instead.
         */
        private static void dismissDialog(Activity activity, int dialogId) {
            if (activity instanceof FragmentActivity) {
                Fragment fragment = ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("geocode_dialog_" + dialogId);
                if (fragment != null)
                    ((DialogFragment) fragment).dismiss();
            } else
                activity.removeDialog(dialogId);
        }

        public static void dismissProgress(Activity activity) {
            try {
                // This id is the one buildDialog uses for the progress dialog.
                dismissDialog(activity, 1909575706);
            } catch (IllegalArgumentException e) {
                // Failures to remove the dialog are swallowed; the stack trace is printed only
                // when logging is enabled.
                if (getLogConfig().enabled) e.printStackTrace();
            }
        }

        /**
         * Returns null when there is no search text or no listener, when the task is cancelled
         * after a lookup, or when the Geocoder gave nothing and no web response arrived. Otherwise
         * it returns a list, possibly empty, from the first source that produced entries. In
         * showResults, a null leads to the failure dialog and an empty list to the no-results
         * dialog.
         */
        protected List geocodeQuery(String... searchStrings) {

            // With no listeners there is nobody to report to, so no lookup is made.
            if ((0 == searchStrings.length) || TextUtils.isEmpty(searchStrings[0]) || listeners.isEmpty()) {
                return null;
            }
            if (getLogConfig().enabled) Log.d("Geocode",
                    "GeocodeTask.doInBackground, names = "
                            + searchStrings[0]);
            // show the progress dialog only if the search takes a while
            handler.sendEmptyMessageDelayed(0, 500L);

            List<Address> results = null;

            if (Geocoder.isPresent()) {
                Geocoder geocoder = new Geocoder(activity);
                try {
                    // Asks the platform for at most 10 matches. Any exception leaves results null,
                    // so the web services are tried.
                    results = geocoder.getFromLocationName(searchStrings[0], 10);
                    if (isCancelled()) return null;
                } catch (Exception e) {
                    if (getLogConfig().enabled) Log.i("Geocode", "Android geocoder failed: ", e);
                }
            }

            Locale locale = Locale.getDefault();
            JSONObject readings;
            // Each fallback source runs only when the previous ones produced null or an empty
            // list.
            if (results == null || results.isEmpty()) {

                String url = "";
                try {
                    // The query is URL-encoded as UTF-8, and the search is limited to 10 results
                    // of feature class P.
                    url = "https://api.geonames.org/searchJSON?username=YOUR_GEONAMES_USERNAME&q=" + URLEncoder.encode(searchStrings[0], "utf-8") + "&maxResults=10&featureClass=P&style=MEDIUM";
                    readings = BitmapFetcher.fetchJson(url);
                } catch (Exception e) {
                    Log.e("Geocode", "Error fetching geocode data: " + url);
                    e.printStackTrace();
                    readings = null;
                }
                // Checked right after the network call, so a cancelled task returns before any
                // parsing.
                if (isCancelled()) return null;

                if (null != readings) {
                    try {
                        // Created before parsing, so a service that answers with no usable entries
                        // yields an empty list rather than null, and the next source is still
                        // tried.
                        results = new ArrayList();
                        JSONArray data = null;
                        int numItems = 0;
                        Set seenAddrs = new HashSet();
                        try {
                            data = readings.getJSONArray("geonames");
                            // A missing array leaves numItems at 0. At most 10 entries are read
                            // even if more arrive.
                            numItems = Math.min(10, data.length());
                        } catch (JSONException e) {}

                        for (int i = 0; i < numItems; i++) {
                            // readings is reused for the current entry so the parse-error log
                            // shows the entry being read.
                            readings = data.getJSONObject(i);

                            Address address = new Address(locale);
                            try {
                                address.setLatitude(readings.getDouble("lat"));
                                address.setLongitude(readings.getDouble("lng"));
                                address.setLocality(readings.getString("name"));
                                address.setCountryCode(readings.getString("countryCode"));
                                address.setCountryName(readings.getString("countryName"));
                                // A region code that contains a digit makes the region name the
                                // admin area; otherwise the code itself is used. For adminCode1
                                // "08" with adminName1 "Region" the area is "Region"; for
                                // adminCode1 "CA" it is "CA". With no adminName1 the code is
                                // always used.
                                if (readings.has("adminName1")
                                        && (!readings.has("adminCode1") || readings.getString("adminCode1").matches(".*[0-9].*")))
                                    address.setAdminArea(readings.getString("adminName1"));
                                else
                                    address.setAdminArea(readings.getString("adminCode1"));
                            } catch (JSONException e) {
                                // a partial entry is kept only if it has a place name
                                if (TextUtils.isEmpty(address.getLocality()))
                                    continue;
                            }

                            // Entries are deduplicated by their formatted text, the same text the
                            // picker shows. When two entries would look identical, the first one
                            // is kept.
                            if (seenAddrs.add(LocationUtils.formatAddress(address, false)))
                                results.add(address);
                        }
                    } catch (Exception e) {
                        // An error part-way through keeps the addresses already added before it.
                        Log.e("Geocode", "Error parsing ["+readings+"] for geocode from "+url);
                        e.printStackTrace();
                    }
                }
            }

            if (results == null || results.isEmpty()) {

                String url = "";
                try {
                    // Same query limits as above; the incl parameter asks for the country's
                    // two-letter code.
                    url = "https://dev.virtualearth.net/REST/v1/Locations?query=" + URLEncoder.encode(searchStrings[0], "utf-8") + "&incl=ciso2&maxResults=10&key=YOUR_BING_MAPS_KEY";
                    readings = BitmapFetcher.fetchJson(url);
                } catch (Exception e) {
                    // The key parameter is stripped from the URL before it is logged.
                    Log.e("Geocode", "Error fetching geocode data: " + url.replaceFirst("&key=[^&]*", ""));
                    e.printStackTrace();
                    readings = null;
                }
                if (isCancelled()) return null;

                if (null != readings) {
                    try {
                        // Only the first resource set is read. If it is missing, results keeps its
                        // earlier value, and the third source is tried when that value is null or
                        // empty.
                        readings = readings.getJSONArray("resourceSets").getJSONObject(0);
                        results = new ArrayList();
                        JSONArray data = null;
                        int numItems = 0;
                        Set seenAddrs = new HashSet();
                        try {
                            data = readings.getJSONArray("resources");
                            numItems = Math.min(10, data.length());
                        } catch (JSONException e) {}

                        for (int i = 0; i < numItems; i++) {
                            readings = data.getJSONObject(i);
                            JSONArray locs = null;
                            Address address = new Address(locale);

                            try {
                                JSONObject coordinates = readings.getJSONObject("point");
                                locs = coordinates.getJSONArray("coordinates");
                                // The coordinates array holds latitude at index 0 and longitude at
                                // index 1.
                                address.setLatitude(locs.getDouble(0));
                                address.setLongitude(locs.getDouble(1));
                                JSONObject addressJson = readings.getJSONObject("address");
                                // The locality is set only after the point and address objects
                                // have been read, so an entry missing either one fails the
                                // locality check below and is skipped.
                                address.setLocality(addressJson.getString("locality"));
                                address.setCountryCode(addressJson.getString("countryRegionIso2"));
                                address.setCountryName(addressJson.getString("countryRegion"));
                                address.setAdminArea(addressJson.getString("adminDistrict"));
                                address.setSubAdminArea(addressJson.getString("adminDistrict2"));
                            } catch (JSONException e) {
                                // A partial entry is kept without its later fields, for example
                                // with coordinates and locality but no adminDistrict2.
                                if (TextUtils.isEmpty(address.getLocality()))
                                    continue;
                            }

                            if (seenAddrs.add(LocationUtils.formatAddress(address, false)))
                                results.add(address);

                        }
                    } catch (Exception e) {
                        Log.e("Geocode", "Error parsing ["+readings+"] for geocode from "+url.replaceFirst("&key=[^&]*", ""));
                        e.printStackTrace();
                    }
                }
            }

            if (results == null || results.isEmpty()) {


                String url = "";
                try {
                    // The default locale is sent in its toString form, such as en_US, and up to 10
                    // rows are requested.
                    url = "https://geo-server.example/app_server/geoname.php?q=" + URLEncoder.encode(searchStrings[0], "utf-8") + "&locale=" + locale + "&maxRows=10";
                    readings = BitmapFetcher.fetchJson(url);
                } catch (Exception e) {
                    Log.e("Geocode", "Error fetching geocode data: " + url);
                    e.printStackTrace();
                    readings = null;
                }
                if (isCancelled()) return null;

                if (null != readings) {
                    try {
                        results = new ArrayList();
                        JSONArray data = null;
                        int numRows = 0;
                        Set seenAddrs = new HashSet();
                        try {
                            data = readings.getJSONArray("results");
                            numRows = Math.min(10, data.length());
                        } catch (JSONException e) {}

                        for (int i = 0; i < numRows; i++) {
                            // readings follows the current row for the error log, as in the other
                            // parsers.
                            JSONObject jsonObject = readings = data.getJSONObject(i);
                            Address address = new Address(locale);
                            try {
                                address.setLatitude(jsonObject.getDouble("latitude"));
                                address.setLongitude(jsonObject.getDouble("longitude"));
                                address.setLocality(jsonObject.getString("locality"));
                                address.setCountryCode(jsonObject.getString("countryCode"));
                                address.setCountryName(jsonObject.getString("countryName"));
                                address.setAdminArea(jsonObject.getString("adminArea"));
                            } catch (JSONException e) {
                                if (TextUtils.isEmpty(address.getLocality()))
                                    continue;
                            }

                            if (seenAddrs.add(LocationUtils.formatAddress(address, false)))
                                results.add(address);
                        }
                    } catch (Exception e) {
                        Log.e("Geocode", "Error parsing ["+readings+"] for geocode from "+url);
                        e.printStackTrace();
                    }
                }
            }
            // Cancels the pending progress message once the lookups finish.
            handler.removeMessages(0);
            return results;
        }

        /**
         * Receives a picked address, an empty Address when the no-results or picker dialog is
         * cancelled, or null when the search is abandoned or failed. A null also cancels the task.
         * Each listener gets the application context, not the activity.
         */
        public void broadcastResult(Address address) {
            if (getLogConfig().enabled) Log.d("Geocode",
                    "GeocodeTask.broadcastResult: "
                            + (address == null ? "null" : address.toString()));
            for (Iterator iterator = listeners.iterator(); iterator.hasNext(); ) {
                LocationUtils.GeocodeListener geocodeListener = (LocationUtils.GeocodeListener) iterator.next();
                try {
                    geocodeListener.onAddressResolved(activity.getApplicationContext(), address);
                } catch (Exception e) {
                    e.printStackTrace();
                    // A listener that throws is dropped, so it gets no later broadcasts or
                    // progress.
                    iterator.remove();
                }
            }
            // Closes the picker if it is still shown; this id matches the picker case in
            // buildDialog.
            dismissDialog(activity, 1909575709);

            if (address == null)
                cancel(true);
        }

        /**
         * Runs once the 500 ms delay passes. Returning false lets the Handler also run its own
         * handleMessage, which does nothing for a plain Handler.
         */
        private boolean handleProgressMessage(Message message) {
            showDialog(1909575706);
            return false;
        }

        /**
         * Bound to the progress dialog's Cancel button: it stops the task, closes the dialog and
         * reports null to listeners.
         */
        private void onProgressCancel(DialogInterface dialog, int which) {
            cancel(true);
            dialog.cancel();
            broadcastResult(null);
        }

        /**
         * The position indexes the adapter of the picker built in buildDialog.
         */
        private void onAddressPicked(AlertDialog dialog, AdapterView<?> parent, View view, int position, long ident) {
            Address address = (Address) adapter.getItem(position);
            broadcastResult(address);
            dialog.dismiss();
        }

        /**
         * The Close and Cancel buttons cancel rather than dismiss, so the dialog's cancel listener
         * runs and listeners still receive a result.
         */
        private static void cancelSearchDialog(DialogInterface dialog, int which) {
            dialog.cancel();
        }

        /**
         * Cancel listener of the failure dialog; listeners receive null, which also cancels the
         * task.
         */
        private void onDismissedNoResult(DialogInterface dialog) {
            broadcastResult(null);
        }

        private static void cancelEmptyDialog(DialogInterface dialog, int which) {
            dialog.cancel();
        }

        /**
         * Cancel listener of the picker; listeners receive an Address with no fields set, not
         * null.
         */
        private void onPositiveClicked(DialogInterface dialog) {
            broadcastResult(new Address(Locale.getDefault()));
        }

        /**
         * Cancel listener of the no-results dialog; it sends the same empty Address as the picker
         * does.
         */
        private void onNeutralClicked(DialogInterface dialog) {
            broadcastResult(new Address(Locale.getDefault()));
        }

        /**
         * A null result after cancellation goes straight to listeners, and a null result otherwise
         * shows the failure message. An empty list shows the no-results message, one address is
         * broadcast with no dialog, and two or more fill the picker. For example, three matches
         * from the first web service give a picker with three rows.
         */
        public void showResults(List addresses) {
            if (getLogConfig().enabled) Log.d("Geocode",
                    "GeocodeTask.onPostExecute, results = "
                            + (null == addresses ? "null" : addresses.size()));

            synchronized (this) {
                if (addresses == null) {
                    if (isCancelled()) {
                        if (getLogConfig().enabled) Log.i("Geocode",
                                "GeocodeTask cancelled");
                        broadcastResult(null);
                    } else {
                        // cancelListener is assigned inside the chain, so GeocodeDialog.onCancel
                        // calls the same handler that the builder received.
                        dialogBuilder
                                = new MessageDialogBuilder(activity)
                                .setMessage(R.string.geocode_failed)
                                .setNegativeButton(R.string.close, GeocodeTask::cancelSearchDialog)
                                .setOnCancelListener(cancelListener = this::onDismissedNoResult)
                                ;
                        showDialog(1909575707);
                    }
                }
                else if (addresses.isEmpty())
                    {
                        dialogBuilder
                                = new MessageDialogBuilder(activity)
                                .setMessage(R.string.geocode_no_results)
                                .setNegativeButton(R.string.close, GeocodeTask::cancelEmptyDialog)
                                .setOnCancelListener(cancelListener = this::onNeutralClicked)
                                ;
                        showDialog(1909575708);
                } else if (addresses.size() == 1)
                    broadcastResult((Address) addresses.get(0));
                else {
                    // The adapter is stored before the builder is made so that buildDialog can
                    // attach the click handler. setAdapter gets no listener because that handler
                    // is added to the built dialog's list view.
                    adapter = new AddressAdapter(activity, R.layout.address_list_item, addresses);
                    dialogBuilder
                            = new MessageDialogBuilder(activity)
                            .setTitle(R.string.geocode_choose_address)
                            .setNegativeButton(R.string.cancel, GeocodeTask::cancelSearchDialog)
                            .setOnCancelListener(cancelListener = this::onPositiveClicked)
                            .setAdapter(adapter, null);
                    showDialog(1909575709);
                }
                // Whatever the outcome, this stops a still-pending progress message and closes the
                // progress dialog if it already appeared.
                handler.removeMessages(0);
                dismissProgress(activity);
            }
        }

        /**
         * Passes the first progress string to each listener's onError; as in broadcastResult, a
         * listener that throws is removed.
         */
        protected void notifyProgress(String... progress) {
            for (Iterator iterator = listeners.iterator(); iterator.hasNext(); ) {
                LocationUtils.GeocodeListener geocodeListener = (LocationUtils.GeocodeListener) iterator.next();
                try {
                    geocodeListener.onError(progress[0]);
                } catch (Exception e) {
                    e.printStackTrace();
                    iterator.remove();
                }
            }
        }

        public void showDialog(int dialogId) {
            if (activity.isFinishing())
                return; // if the user already navigated away, don't show the dialog
            // Fragment activities get a GeocodeDialog tagged with the id, which dismissDialog
            // later finds by that tag. Other activities use the platform's managed dialogs, which
            // go through the activity's own dialog creation.
            if (activity instanceof FragmentActivity)
                GeocodeDialog
                        .newInstance(this, dialogId)
                        .show(((FragmentActivity) activity).getSupportFragmentManager(), "geocode_dialog_" + dialogId)
                ;
            else
                activity.showDialog(dialogId);
        }

        /**
         * Returns a new dialog for the id, or null for an unknown id or when showResults has not
         * prepared a builder. The failure and no-results ids share one branch because their
         * builders differ only in content.
         */
        public Dialog buildDialog(int dialogId) {
            if (getLogConfig().enabled) Log.d("Geocode",
                    "GeocodeTask.buildDialog: " + dialogId);
            switch (dialogId) {
                case 1909575707: // search failed
                case 1909575708: // no results
                    if (null == dialogBuilder) return null;
                    else
                        return dialogBuilder.create();

                case 1909575709: // list of addresses to choose from
                    if (null == dialogBuilder) return null;
                    AlertDialog alert = dialogBuilder.create();
                    // The click handler is attached to the list view of each built dialog and
                    // keeps a reference to that dialog, so it can dismiss it after a pick.
                    AdapterView listView = alert.getListView();
                    if (listView != null && adapter != null)
                        listView.setOnItemClickListener((parent, view, position, ident) -> onAddressPicked(alert, parent, view, position, ident));
                    return alert;

                case 1909575706: // progress
                    // The progress dialog needs no builder, so it can be shown before any result
                    // exists.
                    ProgressDialog progressDialog = new ProgressDialog(activity);
                    progressDialog.setMessage(activity.getString(R.string.geocode_progress));
                    progressDialog.setIndeterminate(true);
                    // Back may cancel it but touching outside may not; the Cancel button runs
                    // onProgressCancel.
                    progressDialog.setCancelable(true);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setButton(
                            DialogInterface.BUTTON_NEGATIVE,
                            activity.getString(R.string.cancel),
                            this::onProgressCancel);
                    return progressDialog;

                default:
                    return null;
            }
        }

        @Override
        protected Object compute(Object[] inputs) {
            return geocodeQuery((String[]) inputs);
        }

        @Override
        public void onResult(Object result) {
            // The result is the list or null returned by geocodeQuery.
            showResults((List) result);
        }

        @Override
        protected void onProgressUpdate(Object[] progress) {
            notifyProgress((String[]) progress);
        }
    }

    /**
     * Display a list of place names for selection
     */
    public static class AddressAdapter extends ArrayAdapter
    {
        /**
         * The list holds Address objects, and getView renders each one as text.
         */
        public AddressAdapter(Context context, int itemResource, List addresses)
        {
            super(context, itemResource, addresses);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The row view is cast to TextView, so the item layout must itself be a TextView.
            View view = super.getView(position, convertView, parent);
            ((TextView) view).setText(LocationUtils.formatAddress((Address) getItem(position), false));
            return view;
        }
    }
}
