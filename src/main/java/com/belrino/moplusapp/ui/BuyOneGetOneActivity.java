/*
 * Promotional screen that records that the offer was shown, then either opens the purchase screen
 * or just closes. The caller supplies the body text through the "PageContent" extra and chooses
 * the recorded source with the "FromBind6" flag.
 */
package com.belrino.moplusapp.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrino.gvphone.R;
import com.belrino.moplusapp.setting.TeleFundPurchaseActivity;

public class BuyOneGetOneActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_free_one_time_offer);

        Button bt = (Button) findViewById(R.id.bt_promotion_get_credit);
        // The source label is "Bind6" only when the caller sets the flag to true; a missing extra
        // counts as false and gives "FirstAlert".
        final String fromWhere = getIntent().getBooleanExtra("FromBind6", false) ? "Bind6" : "FirstAlert";
        UiHelper.recordOfferShown(fromWhere);
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UiHelper.recordOfferClicked();
                Intent intent = new Intent(BuyOneGetOneActivity.this, TeleFundPurchaseActivity.class);
                // Tells the purchase screen that the user arrived from this offer.
                intent.putExtra("FromWhere", TeleFundPurchaseActivity.FromWhere.FromWhere_BuyOneGetOne);
                startActivity(intent);
                // Closing the offer means pressing back from the purchase screen does not return
                // here.
                finish();
            }
        });

        ImageView closeIv = (ImageView) findViewById(R.id.iv_promotion_close);
        closeIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView tvContent = (TextView) findViewById(R.id.tv_promotion_page_content);
        // When the extra is absent the text view is given null, which it shows as empty text.
        tvContent.setText(getIntent().getStringExtra("PageContent"));
    }
}
