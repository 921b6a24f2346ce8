/*
 * Shows a single dialog described by the AlertAction parcelled into the launching intent, and
 * finishes when the dialog is answered or cancelled. onStart reads the alert and calls showAlert,
 * which builds the dialog from the alert's resources and type. Each button runs the matching alert
 * callback and then finishes the activity.
 */
package com.belrino.gvphone.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.tormerio.apps.framework.sub.AppFrameworkTemplate;
import com.tormerio.session.HSActivity;
import com.tormerio.session.HSObservable;
import com.belrino.gvphone.callstaff.AlertAction;
import com.belrino.gvphone.data.CallingAlerts;

public class CallingAlertActivity extends HSActivity {
	
	private AlertDialog.Builder dialogBuilder;
	private AlertDialog dialog;
	
	public void showAlert(final AlertAction alert)
	{
		dialogBuilder = new AlertDialog.Builder(this);
		
		// Icon and title resource ids of 0 and a null message are left out; 0 is never a valid
		// Android resource id.
		int iconRes = alert.getIconRes();
		if(iconRes != 0)
		{
			dialogBuilder.setIcon(iconRes);
		}
		
		int titleRes = alert.getTitleRes();
		if(titleRes != 0)
		{
			dialogBuilder.setTitle(titleRes);
		}

		String message = alert.getMessage();
		if(message != null)
		{
			dialogBuilder.setMessage(message);
		}
		
		// type gives a cumulative button count: 1 adds the positive button, 2 adds the negative as
		// well, and 3 adds the neutral too. A type of 0 or less shows no buttons, leaving cancel
		// to close the dialog.
		final int type = alert.getType();

	    if(type >= 1)
	    {
		    dialogBuilder.setPositiveButton(alert.getPrimaryTextRes(), new DialogInterface.OnClickListener() 
		    {
			    @Override
			    public void onClick(DialogInterface dialog, int which) 
			    {
				    alert.onPrimaryClick(CallingAlertActivity.this);
				    CallingAlertActivity.this.finish();
			    }
		    });
	    }
	    
	    if(type >= 2)
	    {
		    dialogBuilder.setNegativeButton(alert.getSecondaryTextRes(),  new DialogInterface.OnClickListener() 
		    {
			    @Override
			    public void onClick(DialogInterface dialog, int which)
			    {
				    alert.onSecondaryClick(CallingAlertActivity.this);
				    CallingAlertActivity.this.finish();
			    }
		    });
	    }

	    if(type >= 3)
		{
	    dialogBuilder.setNeutralButton(alert.getSecondaryTextRes(),  new DialogInterface.OnClickListener() 
	    {
		    @Override
		    public void onClick(DialogInterface dialog, int which) 
		    {
			    alert.onSecondaryClick(CallingAlertActivity.this);
			    CallingAlertActivity.this.finish();
		    }
	    });
		}
	    
	    // Cancelling finishes the activity too, so the activity does not outlive a cancelled
	    // dialog.
	    dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener()
	    {
			@Override
			public void onCancel(DialogInterface arg0) 
			{
				CallingAlertActivity.this.finish();
			}
	    });
	    
	    dialog = dialogBuilder.create();
	    dialog.show();
	}
	

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
    	super.onCreate(savedInstanceState);

    	HSObservable.getInstance().addObserver(AppFrameworkTemplate.sharedFramework());
        
        if(dialog != null)
        {
        	dialog.dismiss();        	
        }
    }
    
    @Override
    protected void onDestroy() 
    {
    	super.onDestroy();
        // Dismissing here keeps the dialog's window from outliving the activity.
        if(dialog != null)
        {
        	dialog.dismiss();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) 
    {
        super.onNewIntent(intent);
    }
    
    @Override
    protected void onStart()
    {
        super.onStart();
        
        Intent intent = this.getIntent();
        if(intent == null)
        {
        	finish();
        }
        
        // An intent without the CallingAlerts.tag extra finishes the activity instead of showing
        // anything.
        AlertAction alert = intent.getParcelableExtra(CallingAlerts.tag);
        if(alert != null)
        {
        	showAlert(alert);
        }
        else
        {
        	finish();
        }
    }

}
