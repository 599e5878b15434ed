// Stands in for the app's own web server (which can't be had): a small working replacement, see
// SERVER.md. Its data lives in memory, uploaded files in a folder, seed data in data files.
package appserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import appserver.Records.Actie;
import appserver.Records.CatalogueAction;
import appserver.Records.Chat;
import appserver.Records.Pending;
import appserver.Records.Profile;
import fi.iki.elonen.NanoHTTPD;

public class AppServer extends NanoHTTPD {
	private static final String CODE_KEY = "KEY_PLACEHOLDER_";
	private static final String WEEKLY_REDUCTION = "weekly_reduction";

	private final File mDataDir;
	private final File mUploadsDir;
	private final String mAdsProvider;
	private final Gson mGson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
	private final SecureRandom mRandom = new SecureRandom();
	private final SimpleDateFormat mDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
	private final SimpleDateFormat mChatDate = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US);

	private final List<String> mMails = new ArrayList<String>();
	private final List<CatalogueAction> mCatalogue = new ArrayList<CatalogueAction>();
	private final List<Profile> mProfiles = new ArrayList<Profile>();
	private final List<Actie> mActies = new ArrayList<Actie>();
	private final List<Chat> mChats = new ArrayList<Chat>();
	private final Map<String, Pending> mPending = new HashMap<String, Pending>();
	private int mLastId;

	public AppServer(int port, File dataDir, File uploadsDir) throws IOException {
		super("localhost", port);
		mDataDir = dataDir;
		mUploadsDir = uploadsDir;
		mAdsProvider = System.getProperty("server.adsprovider", "admob");
		for (String[] row : readTsv("actions.tsv")) {
			CatalogueAction action = new CatalogueAction();
			action.mId = Integer.parseInt(row[0]);
			action.mPoint = Integer.parseInt(row[1]);
			action.mTitle = row[2];
			action.mIcon = row[3];
			mCatalogue.add(action);
		}
	}

	/** The server as the settings server.port, server.data and server.uploads give it. */
	public static AppServer fromSettings() throws IOException {
		return new AppServer(Integer.parseInt(System.getProperty("server.port", "18089")),
				new File(System.getProperty("server.data", "stubs/server/data")),
				new File(System.getProperty("server.uploads", "target/server-uploads")));
	}

	public static void main(String[] args) throws Exception {
		AppServer server = fromSettings();
		server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
		System.out.println("App server stand-in on http://localhost:" + server.getListeningPort() + "/");
		Thread.currentThread().join();
	}

	/** The "mail to ADDRESS: code NNNN" lines sent so far. */
	public synchronized List<String> mails() {
		return new ArrayList<String>(mMails);
	}

	@Override
	public Response serve(IHTTPSession session) {
		String uri = session.getUri();
		try {
			if (uri.startsWith("/uploads/")) {
				return serveFile(uri.substring("/uploads/".length()));
			}
			Map<String, String> files = new HashMap<String, String>();
			if (session.getMethod() == Method.POST) {
				session.parseBody(files);
			}
			Map<String, String> parms = session.getParms();
			// NanoHTTPD keeps a multipart part that has a Content-Type in a file; loopj's text parts
			// have one (and no file name): read them back as text
			for (String key : new ArrayList<String>(files.keySet())) {
				if (parms.get(key) == null) {
					String path = files.remove(key);
					parms.put(key, path.isEmpty() ? "" : new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
				} else if (key.matches(".*[0-9]")) {
					// it numbers each file part after the first (headerpicture1); the app's names have no digits
					files.put(key.replaceAll("[0-9]+$", ""), files.remove(key));
				}
			}
			Object answer;
			synchronized (this) {
				answer = answer(uri.substring(1), parms, files);
			}
			if (answer == null) {
				return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
			}
			return newFixedLengthResponse(Response.Status.OK, "application/json", mGson.toJson(answer));
		} catch (Exception e) {
			e.printStackTrace();
			return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, String.valueOf(e));
		}
	}

	private Response serveFile(String path) throws IOException {
		String[] parts = path.split("/");
		File file = null;
		if (parts.length == 2 && !parts[1].startsWith(".")) {
			if (parts[0].equals("users") || parts[0].equals("acties") || parts[0].equals("chats")) {
				file = new File(new File(mUploadsDir, parts[0]), parts[1]);
			} else if (parts[0].equals("media") || parts[0].equals("suggestion_ads")) {
				file = new File(new File(mDataDir, "uploads/" + parts[0]), parts[1]);
			}
		}
		if (file == null || !file.isFile()) {
			return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
		}
		return newFixedLengthResponse(Response.Status.OK, getMimeTypeForFile(file.getName()),
				new FileInputStream(file), file.length());
	}

	private Object answer(String endpoint, Map<String, String> p, Map<String, String> files) throws IOException {
		if (endpoint.equals("help")) {
			List<Map<String, Object>> faq = new ArrayList<Map<String, Object>>();
			for (String[] row : readTsv("faq.tsv")) {
				Map<String, Object> entry = new LinkedHashMap<String, Object>();
				entry.put("title", row[0]);
				entry.put("contenttext", row[1]);
				faq.add(entry);
			}
			return faq;
		}
		if (endpoint.equals("resendcode")) {
			return resendCode(p);
		}
		Profile me = byToken(param(p, "token"));
		if (endpoint.equals("initial_data")) {
			if (param(p, "token") != null && me == null) {
				return result(false);
			}
			return initialData();
		}
		if (endpoint.equals("setdata") && "UPDATE_PROFILE".equals(p.get("type"))) {
			return updateProfile(me, p, files);
		}
		if (!endpoint.matches("setdata|action_list|action_delete|chat_list|add_chat|gallery_list"
				+ "|information_service|reduce_point|recommendation_list|add_recommendation_point")) {
			return null;
		}
		if (me == null) {
			return result(false);
		}
		if (endpoint.equals("setdata")) {
			if ("UPDATE_HEADERPICTURE".equals(p.get("type"))) {
				me.mHeaderpicture = storeUserPicture(me, "header", files.get("headerpicture"), me.mHeaderpicture);
				Map<String, Object> answer = result(true);
				answer.put("Headerpicture", me.mHeaderpicture);
				return answer;
			}
			if ("ADD_PROFILE_ACTIE".equals(p.get("type"))) {
				return addActie(me, p, files);
			}
			return result(false);
		}
		if (endpoint.equals("action_list")) {
			List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
			for (Actie actie : coupleActies(me)) {
				items.add(item(actie));
			}
			Map<String, Object> answer = result(true);
			answer.put("data", items);
			answer.put("statdata", statdata(me));
			return answer;
		}
		if (endpoint.equals("action_delete")) {
			for (Actie actie : mActies) {
				if (String.valueOf(actie.mId).equals(p.get("actieid")) && actie.mProfileId == me.mId
						&& actie.mStatus == null) {
					mActies.remove(actie);
					return result(true);
				}
			}
			return result(false);
		}
		if (endpoint.equals("chat_list")) {
			List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
			for (Chat chat : coupleChats(me)) {
				Map<String, Object> item = new LinkedHashMap<String, Object>();
				item.put("id", chat.mId);
				item.put("name", byId(chat.mProfileId).mName);
				item.put("message", chat.mMessage);
				item.put("fileUri", chat.mFileUri);
				item.put("fileName", chat.mFileName);
				item.put("fileSize", chat.mFileSize);
				item.put("sticker", chat.mSticker);
				item.put("date", mChatDate.format(new Date(chat.mTime)));
				items.add(item);
			}
			Map<String, Object> answer = result(true);
			answer.put("data", items);
			return answer;
		}
		if (endpoint.equals("add_chat")) {
			return addChat(me, p, files);
		}
		if (endpoint.equals("gallery_list")) {
			List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
			List<Actie> acties = coupleActies(me);
			for (Actie actie : acties) {
				if (actie.mPicture != null) {
					Map<String, Object> item = new LinkedHashMap<String, Object>();
					item.put("eventdate", actie.mEventdate);
					item.put("name", byId(actie.mProfileId).mName);
					item.put("picture", actie.mPicture);
					items.add(item);
				}
			}
			Map<String, Object> answer = result(true);
			answer.put("data", items);
			return answer;
		}
		if (endpoint.equals("information_service")) {
			return informationService(me, p);
		}
		if (endpoint.equals("reduce_point")) {
			return reducePoint(me, p);
		}
		if (endpoint.equals("recommendation_list")) {
			return recommendationList(me, p);
		}
		return addRecommendationPoint(me, p);
	}

	private Map<String, Object> initialData() {
		List<Map<String, Object>> actions = new ArrayList<Map<String, Object>>();
		for (CatalogueAction action : mCatalogue) {
			Map<String, Object> item = new LinkedHashMap<String, Object>();
			item.put("id", action.mId);
			item.put("point", action.mPoint);
			item.put("title", action.mTitle);
			item.put("icon", action.mIcon);
			actions.add(item);
		}
		Map<String, Object> answer = result(true);
		answer.put("adsprovider", mAdsProvider);
		answer.put("actions", actions);
		return answer;
	}

	/**
	 * With a valid token the profile is updated. Without one it is a sign-in for the e-mail: the
	 * pending codes' encrypted pair in devicepasscode creates or takes over the profile, anything
	 * else mails two new codes.
	 */
	private Map<String, Object> updateProfile(Profile me, Map<String, String> p, Map<String, String> files)
			throws IOException {
		Map<String, Object> answer = result(true);
		answer.put("isnew", false);
		answer.put("isneedconfirm", false);
		answer.put("connectmessage", "");
		if (me != null) {
			boolean wasCouple = partnerOf(me) != null;
			fillProfile(me, p, files);
			answer.put("connectmessage", connectMessage(me, wasCouple));
			answer.put("data", profileData(me));
			return answer;
		}
		String email = param(p, "emailaddress");
		if (email == null) {
			return result(false);
		}
		String devicepasscode = param(p, "devicepasscode");
		Pending pending = mPending.get(email.toLowerCase(Locale.US));
		if (pending != null && pending.mEncrypted.equals(devicepasscode)) {
			mPending.remove(email.toLowerCase(Locale.US));
			me = byEmail(email);
			boolean isNew = me == null;
			boolean wasCouple = !isNew && partnerOf(me) != null;
			if (isNew) {
				me = new Profile();
				me.mId = ++mLastId;
				me.mToken = Long.toHexString(mRandom.nextLong()) + Long.toHexString(mRandom.nextLong());
				me.mCreated = now();
				mProfiles.add(me);
			}
			me.mDevicepasscode = devicepasscode;
			me.mLastlogindate = now();
			fillProfile(me, p, files);
			answer.put("isnew", isNew);
			answer.put("connectmessage", connectMessage(me, wasCouple));
			answer.put("data", profileData(me));
			return answer;
		}
		pending = new Pending();
		pending.mCode1 = String.format(Locale.US, "%04d", mRandom.nextInt(10000));
		pending.mCode2 = String.format(Locale.US, "%04d", mRandom.nextInt(10000));
		pending.mEncrypted = encrypt(pending.mCode1 + pending.mCode2);
		pending.mMail1 = email;
		String partnerEmail = param(p, "partneremailaddress");
		pending.mMail2 = "1".equals(p.get("is_connect")) && partnerEmail != null ? partnerEmail : email;
		mPending.put(email.toLowerCase(Locale.US), pending);
		mailCodes(pending);

		// the profile as asked for, not stored until the codes come back
		Profile asked = new Profile();
		asked.mDevicepasscode = pending.mEncrypted;
		asked.mCreated = now();
		asked.mName = param(p, "name");
		asked.mEmail = email;
		asked.mPartnerName = param(p, "partnername");
		asked.mPartnerEmail = partnerEmail;
		asked.mEventdate = dateTime(p.get("eventdate"));
		asked.mDeviceId = param(p, "deviceid");
		asked.mIsConnect = "1".equals(p.get("is_connect"));
		answer.put("isneedconfirm", true);
		answer.put("data", profileData(asked));
		return answer;
	}

	private void fillProfile(Profile me, Map<String, String> p, Map<String, String> files) throws IOException {
		if (param(p, "name") != null) me.mName = param(p, "name");
		if (param(p, "emailaddress") != null) me.mEmail = param(p, "emailaddress");
		if (p.containsKey("partnername")) me.mPartnerName = param(p, "partnername");
		if (p.containsKey("partneremailaddress")) me.mPartnerEmail = param(p, "partneremailaddress");
		if (dateTime(p.get("eventdate")) != null) me.mEventdate = dateTime(p.get("eventdate"));
		if (param(p, "deviceid") != null) me.mDeviceId = param(p, "deviceid");
		if (p.containsKey("is_connect")) me.mIsConnect = "1".equals(p.get("is_connect"));
		me.mPicture = storeUserPicture(me, "user", files.get("picture"), me.mPicture);
		me.mHeaderpicture = storeUserPicture(me, "header", files.get("headerpicture"), me.mHeaderpicture);
	}

	private String connectMessage(Profile me, boolean wasCouple) {
		Profile partner = partnerOf(me);
		return partner != null && !wasCouple ? "Connected with " + partner.mName : "";
	}

	private Map<String, Object> resendCode(Map<String, String> p) {
		for (Pending pending : mPending.values()) {
			if (pending.mEncrypted.equals(param(p, "devicepasscode"))) {
				mailCodes(pending);
				return result(true);
			}
		}
		return result(false);
	}

	private void mailCodes(Pending pending) {
		mail(pending.mMail1, pending.mCode1);
		mail(pending.mMail2, pending.mCode2);
	}

	private void mail(String address, String code) {
		String line = "mail to " + address + ": code " + code;
		mMails.add(line);
		System.out.println(line);
	}

	private Map<String, Object> addActie(Profile me, Map<String, String> p, Map<String, String> files)
			throws IOException {
		Actie actie = new Actie();
		actie.mProfileId = me.mId;
		actie.mEventdate = dateTime(p.get("eventdate"));
		if ("1".equals(p.get("is_own"))) {
			actie.mTitle = param(p, "remark");
			actie.mIcon = "ic_action_own.png";
			try {
				actie.mPoint = Integer.parseInt(String.valueOf(p.get("ownpoint")));
			} catch (NumberFormatException e) {
				return result(false);
			}
		} else {
			for (CatalogueAction action : mCatalogue) {
				if (action.mTitle.equals(param(p, "actietitle"))) {
					actie.mTitle = action.mTitle;
					actie.mPoint = action.mPoint;
					actie.mIcon = action.mIcon;
				}
			}
		}
		if (actie.mTitle == null || actie.mEventdate == null) {
			return result(false);
		}
		actie.mId = ++mLastId;
		actie.mRemark = param(p, "description");
		actie.mIsRecommendation = "1".equals(p.get("is_recommendation"));
		actie.mIsShowLocation = "1".equals(p.get("is_showlocation"));
		actie.mLatitude = number(p.get("latitude"));
		actie.mLongitude = number(p.get("longitude"));
		actie.mLocation = param(p, "location");
		if (files.get("picture") != null) {
			actie.mPicture = store(files.get("picture"), "acties", "actie" + actie.mId + ".jpg");
		}
		mActies.add(actie);

		Map<String, Object> item = item(actie);
		item.put("stat", statdata(me));
		List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
		data.add(item);
		Map<String, Object> answer = result(true);
		answer.put("lastactionmessage", me.mName + ": " + actie.mTitle);
		answer.put("data", data);
		return answer;
	}

	private Map<String, Object> item(Actie actie) {
		Map<String, Object> item = new LinkedHashMap<String, Object>();
		item.put("id", actie.mId);
		item.put("name", byId(actie.mProfileId).mName);
		item.put("status", actie.mStatus);
		item.put("title", actie.mTitle);
		item.put("remark", actie.mRemark);
		item.put("eventdate", actie.mEventdate);
		item.put("point", actie.mPoint);
		item.put("icon", actie.mIcon);
		item.put("picture", actie.mPicture);
		return item;
	}

	/** The point now and at the end of each day that has activities, oldest day first. */
	private Map<String, Object> statdata(Profile me) {
		List<Actie> acties = coupleActies(me);
		Collections.reverse(acties);
		Map<String, List<Actie>> byDay = new LinkedHashMap<String, List<Actie>>();
		for (Actie actie : acties) {
			String day = actie.mEventdate.substring(0, 10);
			if (!byDay.containsKey(day)) {
				byDay.put(day, new ArrayList<Actie>());
			}
			byDay.get(day).add(actie);
		}
		List<Map<String, Object>> days = new ArrayList<Map<String, Object>>();
		int sum = 0, lowest = 100, highest = 0, total = 0;
		for (Map.Entry<String, List<Actie>> entry : byDay.entrySet()) {
			StringBuilder remark = new StringBuilder();
			for (Actie actie : entry.getValue()) {
				sum += actie.mPoint;
				remark.append(remark.length() > 0 ? ", " : "").append(actie.mTitle);
			}
			int percentage = point(sum);
			lowest = Math.min(lowest, percentage);
			highest = Math.max(highest, percentage);
			total += percentage;
			Map<String, Object> day = new LinkedHashMap<String, Object>();
			day.put("date", entry.getKey());
			day.put("percentage", percentage);
			day.put("remark", remark.toString());
			days.add(day);
		}
		Map<String, Object> stat = new LinkedHashMap<String, Object>();
		stat.put("point", point(sum));
		stat.put("lowest", days.isEmpty() ? "-" : lowest + "%");
		stat.put("highest", days.isEmpty() ? "-" : highest + "%");
		stat.put("average", days.isEmpty() ? "-" : Math.round(total / (double) days.size()) + "%");
		stat.put("lastaction", acties.isEmpty() ? "-" : acties.get(acties.size() - 1).mEventdate);
		stat.put("days", days);
		return stat;
	}

	private Map<String, Object> addChat(Profile me, Map<String, String> p, Map<String, String> files)
			throws IOException {
		Chat chat = new Chat();
		chat.mId = ++mLastId;
		chat.mProfileId = me.mId;
		chat.mMessage = p.containsKey("message") ? p.get("message") : "";
		chat.mSticker = param(p, "sticker");
		chat.mFileName = param(p, "fileName");
		chat.mTime = System.currentTimeMillis();
		if (files.get("fileUri") != null) {
			// a picture comes without fileName; other files keep their extension
			String extension = ".jpg";
			if (chat.mFileName != null) {
				extension = chat.mFileName.lastIndexOf('.') > 0 ? chat.mFileName.substring(chat.mFileName.lastIndexOf('.')) : "";
			}
			chat.mFileUri = store(files.get("fileUri"), "chats", "chat" + chat.mId + extension);
			Double size = number(p.get("fileSize"));
			chat.mFileSize = size != null ? size.intValue() : (int) new File(mUploadsDir, "chats/" + chat.mFileUri).length();
		}
		mChats.add(chat);
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		data.put("id", chat.mId);
		data.put("message", chat.mMessage);
		data.put("dateago", dateAgo(chat.mTime));
		Map<String, Object> answer = result(true);
		answer.put("data", data);
		return answer;
	}

	private Map<String, Object> informationService(Profile me, Map<String, String> p) {
		List<Actie> acties = coupleActies(me);
		Map<String, Object> action = new LinkedHashMap<String, Object>();
		if (acties.isEmpty()) {
			action.put("status", null);
			action.put("message", "No activity yet");
			action.put("datetime", me.mCreated);
		} else {
			Actie newest = acties.get(0);
			action.put("status", newest.mStatus);
			action.put("message", byId(newest.mProfileId).mName + ": " + newest.mTitle);
			action.put("datetime", newest.mEventdate);
		}

		List<Chat> chats = coupleChats(me);
		Map<String, Object> chat = new LinkedHashMap<String, Object>();
		if (chats.isEmpty()) {
			chat.put("id", 0);
			chat.put("profileid", 0);
			chat.put("message", "No chat history yet");
			chat.put("dateago", "");
		} else {
			Chat newest = chats.get(chats.size() - 1);
			chat.put("id", newest.mId);
			chat.put("profileid", newest.mProfileId);
			chat.put("message", newest.mMessage);
			chat.put("dateago", dateAgo(newest.mTime));
		}

		Profile partner = partnerOf(me);
		Map<String, Object> partnerInfo = new LinkedHashMap<String, Object>();
		partnerInfo.put("name", partner != null ? partner.mName : me.mPartnerName);
		partnerInfo.put("picture", partner != null ? partner.mPicture : null);
		partnerInfo.put("headerpicture", partner != null ? partner.mHeaderpicture : null);

		Map<String, Object> notification = new LinkedHashMap<String, Object>();
		String since = me.mEventdate;
		try {
			since = new SimpleDateFormat("d MMMM yyyy", Locale.US).format(mDateTime.parse(me.mEventdate));
		} catch (ParseException | NullPointerException e) {
			// the date stays as it was stored
		}
		String partnerName = partner != null ? partner.mName : me.mPartnerName;
		if ("one_week_before_anniversary".equals(p.get("notificationtype"))) {
			notification.put("title", "Anniversary in one week");
			notification.put("message", "One week to go until your anniversary with " + partnerName
					+ ", together since " + since + ".");
		} else if ("on_anniversary".equals(p.get("notificationtype"))) {
			notification.put("title", "Happy anniversary");
			notification.put("message", "Happy anniversary, " + me.mName + " and " + partnerName
					+ "! Together since " + since + ".");
		} else {
			notification.put("title", "");
			notification.put("message", "");
		}

		Map<String, Object> answer = result(true);
		answer.put("adsprovider", mAdsProvider);
		answer.put("point", point(sumPoints(acties)));
		answer.put("action", action);
		answer.put("chat", chat);
		answer.put("partnerinfo", partnerInfo);
		answer.put("notification", notification);
		return answer;
	}

	/** Adds a weekly reduction at the device's time when the newest activity is a week old. */
	private Map<String, Object> reducePoint(Profile me, Map<String, String> p) {
		String deviceTime = p.get("devicedatetime");
		Date device, newest;
		try {
			device = mDateTime.parse(deviceTime.length() > 19 ? deviceTime.substring(0, 19) : deviceTime);
			List<Actie> acties = coupleActies(me);
			newest = mDateTime.parse(acties.isEmpty() ? me.mCreated : acties.get(0).mEventdate);
		} catch (ParseException | NullPointerException e) {
			return result(false);
		}
		if (device.getTime() - newest.getTime() < 7L * 24 * 60 * 60 * 1000) {
			return result(false);
		}
		Actie actie = new Actie();
		actie.mId = ++mLastId;
		actie.mProfileId = me.mId;
		actie.mStatus = WEEKLY_REDUCTION;
		actie.mTitle = "Weekly point reduction";
		actie.mEventdate = mDateTime.format(device);
		actie.mPoint = -5;
		mActies.add(actie);
		return result(true);
	}

	private Map<String, Object> recommendationList(Profile me, Map<String, String> p) {
		final Double latitude = number(p.get("latitude"));
		final Double longitude = number(p.get("longitude"));
		String query = param(p, "query");
		List<Actie> found = new ArrayList<Actie>();
		for (Actie actie : newestFirst(mActies)) {
			if (actie.mIsRecommendation && (query == null || contains(actie.mTitle, query)
					|| contains(actie.mRemark, query) || contains(actie.mLocation, query))) {
				found.add(actie);
			}
		}
		if (latitude != null && longitude != null) {
			Collections.sort(found, new Comparator<Actie>() {
				@Override
				public int compare(Actie a, Actie b) {
					return Double.compare(distance(a, latitude, longitude), distance(b, latitude, longitude));
				}
			});
		}
		List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
		String[] ads = new File(mDataDir, "uploads/suggestion_ads").list();
		if (ads != null) {
			java.util.Arrays.sort(ads);
			for (String ad : ads) {
				Map<String, Object> item = new LinkedHashMap<String, Object>();
				item.put("isads", 1);
				item.put("path", ad);
				items.add(item);
			}
		}
		for (Actie actie : found) {
			int likes = 0, dislikes = 0;
			for (int vote : actie.mVotes.values()) {
				if (vote > 0) likes++;
				else dislikes++;
			}
			Integer mine = actie.mVotes.get(me.mId);
			Map<String, Object> item = new LinkedHashMap<String, Object>();
			item.put("isads", 0);
			item.put("id", actie.mId);
			item.put("profileid", actie.mProfileId);
			item.put("profileactieid", actie.mId);
			item.put("like", likes);
			item.put("dislike", dislikes);
			item.put("remark", actie.mTitle);
			item.put("description", actie.mRemark != null ? actie.mRemark : "");
			item.put("latitude", actie.mLatitude);
			item.put("longitude", actie.mLongitude);
			item.put("location", actie.mLocation);
			item.put("picture", actie.mPicture);
			item.put("islike", mine != null && mine > 0);
			item.put("isdislike", mine != null && mine < 0);
			item.put("isshowlocation", actie.mIsShowLocation);
			items.add(item);
		}
		Map<String, Object> answer = result(true);
		answer.put("data", items);
		return answer;
	}

	private Map<String, Object> addRecommendationPoint(Profile me, Map<String, String> p) {
		for (Actie actie : mActies) {
			if (actie.mIsRecommendation && String.valueOf(actie.mId).equals(p.get("recommendationid"))) {
				if ("1".equals(p.get("like"))) {
					actie.mVotes.put(me.mId, 1);
				} else if ("1".equals(p.get("dislike"))) {
					actie.mVotes.put(me.mId, -1);
				} else {
					actie.mVotes.remove(me.mId);
				}
				return result(true);
			}
		}
		return result(false);
	}

	private static double distance(Actie actie, double latitude, double longitude) {
		if (actie.mLatitude == null || actie.mLongitude == null) {
			return Double.MAX_VALUE;
		}
		double x = (actie.mLongitude - longitude) * Math.cos(Math.toRadians((actie.mLatitude + latitude) / 2));
		double y = actie.mLatitude - latitude;
		return x * x + y * y;
	}

	private static boolean contains(String text, String query) {
		return text != null && text.toLowerCase(Locale.US).contains(query.toLowerCase(Locale.US));
	}

	private Map<String, Object> profileData(Profile profile) {
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		data.put("Id", profile.mId);
		data.put("Token", profile.mToken);
		data.put("Name", profile.mName);
		data.put("Emailaddress", profile.mEmail);
		// texts the app stores and shows as they come: empty, not null, when none was sent
		data.put("Partnername", profile.mPartnerName == null ? "" : profile.mPartnerName);
		data.put("Partneremailaddress", profile.mPartnerEmail == null ? "" : profile.mPartnerEmail);
		data.put("Eventdate", profile.mEventdate);
		data.put("Picture", profile.mPicture);
		data.put("Headerpicture", profile.mHeaderpicture);
		data.put("Deviceid", profile.mDeviceId);
		data.put("Devicepasscode", profile.mDevicepasscode);
		data.put("IsConnected", profile.mIsConnect);
		data.put("IsPartnerconnect", profile.mId != 0 && partnerOf(profile) != null);
		data.put("Passcode", null);
		data.put("Lastlogindate", profile.mLastlogindate);
		data.put("Point", profile.mId != 0 ? point(sumPoints(coupleActies(profile))) : point(0));
		return data;
	}

	/** The other half of the couple: both asked to connect, each one's partner e-mail the other's. */
	private Profile partnerOf(Profile me) {
		if (!me.mIsConnect || me.mPartnerEmail == null || me.mEmail == null) {
			return null;
		}
		for (Profile other : mProfiles) {
			if (other != me && other.mIsConnect && me.mPartnerEmail.equalsIgnoreCase(other.mEmail)
					&& me.mEmail.equalsIgnoreCase(other.mPartnerEmail)) {
				return other;
			}
		}
		return null;
	}

	private boolean inCouple(Profile me, int profileId) {
		Profile partner = partnerOf(me);
		return profileId == me.mId || partner != null && profileId == partner.mId;
	}

	/** The couple's activities, newest first. */
	private List<Actie> coupleActies(Profile me) {
		List<Actie> acties = new ArrayList<Actie>();
		for (Actie actie : mActies) {
			if (inCouple(me, actie.mProfileId)) {
				acties.add(actie);
			}
		}
		return newestFirst(acties);
	}

	private static List<Actie> newestFirst(List<Actie> acties) {
		List<Actie> sorted = new ArrayList<Actie>(acties);
		Collections.sort(sorted, new Comparator<Actie>() {
			@Override
			public int compare(Actie a, Actie b) {
				int order = b.mEventdate.compareTo(a.mEventdate);
				return order != 0 ? order : b.mId - a.mId;
			}
		});
		return sorted;
	}

	/** The couple's chats, oldest first. */
	private List<Chat> coupleChats(Profile me) {
		List<Chat> chats = new ArrayList<Chat>();
		for (Chat chat : mChats) {
			if (inCouple(me, chat.mProfileId)) {
				chats.add(chat);
			}
		}
		return chats;
	}

	private static int sumPoints(List<Actie> acties) {
		int sum = 0;
		for (Actie actie : acties) {
			sum += actie.mPoint;
		}
		return sum;
	}

	/** 50 plus the activities' points, kept within 0..100. */
	private static int point(int sum) {
		return Math.max(0, Math.min(100, 50 + sum));
	}

	private Profile byToken(String token) {
		for (Profile profile : mProfiles) {
			if (profile.mToken.equals(token)) {
				return profile;
			}
		}
		return null;
	}

	private Profile byEmail(String email) {
		for (Profile profile : mProfiles) {
			if (email.equalsIgnoreCase(profile.mEmail)) {
				return profile;
			}
		}
		return null;
	}

	private Profile byId(int id) {
		for (Profile profile : mProfiles) {
			if (profile.mId == id) {
				return profile;
			}
		}
		return null;
	}

	/** A new picture file part under uploads/users/, or the name the profile had. */
	private String storeUserPicture(Profile me, String prefix, String tempPath, String current) throws IOException {
		if (tempPath == null) {
			return current;
		}
		return store(tempPath, "users", prefix + me.mId + "-" + (++mLastId) + ".jpg");
	}

	private String store(String tempPath, String folder, String name) throws IOException {
		File dir = new File(mUploadsDir, folder);
		dir.mkdirs();
		Files.copy(new File(tempPath).toPath(), new File(dir, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
		return name;
	}

	private List<String[]> readTsv(String name) throws IOException {
		List<String[]> rows = new ArrayList<String[]>();
		for (String line : Files.readAllLines(new File(mDataDir, name).toPath(), StandardCharsets.UTF_8)) {
			if (line.trim().length() > 0 && !line.startsWith("#")) {
				rows.add(line.split("\t"));
			}
		}
		return rows;
	}

	/** The app's confirmation-code encryption: AES/ECB/PKCS5Padding, Base64 on one line. */
	private static String encrypt(String text) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(CODE_KEY.getBytes("UTF-8"), "AES"));
			return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes("UTF-8")));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private String dateAgo(long time) {
		long minutes = (System.currentTimeMillis() - time) / 60000;
		if (minutes < 1) return "just now";
		if (minutes < 60) return minutes + (minutes == 1 ? " minute ago" : " minutes ago");
		if (minutes < 24 * 60) return minutes / 60 + (minutes / 60 == 1 ? " hour ago" : " hours ago");
		return minutes / (24 * 60) + (minutes / (24 * 60) == 1 ? " day ago" : " days ago");
	}

	/** A sent "yyyy-MM-dd HH:mm" (or with seconds) as stored, "yyyy-MM-dd HH:mm:ss"; null if not a date. */
	private String dateTime(String sent) {
		if (sent == null) {
			return null;
		}
		try {
			String text = sent.trim().length() == 16 ? sent.trim() + ":00" : sent.trim();
			return mDateTime.format(mDateTime.parse(text));
		} catch (ParseException e) {
			return null;
		}
	}

	private String now() {
		return mDateTime.format(new Date());
	}

	/** A form value, null when absent, empty or "null". */
	private static String param(Map<String, String> p, String key) {
		String value = p.get(key);
		return value == null || value.trim().length() == 0 || value.equals("null") ? null : value.trim();
	}

	private static Double number(String text) {
		try {
			return text == null ? null : Double.valueOf(text);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static Map<String, Object> result(boolean success) {
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		answer.put("success", success);
		return answer;
	}
}
