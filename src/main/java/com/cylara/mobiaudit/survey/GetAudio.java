package com.cylara.mobiaudit.survey;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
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

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

/**
 * Records a sound or picks an existing one, then copies it into the survey folder under a random
 * UUID name. It writes a metadata file beside the copy, registers the file as an "audio"
 * attachment and reports the result by loading the caller's callback formats through the activity.
 */
public class GetAudio {
	private static final String TAG = GetAudio.class.getName();
	private Uri fileUri;
	public final static String DATE_FORMAT_NOW = "dd/MM/yyyy HH:mm:ss";
	public final static int MEDIA_TYPE_AUDIO = 9;
	String audioCallBackFail;
	String audioCallBackWin;
	String audioQuestionId;
	String audioLength;
	public SurveyActivity activity;
	public GetAudio() {}
	public GetAudio(SurveyActivity activity) {
		this.activity = activity;
	}
	
	/**
	 * The recorder is the chooser's main target and the audio picker is an extra choice. The
	 * result comes back under REQUEST_CODE_GETAUDIO. The callbacks and question id are kept here
	 * for returnFromActivity.
	 */
	void openAudioIntent(String getAudioCallBackWin, String getAudioCallBackFail, String questionId) {
		fileUri = null;
		audioCallBackFail=getAudioCallBackFail;
		audioCallBackWin = getAudioCallBackWin;
		audioQuestionId=questionId;
		List<Intent> audioIntents = new ArrayList<Intent>();

		Intent galleryIntent = new Intent();
		galleryIntent.setAction(Intent.ACTION_PICK);
		galleryIntent.setType("vnd.android.cursor.dir/audio");
		galleryIntent.setData(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
		
		Intent recorderIntent = new Intent();
		recorderIntent.setAction(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
		// Every recording goes to the same fixed file, so each new one overwrites the last.
		// processAudio copies it out before the next recording.
		fileUri = GetAudio.getOutputMediaFileUri(GetAudio.MEDIA_TYPE_AUDIO); 
		recorderIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
		audioIntents.add(galleryIntent); 

		Intent chooserIntent = Intent.createChooser(recorderIntent,activity.getString(R.string.title_getaudio_select_source));
		chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, audioIntents.toArray(new Parcelable[]{}));
		activity.startActivityForResult(chooserIntent, MobiAuditApplication.REQUEST_CODE_GETAUDIO);
	}


	/** Create a file Uri for saving an audio recording */
	public static Uri getOutputMediaFileUri(int type){
		return Uri.fromFile(getOutputMediaFile(type));
	}

	/** Create a File for saving an audio recording */
	private static File getOutputMediaFile(int type){
		// Returns null if the folder cannot be created or the type is not MEDIA_TYPE_AUDIO.
		File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "MobiAudit");

		// Create the storage directory if it does not exist
		if (! mediaStorageDir.exists()){
			if (! mediaStorageDir.mkdirs()){
				return null;
			}
		}

		// Create a media file name
		File mediaFile;
		if (type == MEDIA_TYPE_AUDIO) {
			mediaFile = new File(mediaStorageDir.getPath() + File.separator + "My_Recording.3gp");
		} else {
			return null;
		}

		return mediaFile;
	}

	
	/**
	 * audioCallBackFail is a format string whose one %s receives the message. Without a callback
	 * the failure is only logged.
	 */
	void audioFail(String message) {
		if (audioCallBackFail != null) {
			activity.loadUrl(String.format(Locale.US, audioCallBackFail, message));
		} else {
			Log.e(TAG, "audioFail: " + message);
		}
	}
	/**
	 * Path resolution order: with no intent, or an intent without data, the fixed recording file
	 * is used. fileUri is not saved in the bundle, so it is rebuilt first after a restart, which
	 * works because the path is fixed. With a content URI, the DATA column gives
	 * the path, and the URI's own path is used when the provider returns no cursor. Returns the new
	 * attachment id, or null after reporting a failure.
	 */
	public String audioResult(Intent data) {
		String id = null;
		final String selectedAudioPath;
		if (fileUri == null) {
			fileUri = GetAudio.getOutputMediaFileUri(GetAudio.MEDIA_TYPE_AUDIO);
		}
		if (data == null) {
			selectedAudioPath =  fileUri.getPath(); 
		} else {
			Uri selectedAudioUri = data.getData();

			if (selectedAudioUri == null) {
				selectedAudioPath =  fileUri.getPath();
			} else {
				String[] filePathColumn = { MediaStore.Audio.Media.DATA };

				Cursor cursor = activity.getContentResolver().query(selectedAudioUri,filePathColumn, null, null, null);
				if (cursor == null) {

					selectedAudioPath =  selectedAudioUri.getPath();
				} else {
					// Only the first row is read. A null path from it ends in "no audio selected"
					// below.
					cursor.moveToFirst();
					selectedAudioPath = cursor.getString(0);
					cursor.close();
				}
			}
		}
		if (selectedAudioPath != null) {
			try {
				id = processAudio(selectedAudioPath);
			} catch (Exception e) {
				e.printStackTrace();
				audioFail("something strange happened");
			}
		} else {
			audioFail("no audio selected");
		}
		return id;
	}    

	@SuppressLint("NewApi")
	public String fetchMeta(String filePath, long fileSize) {
		boolean gotExif = false;
		String ret = "{}";
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
			try {
				MediaMetadataRetriever retriever = new MediaMetadataRetriever();
				retriever.setDataSource(filePath);
				String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
				if (duration == null) {
					duration = audioLength;
				} else {
					audioLength = duration;
				}
				String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
				if (title == null) {
					title = filePath.substring(filePath.lastIndexOf("/")+1);
				}

				String date = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
				if (date == null) {
					Calendar c = Calendar.getInstance();
					SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT_NOW,Locale.US);
					date = df.format(c.getTime());
				}
				ret =  "{" + 
						"\"date\": \"" + date + "\"," +
						"\"duration\": \"" + duration + "\"," +
						"\"mimetype\": \"" + retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE) + "\"," +
						"\"title\": " + JSONObject.quote(title) + "," +
						"\"size\": \"" + fileSize + "\"" +
						"}";
				gotExif = true;
				retriever.release();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Used on SDK below 10 or when the retriever throws. This form has no mimetype.
		if (!gotExif) {
			Calendar c = Calendar.getInstance();
			SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT_NOW,Locale.US);
			String formattedDate = df.format(c.getTime());
			ret =  "{" + 
					"\"date\": \"" + formattedDate + "\"," +
					"\"duration\": \"" + audioLength + "\"," +
					"\"title\": " + JSONObject.quote(filePath.substring(filePath.lastIndexOf("/")+1)) + "," +
					"\"size\": \"" + fileSize + "\"" +
					"}";
		}
		return ret;
	}
	
	/**
	 * The id must be present in the survey's attachment list. The metadata path is the stored file
	 * name with ".txt" replaced by "meta.txt", e.g. "p/s/abc.txt" becomes "p/s/abcmeta.txt", which
	 * matches what processAudio writes. An unreadable file yields "{}".
	 */
	public String getMeta(String id) {
		HashMap<String, AttachmentImage> audioList = AttachmentImageManager.getInstance().load(activity.profileId, activity.surveyId);
		AttachmentImage audio = audioList.get(id);
		String meta = FileHelper.read(MobiAuditApplication.getAppDir() + audio.getFilename().replace(".txt", "meta.txt"));
		if (meta == null) {
			meta = "{}";
		}
		return meta;
	}
	
	/**
	 * The UUID is the copy's file name, the attachment id and the map key. The size comes from the
	 * source file, and the survey is flagged as having attachments before the entry is saved.
	 */
	String processAudio(String filePath) throws IOException{

		// calculate file name     
		String fileName =  UUID.randomUUID().toString();

		// copy to target folder
		FileUtils.copyFile(new File(filePath), 
				new File(Environment.getExternalStorageDirectory(), 
						MobiAuditApplication.getAppDir() + "/"+activity.profileId+"/" + activity.surveyId + "/" +fileName+".txt"));

		long fileSize = FileHelper.getFileSize(filePath);
		// add metadata
		String exifData = fetchMeta(filePath, fileSize);
		FileHelper.write(MobiAuditApplication.getAppDir() + "/"+activity.profileId+"/" + activity.surveyId + "/" +fileName+"meta.txt", exifData, false);

		// add to attachment manager
		InboxManager.getInstance().getInboxByProfile(activity.profileId).getSurveyById(activity.surveyId).setHasAttachments(true);
		AttachmentImageManager audioManager = AttachmentImageManager.getInstance();
		HashMap<String, AttachmentImage> audios = audioManager.load(activity.profileId, activity.surveyId);
		AttachmentImage audio = new AttachmentImage();
		audio.setOriginalName(filePath.substring(filePath.lastIndexOf("/")+1));
		audio.setDeleted(false);
		audio.setFilename(activity.profileId+"/"+activity.surveyId+"/"+fileName+".txt");
		audio.setId(fileName);
		audio.setQid(audioQuestionId);
		audio.setType("audio");
		audio.setSynced(false);
		audios.put(fileName, audio);

		audioManager.save(activity.profileId, activity.surveyId, audios);

		return fileName;

	}
	
	/**
	 * audioLength must be set before audioResult, because fetchMeta falls back to it. The win
	 * format takes two %s: the id and "audio". A null id sends no win callback, since the failure
	 * was already reported.
	 */
	public void returnFromActivity(int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			CharSequence length = data != null ? data.getCharSequenceExtra("length") : null;
			if (length != null) {
				audioLength = length.toString();
			} else {
				audioLength = "00:00";
			}
			String id = audioResult(data);
			if (id != null) {
				activity.loadUrl(String.format(Locale.US, audioCallBackWin, id, "audio"));
			}
		} else {
			audioFail("user cancel");
		}
	}
	
	/**
	 * The keys carry the "GetAudio." prefix, so they sit beside GetImage's in one bundle.
	 */
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("GetAudio.audioCallBackFail", audioCallBackFail);
		outState.putString("GetAudio.audioCallBackWin", audioCallBackWin);
		outState.putString("GetAudio.audioQuestionId", audioQuestionId);
	}

	public void onRestoreInstanceState(Bundle savedInstanceState) {
		audioCallBackFail = savedInstanceState.getString("GetAudio.audioCallBackFail");
		audioCallBackWin = savedInstanceState.getString("GetAudio.audioCallBackWin");
		audioQuestionId = savedInstanceState.getString("GetAudio.audioQuestionId");
	}
}
