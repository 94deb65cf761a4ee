/*
 * Manages stored login accounts with framework fragments. onCreate shows the add-account fragment
 * when the credential store is empty, and otherwise shows the account list after copying the
 * store's keys into credentials. The options menu and onClick swap in an add form, and a long
 * press on a list row opens a context menu to edit, delete or set the default login account. The
 * pressed row's text is kept in the static selectedAccount, which the nested
 * ConfirmAccountDeletion dialog reads when deleting. All store changes go through
 * WebViewActivity.credentialStore, and choosing a default also sets
 * WebViewActivity.isReloadNeeded.
 */
package com.jalrizo.swisspost.android.presentation.accounts;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Debug;
import androidx.appcompat.app.AppCompatActivity;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.jalrizo.swisspost.android.R;
import com.jalrizo.swisspost.android.fragments.AccountListFragment;
import com.jalrizo.swisspost.android.fragments.AddAccountFragment;
import com.jalrizo.swisspost.android.fragments.EditAccountFragment;
import com.jalrizo.swisspost.android.presentation.main.WebViewActivity;

import java.util.ArrayList;
import java.util.List;

public class ManageCredentialActivity extends AppCompatActivity implements View.OnClickListener
{


    /**
     * These static fields are shared with the nested ConfirmAccountDeletion dialog, and each
     * onCreate replaces them, so they refer to the most recently created activity's objects.
     */
    public static AccountListFragment accountListFragment;
    public static AddAccountFragment addAccountFragment;
    /**
     * onCreateContextMenu reads this list by the pressed row's position, which assumes the rows
     * appear in the same order as these entries.
     */
    public static List<String> credentials = null;
    public static CharSequence selectedAccount;
    private EditAccountFragment editAccountFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addAccountFragment = new AddAccountFragment();
        accountListFragment = new AccountListFragment();
        editAccountFragment = new EditAccountFragment();
        credentials = new ArrayList<>();
        FragmentManager fragmentManager = getFragmentManager();

        if (WebViewActivity.credentialStore.getCredentialsList().isEmpty()) {
            fragmentManager.beginTransaction().add(android.R.id.content, addAccountFragment).commit();
        }else{
            // The order comes from the key set of the store's map, so it follows that map's
            // iteration order rather than any sorting.
            credentials.addAll(WebViewActivity.credentialStore.getCredentialsList().keySet());
            fragmentManager.beginTransaction().add(android.R.id.content, accountListFragment).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_add_account, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        FragmentManager fragmentManager = getFragmentManager();

        switch (item.getItemId())
        {

            // replace swaps out whatever is shown in the content area, and nothing is added to the
            // back stack, so Back then leaves the activity instead of returning to the list.
            case R.id.action_add_account:
                // User chose the add Account item, show the add account view
                fragmentManager.beginTransaction().replace(android.R.id.content, addAccountFragment).commit();
                result= true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Unlike the menu action, this path uses a fresh AddAccountFragment and adds it to the back
     * stack, so Back returns to the account list.
     */
    @Override
    public void onClick(View v) {
        Fragment fragment = new AddAccountFragment();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.remove(accountListFragment);
        transaction.replace(android.R.id.content, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // The cast holds only when the menu comes from an AdapterView row, which is what supplies
        // the position used below.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int listPosition = info.position;
        String email = credentials.get(listPosition);

        String menuTitleLabel = getResources().getString(R.string.text_manage_credential);
        // If the stored entry is null, the header shows only the label without an email.
        if (email != null) {
            menu.setHeaderTitle(menuTitleLabel + " " +email);
        }else {
            menu.setHeaderTitle(menuTitleLabel);
        }

        String editText = getResources().getString(R.string.text_edit);
        String deleteText = getResources().getString(R.string.text_delete);
        // Item ids reuse the string resource ids, so onContextItemSelected can switch on the same
        // constants.
        menu.add(Menu.NONE, R.string.text_edit, Menu.NONE, editText);
        menu.add(Menu.NONE, R.string.text_delete, Menu.NONE, deleteText);


        String setDefaultAccountText = getResources().getString(R.string.text_set_default_account_for_login);
        menu.add(Menu.NONE, R.string.text_set_default_account_for_login, Menu.NONE, setDefaultAccountText);


    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        boolean result;
        // The row view is taken to be a TextView, and its text is the account key later used to
        // delete the account or mark it as default.
        CharSequence text = ((TextView) info.targetView).getText();
        selectedAccount = text;
        FragmentManager fragmentManager = getFragmentManager();


        switch (item.getItemId()) {
            case R.string.text_delete:
                deleteAccount();
                result = true;
                break;
            case R.string.text_edit:
                // The list is removed and the edit fragment is shown in two separate transactions,
                // and neither is added to the back stack.
                fragmentManager.beginTransaction().remove(accountListFragment).commit();
                fragmentManager.beginTransaction().replace(android.R.id.content, editAccountFragment).commit();
                result = true;
                break;
            case R.string.text_set_default_account_for_login:
                // After the default account changes, WebViewActivity is flagged to reload and the
                // list adapter is told to redraw, so the change shows at once.
                WebViewActivity.credentialStore.makeAccountAsDefaultLogin(selectedAccount.toString());
                WebViewActivity.isReloadNeeded = true;
                accountListFragment.arrayAdapter.notifyDataSetChanged();
                result = true;
                break;
            default:
                result = super.onContextItemSelected(item);
                break;
        }
        return result;
    }

    private void deleteAccount() {
        new ConfirmAccountDeletion()
                .show(getFragmentManager(), "ConfirmAccountDeletion");
    }

    /**
     * The class is public and static so the framework can recreate the dialog with its no-argument
     * constructor; it depends on selectedAccount having been set before show is called.
     */
    public static class ConfirmAccountDeletion extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.text_are_you_sure_want_to_delete_account)
                    .setPositiveButton(R.string.text_Ok, new DialogInterface.OnClickListener() {
                        // On OK, the list is removed and the credential deleted. If no accounts
                        // remain, the add form is shown; otherwise the activity restarts with its
                        // own intent so onCreate rebuilds the list from the store.
                        public void onClick(DialogInterface dialog, int id) {
                            FragmentManager fragmentManager = getFragmentManager();
                            fragmentManager.beginTransaction().remove(accountListFragment).commit();
                            WebViewActivity.credentialStore.deleteCredential(selectedAccount.toString());
                            if (WebViewActivity.credentialStore.getCredentialsList().isEmpty()) {
                                fragmentManager.beginTransaction().add(android.R.id.content, addAccountFragment).commit();
                            }else{
                                // refresh current Activity
                                Intent intent = getActivity().getIntent();
                                getActivity().finish();
                                startActivity(intent);
                            }
                        }
                    })
                    .setNegativeButton(R.string.text_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    });
            // Create the AlertDialog object and return it
            return builder.create();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends any method trace started with Debug.startMethodTracing when the activity is
        // destroyed.
        Debug.stopMethodTracing();

    }


}
