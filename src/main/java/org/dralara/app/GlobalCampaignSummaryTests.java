/*
 * Signs a genuine aggregate with a fresh key pair, checks that large totals return exact, then
 * expects verify to throw for another profile, a negative amount and a time beyond the allowed
 * skew.
 */
package org.dralara.app;

import java.security.KeyPair;
import java.util.UUID;

import org.json.JSONObject;

/** Executable acceptance tests for national aggregate abuse handling. */
public final class GlobalCampaignSummaryTests {
    public static void run()throws Exception{KeyPair kp=EnrollmentLinkTests.keys();String trusted=Ledger.b64(kp.getPublic().getEncoded());String profile=UUID.randomUUID().toString();long now=System.currentTimeMillis();JSONObject o=Ledger.obj("v",1,"profile",profile,"time",now,"actualCents",123456789012L,"pendingCents",3L,"memberCount",1000000L,"groupCount",10000L);JSONObject env=EnrollmentLinkTests.sign(o,kp);GlobalCampaignSummary s=GlobalCampaignSummary.verify(env,trusted,profile,now);EnrollmentLinkTests.check(s.actualCents==123456789012L&&s.memberCount==1000000,"National totals were rounded or truncated");
        EnrollmentLinkTests.reject(()->GlobalCampaignSummary.verify(env,trusted,UUID.randomUUID().toString(),now),"Another campaign aggregate accepted");
        // Copying o leaves it unchanged, so each case alters and re-signs just one field, and only
        // that field can cause the rejection.
        EnrollmentLinkTests.reject(()->GlobalCampaignSummary.verify(EnrollmentLinkTests.sign(new JSONObject(o.toString()).put("actualCents",-1),kp),trusted,profile,now),"Negative money accepted");
        // Six minutes ahead exceeds the five-minute allowance in verify.
        EnrollmentLinkTests.reject(()->GlobalCampaignSummary.verify(EnrollmentLinkTests.sign(new JSONObject(o.toString()).put("time",now+6*60_000),kp),trusted,profile,now),"Future aggregate accepted");}
}
