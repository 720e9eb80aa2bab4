/*
 * Lets the user pick a gallery image or take a photo, then stores a copy of it, a JPEG thumbnail
 * and a JSON-like string of EXIF fields under the app directory for the current profile and
 * survey, and records the image as an attachment. openImageIntent starts the chooser and keeps the
 * callbacks, question id and thumbnail bounds. returnFromActivity takes the result through
 * imageResult and processImage and then calls a page callback through activity.loadUrl. The
 * camera's output path is fixed, so fileUri can be rebuilt when it is lost. Only the callback
 * strings and question id go through the bundle methods.
 */
package com.cylara.mobiaudit.survey;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;

import com.ixravan.IRCount.R;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.dao.AttachmentImage;
import com.cylara.mobiaudit.model.AttachmentImageManager;
import com.cylara.mobiaudit.model.InboxManager;
import com.cylara.mobiaudit.util.FileHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.apache.commons.io.FileUtils;

public class GetImage {
	private static final String TAG = GetImage.class.getName();
	/**
	 * Holds the camera output location. It is not saved, so after a restart it is null until
	 * imageResult rebuilds it.
	 */
	private Uri fileUri;
	public final static int MEDIA_TYPE_IMAGE = 1;
	/**
	 * Each openImageIntent call replaces these bounds; a new instance starts at 640 by 480.
	 */
	int imageThumbMaxWidth = 640;
	int imageThumbMaxHeight = 480;
	/**
	 * These are String.format patterns for the page, and the fail pattern is filled with a single
	 * message.
	 */
	String imageCallBackFail;
	String imageCallBackWin;
	String imageQuestionId;
	public SurveyActivity activity;
	public GetImage(SurveyActivity activity) {
		this.activity = activity;
	}
	
	/**
	 * Here the gallery is the chooser's main target and the camera an extra choice. The result
	 * comes back under REQUIEST_CODE_GETIMAGE. The thumbnail bounds apply to the next processImage.
	 */
	void openImageIntent(String getImageCallBackWin, String getImageCallBackFail, String questionId, int thumbMaxWidth, int thumbMaxHeight) {
		fileUri = null;
		imageCallBackFail=getImageCallBackFail;
		imageCallBackWin = getImageCallBackWin;
		imageQuestionId=questionId;
		imageThumbMaxWidth = thumbMaxWidth;
		imageThumbMaxHeight = thumbMaxHeight;
		List<Intent> cameraIntents = new ArrayList<Intent>();
		Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The path is the same on every call, so each capture overwrites the previous cached photo
		// before processImage copies it.
		fileUri = getOutputMediaFileUri(MEDIA_TYPE_IMAGE); // create a file to save the image
		captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri); // set the image file name
		cameraIntents.add(captureIntent);
		Log.i(TAG, fileUri.toString());
		Intent galleryIntent = new Intent();
		galleryIntent.setType("image/*");
		galleryIntent.setAction(Intent.ACTION_PICK);

		//Create a chooser from the galleryIntent intent
		Intent chooserIntent = Intent.createChooser(galleryIntent,activity.getString(R.string.title_getimage_select_source));

		//Add the camera options to the chooser
		chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[]{}));

		// The result arrives in the activity later, and returnFromActivity and imageResult then
		// read the fields set above.
		activity.startActivityForResult(chooserIntent, MobiAuditApplication.REQUIEST_CODE_GETIMAGE);
	}


	/** Create a file Uri for saving an image */
	private static Uri getOutputMediaFileUri(int type){
		return Uri.fromFile(getOutputMediaFile(type));
	}

	/** Create a File for saving an image */
	private static File getOutputMediaFile(int type){
		File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "MobiAudit");

		// Create the storage directory if it does not exist
		if (! mediaStorageDir.exists()){
			if (! mediaStorageDir.mkdirs()){
				return null;
			}
		}

		// Create a media file name
		File mediaFile;
		// Any type other than MEDIA_TYPE_IMAGE yields null, and every call in this class passes
		// MEDIA_TYPE_IMAGE.
		if (type == MEDIA_TYPE_IMAGE) {
			mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_MobiAuditCache.jpg");
		} else {
			return null;
		}

		return mediaFile;
	}

	
	/**
	 * The message fills the single %s in imageCallBackFail, and the resulting string goes to
	 * activity.loadUrl.
	 */
	void imageFail(String message) {
		activity.loadUrl(String.format(Locale.US, imageCallBackFail, message));
	}
	/**
	 * Finds a file path from the result and passes it to processImage. A null intent, or one
	 * without data, means the camera wrote to fileUri. A gallery content URI is looked up through
	 * the DATA column, or through the URI's own path when the provider returns no cursor. Returns
	 * the attachment id, or null after a fail callback.
	 */
	public String imageResult(Intent data) {
		String id = null;
		final String selectedImagePath;
		// A restart leaves fileUri null; because the path is fixed, the rebuilt URI still matches
		// what the camera wrote.
		if (fileUri == null) {
			fileUri = getOutputMediaFileUri(MEDIA_TYPE_IMAGE);
		}
		if (data == null) {
			selectedImagePath =  fileUri.getPath(); 
		} else {
			Uri selectedImageUri = data.getData();

			if (selectedImageUri == null) {
				selectedImagePath =  fileUri.getPath();
			} else {

				//MEDIA GALLERY
				String[] filePathColumn = { MediaStore.Images.Media.DATA }; 

				Cursor cursor = activity.getContentResolver().query(selectedImageUri,filePathColumn, null, null, null);
				if (cursor == null) {

					selectedImagePath =  selectedImageUri.getPath();
				} else {
					cursor.moveToFirst();
					selectedImagePath = cursor.getString(0);
					cursor.close();
				}
			}
		}
		// The path is null when the DATA column holds null or the URI has no path.
		if (selectedImagePath != null) {
			try {
				id = processImage(selectedImagePath);
			} catch (Exception e) {
				e.printStackTrace();
				imageFail("something strange happened");
			}
		} else {
			imageFail("no image selected");
		}
		return id;
	}    

	/**
	 * Returns a new UUID id, or null after a fail callback when the file does not decode as an
	 * image. The copy is written as id.txt, the thumbnail as idthumb.txt and the EXIF string as
	 * idmeta.txt, all under appDir/profileId/surveyId, and the attachment's filename points at the
	 * copy.
	 */
	String processImage(String selectedImagePath) throws IOException{

		final BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the dimensions and allocates no pixels; outWidth stays below 1
		// when the file cannot be decoded.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(selectedImagePath, options);
		String id = null;
		if (options.outWidth < 1) {
			imageFail("failed comressing");
		} else {

			// calculate file name     
			id =  UUID.randomUUID().toString();

			// copy to target folder
			FileUtils.copyFile(new File(selectedImagePath), 
					new File(Environment.getExternalStorageDirectory(), 
							MobiAuditApplication.getAppDir() + "/"+activity.profileId+"/" + activity.surveyId + "/" +id+".txt"));

			// create and copy thumbnail
			options.inSampleSize = AttachmentImageManager.calculateInSampleSize(options, imageThumbMaxWidth, imageThumbMaxHeight);
			// The second pass decodes pixels, using the sample size derived from the bounds just
			// measured and the thumbnail limits.
			options.inJustDecodeBounds = false;
			Bitmap bitmap = BitmapFactory.decodeFile(selectedImagePath, options);

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// Compresses to JPEG at quality 85; the whole thumbnail is held in memory before it is
			// written out.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 85, bos);

			FileOutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), MobiAuditApplication.getAppDir() + "/" +activity.profileId+"/" + activity.surveyId + "/"+id+"thumb.txt"));
			bos.writeTo(out);
			bos.flush();
			bos.close();
			out.flush();
			out.close();


			// add exif data
			String exifData = fetchExif(selectedImagePath);
			FileHelper.write(MobiAuditApplication.getAppDir() + "/"+activity.profileId+"/" + activity.surveyId + "/" +id+"meta.txt", exifData, false);
			
			// add to attachment manager
			InboxManager.getInstance().getInboxByProfile(activity.profileId).getSurveyById(activity.surveyId).setHasAttachments(true);
			AttachmentImageManager imageManager = AttachmentImageManager.getInstance();
			// The map for this profile and survey is loaded, the new entry is added under its
			// UUID, and the whole map is saved back.
			HashMap<String, AttachmentImage> images = imageManager.load(activity.profileId, activity.surveyId);
			AttachmentImage image = new AttachmentImage();
			image.setOriginalName(selectedImagePath.substring(selectedImagePath.lastIndexOf("/")+1));
			image.setDeleted(false);
			image.setFilename(activity.profileId+"/"+activity.surveyId+"/"+id+".txt");
			image.setId(id);
			// Links the attachment to the question given to openImageIntent, or to the restored
			// question id after a restart.
			image.setQid(imageQuestionId);
			image.setType("image");
			// A new attachment starts unsynced and not deleted.
			image.setSynced(false);
			images.put(id, image);

			imageManager.save(activity.profileId, activity.surveyId, images);
		}
		return id;

	}

	@SuppressLint("InlinedApi")
	private String fetchExif(String selectedImagePath) {
		// This text is returned as it stands if the file cannot be read, so the caller may get
		// plain text instead of an object.
		String exifData = "Data Unavailable";
		try {
			ExifInterface exif = new ExifInterface(selectedImagePath);
			exifData = "{";
			// The altitude fields are added only above GINGERBREAD; without them the object begins
			// with latitude.
			if(Build.VERSION.SDK_INT>Build.VERSION_CODES.GINGERBREAD)
			exifData += "\"altitude\": \"" + exif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE) + "\"," + 
					"\"altitudeRef\": \"" + exif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF) + "\",";
			
			// A missing tag shows up as the text null, while a missing latitude or longitude
			// becomes 0.0 through DMStoDecimal.
			exifData += "\"latitude\": \"" + DMStoDecimal(exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE)) + "\"," +
					"\"latitudeRef\": \"" + exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF) + "\"," +
					"\"longitude\": \"" + DMStoDecimal(exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE)) + "\"," +
					"\"longitudeRef\": \"" + exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF) + "\"," +
					"\"gpsDateStamp\": \"" + exif.getAttribute(ExifInterface.TAG_GPS_DATESTAMP) + "\"," +
					"\"gpsTimeStamp\": \"" + exif.getAttribute(ExifInterface.TAG_GPS_TIMESTAMP) + "\"," +
					"\"dateTime\": \"" + exif.getAttribute(ExifInterface.TAG_DATETIME) + "\"," +     
					"\"make\": \"" + exif.getAttribute(ExifInterface.TAG_MAKE) + "\"," +
					"\"model\": \"" + exif.getAttribute(ExifInterface.TAG_MODEL) + "\"," +
					"\"orientation\": \"" + exif.getAttribute(ExifInterface.TAG_ORIENTATION) + "\"" +
					"}";
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		return exifData;
	}

	/**
	 * Parses an EXIF "d/n,m/n,s/n" rational string, each part divided by its own denominator.
	 * Example: "40/1,26/1,462000/10000" gives 40 + 26/60 + 46.2/3600 ≈ 40.446167. A part without
	 * '/' throws, and the exception reaches imageResult's catch.
	 */
	private double DMStoDecimal(String degMinSec) {
		// A photo without GPS therefore reports 0.0, and only the separate Ref fields would show
		// that the value is absent.
		if (degMinSec == null) return 0;
		String d1 = degMinSec.substring(0, degMinSec.indexOf('/'));
		String d2 = degMinSec.substring(degMinSec.indexOf('/')+1, degMinSec.indexOf(','));
		String rest = degMinSec.substring(degMinSec.indexOf(',')+1, degMinSec.length());
		String m1 = rest.substring(0, rest.indexOf('/'));
		String m2 = rest.substring(rest.indexOf('/')+1, rest.indexOf(','));
		rest= rest.substring(rest.indexOf(',')+1, rest.length());
		String s1 = rest.substring(0, rest.indexOf('/'));
		String s2 = rest.substring(rest.indexOf('/')+1);

		// Only the degrees part is made absolute; minutes and seconds are added as they stand.
		return Math.abs(Float.parseFloat(d1)/Float.parseFloat(d2)) + ((Float.parseFloat(m1)/Float.parseFloat(m2))/60.0) + ((Float.parseFloat(s1)/Float.parseFloat(s2))/3600);
	}
	
	/**
	 * The win format takes the id and "image".
	 */
	public void returnFromActivity(int resultCode, Intent data) {
		// Any result other than RESULT_OK, including backing out of the chooser, is reported as
		// "user cancel".
		if (resultCode == Activity.RESULT_OK) {
			String id = imageResult(data);
			// A null id means imageFail has already run, so no win callback follows.
			if (id != null) {
				activity.loadUrl(String.format(Locale.US, imageCallBackWin, id, "image"));
			}
		} else {
			imageFail("user cancel");
		}
	}
	
	/**
	 * GetAudio keeps its own keys beside these.
	 */
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("GetImage.imageCallBackFail", imageCallBackFail);
		outState.putString("GetImage.imageCallBackWin", imageCallBackWin);
		outState.putString("GetImage.imageQuestionId", imageQuestionId);
	}

	/**
	 * Keys missing from the bundle leave the matching field null.
	 */
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		imageCallBackFail = savedInstanceState.getString("GetImage.imageCallBackFail");
		imageCallBackWin = savedInstanceState.getString("GetImage.imageCallBackWin");
		imageQuestionId = savedInstanceState.getString("GetImage.imageQuestionId");
	}

}
