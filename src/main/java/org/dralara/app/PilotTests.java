/*
 * Runs an end-to-end scenario of a ten-member campaign over real Ledger instances. Each instance
 * is stored apart under a random run id. The scenario then calls further test suites and returns a
 * PASS summary, or FAIL with the first exception or assertion error. Ledgers exchange entries only
 * through sync, so every check reads state after all ledgers have merged the same set of entries.
 * The checks depend on order: creation, joins, new-device arrivals, pledges, voting, collection,
 * final receipts and continuation each build on the state left by the step before.
 */
package org.dralara.app;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class PilotTests {
    /**
     * Throws a plain Exception carrying the message. run catches it and turns it into its "FAIL: "
     * result, so the first failed check ends the scenario.
     */
    static void check(boolean ok, String message) throws Exception { if (!ok) throw new Exception(message); }
    /**
     * Moves the files directory to base files/tests/<run>/<id> and gives preference names the
     * prefix test_<run>_<id>_. Two contexts with the same run and id therefore share storage,
     * which the reload checks rely on by reopening "member0", while different ids never see each
     * other's data.
     */
    static final class IsolatedPilotContext extends ContextWrapper implements Ledger.LegacyPreviewContext {
        final Context base; final String run, id;
        IsolatedPilotContext(Context base,String run,String id){super(base);this.base=base;this.run=run;this.id=id;}
        /**
         * mkdirs runs on every call so the per-ledger directory exists before any file is opened
         * in it.
         */
        @Override public File getFilesDir(){File d=new File(base.getFilesDir(),"tests/"+run+"/"+id);d.mkdirs();return d;}
        @Override public SharedPreferences getSharedPreferences(String n,int m){return base.getSharedPreferences("test_"+run+"_"+id+"_"+n,m);}
    }
    static Context isolated(Context c,String run,String id){return new IsolatedPilotContext(c,run,id);}
    /**
     * Gathers every exported entry from every ledger, keyed by Ledger.hash of its body, so an
     * entry held by several ledgers goes into the blob once. For example, ten members holding the
     * same create entry contribute a single copy. The same combined blob is then merged into every
     * ledger, bringing all of them to one shared set of entries.
     */
    static void sync(List<Ledger> ledgers)throws Exception{Map<String,JSONObject> all=new LinkedHashMap<>();for(Ledger l:ledgers){JSONArray arr=new JSONArray(l.export());for(int i=0;i<arr.length();i++){JSONObject e=arr.getJSONObject(i);all.put(Ledger.hash(e.getString("body")),e);}}String blob=new JSONArray(all.values()).toString();for(Ledger l:ledgers)l.merge(blob);}
    public static String run(Context c){
        // A fresh UUID per invocation keeps each run's files and preferences apart from earlier
        // runs on the same device.
        String run=UUID.randomUUID().toString();List<Ledger> ledgers=new ArrayList<>();
        // Capacity 10 sets the expected stage path: 1 after create, 2 once all ten members have
        // joined, and 3 after one new-device arrival per member, each using the token derived from
        // that member's key. Stage 4 comes only after all ten pledges, where zero counts as a
        // response. The member0 pledge made before stage 3 must leave pledges empty. The later
        // pledges are 100, 80 and eight zeros.
        try{Ledger charity=new Ledger(isolated(c,run,"charity"));ledgers.add(charity);List<Ledger> m=new ArrayList<>();for(int i=0;i<10;i++){Ledger l=new Ledger(isolated(c,run,"member"+i));l.setName("test"+i);l.setCharity(charity.me);m.add(l);ledgers.add(l);}Ledger creator=m.get(0);String gid=creator.create(10);sync(ledgers);check(creator.groups().get(gid).stage()==1,"group starts locked");String invite=creator.invite(creator.groups().get(gid),creator.me);check(m.get(1).decode(invite).getString("group").equals(gid),"compressed QR invitation round trip");check(invite.equals(m.get(1).invite(m.get(1).groups().get(gid),m.get(1).me)),"all group members share exactly the same QR");for(int i=1;i<10;i++){m.get(i).add("join",gid,0,Ledger.obj());}sync(ledgers);Ledger.Group g=creator.groups().get(gid);check(g.members.size()==10&&g.stage()==2,"capacity gates stage 2");m.get(0).add("pledge",gid,0,Ledger.obj("cents",100));sync(ledgers);check(creator.groups().get(gid).pledges.isEmpty(),"early pledge rejected");for(int i=0;i<10;i++){Ledger n=new Ledger(isolated(c,run,"new"+i));ledgers.add(n);n.add("arrival",gid,0,Ledger.obj("owner",m.get(i).me,"token",g.token(m.get(i).me)));}sync(ledgers);g=creator.groups().get(gid);check(g.stage()==3&&g.invites.size()==10,"successful new-device claims unlock intent stage");for(int i=0;i<9;i++){m.get(i).add("pledge",gid,0,Ledger.obj("cents",i==0?100:i==1?80:0));}sync(ledgers);check(creator.groups().get(gid).stage()==3,"one missing response blocks voting");m.get(9).add("pledge",gid,0,Ledger.obj("cents",0));sync(ledgers);check(creator.groups().get(gid).stage()==4,"zero intent counts as response");check(creator.groups().get(gid).votingV2&&creator.groups().get(gid).votingStarted>0,"final financial response starts 24-hour voting");
        // The creator's second castVote must throw and leave its export byte-for-byte unchanged.
        // After the other nine vote for member1 there are ten votes, but amin stays null until
        // settleVoting runs. The deadline is the start plus 2*24*60*60*1000 = 172,800,000 ms. The
        // donor count is 2 because only the 100 and 80 pledges are positive.
        creator.castVote(gid,m.get(1).me);String beforeVote=creator.export();boolean oneVote;try{creator.castVote(gid,m.get(2).me);oneVote=false;}catch(Exception e){oneVote=creator.export().equals(beforeVote);}check(oneVote,"one signed immutable vote per member and unchanged disk on rejection");for(int i=1;i<m.size();i++)m.get(i).castVote(gid,m.get(1).me);sync(ledgers);g=creator.groups().get(gid);check(g.votes.size()==10&&g.amin==null,"every member submits an actual candidate choice");creator.settleVoting(g);sync(ledgers);g=creator.groups().get(gid);check(g.amin.equals(m.get(1).me)&&g.votingClosed&&g.abstentionCount()==0,"all votes close early and highest tally selects amin");long collectionStarted=g.collectionStarted;check(collectionStarted>0&&g.collectionDeadline()==collectionStarted+2L*24*60*60*1000&&g.collectionDonorCount()==2&&g.collectionReceivedCount()==0,"signed final winner establishes durable two-day allowance for positive donors");
        // Non-amin declaration is ignored.
        m.get(2).add("full",gid,0,Ledger.obj());sync(ledgers);check(!creator.groups().get(gid).full,"non-amin cannot confirm collection");
        // Donor claims are never accepted as official receipts.
        creator.add("paid",gid,0,Ledger.obj("cents",110));sync(ledgers);check(creator.groups().get(gid).receivedTotal()==0&&creator.groups().get(gid).paidAmounts.get(creator.me)==110,"signed donor announcement stays separate from actual receipt");
        // The amin (member1) records 120 cents actually received from the creator. This is the
        // receipt that the later future-stamped correction must be ordered after.
        m.get(1).add("received",gid,0,Ledger.obj("donor",creator.me,"cents",120));sync(ledgers);
        // A signed receipt stamped in the future; the following local correction
        // must still be ordered after it within the existing two-day cycle.
        long correctionTime=System.currentTimeMillis()+1000;org.json.JSONObject correction=LedgerWorkflowTests.signed(m.get(1),"received",gid,correctionTime,Ledger.obj("donor",creator.me,"cents",125));m.get(1).merge(new JSONArray().put(correction).toString());sync(ledgers);m.get(1).add("received",gid,0,Ledger.obj("donor",creator.me,"cents",120));sync(ledgers);check(creator.groups().get(gid).receivedTotal()==120&&creator.groups().get(gid).collectionLastEventTime>correctionTime&&creator.groups().get(gid).collectionStarted==collectionStarted,"local correction is causally ordered after the last signed receipt without moving the two-day start");
        // Full confirmation waits for the amin's own recorded contribution.
        m.get(1).add("full",gid,0,Ledger.obj());sync(ledgers);check(creator.groups().get(gid).stage()==4&&!creator.groups().get(gid).full,"actual receipt corrections do not skip the amin's own unconfirmed contribution");m.get(1).add("paid",gid,0,Ledger.obj("cents",80));sync(ledgers);m.get(1).add("received",gid,0,Ledger.obj("donor",m.get(1).me,"cents",50));sync(ledgers);g=creator.groups().get(gid);check(g.stage()==4&&g.total()==180&&g.receivedTotal()==170&&g.collectionReceivedCount()==2&&g.unreceivedPledgeTotal()==0,"amin own actual contribution and a corrected donor receipt are independent of intentions and claims");
        // Reopens member0's storage as a new Ledger to confirm that the collection start and
        // amounts come back from disk. Expected values: received 170 = 120 from the creator plus
        // 50 of the amin's own, and paid 110 from the creator's claim.
        Ledger durableAmin=new Ledger(isolated(c,run,"member0"));g=durableAmin.groups().get(gid);check(g.collectionStarted==collectionStarted&&g.collectionDeadline()==collectionStarted+2L*24*60*60*1000&&g.receivedTotal()==170&&g.receivedAmounts.get(creator.me)==120&&g.receivedAmounts.get(m.get(1).me)==50&&g.paidAmounts.get(creator.me)==110&&g.collectionReceivedCount()==2,"signed handover start, claims and actual corrections survive process reload without resetting the allowance");
        // Only the amin's "full" moves the group to stage 5. The creator's notice must be ignored,
        // and the charity's notice is accepted and left in place for the final steps.
        m.get(1).add("full",gid,0,Ledger.obj());sync(ledgers);check(creator.groups().get(gid).stage()==5,"amin full receipt unlocks stage 5");creator.add("notice",gid,0,Ledger.obj("text","forged charity"));sync(ledgers);check(creator.groups().get(gid).notice.isEmpty(),"non-charity cannot issue payment notice");charity.add("notice",gid,0,Ledger.obj("text","test location"));sync(ledgers);
        // 180 is the pledged total (100 + 80), so it must not be accepted as the final amin
        // receipt.
        m.get(1).add("finalAmin",gid,0,Ledger.obj("cents",180));sync(ledgers);check(!creator.groups().get(gid).finalAmin,"intended amount cannot replace actual total in the final receipt");
        // 170 matches the actual received total, but the stage stays 5 until the charity confirms
        // the same figure.
        m.get(1).add("finalAmin",gid,0,Ledger.obj("cents",170));sync(ledgers);check(creator.groups().get(gid).stage()==5,"both final receipts required");
        // 90 does not equal the received total of 170, so the stage must stay 5.
        charity.add("finalCharity",gid,0,Ledger.obj("cents",90));sync(ledgers);check(creator.groups().get(gid).stage()==5,"mismatched receipt rejected");
        charity.add("finalCharity",gid,0,Ledger.obj("cents",170));sync(ledgers);check(creator.groups().get(gid).stage()==6,"dual receipt of the actual total locks completed round");
        // Continuing to the next round preserves only actual receipt history.
        for(int i=0;i<9;i++)m.get(i).add("continue",gid,0,Ledger.obj());sync(ledgers);check(creator.groups().get(gid).round==0,"unanimity required to restart");m.get(9).add("continue",gid,0,Ledger.obj());sync(ledgers);g=creator.groups().get(gid);check(g.round==1&&g.stage()==2&&g.deliveredHistory==170&&g.collectionStarted==0&&g.paidAmounts.isEmpty()&&g.receivedAmounts.isEmpty(),"restart preserves actual receipts and resets invitations, collection allowance and amount maps");
        // A second group creation is rejected without mutating the active campaign.
        String beforeCreate=creator.export();java.io.File oldLedger=new java.io.File(creator.context.getFilesDir(),"ledger.json");byte[] oldLedgerBytes=Ledger.read(oldLedger);boolean onlyOne;try{creator.create(50);onlyOne=false;}catch(Exception e){onlyOne=creator.export().equals(beforeCreate)&&Arrays.equals(oldLedgerBytes,Ledger.read(oldLedger))&&creator.groups().get(gid).round==1;}check(onlyOne,"Same-group continuation remains valid but cannot create another group or change capacity");
        // Alters the body of the first exported entry without re-signing it. A fresh ledger
        // merging only that entry must report 0, so the signature check, not the content, decides
        // acceptance.
        JSONArray exported=new JSONArray(creator.export());JSONObject tampered=exported.getJSONObject(0);tampered.put("body",tampered.getString("body").replace("create","tamper"));Ledger fresh=new Ledger(isolated(c,run,"fresh"));check(fresh.merge(new JSONArray().put(tampered).toString())==0,"tampered signature rejected");
        // Reload persistence and confirm post-restart rejection preserved the
        // single continued group rather than creating or cleaning anything.
        Ledger durable=new Ledger(isolated(c,run,"member0"));check(durable.groups().get(gid).round==1,"durability after restart");String afterReload=durable.export();boolean afterRestartOnlyOne;try{durable.create(100);afterRestartOnlyOne=false;}catch(Exception e){afterRestartOnlyOne=durable.export().equals(afterReload)&&durable.groups().get(gid).capacity==10;}check(afterRestartOnlyOne,"Capacity remains locked after process restart and continuation");
        // The charity announcement suite takes the Android context and runs against the base
        // storage, not the isolated per-ledger directories.
        CharityAnnouncementsTests.run(c);
        // The remaining suites run in sequence. The first throw skips the rest and the return
        // statement, and the outer catch reports it. The PASS text is a fixed string and does not
        // depend on what the suites do.
        SyncPolicyTests.run();NetworkConfigTests.run(c);NetworkConfigV3Tests.run();DiscoveryConfigTests.run();DeliveryReceiptTests.run();EnrollmentLinkTests.run();EnrollmentClientTests.run(c);LedgerEnrollmentTests.run(c);LedgerCheckpointTests.run(c);GlobalCampaignSummaryTests.run();IdentityVaultTests.run(c);SyncEngineTests.run(c);BoundedHttpsTests.run();LedgerEnvelopeTests.run(c);TransportTests.run(c);ServiceResilienceTests.run(c);RoutingRelayTests.run(c);InvitationOrbitTests.run(c);return "PASS: workflow and 120 rounds, immutable numbered candidate voting at 10/50/100, early unanimous participation or 24-hour closure with abstentions and tied-candidate runoffs, durable signed 48-hour collection allowance, separate donor claims and authoritative actual amin receipts with corrections, own contribution and actual final totals, legacy voting migration, voluntary and balanced automatic delegation, P-256 identity, three QR routes, encrypted config, six-window schedule, atomic internet delivery, Bluetooth v2 chunks/ACK/resumption, signed global charity announcements and deduplicated notification/read history, bounded admin HTTPS, capacity and persistence, invitation-orbit layout/accessibility across 10/50/100 members; isolated data.";
        }catch(Exception|AssertionError e){return "FAIL: "+e.toString();}
    }
}
