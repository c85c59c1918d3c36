/*
 * Shows a purchase screen whose buttons each stand for a tier code, and routes every click through
 * purchase(int). That method first decrypts an embedded, Base64-encoded, AES-encrypted billing
 * public key, then either closes the screen or hands the key and a product id to purchase(String,
 * String). That overload creates the in-app billing helper in mHelper, waits for its asynchronous
 * setup, and only then launches the purchase flow. onActivityResult forwards results to the same
 * mHelper so its purchase listener can fire, and onDestroy disposes of it.
 */
package ar.com.lorvedex.cdirecto;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.View;
import android.widget.Button;

import ar.com.lorvedex.cdirecto.libs.UserFunctions;
import ar.com.lorvedex.cdirecto.util.IabHelper;
import ar.com.lorvedex.cdirecto.util.IabResult;
import ar.com.lorvedex.cdirecto.util.Purchase;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class PurchaseActivity2 extends AppCompatActivity {
    //---------------------------------------------------------------------------------------------

    IabHelper mHelper;
    IabHelper.QueryInventoryFinishedListener mReceivedInventoryListener;
    /**
     * Built inside the setup callback just before the flow starts; kept in a field so the helper
     * can still reach it when the purchase result comes back through onActivityResult.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener;
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener;

    /**
     * The tier codes also index itemsToPurchase, so their values must stay in step with that
     * array's order: LITE (1) selects the second entry and PREMIUM (2) the third.
     */
    private static final int FREE = 0;
    private static final int LITE = 1;
    private static final int PREMIUM = 2;
    private static final int CORP = 3;

    Button btnCancelPurchase, btnPurchaseLite, btnPurchaseCorp;
    Button btnPurchasePremium;
    private String[] itemsToPurchase =  {
                                        "free",
                                        "ar.com.lorvedex.cdirecto.lite",
                                        "ar.com.lorvedex.cdirecto.premium",
                                        "corp"
                                        };

    //---------------------------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be inflated before the findViewById calls below, or they find no views
        // and return null.
        setContentView(R.layout.activity_purchase);

        btnCancelPurchase = (Button) findViewById(R.id.btnCancelPurchase);
        btnPurchaseLite = (Button) findViewById(R.id.btnPurchaseLite);
        btnPurchaseCorp = (Button) findViewById(R.id.btnPurchaseCorp);

        // Giving events to buttons
        btnCancelPurchase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancelling goes through purchase too: the key is still decrypted, and then the
                // FREE case just finishes the activity.
                purchase(FREE);
            }
        });
        btnPurchaseLite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                purchase(LITE);
            }
        });
        btnPurchasePremium.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                purchase(PREMIUM);
            }
        });
        btnPurchaseCorp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                purchase(CORP);
            }
        });
    }

    //---------------------------------------------------------------------------------------------

    private SecretKey generateKey() {
        // Sixteen bytes give an AES-128 key; it has to be the key the embedded string was
        // encrypted with, or doFinal fails with a padding error and the encrypted text is kept
        // instead.
        final byte[] key =  { 0x00, 0x00, 0x00, 0x00,
                              0x00, 0x00, 0x00, 0x00,
                              0x00, 0x00, 0x00, 0x00,
                              0x00, 0x00, 0x00, 0x00 };
        return new SecretKeySpec(key, "AES");
    }

    private void purchase(int purchaseType) {
        // The pieces are joined in order into a single Base64 string; changing or reordering any
        // piece breaks the Base64 decoding or the decryption.
        String base64EncodedPublicKey =
                "A8bk3fkbFNcJCoPJb0D8Ej2p4+rupcsceFoYwPeErZd4sBx6hDjTdUsW6qoOyXfI8qTje0fO/KrT";
        base64EncodedPublicKey +=
                "qSvS+70mF29KhiNnH89daKT3sKHAFgRMn/h7m6KHIYu6UCyVJ16ydTnTTVdQtfBv2ZNXGaTVlqfV";
        base64EncodedPublicKey +=
                "xjRBmPB9cDLxwB+oi4e1+Mr//7a/Dc9nXurQ/qZYtK8BMN48GqgjsLT8F0R0d/h5aLXDvyIMPTDP";
        base64EncodedPublicKey +=
                "EuTZ2ZpZB+YCfQwTWigHOX9AmcJbS1Qa9ZmBkGoUlGXyqcvco/WQvIfUfpI2DTfYtPZew6nOApb2";
        base64EncodedPublicKey +=
                "v2yYQ9UC0QSJcuIHHrhw1ZZ05W7eQZn+ZK7oC4t73sRyRV7Wx3pofMh19ko0Ksc2SL61SGyFK9Bs";
        base64EncodedPublicKey +=
                "ME1IihFCbpZLXQx55nrRjRrMwm9OV/qiLE0hvQoclFya2zMLOLYstdFNClGo46o+S7ZZdlOZtbVK";
        base64EncodedPublicKey +=
                "ofif44mocEk7yrJnFkFr0ppSnT7I0Y7qKmAsvlAwWhxRCsawZa5G/apAP6uXBro+cDuVAJuwrIQ4";
        base64EncodedPublicKey += "1Q==";

        // Decrypting the public key; on failure the encrypted value is kept
        try {
            // In ECB mode with PKCS5 padding, the decoded bytes must form whole 16-byte blocks.
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, generateKey());
            String decryptedCipher
                    = new String(cipher.doFinal(Base64.decode(base64EncodedPublicKey, Base64.DEFAULT)), "UTF-8");
            base64EncodedPublicKey = decryptedCipher;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        }

        // Only LITE and PREMIUM start a purchase; FREE closes the screen, and CORP or any other
        // value does nothing once the decryption is done.
        switch (purchaseType){
            case FREE: finish();
                break;
            case LITE: purchase(itemsToPurchase[purchaseType], base64EncodedPublicKey);
                break;
            case PREMIUM: purchase(itemsToPurchase[purchaseType], base64EncodedPublicKey);
                break;
            case CORP:
                break;
            default: break;
        }
    }

    /**
     * Setup runs asynchronously, so the purchase flow can start only inside the callback, and only
     * if setup succeeded; a failed setup ends silently.
     */
    private void purchase(final String item, String base64EncodedPublicKey){
        mHelper = new IabHelper(this, base64EncodedPublicKey);
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (result.isSuccess()) {
                    // IAB is set up, start the purchase
                    mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
                        @Override
                        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                            // The result is checked both for failure and for a SKU that differs
                            // from the requested item; purchase is read only when the result is
                            // not a failure.
                            if (result.isFailure() || !purchase.getSku().equals(item)) {
                            }
                        }
                    };

                    try {
                        // Request code 10001 tags the billing result that comes back through
                        // onActivityResult, and UserFunctions.uid goes along as the developer
                        // payload.
                        mHelper.launchPurchaseFlow(PurchaseActivity2.this, item, 10001, mPurchaseFinishedListener, UserFunctions.uid);
                    } catch (IabHelper.IabAsyncInProgressException e) {
                        // This is thrown when another helper operation is still running; the
                        // purchase is then not launched.
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        // Pass on the activity result to the helper for handling
        if (mHelper != null && !mHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled by the helper
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    private void consumeItem(){
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposing of the helper releases its billing service connection; it is null when no
        // purchase was ever attempted.
        if (mHelper != null) {
            try {
                mHelper.dispose();
            } catch (IabHelper.IabAsyncInProgressException e) {
                e.printStackTrace();
            }
        }
        // Clearing the field stops a later onActivityResult from reaching the disposed helper.
        mHelper = null;
    }
}
