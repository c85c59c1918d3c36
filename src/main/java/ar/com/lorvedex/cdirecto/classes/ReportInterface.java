/*
 * Contract that a host activity offers its ReportFragment pages.
 */
package ar.com.lorvedex.cdirecto.classes;

public interface ReportInterface {
    Report getReport();
    void updateReportData();
    void saveAndFinishReport();
    void previousPage();
}
