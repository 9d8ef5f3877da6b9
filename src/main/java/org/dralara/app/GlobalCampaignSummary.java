/*
 * Holds a verified campaign aggregate for the device's current profile. verify checks an envelope
 * against a trusted key and the profile. install stores the raw envelope, refusing older ones.
 * load re-verifies the stored copy on every read, so any failed check reads as null. freshness
 * combines it with peer sync records into a SyncFreshness state.
 */
package org.dralara.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;

import org.json.JSONObject;

/** Profile-scoped signed campaign aggregate. */
public final class GlobalCampaignSummary {
    public final long actualCents,pendingCents,memberCount,groupCount,time;
    private GlobalCampaignSummary(JSONObject o)throws Exception{actualCents=Ledger.exactLong(o,"actualCents");pendingCents=Ledger.exactLong(o,"pendingCents");memberCount=Ledger.exactLong(o,"memberCount");groupCount=Ledger.exactLong(o,"groupCount");time=Ledger.exactLong(o,"time");}
    /**
     * Allows five minutes of clock skew: with now=1,000,000 a time up to 1,300,000 passes. The
     * profile must be a UUID equal to the payload's.
     */
    public static GlobalCampaignSummary verify(JSONObject env,String trusted,String profile,long now)throws Exception{JSONObject o=EnrollmentLink.verify(env,trusted);EnrollmentLink.fields(o,"v","profile","time","actualCents","pendingCents","memberCount","groupCount");if(Ledger.exactLong(o,"v")!=1||profile==null||!EnrollmentLink.uuid(profile)||!profile.equals(o.getString("profile")))throw new IOException("Aggregate campaign mismatch");GlobalCampaignSummary s=new GlobalCampaignSummary(o);if(s.time<1||s.time>now+5*60_000L||s.actualCents<0||s.pendingCents<0||s.memberCount<0||s.groupCount<0)throw new IOException("Invalid aggregate values/time");return s;}
    /**
     * An equal time is accepted and only an older one is rejected; a failed commit throws so the
     * caller knows nothing was saved.
     */
    public static synchronized void install(Context c,JSONObject env,String trusted)throws Exception{GlobalCampaignSummary n=verify(env,trusted,EnrollmentClient.state(c).getString("profile",""),System.currentTimeMillis());GlobalCampaignSummary old=load(c);if(old!=null&&n.time<old.time)throw new IOException("Aggregate rollback rejected");if(!c.getSharedPreferences("campaign-summary",0).edit().putString("envelope",env.toString()).commit())throw new IOException("Aggregate could not be saved");}
    /**
     * The profile is read on each load, so a summary stored under another profile loads as null.
     */
    public static GlobalCampaignSummary load(Context c){try{String env=c.getSharedPreferences("campaign-summary",0).getString("envelope","");return env.isEmpty()?null:verify(new JSONObject(env),EnrollmentLink.trustedKey(c),EnrollmentClient.state(c).getString("profile",""),System.currentTimeMillis());}catch(Exception e){return null;}}

    /**
     * summaryBehind returns CONFLICT before classify; a missing summary passes 0 for time and
     * members.
     */
    static SyncFreshness.State freshness(Context c,long now){GlobalCampaignSummary s=load(c);SharedPreferences p=c.getSharedPreferences("peer-summary",0);if(p.getBoolean("summaryBehind",false))return SyncFreshness.State.CONFLICT;long activity=System.currentTimeMillis();return SyncFreshness.classify(activity,s==null?0:s.time,p.getLong("lastFailure",0),p.getLong("lastSuccess",0),SyncEngine.hasInternet(c),s==null?0:s.memberCount,now);}
}
