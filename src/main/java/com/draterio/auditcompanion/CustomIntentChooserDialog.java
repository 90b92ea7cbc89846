/*
 * Builds one of three alert dialogs, chosen by id: a chooser that launches the NCR app with the
 * audit id, try-me flag and account id as extras, a prompt to install that app through a market
 * link, and a yes/no notice about its version. The four fields come from the argument constructor
 * on first creation and from the saved state when the framework recreates the fragment with the
 * empty constructor. onSaveInstanceState writes them under the same keys that onCreateDialog reads
 * back before it switches on id. An id outside the three handled cases yields a null dialog.
 */
package com.draterio.auditcompanion;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.Toast;

import com.draterio.apputils.AccountHelper;
import com.draterio.apputils.IFSAccount;

import java.util.List;

public class CustomIntentChooserDialog extends DialogFragment {
	/**
	 * Selects the dialog in onCreateDialog. It must match one of the Constants ids handled there,
	 * or no dialog is built.
	 */
	int id;
	String auditId;
	boolean editAllowed;
	boolean tryMe;
	
	/**
	 * Package names of the store app in two forms. Either one counts as the store being installed
	 * before the market link is opened.
	 */
	private static final String PLAY_NAME_OLD = "com.google.market";
	private static final String PLAY_NAME_NEW = "com.android.vending";
	
	/**
	 * The framework uses this constructor when it recreates the fragment. The fields are then
	 * read back from the saved state in onCreateDialog.
	 */
	public CustomIntentChooserDialog() {}
	
	/**
	 * Values passed here live only in fields, not in the arguments bundle, which is why lint has
	 * to be silenced. onSaveInstanceState keeps them across recreation.
	 */
	@SuppressLint("ValidFragment")
	public CustomIntentChooserDialog(int id, String auditId, boolean editAllowed, boolean tryMe) {
		this.id = id;
		this.auditId = auditId;
		this.editAllowed = editAllowed;
		this.tryMe = tryMe;
	}
	
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	// These keys must stay identical to the ones read at the top of onCreateDialog.
    	outState.putInt("id", id);
    	outState.putString("auditId", auditId);
    	outState.putBoolean("editAllowed", editAllowed);
    	outState.putBoolean("tryMe", tryMe);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	Dialog dialog;
    	// The restore has to run before the switch. After recreation the empty constructor leaves
    	// id at 0, which would fall to the default case.
    	if (savedInstanceState != null) {
    		id = savedInstanceState.getInt("id");
    		auditId = savedInstanceState.getString("auditId");
    		editAllowed = savedInstanceState.getBoolean("editAllowed");
    		tryMe = savedInstanceState.getBoolean("tryMe");
    	}
        switch (id) {
        case Constants.NCR_CHOOSER_DIALOG:
        	CharSequence[] ncrActions;
        	
	    	// Item order fixes the meaning of the click position: 0 shows connected NCRs and 1
	    	// creates a new one. Without edit rights only item 0 exists, so creating is never
	    	// offered.
	    	if (editAllowed) {
	    		ncrActions = new CharSequence[] {	getText(R.string.ncr_chooser_show_connected_ncrs), 
						        	    			getText(R.string.ncr_chooser_create_new_ncr)
						        	    	   	};
	    	} else {
	    		ncrActions = new CharSequence[] {	getText(R.string.ncr_chooser_show_connected_ncrs) };
	    	}
	    	
	    	// Falls back to the empty string when no account is current, so an account id extra is
	    	// still put on the intent.
	    	String tmpAccountId = Constants.EMPTY_STRING;
	    	IFSAccount currentAccount = AccountHelper.getCurrentAccount(getActivity());
	    	if (currentAccount != null) {
	    		tmpAccountId = currentAccount.getUniqueId();
	    	}
	    	// The final copy is needed because the anonymous click listener below captures it.
	    	final String accountId = tmpAccountId;

        	dialog = new AlertDialog.Builder(getActivity())
        	.setTitle(getText(R.string.ncr_chooser_select_action))
        	.setCancelable(true)
        	.setItems(    ncrActions,
        				  new DialogInterface.OnClickListener() {
        				      public void onClick(DialogInterface dialog, int which) {

        				    	  	// The intent starts as the NCR package's launch intent, so it
        				    	  	// targets that app. Its action is replaced below depending on
        				    	  	// the chosen item.
        				    	  	Intent sendIntent = getActivity().getPackageManager().getLaunchIntentForPackage("com.draterio.nonconformancereporter");			      
        				    	  	sendIntent.putExtra(Constants.EXTRAS_FROM_AUDITOR, true);
        				    	  	sendIntent.putExtra(Constants.EXTRAS_FROM_AUDITOR_AUDIT_ID, auditId);
        				    	  	sendIntent.putExtra(Constants.EXTRAS_FROM_AUDITOR_IS_TRYING, tryMe);
        				    	  	sendIntent.putExtra(Constants.EXTRAS_FROM_AUDITOR_ACCOUNT_ID, accountId);
        				    	  	sendIntent.setType("text/plain");
        				    	  	
        				    	  	// setFlags replaces every flag the launch intent already
        				    	  	// carried and leaves only CLEAR_TOP.
        				    	  	sendIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        				    	  
        				    	  	if (which == 1) {
        				    	  		// Selected: add new
        				    	  		sendIntent.setAction("com.draterio.nonconformancereporter.CREATE_NEW");
        				    	  		// Started from the hosting activity, so the result goes to
        				    	  		// that activity's onActivityResult under
        				    	  		// AuditTabActivity.REQUEST_CODE_NCR_APP and not to this
        				    	  		// fragment.
        				    	  		getActivity().startActivityForResult(sendIntent, AuditTabActivity.REQUEST_CODE_NCR_APP);
        				    	  		dialog.dismiss();
        				    	  	} else if (which == 0) {
        				    	  		// Selected: Show NCR
        				    	  		sendIntent.setAction("com.draterio.nonconformancereporter.SHOW_LIST");
        				    	  		getActivity().startActivityForResult(sendIntent, AuditTabActivity.REQUEST_CODE_NCR_APP);
        				    	  		dialog.dismiss();
        				    	  	}
        				    	  
        				      }
	    	})		.create();
	        break;
        case Constants.NCR_NOT_INSTALLED:
        	dialog = new AlertDialog.Builder(getActivity())
			 		.setMessage(getText(R.string.ncr_app_not_installed))
			 		.setCancelable(true)
			 		.setPositiveButton(R.string.general_yes, new DialogInterface.OnClickListener() {
			 				public void onClick(DialogInterface dialog, int id) {
			 					// Take the user to play Store to install the NCR
		 						boolean isPlayInstalled = false;
		 						// Scans all installed packages, including ones kept with
		 						// uninstalled data, and stops at the first that matches either
		 						// store name.
		 						List<PackageInfo> packages = getActivity().getPackageManager().getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
		 						for (PackageInfo packageInfo : packages)
		 						{
		 						    if ((packageInfo.packageName.equals(PLAY_NAME_OLD)) || (packageInfo.packageName.equals(PLAY_NAME_NEW))) {
		 						    	isPlayInstalled = true;
		 						    	break;
		 						    }
		 						}
		 						// Start the installation of NCR if the PLAY is installed
		 						if (isPlayInstalled) {
			 						Intent intent = new Intent(Intent.ACTION_VIEW);
			    					intent.setData(Uri.parse("market://details?id=" + "com.draterio.nonconformancereporter"));
			    					startActivity(intent);
			 					} else {
			 						// Without a store app there is nothing to handle the link, so
			 						// the user only gets a message.
			 						Toast.makeText(getActivity(), getString(R.string.login_activity_play_not_installed), Toast.LENGTH_LONG).show();
			 					}
			 					dialog.dismiss();
							}
						})
						.setNegativeButton(R.string.general_no, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
								}
							}).create();
		    break;
        case Constants.NCR_WRONG_VERSION:
        	// Both buttons only dismiss, so the answer chosen has no further effect here.
        	dialog = new AlertDialog.Builder(getActivity())
			 		.setMessage(getText(R.string.ncr_app_wrong_version))
			 		.setCancelable(true)
			 		.setPositiveButton(R.string.general_yes, new DialogInterface.OnClickListener() {
			 				public void onClick(DialogInterface dialog, int id) {
			 					dialog.dismiss();
							}
						})
						.setNegativeButton(R.string.general_no, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
								}
							}).create();
        	break;
        default:
        	// Unknown ids produce no dialog.
        	dialog = null;        	
        }
        return dialog;
    }
}
