/*
 * Static helpers for a report-sending client: they build file paths for recorded audio and camera
 * pictures in a folder on external storage, check the network and the logged-in user, and upload a
 * report's picture or audio to the reports API as a multipart form. The int upload path picks the
 * file and the server action from FILE_PICTURE, FILE_AUDIO or FILE_HDPICTURE, rotates pictures
 * through decodeFile first, and enforces MAX_UPLOAD_FILE_SIZE before sending. Upload failures are
 * reported by writing a message into the Report through setError rather than by throwing. The
 * class is abstract and holds only static members.
 */
package ar.com.lorvedex.cdirecto.classes;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import ar.com.lorvedex.cdirecto.R;
import ar.com.lorvedex.cdirecto.libs.DatabaseHandler;
import ar.com.lorvedex.cdirecto.libs.UserFunctions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public abstract class FileUtils {

	/**
	 * Selectors for sendFileToServer(Report, int); any other value matches no case, so nothing is
	 * uploaded and null is returned.
	 */
	public final static int FILE_PICTURE = 1;
	public final static int FILE_AUDIO = 2;	
	public final static int FILE_HDPICTURE = 3;	
	public static final String FILES_RECORDER_FOLDER = "CDirecto";

	public static final int MEDIARECORDER_AUDIO_ENCODER = MediaRecorder.AudioEncoder.AMR_NB;
	public static final int MEDIARECORDER_OUTPUT_FORMAT = MediaRecorder.OutputFormat.THREE_GPP;
	public static final String AUDIO_RECORDER_FILE_EXT_M4A = ".m4a";
	public static final String AUDIO_RECORDER_FILE_EXT_MP3 = ".mp3";
	
	public static final String CAMERA_PHOTO_FILE_EXT_JPG = ".jpg";

	
	/**
	 * Counted in bytes, in decimal: 16,000,000, a little under 16 MiB. Both upload methods compare
	 * with '>', so a file of exactly this size is still sent.
	 */
	public static final long MAX_UPLOAD_FILE_SIZE = 16000000; //only 16MB is allowed.
	
    /**
     * Gives a full path, not a bare name: the folder path from getRandomFilename plus the .m4a
     * extension.
     */
    public static String getAudioFilename(){
    	return(getRandomFilename()+AUDIO_RECORDER_FILE_EXT_M4A);
    }
    
    public static String getPictureFilename(){
    	return(getRandomFilename()+CAMERA_PHOTO_FILE_EXT_JPG);
    }
    
    /**
     * Makes sure a CDirecto folder exists under external storage, creating missing parents, and
     * names the file by the digits of System.currentTimeMillis() with no extension; the callers
     * above add one.
     */
    public static String getRandomFilename(){
	    String filepath = Environment.getExternalStorageDirectory().getPath();
	    File file = new File(filepath,FILES_RECORDER_FOLDER);

	    if(!file.exists()){
	    	file.mkdirs();
	    }

	    return (file.getAbsolutePath() + "/" + System.currentTimeMillis());
    }
    
    
    
    
	/**
	 * Asks the content resolver for the URI and reads the media DATA column of the first row as a
	 * file path. When the query gives no cursor, the URI's own path is returned instead, and null
	 * when it gives no row or no DATA column; the cursor is closed before returning.
	 */
	public static String getRealPathFromURI(Activity activity, Uri contentURI) {
	    Cursor cursor = activity.getContentResolver().query(contentURI, null, null, null, null); 
	    if (cursor == null) { 
	        return contentURI.getPath();
	    } else { 
	        boolean found = cursor.moveToFirst(); 
	        int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA); 
	        String ret = found && idx != -1 ? cursor.getString(idx) : null; 
	        cursor.close();
	        return ret;
	    } 
	}    
    
    /**
     * Returns true only when a network is connected or connecting and, if checkIfLogged is set, a
     * user id and email are known. When UserFunctions.uid or email is null it calls loadUserData
     * on a new DatabaseHandler and then checks the two static fields again. The toast appears only
     * when showMessageIfDisconnected is true, both for no network and for a missing user.
     */
    public static boolean isConnected(Context context, boolean showMessageIfDisconnected, boolean checkIfLogged){
	    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo networkInfo = cm.getActiveNetworkInfo();
	    // if no network is available networkInfo will be null
	    // otherwise check if we are connected
	    if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
	        
	    	if (checkIfLogged){
	    		if (UserFunctions.uid == null || UserFunctions.email == null){
	    			DatabaseHandler db = new DatabaseHandler(context);
	    			db.loadUserData();
	    			if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
	    				if (UserFunctions.uid == null || UserFunctions.email == null){
		    				if (showMessageIfDisconnected) Toast.makeText(context, R.string.not_connected, Toast.LENGTH_LONG).show();    	    			
	    					return false;
	    				}
	    				return (true);
	    			}else{
	    				return false;
	    			}
	    		}
	    	}
	        return true;
	    } else {
			if (showMessageIfDisconnected) Toast.makeText(context, R.string.not_connected, Toast.LENGTH_LONG).show();    	    			
	        return false;
	    }
    	
    }
    
    /**
     * Short form that always also requires a logged-in user.
     */
    public static boolean isConnected (Context context, boolean showMessageIfDisconnected){
    	return(isConnected(context,showMessageIfDisconnected,true));
    }
    /**
     * Uploads the report's picture path as an HD image under the saveReportImageHD action, passing
     * typeOfObject on to the file part. A file over MAX_UPLOAD_FILE_SIZE is rejected before any
     * connection, with the message left on the report. Returns true once finish() completes
     * without an IOException; the response lines are printed but not inspected.
     */
    public static boolean sendFileToServer(Report report, String typeOfObject){
    	
    	boolean result = false;
    	String charset = "UTF-8";
        String pathToOurFile = report.getPicturePath();
        String urlServer = DatabaseHandler.api_reports_url;
        
    	// File.length gives 0 for a missing file, so a missing picture passes this size check.
    	if( new File(report.getPicturePath()).length() > MAX_UPLOAD_FILE_SIZE ){
    		report.setError("Error uploading file size limit reached: " + MAX_UPLOAD_FILE_SIZE );
    	} else {
    	        
	        try {

	        	MultipartUtility multipart = new MultipartUtility(urlServer, charset);
	        	
	        	multipart.addFormField("action", "saveReportImageHD");
	            multipart.addFormField("idreport", String.valueOf(report.getIdReport()));
	            multipart.addFormField("uid", report.getUid());
	            multipart.addFormField("hdfilename", report.getRemotePictureFilename());
	            multipart.addFormField("email", report.getEmail());
	            	
	            multipart.addFilePart("uploadedfile", new File(pathToOurFile), typeOfObject, (int)report.getIdReport());
  	
	            List<String> response = multipart.finish();
	            System.out.println(response);
	
	            result=true;
	        } catch (IOException e) {
	        	report.setError(e.getMessage());
	            e.printStackTrace();
	        }
	                
    	}
    		return(result);
    }
    
    /**
     * Returns the server's response lines, or null when the type is unknown, the chosen path is
     * null, the file is too large or an IOException occurs; only the last two also leave a message
     * on the report. The common fields go in first and the switch adds the action afterwards, so
     * the form always starts with idreport, uid and email.
     */
    public static List<String> sendFileToServer(Report report, int typeOfObject){
    	
    	String charset = "UTF-8";
        String pathToOurFile = null;
        String tmpFileName = null;
        String urlServer = DatabaseHandler.api_reports_url;
    	
        String typeOfFile = "";

        List<String> response = null; 
        try {

        	MultipartUtility multipart = new MultipartUtility(urlServer, charset);
        	
            multipart.addFormField("idreport", String.valueOf(report.getIdReport()));
            multipart.addFormField("uid", report.getUid());
            multipart.addFormField("email", report.getEmail());
        	

            switch (typeOfObject){
            case FILE_PICTURE:
                typeOfFile = "picture file";
                pathToOurFile = report.getPicturePath();
                
                // A null picture path leaves out both the action and the file part, and the method
                // returns null.
                if (pathToOurFile!=null){
                	//check if the image is rotated first.
                	Matrix matrix = new Matrix();
                	// The rotation is taken in degrees, as Matrix.setRotate expects; at 90, an
                	// 800x600 bitmap comes out 600x800.
                	matrix.setRotate(report.getRotation());
                	// decodeFile downsamples large images, so the picture sent can be smaller than
                	// the original, not just turned.
                	Bitmap bmp = FileUtils.decodeFile(report.getPicturePath());
                	
                	try{
                		// create a bitmap object from it and rotate it accordingly; a picture that
                		// cannot be decoded (null) lands in the catch below and is sent as it is
                		bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(),
                		              matrix, true);
                		
                		//create a tmp file to rotate the bmp
                		tmpFileName = getPictureFilename();
                		File file = new File(tmpFileName);
                		OutputStream baos = new FileOutputStream(file);;
                		
                		bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                		baos.flush();
                		baos.close();
                		pathToOurFile = file.getAbsolutePath();
                	}catch(Exception e){
                		e.printStackTrace();
                	}
                	
                	multipart.addFormField("action", "saveReportImage");
                }
                break;
            case FILE_AUDIO:	
                typeOfFile = "audio file";
                pathToOurFile = report.getAudioPath();
            	multipart.addFormField("action", "saveReportAudio");
                break;
            case FILE_HDPICTURE:	
                typeOfFile = "HD picture file";
                pathToOurFile = report.getPicturePath();
                multipart.addFormField("action", "saveReportImageHD");
                multipart.addFormField("hdfilename", report.getRemotePictureFilename());
                break;
            }
        	
            if (pathToOurFile!=null){
	            // The size check measures the file actually sent, so for pictures it is the
	            // rotated copy, not the original.
	            if( (new File(pathToOurFile)).length() > MAX_UPLOAD_FILE_SIZE ){
	    			report.setError("Error uploading " + typeOfFile + " size limit reached: " + MAX_UPLOAD_FILE_SIZE );
	    			response = null;
	    		} else {
		            multipart.addFilePart("uploadedfile", new File(pathToOurFile), typeOfFile, (int)report.getIdReport());
		
		            response = multipart.finish();
		            // Only the rotated copy made above is deleted; audio and HD uploads leave
		            // their source files in place.
		            if (tmpFileName!=null) {
		            	try{ new File(tmpFileName).delete(); }
		            	catch (Exception ex){}
		            }
	    		}
            }
            
        } catch (IOException e) {
        	report.setError(e.getMessage());
            e.printStackTrace();
            response = null;
        }
                
    		return(response);
    }
    
    /**
     * Joins the map into URL query form, with each key and value URL-encoded as UTF-8 and pairs
     * separated by '&' in the map's iteration order. For example, an ordered map {q: "a b", n:
     * "1"} gives "q=a+b&n=1"; an empty map gives an empty string.
     */
    private static String getQuery(Map<String, String> params) throws UnsupportedEncodingException
    {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        Iterator<Entry<String, String>> iter = params.entrySet().iterator();
        while (iter.hasNext()) 
        {
          Map.Entry<String,String> pair = iter.next();

            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(pair.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
        }

        return result.toString();
    }    
    
	/**
	 * Picks the largest power of the unit that fits and prints one decimal. With si false, 1536
	 * gives exp 1, prefix "Ki" and "1.5 KiB"; with si true, 1500 gives "1.5 kB". Values below the
	 * unit are printed as plain bytes, such as "999 B".
	 */
	public static String humanReadableByteCount(long bytes, boolean si) {
	    int unit = si ? 1000 : 1024;
	    if (bytes < unit) return bytes + " B";
	    int exp = (int) (Math.log(bytes) / Math.log(unit));
	    String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + (si ? "" : "i");
	    return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
	}    
    
	/**
	 * Reads only the image bounds first, then halves width and height until both are under 1024,
	 * and decodes with that power-of-two sample size. For example, a 3000x2000 image goes to
	 * 1500x1000 and then to 750x500, so the scale is 4. If the bounds cannot be read they are not
	 * positive, the loop stops at once and the scale stays 1.
	 */
	public static Bitmap decodeFile(String filePath) {
		Bitmap b = null;
	    final int IMAGE_MAX_SIZE = 1024;
	    //Decode image size
	    BitmapFactory.Options o = new BitmapFactory.Options();
	    o.inJustDecodeBounds = true;
	    BitmapFactory.decodeFile(filePath, o);

	    int width_tmp = o.outWidth, height_tmp = o.outHeight;
	    int scale = 1;
	    while (true) {
	        if (width_tmp < IMAGE_MAX_SIZE
	           && height_tmp < IMAGE_MAX_SIZE){
	            break;
	        }
	        width_tmp /= 2;
	        height_tmp /= 2;
	        scale *= 2;
	    }

	    BitmapFactory.Options o2 = new BitmapFactory.Options();
	    o2.inSampleSize = scale;
	    b = BitmapFactory.decodeFile(filePath, o2);
	    return b;
	}    
}
