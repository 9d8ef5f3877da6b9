/*
 * Models an editable sample donation group: members carrying invitation, pledge, vote and payment
 * flags, plus group settings and voting-round data. Counts, totals and a stage from 1 to 6 are
 * derived from these flags on each call rather than stored. Mutators such as resize, preset,
 * selectCapacity and setVote keep cross-references consistent: helpers and amin must name existing
 * members, and votes must name listed candidates. The state round-trips through JSON in shared
 * preferences, where decode validates ranges and load falls back to a default state on any
 * failure.
 */
package org.dralara.app;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class ScenarioState {
    /**
     * Id of the first member, the user's own entry; resize always keeps at least one member named
     * "member-1", so own() finds it.
     */
    static final String ME = "member-1";
    /**
     * Upper bound for any single member amount in cents, enforced on decode.
     */
    static final long MAX_CENTS = 1_000_000_000_000L;
    static final String PREFS = "studio-scenarios-v1";
    static final class Member {
        final String id;
        String name;
        /**
         * receiptCents and announcedCents use -1 for "not set"; optionalAmount preserves -1 and
         * rejects any other negative.
         */
        boolean invited, overdue, pledgeSet, voted, paid; long cents, receiptCents = -1, announcedCents = -1; String helper = "", voteFor = "";
        Member(String id,String name){this.id=id;this.name=name;}
    }
    /**
     * forcedStage starts at 2, so a new state shows stage 2 until preset or decode sets it to 0.
     */
    final List<Member> members = new ArrayList<>(); int capacity = 10, forcedStage = 2, background = 0; String title="گروه نمونه", amin="", notice="در انتظار اطلاعات پرداخت"; boolean automaticStats = true, animate = true, aminComplete, finalAmin, finalCharity, capacityChoice; long nationalGroups = 1, nationalMembers = 10, nationalActual, nationalPotential;
    /**
     * Timestamps are milliseconds, with 0 meaning not started; an empty candidate set means
     * setVote accepts any existing member.
     */
    int ballotRound, votingAbstentions; long votingStarted, collectionStarted; boolean votingClosed; final LinkedHashSet<String> votingCandidates=new LinkedHashSet<>(); final List<JSONObject> votingHistory=new ArrayList<>();
    /**
     * The constructor's resize sees ten members wanted but none present, so it fills the list and
     * resets voting.
     */
    ScenarioState(){resize(10,10);} Member own(){return find(ME);} Member find(String id){for(Member m:members)if(m.id.equals(id))return m;return null;}
    /**
     * Members are truncated from the end or appended as member-N at position N-1, so ids always
     * match positions; e.g. resize(10,3) drops member-4 to member-10 and clears any helper or amin
     * that pointed at them. Voting resets only when capacity or count actually changed.
     */
    void resize(int cap,int count){if(cap<1||cap>100)throw new IllegalArgumentException("ظرفیت باید بین ۱ و ۱۰۰ باشد."); if(count<1||count>cap)throw new IllegalArgumentException("تعداد اعضا باید بین ۱ و ظرفیت گروه باشد."); boolean capacityChanged=capacity!=cap||members.size()!=count; capacity=cap; while(members.size()>count)members.remove(members.size()-1); while(members.size()<count){int n=members.size()+1;members.add(new Member("member-"+n,n==1?"شما":"همراه "+n));} for(Member m:members)if(!m.helper.isEmpty()&&find(m.helper)==null)m.helper=""; if(find(amin)==null)amin=""; if(capacityChanged)resetVoting();}
    /**
     * donors counts positive pledges only, and received additionally requires paid.
     */
    int successful(){int c=0;for(Member m:members)if(m.invited)c++;return c;} int responses(){int c=0;for(Member m:members)if(m.pledgeSet)c++;return c;} int votes(){int c=0;for(Member m:members)if(!m.voteFor.isEmpty())c++;return c;} int donors(){int c=0;for(Member m:members)if(m.pledgeSet&&m.cents>0)c++;return c;} int received(){int c=0;for(Member m:members)if(m.pledgeSet&&m.cents>0&&m.paid)c++;return c;}
    /**
     * paidTotal prefers the receipt amount when one is set: a pledge of 1000 with receipt 900 adds
     * 900, with receipt -1 it adds 1000.
     */
    long total(){long t=0;for(Member m:members)if(m.pledgeSet)t+=m.cents;return t;} long paidTotal(){long t=0;for(Member m:members)if(m.pledgeSet&&m.cents>0&&m.paid)t+=m.receiptCents<0?m.cents:m.receiptCents;return t;} long pendingPledges(){long t=0;for(Member m:members)if(m.pledgeSet&&m.cents>0&&!m.paid)t+=m.cents;return t;} int ownAssignments(){int c=0;for(Member m:members)if(!m.invited&&ME.equals(m.helper))c++;return c;}
    /**
     * Checks run in order: 1 until the group is full, 2 until all are invited, 3 until all have
     * pledged, then 5 or 6 once an amin exists, every donor has paid and aminComplete holds, else
     * 4. With zero donors the payment test passes as 0 >= 0.
     */
    int derivedStage(){if(members.size()<capacity)return 1;if(successful()<members.size())return 2;if(responses()<members.size())return 3;if(!amin.isEmpty()&&received()>=donors()&&aminComplete)return finalAmin&&finalCharity?6:5;return 4;}
    // A forced stage of 0 means the stage follows the members' progress.
    int stage(){return forcedStage==0?derivedStage():forcedStage;}
    /**
     * Linked maps keep member order for display.
     */
    Map<String,String> names(){LinkedHashMap<String,String>v=new LinkedHashMap<>();for(Member m:members)v.put(m.id,m.name);return v;} Map<String,String> helpers(){LinkedHashMap<String,String>v=new LinkedHashMap<>();for(Member m:members)if(!m.helper.isEmpty())v.put(m.id,m.helper);return v;} List<String> pending(){List<String>v=new ArrayList<>();for(Member m:members)if(!m.invited)v.add(m.id);return v;}
    /**
     * assignToMe takes the first waiting, unassigned member other than the own one, marks the own
     * member invited and records ME as that member's helper; it throws when no such member exists.
     */
    void setAllInvited(boolean value){for(Member m:members){m.invited=value;m.helper="";}} void assignToMe(){for(Member m:members)if(!ME.equals(m.id)&&!m.invited&&m.helper.isEmpty()){own().invited=true;m.helper=ME;return;}throw new IllegalArgumentException("عضو منتظر و واگذارنشده‌ای برای واگذاری وجود ندارد.");}
    /**
     * Target 1 builds a half-full group so the derived stage is 1; e.g. capacity 10 gives 5
     * members, capacity 1 gives 1.
     */
    void preset(int target){if(target<1||target>6)throw new IllegalArgumentException("مرحله باید بین ۱ و ۶ باشد."); capacityChoice=false; resize(capacity,target==1?Math.max(1,capacity/2):capacity); resetVoting(); amin=""; aminComplete=false; finalAmin=false; finalCharity=false;
        // setVote runs right after resetVoting emptied the candidate set, so voting for ME is
        // accepted. Each flag switches on at its threshold: invited from 3, a 1000-cent pledge
        // from 4, vote and payment from 5.
        for(Member m:members){m.invited=target>=3;m.overdue=false;m.helper="";m.pledgeSet=target>=4;m.cents=target>=4?1000:0;setVote(m,target>=5?ME:"");m.paid=target>=5;m.receiptCents=-1;m.announcedCents=-1;}
        // Setting forcedStage to 0 makes stage() derive the result; target 4 leaves amin empty, so
        // stage() returns 4 rather than 5.
        if(target>=4){votingStarted=System.currentTimeMillis();for(Member m:members)votingCandidates.add(m.id);} if(target>=5){amin=ME;aminComplete=true;votingClosed=true;collectionStarted=votingStarted;} if(target==6){finalAmin=true;finalCharity=true;} forcedStage=0;}
    /**
     * Builds a one-member group at capacity 10 that stays open for a single selectCapacity call.
     */
    void prepareCapacityChoice(){freshGroup(10);capacityChoice=true;}
    /**
     * Capacity may be chosen only once per prepareCapacityChoice, and only as 10, 50 or 100.
     */
    void selectCapacity(int capacity){if(!capacityChoice)throw new IllegalArgumentException("ظرفیت این گروه نمونه قبلاً انتخاب شده است."); if(capacity!=10&&capacity!=50&&capacity!=100)throw new IllegalArgumentException("ظرفیت گروه باید ۱۰، ۵۰ یا ۱۰۰ نفر باشد."); freshGroup(capacity);capacityChoice=false;}
    /**
     * resize resets voting only on a change, so resetVoting is called explicitly. Statistics go
     * back to one group and one member.
     */
    private void freshGroup(int capacity){resize(capacity,1); resetVoting(); forcedStage=1; amin=""; notice="در انتظار اطلاعات پرداخت"; aminComplete=false; finalAmin=false; finalCharity=false; automaticStats=true; nationalGroups=1; nationalMembers=1; nationalActual=0; nationalPotential=0;
        // Only the own member's progress is cleared; its name and the title stay.
        Member own=own();own.invited=false;own.overdue=false;own.helper="";own.pledgeSet=false;own.cents=0;own.paid=false;own.receiptCents=-1;own.announcedCents=-1;}
    /**
     * An empty target clears the vote; otherwise the target must exist and, when a candidate list
     * is present, be listed.
     */
    void setVote(Member member,String target){if(!target.isEmpty()&&(find(target)==null||!votingCandidates.isEmpty()&&!votingCandidates.contains(target)))throw new IllegalArgumentException("نامزد رأی نمونه معتبر نیست."); member.voteFor=target; member.voted=!target.isEmpty();}
    void resetVoting(){ballotRound=0;votingAbstentions=0;votingStarted=0;collectionStarted=0;votingClosed=false;votingCandidates.clear();votingHistory.clear();for(Member member:members){member.voteFor="";member.voted=false;}}
    /**
     * Starts voting once, at stage 4 with no amin, adding every member as a candidate; the nonzero
     * votingStarted stops later calls from repeating it.
     */
    void ensureVoting(long now){if(votingStarted==0&&stage()==4&&amin.isEmpty()){votingStarted=now;votingClosed=false;for(Member member:members)votingCandidates.add(member.id);}}
    /**
     * History entries are added as the same JSONObject references that the source holds.
     */
    void copyVoting(ScenarioState source){ballotRound=source.ballotRound;votingAbstentions=source.votingAbstentions;votingStarted=source.votingStarted;collectionStarted=source.collectionStarted;votingClosed=source.votingClosed;votingCandidates.clear();votingCandidates.addAll(source.votingCandidates);votingHistory.clear();votingHistory.addAll(source.votingHistory);}
    /**
     * Automatic mode shows this group's own figures, with the actual total shown as 0 once both
     * final flags are set; otherwise it shows the manually entered figures.
     */
    long displayedGroups(){return automaticStats?1:nationalGroups;} long displayedMembers(){return automaticStats?members.size():nationalMembers;} long displayedActual(){if(automaticStats)return finalAmin&&finalCharity?0:paidTotal();return nationalActual;} long displayedPotential(){return automaticStats?pendingPledges():nationalPotential;}
    JSONObject encode() throws Exception { JSONObject root=new JSONObject(); root.put("capacity",capacity);root.put("forcedStage",forcedStage);root.put("title",title);root.put("amin",amin);root.put("notice",notice);root.put("aminComplete",aminComplete);root.put("finalAmin",finalAmin);root.put("finalCharity",finalCharity);root.put("capacityChoice",capacityChoice);root.put("background",background);root.put("automaticStats",automaticStats);root.put("animate",animate);root.put("nationalGroups",nationalGroups);root.put("nationalMembers",nationalMembers);root.put("nationalActual",nationalActual);root.put("nationalPotential",nationalPotential);root.put("ballotRound",ballotRound);root.put("votingAbstentions",votingAbstentions);root.put("votingStarted",votingStarted);root.put("collectionStarted",collectionStarted);root.put("votingClosed",votingClosed);root.put("votingCandidates",new JSONArray(votingCandidates));root.put("votingHistory",new JSONArray(votingHistory)); JSONArray arr=new JSONArray();for(Member m:members){JSONObject o=new JSONObject();o.put("id",m.id);o.put("name",m.name);o.put("invited",m.invited);o.put("overdue",m.overdue);o.put("helper",m.helper);o.put("pledgeSet",m.pledgeSet);o.put("cents",m.cents);o.put("voted",m.voted);o.put("voteFor",m.voteFor);o.put("paid",m.paid);o.put("receiptCents",m.receiptCents);o.put("announcedCents",m.announcedCents);arr.put(o);}root.put("members",arr);return root;}
    /**
     * resize rechecks the stored capacity and member count. A missing forcedStage means 0
     * (derived). Text is trimmed and cut to length, an out-of-range background falls back to 0,
     * and national figures outside their bounds throw.
     */
    static ScenarioState decode(JSONObject root) throws Exception { ScenarioState s=new ScenarioState(); JSONArray arr=root.getJSONArray("members"); s.resize(root.getInt("capacity"),arr.length()); s.forcedStage=root.optInt("forcedStage",0); if(s.forcedStage<0||s.forcedStage>6)throw new IllegalArgumentException("مرحله نامعتبر است."); s.title=limited(root.optString("title","گروه نمونه"),80);s.amin=root.optString("amin","");s.notice=limited(root.optString("notice",""),1_000);s.aminComplete=root.optBoolean("aminComplete");s.finalAmin=root.optBoolean("finalAmin");s.finalCharity=root.optBoolean("finalCharity"); s.capacityChoice=root.optBoolean("capacityChoice",false); s.background=root.optInt("background",0);if(s.background<0||s.background>4)s.background=0;s.automaticStats=root.optBoolean("automaticStats",true);s.animate=root.optBoolean("animate",true); s.nationalGroups=bounded(root.optLong("nationalGroups",1),1_000_000_000L); s.nationalMembers=bounded(root.optLong("nationalMembers",arr.length()),1_000_000_000L); s.nationalActual=bounded(root.optLong("nationalActual"),100_000_000_000_000L);s.nationalPotential=bounded(root.optLong("nationalPotential"),100_000_000_000_000L);
        // Each stored id must match its position. A voted member without voteFor gets the stored
        // amin when it exists, otherwise ME.
        for(int i=0;i<arr.length();i++){JSONObject o=arr.getJSONObject(i);Member m=s.members.get(i); if(!m.id.equals(o.getString("id")))throw new IllegalArgumentException("شناسه نمونه نامعتبر است.");m.name=limited(o.optString("name",m.name),60);m.invited=o.optBoolean("invited");m.overdue=o.optBoolean("overdue");m.helper=o.optString("helper","");m.pledgeSet=o.optBoolean("pledgeSet");m.cents=bounded(o.optLong("cents"),MAX_CENTS);m.voted=o.optBoolean("voted");m.voteFor=o.has("voteFor")?o.getString("voteFor"):m.voted?(s.find(s.amin)!=null?s.amin:ME):"";m.paid=o.optBoolean("paid");m.receiptCents=optionalAmount(o.optLong("receiptCents",-1));m.announcedCents=optionalAmount(o.optLong("announcedCents",-1));}
        // A helper pointing at its own member or a missing member is cleared.
        for(Member m:s.members)if(!m.helper.isEmpty()&&(m.helper.equals(m.id)||s.find(m.helper)==null))m.helper="";if(s.find(s.amin)==null)s.amin="";
        // votingClosed defaults to true when an amin is set. Candidates must exist and be unique,
        // since add returns false on a duplicate. Without a stored list, stage 4 or later lists
        // every member. History entries are deep-copied by reparsing their text.
        s.ballotRound=(int)bounded(root.optLong("ballotRound",0),1_000_000);s.votingAbstentions=(int)bounded(root.optLong("votingAbstentions",0),100);s.votingStarted=bounded(root.optLong("votingStarted",0),Long.MAX_VALUE);s.votingClosed=root.optBoolean("votingClosed",!s.amin.isEmpty()); JSONArray candidates=root.optJSONArray("votingCandidates"); if(candidates!=null){if(candidates.length()>100)throw new IllegalArgumentException("تعداد نامزدهای نمونه نامعتبر است."); for(int i=0;i<candidates.length();i++){String id=candidates.getString(i); if(s.find(id)==null||!s.votingCandidates.add(id))throw new IllegalArgumentException("نامزد نمونه نامعتبر است.");}} else if(s.stage()>=4)for(Member m:s.members)s.votingCandidates.add(m.id); JSONArray history=root.optJSONArray("votingHistory");if(history!=null){if(history.length()>100)throw new IllegalArgumentException("تعداد دوره‌های نمونه بیش از حد مجاز است.");for(int i=0;i<history.length();i++)s.votingHistory.add(new JSONObject(history.getJSONObject(i).toString()));}
        // Without a stored collectionStarted, it is taken from the latest history entry that has
        // "closed", falling back to votingStarted.
        if(!s.amin.isEmpty()){if(!root.has("collectionStarted")){s.collectionStarted=s.votingStarted;for(int i=s.votingHistory.size()-1;i>=0;i--){JSONObject entry=s.votingHistory.get(i);if(entry.has("closed")){s.collectionStarted=bounded(entry.optLong("closed",0),Long.MAX_VALUE);break;}}}else s.collectionStarted=bounded(root.optLong("collectionStarted",0),Long.MAX_VALUE);}
        // Votes are checked only now, after candidates are known, and voted is rebuilt from
        // voteFor.
        for(Member m:s.members){if(!m.voteFor.isEmpty()&&(s.find(m.voteFor)==null||!s.votingCandidates.isEmpty()&&!s.votingCandidates.contains(m.voteFor)))throw new IllegalArgumentException("رأی نمونه نامعتبر است.");m.voted=!m.voteFor.isEmpty();}return s; }
    /**
     * Null becomes empty; the text is trimmed before cutting to max characters.
     */
    static String limited(String raw,int max){String v=raw==null?"":raw.trim();return v.substring(0,Math.min(max,v.length()));}
    /**
     * Accepts only 0..max inclusive.
     */
    static long bounded(long value,long max){if(value<0||value>max)throw new IllegalArgumentException("عدد خارج از محدوده است.");return value;}
    private static long optionalAmount(long value){return value==-1?-1:bounded(value,MAX_CENTS);}
    /**
     * apply writes asynchronously, and encoding errors are rethrown as IllegalArgumentException.
     */
    void save(Context context){try{context.getSharedPreferences(PREFS,Context.MODE_PRIVATE).edit().putString("sample",encode().toString()).apply();}catch(Exception error){throw new IllegalArgumentException(error.getMessage());}}
    /**
     * An empty stored value or any parse or validation failure yields a default state; the bad
     * string stays stored until the next save.
     */
    static ScenarioState load(Context context){try{String raw=context.getSharedPreferences(PREFS,Context.MODE_PRIVATE).getString("sample","");return raw.isEmpty()?new ScenarioState():decode(new JSONObject(raw));}catch(Exception error){Log.w("CharityStudio","Invalid local sample reset",error);return new ScenarioState();}}
}
