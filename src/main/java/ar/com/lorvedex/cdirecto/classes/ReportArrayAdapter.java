/*
 * Renders each report as a list row with its details, an optional thumbnail, a colored type badge
 * and an audio button, and handles the taps on that row. getView binds one row and wires its
 * listeners. The thumbnail opens a fullscreen dialog that DownloadImageTask fills, the audio
 * button streams through one MediaPlayer shared by all rows and tracked by currentPlaying, and a
 * remote row opens ShowReportActivity. Starting a clip first stops any clip already loaded, and
 * stopPlayer is public so the host can end playback too.
 */
package ar.com.lorvedex.cdirecto.classes;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import ar.com.lorvedex.cdirecto.R;
import ar.com.lorvedex.cdirecto.ShowReportActivity;
import ar.com.lorvedex.cdirecto.libs.DatabaseHandler;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Currency;
import java.util.Locale;

public class ReportArrayAdapter extends ArrayAdapter<Report> {
    private final Activity activity;
    private final Report[] reports;
    /**
     * Shared by every row. It is created for each new clip and set back to null by stopPlayer.
     */
    private MediaPlayer mediaPlayer;
    // -1 while no row is playing
    private int currentPlaying = -1;
    /**
     * The most recent fullscreen dialog built by a thumbnail click; DownloadImageTask shows it
     * once the picture arrives.
     */
    private Dialog fsImageDialog;
    private BitmapFactory.Options bitmapFactoryOptions;
    private final static int SHOW_REPORT = 1;
    /**
     * Captured once in the constructor, so the currency symbol and number format follow the locale
     * in effect at that moment.
     */
    private Locale defaultLocale;
    private String symbol;
    /**
     * Progress dialog shown during a full-size download and dismissed in onPostExecute.
     */
    private ProgressDialog dpDialog;
    /**
     * The last downloaded full-size bitmap, shared by every DownloadImageTask run.
     */
    Bitmap fullSizePicture;

    public ReportArrayAdapter(Activity activity, Report[] reports) {
        super(activity.getApplicationContext(), R.layout.activity_reports_individual_report_item, reports);
        this.activity = activity;
        this.reports = reports;
        bitmapFactoryOptions = new BitmapFactory.Options();
        bitmapFactoryOptions.inDither = true;
        // A sample size of 1 decodes thumbnails at full resolution.
        bitmapFactoryOptions.inSampleSize = 1;
        bitmapFactoryOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        defaultLocale = Locale.getDefault();
        symbol = Currency.getInstance(defaultLocale).getSymbol();

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Report report;
        report = reports[position];
        LayoutInflater inflater = (LayoutInflater) activity.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.activity_reports_individual_report_item, parent, false);
        TextView reportColor = (TextView) rowView.findViewById(R.id.reportColor);
        // The badge shows the first character of the type; an empty type leaves the badge text as
        // inflated.
        if (report.getType().length() > 0)
            reportColor.setText(report.getType().subSequence(0, 1));
        TextView tvReportDetail = (TextView) rowView.findViewById(R.id.tvReportDetail);
        ImageView ivReport = (ImageView) rowView.findViewById(R.id.ivReportPicture);
        final ImageButton btnListenAudio = (ImageButton) rowView.findViewById(R.id.btnListenAudio);
        // A non-zero value adds a fourth line with the label, the currency symbol and a
        // two-decimal amount in the default locale. For example, 12.5 prints as "12,50" in a
        // locale that uses a decimal comma. A value of zero omits the line.
        if (report.getValue() != 0) {
            tvReportDetail.setText(String.format("%1$s: %2$s\n%3$s: %4$s\n%5$s: %6$s\n%7$s: %8$s",
                    activity.getString(R.string.short_date_time_label), report.getEvent_datetime(),
                    activity.getString(R.string.report_type_label), report.getType(),
                    activity.getString(R.string.short_description_label), report.getDescription(),
                    String.format("%1$s %2$s", activity.getString(R.string.value_label), symbol),
                    String.format(defaultLocale, "%.2f", report.getValue())));
        } else {
            tvReportDetail.setText(String.format("%1$s: %2$s\n%3$s: %4$s\n%5$s: %6$s",
                    activity.getString(R.string.short_date_time_label), report.getEvent_datetime(),
                    activity.getString(R.string.report_type_label), report.getType(),
                    activity.getString(R.string.short_description_label), report.getDescription()));
        }
        // An exception anywhere in the thumbnail and picture setup skips the rest of that setup,
        // but the row is still built and returned.
        try {
            // Only remote reports carry a thumbnail, and the server sends the literal text "null"
            // when there is none. The image view is made visible only after a thumbnail has been
            // decoded.
            if (report.isRemote() && !report.getThumbnailBase64().equals("null")) {
                byte[] picture = Base64.decode(report.getThumbnailBase64(), Base64.DEFAULT);
                ivReport.setImageBitmap(BitmapFactory.decodeByteArray(picture, 0, picture.length, bitmapFactoryOptions));
                ivReport.setVisibility(ImageView.VISIBLE);
            }
            // Shows the number of sub-reports, so 3 appears as "(+3)".
            if (report.hasSubReports()) {
                TextView tvSubs = (TextView) rowView.findViewById(R.id.tvSubReports);
                tvSubs.setVisibility(TextView.VISIBLE);
                tvSubs.setText(String.format("(+%1$s)", report.getSubReports()));
            }
            if (report.isHdPicture())
                rowView.findViewById(R.id.ivHDPicture).setVisibility(ImageView.VISIBLE);
            // The click handler is attached only when a picture path exists. Each click builds a
            // new fullscreen dialog, and tapping the picture inside it closes it.
            if (report.getPicturePath() != null && !report.getPicturePath().equals("null")) {
                ivReport.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        fsImageDialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                        fsImageDialog.setContentView(R.layout.fullscreenimagedialog);
                        ImageView fsImageView = (ImageView) fsImageDialog.findViewById(R.id.image);
                        fsImageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (fsImageDialog.isShowing())
                                    fsImageDialog.dismiss();
                            }
                        });

                        // The fullscreen dialog is shown only from
                        // DownloadImageTask.onPostExecute, so it appears only for remote reports.
                        // The indeterminate progress dialog stays up until then.
                        if (report.isRemote()) {
                            dpDialog = ProgressDialog.show(activity, activity.getString(R.string.downloading_picture_message),
                                    activity.getString(R.string.please_wait_message), true);
                            // The download URL is api_document_root followed by the stored picture
                            // path.
                            new DownloadImageTask(fsImageView)
                                    .execute(DatabaseHandler.api_document_root + report.getPicturePath());
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (report.getAudioPath() != null && !report.getAudioPath().equals("null")) {
            // Only paths ending in .m4a or .mp3 get the audio button; any other extension hides
            // it, as a missing path does.
            if (report.getAudioPath().endsWith(".m4a") || report.getAudioPath().endsWith(".mp3")) {
                btnListenAudio.setVisibility(View.VISIBLE);
                btnListenAudio.setBackgroundColor(Color.TRANSPARENT);
                btnListenAudio.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        try {
                            // A clip that is already loaded is stopped first, whichever row
                            // started it, so at most one clip plays at a time.
                            if (mediaPlayer != null) {
                                btnListenAudio.setBackgroundColor(Color.TRANSPARENT);
                                stopPlayer();
                            }
                            // Tapping the row that is playing only stops its clip and resets
                            // currentPlaying to -1. Tapping another row starts that row's clip.
                            // For example, with row 2 playing, a tap on row 5 stops row 2 and sets
                            // currentPlaying to 5.
                            if (currentPlaying != position) {
                                // The stop() override clears the highlight of the button that
                                // started this clip, so stopPlayer, whichever row calls it,
                                // unhighlights that button before resetting and releasing the
                                // player.
                                mediaPlayer = new MediaPlayer() {
                                    @Override
                                    public void stop() {
                                        btnListenAudio.setBackgroundColor(Color.TRANSPARENT);
                                    }
                                };
                                mediaPlayer.setDataSource(DatabaseHandler.api_document_root + report.getAudioPath());
                                // Cyan marks the button whose clip is loading or playing.
                                btnListenAudio.setBackgroundColor(Color.CYAN);
                                // prepareAsync() fetches the audio off the UI thread; playback
                                // starts once it is ready.
                                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                    @Override
                                    public void onPrepared(MediaPlayer mp) {
                                        mp.start();
                                    }
                                });
                                mediaPlayer.prepareAsync();
                                // When the clip finishes, the highlight is cleared and the player
                                // is freed, so a later tap on the same row starts the clip again.
                                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                    @Override
                                    public void onCompletion(MediaPlayer mp) {
                                        btnListenAudio.setBackgroundColor(Color.TRANSPARENT);
                                        currentPlaying = -1;
                                        stopPlayer();
                                    }
                                });
                                // A failing stream is told to the user; false then runs the
                                // completion listener above.
                                mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                                    @Override
                                    public boolean onError(MediaPlayer mp, int what, int extra) {
                                        Toast.makeText(activity, activity.getString(R.string.error_playing_audio), Toast.LENGTH_LONG).show();
                                        return false;
                                    }
                                });
                                // An IOException from setDataSource jumps to the catch before this
                                // line, so currentPlaying is recorded only after setup succeeds.
                                currentPlaying = position;
                            } else {
                                currentPlaying = -1;
                            }
                        } catch (IOException e) {
                            // On a bad data source, the highlight is cleared, the user is told,
                            // and the partly built player is released.
                            btnListenAudio.setBackgroundColor(Color.TRANSPARENT);
                            e.printStackTrace();
                            Toast.makeText(activity, activity.getString(R.string.error_playing_audio), Toast.LENGTH_LONG).show();
                            stopPlayer();
                        }
                    }
                });
            } else
                btnListenAudio.setVisibility(View.GONE);
        } else
            btnListenAudio.setVisibility(View.GONE);

        // Only remote reports open the detail screen. Playback stops first so that the audio does
        // not continue behind it, and the report is passed by its id under the "idreport" extra.
        if (report.isRemote()) {
            rowView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    //Acción al clickear sobre un reporte
                    currentPlaying = -1;
                    stopPlayer();
                    Intent showReport = new Intent(getContext(), ShowReportActivity.class);
                    showReport.putExtra("idreport", report.getIdReport());
                    activity.startActivity(showReport);
                }
            });
        }
        try {
            // mutate() gives this row its own copy of the drawable, so recoloring it leaves other
            // rows' badges alone. Black is set first and remains when the report's color string
            // cannot be parsed.
            GradientDrawable bgShape = (GradientDrawable) reportColor.getBackground().mutate();
            bgShape.setColor(Color.BLACK);
            bgShape.setColor(Color.parseColor(report.getColor()));
        } catch (Exception e) {
        }
        return rowView;
    }

    /**
     * Stops, resets and releases the current player, then clears the field. If stop or reset
     * throws, the player is still released. Does nothing when no player exists.
     */
    public void stopPlayer() {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
                mediaPlayer.reset();
                mediaPlayer.release();
            } catch (Exception e) {
                e.printStackTrace();
                mediaPlayer.release();
            }
            mediaPlayer = null;
        }
    }

    /**
     * Downloads one full-size picture off the UI thread, then shows it in the fullscreen dialog.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        private ImageView fsImageView;

        public DownloadImageTask(ImageView bmImage) {
            this.fsImageView = bmImage;
        }

        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            try {
                // The previous full-size bitmap is recycled before each download, so only one is
                // held. If the download or decoding fails, the field and the result are null.
                if (fullSizePicture != null) {
                    fullSizePicture.recycle();
                    fullSizePicture = null;
                }
                InputStream in = new URL(urldisplay).openStream();
                fullSizePicture = BitmapFactory.decodeStream(in);
                in.close();
            } catch (Exception e) {
                Log.e("Error", String.valueOf(e.getMessage()));
                e.printStackTrace();
            }
            return fullSizePicture;
        }

        /**
         * Runs on the UI thread. It dismisses the progress dialog, ignoring any failure, and then
         * shows the fullscreen dialog even when the result is null.
         */
        protected void onPostExecute(Bitmap result) {
            try {
                if (dpDialog.isShowing())
                    dpDialog.dismiss();
            } catch (Exception e) {
            }
            fsImageView.setImageBitmap(result);
            fsImageDialog.show();
        }
    }
}
