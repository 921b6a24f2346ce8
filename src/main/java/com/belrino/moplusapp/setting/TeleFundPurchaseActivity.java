/*
 * Runs an Android screen for buying calling credits through the BillingManager singleton, with one
 * of three entry flows chosen in onCreate from the intent's FromWhere extra. A buy-one-get-one
 * entry starts a purchase at once. Otherwise a config flag picks either a custom lucky-draw dialog
 * or a plain single-choice list. Product taps map a list position to an id in PRODUCT_IDS, show a
 * progress dialog and start a purchase. billingListener, registered in onCreate and removed in
 * onDestroy, then turns the result into a follow-up dialog. Dialogs are kept in fields so that a
 * new one can replace the old one and onDestroy can close whatever is still open.
 */
package com.belrino.moplusapp.setting;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tormerio.app.analytics.AppAnalytics;
import com.tormerio.app.framework.activity.BaseActivity;
import com.tormerio.commons.config.ConfigUtils;
import com.tormerio.commons.utils.Logger;
import com.belrino.gvphone.R;
import com.belrino.moplusapp.util.AccountUtils;
import com.belrino.moplusapp.util.ActivityHelper;
import com.belrino.moplusapp.common.CallNotifier;
import com.belrino.moplusapp.ui.CreditAlertManager;
import com.belrino.moplusapp.ui.UiHelper;
import com.belrino.tiger.util.CountryCodeProvider;

import java.util.ArrayList;

public class TeleFundPurchaseActivity extends BaseActivity
{
	private LayoutInflater inflater;
	/**
	 * BillingManager reports results here. Credit-rate changes are ignored. A finished purchase
	 * carries the success flag, the product id, any bonus credits and an error code that matters
	 * only on failure.
	 */
	BillingManager.PurchaseListener billingListener = new BillingManager.PurchaseListener() {
		@Override
		public void onCreditsChanged(float pRate) {
		}

		@Override
		public void onPurchaseFinished(boolean pIsSuccess, String productId, double bonus, int errorCode) {
			// The null check is needed because progressDialog is set only once showProgressDialog
			// has run. Closing it first keeps any result dialog from sitting behind a
			// non-cancelable spinner.
			if (progressDialog != null && progressDialog.isShowing())
			{
				progressDialog.dismiss();
			}
			if (pIsSuccess) {

				/* common analytics */
				if (productId.equals(PRODUCT_IDS[0])) {
					AppAnalytics.logEvent("GetCredits_Purchase2Dollar_Succeed");
				} else if (productId.equals(PRODUCT_IDS[1])) {
					AppAnalytics.logEvent("GetCredits_Purchase10Dollar_Succeed");
				} else if (productId.equals(PRODUCT_IDS[2])) {
					AppAnalytics.logEvent("GetCredits_Purchase20Dollar_Succeed");
				} else if (productId.equals(PRODUCT_IDS[3])) {
					AppAnalytics.logEvent("GetCredits_Purchase50Dollar_Succeed");
				} else if (productId.equals(PRODUCT_IDS[4])) {
					AppAnalytics.logEvent("GetCredits_Purchase100Dollar_Succeed");
				}

				final String title = getString(R.string.google_purchase_success_dialog_title);
				String message = null;
				// If the account is not ready, a successful purchase shows no dialog at all, and
				// the spinner has already been closed.
				if (AccountUtils.isAccountReady((Context) TeleFundPurchaseActivity.this)) {
					// Buy-one-get-one shows two dialogs in a row. OK or cancel on the first opens
					// a second dialog with the new balance, built by showMessageDialog, which
					// finishes the activity when closed.
					if (fromWhere == FromWhere.FromWhere_BuyOneGetOne) {
						Logger.debug("buy one get one success");
						if (!isFinishing()) {
							CreditAlertManager.getInstance().update(TeleFundPurchaseActivity.this, false);
							UiHelper.refresh();
							message = getString(R.string.buy1_get1_purchase_success_msg);
							// The field is about to be overwritten, so any dialog still showing is
							// closed first; otherwise its reference would be lost.
							if (alertDialog != null && alertDialog.isShowing()) {
								alertDialog.dismiss();
							}
							AlertDialog.Builder builder = new AlertDialog.Builder(TeleFundPurchaseActivity.this).setTitle(title)
									.setMessage(message).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											String title = getString(R.string.buy1_get1_add_success_title);
											String message = String.format(getString(R.string.buy1_get1_add_success_msg),
													BillingManager.getInstance().getBalance());
											showMessageDialog(title, message);
										}

									}).setOnCancelListener(new DialogInterface.OnCancelListener() {
										@Override
										public void onCancel(DialogInterface dialog) {
											String title = getString(R.string.buy1_get1_add_success_title);
											String message = String.format(getString(R.string.buy1_get1_add_success_msg),
													BillingManager.getInstance().getBalance());
											showMessageDialog(title, message);
										}
									});
							alertDialog = builder.create();
							alertDialog.show();
						}
					} else {
						// Non-buy-one-get-one successes also post a notification, using the
						// success title and no message.
						CallNotifier.getInstance().showNotification(title, null);
						// Exact zero means no bonus came with the purchase, so a plain success
						// message ends the screen. Any other value starts the two-step bonus
						// dialog.
						if (bonus == 0) {
							Log.i("TeleFundPurchase", "Purchase succeed " + pIsSuccess);
							String successTitle = getString(R.string.google_purchase_success_dialog_title);
							message = String.format(getString(R.string.google_purchase_success_dialog_msg), BillingManager.getInstance().getBalance());
							showMessageDialog(successTitle, message);
						} else {
							// The lucky-draw product list is closed so that it does not stay
							// stacked under the bonus dialog.
							if (purchaseDialog != null && purchaseDialog.isShowing()) {
								purchaseDialog.dismiss();
							}
							showLuckyDrawBonus(1, bonus, productId);
						}
					}
				}
			} else {
				Log.i("TeleFundPurchase", "Purchase failed " + errorCode);
				// Error code 1 closes the screen without a message. Codes -1 and 3 show the
				// no-account text, and every other code shows the generic failure text, under a
				// fixed English title.
				if (errorCode == 1) {
					finish();
				} else {
					switch (errorCode) {
					case -1:
					case 3:
						showMessageDialog("Purchase Failed", getString(R.string.google_purchase_noAccount));
						break;
					default:
						showMessageDialog("Purchase Failed", getString(R.string.google_purchase_failed));
						break;
					}
				}
			}
		}
	};
	private Dialog purchaseDialog;
	private ProgressDialog progressDialog;
	/**
	 * List positions in both pickers index straight into this array. The five Product rows and the
	 * five choice labels must stay in this order; for example, row 2 buys tier3.
	 */
	private static String[] PRODUCT_IDS = { "com.belrino.gvphone.pid.refillaccount.tier1",
			"com.belrino.gvphone.pid.refillaccount.tier2", "com.belrino.gvphone.pid.refillaccount.tier3",
			"com.belrino.gvphone.pid.refillaccount.tier4", "com.belrino.gvphone.pid.refillaccount.tier5" };
	/**
	 * Read from the intent in onCreate. It must be present, because onCreate calls getSourceName
	 * on it at once.
	 */
	private FromWhere fromWhere;
	private String accountId;
	private Dialog luckyDrawDialog;
	private AlertDialog alertDialog;
	/**
	 * Runs on a background HandlerThread and is used only for the two-second pause before the
	 * second bonus step.
	 */
	private Handler workerHandler;

	/**
	 * Builds the five lucky-draw rows, all given the same pixel height computed by
	 * showPurchaseDialog so that the list fills the space left under the panel.
	 */
	private class PurchaseAdapter extends BaseAdapter
	{
		private ArrayList<Product> items;
		private int itemHeight;

		private PurchaseAdapter(ArrayList<Product> pItems, int pItemHeight)
		{
			items = pItems;
			itemHeight = pItemHeight;
		}

		@Override
		public int getCount()
		{
			return items.size();
		}

		@Override
		public Object getItem(int i)
		{
			return items.get(i);
		}

		@Override
		public long getItemId(int i)
		{
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			// A new row is inflated on every call and convertView is not reused, so a hidden
			// separator or an old click listener is never carried over to another position.
			View itemView = inflater.inflate(R.layout.purchase_list_item, parent, false);
			// Inflating against the parent with attachToRoot false supplies LayoutParams, so the
			// height can be set directly.
			itemView.getLayoutParams().height = itemHeight;
			Product product = items.get(position);
			int coinLevel = product.coinLevel;
			int giftLevel = product.giftLevel;
			int credits = product.credits;
			float price = product.price;

			ImageView itemCoin = (ImageView) itemView.findViewById(R.id.item_coin);
			// Drawables are looked up by name; for example, coinLevel 2 loads purchase_coin2.
			itemCoin.setImageResource(getResources().getIdentifier("purchase_coin" + coinLevel, "drawable", getPackageName()));

			ImageView itemGift = (ImageView) itemView.findViewById(R.id.item_gift);
			// Only gift levels 1 to 3 have artwork. Level 0, used by the two cheapest products,
			// shows a transparent image instead.
			if (giftLevel >= 1 && giftLevel <= 3)
			{
				itemGift.setImageResource(getResources().getIdentifier("purchase_gift" + giftLevel, "drawable", getPackageName()));
			}
			else
			{
				itemGift.setImageResource(android.R.color.transparent);
			}

			TextView itemAmount = (TextView) itemView.findViewById(R.id.item_amount);
			itemAmount.setText(String.valueOf(credits));

			TextView itemPrice = (TextView) itemView.findViewById(R.id.item_price);
			// Uses float-to-string conversion, so 9.99f shows as "$ 9.99".
			itemPrice.setText("$ " + String.valueOf(price));
			// The price text has its own click handler besides the list's item listener. Both send
			// the same position to onProductClicked.
			itemPrice.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					onProductClicked(PRODUCT_IDS[position]);
				}
			});

			ImageView itemSeparator = (ImageView) itemView.findViewById(R.id.item_separator);
			// The last row hides its separator so that no line is drawn under the list.
			if (position == getCount() - 1)
			{
				itemSeparator.setVisibility(View.GONE);
			}

			return itemView;
		}

		@Override
		public boolean isEnabled(int i)
		{
			return true;
		}
	}

	/**
	 * Builds the rows for the single-choice dialog in code as plain black text views. The padding
	 * values are raw pixels.
	 */
	private class ChoiceAdapter extends BaseAdapter
	{
		private ArrayList<String> labels;

		private ChoiceAdapter(ArrayList<String> labels)
		{
			super();
			this.labels = labels;
		}

		@Override
		public int getCount()
		{
			return labels.size();
		}

		@Override
		public Object getItem(int i)
		{
			return labels.get(i);
		}

		@Override
		public long getItemId(int i)
		{
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			TextView label = new TextView(TeleFundPurchaseActivity.this);
			label.setPadding(20, 20, 20, 20);
			label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
			label.setTextColor(Color.BLACK);
			label.setText(labels.get(position));
			return label;
		}

		@Override
		public boolean isEnabled(int i)
		{
			return true;
		}
	}

	private void setBalanceTextSize(TextView creditsAmount, String balance)
	{
		// The balance strings passed here are formatted with two decimals, so their length minus
		// one counts digits plus the sign, if any. For example, "12345.67" has length 8, giving 7
		// and the 7-digit size. Counts other than 7 to 9 fall back to the 6-digit size.
		int length = balance.length();
		length = length - 1;
		switch (length)
		{
		case 7:
			creditsAmount.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					getResources().getDimension(R.dimen.credit_balance_font_size_7digits));
			break;
		case 8:
			creditsAmount.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					getResources().getDimension(R.dimen.credit_balance_font_size_8digits));
			break;
		case 9:
			creditsAmount.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					getResources().getDimension(R.dimen.credit_balance_font_size_9digits));
			break;
		default:
			creditsAmount.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					getResources().getDimension(R.dimen.credit_balance_font_size_6digits));
			break;
		}
	}

	/**
	 * The first two tiers start a plain purchase. Tiers 3 to 5 go through purchaseFrom tagged
	 * LuckyDraw and log lucky-draw analytics.
	 */
	private void onProductClicked(String product)
	{
		// This spinner cannot be cancelled, so it closes only when billingListener reports a
		// result.
		showProgressDialog();
		Logger.debug("onClick(), select product = " + product);
		if (product.equals(PRODUCT_IDS[0]))
		{
			BillingManager.getInstance().purchase(product);
			Analytics.logPurchaseClicked("$2", accountId);
			AppAnalytics.logEvent("GetCredits_Purchase2Dollar_Clicked");
		}
		else if (product.equals(PRODUCT_IDS[1]))
		{
			BillingManager.getInstance().purchase(product);
			Analytics.logPurchaseClicked("$10", accountId);
			AppAnalytics.logEvent("GetCredits_Purchase10Dollar_Clicked");
		}
		else if (product.equals(PRODUCT_IDS[2]))
		{
			BillingManager.getInstance().purchaseFrom(product, FromWhere.FromWhere_LuckyDraw);
			Analytics.logLuckyDrawPurchaseClicked("$20", accountId);
			AppAnalytics.logEvent("GetCredits_Purchase20Dollar_Clicked");
		}
		else if (product.equals(PRODUCT_IDS[3]))
		{
			BillingManager.getInstance().purchaseFrom(product, FromWhere.FromWhere_LuckyDraw);
			Analytics.logLuckyDrawPurchaseClicked("$50", accountId);
			AppAnalytics.logEvent("GetCredits_Purchase50Dollar_Clicked");
		}
		else if (product.equals(PRODUCT_IDS[4]))
		{
			BillingManager.getInstance().purchaseFrom(product, FromWhere.FromWhere_LuckyDraw);
			Analytics.logLuckyDrawPurchaseClicked("$100", accountId);
			AppAnalytics.logEvent("GetCredits_Purchase100Dollar_Clicked");
		}
	}

	/**
	 * Every message shown through here ends the screen, because both OK and cancel finish the
	 * activity. Nothing is shown while the activity is already finishing.
	 */
	private void showMessageDialog(String title, String message)
	{
		if (!isFinishing())
		{
			if (alertDialog != null && alertDialog.isShowing())
			{
				alertDialog.dismiss();
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(title);
			builder.setMessage(message);
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// Reads the field when the button is clicked, and at that point it holds the
					// dialog created below.
					alertDialog.dismiss();
					finish();
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					alertDialog.dismiss();
					finish();
				}
			});
			alertDialog = builder.create();
			alertDialog.show();
		}
	}

	private void showProgressDialog()
	{
		// A new dialog replaces the field on every call. With back and outside-touch cancel both
		// turned off, only code can close it.
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.google_purchase_processing));
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setCancelable(false);
		progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener()
		{
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
			{
				// swallow the search key while the purchase is processing
				if (keyCode == KeyEvent.KEYCODE_SEARCH)
				{
					return true;
				}
				return false;
			}
		});
		progressDialog.show();
	}

	/**
	 * Type 1 shows the balance before the bonus and a collect button. After a two-second pause,
	 * that button reopens this method with type 2, which shows the full balance and the bonus
	 * amount, and whose button closes everything and finishes the activity.
	 */
	public void showLuckyDrawBonus(int type, double bonus1, final String productId)
	{
		if (luckyDrawDialog != null && luckyDrawDialog.isShowing())
		{
			luckyDrawDialog.dismiss();
		}
		View dialogView = inflater.inflate(R.layout.lucky_draw_bonus, null);
		luckyDrawDialog = new Dialog(this);

		luckyDrawDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		luckyDrawDialog.setContentView(dialogView);
		luckyDrawDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		// With inJustDecodeBounds set, only the image's dimensions are read, giving the aspect
		// ratio without loading any pixels.
		BitmapFactory.Options bitmapOpt = new BitmapFactory.Options();
		bitmapOpt.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(getResources(), R.drawable.purchase_background_small, bitmapOpt);
		float bgHeightByWidth = (float) bitmapOpt.outHeight / bitmapOpt.outWidth;

		int[] screenWH = new int[2];
		ActivityHelper.getScreenSize(this, screenWH);
		// The dialog is 40dp narrower than the screen, and its height follows the background's
		// aspect ratio. If that is taller than the screen, the height is capped and the width
		// shrunk to match. For example, on a 1080x1920 screen at 3x density the width is 960; a
		// ratio of 2.2 gives 2112, so the height becomes 1920 and the width round(1920/2.2) = 873.
		int dialogWidth = screenWH[0] - CountryCodeProvider.dpToPx(this, 40.0F);
		int dialogHeight = (int) (dialogWidth * bgHeightByWidth);

		if (dialogHeight > screenWH[1])
		{
			dialogHeight = screenWH[1];
			dialogWidth = Math.round(dialogHeight / bgHeightByWidth);
		}
		luckyDrawDialog.getWindow().setLayout(dialogWidth, dialogHeight);

		TextView creditsAmount = (TextView) dialogView.findViewById(R.id.credits_amount);
		final TextView collectButton = (TextView) dialogView.findViewById(R.id.collect_bonus_button);
		TextView earnBonus = (TextView) dialogView.findViewById(R.id.earn_bonus);

		final double bonus = bonus1;
		if (type == 1)
		{
			if (productId.equals(PRODUCT_IDS[2]))
			{
				Analytics.logBonusShown("$20", accountId);
			}
			else if (productId.equals(PRODUCT_IDS[3]))
			{
				Analytics.logBonusShown("$50", accountId);
			}
			else if (productId.equals(PRODUCT_IDS[4]))
			{
				Analytics.logBonusShown("$100", accountId);
			}
			// Subtracts the bonus from the balance BillingManager reports, so step 1 shows the
			// total before the bonus.
			String balanceStr = String.format("%.2f", BillingManager.getInstance().getBalance() - (float) bonus);
			setBalanceTextSize(creditsAmount, balanceStr);
			creditsAmount.setText(balanceStr);
			collectButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					showProgressDialog();
					// The delay runs on the worker thread, and runOnUiThread moves the dialog work
					// back to the main thread, where views must be touched.
					workerHandler.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									progressDialog.dismiss();
									showLuckyDrawBonus(2, bonus, productId);
								}
							});

						}
					}, 2000);
				}
			});
			// Step 1 can be left only through the collect button. Step 2 builds a new Dialog, so
			// this setting does not carry over to it.
			luckyDrawDialog.setCancelable(false);
		}
		if (type == 2)
		{
			Analytics.logBonusCollected(accountId);
			// Appends the raw double, so a bonus of 20 reads "20.0".
			String bonusStr = "You get " + bonus + " Bonus Credits";
			String balanceStr = String.format("%.2f", BillingManager.getInstance().getBalance());
			setBalanceTextSize(creditsAmount, balanceStr);
			creditsAmount.setText(balanceStr);
			earnBonus.setText(bonusStr);
			View bonusLimit = dialogView.findViewById(R.id.bonus_limit);
			bonusLimit.setVisibility(View.GONE);

			collectButton.setText(R.string.lucky_draw_bonus_ok);
			collectButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					luckyDrawDialog.dismiss();
					if (progressDialog != null && progressDialog.isShowing())
					{
						progressDialog.dismiss();
					}
					if (alertDialog != null && alertDialog.isShowing())
					{
						alertDialog.dismiss();
					}
					finish();
				}
			});
		}
		// Back can cancel only the step-2 dialog. This handler closes the open dialogs but does
		// not finish the activity, unlike the step-2 button.
		luckyDrawDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				luckyDrawDialog.dismiss();
				if (progressDialog != null && progressDialog.isShowing())
				{
					progressDialog.dismiss();
				}
				if (alertDialog != null && alertDialog.isShowing())
				{
					alertDialog.dismiss();
				}
			}
		});
		luckyDrawDialog.show();
	}

	/**
	 * Records where the purchase screen was opened from. It is passed in the intent extra
	 * "FromWhere" and also given to BillingManager.purchaseFrom.
	 */
	public enum FromWhere
	{
		FromWhere_LocalNotification, FromWhere_Settings, FromWhere_GetCredits, FromWhere_BuyOneGetOne, FromWhere_LuckyDraw;

		public String getSourceName()
		{
			// Each of the five constants maps to its own name, so the "Unknown" fallback is never
			// reached by them.
			return this == FromWhere_LocalNotification ? "LocalNotification" : this == FromWhere_Settings ? "Settings"
					: this == FromWhere_GetCredits ? "GetCredits" : this == FromWhere_BuyOneGetOne ? "BuyOneGetOne"
							: this == FromWhere_LuckyDraw ? "LuckyDraw" : "Unknown";
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		HandlerThread thread = new HandlerThread("workingThread");
		// The thread must be started before getLooper, which waits for the thread to create its
		// looper.
		thread.start(); // start new thread
		Looper looper = thread.getLooper(); // get looper for the thread that
											// is created
		workerHandler = new Handler(looper);
		inflater = getLayoutInflater();
		setContentView(R.layout.telefund_purchase);

		fromWhere = (FromWhere) getIntent().getSerializableExtra("FromWhere");
		Analytics.logPurchaseOpened(fromWhere.getSourceName());
		accountId = new UserInfo(this).getAccountId();

		// Buy-one-get-one skips product selection and immediately buys the second tier, with only
		// the spinner shown.
		if (fromWhere == FromWhere.FromWhere_BuyOneGetOne)
		{
			showProgressDialog();
			BillingManager.getInstance().purchaseFrom(PRODUCT_IDS[1], FromWhere.FromWhere_BuyOneGetOne);
		}
		else if (ConfigUtils.getBoolean("Application", "Promotion", "LuckyDraw", "IsEnable") && !ConfigUtils.isRestricted())
		{
			// Reached when the config flag Application/Promotion/LuckyDraw/IsEnable is true and
			// the config is not restricted; every other case uses the plain list.
			showPurchaseDialog();
		}
		else
		{
			showProductChoice();
		}

		// Registered after the first purchase or dialog has been started; onDestroy removes it
		// again.
		BillingManager.getInstance().addListener(billingListener);
	}

	public void showProductChoice()
	{
		// Label order must match PRODUCT_IDS, because productSelectListener uses the tapped row's
		// index into that array.
		String[] products = { getString(R.string.credits_purchase_credits_dialog_100),
				getString(R.string.credits_purchase_credits_dialog_500), getString(R.string.credits_purchase_credits_dialog_1000),
				getString(R.string.credits_purchase_credits_dialog_2500), getString(R.string.credits_purchase_credits_dialog_5000) };
		ArrayList<String> labels = new ArrayList<String>();
		for (int i = 0; i < 5; i++)
		{
			labels.add(products[i]);
		}

		if (alertDialog != null && alertDialog.isShowing())
		{
			alertDialog.dismiss();
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.add_credit_to_account);
		// With -1 no row starts selected, and there is no OK button, so tapping a row triggers
		// productSelectListener straight away.
		builder.setSingleChoiceItems(new ChoiceAdapter(labels), -1, productSelectListener);
		builder.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				alertDialog.dismiss();
				finish();
			}
		});
		alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * Builds the lucky-draw picker, sized from the background image's aspect ratio, with a tilted
	 * panel above a five-row product list.
	 */
	public void showPurchaseDialog()
	{
		Analytics.logLuckyDrawShown(fromWhere.getSourceName(), accountId);

		// The arguments are coin art level, credits, gift art level and displayed price, in the
		// same order as PRODUCT_IDS.
		Product[] products = { new Product(1, 100, 0, 1.99f), new Product(1, 500, 0, 9.99f), new Product(2, 1000, 1, 19.99f),
				new Product(2, 2500, 2, 49.99f), new Product(3, 5000, 3, 99.99f) };
		ArrayList<Product> productList = new ArrayList<Product>();
		for (int i = 0; i < 5; i++)
		{
			productList.add(products[i]);
		}

		View dialogView = inflater.inflate(R.layout.purchase_dialog, null);
		purchaseDialog = new Dialog(this);

		// Purchase dialog
		purchaseDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		purchaseDialog.setContentView(dialogView);
		purchaseDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		BitmapFactory.Options bitmapOpt = new BitmapFactory.Options();
		bitmapOpt.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(getResources(), R.drawable.purchase_background_big, bitmapOpt);
		float bgHeightByWidth = (float) bitmapOpt.outHeight / bitmapOpt.outWidth;

		// The options still have inJustDecodeBounds set, so this call only overwrites outWidth and
		// outHeight with the panel image's size.
		BitmapFactory.decodeResource(getResources(), R.drawable.purchase_panel, bitmapOpt);
		float panelHeightByWidth = (float) bitmapOpt.outHeight / bitmapOpt.outWidth;

		int[] screenWH = new int[2];
		ActivityHelper.getScreenSize(this, screenWH);
		int dialogWidth = screenWH[0] - CountryCodeProvider.dpToPx(this, 40.0F);
		int dialogHeight = (int) (dialogWidth * bgHeightByWidth);

		if (dialogHeight > screenWH[1])
		{
			dialogHeight = screenWH[1];
			dialogWidth = Math.round(dialogHeight / bgHeightByWidth);
		}
		purchaseDialog.getWindow().setLayout(dialogWidth, dialogHeight);

		// The panel's height follows its own aspect ratio at the dialog's width, and its width is
		// 10px less than the dialog's.
		int panelHeight = (int) (dialogWidth * panelHeightByWidth);
		ImageView panelView = (ImageView) dialogView.findViewById(R.id.purchase_panel);
		panelView.getLayoutParams().height = panelHeight;
		panelView.getLayoutParams().width = dialogWidth - 10;
		float mark_angle = -3.8f;
		// The start and end angles are the same and the duration is zero, so with fillAfter the
		// title and content stay tilted by -3.8 degrees around their top-left corner.
		RotateAnimation animation = new RotateAnimation(mark_angle, mark_angle, 0f, 0f);
		animation.setFillAfter(true);
		animation.setDuration(0);
		TextView panelTitle = (TextView) dialogView.findViewById(R.id.purchase_panel_title);
		panelTitle.setGravity(Gravity.TOP | Gravity.LEFT);
		FrameLayout.LayoutParams params = null;
		params = (FrameLayout.LayoutParams) panelTitle.getLayoutParams();
		// Margins are fractions of the dialog; for example, a 960px-wide dialog with a 400px panel
		// puts the title 96px from the left and 72px from the top.
		params.setMargins((int) Math.round(dialogWidth * 0.1), (int) Math.round(panelHeight * 0.18), 0, 0);
		panelTitle.setLayoutParams(params);
		panelTitle.setAnimation(animation);
		TextView panelContent = (TextView) dialogView.findViewById(R.id.purchase_panel_content);
		panelContent.setText(Html.fromHtml(getString(R.string.lucky_draw_panel_content)));
		panelContent.setGravity(Gravity.TOP | Gravity.LEFT);
		params = (FrameLayout.LayoutParams) panelContent.getLayoutParams();
		params.setMargins((int) Math.round(dialogWidth * 0.15), (int) Math.round(panelHeight * 0.5), 0, 0);
		panelContent.setLayoutParams(params);
		panelContent.setAnimation(animation);

		// Leaving the picker by back finishes the activity, the same as the close button.
		purchaseDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				finish();
			}
		});
		ImageView close = (ImageView) dialogView.findViewById(R.id.lucky_draw_close_btn);
		close.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				purchaseDialog.dismiss();
				finish();
			}
		});

		// Splits the height left below the panel, minus 40dp, evenly across the rows. For example,
		// (1440 - 400 - 120) / 5 gives 184px per row.
		int itemHeight = (int) Math.round((dialogHeight - panelHeight - CountryCodeProvider.dpToPx(this, 40.0F)) * 1.0 / productList.size());
		ListView productListView = (ListView) dialogView.findViewById(R.id.product_list);
		productListView.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// keep the list from scrolling
				return event.getAction() == MotionEvent.ACTION_MOVE;
			}
		});
		productListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				onProductClicked(PRODUCT_IDS[position]);
			}
		});
		productListView.setAdapter(new PurchaseAdapter(productList, itemHeight));

		purchaseDialog.show();
	}

	/**
	 * Unlike onProductClicked, the plain list starts a plain purchase for all five tiers and logs
	 * the credit amount rather than the price.
	 */
	DialogInterface.OnClickListener productSelectListener = new DialogInterface.OnClickListener()
	{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			showProgressDialog();
			String product = PRODUCT_IDS[which];
			BillingManager.getInstance().purchase(product);
			// dismiss does not fire the dialog's cancel listener, so the activity stays open to
			// wait for the billing result.
			dialog.dismiss();
			Logger.debug("onClick(), select product = " + product);
			if (product.equals(PRODUCT_IDS[0]))
			{
				Analytics.logCreditsSelected("100");
			}
			else if (product.equals(PRODUCT_IDS[1]))
			{
				Analytics.logCreditsSelected("500");
			}
			else if (product.equals(PRODUCT_IDS[2]))
			{
				Analytics.logCreditsSelected("1000");
			}
			else if (product.equals(PRODUCT_IDS[3]))
			{
				Analytics.logCreditsSelected("2500");
			}
			if (product.equals(PRODUCT_IDS[4]))
			{
				Analytics.logCreditsSelected("5000");
			}
		}
	};

	@Override
	protected void onDestroy()
	{
		// Closes any dialog still open so that none outlives the activity's window.
		if (purchaseDialog != null && purchaseDialog.isShowing())
		{
			purchaseDialog.dismiss();
		}
		if (luckyDrawDialog != null && luckyDrawDialog.isShowing())
		{
			luckyDrawDialog.dismiss();
		}
		if (progressDialog != null && progressDialog.isShowing())
		{
			progressDialog.dismiss();
		}
		if (alertDialog != null && alertDialog.isShowing())
		{
			alertDialog.dismiss();
		}
		// Unregistering stops BillingManager from calling back into this destroyed activity.
		BillingManager.getInstance().removeListener(billingListener);
		super.onDestroy();
	}

	/**
	 * Holds display data only. The product that is bought is chosen by the row's index into
	 * PRODUCT_IDS, not by these fields.
	 */
	private class Product
	{
		int coinLevel;
		int credits;
		int giftLevel;
		float price;

		Product(int coinLevel, int credits, int giftLevel, float price)
		{
			this.coinLevel = coinLevel;
			this.credits = credits;
			this.giftLevel = giftLevel;
			this.price = price;
		}
	}
}
