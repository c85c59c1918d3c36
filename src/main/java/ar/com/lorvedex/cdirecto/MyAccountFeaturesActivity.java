/*
 * Shows the account's usage against its plan limits and lets the user open PurchaseActivity to
 * upgrade. When online, DatabaseHandler.getMyAccountFeatures is asked for the features and
 * updateUI runs from its callback. When offline, updateUI runs at once with whatever
 * UserFunctions.accountFeatures already holds. updateUI only reads that shared object, so it must
 * be non-null before either path reaches it.
 */
package ar.com.lorvedex.cdirecto;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ar.com.lorvedex.cdirecto.classes.AccountFeatures;
import ar.com.lorvedex.cdirecto.classes.FileUtils;
import ar.com.lorvedex.cdirecto.libs.DatabaseHandler;
import ar.com.lorvedex.cdirecto.libs.UserFunctions;

public class MyAccountFeaturesActivity extends Fragment {

    /**
     * Request code passed with the purchase intent so that a result can be matched to it.
     */
    private static final int PURCHASE = 1;

    private TextView tvReportsCreated;
    private TextView tvGroupsCreated;
    private TextView tvSubscriptions;
    private TextView tvMembers;
    private TextView tvQuota;
    private TextView tvAudioQuota;
    private TextView tvPictureQuota;
    private TextView tvHDPictureQuota;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View rootView = inflater.inflate(R.layout.activity_my_account_features_themed, container, false);

        View.OnClickListener upgradeListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent purchase = new Intent(getActivity(), PurchaseActivity.class);
                startActivityForResult(purchase, PURCHASE);
            }
        };

        // Both upgrade controls share one listener and open the same purchase screen.
        rootView.findViewById(R.id.btnUpgradeAccountButton).setOnClickListener(upgradeListener);
        rootView.findViewById(R.id.btnUpgradeAccount).setOnClickListener(upgradeListener);

        tvReportsCreated = (TextView) rootView.findViewById(R.id.tvReportsCreated);
        tvGroupsCreated = (TextView) rootView.findViewById(R.id.tvGroupsCreated);
        tvSubscriptions = (TextView) rootView.findViewById(R.id.tvSubscriptions);
        tvMembers = (TextView) rootView.findViewById(R.id.tvMembers);
        tvQuota = (TextView) rootView.findViewById(R.id.tvQuota);
        tvAudioQuota = (TextView) rootView.findViewById(R.id.tvAudioQuota);
        tvPictureQuota = (TextView) rootView.findViewById(R.id.tvPictureQuota);
        tvHDPictureQuota = (TextView) rootView.findViewById(R.id.tvHDPictureQuota);

        // When offline, the screen still renders from the stored features instead of staying
        // blank.
        if (FileUtils.isConnected(getActivity(), false)) {
            new DatabaseHandler(getActivity()).getMyAccountFeatures(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    // Returning true tells the Handler that the message was handled. A screen
                    // left before the reply has no views to update.
                    if (isAdded())
                        updateUI();
                    return true;
                }
            });
        } else
            updateUI();

        return rootView;
    }

    /**
     * Counters render as "label: current/max", so 3 reports out of 10 gives "...: 3/10", and the
     * overall quota is printed the same way with MB appended. The audio, picture and HD picture
     * values are divided by 1024.0 and shown with two decimals, so 1536 becomes "1.50 MB".
     */
    public void updateUI() {
        AccountFeatures af = UserFunctions.accountFeatures;
        tvReportsCreated.setText(String.format("%1$s: %2$d/%3$d", getString(R.string.create_created),
                af.getCurrentReports(),
                af.getMaxReports()));
        tvGroupsCreated.setText(String.format("%1$s: %2$d/%3$d", getString(R.string.create_created),
                af.getCurrentGroups(),
                af.getMaxGroups()));
        tvSubscriptions.setText(String.format("%1$s: %2$d/%3$d", getString(R.string.your_subscriptions),
                af.getCurrentGroupSubs(),
                af.getMaxGroupSubs()));
        tvMembers.setText(String.format("%1$s: %2$d/%3$d", getString(R.string.total_members),
                af.getCurrentGroupMembers(),
                af.getMaxGroupMembers()));
        tvQuota.setText(String.format("%1$s: %2$d/%3$d MB", getString(R.string.used_quota),
                af.getCurrentQuota(),
                af.getMaxQuota()));
        tvAudioQuota.setText(String.format("%1$s: %2$.2f MB", getString(R.string.audio_quota),
                af.getCurrentAudioQuota() / 1024.0));
        tvPictureQuota.setText(String.format("%1$s: %2$.2f MB", getString(R.string.picture_quota),
                af.getCurrentPictureQuota() / 1024.0));
        tvHDPictureQuota.setText(String.format("%1$s: %2$.2f MB", getString(R.string.hd_picture_quota),
                af.getCurrentHDPictureQuota() / 1024.0));
    }
}
