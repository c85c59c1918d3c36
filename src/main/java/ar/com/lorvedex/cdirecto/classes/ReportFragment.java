/*
 * Base for fragments that work on a report owned by a host activity implementing ReportInterface.
 * attach casts the host to ReportInterface and caches its current report. The Context overload
 * always attaches, while the deprecated Activity overload attaches only below API 23.
 */
package ar.com.lorvedex.cdirecto.classes;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.Fragment;

public abstract class ReportFragment extends Fragment {
    ReportInterface reportInterface;
    Report report;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity){
            attach((Activity) context);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
            attach(activity);
        }
    }

    private void attach(Activity activity) {
        try {
            reportInterface = (ReportInterface) activity;
            report = reportInterface.getReport();
        } catch (ClassCastException e) {
            // A host that does not implement ReportInterface fails at attach time with a
            // ClassCastException that names the host.
            throw new ClassCastException(activity.toString()
                    + " must implement updateReportData");
        }
    }

    protected ReportInterface getReportInterface(){
        return reportInterface;
    }

    /**
     * Reads the report from the host on every call instead of returning the cached field.
     */
    protected Report getReport() {
        return reportInterface.getReport();
    }

    protected void setReport(Report report) {
        this.report = report;
    }

    public void updateUIStatus(){
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public void previousPage(){
        reportInterface.previousPage();
    }
}
