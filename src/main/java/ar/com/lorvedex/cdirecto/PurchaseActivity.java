/*
 * Offers the account upgrades and checks which ones the user already owns through the in-app
 * billing service. onCreate shows a progress dialog and binds the service; once it connects,
 * checkUserAccountType queries owned subscriptions and one-time items and hides or disables the
 * matching buttons. Each button maps to an index into itemsToPurchase: the free option closes the
 * screen, the corporate one opens an email chooser, and the others ask the user to confirm and
 * then start the billing buy flow. Owned and newly bought purchases are posted to the server's
 * savepurchase action, after which the local account features are refreshed.
 */
package ar.com.lorvedex.cdirecto;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.View;
import android.widget.Button;

import ar.com.lorvedex.cdirecto.libs.DatabaseHandler;
import ar.com.lorvedex.cdirecto.libs.JSONHandler;
import ar.com.lorvedex.cdirecto.libs.UserFunctions;
import ar.com.lorvedex.cdirecto.libs.VolleyCallback;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseActivity extends Activity {
    /**
     * Null until the service connects and again after it disconnects; isPremiumUser and isLiteUser
     * are only reached from onServiceConnected, when it is set.
     */
    IInAppBillingService mService;
    Button btnCancelPurchase, btnPurchaseLite, btnPurchaseCorp, btnPurchaseMonthlyPremium, btnPurchaseYearlyPremium;
    private ProgressDialog progressDialog;

    /**
     * Each constant is also the index of its entry in itemsToPurchase, e.g. MONTHLY_PREMIUM = 4
     * selects the monthly premium product id.
     */
    private static final int FREE = 0 ;
    private static final int LITE = 1 ;
    private static final int CORP = 3 ;
    private static final int MONTHLY_PREMIUM = 4 ;
    private static final int YEARLY_PREMIUM = 5 ;

    //In app purchase
    private String[] itemsToPurchase = new String[]{
            "free",
            "ar.com.lorvedex.cdirecto.lite",
            "ar.com.lorvedex.cdirecto.premium",
            "corp",
            "ar.com.lorvedex.cdirecto.monthly_premium",
            "ar.com.lorvedex.cdirecto.yearly_premium"
    };

    /**
     * The buttons are looked up in onCreate before this callback can run, because the connection
     * is delivered later on the main thread.
     */
    ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            // Wraps the binder in the generated AIDL proxy before any billing call is made.
            mService = IInAppBillingService.Stub.asInterface(service);
            checkUserAccountType() ;

            // The progress dialog from onCreate is closed only here, after the account check; any
            // failure while dismissing it is ignored.
            try{ if( progressDialog.isShowing() ) progressDialog.dismiss(); }catch (Exception e){}
        }
    };

    /**
     * isCorporateUser returns false, so the check always proceeds. A premium subscription hides
     * the cancel and lite buttons, and isLiteUser is not consulted. Otherwise an owned lite item
     * marks the lite button as purchased and disables it; with neither, the layout stays as
     * loaded.
     */
    private void checkUserAccountType(){
        if( !isCorporateUser() ){
            if( isPremiumUser() ){ //User has any premium service
                this.btnCancelPurchase.setVisibility(View.GONE) ;
                this.btnPurchaseLite.setVisibility(View.GONE) ;
            }else if( isLiteUser() ){
                this.btnCancelPurchase.setVisibility(View.GONE) ;
                this.btnPurchaseLite.setText( getString(R.string.already_purchased) );
                this.btnPurchaseLite.setEnabled( false );
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase);

        // Indeterminate and shown before binding, so the user waits until the owned purchases are
        // known.
        progressDialog = ProgressDialog.show(PurchaseActivity.this, getString(R.string.connecting),
                getString(R.string.please_wait), true);

        // The package is set explicitly because the action alone makes an implicit service intent,
        // which bindService rejects on Android 5.0 and later.
        Intent serviceIntent =
                new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);

        btnCancelPurchase = (Button)findViewById(R.id.btnCancelPurchase) ;
        btnPurchaseLite = (Button)findViewById(R.id.btnPurchaseLite) ;
        btnPurchaseMonthlyPremium = (Button)findViewById(R.id.btnPurchaseMonthlyPremium) ;
        btnPurchaseYearlyPremium = (Button)findViewById(R.id.btnPurchaseYearlyPremium) ;
        btnPurchaseCorp = (Button)findViewById(R.id.btnPurchaseCorp) ;

        btnCancelPurchase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                purchase(FREE) ;
            }
        });

        btnPurchaseLite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                purchase(LITE) ;
            }
        });

        btnPurchaseMonthlyPremium.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                purchase(MONTHLY_PREMIUM) ;
            }
        });

        btnPurchaseYearlyPremium.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                purchase(YEARLY_PREMIUM) ;
            }
        });

        btnPurchaseCorp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                purchase(CORP) ;
            }
        });
    }

    /**
     * FREE closes the screen and CORP opens an email chooser with a subject and body. LITE buys a
     * one-time item ("inapp"), and both premium plans buy subscriptions ("subs"); any other value
     * does nothing.
     */
    private void purchase(int purchaseType){
        switch(purchaseType){
            case FREE:
                finish() ;
                break;

            case LITE:
                purchase(itemsToPurchase[purchaseType], "inapp") ;
                break;

            case CORP:

                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto","contact@mail.example", null));
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.contact_us_email_subject));
                emailIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.purchase_corp_email_body));
                startActivity(Intent.createChooser(emailIntent, getString(R.string.email_intent_chooser)));
                break;

            case MONTHLY_PREMIUM:
                purchase(itemsToPurchase[purchaseType], "subs") ;
                break;

            case YEARLY_PREMIUM:
                purchase(itemsToPurchase[purchaseType], "subs") ;
                break;

            default:
                break;
        }
    }

    private boolean isCorporateUser(){
        return false;
    }

    /**
     * Queries owned subscriptions with billing API version 3 and no continuation token, so only
     * the first page is read. Owning the monthly plan marks its button as purchased and hides the
     * yearly one, and the yearly plan does the reverse; each owned plan is sent to the server
     * again. A non-zero response code or a remote or JSON failure leaves the result false, though
     * button changes made before the failure remain.
     */
    private boolean isPremiumUser(){
        boolean _returns = false ;

        try {
            Bundle ownedItems = mService.getPurchases(3, getPackageName(), "subs", null);
            int response = ownedItems.getInt("RESPONSE_CODE");
            if (response == 0) {
                ArrayList<String> ownedSkus =
                        ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                ArrayList<String> purchaseDataList =
                        ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");

                // The item and data lists are parallel: index i of each describes the same
                // purchase.
                for (int i = 0; i < purchaseDataList.size(); ++i) {
                    String purchaseData = purchaseDataList.get(i);
                    String sku = ownedSkus.get(i);

                    JSONObject json = new JSONObject(purchaseData);

                    if( sku.equals( itemsToPurchase[MONTHLY_PREMIUM] ) ){
                        _returns = true ;
                        this.btnPurchaseMonthlyPremium.setText( getString(R.string.already_purchased) );
                        this.btnPurchaseMonthlyPremium.setEnabled(false);
                        this.btnPurchaseYearlyPremium.setVisibility(View.GONE) ;

                        // Throws JSONException when the token is missing, which skips
                        // savePurchaseData and ends the scan through the catch below.
                        json.getString("purchaseToken");
                        savePurchaseData(purchaseData);
                    }

                    if( sku.equals( itemsToPurchase[YEARLY_PREMIUM] ) ){
                        _returns = true ;
                        this.btnPurchaseYearlyPremium.setText( getString(R.string.already_purchased) );
                        this.btnPurchaseYearlyPremium.setEnabled(false);
                        this.btnPurchaseMonthlyPremium.setVisibility(View.GONE) ;

                        json.getString("purchaseToken");
                        savePurchaseData(purchaseData);
                    }

                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return _returns ;
    }

    /**
     * Same scan over one-time items; it returns true at the first lite entry after saving it, and
     * other items are ignored.
     */
    private boolean isLiteUser(){
        //try to get in-app package
        try {
            Bundle ownedItems = mService.getPurchases(3, getPackageName(), "inapp", null);
            int response = ownedItems.getInt("RESPONSE_CODE");
            if (response == 0) {
                ArrayList<String> ownedSkus =
                        ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                ArrayList<String> purchaseDataList =
                        ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");

                for (int i = 0; i < purchaseDataList.size(); ++i) {
                    String purchaseData = purchaseDataList.get(i);
                    String sku = ownedSkus.get(i);

                    JSONObject json = new JSONObject(purchaseData);

                    if( sku.equals( itemsToPurchase[LITE] ) ){
                        json.getString("purchaseToken");
                        savePurchaseData(purchaseData);

                        return true ;
                    }

                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false ;
    }

    /**
     * Asks for confirmation, showing the account email. Only on Yes does it request a buy intent
     * with the user id as developer payload and launch it under request code 1001.
     */
    private void purchase( final String item, final String type ){
        DialogInterface.OnClickListener purchasDialogListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface _dialog, int _which) {
                switch (_which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        boolean error = true;

                        try {
                            Bundle buyIntentBundle = mService.getBuyIntent(3, getPackageName(),
                                    item, type, UserFunctions.uid);

                            // Any null along the way (service, bundle or pending intent) raises
                            // NullPointerException, which is caught below and ends in the same
                            // error alert.
                            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");

                            // The outcome comes back to onActivityResult with request code 1001.
                            startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));

                            error = false;
                        }catch(NullPointerException e){
                            e.printStackTrace();
                        }catch (RemoteException e) {
                            e.printStackTrace();
                        } catch (IntentSender.SendIntentException e) {
                            e.printStackTrace();
                        }


                        // error stays true unless the buy flow was launched, so each caught
                        // failure shows one alert.
                        if( error ){
                            DatabaseHandler.showAlert( getString( R.string.error_processing_purchase ), PurchaseActivity.this );
                        }
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(PurchaseActivity.this);
        builder.setMessage(String.format(getString(R.string.alert_purchasing_account), UserFunctions.email)).setPositiveButton(
                R.string.yes, purchasDialogListener).setNegativeButton(R.string.no,
                purchasDialogListener).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the buy flow's request code is handled, and only a RESULT_OK purchase is saved; a
        // cancel or failure leaves the screen open with nothing saved.
        if(requestCode == 1001){
            data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            data.getStringExtra("INAPP_DATA_SIGNATURE");

            if (resultCode == RESULT_OK) {
                savePurchaseData( purchaseData ) ;

                // The screen closes only after the user dismisses the thank-you alert.
                DatabaseHandler.showAlert( getString( R.string.thanks_for_purchasing ), PurchaseActivity.this, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) { finish(); }
                }) ;
            }
        }
    }

    /**
     * Posts the raw purchase JSON with the user's uid and email under tag savepurchase to the
     * login API. Success reloads the account features from the server, and failure shows the error
     * text. The request is asynchronous, so this method returns before either callback runs.
     */
    private void savePurchaseData( final String purchaseData ) {
        try {
            JSONHandler handler = new JSONHandler(PurchaseActivity.this);
            Map<String, String> params = new HashMap<String, String>();
            params.put("tag", "savepurchase");
            params.put("uid", UserFunctions.uid);
            params.put("email", UserFunctions.email);
            params.put("purchasedata", purchaseData);

            handler.getJSONRequest(params, DatabaseHandler.api_login_url, new VolleyCallback() {
                @Override
                public void triggerSuccess(String result) {
                    DatabaseHandler db = new DatabaseHandler(PurchaseActivity.this);
                    db.getMyAccountFeatures(null);
                }

                @Override
                public void triggerError(String error) {
                    DatabaseHandler.showAlert(error, PurchaseActivity.this);
                }
            });

            new JSONObject(purchaseData).getString("productId");
        }catch(JSONException e){
            e.printStackTrace() ;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unbinds only while a service proxy is held, so nothing is unbound if the service never
        // connected or has disconnected.
        if (mService != null) unbindService(mServiceConn);
    }
}
