/*
 * Detail screen for a call log row: it hosts a ContactInfoFragment and passes the back key to that
 * fragment before leaving.
 */
package com.belrino.moplusapp.calllog;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;

import com.belrino.gvphone.R;
import com.belrino.moplusapp.ActivityExitHelper;
import com.belrino.moplusapp.contact.ContactInfoFragment;
import com.belrino.moplusapp.ui.BaseFragmentActivity;
import com.belrino.moplusapp.util.ActivityHelper;

public class CalllogInfoActivity extends BaseFragmentActivity {
	
    private ContactInfoFragment contactFragment;
    
    
    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState ) ;
        ActivityHelper.init( this ) ;
        setContentView( R.layout.main ) ;
        FragmentManager fm = getSupportFragmentManager() ;
        // After a configuration change the fragment manager restores the fragment, so a new one is
        // added only when none exists; otherwise two would be stacked.
        contactFragment = (ContactInfoFragment) fm.findFragmentById(R.id.context) ;
        if (contactFragment == null) {
            contactFragment = new ContactInfoFragment() ;
            fm.beginTransaction().add(R.id.context, contactFragment, null).commit();
        }
    }

    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }
    
    @Override
    public boolean onKeyUp( int keyCode, KeyEvent event )
    {
        // back goes to the fragment first; if it does not consume the key, leave the screen
        if( keyCode == android.view.KeyEvent.KEYCODE_BACK && event.isTracking() && !event.isCanceled() )
        {
            // The fragment returns true when it handled back itself. Only when it did not does the
            // screen exit. Either way the key is reported as consumed.
            if( !contactFragment.handleKeyUp(keyCode, event) )
                ActivityExitHelper.exit( this ) ;
            return true ;
        }
        return super.onKeyUp( keyCode, event ) ;
    }
    
    protected void onResume()
    {
        super.onResume() ;
    }

}
