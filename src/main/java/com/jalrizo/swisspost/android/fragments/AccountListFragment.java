/*
 * Shows ManageCredentialActivity.credentials as a list, one row per email. Each row is bolded when
 * WebViewActivity.credentialStore reports that email as the default login account. Both static
 * fields must therefore be set before onActivityCreated builds the adapter. The add button and the
 * list's context menu are handed to the host activity, which must implement View.OnClickListener.
 */
package com.jalrizo.swisspost.android.fragments;

import android.app.ListFragment;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jalrizo.swisspost.android.R;
import com.jalrizo.swisspost.android.presentation.accounts.ManageCredentialActivity;
import com.jalrizo.swisspost.android.presentation.main.WebViewActivity;

/**
 * Lists the stored accounts, one email a row, the default login account in bold. A long press
 * opens the activity's context menu; the button under the list is handled by the activity.
 */
public class AccountListFragment extends ListFragment {

    /**
     * The adapter keeps a reference to the shared list rather than a copy, so whoever changes that
     * list must call notifyDataSetChanged on it before the rows update.
     */
    public ArrayAdapter<String> arrayAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.account_list_fragment, container, false);
        // Throws ClassCastException if the host activity does not implement View.OnClickListener.
        view.findViewById(R.id.addAccountButton).setOnClickListener((View.OnClickListener) getActivity());
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        arrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1,
                ManageCredentialActivity.credentials) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // simple_list_item_1 rows are TextViews. The typeface is set on every call because
                // recycled rows keep their old style, so a reused bold row must be reset to
                // normal.
                TextView row = (TextView) super.getView(position, convertView, parent);
                boolean isDefault = WebViewActivity.credentialStore.isDefaultLoginAccount(getItem(position));
                row.setTypeface(null, isDefault ? Typeface.BOLD : Typeface.NORMAL);
                return row;
            }
        };
        setListAdapter(arrayAdapter);
        // Registered after the list view exists; the long-press menu is built and handled by the
        // host activity.
        registerForContextMenu(getListView());
    }
}
