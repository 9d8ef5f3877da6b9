package org.dralara.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.UUID;

import org.json.JSONObject;

public final class EnrollmentLink {
	/**
	 * Caps the decoded link packet at 128 KiB; parse sizes its base64 limit from this value.
	 */
	static final int MAX_PACKET = 128 * 1024;

	private EnrollmentLink() {}

	static void fields(JSONObject object, String... names) throws Exception { CharityAnnouncements.fields(object, names); }

	/**
	 * Only non-production preview contexts may take the installed key directly. Otherwise a
	 * bundled key wins and must equal any installed key, and a missing asset falls back to the
	 * installed key. If neither exists, it throws with a user-facing message.
	 */
	public static String trustedKey(Context context) throws Exception {
		SharedPreferences prefs = context.getSharedPreferences("network", Context.MODE_PRIVATE);
		String installed = prefs.getString("trustKey", "");
		if (!BuildMode.production(context) && context instanceof Ledger.LegacyPreviewContext &&
				!installed.isEmpty()) return installed;
		String bundled = "";
		try (InputStream input = context.getAssets().open("charity-trust-key.txt")) {
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			byte[] buffer = new byte[256];
			// The asset is read in 256-byte chunks and rejected once it passes 1024 bytes, so an
			// oversized asset cannot be read whole.
			for (int read; (read = input.read(buffer)) != -1;) {
				output.write(buffer, 0, read);
				if (output.size() > 1024) throw new IOException("Trust pin exceeds limit");
			}
			bundled = new String(output.toByteArray(), StandardCharsets.US_ASCII).trim();
		} catch (FileNotFoundException ignored) {}
		if (!bundled.isEmpty()) {
			// Called only for its check: the bundled pin must be canonical base64 no longer than
			// 512.
			Ledger.canonical64(bundled, 512);
			if (!installed.isEmpty() && !installed.equals(bundled))
				throw new GeneralSecurityException("Installed trust differs from release trust pin");
			return bundled;
		}
		if (installed.isEmpty()) throw new IOException(
				"نسخه رسمی و مرجع امن دعوت هنوز روی این گوشی آماده نشده است.");
		return installed;
	}

	static JSONObject verify(JSONObject signed, String expectedKey) throws Exception { return verify(signed, expectedKey, 64 * 1024); }
	/**
	 * The key embedded in the envelope must equal the expected key before any cryptography runs,
	 * so a link can never bring its own signer. The signature covers the exact UTF-8 bytes of the
	 * body string, so the body is parsed only after it has been verified.
	 */
	static JSONObject verify(JSONObject signed, String expectedKey, int limit) throws Exception {
		fields(signed, "body", "key", "signature");
		if (!(signed.opt("body") instanceof String) ||
				!expectedKey.equals(signed.opt("key")))
			throw new GeneralSecurityException("Untrusted invitation signer");
		byte[] body = signed.getString("body").getBytes(StandardCharsets.UTF_8);
		if (body.length > limit) throw new IOException("Signed metadata exceeds limit");
		PublicKey publicKey = KeyFactory.getInstance("EC").generatePublic(
				new X509EncodedKeySpec(Ledger.canonical64(expectedKey, 512)));
		if (!(publicKey instanceof ECPublicKey)) throw new GeneralSecurityException("P-256 invitation key required");
		AlgorithmParameters declared = AlgorithmParameters.getInstance("EC");
		declared.init(new ECGenParameterSpec("secp256r1"));
		ECParameterSpec supplied = ((ECPublicKey) publicKey).getParams();
		ECParameterSpec p256 = declared.getParameterSpec(ECParameterSpec.class);
		// Comparing the curve, generator, order and cofactor with named secp256r1 rejects keys on
		// any other curve, even when they decode as EC keys.
		if (!supplied.getCurve().equals(p256.getCurve()) ||
				!supplied.getGenerator().equals(p256.getGenerator()) ||
				!supplied.getOrder().equals(p256.getOrder()) || supplied.getCofactor() != p256.getCofactor())
			throw new GeneralSecurityException("P-256 invitation key required");
		Signature verifier = Signature.getInstance("SHA256withECDSA");
		verifier.initVerify(publicKey);
		verifier.update(body);
		if (!verifier.verify(Ledger.canonical64(signed.getString("signature"), 256)))
			throw new GeneralSecurityException("Invitation signature invalid");
		return new JSONObject(signed.getString("body"));
	}

	/**
	 * Besides the signature, every grant needs version 1, a known kind, canonical UUIDs for id and
	 * profile, and a charity equal to the hash of the trust key. It also needs a future expiry, at
	 * least one use and a round that fits in an int. A create grant has no group, owner or token
	 * and round 0. A join grant needs a well-formed group and round 0. An arrival grant also needs
	 * exactly one use plus owner and token identities.
	 */
	static JSONObject validateGrant(JSONObject signed, String expectedKey, long now) throws Exception {
		JSONObject grant = verify(signed, expectedKey);
		fields(grant, "v", "kind", "id", "expiresAt", "group", "uses",
				"owner", "round", "token", "charity", "profile");
		String kind = grant.getString("kind");
		long round = Ledger.exactLong(grant, "round");
		if (Ledger.exactLong(grant, "v") != 1L ||
				(!kind.equals("create") && !kind.equals("join") && !kind.equals("arrival")) ||
				!uuid(grant.getString("id")) || !uuid(grant.getString("profile")) ||
				!Ledger.hash(expectedKey).equals(grant.optString("charity")) ||
				Ledger.exactLong(grant, "expiresAt") <= now || Ledger.exactLong(grant, "uses") < 1L ||
				round < 0 || round > Integer.MAX_VALUE)
			throw new IOException("دعوت معتبر یا فعال نیست.");
		if (kind.equals("create")) {
			if (!grant.isNull("group") || !grant.isNull("owner") ||
					!grant.isNull("token") || round != 0)
				throw new IOException("Invalid printed entry");
		} else {
			if (!(grant.opt("group") instanceof String) || !Ledger.groupIdShape(grant.getString("group")))
				throw new IOException("Invalid group invitation");
			if (kind.equals("join")) {
				if (!grant.isNull("owner") || !grant.isNull("token") || round != 0)
					throw new IOException("Invalid shared invitation");
			} else if (Ledger.exactLong(grant, "uses") != 1 ||
					!Ledger.identityShape(grant.getString("owner")) ||
					!Ledger.identityShape(grant.getString("token")))
				throw new IOException("Invalid personal invitation");
		}
		return grant;
	}

	/**
	 * The round trip rejects forms that UUID.fromString tolerates, e.g. "1-1-1-1-1" prints back as
	 * "00000001-0001-0001-0001-000000000001" and so fails.
	 */
	static boolean uuid(String value) {
		try { return UUID.fromString(value).toString().equalsIgnoreCase(value); }
		catch (Exception ignored) { return false; }
	}

	/**
	 * grant is the signed envelope and body its verified content. config is null when the entry is
	 * rebuilt from preferences by load.
	 */
	public static final class Entry {
		public final JSONObject grant, body; public final String config, pin; public final boolean discovery;
		Entry(JSONObject grant, JSONObject body, String config, String pin) {
			this(grant, body, config, pin, false);
		}
		Entry(JSONObject grant, JSONObject body, String config, String pin, boolean discovery) {
			this.grant = grant; this.body = body; this.config = config; this.pin = pin; this.discovery = discovery;
		}
		public String kind() { return body.optString("kind"); }
	}

	/**
	 * The data parameter may hold at most 174764 base64 characters, which is 43691 groups of 4
	 * covering 131072 bytes. The 180000-character URI limit leaves room for the fixed prefix.
	 */
	public static Entry parse(String uri, String expectedKey, long now) throws Exception {
		if (uri == null || uri.length() > 180_000 || expectedKey == null || expectedKey.isEmpty())
			throw new IOException("Invalid enrollment entry");
		URI parsed = new URI(uri);
		if (!"dralara".equals(parsed.getScheme()) || !"enroll".equals(parsed.getHost()) ||
				parsed.getRawUserInfo() != null || parsed.getPort() != -1 ||
				parsed.getRawFragment() != null || !"".equals(parsed.getRawPath()) ||
				parsed.getRawQuery() == null || !parsed.getRawQuery().startsWith("data=") ||
				parsed.getRawQuery().indexOf('&') >= 0)
			throw new IOException("Invalid enrollment link");
		byte[] raw = Ledger.canonical64(parsed.getRawQuery().substring(5), 174764);
		if (raw.length > MAX_PACKET) throw new IOException("Enrollment packet exceeds limit");
		// REPORT makes malformed UTF-8 throw instead of being silently replaced.
		String text = StandardCharsets.UTF_8.newDecoder()
				.onMalformedInput(CodingErrorAction.REPORT)
				.decode(ByteBuffer.wrap(raw)).toString();
		JSONObject packet = new JSONObject(text);
		// A packet carrying a "discovery" key uses a discovery document in place of a routing
		// config; each form has its own fixed field set.
		boolean discovery = packet.has("discovery");
		if (discovery) fields(packet, "v", "grant", "discovery", "trustKey");
		else fields(packet, "v", "grant", "config", "trustKey");
		if (Ledger.exactLong(packet, "v") != 1L || !expectedKey.equals(packet.getString("trustKey")))
			throw new GeneralSecurityException("Link cannot replace official trust");
		JSONObject grant = packet.getJSONObject("grant");
		JSONObject body = validateGrant(grant, expectedKey, now);
		String config = packet.getJSONObject(discovery ? "discovery" : "config").toString();
		if (discovery) {
			if (!DiscoveryConfig.parse(config, expectedKey).profile.equals(body.getString("profile")))
				throw new IOException("Invitation and discovery campaign differ");
			return new Entry(grant, body, config, expectedKey, true);
		}
		NetworkConfig.Config document = NetworkConfig.verifyAndParse(config, expectedKey);
		if (document.expiresAt <= now) throw new IOException(
				"اطلاعات ارتباط دعوت منقضی شده است؛ همان لینک دعوت را دوباره باز کنید.");
		// Routing documents below schema 3 are accepted without comparing profiles.
		if (document.schemaVersion >= 3 &&
				!document.profile.equals(body.getString("profile")))
			throw new IOException("Invitation and routing profiles differ");
		return new Entry(grant, body, config, expectedKey);
	}

	/**
	 * Returns null when no grant is stored. The grant is re-validated against the current time, so
	 * an expired stored grant throws. The config is not kept here, so it is null.
	 */
	public static Entry load(Context context) throws Exception {
		SharedPreferences state = context.getSharedPreferences("enrollment", Context.MODE_PRIVATE);
		String grantText = state.getString("grant", "");
		if (grantText.isEmpty()) return null;
		String pin = trustedKey(context);
		JSONObject grant = new JSONObject(grantText);
		return new Entry(grant, validateGrant(grant, pin, System.currentTimeMillis()), null, pin);
	}

	/**
	 * While an install event is pending, a new link must carry the same kind, profile, group,
	 * owner, token and round as the stored grant. The old grant is checked only for its signature,
	 * not its expiry. String.valueOf makes a missing field and a JSON null compare equal, since
	 * both print "null".
	 */
	public static synchronized void store(Context context, String uri) throws Exception {
		Entry entry = parse(uri, trustedKey(context), System.currentTimeMillis());
		SharedPreferences state = context.getSharedPreferences("enrollment", Context.MODE_PRIVATE);
		String previous = state.getString("grant", "");
		if (!previous.isEmpty() && state.contains("event")) {
			JSONObject old = verify(new JSONObject(previous), entry.pin);
			for (String field : new String[] {"kind", "profile", "group", "owner", "token", "round"})
				if (!String.valueOf(old.opt(field)).equals(String.valueOf(entry.body.opt(field))))
					throw new IOException(
							"یک درخواست ورود در انتظار تأیید است؛ ابتدا همان دعوت را تکمیل کنید.");
		}
		// The config is installed before the grant is written, so a failed install leaves the old
		// grant in place.
		if (entry.discovery) DiscoveryConfig.install(context, entry.config, true);
		else NetworkConfig.install(context, entry.config, entry.pin);
		if (!state.edit().putString("grant", entry.grant.toString()).remove("entry")
				.putString("profile", entry.body.getString("profile"))
				.putBoolean("requireOfficial", true).commit())
			throw new IOException("دعوت روی گوشی ذخیره نشد.");
	}
}
