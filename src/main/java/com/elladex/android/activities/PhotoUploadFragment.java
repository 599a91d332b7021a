/*
 * Lets the user take or pick a photo, shows it rotated and scaled, and shares it in two steps: a
 * Facebook Graph post to the user's photos, then a Base64 JPEG post to the loyalty web service
 * with the place, location, caption and consent. Clicks go through locationCheck, then sharePhoto,
 * and the Graph callback starts the AsyncEllaDexUploadPhoto task. Its onPostExecute writes the
 * outcome into the second layout. The loyalty action, place id, consent setting, photo URI and
 * current layout survive recreation through the saved-state bundle, with runner and settings
 * values as fallbacks.
 */
package com.elladex.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.elladex.android.Constants;
import com.elladex.android.Globals;
import com.elladex.android.R;
import com.elladex.android.EllaDexRunner;
import com.elladex.android.WebServiceHandler;
import com.elladex.android.entities.GenericLoyaltyResponse;
import com.elladex.android.entities.LoyaltyAction;
import com.elladex.android.enums.AccountProvider;
import com.elladex.android.enums.LoyaltyActionType;
import com.elladex.android.enums.LoyaltyUserActionStatus;
import com.elladex.android.enums.UserConsent;
import com.elladex.android.helpers.AppSettings;
import com.elladex.android.helpers.AsyncTaskResult;
import com.elladex.android.helpers.GPSTracker;
import com.elladex.android.helpers.Message;
import com.elladex.android.helpers.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

public class PhotoUploadFragment extends Fragment {
	private static final String TAG = "PhotoUploadFragment";
	/**
	 * Checked with containsAll against the active session's permissions in sharePhoto, and passed
	 * as-is to the new-permissions request when any are missing.
	 */
	private static final List<String> PERMISSIONS = Arrays.asList("publish_actions");
    
    /**
     * Assigned only inside the Graph upload callback, so it stays null until a share reaches that
     * point; onDestroyView cancels it only while it is running.
     */
    private AsyncEllaDexUploadPhoto mAsyncUploadPhoto;
    
	/**
	 * Each key is written in onSaveInstanceState and read back in onCreateView or
	 * onActivityCreated; the place id, photo URI and loyalty action are written only when
	 * non-null.
	 */
	private static final String STATE_FB_PLACE_ID = "FBPlaceId";
	private static final String STATE_CURRENT_PHOTO_URI = "CurrentPhotoUri";
	private static final String STATE_HAS_PHOTO = "HasPhoto";
	private static final String STATE_CURRENT_LAYOUT = "CurrentLayout";
	private static final String STATE_LOYALTY_ACTION = "LoyaltyAction";
	private static final String STATE_ASK_CONSENT_PHOTO = "AskConsentPhoto";
	
	private String fbPlaceId;
	private GPSTracker gps;
	/**
	 * A pair of 0.0 values stands for "no location": locationCheck sets both to 0.0 when GPS is
	 * unavailable, and the background upload sends whatever these hold.
	 */
	private double latitude = 0;
	private double longitude = 0;
	/**
	 * The caption, consent and appContext are captured on the main thread in sharePhoto, before
	 * the request starts, because the background task reads them later rather than reading the
	 * views or getActivity().
	 */
	private String caption;
	private UserConsent consent;
	private Context appContext;
	
    private TextView topTextView;
    private Button takePhotoButton;
    private Button choosePhotoButton;
    private ImageView photoImageView;
    private TextView consentText;
    private CheckBox consentCheckBox;
    private Button shareButton;
    private TextView pointsTextView;
    private EditText captionEditText;
    private TextView resultTextView; 
    private Button resultSubmitButton;
	private ProgressDialog progressDialog		;
	/**
	 * Set by setPic before decoding, and read back by sharePhoto to build the bitmap for upload.
	 */
	private Uri mCurrentPhotoUri;
	/**
	 * Must be non-null before onSaveInstanceState unboxes it with putBoolean; resetUI, which runs
	 * in onCreateView, assigns false first, and setPic sets it to true only after a successful
	 * decode.
	 */
	private Boolean mHasPhoto;
	/**
	 * Chosen in onActivityCreated; showPhoto and sharePhoto both branch on it, so it must be set
	 * before either runs.
	 */
	private Boolean mAskConsentPhoto;
	private LoyaltyAction loyaltyAction;
	/**
	 * Holds the layout id last passed to showHideViews, so the same layout is shown again after
	 * recreation.
	 */
	private int mCurrentView;
	
	/**
	 * onActivityResult routes by these codes; any other code, including REAUTH_ACTIVITY_CODE, goes
	 * to the active Facebook session.
	 */
	private static final int IMAGE_FILE = 2;
	private static final int CAMERA_ACTIVITY = 1;
	private static final int REAUTH_ACTIVITY_CODE = 100;

	/**
	 * Binds the views, wires the three buttons, resets the form, resolves the loyalty action and
	 * starts the GPS tracker. Layout switching and photo restore wait for onActivityCreated,
	 * because showHideViews needs getView().
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_photoupload, container, false);
        topTextView = (TextView) view.findViewById(R.id.photoupload_l1_txtTop);
        photoImageView = (ImageView) view.findViewById(R.id.photoupload_l1_image);
        captionEditText = (EditText) view.findViewById(R.id.photoupload_l1_txtCaption);
        takePhotoButton = (Button) view.findViewById(R.id.photoupload_l1_btnTakePhoto);
        choosePhotoButton = (Button) view.findViewById(R.id.photoupload_l1_btnChoosePhoto);
        consentText = (TextView) view.findViewById(R.id.photoupload_l1_txtConsent);
        consentCheckBox = (CheckBox) view.findViewById(R.id.photoupload_l1_chkConsent);
        shareButton = (Button) view.findViewById(R.id.photoupload_l1_btnSharePhoto);
        pointsTextView = (TextView) view.findViewById(R.id.photoupload_l1_txtPoints);
        resultTextView = (TextView) view.findViewById(R.id.photoupload_l2_txtMessage);
        resultSubmitButton = (Button) view.findViewById(R.id.photoupload_l2_btnSubmit);
        
        takePhotoButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				dispatchTakePictureIntent(CAMERA_ACTIVITY);
			}        	
        });
        
        choosePhotoButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				dispatchChoosePictureIntent(IMAGE_FILE);
			}        	
        });
        
        shareButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
		        locationCheck();
			}
        });
    	
        // Runs before any state is restored, so the form starts with no photo shown and mHasPhoto
        // set to false.
        resetUI();

        // Saved state wins over the runner's list; if neither yields an action, loyaltyAction
        // stays null and the points line is hidden.
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_LOYALTY_ACTION)) {
			loyaltyAction = savedInstanceState.getParcelable(STATE_LOYALTY_ACTION);
			Log.d(TAG, "LoyaltyAction retrieved from state:" + (loyaltyAction == null ? "null" : "not null") );
		} else if (EllaDexRunner.getInstance().getLoyaltyActions() != null){
			loyaltyAction = LoyaltyAction.FilterLoyaltyActionByLoyaltyActionTypeId(EllaDexRunner.getInstance().getLoyaltyActions(), LoyaltyActionType.PHOTO_UPLOAD.getCode());
			Log.d(TAG, "LoyaltyAction retrieved from globals:" + (loyaltyAction == null ? "null" : "not null") );
		} 
        
        
    	if (loyaltyAction != null){
    		pointsTextView.setText(loyaltyAction.PointsText);
    		pointsTextView.setVisibility(View.VISIBLE);
    	} else {
    		pointsTextView.setVisibility(View.GONE);
    	}
    	
    	resultSubmitButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				showHideViews(R.id.photoupload_l1);
			}
        });
    	
        // One tracker per view, stopped in onDestroyView; if no location can be had, the user is
        // offered the location settings right away.
        gps = new GPSTracker(getActivity());
        
        if (!gps.canGetLocation()) {
            gps.showSettingsAlert();
        }

    	return view;
	}

	/**
	 * The order matters: the layout is restored first, then the place id and consent setting, then
	 * the photo URI. showPhoto runs last because it reads mAskConsentPhoto and needs the URI
	 * restored just above.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.d(TAG, "onActivityCreated: savedInstanceState "+ (savedInstanceState == null ? "null" : "not null"));
		setupUI(getView().findViewById(R.id.photoupload_parent));
		
        //set screen
		if (savedInstanceState != null && savedInstanceState.containsKey(STATE_CURRENT_LAYOUT)){
        	showHideViews(savedInstanceState.getInt(STATE_CURRENT_LAYOUT));
        } else {
        	showHideViews(R.id.photoupload_l1);
        }
        
		if (savedInstanceState != null && savedInstanceState.containsKey(STATE_FB_PLACE_ID)) {
			fbPlaceId = savedInstanceState.getString(STATE_FB_PLACE_ID);
			Log.d(TAG, "FBPlaceId retrieved from state: "+fbPlaceId);
		} else {
			fbPlaceId = EllaDexRunner.getInstance().getFBPlaceId();
			Log.d(TAG, "FBPlaceId retrieved from globals: "+fbPlaceId);
		}

		if (savedInstanceState != null && savedInstanceState.containsKey(STATE_ASK_CONSENT_PHOTO)) {
			mAskConsentPhoto = savedInstanceState.getBoolean(STATE_ASK_CONSENT_PHOTO);
			Log.d(TAG, "AskConsentPhoto retrieved from state: "+mAskConsentPhoto);
		} else {
			mAskConsentPhoto = AppSettings.getAskConsentPhoto();
			Log.d(TAG, "AskConsentPhoto retrieved from globals: "+mAskConsentPhoto);
		}
		
		if (savedInstanceState != null && savedInstanceState.containsKey(STATE_CURRENT_PHOTO_URI)){
			mCurrentPhotoUri = savedInstanceState.getParcelable(STATE_CURRENT_PHOTO_URI);
        	Log.d(TAG, "mCurrentPhotoUri retrieved from state: "+mCurrentPhotoUri.toString());
        }
		
		// The photo is decoded again from the saved URI, since bitmaps are not kept in the bundle;
		// this relies on the URI having been restored in the step before.
		if (savedInstanceState != null && savedInstanceState.containsKey(STATE_HAS_PHOTO) && savedInstanceState.getBoolean(STATE_HAS_PHOTO)){
        	showPhoto(mCurrentPhotoUri);
        }
        
	}
	
	/**
	 * cancel(true) may interrupt the background post; onPostExecute then skips its UI work because
	 * isCancelled() is true.
	 */
	@Override
	public void onDestroyView(){
		if (mAsyncUploadPhoto != null && mAsyncUploadPhoto.getStatus() == AsyncTask.Status.RUNNING)
			mAsyncUploadPhoto.cancel(true);
		// The progress dialog goes with the view too: a cancelled upload's onPostExecute leaves it open.
		if (progressDialog != null){
			progressDialog.dismiss();
			progressDialog = null;
		}
		if (gps != null){
			gps.stopUsingGPS();
		}
		super.onDestroyView();
	}
	
	/**
	 * Camera and gallery results are handled here; every other request code is passed to the
	 * Facebook session, which is how the publish-permission request comes back.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult");
        switch(requestCode) { 
        case CAMERA_ACTIVITY:
        	handleTakePictureIntent(resultCode, data);
        	break;
        case IMAGE_FILE:
        	handleChoosePictureIntent(resultCode, data);
        	break;
        default:
            Session.getActiveSession().onActivityResult(getActivity(), requestCode, resultCode, data);
            break;
        } 
	}
	
	/**
	 * Null fields are left out, so restore falls back to the runner or settings for them. The
	 * layout, photo flag and consent flag are always written.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		Log.d(TAG, "onSaveInstanceState");
		if (loyaltyAction != null)
			outState.putParcelable(STATE_LOYALTY_ACTION, loyaltyAction);
		if (fbPlaceId != null)
			outState.putString(STATE_FB_PLACE_ID, fbPlaceId);
		if (mCurrentPhotoUri != null)
			outState.putParcelable(STATE_CURRENT_PHOTO_URI, mCurrentPhotoUri);
		outState.putInt(STATE_CURRENT_LAYOUT, mCurrentView);
		outState.putBoolean(STATE_HAS_PHOTO, mHasPhoto);
		outState.putBoolean(STATE_ASK_CONSENT_PHOTO, mAskConsentPhoto);
	    super.onSaveInstanceState(outState);
	}
	
    /**
     * Walks the view tree recursively and gives every view except EditText a touch listener that
     * hides the keyboard. Returning false lets the touch still reach the view's own handling.
     */
    public void setupUI(View view) {

        //Set up touch listener for non-text box views to hide keyboard.
        if(!(view instanceof EditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                	Utils.hideSoftKeyboard(getActivity());
                    return false;
                }
            });
        }

        //If a layout container, iterate over children and seed recursion.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                setupUI(innerView);
            }
        }
    }

	/**
	 * Only two layouts exist: an id matching neither hides both. The id is stored so it can be
	 * saved.
	 */
	private void showHideViews(int viewToShow){
		View l1 = getView().findViewById(R.id.photoupload_l1);
		View l2 = getView().findViewById(R.id.photoupload_l2);
		l1.setVisibility(R.id.photoupload_l1 == viewToShow ? View.VISIBLE : View.GONE);
		l2.setVisibility(R.id.photoupload_l2 == viewToShow ? View.VISIBLE : View.GONE);
		mCurrentView = viewToShow;
	}
	
	/**
	 * A resultCode of 0 is Activity.RESULT_CANCELED and shows a toast; any other non-OK code is
	 * ignored.
	 */
	private void handleTakePictureIntent(int resultCode, Intent data){
        if (resultCode == Activity.RESULT_OK) {
            Uri selectedImageUri = data.getData();    
            // Given no EXTRA_OUTPUT, a camera app may return only a thumbnail in the "data" extra; it
            // is kept in a file so that it shows and uploads as a chosen photo does.
            if (selectedImageUri == null) {
            	// A fixed file name in the cache directory, so each new thumbnail overwrites the
            	// last.
            	File thumbnail = new File(getActivity().getCacheDir(), "camera.jpg");
            	try {
            		FileOutputStream out = new FileOutputStream(thumbnail);
            		((Bitmap) data.getExtras().get("data")).compress(Bitmap.CompressFormat.JPEG, 100, out);
            		out.close();
            	} catch (IOException e) {
            		e.printStackTrace();
            	}
            	// A file URI works with the content resolver used by setPic and the upload path,
            	// just as a gallery content URI does.
            	selectedImageUri = Uri.fromFile(thumbnail);
            }
            showPhoto(selectedImageUri);
        }else if(resultCode==0){
            Toast.makeText(getActivity(), "CANCELLED ",Toast.LENGTH_LONG).show();
        }
	}

	/**
	 * The picker returns a content URI in getData(), which is shown directly.
	 */
	private void handleChoosePictureIntent(int resultCode, Intent data){
        if (resultCode == Activity.RESULT_OK) {
            Uri selectedImageUri = data.getData();    
            showPhoto(selectedImageUri);
        }else if(resultCode==0){
            Toast.makeText(getActivity(), "CANCELLED ",Toast.LENGTH_LONG).show();
        }
	}

    /**
     * Two checks, each ending with the same alert: the device must have a camera, and some app
     * must handle ACTION_IMAGE_CAPTURE. No output URI is given, so the result is handled by
     * handleTakePictureIntent.
     */
    private void dispatchTakePictureIntent(int actionCode) {
    	
        if (!getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
        	Message.showAlert(getActivity(), R.string.photoupload_dialog_no_camera_title, R.string.photoupload_dialog_no_camera_message);
        	return;
        }

        if (!Utils.isIntentAvailable(getActivity(), MediaStore.ACTION_IMAGE_CAPTURE)) {
        	Message.showAlert(getActivity(), R.string.photoupload_dialog_no_camera_title, R.string.photoupload_dialog_no_camera_message);
        	return;
        }
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		startActivityForResult(takePictureIntent, actionCode);            
    }

    /**
     * Wrapped in a chooser so the user picks the gallery app; the result comes back under
     * IMAGE_FILE.
     */
    private void dispatchChoosePictureIntent(int actionCode) {
        Intent choosePictureIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        choosePictureIntent.setType("image/*");
        startActivityForResult(Intent.createChooser(choosePictureIntent, "Select File"),actionCode);        	
    }
    
    /**
     * Switches the form into the "photo chosen" state, choosing the explicit checkbox or the
     * implicit consent text from mAskConsentPhoto. It then decodes the image; if decoding fails
     * with IOException, the form goes back to its empty state and an alert is shown.
     */
    private void showPhoto(Uri imageUri){
        photoImageView.setVisibility(View.VISIBLE);
        shareButton.setVisibility(View.VISIBLE);
        captionEditText.setVisibility(View.VISIBLE);
        consentText.setVisibility(View.VISIBLE);
        topTextView.setVisibility(View.GONE);
        if (mAskConsentPhoto){
        	consentCheckBox.setVisibility(View.VISIBLE);
        	consentText.setText(R.string.photoupload_consent_label_explicit);
        } else {
        	consentCheckBox.setVisibility(View.GONE);
        	consentText.setText(R.string.photoupload_consent_label_implicit);
        }
        takePhotoButton.setText(R.string.photoupload_retake_button);
        
        try {
			setPic(getActivity(), photoImageView, imageUri);
		} catch (IOException e) {
			e.printStackTrace();
			resetUI();
			Message.showUnableToProcessRequestAlert(getActivity());
		}
        
    }
    
    /**
     * Decodes in two passes: first bounds only, to learn the photo width, then the real decode
     * with subsampling. The result is rotated by the MediaStore orientation before it is
     * displayed.
     */
    private void setPic(Context context, ImageView imageView, Uri imageUri) throws IOException {

    	Log.d(TAG, "setPic: ImageUti="+imageUri);
    	mCurrentPhotoUri = imageUri;

    	// Get the dimensions of the View
        int targetW = imageView.getWidth();
        
        InputStream inputStream = context.getContentResolver().openInputStream(imageUri);
		BitmapFactory.Options bmOptions = new BitmapFactory.Options();
	    bmOptions.inJustDecodeBounds = true;
	    BitmapFactory.decodeStream(inputStream, null, bmOptions);
	    inputStream.close();

        // Only widths are compared; the height plays no part in the scale.
        int photoW = bmOptions.outWidth;
        
    	DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int width = displaymetrics.widthPixels;

        // Determine how much to scale down the image
        if (targetW == 0)
        	targetW = width;

        // Integer division, for example a 3264-pixel photo in a 1080-pixel view gives 3, which the
        // decoder rounds down to a power of two, 2. A photo narrower than the view gives 0, which
        // means no subsampling.
        int scaleFactor = photoW/targetW;

        // Decode the image file into a Bitmap sized to fill the view
        bmOptions.inJustDecodeBounds = false;
        bmOptions.inSampleSize = scaleFactor;

    	inputStream = context.getContentResolver().openInputStream(imageUri);
        Bitmap decodedBitmap = BitmapFactory.decodeStream(inputStream, null, bmOptions);
	    inputStream.close();
	    // decodeStream returns null for data it cannot read, which is turned into IOException so
	    // showPhoto's error path handles it.
	    if (decodedBitmap == null) throw new IOException("Unable to decode " + imageUri);

	    // For example, an orientation of 90 rotates the bitmap a quarter turn clockwise; 0 leaves
	    // it as decoded.
	    int orientation = getOrientation(context, imageUri);
	    Matrix matrix = new Matrix();
	    matrix.postRotate(orientation);
	    
	    // Filtering is on, so rotated pixels are smoothed.
	    Bitmap correctBmp = Bitmap.createBitmap(decodedBitmap, 0, 0, decodedBitmap.getWidth(), decodedBitmap.getHeight(), matrix,true);
	    imageView.setImageBitmap(correctBmp);
	    mHasPhoto = true;
    }

    /**
     * Returns the MediaStore orientation in degrees, or 0 (no rotation) when the query returns no
     * cursor or anything other than exactly one row.
     */
    public static int getOrientation(Context context, Uri photoUri) {
        Cursor cursor = context.getContentResolver().query(photoUri,
                new String[] { MediaStore.Images.ImageColumns.ORIENTATION }, null, null, null);
        if (cursor == null) return 0;

        try {
	        if (cursor.getCount() != 1) {
	            return 0;
	        }
	
	        // Moves to the only row; column 0 is the single ORIENTATION column asked for in the
	        // projection.
	        cursor.moveToFirst();
	        return cursor.getInt(0);
        }
        finally{
        	// Runs on both returns, so the cursor is closed even when the row count check exits
        	// early.
        	cursor.close();
        }
    }
    
	/**
	 * Reads the current location, or 0.0/0.0 when none is available. A warning dialog with cancel
	 * and continue appears only when there is no location and the loyalty action is worth points;
	 * otherwise it shares at once. Cancel ends the flow with nothing sent.
	 */
	private void locationCheck(){
        if(gps.canGetLocation()){
            latitude = gps.getLatitude();
            longitude = gps.getLongitude();
            Log.d(TAG,"Location is Lat:" + latitude + " Lng:" + longitude);
        }else{
            latitude = 0.0;
            longitude = 0.0;
            Log.d(TAG,"No location available");
        }
		if (latitude == 0.0 && longitude == 0.0 && loyaltyAction != null && loyaltyAction.Points > 0){
			AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(getActivity());
			dlgAlert.setMessage(R.string.alert_no_location_message);
			dlgAlert.setTitle(R.string.alert_no_location_title);
			dlgAlert.setNegativeButton(R.string.alert_button_cancel, new DialogInterface.OnClickListener() {
			  public void onClick(DialogInterface dialog, int which) {
			    	dialog.cancel();
			  }
			});
			dlgAlert.setPositiveButton(R.string.alert_button_continue, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					sharePhoto();
				  }
			});
			AlertDialog dlg = dlgAlert.create();
			dlg.show();
		} else {
			sharePhoto();
		}
	}
	
	/**
	 * Shares only with an open session holding every permission in PERMISSIONS. When one is
	 * missing, it asks for publish permissions and returns without uploading. Otherwise it shows a
	 * progress dialog, builds the scaled bitmap, and posts it to the Graph API; the callback then
	 * starts the loyalty upload.
	 */
	private void sharePhoto() {
        if (EllaDexRunner.getInstance().getFB().isSessionOpen(getActivity(), true, true)) {
	       	List<String> permissions = Session.getActiveSession().getPermissions();
	    	if (!permissions.containsAll(PERMISSIONS)) {
	    		requestPublishPermissions(Session.getActiveSession());
	    	} else {
				// Not cancelable; it is dismissed on the bitmap failure path below, in
				// onPostExecute, or in onDestroyView.
				progressDialog = ProgressDialog.show(getActivity(), "", getActivity().getResources().getString(R.string.photoupload_progress_dialog_text), true);

				Bitmap rotatedAndScaledBitmap;
				try {
					// If this throws, the progress dialog is closed, an alert says so and nothing is sent.
					rotatedAndScaledBitmap = Utils.getRotatedAndScaledBitmap(getActivity(), mCurrentPhotoUri, Constants.MAX_PHOTO_DIMENSION);
				} catch (IOException e) {
					e.printStackTrace();
					progressDialog.dismiss();
					progressDialog = null;
					Message.showAlert(getActivity(), R.string.photoupload_dialog_error_title, R.string.photoupload_dialog_error_message);
					return;
				}
				// Copied into a final local so the anonymous callback can use it.
				final Bitmap origBmp = rotatedAndScaledBitmap;
				
                // The callback does not inspect the Graph response: the loyalty upload starts
                // however the Graph request ended. The bitmap is compressed at quality 90,
                // Base64-encoded, recycled, and the string goes to the background task.
                Request.Callback uploadPhotoCallback = new Request.Callback() {          
		                    @Override
		                    public void onCompleted(Response response) {
		                        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();  
		                        origBmp.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
		                        byte[] byteArray = outputStream.toByteArray(); 
		                        String encodedImage = Base64.encodeToString(byteArray, Base64.DEFAULT);
		                        // Recycled only after encoding, because the Graph request that
		                        // carried it has already finished when this callback runs.
		                        origBmp.recycle();
		                        
		                        mAsyncUploadPhoto = new AsyncEllaDexUploadPhoto()
		        						;
		                    	mAsyncUploadPhoto.execute(encodedImage);	                    			
                    }
                };
                
                // save caption as it will get cleared on reset
                caption = captionEditText.getText().toString();
                
                // With explicit consent asked, an unchecked box records DENIED rather than
                // skipping the upload; without it, consent is IMPLIED.
                if (mAskConsentPhoto){
                	consent = consentCheckBox.isChecked() ? UserConsent.EXPLICIT : UserConsent.DENIED;
                } else {
                	consent = UserConsent.IMPLIED;
                }
                // The upload may start after the user has left the screen, when getActivity() is null.
                appContext = getActivity().getApplicationContext();
                
                // The same bitmap, place id and caption go to the Graph API under "picture",
                // "place" and "caption".
                Bundle params = new Bundle();
                params.putParcelable("picture", origBmp);
                params.putString("place", fbPlaceId);
                params.putString("caption", caption);

                // Posts to the current user's photos; RequestAsyncTask runs the request off the
                // main thread and calls the callback when it completes.
                Request request = new Request(Session.getActiveSession(), "me/photos", params, HttpMethod.POST, uploadPhotoCallback);
                        
                RequestAsyncTask task = new RequestAsyncTask(request);
                task.execute();
	    	}
	    }
    }

	/**
	 * Does nothing when the session is null. The result returns through onActivityResult with
	 * REAUTH_ACTIVITY_CODE and is passed to the session there.
	 */
	private void requestPublishPermissions(Session session) {
        if (session != null) {
                Session.NewPermissionsRequest newPermissionsRequest
                        = new Session.NewPermissionsRequest(this, PERMISSIONS)
                        .setRequestCode(REAUTH_ACTIVITY_CODE);
                session.requestNewPublishPermissions(newPermissionsRequest);
        }
	}
	
	/**
	 * Returns the form to its "no photo" state and clears the caption, but leaves mCurrentPhotoUri
	 * and the visible layout as they are.
	 */
	private void resetUI(){
        topTextView.setVisibility(View.VISIBLE);
        photoImageView.setVisibility(View.GONE);
        shareButton.setVisibility(View.GONE);
        captionEditText.setVisibility(View.GONE);
        captionEditText.setText("");
        consentText.setVisibility(View.GONE);
        consentCheckBox.setVisibility(View.GONE);
        takePhotoButton.setText(R.string.photoupload_take_button);
        mHasPhoto = false;
	}
	
	/**
	 * Posts the Base64 photo to the loyalty web service off the main thread. Any exception is
	 * wrapped in the result instead of thrown, so onPostExecute can tell failure from success.
	 */
	private class AsyncEllaDexUploadPhoto extends AsyncTask<String, Integer, AsyncTaskResult<GenericLoyaltyResponse>> {

	    @Override
	    protected AsyncTaskResult<GenericLoyaltyResponse> doInBackground(String... params) {
	    	
	    	AsyncTaskResult<GenericLoyaltyResponse> result;
	        // Uses the application context captured in sharePhoto, because the fragment may be
	        // detached by the time this runs.
	        WebServiceHandler ws = new WebServiceHandler(appContext);
	        GenericLoyaltyResponse loyaltyResponse = null;
	        try {
	        	// Sends the Base64 string from execute() together with the location, caption and
	        	// consent captured earlier.
	        	loyaltyResponse = ws.PostPhoto(AccountProvider.FACEBOOK,
	        			fbPlaceId,
	        			AccountProvider.FACEBOOK, 
	        			Globals.FBUser.getId(), 
	        	        params[0], 
	        	        latitude, 
	        	        longitude, 
	        	        caption, 
	        	        consent );
	        	result = new AsyncTaskResult<GenericLoyaltyResponse>(loyaltyResponse);
	        } catch (Exception ex){
	        	result = new AsyncTaskResult<GenericLoyaltyResponse>(ex);
	        }
	        return result;
	    }

	    @Override
	    protected void onPostExecute(AsyncTaskResult<GenericLoyaltyResponse> result) {
	    	// After onDestroyView cancels the task, nothing here runs, so no views of the
	    	// destroyed layout are touched.
	    	if (!isCancelled()) {
	    		if (progressDialog != null){
	    			progressDialog.dismiss();
	    			progressDialog = null;
	    		}
	    		
	    		// Only shows dialogs and results while attached.
	    		Activity activity = getActivity();
	    		if (activity != null){
			    	if (result.getError() != null){
			    		AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(activity);
			    		dlgAlert.setMessage(R.string.photoupload_dialog_error_message);
			    		dlgAlert.setTitle(R.string.photoupload_dialog_error_title);
			    		dlgAlert.setPositiveButton(R.string.alert_button_ok, null);
			    		dlgAlert.setCancelable(true);
			    		dlgAlert.create().show();
	 		    	} else {
	 		    		GenericLoyaltyResponse realResult = result.getResult();
	 		    		String message = "";
				    	// Success with points picks a message from the status: VALID or PENDING
				    	// give the point count with a plural "s" unless it is 1 (so 5 gives "5"
				    	// and "s"); any other status gives the no-points text.
				    	if (realResult.LoyaltyResponseCode == 0 && realResult.getMyPointsEarned()>0){
				    		if (realResult.getMyPointsStatus() == LoyaltyUserActionStatus.VALID ){
					    		message = activity.getString(
				    						R.string.photoupload_result_points_valid,
				    						String.valueOf(realResult.getMyPointsEarned()),
				    			    		realResult.getMyPointsEarned() == 1 ? "" : "s"
				    						);    					
				    		} else if (realResult.getMyPointsStatus() == LoyaltyUserActionStatus.PENDING){
					    		message = activity.getString(
				    						R.string.photoupload_result_points_pending,
				    						String.valueOf(realResult.getMyPointsEarned()),
				    			    		realResult.getMyPointsEarned() == 1 ? "" : "s"
				    						);    								    			
				    		} else {
					    		message = activity.getString(R.string.photoupload_result_no_points);
				    		}
				    	} else if (realResult.LoyaltyResponseCode == 2001 || realResult.LoyaltyResponseCode == 0) {
				    		message = activity.getString(R.string.photoupload_result_no_points);
				    	} else if (realResult.LoyaltyResponseCode == 2002) {
				    		message = activity.getString(R.string.photoupload_result_limit_reached);
				    	} else if (realResult.LoyaltyResponseCode == 2003) {
				    		message = activity.getString(R.string.photoupload_result_proximity_exceeded);
				    	}					        
				    	// The form is reset and the result layout shown; its submit button
				    	// switches back to the first layout.
				    	resultTextView.setText(message);
				    	resetUI();
				    	showHideViews(R.id.photoupload_l2);
	 		    	}
	    		}
	    	}
	    }
	}
	
}
