/*
 * Backs a list of checkboxes, one per client key, and tracks which clients the user has ticked.
 * setClients replaces the rows with the keys of the given map in its iteration order and drops
 * selections whose keys are gone. setSelected merges extra selections in. Each row's checkbox
 * listener writes into selectedClients, keyed by the checkbox text, and getSelectedClients returns
 * that same live map.
 */
package com.evdevel.apctools.locker.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.evdevel.apctools.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

class ClientsListAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private List<String> clientsArrayList = new ArrayList<>();
    /**
     * Ticked clients, keyed by the name shown on the checkbox, with the client's entry taken from
     * mClientsMap when ticked or from the map passed to setSelected.
     */
    private HashMap<String, Map<String, String>> selectedClients = new HashMap<>();
    private LinkedHashMap<String, Map<String, String>> mClientsMap = new LinkedHashMap<>();

    private Activity activity;

    public ClientsListAdapter(Activity context) {
        mInflater = (LayoutInflater) context
                .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        activity = context;
    }

    public HashMap<String, Map<String, String>> getSelectedClients() {
        return selectedClients;
    }

    public void setClients(LinkedHashMap<String, Map<String, String>> clientsMap) {
        // A null map is treated as empty, which clears all rows and all selections.
        if (clientsMap == null) {
            clientsMap = new LinkedHashMap<>();
        }
        final List<String> listOfClients = new ArrayList<String>();
        for (String key : clientsMap.keySet()) {
            listOfClients.add(key);
        }

        Set<String> selectedKeys = selectedClients.keySet();
        // Iterates over a copied array because removing from the HashMap while walking its live
        // key set would throw ConcurrentModificationException; this pruning runs on the calling
        // thread, before the posted row update.
        for (String k : selectedKeys.toArray(new String[0])) {
            if (!clientsMap.containsKey(k)) {
                selectedClients.remove(k);
            }
        }

        final LinkedHashMap<String, Map<String, String>> newClientsMap = clientsMap;
        // The list update and notifyDataSetChanged are posted to the UI thread, so setClients can
        // be called from any thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mClientsMap = newClientsMap;
                clientsArrayList.clear();
                clientsArrayList.addAll(listOfClients);
                notifyDataSetChanged();
            }
        });

    }

    public void setSelected(LinkedHashMap<String, Map<String, String>> selectedClients2) {
        // Adds or overwrites entries but never removes existing selections; the argument must not
        // be null.
        for (String k : selectedClients2.keySet()) {
            selectedClients.put(k, selectedClients2.get(k));
        }
    }

    @Override
    public int getCount() {
        return clientsArrayList.size();
    }

    @Override
    public Object getItem(int position) {
        return clientsArrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids come from the name's hashCode, so a client keeps the same id across setClients
        // calls.
        return clientsArrayList.get(position).hashCode();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        String clientName = clientsArrayList.get(position);
        CheckBox checkBox;

        if (view == null) {
            view = mInflater.inflate(R.layout.quick_lock_client_list_item, parent, false);
            checkBox = (CheckBox) view.findViewById(R.id.quickLockCheckBox);

            // The listener is attached only when a row is inflated; it reads the name from the
            // checkbox text at callback time, so a recycled view acts on whichever client it
            // currently shows.
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
                    String checkBoxName = checkBox.getText().toString();
                    if (isChecked) {
                        selectedClients.put(checkBoxName, mClientsMap.get(checkBoxName));
                    } else {
                        selectedClients.remove(checkBoxName);
                    }
                }
            });
        } else {
            checkBox = (CheckBox) view.findViewById(R.id.quickLockCheckBox);
        }
        // The text must be set before setChecked, because setChecked can fire the listener, which
        // reads the text to decide which key to add or remove.
        checkBox.setText(clientName);
        checkBox.setChecked(selectedClients.containsKey(clientName));

        return view;
    }
}
