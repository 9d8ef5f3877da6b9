/*
 * Runs an opt-in Bluetooth drill in which each joined device gets an 8-digit code and a role (A, B
 * or C) from the first host. Role A starts a signed hop chain, and B and C each extend a received
 * chain after verifying every earlier hop. Each device periodically captures signed snapshots of
 * its Bluetooth counters and chains into a queue in the "opt-in-network-test" preferences, and a
 * single background thread flushes that queue to both hosts until each one acknowledges. A
 * coordinator panel creates the code on the hosts and reads back the newest report per owner.
 * Queue and chain updates share the class lock, and the `sending` flag allows only one flush
 * thread at a time.
 */
package org.dralara.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

final class DrillTest {
    /**
     * Every queued report goes to each host listed here, and an entry leaves the queue only after
     * all of them have acknowledged it, so adding a host changes what flush waits for.
     */
    static final String[] HOSTS={
            "https://reports-a.example/index.php",
            "https://reports-b.example/index.php"};
    /**
     * Set while a flush thread runs so that at most one sender drains the queue; the thread's
     * finally block clears it again.
     */
    static final AtomicBoolean sending=new AtomicBoolean();
    /**
     * Rotates which stored chain offer returns; floorMod keeps the index in range even after the
     * int wraps negative.
     */
    static int offerCursor;
    /**
     * Elapsed-realtime value of the last tick that passed the throttle; it starts at 0, so the
     * first tick passes once the device has been up for more than 30 seconds.
     */
    static long lastTick;
    static SharedPreferences state(Context c){
        return c.getSharedPreferences("opt-in-network-test",Context.MODE_PRIVATE);
    }
    static String network(Context c){
        return EnrollmentClient.state(c).getString("profile","");
    }
    /**
     * A device that never joined is inactive, because the defaults 0 and "" fail both tests; the
     * code must be exactly eight ASCII digits.
     */
    static boolean active(Context c){
        return state(c).getLong("until",0)>System.currentTimeMillis()
                &&state(c).getString("code","").matches("[0-9]{8}");
    }
    /**
     * Produces the common unsigned body; callers add their own fields and pass it to
     * PersonalRescueSnapshot.signed to get a wire envelope.
     */
    static JSONObject signed(Context c,Ledger me,String kind)
            throws Exception{
        return Ledger.obj("v",1,"kind",kind,"network",network(c),"owner",
                me.me,"time",System.currentTimeMillis());
    }
    /**
     * Oversized envelopes (more than 24,000 characters) are rejected before any signature work.
     * The signature is checked against the key carried in the envelope, and the owner must equal
     * that key's hash, so a hop cannot name an owner other than its signer.
     */
    static JSONObject verify(JSONObject wire) throws Exception{
        if(wire.toString().length()>24_000)throw new IOException("Test packet bound");
        JSONObject body=EnrollmentLink.verify(wire,wire.getString("key"));
        if(body.getInt("v")!=1||
                !Ledger.hash(wire.getString("key")).equals(body.getString("owner")))
            throw new IOException("Test identity invalid");
        return body;
    }
    /**
     * Sends one JSON POST with the action in the query string and does not follow redirects. The
     * request is capped at 32,000 bytes, and any status other than 200 raises an IOException
     * carrying the code. The connection is disconnected in the finally block on every path.
     */
    static JSONObject post(String host,String action,JSONObject value)
            throws Exception{
        HttpsURLConnection c=(HttpsURLConnection)new URL(host+"?action="+action)
                .openConnection();
        c.setConnectTimeout(4_000);c.setReadTimeout(5_000);
        c.setRequestMethod("POST");c.setInstanceFollowRedirects(false);
        c.setDoOutput(true);c.setRequestProperty("Content-Type","application/json");
        byte[] out=value.toString().getBytes(StandardCharsets.UTF_8);
        if(out.length>32_000)throw new IOException("Test size");
        c.setFixedLengthStreamingMode(out.length);
        try{try(OutputStream o=c.getOutputStream()){o.write(out);}
        if(c.getResponseCode()!=200)throw new IOException(
                "ثبت آزمون روی این میزبان انجام نشد ("+c.getResponseCode()+")");
        try(InputStream s=c.getInputStream();ByteArrayOutputStream b=
                new ByteArrayOutputStream()){byte[]buf=new byte[4096];int n;
            // The bound is checked before each write, so the buffer never grows past 256,000
            // bytes.
            while((n=s.read(buf))!=-1){if(b.size()+n>256_000)throw new IOException(
                    "Test response bound");b.write(buf,0,n);}
            return new JSONObject(new String(b.toByteArray(),StandardCharsets.UTF_8));
        }}finally{c.disconnect();}
    }
    /**
     * Shares the class lock with flush's queue sections, so a capture cannot be lost between flush
     * reading the queue and writing it back.
     */
    static synchronized void capture(Context c,Ledger me) throws Exception{
        if(!active(c))return;SharedPreferences p=state(c);
        JSONObject stats=new JSONObject();
        SharedPreferences b=BluetoothMetrics.state(c);
        // Missing BluetoothMetrics counters are reported as 0.
        for(String k:new String[]{"sentPackets","receivedPackets",
                "successfulExchanges","failedExchanges","newRecords"})
            stats.put(k,b.getLong(k,0));
        GlobalCampaignSummary g=GlobalCampaignSummary.load(c);
        // When no global summary is loaded, members and cents are reported as 0.
        stats.put("members",g==null?0L:g.memberCount)
                .put("cents",g==null?0L:g.pendingCents)
                .put("groups",me.groups().size())
                .put("ledgerHash",Ledger.hash(me.export()))
                .put("bluetooth",BluetoothDashboard.radioEnabled(c))
                .put("internet",SyncEngine.hasInternet(c))
                .put("build",c.getPackageManager().getPackageInfo(
                        c.getPackageName(),0).versionCode)
                .put("freshness",GlobalCampaignSummary.freshness(c,0).name());
        // The new seq is committed together with the queue, so the two stay in step; flush
        // compares a host's echoed seq against this value.
        long seq=p.getLong("seq",0)+1;
        JSONObject r=signed(c,me,"drill-report")
                .put("code",p.getString("code",""))
                .put("role",p.getString("role","ONLINE"))
                .put("seq",seq).put("stats",stats)
                .put("chains",new JSONArray(p.getString("chains","[]")));
        JSONArray queue=new JSONArray(p.getString("queue","[]")),kept=new JSONArray();
        // Keeps only the newest 119 entries, so the queue holds at most 120 with the new one; with
        // 130 queued, copying starts at index 11.
        for(int i=Math.max(0,queue.length()-119);i<queue.length();i++)
            kept.put(queue.get(i));
        // Each queue entry pairs the signed wire with the list of hosts that have acknowledged it,
        // which starts empty.
        kept.put(Ledger.obj("wire",PersonalRescueSnapshot.signed(me,r),
                "ack",new JSONArray()));
        // commit writes synchronously, and a false result is turned into an exception so callers
        // know the report was not stored.
        if(!p.edit().putLong("seq",seq).putString("queue",kept.toString())
                .putLong("captured",System.currentTimeMillis()).commit())
            throw new IOException("گزارش آزمون ذخیره نشد");
    }
    /**
     * Throttled to one capture per 30 seconds of elapsed realtime. Capture errors are swallowed so
     * that flush still sends reports queued earlier.
     */
    static void tick(Context c,Ledger me){
        if(!active(c))return;long now=SystemClock.elapsedRealtime();
        if(now-lastTick<30_000)return;lastTick=now;
        try{capture(c,me);}catch(Exception ignored){}flush(c);
    }
    /**
     * Uses the application context so the thread does not hold the caller. It returns early when
     * the device is inactive, offline, or another flush already holds the flag.
     */
    static void flush(Context c){
        Context app=c.getApplicationContext();
        if(!active(app)||!SyncEngine.hasInternet(app)||!sending.compareAndSet(false,true))return;
        // Each pass handles only the head of the queue, and the loop goes on only after the head
        // is fully acknowledged, so one flush sends at most four reports.
        new Thread(()->{try{for(int pass=0;pass<4;pass++){
            JSONObject wire;Set<String> ack=new HashSet<>();
            // The head is copied under the lock, and the network calls run outside it so that
            // capture and accept are not blocked.
            synchronized(DrillTest.class){JSONArray q=new JSONArray(
                    state(app).getString("queue","[]"));if(q.length()==0)break;
                JSONObject e=q.getJSONObject(0);wire=e.getJSONObject("wire");
                JSONArray a=e.getJSONArray("ack");
                for(int j=0;j<a.length();j++)ack.add(a.getString(j));}
            // Each report is sent to every host that has not acknowledged it yet.
            boolean progressed=false;
            for(String host:HOSTS){if(ack.contains(host))continue;try{
                JSONObject r=post(host,"drill-report",wire);
                // A host counts as acknowledging only if it replies stored and echoes a seq at
                // least equal to the report's; for a report with seq 5, a reply of seq 4 does not
                // count.
                if(r.optBoolean("stored")&&r.optLong("seq")>=
                        new JSONObject(wire.getString("body")).getLong("seq")){
                    ack.add(host);progressed=true;state(app).edit().putLong("lastAck",
                            System.currentTimeMillis()).putString("error","").apply();
                }}catch(Exception x){
                // Keeps the last failure message; a later success clears it.
                state(app).edit().putString("error",x.getMessage()).apply();}}
            // Re-reads the queue because capture may have trimmed or appended to it meanwhile. If
            // the head's body no longer matches the report just sent, nothing is written.
            synchronized(DrillTest.class){JSONArray q=new JSONArray(state(app)
                    .getString("queue","[]"));
                if(q.length()==0||!q.getJSONObject(0).getJSONObject("wire")
                        .getString("body").equals(wire.getString("body")))break;
                JSONArray n=new JSONArray();
                // A head acknowledged by only some hosts stays at the front with its updated ack
                // list, so later passes skip those hosts; a fully acknowledged head is dropped.
                if(ack.size()<HOSTS.length){JSONObject front=q.getJSONObject(0);
                    front.put("ack",new JSONArray(ack));n.put(front);}
                for(int i=1;i<q.length();i++)n.put(q.get(i));
                state(app).edit().putString("queue",n.toString()).commit();}
            // Stops after a pass with no new acknowledgement or with hosts still missing, leaving
            // that report at the head for a later flush.
            if(!progressed||ack.size()<HOSTS.length)break;
        }}catch(Exception ignored){}finally{sending.set(false);}
        },"opt-in-test-reports").start();
    }
    /**
     * Only role A roots chains: one signed hop with a fresh random nonce and an empty prev, saved
     * as a new one-element chain.
     */
    static synchronized void root(Context c,Ledger me) throws Exception{
        if(!active(c)||!"A".equals(state(c).getString("role","")))return;
        JSONObject h=signed(c,me,"drill-hop").put("code",state(c).getString("code","")).put("role","A")
                .put("nonce",UUID.randomUUID().toString()).put("prev","");
        saveChain(c,new JSONArray().put(PersonalRescueSnapshot.signed(me,h)));
    }
    /**
     * Keeps the newest 7 previous chains plus the new one, at most 8 in all. Both callers, root
     * and accept, hold the class lock.
     */
    static void saveChain(Context c,JSONArray chain) throws Exception{
        JSONArray old=new JSONArray(state(c).getString("chains","[]"));
        JSONArray n=new JSONArray();
        for(int i=Math.max(0,old.length()-7);i<old.length();i++)n.put(old.get(i));
        n.put(chain);state(c).edit().putString("chains",n.toString()).commit();
    }
    /**
     * Returns null when the device is inactive, has no chains, or hits any parse error; otherwise
     * it wraps one stored chain and advances the rotation.
     */
    static synchronized JSONObject offer(Context c){try{
        if(!active(c))return null;JSONArray c3=new JSONArray(state(c)
                .getString("chains","[]"));if(c3.length()==0)return null;
        return Ledger.obj("v",1,"kind","drill-test","envelope",
                Ledger.obj("chain",c3.getJSONArray(Math.floorMod(offerCursor++,
                        c3.length()))));}catch(Exception ignored){return null;}}
    /**
     * Uses the active ledger, and any exception, including one from loading it, yields false.
     */
    static synchronized boolean accept(Context c,JSONObject envelope){
        try{return accept(c,Ledger.active(c),envelope);}catch(Exception ignored)
        {return false;}
    }
    /**
     * A chain of one hop may only be extended by role B, and a chain of two only by role C. Other
     * lengths are rejected, so no chain exceeds three hops.
     */
    static synchronized boolean accept(Context app,Ledger me,JSONObject envelope){try{
        if(!active(app))return false;JSONArray chain=envelope.getJSONArray("chain");
        if(chain.length()<1||chain.length()>2)return false;String my=state(app)
                .getString("role","");String expected=chain.length()==1?"B":"C";
        if(!my.equals(expected))return false;String prev="",nonce="",code=state(app)
                .getString("code","");java.util.Set<String> owners=new java.util.HashSet<>();
        // Every hop must link to the previous one, share its nonce and come from another owner.
        for(int i=0;i<chain.length();i++){JSONObject h=verify(chain.getJSONObject(i));
            // Hop i must carry role A at index 0 and B at index 1. Its network and code must match
            // this device, its owner must be new to the chain and not this device, and its time
            // must lie within 72 hours (259,200,000 ms) of the local clock either way; a hop four
            // days old fails.
            if(!"drill-hop".equals(h.getString("kind"))||!network(app).equals(h.getString("network"))
                    ||!code.equals(h.getString("code"))||!new String[]{"A","B"}[i]
                    .equals(h.getString("role"))||!prev.equals(h.getString("prev"))
                    ||!owners.add(h.getString("owner"))||me.me.equals(h.getString("owner"))
                    ||Math.abs(System.currentTimeMillis()-h.getLong("time"))>259_200_000L)
                return false;if(i>0&&!nonce.equals(h.getString("nonce")))
                return false;nonce=h.getString("nonce");
            // The next hop's prev is the hash of this hop's signed body string, so any change to
            // an earlier hop breaks the link.
            prev=Ledger.hash(chain.getJSONObject(i).getString("body"));}
        // Rejects a nonce already present at the start of any stored chain. Since all hops share
        // the root's nonce, the same chain is not extended twice on this device.
        JSONArray known=new JSONArray(state(app).getString("chains","[]"));
        for(int i=0;i<known.length();i++)if(nonce.equals(verify(known.getJSONArray(i)
                .getJSONObject(0)).getString("nonce")))return false;
        // This device's hop reuses the nonce and links to the last hop's hash. The extended chain
        // is saved, and capture then queues a report that includes it.
        JSONObject mine=signed(app,me,"drill-hop").put("code",code).put("role",my)
                .put("nonce",nonce).put("prev",prev);
        chain.put(PersonalRescueSnapshot.signed(me,mine));saveChain(app,chain);
        capture(app,me);return true;
    }catch(Exception ignored){return false;}}
    /**
     * Adds the view to the container and returns it so callers can update its text later.
     */
    static TextView text(MainActivity a,LinearLayout b,String v){
        TextView t=new TextView(a);ArabicText.setText(t,v);t.setTextSize(14);
        t.setTextColor(0xff173d34);t.setTextDirection(View.TEXT_DIRECTION_RTL);
        t.setGravity(Gravity.CENTER);t.setTypeface(AppTypography.font(a,false));
        t.setPadding(12,10,12,10);b.addView(t);return t;
    }
    static LinearLayout box(MainActivity a){
        LinearLayout l=new LinearLayout(a);l.setOrientation(LinearLayout.VERTICAL);
        l.setPadding(a.dp(16),a.dp(10),a.dp(16),a.dp(10));
        l.setBackgroundColor(0xfff0f7f3);return l;
    }
    /**
     * Width -1 and height -2 make the button match the parent's width and wrap its content's
     * height.
     */
    static Button button(MainActivity a,LinearLayout l,String s,Runnable r){
        Button b=new Button(a);ArabicText.setText(b,s);b.setAllCaps(false);
        b.setTypeface(AppTypography.font(a,true));b.setOnClickListener(v->r.run());
        l.addView(b,new LinearLayout.LayoutParams(-1,-2));return b;
    }
    static void show(MainActivity a){join(a);}

    /**
     * The positive button's listener is installed after show, because getButton returns null
     * before that, and because replacing the default handler keeps the dialog open on invalid
     * input.
     */
    static void join(MainActivity a){
        LinearLayout l=box(a);EditText input=new EditText(a);
        input.setTag("bluetooth-test-code");
        ArabicText.setHint(input,"کد ۸ رقمی آزمون");input.setTextDirection(View.TEXT_DIRECTION_LTR);
        input.setGravity(Gravity.CENTER);input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setSelectAllOnFocus(true);
        if(active(a))ArabicText.setText(input,state(a).getString("code",""));
        l.addView(input);
        AlertDialog d=new UiTextDialogBuilder(a).setTitle(ArabicText.text(
                "شرکت در آزمون بلوتوث")).setView(l)
                .setNegativeButton(ArabicText.text("بستن"),null)
                .setPositiveButton(ArabicText.text("ثبت"),null).create();
        a.detailsDialog=d;
        d.setOnDismissListener(released->{if(a.detailsDialog==d)a.detailsDialog=null;});
        d.show();
        // Character.digit accepts decimal digits from any Unicode script and appends their numeric
        // value, so non-ASCII digits become ASCII; any other character aborts with a toast.
        d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{StringBuilder c=
                new StringBuilder();for(char ch:input.getText().toString().trim()
                        .toCharArray()){int n=Character.digit(ch,10);if(n<0){Toast.makeText(
                        a,ArabicText.text("کد باید هشت رقم باشد."),Toast.LENGTH_LONG).show();
                    return;}c.append(n);}
            // Requires exactly eight digits and a network profile that EnrollmentLink.uuid
            // accepts.
            if(c.length()!=8||!EnrollmentLink.uuid(network(a))){Toast.makeText(a,
                    ArabicText.text(
                            "کد هشت رقمی و اتصال اولیه به شبکه لازم است."),
                    Toast.LENGTH_LONG).show();return;}
            // The button stays disabled while the request runs, so the code cannot be submitted
            // twice.
            String candidate=c.toString();d.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            ArabicText.setText(d.getButton(AlertDialog.BUTTON_POSITIVE),"در حال ثبت…");
            // failure keeps the generic message unless every step completes; exception details are
            // discarded.
            new Thread(()->{String failure="ثبت انجام نشد؛ کد و اتصال اینترنت را بررسی کنید. اگر سه گوشی قبلاً ثبت شده‌اند، به هماهنگ‌کننده خبر دهید.";
                try{JSONObject j=signed(a,a.ledger,
                    "drill-join").put("code",candidate);JSONObject r=post(
                    HOSTS[0],"drill-join",PersonalRescueSnapshot.signed(a.ledger,j));
                String joinedRole=r.getString("role");
                if(!r.getBoolean("joined")||!java.util.Arrays.asList("A","B","C")
                        .contains(joinedRole))throw new IOException(
                        "ثبت آزمون تأیید نشد.");
                SharedPreferences p=state(a);
                // Rejoining with the same active code only updates the role and keeps chains,
                // queue, seq and expiry. A different code, or an expired one, resets all of them
                // and sets the expiry 48 hours (172,800,000 ms) ahead.
                SharedPreferences.Editor e=active(a)&&
                        candidate.equals(p.getString("code",""))?
                        p.edit().putString("role",joinedRole):
                        p.edit().putString("code",candidate).putString("role",joinedRole)
                        .putString("chains","[]").putString("queue","[]")
                        .putLong("seq",0).putLong("lastAck",0).putLong("until",
                                System.currentTimeMillis()+172_800_000L);
                e.commit();
                // A new A device with no chains roots one right away; the commit above has already
                // made the device active, which root requires.
                if("A".equals(joinedRole)&&new JSONArray(
                        p.getString("chains","[]")).length()==0)
                    root(a,a.ledger);
                capture(a,a.ledger);flush(a);failure=null;}catch(Exception ignored){}
                final String done=failure;a.runOnUiThread(()->{
                // The result is dropped if the dialog was closed or the activity is finishing.
                if(!d.isShowing()||a.isFinishing())return;
                d.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                ArabicText.setText(d.getButton(AlertDialog.BUTTON_POSITIVE),"ثبت");
                boolean success=done==null;
                String message=success?"شرکت در آزمون بلوتوث ثبت شد. ادامهٔ کار را هماهنگ‌کننده اعلام می‌کند.":done;
                if(success)d.dismiss();
                Toast.makeText(a,ArabicText.text(message),Toast.LENGTH_LONG).show();
            });},"join-bluetooth-test").start();});
    }

    static void coordinator(MainActivity a){
        LinearLayout l=box(a);
        text(a,l,"کد را فقط به سه شرکت‌کنندهٔ آزمون بلوتوث بدهید. "
                +"بقیهٔ شرکت‌کنندگان فقط برنامه را باز می‌کنند و طبق برگه عکس می‌گیرند. "
                +"نام‌گذاری A، B و C خودکار است و فقط اینجا دیده می‌شود.");
        TextView result=text(a,l,"");
        button(a,l,"دریافت آخرین گزارش‌های شرکت‌کنندگان",()->read(a,result));
        // Asks for confirmation first, because open overwrites the stored admin code and token.
        button(a,l,"ساخت کد آزمون تازه",()->new UiTextDialogBuilder(
                a).setMessage(ArabicText.text("با ساخت کد تازه، آزمون قبلی "
                +"جایگزین می‌شود. فقط پیش از شروع این کار را انجام دهید."))
                .setNegativeButton(ArabicText.text("انصراف"),null)
                .setPositiveButton(ArabicText.text("ساخت کد"),(x,y)->open(a,result)).show());
        ArabicText.setText(result,"کد فعلی: "+
                state(a).getString("adminCode","ساخته نشده"));
        ScrollView s=new ScrollView(a);s.addView(l);
        new UiTextDialogBuilder(a).setTitle(ArabicText.text(
                "مدیریت آزمون بلوتوث")).setView(s)
                .setNegativeButton(ArabicText.text("بستن"), null).show();
        // Fetches reports right away when a code already exists.
        if(!state(a).getString("adminCode","").isEmpty())read(a,result);
    }

    /**
     * The 32 random bytes, base64-encoded, form the reader token kept locally for read; only its
     * hash is sent to the hosts. nextInt(90,000,000)+10,000,000 yields 10,000,000 to 99,999,999,
     * which is always eight digits and so satisfies active's pattern.
     */
    static void open(MainActivity a,TextView result){
        ArabicText.setText(result,"در حال آماده‌سازی کد روی دو میزبان…");
        new Thread(()->{String message;try{SharedPreferences p=state(a);
            byte[] raw=new byte[32];SecureRandom random=new SecureRandom();random.nextBytes(raw);
            String reader=Ledger.b64(raw),code=Integer.toString(
                    random.nextInt(90_000_000)+10_000_000);
            String session=UUID.randomUUID().toString();
            JSONObject body=signed(a,a.ledger,"drill-open")
                    .put("session",session).put("code",code)
                    .put("reader",Ledger.hash(reader))
                    .put("expires",System.currentTimeMillis()+172_800_000L);
            JSONObject wire=PersonalRescueSnapshot.signed(a.ledger,body);int ok=0;
            // Each host is tried independently, and a failure counts as not ready.
            for(String host:HOSTS)try{if(post(host,"drill-open",wire)
                    .optBoolean("ready"))ok++;}catch(Exception ignored){}
            // The code is stored and shown once at least one host is ready, with the count
            // reported.
            if(ok==0)throw new IOException("هیچ میزبان آزمون را تأیید نکرد؛ کد اعلام نشد.");
            // The signed open message is kept so that read can re-announce it.
            p.edit().putString("adminCode",code).putString("adminToken",reader)
                    .putString("adminOpen",wire.toString()).commit();
            message="کد آزمون: "+code+"\nمیزبان‌های ثبت‌کننده: "+ok
                    +" از 2\nبرای شروع آزمون جابه‌جایی، تأیید هر دو میزبان لازم است.";
        }catch(Exception x){message=x.getMessage();}final String done=message;
        a.runOnUiThread(()->{if(!a.isFinishing())ArabicText.setText(result,done);});
        },"create-opt-in-test").start();
    }
    /**
     * Re-signs the stored open body with the current time. With nothing stored, the "{}" default
     * has no body and getString throws.
     */
    static JSONObject freshOpen(MainActivity a) throws Exception{
        JSONObject old=new JSONObject(state(a).getString("adminOpen","{}"));
        JSONObject b=new JSONObject(old.getString("body"))
                .put("time",System.currentTimeMillis());
        return PersonalRescueSnapshot.signed(a.ledger,b);
    }
    /**
     * Formats only the time of day, HH:mm:ss, in the Asia/Tehran zone whatever the device's own
     * zone is.
     */
    static String timeLabel(long value){
        SimpleDateFormat format=new SimpleDateFormat("HH:mm:ss",Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("Asia/Tehran"));
        return format.format(new Date(value));
    }

    static void read(MainActivity a,TextView result){
        ArabicText.setText(result,"در حال دریافت گزارش‌ها…");
        new Thread(()->{String message;try{SharedPreferences p=state(a);
            String code=p.getString("adminCode","");if(code.isEmpty())
                throw new IOException("ابتدا یک کد آزمون بسازید.");
            JSONObject body=signed(a,a.ledger,"drill-read").put("code",code)
                    .put("token",p.getString("adminToken",""));
            JSONObject wire=PersonalRescueSnapshot.signed(a.ledger,body);
            // Keeps only the newest report per owner across both hosts.
            Map<String,JSONObject>best=new LinkedHashMap<>();int replies=0;
            for(String host:HOSTS)try{
                // The result of the re-sent open is ignored, but if it throws, the per-host catch
                // skips that host's read as well.
                if(!p.getString("adminOpen","").isEmpty())
                    post(host,"drill-open",freshOpen(a));
                // replies counts only hosts whose read returned a reports array.
                JSONArray rows=post(host,"drill-read",wire).getJSONArray("reports");replies++;
                // A row that fails verification throws, which abandons the rest of that host's
                // rows.
                for(int i=0;i<rows.length();i++){JSONObject r=
                        verify(rows.getJSONObject(i).getJSONObject("envelope"));
                    if(network(a).equals(r.getString("network"))
                            &&code.equals(r.getString("code"))){String owner=r.getString("owner");
                        // When seq values tie, the report seen first, in host order, is kept.
                        if(!best.containsKey(owner)||r.getLong("seq")>best.get(owner)
                                .getLong("seq"))best.put(owner,r);}}
            }catch(Exception ignored){}
            StringBuilder out=new StringBuilder("کد آزمون: ").append(code)
                    .append("\nپاسخ میزبان‌ها: ").append(replies).append(" از 2\n")
                    .append("گوشی‌های بلوتوث ثبت‌شده: ").append(best.size())
                    .append(" از 3\n");Map<String,Integer>roles=new HashMap<>();
            for(JSONObject r:best.values()){String role=r.getString("role");
                // Role counts are collected to flag duplicates below.
                roles.put(role,roles.getOrDefault(role,0)+1);JSONArray c=r.getJSONArray("chains");
                // full is set when any stored chain has three hops, that is, a completed A-B-C
                // relay.
                boolean full=false;for(int i=0;i<c.length();i++)full|=c.getJSONArray(i).length()==3;
                out.append("\n").append(role).append(" · ").append(r.getString("owner")
                        .substring(0,6)).append(" · گزارش ").append(r.getLong("seq"))
                        .append(" · ").append(timeLabel(r.getLong("time"))).append(" تهران\n")
                        .append("ارسال/دریافت بلوتوث: ")
                        .append(r.getJSONObject("stats").optLong("sentPackets"))
                        .append(" / ").append(r.getJSONObject("stats").optLong("receivedPackets"))
                        .append(full?"\nرسید سه‌مرحله‌ای موجود است؛ نیاز به بررسی گزارش دارد.":"")
                        .append("\n");}
            // Warns when more than one reporting owner holds the same role.
            for(String role:new String[]{"A","B","C"})if(roles.getOrDefault(role,0)>1)
                out.append("\nهشدار: نقش ").append(role).append(" تکراری انتخاب شده است.");
            // Zero replies are shown as a connection failure rather than as zero participants.
            if(replies==0)out.append("\nارتباط برقرار نشد؛ این به معنی صفر بودن شرکت‌کنندگان نیست.");
            message=out.toString();
        }catch(Exception x){message=x.getMessage();}final String done=message;
        a.runOnUiThread(()->{if(!a.isFinishing())ArabicText.setText(result,done);});
        },"read-opt-in-test").start();
    }
}
