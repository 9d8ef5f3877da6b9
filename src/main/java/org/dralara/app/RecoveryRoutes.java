/*
 * Keeps a bounded cache of signed recovery-host routes in app-private preferences, scoped to the
 * bundled policy's profile and generation. Every record passes verify, which checks the signature,
 * the field set, the scope, the time window and the URL shape. accept stores a verified record,
 * replacing an older one with the same URL or evicting the oldest when full, and commits
 * synchronously. advertise signs a route for this device, offer pages stored records out in
 * rotation, acceptControl ingests a received page, and candidates lists URLs newest first.
 */
package org.dralara.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class RecoveryRoutes{
 /**
  * VALIDITY is seven days in milliseconds (604,800,000). MAX_WIRE bounds both the stored cache and
  * an incoming page, measured in UTF-8 bytes.
  */
 static final int MAX_ROUTES=16,MAX_OFFER=8,MAX_WIRE=24_000;static final long VALIDITY=7*24*3600_000L;
 private RecoveryRoutes(){}
 /**
  * The generation is the hash of the bundled policy body, so records issued under another policy
  * fail verify.
  */
 static String generation(Context c)throws Exception{return Ledger.hash(PeerEnrollment.bundledPolicy(c).getString("body"));}
 static String profile(Context c)throws Exception{JSONObject act=EnrollmentLink.verify(PeerEnrollment.bundledPolicy(c),EnrollmentLink.trustedKey(c));
  // An empty stored enrollment profile accepts any UUID the policy names; otherwise the two must
  // be equal.
  String id=act.getString("profile"),must=EnrollmentClient.state(c).getString("profile","");if(!EnrollmentLink.uuid(id)||!must.isEmpty()&&!id.equals(must))throw new IOException("Recovery campaign scope differs");return id;}
 static String address(String u)throws Exception{String e=RescueBridge.endpoint(u);if(e.length()>512||!e.endsWith("/index.php"))throw new IOException("نشانی میزبان باید HTTPS و منتهی به index.php باشد");return e;}
 /**
  * "who" must equal the hash of the embedded key, which ties the signer to the payload. issuedAt
  * may lead now by up to 300,000 ms; for example, iat = now+200,000 with exp = iat+VALIDITY
  * passes.
  */
 static JSONObject verify(Context c,JSONObject r,long now)throws Exception{if(r.toString().getBytes(StandardCharsets.UTF_8).length>4096)throw new IOException("Recovery route bound");String key=r.getString("key");JSONObject p=EnrollmentLink.verify(r,key);EnrollmentLink.fields(p,"v","kind","profile","generation","who","url","issuedAt","expiresAt");long iat=Ledger.exactLong(p,"issuedAt"),exp=Ledger.exactLong(p,"expiresAt");String pr=profile(c);
  if(Ledger.exactLong(p,"v")!=1||!"untrusted-recovery-route".equals(p.getString("kind"))||!EnrollmentLink.uuid(pr)||!pr.equals(p.getString("profile"))||!generation(c).equals(p.getString("generation"))||!Ledger.hash(key).equals(p.getString("who"))||iat<1||iat>now+300_000||exp<=iat||exp-iat>VALIDITY||exp<=now)throw new IOException("Recovery route scope/time invalid");address(p.getString("url"));return p;}
 static SharedPreferences state(Context c){return c.getSharedPreferences("recovery-route-hints",Context.MODE_PRIVATE);}
 /**
  * The count and byte bounds throw for the whole cache, but single entries that fail verify
  * (expired, other generation) are dropped from the result and vanish from storage at the next
  * accept.
  */
 static List<JSONObject>records(Context c,long now)throws Exception{String raw=state(c).getString("records","[]");if(raw.getBytes(StandardCharsets.UTF_8).length>MAX_WIRE)throw new IOException("Recovery route cache bound");JSONArray a=new JSONArray(raw);if(a.length()>MAX_ROUTES)throw new IOException("Recovery route count bound");List<JSONObject>v=new ArrayList<>();for(int i=0;i<a.length();i++){try{JSONObject r=a.getJSONObject(i);verify(c,r,now);v.add(r);}catch(Exception ignored){}}return v;}
 /**
  * Only a strictly newer issuedAt replaces a record with the same URL; an equal or older one
  * returns false.
  */
 static synchronized boolean accept(Context c,JSONObject in,long now)throws Exception{JSONObject inP=verify(c,in,now);List<JSONObject>v=records(c,now);int same=-1;for(int i=0;i<v.size();i++){JSONObject cur=verify(c,v.get(i),now);if(cur.getString("url").equals(inP.getString("url"))){if(cur.getLong("issuedAt")>=inP.getLong("issuedAt"))return false;same=i;break;}}
  // With 16 records stored, the oldest by issuedAt is evicted only if the incoming record is
  // newer. Ties keep the lowest index because the comparison is strict.
  if(same>=0)v.set(same,new JSONObject(in.toString()));else{if(v.size()>=MAX_ROUTES){int old=0;for(int i=1;i<v.size();i++)if(verify(c,v.get(i),now).getLong("issuedAt")<verify(c,v.get(old),now).getLong("issuedAt"))old=i;if(inP.getLong("issuedAt")<=verify(c,v.get(old),now).getLong("issuedAt"))return false;v.remove(old);}v.add(new JSONObject(in.toString()));}
  // commit is used so that a failed write surfaces as an exception instead of being lost.
  String next=new JSONArray(v).toString();if(next.getBytes(StandardCharsets.UTF_8).length>MAX_WIRE)throw new IOException("Recovery route cache full");if(!state(c).edit().putString("records",next).commit())throw new IOException("Recovery route not durably saved");return true;}
 static synchronized boolean advertise(Context c,Ledger ledger,String url,long now)throws Exception{
  // Skips re-advertising while a stored route for the same URL still has more than one day
  // (86,400,000 ms) left.
  String host=address(url);for(JSONObject r:records(c,now)){JSONObject p=verify(c,r,now);if(host.equals(p.getString("url"))&&p.getLong("expiresAt")>now+86_400_000L)return false;}
  JSONObject path=Ledger.obj("v",1,"kind","untrusted-recovery-route","profile",profile(c),"generation",generation(c),"who",ledger.me,"url",host,"issuedAt",now,"expiresAt",now+VALIDITY);
  // A false result is only an error when the URL is absent from candidates, meaning eviction
  // refused it.
  boolean u=accept(c,SyncEngine.signed(ledger,path),now);if(!u&&!candidates(c,now).contains(host))throw new IOException("فهرست مسیرهای این گوشی پر است؛ مسیر تازه ذخیره نشد");return u;}
 /**
  * Returns up to 8 records starting at the cursor and wrapping around. With 10 records and cursor
  * 7, it sends indexes 7,8,9,0 to 4, and the cursor becomes (7+8)%10 = 5.
  */
 static synchronized JSONObject offer(Context c,long now)throws Exception{List<JSONObject>v=records(c,now);if(v.isEmpty())return null;int cur=Math.floorMod(state(c).getInt("offerCursor",0),v.size());JSONArray out=new JSONArray();for(int i=0;i<Math.min(MAX_OFFER,v.size());i++)out.put(v.get((cur+i)%v.size()));state(c).edit().putInt("offerCursor",(cur+out.length())%v.size()).apply();return Ledger.obj("v",1,"kind","recovery-routes","envelope",Ledger.obj("records",out));}
 /**
  * Every record is verified before any is stored, so one bad record rejects the whole page. accept
  * is placed first in the OR so that it runs for each record.
  */
 static boolean acceptControl(Context c,JSONObject m,long now)throws Exception{EnrollmentLink.fields(m,"records");JSONArray a=m.getJSONArray("records");if(a.length()<1||a.length()>MAX_OFFER||m.toString().getBytes(StandardCharsets.UTF_8).length>MAX_WIRE)throw new IOException("Recovery route page bound");for(int i=0;i<a.length();i++)verify(c,a.getJSONObject(i),now);boolean changed=false;for(int i=0;i<a.length();i++)changed=accept(c,a.getJSONObject(i),now)||changed;return changed;}
 /**
  * Sorts by issuedAt read from each body, newest first; the LinkedHashSet keeps the first, newest
  * occurrence of each URL.
  */
 static List<String>candidates(Context c,long now)throws Exception{List<JSONObject>v=records(c,now);v.sort((a,b)->{try{return Long.compare(new JSONObject(b.getString("body")).getLong("issuedAt"),new JSONObject(a.getString("body")).getLong("issuedAt"));}catch(Exception e){return 0;}});Set<String>s=new LinkedHashSet<>();for(JSONObject r:v)s.add(verify(c,r,now).getString("url"));return new ArrayList<>(s);}
}
