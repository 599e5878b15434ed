/*
 * Shows a two-person chat screen: it loads the partner's profile images, lists messages fetched
 * from a server, and sends text, a picked image, an audio file or a sticker. Every send goes
 * through saveHandler, which adds the message to the local list at once and then posts it. A
 * Handler-driven runnable polls the chat list every five seconds while the activity is resumed.
 * mServerCount and mPendingCount are shared between sending and polling, so the server's copy of a
 * message already shown locally is skipped rather than added twice. ChatAdapter picks a left or
 * right row layout by sender name and shows a picture, a file line or a sticker in each row.
 */
package com.elrivel.anniverz.loverscounter.free;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.MimeTypeMap;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.elrivel.anniverz.loverscounter.free.model.ChatModel;
import com.elrivel.anniverz.loverscounter.free.tools.MyTools;
import com.appflood.AppFlood;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatActivity extends Activity {
	private static final int NOTIFICATION_ID = 774;
	SharedPreferences mPrefs;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted here run
	 * on the UI thread and may touch views and mChatModel directly.
	 */
	Handler mSyncHandler = new Handler();
	protected String imagePickerMode;
	private MainApplication mainApplication;
	private MyTools myTools;

	private ListView mChatListView;
	private ChatAdapter mChatAdapter;
	private ArrayList<ChatModel> mChatModel;

	private TextView mProfileCoupleTv;
	private ImageView mProfilePictureIv;
	private ImageView mHeaderPictureIv;
	private TextView mMessage;
	private TextView mDate;
	private TextView mChatInputText;
	private ImageView mMicIv;
	private ImageView mCameraIv;
	private ImageView mStickerIv;
	private ImageView mChatSubmitIv;
	private ImageView mPicture;
	private TextView mLoading;

	/**
	 * Server file names from a row's fileUri are appended to this base when a row loads a picture
	 * or opens an audio file.
	 */
	private String mUrlUploadsChat;
	/**
	 * Position of the one row that getCustomView should animate, or -1 when no row should animate.
	 */
	private int mListAddedIndex = -1;
	// rows of the server's list that this list already shows, a sent message once a refresh meets its copy
	private int mServerCount = 0;
	// messages shown when they were sent whose copy on the server no refresh has met yet
	private int mPendingCount = 0;
	/**
	 * Stays true only until the first sync run, so only the first request of the activity's
	 * lifetime is treated as the initial load, even across pause and resume.
	 */
	private boolean isInit = true;
	/**
	 * The pending attachments below are set by onActivityResult or onNewIntent, read by
	 * saveHandler and cleared by it once the message is queued.
	 */
	private Bitmap mChatBitmap = null;
	private AssetManager mAssetManager;
	private String mChatSticker = null;
	private String mChatFile = null;
	private String mChatFileName = null;
	private long mChatFileSize = 0;

	private String strText;

	/**
	 * Runs refreshChats and then reposts itself. If refreshChats throws, the catch skips the
	 * repost, so polling stops until onResume posts the runnable again.
	 */
	private final Runnable runnableSync = new Runnable() {
		@Override
		public void run() {
			try {
				refreshChats(isInit);
				isInit = false;
				// The delay is counted from this call, not from the HTTP response, so a slow
				// request can still be outstanding when the next poll starts.
				mSyncHandler.postDelayed(this, 5000L);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat);

		mPrefs = getSharedPreferences("COOKIES",
				Context.MODE_PRIVATE);
		mainApplication = (MainApplication) getApplication();
		myTools = new MyTools(ChatActivity.this);

		// This only warns the user; setup continues without a connection.
		if (!mainApplication.isOnline()) {
			Toast.makeText(getApplicationContext(),
					getString(R.string.error_no_internet), Toast.LENGTH_LONG)
					.show();
		}

		mProfilePictureIv = (ImageView) findViewById(R.id.ProfileImageView);
		mHeaderPictureIv = (ImageView) findViewById(R.id.HeaderImageView);
		mProfileCoupleTv = (TextView) findViewById(R.id.CoupleTitleText);
		mChatInputText = (TextView) findViewById(R.id.ChatInputText);
		mMicIv = (ImageView) findViewById(R.id.MicImageView);
		mCameraIv = (ImageView) findViewById(R.id.CameraImageView);
		mStickerIv = (ImageView) findViewById(R.id.StickerImageView);
		mChatSubmitIv = (ImageView) findViewById(R.id.ChatSubmitImageView);
		mChatListView = (ListView) findViewById(R.id.ChatListView);
		mLoading = (TextView) findViewById(R.id.LoadingTitle);

		// showing AppFlood banner OR admob banner
		if (mPrefs.getString("adsprovider", "startapp").equals("appflood")) {
			AppFlood.showBanner(ChatActivity.this, 1, 17);
		} else {
			// Load an ad into the AdMob banner view.
			AdView mAdBannerView = (AdView) findViewById(R.id.adBannerView);
			AdRequest adRequest = new AdRequest.Builder().build();
			mAdBannerView.loadAd(adRequest);
		}

		mUrlUploadsChat = getString(R.string.remote_base_url)
				+ getString(R.string.remote_path_uploads_chats);

		// ArrayAdapter keeps a reference to this same list, so adding a ChatModel to mChatModel
		// and then calling notifyDataSetChanged is how rows appear.
		mChatModel = new ArrayList<ChatModel>();
		mChatAdapter = new ChatAdapter(this, mChatModel);
		mChatListView.setAdapter(mChatAdapter);
		// Always-scroll transcript mode keeps the list pinned to the newest message as rows are
		// added.
		mChatListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		// Reads the partner's name and picture file names from the shared preferences, so those
		// values must already be stored.
		initProfile();

		mMicIv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectAudio();
			}
		});

		// A chosen sticker reaches this activity as a "sticker" extra, which onNewIntent handles.
		mStickerIv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent a = new Intent(ChatActivity.this, StickerActivity.class);
				startActivity(a);
			}
		});

		// onActivityResult treats request code 1 as a camera image and request code 2 as a gallery
		// image.
		mCameraIv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				imagePickerMode = "chat";
				myTools.selectImage(
						ChatActivity.this,
						getResources().getString(R.string.send_picture));
			}
		});

		// Sends whatever is typed; saveHandler does nothing when the input is empty and no
		// attachment is pending.
		mChatSubmitIv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveHandler();
			}
		});
	}

	static final int PICK_AUDIO_REQUEST = 3;
	static final int CHOOSE_AUDIO_REQUEST = 4;

	public void selectAudio() {
		final CharSequence[] options = { getString(R.string.choose_from_file) };

		AlertDialog.Builder builder = new AlertDialog.Builder(ChatActivity.this);
		builder.setTitle(R.string.send_sound);
		builder.setItems(options, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				// Options are matched by their localized labels, so each comparison must use the
				// same string resource as the options array.
				if (options[item].equals(getString(R.string.record_from_audio))) {
					Intent record = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
					startActivityForResult(record, PICK_AUDIO_REQUEST);
				} else if (options[item]
						.equals(getString(R.string.choose_from_file))) {
					Intent intent = new Intent();
					intent.setType("audio/*");
					intent.setAction(Intent.ACTION_GET_CONTENT);
					startActivityForResult(intent, CHOOSE_AUDIO_REQUEST);
				}
			}
		});
		builder.show();

	}

	/**
	 * Validates fields and saves.
	 */
	@SuppressLint("SimpleDateFormat")
	private void saveHandler() {
		// Proceeds when there is typed text or any pending picture, file or sticker.
		if (isFormValid() || mChatBitmap != null || mChatFile != null
				|| mChatSticker != null) {
			String url = getString(R.string.remote_base_url)
					+ getString(R.string.remote_path_add_chat);
			String message = mChatInputText.getText().toString().trim();

			// Any attachment blanks the message, so typed text is not sent along with it. The
			// input field is still cleared further down.
			if (mChatBitmap != null || mChatFile != null
					|| mChatSticker != null) {
				message = "";
			}

			RequestParams params = new RequestParams();
			params.put("token", mPrefs.getString("token", null));
			params.put("message", message);
			params.put("locale", getResources().getConfiguration().locale.getLanguage());

			// if there is picture attached
			if (mChatBitmap != null) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				mChatBitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
				byte[] myByteArray = out.toByteArray();
				params.put("fileUri",
						new ByteArrayInputStream(myByteArray), "chat.jpg");
			}

			// if there is sticker attached
			if (mChatSticker != null) {
				params.put("sticker", mChatSticker);
			}

			// if there is file attached
			if (mChatFile != null) {
				// Putting a File throws FileNotFoundException when the path is missing; the catch
				// only logs it, and the message is still shown and posted without that part.
				try {
					File sFile = new File(mChatFile);
					mChatFileName = sFile.getName();
					mChatFileSize = sFile.length();

					// files above 5 MB are rejected
					if(sFile.length() > 5242880L) {
						Toast.makeText(getApplicationContext(), getString(R.string.max_audio_size_warn), Toast.LENGTH_LONG).show();
						mChatFile = null;
						mChatFileName = null;
						mChatFileSize = 0;
						// Returning here adds nothing to the list and posts nothing. The file is
						// dropped, so the user has to pick it again.
						return;
					}

					params.put("fileUri", sFile);
					params.put("fileName", mChatFileName);
					params.put("fileSize", mChatFileSize);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}

			// adding the message to the list view
			Calendar mCalendar = Calendar.getInstance();
			SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm");
			String formattedDate = df.format(mCalendar.getTime());

			ChatModel ChatData = new ChatModel();
			ChatData.setName(mPrefs.getString("profileName", null));
			ChatData.setMessage(message);
			ChatData.setDate(formattedDate);
			// Marks the row as created on this device; the adapter uses this flag to open local
			// files and bitmaps instead of server URLs.
			ChatData.setIsAdded(true);

			// if there is file attached
			if (mChatFile != null) {
				ChatData.setFileUri(mChatFile);
				ChatData.setFileName(mChatFileName);
				ChatData.setFileSize(mChatFileSize);
			} else {
				// The string "null" is the marker the adapter checks for a missing file or
				// sticker, the same value it tests on rows from the server.
				ChatData.setFileUri("null");
			}

			// if there is sticker attached
			if (mChatSticker != null) {
				ChatData.setSticker(mChatSticker);
			} else {
				ChatData.setSticker("null");
			}

			// if there is picture attached
			ChatData.setPicture(mChatBitmap);
			mChatModel.add(ChatData);
			// The message is shown now, so refreshChats skips the next server row carrying this
			// profile name. For example, with mServerCount at 10 and mPendingCount at 1, a poll
			// returning 11 rows whose last row has this name advances the count to 11 and skips
			// that row.
			mPendingCount++;
			// Makes the adapter animate the new last row.
			mListAddedIndex = mChatModel.size() - 1;
			mChatAdapter.notifyDataSetChanged();
			// Cleared before the request is sent, because params already hold the data, and the
			// next send must start with no attachment.
			mChatBitmap = null;
			mChatFile = null;
			mChatFileName = null;
			mChatFileSize = 0;
			mChatSticker = null;
			mChatInputText.setText("");

			AsyncHttpClient client = new AsyncHttpClient();
			// Callbacks arrive after this method has returned; the pending state was updated
			// beforehand, so a quick poll still sees the message as pending.
			client.post(url, params, new JsonHttpResponseHandler() {
				@Override
				public void onProgress(int bytesWritten, int totalSize) {
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers,
						JSONObject response) {
					try {
						// Success only stores the latest message summary in preferences. The row
						// is already in the list, and polling matches its server copy.
						if (response.getBoolean("success")) {
							JSONObject item = response.getJSONObject("data");

							mPrefs.edit()
									.putString("lastChatDateAgo",
											item.getString("dateago")).apply();

							mPrefs.edit()
									.putString("lastChatMessage",
											item.getString("message")).apply();

						} else {
							// The server did not store the message, so no copy will come back to
							// match. The count is undone, while the local row stays in the list.
							mPendingCount--;
							Toast.makeText(getApplicationContext(),
									getString(R.string.error_server_failed),
									Toast.LENGTH_LONG).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,
						Throwable throwable, JSONObject json) {
					// Both failure overloads undo the pending count; this one adds the HTTP status
					// code to the toast.
					mPendingCount--;
					Toast.makeText(getApplicationContext(),
							getString(R.string.error_server_failed),
							Toast.LENGTH_LONG).show();
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,
						String responseString, Throwable throwable) {
					mPendingCount--;
					Toast.makeText(
							getApplicationContext(),
							getString(R.string.error_server_failed) + "."
									+ statusCode, Toast.LENGTH_LONG).show();
				}
			});
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Bitmap bitmapLarge = null;

		if ((requestCode == 1 || requestCode == 2) && resultCode == RESULT_OK) {
			if (requestCode == 1) {
				Bitmap bitmap = myTools.getImageFromCamera(ChatActivity.this,
						data);
				// extractThumbnail scales and centre-crops the image to exactly 720 by 540 pixels,
				// whatever the source's aspect ratio.
				bitmapLarge = ThumbnailUtils.extractThumbnail(bitmap, 720, 540);

			} else if (requestCode == 2) {
				bitmapLarge = myTools.getImageFromGallery(ChatActivity.this,
						data);

				bitmapLarge = ThumbnailUtils.extractThumbnail(bitmapLarge, 720,
						540);
			}

			mChatBitmap = bitmapLarge;
			// mChatBitmap is now set, so saveHandler sends the picture even when the text field is
			// empty.
			saveHandler();
		}

		// PICK_AUDIO_REQUEST uses the path of the returned URI directly. CHOOSE_AUDIO_REQUEST resolves
		// the content URI to a file path through myTools.getPath. The file is sent immediately.
		if ((requestCode == PICK_AUDIO_REQUEST || requestCode == CHOOSE_AUDIO_REQUEST) && resultCode == RESULT_OK) {
			if (requestCode == PICK_AUDIO_REQUEST) {
				mChatFile = data.getData().getPath();
			} else if (requestCode == CHOOSE_AUDIO_REQUEST) {
				mChatFile = myTools.getPath(ChatActivity.this, data.getData());
			}

			saveHandler();
		}
	}

	/**
	 * Loads the partner's profile and header images from the user-uploads URL plus the stored file
	 * names. The string "null" marks an absent picture, and the header line shows
	 * profilePartnerName.
	 */
	private void initProfile() {
		String urlUploadsUsers = getString(R.string.remote_base_url)
				+ getString(R.string.remote_path_uploads_users);

		if (!mPrefs.getString("partnerPicture", "null").equals("null")) {
			Picasso.with(ChatActivity.this)
					.load(urlUploadsUsers
							+ mPrefs.getString("partnerPicture", null))
					.into(mProfilePictureIv, new com.squareup.picasso.Callback() {
						@Override
						public void onSuccess() {
						}

						@Override
						public void onError() {
							// A failed download falls back to the placeholder; the header image
							// has no such fallback.
							mProfilePictureIv
									.setImageResource(R.drawable.ic_profile_no_image);
						}
					});
		}

		if (!mPrefs.getString("partnerHeaderPicture", "null").equals("null")) {
			Picasso.with(ChatActivity.this)
					.load(urlUploadsUsers
							+ mPrefs.getString("partnerHeaderPicture", null))
					.into(mHeaderPictureIv);
		}

		mProfileCoupleTv.setText(mPrefs.getString("profilePartnerName", null));
	}

	/**
	 * Builds every row from a freshly inflated view and never reuses convertView, so each row gets
	 * its own listeners and visibility. The view fields are reassigned on each call, and the
	 * listeners read only the captured chat and the clicked view.
	 */
	public class ChatAdapter extends ArrayAdapter<ChatModel> {
		private TextView mFile;
		private ImageView mSticker;

		public ChatAdapter(Context context, ArrayList<ChatModel> chats) {
			super(context, 0, chats);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return getCustomView(position, convertView, parent);
		}

		public View getCustomView(final int position, View convertView,
				ViewGroup parent) {
			final ChatModel chat = getItem(position);
			View viewChat;

			LayoutInflater inflater = getLayoutInflater();

			// Rows whose name matches the stored profileName use the left layout; all other rows
			// use the right layout.
			if (chat.getName().equals(mPrefs.getString("profileName", null))) {
				viewChat = inflater.inflate(R.layout.chat_list_item_left,
						parent, false);
			} else {
				viewChat = inflater.inflate(R.layout.chat_list_item_right,
						parent, false);
			}
			
			mPicture = (ImageView) viewChat.findViewById(R.id.ChatImage);
			mFile = (TextView) viewChat.findViewById(R.id.ChatFile);
			mSticker = (ImageView) viewChat.findViewById(R.id.ChatSticker);
			mMessage = (TextView) viewChat.findViewById(R.id.ChatText);
			mDate = (TextView) viewChat.findViewById(R.id.ChatDate);

			// A jpg file name is loaded as a picture from the uploads URL; any other file shows as
			// a text line. For example, "song.mp3" shows as "song.mp3 - " followed by its readable
			// size.
			if (!chat.getFileUri().equals("null")) {
				if (MimeTypeMap.getFileExtensionFromUrl(chat.getFileUri())
						.equals("jpg")) {
					Picasso.with(getContext())
							.load(mUrlUploadsChat + chat.getFileUri())
							.into(mPicture);

					mPicture.setVisibility(View.VISIBLE);
					mFile.setVisibility(View.GONE);
					mSticker.setVisibility(View.GONE);
				} else {
					mPicture.setVisibility(View.GONE);
					mSticker.setVisibility(View.GONE);

					String fileInfo = chat.getFileName() + " - "
							+ myTools.readableFileSize(chat.getFileSize());

					mFile.setText(fileInfo);
					mFile.setVisibility(View.VISIBLE);
				}
			} else if (chat.getPicture() != null) {
				mPicture.setImageBitmap(chat.getPicture());
				mPicture.setVisibility(View.VISIBLE);
				mFile.setVisibility(View.GONE);
				mSticker.setVisibility(View.GONE);
			} else {
				mPicture.setVisibility(View.GONE);
				mFile.setVisibility(View.GONE);
				mSticker.setVisibility(View.GONE);
			}

			// Checked after the file and picture cases, so a sticker overrides their visibility.
			// The image is decoded from the stickers folder in the app assets each time the row is
			// built.
			if (!chat.getSticker().equals("null")) {
				mAssetManager = getResources().getAssets();
				InputStream is = null;
				try {
					is = mAssetManager.open("stickers/" + chat.getSticker());
				} catch (IOException e) {
					e.printStackTrace();
				}
				// If opening the asset failed, is stays null, decodeStream returns null and the
				// sticker view stays empty.
				Bitmap bm = BitmapFactory.decodeStream(is);
				mSticker.setImageBitmap(bm);
				try {
					if (is != null) is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

				mSticker.setVisibility(View.VISIBLE);
				mPicture.setVisibility(View.GONE);
				mFile.setVisibility(View.GONE);
			}

			mMessage.setText(chat.getMessage());
			mDate.setText(chat.getDate());

			// Local rows open what is on this device: the picture is written from memory and the
			// audio from its local path. Rows from the server save the displayed image and stream
			// audio from the uploads URL.
			if (chat.getIsAdded()) {
				mPicture.setOnClickListener(new View.OnClickListener() {
					@SuppressLint("SimpleDateFormat")
					@Override
					public void onClick(View v) {
						// A timestamped name gives each saved picture its own file in the
						// Loverscounter folder of external storage.
						String filename = new SimpleDateFormat(
								"yyyyMMddhhmmss'.jpg'").format(new Date());
						File dir = new File(
								Environment.getExternalStorageDirectory()
										+ File.separator + "Loverscounter"
										+ File.separator);

						dir.mkdirs();

						File dest = new File(dir, filename);
						Bitmap bitmap = chat.getPicture();

						FileOutputStream out = null;
						try {
							out = new FileOutputStream(dest);
							bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
							out.flush();
							out.close();
						} catch (Exception e) {
							e.printStackTrace();
							try {
								if (out != null) out.close();
							} catch (IOException e2) {
								e2.printStackTrace();
							}
						}

						Intent i = new Intent();
						i.setAction(Intent.ACTION_VIEW);
						i.setDataAndType(Uri.fromFile(dest), "image/*");
						startActivity(i);
					}
				});

				mFile.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent i = new Intent();
						File file = new File(chat.getFileUri());

						i.setAction(Intent.ACTION_VIEW);
						i.setDataAndType(Uri.fromFile(file), "audio/*");
						startActivity(i);
					}
				});
			} else {
				mPicture.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The server's file name is reused as the saved file's name.
						String filename = chat.getFileUri();
						
						// The drawing cache holds the image as it is displayed in the row, not the
						// original upload.
						v.setDrawingCacheEnabled(true);
						Bitmap bitmap = v.getDrawingCache();
						
						File dir = new File(
								Environment.getExternalStorageDirectory()
										+ File.separator + "Loverscounter"
										+ File.separator);

						dir.mkdirs();

						File dest = new File(dir, filename);

						// Writing happens only when the destination resolves inside the
						// Loverscounter folder; a fileUri such as "../x.jpg" resolves outside it,
						// so the click does nothing.
						try {
							String basePath = dir.getCanonicalPath()
									+ File.separator;
							if (!dest.getCanonicalPath().startsWith(basePath)) {
								return;
							}
						} catch (IOException e) {
							e.printStackTrace();
							return;
						}

						FileOutputStream out = null;
						try {
							out = new FileOutputStream(dest);
							bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
							out.flush();
							out.close();
						} catch (Exception e) {
							e.printStackTrace();
							try {
								if (out != null) out.close();
							} catch (IOException e2) {
								e2.printStackTrace();
							}
						}

						Intent i = new Intent();
						i.setAction(Intent.ACTION_VIEW);
						i.setDataAndType(Uri.fromFile(dest), "image/*");
						startActivity(i);
					}
				});

				mFile.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent i = new Intent();
						i.setAction(Intent.ACTION_VIEW);
						i.setDataAndType(
								Uri.parse(mUrlUploadsChat + chat.getFileUri()),
								"audio/*");
						startActivity(i);
					}
				});
			}

			// mListAddedIndex marks the single row to animate. It is reset to -1 after use so
			// recycled or redrawn rows do not animate again.
			if (position == mListAddedIndex) {
				final Animation animation = AnimationUtils
						.loadAnimation(ChatActivity.this,
								R.anim.slide_fade_in);
				viewChat.startAnimation(animation);
				mListAddedIndex = -1;
			}

			return viewChat;
		}
	}

	/**
	 * Sync data
	 */
	public void refreshChats(final boolean init) {
		// Posts the token and locale to the chat-list endpoint. The code treats "data" as the
		// whole history in a stable order and indexes it from mServerCount.
		String url = getString(R.string.remote_base_url)
				+ getString(R.string.remote_path_chat_list);

		RequestParams params = new RequestParams();
		params.put("token", mPrefs.getString("token", null));
		params.put("locale", getResources().getConfiguration().locale.getLanguage());

		AsyncHttpClient client = new AsyncHttpClient();
		client.post(url, params, new JsonHttpResponseHandler() {
			@Override
			public void onProgress(int bytesWritten, int totalSize) {
			}

			@Override
			public void onStart() {
				// The loading label appears only for the initial load; background polls run
				// without it.
				if (init) {
					mLoading.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onFinish() {
				if (init) {
					mLoading.setVisibility(View.GONE);
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				try {
					if (response.getBoolean("success")) {

						JSONArray jsonChats = response.getJSONArray("data");
						int jsonLength = jsonChats.length();

						// if this is first time sync
						if (init) {
							// a later poll that answered first has already added the rows it held
							for (int i = mServerCount; i < jsonLength; i++) {
								JSONObject item = (JSONObject) jsonChats
										.get(i);
								ChatModel ChatData = new ChatModel();
								ChatData.setId(item.getInt("id"));
								ChatData.setName(item.getString("name"));
								ChatData.setMessage(item.getString("message"));
								ChatData.setFileUri(item.getString("fileUri"));
								ChatData.setFileName(item.getString("fileName"));
								ChatData.setFileSize(item.getInt("fileSize"));
								ChatData.setSticker(item.getString("sticker"));
								ChatData.setDate(item.getString("date"));
								ChatData.setPicture(null);
								ChatData.setIsAdded(false);

								mChatModel.add(ChatData);
								mServerCount++;
							}

							mChatAdapter.notifyDataSetChanged();

						}
						// if new data on server but not on client
						else if (jsonChats.length() > mServerCount) {
							int length = jsonChats.length();
							int diff = length - mServerCount;
							int start = length - diff;

							for (int i = start; i < length; i++) {
								JSONObject item = (JSONObject) jsonChats
										.get(i);
								// Counted before the pending check, so skipped copies of this
								// device's own messages still advance mServerCount.
								mServerCount++;
								// the server's copy of a message shown when it was sent is not added again
								if (mPendingCount > 0 && item.getString("name").equals(mPrefs.getString("profileName", null))) {
									mPendingCount--;
									continue;
								}
								ChatModel ChatData = new ChatModel();
								ChatData.setId(item.getInt("id"));
								ChatData.setName(item.getString("name"));
								ChatData.setMessage(item.getString("message"));
								ChatData.setFileUri(item.getString("fileUri"));
								ChatData.setFileName(item.getString("fileName"));
								ChatData.setFileSize(item.getInt("fileSize"));
								ChatData.setSticker(item.getString("sticker"));
								ChatData.setDate(item.getString("date"));
								ChatData.setPicture(null);
								ChatData.setIsAdded(false);

								mChatModel.add(ChatData);
								// Layout happens after this callback returns, so when several rows
								// arrive in one batch only the last one keeps the animation index.
								mListAddedIndex = mChatModel.size() - 1;
								mChatAdapter.notifyDataSetChanged();
								
								// remembering the last received chat id
								mPrefs.edit().putInt("lastChatId", item.getInt("id")).apply();
							}
						}
					} else if (init) {
						Toast.makeText(
								getApplicationContext(),
								getString(R.string.error_server_failed),
								Toast.LENGTH_LONG).show();
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject json) {
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
			}
		});
	}

	/**
	 * Returns false only for an empty field; the text is not trimmed here, and strText keeps the
	 * last value read.
	 */
	private boolean isFormValid() {
		boolean isValid = true;

		strText = mChatInputText.getText().toString();

		if (strText.matches("")) {
			isValid = false;
		}

		return isValid;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		// !!!IMPORTANT: if there is sticker incoming
		// we immediately send it
		if (getIntent().getStringExtra("sticker") != null) {
			mChatSticker = getIntent().getStringExtra("sticker");
			saveHandler();
		}

		// Removing the extra keeps a later look at getIntent from sending the same sticker again.
		getIntent().removeExtra("sticker");
	}

	@Override
	public void onResume() {
		// clear notification if any
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(NOTIFICATION_ID);

		// start sync data
		mSyncHandler.post(runnableSync);
		super.onResume();
	}

	@Override
	public void onPause() {
		// stop sync data
		mSyncHandler.removeCallbacks(runnableSync);
		super.onPause();
	}

	@Override
	public void onDestroy() {
		mSyncHandler.removeCallbacks(runnableSync);
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		if (getIntent().hasExtra("referer")) {
			Intent a = new Intent(this, NotificationActivity.class);
			startActivity(a);
		} else {
			Intent a = new Intent(this, DrawerActivity.class);
			startActivity(a);

		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
