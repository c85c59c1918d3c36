package ar.com.lorvedex.cdirecto;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.EditText;

import ar.com.lorvedex.cdirecto.classes.Report;
import ar.com.lorvedex.cdirecto.classes.ReportFragment;
import ar.com.lorvedex.cdirecto.classes.ReportInterface;
import ar.com.lorvedex.cdirecto.libs.DatabaseHandler;
import ar.com.lorvedex.cdirecto.libs.UserFunctions;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The report editor: holds the report being made and pages ReportActivityPage1..4 over it (a
 * sub-report only gets pages 1 and 2). The pages read and write the report through
 * ReportInterface; saving stores it locally and hands it to DatabaseHandler to be sent.
 */
public class ReportActivityCoordinator extends FragmentActivity implements ReportInterface {

    private Report report;
    private ViewPager pager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        report = new Report();
        report.setIdParent(intent.getLongExtra("idparent", -1));
        report.setIdGroup(intent.getLongExtra("idmygroup", -1));
        String groupsArray = intent.getStringExtra("groupsarray");
        report.setGroupsArray(groupsArray != null ? groupsArray : "{-1}");

        Date now = new Date();
        report.setDate(new SimpleDateFormat("yyyy/MM/dd", Locale.US).format(now));
        report.setTime(new SimpleDateFormat("HH:mm", Locale.US).format(now));
        report.setUid(UserFunctions.uid);
        report.setEmail(UserFunctions.email);
        report.setSaveGPSLocation(UserFunctions.accountFeatures.isGPSMandatory());

        if (report.getIdParent() != -1) {
            // A sub-report takes its parent's type.
            report.setIdType(intent.getIntExtra("report_idtype", UserFunctions.last_report_type));
            String type = intent.getStringExtra("report_type");
            if (type != null)
                report.setType(type);
            report.setColor(intent.getStringExtra("report_color"));
        } else {
            // A new report starts with the last type used, named and coloured as page 3 does.
            int idType = UserFunctions.last_report_type;
            if (idType < 0 || idType >= Report.report_types.length)
                idType = 4;
            report.setIdType(idType);
            report.setType(Report.report_types[idType]);
            report.setColor(getResources().getIntArray(R.array.report_types_colors)[idType]);
        }

        // A picture or an audio note taken on the main screen.
        String pictureFileName = intent.getStringExtra("picturefilename");
        if (pictureFileName != null)
            report.setPicturePath(pictureFileName);
        String audioFileName = intent.getStringExtra("audiofilename");
        if (audioFileName != null)
            report.setAudioPath(audioFileName);

        setContentView(R.layout.activity_report_coordinator);
        pager = (ViewPager) findViewById(R.id.pager);
        // Every page stays alive: the pages share the report and page 4's layout holds fragments.
        pager.setOffscreenPageLimit(3);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0:
                        return new ReportActivityPage1();
                    case 1:
                        return new ReportActivityPage2();
                    case 2:
                        return new ReportActivityPage3();
                    default:
                        return new ReportActivityPage4();
                }
            }

            @Override
            public int getCount() {
                return report.getIdParent() != -1 ? 2 : 4;
            }
        });
    }

    @Override
    public Report getReport() {
        return report;
    }

    /**
     * Has every live page redraw itself from the report.
     */
    @Override
    public void updateReportData() {
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ReportFragment)
                ((ReportFragment) fragment).updateUIStatus();
        }
    }

    @Override
    public void previousPage() {
        if (pager.getCurrentItem() > 0)
            pager.setCurrentItem(pager.getCurrentItem() - 1);
    }

    /**
     * Stores the report with what is still to be sent marked unsaved, hands it to the upload and
     * closes the editor with RESULT_OK.
     */
    @Override
    public void saveAndFinishReport() {
        // Page 2 keeps the description only in its text field.
        EditText etDescription = (EditText) findViewById(R.id.etReportDescription);
        if (etDescription != null)
            report.setDescription(etDescription.getText().toString());

        report.setUid(UserFunctions.uid);
        report.setEmail(UserFunctions.email);
        report.setDataSaved(false);
        report.setPictureSaved(report.getPicturePath() == null);
        report.setHDPictureSaved(report.getPicturePath() == null || !report.isHdPicture());
        report.setAudioSaved(report.getAudioPath() == null);
        report.setFinished(true);

        DatabaseHandler db = new DatabaseHandler(this);
        long id = db.storeReport(report);
        if (id > 0)
            report.setID(id);
        db.saveReport(report);

        UserFunctions.last_report_type = report.getIdType();
        setResult(RESULT_OK);
        finish();
    }
}
